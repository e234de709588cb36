/*
 * Runs a phone game as a state machine of screens on one full-screen canvas: intro, a data-driven
 * main menu, text and credits pages, level select with briefings, a shop, result tallies, score
 * tables, name entry, cutscenes and the scrolling play field. Each tick runs the current state's
 * update, then plays the sound and vibration that update queued. Once nextState is set, it fades
 * for a few ticks before changeState opens the new state, and paint dispatches on the same state.
 * Screens share static fields, and saveData is a byte array persisted at fixed offsets. initScreen
 * must run first, since it loads saveData, the commands and spriteTable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements CommandListener
{
    /** メニューツリー */
    private static int[][][] menuTree;
    /**
     * Position in the current menu. In state 100 it indexes menuTree. During play it indexes
     * currentMenu, where -1 means no overlay menu is open, and handleKey then passes keys to the
     * player.
     */
    private static int menuIndex = 0;
    private static int selectedItem = 0;
    private static int scrollOffset = 0;
    /**
     * Tick of the latest menu move or scroll step. Update methods use it as a key-repeat clock: a
     * held key repeats only when actionTick + 2 <= tick. drawMenuTree shows the pointer sprite
     * only for a few ticks after it, and restarts its side animation 30 ticks after it.
     */
    private static int actionTick;
    /**
     * State that a menu choice of 11 or 20 will open once its animation ends; -1 means none. While
     * it is set, updateMenuTree ignores input and drawMenuTree shakes the whole picture.
     */
    private static int pendingAction;
    /** テキスト表示用 */
    private static String[] textLines;
    private static String title;
    /**
     * First visible line of textLines on scrolling text pages. The score screens reuse it as the
     * table index (0 to 11 for levels, 12 for the arena), and the credits screen uses it as a
     * scroll distance in pixels.
     */
    private static int lineScroll;
    /**
     * Shop step. 0 shows the intro text, 1 browses and buys items, and 2 shows the closing text;
     * one more FIRE starts the level.
     */
    private static int stage;
    /**
     * Shop item under the cursor, 0 to 2. It indexes the local amount and price arrays of
     * updatePuzzleScreen and the bought amounts at saveData[7 + slot].
     */
    private static int selectedSlot;
    /** キャラプレイヤー名 */
    public static String playerName;
    private static TextField nameField;
    public static int level;
    private static int maxLevel;
    /**
     * Level-select slide animation. It is set to plus or minus slideSpan when the view changes and
     * moves one step toward 0 per tick, so a slide lasts slideSpan ticks. Its sign tells which
     * neighbour the marker and the name tab are coming from.
     */
    private static int slideOffset;
    /**
     * Counts down from maxBlink after the map opens or the level changes. drawLevelSelect shrinks
     * the red frame toward the marker as it falls and blinks the crosshair on even values.
     */
    private static int blinkTimer;
    private static int maxBlink = 5;
    private static int slideSpan = 5;
    /**
     * Map coordinates {x, y} of each level on the level-select map, read as unsigned byte pairs
     * from resource 4.
     */
    private static int[][] levelPositions;
    /**
     * -1 while the player picks a level on the map. From 0 up it is the index of the briefing
     * string shown for the chosen level.
     */
    private static int entryIndex;
    private static String levelName;
    private static int iconIndex;
    /**
     * Actors of the non-play screens (results and cutscenes). addSprite puts actors here, from the
     * top slot down, whenever the state is not 20 or 21.
     */
    public static Actor[] sprites;
    /**
     * Tally shown beside each of the first three result sprites. It climbs toward the matching
     * resultCounts entry by one on every other tick.
     */
    public static int[] spriteCounts;
    /**
     * Step counter of the result screen, and the scene choice of the cutscene. On the result
     * screen, values below 3 count the first three tallies and values up to resultCounts.length -
     * 1 count one tally each. The next value shows the score panel, then the closing text box.
     */
    public static int phase;
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Ticks of camera shake left. While it is positive, updateGame adds a fresh random offset of
     * -3 to 3 to each camera axis and takes it off again on the next tick.
     */
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    /**
     * The aim marker is drawn while this is at least tick, so setting it to a future tick keeps
     * the marker up until then.
     */
    public static int markerTimer;
    public static int mapWidth;
    public static int cameraFloor = 0;
    public static int mapHeight;
    /**
     * Seven actor lists of the play field, shared with Actor.actorLists. Layer 0 holds flat decals
     * painted into the back buffer, layers 1 to 4 are drawn merged by posY, and layers 5 and 6 are
     * drawn on top in stored order. Each list keeps its live actors packed at the front, and the
     * first null ends it.
     */
    public static Actor[][] layers;
    public static int paletteIndex;
    /**
     * Colour of in-game messages after their first 20 ticks, indexed by paletteIndex. The level
     * file sets paletteIndex, which also chooses the replacement palette of image 1.
     */
    public static final int[] palette =
    {
        0xffffff, 0xffffff, 0, 0, 0
    };
    public static final int[] alertColors =
    {
        0, 0, 0xff0000, 0xff0000, 0xff0000
    };
    public static Actor player;
    private static int[][][] currentMenu;
    /**
     * In-game pause menu; each item is {string index, link}. A negative link opens submenu -link.
     * A positive one is an action of updateGame: 1 and 2 switch sound, 3 and 4 switch vibration, 5
     * quits to the main menu and 6 restarts. A link of 0 closes the root or returns from a
     * submenu. Root item k opens submenu k, which lets drawMenuOverlay highlight the root item by
     * the submenu index.
     */
    private static final int[][][] pauseMenu =
    {
        {{2, 0}, {3, -1}, {4, -2}, {5, -3}}, {{6, 1}, {7, 2}}, {{6, 3}, {7, 4}}, {{8, 5}, {9, 0}}
    };
    /**
     * Menu shown when a level ends without continuing. Link 6 restarts the current state and link
     * 5 returns to the main menu.
     */
    private static final int[][][] retryMenu =
    {
        {{30, 6}, {5, 5}}
    };
    /** ゲームモード */
    public static int gameMode;
    private static boolean gameReady;
    /**
     * Per-kind counts tallied on the result screen, one entry for each of Actor.typeKind.length -
     * 2 kinds. The first three entries are counted in phases 0 to 2, and each later entry gets a
     * phase of its own.
     */
    public static int[] resultCounts = new int[Actor.typeKind.length + 3 - 5];
    /**
     * Enemies still to spawn in the current arena wave. When it reaches 0, the next wave begins
     * with five times the new wave number.
     */
    public static int remainingSpawns;
    public static int waveCount;
    public static int spawnCooldown;
    public static int score;
    public static int coins;
    /**
     * Set to 10 by addScore and counted down once per play tick.
     */
    private static int scoreFlashTimer;
    public static int difficulty;
    public static int elapsedTicks;
    private static boolean frozen;
    public static String message;
    public static int messageTimer;
    public static boolean[] achieved;
    public static String[] popupLines;
    /**
     * -1 while playing. From 0 it counts ticks of the closing curtain once the game ends, and past
     * 50 updateGame leaves the level.
     */
    public static int gameOverTimer;
    /**
     * Whether the finished game leads on to the cutscene, the results and the rank check. It is
     * set when the player reaches the top of a level, and in arena mode when the score is above 0.
     */
    public static boolean canContinue = true;
    /** 画面描画用バッファ */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Map y of the top row kept in the back buffer. The buffer is a vertical ring: map row
     * bufferTop sits at image row bufferOffset, and the rows above bufferOffset hold the lowest
     * part of the kept band. This lets the band scroll up by repainting only the newly exposed
     * rows.
     */
    public static int bufferTop;
    public static int bufferOffset;
    /**
     * Map y at which the next record of levelStream is placed. Records are read while bufferTop is
     * at or above it, and it is set to -10 when the stream fails or ends.
     */
    public static int nextSpawnY;
    public static DataInputStream levelStream;
    private static Image hudImage;
    private static Graphics hudGraphics;
    /**
     * The HUD is painted into hudImage and repainted only when a flag is set. hudDirty clears and
     * redraws all of it, energyDirty only the health bar, and statsDirty only the ammo and weapon
     * icons. drawHud clears all three flags after use.
     */
    public static boolean hudDirty;
    public static boolean statsDirty;
    public static boolean energyDirty;
    public static String[] tipLines;
    public static boolean keepVibration;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    /**
     * Height of a title tab drawn by drawLabel, three pixels taller than the font.
     */
    public static final int panelHeight = fontHeight + 3;
    private static Random random = new Random();
    public static int screenWidth;
    public static int screenHeight;
    public static int hudTop;
    public static GameCanvas instance;
    /**
     * Current screen state. Values used here: 0 title, 1 and 2 two-choice pages, 3 intro, 4 and 6
     * text pages, 5 credits, 7 and 8 score tables, 10 exit, 11 level select, 12 results, 14
     * cutscene, 15 and 16 name entry, 17 shop, 20 arena game, 21 level game, 100 main menu.
     */
    public static int state;
    /**
     * State requested by an update; -1 means none. tick fades for a few ticks and then calls
     * changeState, which copies it into state.
     */
    public static int nextState;
    /** セーブ関連 */
    public static byte[] saveData;
    public static int tick;
    /**
     * Action of the key currently held, or 0 once released. Update methods copy it into keyAction
     * every few ticks to repeat held keys.
     */
    public static int lastKey;
    /**
     * Action of the key pressed since the last tick. tick clears it after the update, so each
     * press reaches a single update. The MIDP game actions give the values compared in the update
     * methods: 1 up, 6 down, 2 left, 5 right and 8 fire, while -7 is the raw right soft key.
     */
    public static int keyAction;
    /** コマンド */
    public static Command backCommand;
    public static Command startCommand;
    public static Command exitCommand;
    public static Command nextCommand;
    public static Command menuCommand;
    public static Command continueCommand;
    public static Command actionCommand;
    public static Command buyCommand;
    public static Command skipCommand;
    public static Command selectCommand;
    public static Command saveCommand;
    public static Command confirmCommand;
    /**
     * Commands whose labels paint shows on the soft key bar: entry 0 on the left and entry 1 on
     * the right. keyPressed ignores a soft key whose entry is null. The left key acts as FIRE and
     * the right one arrives as -7.
     */
    public static Command[] softKeys;
    /**
     * Images of the cache used by getImage. The two arrays below hold each slot's resource id and
     * last-use tick, and a tick of -1 makes a slot the oldest.
     */
    private static Image[] imageCache;
    private static int[] imageCacheIds;
    private static int[] imageCacheTicks;
    public static String[] strings;
    public static int fadeStep;
    /**
     * One row per sprite number: {image id, frame}. An image id of -1 means the sprite draws
     * nothing and has size 0. A frame of -1 means the whole image is the sprite; otherwise the
     * frame indexes frameTable for that image.
     */
    private static int[][] spriteTable;
    /**
     * For each sheet image, rows of {x, y, width, height} that locate each frame inside the sheet;
     * sheets are loaded on first use.
     */
    private static int[][][] frameTable;
    /** PNG の PLTE チャンク種別 */
    public static int paletteChunkType;
    public static int loadedPalette;
    public static long lastSoundTime;
    private static byte[][] sounds;
    /**
     * Priority per sound number. A playing sound is not interrupted by itself or by a sound with a
     * larger value here, so sound 3 (value 1) can cut off sound 0 (value 10) but not the reverse.
     */
    public static byte[] soundPriority;
    public static Player soundPlayer;
    private static int currentSound;
    /**
     * Sound requested during the current update, played at the end of tick; -1 means none.
     */
    private static int pendingSound;
    /**
     * Set by requestVibrate and acted on once at the end of tick.
     */
    private static boolean vibrationPending;

    static
    {
        new Command("", Command.SCREEN, 2);
        // Chunk type value that loadImage searches for when it walks the chunks of image 1.
        paletteChunkType = 1347179589;
        // Palette currently built into the cached image 1. With 4, loadImage leaves the file's own
        // palette in place. getImage keeps its cached copy only while paletteIndex matches this
        // value.
        loadedPalette = 4;
        soundPriority = new byte[]
        {
            10, 9, 9, 1, 2
        };
        pendingSound = -1;
        vibrationPending = false;
    }

    public static final void enterFullScreen()
    {
        // Full-screen mode is set before the size is read. The bottom fontHeight + 2 rows are kept
        // for the soft key bar that paint draws below screenHeight.
        Application.screen.setFullScreenMode(true);
        initScreen(Application.screen.getWidth(), Application.screen.getHeight() - (fontHeight + 2));
        // Opens the title directly through changeState, without a fade.
        nextState = 0;
        changeState();
    }

    /** 状態初期化 */
    public static final void changeState()
    {
        // Ages every cached image to -1 so that any of them may be evicted first. Before the level
        // select, name entry and game states, the images are dropped outright to free memory for
        // those screens.
        if (imageCacheTicks != null)
        {
            for (int i = 0; i < imageCacheTicks.length; i++)
            {
                imageCacheTicks[i] = -1;
            }
            if (nextState == 11 || nextState == 15 || nextState == 21 || nextState == 20)
            {
                for (int i = 0; i < imageCache.length; i++)
                {
                    imageCache[i] = null;
                }
            }
        }

        // nextState returns to -1 before the open method runs, so an open method may itself
        // request a next state; the shop does this when there is no money to spend.
        state = nextState;
        nextState = -1;

        // Any vibration from the old screen is stopped when the state changes.
        stopVibrate();

        switch (state)
        {
            case 0:
                /* タイトル画面 */
                openStartMenu();
                break;
            case 1:
            case 2:
                openTextPage();
                break;
            case 3:
                openInfoScreen();
                break;
            case 4:
            case 6:
                setupTextScreen();
                break;
            case 5:
                /* クレジット画面 */
                openCredits();
                break;
            case 7:
            case 8:
                /* ハイスコア画面 */
                openResultScreen();
                break;
            case 10:
                /* ゲーム終了 */
                Application.instance.notifyDestroyed();
                break;
            case 11:
                /* レベルセレクト */
                openLevelSelect();
                break;
            case 12:
                openGameSetup();
                break;
            case 14:
                openWorldMap();
                break;
            case 15:
            case 16:
                /* 名前入力 */
                openNameEntry();
                break;
            case 17:
                openPuzzleLevel();
                break;
            case 20:
            case 21:
                /* ゲーム本編 */
                initGameMode();
                break;
            case 100:
                loadGameData();
                break;
            default:
                break;
        }

        // Input and the tick counter restart with each state, so open and update methods count
        // ticks from 0. fadeStep -1 means no fade, which also cancels a fade value set by an open
        // method.
        lastKey = 0;
        keyAction = 0;
        tick = 0;
        fadeStep = -1;
    }

    /** tickで状態に対応した処理 */
    public static final void tick()
    {
        // The update may queue a sound, a vibration and a next state, but these are acted on only
        // after it returns. Several requests within one update therefore collapse into the last
        // one. keyAction is cleared afterwards, so a press is not seen twice.
        tick++;
        switch (state)
        {
            case 0:
                updateIntro();
                break;
            case 1:
            case 2:
                updateMessageList();
                break;
            case 3:
                updateIntroScene();
                break;
            case 4:
            case 6:
                updateTextPage();
                break;
            case 5:
                updateCredits();
                break;
            case 7:
            case 8:
                updateHighScores();
                break;
            case 11:
                updateLevelSelect();
                break;
            case 12:
                updateLevelResults();
                break;
            case 14:
                updateWorldMap();
                break;
            case 17:
                updatePuzzleScreen();
                break;
            case 20:
            case 21:
                updateGame();
                break;
            case 100:
                updateMenuTree();
                break;
            default:
                break;
        }

        if (vibrationPending)
        {
            vibrate();
        }
        if (pendingSound >= 0)
        {
            playSound(pendingSound);
        }
        vibrationPending = false;
        pendingSound = -1;

        keyAction = 0;

        // Fade timing: the first tick with a pending state sets fadeStep to 1, and each later tick
        // raises it by one. The tick after it reaches 6 calls changeState. paint draws the closing
        // bars while fadeStep is above 0, and keyPressed ignores keys meanwhile.
        if (nextState >= 0)
        {
            if (fadeStep < 0)
            {
                startFade();
            }
            else if (advanceFade())
            {
                changeState();
            }
        }

        // serviceRepaints makes the frame for this tick finish drawing before tick returns.
        Application.screen.repaint();
        Application.screen.serviceRepaints();
    }

    /** 状態に対応した描画 */
    public final void paint(Graphics graphics)
    {
        // The font is set on every frame because the layout in this class is computed from its
        // metrics.
        graphics.setFont(font);
        switch (state)
        {
            case 0:
                drawTitleScreen(graphics);
                break;
            case 1:
            case 2:
                drawMessageList(graphics);
                break;
            case 3:
                drawIntroScene(graphics);
                break;
            case 4:
            case 6:
                drawTextPage(graphics);
                break;
            case 5:
                drawCredits(graphics);
                break;
            case 7:
            case 8:
                drawHighScores(graphics);
                break;
            case 11:
                drawLevelSelect(graphics);
                break;
            case 12:
                drawLevelResults(graphics);
                break;
            case 14:
                drawWorldMap(graphics);
                break;
            case 17:
                drawPuzzleScreen(graphics);
                break;
            case 20:
            case 21:
                drawCurrentScreen(graphics);
                break;
            case 100:
                drawMenuTree(graphics);
                break;
            default:
                break;
        }

        // The fade covers the state's picture but not the soft key bar, which is painted
        // afterwards below screenHeight.
        if (fadeStep > 0)
        {
            drawFade(graphics);
        }

        // Draw soft key panel.
        graphics.setClip(0, screenHeight, screenWidth, getHeight() - screenHeight);
        graphics.setColor(0x5e0000);
        graphics.fillRect(0, screenHeight, screenWidth, getHeight() - screenHeight);
        graphics.setColor(0xffff00);
        if (softKeys != null && softKeys[0] != null)
        {
            graphics.drawString(softKeys[0].getLabel(), 1, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (softKeys != null && softKeys[1] != null)
        {
            graphics.drawString(softKeys[1].getLabel(), screenWidth - 1, getHeight() - 1,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /** キー入力 */
    public static final int mapKeyCode(int keyCode)
    {
        // getGameAction may throw for codes the device does not map; action then stays 0.
        int action = 0;
        try
        {
            action = Application.screen.getGameAction(keyCode);
        }
        catch (Exception exception)
        {
        }

        // Keypad digits are remapped whatever the device mapping is. 2, 4, 6 and 8 move; 5 and the
        // left soft key (-6) fire; the diagonal digits give no action; star and pound stand for
        // themselves.
        switch (keyCode)
        {
            case -6:
            case Canvas.KEY_NUM5:
                action = Canvas.FIRE;
                break;
            case Canvas.KEY_POUND:
                action = Canvas.KEY_POUND;
                break;
            case Canvas.KEY_STAR:
                action = Canvas.KEY_STAR;
                break;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                action = 0;
                break;
            case Canvas.KEY_NUM2:
                action = Canvas.UP;
                break;
            case Canvas.KEY_NUM4:
                action = Canvas.LEFT;
                break;
            case Canvas.KEY_NUM6:
                action = Canvas.RIGHT;
                break;
            case Canvas.KEY_NUM8:
                action = Canvas.DOWN;
                break;
            default:
                break;
        }

        // When no action applies, the raw key code is returned. -7 always comes back raw, so the
        // right soft key stays distinct from any game action the device maps it to. Example:
        // KEY_NUM1 yields action 0 and returns its own code.
        if (action != 0 && keyCode != -7)
        {
            return action;
        }
        return keyCode;
    }

    /** キー入力 */
    public final void keyPressed(int keyCode)
    {
        // Keys are ignored while the screen is fading out.
        if (fadeStep > 0)
        {
            return;
        }
        if (keyCode == -7 && softKeys[1] == null)
        {
            return;
        }
        if (keyCode == -6 && softKeys[0] == null)
        {
            return;
        }

        // Other keys are recorded both as held (lastKey) and as pressed (keyAction), then passed
        // to handleKey for the player.
        if (keyCode != -6)
        {
            int action;
            lastKey = action = mapKeyCode(keyCode);
            keyAction = action;
            handleKey(action);
            return;
        }
        // The left soft key counts as one FIRE press. It is handled and released at once, so it
        // never auto-repeats or stays held for the player.
        keyAction = Canvas.FIRE;
        handleKey(Canvas.FIRE);
        lastKey = 0;
        releaseKey();
    }

    /** キー入力 */
    public final void keyReleased(int keyCode)
    {
        // Any release clears the held key, whichever key it was.
        lastKey = 0;
        releaseKey();
    }

    /** 裏に隠れたとき */
    public final void hideNotify()
    {
        // If the canvas is hidden during play with no menu, curtain, message or popup showing, the
        // pause menu opens the same way the pause key opens it in updateGame.
        Application.paused = true;
        lastKey = 0;
        releaseKey();

        if ((state == 21 || state == 20) && menuIndex < 0 && gameOverTimer < 0 && message == null
                && popupLines == null)
        {
            messageTimer = -1;
            message = null;
            currentMenu = pauseMenu;
            menuIndex = 0;
            selectedItem = 0;
            Actor.pendingKey = 0;
            setSoftKeys(backCommand, exitCommand);
        }
    }

    /** 表に出たとき */
    public final void showNotify()
    {
        // Input is reset when the canvas returns, so a key held while it was hidden does not act.
        Application.paused = false;
        keyAction = 0;
        lastKey = 0;
        releaseKey();
    }

    public final void pointerDragged(int x, int y)
    {
    }

    public final void pointerPressed(int x, int y)
    {
    }

    public final void pointerReleased(int x, int y)
    {
    }

    private static final void openStartMenu()
    {
        setSoftKeys(startCommand, continueCommand);
    }

    private static final void drawTitleScreen(Graphics graphics)
    {
        // screenHeight is recomputed whenever the canvas height has changed, for instance after
        // full-screen mode takes effect. hudTop is then placed above the taller of the font and
        // the HUD icons 88 to 90 and 92.
        if (instance.getHeight() - (fontHeight + 2) != screenHeight)
        {
            screenHeight = instance.getHeight() - (fontHeight + 2);
            int iconHeight = getSpriteHeight(92);
            for (int i = 0; i <= 2; i++)
            {
                iconHeight = Math.max(iconHeight, getSpriteHeight(88 + i));
            }
            hudTop = screenHeight - Math.max(fontHeight, iconHeight) - 2;
        }

        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawSprite(graphics, 0, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static final void updateIntro()
    {
        // The title moves on after 20 ticks or while FIRE is held. The right soft key ends the
        // application through state 10.
        if (tick > 20 || lastKey == Canvas.FIRE)
        {
            nextState = 1;
        }
        if (lastKey == -7)
        {
            nextState = 10;
        }
    }

    private static final void openInfoScreen()
    {
        setSoftKeys(startCommand, continueCommand);
    }

    private static final void drawIntroScene(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Ten copies of sprite 3 appear, one every two ticks from tick 10. They are spread over
        // elevenths of the width, and earlier copies sit lower.
        for (int i = 0; 10 + 2 * i < tick && i < 10; i++)
        {
            drawSprite(g, 3, screenWidth * (1 + i) / 11, getSpriteHeight(1)
                    + Math.max((screenHeight - getSpriteHeight(2) - getSpriteHeight(1)) / 2, 0)
                    + screenHeight * (10 - i) / 30 + i * 7 % 11 - 11, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Each sprite 4 flies for ten ticks after its copy appears. x shrinks from screenWidth -
        // 58 toward the left, and y follows a parabola. For i = 0, age 0 gives screenHeight - 8,
        // age 4 gives screenHeight - 24, and age 8 is back at screenHeight - 8.
        for (int i = 0; 10 + 2 * i < tick && i < 10; i++)
        {
            int age;
            if ((age = tick - (10 + 2 * i)) < 10)
            {
                drawSprite(g, 4, (screenWidth - 58) * (10 - age) / 10, screenHeight - 8 + age
                        * (age - 8 + i % 3), Graphics.RIGHT | Graphics.BOTTOM);
            }
        }

        drawSprite(g, 1, screenWidth / 2,
                Math.max((screenHeight - getSpriteHeight(2) - getSpriteHeight(1)) / 2, 0),
                Graphics.HCENTER | Graphics.TOP);

        if (10 <= tick)
        {
            drawSprite(g, 2, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
        else
        {
            // Sprite 2 slides in from the right edge over the first ten ticks; at tick 5 it is
            // still offset by half its width.
            drawSprite(g, 2, screenWidth + getSpriteWidth(2) * (10 - tick) / 10, screenHeight,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }

        // Sprite 5 flashes on every even tick from 10 to 30. updateIntroScene requests sound 0 on
        // the same ticks, so picture and sound stay in step.
        if (10 <= tick && 30 >= tick && (tick - 10) % 2 == 0)
        {
            drawSprite(g, 5, screenWidth - 83, screenHeight - 64, Graphics.LEFT | Graphics.TOP);
        }
    }

    private static final void updateIntroScene()
    {
        if (10 <= tick && 30 >= tick && (tick - 10) % 2 == 0)
        {
            requestSound(0);
        }
        // The right soft key quits; FIRE or 40 ticks lead to the main menu.
        if (keyAction == -7)
        {
            nextState = 10;
            return;
        }
        if (keyAction == Canvas.FIRE || tick >= 40)
        {
            nextState = 100;
        }
    }

    /**
     * 本編導入 menu tree
     */
    private static final void loadGameData()
    {
        // Builds the main menu from resource 5, then prunes it by progress; the stream starts with
        // the root item count stored negated. With fewer than three levels unlocked at the first
        // difficulty (saveData[1129]), the first root item is relinked straight to the target of
        // its submenu's first item. Up to 11 levels, that submenu loses its last item. Beyond
        // that, menu 2 loses its last item while the second difficulty has at most 11. Read errors
        // are swallowed, leaving whatever was built.
        actionTick = 0;
        pendingAction = -1;
        loadStrings(9);
        try
        {
            DataInputStream reader = new DataInputStream(new ByteArrayInputStream(loadResource(5)));
            menuTree = null;
            readMenuTree(reader, -reader.readByte());

            if (saveData[1129] < 3)
            {
                menuTree[0][0][1] = menuTree[-menuTree[0][0][1]][0][1];
            }
            else if (saveData[1129] <= 11)
            {
                int sub = -menuTree[0][0][1];
                int[][] items = new int[menuTree[sub].length - 1][];
                for (int i = 0; i < items.length; i++)
                {
                    items[i] = menuTree[sub][i];
                }
                menuTree[sub] = items;
            }
            else if (saveData[1130] <= 11)
            {
                int[][] items = new int[menuTree[2].length - 1][];
                for (int i = 0; i < items.length; i++)
                {
                    items[i] = menuTree[2][i];
                }
                menuTree[2] = items;
            }
        }
        catch (Exception e)
        {
        }

        setSoftKeys(backCommand, exitCommand);
    }

    private static final void readMenuTree(DataInputStream reader, int count) throws Exception
    {
        // Appends a new menu of count items to menuTree before reading its items, so nested menus
        // are numbered depth first in stream order. Each item is a string-index byte and a link
        // byte. A link from -20 to -1 opens a submenu of -link items, stored as -index. Below -20
        // it opens an option list of -link - 20 items, stored as -20 - index. 0 or more is kept as
        // an action. Example: with two menus built, link byte -23 stores -22 and reads three items
        // into menu 2.
        int[][] items = new int[count][];
        // expand the tree
        if (menuTree == null)
        {
            menuTree = new int[1][][];
        }
        else
        {
            int[][][] oldTree = menuTree;
            // The array grows by one on each call, copying the menus already built.
            menuTree = new int[oldTree.length + 1][][];
            for (int i = oldTree.length - 1; i >= 0; i--)
            {
                menuTree[i] = oldTree[i];
            }
        }
        menuTree[menuTree.length - 1] = items;
        // read data
        for (int i = 0; i < count; i++)
        {
            items[i] = new int[2];
            items[i][0] = reader.readByte();
            byte link;
            if ((link = reader.readByte()) < 0)
            {
                if (link < -20)
                {
                    items[i][1] = -20 - menuTree.length;
                    readMenuTree(reader, -link - 20);
                }
                else
                {
                    items[i][1] = -menuTree.length;
                    readMenuTree(reader, -link);
                }
            }
            else
            {
                items[i][1] = link;
            }
        }
    }

    private static final void drawMenuTree(Graphics graphics)
    {
        // Draws the list beside the logo: its width fitted to the labels, a scroll window with
        // arrows, a highlight bar, the current choice of each option row and the side animation.
        // An option row shows entry saveData[option] of its option list.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int shiftX = 0;
        int shiftY = 0;
        // While a chosen action is pending, the whole picture is shifted by a random offset each
        // frame: -5 to 5 across and 0 to 4 down. The translation is undone at the end.
        if (pendingAction >= 0)
        {
            shiftX = randomInt(11) - 5;
            shiftY = randomInt(5);
            graphics.translate(shiftX, shiftY);
        }

        int listTop;
        // The list starts just under the logo and is pushed down by the space left over modulo the
        // row height fontHeight + 2, so whole rows fill it to the bottom. Example: screenHeight
        // 200, list top 61 and fontHeight 14 give a remainder of 138 % 16 = 10 and a first row at
        // 71.
        int y = (listTop = getSpriteHeight(1)
                + Math.max((screenHeight - getSpriteHeight(2) - getSpriteHeight(1)) / 2, 0) + 1)
                + (screenHeight - listTop - 1) % (fontHeight + 2);

        // The panel is at least three quarters of the screen or the logo width, then widened to
        // the longest label. Option rows need room for a choice centred between two arrows, hence
        // the extra 2 * (fontHeight - 1) / 2 + 4.
        int menuWidth = Math.max(screenWidth * 3 / 4 - 4, getSpriteWidth(1));
        for (int i = 0; i < menuTree[menuIndex].length; i++)
        {
            if (menuTree[menuIndex][i][1] < -20)
            {
                int option = -menuTree[menuIndex][i][1] - 20;
                for (int j = 0; j < menuTree[option].length; j++)
                {
                    menuWidth = Math.max(menuWidth, font.stringWidth(getString(menuTree[option][j][0]))
                            + 2 * (fontHeight - 1) / 2 + 4);
                }
            }
            else
            {
                menuWidth = Math.max(menuWidth, font.stringWidth(getString(menuTree[menuIndex][i][0])));
            }
        }
        menuWidth += 4;

        // The logo is centred unless that would cross the menu panel's edge; in that case its
        // right edge is kept one pixel left of the separator.
        drawSprite(graphics, 1, Math.min((screenWidth - getSpriteWidth(1)) / 2, menuWidth - 1 - getSpriteWidth(1)),
                Math.max((screenHeight - getSpriteHeight(2) - getSpriteHeight(1)) / 2, 0),
                Graphics.LEFT | Graphics.TOP);

        // draw an upper line and separator
        graphics.setColor(0xffff00);
        graphics.fillRect(0, y, screenWidth, 1);
        graphics.fillRect(menuWidth, 0, 1, screenHeight);

        // draw background
        y++;
        graphics.setColor(0x5e0000);
        graphics.fillRect(0, y, menuWidth, screenHeight - y);

        // draw scroll arrows if needed.
        int visible;
        // When all rows fit there is no scrolling. Otherwise the window moves just enough to
        // contain selectedItem and is then clamped so it never runs past the last row. Example:
        // with 8 items, 5 visible and item 6 selected, the offset becomes 2, showing rows 2 to 6.
        if ((visible = (screenHeight - y) / (fontHeight + 2)) >= menuTree[menuIndex].length)
        {
            scrollOffset = 0;
        }
        else
        {
            if (scrollOffset > selectedItem)
            {
                scrollOffset = selectedItem;
            }
            else if (scrollOffset + visible - 1 < selectedItem)
            {
                scrollOffset = selectedItem - (visible - 1);
            }
            if (scrollOffset + visible >= menuTree[menuIndex].length)
            {
                scrollOffset = menuTree[menuIndex].length - visible;
            }

            graphics.setColor(0xffffff);
            int arrowSize;
            // Arrow size comes from the free space beside the logo, with a minimum of 5 pixels.
            if ((arrowSize = Math.min((getSpriteHeight(1) - 3) / 2,
                    ((screenWidth - getSpriteWidth(1)) / 2 - 2) / 2)) < 5)
            {
                arrowSize = 5;
            }
            if (scrollOffset > 0)
            {
                drawUpArrow(graphics, 1, y - 3 - 2 * arrowSize, 2 * arrowSize - 1, arrowSize);
            }
            if (scrollOffset + visible < menuTree[menuIndex].length)
            {
                drawDownArrow(graphics, 1, y - 2 - arrowSize, 2 * arrowSize - 1, arrowSize);
            }
        }

        // draw selection bar and pointer
        graphics.setColor(0xca0000);
        graphics.fillRect(1, y + (selectedItem - scrollOffset) * (fontHeight + 2), menuWidth - 2, fontHeight + 2);
        // The pointer sprite shows for three ticks after each move. On an option row it sits just
        // right of the centred choice text; otherwise it sits right of the label.
        if (actionTick + 2 >= tick)
        {
            if (menuTree[menuIndex][selectedItem][1] < -20)
            {
                int option = -menuTree[menuIndex][selectedItem][1] - 20;
                drawSprite(graphics, 3, font.stringWidth(getString(menuTree[option][saveData[option]][0])) / 2
                        + menuWidth / 2 + 2, y + (selectedItem - scrollOffset) * (fontHeight + 2)
                        + (fontHeight + 2 - getSpriteHeight(3)) / 2, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                drawSprite(graphics, 3, font.stringWidth(getString(menuTree[menuIndex][selectedItem][0])) + 4, y
                        + (selectedItem - scrollOffset) * (fontHeight + 2) + (fontHeight + 2 - getSpriteHeight(3)) / 2,
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // draw animation
        if (actionTick <= tick + 30)
        {
            // The intro's falling-sprite animation replays from 30 ticks after the last action, so
            // it restarts whenever the player stays idle. Sprite 5 flashes on even ticks for 20
            // ticks, on the same ticks at which updateMenuTree requests sounds.
            int start = actionTick + 30;
            for (int i = 0; start + 2 * i < tick && i < 10; i++)
            {
                int age;
                if ((age = tick - (start + 2 * i)) < 10)
                {
                    drawSprite(graphics, 4, (screenWidth - 58) * (10 - age) / 10, screenHeight - 8 + age
                            * (age - 8 + i % 3), Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
            drawSprite(graphics, 2, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            if (start <= tick && start + 20 >= tick && (tick - start) % 2 == 0)
            {
                drawSprite(graphics, 5, screenWidth - 83, screenHeight - 64, Graphics.LEFT | Graphics.TOP);
            }
        }
        else
        {
            drawSprite(graphics, 2, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // draw texts
        for (int i = scrollOffset; i < Math.min(menuTree[menuIndex].length, scrollOffset + visible); i++)
        {
            if (i != selectedItem)
            {
                graphics.setColor(0xffff00);
            }
            else
            {
                graphics.setColor(0xffffff);
            }
            y++;
            // An option row shows its current choice centred. On the selected row, arrows point
            // only toward choices that exist, and choice 2 is drawn in green.
            if (menuTree[menuIndex][i][1] < -20)
            {
                int height = fontHeight;
                int option = -menuTree[menuIndex][i][1] - 20;
                byte choice = saveData[option];
                if (i == selectedItem)
                {
                    if (choice > 0)
                    {
                        drawLeftArrow(graphics, 2, y, (height + 1) / 2, height);
                    }
                    if (choice < menuTree[option].length - 1)
                    {
                        drawRightArrow(graphics, menuWidth - 3 - (height + 1) / 2, y, (height + 1) / 2, height);
                    }
                }
                if (choice == 2)
                {
                    graphics.setColor(0x00ff00);
                }
                graphics.drawString(getString(menuTree[option][choice][0]), menuWidth / 2, y,
                        Graphics.HCENTER | Graphics.TOP);
            }
            else
            {
                graphics.drawString(getString(menuTree[menuIndex][i][0]), 2, y, Graphics.LEFT | Graphics.TOP);
            }
            y += fontHeight + 1;
        }

        // During a pending action, sprites 106 to 109 rain down in five columns; sprite 106 + i
        // joins i ticks after the action.
        if (pendingAction >= 0)
        {
            for (int i = 0; i < 4; i++)
            {
                if (actionTick + i <= tick)
                {
                    for (int j = 0; j < 5; j++)
                    {
                        int age = tick - i - actionTick;
                        drawSprite(graphics, 106 + i, j * screenWidth / 5 + (age + j) % 5,
                                (age + j * (1 + age % 7)) % (10 + age % 5) * screenHeight / (10 + age % 5),
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
            graphics.translate(-shiftX, -shiftY);
        }
    }

    private static final void updateMenuTree()
    {
        // Requests sound 0 on the same ticks at which drawMenuTree flashes sprite 5.
        int start = actionTick + 30;
        if (actionTick <= tick + 30 && start <= tick && start + 20 >= tick && (tick - start) % 2 == 0)
        {
            requestSound(0);
        }

        // A chosen action vibrates and requests sound 4 on every tick, and switches state 21 ticks
        // after it was chosen. Input is ignored meanwhile.
        if (pendingAction >= 0)
        {
            requestVibrate();
            requestSound(4);
            if (nextState < 0 && actionTick + 20 < tick)
            {
                nextState = pendingAction;
            }
            return;
        }
        // Up and down wrap around. The length is added before the modulo so the index never goes
        // negative. Example: with 4 items and item 0 selected, up gives (0 + 4 - 1) % 4 = 3.
        if (keyAction == 1)
        {
            selectedItem = (selectedItem + menuTree[menuIndex].length - 1) % menuTree[menuIndex].length;
            actionTick = tick;
        }
        if (keyAction == 6)
        {
            selectedItem = (selectedItem + menuTree[menuIndex].length + 1) % menuTree[menuIndex].length;
            actionTick = tick;
        }
        // FIRE on a row that is not an option list: a negative link enters that submenu, 11 and 20
        // start the animated launch, 101 goes back to the root, and 0 does nothing. Any other
        // value becomes the next state directly.
        if (keyAction == 8 && menuTree[menuIndex][selectedItem][1] >= -20)
        {
            if (menuTree[menuIndex][selectedItem][1] < 0)
            {
                menuIndex = -menuTree[menuIndex][selectedItem][1];
                selectedItem = 0;
                actionTick = tick;
                return;
            }
            int theResult;
            if ((theResult = menuTree[menuIndex][selectedItem][1]) != 0)
            {
                switch (theResult)
                {
                    case 11:
                    case 20:
                        pendingAction = theResult;
                        actionTick = tick;
                        break;
                    case 101:
                        menuIndex = 0;
                        selectedItem = 0;
                        actionTick = tick;
                        break;
                    default:
                        nextState = theResult;
                        break;
                }
            }
        }
        // Left, right and FIRE change an option row's choice, stored in saveData at the index of
        // its option list. Left and right stop at the ends, while FIRE wraps: with three choices
        // at 2, FIRE gives (2 + 3 + 1) % 3 = 0. Each change is saved at once. A change to list 2,
        // the difficulty byte, also moves level to that difficulty's unlocked level, capped at 11.
        if ((keyAction == 5 || keyAction == 2 || keyAction == 8) && menuTree[menuIndex][selectedItem][1] < -20)
        {
            int step = -1;
            if (keyAction == 5 || keyAction == 8)
            {
                step = 1;
            }
            int option = -menuTree[menuIndex][selectedItem][1] - 20;
            if (keyAction == 8 || keyAction == 5 && saveData[option] + 1 < menuTree[option].length
                    || keyAction == 2 && saveData[option] > 0)
            {
                saveData[option] = (byte) ((saveData[option] + menuTree[option].length + step) % menuTree[option].length);
                saveRecords();
                if (option == 2)
                {
                    level = Math.min(saveData[1129 + saveData[2]], 11);
                }
            }
        }

        // Back from a submenu searches the tree, menu by menu, for the item that links to it and
        // selects that item in its parent. The search ends only when such an item exists, so every
        // non-root menu must be linked from some item. Back at the root jumps to the menu that the
        // last root item opens.
        if (keyAction == -7)
        {
            if (menuIndex > 0)
            {
                int parent = 0;
                int item = 0;
                while (menuTree[parent][item][1] != -menuIndex)
                {
                    item++;
                    if (item >= menuTree[parent].length)
                    {
                        parent++;
                        item = 0;
                    }
                }
                menuIndex = parent;
                selectedItem = item;
                actionTick = tick;
                return;
            }
            if (state == 100)
            {
                menuIndex = -menuTree[0][menuTree[0].length - 1][1];
                selectedItem = 0;
                actionTick = tick;
            }
        }
    }

    /** テキスト画面設定 */
    private static final void setupTextScreen()
    {
        // State 4 shows a text containing the application version property, with a fixed string
        // when the property is absent. State 6 shows string 1 of set 8. Both return to the menu on
        // FIRE.
        switch (state)
        {
            case 4:
            {
                loadStrings(0);
                title = getString(0);
                String version;
                if ((version = Application.instance.getAppProperty("MIDlet-Version")) == null)
                {
                    version = "01.01.01";
                }
                textLines = wrapText(getString(1) + "\n" + getString(2) + version + "\n" + getString(3));
                break;
            }
            case 6:
                loadStrings(8);
                title = getString(0);
                textLines = wrapText(getString(1));
                break;
            default:
                break;
        }
        lineScroll = 0;
        actionTick = 0;
        setSoftKeys(null, nextCommand);
    }

    private static final void drawTextPage(Graphics graphics)
    {
        graphics.setColor(0);
        // Counts the whole text rows that fit below the title tab and centres the block
        // vertically. Example: screenHeight 200 and fontHeight 14 (panelHeight 17) give (200 - 1 -
        // 17) / 15 = 12 rows and a top margin of (200 - 180 - 17 - 1) / 2 = 1.
        int rows = (screenHeight - 1 - panelHeight) / (fontHeight + 1);
        int top = (screenHeight - rows * (fontHeight + 1) - panelHeight - 1) / 2;
        // Only the margins above and below the text block are cleared here; the block itself is
        // filled later.
        graphics.fillRect(0, 0, screenWidth, top + panelHeight);
        /* 下部 */
        graphics.fillRect(0, top + rows * (fontHeight + 1) + panelHeight + 1, screenWidth, screenHeight
                - (top + rows * (fontHeight + 1) + panelHeight + 1));
        /* Header */
        graphics.setColor(0xffffff);
        int arrowSize = (panelHeight - 1) / 2;
        // Scroll arrows sit right of the title tab and appear only when more lines exist in that
        // direction.
        if (lineScroll > 0)
        {
            drawUpArrow(graphics, font.stringWidth(title) + 14, top, 2 * arrowSize - 1, arrowSize);
        }
        if (lineScroll + rows < textLines.length)
        {
            drawDownArrow(graphics, font.stringWidth(title) + 14, top + arrowSize + 1, 2 * arrowSize - 1, arrowSize);
        }

        drawLabel(graphics, title, 0, top);

        /* Background */
        int y = top + panelHeight;
        // drawLabel leaves its pale border colour set, and that colour fills the text area.
        graphics.fillRect(0, y, screenWidth, rows * (fontHeight + 1) + 1);

        /* Texts */
        graphics.setColor(0);
        y++;
        int line = 0;
        while (line < rows && lineScroll + line < textLines.length)
        {
            graphics.drawString(textLines[lineScroll + line], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            line++;
            y += fontHeight + 1;
        }
    }

    private static final void updateTextPage()
    {
        if (nextState < 0)
        {
            // Held keys repeat every two ticks: a held key counts as pressed once actionTick + 2
            // <= tick, and each scroll step resets actionTick.
            if (keyAction == 0 && lastKey != 0 && actionTick + 2 <= tick)
            {
                keyAction = lastKey;
            }
            if (keyAction == 1)
            {
                actionTick = tick;
                if (lineScroll > 0)
                {
                    lineScroll--;
                }
            }
            if (keyAction == 6)
            {
                actionTick = tick;
                // Scrolling down stops when the last line is already on screen, using the same row
                // count as drawTextPage.
                if (lineScroll + (screenHeight - 1 - panelHeight) / (fontHeight + 1) < textLines.length)
                {
                    lineScroll++;
                }
            }
            if (keyAction == 8)
            {
                switch (state)
                {
                    case 4:
                    case 6:
                        nextState = 100;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /* テキストから行の配列を作成 */
    public static final String[] wrapText(String text)
    {
        // Splits text into display lines no wider than screenWidth - 2. Each pass takes the span
        // up to the next newline or the end. If that span is too wide, it finds the first space
        // past which the span no longer fits and breaks at the space before it. With no usable
        // space, it extends one character at a time while the next still fits. Lines are trimmed
        // and carriage returns become spaces. Empty text yields null rather than an empty array.
        // Example: "ab\ncd" gives "ab" and "cd".
        String[] lines = null;
        Font theFont = font;
        int maxWidth = screenWidth - 2;
        int end;
        for (int start = 0; start < text.length(); start = end + 1)
        {
            if ((end = text.indexOf('\n', start)) < 0)
            {
                end = text.length() - 1;
            }
            if (theFont.stringWidth(text.substring(start, end + 1)) > maxWidth)
            {
                int lastSpace = start;
                while (theFont.stringWidth(text.substring(start, lastSpace + 1)) <= maxWidth
                        && (lastSpace = text.indexOf(' ', lastSpace + 1)) >= 0)
                {
                }
                if (lastSpace < 0)
                {
                    end = text.lastIndexOf(' ');
                }
                else
                {
                    end = text.lastIndexOf(' ', lastSpace - 1);
                }
                if (end <= start)
                {
                    for (end = start + 1; theFont.stringWidth(text.substring(start, end + 2)) < maxWidth; end++)
                    {
                    }
                }
            }

            // The result array grows by one element per line, copying the earlier lines each time.
            if (lines == null)
            {
                lines = new String[1];
            }
            else
            {
                String[] temp = lines;
                lines = new String[lines.length + 1];
                for (int i = 0; i < temp.length; i++)
                {
                    lines[i] = temp[i];
                }
            }

            // A line ending at a newline leaves the newline out. Otherwise the breaking space or
            // final character is included and then removed by trim.
            if (text.charAt(end) == '\n')
            {
                lines[lines.length - 1] = text.substring(start, end);
            }
            else
            {
                lines[lines.length - 1] = text.substring(start, end + 1);
            }
            lines[lines.length - 1] = lines[lines.length - 1].replace('\r', ' ').trim();
        }
        return lines;
    }

    /* テキスト画面設定 */
    private static final void openTextPage()
    {
        // State 1 also loads the sound data, which must be in place before anything plays. Both
        // pages show string 1 of their set, with select and skip soft keys.
        switch (state)
        {
            case 1:
                loadStrings(11);
                loadMusic();
                break;
            case 2:
                loadStrings(3);
                break;
            default:
                break;
        }

        title = getString(0);
        textLines = wrapText(getString(1));
        lineScroll = 0;
        actionTick = 0;
        setSoftKeys(selectCommand, skipCommand);
    }

    private static final void drawMessageList(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        /* ロゴ表示 */
        int logoY = Math.max((screenHeight - getSpriteHeight(2) - getSpriteHeight(1)) / 2, 0);
        drawSprite(graphics, 1, screenWidth / 2, logoY, Graphics.HCENTER | Graphics.TOP);
        /* 文字列 */
        int y = (screenHeight + logoY + getSpriteHeight(1) - textLines.length * (fontHeight + 1)) / 2;
        graphics.setColor(0xffffff);
        // All of textLines is drawn without scrolling, centred in the space below the logo, so the
        // page must fit on screen.
        for (int i = 0; i < textLines.length; i++)
        {
            graphics.drawString(textLines[lineScroll + i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += fontHeight + 1;
        }
    }

    private static final void updateMessageList()
    {
        if (nextState < 0)
        {
            if (keyAction == 0 && lastKey != 0 && actionTick + 2 <= tick)
            {
                keyAction = lastKey;
            }

            // State 1: FIRE stores 0 in saveData[5] and the right soft key stores 1; playSound
            // plays only while that byte is 0. Next, a non-zero resume code in saveData[0] leads
            // to state 2; otherwise the intro follows.
            if (keyAction == 8)
            {
                switch (state)
                {
                    case 1:
                        saveData[5] = 0;
                        if (saveData[0] > 0)
                        {
                            nextState = 2;
                            break;
                        }
                        nextState = 3;
                        break;
                    // The resume code is 2 * (3 * level + difficulty) + 1 while a level is in
                    // play, or + 2 once one is finished. Decoding with (code - 1) / 2 gives 3 *
                    // level + difficulty. Example: level 4 at difficulty 1 in play is 27, which
                    // gives 13, so difficulty 1 and level 4; the odd code restarts the level
                    // directly. The finished form 28 decodes the same way but opens level select.
                    case 2:
                        saveData[2] = (byte) ((saveData[0] - 1) / 2 % 3);
                        level = (saveData[0] - 1) / 2 / 3;
                        if (saveData[0] % 2 == 1)
                        {
                            nextState = 21;
                            break;
                        }
                        nextState = 11;
                        break;
                    default:
                        break;
                }
            }

            if (keyAction == -7)
            {
                switch (state)
                {
                    case 1:
                        saveData[5] = 1;
                        if (saveData[0] > 0)
                        {
                            nextState = 2;
                            return;
                        }
                        nextState = 3;
                        return;
                    // Declining to resume goes to the intro.
                    case 2:
                        nextState = 3;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static final void openPuzzleLevel()
    {
        // Opens the shop before a level. It clears the last purchases, then moves the coins
        // carried over from the previous level into this level's money slot at 1132 + 3 * level;
        // completeLevel saved those coins at 1240 + 3 * (level - 1). With no money, the shop is
        // skipped and the level starts.
        stage = 0;
        selectedSlot = 0;
        loadStrings(12);
        title = getString(0);
        textLines = wrapText(getString(1 + level % (strings.length - 1)));
        lineScroll = 0;
        actionTick = 0;

        /* clear item table */
        for (int i = 0; i < 3; i++)
        {
            saveData[7 + i] = 0;
        }

        int carried;
        writeInt24(carried = readInt24(1240 + 3 * (level - 1)), 1132 + 3 * level);
        if (carried == 0)
        {
            fadeStep = 5;
            nextState = 21;
            return;
        }
        setSoftKeys(backCommand, continueCommand);
    }

    private static final void drawPuzzleScreen(Graphics graphics)
    {
        graphics.setColor(0);
        // The header is tall enough for item icon 89 or 90 above the title tab, and at least as
        // tall as sprite 8.
        int headerHeight = Math.max(2 + panelHeight + Math.max(getSpriteHeight(89), getSpriteHeight(90)),
                getSpriteHeight(8));
        int rows = (screenHeight - 1 - headerHeight) / (fontHeight + 1);
        int top = headerHeight - panelHeight + (screenHeight - rows * (fontHeight + 1) - headerHeight - 1) / 2;
        graphics.fillRect(0, 0, screenWidth, top + panelHeight);
        /* 下部 */
        graphics.fillRect(0, top + rows * (fontHeight + 1) + panelHeight + 1, screenWidth, screenHeight
                - (top + rows * (fontHeight + 1) + panelHeight + 1));
        graphics.setColor(0xffffff);

        /* icons */
        if (stage == 1)
        {
            int iconHeight = Math.max(getSpriteHeight(89), getSpriteHeight(90));
            int iconWidth = Math.max(getSpriteWidth(89), getSpriteWidth(90));

            /* check if choices available */
            int available = 0;
            // Item arrows appear only while more than one item is unbought, since browsing skips
            // bought items.
            for (int i = 0; i < 3; i++)
            {
                if (saveData[7 + i] == 0)
                {
                    available++;
                }
            }

            if (available > 1)
            {
                drawLeftArrow(graphics, 1, top - iconHeight - 1, (iconHeight + 1) / 2, iconHeight);
                drawRightArrow(graphics, 5 + iconHeight / 2 + iconWidth, top - iconHeight - 1, (iconHeight + 1) / 2,
                        iconHeight);
            }

            drawSprite(graphics, 89 + selectedSlot, iconHeight / 2 + 3 + iconWidth / 2, top - 1,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
        drawSprite(graphics, 8, screenWidth, top + panelHeight, Graphics.RIGHT | Graphics.BOTTOM);

        int arrowSize = (panelHeight - 1) / 2;
        if (lineScroll > 0)
        {
            drawUpArrow(graphics, font.stringWidth(title) + 14, top, 2 * arrowSize - 1, arrowSize);
        }
        if (lineScroll + rows < textLines.length)
        {
            drawDownArrow(graphics, font.stringWidth(title) + 14, top + arrowSize + 1, 2 * arrowSize - 1, arrowSize);
        }

        drawLabel(graphics, title, 0, top);

        /* Background */
        int y = top + panelHeight;
        graphics.fillRect(0, y, screenWidth, rows * (fontHeight + 1) + 1);

        /* Texts */
        graphics.setColor(0);
        y++;
        int line = 0;
        while (line < rows && lineScroll + line < textLines.length)
        {
            graphics.drawString(textLines[lineScroll + line], 1, y, Graphics.LEFT | Graphics.TOP);
            line++;
            y += fontHeight + 1;
        }
    }

    private static final void updatePuzzleScreen()
    {
        // Money is reread from saveData every tick, so purchases show at once. The parallel arrays
        // give slot 0 an amount of 18 for 300, slot 1 an amount of 4 for 800, and slot 2 an amount
        // of 1 for 500. The amount is what loadLevel later reads from saveData[7 + slot].
        int money = readInt24(1132 + 3 * level);
        if (nextState >= 0)
        {
            return;
        }

        int[] amounts =
        {
            18, 4, 1
        };
        int[] prices =
        {
            300, 800, 500
        };

        if (keyAction == 0 && lastKey != 0 && actionTick + 2 <= tick)
        {
            keyAction = lastKey;
        }

        if (keyAction == 1)
        {
            actionTick = tick;
            if (lineScroll > 0)
            {
                lineScroll--;
            }
        }
        if (keyAction == 6)
        {
            actionTick = tick;
            if (lineScroll + (screenHeight - 1 - panelHeight) / (fontHeight + 1) < textLines.length)
            {
                lineScroll++;
            }
        }

        /* アイテム */
        if ((keyAction == 2 || keyAction == 5) && stage == 1)
        {
            // Left and right cycle the slot, skipping bought ones. The skip loop cannot run
            // forever, because buying the last item leaves stage 1. The description shows the
            // name, the amount for the first two slots, the price and the money. The buy key
            // appears only when the price is affordable.
            lastKey = 0;
            actionTick = tick;
            int step = 1;
            if (keyAction == 2)
            {
                step = -1;
            }
            selectedSlot = (selectedSlot + 3 + step) % 3;
            while (saveData[7 + selectedSlot] != 0)
            {
                selectedSlot = (selectedSlot + 3 + step) % 3;
            }
            String text = getString(selectedSlot);
            if (selectedSlot != 2)
            {
                text = text + getString(3) + amounts[selectedSlot];
            }
            String description = text + getString(4) + prices[selectedSlot] + getString(5) + money;
            textLines = wrapText(description);
            lineScroll = 0;
            if (money >= prices[selectedSlot])
            {
                setSoftKeys(buyCommand, confirmCommand);
            }
            else
            {
                setSoftKeys(null, confirmCommand);
            }
        }

        // FIRE moves through the stages: to item browsing (string set 10), then to the closing
        // text (set 13, whose string 0 is used when nothing was bought), then to the level.
        if (keyAction == 8)
        {
            lastKey = 0;
            stage++;
            if (stage == 1)
            {
                loadStrings(10);
                String text = getString(selectedSlot);
                if (selectedSlot != 2)
                {
                    text = text + getString(3) + amounts[selectedSlot];
                }
                String description = text + getString(4) + prices[selectedSlot] + getString(5) + money;
                textLines = wrapText(description);
                lineScroll = 0;
                if (money >= prices[selectedSlot])
                {
                    setSoftKeys(buyCommand, confirmCommand);
                }
                else
                {
                    setSoftKeys(null, confirmCommand);
                }
            }
            else if (stage == 2)
            {
                loadStrings(13);
                if (saveData[7] == 0 && saveData[8] == 0 && saveData[9] == 0)
                {
                    textLines = wrapText(getString(0));
                }
                else
                {
                    textLines = wrapText(getString(1 + level % (strings.length - 1)));
                }
                lineScroll = 0;
                setSoftKeys(backCommand, nextCommand);
            }
            else
            {
                nextState = 21;
            }
        }

        // The right soft key buys in stage 1 and otherwise returns to level select. A purchase
        // stores the amount, deducts the price from the level's money and jumps to the next
        // unbought slot, or to the closing text once all three are bought. Example: 1000 coins buy
        // slot 0 and leave 700; slot 1 at 800 then shows no buy key.
        if (keyAction == -7)
        {
            if (stage == 1)
            {
                if (money >= prices[selectedSlot])
                {
                    int rest = money - prices[selectedSlot];
                    saveData[7 + selectedSlot] = (byte) amounts[selectedSlot];
                    writeInt24(rest, 1132 + 3 * level);

                    int slot;
                    for (slot = 0; slot < 3 && saveData[7 + slot] != 0; slot++)
                    {
                    }

                    if (slot >= 3)
                    {
                        stage++;
                        loadStrings(13);
                        textLines = wrapText(getString(1 + level % (strings.length - 1)));
                        lineScroll = 0;
                        setSoftKeys(backCommand, nextCommand);
                    }
                    else
                    {
                        selectedSlot = slot;
                        String text = getString(selectedSlot);
                        if (selectedSlot != 2)
                        {
                            text = text + getString(3) + amounts[selectedSlot];
                        }
                        String description = text + getString(4) + prices[selectedSlot] + getString(5) + rest;
                        textLines = wrapText(description);
                        lineScroll = 0;
                        if (rest >= prices[selectedSlot])
                        {
                            setSoftKeys(buyCommand, confirmCommand);
                        }
                        else
                        {
                            setSoftKeys(null, confirmCommand);
                        }
                    }
                }
            }
            else
            {
                /* ステージセレクトへ */
                nextState = 11;
            }
        }
        // Clearing lastKey too means a held key acts only once per press on this screen.
        keyAction = 0;
        lastKey = 0;
    }

    private static final void openResultScreen()
    {
        // The title comes from set 9. Set 1 is loaded afterwards so the level tables can label
        // themselves with getString(lineScroll).
        loadStrings(9);
        switch (state)
        {
            case 7:
                title = getString(13);
                break;
            case 8:
                title = getString(14);
                break;
            default:
                break;
        }

        loadStrings(1);
        lineScroll = 0;
        setSoftKeys(null, nextCommand);
    }

    /* ハイスコア画面 */
    private static final void drawHighScores(Graphics graphics)
    {
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The arena table (state 8) is always table 12.
        if (state == 8)
        {
            lineScroll = 12;
        }

        /* 表示準備 (得点) */
        int[] scores = new int[5];
        // Each table has five 3-byte scores from offset 24 + table * 15 and five 14-byte names
        // from 219 + table * 70. For table 2, the top score is at 54 and its name at 359.
        for (int i = 0; i < 5; i++)
        {
            scores[i] = readInt24(24 + (lineScroll * 5 + i) * 3);
        }
        /* (名前) */
        String[] names = new String[5];
        int nameOffset = 219 + lineScroll * 14 * 5;
        for (int i = 0; i < 5; i++)
        {
            names[i] = readString(nameOffset + i * 14, 14);
        }

        int gap;
        int y = gap = (screenHeight - 7 * fontHeight) / 8;
        graphics.setColor(0xffff00);
        graphics.drawString(title, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);

        y += fontHeight + gap;
        // Only the level tables (state 7) show the table name with browse arrows.
        if (state == 7)
        {
            graphics.setColor(0xff0000);
            graphics.drawString(getString(lineScroll), screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            drawLeftArrow(graphics, 1, y, (fontHeight + 1) / 2, fontHeight);
            drawRightArrow(graphics, screenWidth - (fontHeight + 1) / 2 - 2, y, (fontHeight + 1) / 2, fontHeight);
        }

        y += fontHeight + gap - gap / 2;
        graphics.setColor(0xffff00);
        graphics.fillRect(0, y - 1, screenWidth, 1);
        for (int i = 0; i < 5; i++)
        {
            if (i % 2 == 0)
            {
                graphics.setColor(0x303030);
                graphics.fillRect(0, y, screenWidth, fontHeight + gap);
                graphics.setColor(0xffff00);
            }

            /* スコア */
            String scoreText;
            // Scores are padded with zeros to six digits.
            for (scoreText = Integer.toString(scores[i]); scoreText.length() < 6; scoreText = "0" + scoreText)
            {
            }
            graphics.drawString(scoreText, screenWidth - 1, y + gap / 2, Graphics.RIGHT | Graphics.TOP);
            /* 名前 */
            graphics.drawString(names[i], 1, y + gap / 2, Graphics.LEFT | Graphics.TOP);
            y += fontHeight + gap;
        }
    }

    private static final void updateHighScores()
    {
        // Left and right cycle level tables 0 to 11 with wrap-around; adding 11 steps back by one
        // without going negative.
        if (keyAction == 2)
        {
            lineScroll = (lineScroll + 11) % 12;
        }
        if (keyAction == 5)
        {
            lineScroll = (lineScroll + 1) % 12;
        }
        if (keyAction == 8)
        {
            nextState = 100;
        }
        keyAction = 0;
    }

    /** スコアの更新、セーブ動作 */
    private static final void insertHighScore(int newScore)
    {
        // Uses table 12 for arena games and the current level's table otherwise. The rank is the
        // first entry strictly lower than the new score, so equal scores keep the older entry
        // above. Lower entries shift down and the fifth is dropped; then all five scores and names
        // are written back and saved. Example: [500, 400, 400, 200, 100] with 400 gives rank 3 and
        // [500, 400, 400, 400, 200].
        int table;
        if (gameMode == 1)
        {
            table = 12;
        }
        else
        {
            table = level;
        }

        /* 得点の読み込み */
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++)
        {
            scores[i] = readInt24(24 + (table * 5 + i) * 3);
        }

        int rank;
        for (rank = 0; rank < scores.length && scores[rank] >= newScore; rank++)
        {
        }

        /* ランクインしていれば挿入する */
        if (rank < scores.length)
        {
            String[] names = new String[5];
            int nameOffset = 219 + table * 14 * 5;
            for (int i = 0; i < 5; i++)
            {
                names[i] = readString(nameOffset + i * 14, 14);
            }

            for (int i = scores.length - 1; i > rank; i--)
            {
                scores[i] = scores[i - 1];
                names[i] = names[i - 1];
            }

            scores[rank] = newScore;
            names[rank] = playerName;

            /* スコア保存 */
            for (int i = 0; i < 5; i++)
            {
                writeInt24(scores[i], 24 + (table * 5 + i) * 3);
            }

            /* 名前の保存 */
            for (int i = 0; i < 5; i++)
            {
                writeString(names[i], 219 + table * 14 * 5 + i * 14);
            }
            saveRecords();
        }
    }

    /**
     * Applies the same rank rule as insertHighScore without writing anything. A rank inside the
     * table requests name entry (state 15). The returned rank is zero-based, and openNameEntry
     * shows it plus one.
     */
    private static final int findScoreRank(int newScore, int mode)
    {
        int table;
        if (mode == 1)
        {
            table = 12;
        }
        else
        {
            table = level;
        }

        int[] scores = new int[5];
        for (int i = 0; i < 5; i++)
        {
            scores[i] = readInt24(24 + (table * 5 + i) * 3);
        }

        int rank;
        for (rank = 0; rank < scores.length && scores[rank] >= newScore; rank++)
        {
        }

        if (rank < scores.length)
        {
            nextState = 15;
        }
        return rank;
    }

    /**
     * 名前入力
     */
    private static final void openNameEntry()
    {
        // The image cache is emptied to leave memory for the form. In state 15 the prompt starts
        // with the rank and score. The text field holds at most six characters and starts with the
        // current name, and the form's command is delivered to the canvas's commandAction.
        for (int i = 0; i < imageCache.length; i++)
        {
            imageCache[i] = null;
        }

        loadStrings(7);
        String prompt = "";
        if (state == 15)
        {
            prompt = prompt + getString(0) + (findScoreRank(score, gameMode) + 1) + getString(1) + score
                    + getString(2);
        }
        String text = prompt + getString(3);
        /* 名前入力はFormに任せる */
        Form nameForm = new Form(null);
        nameForm.append(text);
        nameField = new TextField("", playerName, 6, TextField.ANY);
        nameForm.append(nameField);
        nameForm.addCommand(nextCommand);
        nameForm.setCommandListener(Application.screen);
        Display.getDisplay(Application.instance).setCurrent(nameForm);
    }

    /* 名前入力の確認 */
    public final void commandAction(Command c, Displayable d)
    {
        // Blank names are refused and the form stays up. The next state is the score table for the
        // current mode, except state 16, which goes to the main menu. A changed name is written at
        // offset 10 and saved here only in state 16, since in state 15 the save inside
        // insertHighScore stores it. changeState is called directly and the fade cleared, so the
        // next screen appears without a fade when the canvas returns.
        String name;
        if ((name = nameField.getString().replace('\n', ' ').trim()).length() <= 0)
        {
            return;
        }

        if (gameMode == 0)
        {
            nextState = 7;
        }
        else
        {
            nextState = 8;
        }

        if (name.compareTo(playerName) != 0)
        {
            playerName = name;
            writeString(playerName, 10);
            if (state == 16)
            {
                saveRecords();
            }
        }

        if (state == 15)
        {
            insertHighScore(score);
        }
        else
        {
            nextState = 100;
        }

        changeState();
        fadeStep = -1;
        Display.getDisplay(Application.instance).setCurrent(instance);
    }

    /**
     * レベルセレクト
     */
    private static final void openLevelSelect()
    {
        /* 解放済ステージ計算 */
        maxLevel = Math.min(11, saveData[1129 + saveData[2]]);
        // Levels up to the unlocked count of the current difficulty are selectable, capped at 11.
        // With none cleared yet, the map choice is skipped and the level's first briefing shows at
        // once. Otherwise the map opens with the frame zooming onto the marker.
        loadStrings(1);
        slideOffset = 0;
        levelPositions = loadTable(4, 2, false);
        levelName = getString(level);

        if (maxLevel == 0)
        {
            blinkTimer = 0;
            entryIndex = 0;
            loadStrings(15 + level);
            String entry = getString(entryIndex);
            slideOffset = slideSpan;
            // Briefing strings carry a tag: a leading 'R' selects icon sprite 6 and anything else
            // sprite 7. The text starts at index 2.
            if (entry.charAt(0) == 'R')
            {
                iconIndex = 6;
            }
            else
            {
                iconIndex = 7;
            }
            textLines = wrapText(entry.substring(2));
            lineScroll = 0;
            setSoftKeys(saveCommand, continueCommand);
            return;
        }
        entryIndex = -1;
        blinkTimer = maxBlink;
        setSoftKeys(backCommand, exitCommand);
    }

    private static final void drawLevelSelect(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int iconWidth = Math.max(getSpriteWidth(6), getSpriteWidth(7));
        int iconHeight = Math.max(getSpriteHeight(6), getSpriteHeight(7));

        /* 移動先計算 */
        int target;
        // target is the level the slide comes from. After moving left (positive offset) it is
        // level + 1, and after moving right it is level - 1, computed by adding maxLevel modulo
        // maxLevel + 1.
        if (entryIndex < 0)
        {
            if (slideOffset < 0)
            {
                target = (level + maxLevel) % (maxLevel + 1);
            }
            else
            {
                target = (level + 1) % (maxLevel + 1);
            }
        }
        else
        {
            target = level;
        }

        /* 座標計算 */
        int markX = (levelPositions[level][0] * (slideSpan - Math.abs(slideOffset)) + levelPositions[target][0]
                * Math.abs(slideOffset)) / slideSpan;
        // Both marker coordinates interpolate between the new and old level positions by
        // |slideOffset| / slideSpan. Example: slideSpan 5, offset 2, x 40 for level and x 90 for
        // target give (40 * 3 + 90 * 2) / 5 = 60.
        int markY = (levelPositions[level][1] * (slideSpan - Math.abs(slideOffset)) + levelPositions[target][1]
                * Math.abs(slideOffset)) / slideSpan;

        int arrowSize = (panelHeight + 1) / 2;
        int labelY;
        // In map mode the name tab sits near the bottom. In briefing mode it rises to leave at
        // least three text rows, aligned so whole rows fill the rest. updateLevelSelect repeats
        // this formula for scrolling, so the two must stay in step.
        if (entryIndex < 0)
        {
            labelY = Math.min(Math.max(getSpriteHeight(9), screenHeight - panelHeight - 3), screenHeight - panelHeight);
        }
        else
        {
            int base;
            labelY = (base = Math.max(iconHeight - panelHeight,
                    Math.min(getSpriteHeight(9), screenHeight - 3 * (fontHeight + 1) - 1 - panelHeight)))
                    + (screenHeight - base - panelHeight - 1) % (fontHeight + 1);
        }

        /* 地図表示位置計算 */
        int mapX;
        // A map narrower than the screen is centred. A wider one is scrolled to put the marker in
        // the middle, then clamped to the map edges. The vertical placement does the same within
        // the area above the tab.
        if (getSpriteWidth(9) <= screenWidth)
        {
            mapX = (screenWidth - getSpriteWidth(9)) / 2;
        }
        else
        {
            if ((mapX = screenWidth / 2 - markX) > 0)
            {
                mapX = 0;
            }
            if (mapX + getSpriteWidth(9) < screenWidth)
            {
                mapX = screenWidth - getSpriteWidth(9);
            }
        }

        int mapY;
        if (labelY + panelHeight >= getSpriteHeight(9))
        {
            mapY = Math.max(0, (labelY - getSpriteHeight(9)) / 2);
        }
        else
        {
            if ((mapY = (labelY + panelHeight) / 2 - markY) > 0)
            {
                mapY = 0;
            }
            if (mapY + getSpriteHeight(9) < labelY + panelHeight)
            {
                mapY = labelY + panelHeight - getSpriteHeight(9);
            }
        }

        /* Keep the marker clear of the arrows and the icon. */
        if (entryIndex >= 0)
        {
            // In briefing mode the map is nudged so the crosshair does not fall under the scroll
            // arrows at the left or the character icon at the right.
            if (markX + mapX <= 2 * arrowSize + 1 && markY + mapY >= labelY - 2 * arrowSize - 3)
            {
                mapX = 2 * arrowSize + 1 - markX;
            }
            else if (markX + mapX >= screenWidth - iconWidth - 3 && markY + mapY >= labelY + panelHeight - iconHeight)
            {
                mapX = screenWidth - iconWidth - 3 - markX;
            }
        }
        drawSprite(graphics, 9, mapX, mapY, Graphics.LEFT | Graphics.TOP);

        // While the marker is still, the crosshair blinks on even blinkTimer values; during a
        // slide it stays on.
        if (blinkTimer % 2 == 0 || slideOffset != 0)
        {
            graphics.setColor(0xffff00);
            graphics.fillRect(markX + mapX, 0, 1, screenHeight);
            graphics.fillRect(0, markY + mapY, screenWidth, 1);
        }

        /* ステージ位置 */
        if (slideOffset == 0)
        {
            graphics.setColor(0xff0000);
            // The red frame shrinks from the whole map area to a 2-pixel box at the marker as
            // blinkTimer falls. At maxBlink it is (0, 0, screenWidth, labelY), and at 0 it
            // surrounds the marker point.
            graphics.drawRect((markX + mapX - 1) * (maxBlink - blinkTimer) / maxBlink, (markY + mapY - 1)
                    * (maxBlink - blinkTimer) / maxBlink, (screenWidth * blinkTimer + 2 * (maxBlink - blinkTimer))
                    / maxBlink, (labelY * blinkTimer + 2 * (maxBlink - blinkTimer)) / maxBlink);
        }

        /* ステージ名 */
        int labelShift;
        // While the level changes, the old name tab slides out, staying one screen width away from
        // the new tab as it slides in.
        if ((labelShift = entryIndex < 0 ? slideOffset : 0) != 0)
        {
            drawLabel(graphics, getString(target), -screenWidth * labelShift / slideSpan
                    - (labelShift < 0 ? screenWidth : -screenWidth), labelY);
        }

        if (entryIndex >= 0)
        {
            // The character icon slides in from the right edge along with the briefing.
            drawSprite(graphics, iconIndex, screenWidth + getSpriteWidth(iconIndex) * slideOffset / slideSpan, labelY
                    + panelHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }

        drawLabel(graphics, levelName, -screenWidth * labelShift / slideSpan, labelY);

        /* 説明表示 */
        graphics.fillRect(0, labelY + panelHeight, screenWidth, screenHeight - (labelY + panelHeight));

        if (labelShift != 0)
        {
            graphics.setColor(0);
            // A black line marks the edge between the two sliding pages.
            graphics.fillRect(-screenWidth * slideOffset / slideSpan - (slideOffset < 0 ? 0 : -screenWidth) - 1,
                    labelY + panelHeight, 1, screenHeight - (labelY + panelHeight));
        }

        if (entryIndex >= 0)
        {
            if (slideOffset == 0)
            {
                graphics.setColor(0xffffff);
                if (lineScroll > 0)
                {
                    drawUpArrow(graphics, 1, labelY - 2 * arrowSize - 2, 2 * arrowSize - 1, arrowSize);
                }
                if (lineScroll + (screenHeight - labelY - panelHeight) / (fontHeight + 1) < textLines.length)
                {
                    drawDownArrow(graphics, 1, labelY - arrowSize - 1, 2 * arrowSize - 1, arrowSize);
                }

                /* Texts */
                graphics.setColor(0);
                int y = labelY + panelHeight + 1;
                for (int line = 0; y < screenHeight && lineScroll + line < textLines.length; line++, y += fontHeight + 1)
                {
                    graphics.drawString(textLines[lineScroll + line], 1, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        else if (slideOffset == 0 && maxLevel >= 1)
        {
            /* ステージ切り替え矢印 */
            graphics.setColor(0xffffff);
            // The arrows beside the name appear only toward levels that can be reached.
            int arrowX = font.stringWidth(levelName) + 14 + 1;
            int arrowY = labelY + panelHeight - 2 * arrowSize;
            if (level > 0)
            {
                drawLeftArrow(graphics, arrowX, arrowY, arrowSize, arrowSize * 2 - 1);
            }
            if (level < maxLevel)
            {
                drawRightArrow(graphics, arrowX + arrowSize + 1, arrowY, arrowSize, arrowSize * 2 - 1);
            }
        }
    }

    private static final void updateLevelSelect()
    {
        // The blink countdown pauses during slides, and input is taken only when no slide is
        // running.
        if (blinkTimer > 0 && slideOffset == 0)
        {
            blinkTimer--;
        }

        if (keyAction != 0 && slideOffset == 0)
        {
            if (entryIndex < 0)
            {
                // The guards keep level within 0 to maxLevel, so the modulo arithmetic never wraps
                // around.
                if (keyAction == 2 && level > 0)
                {
                    level = (level + maxLevel) % (maxLevel + 1);
                    slideOffset = slideSpan;
                    levelName = getString(level);
                    blinkTimer = maxBlink - 1;
                }
                if (keyAction == 5 && maxLevel > level)
                {
                    level = (level + 1) % (maxLevel + 1);
                    slideOffset = -slideSpan;
                    levelName = getString(level);
                    blinkTimer = maxBlink - 1;
                }
            }
            else
            {
                if (keyAction == 1)
                {
                    actionTick = tick;
                    if (lineScroll > 0)
                    {
                        lineScroll--;
                    }
                }
                if (keyAction == 6)
                {
                    actionTick = tick;
                    int base;
                    // Uses the same layout as the briefing branch of drawLevelSelect to know how
                    // many rows are visible.
                    int labelY = (base = Math.max(Math.max(getSpriteHeight(6), getSpriteHeight(7)) - panelHeight,
                            Math.min(getSpriteHeight(9), screenHeight - 3 * (fontHeight + 1) - 1 - panelHeight)))
                            + (screenHeight - base - panelHeight - 1) % (fontHeight + 1);
                    if (lineScroll + (screenHeight - labelY - panelHeight) / (fontHeight + 1) < textLines.length)
                    {
                        lineScroll++;
                    }
                }
            }

            /* ステージ選択 */
            if (keyAction == 8)
            {
                // FIRE steps to the next briefing string; the first press from the map loads the
                // level's set, 15 + level. When getString returns null past the last string, the
                // level starts directly on level 0 or when no coins were carried over. Otherwise
                // the shop opens first.
                entryIndex++;
                if (entryIndex == 0)
                {
                    blinkTimer = 0;
                    loadStrings(15 + level);
                    setSoftKeys(saveCommand, continueCommand);
                }

                String entry;
                if ((entry = getString(entryIndex)) == null)
                {
                    if (level == 0)
                    {
                        nextState = 21;
                    }
                    else if (readInt24(1240 + 3 * (level - 1)) == 0)
                    {
                        nextState = 21;
                    }
                    else
                    {
                        nextState = 17;
                    }
                }
                else
                {
                    slideOffset = slideSpan;
                    if (entry.charAt(0) == 'R')
                    {
                        iconIndex = 6;
                    }
                    else
                    {
                        iconIndex = 7;
                    }
                    textLines = wrapText(entry.substring(2));
                    lineScroll = 0;
                }
            }

            // In a briefing, the right soft key skips the remaining strings and makes the same
            // choice. From the map it returns to the main menu.
            if (keyAction == -7)
            {
                if (entryIndex >= 0)
                {
                    if (level == 0)
                    {
                        nextState = 21;
                    }
                    else if (readInt24(1240 + 3 * (level - 1)) == 0)
                    {
                        nextState = 21;
                    }
                    else
                    {
                        nextState = 17;
                    }
                }
                else
                {
                    nextState = 100;
                }
            }
        }

        // The slide moves one step toward 0 per tick.
        if (slideOffset > 0)
        {
            slideOffset--;
            return;
        }
        if (slideOffset < 0)
        {
            slideOffset++;
        }
    }

    public static final void completeLevel(int finalScore, int finishedLevel)
    {
        // Raises the unlocked count of the current difficulty to one past the finished level.
        // Below the last level, the coins are stored for the next level's shop, which reads them
        // at 1240 + 3 * (level - 1). For example, coins from level 3 go to 1249 and are read by
        // level 4. The score then enters the level table and everything is saved.
        if (saveData[1129 + saveData[2]] <= finishedLevel)
        {
            saveData[1129 + saveData[2]] = (byte) (finishedLevel + 1);
        }
        if (level < 11)
        {
            writeInt24(coins, 1240 + 3 * level);
            insertHighScore(finalScore);
        }
        saveRecords();
    }

    private static final void openGameSetup()
    {
        // Sets up the result screen. Slot 3 is the character standing at the lower left; slots 0
        // to 2 are created as their tallies start.
        sprites = new Actor[4];
        spriteCounts = new int[3];
        sprites[3] = new Actor();
        sprites[3].spawnAt(0, screenHeight - 4, 1);
        sprites[3].posX = screenWidth / 4 - sprites[3].width / 2;
        sprites[3].direction = 2;
        sprites[3].hitFlag = 1;
        phase = 0;
        cameraX = 0;
        cameraY = 0;
        bufferTop = 0;
        bufferOffset = 0;
        loadStrings(6);
        textLines = wrapText(getString(0));
        setSoftKeys(null, continueCommand);
    }

    private static final void drawLevelResults(Graphics graphics)
    {
        drawBackgroundTiles(graphics, 0, 0, screenWidth, screenHeight, 0);
        // After the tallies and score, only the closing text box is drawn. This includes the tick
        // after the exit press, while the state fades.
        if (phase == resultCounts.length + 1 && nextState < 0 || phase == resultCounts.length + 2 && nextState >= 0)
        {
            int boxWidth = screenWidth - 2;
            int boxHeight = (fontHeight + 1) * textLines.length + 1;
            int boxY = (screenHeight - boxHeight) / 2;
            graphics.setColor(0x909090);
            graphics.fillRect(1, boxY - 1, boxWidth + 1, 1);
            graphics.fillRect(0, boxY - 1, 1, boxHeight + 2);
            graphics.setColor(0x303030);
            graphics.fillRect(1, boxY + boxHeight, boxWidth + 1, 1);
            graphics.fillRect(1 + boxWidth, boxY, 1, boxHeight);
            graphics.setColor(0x606060);
            graphics.fillRect(1, boxY, boxWidth, boxHeight);
            graphics.setColor(0xffff00);
            for (int i = 0; i < textLines.length; i++)
            {
                graphics.drawString(textLines[i], screenWidth / 2, boxY + 1 + i * (fontHeight + 1),
                        Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }

        // Tally counts are drawn in the large font with a one-pixel black shadow. A count that
        // would overlap its sprite moves to the right edge. Row i sits (i + 1) quarters of the way
        // down the space below the text box.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        for (int i = 0; i < 3; i++)
        {
            if (sprites[i] != null)
            {
                sprites[i].draw(graphics);
                requestSound(0);
                if (spriteCounts[i] > 0)
                {
                    String countText = "x" + spriteCounts[i];
                    int textX = screenWidth * 2 / 3;
                    if (sprites[i].posX + sprites[i].width > textX - font.stringWidth(countText))
                    {
                        textX = screenWidth - 1;
                    }
                    graphics.setColor(0);
                    graphics.drawString(countText, textX + 1, textLines.length * (fontHeight + 1)
                            + (screenHeight - textLines.length * (fontHeight + 1)) * (i + 1) / 4 + 1,
                            Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.setColor(0xff0000);
                    graphics.drawString(countText, textX, textLines.length * (fontHeight + 1)
                            + (screenHeight - textLines.length * (fontHeight + 1)) * (i + 1) / 4,
                            Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }
        graphics.setFont(font);
        sprites[3].draw(graphics);

        int boxWidth = 0;
        for (int i = 0; i < textLines.length; i++)
        {
            boxWidth = Math.max(boxWidth, font.stringWidth(textLines[i]));
        }
        boxWidth += 2;
        int boxHeight = (fontHeight + 1) * textLines.length + 1;
        int boxX = (screenWidth - boxWidth) / 2;
        graphics.setColor(0x909090);
        graphics.fillRect(boxX, 2, boxWidth + 1, 1);
        graphics.fillRect(boxX - 1, 2, 1, boxHeight + 2);
        graphics.setColor(0x303030);
        graphics.fillRect(boxX, 3 + boxHeight, boxWidth + 1, 1);
        graphics.fillRect(boxX + boxWidth, 3, 1, boxHeight);
        graphics.setColor(0x606060);
        graphics.fillRect(boxX, 3, boxWidth, boxHeight);
        graphics.setColor(0xffff00);
        for (int i = 0; i < textLines.length; i++)
        {
            graphics.drawString(textLines[i], screenWidth / 2, 4 + i * (fontHeight + 1), Graphics.HCENTER | Graphics.TOP);
        }

        /* スコアとランク */
        if (phase >= resultCounts.length)
        {
            // The rank string is chosen by score / 1000, capped at 4, so a score of 2500 gives
            // string 5. When the rank does not fit on one line with its label, the panel uses
            // three rows and gives the rank its own line.
            int rows = 2;
            String rankText = getString(3 + Math.min(score / 1000, 4));
            int width = Math.max(boxWidth, 10 + font.stringWidth(getString(1) + score));
            int panelWidth;
            if (10 + font.stringWidth(getString(1) + rankText) < screenWidth - 2)
            {
                panelWidth = Math.max(width, 10 + font.stringWidth(getString(2) + rankText));
            }
            else
            {
                panelWidth = Math.max(Math.max(width, 2 + font.stringWidth(getString(2))), 2 + font.stringWidth(rankText));
                rows = 3;
            }
            int panelY = (screenHeight + 3 + boxHeight - (fontHeight + 1) * rows - 4) / 2;
            int panelX = (screenWidth - panelWidth) / 2;
            int rowHeight = fontHeight + 2;
            graphics.setColor(0x707070);
            graphics.fillRect(panelX, panelY - 1, panelWidth + 1, 1);
            graphics.fillRect(panelX - 1, panelY - 1, 1, rowHeight + 2);
            graphics.setColor(0x303030);
            graphics.fillRect(panelX, panelY + rowHeight, panelWidth + 1, 1);
            graphics.fillRect(panelX + panelWidth, panelY, 1, rowHeight);
            graphics.setColor(0x505050);
            graphics.fillRect(panelX, panelY, panelWidth, rowHeight);
            graphics.setColor(0xffff00);
            graphics.drawString(getString(1), panelX + 1, panelY + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(Integer.toString(score), panelX + panelWidth - 2, panelY + 1, Graphics.RIGHT | Graphics.TOP);
            int rankY = panelY + (rowHeight + 2);
            int rankHeight = (fontHeight + 1) * (rows - 1) + 1;
            graphics.setColor(0x606060);
            graphics.fillRect(panelX, rankY - 1, panelWidth + 1, 1);
            graphics.fillRect(panelX - 1, rankY - 1, 1, rankHeight + 2);
            graphics.setColor(0x202020);
            graphics.fillRect(panelX, rankY + rankHeight, panelWidth + 1, 1);
            graphics.fillRect(panelX + panelWidth, rankY, 1, rankHeight);
            graphics.setColor(0x353535);
            graphics.fillRect(panelX, rankY, panelWidth, rankHeight);
            graphics.setColor(0xffff00);
            graphics.drawString(getString(2), panelX + 1, rankY + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(rankText, panelX + panelWidth - 2, rankY + 1 + (fontHeight + 1) * (rows - 2),
                    Graphics.RIGHT | Graphics.TOP);
        }
    }

    private static final void updateLevelResults()
    {
        // Counts the tallies up in phases. In phases 0 to 2 the first three counters run one after
        // another: the loop stops at the first unfinished counter. That counter rises on odd ticks
        // until it reaches its resultCounts value; then its sprite is launched and advanced until
        // it dies. After that, each later entry is tallied in a phase of its own, and entries with
        // a count of zero are skipped. The character's attack pose alternates with tick parity
        // while counting.
        sprites[3].attackPhase = 0;
        if (phase < 3)
        {
            boolean allShown = true;
            int i;
            for (i = 0; i < 3 && allShown; i++)
            {
                if (resultCounts[i] != 0)
                {
                    if (spriteCounts[i] < resultCounts[i])
                    {
                        if (sprites[i] == null)
                        {
                            sprites[i] = new Actor();
                            sprites[i].spawnAt(0, textLines.length * (fontHeight + 1)
                                    + (screenHeight - textLines.length * (fontHeight + 1)) * (i + 1) / 4, 5 + i);
                            sprites[i].posX = screenWidth / 3 - sprites[i].width / 2;
                            sprites[i].direction = 8;
                        }
                        allShown = false;
                        sprites[3].attackPhase = tick % 2;
                        if (tick % 2 == 1)
                        {
                            spriteCounts[i]++;
                            sprites[i].lastSeenTime = tick;
                            sprites[i].damageSource = 0;
                        }
                    }
                    else if (sprites[i].role == 0)
                    {
                        allShown = false;
                        sprites[i].launch(sprites[i].posX + sprites[i].width / 2, sprites[i].posY, 0,
                                Actor.iconFrame[sprites[i].type]);
                        sprites[i].anchor = Graphics.HCENTER | Graphics.BOTTOM;
                    }
                    else
                    {
                        sprites[i].advance();
                        if (sprites[i].dead)
                        {
                            sprites[i].dead = false;
                        }
                        else
                        {
                            allShown = false;
                        }
                    }
                }
            }
            if (i >= 3 && allShown)
            {
                phase = 3;
                spriteCounts[0] = 0;
                spriteCounts[1] = 0;
                spriteCounts[2] = 0;
                sprites[0] = null;
                sprites[1] = null;
                sprites[2] = null;
            }
        }

        if (phase >= 3 && phase < resultCounts.length)
        {
            while (phase < resultCounts.length && resultCounts[phase] == 0)
            {
                phase++;
                spriteCounts[1] = 0;
            }
            if (phase < resultCounts.length)
            {
                if (spriteCounts[1] < resultCounts[phase])
                {
                    if (sprites[1] == null)
                    {
                        sprites[1] = new Actor();
                        // Kinds beyond the actor types are shown as map objects instead: the first
                        // such entry as object 6, the next as 5 and the rest as 20.
                        if (5 + phase < Actor.typeKind.length)
                        {
                            sprites[1].spawnAt(0, textLines.length * (fontHeight + 1)
                                    + (screenHeight - textLines.length * (fontHeight + 1)) / 2, 5 + phase);
                            sprites[1].posX = screenWidth / 3 - sprites[1].width / 2;
                            sprites[1].posY += getSpriteHeight(Actor.frameBase[sprites[1].shapeIndex]) / 2;
                        }
                        else
                        {
                            int objectType;
                            if (5 + phase == Actor.typeKind.length)
                            {
                                objectType = 6;
                            }
                            else if (5 + phase == Actor.typeKind.length + 1)
                            {
                                objectType = 5;
                            }
                            else
                            {
                                objectType = 20;
                            }
                            sprites[1].spawnTile(0, textLines.length * (fontHeight + 1)
                                    + (screenHeight - textLines.length * (fontHeight + 1)) / 2, objectType);
                            sprites[1].posX = screenWidth / 3 - sprites[1].width / 2;
                            sprites[1].posY += getSpriteHeight(141 + sprites[1].type) / 2;
                        }
                    }
                    sprites[3].attackPhase = tick % 2;
                    if (tick % 2 == 1)
                    {
                        spriteCounts[1]++;
                        sprites[1].lastSeenTime = tick;
                        sprites[1].damageSource = 0;
                        // Objects of role 1 bob one pixel up and down with each count.
                        if (sprites[1].role == 1)
                        {
                            sprites[1].posY++;
                        }
                    }
                    else if (sprites[1].role == 1)
                    {
                        sprites[1].posY--;
                    }
                }
                else if (!sprites[1].dead)
                {
                    if (sprites[1].health >= 0)
                    {
                        sprites[1].health = -1;
                    }
                    if (sprites[1].role == 1)
                    {
                        sprites[1].advance();
                    }
                    else
                    {
                        sprites[1].update();
                    }
                }
                else
                {
                    phase++;
                    spriteCounts[1] = 0;
                    sprites[0] = null;
                    sprites[1] = null;
                    sprites[2] = null;
                }
            }
        }

        // FIRE skips ahead: out of the first three tallies, then past all tallies to the score,
        // then on through the text box to leaving.
        if (keyAction == 8 && nextState < 0)
        {
            if (phase < 3)
            {
                phase = 3;
            }
            else if (phase < resultCounts.length)
            {
                phase = resultCounts.length;
            }
            else
            {
                phase++;
            }
            spriteCounts[0] = 0;
            spriteCounts[1] = 0;
            spriteCounts[2] = 0;
            sprites[0] = null;
            sprites[1] = null;
            sprites[2] = null;
        }
        keyAction = 0;

        // In level mode, the first clear of level 2 at the first difficulty, or of level 11 at
        // either of the first two, shows an extra text and waits for one more FIRE. Leaving then
        // goes to level select. After level 11 it unlocks 13 and checks the rank; otherwise
        // completeLevel records the clear. The resume code then points to the next level in its
        // finished form. Arena games go to the main menu and check the rank when allowed.
        if (phase >= resultCounts.length + 1 && nextState < 0)
        {
            if (gameMode == 0)
            {
                if (phase == resultCounts.length + 1 && saveData[1129 + saveData[2]] <= level)
                {
                    if (level == 2 && saveData[2] == 0)
                    {
                        textLines = wrapText(getString(8));
                        return;
                    }
                    if (level == 11 && saveData[2] < 2)
                    {
                        textLines = wrapText(getString(9 + saveData[2]));
                        return;
                    }
                }
                nextState = 11;
                if (canContinue && level == 11)
                {
                    if (saveData[1129 + saveData[2]] <= 12)
                    {
                        saveData[1129 + saveData[2]] = 13;
                    }
                    findScoreRank(score, gameMode);
                }
                else
                {
                    completeLevel(score, level);
                }
                if (canContinue)
                {
                    level = Math.min(level + 1, 11);
                    saveData[0] = (byte) (2 + 2 * (3 * level + saveData[2]));
                    saveRecords();
                    return;
                }
            }
            else
            {
                nextState = 100;
                if (canContinue)
                {
                    findScoreRank(score, gameMode);
                }
            }
        }
    }

    private static final void openWorldMap()
    {
        // Cutscene shown after a game. One of four scenes is chosen at random, and FIRE or the end
        // of the scene opens the results.
        sprites = new Actor[20];
        cameraX = 0;
        cameraY = 0;
        bufferTop = 0;
        bufferOffset = 0;
        phase = randomInt(4);
        setSoftKeys(null, continueCommand);
    }

    private static final void drawWorldMap(Graphics graphics)
    {
        drawBackgroundTiles(graphics, 0, 0, screenWidth, screenHeight, 0);
        for (int i = 0; i < sprites.length; i++)
        {
            if (sprites[i] != null)
            {
                sprites[i].draw(graphics);
            }
        }
    }

    private static final void updateWorldMap()
    {
        boolean finished = false;
        // keyAction is cleared while the scene's actors update and restored afterwards for the
        // FIRE check. The actors are steered through Actor.pendingKey instead.
        int savedKey = keyAction;
        keyAction = 0;
        // Scene 0: two actors walk right. Once the second has left the screen, the first is
        // respawned as type 3 and walks back left, and the scene ends when it is past the left
        // edge.
        if (phase == 0)
        {
            if (sprites[0] == null)
            {
                sprites[0] = new Actor();
                sprites[0].spawnAt(0, 0, 1);
                sprites[0].posX = -sprites[0].width - 5;
                sprites[0].posY = screenHeight / 2 + sprites[0].height + 5;
                sprites[0].direction = 6;
                sprites[1] = new Actor();
                sprites[1].spawnAt(0, 0, 6);
                sprites[1].posX = sprites[0].posX - screenWidth / 3;
                sprites[1].posY = screenHeight / 2 + sprites[1].height + 5;
                sprites[1].direction = 6;
            }
            // `Actor.pendingKey` is set right before the `update` calls that should see it.
            if (sprites[0].direction == 6)
            {
                Actor.pendingKey = 5;
            }
            else
            {
                Actor.pendingKey = 2;
            }
            for (int i = 0; i < sprites.length; i++)
            {
                if (sprites[i] != null)
                {
                    sprites[i].update();
                }
            }
            if (sprites[1].posX > screenWidth + 5 && sprites[0].direction == 6)
            {
                sprites[0].spawnAt(sprites[0].posX, sprites[0].posY, 3);
                sprites[0].direction = 4;
            }
            finished = sprites[0].direction == 4 && sprites[0].posX + sprites[0].width < 0;
        }
        else if (phase == 1 || phase == 2)
        {
            // Scenes 1 and 2 split sprites at the middle slot. The character sits there, falling
            // type-5 actors fill the slots below it, and actors it spawns take free slots from the
            // top. Scene 2 places a row of fallers at once; scene 1 adds one every 4 ticks until
            // tick 100.
            int hero = sprites.length / 2;
            if (sprites[hero] == null)
            {
                sprites[hero] = new Actor();
                sprites[hero].spawnAt(0, 0, 1);
                sprites[hero].posX = (screenWidth - sprites[hero].width) / 2;
                sprites[hero].posY = screenHeight - 5;
                sprites[hero].direction = 2;
                sprites[hero].hitFlag = 1;
                if (phase == 2)
                {
                    int first;
                    for (int i = first = Math.max(0, hero - screenWidth / sprites[hero].width); i < hero; i++)
                    {
                        sprites[i] = new Actor();
                        sprites[i].spawnAt((i - first) * screenWidth / (hero - first), -5, 5);
                        sprites[i].direction = 8;
                    }
                }
            }
            if (phase == 1 && tick % 4 == 0 && tick < 100)
            {
                int slot;
                for (slot = hero - 1; slot >= 0 && sprites[slot] != null; slot--)
                {
                }
                if (slot >= 0)
                {
                    sprites[slot] = new Actor();
                    sprites[slot].spawnAt(0, 0, 5);
                    sprites[slot].posX = randomInt(screenWidth - sprites[slot].width);
                    sprites[slot].posY = -5;
                    sprites[slot].direction = 8;
                }
            }
            sprites[hero].attackPhase = 0;
            // The character turns toward the nearest faller, slot hero - 1, choosing direction 6,
            // 4 or 2 by whether that faller is further off sideways than above. It fires when the
            // faller passes mid-screen and slot hero + 1 is empty, ending the faller by setting
            // its health to 0.
            if (sprites[hero - 1] != null)
            {
                if (sprites[hero - 1].posX - sprites[hero].posX > sprites[hero].posY - sprites[hero - 1].posY)
                {
                    sprites[hero].direction = 6;
                }
                else if (sprites[hero - 1].posX - sprites[hero].posX < -(sprites[hero].posY - sprites[hero - 1].posY))
                {
                    sprites[hero].direction = 4;
                }
                else
                {
                    sprites[hero].direction = 2;
                }
                if (sprites[hero + 1] == null && sprites[hero - 1].posY > screenHeight / 2 && tick % 2 == 0)
                {
                    sprites[hero].attackPhase = 1;
                    sprites[hero - 1].health = 0;
                    requestSound(0);
                    sprites[hero - 1].damageSource = phase == 1 ? 2 : 0;
                }
            }
            else if (phase == 2 || tick > 100)
            {
                // With no fallers left, the character walks up (pendingKey 1), and the scene ends
                // near the top.
                Actor.pendingKey = 1;
                sprites[hero].update();
            }
            for (int i = hero + 1; i < sprites.length; i++)
            {
                if (sprites[i] != null)
                {
                    sprites[i].advance();
                }
            }
            Actor.pendingKey = 6;
            for (int i = 0; i < hero; i++)
            {
                if (sprites[i] != null)
                {
                    sprites[i].update();
                }
            }
            // Dead fallers are removed and survivors move up toward the character's slot, so slot
            // hero - 1 always holds the nearest one. Example: slots 7 to 9 with slot 9 dead leave
            // the former 8 in 9 and the former 7 in 8.
            int removed = 0;
            for (int i = hero; i >= 0; i--)
            {
                if (sprites[i] != null)
                {
                    if (sprites[i].dead)
                    {
                        sprites[i] = null;
                        removed++;
                    }
                    else if (removed > 0)
                    {
                        sprites[i + removed] = sprites[i];
                        sprites[i] = null;
                    }
                }
            }
            int shift = 0;
            for (int i = sprites.length - 1; i > hero; i--)
            {
                if (sprites[i] != null)
                {
                    if (sprites[i].dead)
                    {
                        shift++;
                    }
                    else if (shift > 0)
                    {
                        sprites[i + shift] = sprites[i];
                        sprites[i] = null;
                    }
                }
            }
            finished = sprites[hero].posY < 5;
        }
        // Scene 3: the character walks up while two actors approach from both sides. When they
        // meet, both get health 0.
        if (phase == 3)
        {
            if (sprites[0] == null)
            {
                sprites[0] = new Actor();
                sprites[0].spawnAt(0, 0, 1);
                sprites[0].posX = (screenWidth - sprites[0].width) / 2;
                sprites[0].posY = screenHeight / 2 + sprites[0].height;
                sprites[0].direction = 2;
                sprites[1] = new Actor();
                sprites[1].spawnAt(0, 0, 6);
                sprites[1].posX = sprites[1].posX - sprites[1].width - 5;
                sprites[1].posY = screenHeight / 2 + sprites[1].height;
                sprites[1].direction = 6;
                sprites[2] = new Actor();
                sprites[2].spawnAt(screenWidth + 5, 0, 6);
                sprites[2].posY = screenHeight / 2 + sprites[2].height;
                sprites[2].direction = 4;
            }
            if (sprites[0].posX < sprites[1].posX + 30)
            {
                Actor.pendingKey = 1;
                sprites[0].update();
            }
            if (!sprites[1].dead)
            {
                if (sprites[2].posX - sprites[1].posX < sprites[1].width)
                {
                    sprites[1].health = 0;
                    sprites[2].health = 0;
                }
                Actor.pendingKey = 5;
                sprites[1].update();
            }
            if (!sprites[2].dead)
            {
                Actor.pendingKey = 2;
                sprites[2].update();
            }
            for (int i = 3; i < sprites.length; i++)
            {
                if (sprites[i] != null)
                {
                    sprites[i].advance();
                }
            }
            finished = sprites[0].posY < 0;
        }
        keyAction = savedKey;
        if (keyAction == 8 || finished)
        {
            nextState = 12;
        }
    }

    private static final void openCredits()
    {
        loadStrings(4);
        textLines = wrapText(getString(0));
        lineScroll = 0;
        actionTick = 0;
        setSoftKeys(null, nextCommand);
    }

    private static final void drawCredits(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Credits scroll upward by lineScroll pixels, starting below the screen. The first line
        // index skips lines already hidden behind the logo band. Lines in the last 20 pixels are
        // dimmed in proportion, so 10 pixels from the bottom gives grey 127.
        int line = Math.max(0, (Math.max((screenHeight - getSpriteHeight(2) - getSpriteHeight(1)) / 2, 0)
                + getSpriteHeight(1) + 2 - (screenHeight - lineScroll)) / (fontHeight + 1));
        for (int y = screenHeight + line * (fontHeight + 1) - lineScroll; y < screenHeight && line < textLines.length; y += fontHeight + 1, line++)
        {
            if (y < screenHeight - 20)
            {
                graphics.setColor(0xffffff);
            }
            else
            {
                // fade out near the bottom edge
                graphics.setColor(255 * (screenHeight - y) / 20, 255 * (screenHeight - y) / 20, 255
                        * (screenHeight - y) / 20);
            }
            graphics.drawString(textLines[line], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
        // The logo band is repainted after the text, so scrolled lines vanish behind it.
        int logoY = Math.max((screenHeight - getSpriteHeight(2) - getSpriteHeight(1)) / 2, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, logoY + getSpriteHeight(1) + 1);
        graphics.setColor(0xff0000);
        graphics.fillRect(0, logoY + getSpriteHeight(1) + 1, screenWidth, 1);
        drawSprite(graphics, 1, screenWidth / 2, logoY, Graphics.HCENTER | Graphics.TOP);
    }

    private static final void updateCredits()
    {
        // Text scrolls 2 pixels per tick; holding up gives a net 2 back and holding down 4
        // forward. The page ends on FIRE or once the last line has passed the logo band.
        lineScroll += 2;
        if (nextState < 0)
        {
            if (lastKey == 1)
            {
                lineScroll -= 4;
                if (lineScroll < 0)
                {
                    lineScroll = 0;
                }
            }
            if (lastKey == 6)
            {
                lineScroll += 2;
            }
            int logoY = Math.max((screenHeight - getSpriteHeight(2) - getSpriteHeight(1)) / 2, 0);
            if (keyAction == 8 || screenHeight + textLines.length * (fontHeight + 1) - lineScroll < logoY
                    + getSpriteHeight(1) + 2)
            {
                nextState = 100;
            }
        }
    }

    public static final void addSprite(Actor actor, int layer)
    {
        // Outside play states, the actor takes the highest free slot of sprites and is dropped
        // when none is free. In play, items of types 10 to 12 are limited to two of each type per
        // layer. Layers 0, 5 and 6 append. The others stay sorted by posY ascending, ties by posX
        // descending, which is their draw order. A full list grows by ten. A decal added to layer
        // 0 inside the kept band is painted into the back buffer at once.
        if (state != 20 && state != 21)
        {
            int slot;
            for (slot = sprites.length - 1; slot >= 0 && sprites[slot] != null; slot--)
            {
            }
            if (slot >= 0)
            {
                sprites[slot] = actor;
            }
            return;
        }
        Actor[] list = layers[layer];
        if (actor.role == 1 && actor.type >= 10 && actor.type <= 12)
        {
            int same = 0;
            for (int i = 0; same < 2 && i < list.length && list[i] != null; i++)
            {
                if (list[i].type == actor.type)
                {
                    same++;
                }
            }
            if (same >= 2)
            {
                return;
            }
        }
        // keep the layer sorted by depth
        int pos;
        // Example: posY values of 10, 20 and 30 with a new actor at 25 give position 2.
        for (pos = 0; pos < list.length && list[pos] != null
                && (layer == 0 || layer == 6 || layer == 5 || list[pos].posY < actor.posY || list[pos].posY == actor.posY
                        && list[pos].posX > actor.posX); pos++)
        {
        }
        int end;
        for (end = pos; end < list.length && list[end] != null; end++)
        {
        }
        if (end >= list.length)
        {
            Actor[] oldList = list;
            list = new Actor[end + 10];
            for (int i = list.length - 1; i >= oldList.length; i--)
            {
                list[i] = null;
            }
            for (int i = oldList.length - 1; i >= 0; i--)
            {
                list[i] = oldList[i];
            }
            layers[layer] = list;
        }
        for (; end > pos; end--)
        {
            list[end] = list[end - 1];
        }
        list[pos] = actor;
        if (layer == 0 && backBuffer != null && actor.posY >= bufferTop)
        {
            drawBufferRegion(actor.posX, actor.posY - getSpriteHeight(141 + actor.type), actor.posX
                    + getSpriteWidth(141 + actor.type), actor.posY);
        }
    }

    public static final void updateBackBuffer()
    {
        // Scrolls the ring buffer upward as the camera rises. The new top puts the band's end at
        // the view bottom plus 3, without shake, capped at the map bottom, and the band never
        // moves down. One call scrolls at most down to image row 0: a bufferOffset of 0 is first
        // reset to the full height, and a larger move is trimmed. Example: height 150, offset 20
        // and a wanted move of 30 give a move of 20 now and the rest on the next call.
        if (backBuffer != null && cameraY < bufferTop)
        {
            int oldTop = bufferTop;
            int newTop;
            if ((newTop = Math.min(cameraY - shakeY + hudTop + 3, mapHeight) - backBuffer.getHeight()) >= oldTop)
            {
                return;
            }
            if (bufferOffset == 0)
            {
                bufferOffset = backBuffer.getHeight();
            }
            if (bufferOffset < oldTop - newTop)
            {
                newTop = oldTop - bufferOffset;
            }
            bufferOffset -= oldTop - newTop;
            backGraphics.setClip(0, bufferOffset, mapWidth, oldTop - newTop);
            bufferTop = newTop;
            int bottom = newTop + backBuffer.getHeight();
            // drop actors that scrolled out below the buffer
            for (int layer = layers.length - 1; layer >= 0; layer--)
            {
                // Actors whose top lies below the new band are removed from every layer, and each
                // list is compacted.
                Actor[] list = layers[layer];
                int removed = 0;
                for (int i = 0; i < list.length && list[i] != null; i++)
                {
                    // An actor is dropped once its top lies below the buffer. The top is measured
                    // from posY - offsetY, minus 50 px for role 0 and minus the sprite height
                    // for role 1.
                    if (list[i].role == 0 && bottom < list[i].posY - list[i].offsetY - 50 || list[i].role == 1
                            && bottom < list[i].posY - list[i].offsetY - getSpriteHeight(141 + list[i].type))
                    {
                        removed++;
                        list[i] = null;
                    }
                    else if (removed > 0)
                    {
                        list[i - removed] = list[i];
                        list[i] = null;
                    }
                }
            }
            // Level actors are read from the stream while bufferTop is at or above their spawn y.
            // Each record is followed by a byte giving the gap to the next. Role 0 actors join
            // layer 4. Objects go to layer 0, 3 or 1 as explained below, and type 31 also adds a
            // decal of object 33. Any read error stops spawning by setting nextSpawnY to -10.
            if (gameMode == 0 && levelStream != null)
            {
                try
                {
                    while (bufferTop <= nextSpawnY)
                    {
                        Actor actor = new Actor();
                        actor.readFrom(levelStream);
                        if (actor.role == 1)
                        {
                            int layer;
                            // Objects without levelData are flat decals on layer 0, which go into
                            // the buffer. The listed item-like types go on layer 1 and other
                            // objects on layer 3. Non-objects (role 0) go on layer 4 with the
                            // player.
                            if (Actor.levelData[actor.type] == null)
                            {
                                layer = 0;
                            }
                            else if (actor.type != 12 && actor.type != 10 && actor.type != 32 && actor.type != 11
                                    && actor.type != 15 && actor.type != 29 && actor.type != 30)
                            {
                                layer = 3;
                            }
                            else
                            {
                                layer = 1;
                            }
                            addSprite(actor, layer);
                            if (actor.type == 31)
                            {
                                Actor extra = new Actor();
                                extra.spawnTile(actor.posX, actor.posY, 33);
                                addSprite(extra, 0);
                            }
                        }
                        else
                        {
                            if (level == 4 && actor.type == 6)
                            {
                                unlockAchievement(28);
                            }
                            addSprite(actor, 4);
                        }
                        nextSpawnY -= levelStream.readByte();
                    }
                }
                catch (Exception e)
                {
                    nextSpawnY = -10;
                }
            }
            // The newly exposed rows are painted last, after the spawned decals exist, and then
            // the clip is reset.
            drawBufferRegion(0, newTop, mapWidth, oldTop);
            backGraphics.setClip(0, 0, mapWidth, backBuffer.getHeight());
        }
    }

    private static final void drawGameWorld(Graphics g)
    {
        if (Actor.debugDraw)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, hudTop);
        }
        else if (backBuffer != null)
        {
            // The ring buffer is drawn twice, the second copy one buffer height lower. Image row
            // bufferOffset lands on map row bufferTop. The rows above bufferOffset hold the lower
            // part of the band and appear through the second copy.
            g.drawImage(backBuffer, -cameraX, bufferTop - cameraY - bufferOffset, Graphics.LEFT | Graphics.TOP);
            g.drawImage(backBuffer, -cameraX, bufferTop - cameraY - bufferOffset + backBuffer.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
        }
        // Areas beyond the map sides are blacked out.
        if (cameraX < 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, -cameraX, hudTop);
        }
        if (cameraX + screenWidth > mapWidth)
        {
            g.setColor(0);
            g.fillRect(mapWidth - cameraX, 0, screenWidth - (mapWidth - cameraX), hudTop);
        }

        // merge layers 1..4 by depth
        int[] next = new int[6];
        // Layers 1 to 4 are each sorted by posY, so they are merged like sorted lists: each round
        // draws the front actor with the smallest posY. A tie goes to the higher layer, because
        // layers are scanned from 4 down with a strict comparison.
        boolean drawing = true;
        while (drawing)
        {
            int best = -1;
            int bestY = mapHeight + 100;
            for (int layer = 4; layer > 0; layer--)
            {
                if (next[layer] < layers[layer].length && layers[layer][next[layer]] != null
                        && layers[layer][next[layer]].posY < bestY)
                {
                    best = layer;
                    bestY = layers[layer][next[layer]].posY;
                }
            }
            if (best < 0)
            {
                drawing = false;
            }
            else
            {
                layers[best][next[best]].draw(g);
                next[best]++;
            }
        }

        if (Actor.aimMode || markerTimer >= tick)
        {
            drawSprite(g, 93, player.targetX - cameraX, player.targetY - cameraY, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Layers 5 and 6 are drawn in stored order on top of everything else. These loops stop at
        // the first null or the array end.
        if (layers[5] != null)
        {
            for (int i = 0; i < layers[5].length && layers[5][i] != null; i++)
            {
                layers[5][i].draw(g);
            }
        }
        if (layers[6] != null)
        {
            for (int i = 0; i < layers[6].length && layers[6][i] != null; i++)
            {
                layers[6][i].draw(g);
            }
        }
        drawHud(g);

        int fade;
        // Closing curtain: black bars close in over the first ten ticks toward a band around the
        // player, from 30 pixels above its top to 10 below its feet. After ten ticks a framed
        // message appears in the larger dark area. It is string 12 when the player's health is
        // gone in level mode and string 13 otherwise.
        if (gameOverTimer >= 0 && (fade = gameOverTimer) > 0)
        {
            int topEdge = player.posY - player.height - 20 - 10 - cameraY;
            int bottomEdge = player.posY + 10 - cameraY;
            if (fade < 10)
            {
                topEdge = topEdge * fade / 10;
                bottomEdge = (bottomEdge * fade + (10 - fade) * screenHeight) / 10;
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, topEdge);
            g.fillRect(0, bottomEdge, screenWidth, screenHeight - bottomEdge);
            if (fade > 10)
            {
                g.setColor(0xff0000);
                String[] lines = wrapText(getString(player.health <= 0 && gameMode == 0 ? 12 : 13));
                int boxWidth = 0;
                for (int i = 0; i < lines.length; i++)
                {
                    boxWidth = Math.max(boxWidth, font.stringWidth(lines[i]));
                }
                boxWidth += 8;
                int boxHeight = lines.length * (fontHeight + 1) + 8;
                int boxY;
                if (topEdge > screenHeight - bottomEdge)
                {
                    boxY = Math.max(0, (topEdge - boxHeight) / 2);
                }
                else
                {
                    boxY = Math.min(screenHeight - boxHeight - 1, bottomEdge + (screenHeight - bottomEdge - boxHeight) / 2);
                }
                g.drawRect((screenWidth - boxWidth) / 2 + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
                g.fillRect((screenWidth - boxWidth) / 2 + 2, boxY, boxWidth - 4, 1);
                g.fillRect((screenWidth - boxWidth) / 2 + 2, boxY + boxHeight - 1, boxWidth - 4, 1);
                g.fillRect((screenWidth - boxWidth) / 2, boxY + 2, 1, boxHeight - 4);
                g.fillRect((screenWidth - boxWidth) / 2 + boxWidth - 1, boxY + 2, 1, boxHeight - 4);
                for (int i = 0; i < lines.length; i++)
                {
                    g.drawString(lines[i], (screenWidth - font.stringWidth(lines[i])) / 2, boxY + 3 + (fontHeight + 1) * i,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Messages stay red for their first 20 ticks, then take the palette colour.
        if (message != null && gameOverTimer < 0)
        {
            if (messageTimer <= 20)
            {
                g.setColor(0xff0000);
            }
            else
            {
                g.setColor(palette[paletteIndex]);
            }
            String[] lines = wrapText(message);
            for (int i = 0; i < lines.length; i++)
            {
                g.drawString(lines[i], 1, 1 + (i + 1) * (fontHeight + 1), Graphics.LEFT | Graphics.TOP);
            }
        }
        if (gameOverTimer >= 0)
        {
            return;
        }
        // The combo banner swaps its black and red colours every 10 ticks.
        if (Actor.comboTimer > 0)
        {
            int width = font.stringWidth(getString(14)) + 6;
            if (tick / 10 % 2 == 0)
            {
                g.setColor(0);
            }
            else
            {
                g.setColor(0xff0000);
            }
            g.fillRect((screenWidth - width) / 2, 2, width, fontHeight + 2);
            if (tick / 10 % 2 == 0)
            {
                g.setColor(0xff0000);
            }
            else
            {
                g.setColor(0);
            }
            g.drawRect((screenWidth - width) / 2 - 1, 1, width + 1, fontHeight + 3);
            g.drawString(getString(14), screenWidth / 2, 4, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Hud */
    private static final void drawHud(Graphics g)
    {
        // The health bar width scales with maximum health out of 45, so a maximum of 45 fills
        // barWidth and 30 fills two thirds. The fill is green above half health, yellow above a
        // quarter and red below. Example: maximum 30 and health 10 fill a third in yellow, since
        // 10 is above 7 but not above 15.
        int iconWidth = 0;
        for (int i = 0; i < 4; i++)
        {
            iconWidth = Math.max(iconWidth, getSpriteWidth(88 + i));
        }
        int height = hudImage.getHeight();
        int digitsWidth = font.stringWidth("99");
        int barWidth = screenWidth - getSpriteWidth(92) - digitsWidth - iconWidth - 12 - 1;
        Graphics hud = hudGraphics;
        hud.setFont(font);
        if (energyDirty || statsDirty)
        {
            hudDirty = true;
        }
        if (hudDirty)
        {
            hud.setColor(0);
            hud.fillRect(0, 0, screenWidth, height);
        }
        if (hudDirty || energyDirty)
        {
            int fullWidth = Actor.maxHealth[player.type] * barWidth / 45;
            hud.setColor(0x555555);
            hud.fillRect(3, (height - 6) / 2, fullWidth + 1, 7);
            hud.setColor(0);
            hud.fillRect(3, (height - 6) / 2, 1, 1);
            hud.fillRect(3, (height - 6) / 2 + 6, 1, 1);
            hud.setColor(0);
            if (player.health > Actor.maxHealth[player.type] / 2)
            {
                hud.setColor(0x00ff00);
            }
            else if (player.health > Actor.maxHealth[player.type] / 4)
            {
                hud.setColor(0xffff00);
            }
            else
            {
                hud.setColor(0xff0000);
            }
            hud.fillRect(3, (height - 6) / 2, fullWidth * player.health / Actor.maxHealth[player.type], 6);
        }
        if (hudDirty || statsDirty)
        {
            // When only the stats changed, their three areas are cleared instead of the whole HUD.
            // The ammo icon and count show only for weapons 1 and 2.
            if (!hudDirty)
            {
                hud.setColor(0);
                hud.fillRect(barWidth + 6, (height - getSpriteHeight(92)) / 2, getSpriteWidth(92), getSpriteHeight(92));
                hud.fillRect(barWidth + getSpriteWidth(92) + 6 + 1, 0, digitsWidth, height);
                hud.fillRect(screenWidth - 3 - iconWidth, 0, iconWidth, height);
            }
            if (player.weaponLevel == 1 || player.weaponLevel == 2)
            {
                drawSprite(hud, 92, barWidth + 6, (height - getSpriteHeight(92)) / 2, Graphics.LEFT | Graphics.TOP);
                hud.setColor(0xffffff);
                hud.drawString(Integer.toString(player.ammo[player.weaponLevel]), barWidth + getSpriteWidth(92) + 6 + 1,
                        (height - fontHeight) / 2, Graphics.LEFT | Graphics.TOP);
            }
            drawSprite(hud, 88 + player.weaponLevel, screenWidth - 3 - (iconWidth - getSpriteWidth(88 + player.weaponLevel)) / 2,
                    (height - getSpriteHeight(88 + player.weaponLevel)) / 2, Graphics.RIGHT | Graphics.TOP);
        }
        // The cached HUD image is copied on every frame, and all dirty flags are reset.
        g.drawImage(hudImage, 0, hudTop, Graphics.LEFT | Graphics.TOP);
        hudDirty = false;
        energyDirty = false;
        statsDirty = false;
    }

    private static final void drawPopup(Graphics g)
    {
        if (popupLines == null)
        {
            return;
        }
        // The popup box is centred vertically and spans the full width.
        int boxHeight = popupLines.length * (fontHeight + 1) + 3;
        int boxY = (screenHeight - boxHeight) / 2;
        g.setColor(0x5e0000);
        g.fillRect(0, boxY + 1, screenWidth, boxHeight - 2);
        g.setColor(0xffff00);
        g.fillRect(0, boxY + 1, screenWidth, 1);
        g.fillRect(0, boxY + boxHeight - 1, screenWidth, 1);
        for (int i = 0; i < popupLines.length; i++)
        {
            g.drawString(popupLines[i], screenWidth / 2, boxY + 2 + i * (fontHeight + 1), Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * EXIT / Retry表示画面の描画
     */
    private static final void drawMenuOverlay(Graphics g)
    {
        // Draws the root menu of currentMenu and, when a submenu is open, that submenu on top of
        // it. In the root, the highlighted row is the one whose index equals the open submenu's
        // index, which matches pauseMenu, where root item k opens submenu k.
        if (menuIndex >= 0 && nextState < 0)
        {
            // draws the root menu first, then the open submenu on top
            int menu = 0;
            while (menu >= 0)
            {
                int boxWidth = 0;
                for (int i = currentMenu[menu].length - 1; i >= 0; i--)
                {
                    boxWidth = Math.max(boxWidth, font.stringWidth(getString(currentMenu[menu][i][0])));
                }
                boxWidth += 6;
                // Rows here are fontHeight tall with no gap.
                int boxHeight = currentMenu[menu].length * fontHeight + 3;
                int boxX = (screenWidth - boxWidth) / 2;
                int y = (screenHeight - boxHeight) / 2;
                g.setColor(0x5e0000);
                g.fillRect(boxX + 1, y + 1, boxWidth - 1, boxHeight - 1);
                g.setColor(0xffff00);
                g.drawRect(boxX, y, boxWidth, boxHeight);
                y += 2;
                for (int i = 0; i < currentMenu[menu].length; i++)
                {
                    if (menu == menuIndex && i == selectedItem || menu != menuIndex && i == menuIndex)
                    {
                        g.setColor(0xca0000);
                        g.fillRect(boxX + 2, y, boxWidth - 3, fontHeight);
                        g.setColor(0xffffff);
                    }
                    else
                    {
                        g.setColor(0x888888);
                    }
                    g.drawString(getString(currentMenu[menu][i][0]), screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    y += fontHeight;
                }
                if (menu != menuIndex)
                {
                    menu = menuIndex;
                    continue;
                }
                menu = -1;
            }
        }
    }

    public static final void initGameMode()
    {
        // Shows the loading screen until startGame runs a few ticks later. Actor types from 5 up
        // get maximum health from the difficulty's row of eight values, so Actor.maxHealth must
        // have at most 13 entries. Entry 5 of Actor.damageByType grows with difficulty: 12, 15,
        // 20. A random tip comes from set 14 before set 5, the in-game texts, is loaded.
        gameReady = false;
        stopSound();
        menuIndex = -1;
        int[][] healthTable =
        {
            {2, 1, 9, 0, 49, 9, 0, 24}, {3, 2, 12, 0, 74, 12, 0, 49}, {4, 3, 16, 0, 99, 16, 0, 74}
        };
        for (int i = 5; i < Actor.maxHealth.length; i++)
        {
            Actor.maxHealth[i] = healthTable[saveData[2]][i - 5];
        }
        if (saveData[2] == 0)
        {
            Actor.damageByType[5] = 12;
        }
        else if (saveData[2] == 1)
        {
            Actor.damageByType[5] = 15;
        }
        else
        {
            Actor.damageByType[5] = 20;
        }
        loadStrings(14);
        tipLines = wrapText(getString(randomInt(strings.length)));
        loadStrings(5);
        setSoftKeys(null, null);
    }

    private static final void startGame()
    {
        // A level game stores the odd resume code, so an interrupted level can be restarted. An
        // arena game clears the code and fixes the health of types 1 to 4 at 45. Actor data is
        // loaded before setupLevel, because level and arena setup create actors. gameReady is set
        // last, so input and drawing wait for a complete setup.
        if (state == 21)
        {
            saveData[0] = (byte) (1 + (3 * level + saveData[2]) * 2);
        }
        else
        {
            saveData[0] = 0;
            Actor.maxHealth[2] = 45;
            Actor.maxHealth[1] = 45;
            Actor.maxHealth[4] = 45;
            Actor.maxHealth[3] = 45;
        }
        saveRecords();
        achieved = new boolean[11];
        markerTimer = 0;
        Actor.aimMode = false;
        bufferOffset = 0;
        difficulty = saveData[2] + 1;
        if (state == 21)
        {
            gameMode = 0;
        }
        else
        {
            gameMode = 1;
        }
        hudDirty = true;
        cameraY = screenHeight;
        initActors();
        Actor.loadLevelData();
        Actor.loadMoveTable();
        coins = 0;
        for (int i = resultCounts.length - 1; i >= 0; i--)
        {
            resultCounts[i] = 0;
        }
        setupLevel();
        elapsedTicks = 0;
        shakeTimer = 0;
        shakeX = 0;
        shakeY = 0;
        score = 0;
        messageTimer = -1;
        message = null;
        canContinue = false;
        scoreFlashTimer = 0;
        gameOverTimer = -1;
        messageTimer = -1;
        Actor.comboCount = 0;
        Actor.pendingKey = 0;
        Actor.lastHitTime = 0;
        Actor.comboTimer = 0;
        Actor.sparkCount = 0;
        frozen = false;
        for (int i = 0; i < achieved.length; i++)
        {
            achieved[i] = false;
        }
        gameReady = true;
        setSoftKeys(menuCommand, actionCommand);
    }

    private static final void initActors()
    {
        Actor.loadFrameTableAll();
        Actor.loadFrameTable();
    }

    public static final void setupArena()
    {
        // The arena is one screen: the map is as wide as the screen and as high as the play area.
        // Obstacles get about one try per 900 square pixels, so 176 by 160 gives 31 tries. A try
        // is rejected when it comes within 20 pixels across or 18 down of an obstacle already on
        // layer 3. bufferTop starts below the map, so the first updateBackBuffer paints the whole
        // arena with the obstacles' shadows. The player is tried at random positions until moveTo
        // accepts one.
        paletteIndex = 1;
        waveCount = 0;
        remainingSpawns = 5;
        spawnCooldown = 0;
        mapWidth = screenWidth;
        mapHeight = hudTop;
        bufferTop = mapHeight + 3;
        cameraY = 0;
        if (randomInt(2) == 0)
        {
            Actor obstacle = new Actor();
            obstacle.spawnTile(0, 0, 0);
            obstacle.posX = 20 + randomInt(mapWidth - 40 - obstacle.width);
            obstacle.posY = 18 + randomInt(mapHeight - 36 - obstacle.height) + obstacle.height;
            addSprite(obstacle, 3);
        }
        for (int count = mapWidth * mapHeight / 900; count > 0; count--)
        {
            Actor obstacle = new Actor();
            obstacle.spawnTile(0, 0, randomInt(2) == 0 ? 2 : 4);
            obstacle.posX = 20 + randomInt(mapWidth - 40 - obstacle.width);
            obstacle.posY = 33 + obstacle.height + randomInt(mapHeight - 15 - 36 - obstacle.height);
            boolean free = true;
            for (int i = 0; free && i < layers[3].length && layers[3][i] != null; i++)
            {
                Actor other;
                if ((other = layers[3][i]).posX - 20 < obstacle.posX + obstacle.width
                        && obstacle.posX - 20 < other.posX + other.width && other.posY - other.height - 18 < obstacle.posY
                        && obstacle.posY - obstacle.height - 18 < other.posY)
                {
                    free = false;
                }
            }
            if (free)
            {
                addSprite(obstacle, 3);
            }
        }
        updateBackBuffer();
        Actor hero = new Actor();
        hero.spawnAt(0, 0, 1);
        hero.posX = 20 + randomInt(mapWidth - 40 - hero.width);
        hero.posY = 20 + hero.height + randomInt(mapHeight - 40 - hero.height);
        while (!hero.moveTo(hero.posX, hero.posY, hero.width, hero.height, false))
        {
            hero.posX = 20 + randomInt(mapWidth - 40 - hero.width);
            hero.posY = 20 + hero.height + randomInt(mapHeight - 40 - hero.height);
        }
        player = hero;
        addSprite(hero, 4);
    }

    public static final void setupLevel()
    {
        // The back buffer is at least 176 wide and hudTop + 10 high. It and the HUD image are
        // created once and reused by later games. Fresh layers of ten slots are shared with Actor
        // before the arena or level fills them.
        int bufferWidth = Math.max(176, screenWidth);
        if (backBuffer == null)
        {
            backBuffer = Image.createImage(bufferWidth, hudTop + 10);
            backGraphics = backBuffer.getGraphics();
        }
        if (hudImage == null)
        {
            hudImage = Image.createImage(screenWidth, screenHeight - hudTop);
            hudGraphics = hudImage.getGraphics();
        }
        cameraY = 0;
        layers = new Actor[7][];
        for (int i = layers.length - 1; i >= 0; i--)
        {
            layers[i] = new Actor[10];
        }
        Actor.actorLists = layers;
        if (gameMode == 1)
        {
            setupArena();
        }
        else
        {
            loadLevel();
        }
        Actor.player = player;
    }

    /** 部分画面だけの切り取り */
    public static final void drawBufferRegion(int left, int top, int right, int bottom)
    {
        // Repaints a map rectangle into the ring buffer. The area is clipped to the map and the
        // kept band, and a piece that crosses the wrap line is split into two calls. Background
        // tiles, layer 0 decals and layer 3 shadows that overlap are drawn; base is the map y of
        // image row 0 for the piece. Example: bufferTop 100, bufferOffset 30 and height 150 put
        // the wrap at map y 220. Region 200 to 240 is drawn as 220 to 240 into rows 0 to 20, then
        // as 200 to 220 into rows 130 to 150.
        if (left < 0)
        {
            left = 0;
        }
        if (right > mapWidth)
        {
            right = mapWidth;
        }
        int from;
        if ((from = Math.max(top, bufferTop)) < 0)
        {
            from = 0;
        }
        int to = Math.min(Math.min(bottom, bufferTop + backBuffer.getHeight()), mapHeight);
        if (from >= to)
        {
            return;
        }
        // the buffer wraps around; split the region at the wrap line
        if (from - bufferTop + bufferOffset < backBuffer.getHeight() && to - bufferTop + bufferOffset > backBuffer.getHeight())
        {
            drawBufferRegion(left, backBuffer.getHeight() + bufferTop - bufferOffset, right, to);
            to = backBuffer.getHeight() + bufferTop - bufferOffset;
        }
        int base = bufferTop - bufferOffset;
        if (from - base >= backBuffer.getHeight())
        {
            base += backBuffer.getHeight();
        }
        Graphics buffer = backGraphics;
        buffer.setClip(left, from - base, right - left, to - from);
        drawBackgroundTiles(buffer, left, from, right - left, to - from, base);
        for (int i = 0; i < layers[0].length && layers[0][i] != null; i++)
        {
            Actor item = layers[0][i];
            if (item.posX < right && item.posX + getSpriteWidth(141 + item.type) >= left && item.posY >= from
                    && item.posY - getSpriteHeight(141 + item.type) < to)
            {
                drawSprite(buffer, 141 + item.type, item.posX, item.posY - base, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        for (int i = 0; i < layers[3].length && layers[3][i] != null; i++)
        {
            Actor item = layers[3][i];
            // levelData rows longer than 4 entries describe a shadow: sprite 176 + [4], drawn at
            // offset [5], [6] from the object's position.
            if (!item.dead && Actor.levelData[item.type].length > 4)
            {
                int shadow = Actor.levelData[item.type][4];
                int shadowX = item.posX + Actor.levelData[item.type][5];
                int shadowY = item.posY + Actor.levelData[item.type][6];
                if (shadowX < right && shadowX + getSpriteWidth(176 + shadow) >= left && shadowY >= from
                        && shadowY - getSpriteHeight(176 + shadow) < to)
                {
                    drawSprite(buffer, 176 + shadow, shadowX, shadowY - base, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
        }
        buffer.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    }

    public static final void drawBackgroundTiles(Graphics g, int x, int y, int width, int height, int offsetY)
    {
        // In level mode on level 7, the top 160 map pixels use red with tile 197; everything else
        // uses tile 140. Tiles lie on a grid anchored at map 0, so partial repaints line up, and
        // offsetY converts map y to target y.
        if (state == 21 && gameMode == 0 && level == 7 && y < 160)
        {
            g.setColor(0xff0000);
            g.fillRect(x, y - offsetY, width, Math.min(y + height, 160) - y + offsetY);
            int edge = Math.min(y + height, 160);
            int tileWidth = getSpriteWidth(197);
            int tileHeight = getSpriteHeight(197);
            for (int col = x / tileWidth; col <= (x + width - 1) / tileWidth; col++)
            {
                for (int row = y / tileHeight; row <= (edge - 1) / tileHeight; row++)
                {
                    drawSprite(g, 197, col * tileWidth, row * tileHeight - offsetY, Graphics.LEFT | Graphics.TOP);
                }
            }
            height += y - 160;
            y = 160;
        }
        int tileWidth = getSpriteWidth(140);
        int tileHeight = getSpriteHeight(140);
        for (int col = x / tileWidth; col <= (x + width - 1) / tileWidth; col++)
        {
            for (int row = y / tileHeight; row <= (y + height - 1) / tileHeight; row++)
            {
                drawSprite(g, 140, col * tileWidth, row * tileHeight - offsetY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public static final void loadLevel()
    {
        // Level file 7 + level holds a palette byte, the width and height as shorts, and the gap
        // to the first spawn. The camera starts at the bottom, with the player centred there.
        // Maximum health is 45 when the third shop item was bought on a level other than 0, and 30
        // otherwise. Coins and the two ammo counts come from the shop bytes. A read failure leaves
        // an empty map.
        mapWidth = 0;
        mapHeight = 0;
        cameraFloor = 0;
        try
        {
            levelStream = new DataInputStream(new ByteArrayInputStream(Application.loadBytes(7 + level)));
            paletteIndex = levelStream.readByte();
            mapWidth = levelStream.readShort();
            mapHeight = levelStream.readShort();
            bufferTop = mapHeight;
            cameraY = mapHeight - hudTop;
            nextSpawnY = mapHeight - levelStream.readByte();
        }
        catch (Exception e)
        {
        }
        updateBackBuffer();
        player = new Actor();
        player.spawnAt(0, 0, 1);
        if (level != 0 && saveData[9] != 0)
        {
            Actor.maxHealth[2] = 45;
            Actor.maxHealth[1] = 45;
            Actor.maxHealth[4] = 45;
            Actor.maxHealth[3] = 45;
        }
        else
        {
            Actor.maxHealth[2] = 30;
            Actor.maxHealth[1] = 30;
            Actor.maxHealth[4] = 30;
            Actor.maxHealth[3] = 30;
        }
        player.health = Actor.maxHealth[2];
        if (level != 0)
        {
            coins = readInt24(1132 + 3 * level);
            player.ammo[1] = saveData[7];
            player.ammo[2] = saveData[8];
        }
        player.posX = (mapWidth - player.width) / 2;
        player.hitFlag = 1;
        player.posY = mapHeight;
        addSprite(player, 4);
        if (screenWidth < mapWidth)
        {
            cameraX = (mapWidth - screenWidth) / 2;
        }
    }

    /** 敵配置 */
    private static final void spawnEnemy()
    {
        // count starts at -1 so the player on layer 4 is not counted. Up to 2 + score / 2000
        // enemies may be there, so a score of 4500 allows four. One spawn in ten is type 6. The
        // enemy enters on the side away from the player's offset from the map centre, on a
        // horizontal or vertical edge chosen at random. The spawn counts only if moveTo accepts
        // the spot.
        int count = -1;
        for (int i = 0; layers[4] != null && i < layers[4].length; i++)
        {
            if (layers[4][i] != null)
            {
                count++;
            }
        }
        if (count < 2 + score / 2000)
        {
            Actor enemy = new Actor();
            enemy.spawnAt(0, 0, randomInt(10) == 0 ? 6 : 5);
            int dx = player.posX + player.width / 2 - mapWidth / 2;
            int dy = player.posY - player.height / 2 - mapHeight / 2;
            int x;
            int y;
            // appear on the side away from the player
            if (randomInt(2) == 0)
            {
                x = randomInt(mapWidth - enemy.width);
                if (dy > 0)
                {
                    y = 25 + enemy.height;
                }
                else
                {
                    y = mapHeight;
                }
            }
            else
            {
                y = 25 + enemy.height + randomInt(mapHeight - enemy.height - 25);
                if (dx > 0)
                {
                    x = 0;
                }
                else
                {
                    x = mapWidth;
                }
            }
            if (enemy.moveTo(x, y, enemy.width, enemy.height, false))
            {
                remainingSpawns--;
                addSprite(enemy, 4);
            }
        }
    }

    private static final void drawLoadingScreen(Graphics g)
    {
        // Loading screen: a random tip is centred above a line, with string 0 of set 5 below it.
        g.setColor(0x5e0000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffff00);
        String[] lines = tipLines;
        for (int i = 0; i < lines.length; i++)
        {
            g.drawString(lines[i], screenWidth / 2, (screenHeight - 2 - fontHeight - lines.length * (fontHeight + 1)) / 2
                    + i * fontHeight, Graphics.HCENTER | Graphics.TOP);
        }
        g.fillRect(0, screenHeight - 2 - fontHeight, screenWidth, 1);
        g.setColor(0xff0000);
        g.drawString(getString(0), screenWidth / 2, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /** 画面描画本体 */
    public static final void drawCurrentScreen(Graphics g)
    {
        if (!gameReady)
        {
            drawLoadingScreen(g);
            return;
        }
        drawGameWorld(g);
        drawMenuOverlay(g);
        drawPopup(g);
    }

    public static final void updateGame()
    {
        // Vibration stops on each tick unless keepVibration was set. The first ticks only show the
        // loading screen; startGame runs once tick passes 3, so that screen is painted before the
        // heavy setup.
        if (!keepVibration)
        {
            stopVibrate();
        }
        keepVibration = false;
        if (!gameReady)
        {
            if (tick > 3)
            {
                startGame();
            }
            return;
        }
        // While a menu is open, only menu keys are handled and play is frozen. A -7 press leaves
        // the switch like a completed action, so back closes the root or returns from a submenu.
        if (menuIndex >= 0)
        {
            menuInput:
            {
                switch (keyAction)
                {
                    case -7:
                        break;
                    case 1:
                        if (selectedItem > 0)
                        {
                            selectedItem--;
                            break menuInput;
                        }
                        selectedItem = currentMenu[menuIndex].length - 1;
                        break menuInput;
                    case 6:
                        if (selectedItem < currentMenu[menuIndex].length - 1)
                        {
                            selectedItem++;
                            break menuInput;
                        }
                        selectedItem = 0;
                        break menuInput;
                    case 8:
                        if (currentMenu[menuIndex][selectedItem][1] < 0)
                        {
                            menuIndex = -currentMenu[menuIndex][selectedItem][1];
                            selectedItem = 0;
                            break menuInput;
                        }
                        if (currentMenu[menuIndex][selectedItem][1] > 0)
                        {
                            switch (currentMenu[menuIndex][selectedItem][1])
                            {
                                case 1:
                                    saveData[5] = 0;
                                    saveRecords();
                                    break;
                                case 2:
                                    saveData[5] = 1;
                                    saveRecords();
                                    break;
                                case 3:
                                    saveData[6] = 0;
                                    saveRecords();
                                    break;
                                case 4:
                                    saveData[6] = 1;
                                    saveRecords();
                                    break;
                                case 5:
                                    menuIndex = 0;
                                    selectedItem = 0;
                                    nextState = 100;
                                    break;
                                case 6:
                                    nextState = state;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break menuInput;
                }
                // After an action that opened no new state, the pause menu closes from the root,
                // or returns to the root with the submenu's item selected. The retry menu stays
                // open.
                if (nextState < 0 && currentMenu == pauseMenu)
                {
                    if (menuIndex == 0)
                    {
                        menuIndex = -1;
                        setSoftKeys(menuCommand, actionCommand);
                    }
                    else
                    {
                        selectedItem = menuIndex;
                        menuIndex = 0;
                    }
                }
            }
            Actor.pendingKey = 0;
            return;
        }
        // The pause key reaches here through Actor.pendingKey and opens the pause menu.
        if (Actor.pendingKey == -7)
        {
            messageTimer = -1;
            message = null;
            currentMenu = pauseMenu;
            menuIndex = 0;
            selectedItem = 0;
            Actor.pendingKey = 0;
            setSoftKeys(backCommand, exitCommand);
            return;
        }
        if (popupLines != null)
        {
            return;
        }
        // Outside the curtain, pound toggles sound and shows a message saying which.
        if (gameOverTimer < 0 && Actor.pendingKey == Canvas.KEY_POUND)
        {
            // toggle sound
            if (saveData[5] == 0)
            {
                saveData[5] = 1;
                stopSound();
                message = getString(11);
            }
            else
            {
                saveData[5] = 0;
                message = getString(10);
            }
            saveRecords();
            messageTimer = 0;
            Actor.pendingKey = 0;
        }
        if (frozen)
        {
            return;
        }
        if (gameOverTimer < 0)
        {
            elapsedTicks++;
        }
        // All actors of layers 1 to 6 first advance, then all update, and only after both passes
        // are dead ones removed and the lists compacted. This way no pass skips an actor because
        // of a removal. Layer 0 decals never update.
        Actor.nearMissCount++;
        for (int layer = layers.length - 1; layer >= 1; layer--)
        {
            for (int i = 0; layers[layer] != null && layers[layer].length > i && layers[layer][i] != null; i++)
            {
                layers[layer][i].advance();
            }
        }
        for (int layer = layers.length - 1; layer >= 1; layer--)
        {
            for (int i = 0; layers[layer] != null && layers[layer].length > i && layers[layer][i] != null; i++)
            {
                layers[layer][i].update();
            }
        }
        for (int layer = layers.length - 1; layer >= 1; layer--)
        {
            int removed = 0;
            for (int i = 0; layers[layer] != null && layers[layer].length > i && layers[layer][i] != null; i++)
            {
                if (layers[layer][i].dead)
                {
                    removed++;
                    layers[layer][i] = null;
                }
                else if (removed > 0)
                {
                    layers[layer][i - removed] = layers[layer][i];
                    layers[layer][i] = null;
                }
            }
        }
        // Arena waves: one spawn attempt per tick while the wave has spawns left. Afterwards, the
        // next wave gets 5 * waveCount spawns after a 100-tick pause, and one each of items 10 to
        // 12 is dropped. An item is placed only if one of its first four random positions is free.
        if (gameMode == 1)
        {
            if (spawnCooldown > 0)
            {
                spawnCooldown--;
            }
            else if (remainingSpawns > 0)
            {
                spawnEnemy();
            }
            else
            {
                waveCount++;
                remainingSpawns = 5 * waveCount;
                spawnCooldown = 100;
                for (int type = 10; type <= 12; type++)
                {
                    Actor item = new Actor();
                    item.spawnTile(0, 0, type);
                    item.posX = randomInt(mapWidth - item.width);
                    item.posY = 25 + item.height + randomInt(mapHeight - 25 - item.height);
                    int tries;
                    for (tries = 3; tries >= 0 && !item.moveTo(item.posX, item.posY, item.width, item.height, false); tries--)
                    {
                        item.posX = randomInt(mapWidth - item.width);
                        item.posY = 25 + item.height + randomInt(mapHeight - 25 - item.height);
                    }
                    if (tries >= 0)
                    {
                        addSprite(item, 1);
                    }
                }
            }
        }
        // re-sort moving layers by depth
        for (int layer = layers.length - 1; layer >= 0; layer--)
        {
            // Layers 4 to 6 are re-sorted by posY after movement with an insertion pass. A pair
            // out of order is swapped and the scan steps back one place, so a single moved actor
            // finds its place quickly.
            if (layers[layer] != null && layer >= 4)
            {
                int i = 1;
                while (i < layers[layer].length && layers[layer][i] != null)
                {
                    if (layers[layer][i].posY < layers[layer][i - 1].posY)
                    {
                        Actor swap = layers[layer][i];
                        layers[layer][i] = layers[layer][i - 1];
                        layers[layer][i - 1] = swap;
                        if (i > 1)
                        {
                            i--;
                        }
                        continue;
                    }
                    i++;
                }
            }
        }
        // Reaching within 40 pixels of the map top while alive clears the level and starts the
        // closing curtain.
        if (gameMode == 0 && player.posY - player.height < 40 && player.health > 0 && gameOverTimer < 0)
        {
            gameOverTimer = 0;
            canContinue = true;
        }
        if (gameOverTimer == 0)
        {
            setSoftKeys(null, null);
        }
        if (messageTimer >= 0)
        {
            messageTimer++;
            if (messageTimer >= 50 && gameOverTimer < 0)
            {
                messageTimer = -1;
                message = null;
            }
        }
        // Camera: last tick's shake is removed first. Horizontally, the camera follows the
        // player's centre by 3 pixels per tick outside a 3-pixel dead zone, or stays fixed when
        // the map is narrower than the screen.
        if (player != null)
        {
            cameraX -= shakeX;
            cameraY -= shakeY;
            shakeX = 0;
            shakeY = 0;
            if (mapWidth < screenWidth)
            {
                cameraX = -(screenWidth - mapWidth);
            }
            else
            {
                int center = player.posX + player.width / 2 - screenWidth / 2;
                if (cameraX < center - 3)
                {
                    cameraX += 3;
                }
                else if (cameraX > center + 3)
                {
                    cameraX -= 3;
                }
            }
            // Vertically, the player's top is kept at least 20 pixels below the view top, and the
            // view eases toward showing the player three quarters of the way down the play area by
            // a sixth of the gap per tick. Example: hudTop 160, cameraY 420 and posY 500 give (500
            // - 120 - 420) / 6 = -6, so cameraY becomes 414. The view is then clamped to the map
            // and cameraFloor before any new shake is added.
            int playerY;
            if ((playerY = player.posY) - player.height < cameraY + 20)
            {
                cameraY = playerY - player.height - 20;
            }
            int lead = hudTop * 3 / 4;
            if (playerY < cameraY + lead)
            {
                cameraY += (playerY - lead - cameraY) / 6;
            }
            if (cameraX + screenWidth > mapWidth)
            {
                cameraX = mapWidth - screenWidth;
            }
            if (cameraX < 0)
            {
                cameraX = 0;
            }
            if (cameraY + hudTop > mapHeight)
            {
                cameraY = mapHeight - hudTop;
            }
            if (cameraY < cameraFloor)
            {
                cameraY = cameraFloor;
            }
            if (shakeTimer > 0)
            {
                shakeX = randomInt(7) - 3;
                shakeY = randomInt(7) - 3;
                cameraX += shakeX;
                cameraY += shakeY;
                shakeTimer--;
            }
            // When the view rises above the kept band, the ring buffer is scrolled.
            if (cameraY < bufferTop)
            {
                updateBackBuffer();
            }
        }
        if (scoreFlashTimer > 0)
        {
            scoreFlashTimer--;
        }
        // Fifty ticks into the curtain the game leaves. It goes to the cutscene when continuing,
        // or in the arena, where continuing also needs a score above 0. A level that cannot
        // continue opens the retry menu instead.
        if (gameOverTimer > 50)
        {
            if (gameMode == 1)
            {
                canContinue = score > 0;
            }
            if (canContinue || gameMode == 1)
            {
                menuIndex = 0;
                selectedItem = 0;
                nextState = 14;
                return;
            }
            if (menuIndex < 0)
            {
                currentMenu = retryMenu;
                menuIndex = 0;
                selectedItem = 0;
                Actor.pendingKey = 0;
                setSoftKeys(null, exitCommand);
                return;
            }
        }
        else if (gameOverTimer >= 0)
        {
            gameOverTimer++;
        }
    }

    public static final void addScore(int points)
    {
        score += points;
        scoreFlashTimer = 10;
    }

    public static final void unlockAchievement(int code)
    {
        // Shows hint code 19 to 29 as a popup, at most once per game and twice in total, counted
        // at saveData[1348 + code - 19]. Hints appear only in level mode, at the first difficulty,
        // on levels not yet cleared there. The popup pauses play until FIRE dismisses it in
        // handleKey.
        if (!achieved[code - 19] && state == 21 && level >= saveData[1129] && saveData[2] <= 0)
        {
            // each hint is shown at most twice
            if (saveData[1348 + code - 19] < 2)
            {
                saveData[1348 + code - 19]++;
                achieved[code - 19] = true;
                popupLines = wrapText(getString(code));
                Actor.pendingKey = 0;
                setSoftKeys(null, nextCommand);
            }
        }
    }

    public static final void handleKey(int action)
    {
        // Keys reach the player during play and while a menu is open. An open popup takes them
        // instead, and FIRE closes it. During the curtain with no menu open, keys are ignored.
        if (!gameReady)
        {
            return;
        }
        if (gameOverTimer < 0 || menuIndex >= 0)
        {
            if (popupLines == null)
            {
                player.setCommand(action);
                return;
            }
            if (keyAction == 8)
            {
                popupLines = null;
                setSoftKeys(menuCommand, actionCommand);
                keyAction = 0;
            }
        }
    }

    public final void releaseKey()
    {
        // Until the game is ready there may be no player, so releases are ignored.
        if (!gameReady)
        {
            return;
        }
        player.clearCommand();
    }

    public static final void initScreen(int width, int height)
    {
        // hudTop leaves at least 15 pixels for the HUD strip. The save bytes are loaded before the
        // command labels and the stored name are read. A stored name outside 1 to 6 characters is
        // replaced by the default from set 7.
        screenWidth = width;
        screenHeight = height;
        hudTop = screenHeight - Math.max(fontHeight, 15) - 2;
        instance = Application.screen;
        // saveData layout as used here: 0 resume code, 2 difficulty, 5 sound off, 6 vibration off,
        // 7 to 9 bought item amounts, and 10 the name. 24 holds thirteen score tables of five
        // 3-byte scores, and 219 their names at 14 bytes each. Then come 1129 unlocked count per
        // difficulty, 1132 shop money per level, 1240 coins carried per level and 1348 hint
        // counts, 1359 bytes in all. Main-menu option lists store their choice at the byte of
        // their own menu index.
        saveData = new byte[1359];
        loadRecords();
        loadStrings(2);
        backCommand = new Command(getString(0), Command.SCREEN, 2);
        startCommand = new Command(getString(1), Command.SCREEN, 2);
        exitCommand = new Command(getString(2), Command.SCREEN, 1);
        nextCommand = new Command(getString(3), Command.SCREEN, 1);
        menuCommand = new Command(getString(4), Command.SCREEN, 1);
        continueCommand = new Command(getString(5), Command.SCREEN, 1);
        actionCommand = new Command(getString(6), Command.SCREEN, 1);
        buyCommand = new Command(getString(7), Command.SCREEN, 1);
        skipCommand = new Command(getString(8), Command.SCREEN, 1);
        selectCommand = new Command(getString(9), Command.SCREEN, 2);
        saveCommand = new Command(getString(10), Command.SCREEN, 2);
        confirmCommand = new Command(getString(10), Command.SCREEN, 1);
        playerName = readString(10, 14).trim();
        if (playerName.length() == 0 || playerName.length() > 6)
        {
            loadStrings(7);
            playerName = getString(4);
        }
        spriteTable = loadTable(3, 2, true);
    }

    public static final String readString(int offset, int length)
    {
        // Reads a string stored with a 2-byte length prefix from a slot of length bytes. Any
        // failure, including a length that runs past the slot, returns the initial value.
        String text = "";
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(saveData, offset, length));
        try
        {
            text = stream.readUTF();
            stream.close();
        }
        catch (Exception e)
        {
        }
        return text;
    }

    public static final void writeString(String text, int offset)
    {
        // Writes the 2-byte length prefix and the encoded bytes at offset, copying the full
        // encoded length, so the slot must have room for them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        try
        {
            stream.writeUTF(text);
            stream.close();
        }
        catch (Exception e)
        {
        }
        byte[] data = bytes.toByteArray();
        System.arraycopy(data, 0, saveData, offset, data.length);
    }

    public static final void setSoftKeys(Command rightCommand, Command leftCommand)
    {
        // The first argument goes to the right soft key (entry 1) and the second to the left
        // (entry 0), matching paint and keyPressed.
        if (softKeys == null)
        {
            softKeys = new Command[2];
        }
        softKeys[0] = leftCommand;
        softKeys[1] = rightCommand;
    }

    /** 画像キャッシュ (最も古いものから捨てる) */
    public static final Image getImage(int id)
    {
        // Returns a cached image, or loads it. A hit refreshes the slot's tick, but image 1 is
        // reloaded when the palette has changed. A miss loads the image into a free slot.
        if (imageCache == null)
        {
            imageCache = new Image[20];
            imageCacheIds = new int[20];
            imageCacheTicks = new int[20];
        }
        int slot = -1;
        for (int i = 0; i < 20; i++)
        {
            if (imageCacheIds[i] == id && imageCache[i] != null)
            {
                if (id != 1 || paletteIndex == loadedPalette)
                {
                    imageCacheTicks[i] = tick;
                    return imageCache[i];
                }
                imageCache[i] = null;
            }
            if (slot < 0 && imageCache[i] == null)
            {
                slot = i;
            }
        }
        if (slot > 0)
        {
            imageCache[slot] = loadImage(id);
        }
        // With no free slot, the least recently used one is emptied. Then, while free memory is
        // below 20000 bytes or the image failed to load, garbage collection runs and the oldest
        // other images are evicted one at a time. This continues until memory suffices or nothing
        // is left to evict.
        if (slot < 0 || Runtime.getRuntime().freeMemory() < 20000 || imageCache[slot] == null)
        {
            if (slot < 0)
            {
                for (int i = 0; i < 20; i++)
                {
                    if (slot < 0 || imageCacheTicks[slot] > imageCacheTicks[i])
                    {
                        slot = i;
                    }
                }
                imageCache[slot] = null;
            }
            System.gc();
            Thread.yield();
            if (imageCache[slot] == null)
            {
                imageCache[slot] = loadImage(id);
            }
            int victim = 0;
            while (victim >= 0 && (Runtime.getRuntime().freeMemory() < 20000 || imageCache[slot] == null))
            {
                victim = -1;
                for (int i = 0; i < 20; i++)
                {
                    if (imageCache[i] != null && i != slot && (victim < 0 || imageCacheTicks[victim] > imageCacheTicks[i]))
                    {
                        victim = i;
                    }
                }
                if (victim >= 0)
                {
                    imageCache[victim] = null;
                }
                System.gc();
                Thread.yield();
                if (imageCache[slot] == null)
                {
                    imageCache[slot] = loadImage(id);
                }
            }
        }
        imageCacheIds[slot] = id;
        imageCacheTicks[slot] = tick;
        return imageCache[slot];
    }

    public static final byte[] loadResource(int resId)
    {
        try
        {
            return Application.loadBytes(resId);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static final int[][] loadTable(int resId, int width, boolean keepRaw)
    {
        byte[] data;
        // Turns a resource into rows of width bytes. Bytes are read unsigned unless keepRaw is
        // set; spriteTable needs raw bytes so that -1 stays a marker. For example, byte 0xC8
        // becomes 200 unsigned or stays -56 raw. A trailing partial row is ignored.
        int[][] table = new int[(data = loadResource(resId)).length / width][width];
        for (int row = 0; row < table.length; row++)
        {
            table[row] = new int[width];
            for (int col = 0; col < width; col++)
            {
                if (!keepRaw && data[row * width + col] < 0)
                {
                    table[row][col] = data[row * width + col] + 256;
                }
                else
                {
                    table[row][col] = data[row * width + col];
                }
            }
        }
        return table;
    }

    public static final void loadStrings(int resId)
    {
        // Resource "<id>.txt" holds a short count followed by that many strings. The new set
        // replaces strings only when it is read in full, so a failed load keeps the previous set.
        try
        {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Application.readResource(Integer
                    .toString(resId) + ".txt")));
            String[] loaded = new String[stream.readShort()];
            for (int i = 0; i < loaded.length; i++)
            {
                loaded[i] = stream.readUTF();
            }
            strings = loaded;
        }
        catch (Exception e)
        {
        }
    }

    public static final String getString(int index)
    {
        // Out-of-range indices give null, which level select uses to find the end of a briefing
        // set.
        if (index >= 0 && index < strings.length)
        {
            return strings[index];
        }
        return null;
    }

    public static final void startFade()
    {
        fadeStep = 1;
    }

    public static final void drawFade(Graphics g)
    {
        // Two black bars close in from the sides, each fadeStep tenths of the width; from 5 up
        // they meet.
        if (fadeStep > 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth * fadeStep / 10, screenHeight);
            g.fillRect(screenWidth - screenWidth * fadeStep / 10, 0, screenWidth * fadeStep / 10 + 1, screenHeight);
        }
    }

    public static final boolean advanceFade()
    {
        // Returns true once fadeStep has passed 5; otherwise it raises fadeStep by one.
        if (fadeStep > 5)
        {
            return true;
        }
        fadeStep++;
        return false;
    }

    public static final void drawLabel(Graphics g, String text, int x, int y)
    {
        // Draws a title tab: a white box with red text between two 5-pixel ramps that rise in
        // sixths of panelHeight, so with panelHeight 17 the third column is 8 pixels high. The
        // colour is left at the pale border tone for the caller.
        int textWidth = font.stringWidth(text);
        int height = panelHeight;
        g.setColor(0xffffaa);
        for (int i = 1; i < 6; i++)
        {
            g.fillRect(x + i, y + height - height * i / 6, 1, height * i / 6);
        }
        g.fillRect(x + 7 - 1, y, textWidth + 2, 1);
        for (int i = 1; i < 6; i++)
        {
            g.fillRect(x + textWidth + 14 - i - 1, y + height - height * i / 6, 1, height * i / 6);
        }
        g.setColor(0xffffff);
        g.fillRect(x + 7 - 1, y + 1, textWidth + 2, height - 1);
        g.setColor(0xff0000);
        g.drawString(text, x + 7, y + 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffaa);
    }

    public static final void drawUpArrow(Graphics g, int x, int y, int width, int size)
    {
        // The arrows are built from rows or columns of width * i / size pixels, each centred.
        // Example: width 9 and size 5 give rows of 1, 3, 5, 7 and 9 pixels.
        for (int i = 1; i <= size; i++)
        {
            g.fillRect(x + (width - width * i / size) / 2, y + i - 1, width * i / size, 1);
        }
    }

    public static final void drawDownArrow(Graphics g, int x, int y, int width, int size)
    {
        for (int i = 1; i <= size; i++)
        {
            g.fillRect(x + (width - width * i / size) / 2, y + size - i, width * i / size, 1);
        }
    }

    public static final void drawLeftArrow(Graphics g, int x, int y, int width, int height)
    {
        for (int i = 1; i <= width; i++)
        {
            g.fillRect(x + i - 1, y + (height - height * i / width) / 2, 1, height * i / width);
        }
    }

    public static final void drawRightArrow(Graphics g, int x, int y, int width, int height)
    {
        for (int i = 1; i <= width; i++)
        {
            g.fillRect(x + width - i, y + (height - height * i / width) / 2, 1, height * i / width);
        }
    }

    public static final void loadSpriteFrames(int sheet)
    {
        // Loads a sheet's frame table once from resource 18 + sheet, with four unsigned bytes per
        // frame, growing the outer array as needed.
        if (frameTable != null && frameTable.length > sheet && frameTable[sheet] != null)
        {
            return;
        }
        if (frameTable == null)
        {
            frameTable = new int[sheet + 1][][];
        }
        else if (frameTable.length <= sheet)
        {
            int[][][] oldTable = frameTable;
            frameTable = new int[sheet + 1][][];
            System.arraycopy(oldTable, 0, frameTable, 0, oldTable.length);
        }
        frameTable[sheet] = loadTable(18 + sheet, 4, false);
    }

    public static final void drawSprite(Graphics g, int sprite, int x, int y, int anchor)
    {
        // A frame is cut from its sheet by clipping to the frame rectangle and drawing the whole
        // sheet shifted by the frame origin. The anchor is applied by hand from the frame size,
        // since the sheet image is larger than the frame. The caller's clip is restored
        // afterwards.
        if (spriteTable[sprite][0] == -1)
        {
            return;
        }
        if (spriteTable[sprite][1] == -1)
        {
            g.drawImage(getImage(spriteTable[sprite][0]), x, y, anchor);
            return;
        }
        int sheet = spriteTable[sprite][0];
        int frame = spriteTable[sprite][1];
        loadSpriteFrames(sheet);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= frameTable[sheet][frame][2];
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= frameTable[sheet][frame][2] / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= frameTable[sheet][frame][3];
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= frameTable[sheet][frame][3] / 2;
        }
        g.clipRect(x, y, frameTable[sheet][frame][2], frameTable[sheet][frame][3]);
        g.drawImage(getImage(sheet), x - frameTable[sheet][frame][0], y - frameTable[sheet][frame][1],
                Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final int getSpriteHeight(int sprite)
    {
        // Sizes come from the same table: 0 for an empty sprite, the image size for a whole image,
        // and otherwise the frame size.
        if (spriteTable[sprite][0] == -1)
        {
            return 0;
        }
        if (spriteTable[sprite][1] == -1)
        {
            return getImage(spriteTable[sprite][0]).getHeight();
        }
        loadSpriteFrames(spriteTable[sprite][0]);
        return frameTable[spriteTable[sprite][0]][spriteTable[sprite][1]][3];
    }

    public static final int getSpriteWidth(int sprite)
    {
        if (spriteTable[sprite][0] == -1)
        {
            return 0;
        }
        if (spriteTable[sprite][1] == -1)
        {
            return getImage(spriteTable[sprite][0]).getWidth();
        }
        loadSpriteFrames(spriteTable[sprite][0]);
        return frameTable[spriteTable[sprite][0]][spriteTable[sprite][1]][2];
    }

    public static final int randomInt(int bound)
    {
        // Returns 0 to bound - 1, or 0 for a bound of 0 or less, so callers may pass spans that
        // came out empty.
        if (bound <= 0)
        {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /* アイテム値 reading/writes (3バイト) */
    public static final void writeInt24(int value, int offset)
    {
        // Stores the low 24 bits little-endian; 70000 (0x011170) becomes 0x70, 0x11, 0x01. Higher
        // bits are dropped, so values range from 0 to 16777215.
        for (int i = 0; i < 3; i++)
        {
            saveData[offset + i] = (byte) (value >> 8 * i & 0xff);
        }
    }

    public static final int readInt24(int offset)
    {
        // Reassembles the three bytes as an unsigned value, undoing writeInt24.
        int value = 0;
        for (int i = 0; i < 3; i++)
        {
            value += (saveData[offset + i] & 0xff) << 8 * i;
        }
        return value;
    }

    /** Save */
    public static final void saveRecords()
    {
        // The whole array is one record in the store named "a". The newest record ID is
        // overwritten when one exists; otherwise the record is added. Errors are ignored, so a
        // failed save leaves the previous data.
        byte[] data = saveData;
        try
        {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("a", true)).getNumRecords() > 0)
            {
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /** Load */
    private static final void loadRecords()
    {
        // Copies the newest record into saveData, as far as both lengths allow. With no store,
        // saveData keeps its zeros.
        try
        {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore("a", false)).getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            for (int i = Math.min(saveData.length, record.length) - 1; i >= 0; i--)
            {
                saveData[i] = record[i];
            }
        }
        catch (Exception e)
        {
        }
    }

    public static final int readInt32(byte[] data, int offset)
    {
        // Reads four bytes big-endian, the order in which PNG stores chunk lengths and types.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    /** 画像読み込み (1番はパレットを差し替える) */
    public static final Image loadImage(int id)
    {
        // Image 1 gets its palette swapped before decoding, unless paletteIndex is 4. The chunks
        // are walked from byte 8, just past the PNG signature. Each chunk is a length, a type, the
        // data and a CRC, so the next one starts 12 + length bytes later. The data and CRC of the
        // found chunk are replaced by bytes of resource 33 + paletteIndex from offset 8, which
        // must hold a chunk of the same length.
        try
        {
            if (id != 1)
            {
                return Application.loadImage(id);
            }
            byte[] png = Application.readResource("/1.png");
            if (paletteIndex != 4)
            {
                byte[] chunk = loadResource(33 + paletteIndex);
                int pos = 8;
                int length = readInt32(png, 8);
                while (readInt32(png, pos + 4) != paletteChunkType)
                {
                    pos += 12 + length;
                    length = readInt32(png, pos);
                }
                pos += 8;
                // copy palette data and CRC
                for (int i = 0; i < length + 4; i++)
                {
                    png[pos + i] = chunk[i + 8];
                }
            }
            loadedPalette = paletteIndex;
            return Image.createImage(png, 0, png.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads sounds 0 to 4 as MIDI files; a sound that fails to load stays null.
     */
    public static final void loadMusic()
    {
        sounds = new byte[5][];
        for (int i = 0; i < sounds.length; i++)
        {
            try
            {
                sounds[i] = Application.readResource("" + i + ".mid");
            }
            catch (Exception e)
            {
            }
        }
    }

    public static final void setPendingSound(int sound)
    {
        pendingSound = sound;
    }

    /** 効果音 */
    public static final void playSound(int sound)
    {
        // Plays only while sound is on. A started sound is kept when the request is the same sound
        // or has a larger priority value, and starts less than 200 ms apart are dropped. Otherwise
        // the old player is released and a new MIDI player is started.
        if (saveData[5] == 0)
        {
            if (soundPlayer != null && (soundPriority[currentSound] < soundPriority[sound] || currentSound == sound)
                    && soundPlayer.getState() == Player.STARTED)
            {
                return;
            }
            long now = System.currentTimeMillis();
            if (lastSoundTime + 200L > now)
            {
                return;
            }
            lastSoundTime = now;
            stopSound();
            currentSound = sound;
            try
            {
                soundPlayer = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/midi");
                soundPlayer.start();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * 発声は tick の最後に行うため、pendingSound として留めておく
     */
    public static final void requestSound(int sound)
    {
        // Applies the same priority check as playSound but only queues the sound; tick plays it
        // after the update.
        if (saveData[5] == 0)
        {
            if (soundPlayer != null && (soundPriority[currentSound] < soundPriority[sound] || currentSound == sound)
                    && soundPlayer.getState() == Player.STARTED)
            {
                return;
            }
            setPendingSound(sound);
        }
    }

    public static final void stopSound()
    {
        stopSoundIndex(currentSound);
    }

    public static final void stopSoundIndex(int sound)
    {
        // Acts only when that sound is the current one. Each release step has its own try, so a
        // failing step does not skip the rest.
        if (soundPlayer != null && sound == currentSound)
        {
            try
            {
                soundPlayer.stop();
                soundPlayer.setMediaTime(0L);
            }
            catch (Exception e)
            {
            }
            try
            {
                soundPlayer.deallocate();
            }
            catch (Exception e)
            {
            }
            try
            {
                soundPlayer.close();
            }
            catch (Exception e)
            {
            }
            soundPlayer = null;
            currentSound = -1;
        }
    }

    public static final void requestVibrate()
    {
        // Queued only while vibration is on (saveData[6] is 0); tick then runs a 50 ms pulse after
        // the update.
        if (saveData[6] == 0)
        {
            vibrationPending = true;
        }
    }

    public static final void vibrate()
    {
        try
        {
            if (saveData[6] == 0)
            {
                Display.getDisplay(Application.instance).vibrate(50);
            }
        }
        catch (Exception e)
        {
        }
    }

    public static final void stopVibrate()
    {
        try
        {
            // A duration of 0 stops any running vibration.
            Display.getDisplay(Application.instance).vibrate(0);
        }
        catch (Exception e)
        {
        }
    }
}
