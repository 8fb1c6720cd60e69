final class ContinueThread extends Thread {
	private GameScreen screen;

	ContinueThread(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
	}
}
