/*
 * Drives the screens that follow a finished level: the interstitial scene (state 14), the results
 * count (12), the shop (17) and high-score name entry (15). Each test starts from Game.fresh and
 * fakes a won run with finished, then uses go to jump straight to the screen under test. Input
 * comes from press and tick calls, and the screen receives them in the order they are made. The
 * assertions read GameCanvas statics and saveData bytes, and some also read the record stored back
 * in the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 7, 11, 12 and 13: the interstitial scene, results, the shop and new high scores. */
public class AfterLevelTest
{
    /** A finished run of the given mode and level, as play leaves it. */
    private static void finished(int state, int level, int score) throws Exception
    {
        // clearField runs after play so the loaded level's units are the ones removed; only the
        // player is put back.
        Game.play(state, level);
        Game.clearField();
        // Every counter starts at zero so each test sets only the kinds it checks.
        for (int i = 0; i < GameCanvas.resultCounts.length; i++)
        {
            GameCanvas.resultCounts[i] = 0;
        }
        GameCanvas.score = score;
        // canContinue true marks the run as won; LevelTest sees it set on reaching the top and
        // cleared on death.
        GameCanvas.canContinue = true;
    }

    // Job 11
    @Test
    public void eachInterstitialSceneRunsToItsEndAndFireSkipsIt() throws Exception
    {
        Game.fresh();
        finished(21, 0, 0);
        // Scenes 0 to 3 are chosen by setting phase right after go(14), before the first tick.
        for (int scene = 0; scene < 4; scene++)
        {
            Game.go(14);
            GameCanvas.phase = scene;
            // After 30 ticks no scene has ended yet; the loop then allows up to 400 more for it to
            // request results (12).
            Game.ticks(30);
            assertEquals("scene " + scene, -1, GameCanvas.nextState);
            for (int i = 0; i < 400 && GameCanvas.nextState < 0; i++)
            {
                Game.tick();
            }
            assertEquals("scene " + scene, 12, GameCanvas.nextState);
        }
        // FIRE on the first tick of a fresh scene requests results at once.
        Game.go(14);
        Game.press(Game.FIRE);
        assertEquals(12, GameCanvas.nextState);
    }

    // Job 12
    @Test
    public void resultsCountKillsShowRankAndUnlockTheNextLevel() throws Exception
    {
        Game.fresh();
        // Byte 1129 holds the highest unlocked level index; at 2 the level played here is the
        // newest, so clearing it unlocks level 3.
        GameCanvas.saveData[1129] = 2;
        finished(21, 2, 2500);
        GameCanvas.resultCounts[0] = 2;
        GameCanvas.resultCounts[4] = 1;
        GameCanvas.resultCounts[10] = 1;
        GameCanvas.coins = 350;
        Game.go(12);
        // spriteCounts is the array the results screen draws; shown[0] is sampled every tick of
        // phase 0, so the peak of the count-up is checked, not only its end.
        int[] shown = (int[]) Game.get("spriteCounts");
        int seen = 0;
        for (int i = 0; i < 100 && GameCanvas.phase == 0; i++)
        {
            Game.tick();
            seen = Math.max(seen, shown[0]);
        }
        assertEquals(2, seen);
        // Phase advances one counter at a time and equals resultCounts.length after the last.
        for (int i = 0; i < 300 && GameCanvas.phase < GameCanvas.resultCounts.length; i++)
        {
            Game.tick();
        }
        assertEquals(GameCanvas.resultCounts.length, GameCanvas.phase);
        // The rank string index is 3 plus score / 1000, capped at 4: 2500 gives 3 + 2 = 5, which
        // reads Veteran.
        assertEquals("Veteran", GameCanvas.getString(3 + Math.min(GameCanvas.score / 1000, 4)));
        // The first FIRE after counting shows the first-clear message, string 8, and keeps the
        // screen; the second goes to level select (11) and saves.
        Game.press(Game.FIRE);
        assertEquals(-1, GameCanvas.nextState);
        assertEquals(GameCanvas.getString(8), Game.text().trim());
        Game.press(Game.FIRE);
        assertEquals(11, GameCanvas.nextState);
        assertEquals(3, GameCanvas.saveData[1129]);
        assertEquals(3, GameCanvas.level);
        // Carried coins sit three bytes per level from 1240 in the cleared level's slot, so the
        // shop tests put level 1's coins at 1240 and level 2's at 1243.
        assertEquals(350, GameCanvas.readInt24(1240 + 3 * 2));
        // Score tables hold five three-byte scores each from offset 24, so table 2 row 0 is at 24
        // + 30; names are 14 bytes each, 70 per table, from 219.
        assertEquals(2500, GameCanvas.readInt24(24 + 2 * 5 * 3));
        assertEquals("Player", GameCanvas.readString(219 + 2 * 70, 14));
        // Byte 0 is checked in memory and in the record read back from store a, so the save was
        // written, not only changed.
        assertEquals(2 + 2 * 3 * 3, GameCanvas.saveData[0]);
        assertEquals(2 + 2 * 3 * 3, Game.record()[0]);
    }

