final class AudioSettings {
	static boolean musicOn;
	static int     musicVolumeSteps;
	static boolean soundOn;
	static int     soundVolumeSteps;
	static boolean vibrateOn;

	static void applySettings() {
	}

	static void applySfxVolume(int volume) {
	}

	static void vibrate(int ms) {
	}

	void playTitleMusic() {
	}

	void playIntroMusic() {
	}

	void playLevelMusic() {
	}

	void refreshMusic() {
	}

	void stopMusic() {
	}

	void playSound(int channel, int id, int priority) {
	}
}
