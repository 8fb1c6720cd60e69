/*
 * Tests that drive the running game through the emulator: each test resets to the menu
 * (Host.toMenu) or the sound prompt, taps keys through Host, then checks static state in
 * GameScreen, AudioSettings and Resources and the bytes saved in record stores "A" and "B". All
 * tests share one game instance and its statics, so several tests end by waiting for menu state 4.
 * Waits poll a sprite frame or screen state with a timeout; frameAfterPaint instead sleeps a fixed
 * 100 ms.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class StartTest {
	/** Store "A": musicOn, musicVolume, soundOn, soundVolume, vibrate. */
	static String settings() throws Exception {
		// Opening with create false throws if "A" is absent, so callers must first trigger a save;
		// record id 1 is the first record added.
		RecordStore store = RecordStore.openRecordStore("A", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return Arrays.toString(data);
	}

	/** Back to the sound prompt as startSession leaves it: the title image is drawn next. */
	static void prompt() {
		Host.toMenu();
		GameScreen.titleImage = GameUtil.loadImage("/t.png");
		GameScreen.screenState = 21;
	}

	/** Selects main-menu item n with right presses; the icon frame shows the item once painted. */
	static void select(int n) {
		// At most seven right presses, each followed by up to 200 ms of waiting for frame n; the
		// assert below fails if none of them reach n.
		for (int i = 0; i < 7 && !shows(Resources.choiceIcons, n, 200); i++) {
			Host.tap(Host.RIGHT);
		}
		assertEquals(n, Resources.choiceIcons.getFrame());
	}

	static boolean shows(final Sprite sprite, final int frame, long ms) {
		return Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return sprite.getFrame() == frame;
			}
		}, ms);
	}

	@Test
	public void soundPromptTurnsAudioOnOrOffAndSaves() throws Exception {
		prompt();
		// Zeroing first makes the 140 total show that SOFT1 set both volumes to 70 rather than
		// keeping earlier values.
		AudioSettings.soundVolumeSteps = AudioSettings.musicVolumeSteps = 0;
		Host.tap(Host.SOFT1);
		assertTrue(AudioSettings.soundOn && AudioSettings.musicOn);
		assertEquals(140, AudioSettings.soundVolumeSteps + AudioSettings.musicVolumeSteps);
		// The vibrate byte is left unchecked, since earlier tests may have changed it.
		assertTrue(settings().startsWith("[1, 70, 1, 70, "));
		prompt();
		Host.tap(Host.SOFT2);
		assertFalse(AudioSettings.soundOn || AudioSettings.musicOn);
		assertTrue(settings().startsWith("[0, 0, 0, 0, "));
		Host.toMenu();
	}

	@Test
	public void introRunsThroughTitleToMenu() throws Exception {
		prompt();
		final Vector painted = new Vector();
		// The states as painted, recorded by the host's display after each paint.
		Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
		// The host's repaint hook lives on the private context field of J2SEDeviceDisplay, reached
		// here by reflection.
		context.setAccessible(true);
		DisplayComponent display = ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
		DisplayRepaintListener listener = new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage image) {
				Integer state = new Integer(GameScreen.screenState);
				// Only changes are recorded, so repeated paints of one state, such as 1, 1, 2,
				// collapse to [1, 2].
				if (painted.isEmpty() || !painted.lastElement().equals(state)) painted.addElement(state);
			}
		};
		display.addDisplayRepaintListener(listener);
		Host.tap(Host.SOFT2);
		assertTrue(Host.waitState(18));
		// The title image is released once the intro passes it, while the corner image has been
		// loaded.
		assertNull(GameScreen.titleImage);
		assertNotNull(Resources.cornerImage);
		Host.tap(Host.FIRE);
		assertTrue(Host.waitState(4));
		// Lets the first paint of state 4 reach the listener before it is removed.
		Host.sleep(100);
		display.removeDisplayRepaintListener(listener);
		assertEquals("[1, 2, 3, 18, 4]", painted.toString());
	}

	/** Instructions and back: showMainMenu runs again and reads whether save "B" exists. */
	static void instructions(int back) {
		select(4);
		Host.tap(Host.FIRE);
		assertTrue(Host.waitState(11));
		if (back == 0) return;
		Host.tap(back);
		assertTrue(Host.waitState(4));
	}

	/**
	 * Taps key three times and joins the icon frame seen after each tap, e.g. "512" for right
	 * presses starting from item 4.
	 */
	static void steps(int key, String frames) {
		String seen = "";
		for (int i = 0; i < 3; i++) {
			Host.tap(key);
			seen += frameAfterPaint();
		}
		assertEquals(frames, seen);
	}

	static int frameAfterPaint() {
		Host.sleep(100);
		return Resources.choiceIcons.getFrame();
	}

	@Test
	public void menuOffersContinueOnlyWithSave() throws Exception {
		Host.toMenu();
		try {
			RecordStore.deleteRecordStore("B");
		} catch (Exception err) {}
		instructions(Host.FIRE);
		steps(Host.RIGHT, "512");
		steps(Host.LEFT, "154");
		RecordStore save = RecordStore.openRecordStore("B", true);
		// One byte is enough: the menu only checks whether "B" exists.
		save.addRecord(new byte[1], 0, 1);
		save.closeRecordStore();
		instructions(Host.SOFT1);
		// With a save, item 0 appears between 5 and 1; without one, right from 5 goes straight to
		// 1.
		steps(Host.RIGHT, "501");
		steps(Host.LEFT, "054");
		RecordStore.deleteRecordStore("B");
		instructions(Host.FIRE);
	}

	@Test
	public void instructionsScrollAndReturnWithItem4() {
		Host.toMenu();
		instructions(0);
		assertEquals("/ins.d", GameScreen.messageBox.source);
		assertTrue(GameScreen.messageShowing && GameScreen.messageBox.itemCount > 1);
		Host.tap(Host.DOWN);
		Host.tap(Host.DOWN);
		Host.tap(Host.UP);
		// Two downs and an up leave the box one step down.
		assertEquals(1, GameScreen.messageBox.selected);
		Host.tap(Host.FIRE);
		assertTrue(Host.waitState(4));
		assertFalse(GameScreen.messageShowing);
		// Returning keeps the instructions icon, 4, as the selected item.
		assertEquals(4, frameAfterPaint());
	}

	@Test
	public void settingsStepVolumesAndSave() throws Exception {
		Host.toMenu();
		select(3);
		Host.tap(Host.FIRE);
		assertTrue(Host.waitState(8) && shows(Resources.bottomBanner, 2, 5000));
		AudioSettings.soundVolumeSteps = 0;
		AudioSettings.soundOn = false;
		String steps = "";
		int[] keys = {Host.UP, Host.UP, Host.FIRE, Host.UP, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN};
		for (int i = 0; i < keys.length; i++) {
			Host.tap(keys[i]);
			steps += AudioSettings.soundVolumeSteps + (AudioSettings.soundOn ? "+ " : "- ");
		}
		// Volume cycles 0, 30, 70, 100 and wraps; FIRE steps like UP, and the on flag is true
		// exactly when the volume is nonzero.
		assertEquals("30+ 70+ 100+ 0- 100+ 70+ 30+ 0- ", steps);
		Host.tap(Host.RIGHT);
		assertTrue(shows(Resources.bottomBanner, 3, 5000));
		AudioSettings.musicVolumeSteps = 30;
		// Dropping music from 30 to 0 turns music off and clears the tune; UP back to 30 restarts
		// the title tune.
		Host.tap(Host.DOWN);
		assertFalse(AudioSettings.musicOn);
		assertNull(AudioSettings.tune);
		Host.tap(Host.UP);
		assertEquals("/title.mid", AudioSettings.tune);
		Host.tap(Host.DOWN);
		Host.tap(Host.RIGHT);
		assertTrue(shows(Resources.bottomBanner, 4, 5000));
		AudioSettings.vibrateOn = false;
		Host.tap(Host.FIRE);
		assertTrue(AudioSettings.vibrateOn);
		Host.tap(Host.LEFT);
		assertTrue(shows(Resources.bottomBanner, 3, 5000));
		Host.tap(Host.LEFT);
		Host.tap(Host.LEFT);
		assertTrue(shows(Resources.choiceIcons, 6, 5000));
		Host.tap(Host.FIRE);
		assertTrue(Host.waitState(4));
		// The final DOWN leaves music at 0 and off, sound is 0 and off, and vibrate is on, which
		// gives these five bytes.
		assertEquals("[0, 0, 0, 0, 1]", settings());
	}

	@Test
	public void quitEndsTheLoopThenTheMidlet() throws Exception {
		Host.toMenu();
		select(5);
		// The private frame-loop thread is read so the proxy can report whether it was still
		// alive.
		Field field = GameScreen.class.getDeclaredField("gameThread");
		field.setAccessible(true);
		final Thread loop = (Thread) field.get(M.gameScreen);
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		final Vector calls = new Vector();
		// notifyDestroyed is recorded and stopped, so this JVM's one M lives on (fire goes to
		// keyPressed directly, so the stop does not end the event thread).
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MicroEmulator.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Every call except notifyDestroyed goes to the real host; that one is
						// logged and then aborted with an exception.
						if (!method.getName().equals("notifyDestroyed")) return method.invoke(host, args);
						calls.addElement(method.getName() + (loop.isAlive() ? " with the frame loop running" : ""));
						throw new IllegalStateException();
					}
				}));
		try {
			M.gameScreen.keyPressed(Host.FIRE);
		} catch (IllegalStateException err) {
		} finally {
			// Restores the real host whether or not the exception was thrown.
			MIDletBridge.setMicroEmulator(host);
		}
		assertEquals(0, GameScreen.screenState);
		// Releases the key pressed above so the screen's key state stays balanced.
		M.gameScreen.keyReleased(Host.FIRE);
		// The M lives on: back at the menu with a new frame loop, as the sound prompt starts one.
		field.set(M.gameScreen, null);
		// The old loop has already ended, as the logged call shows, so join returns; a fresh
		// thread and state 4 then restore the menu for later tests.
		loop.join();
		Thread next = new Thread(M.gameScreen);
		field.set(M.gameScreen, next);
		next.start();
		GameScreen.screenState = 4;
		assertEquals("[notifyDestroyed]", calls.toString());
	}

	@Test
	public void titleMusicPlaysWhenOnAndIsQuietWhenOff() {
		Host.toMenu();
		AudioSettings.musicOn = true;
		GameScreen.audio.playTitleMusic();
		assertEquals("/title.mid", AudioSettings.tune);
		AudioSettings.musicOn = false;
		GameScreen.audio.playTitleMusic();
		// With music off, playTitleMusic leaves both the tune name and the player null.
		assertNull(AudioSettings.tune);
		assertNull(AudioSettings.music);
	}

	@Test
	public void messageBoxWrapsAndScrolls() {
		Host.toMenu();
		MessageBox box = new MessageBox();
		box.text.append("one two three four five six seven eight nine ten\nnext");
		// Ten words at width 60 wrap into more than three lines; laying out with true shows the
		// box using a 1000 ms transition.
		box.layout(60, true);
		assertTrue(GameScreen.messageShowing);
		assertEquals(1000, GameScreen.transitionTime);
		assertTrue(box.itemCount > 3);
		box.close();
		assertFalse(GameScreen.messageShowing);
		box.text.setLength(0);
		box.text.append("a\nb\n\nc\n");
		box.layout(60, true);
		// The blank line counts as an item, but the trailing newline does not, so four lines give
		// four items.
		assertEquals(4, box.itemCount);
		// Width is the 208-wide area minus a border on each side; opening with false uses a 500 ms
		// transition.
		box.open("/2.d", 208 - 2 * Resources.borderSize, false);
		assertEquals(1, box.itemCount);
		assertEquals(500, GameScreen.transitionTime);
		box.close();
	}

	@Test
	public void missingStringGivesItsKey() {
		Host.toMenu();
		assertEquals("Enable sound?", TextRenderer.getText("16"));
		// A missing key is returned unchanged instead of failing.
		assertEquals("999", TextRenderer.getString("999"));
	}
}
