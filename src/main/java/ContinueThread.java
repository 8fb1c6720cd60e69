/**
 * Stats screen (7) continued: builds the next level (levelIndex was already raised) off the key
 * thread, while its map intro shows; setupLevel ends on the map screen (15).
 */
final class ContinueThread extends Thread {
	private GameScreen screen;

	ContinueThread(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
		// The same call as NewGameThread, but keeping the levelIndex already set.
		screen.setupLevel(true, -1);
	}
}