    @Test
    public void fireSkipsTheCountingAndALaterClearShowsNoMessage() throws Exception
    {
        Game.fresh();
        // Unlock byte 5 is past level 2, so this is not a first clear: no message and no unlock.
        GameCanvas.saveData[1129] = 5;
        finished(21, 2, 500);
        GameCanvas.resultCounts[0] = 9;
        Game.go(12);
        // FIRE skips the count-up; phase jumps to 3 with only counter 0 set.
        Game.press(Game.FIRE);
        assertEquals(3, GameCanvas.phase);
        // With nothing else to count, the same FIRE also passes the score.
        Game.press(Game.FIRE);
        // Phase lands one past resultCounts.length and the screen goes straight to level select,
        // with byte 1129 still 5.
        assertEquals(GameCanvas.resultCounts.length + 1, GameCanvas.phase);
        assertEquals(11, GameCanvas.nextState);
        assertEquals(5, GameCanvas.saveData[1129]);
    }

    @Test
    public void lastLevelsFirstClearShowsItsMessageThenAsksForTheName() throws Exception
    {
        Game.fresh();
        // Level 11 is both the newest unlocked and, going by the test name, the last level.
        GameCanvas.saveData[1129] = 11;
        finished(21, 11, 900);
        Game.go(12);
        // Three FIREs pass the count-up and reach the closing message, string 9 rather than string
        // 8.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(GameCanvas.getString(9), Game.text().trim());
        // Leaving raises the unlock byte to 13, and since the empty table has room for 900, the
        // screen asks for a name (15) instead of going to level select.
        Game.press(Game.FIRE);
        assertEquals(13, GameCanvas.saveData[1129]);
        assertEquals(15, GameCanvas.nextState);
    }

    // Job 13
    @Test
    public void placingArenaScoreAsksForTheNameAndTheTableShowsIt() throws Exception
    {
        Game.fresh();
        // Arena scores use table 12; 700 sits in row 0, so the 500 lands in row 1, at +3 for the
        // score and +14 for the name.
        GameCanvas.writeInt24(700, 24 + 12 * 15);
        finished(20, 0, 500);
        Game.go(12);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(15, GameCanvas.nextState);
        // until ticks at most 10 times for the requested state 15 to become current.
        assertTrue(Game.until(15, 10));
        TextField field = (TextField) Game.get("nameField");
        field.setString("Zed");
        // The form's next command stores the name and opens the score table (8).
        Application.screen.commandAction(GameCanvas.nextCommand, null);
        assertEquals(8, GameCanvas.state);
        assertEquals(700, GameCanvas.readInt24(24 + 12 * 15));
        assertEquals(500, GameCanvas.readInt24(24 + 12 * 15 + 3));
        assertEquals("Zed", GameCanvas.readString(219 + 12 * 70 + 14, 14));
        // The entered name also becomes playerName for later saves.
        assertEquals("Zed", GameCanvas.playerName);
    }

