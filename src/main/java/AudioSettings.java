import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound settings and their players. Volumes are the steps 0/30/70/100, used directly as
 * VolumeControl levels. Every host media call may fail (no audio device, unsupported format);
 * such failures are swallowed and the game runs silent.
 */
final class AudioSettings {
	static boolean        musicOn;
	static int            musicVolumeSteps;
	static boolean        soundOn;
	static int            soundVolumeSteps;
	static boolean        vibrateOn;
	static String         tune;
	/**
	 * Null while no tune plays; every use of it sits inside a catch, so null reaches no caller as
	 * an error.
	 */
	static Player         music;
	private static Player sound;

	/**
	 * Leaving a map, a level or a run ends the tune of that screen; the next screen starts its
	 * own. The sound volume is set again.
	 */
	static void applySettings() {
		GameScreen.audio.stopMusic();
		applySfxVolume(soundVolumeSteps);
	}

	static void applySfxVolume(int volume) {
		setVolume(sound, volume);
	}

	static void vibrate(int ms) {
		if (!vibrateOn) return;
		try {
			Display.getDisplay(M.midlet).vibrate(ms);
		} catch (Throwable err) {}
	}

	void playTitleMusic() {
		playMusic("/title.mid");
	}

	void playIntroMusic() {
		playMusic("/intro.mid");
	}

	void playLevelMusic() {
		playMusic("/level.mid");
	}

	/**
	 * Only the settings screen changes the music volume, and its tune is the title tune: it
	 * starts, changes volume or stops with the new setting.
	 */
	void refreshMusic() {
		playMusic("/title.mid");
	}

	void stopMusic() {
		try {
			// With no tune ever started music is null, and the NullPointerException is swallowed
			// like any close failure.
			music.close();
		} catch (Throwable err) {}
		music = null;
		tune = null;
	}

	/**
	 * A phone plays one sampled sound at a time, so a new sound ends the one before. Sounds are
	 * "/<id>.wav"; channel and priority do not matter with a single player.
	 */
	void playSound(int channel, int id, int priority) {
		if (!soundOn) return;
		try {
			if (sound != null) sound.close();
			// Cleared before createPlayer, so after a failed load the next call does not close the
			// old player a second time.
			sound = null;
			sound = Manager.createPlayer(AudioSettings.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
			sound.realize();
			setVolume(sound, soundVolumeSteps);
			sound.start();
		} catch (Throwable err) {}
	}

	/**
	 * Called again on every title frame while loading, so a tune that is already playing is only
	 * given the current volume. A tune whose player failed counts as playing and is not retried.
	 */
	private void playMusic(String path) {
		if (!musicOn) {
			stopMusic();
			return;
		}
		if (path.equals(tune)) {
			setVolume(music, musicVolumeSteps);
			return;
		}
		stopMusic();
		tune = path;
		try {
			music = Manager.createPlayer(AudioSettings.class.getResourceAsStream(path), "audio/midi");
			// A Player only hands out its VolumeControl once realized, so realize comes before
			// setVolume.
			music.realize();
			// A loop count of -1 repeats the tune without end.
			music.setLoopCount(-1);
			setVolume(music, musicVolumeSteps);
			music.start();
		} catch (Throwable err) {}
	}

	/**
	 * A null player or one without VolumeControl throws here and is ignored; volume is 0..100 as
	 * VolumeControl takes it.
	 */
	private static void setVolume(Player player, int volume) {
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
		} catch (Throwable err) {}
	}
}
