import javax.microedition.lcdui.game.Sprite;

final class ObjectList {
	int[]     xs        = new int[200];
	int[]     ys        = new int[200];
	int[]     fixedX    = new int[200];
	int[]     fixedY    = new int[200];
	int[]     widths    = new int[200];
	int[]     heights   = new int[200];
	char[]    types     = new char[200];
	Sprite[]  sprites   = new Sprite[200];
	byte[]    counters  = new byte[200];
	byte[]    offsets   = new byte[200];
	byte[]    flags     = new byte[200];
	byte[]    extras    = new byte[200];
	byte[]    variants  = new byte[200];
	byte[]    states    = new byte[200];
	byte[]    phases    = new byte[200];
	int[]     pathMinX  = new int[200];
	int[]     pathMinY  = new int[200];
	int[]     pathMaxX  = new int[200];
	int[]     pathMaxY  = new int[200];
	boolean[] onScreen  = new boolean[200];
	Sprite    attachedSprite;
	int       nearbySign = -1979;
	int       cutsceneObject;

	static boolean isWide(char type) {
		return false;
	}

	static boolean isBlinking(char type) {
		return false;
	}

	static boolean isRotating(char type) {
		return false;
	}

	static boolean isPhased(char type) {
		return false;
	}

	static boolean isTrigger(char type) {
		return false;
	}

	static boolean isExtended(char type) {
		return false;
	}

	static boolean isMoving(char type) {
		return false;
	}

	static boolean isLift(char type) {
		return false;
	}

	static boolean isDoor(char type) {
		return false;
	}

	static int getFrameCount(char type) {
		return 1;
	}

	int add(int x, int y, char type, int value) {
		return -1;
	}

	int findAt(int x, int y) {
		return -1;
	}

	int findMatch(int index) {
		return -1;
	}

	void initObject(int index) {
	}

	void update() {
	}
}
