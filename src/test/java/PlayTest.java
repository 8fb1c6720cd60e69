/*
 * Plays the game through keys and the live frame loop. newGame takes menu item 1 through the map
 * screen into level 0, and these tests then hold keys for real time and poll player and world
 * state. The rule tests build a level with Host.level and call Player and World methods directly
 * while the loop stays idle. w() and p() read GameScreen.world on each call, because SOFT1 leaves
 * it null and continuing or loading sets it again. start launches the game once for the class, and
 * leave returns to the main menu after each test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 3, play a level: new game, play, shots and item points, level exit, save and continue,
 * then the rules (collision and landing, respawn and lives, the player's save block, shots).
 */
public class PlayTest {
	@BeforeClass
	public static void start() {
		Host.start();
	}

	/** Every test leaves the game at the main menu for the next test class. */
	@After
	public void leave() {
		Host.toMenu();
	}

	static World w() {
		return GameScreen.world;
	}

	static Player p() {
		return GameScreen.world.player;
	}

	/** Menu item 1 (the overwrite prompt answered "new") through the map screen into level 0. */
	static void newGame() {
		Host.toMenu();
		Host.menu(1);
		Host.tap(Host.FIRE);
		// The overwrite prompt (23) shows only when a save exists; SOFT1 answers "new".
		if (GameScreen.screenState == 23) Host.tap(Host.SOFT1);
		Host.play();
	}

	static void put(int x, int y) {
		// Places the player in pixels, as sixteenths for moveTo, and zeroes both velocities.
		p().moveTo(x << 4, y << 4, false);
		p().vx = 0;
		p().vy = 0;
	}

	@Test
	public void newGameAsksBeforeOverwritingTheSave() {
		Host.toMenu();
		GameScreen.deleteSave("B");
		// Back from the instructions the menu sees no save: new game is first, no prompt.
		Host.menu(4);
		Host.tap(Host.FIRE);
		Host.tap(Host.FIRE);
		assertEquals(4, GameScreen.screenState);
		Host.menu(1);
		// With no save, left from item 1 wraps to item 5, skipping continue.
		Host.tap(Host.LEFT);
		assertEquals("continue is skipped", 5, Host.item());
		Host.tap(Host.RIGHT);
		Host.tap(Host.FIRE);
		assertTrue("no prompt", GameScreen.screenState != 23);
		Host.play();
		assertEquals(0, w().levelIndex);
		assertTrue("F2 on the map saves", GameScreen.saveExists("B"));
		Host.toMenu();
		assertEquals("continue offered", 0, Host.item());
		Host.menu(1);
		Host.tap(Host.FIRE);
		assertEquals("overwrite prompt", 23, GameScreen.screenState);
		// SOFT2 on the prompt returns to the menu; then SOFT1 starts a new game with 3 lives.
		Host.tap(Host.SOFT2);
		assertEquals(4, GameScreen.screenState);
		Host.tap(Host.FIRE);
		Host.tap(Host.SOFT1);
		assertTrue(GameScreen.messageShowing);
		Host.play();
		assertEquals(3, p().lives);
	}

