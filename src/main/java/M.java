import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class M extends MIDlet {
	static GameScreen gameScreen;
	static M          midlet;

	/**
	 * startApp runs again when the phone resumes after a pause, so the one GameScreen and its
	 * session are only made on the first call.
	 */
	protected void startApp() {
		if (gameScreen == null) {
			midlet = this;
			// Made only once. A resume skips this block and reuses the running session.
			gameScreen = new GameScreen();
			// The intro states 1 to 3 draw the title image, and GameScreen never loads it.
			GameScreen.titleImage = GameUtil.loadImage("/t.png");
			gameScreen.startSession();
			// MicroEmulator calls showNotify before it makes the canvas current, and
			// GameScreen.showNotify's serviceRepaints needs some current Displayable then.
			Display.getDisplay(this).setCurrent(new Form(""));
		}
		// On a resume only this line runs, putting the game canvas back on the display.
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Main-menu quit. notifyDestroyed ends the MIDlet without calling destroyApp, so the music is
	 * stopped here first.
	 */
	static void quit() {
		GameScreen.audio.stopMusic();
		midlet.notifyDestroyed();
	}
}
