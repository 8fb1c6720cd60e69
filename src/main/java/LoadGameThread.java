import javax.microedition.lcdui.Display;

/**
 * Menu "continue": restores save "B" off the key thread, keeping the saved place; loadGame
 * ends on the map screen (15), which then shows the saved level's map text.
 */
final class LoadGameThread extends Thread {
	private GameScreen screen;

	LoadGameThread(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
		screen.loadGame("B", -1, true);
		// The map text was opened for the new World's level 0 before the save was read. It is
		// replaced on the event thread, in turn with paints and with the fire key that closes it.
		Display.getDisplay(M.midlet).callSerially(new Runnable() {
			public void run() {
				// The box may be gone by now. Level 3 reads "/103.d"; the width is the 208 px
				// screen less two borders.
				if (GameScreen.messageBox != null) GameScreen.messageBox.open("/" + (100 + GameScreen.world.levelIndex) + ".d", 208 - 2 * Resources.borderSize, false);
			}
		});
	}
}
