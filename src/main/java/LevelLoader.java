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
	}
}
