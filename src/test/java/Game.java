import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: boots the MIDlet once on MicroEmulator's headless device (record store in memory),
 * stops its own loop and drives GameCanvas tick by tick with key presses.
 */
public final class Game
{
    public static final int FIRE = -6;
    public static final int BACK = -7;
    public static final int KEY_FIRE = 53;
    public static final int UP = 50;
    public static final int DOWN = 56;
    public static final int LEFT = 52;
    public static final int RIGHT = 54;

    private static boolean booted;
    private static Image screen;

    public static void boot() throws Exception
    {
        if (!booted)
        {
            booted = true;
            Headless.main(new String[] {"--appclassloader", "system", "Application", "--propertiesjad", "Application.jad"});
            for (int i = 0; i < 100 && Application.screen == null; i++)
            {
                Thread.sleep(50);
            }
            // Ends the MIDlet's own loop for good (showNotify would let it run again), so only
            // the tests tick the game.
            Field stopped = Application.class.getDeclaredField("stopped");
            stopped.setAccessible(true);
            stopped.setBoolean(null, true);
            Thread.sleep(300);
        }
    }

    /** A clean save, as on a first start. */
    public static void fresh() throws Exception
    {
        boot();
        GameCanvas.saveData = new byte[GameCanvas.saveData.length];
        GameCanvas.saveRecords();
        go(0);
        GameCanvas.enterFullScreen();
        GameCanvas.level = 0;
        set("menuIndex", Integer.valueOf(0));
        set("selectedItem", Integer.valueOf(0));
    }

    public static void go(int state)
    {
        GameCanvas.nextState = state;
        GameCanvas.changeState();
    }

    /** One tick, then a paint as the device's screen would get. */
    public static void tick()
    {
        GameCanvas.tick();
        if (screen == null)
        {
            screen = Image.createImage(Application.screen.getWidth(), Application.screen.getHeight());
        }
        Application.screen.paint(screen.getGraphics());
    }

    public static void ticks(int n)
    {
        for (int i = 0; i < n; i++)
        {
            tick();
        }
    }

    public static void press(int key)
    {
        Application.screen.keyPressed(key);
        tick();
        Application.screen.keyReleased(key);
    }

    public static void hold(int key, int n)
    {
        Application.screen.keyPressed(key);
        ticks(n);
        Application.screen.keyReleased(key);
    }

    /** Ticks until the state is reached, at most max ticks; returns whether it was. */
    public static boolean until(int state, int max)
    {
        for (int i = 0; i < max && GameCanvas.state != state; i++)
        {
            tick();
        }
        return GameCanvas.state == state;
    }

    /** Starts level play (21) or the arena (20) and waits out the loading tip. */
    public static void play(int state, int level)
    {
        GameCanvas.level = level;
        go(state);
        ticks(5);
        GameCanvas.popupLines = null;
    }

    /** Adds an actor to the running level: role 0 unit, role 1 tile. */
    public static Actor put(int role, int type, int x, int y, int layer)
    {
        Actor actor = new Actor();
        if (role == 0)
        {
            actor.spawnAt(x, y, type);
        }
        else
        {
            actor.spawnTile(x, y, type);
        }
        GameCanvas.addSprite(actor, layer);
        return actor;
    }

    /** Removes every unit and tile but the player. */
    public static void clearField()
    {
        for (int l = 1; l < GameCanvas.layers.length; l++)
        {
            GameCanvas.layers[l] = new Actor[10];
        }
        Actor.actorLists = GameCanvas.layers;
        GameCanvas.addSprite(GameCanvas.player, 4);
        GameCanvas.nextSpawnY = -10;
    }

    public static int count(int layer, int role, int type)
    {
        int n = 0;
        Actor[] list = GameCanvas.layers[layer];
        for (int i = 0; i < list.length && list[i] != null; i++)
        {
            if (list[i].role == role && list[i].type == type && !list[i].dead)
            {
                n++;
            }
        }
        return n;
    }

    public static Object get(String name) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void set(String name, Object value) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static int intOf(Actor actor, String name) throws Exception
    {
        Field f = Actor.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(actor);
    }

    public static int getInt(String name) throws Exception
    {
        return ((Integer) get(name)).intValue();
    }

    public static String text() throws Exception
    {
        String[] lines = (String[]) get("textLines");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
        {
            b.append(lines[i]).append(' ');
        }
        return b.toString();
    }

    /** The saved record as it stands in record store "a". */
    public static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("a", false);
        byte[] data = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return data;
    }
}
