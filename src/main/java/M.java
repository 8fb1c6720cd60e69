import javax.microedition.midlet.MIDlet;

public final class M extends MIDlet {
	static GameScreen gameScreen;
	static M          midlet;

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	static void quit() {
	}
}
