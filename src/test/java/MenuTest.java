/*
 * Drives the game through the Game helper, checking the startup prompts, the menu tree and the
 * text screens. Each test resets everything with Game.fresh and jumps to a state with go. It then
 * feeds keys with press, or passes time with ticks and until. Results are read from GameCanvas
 * statics such as nextState, level and saveData, from private fields fetched by name with get and
 * getInt, and from the stored record returned by Game.record().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 2, 3, 4, 5, 13, 14, 15, 16 and 17: the prompts, the menu tree and the text screens. */
public class MenuTest
{
    /**
     * Reads the private menuTree by name: the first index picks a menu, the second an item, and
     * element 1 of an item is what the tests check as Play's direct target (11, or -1 when Play
     * opens a submenu).
     */
    private static int[][][] tree() throws Exception
    {
        return (int[][][]) Game.get("menuTree");
    }

    // Job 2
    @Test
    public void soundPromptTurnsSoundOnOrOffAndMovesOn() throws Exception
    {
        Game.fresh();
        // Presetting 1 shows that FIRE really writes 0, which the menu below treats as sound on;
        // BACK writes 1, and both answers move on to state 3.
        GameCanvas.saveData[5] = 1;
        Game.go(1);
        Game.press(Game.FIRE);
        assertEquals(0, GameCanvas.saveData[5]);
        assertEquals(3, GameCanvas.nextState);
        Game.go(1);
        Game.press(Game.BACK);
        assertEquals(1, GameCanvas.saveData[5]);
        assertEquals(3, GameCanvas.nextState);
    }

    // Job 3
    @Test
    public void resumePromptReturnsToTheSavedLevelOrLevelSelect() throws Exception
    {
        Game.fresh();
        // 1 + (3 * 4 + 1) * 2 = 27; the prompt must recover level 4 and the value 1 for
        // saveData[2] from this one byte, and go to state 21.
        GameCanvas.saveData[0] = (byte) (1 + (3 * 4 + 1) * 2);
        Game.go(1);
        // Because saveData[0] is nonzero, FIRE here leads to the resume prompt (2) rather than
        // straight to state 3 as in the previous test.
        Game.press(Game.FIRE);
        assertEquals(2, GameCanvas.nextState);
        Game.go(2);
        assertEquals("Continue where you left off?", Game.text().trim());
        Game.press(Game.FIRE);
        assertEquals(21, GameCanvas.nextState);
        assertEquals(4, GameCanvas.level);
        assertEquals(1, GameCanvas.saveData[2]);

        // 2 + 2 * (3 * 5 + 2) = 36, which must give level 5, saveData[2] = 2 and state 11 instead
        // of 21.
        GameCanvas.saveData[0] = (byte) (2 + 2 * (3 * 5 + 2));
        Game.go(2);
        Game.press(Game.FIRE);
        assertEquals(11, GameCanvas.nextState);
        assertEquals(5, GameCanvas.level);
        assertEquals(2, GameCanvas.saveData[2]);

        Game.go(2);
        Game.press(Game.BACK);
        assertEquals(3, GameCanvas.nextState);
    }

    // Job 4 and 16
    @Test
    public void introLeadsToTheMenuOnFireOrAfter40TicksAndQuitsOnTheRightKey() throws Exception
    {
        Game.fresh();
        Game.go(3);
        // Thirty-nine ticks leave nextState unset at -1, and the fortieth moves to the menu (100).
        Game.ticks(39);
        assertEquals(-1, GameCanvas.nextState);
        Game.ticks(1);
        assertEquals(100, GameCanvas.nextState);
        Game.go(3);
        Game.press(Game.FIRE);
        assertEquals(100, GameCanvas.nextState);
        Game.go(3);
        Game.press(Game.BACK);
        assertEquals(10, GameCanvas.nextState);
        // State 0, the title, answers BACK with the same state 10 as the intro.
        Game.go(0);
        Game.press(Game.BACK);
        assertEquals(10, GameCanvas.nextState);
    }

    // Job 5
    @Test
    public void menuTreeMovesOpensGoesBackAndChangesSavedOptions() throws Exception
    {
        Game.fresh();
        Game.go(100);
        assertEquals(5, tree()[0].length);
        // Before level 3 is reached, Play leads straight to level select.
        assertEquals(11, tree()[0][0][1]);
        // Two DOWN presses from the first item select item 2, whose FIRE opens menu 4.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, Game.getInt("selectedItem"));
        Game.press(Game.FIRE);
        assertEquals(4, Game.getInt("menuIndex"));
        // Sound list (tree index 5): right turns it off and saves at once.
        Game.press(Game.RIGHT);
        assertEquals(1, GameCanvas.saveData[5]);
        assertEquals(1, Game.record()[5]);
        // A second RIGHT keeps the value at 1 rather than wrapping back to 0.
        Game.press(Game.RIGHT);
        assertEquals(1, GameCanvas.saveData[5]);
        Game.press(Game.LEFT);
        assertEquals(0, GameCanvas.saveData[5]);
        // Vibration list (tree index 6): FIRE cycles.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.saveData[6]);
        assertEquals(1, Game.record()[6]);
        // BACK returns to the root with the same item selected that opened the submenu.
        Game.press(Game.BACK);
        assertEquals(0, Game.getInt("menuIndex"));
        assertEquals(2, Game.getInt("selectedItem"));
        // Back at the root opens the quit confirmation; its "No" returns to the root.
        Game.press(Game.BACK);
        assertEquals(8, Game.getInt("menuIndex"));
        // DOWN then FIRE picks the confirmation's second choice, which returns to the root.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(0, Game.getInt("menuIndex"));
        // The final UP, FIRE, FIRE sequence must end in state 10, the state the BACK key gives on
        // the title and intro.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(10, GameCanvas.nextState);
    }

