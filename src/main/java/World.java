import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

final class World {
	static LayerManager levelMap;
	Player              player         = new Player();
	ObjectList          objects        = new ObjectList();
	EnemyManager        enemies        = new EnemyManager();
	PickupList          pickups        = new PickupList();
	ImageEffectList     effects        = new ImageEffectList();
	int                 levelIndex;
	int                 cameraX;
	int                 cameraY;
	int                 cameraShift;
	int                 topOffset;
	int                 deathY;
	int                 clearColor;
	int                 finalCameraX;
	int                 focusIndex;
	int                 levelIntroTime;
	int                 cutsceneTime;
	boolean             cutscene;
	boolean             hudDirty;
	int[]               pointX         = new int[64];
	int[]               pointY         = new int[64];
	int[]               itemCounts     = new int[64];
	int[]               itemAnim       = new int[64];
	int[]               particleLife   = new int[64];
	int[]               particleFrames = new int[64];
	Sprite[]            particleSprites = new Sprite[64];
	int[]               labelIds       = new int[4];
	int[]               labelIndex     = new int[4];
	int[]               labelPercents  = new int[4];
	int[]               labelWidths    = new int[4];
	int[]               labelY         = new int[4];
	String[]            labelTexts     = new String[4];
	int[]               markerIds      = new int[8];
	int[]               slotState      = new int[8];
	int[]               slotInitial    = new int[8];
	int[]               rowIds         = new int[8];
	int[][]             brickX         = new int[8][16];
	int[][]             brickY         = new int[8][16];
	int[][]             brickFrames    = new int[8][16];

	void initLevel(int level) {
	}

	byte tileAt(int x, int y) {
		return 0;
	}

	int findSpawn(int x, int y) {
		return 0;
	}

	int addParticle(int x, int y, int vx, int vy, int sx, int sy, int life, int color, boolean flag) {
		return -1;
	}

	void spawnParticle(int x, int y, int count, boolean flag) {
	}

	void drawTag(int x, int y, int color, int size, Sprite sprite, boolean flag) {
	}

	void showBanner(String text, int id) {
	}

	void drawOverlay(Graphics g, boolean stats) {
	}

	void drawSprites(Graphics g) {
	}

	void resetSlot(int slot) {
	}

	void playCue(int cue) {
	}

	void updateWorld() {
	}

	void dispose() {
	}
}
