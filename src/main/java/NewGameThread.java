/**
 * Menu "new game": builds level 0 for the fresh player of the new World off the key thread,
 * while the map intro (13) shows; setupLevel ends on the map screen (15).
 */
final class NewGameThread extends Thread {
	private GameScreen screen;

	NewGameThread(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
		// A new game always begins at level 0, whatever the World held.
		GameScreen.world.levelIndex = 0;
		screen.setupLevel(true, -1);
	}
}
