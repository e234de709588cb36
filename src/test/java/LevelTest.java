/*
 * Plays levels and the arena in the headless emulator through the Game helper, covering level
 * select (11), loading and play (21), the level 7 boss, the arena (20) and losing focus. Most
 * tests call field, which starts a level with a high unlock byte, empties it around the player and
 * parks the player near the bottom. The test then places actors with Game.put and ticks until a
 * result shows. Game state lives in GameCanvas and Actor statics and in saveData, so each test
 * starts from Game.fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 6, 8, 9, 10 and 18: level select, level play, the boss, the arena and losing focus. */
public class LevelTest
{
    /** Level play on easy with the hints already used up, the field cleared around the player. */
    private static Actor field(int level) throws Exception
    {
        Game.fresh();
        GameCanvas.saveData[1129] = 12;
        // A results screen ran before, leaving its own phase behind.
        GameCanvas.phase = 13;
        Game.play(21, level);
        Game.clearField();
        Actor player = GameCanvas.player;
        // The player sits 100 above the map's bottom edge facing direction 2, and two ticks let
        // the cleared field settle before actors are placed.
        player.posX = 80;
        player.posY = GameCanvas.mapHeight - 100;
        player.direction = 2;
        Game.ticks(2);
        return player;
    }

    // Job 6
    @Test
    public void levelSelectMovesOverUnlockedLevelsThenBriefingThenPlayOrShop() throws Exception
    {
        Game.fresh();
        GameCanvas.saveData[1129] = 2;
        Game.go(11);
        // entryIndex -1 means the list is being browsed with no briefing open.
        assertEquals(-1, Game.getInt("entryIndex"));
        // LEFT at level 0 stays at 0, and three RIGHTs stop at 2, the unlocked limit; six ticks
        // after each move let it finish before the next key.
        Game.press(Game.LEFT);
        assertEquals(0, GameCanvas.level);
        for (int i = 0; i < 3; i++)
        {
            Game.press(Game.RIGHT);
            Game.ticks(6);
        }
        assertEquals(2, GameCanvas.level);
        Game.press(Game.LEFT);
        Game.ticks(6);
        assertEquals(1, GameCanvas.level);
        // FIRE opens level 1's briefing; the next FIRE keeps the screen (-1) and the one after
        // starts play (21).
        Game.press(Game.FIRE);
        assertEquals(0, Game.getInt("entryIndex"));
        assertEquals("Walls block the way up.", Game.text().trim());
        Game.ticks(6);
        Game.press(Game.FIRE);
        assertEquals(-1, GameCanvas.nextState);
        Game.ticks(6);
        Game.press(Game.FIRE);
        assertEquals(21, GameCanvas.nextState);

        // With 300 coins carried into level 1, BACK in the briefing opens the shop (17) instead.
        GameCanvas.writeInt24(300, 1240);
        Game.go(11);
        Game.press(Game.FIRE);
        Game.ticks(6);
        Game.press(Game.BACK);
        assertEquals(17, GameCanvas.nextState);
    }

    @Test
    public void singleUnlockedLevelOpensItsBriefingAtOnce() throws Exception
    {
        Game.fresh();
        // With only level 0 unlocked the briefing opens at once; icon 6 is chosen, and BACK with
        // no coins starts play (21) rather than the shop.
        Game.go(11);
        assertEquals(0, Game.getInt("entryIndex"));
        assertEquals(6, Game.getInt("iconIndex"));
        Game.ticks(6);
        Game.press(Game.BACK);
        assertEquals(21, GameCanvas.nextState);
    }

    // Job 8
    @Test
    public void loadingTipThenPlayStartsAtTheBottom() throws Exception
    {
        Game.fresh();
        GameCanvas.level = 2;
        // Entering play shows the loading tip first, and the level becomes ready only on the
        // fourth tick.
        Game.go(21);
        assertFalse(((Boolean) Game.get("gameReady")).booleanValue());
        assertNotNull(GameCanvas.tipLines);
        Game.ticks(3);
        assertFalse(((Boolean) Game.get("gameReady")).booleanValue());
        Game.ticks(1);
        assertTrue(((Boolean) Game.get("gameReady")).booleanValue());
        // Starting the level writes the save, with byte 0 at 13 both in memory and in the stored
        // record.
        assertEquals(1 + 3 * 2 * 2, GameCanvas.saveData[0]);
        assertEquals(1 + 3 * 2 * 2, Game.record()[0]);
        // Level 2 is 1800 high and uses palette 2; the player starts at the very bottom, posY
        // equal to mapHeight, with base health 30.
        assertEquals(1800, GameCanvas.mapHeight);
        assertEquals(2, GameCanvas.paletteIndex);
        assertEquals(GameCanvas.mapHeight, GameCanvas.player.posY);
        assertEquals(30, GameCanvas.player.health);
    }