    @Test
    public void difficultyListAppearsOnceUnlockedAndSetsTheLevel() throws Exception
    {
        Game.fresh();
        // A value of 5 here is enough to change Play's target to -1 and give menu 1 two items.
        GameCanvas.saveData[1129] = 5;
        Game.go(100);
        assertEquals(-1, tree()[0][0][1]);
        assertEquals(2, tree()[1].length);
        // Menu 1 grows to three items at 12, and menu 2 shows two items while saveData[1130] is 4
        // and three once it is 13.
        GameCanvas.saveData[1129] = 12;
        GameCanvas.saveData[1130] = 4;
        Game.go(100);
        assertEquals(3, tree()[1].length);
        assertEquals(2, tree()[2].length);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.RIGHT);
        // RIGHT on this list stores 1 in saveData[2] and the record, and sets level 4; a second
        // RIGHT leaves it at 1.
        assertEquals(1, GameCanvas.saveData[2]);
        assertEquals(1, Game.record()[2]);
        assertEquals(4, GameCanvas.level);
        Game.press(Game.RIGHT);
        assertEquals(1, GameCanvas.saveData[2]);
        GameCanvas.saveData[1130] = 13;
        Game.go(100);
        assertEquals(3, tree()[2].length);
        // Choosing level play shakes the menu for 20 ticks before level select opens.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        // Twenty ticks still leave nextState at -1; the change to 11 is checked only after two
        // more.
        Game.ticks(20);
        assertEquals(-1, GameCanvas.nextState);
        Game.ticks(2);
        assertEquals(11, GameCanvas.nextState);
    }

    // Job 13
    @Test
    public void highScoreTablesBrowseAndShowTheirTitles() throws Exception
    {
        Game.fresh();
        Game.go(7);
        assertEquals("Level high scores", Game.get("title"));
        Game.press(Game.LEFT);
        // From the opening table, LEFT lands on 11 and two RIGHT presses then land on 1, so
        // browsing wraps past the top.
        assertEquals(11, Game.getInt("lineScroll"));
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(1, Game.getInt("lineScroll"));
        Game.press(Game.FIRE);
        assertEquals(100, GameCanvas.nextState);
        Game.go(8);
        assertEquals("Arena high scores", Game.get("title"));
        // One tick on the arena table must leave lineScroll at 12.
        Game.ticks(1);
        assertEquals(12, Game.getInt("lineScroll"));
    }

    // Job 14
    @Test
    public void renameRefusesABlankNameAndSavesANewOne() throws Exception
    {
        Game.fresh();
        Game.go(16);
        TextField field = (TextField) Game.get("nameField");
        assertEquals("Player", field.getString());
        // A name of spaces only must leave the state at 16 and the name unchanged.
        field.setString("  ");
        // The command is sent straight to the screen's commandAction with a null displayable.
        Application.screen.commandAction(GameCanvas.nextCommand, null);
        assertEquals(16, GameCanvas.state);
        assertEquals("Player", GameCanvas.playerName);
        field.setString("Ann");
        Application.screen.commandAction(GameCanvas.nextCommand, null);
        assertEquals("Ann", GameCanvas.playerName);
        assertEquals(100, GameCanvas.state);
        // The name is read back from offset 10, and the record must hold its first letter at byte
        // 12.
        assertEquals("Ann", GameCanvas.readString(10, 14));
        assertEquals((byte) 'A', Game.record()[12]);
    }

    // Job 15
    @Test
    public void aboutHelpAndCreditsShowTheirTexts() throws Exception
    {
        Game.fresh();
        Game.go(4);
        assertEquals("About", Game.get("title"));
        assertTrue(Game.text().indexOf("Version 1.0.0") >= 0);
        Game.press(Game.FIRE);
        assertEquals(100, GameCanvas.nextState);
        Game.go(6);
        assertEquals("Help", Game.get("title"));
        assertTrue(((String[]) Game.get("textLines")).length > 1);
        Game.go(5);
        // After ten ticks lineScroll reads 20, and nextState stays unset.
        Game.ticks(10);
        assertEquals(20, Game.getInt("lineScroll"));
        assertEquals(-1, GameCanvas.nextState);
        // until with 100 and 300 must return true, so the credits reach state 100 without a key,
        // unlike the FIRE exit checked next.
        assertTrue(Game.until(100, 300));
        Game.go(5);
        Game.press(Game.FIRE);
        assertEquals(100, GameCanvas.nextState);
    }

    // Job 17
    @Test
    public void settingsProgressCoinsScoresAndNameSurviveARestart() throws Exception
    {
        Game.fresh();
        GameCanvas.saveData[5] = 1;
        GameCanvas.saveData[1129] = 4;
        // 650 goes to offset 1240 + 3 * 2 = 1246, which is read back at the end.
        GameCanvas.writeInt24(650, 1240 + 3 * 2);
        GameCanvas.writeInt24(4321, 24);
        GameCanvas.writeString("Bo", 10);
        GameCanvas.saveRecords();
        // The snapshot is cloned before the restart so the reloaded array is compared with what
        // was saved, not with itself.
        byte[] saved = (byte[]) GameCanvas.saveData.clone();
        GameCanvas.enterFullScreen();
        assertArrayEquals(saved, GameCanvas.saveData);
        assertEquals("Bo", GameCanvas.playerName);
        assertEquals(650, GameCanvas.readInt24(1240 + 3 * 2));
    }

}
