import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Shared test harness: one M per test JVM under MicroEmulator's Headless host, keys sent the way
 * the phone sends them (GameScreen.keyPressed/keyReleased), and polling waits.
 */
final class Host {
	/**
	 * Negative key codes, as the phone reports its arrows, fire and soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	interface Cond {
		boolean holds();
	}

	/** Starts M once; later calls only wait until its canvas is current again. */
	static synchronized void start() {
		// The property has to be set before MicroEmulator starts. "--rms memory" keeps record
		// stores in memory for this JVM only.
		if (M.gameScreen == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "M"});
		}
		// A later call still waits here, because the canvas must be current before keys reach
		// GameScreen.
		if (!waitFor(new Cond() {
			public boolean holds() {
				return M.gameScreen != null && Display.getDisplay(M.midlet).getCurrent() == M.gameScreen;
			}
		})) throw new IllegalStateException("M did not start");
	}

	/**
	 * Starts M and brings it back to the main menu (4) from wherever the last test left it, as a
	 * player would: the sound prompt is answered "off" (F2, so tests stay silent), intro, title,
	 * messages and the stats screen are skipped with fire, play and the map screen are left with
	 * F2 (which saves "B"), settings through its back tab; another Displayable and a level a test
	 * holds idle (14, 22) through returnToMenu.
	 */
	static void toMenu() {
		// start waits for the canvas, so the option menu is left first.
		if (M.gameScreen != null && Display.getDisplay(M.midlet).getCurrent() != M.gameScreen) M.gameScreen.returnToMenu();
		start();
		if (!waitFor(new Cond() {
			public boolean holds() {
				int state = GameScreen.screenState;
				// Another Displayable, or a frame loop held at 14 or 22, would never answer a key,
				// so these go through returnToMenu.
				if (Display.getDisplay(M.midlet).getCurrent() != M.gameScreen || state == 14 || state == 22) M.gameScreen.returnToMenu();
				else if (state == 21 || state == 23 || (state == 6 || state == 15) && !GameScreen.messageShowing) tap(SOFT2);
				else if (state == 8) tap(Resources.choiceIcons.getFrame() == 6 ? FIRE : LEFT);
				else if (state != 4 && state != 0 && state != 13) tap(FIRE);
				// The 100 ms gap lets a frame take each key before the next one. At the menu the
				// wait is skipped.
				sleep(state == 4 ? 0 : 100);
				return GameScreen.screenState == 4;
			}
		}, 20000)) throw new IllegalStateException("not at the menu: state " + GameScreen.screenState);
	}

	/** The selected main-menu item. */
	static int item() {
		try {
			// pendingAction is private and holds the highlighted menu item.
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField("pendingAction");
			f.setAccessible(true);
			return f.getInt(null);
		} catch (Exception err) {
			throw new RuntimeException(err);
		}
	}

	/** Selects main-menu item n with right presses. */
	static void menu(int n) {
		// At most 7 presses go round the whole menu. If item n is never reached, the assertion
		// fails.
		for (int i = 0; i < 7 && item() != n; i++) {
			tap(RIGHT);
		}
		assertEquals(n, item());
	}

	/** The map screen (15) into play: fire closes its text, F2 starts the level. */
	static void play() {
		assertTrue(waitState(15));
		tap(FIRE);
		tap(SOFT2);
		assertTrue(waitState(6));
		sleep(100);
	}

	/** Holds the frame loop between frames: it has no case for 14, and a frame under way ends. */
	static void idle() {
		GameScreen.screenState = 14;
		// 60 ms is longer than one 35 ms frame, so a frame already under way has ended when this
		// returns.
		sleep(60);
	}

	/**
	 * Level n built fresh from the menu as setupLevel builds it, with all play art (a skipped title
	 * leaves some unloaded), no text open and no key held. The frame loop stays idle (state 0)
	 * until the caller sets 6 to play or 22 to step the world itself.
	 */
	static World level(int n) {
		toMenu();
		idle();
		while (!Resources.loaded) Resources.loadMore();
		if (GameScreen.messageShowing) GameScreen.messageBox.close();
		GameScreen.world = new World();
		GameScreen.world.levelIndex = n;
		M.gameScreen.setupLevel(false, -1);
		// Clears any key still held from menu taps, so the new level starts with no input.
		GameScreen.inputFlags = 0;
		return GameScreen.world;
	}

	/**
	 * The key goes to the current Displayable through the host, so GameScreen.keyPressed runs on
	 * the event thread in turn with paints, as on the phone; press returns once it has run.
	 */
	static void press(int key) {
		MIDletBridge.getMIDletAccess(M.midlet).getDisplayAccess().keyPressed(key);
		settle();
	}

	static void release(int key) {
		MIDletBridge.getMIDletAccess(M.midlet).getDisplayAccess().keyReleased(key);
		settle();
	}

	/** Waits until the event thread has handled every event sent before. */
	static void settle() {
		final boolean[] done = new boolean[1];
		// The runnable is queued behind every event sent earlier, so it running means those have
		// been handled.
		Display.getDisplay(M.midlet).callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		waitFor(new Cond() {
			public boolean holds() {
				return done[0];
			}
		});
	}

	static void tap(int key) {
		press(key);
		release(key);
	}

	/** Holds a key for ms milliseconds, so the frame loop sees it held (35 ms a frame). */
	static void hold(int key, long ms) {
		press(key);
		sleep(ms);
		release(key);
	}

	static boolean waitState(final int state) {
		return waitFor(new Cond() {
			public boolean holds() {
				return GameScreen.screenState == state;
			}
		});
	}

	static boolean waitFor(Cond c) {
		return waitFor(c, 10000);
	}

	/** Polls every 10 ms for up to ms milliseconds; true once the condition holds. */
	static boolean waitFor(Cond c, long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(10)) {
			if (c.holds()) return true;
		}
		// One last check after the deadline, so a condition that came true during the final sleep
		// still counts.
		return c.holds();
	}

	static void sleep(long ms) {
		try {
			// An interrupt just ends the sleep early.
			Thread.sleep(ms);
		} catch (InterruptedException err) {}
	}
}
