/*
 * Tests the level objects of ObjectList in the running game. play builds a level through
 * Host.level and sets state 6 so the frame loop runs. put moves the player between frames by
 * idling the loop, placing the feet and letting 80 ms of frames run, so objects under the player
 * react. Keys go through Host as on the phone, and waits poll shared state. switchesGateByVariant
 * and saveLoadRoundTripByType idle the loop and call update, saveGame and loadGame directly, so
 * each step can be counted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectsTest {
	static World      w;
	static Player     p;
	/**
	 * Set again by play; saveAndContinueRestoresObjects reads w and o anew from the world
	 * continued from the save.
	 */
	static ObjectList o;

	/** Level n built fresh and played (state 6). */
	static void play(int level) {
		w = Host.level(level);
		p = w.player;
		o = w.objects;
		GameScreen.screenState = 6;
	}

	/** Puts the player's feet at x, y between frames. */
	static void put(int x, int y) {
		// Idling first keeps a frame from running while the position changes; 80 ms then gives the
		// loop about two 35 ms frames at the new place.
		Host.idle();
		p.moveTo(x << 4, y << 4, false);
		p.vx = p.vy = 0;
		GameScreen.screenState = 6;
		Host.sleep(80);
	}

	static int find(char type, int x) {
		// Returns the first of the 200 slots whose x and type both match, or -1.
		for (int i = 0; i < 200; i++) {
			if (o.xs[i] == x && o.types[i] == type) return i;
		}
		return -1;
	}

	@Test
	public void signOpensScrollsAndCloses() {
		play(0);
		put(72, 160);
		Host.press(Host.DOWN);
		assertTrue(Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return GameScreen.messageShowing;
			}
		}));
		// DOWN is released only after the box opens; DOWN and UP then move its selection from 0 to
		// 1 and back.
		Host.release(Host.DOWN);
		assertEquals("/1.d", GameScreen.messageBox.source);
		Host.tap(Host.DOWN);
		assertEquals(1, GameScreen.messageBox.selected);
		Host.tap(Host.UP);
		assertEquals(0, GameScreen.messageBox.selected);
		Host.tap(Host.FIRE);
		assertFalse(GameScreen.messageShowing);
		// After fire closes the box, statTime grows again.
		final int t = p.statTime;
		assertTrue(Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return p.statTime > t;
			}
		}));
		// Level 4's fairy talks to a player on the floor beside it.
		play(4);
		put(104, 160);
		Host.hold(Host.DOWN, 100);
		assertTrue(GameScreen.messageShowing);
	}

	@Test
	public void teleportDoorGoesToPartnerAndStays() {
		play(0);
		// Down at 124 enters the door at 112 and lands at its partner at 368, 380 being the same
		// 12 px offset; 300 ms more of DOWN held does not send the player back.
		put(124, 160);
		Host.press(Host.DOWN);
		assertTrue(Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return p.posX == 380;
			}
		}));
		Host.sleep(300);
		Host.release(Host.DOWN);
		assertEquals(380, p.posX);
		assertEquals(160, p.posY);
	}

	@Test
	public void lockedDoorShowsBannerUntilSwitchIsOn() {
		play(0);
		put(444, 160);
		// The locked door at 432 shows string "32" in the labels and leaves the player at 444.
		Host.hold(Host.DOWN, 150);
		assertTrue(java.util.Arrays.asList(w.labelTexts).contains(TextRenderer.getString("32")));
		assertEquals(444, p.posX);
		// Standing on the switch at 208 sets switches[0] and the switch's phase to 1; the door
		// then leads to its partner at 448, so x is 448 + 12 and y is 96.
		put(224, 128);
		assertEquals(1, p.switches[0]);
		int s = find('I', 208);
		assertEquals(1, o.phases[s]);
		put(444, 160);
		Host.hold(Host.DOWN, 150);
		assertEquals(460, p.posX);
		assertEquals(96, p.posY);
	}

	@Test
	public void bonusDoorOutAndBackKeepsProgress() {
		play(1);
		GameScreen.deleteSave("l1");
		GameScreen.deleteSave("l11");
		p.coins = 7;
		p.health = 13;
		p.switches[2] = 1;
		// The door at 388 goes to level 11 and saves level 1 as "l1"; the door at 108 comes back
		// to 344 in level 1 and saves "l11". Coins, health and switches carry over both ways.
		put(388, 160);
		Host.hold(Host.DOWN, 100);
		assertTrue(Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return w.levelIndex == 11 && GameScreen.screenState == 6;
			}
		}));
		assertTrue(GameScreen.saveExists("l1"));
		assertEquals(64, p.posX);
		assertEquals(13, p.health);
		assertEquals(1, p.switches[2]);
		p.coins = 9;
		put(108, 160);
		Host.hold(Host.DOWN, 100);
		assertTrue(Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return w.levelIndex == 1 && GameScreen.screenState == 6;
			}
		}));
		assertTrue(GameScreen.saveExists("l11"));
		assertEquals(344, p.posX);
		assertEquals(9, p.coins);
		assertEquals(13, p.health);
		assertEquals(1, p.switches[2]);
		// levelTimer -1 ends the level, and both level saves are gone by the time the stats screen
		// comes.
		p.levelTimer = -1;
		assertTrue(Host.waitState(7));
		assertFalse(GameScreen.saveExists("l1"));
		assertFalse(GameScreen.saveExists("l11"));
	}

	@Test
	public void saveAndContinueRestoresObjects() {
		play(0);
		// The switch turned on here keeps phase 1 and switches[0] through SOFT1 and continue.
		put(224, 128);
		int s = find('I', 208);
		assertEquals(1, o.phases[s]);
		Host.tap(Host.SOFT1);
		assertTrue(Host.waitState(4));
		Host.tap(Host.FIRE);
		assertTrue(Host.waitState(15));
		w = GameScreen.world;
		o = w.objects;
		assertEquals('I', o.types[s]);
		assertEquals(1, o.phases[s]);
		assertEquals(1, w.player.switches[0]);
	}

	@Test
	public void findAtAndFindMatch() {
		play(0);
		int a = find('D', 112);
		int b = find('D', 368);
		int locked = find('D', 432);
		// findAt finds the door at 112 from 124,160, but not 38 px to the right or 60 px above;
		// findMatch pairs 112 with 368, the locked 432 with 448, and finds none for 592.
		assertEquals(a, o.findAt(124, 160));
		assertEquals(-1, o.findAt(150, 160));
		assertEquals(-1, o.findAt(124, 100));
		assertEquals(b, o.findMatch(a));
		assertEquals(a, o.findMatch(b));
		assertEquals(find('D', 448), o.findMatch(locked));
		assertEquals(-1, o.findMatch(find('D', 592)));
	}

	@Test
	public void switchesGateByVariant() {
		play(9);
		Host.idle();
		int h = find('h', 288);
		int m = find('M', 384);
		// Standing on the 'h' at 288 sets switches[1] and a counter; the 'M' at 384 gains 1 px per
		// update, reaching 387 after three.
		p.moveTo(300 << 4, 96 << 4, false);
		o.update();
		assertEquals(1, p.switches[1]);
		assertTrue(o.counters[h] > 0);
		assertEquals(385, o.xs[m]);
		o.update();
		o.update();
		assertEquals(387, o.xs[m]);
		// Stepping off and back on toggles switches[1] to 0, and across the three later updates
		// the 'M' gains just 1 px, to 388.
		p.moveTo(200 << 4, 160 << 4, false);
		o.update();
		p.moveTo(300 << 4, 96 << 4, false);
		o.update();
		assertEquals(0, p.switches[1]);
		o.update();
		assertEquals(388, o.xs[m]);
	}

	@Test
	public void saveLoadRoundTripByType() {
		play(4);
		Host.idle();
		char[] t = {'\u00b3', 'M', 'P', 'E', 'I', '8', 'L', 'D', '\u00cc', '\u00d5'};
		int[] at = new int[t.length];
		for (int k = 0; k < t.length; k++) {
			// Each of ten types gets x 10 + k, each byte field k + 1, variants k % 4 + 1 and path
			// bounds 30 + k; for example at[7] gets variant 4 and at[3] the extra 8.
			int i = at[k] = o.add(10 + k, 20, t[k], 5 + k);
			o.counters[i] = o.offsets[i] = o.flags[i] = o.states[i] = o.phases[i] = (byte) (k + 1);
			o.variants[i] = (byte) (k % 4 + 1);
			o.pathMinX[i] = o.pathMaxY[i] = 30 + k;
		}
		M.gameScreen.saveGame("t");
		// An open text holds the world still after loadGame returns to play.
		GameScreen.messageBox = new MessageBox();
		GameScreen.messageBox.open("/1.d", 100, true);
		M.gameScreen.loadGame("t", -1, false);
		o = GameScreen.world.objects;
		for (int k = 0; k < t.length; k++) {
			int i = at[k];
			String f = "" + t[k];
			assertEquals(f, t[k], o.types[i]);
			assertEquals(f, 10 + k, o.xs[i]);
			assertEquals(f, k + 1, o.offsets[i]);
			assertEquals(f, k + 1, o.counters[i]);
		}
		assertEquals(5, o.extras[at[0]]);
		assertEquals(31, o.pathMinX[at[1]]);
		assertEquals(2, o.variants[at[1]]);
		assertEquals(3, o.phases[at[2]]);
		assertEquals(8, o.extras[at[3]]);
		assertEquals(5, o.phases[at[4]]);
		assertEquals(6, o.flags[at[5]]);
		assertEquals(7, o.states[at[6]]);
		assertEquals(4, o.variants[at[7]]);
		assertEquals(16, o.widths[at[6]] / 2);
		GameScreen.messageBox.close();
		GameScreen.deleteSave("t");
	}

	@Test
	public void liftCarriesPlayerUp() {
		play(3);
		final int l = find('L', 288);
		// Feet at 152 on the lift at 288 ride it to 96, where canJump holds; once the player
		// leaves, the lift returns to 152.
		put(304, 152);
		assertTrue(Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return o.ys[l] == 96 && p.posY == 96 && p.canJump;
			}
		}));
		put(200, 160);
		assertTrue(Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return o.ys[l] == 152;
			}
		}));
	}
}
