/**
 * Menu "continue": restores save "B" off the key thread, keeping the saved place; loadGame
 * ends on the map screen (15).
 */
final class LoadGameThread extends Thread {
	private GameScreen screen;

	LoadGameThread(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
		screen.loadGame("B", -1, true);
	}
}
