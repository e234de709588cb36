/*
 * Runs the MIDlet lifecycle and a fixed-rate game loop. The constructor publishes the instance and
 * builds the GameCanvas. startApp shows the canvas and starts one thread in run, which calls
 * GameCanvas.tick at most once per frameDelay milliseconds while paused is false. pauseApp and
 * startApp set that shared static flag. The resource helpers read through the published instance,
 * so they need the constructor to have run first.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Application extends MIDlet implements Runnable, CommandListener
{

    public static final Image loadImage(int id)
        throws Exception
    {
        Image image = null;
        try
        {
            // Builds the path from the id, so id 7 loads "/7.png".
            image = Image.createImage("/" + id + ".png");
        }
        catch(Throwable ignored)
        {
            // Any failure, including a missing file, gives null instead of an exception, so
            // callers must check the result.
            image = null;
        }
        return image;
    }

    public static final byte[] loadBytes(int id)
        throws Exception
    {
        InputStream in = instance.getClass().getResourceAsStream("/" + id + ".bin");
        int count = 1;
        byte buffer[] = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while(count > 0) 
        {
            // The loop ends on the first read that returns zero or less, and the chunks read so
            // far are returned.
            count = in.read(buffer, 0, 1024);
            if(count > 0)
                out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    public static final byte[] readResource(String path)
        throws Exception
    {
        // A leading slash is added, so "data.bin" becomes "/data.bin".
        if(path.charAt(0) != '/')
            path = "/" + path;
        InputStream in = instance.getClass().getResourceAsStream(path);
        int count = 0;
        byte buffer[] = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while(count >= 0) 
        {
            // Reads 1024-byte chunks until read returns -1 at end of stream.
            count = in.read(buffer, 0, 1024);
            if(count > 0)
                out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    public Application()
    {
        // This must be set first, because loadBytes and readResource read resources through it.
        instance = this;
        stopped = false;
        screen = new GameCanvas();
        GameCanvas.enterFullScreen();
    }

    public final void run()
    {
        long frameStart = System.currentTimeMillis();
        while(!stopped) 
        {
            if(!paused)
            {
                GameCanvas.tick();
                // wait out the rest of the frame
                while(frameStart + frameDelay > System.currentTimeMillis()) 
                    Thread.yield();
                frameStart = System.currentTimeMillis();
            }
            try
            {
                // The sleep also runs while paused, so the thread does not spin at full speed.
                Thread.sleep(10L);
            }
            catch(Exception ignored) { }
            Thread.yield();
        }
    }

    public final void startApp()
        throws MIDletStateChangeException
    {
        // The started flag keeps a resume after pauseApp from creating a second loop thread; every
        // start clears paused.
        paused = false;
        if(!started)
        {
            started = true;
            Display.getDisplay(this).setCurrent(screen);
            (new Thread(this)).start();
        }
    }

    public final void pauseApp()
    {
        paused = true;
    }

    public final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // The first soft-key command becomes key code -6, and any other command becomes -7.
        if(GameCanvas.softKeys != null)
            if(command == GameCanvas.softKeys[0])
                screen.keyPressed(-6);
            else
                screen.keyPressed(-7);
    }

    public static GameCanvas screen;
    public static Application instance;
    private static boolean started = false;
    private static boolean stopped;
    public static boolean paused;
    /**
     * The minimum time in milliseconds between the starts of two ticks.
     */
    private static int frameDelay = 100;

}
