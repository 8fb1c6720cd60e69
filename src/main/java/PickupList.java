import javax.microedition.lcdui.game.Sprite;

final class PickupList {
	int[]     ids       = new int[30];
	int[]     xs        = new int[30];
	int[]     ys        = new int[30];
	int[]     widths    = new int[30];
	int[]     heights   = new int[30];
	int[]     frames    = new int[30];
	byte[]    facings   = new byte[30];
	byte[]    lifeTimes = new byte[30];
	byte[]    behavior  = new byte[30];
	byte[]    velocityX = new byte[30];
	byte[]    velocityY = new byte[30];
	byte[]    delay     = new byte[30];
	Sprite[]  sprites   = new Sprite[30];
	boolean[] onScreen  = new boolean[30];

	int spawn(int x, int y, int dir, int owner) {
		return -1;
	}

	void setSprite(int index, Sprite sprite) {
	}

	void update() {
	}
}
