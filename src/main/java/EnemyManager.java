/*
 * Runs every enemy of a level as slots in parallel arrays, up to 50 at once, with fixedX marking
 * free slots and holding x in sixteenths of a pixel. scatterEnemies randomizes starting positions
 * and arms the boss. updateEnemies acts only in screen states 6 and 22, and each tick drives every
 * occupied slot through its state machine, player attack and contact tests, damage, animation and
 * boss logic. updateSprite must follow each state change, since it picks the image from the shared
 * Resources.sprites cache and refreshes the sizes the hit tests read. drawDottedLine is a
 * standalone drawing helper.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class EnemyManager {
    // Parallel per-enemy arrays, indexed by slot; fixedX == -1979 marks a free slot.
    int[] fixedX = new int[50];
    /**
     * Vertical position in whole pixels: velocityY and the patrol steps are added to it directly,
     * without the sixteenths scaling used for x.
     */
    int[] posY = new int[50];
    /**
     * Patrol limit: compared with screenX while moving left or right (directions 0 and 1), and
     * with posY while moving up or down (directions 2 and 3).
     */
    int[] minBound = new int[50];
    /**
     * Resting height: kind 24 climbs back to it after a drop, and the boss in state 7 rises until
     * it is 96 pixels above it.
     */
    int[] baseY = new int[50];
    /**
     * Upper patrol limit, compared with the right edge (screenX + width) horizontally and with
     * posY vertically.
     */
    int[] maxBound = new int[50];
    /**
     * Whole-pixel x used by drawing and by every hit test; most states derive it from fixedX, but
     * the wall crawl in state 5 steps it directly and rebuilds fixedX from it.
     */
    int[] screenX = new int[50];
    /**
     * Written as posY >> 4 only while the enemy moves upward in direction 2.
     */
    int[] scaledY = new int[50];
    /**
     * Animation counter: advanceFrame steps it and wraps it, and updateSprite sets it back to 0.
     */
    int[] frame = new int[50];
    /**
     * 0 moves left and 1 right, 2 up and 3 down; 4 to 7 are the diagonal moves of the wall crawl
     * in state 5.
     */
    byte[] direction = new byte[50];
    /**
     * Kind code from 20 to 31; it indexes Resources.sprites directly and typeCounts at kind - 20,
     * and kind 31 is the boss throughout.
     */
    char[] kind = new char[50];
    /**
     * State codes as the update loop treats them: 0 falls after defeat, 1 bursts, 24 flies off, 2,
     * 4, 6, 7 and 8 patrol, 5 crawls, 20 drops, and 3, 9 and 21 to 23 run on timer.
     */
    byte[] state = new byte[50];
    /**
     * Countdown whose meaning depends on the state: in patrol states it is the delay before an
     * attack while the player is in range, and in timed states it is the time left before the
     * enemy returns to its base state.
     */
    byte[] timer = new byte[50];
    /**
     * Signed, so a lethal hit can leave it below zero; damage compares how far below with
     * getMaxHealth to choose between falling and bursting.
     */
    byte[] health = new byte[50];
    /**
     * Remaining chances of a pickup: each stomp uses one, and an effect spawns only when
     * GameUtil.randomBelow(100) is below 40.
     */
    byte[] drops = new byte[50];
    /**
     * Positive values count the stomps left before a stun. Negative values mean stunned: the enemy
     * is frozen, its points are halved, and the value climbs by 35 per tick until it turns
     * non-negative and is reset to 3.
     */
    int[] stunTimer = new int[50];
    /**
     * Boss bob counter, running -8, -7 up to 8 and then back to -8, a 17-tick cycle; its absolute
     * value enlarges the state 23 shot ring.
     */
    byte[] bobPhase = new byte[50];
    byte[] spareFlags = new byte[50];
    byte[] spareValues = new byte[50];
    /**
     * Horizontal speed in sixteenths of a pixel per tick, added once per tick while patrolling,
     * twice in state 4 and doubled in the drop of state 20.
     */
    byte[] velocityX = new byte[50];
    /**
     * Vertical speed in whole pixels per tick, used only by the falling state 0 and the flying-off
     * state 24.
     */
    byte[] velocityY = new byte[50];
    /**
     * width, halfWidth and height are copied from the current image by updateSprite, so they
     * change whenever the alternate or hurt image is swapped in.
     */
    byte[] width = new byte[50];
    byte[] halfWidth = new byte[50];
    byte[] height = new byte[50];
    /**
     * Image in use for each slot; it is the shared cached object, so comparing it with
     * Resources.sprites[kind] tells whether the kind's base image is showing.
     */
    Sprite[] sprites = new Sprite[50];
    /**
     * Only slots with this set are tested against the player's attack and body; the others still
     * move and animate.
     */
    boolean[] canHit = new boolean[50];
    private int[] typeCounts = new int[12]; // per-kind sprite load counters (kind - 20)
    /**
     * scatterEnemies sets it when a boss is placed, and nothing in this class clears it. While it
     * is true the boss only bobs, the arena push is off, and updateBoss skips rising and turning.
     */
    boolean bossActive;
    /**
     * scatterEnemies sets it to 1000 together with bossActive.
     */
    int bossTimer;
    // Cached state[] and kind[] of the enemy being processed.
    int currentState;
    int currentKind;

    // Points for an enemy kind, halved while the enemy is stunned.
    final int getPoints(int k) {
        // Kinds 21, 22 and 23, and any kind not listed, keep the default of 10. For example, kind
        // 29 gives 70, and 35 while stunned.
        int range = 10;
        switch (kind[k]) {
            case 24:
            case 20:
                range = 20;
                break;
            case 25:
                range = 30;
                break;
            case 26:
                range = 40;
                break;
            case 27:
            case 28:
                range = 50;
                break;
            case 29:
                range = 70;
                break;
            case 30:
                range = 80;
                break;
            case 31:
                range = 150;
                break;
        }

        // A negative stunTimer means the stun from stomping is running; integer division rounds
        // down, so kind 31 gives 75 instead of 150.
        if (stunTimer[k] < 0) {
            range /= 2;
        }

        return range;
    }

    // Full health of an enemy kind.
    static byte getMaxHealth(char enemyKind) {
        // The boss value of 40 also sets its phase threshold in updateEnemies: at or below 20
        // health the boss changes phase in levels 5 and 10.
        switch (enemyKind) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                return 1;
            case 25:
            case 26:
                return 2;
            case 27:
            case 28:
            case 29:
                return 3;
            case 30:
                return 4;
            case 31:
                return 40;
            default:
                return 1;
        }
    }

    // Timer value given to an enemy kind when it returns to its base state.
    private static int frameCountFor(int enemyKind) {
        // Used as the new timer when an enemy returns to its base state, and in patrol states that
        // timer is the delay before the next attack once the player is in range. For example,
        // kinds 27 and 29 wait 30 in-range ticks before firing again, kind 22 only 2.
        int frames;
        switch (enemyKind) {
            case 22:
                frames = 2;
                break;
            case 27:
            case 29:
                frames = 30;
                break;
            case 31:
                frames = 15;
                break;
            default:
                frames = 8;
        }

        return frames;
    }

    // Base state an enemy returns to; the boss keeps its late phases.
    private int nextState(int enemy) {
        // The boss's attack states 22 and 23 start from phases 7 and 8, so returning to those
        // phases keeps the boss in the phase it was in; everything else, boss state 21 included,
        // goes back to patrol state 2.
        if (kind[enemy] == 31) {
            if (state[enemy] == 22) {
                return 7;
            }

            if (state[enemy] == 23) {
                return 8;
            }
        }

        return 2;
    }

    // Loads the kind's sprites on first use and picks the one for the current state.
    final int updateSprite(int enemy) {
        // The shared cache holds three images per kind: the base image at kind, an alternate at
        // kind + 8 (slots 32 to 39 for kinds 24 to 31), and a hurt image at kind + 15 (slots 40 to
        // 46 for kinds 25 to 31).
        Sprite[] cache = Resources.sprites;
        currentState = state[enemy];
        char enemyKind = kind[enemy];
        int altIndex = enemyKind + 8;
        int hurtIndex = enemyKind + 15;
        // Loading happens once per kind for all enemies together, because the cache entry stays
        // filled afterwards; typeCounts records each such load.
        if (cache[enemyKind] == null) {
            typeCounts[enemyKind - 20]++;
            // The resource name is the decimal kind, so kind 25 loads "/25", its alternate "/33"
            // and its hurt image "/40".
            String path = "/" + (int) enemyKind;

            int frames;
            // Frame counts of the base strip: four for most kinds, two for kinds 21, 22 and 31,
            // and one for anything else.
            switch (enemyKind) {
                case 20:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    frames = 4;
                    break;
                case 21:
                case 22:
                case 31:
                    frames = 2;
                    break;
                default:
                    frames = 1;
            }

            cache[enemyKind] = GameUtil.loadSprite(path, frames, 1);
            // Alternate and hurt images are each checked for null on their own, and only kinds
            // from 24 and from 25 upward respectively have them.
            if (enemyKind >= 24 && cache[altIndex] == null) {
                cache[altIndex] = GameUtil.loadSprite("/" + altIndex, 1, 1);
            }

            if (enemyKind >= 25 && cache[hurtIndex] == null) {
                cache[hurtIndex] = GameUtil.loadSprite("/" + hurtIndex, 1, 1);
            }
        }

        // Image choice: the base image by default, the alternate for kinds 24 and up in the drop
        // state 20, and for kinds 25 and up the alternate in states 9 and 21 to 23 or the hurt
        // image in state 3. Kind 24 therefore keeps its base image when hurt.
        sprites[enemy] = cache[enemyKind];
        if (enemyKind >= 24 && currentState == 20) {
            sprites[enemy] = cache[altIndex];
        }

        if (enemyKind >= 25) {
            if (currentState != 9 && currentState != 21 && currentState != 22 && currentState != 23) {
                if (currentState == 3) {
                    sprites[enemy] = cache[hurtIndex];
                }
            } else {
                sprites[enemy] = cache[altIndex];
            }
        }

        // The sizes are read again on every call, because alternate and hurt images can differ in
        // size; the hit tests in updateEnemies rely on these fields being current.
        width[enemy] = (byte) sprites[enemy].getWidth();
        halfWidth[enemy] = (byte) (width[enemy] / 2);
        height[enemy] = (byte) sprites[enemy].getHeight();
        // Any state change therefore restarts the animation, which is why updateBoss refreshes
        // only while another image is showing.
        frame[enemy] = 0;
        // The callers in this class ignore the return value.
        return -1;
    }

    // Rebuilds what a slot restored from a save needs to be drawn and updated. The animation
    // restarts at frame 0: the level parser calls this too, on slots whose frame is stale.
    final void initEnemy(int enemy) {
        updateSprite(enemy);
    }

    // Scatters active enemies within their ranges and starts the boss intro.
    final void scatterEnemies() {
        // Runs over the whole array and touches only occupied slots; kind 20 and unknown kinds are
        // not in the switch and stay where they were placed.
        int count = fixedX.length;

        for (int i = count - 1; i >= 0; --i) {
            if (fixedX[i] != -1979) {
                switch (kind[i]) {
                    case 21:
                        // Kind 21 is scattered vertically within its range, so only posY changes
                        // and fixedX stays valid.
                        posY[i] += GameUtil.randomBelow(maxBound[i] - minBound[i]);
                        break;
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                        int span = maxBound[i] - minBound[i];
                        // The random offset is multiplied by -1 when span is negative.
                        screenX[i] += GameUtil.randomBelow(span) * (span < 0 ? -1 : 1);
                        // Movement derives screenX from fixedX every tick, so without rebuilding
                        // fixedX here the first update would snap the enemy back to its
                        // unscattered x.
                        fixedX[i] = screenX[i] << 4;
                        break;
                    case 31:
                        // The boss starts facing right, except in level 10, where it is placed at
                        // the right edge of its range facing left.
                        direction[i] = 1;
                        if (GameScreen.world.levelIndex == 10) {
                            direction[i] = 0;
                            screenX[i] = maxBound[i];
                            fixedX[i] = screenX[i] << 4;
                        }

                        bossActive = true;
                        bossTimer = 1000;
                }
            }
        }
    }

    // Level-specific completion when the boss leaves play.
    private void onBossKilled(int idx) {
        // checkOffscreen calls this for every slot it frees, so it returns at once for any enemy
        // other than the boss.
        if (kind[idx] != 31) {
            return;
        }
        // In level 5 leaving play does not end the game; it only hands control back through
        // levelTimer.
        if (GameScreen.world.levelIndex == 5) {
            GameScreen.world.player.levelTimer = -1;
            return;
        }

        // Outside level 5 the boss leaving play ends the level. The player is stopped, the shot,
        // enemy and effect arrays are cleared, and the player is parked at waypoint 39, shifted
        // into sixteenths for moveTo. A cutscene object then spawns 72 pixels right of and 40
        // above the player, and the ending text opens at the 208-pixel view width less two
        // borders.
        GameScreen.world.player.momentum = 0;
        GameScreen.clearArray(GameScreen.world.shots.owners);
        GameScreen.clearArray(fixedX);
        GameScreen.clearArray(GameScreen.world.effects.xs);
        GameScreen.world.player.facing = 1;
        GameScreen.world.player.moveTo(GameScreen.world.pointX[39] << 4, GameScreen.world.pointY[39] << 4, false);
        GameScreen.world.player.setPose(0);
        GameScreen.world.objects.cutsceneObject = GameScreen.world.objects.add(GameScreen.world.player.posX + 72, GameScreen.world.player.posY - 40, '\u00b3', 100);
        GameScreen.world.cameraX = GameScreen.world.finalCameraX;
        GameScreen.world.cutsceneTime = 0;
        GameScreen.world.cutscene = true;
        GameScreen.world.focusIndex = -1;
        GameScreen.messageBox = new MessageBox();
        GameScreen.messageBox.open("/end1.d", 208 - 2 * Resources.borderSize, true);
    }

    // Frees the slot once the enemy is outside the visible area.
    private void checkOffscreen(int idx) {
        // Keeps the slot while the enemy overlaps the 208-pixel view, with a margin of one width
        // at each side and one height above. For example, with width 20 and cameraX 100, a screenX
        // of 79 gives offsetX -21, so the slot is freed. Only the falling and flying-off states
        // call this, so live enemies that wander off the screen keep their slots.
        int offsetX;
        if ((offsetX = screenX[idx] - GameScreen.world.cameraX) >= -width[idx] && offsetX <= 208 + width[idx]) {
            int offsetY;
            if ((offsetY = posY[idx] - GameScreen.world.cameraY) >= -height[idx] && offsetY <= 208) {
                return;
            }

            fixedX[idx] = -1979;
            // The free slot's timer gets 10 plus GameUtil.randomBelow(20).
            timer[idx] = (byte) (10 + GameUtil.randomBelow(20));
            onBossKilled(idx);
        } else {
            fixedX[idx] = -1979;
            timer[idx] = (byte) (10 + GameUtil.randomBelow(20));
            onBossKilled(idx);
        }
    }

    // Steps the animation frame, looping at a length that depends on state and kind.
    private void advanceFrame(int idx) {
        // A frameLimit of 0 leaves frame stuck at 0, because 0 < -1 fails; this is the case for
        // kinds without a strip for the current state, such as kind 24 in state 20.
        int frameLimit = 0;

        if (currentState == 2 || currentState == 5 || currentState == 6 || currentState == 7 || currentState == 8) {
            switch (currentKind) {
                case 20:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    frameLimit = 12;
                    break;
                case 21:
                case 22:
                case 31:
                    frameLimit = 6;
                    break;
            }
        } else if (currentState == 4) {
            switch (currentKind) {
                case 22:
                    frameLimit = 4;
                    break;
            }
        } else if (currentState == 9 || currentState == 3 || currentState == 20) {
            switch (currentKind) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    frameLimit = 3;
                    break;
            }
        } else if (currentState == 1) {
            // Bursting in state 1 plays 12 frames whatever the kind. The update loop frees the
            // slot as soon as the frame wraps back to 0, and currentKind is not needed, which
            // matters because the burst branch never refreshes it.
            frameLimit = 12;
        }

        // The frame counts from 0 to frameLimit - 1 and then wraps; for example, a limit of 12 in
        // state 2 gives 0 to 11, then 0.
        if (frame[idx] < frameLimit - 1) {
            ++frame[idx];
        } else {
            frame[idx] = 0;
        }

    }

    // Boss bobbing, rising in state 7 and turning towards the player in state 8.
    private void updateBoss(int idx) {
        // The bob advances every time this runs, even while bossActive holds the boss still.
        if (bobPhase[idx] < 8) {
            ++bobPhase[idx];
        } else {
            bobPhase[idx] = -8;
        }

        if (!bossActive) {
            if (currentState == 7) {
                // In phase 7 the boss climbs 2 pixels per tick until posY is 96 above baseY, then
                // holds there.
                if (posY[idx] > baseY[idx] - 96) {
                    posY[idx] -= 2;
                    return;
                }
            } else if (currentState == 8) {
                // In phase 8 the boss turns to face the player, judged from its horizontal center.
                int centerX = screenX[idx] + width[idx] / 2;
                if (GameScreen.world.player.posX < centerX) {
                    direction[idx] = 0;
                } else {
                    direction[idx] = 1;
                }

                // Refreshed only while another image shows, since a refresh restarts the
                // animation at frame 0.
                if (sprites[idx] != Resources.sprites[kind[idx]]) updateSprite(idx);
            }
        }
    }

    final void updateEnemies() {
        // Outside screen states 6 and 22 nothing moves, so stomp cooldown, timers and stuns all
        // pause.
        if (GameScreen.screenState != 6 && GameScreen.screenState != 22) {
            return;
        }
        // stompCooldown is cleared each tick and set to 2 only when an attack lands this tick.
        GameScreen.world.player.stompCooldown = 0;
        for (int i = fixedX.length - 1; i >= 0; i--) {
            if (fixedX[i] != -1979) {
                currentState = state[i];
                // States 0, 1 and 24 are the defeated states: they skip hit tests and the live
                // state machine entirely.
                if (currentState == 0) {
                    // falling off screen after defeat
                    if (velocityY[i] < 20) {
                        // Gravity adds 2 per tick until the speed reaches 20. From the -10 that
                        // damage sets, the enemy rises 10, 8, 6, 4 and 2 pixels, then falls faster
                        // each tick.
                        velocityY[i] += 2;
                    }
                    fixedX[i] += velocityX[i];
                    posY[i] += velocityY[i];
                    screenX[i] = fixedX[i] >> 4;
                    checkOffscreen(i);
                } else if (currentState == 1) {
                    advanceFrame(i);
                    // The slot is freed without checkOffscreen, so bursting never reaches
                    // onBossKilled.
                    if (frame[i] == 0) {
                        fixedX[i] = -1979;
                    }
                } else if (currentState == 24) {
                    // flying upwards
                    if (velocityY[i] > -6) {
                        // The speed is lowered by 1 per tick until it reaches -6. For the level 5
                        // boss, damage returns before setting velocities, so this starts from
                        // whatever speeds the boss had.
                        velocityY[i]--;
                    }
                    fixedX[i] += velocityX[i];
                    posY[i] += velocityY[i];
                    screenX[i] = fixedX[i] >> 4;
                    checkOffscreen(i);
                } else {
                    currentKind = kind[i];
                    // Each side of the arena is widened by 48 in level 5, and in level 10 by 12 on
                    // the left and 192 on the right. A player within 24 pixels of either edge is
                    // thrown back inward and upward; for example, minBound 200 in level 10 gives
                    // left 188, and a posX of 210 is 22 away, so the player is pushed right.
                    if (kind[i] == 31 && !bossActive) {
                        // the boss arena pushes the player back from its edges
                        int left = minBound[i];
                        if (GameScreen.world.levelIndex == 5) {
                            left -= 48;
                        }
                        if (GameScreen.world.levelIndex == 10) {
                            left -= 12;
                        }
                        int right = maxBound[i];
                        if (GameScreen.world.levelIndex == 5) {
                            right += 48;
                        }
                        if (GameScreen.world.levelIndex == 10) {
                            right += 192;
                        }
                        if (GameScreen.world.player.posX - left <= 24) {
                            GameScreen.world.player.vx = 130;
                            GameScreen.world.player.vy = -130;
                        } else if (right - GameScreen.world.player.posX <= 24) {
                            GameScreen.world.player.vx = -130;
                            GameScreen.world.player.vy = -130;
                        }
                    }
                    if (canHit[i]) {
                        collision: {
                            if (GameScreen.world.player.attacking) {
                                int playerX = GameScreen.world.player.posX;
                                int playerY = GameScreen.world.player.posY;
                                // The blade point lies 17 pixels ahead of the player's x in the
                                // facing direction.
                                int hitX = playerX + 17 * (GameScreen.world.player.facing == 0 ? -1 : 1);
                                int enemyCenter = screenX[i] + halfWidth[i];
                                // Kinds 24 and up outside state 2 may show a wider or narrower
                                // alternate or hurt image. The center is shifted by the width
                                // difference from the base image, to the left when the enemy faces
                                // direction 0.
                                if (kind[i] >= 24 && state[i] != 2) {
                                    enemyCenter += (sprites[i].getWidth() - Resources.sprites[kind[i]].getWidth())
                                            * (direction[i] == 0 ? -1 : 1);
                                }
                                boolean hit;
                                // The reach test uses two thirds of width: reach 30 allows
                                // 20 pixels. Precedence makes this (width / 3) << 1.
                                if (Math.abs(hitX - enemyCenter) > GameScreen.world.player.width / 3 << 1) {
                                    hit = false;
                                } else {
                                    int offsetY;
                                    // The player's y must lie between the enemy's posY and its
                                    // height plus the attack depth below it.
                                    if ((offsetY = playerY - posY[i]) < 0) {
                                        hit = false;
                                    } else if (offsetY > height[i] + GameScreen.world.player.attackDepth) {
                                        hit = false;
                                    } else {
                                        int multiplier = 1;
                                        boolean wounds;
                                        // A back hit is when the player is behind the enemy and
                                        // facing the same way. It always wounds for double damage
                                        // and, if the enemy is not stunned, turns it to face the
                                        // player with timer 2. A front hit wounds only below state
                                        // 9, so attacking enemies and boss attack states block.
                                        if (GameScreen.world.player.facing == 1) {
                                            if (GameScreen.world.player.posX < screenX[i] && GameScreen.world.player.facing == direction[i]) {
                                                // struck from behind
                                                if (stunTimer[i] > 0) {
                                                    direction[i] = 0;
                                                    timer[i] = 2;
                                                }
                                                wounds = true;
                                                multiplier = 2;
                                            } else {
                                                wounds = state[i] < 9;
                                            }
                                        } else if (GameScreen.world.player.posX > screenX[i] && GameScreen.world.player.facing == direction[i]) {
                                            if (stunTimer[i] > 0) {
                                                direction[i] = 1;
                                                timer[i] = 2;
                                            }
                                            wounds = true;
                                            multiplier = 2;
                                        } else {
                                            wounds = state[i] < 9;
                                        }
                                        if (!wounds) {
                                            // blocked: sparks only
                                            GameScreen.audio.playSound(5, 11, 2);
                                            for (int n = 9; n >= 0; n--) {
                                                // Ten sparks burst from the blade point, each with a
                                                // random offset from GameUtil.random(4) scaled by 3
                                                // and a direction sign taken from that offset.
                                                int sparkX = GameUtil.random(4) * 3;
                                                int sparkY = GameUtil.random(4) * 3;
                                                GameScreen.world.addParticle(hitX, playerY, sparkX, sparkY, sparkX <= 0 ? -1 : 1,
                                                        sparkY <= 0 ? -1 : 1, 1, 16776960, false);
                                            }
                                            hit = true;
                                        } else {
                                            // Score equals the enemy's points times the
                                            // damage multiplier, so back hits score double and
                                            // stunned enemies half.
                                            int points = getPoints(i) * multiplier;
                                            GameScreen.world.player.addScore(points);
                                            // The player's facing is passed as the knockback
                                            // direction, so a lethal hit throws the enemy away
                                            // from the player.
                                            damage(i, multiplier, GameScreen.world.player.facing);
                                            GameScreen.world.player.stompCooldown = 2;
                                            hit = true;
                                        }
                                    }
                                }
                                // Only a landed or blocked strike skips the contact test; a swing
                                // that misses falls through to it, so the player can still be hurt
                                // by touching the enemy.
                                if (hit) {
                                    break collision;
                                }
                            }
                            int playerX = GameScreen.world.player.posX;
                            int playerY = GameScreen.world.player.posY;
                            // Contact test: the horizontal reach is half the enemy width plus the
                            // player's hitRange, and the width correction here applies only when
                            // the enemy faces direction 0.
                            int enemyCenter = screenX[i] + halfWidth[i];
                            if (kind[i] >= 24 && direction[i] == 0 && state[i] != 2) {
                                enemyCenter -= sprites[i].getWidth() - Resources.sprites[kind[i]].getWidth();
                            }
                            int offsetY;
                            if (Math.abs(playerX - enemyCenter) <= halfWidth[i] + GameScreen.world.player.hitRange
                                    && (offsetY = playerY - posY[i]) >= 0
                                    && offsetY <= height[i] + GameScreen.world.player.height) {
                                char enemyKind = kind[i];
                                // A falling player (vy > 0) landing on kind 25, 26, 27, 29 or 30
                                // within the upper half of its height stomps it. For example, with
                                // height 30, offsetY must be below 15. Any other falling contact
                                // resets airTime and still takes contact damage.
                                if (GameScreen.world.player.vy > 0) {
                                    GameScreen.world.player.airTime = 0;
                                    // stomped from above
                                    if (enemyKind > 24 && enemyKind != 28 && enemyKind != 31 && offsetY < height[i] / 2) {
                                        GameScreen.world.drawTag(screenX[i] + width[i] / 2, posY[i], 16777215, 10,
                                                Resources.sprites[205], false);
                                        // Each stomp uses up one count. An enemy that is already
                                        // stunned has a negative value, so a stomp only moves it
                                        // further from 0 and cannot stun it again.
                                        stunTimer[i]--;
                                        if (stunTimer[i] == 0) {
                                            // The stun lasts -3000 minus a multiple of 10 up to
                                            // 490, and the loop below adds 35 per tick. A draw of
                                            // 0 gives 86 frozen ticks, and a draw of 49 gives 100.
                                            stunTimer[i] = -3000 - GameUtil.randomBelow(50) * 10;
                                            // The state is reset only when it differs from the
                                            // base state, so an enemy already there keeps its
                                            // timer and animation.
                                            if (state[i] != nextState(i)) {
                                                timer[i] = (byte) frameCountFor(kind[i]);
                                                state[i] = (byte) nextState(i);
                                                updateSprite(i);
                                            }
                                        }
                                        // Every stomp bounces the player up, whether or not it
                                        // stuns.
                                        GameScreen.world.player.vy = -130;
                                        if (drops[i] > 0) {
                                            drops[i]--;
                                            if (GameUtil.randomBelow(100) < 40) {
                                                GameScreen.world.effects.spawnEffect(screenX[i] + width[i] / 2, posY[i] + height[i] / 2,
                                                        GameUtil.randomBelow(100) > 60 ? 134 : 135);
                                            }
                                        }
                                        // A stomp deals no damage to the player, so the contact
                                        // damage that follows is skipped.
                                        break collision;
                                    }
                                }
                                // Contact damage follows the same ladder as getMaxHealth except
                                // for the boss, which deals 5, and unlisted kinds, which deal 0.
                                // It doubles while the enemy is in state 9 or above; for example,
                                // kind 30 attacking deals 8.
                                GameScreen.world.player.vy = -130;
                                Player player = GameScreen.world.player;
                                int contactDamage = 0;
                                switch (kind[i]) {
                                    case 20:
                                    case 21:
                                    case 22:
                                    case 23:
                                    case 24:
                                        contactDamage = 1;
                                        break;
                                    case 25:
                                    case 26:
                                        contactDamage = 2;
                                        break;
                                    case 27:
                                    case 28:
                                    case 29:
                                        contactDamage = 3;
                                        break;
                                    case 30:
                                        contactDamage = 4;
                                        break;
                                    case 31:
                                        contactDamage = 5;
                                        break;
                                }
                                if (state[i] >= 9) {
                                    contactDamage <<= 1;
                                }
                                player.takeDamage(contactDamage);
                            }
                        }
                        // An enemy killed by this tick's strike skips the rest of its update, so
                        // its fall or burst starts on the next tick.
                        if (health[i] <= 0) {
                            continue;
                        }
                    }
                    // A stunned enemy does nothing but count: no movement, no animation and no
                    // attack. When the stun ends, three stomps are needed before the next one.
                    if (stunTimer[i] < 0) {
                        stunTimer[i] += 35;
                        if (stunTimer[i] >= 0) {
                            stunTimer[i] = 3;
                        }
                    } else if (currentKind == 31 && bossActive) {
                        updateBoss(i);
                    } else {
                        advanceFrame(i);
                        if (state[i] == 20) {
                            // dropping until ground is below
                            if (GameScreen.world.tileAt(screenX[i], posY[i] + height[i] + 5) != 0) {
                                timer[i] = 40;
                                state[i] = 2;
                                updateSprite(i);
                            } else {
                                if (direction[i] == 1) {
                                    if (screenX[i] + width[i] < maxBound[i]) {
                                        // While dropping, the enemy drifts sideways at twice its
                                        // patrol speed, turning at the ends of its range.
                                        fixedX[i] += velocityX[i] << 1;
                                    } else {
                                        direction[i] = 0;
                                    }
                                    screenX[i] = fixedX[i] >> 4;
                                } else if (direction[i] == 0) {
                                    if (screenX[i] > minBound[i]) {
                                        fixedX[i] -= velocityX[i] << 1;
                                    } else {
                                        direction[i] = 1;
                                    }
                                    screenX[i] = fixedX[i] >> 4;
                                }
                                posY[i] += 5;
                            }
                        } else if (state[i] == 5) {
                            // crawling along walls; directions 4-7 are diagonal moves
                            byte dir = direction[i];
                            // Each tick the crawler steps one pixel diagonally: 4 is up-left, 5
                            // up-right, 6 down-right and 7 down-left. Hitting a wall flips only
                            // the horizontal part, and hitting a ceiling or floor flips only the
                            // vertical part. Each flip ends the tick through continue, so the
                            // crawler bounces around the space it is in.
                            byte leftTile = GameScreen.world.tileAt(screenX[i] - 1, posY[i]);
                            byte rightTile = GameScreen.world.tileAt(screenX[i] + width[i] + 1, posY[i]);
                            byte aboveTile = GameScreen.world.tileAt(screenX[i], posY[i] - 1);
                            byte belowTile = GameScreen.world.tileAt(screenX[i], posY[i] + height[i] + 1);
                            if (dir == 4) {
                                if (leftTile != 0) {
                                    direction[i] = 5;
                                    continue;
                                }
                                screenX[i]--;
                                if (aboveTile != 0) {
                                    direction[i] = 7;
                                    continue;
                                }
                                posY[i]--;
                            } else if (dir == 5) {
                                if (rightTile != 0) {
                                    direction[i] = 4;
                                    continue;
                                }
                                screenX[i]++;
                                if (aboveTile != 0) {
                                    direction[i] = 6;
                                    continue;
                                }
                                posY[i]--;
                            } else if (dir == 7) {
                                if (leftTile != 0) {
                                    direction[i] = 6;
                                    continue;
                                }
                                screenX[i]--;
                                if (belowTile != 0) {
                                    direction[i] = 4;
                                    continue;
                                }
                                posY[i]++;
                            } else if (dir == 6) {
                                if (rightTile != 0) {
                                    direction[i] = 7;
                                    continue;
                                }
                                screenX[i]++;
                                if (belowTile != 0) {
                                    direction[i] = 5;
                                    continue;
                                }
                                posY[i]++;
                            }
                            // Only this state moves screenX directly, so fixedX is rebuilt here to
                            // stay in step. After a continue above it lags by at most a pixel,
                            // which the next tick corrects.
                            fixedX[i] = screenX[i] << 4;
                        } else if (currentState != 2 && currentState != 4 && currentState != 6 && currentState != 7
                                && currentState != 8) {
                            if (currentState != 2) {
                                // Timed states count down each tick and fire at set timer values;
                                // only on the tick after the timer has reached 0 does the else
                                // branch return the enemy to its base state. For example, kind 27
                                // starts its attack at 10 and fires on the first tick, when the
                                // timer reaches 9.
                                if (timer[i] > 0) {
                                    timer[i]--;
                                    if (currentKind == 27) {
                                        if (timer[i] == 9) {
                                            // Launch points are mirrored by facing: 29 pixels in
                                            // from the left edge when facing left, or width - 29
                                            // when facing right.
                                            int offsetX = direction[i] == 1 ? width[i] - 29 : 29;
                                            // The shot's y places the bottom of its image 38
                                            // pixels below the enemy's top.
                                            int offsetY = 38 - Resources.sprites[174].getHeight();
                                            int shot;
                                            // spawn returns -1 when no shot slot is free; the
                                            // muzzle tag is drawn even then.
                                            if ((shot = GameScreen.world.shots.spawn(screenX[i] + offsetX, posY[i] + offsetY,
                                                    direction[i], 1)) != -1) {
                                                GameScreen.world.shots.behavior[shot] = 2;
                                                GameScreen.world.shots.setSprite(shot, Resources.sprites[174]);
                                            }
                                            GameScreen.world.drawTag(screenX[i] + offsetX, posY[i] + offsetY, 15983453, 20,
                                                    Resources.sprites[205], false);
                                        }
                                    } else if (currentKind == 29) {
                                        // Kind 29 lobs two shots at timer 8 and 3 with different
                                        // launch points and upward speeds; a full launcher (-1)
                                        // skips the shot, as for kind 27.
                                        if (timer[i] == 8) {
                                            // Starting from timer 10, these shots fire on the
                                            // second and seventh ticks of the attack.
                                            int offsetX = direction[i] == 1 ? width[i] - 20 : 20;
                                            int shot = GameScreen.world.shots.spawn(screenX[i] + offsetX, posY[i] + 16,
                                                    direction[i], 1);
                                            if (shot != -1) {
                                                GameScreen.world.shots.behavior[shot] = 2;
                                                GameScreen.world.shots.velocityY[shot] = -7;
                                                GameScreen.world.shots.delay[shot] = 1;
                                                GameScreen.world.shots.setSprite(shot, Resources.sprites[171]);
                                            }
                                            GameScreen.world.drawTag(screenX[i] + offsetX, posY[i] + 16, 15983453, 20,
                                                    Resources.sprites[205], false);
                                        } else if (timer[i] == 3) {
                                            int offsetX = direction[i] == 1 ? width[i] - 34 : 34;
                                            int shot = GameScreen.world.shots.spawn(screenX[i] + offsetX, posY[i] + 14,
                                                    direction[i], 1);
                                            if (shot != -1) {
                                                GameScreen.world.shots.behavior[shot] = 2;
                                                GameScreen.world.shots.velocityY[shot] = -9;
                                                GameScreen.world.shots.delay[shot] = 1;
                                                GameScreen.world.shots.setSprite(shot, Resources.sprites[171]);
                                            }
                                            GameScreen.world.drawTag(screenX[i] + offsetX, posY[i] + 14, 15983453, 20,
                                                    Resources.sprites[205], false);
                                        }
                                    } else if (currentState == 21) {
                                        // The boss attack starts at 40, so the timer passes 32,
                                        // 24, 16, 8 and 0: five shots. The delay shrinks with the
                                        // timer, from 32 / 6 + 2 = 7 down to 2.
                                        if (timer[i] % 8 == 0) {
                                            int offsetX = direction[i] == 1 ? width[i] - 5 : 5;
                                            int shot = GameScreen.world.shots.spawn(screenX[i] + offsetX, posY[i] + 21,
                                                    direction[i], 1);
                                            if (shot != -1) {
                                                GameScreen.world.shots.behavior[shot] = 3;
                                                GameScreen.world.shots.velocityY[shot] = -12;
                                                GameScreen.world.shots.delay[shot] = (byte) (timer[i] / 6 + 2);
                                                GameScreen.world.shots.setSprite(shot, Resources.sprites[172]);
                                            }
                                        }
                                    } else if (currentState == 22) {
                                        // Five volleys of two shots each, fired at the same
                                        // multiples of 8 with downward speeds 2 and 7. At timer 32
                                        // their delays are 10 and 11.
                                        if (timer[i] % 8 == 0) {
                                            int offsetX = direction[i] == 1 ? width[i] - 5 : 5;
                                            int shot = GameScreen.world.shots.spawn(screenX[i] + offsetX, posY[i] + 21,
                                                    direction[i], 1);
                                            if (shot != -1) {
                                                GameScreen.world.shots.behavior[shot] = 4;
                                                GameScreen.world.shots.velocityY[shot] = 2;
                                                GameScreen.world.shots.delay[shot] = (byte) (timer[i] / 4 + 2);
                                                GameScreen.world.shots.setSprite(shot, Resources.sprites[173]);
                                            }
                                            int secondShot = GameScreen.world.shots.spawn(screenX[i] + offsetX, posY[i] + 21,
                                                    direction[i], 1);
                                            if (secondShot != -1) {
                                                GameScreen.world.shots.behavior[secondShot] = 4;
                                                GameScreen.world.shots.velocityY[secondShot] = 7;
                                                GameScreen.world.shots.delay[secondShot] = (byte) (timer[i] / 4 + 3);
                                                GameScreen.world.shots.setSprite(secondShot, Resources.sprites[173]);
                                            }
                                        }
                                    } else if (currentState == 23) {
                                        // ring of ten shots around the boss
                                        if (timer[i] >= 40 && timer[i] % 15 == 0) {
                                            int centerX = screenX[i] + width[i] / 2;
                                            int centerY = posY[i] + width[i] / 2 + Math.abs(bobPhase[i] / 2);
                                            int shotHalfWidth = Resources.sprites[173].getWidth() / 2;
                                            int shotHalfHeight = Resources.sprites[173].getHeight() / 2;
                                            for (int n = 0; n < 10; n++) {
                                                int radius = width[i] / 2 + Math.abs(bobPhase[i]);
                                                int ringX = GameUtil.cosFixed(n * 36 + Math.abs(bobPhase[i]) + 5) * radius >> 8;
                                                int ringY = GameUtil.sinFixed(n * 36 + Math.abs(bobPhase[i]) + 5) * radius >> 8;
                                                int shot = GameScreen.world.shots.spawn(centerX - shotHalfWidth + ringX,
                                                        centerY - shotHalfHeight + ringY, direction[i], 1);
                                                // A full pool takes none of the ring's other shots either.
                                                if (shot == -1) break;
                                                GameScreen.world.shots.behavior[shot] = 4;
                                                GameScreen.world.shots.velocityX[shot] = (byte) (ringX / 2 * (direction[i] == 0 ? -1 : 1));
                                                GameScreen.world.shots.velocityY[shot] = (byte) (ringY / 2);
                                                GameScreen.world.shots.setSprite(shot, Resources.sprites[173]);
                                            }
                                        }
                                    }
                                } else {
                                    // When the boss's hurt time ends, level 5 switches it once
                                    // into rising phase 7 at 20 health or below, keeping its timer
                                    // at 0. Level 10 puts it into turning phase 8 after every hit,
                                    // or into phase 7 with a fresh timer at half health. Other
                                    // levels use the generic return below.
                                    if (currentState == 3 && kind[i] == 31) {
                                        if (GameScreen.world.levelIndex == 5 && state[i] != 7
                                                && health[i] <= getMaxHealth(kind[i]) / 2) {
                                            state[i] = 7;
                                            updateSprite(i);
                                            continue;
                                        }
                                        if (GameScreen.world.levelIndex == 10) {
                                            state[i] = 8;
                                            if (health[i] <= getMaxHealth(kind[i]) / 2) {
                                                timer[i] = (byte) frameCountFor(kind[i]);
                                                state[i] = 7;
                                            }
                                            updateSprite(i);
                                            continue;
                                        }
                                    }
                                    // Timed states other than the boss cases end here: state 3, 9
                                    // and 21 all return to patrol, with the kind's attack delay
                                    // loaded as the new timer.
                                    timer[i] = (byte) frameCountFor(kind[i]);
                                    state[i] = (byte) nextState(i);
                                    updateSprite(i);
                                }
                            }
                        } else {
                            // patrolling: move, then attack when the player is in range
                            int distX = GameScreen.world.player.posX - (screenX[i] + halfWidth[i]);
                            int distY = GameScreen.world.player.posY - (posY[i] + height[i]);
                            boolean facingPlayer = false;
                            // Kinds 20, 21 and 23 are not listed, so facingPlayer stays false and
                            // they never attack; they only patrol.
                            switch (currentKind) {
                                case 22:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                case 31:
                                    facingPlayer = direction[i] == 0 ? distX < 0 : distX > 0;
                                    break;
                            }
                            // After a drop, kind 24 climbs back 1 pixel per tick until it reaches
                            // baseY again.
                            if (kind[i] == 24 && posY[i] > baseY[i]) {
                                posY[i]--;
                            }
                            if (direction[i] == 1) {
                                if (screenX[i] + width[i] < maxBound[i]) {
                                    // State 4 doubles the patrol speed. State 4 is itself a patrol
                                    // state, so kind 22 keeps charging in it, and its timer serves
                                    // as the delay before the charge is armed again.
                                    fixedX[i] += velocityX[i] * (state[i] == 4 ? 2 : 1);
                                } else {
                                    direction[i] = 0;
                                }
                                screenX[i] = fixedX[i] >> 4;
                            } else if (direction[i] == 0) {
                                if (screenX[i] > minBound[i]) {
                                    fixedX[i] -= velocityX[i] * (state[i] == 4 ? 2 : 1);
                                } else {
                                    direction[i] = 1;
                                }
                                screenX[i] = fixedX[i] >> 4;
                            } else if (direction[i] == 2) {
                                // Vertical patrol rises 1 pixel per tick but sinks 4, turning at
                                // the range limits.
                                if (posY[i] > minBound[i]) {
                                    posY[i]--;
                                } else {
                                    direction[i] = 3;
                                }
                                scaledY[i] = posY[i] >> 4;
                            } else if (direction[i] == 3) {
                                if (posY[i] < maxBound[i]) {
                                    posY[i] += 4;
                                } else {
                                    direction[i] = 2;
                                }
                            }
                            if (currentKind == 31) {
                                updateBoss(i);
                            }
                            if (currentKind == 22) {
                                // Kind 22 first narrows its view to 96 by 24 pixels; the general
                                // test below then narrows it further to 48 by 24.
                                facingPlayer = facingPlayer && Math.abs(distX) < 96 && Math.abs(distY) < 24;
                            }
                            boolean inRange;
                            if (currentKind == 24) {
                                // Kind 24 triggers only when the player is below it, up to 96
                                // pixels down, and less than 48 pixels ahead of its center.
                                inRange = facingPlayer && (direction[i] == 0 ? distX > -48 : distX < 48) && distY > 0
                                        && distY < 96;
                            } else if (currentKind != 27 && currentKind != 29) {
                                if (currentKind == 31) {
                                    // The boss looks 120 pixels ahead. Its vertical reach is its
                                    // height plus the player's sightRange, widened after rising in
                                    // phase 7 to anything from 24 above to 120 plus its height
                                    // below its feet, and set to twice its height in phase 8.
                                    boolean vertical = Math.abs(distY) < height[i] + GameScreen.world.player.sightRange;
                                    if (currentState == 7) {
                                        vertical = !(Math.abs(distY) >= height[i] + GameScreen.world.player.sightRange
                                                && (distY <= -24 || distY >= 120 + height[i]));
                                    }
                                    if (currentState == 8) {
                                        vertical = Math.abs(distY) < 2 * height[i];
                                    }
                                    inRange = facingPlayer && Math.abs(distX) < 120 && vertical;
                                } else {
                                    inRange = facingPlayer && Math.abs(distX) < 48 && Math.abs(distY) < 24;
                                }
                            } else {
                                // Kinds 27 and 29, the shooters, see twice as far as the default
                                // 48 by 24 window.
                                inRange = facingPlayer && Math.abs(distX) < 96 && Math.abs(distY) < 48;
                            }
                            if (inRange) {
                                // The timer runs down only while the player stays in range, so an
                                // enemy fresh from a hurt or an attack waits that many in-range
                                // ticks before attacking again.
                                if (timer[i] > 0) {
                                    timer[i]--;
                                } else {
                                    int attackState;
                                    switch (kind[i]) {
                                        case 22:
                                            attackState = 4;
                                            break;
                                        case 24:
                                            attackState = 20;
                                            break;
                                        case 25:
                                        case 26:
                                        case 27:
                                        case 28:
                                        case 29:
                                        case 30:
                                            attackState = 9;
                                            break;
                                        case 31:
                                            // The boss's attack depends on its phase: phase 7
                                            // leads to state 22, phase 8 to the ring attack 23,
                                            // and any other phase to state 21.
                                            attackState = state[i] == 7 ? 22 : state[i] == 8 ? 23 : 21;
                                            break;
                                        default:
                                            attackState = 2;
                                            break;
                                    }
                                    state[i] = (byte) attackState;
                                    int attackTime;
                                    switch (kind[i]) {
                                        case 22:
                                            attackTime = 15;
                                            break;
                                        case 31:
                                            // The ring attack lasts 80 ticks and the other boss
                                            // attacks 40; kind 22 charges with timer 15, and all
                                            // other attacks last 10.
                                            attackTime = state[i] == 23 ? 80 : 40;
                                            break;
                                        default:
                                            attackTime = 10;
                                            break;
                                    }
                                    timer[i] = (byte) attackTime;
                                    updateSprite(i);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    final void damage(int target, int amount, int direction) {
        // statA counts defeats. Kinds 20 to 24 always fall. In level 5 the boss flies off with a
        // message instead. Any other enemy bursts when the overkill reaches its full health, or
        // falls otherwise. For example, kind 26 bursts only if the hit leaves its health at -2 or
        // lower.
        health[target] -= amount;
        if (health[target] <= 0) {
            GameScreen.world.player.statA++;
            switch (kind[target]) {
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    state[target] = 0;
                    GameScreen.audio.playSound(3, 9, 2);
                    break;
                case 31:
                    // The level 5 boss returns before the knockback below, so it flies off in
                    // state 24 with its patrol velocities. In other levels the boss falls through
                    // to the default branch.
                    if (GameScreen.world.levelIndex == 5) {
                        GameScreen.messageBox = new MessageBox();
                        GameScreen.messageBox.open("/201.d", 208 - 2 * Resources.borderSize, true);
                        state[target] = 24;
                        return;
                    }
                default:
                    // overkill makes the enemy burst instead of falling
                    state[target] = (byte) (Math.abs(health[target]) >= getMaxHealth(kind[target]) ? 1 : 0);
                    if (state[target] == 0) {
                        GameScreen.audio.playSound(2, 7, 2);
                    }
                    break;
            }
            // Knockback is 48 sixteenths, 3 pixels per tick, in the hit direction, with an upward
            // start of 10 pixels per tick for the falling state.
            velocityX[target] = (byte) (48 * (direction == 0 ? -1 : 1));
            velocityY[target] = -10;
            return;
        }
        switch (kind[target]) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                break;
            default:
                GameScreen.audio.playSound(2, 6, 2);
                break;
        }
        // A survivor is hurt for 8 ticks, and kinds 25 and up show their hurt image. Once the
        // timer runs out, the timed branch of updateEnemies returns it to its base state.
        state[target] = 3;
        timer[target] = 8;
        updateSprite(target);
    }

    // Draws a jagged line from startX down 218 pixels, joining points at random intervals.
    public static void drawDottedLine(Graphics graphics, int maxPause, int startX, int startY, int endX, int endY) {
        int deltaX;
        int steps;
        // The line always descends 218 pixels, and the number of steps is the larger of 218 and
        // the horizontal distance, so neither axis advances more than one pixel per step.
        if (Math.abs(deltaX = endX - startX) > 218) {
            steps = Math.abs(deltaX);
        } else {
            steps = 218;
        }
        int pause = GameUtil.randomBelow(30);
        // Both steps carry 8 fractional bits: (d << 16) / (steps << 8) equals d * 256 / steps. For
        // example, a deltaX of 109 over 218 steps gives 128, half a pixel per step, and stepY then
        // gives 256, one pixel.
        int stepX = (deltaX << 8 << 8) / (steps << 8);
        int stepY = (218 << 8 << 8) / (steps << 8);
        int fixedPosX = startX << 8;
        int fixedPosY = 0;
        // The walk along the path starts at (startX, 0), but the first drawn segment starts from
        // (startX, startY) as passed in.
        graphics.drawLine(startX, 0, startX, 0);
        for (int n = 1; n <= steps; n++) {
            fixedPosX += stepX;
            fixedPosY += stepY;
            // Each segment covers a random number of steps below 30 and ends at the path point
            // plus a small random offset from GameUtil.random(5). That end becomes the next
            // segment's start, which makes the line jagged.
            if (pause > 0) {
                pause--;
            } else {
                pause = GameUtil.randomBelow(30);
                int nextX = (fixedPosX >> 8) + GameUtil.random(5);
                int nextY = (fixedPosY >> 8) + GameUtil.random(5);
                graphics.drawLine(startX, startY, nextX, nextY);
                startX = nextX;
                startY = nextY;
            }
        }
    }
}
