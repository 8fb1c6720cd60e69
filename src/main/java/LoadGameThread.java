final class LoadGameThread extends Thread {
	private GameScreen screen;

	LoadGameThread(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
	}
}
