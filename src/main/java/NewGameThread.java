final class NewGameThread extends Thread {
	private GameScreen screen;

	NewGameThread(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
	}
}
