import javax.microedition.lcdui.game.Sprite;

// Shots in flight: the player's charged shots (owner 0) and the shots of enemies and the boss
// (owner 1). xs/ys are the sprite's top-left corner in world px.
final class ShotList {
	int[]     owners    = new int[30];
	int[]     xs        = new int[30];
	int[]     ys        = new int[30];
	int[]     widths    = new int[30];
	int[]     heights   = new int[30];
	int[]     frames    = new int[30];
	byte[]    facings   = new byte[30];
	byte[]    powers    = new byte[30];
	byte[]    behavior  = new byte[30];
	byte[]    velocityX = new byte[30];
	byte[]    velocityY = new byte[30];
	byte[]    delay     = new byte[30];
	Sprite[]  sprites   = new Sprite[30];
	boolean[] onScreen  = new boolean[30];

	// owners holds the owner (0 player, 1 enemy) of a live shot; -1979 marks a free slot.
	int spawn(int x, int y, int dir, int owner) {
		// Slots are scanned from the top down. -1 means all 30 are in use, and the caller must
		// check for it.
		for (int i = owners.length - 1; i >= 0; i--) {
			if (owners[i] == -1979) {
				owners[i] = owner;
				xs[i] = x;
				ys[i] = y;
				facings[i] = (byte) dir;
				// Speeds are px per tick along the facing; EnemyManager sets its own fields after.
				velocityX[i] = (byte) (owner == 0 ? 6 : 4);
				velocityY[i] = 0;
				delay[i] = 0;
				behavior[i] = 0;
				// A player shot's power is the damage of its one hit; GameScreen raises it to 2
				// or 5 for charged shots.
				powers[i] = 1;
				sprites[i] = null;
				widths[i] = 0;
				heights[i] = 0;
				frames[i] = 0;
				return i;
			}
		}
		return -1;
	}

	void setSprite(int index, Sprite sprite) {
		sprites[index] = sprite;
		widths[index] = sprite.getWidth();
		heights[index] = sprite.getHeight();
		frames[index] = 0;
	}

	void update() {
		World world = GameScreen.world;
		Player player = world.player;
		EnemyManager enemies = world.enemies;
		for (int i = owners.length - 1; i >= 0; i--) {
			if (owners[i] == -1979) continue;
			// A delayed shot waits at its launch point.
			if (delay[i] > 0) {
				delay[i]--;
				continue;
			}
			// Ring shots carry their own mirrored velocityX, so the facing sign restores it.
			xs[i] += velocityX[i] * (facings[i] == 1 ? 1 : -1);
			// Lobbed (2 with a velocityY) and rising (3) shots fall back under gravity; they skip
			// 0 so they never turn into straight shots. Behavior 4 flies straight on.
			if (behavior[i] != 4 && velocityY[i] != 0 && velocityY[i] < 8 && ++velocityY[i] == 0) {
				velocityY[i] = 1;
			}
			ys[i] += velocityY[i];
			int centerX = xs[i] + widths[i] / 2;
			int centerY = ys[i] + heights[i] / 2;
			if (owners[i] == 0) {
				for (int e = enemies.fixedX.length - 1; e >= 0; e--) {
					int state = enemies.state[e];
					// Dying enemies (falling 0, bursting 1, flying off 24) are not hit again.
					if (enemies.fixedX[e] == -1979 || state == 0 || state == 1 || state == 24) continue;
					// A player shot hits when its centre lies inside the enemy box. The points are
					// scored before the damage is applied.
					if (centerX >= enemies.screenX[e] && centerX < enemies.screenX[e] + enemies.width[e]
							&& centerY >= enemies.posY[e] && centerY < enemies.posY[e] + enemies.height[e]) {
						player.addScore(enemies.getPoints(e));
						enemies.damage(e, powers[i], facings[i]);
						owners[i] = -1979;
						break;
					}
				}
				// A shot that hit has been freed, so the wall and view test is skipped for it.
				if (owners[i] == -1979) continue;
			} else if (xs[i] < player.posX + player.hitRange && xs[i] + widths[i] > player.posX - player.hitRange
					&& ys[i] < player.posY && ys[i] + heights[i] > player.posY - player.hitHeight) {
				// Boss shots hurt twice as much as the shots of kinds 27 and 29.
				player.takeDamage(behavior[i] == 2 ? 2 : 4);
				owners[i] = -1979;
				continue;
			}
			// Walls stop every shot; so does leaving the view, except upwards, where rising
			// shots come back down.
			if (world.tileAt(centerX, centerY) != 0 || centerX < world.cameraX - 16 || centerX > world.cameraX + 224
					|| centerY > world.cameraY + 224 || centerY < world.cameraY - 208) {
				owners[i] = -1979;
			}
		}
	}
}
