import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet that drives the game loop on its own thread and routes soft commands to the static
 * GameCanvas; instance is set in the constructor so the static loaders can reach getClass().
 */
public final class Application extends MIDlet implements Runnable, CommandListener
{

    public static final Image loadImage(int pNum)
        throws Exception
    {
        Image image = null;
        try
        {
            // Resource names are built from the number, so 3 loads "/3.png"; any failure returns
            // null instead of throwing.
            image = Image.createImage((new StringBuffer()).append("/").append(pNum).append(".png").toString());
        }
        catch(Throwable _ex)
        {
            image = null;
        }
        return image;
    }

    public static final byte[] loadBytes(int pNum)
        throws Exception
    {
        InputStream inputstream = instance.getClass().getResourceAsStream((new StringBuffer()).append("/").append(pNum).append(".bin").toString());
        // Starts at 1 so the loop body runs at least once.
        int j = 1;
        int i = 0;
        byte abyte0[] = new byte[1024];
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        while(j > 0) 
        {
            i = inputstream.read(abyte0, 0, 1024);
            j = i;
            if(j > 0)
                bytearrayoutputstream.write(abyte0, 0, j);
        }
        inputstream.close();
        return bytearrayoutputstream.toByteArray();
    }

    public static final byte[] readResource(String s)
        throws Exception
    {
        // Makes the path absolute so getResourceAsStream does not resolve it against the class's
        // package.
        if(s.charAt(0) != '/')
            s = (new StringBuffer()).append('/').append(s).toString();
        InputStream inputstream = instance.getClass().getResourceAsStream(s);
        int j = 0;
        int i = 0;
        byte abyte0[] = new byte[1024];
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        // Loops until read returns -1; a zero-length read keeps looping, unlike loadBytes, which
        // stops on the first read of 0 or less.
        while(j >= 0) 
        {
            i = inputstream.read(abyte0, 0, 1024);
            j = i;
            if(j > 0)
                bytearrayoutputstream.write(abyte0, 0, j);
        }
        inputstream.close();
        return bytearrayoutputstream.toByteArray();
    }

    public Application()
    {
        instance = this;
        stopped = false;
        screen = new GameCanvas();
        GameCanvas.enterFullScreen();
    }

    public final void run()
    {
        long l = System.currentTimeMillis();
        while(!stopped) 
        {
            // While paused, update is skipped but the thread keeps sleeping 10 ms per pass.
            if(!paused)
            {
                GameCanvas.tick();
                // wait out the rest of the frame
                while(l + (long)frameDelay > System.currentTimeMillis()) 
                    Thread.yield();
                l = System.currentTimeMillis();
            }
            try
            {
                Thread.sleep(10L);
            }
            catch(Exception _ex) { }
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

    public final void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // The first command maps to key code -6 and every other command to -7.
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
    private static int frameDelay = 100;

}
