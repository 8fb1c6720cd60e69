/**
 * Builds a bonus level fresh when a door leads to one with no "l<n>" snapshot yet, off the key
 * thread, and starts play at the trigger the door names. player.lockedOut, set by the door,
 * keeps health, coins and switches through setupLevel.
 */
final class LevelLoader extends Thread {
	private Player player;
	private int    targetLevel;
	private int    trigger;

	LevelLoader(Player player, int targetLevel, int trigger) {
		this.player = player;
		this.targetLevel = targetLevel;
		this.trigger = trigger;
	}

	public void run() {
		// Set before setupLevel, which builds whichever level levelIndex names.
		GameScreen.world.levelIndex = targetLevel;
		M.gameScreen.setupLevel(false, trigger);
		// Set only once setupLevel has returned, so this state never sees a half-built level.
		GameScreen.screenState = 6;
	}
}
