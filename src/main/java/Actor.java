/*
 * Simulates every object on the play field through one mutable class whose role field picks the
 * behaviour: units driven by keys or by a simple AI, map tiles that can be damaged and replaced,
 * and short-lived effects. update() dispatches by role to think(), specialTick() or fallTick().
 * advance() turns queued pendingDamage into health loss and steps effect timers, and draw()
 * renders by role. Hits from findHit, explode and blastNearby set pendingDamage, damageSource and
 * hitSide on targets found in the shared actorLists groups 3 and 4, and advance() consumes them
 * later. The static tables (animTable, frameTable, moveTable, levelData) are read once from byte
 * resources, and static state such as player, pendingKey and the combo counters is shared by every
 * instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * posX is the left edge and posY the bottom edge of the box, which spans posY - height to
     * posY, so centres are computed as posX + width / 2 and posY - height / 2 throughout.
     */
    public int posX;
    public int posY;
    /**
     * For effects, the height above posY; draw subtracts it from the screen y, and shots lower it
     * as they near their target.
     */
    public int offsetY;
    public int width;
    public int height;
    /**
     * For shots, the length in pixels of the next step; launch sets it to 5 and fallTick adds 1
     * after each tick, so shots speed up.
     */
    public int stepTimer;
    public int velocityX;
    public int velocityY;
    /**
     * For the player, the aim cursor used by weapon 2; for a shot, the point it flies to. launch
     * with type 1 reads it to pick the shot's facing frame, so it must be set before launch.
     */
    public int targetX;
    public int targetY;
    /**
     * True while the player steers the weapon-2 cursor; direction keys then move the cursor
     * instead of the player.
     */
    public static boolean aimMode;
    /**
     * Read only by the debug outline in draw, which raises the box top by this many pixels.
     */
    public int hitFlag;
    public int direction;
    /**
     * Ticks left in the current combo, set to 20 by die() once three kills chain; while it is
     * positive the player's weapon 0 keeps firing and the combo text can show.
     */
    public static int comboTimer;
    public static int comboStartTime;
    public int pendingDamage;
    /**
     * Side a hit came from: -1 for none, the shot direction for bullets and melee, and 4 or 6 for
     * blasts, depending on which side of the blast centre the target lies.
     */
    public int hitSide;
    // weapon that caused the last hit (4 = blast)
    public int damageSource;
    /**
     * Tick of the last damage taken. Starting at -10 keeps the hit shake in draw, which needs
     * lastSeenTime > tick - 2, off at tick 0 (-10 > -2 is false).
     */
    public int lastSeenTime = -10;
    /**
     * Graphics anchor flags passed to drawSprite for effects.
     */
    public int anchor;
    // 0 = unit, 1 = tile, 2 = effect
    public int role;
    /**
     * Sheet index of the body: the type itself for kind-2 entries, else the nearest lower index
     * whose typeKind is 0. Example: type 3 walks 3, 2, 1 down to 0, giving shapeIndex 0; type 12
     * gives 11.
     */
    public int shapeIndex;
    /**
     * For units and tiles, the index into the per-type tables. For effects, negative values select
     * fixed behaviours in advance and draw (-1 falling sprite, -2 to -5 timed labels, -6 blast
     * rings); any non-negative value follows moveTable in advance, and 0 to 7 are also stepped as
     * shots by fallTick.
     */
    public int type;
    /**
     * Row of frameTable[shapeIndex] being played. Eight-facing shapes idle on rows 0 to 7 and walk
     * on 8 to 15, two-facing shapes walk on rows 2 and 3 and single-facing ones on row 1; think
     * keeps row 16 once it is entered.
     */
    public int animFrame;
    /**
     * For units, the step within the current row; each step takes three ints (frame, dx, dy).
     * Effects reuse it as a sprite index (-1), a number to print (-2) or a tick counter.
     */
    private int animStep;
    /**
     * 1 only on the tick a shot was fired; draw uses it to choose the second block of overlay
     * frames.
     */
    public int attackPhase;
    /**
     * Key latched by setCommand; think falls back to it when GameCanvas.keyAction is 0, and clears
     * it after a weapon switch or an aiming step.
     */
    public static int pendingKey;
    /**
     * AI fire cycle: 10 starts a cycle, 9 down to 0 count shots, negative values count a retreat;
     * see decide().
     */
    public int aiTimer;
    public boolean active;
    /**
     * Ammunition per weapon slot. Only types 0 to 4 get an array in spawnAt, starting at {1, 0,
     * 0}, and think spends only slots 1 and 2.
     */
    public int[] ammo;
    /**
     * Current weapon and the index into damageByType, fireDelay and rangeByType. spawnAt seeds it
     * from sideGroup; level 3 is the melee hit think tries first for the player.
     */
    public int weaponLevel;
    public static boolean debugDraw = false;
    /**
     * Damage per weapon level; findHit adds it for levels 0 and 3, and explode assigns it using
     * the exploding actor's own level.
     */
    public static int[] damageByType = {
        1, 5, 12, 50, 10, 10
    };
    /**
     * Ticks a unit must wait after a shot, per weapon level; think blocks firing while fireTimer
     * is between 0 and this value.
     */
    public static final int[] fireDelay = {
        1, 7, 10, 1, 1, 10
    };
    /**
     * Reach of each weapon level in pixels: the ray length for findHit, the travel for shots and,
     * for level 2, the base radius of the aim diamond.
     */
    public static final int[] rangeByType = {
        90, 90, 90, 10, 1, 30
    };
    /**
     * Tick of the player's last landed melee hit; think keeps the melee pose (type 4) until 10
     * ticks have passed.
     */
    public static int lastHitTime;
    /**
     * Travel left for a shot; fallTick subtracts each step and detonates the shot at zero or
     * below.
     */
    public int shotPower;
    /**
     * Ticks since the last shot; think increments it first thing each tick.
     */
    private int fireTimer;
    /**
     * Shots left in the player's weapon-0 burst; while it is positive think fires by itself.
     */
    public static int sparkCount;
    public int health;
    /**
     * Tiles: ticks until the next spawned unit, counted down in advance. Type 10 units: ticks
     * between drops, counted down in decide.
     */
    private int cooldown;
    /**
     * Type 10 units: drops left for decide and for the falling sprites thrown while dying, or a
     * negative value that keeps decide idle. Tiles of types 5 and 6: units spawned so far, at most
     * 5.
     */
    private int bombCount;
    public boolean dead;
    /**
     * Per sheet and frame, the drawing offsets from loadFrameTableAll: [0],[1] position the
     * sprite, and on sheets not of kind 0 [2],[3] give the muzzle offset read by pickShot.
     */
    public static int[][][] animTable;
    /**
     * Per shape and row, triples of (frame, dx, dy); think applies dx, dy through moveTo when a
     * step advances, so walking distance comes from this data.
     */
    public static int[][][] frameTable;
    /**
     * Per tile type: [0] x draw shift, [1] width, [2] height, [3] successor type (equal to the
     * type itself for tiles that take no damage, negative for none), and for rows longer than 4 a
     * sprite offset and a rectangle origin.
     */
    public static int[][] levelData;
    /**
     * Per effect type: [0] next type or a negative end marker, [1],[2] the position shift applied
     * on switching, [3] ticks to stay.
     */
    public static int[][] moveTable;
    /**
     * Actor groups shared with GameCanvas; each group is filled from index 0 and ends at the first
     * null. Groups 3 and up are scanned for hits and collisions, group 1 for pickups.
     */
    public static Actor[][] actorLists;
    /**
     * The player unit; many checks compare against it by identity.
     */
    public static Actor player;
    /**
     * Kind per type: 0 is a body sheet, 1 a sheet drawn over the body sheet found through
     * shapeIndex, 2 a standalone sheet drawn on its own.
     */
    public static final int typeKind[] = {
        0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 
        2, 0, 1
    };
    /**
     * Facings per sheet, 8, 4, 2 or 1; this decides how think maps directions to rows and how
     * pickShot and draw choose aim frames.
     */
    public static final int frameCount[] = {
        8, 4, 4, 4, 4, 4, 4, 4, 2, 1, 
        1, 2, 2
    };
    /**
     * First sprite index of each sheet; drawFrame adds the frame number to it.
     */
    public static final int frameBase[] = {
        10, 30, 38, 46, 54, 62, 70, 74, 82, 86, 
        188, 191, 193
    };
    /**
     * Starting weapon level per type, copied by spawnAt.
     */
    public static final int sideGroup[] = {
        0, 0, 1, 2, 3, 0, 5, 5, 0, 5, 
        -1, 0, 1
    };
    /**
     * Starting health per type; also the cap for the health pickup.
     */
    public static int maxHealth[] = {
        0, 45, 45, 45, 45, 2, 1, 9, 0, 49, 
        9, 0, 24
    };
    /**
     * Reset to 0 by each kill; die() continues the combo only while it is below 20.
     */
    public static int nearMissCount;
    public static int comboCount;
    /**
     * Points per kill before the difficulty and combo multipliers.
     */
    public static int scoreValue[] = {
        0, 0, 0, 0, 0, 10, 25, 40, 0, 1000, 
        100, 0, 1000
    };
    /**
     * Effect type shown when a unit enters row 16 after a weapon-0 or melee kill; -1 shows none.
     */
    public static int iconFrame[] = {
        -1, 16, 16, 16, 16, 20, 8, 24, -1, -1, 
        -1, -1, -1
    };
    /**
     * Consecutive offsets from seedBase, computed once at class initialisation; changing seedBase
     * later does not move them.
     */
    public static int seedBase = 0;
    public static int seedA = seedBase + 1;
    public static int seedB = seedBase + 2;
    public static int seedC = seedBase + 3;
    public static int seedD = seedBase + 4;
    public static int seedE = seedBase + 5;
    public static int seedF = seedBase + 6;
    public static int seedG = seedBase + 7;
    public static int seedH = seedBase + 8;

    public Actor() {
    }

    /**
     * Resets this actor as a unit of the given type at a bottom-left position. The box defaults to
     * 15 by 10, with larger boxes for types 9, 10 and 12, and type 10 also gets six drops. active
     * starts true and aiTimer at 10, which begins decide's fire cycle.
     */
    public final void spawnAt(int posX, int posY, int type) {
        dead = false;
        role = 0;
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        if(typeKind[type] == 2) {
            shapeIndex = type;
        } else {
            // Index 0 has kind 0, so the downward walk stops there at the latest.
            int i;
            for(i = type; typeKind[i] != 0; i--);
            shapeIndex = i;
        }
        animStep = animFrame = 0;
        attackPhase = 0;
        direction = 2;
        height = 10;
        width = 15;
        fireTimer = 0;
        weaponLevel = sideGroup[type];
        hitSide = -1;
        health = maxHealth[type];
        // Only types 0 to 4 carry an ammo array; weapon 0 starts with one unit.
        if(type <= 4) {
            ammo = new int[] {
                1, 0, 0
            };
        }
        if(type == 9) {
            height = 27;
            width = 72;
        } else
        if(type == 10) {
            width = 70;
            height = 15;
            bombCount = 6;
        } else
        if(type == 12) {
            width = 76;
            height = 22;
        }
        active = true;
        aiTimer = 10;
    }

    /**
     * Resets this actor as a map tile. The box size comes from levelData when the type has a row,
     * else from sprite 141 + type. Tiles start inactive with 4 health; types 6 and 20 get 9 and
     * type 28 gets 3.
     */
    public final void spawnTile(int posX, int posY, int type) {
        dead = false;
        role = 1;
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        if(levelData[type] != null) {
            height = levelData[type][2];
            width = levelData[type][1];
        } else {
            height = GameCanvas.getSpriteHeight(141 + type);
            width = GameCanvas.getSpriteWidth(141 + type);
        }
        cooldown = 0;
        active = false;
        hitSide = -1;
        health = 4;
        switch(type) {
        case 5:
            health = 4;
            break;

        case 6:
        case 20:
            health = 9;
            break;

        case 28:
            health = 3;
            break;
        }
        bombCount = 0;
    }

    /**
     * Resets this actor as an effect at posX, posY, raised offsetY pixels. Type 1 is a shot and is
     * replaced by one of eight facing frames taken from the vector to targetX, targetY, which must
     * already be set.
     */
    public final void launch(int posX, int posY, int offsetY, int type) {
        dead = false;
        role = 2;
        this.posX = posX;
        this.posY = posY;
        this.offsetY = offsetY;
        height = 0;
        width = 0;
        if(type == 1) {
            int targetX = this.targetX - posX;
            int targetY = this.targetY - posY;
            // Builds a 3-by-3 grid index from 0 to 8: +6 or +0 picks the bottom or top row when
            // the vector is mostly vertical (else +3 for the middle row), and +2, +0 or +1 picks
            // the column. The centre, 4, is dropped by shifting 5 to 8 down to 4 to 7. Example: dx
            // 20, dy -2 gives 3 + 2 = 5, stored as 4, which fallTick turns into direction 6.
            int frame = 0;
            if(Math.abs(targetY) > Math.abs(targetX) / 2) {
                if(targetY > 0) {
                    frame += 6;
                }
            } else {
                frame += 3;
            }
            if(Math.abs(targetX) > Math.abs(targetY) / 2) {
                if(targetX > 0) {
                    frame += 2;
                }
            } else {
                frame++;
            }
            if(frame >= 4) {
                frame--;
            }
            // Shots start with 5-pixel steps.
            stepTimer = 5;
            type = frame;
        }
        this.type = type;
        if(this.type >= 0) {
            animStep = 0;
        }
    }

    /**
     * Runs the per-tick behaviour for the role: think for units, specialTick for tiles, fallTick
     * for effects; any other role does nothing.
     */
    public final void update() {
        if(role == 0) {
            think();
            return;
        }
        if(role == 2) {
            fallTick();
            return;
        }
        if(role == 1) {
            specialTick();
            return;
        } else
        {
            return;
        }
    }

    /**
     * Applies queued damage and advances timers by role. Tiles count down cooldown, take
     * pendingDamage unless their successor is themselves, and crumble once health is negative.
     * Units lose pendingDamage unless the game-over timer is running. Effects move or count down
     * according to their type.
     */
    public final void advance() {
        if(role != 2) {
            if(role != 0) {
                if(role == 1) {
                    if(cooldown > 0) {
                        cooldown--;
                    }
                    // Once negative, health keeps falling by one per tick; it is the crumble clock
                    // used by draw and by the -10 threshold below.
                    if(health < 0) {
                        health--;
                    }
                    // Damage lands only while health is non-negative and is clamped at -1, so
                    // every breaking hit starts the crumble from the same value. Example: health 4
                    // with pendingDamage 5 gives -1, and ten ticks later health passes -10.
                    if(pendingDamage > 0 && type != levelData[type][3] && health >= 0) {
                        health = Math.max(health - pendingDamage, -1);
                    }
                    // A crumbling tile hits nearby actors every tick through blastNearby. Type 28
                    // jumps straight to -10, so it is replaced or removed on the next tick.
                    if(health < 0) {
                        blastNearby();
                        if(type == 28 && health > -10) {
                            health = -10;
                        }
                    }
                    // Past -10, a tile whose successor has data turns into that successor in
                    // place. The union of the old and new damage rectangles is passed to
                    // drawBufferRegion. Otherwise the tile is removed, and a successor without its own
                    // data is spawned as a new actor, centred by frame width.
                    if(health < -10) {
                        if(levelData[type][3] >= 0 && levelData[levelData[type][3]] != null) {
                            int topX = GameCanvas.mapWidth;
                            int bottomX = 0;
                            int topY = GameCanvas.mapHeight;
                            int bottomY = 0;
                            // Rows longer than 4 hold a sprite offset in [4] and a rectangle
                            // origin in [5],[6]. When a row is 4 long or shorter, the bounds stay
                            // inverted (0 < 0 is false) and drawBufferRegion is skipped.
                            if(levelData[type].length > 4) {
                                topX = posX + levelData[type][5];
                                bottomX = (posX + levelData[type][5]) + GameCanvas.getSpriteWidth(176 + levelData[type][4]);
                                topY = (posY + levelData[type][6]) - GameCanvas.getSpriteHeight(176 + levelData[type][4]);
                                bottomY = posY + levelData[type][6];
                            }
                            // this.type still holds the old type here; the local type is the
                            // successor that spawnTile installs, after which this.type reads the
                            // new one.
                            int type = levelData[this.type][3];
                            spawnTile(posX, posY, type);
                            if(levelData[this.type].length > 4) {
                                topX = Math.min(topX, posX + levelData[this.type][5]);
                                bottomX = Math.max(bottomX, (posX + levelData[this.type][5]) + GameCanvas.getSpriteWidth(176 + levelData[this.type][4]));
                                topY = Math.min(topY, (posY + levelData[this.type][6]) - GameCanvas.getSpriteHeight(176 + levelData[this.type][4]));
                                bottomY = Math.max(bottomY, posY + levelData[this.type][6]);
                            }
                            if(bottomX > 0) {
                                GameCanvas.drawBufferRegion(topX, topY, bottomX, bottomY);
                            }
                            // Overrides spawnTile's health so the replacement tile starts at 2.
                            health = 2;
                            hitSide = -1;
                        } else {
                            dead = true;
                            if(levelData[type].length > 4) {
                                GameCanvas.drawBufferRegion(posX + levelData[type][5], (posY + levelData[type][6]) - GameCanvas.getSpriteHeight(176 + levelData[type][4]), posX + levelData[type][5] + GameCanvas.getSpriteWidth(176 + levelData[type][4]), posY + levelData[type][6]);
                            }
                            if(levelData[type][3] >= 0) {
                                Actor actor = new Actor();
                                // The successor actor goes into group 0.
                                actor.spawnTile((posX - levelData[type][0]) + (GameCanvas.getSpriteWidth(141 + type) - GameCanvas.getSpriteWidth(141 + levelData[type][3])) / 2, posY, levelData[type][3]);
                                GameCanvas.addSprite(actor, 0);
                            }
                            // Kill tallies and achievements count only in state 21.
                            if(GameCanvas.state == 21) {
                                if(type == 6) {
                                    if(GameCanvas.level == 0) {
                                        GameCanvas.unlockAchievement(25);
                                    }
                                    // typeKind.length - 5 is 8. Tile kills on this level use
                                    // resultCounts slots 8, 9 and 10, after the unit slots indexed
                                    // by type - 5 in die().
                                    GameCanvas.resultCounts[(typeKind.length - 5)]++;
                                }
                                if(type == 5) {
                                    if(GameCanvas.level == 0) {
                                        GameCanvas.unlockAchievement(29);
                                    }
                                    GameCanvas.resultCounts[(typeKind.length - 5) + 1]++;
                                }
                                if(type == 20) {
                                    if(GameCanvas.level == 1) {
                                        GameCanvas.unlockAchievement(26);
                                    }
                                    GameCanvas.resultCounts[(typeKind.length - 5) + 2]++;
                                }
                                if(type == 28 && GameCanvas.level == 0) {
                                    GameCanvas.unlockAchievement(24);
                                }
                            }
                        }
                    }
                    // pendingDamage is cleared every tick for tiles, so hits never carry over.
                    pendingDamage = 0;
                }
            } else
            if(pendingDamage > 0 && GameCanvas.gameOverTimer < 0) {
                // Unit damage is skipped, and kept pending, while gameOverTimer is 0 or more.
                if(player == this) {
                    GameCanvas.energyDirty = true;
                }
                // Health already at 0 or below is not lowered further, so the dying countdowns in
                // think are left alone. Being hit wakes the unit and stamps lastSeenTime for the
                // shake in draw.
                if(health > 0) {
                    health = Math.max(0, health - pendingDamage);
                }
                if(this == player && health < 0) {
                    health = 0;
                }
                pendingDamage = 0;
                lastSeenTime = GameCanvas.tick;
                active = true;
            }
        } else
        if(type == -1) {
            // Type -1 flies on a parabola: velocityY drops by 3 each tick and offsetY is the
            // height above posY. Example: from velocityY 18 the heights run 15, 27, 36, 42, 45,
            // 45, 42 and so on; the effect ends once it sinks below minus its sprite height while
            // falling.
            velocityY -= 3;
            offsetY += velocityY;
            posX += velocityX;
            if(offsetY < -GameCanvas.getSpriteHeight(animStep) && velocityY < 0) {
                dead = true;
            }
        } else
        if(type == -2 || type == -3 || type == -4 || type == -5) {
            // Timed labels last health ticks; the combo label (-2) also rises one pixel per tick.
            if(type == -2) {
                offsetY++;
            }
            health--;
            dead = health <= 0;
        } else
        if(type == -6) {
            // Blast rings end once animStep passes 10; draw picks the ring frames from animStep.
            animStep++;
            dead = animStep > 10;
        } else
        if(++animStep > moveTable[type][3]) {
            if(moveTable[type][0] >= 0) {
                posX += moveTable[type][1];
                posY += moveTable[type][2];
                type = moveTable[type][0];
                animStep = 0;
            } else {
                dead = true;
                // Type 40 leaves a centred type 41 effect in group 2 when it ends.
                if(type == 40) {
                    Actor actor = new Actor();
                    actor.launch(posX, posY, 0, 41);
                    actor.anchor = Graphics.HCENTER | Graphics.VCENTER;
                    GameCanvas.addSprite(actor, 2);
                }
            }
        }
    }

    /**
     * Per-tick unit logic. It takes a move and a fire decision from decide() for AI units, or from
     * keys for the player (and for every unit outside states 20 and 21), then handles dying,
     * chooses and steps the animation row, which is what actually moves the unit through moveTo,
     * and fires the current weapon when its delay allows. Several paths return early and skip the
     * later steps for that tick.
     */
    private final void think() {
        if(dead) {
            return;
        }
        fireTimer++;
        boolean fire = false;
        int moveDir = -1;
        // Decisions are taken only while gameOverTimer is negative, except outside states 20 and
        // 21, where they always are; otherwise moveDir stays -1 and fire stays false.
        if(GameCanvas.gameOverTimer < 0 || GameCanvas.state != 20 && GameCanvas.state != 21) {
            if(this != GameCanvas.player && (GameCanvas.state == 20 || GameCanvas.state == 21)) {
                int decision[] = decide();
                moveDir = decision[0];
                fire = decision[1] != 0;
            } else {
                if(comboTimer > 0) {
                    comboTimer--;
                }
                // Ten ticks after the last melee hit the player leaves the melee pose (type 4) and
                // shows the current weapon again.
                if(lastHitTime + 10 < GameCanvas.tick && (GameCanvas.state == 20 || GameCanvas.state == 21)) {
                    type = 1 + weaponLevel;
                }
                int inputKey = GameCanvas.keyAction;
                if(inputKey == 0) {
                    inputKey = pendingKey;
                }
                // Keys 1, 2, 5 and 6 give directions 2, 4, 6 and 8 and key 8 fires; 48 cycles the
                // weapon, and 49 to 57 give directions 1 to 9 by subtracting 48, the character
                // code of '0'.
                switch(inputKey) {
                case 2:
                    moveDir = 4;
                    break;

                case 5:
                    moveDir = 6;
                    break;

                case 1:
                    moveDir = 2;
                    break;

                case 6:
                    moveDir = 8;
                    break;

                case 8:
                    fire = true;
                    break;

                case 48:
                    sparkCount = 0;
                    aimMode = false;
                    weaponLevel++;
                    // Advances to the next weapon with ammo and wraps to 0. Example: from weapon 0
                    // with ammo {1, 0, 3}, slot 1 is empty, so weapon 2 is chosen and type becomes
                    // 3.
                    for(; weaponLevel < 3 && ammo[weaponLevel] <= 0; weaponLevel++);
                    if(weaponLevel >= 3) {
                        weaponLevel = 0;
                    }
                    type = 1 + weaponLevel;
                    GameCanvas.statsDirty = true;
                    pendingKey = 0;
                    break;

                default:
                    if(inputKey > 48 && inputKey <= 57) {
                        moveDir = inputKey - 48;
                    }
                    break;
                }
                // Aim diamond radius: the weapon-2 reach plus half the box size, 90 + 7 + 5 = 102
                // for the default 15 by 10 box, around the centre (posX + width / 2, posY - height
                // / 2).
                int range = rangeByType[2] + (width / 2 + height / 2);
                if(aimMode) {
                    if(moveDir > 0) {
                        // The cursor steps 5 pixels in the key's direction; (d - 1) % 3 - 1 and (d
                        // - 1) / 3 - 1 turn a direction 1 to 9 into x and y steps of -1, 0 or 1,
                        // so 6 gives (1, 0) and 2 gives (0, -1).
                        int nextTargetX = targetX + ((moveDir - 1) % 3 - 1) * 5;
                        int nextTargetY = targetY + ((moveDir - 1) / 3 - 1) * 5;
                        // Inside the diamond, where the Manhattan distance to the centre is at
                        // most range, the step is taken as is.
                        if(Math.abs((nextTargetX - posX) - width / 2) + Math.abs((nextTargetY - posY) + height / 2) <= range) {
                            targetX = nextTargetX;
                            targetY = nextTargetY;
                        } else
                        if(moveDir == 2 || moveDir == 8) {
                            // A vertical step past the edge clamps y to the diamond's span and
                            // puts x on the edge on the cursor's side, so the cursor slides along
                            // the border instead of stopping.
                            if(nextTargetY < (posY - height / 2) - range) {
                                nextTargetY = (posY - height / 2) - range;
                            } else
                            if(nextTargetY > (posY - height / 2) + range) {
                                nextTargetY = (posY - height / 2) + range;
                            }
                            targetX = (posX + width / 2) + ((nextTargetX >= posX + width / 2 ? 1 : -1) * (range - Math.abs((nextTargetY - posY) + height / 2)));
                            targetY = nextTargetY;
                        } else
                        if(moveDir == 4 || moveDir == 6) {
                            // Horizontal steps do the same with the axes swapped.
                            if(nextTargetX < (posX + width / 2) - range) {
                                nextTargetX = (posX + width / 2) - range;
                            } else
                            if(nextTargetX > (posX + width / 2) + range) {
                                nextTargetX = (posX + width / 2) + range;
                            }
                            targetX = nextTargetX;
                            targetY = (posY - height / 2) + ((nextTargetY >= posY - height / 2 ? 1 : -1) * (range - Math.abs((nextTargetX - posX) - width / 2)));
                        }
                        // The cursor stays inside the map width and the visible band from cameraY
                        // to cameraY + hudTop.
                        if(targetX < 0) {
                            targetX = 0;
                        } else
                        if(targetX >= GameCanvas.mapWidth) {
                            targetX = GameCanvas.mapWidth;
                        }
                        if(targetY < GameCanvas.cameraY) {
                            targetY = GameCanvas.cameraY;
                        } else
                        if(targetY > GameCanvas.cameraY + GameCanvas.hudTop) {
                            targetY = GameCanvas.cameraY + GameCanvas.hudTop;
                        }
                    }
                    // In aim mode keys never move the unit; fire leaves aim mode and, since fire
                    // stays true, shoots this tick.
                    moveDir = -1;
                    if(fire) {
                        aimMode = false;
                        pendingKey = 0;
                    }
                } else
                if(fire && weaponLevel == 2) {
                    // The first press with weapon 2 places the cursor 2 pixels inside the range in
                    // the facing direction. In level mode (gameMode 0) it enters aim mode instead of firing,
                    // and a later fire press launches the shot.
                    targetX = (posX + width / 2) + ((range - 2) * ((direction - 1) % 3 - 1) / (1 + direction % 2));
                    // Odd directions are diagonals and divide each axis by 1 + direction % 2 = 2,
                    // which keeps the cursor on the diamond. Example: with range 102, direction 9
                    // gives offsets 50 and 50, and direction 6 gives 100 and 0.
                    targetY = (posY - height / 2) + ((range - 2) * ((direction - 1) / 3 - 1) / (1 + direction % 2));
                    if(targetX < 0) {
                        targetX = 0;
                    } else
                    if(targetX >= GameCanvas.mapWidth) {
                        targetX = GameCanvas.mapWidth;
                    }
                    if(targetY < GameCanvas.cameraY) {
                        targetY = GameCanvas.cameraY;
                    } else
                    if(targetY > GameCanvas.cameraY + GameCanvas.hudTop) {
                        targetY = GameCanvas.cameraY + GameCanvas.hudTop;
                    }
                    if(GameCanvas.gameMode == 0) {
                        aimMode = true;
                        fire = false;
                    }
                    pendingKey = 0;
                }
                // While aiming, the unit faces along the larger axis of the vector to the cursor.
                if(aimMode) {
                    int targetX = (this.targetX - posX) - (width / 2);
                    int targetY = (this.targetY - posY) + (height / 2);
                    if(Math.abs(targetY) > Math.abs(targetX)) {
                        if(targetY > 0) {
                            direction = 8;
                        } else {
                            direction = 2;
                        }
                    } else
                    if(targetX > 0) {
                        direction = 6;
                    } else {
                        direction = 4;
                    }
                }
                // Weapon 0 keeps firing by itself during a combo or a running burst.
                if(!fire && weaponLevel == 0 && (comboTimer > 0 || sparkCount > 0) && (GameCanvas.state == 20 || GameCanvas.state == 21)) {
                    fire = true;
                }
            }
        }
        // Maps moveDir to a walking row: for eight-facing shapes 1 to 4 give rows 8 to 11 and 6 to
        // 9 give 12 to 15, skipping 5; two-facing shapes use row 2 for 4 and row 3 for 6;
        // single-facing shapes use row 1.
        int currentAnim = -1;
        if(moveDir > 0) {
            direction = moveDir;
            if(frameCount[shapeIndex] == 8) {
                if(moveDir >= 6) {
                    moveDir -= 2;
                } else {
                    moveDir--;
                }
                currentAnim = 8 + moveDir;
            } else
            if(frameCount[shapeIndex] == 2) {
                if(moveDir == 4) {
                    currentAnim = 2;
                }
                if(moveDir == 6) {
                    currentAnim = 3;
                }
            } else
            if(frameCount[shapeIndex] == 1 && moveDir > 0) {
                currentAnim = 1;
            }
        }
        // Units of type 9 and up die slowly: health keeps falling, each tick hits neighbours
        // through blastNearby, and they are removed once below -20, or below -30 for type 12,
        // whose sinking draw uses that span.
        if(health <= 0) {
            if(type >= 9) {
                health--;
                // A dying type 10 throws one falling sprite every third tick (health -2, -5, -8
                // ...) while drops remain.
                if(type == 10 && bombCount > 0 && Math.abs(health) % 3 == 2 && (GameCanvas.state == 20 || GameCanvas.state == 21)) {
                    Actor actor = new Actor();
                    actor.launch(posX + width / 2, posY + height / 2, 15, -1);
                    actor.animStep = 138;
                    actor.velocityX = 5;
                    actor.anchor = Graphics.HCENTER | Graphics.BOTTOM;
                    actor.velocityY = 18;
                    GameCanvas.addSprite(actor, 2);
                    bombCount--;
                }
                blastNearby();
                if(health < -20 && type != 12 || health < -30) {
                    die();
                }
                return;
            }
            // Other units die at once; the branches below only choose the death visuals from
            // damageSource and type.
            die();
            // Melee kills (source 3) split half the time; the pieces take the current frame's
            // offsets so they start where the sprite was drawn.
            if(damageSource == 3 && type != 6 && GameCanvas.randomInt(2) == 0) {
                // the body splits into two falling halves
                Actor head = new Actor();
                int headFrame = frameTable[shapeIndex][animFrame][animStep * 3];
                head.launch(posX + 3 + animTable[shapeIndex][headFrame][0], posY, 14 - animTable[shapeIndex][headFrame][1] - GameCanvas.getSpriteHeight(frameBase[shapeIndex] + headFrame), -1);
                head.velocityX = -5;
                head.animStep = frameBase[shapeIndex] + headFrame;
                head.anchor = Graphics.LEFT | Graphics.BOTTOM;
                head.velocityY = 10;
                GameCanvas.addSprite(head, 2);
                int bodyFrame;
                // Body frame for the facing, 0 up, 3 left, 1 right and 2 down, the same choice
                // draw makes for the overlay frame.
                if(direction < 4) {
                    bodyFrame = 0;
                } else
                if(direction == 4) {
                    bodyFrame = 3;
                } else
                if(direction == 6) {
                    bodyFrame = 1;
                } else
                {
                    bodyFrame = 2;
                }
                Actor body = new Actor();
                body.launch(posX + 3 + animTable[type][bodyFrame][0], posY, 14 - animTable[type][bodyFrame][1], -1);
                body.velocityX = 5;
                body.animStep = frameBase[type] + bodyFrame;
                body.anchor = Graphics.LEFT | Graphics.BOTTOM;
                body.velocityY = 10;
                GameCanvas.addSprite(body, 2);
            } else
            if(type == 6) {
                // Type 6 explodes on death with radius 15 and a type 8 burst.
                explode(15);
                Actor burst = new Actor();
                burst.launch(posX + width / 2, posY, 0, 8);
                burst.anchor = Graphics.HCENTER | Graphics.BOTTOM;
                GameCanvas.addSprite(burst, 2);
                dead = true;
            } else
            if(damageSource != 4 && (damageSource == 0 || damageSource == 3 || type >= 5)) {
                // Kills by weapon 1, 2 or 5 on types 5 and 7 leave a burst effect; during play
                // type 5 uses effect 36, centred and in group 5, half the time, else 28.
                if(damageSource != 0 && damageSource != 3) {
                    if(type <= 7) {
                        int effect = -1;
                        if(type == 5) {
                            if(GameCanvas.state != 21 && GameCanvas.state != 20 || GameCanvas.randomInt(2) != 0) {
                                effect = 28;
                            } else {
                                effect = 36;
                            }
                        }
                        if(type == 7) {
                            effect = 34;
                        }
                        Actor burst = new Actor();
                        burst.launch(posX + width / 2, posY, 0, effect);
                        if(effect != 36) {
                            burst.anchor = Graphics.HCENTER | Graphics.BOTTOM;
                            GameCanvas.addSprite(burst, 2);
                        } else {
                            burst.posY -= GameCanvas.getSpriteHeight(94 + effect) / 2;
                            burst.anchor = Graphics.HCENTER | Graphics.VCENTER;
                            GameCanvas.addSprite(burst, 5);
                        }
                    }
                } else {
                    // Bullet or melee kills switch to row 16 and show the type's icon effect once,
                    // when the row is first entered; shapes with no row 16 return before any
                    // animation.
                    currentAnim = 16;
                    if(animFrame != 16 && iconFrame[type] >= 0) {
                        Actor icon = new Actor();
                        icon.launch(posX + width / 2, posY, 0, iconFrame[type]);
                        icon.anchor = Graphics.HCENTER | Graphics.BOTTOM;
                        GameCanvas.addSprite(icon, 2);
                    }
                    if(16 >= frameTable[shapeIndex].length || frameTable[shapeIndex][16] == null || frameTable[shapeIndex][16].length <= 0) {
                        return;
                    }
                }
            } else
            {
                // Blast kills, and kills of types 0 to 4 by the other weapons, throw a falling
                // body sprite away from the hit side; types 5 and 7 use fixed sprites and
                // directions.
                Actor corpse = new Actor();
                corpse.launch(posX + width / 2, posY, 0, -1);
                corpse.velocityX = hitSide == 4 ? -5 : 5;
                if(type == 7) {
                    corpse.animStep = 139;
                    corpse.velocityX = -5;
                } else
                if(type == 5) {
                    corpse.animStep = 138;
                    corpse.velocityX = 5;
                } else
                {
                    corpse.animStep = 137;
                }
                corpse.anchor = Graphics.HCENTER | Graphics.BOTTOM;
                corpse.velocityY = 18;
                GameCanvas.addSprite(corpse, 2);
            }
        }
        // Row 16, once entered, is kept.
        if(animFrame == 16) {
            currentAnim = animFrame;
        }
        // With no move, eight-facing shapes stand on the idle row for their facing (direction - 1,
        // or direction - 2 past the centre 5); others use row 0.
        if(currentAnim == -1) {
            if(frameCount[shapeIndex] == 8) {
                if(direction < 6) {
                    currentAnim = direction - 1;
                } else
                {
                    currentAnim = direction - 2;
                }
            } else
            {
                currentAnim = 0;
            }
        }
        // Rows beyond the shape's table are not used.
        if(currentAnim >= frameTable[shapeIndex].length) {
            currentAnim = -1;
        }
        if(this == player && GameCanvas.state == 21) {
            int checkpoints[][] = {
                {
                    1, 1277
                }, {
                    1, 1762
                }, {
                    2, 1500
                }, {
                    3, 1756
                }
            };
            for(int checkIndex = 0; checkIndex < checkpoints.length; checkIndex++) {
                // Each checkpoint is {level+1, y}. It fires event 19 + index while the player is
                // within 10 pixels above that y.
                if(GameCanvas.level + 1 == checkpoints[checkIndex][0] && posY <= checkpoints[checkIndex][1] && posY >= checkpoints[checkIndex][1] - 10) {
                    GameCanvas.unlockAchievement(19 + checkIndex);
                }
            }

        }
        // Staying in the same row advances a step and moves the unit by that step's dx, dy through
        // moveTo, which can refuse or adjust the move; a new row restarts at step 0 without
        // moving. A hit with no row chosen keeps the current row and step.
        if(currentAnim >= 0 || hitSide >= 0) {
            if(currentAnim == animFrame) {
                animStep++;
                if(animStep >= frameTable[shapeIndex][animFrame].length / 3) {
                    animStep = 0;
                }
                moveTo(posX + frameTable[shapeIndex][animFrame][(animStep * 3) + 1], posY + frameTable[shapeIndex][animFrame][(animStep * 3) + 2], width, height, false);
            } else
            if(currentAnim >= 0) {
                animStep = 0;
            } else
            {
                currentAnim = animFrame;
            }
            animFrame = currentAnim;
        }
        // Four-facing sheets have no diagonal frames, so facings 1 and 3 snap to 2 and 7 and 9 to
        // 8; single-facing types always face 8.
        if(frameCount[type] == 4 && direction % 2 == 1) {
            if(direction < 4) {
                direction = 2;
            } else
            {
                direction = 8;
            }
        } else
        if(frameCount[type] == 1) {
            direction = 8;
        }
        attackPhase = 0;
        // Type 6 never fires.
        if(fire && type != 6) {
            int delay = fireDelay[weaponLevel];
            // Between shots, fireTimer must pass fireDelay for the current weapon. For example,
            // weapon 0 (delay 1) can fire at most every second tick.
            if(fireTimer >= 0 && fireTimer <= delay) {
                return;
            }
            int targetInfo[] = pickShot();
            if(targetInfo == null) {
                return;
            }
            fireTimer = 0;
            attackPhase = 1;
            if(this == player) {
                // try a melee hit first
                int savedWeaponLevel = weaponLevel;
                // Level 3 gives melee damage 50 over 10 pixels, and findHit returns null unless a
                // unit of type 7 or below is struck. On a hit type stays 4, the melee pose that
                // the lastHitTime check later undoes.
                weaponLevel = 3;
                type = 4;
                Actor hitActor = findHit(targetInfo, rangeByType[weaponLevel], false);
                weaponLevel = savedWeaponLevel;
                if(hitActor != null) {
                    lastHitTime = GameCanvas.tick;
                    return;
                }
                // A weapon-0 press starts a burst of three shots: the first sets 3 and spends one,
                // and the auto-fire above spends the other two, each after the fire delay.
                if(sparkCount <= 0 && (GameCanvas.state == 20 || GameCanvas.state == 21) && weaponLevel == 0) {
                    sparkCount = 3;
                }
                type = 1 + weaponLevel;
                if(sparkCount > 0) {
                    sparkCount--;
                }
            }
            // Every weapon except 1 wakes sleeping units, and the player's shots also request a
            // sound by weapon level.
            if(weaponLevel != 1) {
                wakeNearby(targetInfo[0], targetInfo[1]);
                if(player == this) {
                    GameCanvas.requestSound(weaponLevel);
                }
            }
            // Levels 2 and 5 launch a travelling shot: the player's flies to the cursor, an AI's
            // to a point one range beyond the muzzle along its facing. Other levels hit at once
            // along the ray.
            if(weaponLevel == 2 || weaponLevel == 5) {
                Actor actor = new Actor();
                if(player == this) {
                    actor.targetX = targetX;
                    actor.targetY = targetY;
                } else
                {
                    actor.targetX = targetInfo[0] + rangeByType[weaponLevel] * ((direction - 1) % 3 - 1);
                    actor.targetY = targetInfo[1] + rangeByType[weaponLevel] * ((direction - 1) / 3 - 1);
                }
                if(type == 9) {
                    actor.launch(targetInfo[0] - 4, targetInfo[1] + 11, targetInfo[2], 1);
                } else
                {
                    actor.launch(targetInfo[0], targetInfo[1], targetInfo[2], 1);
                }
                actor.anchor = Graphics.HCENTER | Graphics.VCENTER;
                actor.shotPower = rangeByType[weaponLevel];
                actor.weaponLevel = weaponLevel;
                GameCanvas.addSprite(actor, 2);
            } else
            {
                findHit(targetInfo, rangeByType[weaponLevel], false);
            }
            // Firing weapon 1 or 2 spends ammo; when the slot empties the player falls back to the
            // highest lower weapon with ammo and type follows it down. Example: weapon 2 at 0 with
            // ammo[1] = 5 drops to weapon 1 and type 2.
            if(this == player && weaponLevel != 0 && weaponLevel != 3) {
                ammo[weaponLevel]--;
                for(; weaponLevel > 0 && ammo[weaponLevel] <= 0; weaponLevel--) {
                    type--;
                }

                GameCanvas.statsDirty = true;
            }
        }
    }

    /**
     * Returns the shot origin as {x, y, height, direction}. x and y come from the aim frame's
     * muzzle offset in animTable[type], and height is 14, or a computed value for sideways shots
     * of four-facing sheets, whose y is the box middle. The aim frame is 4 to 7 by facing on
     * four-facing sheets, 2 or 3 by row parity for type 12 and 1 otherwise; type 12 always shoots
     * in direction 8.
     */
    private final int[] pickShot() {
        int aim;
        if(type == 12) {
            aim = 2 + animFrame % 2;
        } else
        if(frameCount[type] != 4) {
            aim = 1;
        } else
        if(direction < 4) {
            aim = 4;
        } else
        if(direction == 4) {
            aim = 7;
        } else
        if(direction == 6) {
            aim = 5;
        } else
        {
            aim = 6;
        }
        if(frameCount[type] == 4 && (direction == 4 || direction == 6)) {
            return (new int[] {
                posX + 3 + animTable[type][aim][2], posY - height / 2, 14 + animTable[type][aim][3] - height / 2, type == 12 ? 8 : direction
            });
        } else
        {
            return (new int[] {
                posX + 3 + animTable[type][aim][2], posY - animTable[type][aim][3], 14, type == 12 ? 8 : direction
            });
        }
    }

    /**
     * Marks the unit dead and, only in states 20 and 21, does the kill bookkeeping: kills of other
     * units count in resultCounts[type - 5], add score and may extend the combo. The player's
     * death starts the game-over timer, and killing type 12 while the player lives starts it with
     * canContinue set.
     */
    private final void die() {
        dead = true;
        if(GameCanvas.state != 20 && GameCanvas.state != 21) {
            return;
        }
        if(this != GameCanvas.player) {
            // A kill counts towards the combo only if fewer than 20 ticks passed since the
            // last one. The combo is capped at 10.
            if(nearMissCount < 20) {
                if(comboCount < 10) {
                    comboCount++;
                }
            } else
            {
                comboCount = 1;
            }
            nearMissCount = 0;
            GameCanvas.resultCounts[type - 5]++;
            // From three chained kills the score is multiplied by comboCount - 1, capped at 10,
            // and a -2 label shows that multiplier for 10 ticks. Example: type 7 (40 points) at
            // difficulty 2 with comboCount 4 scores 40 * 2 * 3 = 240.
            if(comboCount >= 3) {
                if(comboCount == 3) {
                    // The third kill starts the combo text that draw shows above the player.
                    comboStartTime = GameCanvas.tick;
                }
                comboTimer = 20;
                GameCanvas.addScore((scoreValue[type] * GameCanvas.difficulty) * Math.min(comboCount - 1, 10));
                Actor actor = new Actor();
                actor.launch(posX + width / 2, posY - height / 2, 20, -2);
                actor.animStep = Math.min(comboCount - 1, 10);
                actor.health = 10;
                GameCanvas.addSprite(actor, 2);
            } else
            {
                GameCanvas.addScore(scoreValue[type] * GameCanvas.difficulty);
            }
        } else
        if(GameCanvas.gameOverTimer < 0) {
            GameCanvas.gameOverTimer = 0;
        }
        if(type == 12 && player.health > 0 && GameCanvas.gameOverTimer < 0) {
            GameCanvas.gameOverTimer = 0;
            GameCanvas.canContinue = true;
        }
    }

    /**
     * Blasts around the box centre: plays sound 1 below radius 20 or sound 4 otherwise, adds a
     * type 7 flash tile, wakes units and queues damageByType[weaponLevel], from this actor's own
     * level, on every actor in groups 3 and 4 within reach. The flash is skipped in state 21,
     * gameMode 0, level 7 when its top would lie above y 120.
     */
    private final void explode(int radius) {
        if(radius < 20) {
            GameCanvas.playSound(1);
        } else
        {
            GameCanvas.playSound(4);
        }
        GameCanvas.requestVibrate();
        int midX = posX + width / 2;
        int midY = posY - height / 2;
        if(GameCanvas.state != 21 || GameCanvas.gameMode != 0 || GameCanvas.level != 7 || midY - GameCanvas.getSpriteHeight(148) / 2 >= 120) {
            Actor flash = new Actor();
            flash.spawnTile(midX - GameCanvas.getSpriteWidth(148) / 2, midY + GameCanvas.getSpriteHeight(148) / 2, 7);
            GameCanvas.addSprite(flash, 0);
        }
        int radiusSq = radius * radius;
        wakeNearby(midX, midY);
        for(int group = 4; group >= 3; group--) {
            if(actorLists[group] == null) {
                continue;
            }
            for(int i = 0; i < actorLists[group].length && actorLists[group][i] != null; i++) {
                Actor target = actorLists[group][i];
                // Distance runs from the centre to the target's box edge, 0 inside the box, with
                // the vertical part scaled by 91/56, so blasts reach less far up and down.
                // Example: radius 30 hits a target 10 pixels above (scaled to 16, 256 < 900) but
                // not one 20 pixels above (32, 1024).
                int dx = Math.max(0, Math.abs((target.posX + target.width / 2) - midX) - target.width / 2);
                int dy = scaleSize(Math.max(0, Math.abs((target.posY - target.height / 2) - midY) - target.height / 2));
                if(dx * dx + dy * dy < radiusSq) {
                    // Assigns rather than adds, so overlapping blasts in one tick leave the last
                    // one's damage.
                    target.pendingDamage = damageByType[weaponLevel];
                    target.damageSource = 4;
                    if(target.posX + target.width / 2 > midX) {
                        target.hitSide = 6;
                    } else
                    {
                        target.hitSide = 4;
                    }
                }
            }

        }

    }

    /**
     * Queues 1 damage with source 4 on actors whose box comes within 5 pixels of this one,
     * skipping the player and, in group 3, every type but 2, 4 and 25. It also requests a sound (1
     * for type 28, else 4), vibration and at least one tick of screen shake. Crumbling tiles and
     * dying large units call it every tick.
     */
    public final void blastNearby() {
        if(type == 28) {
            GameCanvas.requestSound(1);
        } else
        {
            GameCanvas.requestSound(4);
        }
        GameCanvas.requestVibrate();
        GameCanvas.shakeTimer = Math.max(1, GameCanvas.shakeTimer);
        int unusedX = 0;
        int unusedY = 0;
        for(int group = 4; group >= 3; group--) {
            if(actorLists[group] == null) {
                continue;
            }
            for(int i = 0; i < actorLists[group].length && actorLists[group][i] != null; i++) {
                Actor target = actorLists[group][i];
                if(target != player && (group != 3 || target.type == 4 || target.type == 2 || target.type == 25) && target.posX < posX + width + 5 && target.posX + target.width > (posX - 5) && target.posY > (posY - height) - 5 && target.posY - target.height < posY + 5) {
                    target.pendingDamage = 1;
                    target.damageSource = 4;
                    if(target.posX + target.width / 2 > posX + width / 2) {
                        target.hitSide = 6;
                    } else
                    {
                        target.hitSide = 4;
                    }
                }
            }

        }

    }

    /**
     * Casts a ray of length distance from targetInfo's {x, y, height, direction} and finds the
     * nearest actor it reaches in group 4, then group 3. With queryOnly it only returns that
     * actor. Otherwise it applies this actor's weaponLevel: level 3 counts only units of type 7 or
     * below, level 1 spawns a grenade effect and a radius-12 blast at the impact point or the
     * ray's end, levels 0 and 3 add damage, and levels 2 and 5 turn this actor into a blast at the
     * impact point.
     */
    private final Actor findHit(int targetInfo[], int distance, boolean queryOnly) {
        if(GameCanvas.state != 20 && GameCanvas.state != 21) {
            return null;
        }
        Actor hitActor = null;
        int impactX = targetInfo[0];
        int impactY = targetInfo[1];
        int direction = targetInfo[3];
        // The player's shots widen group-4 targets by 10 pixels across the ray; group 3, scanned
        // second, gets no widening.
        int padding = this == player ? 10 : 0;
        // Default end point at full reach, with diagonals halving each axis; a hit replaces it
        // with the point of impact.
        int impactRangeX = impactX + distance * ((direction - 1) % 3 - 1) / (1 + direction % 2);
        int impactRangeY = impactY + distance * ((direction - 1) / 3 - 1) / (1 + direction % 2);
        for(int group = 4; group >= 3; group--) {
            if(actorLists[group] == null) {
                continue;
            }
            if(group == 3) {
                padding = 0;
            }
            for(int i = 0; i < actorLists[group].length && actorLists[group][i] != null; i++) {
                Actor candidate = actorLists[group][i];
                if(candidate == this || candidate.role == 1 && candidate.type == 9) {
                    continue;
                }
                // For straight directions a candidate is hit when the ray crosses its box within
                // the remaining distance; distance then shrinks to the gap, so later candidates
                // must be nearer. Example: direction 6 from x 100 with distance 90 hits a box
                // spanning x 150 to 165 and leaves distance 50.
                if(direction == 2) {
                    if(impactX >= candidate.posX - padding && impactX < candidate.posX + candidate.width + padding && impactY >= candidate.posY - candidate.height && impactY - distance < candidate.posY) {
                        distance = impactY - candidate.posY;
                        hitActor = candidate;
                        impactRangeY = candidate.posY;
                    }
                } else
                if(direction == 8) {
                    if(impactX >= candidate.posX - padding && impactX < candidate.posX + candidate.width + padding && impactY < candidate.posY && impactY + distance > candidate.posY - candidate.height) {
                        distance = candidate.posY - candidate.height - impactY;
                        hitActor = candidate;
                        impactRangeY = candidate.posY - candidate.height;
                    }
                } else
                if(direction == 6) {
                    if(impactY <= candidate.posY + padding && impactY > candidate.posY - candidate.height - padding && impactX < candidate.posX + candidate.width && impactX + distance > candidate.posX) {
                        distance = candidate.posX - impactX;
                        hitActor = candidate;
                        impactRangeX = candidate.posX;
                    }
                } else
                if(direction == 4) {
                    if(impactY <= candidate.posY + padding && impactY > candidate.posY - candidate.height - padding && impactX - distance < candidate.posX + candidate.width && impactX >= candidate.posX) {
                        distance = impactX - candidate.posX - candidate.width;
                        hitActor = candidate;
                        impactRangeX = candidate.posX + candidate.width;
                    }
                } else
                if(direction == 1) {
                    // Diagonals test a box in the matching quadrant by a Manhattan distance that
                    // is 0 on any axis the box already overlaps.
                    if(impactX >= candidate.posX && impactY > candidate.posY - candidate.height && Math.max(impactX - candidate.posX - candidate.width, 0) + Math.max(impactY - candidate.posY, 0) < distance) {
                        distance = Math.max(impactX - candidate.posX - candidate.width, 0) + Math.max(impactY - candidate.posY, 0);
                        hitActor = candidate;
                        impactRangeX = Math.min(candidate.posX + candidate.width, impactX);
                        impactRangeY = Math.min(candidate.posY, impactY);
                    }
                } else
                if(direction == 3) {
                    if(impactX < candidate.posX + candidate.width && impactY > candidate.posY - candidate.height && Math.max(candidate.posX - impactX, 0) + Math.max(impactY - candidate.posY, 0) < distance) {
                        distance = Math.max(candidate.posX - impactX, 0) + Math.max(impactY - candidate.posY, 0);
                        hitActor = candidate;
                        impactRangeX = Math.max(candidate.posX, impactX);
                        impactRangeY = Math.min(candidate.posY, impactY);
                    }
                } else
                if(direction == 7) {
                    if(impactX >= candidate.posX && impactY <= candidate.posY && Math.max(impactX - candidate.posX - candidate.width, 0) + Math.max(candidate.posY - candidate.height - impactY, 0) < distance) {
                        distance = Math.max(impactX - candidate.posX - candidate.width, 0) + Math.max(candidate.posY - candidate.height - impactY, 0);
                        hitActor = candidate;
                        impactRangeX = Math.min(candidate.posX + candidate.width, impactX);
                        impactRangeY = Math.max(candidate.posY - candidate.height, impactY);
                    }
                } else
                if(direction == 9 && impactX < candidate.posX + candidate.width && impactY <= candidate.posY && Math.max(candidate.posX - impactX, 0) + Math.max(candidate.posY - candidate.height - impactY, 0) < distance) {
                    distance = Math.max(candidate.posX - impactX, 0) + Math.max(candidate.posY - candidate.height - impactY, 0);
                    hitActor = candidate;
                    impactRangeX = Math.max(candidate.posX, impactX);
                    impactRangeY = Math.max(candidate.posY - candidate.height, impactY);
                }
            }

        }

        if(queryOnly) {
            return hitActor;
        }
        // Melee only connects with units of type 7 or below; anything else reports no hit and
        // applies nothing.
        if(weaponLevel == 3 && (hitActor == null || hitActor.role != 0 || hitActor.type > 7)) {
            return null;
        }
        if(weaponLevel == 1) {
            Actor grenade = new Actor();
            grenade.launch(impactRangeX, impactRangeY, 0, 12);
            grenade.anchor = Graphics.HCENTER | Graphics.BOTTOM;
            GameCanvas.addSprite(grenade, 2);
            grenade.weaponLevel = 1;
            grenade.explode(12);
        }
        if(hitActor != null) {
            if(weaponLevel == 0 || weaponLevel == 3) {
                hitActor.pendingDamage += damageByType[weaponLevel];
                hitActor.hitSide = direction;
                if(weaponLevel == 0) {
                    wakeNearby(hitActor.posX, hitActor.posY);
                }
            } else
            if(weaponLevel == 2 || weaponLevel == 5) {
                // The shot itself moves to the impact point and turns into the -6 blast rings.
                posX = impactRangeX;
                posY = impactRangeY;
                offsetY = 0;
                explode(30);
                type = -6;
                anchor = Graphics.HCENTER | Graphics.BOTTOM;
            }
            hitActor.damageSource = weaponLevel;
        }
        if(this == player && weaponLevel != 2 && weaponLevel != 3 && weaponLevel == 5) {
            if(hitActor != null) {
                player.targetX = hitActor.posX + hitActor.width / 2;
                player.targetY = ((hitActor.posY - hitActor.height / 2) - GameCanvas.getSpriteHeight(93) / 2) - 10;
            } else
            {
                player.targetX = impactRangeX;
                player.targetY = impactRangeY;
            }
            GameCanvas.markerTimer = GameCanvas.tick + 4;
        }
        return hitActor;
    }

    /**
     * Tries to place this actor's box at posX, posY with the given size. Outside states 20 and 21
     * it just sets the position. Otherwise it clamps the box to the map and to the top and bottom
     * limits, pushes it out of one overlapping actor from groups 3 and up, and rejects the move if
     * a second correction is needed or the pushed box still overlaps; on success it also triggers
     * pickups in group 1. With queryOnly it changes nothing and returns whether the box fits as
     * asked, ignoring the player.
     */
    public final boolean moveTo(int posX, int posY, int width, int height, boolean queryOnly) {
        if(GameCanvas.state != 20 && GameCanvas.state != 21) {
            this.posX = posX;
            this.posY = posY;
            return true;
        }
        Actor hits[] = new Actor[20];
        int hitCount = 0;
        // doubled center coordinates of the requested box
        int centerX = 2 * posX + width;
        // Boxes are bottom-anchored, so the doubled vertical centre is 2 * posY - height.
        int centerY = 2 * posY - height;
        int borderFlags = 0;
        // Top limit: the box's top row, posY - height + 1, may not lie above cameraFloor + 15, or
        // above 120 on level 7 of gameMode 0 in state 21 for all but type 12 units.
        int maxY = GameCanvas.cameraFloor + 15;
        if(GameCanvas.state == 21 && GameCanvas.gameMode == 0 && GameCanvas.level == 7 && (role != 0 || type != 12)) {
            maxY = 120;
        }
        if(posX < 0) {
            if(queryOnly) {
                return false;
            }
            // Each border clamp counts as one correction in borderFlags.
            borderFlags++;
            posX = 0;
        }
        if(posX + width > GameCanvas.mapWidth) {
            if(queryOnly) {
                return false;
            }
            borderFlags++;
            posX = GameCanvas.mapWidth - width;
        }
        if(posY - height + 1 < maxY) {
            if(queryOnly) {
                return false;
            }
            borderFlags++;
            posY = (maxY + height) - 1;
        }
        // Bottom limit: the map height, and for the player also the lower edge of the back buffer.
        int minSpacing = GameCanvas.mapHeight;
        if(this == player) {
            minSpacing = Math.min(GameCanvas.bufferTop + GameCanvas.backBuffer.getHeight(), minSpacing);
        }
        if(posY >= minSpacing) {
            if(queryOnly) {
                return false;
            }
            borderFlags++;
            posY = minSpacing - 1;
        }
        for(int group = actorLists.length - 1; group >= 3; group--) {
            if(actorLists[group] == null) {
                continue;
            }
            for(int i = 0; i < actorLists[group].length && actorLists[group][i] != null; i++) {
                Actor other = actorLists[group][i];
                if(other == this || other == player && queryOnly) {
                    continue;
                }
                // gap is twice the larger of the horizontal and vertical edge distances and is
                // negative only when the boxes overlap on both axes. Example: boxes at x 0 and 8,
                // both 10 wide, give |10 - 26| - 20 = -4, a 2-pixel overlap. Actors within 15
                // pixels (gap below 30) are kept in hits for the final recheck, up to 19 of them.
                int gap = Math.max(Math.abs((centerX - other.posX * 2) - other.width) - width - other.width, Math.abs((centerY - other.posY * 2) + other.height) - height - other.height);
                if(gap >= 30 || hitCount >= hits.length - 1) {
                    continue;
                }
                hits[hitCount] = actorLists[group][i];
                hitCount++;
                if(gap < 0) {
                    if(queryOnly) {
                        if(role != 0 || type <= 7 || other != player) {
                            return false;
                        }
                    }
                    // Moving into a type-9 tile costs a unit one damage each time, and units of
                    // type 9 or above hurt the player on contact.
                    if(role == 0 && other.role == 1 && other.type == 9) {
                        pendingDamage++;
                    }
                    if(role == 0 && type >= 9 && other == player && !queryOnly) {
                        player.pendingDamage++;
                        player.damageSource = 0;
                    }
                    // Only one correction is allowed: a second overlap, or an overlap after a
                    // border clamp, fails the move.
                    if(borderFlags != 0) {
                        return false;
                    }
                    borderFlags++;
                    int dx = centerX - other.posX * 2 - other.width;
                    int dy = centerY - other.posY * 2 + other.height;
                    // Pushes out along the axis where the overlap is smaller, snapping the box to
                    // the other's edge, and recomputes the doubled centre for the next checks.
                    if(Math.abs(dx) - width - other.width >= Math.abs(dy) - height - other.height) {
                        if(dx <= 0) {
                            posX = other.posX - width;
                        } else
                        {
                            posX = other.posX + other.width;
                        }
                        centerX = 2 * posX + width;
                    } else
                    {
                        if(dy <= 0) {
                            posY = other.posY - other.height;
                        } else
                        {
                            posY = other.posY + height;
                        }
                        centerY = 2 * posY - height;
                    }
                }
            }

        }

        if(queryOnly) {
            return true;
        }
        // After any correction the new box must lie inside the limits and clear of every
        // remembered neighbour, or the move fails and the actor keeps its old position.
        if(borderFlags > 0) {
            if(posX >= 0 && posX + width <= GameCanvas.mapWidth && posY - height + 1 >= maxY && posY < minSpacing) {
                for(int hitIndex = 0; hitIndex < hits.length && hits[hitIndex] != null; hitIndex++) {
                    Actor other = hits[hitIndex];
                    int overlap = Math.max(Math.abs((centerX - other.posX * 2) - other.width) - width - other.width, Math.abs((centerY - other.posY * 2) + other.height) - height - other.height);
                    if(overlap < 0) {
                        return false;
                    }
                }

            } else
            {
                return false;
            }
        }
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        // The player collects every pickup; other actors trigger only type 15.
        if(actorLists[1] != null) {
            for(int i = 0; i < actorLists[1].length && actorLists[1][i] != null; i++) {
                Actor pickup = actorLists[1][i];
                if (this != player && pickup.type != 15) continue;
                int gap = Math.max(Math.abs((centerX - pickup.posX * 2) - pickup.width) - width - pickup.width, Math.abs((centerY - pickup.posY * 2) + pickup.height) - height - pickup.height);
                if(gap < 0) {
                    pickup.collide();
                }
            }

        }

        return true;
    }

    /**
     * Consumes this pickup for the player; while the player is dead it stays. Type 10 heals 10 up
     * to the player's maximum, 11 and 12 give weapons 1 and 2, 15 explodes, 29 and 30 score 1000
     * and 32 adds 50 coins, the last two showing a label effect at the player.
     */
    private final void collide() {
        if(player.health <= 0) {
            return;
        }
        dead = true;
        int selectedWeapon = -1;
        switch(type) {
        case 10:
            player.health = Math.min(player.health + 10, maxHealth[player.type]);
            GameCanvas.energyDirty = true;
            break;

        case 11:
            selectedWeapon = 1;
            break;

        case 12:
            selectedWeapon = 2;
            break;

        case 15:
            weaponLevel = 2;
            // weaponLevel 2 on the pickup makes the blast deal damageByType[2].
            explode(15);
            Actor burst = new Actor();
            burst.launch(posX, posY - height / 2, 0, 8);
            burst.anchor = Graphics.HCENTER | Graphics.BOTTOM;
            GameCanvas.addSprite(burst, 2);
            break;

        case 29:
        case 30:
            GameCanvas.addScore(1000);
            GameCanvas.playSound(3);
            Actor award = new Actor();
            award.launch(player.posX + player.width / 2, player.posY - player.height / 2, 40, -4);
            award.health = 10;
            GameCanvas.addSprite(award, 2);
            break;

        case 32:
            GameCanvas.coins += 50;
            Actor medal = new Actor();
            medal.launch(player.posX + player.width / 2, player.posY - player.height / 2, 40, -5);
            medal.health = 10;
            GameCanvas.addSprite(medal, 2);
            break;
        }
        if(selectedWeapon >= 0) {
            if(GameCanvas.level == 0) {
                GameCanvas.unlockAchievement(27);
            }
            GameCanvas.statsDirty = true;
            // The player switches only to a higher weapon whose slot was empty. Ammo adds 8 up to
            // 24 for weapon 1 and 4 up to 12 for weapon 2.
            if(selectedWeapon > player.weaponLevel && player.ammo[selectedWeapon] == 0) {
                player.weaponLevel = selectedWeapon;
                player.type = 1 + selectedWeapon;
                sparkCount = 0;
            }
            if(selectedWeapon == 1) {
                player.ammo[selectedWeapon] = Math.min(player.ammo[selectedWeapon] + 8, 24);
            } else
            {
                player.ammo[selectedWeapon] = Math.min(player.ammo[selectedWeapon] + 4, 12);
            }
        }
    }

    /**
     * Returns {moveDir, fire} for an AI unit, with moveDir -1 for no move. Types 10 and 12 follow
     * fixed patterns; inactive units wander and watch for the player; active ones steer towards
     * the player, or away while retreating, probing each step with moveTo in query mode, and fire
     * whenever their shot ray would reach the player.
     */
    private final int[] decide() {
        if(player.dead) {
            return (new int[] {
                -1, 0
            });
        }
        int moveDir = -1;
        boolean fire = false;
        int targetDir;
        // Type 10 moves left while a 5-pixel probe is free, then, once blocked, drops a type 5
        // unit at its right edge every 20 ticks while drops remain; a negative bombCount from
        // readFrom keeps it idle.
        if(type == 10) {
            if(bombCount < 0) {
                return (new int[] {
                    -1, 0
                });
            }
            if(moveTo(posX - 5, posY, width, height, true)) {
                return (new int[] {
                    4, 0
                });
            }
            if(bombCount > 0) {
                if(cooldown <= 0) {
                    Actor bomb = new Actor();
                    bomb.spawnAt(posX + width, posY, 5);
                    if(bomb.moveTo(posX + width, posY, bomb.width, bomb.height, false)) {
                        bombCount--;
                        cooldown = 20;
                        GameCanvas.addSprite(bomb, 4);
                    }
                } else
                {
                    cooldown--;
                }
            }
            return (new int[] {
                -1, 0
            });
        }
        // Type 12 patrols sideways, its row parity picking left or right and a blocked probe
        // reversing it, and fires while its muzzle is within 20 pixels of the living player's box
        // horizontally.
        if(type == 12) {
            if(animFrame % 2 == 0) {
                if(moveTo(posX - 3, posY, width, height, true)) {
                    targetDir = 4;
                } else
                {
                    targetDir = 6;
                }
            } else
            if(moveTo(posX + 3, posY, width, height, true)) {
                targetDir = 6;
            } else
            {
                targetDir = 4;
            }
            int targetInfo[] = pickShot();
            boolean aligned = false;
            if(targetInfo[0] > player.posX - 20 && targetInfo[0] < player.posX + player.width + 20 && player.health > 0) {
                aligned = true;
            }
            return (new int[] {
                targetDir, aligned ? 1 : 0
            });
        }
        if(!active) {
            // Idle units of type 7 or below pick a random direction about once in 50 ticks; 5
            // means stay.
            if(type <= 7 && GameCanvas.randomInt(50) == 0) {
                moveDir = 1 + GameCanvas.randomInt(9);
                if(moveDir == 5) {
                    moveDir = -1;
                }
            }
            noticePlayer();
            return (new int[] {
                moveDir, fire ? 1 : 0
            });
        }
        // Vector from this unit's centre to the player's.
        int dx = (player.posX + player.width / 2) - posX - width / 2;
        int dy = (player.posY - player.height / 2) - posY + height / 2;
        targetDir = -1;
        // Recovers the walking direction from the row: rows 8 to 11 give 1 to 4 and 12 to 15 give
        // 6 to 9, the inverse of think's mapping.
        if(animFrame >= 8 && animFrame < 8 + frameCount[shapeIndex]) {
            targetDir = 1 + animFrame - 8;
            if(targetDir > 4) {
                targetDir++;
            }
        }
        if(type != 6) {
            if(type == 9) {
                rangeByType[weaponLevel] = 90;
            }
            // Fire cycle: at 10 a new cycle begins; from 9 down to 0 each tick whose ray would
            // reach the player fires and counts down; below 0 the unit retreats, dx and dy
            // reversed, until aiTimer drops under -30 thirty ticks later and resets to 10. Each
            // cycle thus allows ten shots.
            if(aiTimer >= 0) {
                if(aiTimer == 10) {
                    targetDir = -1;
                    aiTimer--;
                } else
                if(findHit(pickShot(), rangeByType[weaponLevel], true) == player) {
                    aiTimer--;
                    fire = true;
                }
            } else
            {
                targetDir = -1;
                aiTimer--;
                dx = -dx;
                dy = -dy;
                if(aiTimer < -30) {
                    aiTimer = 10;
                }
            }
        } else
        if(Math.abs(dx) + Math.abs(dy) < (((width + height) + player.width) + player.height) / 2 + 3) {
            // Type 6 never shoots; once close enough to touch the player it queues one damage with
            // source 0 on itself, which at its starting health of 1 kills it in think and sets off
            // its explosion.
            pendingDamage = 1;
            damageSource = 0;
        }
        // preference per keypad direction: 2 = toward the player, -1 = blocked
        int steering[] = new int[10];
        for(int i = 1; i < 10; i += 2) {
            steering[i] = -1;
        }

        // Each axis prefers ±2 towards the player beyond a 3-pixel dead zone; while walking, a
        // direction that differs is kept at ±1 instead, so units do not turn at every small
        // change. Diagonals stay -1 and are reached only by combining two axes, and two-facing
        // shapes get no vertical preference.
        int stepX;
        if(dx < -3) {
            stepX = -2;
        } else
        if(dx > 3) {
            stepX = 2;
        } else
        {
            stepX = 0;
        }
        if(targetDir > 0 && frameCount[shapeIndex] != 2 && (targetDir - 1) % 3 - 1 != 0 && stepX != 2 * ((targetDir - 1) % 3 - 1)) {
            stepX = (targetDir - 1) % 3 - 1;
        }
        if(stepX != 0) {
            steering[4] = -stepX;
            steering[6] = stepX;
        }
        if(frameCount[shapeIndex] != 2) {
            int stepY;
            if(dy < -3) {
                stepY = -2;
            } else
            if(dy > 3) {
                stepY = 2;
            } else
            {
                stepY = 0;
            }
            if(targetDir > 0 && (targetDir - 1) / 3 - 1 != 0 && stepY != 2 * ((targetDir - 1) / 3 - 1)) {
                stepY = (targetDir - 1) / 3 - 1;
            }
            if(stepY != 0) {
                steering[2] = -stepY;
                steering[8] = stepY;
            }
        }
        // Each direction preferred at 2 that a 5-pixel probe allows is added to 5, combining axes
        // into a diagonal; blocked ones drop to -1. Example: free right (6) and down (8) give 5 +
        // 1 + 3 = 9.
        if(!fire) {
            moveDir = 5;
            for(int dir = 2; dir < 9; dir += 2) {
                if(steering[dir] != 2) {
                    continue;
                }
                if(!moveTo(posX + 5 * ((dir - 1) % 3 - 1), posY + 5 * ((dir - 1) / 3 - 1), width, height, true)) {
                    steering[dir] = -1;
                } else
                {
                    moveDir += dir - 5;
                }
            }

            // With no strong option, the first free direction preferred at 1 and then at 0 is
            // taken; if none is free the loop ends at 10, which becomes -1 below.
            if(moveDir == 5 && frameCount[shapeIndex] != 2) {
                for(moveDir = 2; moveDir <= 8; moveDir += 2) {
                    if(steering[moveDir] == 1 && moveTo(posX + 5 * ((moveDir - 1) % 3 - 1), posY + 5 * ((moveDir - 1) / 3 - 1), width, height, true)) {
                        break;
                    }
                }

                if(moveDir > 8) {
                    for(moveDir = 2; moveDir <= 8; moveDir += 2) {
                        if(steering[moveDir] == 0 && moveTo(posX + 5 * ((moveDir - 1) % 3 - 1), posY + 5 * ((moveDir - 1) / 3 - 1), width, height, true)) {
                            break;
                        }
                    }

                }
            } else
            if(!moveTo(posX + 5 * ((moveDir - 1) % 3 - 1), posY + 5 * ((moveDir - 1) / 3 - 1), width, height, true)) {
                // If the combined diagonal is blocked, fall back to the current walking direction
                // when it is still preferred at 2, else to the first direction preferred at 2.
                if(targetDir >= 0 && steering[targetDir] == 2) {
                    moveDir = targetDir;
                } else
                {
                    for(moveDir = 2; steering[moveDir] != 2; moveDir += 2);
                }
            }
        }

        if(moveDir > 9 || moveDir == 5) {
            moveDir = -1;
        }
        // Type 7 holds fire early in each cycle, while aiTimer is above 6 + saveData[2].
        if(fire && type == 7 && aiTimer > 6 + GameCanvas.saveData[2]) {
            fire = false;
        }
        return (new int[] {
            moveDir, fire ? 1 : 0
        });
    }

    /**
     * Activates the unit when the player is within a Manhattan distance of 100 between centres and
     * lies on the side the unit faces: above for facings 1 to 3, left for 4, right for 6, below
     * otherwise. In gameMode 1, and for type 6, units are always active.
     */
    private final void noticePlayer() {
        if(GameCanvas.gameMode == 1 || type == 6) {
            active = true;
        }
        if(active) {
            return;
        }
        if(Math.abs((posX + width / 2) - player.posX - player.width / 2) + Math.abs((posY - height / 2) - player.posY + player.height / 2) > 100) {
            return;
        }
        if(direction < 4) {
            active = player.posY < posY;
            return;
        }
        if(direction == 4) {
            active = player.posX < posX;
            return;
        }
        if(direction == 6) {
            active = player.posX > posX;
        } else
        {
            active = player.posY > posY;
        }
    }

    /**
     * Activates every actor in group 4 and the type 5 and 6 actors in group 3, except in gameMode
     * 1.
     */
    private static final void wakeNearby(int posX, int posY) {
        if(GameCanvas.gameMode == 1) {
            return;
        }
        if(actorLists[4] != null) {
            for(int i = 0; i < actorLists[4].length && actorLists[4][i] != null; i++) {
                actorLists[4][i].active = true;
            }

        }
        if(actorLists[3] != null) {
            for(int i = 0; i < actorLists[3].length && actorLists[3][i] != null; i++) {
                if(actorLists[3][i].type == 6 || actorLists[3][i].type == 5) {
                    actorLists[3][i].active = true;
                }
            }

        }
    }

    /**
     * Moves a shot (types 0 to 7) towards targetX, targetY. Each tick it first casts a findHit ray
     * as long as the next step; a hit applies the shot's weapon effect and skips the movement.
     * Otherwise it steps stepTimer pixels along the line, lowers offsetY in proportion and spends
     * shotPower, turning into -6 blast rings at radius 30 when power runs out or the target is
     * reached. Type 38 emits a type 42 effect into group 6 every tick.
     */
    private final void fallTick() {
        if(type >= 0 && type < 8) {
            // Shot types 0 to 3 map to directions 1 to 4 and 4 to 7 map to 6 to 9, skipping the
            // centre 5.
            int targetInfo[] = {
                posX, posY, offsetY, type + (type >= 4 ? 2 : 1)
            };
            if(findHit(targetInfo, Math.min(shotPower, stepTimer), false) == null) {
                int dist = Math.abs(targetX - posX) + Math.abs(targetY - posY);
                if(dist <= stepTimer) {
                    posX = targetX;
                    posY = targetY;
                    offsetY = 0;
                    shotPower = 0;
                } else
                {
                    // Moves a stepTimer share of the remaining vector, with Manhattan length as
                    // the divisor. Example: stepTimer 5 with 30, 20 left (dist 50) moves 3, 2.
                    posX += ((targetX - posX) * stepTimer) / dist;
                    posY += ((targetY - posY) * stepTimer) / dist;
                    offsetY -= (offsetY * stepTimer) / Math.min(dist, shotPower);
                    shotPower -= stepTimer;
                }
                if(shotPower <= 0) {
                    explode(30);
                    type = -6;
                    offsetY = 0;
                    anchor = Graphics.HCENTER | Graphics.BOTTOM;
                }
            }
            stepTimer++;
        }
        if(type == 38) {
            Actor smoke = new Actor();
            smoke.launch(posX, posY, 0, 42);
            smoke.anchor = Graphics.HCENTER | Graphics.VCENTER;
            GameCanvas.addSprite(smoke, 6);
        }
    }

    /**
     * Per-tick tile behaviour. Active, unbroken tiles of types 5 and 6 spawn a type 5 unit below
     * them, 46 pixels right of posX, at most five times and 70 ticks apart (cooldown runs down in
     * advance), when a query moveTo finds room. Type 14 explodes once anything hits it. Types 29
     * and 30 alternate every five ticks and show a -3 label every 50 ticks.
     */
    private final void specialTick() {
        if((type == 6 || type == 5) && bombCount < 5 && active && health > 0 && cooldown <= 0) {
            Actor bomb = new Actor();
            bomb.spawnAt(posX, posY, 5);
            int bombX = (posX + 46) - bomb.width / 2;
            if(bomb.moveTo(bombX, posY + bomb.height, bomb.width, bomb.height, true)) {
                bomb.posX = bombX;
                bomb.posY = posY + bomb.height;
                bombCount++;
                cooldown = 70;
                GameCanvas.addSprite(bomb, 4);
            }
        }
        if(type == 14 && hitSide > 0) {
            dead = true;
            weaponLevel = 2;
            explode(15);
            Actor burst = new Actor();
            burst.launch(posX + width / 2, posY - height / 2, 0, 8);
            burst.anchor = Graphics.HCENTER | Graphics.BOTTOM;
            GameCanvas.addSprite(burst, 2);
        }
        if(type == 29 || type == 30) {
            type = 29 + ((posX + GameCanvas.tick) / 5) % 2;
            if(GameCanvas.tick % 50 == 0) {
                Actor rescue = new Actor();
                rescue.launch(posX + width / 2, posY - height / 2, 40, -3);
                rescue.health = 5;
                GameCanvas.addSprite(rescue, 2);
            }
        }
    }

    /**
     * pendingKey is static, so the command is shared by every instance rather than bound to this
     * one.
     */
    public final void setCommand(int key) {
        pendingKey = key;
    }

    public final void clearCommand() {
        pendingKey = 0;
    }

    /**
     * Renders the actor in screen space by subtracting cameraX and cameraY. Units draw their body
     * from frameTable and animTable, then an overlay frame, hit feedback and the combo text; tiles
     * draw sprite 141 + type; effects draw by type. Units and tiles with negative health get
     * crumbling debris on top. Dead actors draw nothing, and debugDraw replaces everything with a
     * box outline.
     */
    public final void draw(Graphics g) {
        if(dead) {
            return;
        }
        if(debugDraw) {
            g.setColor(0);
            g.drawLine(posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, (posX + width) - 1 - GameCanvas.cameraX, posY - GameCanvas.cameraY);
            g.drawLine(posX - GameCanvas.cameraX, (posY - height) - GameCanvas.cameraY, (posX + width) - 1 - GameCanvas.cameraX, (posY - height) - GameCanvas.cameraY);
            g.drawLine(posX - GameCanvas.cameraX, ((posY - height) - hitFlag) - GameCanvas.cameraY, (posX + width) - 1 - GameCanvas.cameraX, ((posY - height) - hitFlag) - GameCanvas.cameraY);
            g.drawLine(posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, posX - GameCanvas.cameraX, ((posY - height) - hitFlag) - GameCanvas.cameraY);
            g.drawLine((posX + width) - 1 - GameCanvas.cameraX, posY - GameCanvas.cameraY, (posX + width) - 1 - GameCanvas.cameraX, ((posY - height) - hitFlag) - GameCanvas.cameraY);
            return;
        }
        if(role == 0) {
            int clipX = 0;
            int clipY = 0;
            int clipW = 0;
            int clipH = 0;
            int yOffset = 0;
            // Type 12 sinks once health passes -20: the clip cuts at its bottom line and the
            // sprite moves down by a tenth of sprite 191's height per tick.
            if(health < -20 && type == 12) {
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipW = g.getClipWidth();
                clipH = g.getClipHeight();
                yOffset = ((-20 - health) * GameCanvas.getSpriteHeight(191)) / 10;
                g.clipRect(0, 0, GameCanvas.screenWidth, posY - GameCanvas.cameraY);
            }
            if(typeKind[shapeIndex] == 2) {
                drawFrame(g, shapeIndex, frameTable[shapeIndex][animFrame][animStep * 3], posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, Graphics.LEFT | Graphics.BOTTOM);
            } else
            {
                drawFrame(g, shapeIndex, frameTable[shapeIndex][animFrame][animStep * 3], posX - GameCanvas.cameraX, posY - GameCanvas.cameraY + yOffset, Graphics.LEFT | Graphics.TOP);
            }
            int drawX = posX - GameCanvas.cameraX;
            int drawY = posY - GameCanvas.cameraY;
            if(typeKind[shapeIndex] != 2) {
                // Two ticks of shake follow a hit from source 0, and types below 5 bob one pixel
                // every four ticks.
                if(lastSeenTime > GameCanvas.tick - 2 && damageSource == 0 && type != 9) {
                    drawX += GameCanvas.randomInt(2);
                    drawY += GameCanvas.tick % 2;
                }
                if(type < 5 && (GameCanvas.tick / 4) % 2 == 0) {
                    drawY++;
                }
                int gunDir = direction;
                int gunFrame = 0;
                if(type == 12) {
                    gunFrame = animFrame % 2;
                } else
                if(frameCount[type] != 4) {
                    gunFrame = 0;
                } else
                if(gunDir < 4) {
                    gunFrame = 0;
                } else
                if(gunDir == 4) {
                    gunFrame = 3;
                } else
                if(gunDir == 6) {
                    gunFrame = 1;
                } else
                {
                    gunFrame = 2;
                }
                // Overlay frame: attackPhase picks the firing block of frameCount[type] frames,
                // then the facing frame is added. Example: a four-facing sheet firing to the left
                // draws frame 4 + 3 = 7.
                drawFrame(g, type, attackPhase * frameCount[type] + gunFrame, drawX, drawY + yOffset, Graphics.LEFT | Graphics.BOTTOM);
            }
            if(type == 9) {
                GameCanvas.drawSprite(g, 85 - posX % 3, drawX + 7, drawY, Graphics.LEFT | Graphics.BOTTOM);
            }
            if(type == 10 && posX % 3 != 0) {
                int frame = Math.abs(posX) % 3;
                if(frame != 0) {
                    GameCanvas.drawSprite(g, 191 - frame % 3, drawX + 3, drawY, Graphics.LEFT | Graphics.BOTTOM);
                    GameCanvas.drawSprite(g, 191 - frame % 3, drawX + 43, drawY, Graphics.LEFT | Graphics.BOTTOM);
                    GameCanvas.drawSprite(g, 191 - frame % 3, drawX + 55, drawY, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
            int labelX = posX - GameCanvas.cameraX;
            int labelY = posY - GameCanvas.cameraY;
            // Combo text shows for 20 ticks after comboStartTime, rising one pixel per tick and
            // switching to a larger font after 10; it is drawn twice, the first copy one pixel to
            // the right in a second colour.
            if(this == player && health > 0 && comboTimer > 0 && (GameCanvas.state == 21 || GameCanvas.state == 20) && comboStartTime + 20 > GameCanvas.tick) {
                if(GameCanvas.state == 21) {
                    if(comboStartTime + 10 < GameCanvas.tick) {
                        g.setFont(Font.getFont(0, 1, 16));
                    }
                    g.setColor(GameCanvas.palette[GameCanvas.paletteIndex]);
                    g.drawString(GameCanvas.getString(15), (labelX + width / 2) - GameCanvas.cameraX + 1, (labelY - GameCanvas.tick + comboStartTime) - 30, Graphics.HCENTER | Graphics.BOTTOM);
                    g.setColor(GameCanvas.alertColors[GameCanvas.paletteIndex]);
                    g.drawString(GameCanvas.getString(15), (labelX + width / 2) - GameCanvas.cameraX, (labelY - GameCanvas.tick + comboStartTime) - 30, Graphics.HCENTER | Graphics.BOTTOM);
                    g.setFont(GameCanvas.font);
                } else
                if(GameCanvas.state == 20) {
                    if(comboStartTime + 10 < GameCanvas.tick) {
                        g.setFont(Font.getFont(0, 1, 16));
                    }
                    g.setColor(GameCanvas.palette[GameCanvas.paletteIndex]);
                    g.drawString(GameCanvas.getString(15), (labelX + width / 2) - GameCanvas.cameraX + 1, (labelY - GameCanvas.tick + comboStartTime) - offsetY - GameCanvas.cameraY + 1 - 30, Graphics.HCENTER | Graphics.BOTTOM);
                    g.setColor(GameCanvas.alertColors[GameCanvas.paletteIndex]);
                    g.drawString(GameCanvas.getString(15), (labelX + width / 2) - GameCanvas.cameraX, (labelY - GameCanvas.tick + comboStartTime) - offsetY - GameCanvas.cameraY - 30, Graphics.HCENTER | Graphics.BOTTOM);
                    g.setFont(GameCanvas.font);
                }
            }
            // Small sparks above units of type above 7 for two ticks after a source-0 hit from
            // directions 1 to 3.
            if(type > 7 && lastSeenTime > GameCanvas.tick - 2 && hitSide > 0 && hitSide < 4 && damageSource == 0) {
                g.setColor(16755370);
                g.fillRect(labelX + width / 4 + GameCanvas.randomInt(width / 2), (labelY - 30) - GameCanvas.randomInt(8), 2, 2);
            }
            // Restores the clip saved for the sinking type 12.
            if(yOffset > 0) {
                g.setClip(clipX, clipY, clipW, clipH);
            }
        } else
        if(role == 1) {
            if(type == 31) {
                return;
            }
            // Tiles are not drawn here when g is GameCanvas.backGraphics; damageable tiles with
            // damage pending are drawn one pixel higher.
            if(g != GameCanvas.backGraphics) {
                if(type == 32) {
                    // Type 32 shows sprite type + 2 on five of every six ticks.
                    GameCanvas.drawSprite(g, 141 + (type + (GameCanvas.tick % 6 != 5 ? 2 : 0)), (posX - GameCanvas.cameraX) - (levelData[type] == null ? 0 : levelData[type][0]), (posY - GameCanvas.cameraY) - (levelData[type] != null && levelData[type][3] != type && pendingDamage != 0 ? 1 : 0), Graphics.LEFT | Graphics.BOTTOM);
                } else
                {
                    GameCanvas.drawSprite(g, 141 + type, (posX - GameCanvas.cameraX) - (levelData[type] == null ? 0 : levelData[type][0]), (posY - GameCanvas.cameraY) - (levelData[type] != null && levelData[type][3] != type && pendingDamage != 0 ? 1 : 0), Graphics.LEFT | Graphics.BOTTOM);
                }
                if(type == 15 && (GameCanvas.tick / 4) % 2 == 0) {
                    g.setColor(0xff0000);
                    g.fillRect((posX - GameCanvas.cameraX) + 4, (posY - GameCanvas.cameraY) - 6, 3, 1);
                }
            }
        } else
        if(role == 2) {
            if(type == -1) {
                // Below ground the sprite is clipped at its posY line, so it sinks out of view.
                if(offsetY < 0) {
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();
                    g.clipRect(0, 0, GameCanvas.screenWidth, posY - GameCanvas.cameraY);
                    GameCanvas.drawSprite(g, animStep, posX - GameCanvas.cameraX, (posY - offsetY) - GameCanvas.cameraY, anchor);
                    g.setClip(clipX, clipY, clipW, clipH);
                } else
                {
                    GameCanvas.drawSprite(g, animStep, posX - GameCanvas.cameraX, (posY - offsetY) - GameCanvas.cameraY, anchor);
                }
            } else
            if(type == -2) {
                // Labels change colour when fewer than 6 and then fewer than 3 ticks are left,
                // ending in 0xff0000.
                if(health < 3) {
                    g.setColor(0xff0000);
                } else
                if(health < 6) {
                    g.setColor(5570560);
                } else
                {
                    g.setColor(0);
                }
                g.drawString("x" + animStep, posX - GameCanvas.cameraX, posY - offsetY - GameCanvas.cameraY, Graphics.HCENTER | Graphics.BOTTOM);
            } else
            if(type == -4 || type == -3 || type == -5) {
                if(health < 3) {
                    g.setColor(0xff0000);
                } else
                if(health < 6) {
                    g.setColor(5570560);
                } else
                {
                    g.setColor(0);
                }
                g.drawString(GameCanvas.getString(16 - type - 3), posX - GameCanvas.cameraX, (posY - offsetY) - GameCanvas.cameraY, Graphics.HCENTER | Graphics.BOTTOM);
            } else
            if(type == -6) {
                // Blast rings: points at distance d, 12 pixels per step, appear while animStep -
                // 2d is 0 to 3 and use frames 12 to 15 by that age, so the ring grows outward
                // every two ticks. Diagonal points sit at 12 * d * 72 / 100 on each axis, 8 and 17
                // pixels.
                for(int dist = 2; dist >= 1; dist--) {
                    int ringFrame = 12 + animStep - 2 * dist;
                    if(animStep - 2 * Math.abs(dist) >= 0 && animStep - 2 * Math.abs(dist) < 4) {
                        GameCanvas.drawSprite(g, 94 + ringFrame, posX - GameCanvas.cameraX, (posY - offsetY) - GameCanvas.cameraY - dist * 12, Graphics.HCENTER | Graphics.VCENTER);
                        GameCanvas.drawSprite(g, 94 + ringFrame, (posX - GameCanvas.cameraX) - ((dist * 12 * 72) / 100), (posY - offsetY) - GameCanvas.cameraY - ((dist * 12 * 72) / 100), Graphics.HCENTER | Graphics.VCENTER);
                        GameCanvas.drawSprite(g, 94 + ringFrame, (posX - GameCanvas.cameraX) + ((dist * 12 * 72) / 100), (posY - offsetY) - GameCanvas.cameraY - ((dist * 12 * 72) / 100), Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                for(int step = 2; step >= -2; step--) {
                    int ringFrame = 12 + animStep - 2 * Math.abs(step);
                    if(animStep - 2 * Math.abs(step) >= 0 && animStep - 2 * Math.abs(step) < 4) {
                        GameCanvas.drawSprite(g, 94 + ringFrame, (posX - GameCanvas.cameraX) + step * 12, (posY - offsetY) - GameCanvas.cameraY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                for(int dist = 1; dist <= 2; dist++) {
                    int ringFrame = 12 + animStep - 2 * dist;
                    if(animStep - 2 * Math.abs(dist) >= 0 && animStep - 2 * Math.abs(dist) < 4) {
                        GameCanvas.drawSprite(g, 94 + ringFrame, (posX - GameCanvas.cameraX) - ((dist * 12 * 72) / 100), (posY - offsetY) - GameCanvas.cameraY + ((dist * 12 * 72) / 100), Graphics.HCENTER | Graphics.VCENTER);
                        GameCanvas.drawSprite(g, 94 + ringFrame, (posX - GameCanvas.cameraX) + ((dist * 12 * 72) / 100), (posY - offsetY) - GameCanvas.cameraY + ((dist * 12 * 72) / 100), Graphics.HCENTER | Graphics.VCENTER);
                        GameCanvas.drawSprite(g, 94 + ringFrame, posX - GameCanvas.cameraX, (posY - offsetY) - GameCanvas.cameraY + dist * 12, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

            } else
            {
                GameCanvas.drawSprite(g, 94 + type, posX - GameCanvas.cameraX, (posY - offsetY) - GameCanvas.cameraY, anchor);
            }
        }
        if((role == 1 || role == 0) && health < 0) {
            // crumbling debris while the actor is being destroyed
            int height = role != 1 ? GameCanvas.getSpriteHeight(frameBase[shapeIndex]) : GameCanvas.getSpriteHeight(141 + type);
            int counter = height - 8;
            for(int midY = counter; midY >= 0; midY -= 17) {
                for(int midX = Math.max(0, width - 8); midX >= 0; midX -= 17) {
                    // Debris spreads as health falls: each 17-pixel grid cell shows once (width +
                    // height) * -health / 8 exceeds its distance from the centre plus a small
                    // jitter. Example: width 15, height 10 at health -8 gives 25; cell (7, 2)
                    // loses 3 + 0 + 1 + 0 and shows with value 21, sprite 107.
                    int distance = ((width + height) * health) / -8 - Math.abs(midY - height / 2) - Math.abs(midX - width / 2) - midX % 3 - midY % 2;
                    if(distance >= 0) {
                        GameCanvas.drawSprite(g, 106 + distance % 4, (posX + midX - GameCanvas.cameraX) + (midX + distance / 4) % 17 - 8, ((posY - midY) - GameCanvas.cameraY) + (midY + midX + distance / 4) % 17 - 8, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

            }

        }
    }

    /**
     * Reads resource 0 once: a sheet count, then per sheet a frame count, and per frame two signed
     * bytes for kind-0 sheets or four otherwise. Exceptions are caught and ignored, so a short
     * resource leaves later entries null.
     */
    public static final void loadFrameTableAll() {
        if(animTable != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Application.loadBytes(0)));
            int animCount = in.readByte();
            animTable = new int[animCount][][];
            for(int type = 0; type < animTable.length; type++) {
                int count = in.readByte();
                animTable[type] = new int[count][];
                for(int frame = 0; frame < animTable[type].length; frame++) {
                    int valueCount = 4;
                    if(typeKind[type] == 0) {
                        valueCount = 2;
                    }
                    animTable[type][frame] = new int[valueCount];
                    for(int value = 0; value < animTable[type][frame].length; value++) {
                        animTable[type][frame][value] = in.readByte();
                    }
                }

            }
        } catch(Exception e) {
        }
    }

    /**
     * Reads resource 2 into 43 rows once. A row whose first byte is 0 or more takes three more
     * bytes; a negative first byte is followed by one byte stored in slot 1, leaving slots 2 and 3
     * at 0.
     */
    public static final void loadMoveTable() {
        if(moveTable != null) {
            return;
        }
        try {
            byte data[] = Application.loadBytes(2);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            moveTable = new int[43][];
            for(int type = 0; type < moveTable.length; type++) {
                moveTable[type] = new int[4];
                moveTable[type][0] = in.readByte();
                if(moveTable[type][0] >= 0) {
                    for(int value = 1; value < 4; value++) {
                        moveTable[type][value] = in.readByte();
                    }

                } else
                {
                    moveTable[type][1] = in.readByte();
                }
            }

        } catch(Exception e) {
        }
    }

    /**
     * Reads resource 6 once: a row count, then per row a length and that many signed bytes; rows
     * of length 0 or less stay null, which makes spawnTile use sprite sizes. Row 13 is cleared
     * after loading, so type 13 tiles always do.
     */
    public static final void loadLevelData() {
        if(levelData != null) {
            return;
        }
        try {
            byte data[] = Application.loadBytes(6);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            levelData = new int[in.readByte()][];
            for(int type = 0; type < levelData.length; type++) {
                int length = in.readByte();
                if(length > 0) {
                    levelData[type] = new int[length];
                    for(int value = 0; value < levelData[type].length; value++) {
                        levelData[type][value] = in.readByte();
                    }

                }
            }

            levelData[13] = null;
        } catch(Exception e) {
        }
    }

    /**
     * Reads resource 1 once: a shape count, per shape a row count, and per row a length and that
     * many signed bytes, the (frame, dx, dy) triples think steps through. Empty rows stay null.
     */
    public static final void loadFrameTable() {
        if(frameTable != null) {
            return;
        }
        try {
            byte data[] = Application.loadBytes(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            frameTable = new int[in.readByte()][][];
            for(int shape = 0; shape < frameTable.length; shape++) {
                frameTable[shape] = new int[in.readByte()][];
                for(int move = 0; move < frameTable[shape].length; move++) {
                    int length = in.readByte();
                    if(length > 0) {
                        frameTable[shape][move] = new int[length];
                        for(int offset = 0; offset < frameTable[shape][move].length; offset++) {
                            frameTable[shape][move][offset] = in.readByte();
                        }

                    }
                }

            }

        } catch(Exception e) {
        }
    }

    /**
     * Reads one spawn record: a type byte, where 20 or more means a tile of type - 20, then an x
     * byte read as 0 to 255 (-56 gives 200); y comes from GameCanvas.nextSpawnY. Units of types 5
     * and 7 then read their active flag, and type 10 reads a byte that replaces its six drops only
     * when it is 0 or negative. Units then face 8.
     */
    public final void readFrom(DataInputStream in) throws Exception {
        int spawnType = in.readByte();
        if(spawnType >= 20) {
            role = 1;
            spawnType -= 20;
        } else
        {
            role = 0;
        }
        type = spawnType;
        posX = in.readByte();
        posY = GameCanvas.nextSpawnY;
        if(posX < 0) {
            posX += 256;
        }
        if(role == 0) {
            spawnAt(posX, posY, type);
            if(type == 7 || type == 5) {
                active = in.readBoolean();
            }
            if(role == 0 && type == 10) {
                byte value = in.readByte();
                if(value <= 0) {
                    bombCount = value;
                }
            }
            direction = 8;
        } else
        {
            spawnTile(posX, posY, type);
        }
    }

    /**
     * Scales by 91/56 with integer division: 56 gives 91 and 10 gives 16.
     */
    private static final int scaleSize(int size) {
        return (91 * size) / 56;
    }

    /**
     * Draws a frame of a sheet at x, y, doing nothing before animTable is loaded or when the
     * indices are out of range. Sheets not of kind 2 add their animTable offset plus a fixed 3
     * right and 14 up; kind-2 sheets use the offset alone.
     */
    public static final void drawFrame(Graphics g, int sheet, int frame, int x, int y, int anchor) {
        if(animTable == null) {
            return;
        }
        if(sheet >= animTable.length || frame >= animTable[sheet].length) {
            return;
        }
        if(typeKind[sheet] != 2) {
            GameCanvas.drawSprite(g, frameBase[sheet] + frame, x + 3 + animTable[sheet][frame][0], y - 14 + animTable[sheet][frame][1], anchor);
        } else
        {
            GameCanvas.drawSprite(g, frameBase[sheet] + frame, x + animTable[sheet][frame][0], y + animTable[sheet][frame][1], anchor);
        }
    }

}
