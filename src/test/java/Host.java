import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Shared test harness: one M per test JVM under MicroEmulator's Headless host, keys sent the way
 * the phone sends them (GameScreen.keyPressed/keyReleased), and polling waits.
 */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	interface Cond {
		boolean holds();
	}

	/** Starts M once; later calls only wait until its canvas is current again. */
	static synchronized void start() {
		if (M.gameScreen == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "M"});
		}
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
	 * F2 (which saves "B"), settings through its back tab, another Displayable through
	 * returnToMenu.
	 */
	static void toMenu() {
		start();
		if (!waitFor(new Cond() {
			public boolean holds() {
				int state = GameScreen.screenState;
				if (Display.getDisplay(M.midlet).getCurrent() != M.gameScreen) M.gameScreen.returnToMenu();
				else if (state == 21 || state == 6 || state == 23 || state == 15 && !GameScreen.messageShowing) tap(SOFT2);
				else if (state == 8) tap(Resources.choiceIcons.getFrame() == 6 ? FIRE : LEFT);
				else if (state != 4 && state != 0 && state != 13) tap(FIRE);
				sleep(state == 4 ? 0 : 100);
				return GameScreen.screenState == 4;
			}
		}, 20000)) throw new IllegalStateException("not at the menu: state " + GameScreen.screenState);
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
		return c.holds();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException err) {}
	}
}
