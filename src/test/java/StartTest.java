/*
 * Checks that enterFullScreen opens on the title (state 0), that it sizes the canvas, and that the
 * title gives way to the sound prompt by itself or sooner on FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet starts full screen on the title, then the sound prompt. */
public class StartTest
{
    @Test
    public void startsFullScreenOnTitleThenSoundPrompt() throws Exception
    {
        Game.fresh();
        GameCanvas.enterFullScreen();
        assertEquals(0, GameCanvas.state);
        assertEquals(Application.screen.getWidth(), GameCanvas.screenWidth);
        // The canvas height leaves fontHeight + 2 pixels of the screen below it.
        assertEquals(Application.screen.getHeight() - GameCanvas.fontHeight - 2, GameCanvas.screenHeight);
        // After twenty ticks the title is still showing; it must reach state 1 within until's
        // bound of 10 after that.
        Game.ticks(20);
        assertEquals(0, GameCanvas.state);
        assertTrue(Game.until(1, 10));
        assertEquals("Turn sound on?", Game.text().trim());
    }

    @Test
    public void fireLeavesTheTitleEarly() throws Exception
    {
        Game.fresh();
        GameCanvas.enterFullScreen();
        Game.press(Game.KEY_FIRE);
        assertTrue(Game.until(1, 8));
    }
}