    @Test
    public void scoreBelowTheTableGoesBackToTheMenu() throws Exception
    {
        Game.fresh();
        // All five arena rows hold 900; a score of 900 only ties the last row, which does not
        // enter, so results return to the menu (100).
        for (int i = 0; i < 5; i++)
        {
            GameCanvas.writeInt24(900, 24 + (12 * 5 + i) * 3);
        }
        finished(20, 0, 900);
        Game.go(12);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(100, GameCanvas.nextState);
    }

    // Job 7
    @Test
    public void shopSpendsCarriedCoinsAndTheLevelGetsTheAmmo() throws Exception
    {
        Game.fresh();
        // Level 1 reads its carried coins from 1240; byte 9, set to 1 here, is reset to 0 when the
        // shop opens.
        GameCanvas.level = 1;
        GameCanvas.writeInt24(1100, 1240);
        GameCanvas.saveData[9] = 1;
        Game.go(17);
        assertEquals(0, GameCanvas.saveData[9]);
        // FIRE opens the grenades item and puts buyCommand on the right soft key, so BACK buys.
        Game.press(Game.FIRE);
        assertTrue(Game.text().indexOf("Grenades") >= 0);
        assertSame(GameCanvas.buyCommand, GameCanvas.softKeys[1]);
        Game.press(Game.BACK);
        // The first BACK puts 18 in byte 7; the second puts 4 in byte 8, and level 1's purse at
        // 1132 + 3 drops to 0.
        assertEquals(18, GameCanvas.saveData[7]);
        Game.press(Game.BACK);
        assertEquals(4, GameCanvas.saveData[8]);
        assertEquals(0, GameCanvas.readInt24(1132 + 3));
        // With no coins left the armour view has no buy key, so BACK buys nothing and byte 9 stays
        // 0.
        assertTrue(Game.text().indexOf("Armour") >= 0);
        assertNull(GameCanvas.softKeys[1]);
        Game.press(Game.BACK);
        assertEquals(0, GameCanvas.saveData[9]);
        // Two FIREs leave for level play (21); after 12 ticks the level has loaded with the bought
        // amounts as ammo, base health 30 and no coins.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(21, GameCanvas.nextState);
        Game.ticks(12);
        assertEquals(18, GameCanvas.player.ammo[1]);
        assertEquals(4, GameCanvas.player.ammo[2]);
        assertEquals(30, GameCanvas.player.health);
        assertEquals(0, GameCanvas.coins);
    }

    @Test
    public void boughtArmourRaisesHealthAndLeftoverCoinsComeAlong() throws Exception
    {
        Game.fresh();
        GameCanvas.level = 2;
        // 700 coins are carried into level 2 from slot 1.
        GameCanvas.writeInt24(700, 1240 + 3);
        Game.go(17);
        Game.press(Game.FIRE);
        // The item one RIGHT along shows no buy key; a second RIGHT reaches armour, which BACK
        // buys into byte 9.
        Game.press(Game.RIGHT);
        assertNull(GameCanvas.softKeys[1]);
        Game.press(Game.RIGHT);
        Game.press(Game.BACK);
        assertEquals(1, GameCanvas.saveData[9]);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.ticks(12);
        // Armour raises starting health from 30 to 45, and 200 of the 700 coins come along, so
        // armour took 500.
        assertEquals(45, GameCanvas.player.health);
        assertEquals(200, GameCanvas.coins);
    }

    @Test
    public void shopWithNoCoinsStartsTheLevelAndBackReturnsToLevelSelect() throws Exception
    {
        Game.fresh();
        GameCanvas.level = 1;
        // With nothing to spend, entering the shop forwards straight to level play.
        Game.go(17);
        assertEquals(21, GameCanvas.nextState);
        GameCanvas.writeInt24(300, 1240);
        Game.go(17);
        // With 300 coins the shop stays open, and BACK with no item open returns to level select
        // (11).
        Game.press(Game.BACK);
        assertEquals(11, GameCanvas.nextState);
    }
}