    @Test
    public void levelPaletteRecoloursTheBackgroundImage() throws Exception
    {
        // Only boot is needed, since the test reads images and not the save.
        Game.boot();
        int[] level = new int[1];
        int[] file = new int[1];
        GameCanvas.paletteIndex = 1;
        // The pixel at (0,0) of image 1 is read under two palette indices; masking with 0xffffff
        // drops alpha so only colour is compared.
        GameCanvas.loadImage(1).getRGB(level, 0, 1, 0, 0, 1, 1);
        GameCanvas.paletteIndex = 4;
        GameCanvas.loadImage(1).getRGB(file, 0, 1, 0, 0, 1, 1);
        assertEquals(0xb4a064, level[0] & 0xffffff);
        assertEquals(0x505050, file[0] & 0xffffff);
    }

    @Test
    public void playerMovesInEightDirections() throws Exception
    {
        Actor player = field(0);
        // Keys 49 to 57 map to d 1 to 9 in a 3 by 3 grid, skipping 5; (d - 1) % 3 - 1 gives the x
        // sign and (d - 1) / 3 - 1 the y sign. For example, key 57 (d 9) gives +1 and +1, right
        // and down, while key 49 (d 1) gives left and up.
        for (int d = 1; d <= 9; d++)
        {
            if (d == 5)
            {
                continue;
            }
            int x = player.posX;
            int y = player.posY;
            // Three held ticks move far enough for the sign to show; an expected sign of zero
            // means that axis must not change.
            Game.hold(48 + d, 3);
            assertEquals("key " + d, Integer.signum((d - 1) % 3 - 1), Integer.signum(player.posX - x));
            assertEquals("key " + d, Integer.signum((d - 1) / 3 - 1), Integer.signum(player.posY - y));
        }
    }

    @Test
    public void bulletsKillAnEnemyAndScore() throws Exception
    {
        Actor player = field(0);
        // A type 5 enemy 40 above, where the player faces, is shot with key 5, and up to 20
        // presses give the bullets time to reach it.
        Actor enemy = Game.put(0, 5, player.posX, player.posY - 40, 4);
        for (int i = 0; i < 20 && !enemy.dead; i++)
        {
            Game.press(Game.KEY_FIRE);
        }
        assertTrue(enemy.dead);
        // One kill counts in counter 0, scores 10 and leaves the player on weapon 0.
        assertEquals(1, GameCanvas.resultCounts[0]);
        assertEquals(10, GameCanvas.score);
        assertEquals(0, player.weaponLevel);
    }

    @Test
    public void meleeUpCloseKillsInOneBlow() throws Exception
    {
        Actor player = field(0);
        // A type 7 enemy 13 above is in melee reach; its 9 health still falls to one blow, struck
        // one tick before the current one.
        Actor enemy = Game.put(0, 7, player.posX, player.posY - 13, 4);
        enemy.health = 9;
        Game.press(Game.KEY_FIRE);
        Game.tick();
        assertTrue(enemy.dead);
        assertEquals(4, player.type);
        assertEquals(GameCanvas.tick - 1, Actor.lastHitTime);
    }

    @Test
    public void zeroSwitchesToWeaponsWithAmmo() throws Exception
    {
        Actor player = field(0);
        // Key 0 cycles only through weapons with ammo: with ammo in slot 2 alone it goes 0, 2
        // (player type 3), 0, skipping 1; once slot 1 has ammo the next press picks 1.
        player.ammo[2] = 3;
        Game.press(48);
        assertEquals(2, player.weaponLevel);
        assertEquals(3, player.type);
        Game.press(48);
        assertEquals(0, player.weaponLevel);
        player.ammo[1] = 1;
        Game.press(48);
        assertEquals(1, player.weaponLevel);
    }

