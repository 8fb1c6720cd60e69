/*
 * Drives the whole game on one full-screen canvas. A background thread loops about every 10 ms and
 * advances whatever screenState selects, at most once per 35 ms; paint draws that state;
 * keyPressed and keyReleased turn keys into held flags, GameCanvas direction bits and state
 * changes. screenState and the other statics are shared by the game thread, the key callbacks and
 * the loader threads this class starts, and the level step synchronizes on the canvas. Record
 * store "A" holds the audio settings, while saveGame and loadGame write and read level saves ("B",
 * and "l" plus a level number) field by field in the same order. startSession must run first: it
 * loads settings and sprites and sets the sound prompt state, and the game thread starts only
 * after that prompt is answered.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so the key callbacks, paint and the worker threads all read the same
 * values. Only the thread handle, the animation counters, the map dot tables and the paint guard
 * belong to the instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	private static Runtime      runtime                = Runtime.getRuntime();
	private static StringBuffer textBuffer             = new StringBuffer();
	/**
	 * Selects what run, paint and the key handlers do. The values used here are 21 sound prompt, 1
	 * title slide, 2 and 3 intro splash, 18 title, 4 main menu, 8 settings, 11 instructions, 23
	 * the prompt shown when item 1 is chosen while a save exists, 13 and 15 map screens, 7 level
	 * stats, 6 play, 16 message over the sky, 17 end screen and 14 while a bonus level loads.
	 * State 0 is used while loading or while the display is handed off, and no switch handles it.
	 */
	static int                  screenState;
	/**
	 * Milliseconds left on the intro or title screen. Each processed pass subtracts 35, and
	 * pressing fire on those screens sets it to 0.
	 */
	private static int          introCountdown         = 3000;
	/**
	 * Time of the last processed pass; run compares against it to keep passes at least 35 ms
	 * apart.
	 */
	private static long         lastFrameTime          = 0;
	/**
	 * Game action of the last key, or 9999 when there is none or the key was a soft key.
	 */
	private static int          lastGameAction         = 9999;
	static int                  inputFlags             = 0;
	/**
	 * True between a key press and its release; updateKeyFlags reports nothing held while it is
	 * false.
	 */
	private static boolean      keyDown                = false;
	private static int          lastKeyCode            = 0;
	/**
	 * Held flags for the menus, rebuilt by updateKeyFlags from lastKeyCode and lastGameAction.
	 * resetInput clears them so that one press acts only once.
	 */
	private static boolean      softLeftHeld;
	private static boolean      softRightHeld;
	private static boolean      fireHeld;
	private static boolean      leftHeld;
	private static boolean      rightHeld;
	private static boolean      upHeld;
	private static boolean      downHeld;
	/**
	 * Arrow bounce for the menu bar. scrollOffset cycles from -3 to 3, and the two step counters
	 * say how many more ticks each arrow keeps bouncing after a left or right press sets them to
	 * 6.
	 */
	private static int          scrollOffset           = 0;
	private static int          leftScrollSteps        = 0;
	private static int          rightScrollSteps       = 0;
	/**
	 * Blink counter for the current level's dot on the map, cycling 0 to 8.
	 */
	private static int          dotFrame               = 0;
	/**
	 * Fade progress for the intro; paint derives the title's slide offset or the splash alpha from
	 * fadeStep / fadeTotal.
	 */
	private static int          fadeTotal              = 0;
	private static int          fadeStep               = 0;
	private static RecordStore  settingsStore          = null;
	private static RecordStore  saveStore              = null;
	private static OptionMenu   optionMenu             = null;
	/**
	 * Whether store "B" holds a save, as checked by showMainMenu. Without one, main menu item 0 is
	 * skipped.
	 */
	private static boolean      hasSaveGame;
	/**
	 * Index of the highlighted main menu item. It is also the choiceIcons frame that gets painted
	 * and the action handleMenuChoice runs.
	 */
	private static int          pendingAction;
	/**
	 * Settings tab: 0 sound volume, 1 music volume, 2 vibration, 3 leave.
	 */
	private static int          menuTab;
	/**
	 * Number of main menu items; startSession adds one, making items 0 to 5.
	 */
	private static int          menuItemCount          = 5;
	static Image                titleImage;
	private static Image        fadedImage;
	static AudioSettings        audio                  = null;
	static Thread               workerThread           = null;
	static World                world                  = null;
	static MessageBox           messageBox             = null;
	static boolean              messageShowing         = false;
	static int                  viewWidth              = 0;
	static int                  viewHeight             = 0;
	static int                  viewX                  = 0;
	static int                  viewY                  = 0;
	/**
	 * Milliseconds of a panel close animation. setViewport shrinks the panel above 500 and drops
	 * it from 1000, and prompt 23 hides its soft key labels above 500.
	 */
	static int                  transitionTime         = 0;
	/**
	 * The loop in run keeps going only while this still refers to the running thread; setting it
	 * to null ends the loop at its next check.
	 */
	private Thread              gameThread;
	private int                 frameCounter           = 200;
	private int                 spinAngle              = 0;
	/**
	 * Map screen dot positions, one per main level 0 to 10; drawLevelMap lights the dots up to the
	 * current level.
	 */
	private int[]               levelDotXs             = {24, 62, 59, 82, 92, 129, 146, 147, 161, 149, 151};
	private int[]               levelDotYs             = {110, 114, 71, 44, 91, 140, 112, 88, 70, 46, 145};
	/**
	 * Guard against overlapping paint calls: a call that arrives while this is false draws
	 * nothing.
	 */
	private boolean             paintReady             = true;

	/**
	 * Game loop. Each pass yields and sleeps 10 ms, then handles the current state only when at
	 * least 35 ms have passed since the last handled pass and this canvas is the current display.
	 * Every timer in the loop moves by a fixed 35 per handled pass, not by measured time.
	 */
	public final void run() {
		while (gameThread == Thread.currentThread()) {
			Thread.yield();
			try {
				Thread.sleep(10);
			} catch (Throwable err) {}
			// && binds tighter than ||, so state 3 skips the 35 ms gate. Every state still waits
			// while another displayable, such as the option menu, is current.
			if (screenState != 3 && System.currentTimeMillis() - lastFrameTime < 35 || Display.getDisplay(M.midlet).getCurrent() != this) continue;
			switch (screenState) {
				// Title screen. While Resources.loaded is false, each pass plays title music and
				// loads more resources. The 3000 ms countdown takes 86 passes (3000 - 86 * 35 =
				// -10), and then the main menu opens.
				case 18 : {
					if (Resources.loaded == false) {
						audio.playTitleMusic();
						Resources.loadMore();
					}
					if (introCountdown > 0) {
						introCountdown -= 35;
					} else {
						showMainMenu(false);
						// continue skips the lastFrameTime update at the bottom, so the next pass
						// is not held back by the 35 ms gate.
						continue;
					}
					break;
				}
				// Intro splash after the sound prompt, which set introCountdown to 6000.
				case 2 : {
					if (introCountdown > 0) {
						introCountdown -= 35;
						// Leaving through continue keeps lastFrameTime unchanged, so the gate
						// stays open and each pass of about 10 ms takes 35 off the countdown.
						continue;
					}
					Resources.splashImage = GameUtil.loadImage("/s.png");
					Resources.cornerImage = GameUtil.loadImage("/214");
					// The fade runs synchronously. State 3 makes paint blend the splash over the
					// title, and fadeStep rises from 1 to 5 with one forced paint each, giving
					// alpha 50, 101, 152, 203 and 255.
					screenState = 3;
					fadeTotal = 5;
					fadeStep = 0;
					do {
						fadeStep++;
						repaint();
						serviceRepaints();
					} while (fadeStep < fadeTotal);
					// By now the splash covers the screen at full alpha, so the title image is
					// dropped and memory collected before the title state takes over.
					screenState = 18;
					// The intro used up the countdown; the title gets the default 3000 again.
					introCountdown = 3000;
					titleImage = null;
					System.gc();
					repaint();
					break;
				}
				// The level stats overlay counts its own timer down inside paint, so the loop only
				// requests frames.
				case 7 :
					repaint();
					break;
				// State 3 normally exists only inside the fade loop of state 2; a pass that finds
				// it moves straight on to the title.
				case 3 : {
					screenState = 18;
					repaint();
					break;
				}
				// These screens change only in the key handlers; the loop just keeps repainting
				// them so their animations advance.
				case 4 :
				case 8 :
				case 15 :
				case 11 :
				case 16 :
				case 17 :
				case 23 :
					repaint();
					break;
				// The frame holds the canvas lock, so exitLevel waits for it before the world goes.
				case 6 : synchronized (this) {
					World levelWorld = world;
					// While a message is shown the whole level is frozen. screenState is checked
					// again under the lock because a key handler may have left play after the
					// switch picked this case.
					if (!messageShowing && screenState == 6) {
						// The cutscene clock only counts once cutsceneTime is 0 or more; closing
						// /end1.d sets it to 0. Each cue fires in the one pass whose time lands in
						// (mark, mark + 35]. Counting 35, 70 and so on, the 500 mark fires at 525,
						// 1250 fires at 1260 and 2500 fires at 2520.
						if (levelWorld.cutscene && levelWorld.cutsceneTime >= 0) {
							levelWorld.cutsceneTime += 35;

							int timeOffset = levelWorld.cutsceneTime - 500;
							if (timeOffset > 0 && timeOffset <= 35) {
								levelWorld.playCue(163);
							}

							timeOffset = levelWorld.cutsceneTime - 1250;
							if (timeOffset > 0 && timeOffset <= 35) {
								levelWorld.playCue(151);
							}

							timeOffset = levelWorld.cutsceneTime - 2500;
							if (timeOffset > 0 && timeOffset <= 35) {
								levelWorld.playCue(147);
							}

							// After 3500 ms the cutscene object climbs 3 px and drifts 1 px left
							// per pass, with a tag trailing it. Once it is over 48 px left of the
							// camera or 72 px above it, /end2.d opens and the cutscene ends;
							// closing that message calls restartLevel.
							if (levelWorld.cutsceneTime > 3500) {
								levelWorld.objects.xs[levelWorld.objects.cutsceneObject]--;
								levelWorld.objects.ys[levelWorld.objects.cutsceneObject] -= 3;
								levelWorld.drawTag(levelWorld.objects.xs[levelWorld.objects.cutsceneObject] + levelWorld.objects.widths[levelWorld.objects.cutsceneObject] / 2, levelWorld.objects.ys[levelWorld.objects.cutsceneObject] + levelWorld.objects.heights[levelWorld.objects.cutsceneObject],
										0xf3e35d, 12, Resources.sprites[205], false);
								if (levelWorld.objects.xs[levelWorld.objects.cutsceneObject] - levelWorld.cameraX < -48 || levelWorld.objects.ys[levelWorld.objects.cutsceneObject] - levelWorld.cameraY < -72) {
									messageBox = new MessageBox();
									messageBox.open("/end2.d", 208 - 2 * Resources.borderSize, true);
									audio.stopMusic();
									levelWorld.cutscene = false;
								}
							}
						}

						if (screenState == 6) {
							// statTime is the play time in milliseconds, shown on the stats
							// overlay as m:ss.
							levelWorld.player.statTime += 35;

							// A levelTimer of 0 or below ends the level and moves the index on.
							// Unless the index reaches 11, all twenty per-level saves "l0" to
							// "l19" are deleted and the stats overlay starts with 1000 ms. The
							// door code sets levelTimer to -1 and levelIndex to target - 1, so
							// this step lands on the target.
							if (levelWorld.player.levelTimer <= 0) {
								levelWorld.levelIndex++;
								if (levelWorld.levelIndex != 11) {
									String introKey;
									for (int j = 0; j < 20; j++) {
										introKey = "l" + String.valueOf(j);
										deleteSave(introKey);
									}

									screenState = 7;
									levelWorld.levelIntroTime = 1000;
									audio.playLevelMusic();
								}
							}
						}

						// Breaking out of playerUpdate skips the rest of the player step but still
						// runs strikeActive and the world updates below.
						Player playerRef = levelWorld.player;
						playerUpdate : {
							if (screenState != 6 && screenState != 22) break playerUpdate;
							// During a cutscene the player only animates, and keys are ignored.
							if (world.cutscene) {
								if (playerRef.animFrame < playerRef.animLength - 1) {
									// The running pose (1) holds its frame while vx is 0.
									if (playerRef.pose != 1 || playerRef.vx != 0) playerRef.animFrame++;
								} else {
									playerRef.animFrame = 0;
								}
							} else {
								// inputFlags holds GameCanvas's key-state bits (UP_PRESSED and so on).
								// keyPressed sets them and keyReleased clears them.
								playerRef.leftKey = (inputFlags & GameCanvas.LEFT_PRESSED) != 0;
								playerRef.rightKey = (inputFlags & GameCanvas.RIGHT_PRESSED) != 0;
								playerRef.upKey = (inputFlags & GameCanvas.UP_PRESSED) != 0;
								playerRef.downKey = (inputFlags & GameCanvas.DOWN_PRESSED) != 0;
								playerRef.fireKey = (inputFlags & GameCanvas.FIRE_PRESSED) != 0;

								// Per-pass countdowns for invulnerability (paint hides the player
								// on odd values), fire cooldown and hurt time.
								if (playerRef.invulnTimer > 0) playerRef.invulnTimer--;
								if (playerRef.fireCooldown > 0) playerRef.fireCooldown--;
								if (playerRef.hurtTimer > 0) playerRef.hurtTimer--;

								// Horizontal control, where facing 1 is right and 0 is left. A
								// press toward the other side only turns the player. Later passes
								// add 14 while the speed is under 65, so vx goes 14, 28, 42, 56,
								// 70 and stops at 70. With neither key held, the speed falls by 28
								// toward 0: 70, 42, 14, 0.
								if (playerRef.lives > 0 && !playerRef.attacking) {
									if (playerRef.leftKey) {
										if (playerRef.facing == 1) {
											playerRef.facing = 0;
											playerRef.setPose(1);
										} else if (playerRef.facing == 0) {
											if (playerRef.vx > -65) playerRef.vx -= 14;
											playerRef.setPose(1);
										}
									} else if (playerRef.rightKey) {
										if (playerRef.facing == 0) {
											playerRef.facing = 1;
											playerRef.setPose(1);
										} else if (playerRef.facing == 1) {
											if (playerRef.vx < 65) playerRef.vx += 14;
											playerRef.setPose(1);
										}
									} else if (playerRef.vx < 0) {
										playerRef.vx += 28;
										if (playerRef.vx > 0) playerRef.vx = 0;
									} else if (playerRef.vx > 0) {
										playerRef.vx -= 28;
										if (playerRef.vx < 0) playerRef.vx = 0;
									}

									// Letting go of up while rising drops the rest of the boost,
									// so a tap gives a lower jump than a held key.
									if (playerRef.vy < 0 && !playerRef.upKey) playerRef.jumpTimer = 0;

									if (playerRef.upKey) {
										// canJump holds while the player stands on something. A jump
										// gives vy -120 and 4 boost frames, and the last boost
										// frame sets vy to -130.
										if (playerRef.canJump) {
											playerRef.jumpTimer = 4;
											playerRef.vy = -120;
										}
										if (playerRef.jumpTimer > 0) {
											if (playerRef.jumpTimer == 1) playerRef.vy = -130;
											playerRef.jumpTimer--;
											if (playerRef.pose == 0) {
												playerRef.setPose(1);
												playerRef.animFrame = 0;
											}
										}
									}

									// Down is the interact key. A nearby sign (-1979 when there is
									// none) opens its message file, and an object under the player
									// acts as a door.
									if (playerRef.downKey) {
										if (world.objects.nearbySign != -1979) {
											messageBox = new MessageBox();
											messageBox.open("/" + world.objects.extras[world.objects.nearbySign] + ".d", 208 - 2 * Resources.borderSize, true);
										}

										int candidateIdx = world.objects.findAt(playerRef.posX, playerRef.posY);
										if (candidateIdx != -1) {
											// A variant of 0 needs no switch. Any other value n
											// needs switches[n - 1] to be 1, so variant 2 checks
											// switches[1].
											boolean unlocked = world.objects.variants[candidateIdx] == 0;
											if (!unlocked) unlocked = world.player.switches[world.objects.variants[candidateIdx] - 1] == 1;
											if (unlocked) {
												byte trigger = world.objects.flags[candidateIdx];
												// A nonzero counter sends the player to level
												// counter - 1, and lockedOut becomes true when the
												// current or target index is above 10. Without
												// lockedOut, the level ends through levelTimer on
												// the next pass when Player.canEnterLevel allows. A
												// locked-out move saves the current level under "l"
												// plus its index and restores the target from its
												// own save, or builds the target on a LevelLoader
												// thread; state 14 holds the screen meanwhile.
												if (world.objects.counters[candidateIdx] != 0) {
													playerRef.vx = 0;
													playerRef.vy = 0;
													playerRef.lockedOut = world.levelIndex > 10;
													int targetLevel = world.objects.counters[candidateIdx] - 1;
													playerRef.lockedOut = playerRef.lockedOut || targetLevel > 10;
													if (!playerRef.lockedOut) {
														if (Player.canEnterLevel()) {
															world.levelIndex = targetLevel - 1;
															playerRef.levelTimer = -1;
															screenState = 6;
														}
													} else {
														screenState = 14;
														M.gameScreen.saveGame("l" + String.valueOf(world.levelIndex));
														String levelKey = "l" + String.valueOf(targetLevel);
														if (saveExists(levelKey)) {
															M.gameScreen.loadGame(levelKey, trigger, false);
														} else {
															workerThread = new LevelLoader(playerRef, targetLevel, trigger);
															workerThread.start();
															Thread.yield();
														}
													}
												} else {
													// A zero counter makes a paired door. The player
													// moves to the bottom centre of the matching object,
													// 2 px above its base; landOnFloor settles it, and
													// cameraShift records how far the camera y jumped.
													int otherDoor = world.objects.findMatch(candidateIdx);
													if (otherDoor != -1) {
														int prevCameraY = world.cameraY;
														world.cameraShift = 0;
														int destX = world.objects.xs[otherDoor] + world.objects.widths[otherDoor] / 2;
														int destY = world.objects.ys[otherDoor] + world.objects.heights[otherDoor] - 2;
														playerRef.moveTo(destX << 4, destY << 4, false);
														playerRef.landOnFloor();
														world.cameraShift = world.cameraY - prevCameraY;
													}
													// Clearing the bits means down must be pressed
													// again, because keyPressed only sets bits on a new
													// press; otherwise the door would be used again on
													// every pass.
													inputFlags = 0;
												}
											} else {
												// A locked door shows banner text "32" for 140,
												// plays a sound and clears input the same way.
												world.showBanner(TextRenderer.getString("32"), 140);
												audio.playSound(4, 10, 2);
												inputFlags = 0;
											}
										}

										// Holding down also restarts a 5-pass fire cooldown
										// whenever it has run out, and moves a standing player
										// into pose 1.
										if (playerRef.fireCooldown == 0) {
											playerRef.fireCooldown = 5;
											if (playerRef.pose == 0) {
												playerRef.setPose(1);
												playerRef.animFrame = 0;
											}
										}
									}
								}

								// climbIndex -1979 means the player is not climbing. Climbing
								// stops any fall; otherwise gravity adds 14 per pass while vy is
								// under 65, capping at 70 like the run speed.
								if (playerRef.climbIndex != -1979) {
									if (playerRef.vy > 0) playerRef.vy = 0;
								} else if (playerRef.vy < 65) {
									playerRef.vy += 14;
								}

								// pixelX and pixelY are fixed point (<<4). posX and posY are
								// whole pixels, so spawn points are shifted left by 4 before
								// moveTo.
								int nextX = playerRef.pixelX + playerRef.vx;
								int nextY = playerRef.pixelY + playerRef.vy;
								playerRef.moveTo(nextX, nextY, true);

								// The player respawns at the spawn point found from the checkpoint
								// after falling more than two player heights below deathY, or
								// after idleTimer reaches 240.
								if (playerRef.posY - 2 * playerRef.height > world.deathY) {
									playerRef.respawn();
									int spawnIndex = world.findSpawn(playerRef.checkpointX, playerRef.checkpointY);
									playerRef.moveTo(world.pointX[spawnIndex] << 4, world.pointY[spawnIndex] << 4, false);
								} else if (playerRef.idleTimer >= 240) {
									playerRef.idleTimer = 0;
									playerRef.respawn();
									int spawnIndex = world.findSpawn(playerRef.checkpointX, playerRef.checkpointY);
									playerRef.moveTo(world.pointX[spawnIndex] << 4, world.pointY[spawnIndex] << 4, false);
								} else {
									// Frames per pose are 12 for pose 1, 10 for poses 0 and 3, 8
									// for pose 4 and 1 otherwise. paint divides animFrame by 5 in
									// pose 0 and by 2 in poses 1 and 4, so a 12-frame run shows
									// sprite frames 0 to 5.
									playerRef.animLength = 1;
									switch (playerRef.pose) {
										case 1 :
											playerRef.animLength = 12;
											break;
										case 0 :
										case 3 :
											playerRef.animLength = 10;
											break;
										case 4 :
											playerRef.animLength = 8;
									}

									if (playerRef.animFrame < playerRef.animLength - 1) {
										if (playerRef.pose != 1 || playerRef.vx != 0) playerRef.animFrame++;
									} else {
										playerRef.animFrame = 0;
									}

									// attackCharge above 0 without attacking means fire is
									// charging. Each held pass adds 1, up to 20, and puts a
									// particle 12 px to one side (left when facing 1). Releasing
									// fire starts the attack pose 4 from frame 0.
									if (playerRef.attackCharge > 0 && !playerRef.attacking) {
										// energy -1 means the player has no energy meter
										// (the HUD hides the bar), and charging stops then.
										if (playerRef.attackCharge < 20 && playerRef.fireKey && playerRef.energy > -1) {
											playerRef.attackCharge++;
											int dir = playerRef.facing == 1 ? -1 : 1;
											world.spawnParticle(playerRef.posX + 12 * dir, playerRef.posY, 5, false);
										}
										if (!playerRef.fireKey) {
											playerRef.setPose(4);
											playerRef.attacking = true;
											playerRef.animFrame = 0;
										}
									} else {
										if (playerRef.attacking) {
											// A strike that hits an item during paint sets
											// stompCooldown to 2. Frames 2 and 3 each use one step
											// of it instead of acting, so a hit on frame 2 skips
											// the frame 3 shot.
											if ((playerRef.animFrame == 2 || playerRef.animFrame == 3) && playerRef.stompCooldown > 0) {
												playerRef.stompCooldown--;
											} else {
												// The shot leaves on frame 3, 17 px ahead and 14 px
												// up, if the charge is over 5 and energy is above 0.
												// Tier 3 needs the full charge of 20 and energy 3
												// (power 5); tier 2 needs charge over 10 and energy
												// 2 (power 2); anything else is tier 1. A charge of
												// 20 with energy 2 gives tier 2.
												if (playerRef.animFrame == 3) {
													if (playerRef.attackCharge > 5 && playerRef.energy > 0) {
														int spawnX = playerRef.posX + 17 * (playerRef.facing == 0 ? -1 : 1);
														int spawnY = playerRef.posY - 14;
														int shot = world.shots.spawn(spawnX, spawnY, playerRef.facing, 0);
														if (playerRef.attackCharge == 20 && playerRef.energy >= 3) {
															audio.playSound(0, 0, 2);
															// spawn can return -1 when the shot pool is full.
															// The sound and power level still apply in that
															// case.
															if (shot != -1) {
																world.shots.setSprite(shot, Resources.sprites[173]);
																world.shots.powers[shot] = 5;
															}
															playerRef.setPowerLevel(3);
														} else if (playerRef.attackCharge > 10 && playerRef.energy >= 2) {
															audio.playSound(0, 0, 2);
															if (shot != -1) {
																world.shots.setSprite(shot, Resources.sprites[172]);
																world.shots.powers[shot] = 2;
															}
															playerRef.setPowerLevel(2);
														} else {
															audio.playSound(0, 1, 2);
															if (shot != -1) {
																world.shots.setSprite(shot, Resources.sprites[171]);
															}
															playerRef.setPowerLevel(1);
														}
													}
												}
												// The 8-frame attack wraps to frame 0 and ends
												// there, clearing the charge.
												if (playerRef.animFrame == 0) {
													playerRef.attackCharge = 0;
													playerRef.attacking = false;
													if (playerRef.pose == 4) playerRef.setPose(0);
												}
											}
											break playerUpdate;
										}
										// A fresh press while idle starts charging at 1, so the
										// charge branch above takes over from the next pass.
										if (playerRef.fireKey) {
											playerRef.animFrame = 0;
											playerRef.attacking = false;
											playerRef.attackCharge = 1;
											break playerUpdate;
										}
									}
									// A grounded, stopped player who is not attacking drops back
									// to the standing pose.
									if (playerRef.pose != 0 && playerRef.vx == 0 && playerRef.canJump && !playerRef.attacking) {
										playerRef.setPose(0);
										playerRef.animFrame = 0;
									}
								}
							}
						}

						// drawWorld reads strikeActive to let the strike hit items. It is true
						// only on attack frames 2 and 3 with no stomp cooldown.
						playerRef.strikeActive = playerRef.attacking && (playerRef.animFrame == 2 || playerRef.animFrame == 3) && playerRef.stompCooldown <= 0;

						// The rest of the level advances on every pass in play, including
						// cutscenes, in this fixed order.
						levelWorld.objects.update();
						levelWorld.shots.update();
						levelWorld.effects.update();
						levelWorld.enemies.updateEnemies();
						levelWorld.updateWorld();
					}
					repaint();
					break;
				}
			}
			// Stamped after every handled pass, whatever the state.
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Key codes 6 and 7 in absolute value are the soft keys (the option menu is given -6 and -7).
	 * Keypad 2, 4, 5, 6 and 8 count the same as the matching game action.
	 */
	private static void updateKeyFlags(int keyCode) {
		softLeftHeld = keyDown && Math.abs(keyCode) == 6;
		softRightHeld = keyDown && Math.abs(keyCode) == 7;
		fireHeld = keyDown && (keyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE);
		leftHeld = keyDown && (keyCode == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT);
		rightHeld = keyDown && (keyCode == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT);
		upHeld = keyDown && (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP);
		downHeld = keyDown && (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN);
	}

	/**
	 * 9999 matches no key and no action, so every held flag turns false even though keyDown stays
	 * true. A menu press therefore acts once until a new key event arrives.
	 */
	private void resetInput() {
		lastKeyCode = 9999;
		lastGameAction = 9999;
		updateKeyFlags(9999);
		repaint();
	}

	/**
	 * Three switches on screenState run in turn, each after recomputing the held flags. A state
	 * set by an earlier switch can therefore take the same press in a later one: choosing new game
	 * on prompt 23 lands in map screen 13, and the press also reaches its scroll handler.
	 * resetInput after most transitions stops a press from acting twice.
	 */
	protected final void keyPressed(int keyCode) {
		keyDown = true;
		lastKeyCode = keyCode;
		lastGameAction = 9999;
		// Soft keys get no game action, so they never count as fire or a direction.
		if (Math.abs(lastKeyCode) != 6 && Math.abs(lastKeyCode) != 7) {
			lastGameAction = getGameAction(lastKeyCode);
		}

		int effectiveKey = lastKeyCode;
		switch (screenState) {
			// Sound prompt. Left soft turns sound and music on (volume 70 where it was 0), and
			// right soft turns both off; either one saves the settings. Any other key leaves the
			// prompt showing.
			case 21 : {
				if (Math.abs(effectiveKey) == 6) {
					AudioSettings.soundOn = true;
					if (AudioSettings.soundVolumeSteps <= 0) AudioSettings.soundVolumeSteps = 70;
					AudioSettings.musicOn = true;
					if (AudioSettings.musicVolumeSteps <= 0) AudioSettings.musicVolumeSteps = 70;
					saveSettings();
					audio.playTitleMusic();
					screenState = 1;
					introCountdown = 3000;
				}
				if (Math.abs(effectiveKey) == 7) {
					AudioSettings.soundOn = false;
					AudioSettings.soundVolumeSteps = 0;
					AudioSettings.musicOn = false;
					AudioSettings.musicVolumeSteps = 0;
					saveSettings();
					screenState = 1;
					introCountdown = 3000;
				}
				resetInput();
				// Once the prompt is answered, the game thread starts and two fades run
				// synchronously. fadeStep counts from 20 to 0 in state 1 to slide the title down
				// to the centre, then again in state 2 with a shake, before the 6000 ms intro
				// wait.
				if (screenState == 1) {
					gameThread = new Thread(this);
					gameThread.start();
					fadeTotal = 20;
					fadeStep = 20;
					fadeRepaint();
					introCountdown = 6000;
					screenState = 2;
					fadeTotal = 20;
					fadeStep = 20;
					fadeRepaint();
				}
				break;
			}
			case 2 :
			// Fire on the intro or title ends the countdown, so the next pass moves on.
			case 18 : {
				updateKeyFlags(effectiveKey);
				if (fireHeld) {
					introCountdown = 0;
				}
				break;
			}
		}

		updateKeyFlags(effectiveKey);
		switch (screenState) {
			// Main menu. Left and right step through items 0 to menuItemCount - 1 and wrap.
			// Without a save the lowest item is 1, so left from item 1 goes to 5. The press also
			// starts 6 ticks of arrow bounce.
			case 4 : {
				if (leftHeld) {
					leftScrollSteps = 6;
					scrollOffset = 0;
					if (pendingAction > (hasSaveGame ? 0 : 1)) {
						pendingAction--;
					} else {
						pendingAction = menuItemCount - 1;
					}
					resetInput();
				} else if (rightHeld) {
					rightScrollSteps = 6;
					scrollOffset = 0;
					pendingAction = pendingAction < menuItemCount - 1 ? pendingAction + 1 : (hasSaveGame ? 0 : 1);
					resetInput();
				} else if (fireHeld) {
					handleMenuChoice();
					// handleMenuChoice sets state 0 when it hands the display to the option menu
					// or quits, and input is then left alone.
					if (screenState != 0) resetInput();
				}
				break;
			}
			// Settings. Fire on tab 3 saves and returns to the menu; left and right cycle through
			// tabs 0 to 3 with wrap-around.
			case 8 :
			case 20 : {
				if (fireHeld && menuTab == 3) {
					saveSettings();
					screenState = 4;
					audio.playTitleMusic();
					resetInput();
					break;
				}

				if (leftHeld) {
					leftScrollSteps = 6;
					scrollOffset = 0;
					if (menuTab > 0) {
						menuTab--;
					} else {
						menuTab = 3;
					}
					resetInput();
				}

				if (rightHeld) {
					rightScrollSteps = 6;
					scrollOffset = 0;
					if (menuTab < 3) {
						menuTab++;
					} else {
						menuTab = 0;
					}
					resetInput();
				}

				// Up or fire steps a volume through 0, 30, 70, 100 and back to 0, and down steps
				// it the other way; a value outside those four is left unchanged. Reaching 0 also
				// clears the on flag. For example, sound at 70 gives 30 on down, and a second down
				// gives 0 with sound off.
				if (upHeld || fireHeld) {
					if (menuTab == 0) {
						if (AudioSettings.soundVolumeSteps == 0) {
							AudioSettings.soundVolumeSteps = 30;
							AudioSettings.soundOn = true;
						} else if (AudioSettings.soundVolumeSteps == 30) {
							AudioSettings.soundVolumeSteps = 70;
						} else if (AudioSettings.soundVolumeSteps == 70) {
							AudioSettings.soundVolumeSteps = 100;
						} else if (AudioSettings.soundVolumeSteps == 100) {
							AudioSettings.soundVolumeSteps = 0;
							AudioSettings.soundOn = false;
						}
						AudioSettings.applySfxVolume(AudioSettings.soundVolumeSteps);
					}

					if (menuTab == 1) {
						if (AudioSettings.musicVolumeSteps == 0) {
							AudioSettings.musicVolumeSteps = 30;
							AudioSettings.musicOn = true;
						} else if (AudioSettings.musicVolumeSteps == 30) {
							AudioSettings.musicVolumeSteps = 70;
						} else if (AudioSettings.musicVolumeSteps == 70) {
							AudioSettings.musicVolumeSteps = 100;
						} else if (AudioSettings.musicVolumeSteps == 100) {
							AudioSettings.musicVolumeSteps = 0;
							AudioSettings.musicOn = false;
						}
						audio.refreshMusic();
					}

					// Turning vibration on through up or fire plays a sample vibration of 200;
					// down toggles it without one.
					if (menuTab == 2) {
						AudioSettings.vibrateOn = !AudioSettings.vibrateOn;
						if (AudioSettings.vibrateOn) {
							AudioSettings.vibrate(200);
						}
					}
					resetInput();
				}

				if (downHeld) {
					if (menuTab == 0) {
						if (AudioSettings.soundVolumeSteps == 100) {
							AudioSettings.soundVolumeSteps = 70;
						} else if (AudioSettings.soundVolumeSteps == 70) {
							AudioSettings.soundVolumeSteps = 30;
						} else if (AudioSettings.soundVolumeSteps == 30) {
							AudioSettings.soundVolumeSteps = 0;
							AudioSettings.soundOn = false;
						} else if (AudioSettings.soundVolumeSteps == 0) {
							AudioSettings.soundVolumeSteps = 100;
							AudioSettings.soundOn = true;
						}
						AudioSettings.applySfxVolume(AudioSettings.soundVolumeSteps);
					}

					if (menuTab == 1) {
						if (AudioSettings.musicVolumeSteps == 100) {
							AudioSettings.musicVolumeSteps = 70;
						} else if (AudioSettings.musicVolumeSteps == 70) {
							AudioSettings.musicVolumeSteps = 30;
						} else if (AudioSettings.musicVolumeSteps == 30) {
							AudioSettings.musicVolumeSteps = 0;
							AudioSettings.musicOn = false;
						} else if (AudioSettings.musicVolumeSteps == 0) {
							AudioSettings.musicVolumeSteps = 100;
							AudioSettings.musicOn = true;
						}
						audio.refreshMusic();
					}

					if (menuTab == 2) {
						AudioSettings.vibrateOn = !AudioSettings.vibrateOn;
					}
					resetInput();
				}
				break;
			}
			case 11 : {
				scrollMessage();
				// Leaving the instructions goes back to the main menu with item 4 (instructions)
				// still selected; it is set after showMainMenu, which picks its default item.
				if (fireHeld || softLeftHeld) {
					messageBox.close();
					messageBox = null;
					System.gc();
					showMainMenu(false);
					pendingAction = 4;
					resetInput();
				}
				break;
			}
			// Prompt before a new game: left soft starts one, and right soft returns to the main
			// menu.
			case 23 : {
				if (softLeftHeld) {
					messageBox.close();
					messageBox = null;
					System.gc();
					newGame();
				} else if (softRightHeld) {
					messageBox.close();
					messageBox = null;
					System.gc();
					screenState = 4;
					repaint();
				}
				break;
			}
		}

		updateKeyFlags(effectiveKey);
		switch (screenState) {
			case 6 : {
				// While a message is shown in play, keys only scroll it and fire closes it. The
				// message's source file decides what follows: /end1.d starts the cutscene clock,
				// and /end2.d calls restartLevel.
				if (messageShowing) {
					scrollMessage();
					if (fireHeld) {
						String sourceFile = messageBox.source;
						messageBox.close();
						messageBox = null;
						System.gc();
						world.hudDirty = true;
						if (sourceFile.compareTo("/end1.d") == 0) {
							world.cutsceneTime = 0;
						}
						if (sourceFile.compareTo("/end2.d") == 0) {
							M.gameScreen.restartLevel();
						}
					}
					break;
				}
				// Number keys 9, 3, 7 and 1 are diagonals. Each one sets two direction bits and
				// clears the opposite ones: 9 sets down and right and clears up and left.
				if (effectiveKey == Canvas.KEY_NUM9) {
					inputFlags |= GameCanvas.DOWN_PRESSED;
					inputFlags |= GameCanvas.RIGHT_PRESSED;
					inputFlags &= ~(GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED);
				} else if (effectiveKey == Canvas.KEY_NUM3) {
					inputFlags |= GameCanvas.UP_PRESSED;
					inputFlags |= GameCanvas.RIGHT_PRESSED;
					inputFlags &= ~(GameCanvas.LEFT_PRESSED | GameCanvas.DOWN_PRESSED);
				} else if (effectiveKey == Canvas.KEY_NUM7) {
					inputFlags |= GameCanvas.DOWN_PRESSED;
					inputFlags |= GameCanvas.LEFT_PRESSED;
					inputFlags &= ~(GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED);
				} else if (effectiveKey == Canvas.KEY_NUM1) {
					inputFlags |= GameCanvas.UP_PRESSED;
					inputFlags |= GameCanvas.LEFT_PRESSED;
					inputFlags &= ~(GameCanvas.RIGHT_PRESSED | GameCanvas.DOWN_PRESSED);
				} else if (effectiveKey == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN) {
					inputFlags |= GameCanvas.DOWN_PRESSED;
				} else if (effectiveKey == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP) {
					inputFlags |= GameCanvas.UP_PRESSED;
				} else if (effectiveKey == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT) {
					inputFlags |= GameCanvas.LEFT_PRESSED;
					inputFlags &= ~GameCanvas.RIGHT_PRESSED;
				} else if (effectiveKey == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT) {
					inputFlags |= GameCanvas.RIGHT_PRESSED;
					inputFlags &= ~GameCanvas.LEFT_PRESSED;
				} else if (effectiveKey == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE) {
					// Fire is added with += and not |=, so it is only correct while its bit is
					// clear.
					inputFlags += GameCanvas.FIRE_PRESSED;
				}
				// Either soft key leaves the level through exitLevel, except during a cutscene.
				if (softLeftHeld || softRightHeld) {
					if (world.cutscene) {
						break;
					}
					exitLevel(false);
				}
				break;
			}
			// Stats overlay: soft right or fire opens the next level's intro message and starts a
			// ContinueThread.
			case 7 : {
				if (softRightHeld || fireHeld) {
					showLevelIntro(false);
					workerThread = new ContinueThread(this);
					workerThread.start();
					Thread.yield();
				}
				break;
			}
			case 13 : {
				scrollMessage();
				break;
			}
			// Map screen. Fire closes the message, and with no message box the press ends here.
			// Soft right, once no message is shown, frees the map image and temp data, resumes
			// play and autosaves into "B".
			case 15 : {
				scrollMessage();
				if (fireHeld) {
					if (messageBox == null) break;
					messageBox.close();
					messageBox = null;
					System.gc();
				}
				if (softRightHeld && !messageShowing) {
					if (messageBox != null) {
						messageBox.close();
						messageBox = null;
					}
					Resources.mapImage = null;
					GameUtil.clearTemp();
					AudioSettings.applySettings();
					screenState = 6;
					saveGame("B");
					resetInput();
				}
				break;
			}
			// Message screen 16: up and down scroll it, and soft right or fire closes it and calls
			// restartLevel.
			case 16 : {
				if (downHeld) {
					if (messageBox.selected < messageBox.itemCount - 1) {
						messageBox.selected++;
						resetInput();
					}
				} else if (upHeld && messageBox.selected > 0) {
					messageBox.selected--;
					resetInput();
				}
				if (softRightHeld || fireHeld) {
					messageBox.close();
					messageBox = null;
					System.gc();
					restartLevel();
				}
				break;
			}
			// End screen: fire frees its three images before restarting.
			case 17 : {
				if (fireHeld) {
					Resources.endImage = null;
					Resources.spinImage = null;
					Resources.titleLogo = null;
					restartLevel();
				}
				break;
			}
		}
	}

	/**
	 * Runs the highlighted main menu item. Item 0 builds a World and starts a LoadGameThread; 1
	 * starts a new game, first showing prompt 23 when a save exists; 2 shows the option menu; 3
	 * opens settings; 4 opens the instructions; 5 quits.
	 */
	private void handleMenuChoice() {
		if (pendingAction == 0) {
			System.out.println("newGame() - in " + runtime.freeMemory());
			System.out.println("1 [" + runtime.freeMemory() + "]");
			world = new World();
			System.out.println("2 [" + runtime.freeMemory() + "]");
			showLevelIntro(true);
			System.out.println("3 [" + runtime.freeMemory() + "]");
			workerThread = new LoadGameThread(this);
			workerThread.start();
			Thread.yield();
			System.out.println("5 [" + runtime.freeMemory() + "]");
		}

		if (pendingAction == 1) {
			if (hasSaveGame) {
				// The prompt reuses MessageBox with text "40" laid out to the panel width of 208 -
				// 2 * borderSize, and it cannot be dismissed like a plain message.
				messageBox = new MessageBox();
				messageBox.text.setLength(0);
				messageBox.text.append(TextRenderer.getString("40"));
				messageBox.text.append(" ");
				messageBox.layout(208 - 2 * Resources.borderSize, true);
				messageBox.dismissable = false;
				screenState = 23;
				repaint();
			} else {
				newGame();
			}
			return;
		}

		if (pendingAction == 4) {
			// A failure while opening /ins.d is ignored, and the instructions state is entered
			// anyway.
			try {
				messageBox = new MessageBox();
				messageBox.open("/ins.d", 208 - 2 * Resources.borderSize, true);
			} catch (Exception err) {}
			screenState = 11;
			return;
		}

		if (pendingAction == 3) {
			menuTab = 0;
			screenState = 8;
			return;
		}
		if (pendingAction == 2) {
			// State 0 leaves every key handler and loop branch idle while the option menu owns the
			// display; returnToMenu brings the canvas back.
			screenState = 0;
			buildMenu();
			Display.getDisplay(M.midlet).setCurrent(optionMenu);
			optionMenu.show();
			Thread.yield();
			return;
		}
		if (pendingAction == 5) {
			screenState = 0;
			// The loop ends at its next check; waiting for it means no pass asks for the display
			// of the destroyed MIDlet.
			Thread loop = gameThread;
			gameThread = null;
			try {
				loop.join();
			} catch (InterruptedException err) {}
			M.quit();
		}
	}

	/**
	 * Moves the message selection by one within 0 to itemCount - 1; a press past either end, or
	 * with no message box, does nothing.
	 */
	private void scrollMessage() {
		if (messageBox == null) return;
		if (downHeld) {
			if (messageBox.selected < messageBox.itemCount - 1) {
				messageBox.selected++;
				resetInput();
				return;
			}
		} else if (upHeld && messageBox.selected > 0) {
			messageBox.selected--;
			resetInput();
		}
	}

	/**
	 * Clears the bits that keyPressed set for the same key, and a diagonal clears both of its
	 * directions. keyDown then turns false, so all the held flags clear.
	 */
	protected final void keyReleased(int keyCode) {
		lastGameAction = 9999;
		if (Math.abs(keyCode) != 6 && Math.abs(keyCode) != 7) {
			lastGameAction = getGameAction(keyCode);
		}

		if (keyCode == Canvas.KEY_NUM9) {
			inputFlags &= ~GameCanvas.DOWN_PRESSED;
			inputFlags &= ~GameCanvas.RIGHT_PRESSED;
		} else if (keyCode == Canvas.KEY_NUM3) {
			inputFlags &= ~GameCanvas.UP_PRESSED;
			inputFlags &= ~GameCanvas.RIGHT_PRESSED;
		} else if (keyCode == Canvas.KEY_NUM7) {
			inputFlags &= ~GameCanvas.DOWN_PRESSED;
			inputFlags &= ~GameCanvas.LEFT_PRESSED;
		} else if (keyCode == Canvas.KEY_NUM1) {
			inputFlags &= ~GameCanvas.UP_PRESSED;
			inputFlags &= ~GameCanvas.LEFT_PRESSED;
		} else if (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN) {
			inputFlags &= ~GameCanvas.DOWN_PRESSED;
		} else if (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP) {
			inputFlags &= ~GameCanvas.UP_PRESSED;
		} else if (keyCode == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT) {
			inputFlags &= ~GameCanvas.LEFT_PRESSED;
		} else if (keyCode == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT) {
			inputFlags &= ~GameCanvas.RIGHT_PRESSED;
		} else if (keyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE) {
			inputFlags &= ~GameCanvas.FIRE_PRESSED;
		}

		keyDown = false;
		updateKeyFlags(keyCode);
	}

	/**
	 * Draws a 92 px bar at the bottom left with the label centred in it; a 40 px label starts at
	 * (92 - 40) / 2 = 26.
	 */
	private void drawLeftLabel(Graphics g, String label) {
		Sprite titleBar = Resources.sprites[209];
		int barHeight = titleBar.getHeight();
		int barY = 208 - barHeight;
		int leftCapWidth = 92;
		drawHeaderBar(g, 0, barY, leftCapWidth);
		int textWidth = TextRenderer.textWidth(label);
		g.setColor(0xffca00);
		int centeredX = (leftCapWidth - textWidth) / 2;
		int textY = barY + (barHeight - TextRenderer.fontHeight) / 2;
		TextRenderer.drawText(label, centeredX, textY, g);
	}

	/**
	 * The right-hand bar spans x 116 to 208, and the label is centred on x 162; a 40 px label
	 * starts at 208 - (40 + 92) / 2 = 142.
	 */
	private void drawRightLabel(Graphics g, String label) {
		Sprite titleBar = Resources.sprites[209];
		int barHeight = titleBar.getHeight();
		int barY = 208 - barHeight;
		int rightCapWidth = 92;
		int rightCapX = 208 - rightCapWidth;
		drawHeaderBar(g, rightCapX, barY, rightCapWidth);
		int textWidth = TextRenderer.textWidth(label);
		g.setColor(0xffca00);
		int centeredX = 208 - (textWidth + rightCapWidth) / 2;
		int textY = barY + (barHeight - TextRenderer.fontHeight) / 2;
		TextRenderer.drawText(label, centeredX, textY, g);
	}

	/**
	 * Draws the parchment panel right-aligned at x 208 - panelWidth: a fill, an outline and two
	 * black side lines, then the top cap (frame 0) at y and the bottom cap (frame 1) at y + height
	 * - borderSize. The clamp keeps the height at least two borders so the caps do not cross.
	 */
	private static void drawScrollPanel(Graphics g, int y, int height) {
		g.setClip(0, 0, 208, 208);

		if (height < 2 * Resources.borderSize) {
			height = 2 * Resources.borderSize;
		}

		int panelX = 208 - Resources.panelWidth;

		g.setColor(0xf3dfce);
		g.fillRect(panelX + 5, y + Resources.borderSize, Resources.panelWidth - 8, height - 2 * Resources.borderSize);

		g.setColor(0xb09b8a);
		g.drawRect(panelX + 4, y + Resources.borderSize - 1, Resources.panelWidth - 8, height - 2 * Resources.borderSize + 1);

		g.setColor(0);
		g.fillRect(panelX + 3, y + Resources.borderSize, 1, height - 2 * Resources.borderSize);
		g.fillRect(panelX + 3 + Resources.panelWidth - 8 + 2, y + Resources.borderSize, 1, height - 2 * Resources.borderSize);

		Resources.panelCap.setFrame(0);
		Resources.panelCap.setPosition(panelX, y);
		Resources.panelCap.paint(g);

		Resources.panelCap.setFrame(1);
		Resources.panelCap.setPosition(panelX, y + height - Resources.borderSize);
		Resources.panelCap.paint(g);
	}

	/**
	 * viewTopY is taken as the panel height, and the panel is centred vertically. Over
	 * transitionTime 500 to 1000 the panel shrinks toward nothing; from 1000 on it is not drawn,
	 * and the clip is left at the full screen.
	 */
	final void setViewport(Graphics g, int viewTopY) {
		viewHeight = viewTopY;
		viewY = (208 - viewHeight) / 2;
		g.setClip(0, 0, 208, 208);

		int expandOffset = 0;

		if (transitionTime > 500) {
			// 16.16 fixed point for (t - 500) / 500 * height. At t 750 and height 160, (25 << 16)
			// / 12800 = 128; multiplying by 160 << 8 and shifting right 16 gives 80, so the panel
			// is 80 high and moved 40 down.
			expandOffset = (((transitionTime - 500) / 10 << 8 << 8) / 12800 * (viewTopY << 8) >> 8 >> 8);
		}

		if (transitionTime < 1000) {
			drawScrollPanel(g, viewY + expandOffset / 2, viewHeight - expandOffset);
			// Clips further drawing to the panel interior, 6 px in from each edge.
			g.setClip(viewX + 6, viewY + 6, viewWidth - 12, viewHeight - expandOffset - 12);
		}
	}

	/**
	 * While either arrow has steps left, each call uses one step and moves scrollOffset once
	 * through -3 to 3, jumping from 3 back to -3.
	 */
	private static void tickScroll() {
		if (leftScrollSteps == 0 && rightScrollSteps == 0) return;
		if (leftScrollSteps > 0) {
			leftScrollSteps--;
		}
		if (rightScrollSteps > 0) {
			rightScrollSteps--;
		}
		if (scrollOffset < 3) {
			scrollOffset++;
			return;
		}
		scrollOffset = -3;
	}

	/**
	 * totalWidth includes both caps; the three colour bands fill only the span between them.
	 */
	private static void drawHeaderBar(Graphics g, int xOffset, int y, int totalWidth) {
		Sprite titleBar = Resources.sprites[209];
		int capWidth = titleBar.getWidth();
		int capHeight = titleBar.getHeight();

		g.setColor(0);
		g.fillRect(xOffset + capWidth, y + 1, totalWidth - 2 * capWidth, capHeight - 2);

		g.setColor(0x732d0f);
		g.fillRect(xOffset + capWidth, y + 3, totalWidth - 2 * capWidth, 3);

		g.setColor(0x310d00);
		g.fillRect(xOffset + capWidth, y + 6, totalWidth - 2 * capWidth, 17);

		titleBar.setFrame(0);
		titleBar.setPosition(xOffset, y);
		titleBar.paint(g);

		titleBar.setFrame(1);
		titleBar.setPosition(xOffset + totalWidth - capWidth, y);
		titleBar.paint(g);
	}

	/**
	 * Clears to black and right-aligns the splash, the backdrop of every menu screen.
	 */
	private static void drawBackground(Graphics g) {
		g.setClip(0, 0, 208, 208);
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
		if (Resources.splashImage != null) {
			g.drawImage(Resources.splashImage, 208, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * The left arrow is pulled left, and the mirrored right arrow pushed right, by |scrollOffset|
	 * (0 to 3 px). Each moves only while its own step counter runs, so only the pressed side
	 * bounces.
	 */
	private static void drawArrows(Graphics g, int leftX, int y) {
		tickScroll();

		int leftOffset = 0;
		if (leftScrollSteps > 0) {
			leftOffset = Math.abs(scrollOffset);
		}
		int rightOffset = 0;

		Sprite arrowSprite = Resources.sprites[210];
		arrowSprite.setTransform(0);
		arrowSprite.setPosition(leftX - leftOffset, y);
		arrowSprite.paint(g);

		if (rightScrollSteps > 0) {
			rightOffset = Math.abs(scrollOffset);
		}

		arrowSprite.setTransform(2);
		arrowSprite.setPosition(208 - leftX - arrowSprite.getWidth() + rightOffset, y);
		arrowSprite.paint(g);
	}

	/**
	 * Tests whether a rectangle in world pixels overlaps the 208 x 208 view at the camera;
	 * touching edges count as visible. State 22 treats everything as visible.
	 */
	static final boolean isOnScreen(int x, int y, int w, int h) {
		if (screenState == 22) return true;
		if (x > world.cameraX + 208) return false;
		if (x + w < world.cameraX) return false;
		if (y > world.cameraY + 208) return false;
		if (y + h < world.cameraY) return false;
		return true;
	}

	private void drawWorld(Graphics g) {
		// topOffset is the HUD height, set in setupLevel. World y is drawn that far down, and the
		// clip keeps the world below the HUD.
		g.setClip(0, world.topOffset, 208, 208);

		// Draw sky
		if (Resources.skyImage != null) {
			g.drawImage(Resources.skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Paint visible part of tiled level map
		World.levelMap.paint(g, -world.cameraX, -world.cameraY + world.topOffset);

		// Draw bricks
		World w = world;

		// In the brick grid, rowIds -1979 marks an unused row and brickX -1979 an unused brick.
		// brickFrames picks the sprite frame in steps of 4: 0-3 give frame 3, 4-7 frame 2, 8-11
		// frame 1, and 12 and up frame 0.
		for (int row = w.brickX.length - 1; row >= 0; row--) {
			if (w.rowIds[row] != -1979) {
				for (int col = w.brickX[row].length - 1; col >= 0; col--) {
					if (w.brickX[row][col] != -1979) {
						int screenY = w.brickY[row][col] - world.cameraY + world.topOffset;
						if (w.brickFrames[row][col] < 4) {
							Resources.sprites[176].setFrame(3);
						} else if (w.brickFrames[row][col] < 8) {
							Resources.sprites[176].setFrame(2);
						} else if (w.brickFrames[row][col] < 12) {
							Resources.sprites[176].setFrame(1);
						} else {
							Resources.sprites[176].setFrame(0);
						}
						Resources.sprites[176].setPosition(w.brickX[row][col] - world.cameraX, screenY);
						Resources.sprites[176].paint(g);
					}
				}
			}
		}

		// Draw level objects
		ObjectList objectList = world.objects;

		for (int objIdx = objectList.xs.length - 1; objIdx >= 0; objIdx--) {
			if (objectList.xs[objIdx] == -1979) continue;

			// onScreen is cleared for every live object and set only for the drawn ones, so it
			// always reflects the last frame.
			objectList.onScreen[objIdx] = false;
			int objX = objectList.xs[objIdx];
			int objY = objectList.ys[objIdx] + world.topOffset;

			// Objects of this type are never drawn here; saveGame stores their y 72 px lower.
			if (objectList.types[objIdx] == 'Ë') continue;

			int drawX = objX;
			int drawY = objY;
			int drawWidth = objectList.widths[objIdx];
			int drawHeight = objectList.heights[objIdx];

			char objType = objectList.types[objIdx];
			// Wide objects widen the visibility test by 24 px on each side, covering the tag
			// sprite drawn beside them.
			if (ObjectList.isWide(objType)) {
				drawX -= 24;
				drawWidth += 48;
			}

			if (isOnScreen(drawX, drawY, drawWidth, drawHeight)) {
				objectList.onScreen[objIdx] = true;

				if (objType == 'Õ') {
					// bobPhase runs from -10 to 10, so |bobPhase / 2| bobs these objects 0 to 5 px
					// up.
					drawY -= Math.abs(world.player.bobPhase / 2);
					objectList.sprites[objIdx].setFrame(objectList.counters[objIdx]);
				}
				if (objType == 'Ì') {
					objectList.sprites[objIdx].setFrame(objectList.counters[objIdx]);
				}

				objectList.sprites[objIdx].setPosition(objX - world.cameraX, drawY - world.cameraY);

				if (ObjectList.isBlinking(objType)) {
					int blinkFrame = 0;
					// Blinking objects show frame |offset / 2| while the offset is 0 or below, and
					// frame 0 while it is positive.
					if (objectList.offsets[objIdx] <= 0) {
						blinkFrame = Math.abs(objectList.offsets[objIdx] / 2);
					}
					objectList.sprites[objIdx].setFrame(blinkFrame);
				}

				if (ObjectList.isRotating(objType)) {
					// counters is the animation tick, divided by 3 for 5-frame types and by 7
					// otherwise. The ³ type also mirrors by its variant and bobs |counters - 7| /
					// 2 px.
					objectList.sprites[objIdx].setFrame(objectList.counters[objIdx] / (ObjectList.getFrameCount(objType) == 5 ? 3 : 7));

					if (objType == '³') {
						if (objectList.variants[objIdx] == 1) {
							objectList.sprites[objIdx].setTransform(0);
						} else {
							objectList.sprites[objIdx].setTransform(2);
						}

						int waveY = drawY + Math.abs(objectList.counters[objIdx] - 7) / 2;
						objectList.sprites[objIdx].setPosition(objX - world.cameraX, waveY - world.cameraY);
					}
				} else if (ObjectList.isPhased(objType)) {
					objectList.sprites[objIdx].setFrame(objectList.phases[objIdx]);
				} else if (ObjectList.isWide(objType)) {
					int switchFrame;

					// For wide objects, a positive counter shows frame 1 and is used up by one on
					// each paint, so drawing also times that frame. After that, phase 0 shows
					// frame 2 and any other phase shows frame 0.
					if (objectList.counters[objIdx] > 0) {
						switchFrame = 1;
						objectList.counters[objIdx]--;
					} else if (objectList.phases[objIdx] == 0) {
						switchFrame = 2;
					} else {
						switchFrame = 0;
					}

					objectList.sprites[objIdx].setFrame(switchFrame);

					// A variant above 0 picks a tag sprite numbered from 66 or from 89 onward
					// (variant 1 is the first) and draws it left of the object, 16 px below its
					// top. attachedSprite is one shared field, so it keeps whichever sprite was
					// set last.
					if (objectList.variants[objIdx] > 0) {
						if (objType == 'I') {
							objectList.attachedSprite = Resources.sprites[66 + objectList.variants[objIdx] - 1];
						}
						if (objType == 'h') {
							objectList.attachedSprite = Resources.sprites[89 + objectList.variants[objIdx] - 1];
						}

						if (objectList.attachedSprite != null) {
							objectList.attachedSprite.setPosition(objectList.xs[objIdx] - objectList.attachedSprite.getWidth() - world.cameraX, objectList.ys[objIdx] - world.cameraY + world.topOffset + 16);
							objectList.attachedSprite.paint(g);
						}
					}
				} else if (ObjectList.isTrigger(objType)) {
					if (objectList.variants[objIdx] > 0) {
						if (objType == '8') {
							objectList.attachedSprite = Resources.sprites[66 + objectList.variants[objIdx] - 1];
						}
						if (objType == 'W') {
							objectList.attachedSprite = Resources.sprites[89 + objectList.variants[objIdx] - 1];
						}

						if (objectList.attachedSprite != null) {
							int labelX = objectList.xs[objIdx] + (objectList.widths[objIdx] - objectList.attachedSprite.getWidth()) / 2;
							int labelY = objectList.ys[objIdx] - world.cameraY + world.topOffset - objectList.attachedSprite.getHeight();
							objectList.attachedSprite.setPosition(labelX - world.cameraX, labelY);
							objectList.attachedSprite.paint(g);
						}
					}
				} else if (ObjectList.isExtended(objType)) {
					objectList.sprites[objIdx].setFrame(objectList.extras[objIdx]);
				}

				objectList.sprites[objIdx].paint(g);

				// Triggers get a bobbing marker above them, raised by the tag height when a tag
				// sprite is set. Phased objects get a marker at their left edge, and ³ objects get
				// one except on level 10.
				if (ObjectList.isTrigger(objType)) {
					int extraOffset = 0;
					if (objectList.attachedSprite != null) {
						extraOffset = objectList.attachedSprite.getHeight();
					}

					int bobAmount = Math.abs(world.player.bobPhase / 2) + extraOffset;
					boolean isNegativeBob = world.player.bobPhase < 0;
					Resources.markerSprite.setFrame(isNegativeBob ? 4 : 10);
					int markerX = objX - world.cameraX + (objectList.widths[objIdx] - Resources.markerWidth) / 2;
					int markerY = drawY - world.cameraY - bobAmount - Resources.markerHeight;
					Resources.markerSprite.setPosition(markerX, markerY);
					Resources.markerSprite.paint(g);
				} else if (ObjectList.isPhased(objType)) {
					int bobAmount = Math.abs(world.player.bobPhase / 2);
					boolean isNegativeBob = world.player.bobPhase < 0;
					Resources.markerSprite.setFrame(isNegativeBob ? 4 : 8);
					int markerX = objX - world.cameraX;
					int markerY = drawY - objectList.heights[objIdx] - world.cameraY - bobAmount;
					Resources.markerSprite.setPosition(markerX, markerY);
					Resources.markerSprite.paint(g);
				} else if (objType == '³' && world.levelIndex != 10) {
					boolean isNegativeBob = world.player.bobPhase < 0;
					Resources.markerSprite.setFrame(isNegativeBob ? 5 : 10);
					int markerX = objX - world.cameraX + Resources.markerOffsetX;
					int markerY = drawY - Resources.markerHeight - world.cameraY;
					Resources.markerSprite.setPosition(markerX, markerY);
					Resources.markerSprite.paint(g);
				}
			}
		}

		// Draw enemies
		EnemyManager enemies = world.enemies;

		// Enemy slots with fixedX -1979 are empty. canHit ends up true for every live enemy, drawn
		// or not.
		for (int enemyIdx = enemies.fixedX.length - 1; enemyIdx >= 0; enemyIdx--) {
			if (enemies.fixedX[enemyIdx] == -1979) continue;

			enemies.canHit[enemyIdx] = false;
			int enemyX = enemies.screenX[enemyIdx];
			int enemyY = enemies.posY[enemyIdx];
			enemies.currentState = enemies.state[enemyIdx];
			enemies.currentKind = enemies.kind[enemyIdx];

			// Kinds 24 and up, when facing 0 and not in state 2, shift left by the extra sprite
			// width so the mirrored sprite lines up.
			if (enemies.currentKind >= 24 && enemies.direction[enemyIdx] == 0 && enemies.currentState != 2) {
				int spriteOffset = enemies.sprites[enemyIdx].getWidth() - Resources.sprites[enemies.currentKind].getWidth();
				enemyX -= spriteOffset;
			}

			// A negative stunTimer adds up to two spark particles per frame at random spots over
			// the enemy; the loop stops early when addParticle returns -1.
			if (enemies.stunTimer[enemyIdx] < 0) {
				// Stunned enemies give off sparks
				int sparkX = enemies.screenX[enemyIdx] + enemies.width[enemyIdx] / 2;
				int sparkY = enemies.posY[enemyIdx] - 10;
				Sprite sparkSprite = Resources.sprites[205];
				int particleIdx;
				for (int spark = 1; spark >= 0
						&& (particleIdx = world.addParticle(sparkX + GameUtil.random(6), sparkY + GameUtil.random(4), 0, 0, 0, 0, 2 + GameUtil.randomBelow(3), 0xffffff, false)) != -1; spark--) {
					world.particleLife[particleIdx] = 2 + GameUtil.randomBelow(3);
					if (sparkSprite != null) {
						world.particleSprites[particleIdx] = sparkSprite;
						world.particleFrames[particleIdx] = GameUtil.randomBelow(world.particleSprites[particleIdx].getRawFrameCount());
					}
				}
			}

			// Kind 31 bobs by |bobPhase / 2| except in state 6. Until it is active, its arena
			// edges are drawn as three dotted lines each, 2 px apart and widened on levels 5 and
			// 10, and bossTimer is held at 1000.
			boolean isBoss = enemies.currentKind == 31;
			if (isBoss) {
				if (enemies.currentState != 6) {
					enemyY += Math.abs(enemies.bobPhase[enemyIdx] / 2);
				}

				if (!enemies.bossActive) {
					enemies.bossTimer = 1000;
					int leftBound = enemies.minBound[enemyIdx] - world.cameraX;
					if (world.levelIndex == 5) leftBound -= 48;
					if (world.levelIndex == 10) leftBound -= 12;

					int rightBound = enemies.maxBound[enemyIdx] - world.cameraX;
					if (world.levelIndex == 5) rightBound += 48;
					if (world.levelIndex == 10) rightBound += 192;

					g.setColor(0xf67300);
					EnemyManager.drawDottedLine(g, 30, leftBound, 0, leftBound, 218);
					EnemyManager.drawDottedLine(g, 30, rightBound, 0, rightBound, 218);

					g.setColor(0xf6f6a9);
					EnemyManager.drawDottedLine(g, 30, leftBound - 2, 0, leftBound, 218);
					EnemyManager.drawDottedLine(g, 30, rightBound - 2, 0, rightBound, 218);

					g.setColor(0xf6cf07);
					EnemyManager.drawDottedLine(g, 30, leftBound + 2, 0, leftBound, 218);
					EnemyManager.drawDottedLine(g, 30, rightBound + 2, 0, rightBound, 218);
				}
			}

			boolean visible = isOnScreen(enemyX, enemyY, enemies.width[enemyIdx], enemies.height[enemyIdx]);
			enemies.canHit[enemyIdx] = true;

			// Kind 21 is drawn even when off screen.
			if (enemies.currentKind == 21 || visible) {
				int drawX = enemyX - world.cameraX;
				int drawY = enemyY - (world.cameraY - world.topOffset);

				// While the player stays within 138 px across and within vertical reach of an
				// active boss, bossTimer counts down from 1000 by 35 per painted frame. On the
				// frame after it falls to 0 or below, /200.d opens and the boss stays inactive.
				if (enemies.currentKind == 31 && enemies.bossActive) {
					int dx = Math.abs(world.player.posX - (enemies.screenX[enemyIdx] + enemies.width[enemyIdx] / 2));
					int dy = Math.abs(world.player.posY - enemies.posY[enemyIdx]);

					if (dx <= 138 && dy <= enemies.height[enemyIdx] + world.player.height) {
						if (enemies.bossTimer > 0) {
							enemies.bossTimer -= 35;
						} else {
							messageBox = new MessageBox();
							messageBox.open("/200.d", 208 - 2 * Resources.borderSize, true);
							enemies.bossActive = false;
						}
					}
				}

				// Kind 21 in state 2 hangs on a line from minBound down to its centre.
				if (enemies.currentKind == 21 && enemies.currentState == 2) {
					g.setColor(0x787d73);
					int centerOffsetX = enemies.width[enemyIdx] / 2 - world.cameraX;
					g.drawLine(enemies.screenX[enemyIdx] + centerOffsetX, enemies.minBound[enemyIdx] - world.cameraY + world.topOffset, enemies.screenX[enemyIdx] + centerOffsetX, enemies.posY[enemyIdx] - world.cameraY + enemies.height[enemyIdx] / 2 + world.topOffset);
				}

				if (enemies.direction[enemyIdx] == 1) {
					enemies.sprites[enemyIdx].setTransform(0);
				} else {
					enemies.sprites[enemyIdx].setTransform(2);
				}

				boolean isVisible = true;
				int spriteFrame;

				// State 1 draws a dust sprite at frame / 3 and hides the enemy once its frame
				// reaches 9. State 4 steps every 2 ticks and other states every 3.
				if (enemies.currentState == 1) {
					spriteFrame = 0;
					isVisible = enemies.frame[enemyIdx] / 3 < 3;
				} else if (enemies.currentState == 4) {
					spriteFrame = enemies.frame[enemyIdx] / 2;
				} else {
					spriteFrame = enemies.frame[enemyIdx] / 3;
				}

				if (isVisible) {
					enemies.sprites[enemyIdx].setFrame(spriteFrame);
					enemies.sprites[enemyIdx].setPosition(drawX, drawY);
					enemies.sprites[enemyIdx].paint(g);

					// The level 0 bonus (pendingBonus) turns into a 5000 ms small marker over the
					// player the first time a visible enemy is drawn.
					if (world.player.pendingBonus != 0 && visible) {
						world.player.pendingBonus = 0;
						world.player.smallBonusTimer = 5000;
					}
				}

				if (enemies.currentState == 1) {
					int dustFrame = enemies.frame[enemyIdx] / 3;
					Resources.sprites[177].setFrame(dustFrame);
					int dustX = drawX + (enemies.width[enemyIdx] - Resources.sprites[177].getWidth()) / 2;
					int dustY = drawY + (enemies.height[enemyIdx] - Resources.sprites[177].getHeight());
					Resources.sprites[177].setPosition(dustX, dustY);
					Resources.sprites[177].paint(g);
				}

				// Boss overlay when its state is not 0. In state 23 with timer 40 or more, ten
				// damaging sprites circle the boss 36 degrees apart, at half its width plus
				// |bobPhase|. One that is level with the player (dy 0) and within hitRange across
				// knocks the player up (vy -130) and deals 10.
				if (enemies.currentState != 0 && enemies.currentKind == 31) {
					int healthBarX = (enemies.fixedX[enemyIdx] >> 4) - world.cameraX;
					int healthBarY = enemies.posY[enemyIdx] - world.cameraY + world.topOffset;

					if ((enemies.state[enemyIdx] == 8 || enemies.state[enemyIdx] == 23) && enemies.state[enemyIdx] == 23 && enemies.timer[enemyIdx] >= 40) {
						int spriteCenterX = healthBarX + enemies.width[enemyIdx] / 2;
						int spriteCenterY = healthBarY + enemies.width[enemyIdx] / 2 + Math.abs(enemies.bobPhase[enemyIdx] / 2);
						int spriteHalfW = Resources.sprites[173].getWidth() / 2;
						int spriteHalfH = Resources.sprites[173].getHeight() / 2;
						int playerScreenX = world.player.posX - world.cameraX;
						int playerScreenY = world.player.posY - world.cameraY + world.topOffset;

						for (int part = 0; part < 10; part++) {
							int radius = enemies.width[enemyIdx] / 2 + Math.abs(enemies.bobPhase[enemyIdx]);
							int angle = part * 36 + Math.abs(enemies.bobPhase[enemyIdx]) + 5;
							int dotX = GameUtil.sinFixed(angle) * radius >> 8;
							int dotY = GameUtil.cosFixed(angle) * radius >> 8;
							g.fillRect(spriteCenterX - 3 + dotX, spriteCenterY - 3 + dotY, 7, 7);
							Resources.sprites[173].setPosition(spriteCenterX - spriteHalfW + dotX, spriteCenterY - spriteHalfH + dotY);
							Resources.sprites[173].paint(g);

							int dx = Math.abs(spriteCenterX + dotX - playerScreenX);
							int dy = Math.abs(spriteCenterY + dotY - playerScreenY);
							if (dx <= world.player.hitRange && dy <= 0) {
								world.player.vy = -130;
								world.player.takeDamage(10);
							}
						}
					}

					int totalWidth = enemies.width[enemyIdx];
					// Health bar width = hp / full health * full width, in 16.16 fixed point. For
					// hp 5 of 10 and width 40 that gives 20 px.
					int healthWidth = (enemies.health[enemyIdx] << 8 << 8) / (EnemyManager.getMaxHealth((char) enemies.currentKind) << 8) * (totalWidth << 8) >> 8 >> 8;

					g.setColor(0);
					g.fillRect(healthBarX - 1, healthBarY, totalWidth + 2, 6);
					g.setColor(0xdf9441);
					g.fillRect(healthBarX, healthBarY + 1, healthWidth, 4);
					g.setColor(0xfce599);
					g.fillRect(healthBarX, healthBarY + 1, healthWidth, 2);
				}
			}
		}

		// Draw effects
		ImageEffectList effects = world.effects;

		// There are 100 effect slots, with -1979 marking an empty one. Effects whose frameIds is
		// under 20 and odd are skipped this frame, so they blink.
		for (int effectIdx = 99; effectIdx >= 0; effectIdx--) {
			if (effects.xs[effectIdx] == -1979) continue;

			effects.onScreen[effectIdx] = false;
			int frameId = effects.frameIds[effectIdx];

			if (frameId != -1979 && frameId < 20 && frameId % 2 == 1) continue;

			int bobOffset = Math.abs(effects.offsetsY[effectIdx]);
			int effectX = effects.xs[effectIdx];
			int effectY = effects.ys[effectIdx] + bobOffset;

			if (isOnScreen(effectX, effectY, effects.widths[effectIdx], effects.heights[effectIdx])) {
				effects.onScreen[effectIdx] = true;
				effectX -= world.cameraX;
				effectY -= world.cameraY;
				effectY += world.topOffset;
				g.drawImage(effects.images[effectIdx], effectX, effectY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// Draw shots
		ShotList shots = world.shots;
		g.setColor(0xffffff);

		// Shots are centred on their x and y: the visibility test uses the box around that centre,
		// and the sprite is mirrored by facing.
		for (int shotIdx = shots.owners.length - 1; shotIdx >= 0; shotIdx--) {
			if (shots.owners[shotIdx] == -1979) continue;

			shots.onScreen[shotIdx] = false;
			int shotWidth = shots.widths[shotIdx];
			int shotHeight = shots.heights[shotIdx];
			int shotX = shots.xs[shotIdx];
			int shotY = shots.ys[shotIdx];

			if (isOnScreen(shotX - shotWidth / 2, shotY - shotHeight / 2, shotWidth, shotHeight)) {
				shots.onScreen[shotIdx] = true;
				int drawX = shotX - world.cameraX;
				int drawY = shotY - world.cameraY;
				drawY += world.topOffset;

				if (shots.sprites[shotIdx] != null) {
					if (shots.facings[shotIdx] == 1) {
						shots.sprites[shotIdx].setTransform(0);
					} else {
						shots.sprites[shotIdx].setTransform(2);
					}

					shots.sprites[shotIdx].setFrame(shots.frames[shotIdx]);
					shots.sprites[shotIdx].setPosition(drawX, drawY);
					shots.sprites[shotIdx].paint(g);
				}
			}
		}

		// Draw player
		World levelWorld = world;
		Player player = levelWorld.player;
		// The player is hidden while invulnTimer is odd, so it flickers. bobPhase and both bonus
		// timers advance only on frames where the player is drawn.
		if (player.invulnTimer % 2 != 1) {
			int poseFrame = 0;

			switch (player.pose) {
				case 0 :
					poseFrame = player.animFrame / 5;
					break;
				case 1 :
				case 4 :
					poseFrame = player.animFrame / 2;
					break;
			}

			if (player.facing == 1) {
				player.sprite.setTransform(0);
			} else {
				player.sprite.setTransform(2);
			}

			// anchorX offsets the sprite from the player's position. An attacking player is drawn
			// 17 px forward, where the shot leaves.
			int drawX = player.posX - levelWorld.cameraX - player.anchorX;
			int drawY = player.posY - levelWorld.cameraY - player.height + 6 + levelWorld.topOffset;

			if (player.attacking) {
				drawX += 17 * (player.facing == 0 ? -1 : 1);
			}

			player.sprite.setFrame(poseFrame);
			player.sprite.setPosition(drawX, drawY);
			player.sprite.paint(g);

			// The charge glow uses the same three tiers as the shot in run, so it shows which shot
			// a release would fire.
			if (!player.attacking && player.attackCharge > 5 && player.energy > 0) {
				Sprite chargeSprite;

				if (player.attackCharge == 20 && player.energy >= 3) {
					chargeSprite = Resources.sprites[173];
				} else if (player.attackCharge > 10 && player.energy >= 2) {
					chargeSprite = Resources.sprites[172];
				} else {
					chargeSprite = Resources.sprites[171];
				}

				int offsetX = player.facing == 0 ? player.width + 5 - chargeSprite.getWidth() : -5;
				offsetX += GameUtil.random(3);
				int offsetY = 14 + GameUtil.random(3);
				chargeSprite.setPosition(drawX + offsetX, drawY + offsetY);
				chargeSprite.paint(g);
			}

			if (player.bobPhase < 10) {
				player.bobPhase++;
			} else {
				player.bobPhase = -10;
			}

			// The big bonus draws five markers around the player and counts down 35 per drawn
			// frame, so the 5000 set for level 0 lasts 143 frames.
			if (player.bigBonusTimer > 0) {
				int bobAmount = Math.abs(player.bobPhase / 2);
				boolean isNegativeBob = player.bobPhase < 0;
				Resources.markerSprite.setFrame(isNegativeBob ? 0 : 7);
				Resources.markerSprite.setPosition(drawX - player.anchorX - bobAmount, drawY + player.anchorY);
				Resources.markerSprite.paint(g);

				Resources.markerSprite.setFrame(isNegativeBob ? 14 : 12);
				Resources.markerSprite.setPosition(drawX - player.anchorX - bobAmount, drawY - Resources.markerHeight - bobAmount);
				Resources.markerSprite.paint(g);

				Resources.markerSprite.setFrame(isNegativeBob ? 1 : 9);
				Resources.markerSprite.setPosition(drawX + player.width + bobAmount, drawY + player.anchorY);
				Resources.markerSprite.paint(g);

				Resources.markerSprite.setFrame(isNegativeBob ? 15 : 13);
				Resources.markerSprite.setPosition(drawX + player.width + bobAmount, drawY - Resources.markerHeight - bobAmount);
				Resources.markerSprite.paint(g);

				Resources.markerSprite.setFrame(isNegativeBob ? 2 : 6);
				Resources.markerSprite.setPosition(drawX + Resources.markerWidth / 2, drawY - Resources.markerHeight - bobAmount);
				Resources.markerSprite.paint(g);

				player.bigBonusTimer -= 35;
			}

			if (player.smallBonusTimer > 0) {
				int bobAmount = Math.abs(player.bobPhase / 2);
				boolean isNegativeBob = player.bobPhase < 0;
				Resources.markerSprite.setFrame(isNegativeBob ? 3 : 8);
				Resources.markerSprite.setPosition(drawX + Resources.markerWidth / 2, drawY - Resources.markerHeight - bobAmount);
				Resources.markerSprite.paint(g);

				player.smallBonusTimer -= 35;
			}
		}

		// Draw overlay
		world.drawOverlay(g, false);

		// Draw sprites
		world.drawSprites(g);

		// Restrict drawing to the area below the HUD
		g.setClip(0, world.topOffset, 208, 208);

		// Draw sliding labels
		int labelCount = levelWorld.labelIds.length;

		// Slide-in labels. A width of -1 means the label has not been measured yet, so its text
		// width plus four cap widths is computed once and cached.
		for (int labelIdx = labelCount - 1; labelIdx >= 0; labelIdx--) {
			if (levelWorld.labelIds[labelIdx] == -1979) continue;

			int progress = 0;
			int textWidth = 0;
			int paddingH = Resources.sliderCapWidth;
			int paddingV = Resources.sliderHeight;

			if (levelWorld.labelWidths[labelIdx] == -1) {
				levelWorld.labelWidths[labelIdx] = g.getFont().stringWidth(levelWorld.labelTexts[labelIdx]) + paddingH * 4;
			}

			textWidth = levelWorld.labelWidths[labelIdx];
			progress = levelWorld.labelPercents[levelWorld.labelIndex[labelIdx]];

			int barH = paddingV;
			// barX = -width + width * percent / 100, in .4 fixed point. A width of 100 at 50%
			// gives (1600 / 100) * 50 >> 4 = 50, so x is -50 and the bar is half off screen; 100%
			// puts it at 0.
			int barW = -textWidth + ((textWidth << 4) / 100 * progress >> 4);
			int barX = barW;
			int barY = levelWorld.labelY[labelIdx];

			g.setColor(0x533825);
			g.fillRect(barX + 9, barY + 4, textWidth - 18, barH - 8);

			g.setColor(0x744c34);
			g.fillRect(barX + 9, barY + 6, textWidth - 18, barH - 12);

			g.setColor(0x996b51);
			g.fillRect(barX + 9, barY + 4, textWidth - 18, 2);

			g.setColor(0);
			g.drawRect(barX + 9, barY + 3, textWidth - 18, barH - 7);

			Resources.sliderCap.setFrame(0);
			Resources.sliderCap.setPosition(barX, barY);
			Resources.sliderCap.paint(g);

			Resources.sliderCap.setFrame(1);
			Resources.sliderCap.setPosition(barX + textWidth - Resources.sliderCapWidth, barY);
			Resources.sliderCap.paint(g);

			int textX = barX + paddingH * 2;

			g.setColor(0xf3bd63);
			g.drawString(levelWorld.labelTexts[labelIdx], textX, barY + (barH - g.getFont().getHeight()) / 2, 20);
		}

		// Draw collectible items
		g.setClip(0, world.topOffset, 208, 208);

		Sprite itemSprite = Resources.sprites[175];
		g.setColor(0xffff00);

		// Items are live while their count is above 0 and not 666. While strikeActive, a strike
		// point 17 px ahead takes one count, with a sound and an effect, if it is within (width /
		// 3 * 2) + 10 across and 0 to 20 px above the player's y. A count reaching 0 adds one to
		// statC, and stompCooldown 2 holds off another hit.
		for (int itemIdx = levelWorld.pointX.length - 1; itemIdx >= 0; --itemIdx) {
			if (levelWorld.pointX[itemIdx] != -1979 && levelWorld.itemCounts[itemIdx] > 0 && levelWorld.itemCounts[itemIdx] != 666) {
				boolean itemVisible = isOnScreen(levelWorld.pointX[itemIdx] - 10, levelWorld.pointY[itemIdx] - 10, 20, 20);
				if (itemVisible && world.player.strikeActive) {
					int playerX = world.player.posX;
					int playerY = world.player.posY;
					int strikeX = playerX + 17 * (world.player.facing == 0 ? -1 : 1);
					int strikeDy;
					if (Math.abs(strikeX - levelWorld.pointX[itemIdx]) <= (world.player.width / 3 << 1) + 10 && (strikeDy = playerY - levelWorld.pointY[itemIdx]) >= 0 && strikeDy <= 20) {
						audio.playSound(0, 9, 2);
						world.effects.spawnEffect(levelWorld.pointX[itemIdx], levelWorld.pointY[itemIdx], 0);
						levelWorld.itemCounts[itemIdx]--;
						if (levelWorld.itemCounts[itemIdx] == 0) {
							world.player.statC++;
						}

						world.player.stompCooldown = 2;
					}
				}

				// An itemAnim of -1979 picks a random wait of -(0..19) * (5..9) passes. The value
				// counts up to 0; a visible item then plays frames 0-2 over 9 paints and returns
				// to -1979 for a new wait, so items glint at random.
				if (levelWorld.itemAnim[itemIdx] == -1979) {
					levelWorld.itemAnim[itemIdx] = -(GameUtil.randomBelow(20) * (GameUtil.randomBelow(5) + 5));
				} else if (levelWorld.itemAnim[itemIdx] < 0) {
					levelWorld.itemAnim[itemIdx]++;
				} else if (itemVisible) {
					if (levelWorld.itemAnim[itemIdx] < 9) {
						itemSprite.setPosition(levelWorld.pointX[itemIdx] - world.cameraX, levelWorld.pointY[itemIdx] - world.cameraY + world.topOffset);
						itemSprite.setFrame(levelWorld.itemAnim[itemIdx] / 3);
						itemSprite.paint(g);
						levelWorld.itemAnim[itemIdx]++;
					} else {
						levelWorld.itemAnim[itemIdx] = -1979;
					}
				}
			}
		}

		// Draw HUD
		if (world.hudDirty) {
			// The HUD is repainted only when hudDirty is set, by level setup or by closing a
			// message, and the flag is cleared at the end.
			int target = Resources.hudHeight;
			g.setClip(0, 0, 208, 208);
			g.setColor(0xf3bd63);
			g.fillRect(0, 0, 208, target);
			g.setColor(0x562b01);
			g.fillRect(0, target - 3, 208, 1);
			g.setColor(0xfce599);
			g.fillRect(0, target - 2, 208, 1);
			g.setColor(0);
			g.fillRect(0, target - 1, 208, 1);
			Resources.hudEdges.setFrame(0);
			Resources.hudEdges.setPosition(0, 0);
			Resources.hudEdges.paint(g);

			Resources.hudEdges.setFrame(1);
			Resources.hudEdges.setPosition(208 - Resources.hudEdgeWidth, 0);
			Resources.hudEdges.paint(g);

			int lifeIconX = 6;

			g.drawImage(Resources.icons[212], lifeIconX, 0, Graphics.TOP | Graphics.LEFT);

			lifeIconX++;
			lifeIconX += Resources.hudGap;

			// Draw lives count
			textBuffer.setLength(0);
			textBuffer.append("x");
			textBuffer.append(world.player.lives);
			TextRenderer.drawHudText(textBuffer.toString(), lifeIconX, 3, g);

			lifeIconX += (Resources.digitWidth << 1) + 1;
			g.setClip(0, 0, 208, 208);

			// Draw health
			int barTop = 2;

			// With no energy meter (energy -1), the health bar is drawn thicker to fill the space.
			int barThickness = 6;
			if (world.player.energy == -1) {
				barTop += 2;
				barThickness = 8;
			}

			// 16.16 fixed point for health * 50 / 20: health 20 fills 50 px and health 10 fills
			// 25.
			int fillWidth = (world.player.health << 8 << 8) / 5120 * 12800 >> 8 >> 8;

			g.setColor(0);
			g.fillRect(lifeIconX + 1, barTop, 50, barThickness);
			g.fillRect(lifeIconX, barTop + 1, 52, barThickness - 2);
			g.setColor(0x344534);
			g.fillRect(lifeIconX + 1, barTop + 1, 50, barThickness - 2);
			g.setColor(0x9a8e79);
			g.fillRect(lifeIconX + 1, barTop + 2, 50, barThickness > 6 ? 2 : 1);
			g.setColor(0xcf2a30);
			g.fillRect(lifeIconX + 1, barTop + 1, fillWidth, barThickness - 2);
			g.setColor(0xf3d1b1);
			g.fillRect(lifeIconX + 1, barTop + 2, fillWidth, barThickness > 6 ? 2 : 1);

			// Draw energy
			if (world.player.energy != -1) {
				// The same scale for energy out of 10: energy 10 fills 50 px.
				fillWidth = (world.player.energy << 8 << 8) / 2560 * 12800 >> 8 >> 8;
				g.setColor(0);
				g.fillRect(lifeIconX + 1, 9, 50, 6);
				g.fillRect(lifeIconX, 10, 52, 4);
				g.setColor(0x344534);
				g.fillRect(lifeIconX + 1, 10, 50, 4);
				g.setColor(0x9a8e79);
				g.fillRect(lifeIconX + 1, 11, 50, 1);
				g.setColor(0x2d53c2);
				g.fillRect(lifeIconX + 1, 10, fillWidth, 4);
				g.setColor(0xdee3e5);
				g.fillRect(lifeIconX + 1, 11, fillWidth, 1);
			}

			lifeIconX += 54;

			// Draw switches
			for (int j = 0; j < 4; j++) {
				// One icon per collected switch, 6 px apart; only switches that are set take
				// space.
				if (world.player.switches[j] == 1) {
					g.drawImage(Resources.icons[j + 140], lifeIconX, 2, Graphics.TOP | Graphics.LEFT);
					lifeIconX += 6;
				}
			}

			// Draw coins
			textBuffer.setLength(0);
			textBuffer.append(world.player.coins);

			// Coins are right-aligned, 4 px from the edge.
			lifeIconX = 208 - (textBuffer.length() * Resources.digitWidth + 4);
			TextRenderer.drawHudText(textBuffer.toString(), lifeIconX, 3, g);
			world.hudDirty = false;
		}

		// Draw message box
		if (messageShowing) {
			messageBox.draw(g);
		}
	}

	/**
	 * Map screen. Dots up to the current level are lit, and the current one blinks, hidden on 4 of
	 * every 9 frames.
	 */
	private void drawLevelMap(Graphics g) {
		g.setColor(0x84cdf7);
		g.fillRect(0, 0, 208, 208);
		g.drawImage(Resources.mapImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);

		Sprite dotSprite = Resources.sprites[211];

		if (dotFrame < 8) {
			dotFrame++;
		} else {
			dotFrame = 0;
		}

		int levelProgress = world.levelIndex;

		// Levels above 10 light the map as far as a main level: 11 as 1, 12 to 14 as 2, 15 as 3,
		// 16 and 17 as 6, 18 as 9, and any other as 0.
		if (levelProgress > 10) {
			int mapLevel;
			switch (levelProgress) {
				case 11 :
					mapLevel = 1;
					break;
				case 12 :
				case 13 :
				case 14 :
					mapLevel = 2;
					break;
				case 15 :
					mapLevel = 3;
					break;
				case 16 :
				case 17 :
					mapLevel = 6;
					break;
				case 18 :
					mapLevel = 9;
					break;
				default :
					mapLevel = 0;
					break;
			}
			levelProgress = mapLevel;
		}

		for (int i = levelDotXs.length - 1; i >= 0; i--) {
			int frame;

			if (levelProgress >= i) {
				frame = 1;
			} else {
				frame = 0;
			}

			dotSprite.setFrame(frame);
			dotSprite.setPosition(levelDotXs[i], levelDotYs[i]);

			if (levelProgress == i && dotFrame > 4) {
				continue;
			}
			dotSprite.paint(g);
		}
	}

	/**
	 * fadeStep is decremented before each paint, so the last forced paint sees 0.
	 */
	private void fadeRepaint() {
		do {
			fadeStep--;
			repaint();
			serviceRepaints();
		} while (fadeStep > 0);
	}

	/**
	 * Two switches: the first draws the in-game and map screens, the second the menus and intro.
	 * No state appears in both.
	 */
	public final void paint(Graphics g) {
		if (!paintReady) return;
		paintReady = false;
		g.setFont(TextRenderer.font);

		switch (screenState) {
			case 6 : {
				drawWorld(g);
				break;
			}
			// Stats overlay over the frozen level. levelIntroTime starts at 1000 and drops 35 per
			// paint. Above about 500 the panel shrinks as in setViewport; below that the panel is
			// full and the rows appear.
			case 7 : {
				drawWorld(g);
				World levelWorld = world;
				g.setClip(0, 0, 208, 208);
				levelWorld.drawSprites(g);
				int viewPixel = 208 - Resources.borderSize * 2;
				int clipOffset = Resources.borderSize + 5;
				clipOffset += Resources.borderSize;
				int panelOffset = 0;
				if (levelWorld.levelIntroTime > 500) {
					panelOffset = (((levelWorld.levelIntroTime - 500) / 10 << 8 << 8) / 12800 * (viewPixel << 8) >> 8 >> 8);
				}

				drawScrollPanel(g, Resources.borderSize + panelOffset / 2, viewPixel - panelOffset);

				if (panelOffset == 0) {
					// Draw level stats text
					Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
					g.setFont(textFont);
					int lineHeight = g.getFont().getHeight() + 1;
					g.setColor(0xeedbca);

					// textScroll is about 2 * (time / 10) and is used only to flash the newest
					// row. visibleLines = 5 - time / 100 in fixed point: 500 gives 0 rows, 450
					// gives 1, 400 gives 2, and 100 or less gives all 5.
					int textScroll = (levelWorld.levelIntroTime / 10 << 8 << 8) / 12800 * 25600 >> 8 >> 8;
					int visibleLines = 5 - ((levelWorld.levelIntroTime << 8 << 8) / 128000 * 1280 >> 8 >> 8);

					int labelX = 20;
					int col2X = 188 - g.getFont().stringWidth("00");
					int startTextY = clipOffset;
					int currentTextY = startTextY;

					// Each row is drawn once enough time has passed. The newest row flashes, and a
					// full score on it gets a tag.
					if (visibleLines > 0) {
						g.setColor(0x504a46);
						if (visibleLines == 1 && textScroll % 20 > 10) {
							g.setColor(0xc2a286);
						}

						g.setClip(labelX, 0, 208 - 2 * labelX, 208);
						TextRenderer.drawTextRow(TextRenderer.getString("19"), currentTextY, g);

						textBuffer.setLength(0);
						textBuffer.append(world.player.statA);
						textBuffer.append("/");
						textBuffer.append(world.player.statAMax);
						g.drawString(textBuffer.toString(), 188, currentTextY, Graphics.TOP | Graphics.RIGHT);

						if (visibleLines == 1 && world.player.statA == world.player.statAMax) {
							world.drawTag(col2X, currentTextY - lineHeight / 2, 0xf3e35d, 20, Resources.sprites[205], true);
						}
						currentTextY += lineHeight;
					}
					if (visibleLines > 1) {
						g.setColor(0x504a46);

						if (visibleLines == 2 && textScroll % 20 > 10) {
							g.setColor(0xc2a286);
						}

						TextRenderer.drawTextRow(TextRenderer.getString("20"), currentTextY, g);

						textBuffer.setLength(0);
						textBuffer.append(world.player.statB);
						textBuffer.append("/");
						textBuffer.append(world.player.statBMax);

						g.drawString(textBuffer.toString(), 188, currentTextY, Graphics.TOP | Graphics.RIGHT);
						if (visibleLines == 2 && world.player.statB > 0) {
							if (world.player.statB == world.player.statBMax) {
								world.drawTag(col2X, currentTextY - (lineHeight / 2), 0xf3e35d, 20, Resources.sprites[205], true);
							}
						}
						currentTextY += lineHeight;
					}
					if (visibleLines > 2) {
						g.setColor(0x504a46);
						if (visibleLines == 3 && textScroll % 20 > 10) {
							g.setColor(0xc2a286);
						}

						TextRenderer.drawTextRow(TextRenderer.getString("22"), currentTextY, g);

						textBuffer.setLength(0);
						textBuffer.append(world.player.statC);
						textBuffer.append("/");
						textBuffer.append(world.player.statCMax);
						g.drawString(textBuffer.toString(), 188, currentTextY, Graphics.TOP | Graphics.RIGHT);

						if (visibleLines == 3 && world.player.statC > 0) {
							if (world.player.statC == world.player.statCMax) {
								world.drawTag(col2X, currentTextY - (lineHeight / 2), 0xf3e35d, 20, Resources.sprites[205], true);
							}
						}

						currentTextY += lineHeight;
					}

					if (visibleLines > 3) {
						g.setColor(0x504a46);
						if (visibleLines == 4 && textScroll % 20 > 10) {
							g.setColor(0xc2a286);
						}

						TextRenderer.drawTextRow(TextRenderer.getString("21"), currentTextY, g);

						textBuffer.setLength(0);
						textBuffer.append(world.player.statD);
						g.drawString(textBuffer.toString(), 188, currentTextY, Graphics.TOP | Graphics.RIGHT);
						currentTextY += lineHeight;
					}

					if (visibleLines > 4) {
						g.setColor(0x504a46);
						if (visibleLines == 5 && textScroll % 20 > 10) {
							g.setColor(0xc2a286);
						}

						TextRenderer.drawTextRow(TextRenderer.getString("23"), currentTextY, g);

						textBuffer.setLength(0);

						// statTime is in milliseconds, so 65000 shows as 1:05.
						int totalSeconds = world.player.statTime / 1000;
						int minutes = totalSeconds / 60;
						int seconds = totalSeconds % 60;

						textBuffer.append(minutes);
						textBuffer.append(":");
						if (seconds < 10) {
							textBuffer.append("0");
						}
						textBuffer.append(seconds);
						g.drawString(textBuffer.toString(), 188, currentTextY, Graphics.TOP | Graphics.RIGHT);
					}

					g.setClip(0, 0, 208, 208);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				}

				if (levelWorld.levelIntroTime > 0) {
					levelWorld.levelIntroTime -= 35;
				}

				if (levelWorld.levelIntroTime < 0) {
					levelWorld.levelIntroTime = 0;
				}

				// When the timer reaches 0, a marker is drawn at the bottom of the panel to invite
				// a key press.
				if (levelWorld.levelIntroTime == 0) {
					Resources.markerSprite.setFrame(8);
					Resources.markerSprite.setPosition((208 - Resources.markerWidth) / 2, (208 - viewPixel) / 2 + viewPixel - Resources.markerHeight);
					Resources.markerSprite.paint(g);
				}

				g.setClip(0, 0, 208, 208);
				levelWorld.drawOverlay(g, true);
				break;
			}

			case 13 : {
				drawLevelMap(g);
				if (messageShowing) {
					messageBox.draw(g);
				}
				g.drawImage(Resources.cornerImage, 205, 205, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			}
			// Map label screen: bar tiles run from x 116 to the edge, and the label is centred on
			// x 168 (208 - (width + 80) / 2).
			case 15 : {
				drawLevelMap(g);
				if (messageShowing) {
					messageBox.draw(g);
					break;
				}
				String mapLabel = TextRenderer.getString("41");

				int barHeight = Resources.barHeight;
				int barY = 208 - barHeight;

				Resources.barTiles.setFrame(0);
				Resources.barTiles.setPosition(116, barY);
				Resources.barTiles.paint(g);

				Resources.barTiles.setFrame(1);
				int tileX = 116 + Resources.tileWidth;

				do {
					Resources.barTiles.setPosition(tileX, barY);
					Resources.barTiles.paint(g);
					tileX += Resources.tileWidth;
				} while (tileX < 208);

				int mapLabelX = TextRenderer.textWidth(mapLabel);
				g.setColor(0x504a46);

				barHeight += 7;
				int textY = barY + (barHeight - TextRenderer.fontHeight) / 2;

				TextRenderer.drawText(mapLabel, 208 - (mapLabelX + 80) / 2, textY, g);
				break;
			}
			// Draws the message over the sky image, or over the level's clearColor when there is
			// no sky.
			case 16 : {
				if (Resources.skyImage != null) {
					g.drawImage(Resources.skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(world.clearColor);
					g.fillRect(0, 0, 208, 208);
				}
				try {
					if (messageShowing) {
						messageBox.draw(g);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
				break;
			}
			// End screen: three spin images 120 degrees apart on an ellipse around (78, 66), with
			// a radius of 40 px across and 20 px down, turning 10 degrees per paint.
			case 17 : {
				if (spinAngle < 360) {
					spinAngle += 10;
				} else {
					spinAngle -= 360;
				}

				g.setColor(0);
				g.fillRect(0, 0, 208, 208);
				g.drawImage(Resources.endImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);

				int centerX = 104 - 26;
				int centerY = 104 - 38;
				int radius = 40;
				int spriteCount = 3;

				for (int i = 0; i < spriteCount; i++) {
					int angle = i * (360 / spriteCount);
					int sinValue = GameUtil.sinFixed(spinAngle + angle);
					int cosValue = GameUtil.cosFixed(spinAngle + angle);

					int circleX = centerX + (sinValue * radius >> 8);
					int circleY = centerY + (cosValue * radius >> 8) / 2;

					g.drawImage(Resources.spinImage, circleX, circleY, Graphics.HCENTER | Graphics.VCENTER);
				}

				g.drawImage(Resources.titleLogo, 104, 104 + Resources.endImage.getHeight() / 2 + Resources.titleLogo.getHeight(), Graphics.TOP | Graphics.HCENTER);
				break;
			}
		}

		switch (screenState) {
			case 11 : {
				drawBackground(g);
				try {
					if (messageShowing) {
						messageBox.draw(g);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
				g.setClip(0, 0, 208, 208);
				break;
			}
			// Settings screen. It draws the same bar and arrows as the main menu, the tab's banner
			// frame (2, 3 or 4) and a state icon: frames 1 to 4 for volume 0, 30, 70 and 100, or
			// frame 0 or 1 for vibration on or off. Tab 3 shows choiceIcons frame 6.
			case 8 : {
				drawBackground(g);
				g.setClip(0, 0, 208, 208);

				Sprite headerBar = Resources.sprites[209];

				int topPadding = headerBar.getWidth();
				int barHeight = headerBar.getHeight();
				int contentX = topPadding;
				int barY = 208 - contentX - barHeight;
				int iconMiddleY = 208 - contentX - barHeight + (barHeight - Resources.choiceIconHeight) / 2;
				int selectorBaseY = 208 - contentX - barHeight + (barHeight - Resources.bottomBannerHeight) / 2;

				g.setClip(0, 0, 208, 208);
				drawHeaderBar(g, contentX, barY, 208 - contentX * 2);
				tickScroll();

				int arrowStartX = contentX + topPadding;
				int arrowY = barY + (barHeight - Resources.sprites[210].getHeight()) / 2;
				drawArrows(g, arrowStartX, arrowY);

				g.setColor(0xf000);
				int boxGap = Resources.bottomBannerWidth + 2;
				int menuBoxX = (208 - (Resources.selectorWidth + boxGap)) / 2;

				if (menuTab == 0) {
					Resources.bottomBanner.setFrame(2);
					Resources.bottomBanner.setPosition(menuBoxX, selectorBaseY);
					Resources.bottomBanner.paint(g);

					if (AudioSettings.soundVolumeSteps == 0) Resources.stateIcons.setFrame(1);
					if (AudioSettings.soundVolumeSteps == 30) Resources.stateIcons.setFrame(2);
					if (AudioSettings.soundVolumeSteps == 70) Resources.stateIcons.setFrame(3);
					if (AudioSettings.soundVolumeSteps == 100) Resources.stateIcons.setFrame(4);

					Resources.stateIcons.setPosition(menuBoxX + boxGap, iconMiddleY);
					Resources.stateIcons.paint(g);
				}

				if (menuTab == 1) {
					Resources.bottomBanner.setFrame(3);
					Resources.bottomBanner.setPosition(menuBoxX, selectorBaseY);
					Resources.bottomBanner.paint(g);

					if (AudioSettings.musicVolumeSteps == 0) Resources.stateIcons.setFrame(1);
					if (AudioSettings.musicVolumeSteps == 30) Resources.stateIcons.setFrame(2);
					if (AudioSettings.musicVolumeSteps == 70) Resources.stateIcons.setFrame(3);
					if (AudioSettings.musicVolumeSteps == 100) Resources.stateIcons.setFrame(4);

					Resources.stateIcons.setPosition(menuBoxX + boxGap, iconMiddleY);
					Resources.stateIcons.paint(g);
				}

				if (menuTab == 2) {
					Resources.bottomBanner.setFrame(4);
					Resources.bottomBanner.setPosition(menuBoxX, selectorBaseY);
					Resources.bottomBanner.paint(g);

					if (AudioSettings.vibrateOn) {
						Resources.stateIcons.setFrame(0);
					} else {
						Resources.stateIcons.setFrame(1);
					}

					Resources.stateIcons.setPosition(menuBoxX + boxGap, iconMiddleY);
					Resources.stateIcons.paint(g);
				}

				if (menuTab == 3) {
					Resources.choiceIcons.setFrame(6);
					Resources.choiceIcons.setPosition((208 - Resources.choiceIconWidth) / 2, iconMiddleY);
					Resources.choiceIcons.paint(g);
				}
				break;
			}

			// Prompt: the soft key labels are drawn only while transitionTime is 500 or less.
			case 23 : {
				drawBackground(g);

				messageBox.draw(g);

				g.setClip(0, 0, 208, 208);
				if (transitionTime <= 500) {
					drawLeftLabel(g, TextRenderer.getString("17"));

					String menuLabel = TextRenderer.getString("18");
					drawRightLabel(g, menuLabel);
				}
				break;
			}
			// Main menu: choiceIcons frame pendingAction sits in the bar between the arrows.
			case 4 : {
				drawBackground(g);

				Sprite headerBar = Resources.sprites[209];

				int capWidth = headerBar.getWidth();
				int capHeight = headerBar.getHeight();

				int contentX = capWidth;
				int barY = 208 - contentX - capHeight;
				int iconMiddleY = barY;

				g.setClip(0, 0, 208, 208);
				drawHeaderBar(g, contentX, barY, 208 - contentX * 2);

				if (screenState == 4 || screenState == 8) {
					tickScroll();

					int arrowStartX = contentX + capWidth;
					int arrowY = iconMiddleY + (capHeight - Resources.sprites[210].getHeight()) / 2;
					drawArrows(g, arrowStartX, arrowY);

					iconMiddleY = 208 - contentX - capHeight + (capHeight - Resources.choiceIconHeight) / 2;

					Sprite selectorSprite = Resources.choiceIcons;
					selectorSprite.setFrame(pendingAction);
					selectorSprite.setPosition((208 - Resources.choiceIconWidth) / 2, iconMiddleY);
					selectorSprite.paint(g);
				}
				break;
			}

			// fadeStep / fadeTotal * 138, in fixed point, sets how far above centre the title
			// sits: step 19 of 20 gives 130, and step 0 centres it.
			case 1 : {
				g.setColor(0);
				g.fillRect(0, 0, 208, 208);

				int frameY = 0;
				frameY = (fadeStep << 8 << 8) / (fadeTotal << 8) * 35328 >> 8 >> 8;
				g.drawImage(titleImage, 104, 104 - frameY, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}

			// The title shakes by up to random(4) px while fadeStep is above 0, and the last paint
			// is steady.
			case 2 : {
				g.setColor(0);
				g.fillRect(0, 0, 208, 208);

				int shakeX = 0;
				int shakeY = 0;
				if (fadeStep > 0) {
					shakeX = GameUtil.random(4);
					shakeY = GameUtil.random(4);
				}
				g.drawImage(titleImage, 104 + shakeX, 104 + shakeY, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}

			// Builds a new image on each paint, with every splash pixel's alpha replaced by the
			// fade alpha, so pixels that were transparent in the file take that alpha too.
			case 3 : {
				g.drawImage(titleImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);

				int alpha = (fadeStep << 8 << 8) / (fadeTotal << 8) * 65280 >> 8 >> 8;

				Image srcImage = Resources.splashImage;

				int w = srcImage.getWidth();
				int h = srcImage.getHeight();
				int[] pixels = new int[w * h];
				srcImage.getRGB(pixels, 0, w, 0, 0, w, h);

				int i = pixels.length;
				while (i-- != 0) {
					pixels[i] = (pixels[i] & 0x00FFFFFF) | (alpha << 24);
				}

				fadedImage = Image.createRGBImage(pixels, w, h, true);

				g.drawImage(fadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 18 : {
				drawBackground(g);
				g.drawImage(Resources.cornerImage, 205, 205, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			}
			// Sound prompt: text "16" is centred, and the soft key banner frames 0 and 1 sit at
			// the bottom corners.
			case 21 : {
				g.setColor(0);
				g.fillRect(0, 0, 208, 208);

				String message = TextRenderer.getText("16");

				int textLength = TextRenderer.fontHeight;

				int y = (208 - textLength) / 2;

				g.setColor(0xf39601);
				TextRenderer.drawTextX(message, y, g);

				Resources.bottomBanner.setFrame(0);
				Resources.bottomBanner.setPosition(0, 208 - Resources.bottomBannerHeight);
				Resources.bottomBanner.paint(g);

				Resources.bottomBanner.setFrame(1);
				Resources.bottomBanner.setPosition(208 - Resources.bottomBannerWidth, 208 - Resources.bottomBannerHeight);
				Resources.bottomBanner.paint(g);
			}
		}

		paintReady = true;
	}

	/**
	 * super(false) keeps key events coming, so keyPressed and keyReleased are called.
	 */
	public GameScreen() {
		super(false);
		setFullScreenMode(true);
		GameUtil.mainClass = this.getClass();
		audio = new AudioSettings();
	}

	/**
	 * Defaults used when stored settings can't be read: everything on, both volumes 30.
	 */
	private static void resetSettings() {
		AudioSettings.musicOn = true;
		AudioSettings.musicVolumeSteps = 30;
		AudioSettings.soundOn = true;
		AudioSettings.soundVolumeSteps = 30;
		AudioSettings.vibrateOn = true;
	}

	/**
	 * Overwrites record 1 of "A" with five values in the order startSession reads them: music on,
	 * music volume, sound on, sound volume, vibration. The store is not created here (startSession
	 * creates it), and any failure is ignored.
	 */
	private static void saveSettings() {
		try {
			settingsStore = RecordStore.openRecordStore("A", false);

			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteArray);

			dataStream.writeBoolean(AudioSettings.musicOn);
			dataStream.writeByte(AudioSettings.musicVolumeSteps);
			dataStream.writeBoolean(AudioSettings.soundOn);
			dataStream.writeByte(AudioSettings.soundVolumeSteps);
			dataStream.writeBoolean(AudioSettings.vibrateOn);

			byte[] data = byteArray.toByteArray();
			settingsStore.setRecord(1, data, 0, data.length);
			settingsStore.closeRecordStore();
		} catch (Throwable err) {}
	}

	/**
	 * Deletes the store first so it holds a single record, which loadGame reads as the first one
	 * enumerated. The layout is level index, player, enemies, effects, objects, item counts and
	 * cutscene. loadGame reads the same fields in the same order, so any change here must be
	 * mirrored there.
	 */
	public final void saveGame(String storeName) {
		deleteSave(storeName);
		try {
			saveStore = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteArray);
			dataStream.writeByte(world.levelIndex);

			Player player = world.player;
			World levelWorld = world;
			// Slots in use go back to their initial state before saving; this changes the live
			// level too.
			for (int i = levelWorld.slotState.length - 1; i >= 0; i--) {
				if (levelWorld.slotState[i] != -1) {
					levelWorld.slotState[i] = levelWorld.slotInitial[i];
					levelWorld.resetSlot(i);
				}
			}

			// Player state
			try {
				// Each section has its own try, so an error ends only the rest of that section.
				dataStream.writeInt(player.posX);
				dataStream.writeInt(player.posY);
				dataStream.writeInt(player.checkpointX);
				dataStream.writeInt(player.checkpointY);
				dataStream.writeInt(player.vx);
				dataStream.writeInt(player.vy);
				dataStream.writeInt(player.invulnTimer);
				dataStream.writeByte(player.health);
				dataStream.writeByte(player.energy);
				dataStream.writeInt(player.coins);
				dataStream.writeByte(player.lives);
				dataStream.writeInt(player.idleTimer);
				for (int i = 0; i < 4; i++) {
					dataStream.writeByte(player.switches[i]);
				}
				for (int i = 0; i < 8; i++) {
					dataStream.writeByte(player.slotKinds[i]);
					dataStream.writeByte(player.slotValues[i]);
					dataStream.writeByte(player.slotStates[i]);
				}
				dataStream.writeInt(player.statA);
				dataStream.writeInt(player.statAMax);
				dataStream.writeInt(player.statB);
				dataStream.writeInt(player.statBMax);
				dataStream.writeInt(player.statC);
				dataStream.writeInt(player.statCMax);
				dataStream.writeInt(player.statD);
				dataStream.writeInt(player.statTime);
				dataStream.writeInt(player.bigBonusTimer);
				dataStream.writeInt(player.pendingBonus);
				dataStream.writeInt(player.smallBonusTimer);
			} catch (Throwable err) {}

			// Enemies
			EnemyManager enemies = world.enemies;
			// Only live slots are written, counted first so the reader knows how many records
			// follow; the reader packs them into slots from 0.
			int enemyCount = 0;
			try {
				for (int i = 0; i < 50; i++) {
					if (enemies.fixedX[i] != -1979) {
						enemyCount++;
					}
				}
				dataStream.writeInt(enemyCount);
				for (int i = 0; i < 50; i++) {
					if (enemies.fixedX[i] != -1979) {
						dataStream.writeInt(enemies.fixedX[i]);
						dataStream.writeInt(enemies.posY[i]);
						dataStream.writeInt(enemies.minBound[i]);
						dataStream.writeInt(enemies.baseY[i]);
						dataStream.writeInt(enemies.maxBound[i]);
						dataStream.writeByte(enemies.frame[i]);
						dataStream.writeByte(enemies.kind[i]);
						dataStream.writeByte(enemies.direction[i]);
						dataStream.writeByte(enemies.state[i]);
						dataStream.writeByte(enemies.timer[i]);
						dataStream.writeByte(enemies.health[i]);
						dataStream.writeByte(enemies.drops[i]);
						dataStream.writeInt(enemies.stunTimer[i]);
						dataStream.writeByte(enemies.velocityX[i]);
						dataStream.writeByte(enemies.spareFlags[i]);
						dataStream.writeByte(enemies.spareValues[i]);
					}
				}
				dataStream.writeBoolean(enemies.bossActive);
				dataStream.writeInt(enemies.bossTimer);
			} catch (Throwable err) {}

			// Effects
			ImageEffectList effects = world.effects;
			int effectCount = 0;
			try {
				for (int i = 0; i < 100; i++) {
					if (effects.xs[i] != -1979) {
						effectCount++;
					}
				}
				dataStream.writeInt(effectCount);
				for (int i = 0; i < 100; i++) {
					if (effects.xs[i] != -1979) {
						dataStream.writeInt(effects.xs[i]);
						dataStream.writeInt(effects.ys[i]);
						dataStream.writeByte(effects.velX[i]);
						dataStream.writeByte(effects.velY[i]);
						dataStream.writeInt(effects.frameIds[i]);
						dataStream.writeByte(effects.lifeTime[i]);
						dataStream.writeChar(effects.kinds[i]);
						dataStream.writeByte(effects.offsetsY[i]);
					}
				}
			} catch (Throwable err) {}

			// Level objects
			ObjectList objects = world.objects;
			int objectCount = 0;
			try {
				for (int i = 0; i < 200; i++) {
					if (objects.xs[i] != -1979) {
						objectCount++;
					}
				}
				dataStream.writeInt(objectCount);
				for (int i = 0; i < 200; i++) {
					if (objects.xs[i] != -1979) {
						dataStream.writeInt(objects.xs[i]);
						// Objects of type Ë are stored 72 px below their current y.
						if (objects.types[i] == '\u00cb') {
							dataStream.writeInt(objects.ys[i] + 72);
						} else {
							dataStream.writeInt(objects.ys[i]);
						}
						dataStream.writeChar(objects.types[i]);
						dataStream.writeByte(objects.counters[i]);
						dataStream.writeByte(objects.offsets[i]);
						dataStream.writeByte(objects.flags[i]);
						// The extra fields depend on the type. loadGame tests the same chain in
						// the same order, so a type matching several predicates uses the first
						// branch in both.
						char objType = objects.types[i];
						if (objType == '\u00b3') {
							dataStream.writeChar(objects.extras[i]);
						} else if (ObjectList.isMoving(objType)) {
							dataStream.writeChar(objects.states[i]);
							dataStream.writeChar(objects.phases[i]);
							dataStream.writeInt(objects.pathMinX[i]);
							dataStream.writeInt(objects.pathMinY[i]);
							dataStream.writeInt(objects.pathMaxX[i]);
							dataStream.writeInt(objects.pathMaxY[i]);
							dataStream.writeChar(objects.variants[i]);
						} else if (ObjectList.isPhased(objType)) {
							dataStream.writeChar(objects.states[i]);
							dataStream.writeChar(objects.phases[i]);
						} else if (ObjectList.isExtended(objType)) {
							dataStream.writeChar(objects.states[i]);
							dataStream.writeChar(objects.phases[i]);
							dataStream.writeChar(objects.counters[i]);
							dataStream.writeChar(objects.variants[i]);
							dataStream.writeChar(objects.extras[i]);
						} else if (ObjectList.isWide(objType)) {
							dataStream.writeChar(objects.states[i]);
							dataStream.writeChar(objects.phases[i]);
							dataStream.writeChar(objects.variants[i]);
						} else if (ObjectList.isTrigger(objType)) {
							dataStream.writeChar(objects.states[i]);
							dataStream.writeChar(objects.variants[i]);
							dataStream.writeChar(objects.counters[i]);
							dataStream.writeChar(objects.flags[i]);
						} else if (ObjectList.isLift(objType)) {
							dataStream.writeChar(objects.states[i]);
							dataStream.writeChar(objects.phases[i]);
							dataStream.writeChar(objects.counters[i]);
							dataStream.writeChar(objects.variants[i]);
						} else if (ObjectList.isDoor(objType)) {
							dataStream.writeChar(objects.variants[i]);
						} else if (objType == '\u00cb') {
							dataStream.writeChar(objects.states[i]);
							dataStream.writeChar(objects.phases[i]);
						} else if (objType == '\u00d5' || objType == '\u00cc') {
							dataStream.writeChar(objects.counters[i]);
						}
					}
				}
			} catch (Throwable err) {}

			// Item counters
			try {
				for (int i = levelWorld.itemCounts.length - 1; i >= 0; i--) {
					dataStream.writeInt(levelWorld.itemCounts[i]);
				}
			} catch (Throwable err) {}

			dataStream.writeBoolean(world.cutscene);
			dataStream.writeInt(world.cutsceneTime);
			byte[] data = byteArray.toByteArray();
			saveStore.addRecord(data, 0, data.length);
			saveStore.closeRecordStore();
		} catch (Exception err) {
			return;
		} finally {
			// The finally closes the store again after the close above, and the error from that
			// second close is ignored.
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception err) {}
			}
		}
	}

	/**
	 * A missing store is not an error, and any failure is ignored.
	 */
	public static void deleteSave(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
			return;
		} catch (Exception err) {
			return;
		}
	}

	/**
	 * Returns false on every path. A spawnTrigger of -1 restores the saved position; any other
	 * value lets setupLevel place the player at the trigger whose state matches, and the saved x
	 * and y are read but dropped. showIntro picks map screen 15 over play at the end.
	 */
	public final boolean loadGame(String storeName, int spawnTrigger, boolean showIntro) {
		try {
			saveStore = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration recordEnum = saveStore.enumerateRecords(null, null, false);
			int recordId = recordEnum.nextRecordId();
			byte[] data = saveStore.getRecord(recordId);
			DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));

			// A level counts as a bonus level when either the one being left or the saved one is
			// above 10. setupLevel then gets false and ends in state 0 instead of 15.
			boolean wasBonusLevel = world.levelIndex > 10;
			world.levelIndex = dataStream.readByte();
			boolean bonusLevel = wasBonusLevel || world.levelIndex > 10;
			setupLevel(!bonusLevel, spawnTrigger);

			// Player state; on bonus levels entered from the map the current progress is kept
			Player player = world.player;
			boolean keepCurrent = bonusLevel && !showIntro;
			try {
				int savedX = dataStream.readInt();
				int savedY = dataStream.readInt();
				if (spawnTrigger == -1) {
					player.posX = savedX;
					player.posY = savedY;
					player.moveTo(player.posX << 4, player.posY << 4, false);
				}
				player.checkpointX = dataStream.readInt();
				player.checkpointY = dataStream.readInt();
				player.vx = dataStream.readInt();
				player.vy = dataStream.readInt();
				player.invulnTimer = dataStream.readInt();
				byte savedHealth = dataStream.readByte();
				byte savedEnergy = dataStream.readByte();
				int savedCoins = dataStream.readInt();
				byte savedLives = dataStream.readByte();
				if (!keepCurrent) {
					player.health = savedHealth;
					player.energy = savedEnergy;
					player.coins = savedCoins;
					player.lives = savedLives;
				}
				player.idleTimer = dataStream.readInt();
				for (int i = 0; i < 4; i++) {
					byte savedSwitch = dataStream.readByte();
					if (!keepCurrent) {
						player.switches[i] = savedSwitch;
					}
				}
				for (int i = 0; i < 8; i++) {
					player.slotKinds[i] = dataStream.readByte();
					player.slotValues[i] = dataStream.readByte();
					player.slotStates[i] = dataStream.readByte();
				}
				player.statA = dataStream.readInt();
				player.statAMax = dataStream.readInt();
				player.statB = dataStream.readInt();
				player.statBMax = dataStream.readInt();
				player.statC = dataStream.readInt();
				player.statCMax = dataStream.readInt();
				player.statD = dataStream.readInt();
				player.statTime = dataStream.readInt();
				player.bigBonusTimer = dataStream.readInt();
				player.pendingBonus = dataStream.readInt();
				player.smallBonusTimer = dataStream.readInt();
			} catch (Throwable err) {}

			// Enemies
			EnemyManager enemies = world.enemies;
			// Slots are cleared to -1979 first, so slots past the saved count stay empty;
			// initEnemy then runs for each filled slot.
			clearArray(enemies.fixedX);
			try {
				int count = dataStream.readInt();
				for (int i = 0; i < count; i++) {
					enemies.fixedX[i] = dataStream.readInt();
					enemies.posY[i] = dataStream.readInt();
					// Screen positions are rebuilt from the fixed-point x (>>4). The saved posY is
					// also shifted into scaledY.
					enemies.screenX[i] = enemies.fixedX[i] >> 4;
					enemies.scaledY[i] = enemies.posY[i] >> 4;
					enemies.minBound[i] = dataStream.readInt();
					enemies.baseY[i] = dataStream.readInt();
					enemies.maxBound[i] = dataStream.readInt();
					enemies.frame[i] = dataStream.readByte();
					enemies.kind[i] = (char) dataStream.readByte();
					enemies.direction[i] = dataStream.readByte();
					enemies.state[i] = dataStream.readByte();
					enemies.timer[i] = dataStream.readByte();
					enemies.health[i] = dataStream.readByte();
					enemies.drops[i] = dataStream.readByte();
					enemies.stunTimer[i] = dataStream.readInt();
					enemies.velocityX[i] = dataStream.readByte();
					enemies.spareFlags[i] = dataStream.readByte();
					enemies.spareValues[i] = dataStream.readByte();
					enemies.initEnemy(i);
				}
				enemies.bossActive = dataStream.readBoolean();
				enemies.bossTimer = dataStream.readInt();
			} catch (Throwable err) {}

			// Effects
			ImageEffectList effects = world.effects;
			// As with enemies, effect slots past the saved count stay empty.
			clearArray(effects.xs);
			try {
				int count = dataStream.readInt();
				for (int i = 0; i < count; i++) {
					effects.xs[i] = dataStream.readInt();
					effects.ys[i] = dataStream.readInt();
					effects.velX[i] = dataStream.readByte();
					effects.velY[i] = dataStream.readByte();
					effects.frameIds[i] = dataStream.readInt();
					effects.lifeTime[i] = dataStream.readByte();
					effects.kinds[i] = dataStream.readChar();
					effects.offsetsY[i] = dataStream.readByte();
					effects.initEffect(i);
				}
			} catch (Throwable err) {}

			// Level objects
			ObjectList objects = world.objects;
			// Object slots are cleared the same way. The .4 fixed-point positions are rebuilt from
			// the whole-pixel ones.
			clearArray(objects.xs);
			try {
				int count = dataStream.readInt();
				for (int i = 0; i < count; i++) {
					objects.xs[i] = dataStream.readInt();
					objects.ys[i] = dataStream.readInt();
					objects.fixedX[i] = objects.xs[i] << 4;
					objects.fixedY[i] = objects.ys[i] << 4;
					objects.types[i] = dataStream.readChar();
					objects.counters[i] = dataStream.readByte();
					objects.offsets[i] = dataStream.readByte();
					objects.flags[i] = dataStream.readByte();
					char objType = objects.types[i];
					if (objType == '\u00b3') {
						objects.extras[i] = (byte) dataStream.readChar();
					} else if (ObjectList.isMoving(objType)) {
						objects.states[i] = (byte) dataStream.readChar();
						objects.phases[i] = (byte) dataStream.readChar();
						objects.pathMinX[i] = dataStream.readInt();
						objects.pathMinY[i] = dataStream.readInt();
						objects.pathMaxX[i] = dataStream.readInt();
						objects.pathMaxY[i] = dataStream.readInt();
						objects.variants[i] = (byte) dataStream.readChar();
					} else if (ObjectList.isPhased(objType)) {
						objects.states[i] = (byte) dataStream.readChar();
						objects.phases[i] = (byte) dataStream.readChar();
					} else if (ObjectList.isExtended(objType)) {
						objects.states[i] = (byte) dataStream.readChar();
						objects.phases[i] = (byte) dataStream.readChar();
						objects.counters[i] = (byte) dataStream.readChar();
						objects.variants[i] = (byte) dataStream.readChar();
						objects.extras[i] = (byte) dataStream.readChar();
					} else if (ObjectList.isWide(objType)) {
						objects.states[i] = (byte) dataStream.readChar();
						objects.phases[i] = (byte) dataStream.readChar();
						objects.variants[i] = (byte) dataStream.readChar();
					} else if (ObjectList.isTrigger(objType)) {
						objects.states[i] = (byte) dataStream.readChar();
						objects.variants[i] = (byte) dataStream.readChar();
						objects.counters[i] = (byte) dataStream.readChar();
						objects.flags[i] = (byte) dataStream.readChar();
					} else if (ObjectList.isLift(objType)) {
						objects.states[i] = (byte) dataStream.readChar();
						objects.phases[i] = (byte) dataStream.readChar();
						objects.counters[i] = (byte) dataStream.readChar();
						objects.variants[i] = (byte) dataStream.readChar();
					} else if (ObjectList.isDoor(objType)) {
						objects.variants[i] = (byte) dataStream.readChar();
					} else if (objType == '\u00cb') {
						objects.states[i] = (byte) dataStream.readChar();
						objects.phases[i] = (byte) dataStream.readChar();
					} else if (objType == '\u00d5' || objType == '\u00cc') {
						objects.counters[i] = (byte) dataStream.readChar();
					}
					objects.initObject(i);
				}
			} catch (Throwable err) {}

			// Item counters
			World levelWorld = world;
			try {
				// Item counts are read in the same reverse order they were written.
				for (int i = levelWorld.itemCounts.length - 1; i >= 0; i--) {
					levelWorld.itemCounts[i] = dataStream.readInt();
				}
			} catch (Throwable err) {}

			world.cutscene = dataStream.readBoolean();
			world.cutsceneTime = dataStream.readInt();
			// showIntro opens map screen 15, where soft right resumes; otherwise play continues at
			// once.
			screenState = showIntro ? 15 : 6;
			saveStore.closeRecordStore();
		} catch (Exception err) {
			return false;
		} finally {
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception err) {}
			}
			saveStore = null;
			System.gc();
		}
		return false;
	}

	/**
	 * True only when the store opens and holds at least one record; a missing store gives false.
	 * The static saveStore is reset to null either way.
	 */
	public static boolean saveExists(String storeName) {
		boolean exists;
		try {
			saveStore = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration recordEnum = saveStore.enumerateRecords(null, null, false);
			exists = recordEnum.numRecords() > 0;
			saveStore.closeRecordStore();
			saveStore = null;
			GameUtil.clearTemp();
		} catch (Exception err) {
			exists = false;
		}
		if (saveStore != null) {
			try {
				saveStore.closeRecordStore();
			} catch (Exception err) {}
		}
		saveStore = null;
		GameUtil.clearTemp();
		return exists;
	}

	/**
	 * Builds the option menu with the canvas font and soft key codes -6 and -7. The list height is
	 * rounded down to whole lines: with fontHeight 12 and borderSize 10, (208 - 18 - 20) / 12 * 12
	 * = 168.
	 */
	private void buildMenu() {
		int lineHeight = TextRenderer.fontHeight + 2;
		int listHeight = (208 - (lineHeight + 4) - 2 * Resources.borderSize) / TextRenderer.fontHeight * TextRenderer.fontHeight;
		OptionMenu menu = new OptionMenu("Felix2", this, TextRenderer.font, -6, -7, 1, viewX + 5, Resources.borderSize, viewWidth - 10, listHeight);
		optionMenu = menu;
		// Insets the frame, header, body and footer by 10 px on each side so they sit inside the
		// parchment panel.
		menu.frameX += 10;
		optionMenu.headerX += 10;
		optionMenu.headerWidth -= 20;
		optionMenu.bodyX += 10;
		optionMenu.footerX += 10;
		optionMenu.footerWidth -= 20;
		optionMenu.setBodyTop(optionMenu.top + 6 + TextRenderer.font.getHeight());
		optionMenu.textColor = 0x504a46;
		optionMenu.headerColor = 0x504a46;
		optionMenu.cursorX = viewX + 10;
		optionMenu.cursorWidth = viewWidth - 20;
		optionMenu.highlightColor = 0xeedbca;
	}

	/**
	 * Backdrop for the option menu: the splash plus a panel that stops above the bottom label bar.
	 */
	public final void drawMenuFrame(Graphics g) {
		drawBackground(g);
		int lineHeight = TextRenderer.fontHeight + 2;
		drawScrollPanel(g, 0, 208 - (lineHeight + 4) - 5);
	}

	/**
	 * A light fill inside a dark outline; the dark colour stays set for the caller's text.
	 */
	public final void drawBox(Graphics g, int x, int y, int width, int height) {
		g.setColor(0xeedbca);
		g.fillRect(x + 2, y + 2, width - 3, height - 3);
		g.setColor(0x504a46);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0x504a46);
	}

	/**
	 * Resets the clip to the full screen first; the right-hand version does not.
	 */
	public final void drawLeftSoftLabel(Graphics g, String label) {
		g.setClip(0, 0, 208, 208);
		drawLeftLabel(g, label);
	}

	public final void drawRightSoftLabel(Graphics g, String label) {
		drawRightLabel(g, label);
	}

	/**
	 * Row background: highlighted rows are darker, selected rows light and plain rows lightest.
	 * The colour left set is red for selected rows and dark otherwise, for the caller's text.
	 */
	public final void drawRow(Graphics g, int x, int y, int width, int height, boolean selected, boolean highlighted) {
		if (highlighted) {
			g.setColor(0xad9887);
		} else if (selected) {
			g.setColor(0xeedbca);
		} else {
			g.setColor(0xf3dfce);
		}
		g.fillRect(2, y + 2, width - 4, height - 4);
		if (selected) {
			g.setColor(0xff0000);
			return;
		}
		g.setColor(0x504a46);
	}

	/**
	 * Maps menu item indexes to text keys; indexes outside 0 to 12 return null.
	 */
	public final String getMenuText(int item) {
		switch (item) {
			case 0 :
				return TextRenderer.getText("6");
			case 1 :
				return TextRenderer.getText("5");
			case 2 :
				return TextRenderer.getText("7");
			case 3 :
				return TextRenderer.getText("8");
			case 4 :
				return TextRenderer.getText("4");
			case 5 :
				return TextRenderer.getText("9");
			case 6 :
				return TextRenderer.getText("10");
			case 7 :
				return TextRenderer.getText("11");
			case 8 :
				return TextRenderer.getText("12");
			case 9 :
				return TextRenderer.getText("13");
			case 10 :
				return TextRenderer.getText("3");
			case 11 :
				return TextRenderer.getText("14");
			case 12 :
				return TextRenderer.getText("15");
			default :
				return null;
		}
	}

	/**
	 * Takes the display back from the option menu, drops the menu and rebuilds the main menu.
	 */
	public final void returnToMenu() {
		Display.getDisplay(M.midlet).setCurrent(this);
		optionMenu = null;
		GameUtil.clearTemp();
		showMainMenu(false);
		// Item 2 stays selected; it is set after showMainMenu, which picks its default item.
		pendingAction = 2;
	}

	/**
	 * Loads the audio settings from "A", falling back to defaults; if reading fails, the store is
	 * created and seeded with defaults when empty. The menu then gains its sixth item, and the
	 * sprite table of 215 is made, with the header bar (209) loaded before the rest.
	 */
	public final void startSession() {
		boolean result = true;
		pendingAction = 1;
		menuTab = 0;
		resetSettings();

		// Any failure, including a missing store or a short record, is caught here. resetSettings
		// runs again below because a partial read may already have changed some values.
		try {
			settingsStore = RecordStore.openRecordStore("A", false);
			RecordEnumeration recordEnum = settingsStore.enumerateRecords(null, null, false);
			int recordId = recordEnum.nextRecordId();

			byte[] data = settingsStore.getRecord(recordId);
			DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
			AudioSettings.musicOn = dataStream.readBoolean();
			AudioSettings.musicVolumeSteps = dataStream.readByte();
			AudioSettings.soundOn = dataStream.readBoolean();
			AudioSettings.soundVolumeSteps = dataStream.readByte();
			AudioSettings.vibrateOn = dataStream.readBoolean();
			settingsStore.closeRecordStore();

		} catch (Throwable err) {
			result = false;
		}

		if (result == false) {
			resetSettings();

			try {
				settingsStore = RecordStore.openRecordStore("A", true);

				if (settingsStore.getNumRecords() == 0) {
					ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
					DataOutputStream dataStream = new DataOutputStream(byteArray);
					dataStream.writeBoolean(AudioSettings.musicOn);
					dataStream.writeByte(AudioSettings.musicVolumeSteps);
					dataStream.writeBoolean(AudioSettings.soundOn);
					dataStream.writeByte(AudioSettings.soundVolumeSteps);
					dataStream.writeBoolean(AudioSettings.vibrateOn);
					byte[] data = byteArray.toByteArray();
					settingsStore.addRecord(data, 0, data.length);
				}
				settingsStore.closeRecordStore();
			} catch (Throwable err) {}
		}

		menuItemCount++;
		Resources.sprites = new Sprite[215];

		Resources.sprites[209] = GameUtil.loadSprite("/209", 2, 1);
		Resources.loadAll();
		// The game starts at the sound prompt (21); the game thread is not running yet.
		screenState = 21;
	}

	/**
	 * Forces an immediate paint when the canvas is shown again.
	 */
	protected final void showNotify() {
		repaint();
		this.serviceRepaints();
	}

	/**
	 * Leaving the screen mid-level (outside a cutscene) saves and returns to the menu, as the soft
	 * keys do; passing true skips restarting the title music.
	 */
	protected final void hideNotify() {
		if (screenState == 6) {
			if (!world.cutscene) {
				exitLevel(true);
			}
		}
	}

	/**
	 * Builds a fresh World, shows the first map intro and leaves loading to a NewGameThread; menu
	 * item 0 does the same with a LoadGameThread.
	 */
	private void newGame() {
		System.out.println("newGame() - in " + runtime.freeMemory());

		System.out.println("1 [" + runtime.freeMemory() + "]");
		world = new World();
		System.out.println("2 [" + runtime.freeMemory() + "]");
		showLevelIntro(false);
		System.out.println("3 [" + runtime.freeMemory() + "]");
		workerThread = new NewGameThread(this);
		workerThread.start();
		Thread.yield();
		System.out.println("5 [" + runtime.freeMemory() + "]");
	}

	/**
	 * Opens the intro text for the current level, so level 3 opens /103.d. State 13 is painted at
	 * once, before the intro music starts.
	 */
	private void showLevelIntro(boolean isTemp) {
		Resources.mapImage = GameUtil.loadImage("/map.png");
		messageBox = new MessageBox();
		messageBox.open("/" + (100 + world.levelIndex) + ".d", 208 - 2 * Resources.borderSize, !isTemp);
		Resources.mapStep = 0;
		screenState = 13;
		repaint();
		serviceRepaints();
		audio.playIntroMusic();
	}

	/**
	 * State 0 during setup keeps run and paint out of the level. When lockedOut is set, health,
	 * energy, switches and slots are kept; otherwise they reset to 20, 10 (only if the player has
	 * an energy meter) and zeros. outcome picks the trigger the player starts on. Setup ends in
	 * map screen 15 when isTemp is true, else in 0 for the caller to change.
	 */
	final void setupLevel(boolean isTemp, int outcome) {
		screenState = 0;
		Resources.loadLevel(world.levelIndex);
		World levelWorld = world;
		Player player = levelWorld.player;

		// Setup player
		player.facing = 1;
		player.vx = 0;
		player.vy = 10;
		player.animFrame = 0;
		player.invulnTimer = 0;
		player.fireCooldown = 0;
		player.levelTimer = 10;
		player.jumpTimer = 0;
		player.idleTimer = 0;
		world.cameraShift = 0;
		player.statA = 0;
		player.setPose(0);

		int levelIdx;
		if (!player.lockedOut) {
			player.health = 20;
			if (player.energy >= 0) {
				player.energy = 10;
			}
			for (levelIdx = player.switches.length - 1; levelIdx >= 0; --levelIdx) {
				player.switches[levelIdx] = 0;
			}

			for (levelIdx = player.slotValues.length - 1; levelIdx >= 0; --levelIdx) {
				player.slotValues[levelIdx] = 0;
			}

			for (levelIdx = player.slotKinds.length - 1; levelIdx >= 0; --levelIdx) {
				player.slotKinds[levelIdx] = 0;
			}

			for (levelIdx = player.slotStates.length - 1; levelIdx >= 0; --levelIdx) {
				player.slotStates[levelIdx] = 0;
			}
		}

		if (world.levelIndex == 0) {
			player.bigBonusTimer = 5000;
			player.pendingBonus = 1;
		}

		// Hit box in .4 fixed point from sprite 10: half its width and two thirds of its height. A
		// 24 x 36 sprite gives 12 x 24, and hitRange 6.
		player.hitWidth = (Resources.sprites[10].getWidth() << 4) / 6 * 3 >> 4;
		player.hitHeight = (Resources.sprites[10].getHeight() << 4) / 9 * 6 >> 4;
		player.hitRange = player.hitWidth / 2;
		levelWorld.topOffset = Resources.hudHeight;

		// Clear level data
		clearArray(levelWorld.shots.owners);
		clearArray(levelWorld.enemies.fixedX);
		clearArray(levelWorld.effects.xs);
		clearArray(levelWorld.objects.xs);
		clearArray(levelWorld.labelIds);

		for (levelIdx = levelWorld.slotState.length - 1; levelIdx >= 0; --levelIdx) {
			levelWorld.slotState[levelIdx] = -1;
		}

		clearArray(levelWorld.markerIds);

		Sprite[] cached = levelWorld.particleSprites;

		for (levelIdx = 0; levelIdx < cached.length; ++levelIdx) {
			cached[levelIdx] = null;
		}

		GameUtil.clearTemp();
		clearArray(levelWorld.rowIds);
		for (levelIdx = levelWorld.brickX.length - 1; levelIdx >= 0; --levelIdx) {
			clearArray(levelWorld.brickX[levelIdx]);
		}
		GameUtil.clearTemp();

		// Level-specific background colors
		levelWorld.clearColor = 0xbee2f4;
		switch (levelWorld.levelIndex) {
			case 5 :
			case 10 :
				levelWorld.clearColor = 0xffb687;
				break;
			default :
				break;
		}

		levelWorld.initLevel(levelWorld.levelIndex);
		levelWorld.player.statD = 0;
		levelWorld.player.statAMax = 0;

		// statAMax counts the enemies initLevel placed, for the statA / statAMax stats row.
		for (levelIdx = levelWorld.enemies.fixedX.length - 1; levelIdx >= 0; --levelIdx) {
			if (levelWorld.enemies.fixedX[levelIdx] != -1979) {
				levelWorld.player.statAMax++;
			}
		}

		player = levelWorld.player;
		// One step with the current vy settles the player after placement.
		player.moveTo(player.pixelX, player.pixelY + player.vy, true);

		world.hudDirty = true;
		// A camera x of -1 places the camera again on the first update.
		world.cameraX = -1;

		// Position player at spawn point marked by trigger
		ObjectList objs = world.objects;
		int triggerIdx = -1;
		// Picks the highest-index trigger whose nonzero state equals outcome; without one, the
		// player stays at initLevel's start.
		for (levelIdx = 199; levelIdx >= 0; levelIdx--) {
			if (objs.xs[levelIdx] != -1979 && ObjectList.isTrigger(objs.types[levelIdx]) && objs.states[levelIdx] != 0 && objs.states[levelIdx] == outcome) {
				triggerIdx = levelIdx;
				break;
			}
		}
		if (triggerIdx != -1) {
			world.player.moveTo(world.objects.xs[triggerIdx] + world.objects.widths[triggerIdx] / 2 << 4, world.objects.ys[triggerIdx] + world.objects.heights[triggerIdx] - 2 << 4, false);
		}

		screenState = isTemp ? 15 : 0;
	}

	/**
	 * Taking the lock waits for any level pass still running in run, and the state is 0 before the
	 * next pass can start.
	 */
	private void exitLevel(boolean isTemp) {
		System.out.println(Thread.currentThread() + " gameToMainMenu() - in " + Thread.activeCount());
		synchronized (this) {
			screenState = 0;
		}
		// A dead player is respawned instead of saved, so a save never holds a dead player. Play
		// goes on, or game over (16) shows when that was the last life.
		if (world.player.health <= 0) {
			world.player.respawn();
			if (screenState == 0) screenState = 6;
			return;
		}
		// Saves into "B", which showMainMenu then finds, so item 0 is offered.
		saveGame("B");
		AudioSettings.applySettings();
		showMainMenu(isTemp);
		System.out.println(Thread.currentThread() + " gameToMainMenu() - out " + Thread.activeCount());
	}

	/**
	 * Disposes any world, reloads shared resources and selects item 0 when "B" holds a save, or
	 * item 1 otherwise. isNew true skips restarting the title music.
	 */
	private void showMainMenu(boolean isNew) {
		screenState = 0;
		if (world != null) {
			world.dispose();
			world = null;
			System.gc();
		}
		Resources.loadAll();

		if (Resources.splashImage == null) {
			Resources.splashImage = GameUtil.loadImage("/s.png");
		}

		hasSaveGame = saveExists("B");
		pendingAction = 0;
		if (!hasSaveGame) {
			pendingAction = 1;
		}
		if (!isNew) {
			audio.playTitleMusic();
		}
		screenState = 4;
		repaint();
		serviceRepaints();
	}

	/**
	 * Fills the array with -1979, the empty-slot mark that every loop here checks.
	 */
	static final void clearArray(int[] arr) {
		for (int i = 0; i < arr.length; i++)
			arr[i] = -1979;
	}

	/**
	 * Linear scan that returns true on the first match and false for an empty array.
	 */
	static final boolean containsValue(int[] arr, int value) {
		for (int item : arr) {
			if (item == value)
				return true;
		}
		return false;
	}

	/**
	 * Ends the game. It drops save "B", disposes the world, and opens a high score entry for the
	 * coin total when the option menu accepts it (table 0, mode 2); otherwise the menu is
	 * discarded. With "B" gone, showMainMenu finds no save, so item 1 is selected.
	 */
	private void restartLevel() {
		screenState = 0;
		AudioSettings.applySettings();
		int finalScore = world.player.coins;
		deleteSave("B");
		world.dispose();
		GameUtil.clearTemp();
		Resources.loadAll();
		buildMenu();
		if (optionMenu.isHighScore(finalScore)) {
			OptionMenu menu = optionMenu;
			if (menu.isHighScore(finalScore)) {
				menu.selectTable(0);
				menu.addEntry(-1, menu.tableIndex, "", finalScore, true, false);
				menu.moveCursor(menu.entryXs[menu.currentTable][menu.currentRow], menu.entryYs[menu.currentTable][menu.currentRow], 0);
				menu.mode = 2;
			}
			Display.getDisplay(M.midlet).setCurrent(optionMenu);
			optionMenu.show();
			Thread.yield();
		} else {
			optionMenu = null;
			GameUtil.clearTemp();
		}
		showMainMenu(false);

		pendingAction = hasSaveGame ? 0 : 1;
	}
}
