import javax.microedition.lcdui.Image;

final class ImageEffectList {
	int[]     xs        = new int[100];
	int[]     ys        = new int[100];
	int[]     widths    = new int[100];
	int[]     heights   = new int[100];
	int[]     frameIds  = new int[100];
	byte[]    velX      = new byte[100];
	byte[]    velY      = new byte[100];
	byte[]    lifeTime  = new byte[100];
	byte[]    offsetsY  = new byte[100];
	char[]    kinds     = new char[100];
	Image[]   images    = new Image[100];
	boolean[] onScreen  = new boolean[100];

	void spawnEffect(int x, int y, int id) {
	}

	void initEffect(int index) {
	}

	void update() {
	}
}