	@Test
	public void walkJumpFallAndIdle() {
		newGame();
		assertTrue("lands on the ground", Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return p().canJump && p().posY == 160;
			}
		}));
		// 1500 ms is about 43 frames at 35 ms each.
		Host.hold(Host.RIGHT, 1500);
		assertEquals(1, p().facing);
		assertTrue("walked right", p().posX > 150);
		assertTrue("camera follows", w().cameraX > 0);
		assertFalse("HUD drawn", w().hudDirty);
		Host.hold(Host.LEFT, 100);
		assertEquals("turned", 0, p().facing);
		Host.press(Host.UP);
		Host.sleep(200);
		assertTrue("in the air", p().posY < 150);
		Host.release(Host.UP);
		assertTrue("lands", Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return p().posY == 160 && p().canJump;
			}
		}));
		// Into the pit at x 288..320: below the level a life goes, back at a spawn point.
		put(304, 150);
		assertTrue(Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return p().lives == 2;
			}
		}));
		// The player comes back at 32, the level's start, or at 376.
		assertTrue(p().posX == 32 || p().posX == 376);
		// idleTimer 230 is 10 frames short of 240, about 350 ms of play.
		p().idleTimer = 230;
		assertTrue("idle 240 frames respawns", Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return p().lives == 1;
			}
		}));
	}

	@Test
	public void chargedShotAndStrikingAnItemPoint() {
		newGame();
		Host.hold(Host.FIRE, 1200);
		assertTrue("a shot flies", Host.waitFor(new Host.Cond() {
			public boolean holds() {
				for (int i = 0; i < 30; i++) {
					if (w().shots.owners[i] != -1979 && w().shots.sprites[i] == Resources.sprites[173]) return true;
				}
				return false;
			}
		}));
		// A charge of power 3 spends 3 of the 10 energy.
		assertEquals("power 3 spends 3 energy", 7, p().energy);
		// Point 2 at 344,144 struck twice from the left.
		put(330, 160);
		p().facing = 1;
		int left = w().itemCounts[2];
		// Strikes once per remaining count, each strike after the last one ends, with fire held
		// 100 ms and 400 ms to settle.
		for (int n = 0; n < left; n++) {
			assertTrue(Host.waitFor(new Host.Cond() {
				public boolean holds() {
					return !p().attacking;
				}
			}));
			Host.hold(Host.FIRE, 100);
			Host.sleep(400);
		}
		assertEquals(0, w().itemCounts[2]);
		assertEquals(1, p().statC);
	}

	@Test
	public void exitDoorOpensStatsThenNextLevel() {
		newGame();
		put(600, 160);
		Host.hold(Host.DOWN, 100);
		assertTrue(Host.waitState(7));
		assertEquals(1, w().levelIndex);
		Host.sleep(1200);
		Host.tap(Host.FIRE);
		assertTrue(Host.waitState(15));
		Host.play();
		assertEquals(1, w().levelIndex);
		// Level 1 starts with the player at x 32.
		assertEquals(32, p().posX);
	}

	@Test
	public void softKeySavesAndContinueRestores() {
		newGame();
		put(120, 160);
		p().coins = 77;
		p().health = 9;
		p().statC = 1;
		Host.sleep(200);
		Host.tap(Host.SOFT1);
		assertEquals(4, GameScreen.screenState);
		// SOFT1 saves, goes to the menu at once and drops the world; FIRE on continue leads to the
		// map screen.
		assertNull(GameScreen.world);
		Host.tap(Host.FIRE);
		assertTrue(Host.waitState(15));
		Host.play();
		assertEquals(120, p().posX);
		assertEquals(77, p().coins);
		assertEquals(9, p().health);
		assertEquals(1, p().statC);
		// Leaving the canvas, as for a call, saves and goes to the menu too.
		p().coins = 78;
		Display.getDisplay(M.midlet).setCurrent(new Form(""));
		assertTrue(Host.waitState(4));
		Display.getDisplay(M.midlet).setCurrent(M.gameScreen);
		// start waits until the canvas is current again before keys are sent.
		Host.start();
		Host.tap(Host.FIRE);
		assertTrue(Host.waitState(15));
		Host.play();
		assertEquals(78, p().coins);
		// A save of another level continues with that level's map text.
		Host.level(3);
		GameScreen.screenState = 6;
		// Level 3 saved and continued shows its own map text, /103.d.
		Host.tap(Host.SOFT1);
		Host.tap(Host.FIRE);
		assertTrue(Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return GameScreen.screenState == 15 && GameScreen.messageBox != null && "/103.d".equals(GameScreen.messageBox.source);
			}
		}));
	}

	@Test
	public void tilesStopTheBodyAndLandTheFeet() {
		Host.level(0);
		// Level 0: a block of rows 8-9 (y 128..159) at x 192..255.
		put(150, 160);
		p().moveTo(200 << 4, 160 << 4, true);
		// Moving right into the block at 192 stops the body 1 px plus hitRange short of it.
		assertEquals("wall stops", 192 - 1 - p().hitRange, p().posX);
		put(220, 120);
		// Falling from 120 to 130 meets the block top and lands at 128.
		p().moveTo(220 << 4, 130 << 4, true);
		assertEquals("lands on top", 128, p().posY);
		assertTrue(p().canJump);
		put(100, 170);
		assertEquals(1, w().tileAt(100, 170));
		assertEquals(0, w().tileAt(100, 100));
		assertEquals("map sides are walls", 1, w().tileAt(-1, 100));
		// Play state 6 lets toMenu leave with F2, as it does from play.
		GameScreen.screenState = 6;
	}

	@Test
	public void damageRespawnAndGameOver() {
		Host.level(0);
		// 5 damage takes health 20 to 15; a second hit during invulnerability does nothing.
		p().takeDamage(5);
		assertEquals(15, p().health);
		p().takeDamage(5);
		assertEquals("invulnerable after a hit", 15, p().health);
		p().invulnTimer = 0;
		put(400, 160);
		p().checkpointX = 400;
		// 20 damage costs a life: lives 3 become 2, health refills to 20, and the player returns
		// at 376 for checkpoint 400.
		p().takeDamage(20);
		assertEquals(2, p().lives);
		assertEquals(20, p().health);
		assertEquals(376, p().posX);
		p().lives = 1;
		// With one life, respawn goes to game over (16) with its text open.
		p().respawn();
		assertEquals(16, GameScreen.screenState);
		assertTrue(GameScreen.messageShowing);
		// Leaving game over is issue 5's; back to play to leave by the soft key.
		GameScreen.messageBox.close();
		p().lives = 3;
		GameScreen.screenState = 6;
	}

	@Test
	public void playerBlockSurvivesSaveAndLoad() {
		Host.level(0);
		put(250, 100);
		Player q = p();
		q.checkpointX = 111;
		q.energy = 4;
		q.lives = 2;
		q.switches[2] = 1;
		q.statTime = 5000;
		M.gameScreen.saveGame("T");
		q.energy = 9;
		q.switches[2] = 0;
		// loadGame resumes play at state 6 with the saved values; statTime may have grown past
		// 5000 as the loop runs.
		M.gameScreen.loadGame("T", -1, false);
		assertEquals(6, GameScreen.screenState);
		q = p();
		assertEquals(250, q.posX);
		assertEquals(111, q.checkpointX);
		assertEquals(4, q.energy);
		assertEquals(2, q.lives);
		assertEquals(1, q.switches[2]);
		assertTrue(q.statTime >= 5000);
		GameScreen.deleteSave("T");
	}

	@Test
	public void shotPowerFollowsChargeAndEnergy() {
		newGame();
		// Charge and energy both limit the shot: charge 20 with 3 energy gives 173 and spends all
		// 3, 2 energy caps it at 172, charge 6 gives 171 for 1 energy, while charge 5 or 0 energy
		// fires nothing.
		assertShot(20, 3, 173, 0);
		assertShot(11, 2, 172, 0);
		assertShot(20, 2, 172, 0);
		assertShot(6, 5, 171, 4);
		assertShot(5, 5, -1, 5);
		assertShot(20, 0, -1, 0);
	}

	private void assertShot(int charge, int energy, int sprite, int energyLeft) {
		// Clears earlier shots, sets the charge, waits for the loop to release it (charge back to
		// 0), then looks for a slot owned by 0.
		GameScreen.clearArray(w().shots.owners);
		p().energy = (byte) energy;
		p().attackCharge = charge;
		assertTrue(Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return p().attackCharge == 0;
			}
		}));
		int found = -1;
		for (int i = 0; i < 30; i++) {
			if (w().shots.owners[i] == 0) found = i;
		}
		assertEquals(sprite == -1, found == -1);
		if (found != -1) assertSame(Resources.sprites[sprite], w().shots.sprites[found]);
		assertEquals(energyLeft, p().energy);
	}
}