    @Test
    public void grenadeExplodesAtTheTargetAndUsesAmmo() throws Exception
    {
        Actor player = field(0);
        // The enemy is 50 above; after switching, eight ticks pass before the throw, which uses
        // one of the two grenades.
        Actor enemy = Game.put(0, 5, player.posX, player.posY - 50, 4);
        player.ammo[1] = 2;
        Game.press(48);
        Game.ticks(8);
        Game.press(Game.KEY_FIRE);
        assertEquals(1, player.ammo[1]);
        // One tick later the enemy is dead and one role 2 actor of type 12 or 13 is on layer 2.
        Game.tick();
        assertTrue(enemy.dead);
        assertEquals(1, Game.count(2, 2, 12) + Game.count(2, 2, 13));
        // The last grenade drops the player back to the gun.
        Game.ticks(10);
        // After 10 more ticks the second throw empties slot 1 and drops weaponLevel to 0.
        Game.press(Game.KEY_FIRE);
        assertEquals(0, player.ammo[1]);
        assertEquals(0, player.weaponLevel);
    }

    @Test
    public void shellIsAimedWithACursorThenFlies() throws Exception
    {
        Actor player = field(0);
        // Firing with slot 2 selected enters aim mode instead of shooting. Each cursor key then
        // moves the target 5 pixels, with DOWN adding to targetY and LEFT subtracting from
        // targetX, and the player keeps facing direction 2.
        player.ammo[2] = 2;
        Game.press(48);
        Game.press(Game.KEY_FIRE);
        assertTrue(Actor.aimMode);
        Game.ticks(10);
        int x = player.targetX;
        int y = player.targetY;
        Game.press(Game.DOWN);
        assertEquals(y + 5, player.targetY);
        Game.press(Game.LEFT);
        assertEquals(x - 5, player.targetX);
        assertEquals(2, player.direction);
        // The second KEY_FIRE launches: aim mode ends, one shell is spent, and the shell is layer
        // 2's first actor, role 2 with a type from 0 to 7 while in flight.
        Game.press(Game.KEY_FIRE);
        assertFalse(Actor.aimMode);
        assertEquals(1, player.ammo[2]);
        Actor shell = GameCanvas.layers[2][0];
        assertEquals(2, shell.role);
        assertTrue(shell.type >= 0 && shell.type < 8);
        // Within 30 ticks the shell's type turns to -6, at a point more than 60 above the player.
        for (int i = 0; i < 30 && shell.type != -6; i++)
        {
            Game.tick();
        }
        assertEquals(-6, shell.type);
        assertTrue(shell.posY < player.posY - 60);
        // A top layer filled to its last slot is still painted.
        GameCanvas.layers[6] = new Actor[10];
        // Ten tiles fill all ten slots of layer 6, so no null ends the list, and the paint must
        // still finish without an exception.
        for (int i = 0; i < 10; i++)
        {
            Game.put(1, 0, player.posX, player.posY - 20, 6);
        }
        Application.screen.paint(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void sleepingEnemyWakesHuntsAndShoots() throws Exception
    {
        Actor player = field(0);
        // An inactive enemy 70 above and facing 8 wakes within two ticks, and within 30 more it
        // has hurt the player.
        Actor enemy = Game.put(0, 5, player.posX, player.posY - 70, 4);
        enemy.active = false;
        enemy.direction = 8;
        Game.ticks(2);
        assertTrue(enemy.active);
        Game.ticks(30);
        assertTrue(player.health < 30);
        // One placed 150 above at x 0 and facing 2 stays asleep after two ticks.
        Actor far = Game.put(0, 5, 0, player.posY - 150, 4);
        far.active = false;
        far.direction = 2;
        Game.ticks(2);
        assertFalse(far.active);
        // An active unit walking down keeps on down for a while, though the player is above.
        Game.clearField();
        Actor walker = Game.put(0, 5, player.posX, player.posY + 40, 4);
        walker.active = true;
        // aiTimer 9, direction 8 and animFrame 14 put the walker mid-walk 40 below the player; one
        // tick must still carry it further down.
        walker.aiTimer = 9;
        walker.direction = 8;
        walker.animFrame = 14;
        int y = walker.posY;
        Game.tick();
        assertTrue(walker.posY > y);
    }

    @Test
    public void tilesCrumbleIntoTheirSuccessorsAndAreCounted() throws Exception
    {
        Actor player = field(0);
        // A type 6 tile given 10 damage is gone within 13 ticks; it is counted in counter 8 and
        // leaves one type 1 tile on layer 0.
        Actor bunker = Game.put(1, 6, 20, player.posY - 60, 3);
        bunker.pendingDamage = 10;
        Game.ticks(13);
        assertTrue(bunker.dead);
        assertEquals(1, GameCanvas.resultCounts[8]);
        assertEquals(1, Game.count(0, 1, 1));
        // A type 25 fence survives 5 damage by turning into type 21, and 3 more destroy it, adding
        // a second type 1 tile on layer 0.
        Actor fence = Game.put(1, 25, 100, player.posY - 60, 3);
        fence.pendingDamage = 5;
        Game.ticks(13);
        assertFalse(fence.dead);
        assertEquals(21, fence.type);
        fence.pendingDamage = 3;
        Game.ticks(13);
        assertTrue(fence.dead);
        assertEquals(2, Game.count(0, 1, 1));
        // A type 0 rock given 50 damage remains, with health 4.
        Actor rock = Game.put(1, 0, 120, player.posY - 60, 3);
        rock.pendingDamage = 50;
        Game.ticks(13);
        assertEquals(4, rock.health);
    }

    @Test
    public void pickupsHealArmPayAndRescue() throws Exception
    {
        Actor player = field(0);
        player.health = 5;
        // Five pickups are laid under the player on layer 1 and all are taken in one tick. Health
        // goes from 5 to 15, slot 1 to 8 and slot 2 to 4 with weapon 2 selected, and the player
        // gains 50 coins and 1000 points.
        Game.put(1, 10, player.posX, player.posY, 1);
        Game.put(1, 11, player.posX, player.posY, 1);
        Game.put(1, 12, player.posX, player.posY, 1);
        Game.put(1, 32, player.posX, player.posY, 1);
        Game.put(1, 29, player.posX, player.posY, 1);
        Game.tick();
        assertEquals(15, player.health);
        assertEquals(8, player.ammo[1]);
        assertEquals(4, player.ammo[2]);
        assertEquals(2, player.weaponLevel);
        assertEquals(50, GameCanvas.coins);
        assertEquals(1000, GameCanvas.score);
        // The collected pickups are gone by the following tick.
        Game.tick();
        assertEquals(0, Game.count(1, 1, 10) + Game.count(1, 1, 32) + Game.count(1, 1, 29));
    }

    @Test
    public void mineBlowsUpUnderAnEnemy() throws Exception
    {
        Actor player = field(0);
        // A mine and an inactive type 7 enemy share a spot 60 above the player; within four ticks
        // both are dead, and the player's health stays 30.
        Actor mine = Game.put(1, 15, 20, player.posY - 60, 1);
        Actor enemy = Game.put(0, 7, 20, player.posY - 60, 4);
        enemy.active = false;
        Game.ticks(4);
        assertTrue(mine.dead);
        assertTrue(enemy.dead);
        assertEquals(30, player.health);
    }

    @Test
    public void bomberAndBunkersSendOutSoldiers() throws Exception
    {
        // On level 3 a bomber near the left edge 120 above drops one type 5 soldier within two
        // ticks and a second within 20 more, its bombCount then reading 4.
        Actor player = field(3);
        Actor bomber = Game.put(0, 10, 2, player.posY - 120, 4);
        Game.ticks(2);
        assertEquals(1, Game.count(4, 0, 5));
        Game.ticks(20);
        assertEquals(2, Game.count(4, 0, 5));
        assertEquals(4, Game.intOf(bomber, "bombCount"));
        // A type 5 bunker tile sends no soldier while inactive; once active, it adds one on the
        // next tick.
        Actor bunker = Game.put(1, 5, 100, player.posY - 60, 3);
        Game.tick();
        assertEquals(2, Game.count(4, 0, 5));
        bunker.active = true;
        Game.tick();
        assertEquals(3, Game.count(4, 0, 5));
    }

    @Test
    public void killsInARowScoreACombo() throws Exception
    {
        Actor player = field(0);
        // Three enemies 40 apart each get 5 damage, five ticks apart; the first two kills score 10
        // each and the third 20 as the combo reaches 3, so 10 + 10 + 20 = 40.
        for (int i = 0; i < 3; i++)
        {
            Actor enemy = Game.put(0, 5, 10 + 40 * i, player.posY - 100, 4);
            enemy.pendingDamage = 5;
            Game.ticks(5);
        }
        assertEquals(3, Actor.comboCount);
        assertEquals(10 + 10 + 20, GameCanvas.score);
        assertTrue(Actor.comboTimer > 0);
        // After 25 idle ticks the combo has lapsed, so the next kill restarts it at 1 and adds a
        // plain 10, making 50.
        Game.ticks(25);
        Actor late = Game.put(0, 5, 10, player.posY - 100, 4);
        late.pendingDamage = 5;
        Game.ticks(2);
        assertEquals(1, Actor.comboCount);
        assertEquals(50, GameCanvas.score);
    }

    @Test
    public void hintsShowOnTheEasiestDifficultyOnly() throws Exception
    {
        // On a fresh save byte 2 is 0, and holding UP in level 0 raises a hint popup within 20
        // ticks while byte 1349 is set to mark it shown.
        Game.fresh();
        Game.play(21, 0);
        Game.hold(Game.UP, 20);
        assertNotNull(GameCanvas.popupLines);
        assertEquals(1, GameCanvas.saveData[1348 + 1]);
        // While the popup is up the player does not move, and FIRE closes it.
        int y = GameCanvas.player.posY;
        Game.hold(Game.UP, 5);
        assertEquals(y, GameCanvas.player.posY);
        Game.press(Game.FIRE);
        assertNull(GameCanvas.popupLines);

        Game.fresh();
        // With byte 2 at 1 the same walk shows no hint.
        GameCanvas.saveData[2] = 1;
        Game.play(21, 0);
        Game.hold(Game.UP, 20);
        assertNull(GameCanvas.popupLines);
    }

    @Test
    public void poundTogglesSound() throws Exception
    {
        field(0);
        // Key 35 toggles sound through byte 5, which is saved to the record at once, and shows a
        // status message.
        Game.press(35);
        assertEquals(1, GameCanvas.saveData[5]);
        assertEquals(1, Game.record()[5]);
        assertEquals("Sound off", GameCanvas.message);
        Game.press(35);
        assertEquals(0, GameCanvas.saveData[5]);
        assertEquals("Sound on", GameCanvas.message);
    }

    @Test
    public void pauseMenuSetsSoundAndVibrationContinuesAndQuits() throws Exception
    {
        Actor player = field(0);
        // BACK opens the pause menu at item 0, and while it is open, holding key 1 does not move
        // the player.
        Game.press(Game.BACK);
        assertEquals(0, Game.getInt("menuIndex"));
        int y = player.posY;
        Game.hold(49, 5);
        assertEquals(y, player.posY);
        // Each DOWN, FIRE pair moves and confirms: the first four presses set byte 5 to 1 with
        // selectedItem at 1, and the next four set byte 6 to 1, also saved to the record.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.saveData[5]);
        assertEquals(1, Game.getInt("selectedItem"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.saveData[6]);
        assertEquals(1, Game.record()[6]);
        // UP, UP, FIRE closes the menu (menuIndex -1); reopening it, then UP and two FIREs,
        // requests state 100.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(-1, Game.getInt("menuIndex"));
        Game.press(Game.BACK);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(100, GameCanvas.nextState);
    }

    @Test
    public void reachingTheTopClearsTheLevel() throws Exception
    {
        Actor player = field(1);
        // At posY 45 the player has reached the top of level 1: the next tick starts gameOverTimer
        // at 1 with canContinue true, and 51 ticks later the interstitial (14) is requested.
        player.posY = 45;
        Game.tick();
        assertEquals(1, GameCanvas.gameOverTimer);
        assertTrue(GameCanvas.canContinue);
        Game.ticks(50);
        assertEquals(-1, GameCanvas.nextState);
        Game.tick();
        assertEquals(14, GameCanvas.nextState);
    }

    @Test
    public void deathShowsTheCurtainThenRetryRestartsTheLevel() throws Exception
    {
        Actor player = field(0);
        // 99 pending damage takes health to 0 and no lower; the timer runs with canContinue false,
        // and after 50 ticks a menu waits at item 0.
        player.pendingDamage = 99;
        Game.ticks(2);
        assertEquals(0, player.health);
        assertTrue(GameCanvas.gameOverTimer > 0);
        assertFalse(GameCanvas.canContinue);
        Game.ticks(50);
        assertEquals(-1, GameCanvas.nextState);
        assertEquals(0, Game.getInt("menuIndex"));
        // FIRE restarts level play; within 7 ticks the request is taken, and 5 more bring health
        // back to 30 and gameOverTimer to -1.
        Game.press(Game.FIRE);
        assertEquals(21, GameCanvas.nextState);
        Game.ticks(7);
        assertEquals(-1, GameCanvas.nextState);
        Game.ticks(5);
        assertEquals(30, GameCanvas.player.health);
        assertEquals(-1, GameCanvas.gameOverTimer);
    }

    // Job 9
    @Test
    public void bossAloneEntersTheRedAreaAndItsDeathClearsLevel7() throws Exception
    {
        Game.fresh();
        GameCanvas.saveData[1129] = 12;
        GameCanvas.phase = 13;
        // Level 7 is played without clearField, so the boss spawns by itself; the player is moved
        // up to posY 180.
        Game.play(21, 7);
        Actor player = GameCanvas.player;
        player.posY = 180;
        Actor boss = null;
        // Up to 60 ticks are spent looking for a type 12 unit on layer 4, which must appear above
        // y 160.
        for (int i = 0; i < 60 && boss == null; i++)
        {
            Game.tick();
            for (int j = 0; j < GameCanvas.layers[4].length && GameCanvas.layers[4][j] != null; j++)
            {
                if (GameCanvas.layers[4][j].type == 12)
                {
                    boss = GameCanvas.layers[4][j];
                }
            }
        }
        assertNotNull(boss);
        assertTrue(boss.posY < 160);
        Actor enemy = Game.put(0, 5, 0, 140, 4);
        // moveTo returns true yet stops an ordinary enemy and the player at posY 129 when sent
        // higher, while the boss alone gets its top, posY less height, above 120.
        assertTrue(enemy.moveTo(0, 125, enemy.width, enemy.height, false));
        assertEquals(129, enemy.posY);
        assertTrue(player.moveTo(150, 100, player.width, player.height, false));
        assertEquals(129, player.posY);
        assertTrue(boss.moveTo(boss.posX, boss.posY - 10, boss.width, boss.height, false));
        assertTrue(boss.posY - boss.height < 120);
        // Killing the boss adds 1 to counter 7 and clears the level, with canContinue true and the
        // timer started.
        boss.pendingDamage = 99;
        Game.ticks(40);
        assertTrue(boss.dead);
        assertTrue(GameCanvas.canContinue);
        assertEquals(1, GameCanvas.resultCounts[7]);
        assertTrue(GameCanvas.gameOverTimer >= 0);
    }

    // Job 10
    @Test
    public void arenaPlacesObstaclesAndSendsWavesWithItemsUntilDeath() throws Exception
    {
        Game.fresh();
        // In the arena hudTop equals mapHeight and layer 3 holds only obstacles of types 0, 2 and
        // 4, while the player starts with 45 health.
        Game.play(20, 0);
        assertEquals(GameCanvas.hudTop, GameCanvas.mapHeight);
        assertTrue(GameCanvas.layers[3][0] != null);
        for (int i = 0; i < GameCanvas.layers[3].length && GameCanvas.layers[3][i] != null; i++)
        {
            int type = GameCanvas.layers[3][i].type;
            assertTrue(type == 0 || type == 2 || type == 4);
        }
        assertEquals(45, GameCanvas.player.health);
        Actor player = GameCanvas.player;
        // Each tick the player is healed to 45 and every other unit on layer 4 gets 50 damage,
        // until waveCount reaches 1 or 400 ticks pass.
        for (int i = 0; i < 400 && GameCanvas.waveCount == 0; i++)
        {
            player.health = 45;
            for (int j = 0; j < GameCanvas.layers[4].length && GameCanvas.layers[4][j] != null; j++)
            {
                if (GameCanvas.layers[4][j] != player)
                {
                    GameCanvas.layers[4][j].pendingDamage = 50;
                }
            }
            Game.tick();
        }
        // After wave 1 five spawns remain, at least one item of type 10, 11 or 12 lies on layer 1,
        // and at least five kills are counted across counters 0 and 1.
        assertEquals(1, GameCanvas.waveCount);
        assertEquals(5, GameCanvas.remainingSpawns);
        assertTrue(Game.count(1, 1, 10) + Game.count(1, 1, 11) + Game.count(1, 1, 12) > 0);
        assertTrue(GameCanvas.resultCounts[0] + GameCanvas.resultCounts[1] >= 5);
        // Arena death leads to the interstitial (14) after 53 ticks.
        player.pendingDamage = 99;
        Game.ticks(53);
        assertEquals(14, GameCanvas.nextState);
    }

    // Job 18
    @Test
    public void losingFocusOpensThePauseMenuAndShowNotifyResumes() throws Exception
    {
        field(0);
        // hideNotify pauses the game and opens the pause menu at item 0, and showNotify resumes
        // it.
        Application.screen.hideNotify();
        assertTrue(Application.paused);
        assertEquals(0, Game.getInt("menuIndex"));
        assertSame(Game.get("pauseMenu"), Game.get("currentMenu"));
        Application.screen.showNotify();
        assertFalse(Application.paused);
        // The system pauses the MIDlet and resumes it through startApp.
        Application.instance.pauseApp();
        Application.instance.startApp();
        assertFalse(Application.paused);
    }
}
