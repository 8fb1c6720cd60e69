import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * One level in play: the tile map, points, camera, particles, sliding labels and bricks, and the
 * pools of the other world classes. initLevel builds it from the level's data file "/<n>.lvl".
 */
final class World {
	static LayerManager levelMap;
	Player              player          = new Player();
	ObjectList          objects         = new ObjectList();
	EnemyManager        enemies         = new EnemyManager();
	ShotList            shots           = new ShotList();
	ImageEffectList     effects         = new ImageEffectList();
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
	int[]               pointX          = new int[64];
	int[]               pointY          = new int[64];
	int[]               itemCounts      = new int[64];
	int[]               itemAnim        = new int[64];
	int[]               particleLife    = new int[64];
	int[]               particleFrames  = new int[64];
	Sprite[]            particleSprites = new Sprite[64];
	int[]               labelIds        = new int[4];
	int[]               labelIndex      = new int[4];
	int[]               labelPercents   = new int[50];
	int[]               labelWidths     = new int[4];
	int[]               labelY          = new int[4];
	String[]            labelTexts      = new String[4];
	int[]               markerIds       = new int[8];
	int[]               slotState       = new int[8];
	int[]               slotInitial     = new int[8];
	int[]               rowIds          = new int[8];
	int[][]             brickX          = new int[8][16];
	int[][]             brickY          = new int[8][16];
	int[][]             brickFrames     = new int[8][16];
	private TiledLayer  tiles;
	private int         mapWidth;
	private int         tick;
	private int         hudSum;
	private int[]       particleX       = new int[64];
	private int[]       particleY       = new int[64];
	private int[]       particleVX      = new int[64];
	private int[]       particleVY      = new int[64];
	private int[]       particleSX      = new int[64];
	private int[]       particleSY      = new int[64];
	private int[]       particleColor   = new int[64];
	private boolean[]   particleOnView  = new boolean[64];
	private int[]       args            = new int[14];

	World() {
		// A label slides in over 5 ticks, stays, and slides out over the last 5.
		for (int i = 0; i < labelPercents.length; i++) {
			// Entries 0..4 are 0, 25, 50, 75, 100; entries 5..44 are 100; entries 45..49 run 100
			// down to 0 (i = 47 gives 50). One entry is used per tick, 50 ticks in all.
			labelPercents[i] = i < 5 ? i * 25 : i >= 45 ? (49 - i) * 25 : 100;
		}
		GameScreen.clearArray(labelIds);
		GameScreen.clearArray(pointX);
		GameScreen.clearArray(itemAnim);
		GameScreen.clearArray(rowIds);
	}

	/**
	 * Reads "/<level>.lvl" (format in the level files' header: map rows, start, points, enemies,
	 * objects, bricks, final camera x) into this world. setupLevel has cleared the pools.
	 */
	void initLevel(int level) {
		GameScreen.clearArray(pointX);
		GameScreen.clearArray(itemAnim);
		for (int i = itemCounts.length - 1; i >= 0; i--) {
			itemCounts[i] = 0;
		}
		// Stats B, C and the time are per level; A and D are reset by setupLevel.
		player.statB = player.statBMax = player.statC = player.statCMax = player.statTime = 0;
		int enemy = 0;
		int object = 0;
		int row = 0;
		int rowsLeft = 0;
		try {
			// Each byte becomes one char, so level files are read as single-byte text.
			InputStream in = GameUtil.mainClass.getResourceAsStream("/" + level + ".lvl");
			StringBuffer text = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				text.append((char) c);
			}
			in.close();
			String data = text.toString();
			int start = 0;
			while (start < data.length()) {
				int end = data.indexOf('\n', start);
				if (end == -1) end = data.length();
				String line = data.substring(start, end).trim();
				start = end + 1;
				// Map rows must follow their map record directly. They are read before '#' is
				// stripped, so a '#' in a row counts as a solid cell.
				if (rowsLeft > 0) {
					// Map row: '.' is empty (tile 0), any other char the solid tile 1. A cell shows
					// image tile cell-1 (TiledLayer counts from 1), so tile id n is cell n+1.
					for (int col = Math.min(line.length(), tiles.getColumns()) - 1; col >= 0; col--) {
						if (line.charAt(col) != '.') tiles.setCell(col, row, 2);
					}
					row++;
					rowsLeft--;
					continue;
				}
				int hash = line.indexOf('#');
				if (hash != -1) line = line.substring(0, hash).trim();
				int space = line.indexOf(' ');
				if (space == -1) continue;
				String kind = line.substring(0, space);
				parseArgs(line, space + 1);
				int[] a = args;
				if (kind.equals("map")) {
					// a[0] is columns and a[1] is rows; deathY is the map height in px.
					tiles = new TiledLayer(a[0], a[1], Resources.tileImage, 16, 16);
					mapWidth = a[0] * 16;
					deathY = a[1] * 16;
					levelMap = new LayerManager();
					levelMap.append(tiles);
					// The whole map is the view; GameScreen paints it shifted by the camera.
					levelMap.setViewWindow(0, 0, mapWidth, deathY);
					rowsLeft = a[1];
				} else if (kind.equals("start")) {
					// start is given in pixels and converted to fixed point here.
					player.moveTo(a[0] << 4, a[1] << 4, false);
					player.checkpointX = a[0];
					player.checkpointY = a[1];
				} else if (kind.equals("point")) {
					// a[0] is the point's slot and must be below 64.
					pointX[a[0]] = a[1];
					pointY[a[0]] = a[2];
					itemCounts[a[0]] = a[3];
					// Item spots count toward stat C; 666 marks a hidden spawn point.
					if (a[3] > 0 && a[3] != 666) player.statCMax++;
				} else if (kind.equals("enemy")) {
					EnemyManager e = enemies;
					e.kind[enemy] = (char) a[0];
					e.screenX[enemy] = a[1];
					e.fixedX[enemy] = a[1] << 4;
					e.posY[enemy] = a[2];
					e.minBound[enemy] = a[3];
					e.maxBound[enemy] = a[4];
					e.baseY[enemy] = a[5];
					e.velocityX[enemy] = (byte) a[6];
					e.drops[enemy] = (byte) a[7];
					e.stunTimer[enemy] = a[8];
					e.direction[enemy] = (byte) a[9];
					e.health[enemy] = EnemyManager.getMaxHealth(e.kind[enemy]);
					e.state[enemy] = 2;
					e.timer[enemy] = 0;
					e.initEnemy(enemy);
					enemy++;
				} else if (kind.equals("object")) {
					ObjectList o = objects;
					o.xs[object] = a[1];
					o.ys[object] = a[2];
					o.fixedX[object] = a[1] << 4;
					o.fixedY[object] = a[2] << 4;
					o.types[object] = (char) a[0];
					o.counters[object] = (byte) a[3];
					o.variants[object] = (byte) a[4];
					o.flags[object] = (byte) a[5];
					o.extras[object] = (byte) a[6];
					o.states[object] = (byte) a[7];
					o.phases[object] = (byte) a[8];
					o.pathMinX[object] = a[9];
					o.pathMinY[object] = a[10];
					o.pathMaxX[object] = a[11];
					o.pathMaxY[object] = a[12];
					o.offsets[object] = 0;
					o.initObject(object);
					object++;
				} else if (kind.equals("brick")) {
					rowIds[a[0]] = a[0];
					brickX[a[0]][a[1]] = a[2];
					brickY[a[0]][a[1]] = a[3];
					brickFrames[a[0]][a[1]] = 15;
				} else if (kind.equals("final")) {
					finalCameraX = a[0];
				}
			}
		} catch (Throwable err) {}
		enemies.scatterEnemies();
	}

	/**
	 * Reads the space-separated ints of a record into args; missing trailing ones are 0.
	 */
	private void parseArgs(String line, int from) {
		for (int n = 0; n < args.length; n++) {
			args[n] = 0;
			// Fields must be separated by single spaces, since an empty field fails
			// Integer.parseInt.
			if (from >= line.length()) continue;
			int end = line.indexOf(' ', from);
			if (end == -1) end = line.length();
			args[n] = Integer.parseInt(line.substring(from, end));
			from = end + 1;
		}
	}

	/**
	 * Tile id at a world pixel. The map's sides are walls; above and below it is open, so the
	 * player can fall out of the level.
	 */
	byte tileAt(int x, int y) {
		if (tiles == null || y < 0 || y >= deathY) return 0;
		if (x < 0 || x >= mapWidth) return 1;
		int cell = tiles.getCell(x >> 4, y >> 4);
		// Cell n holds tile id n-1, and an empty cell is tile 0.
		return (byte) (cell == 0 ? 0 : cell - 1);
	}

	/**
	 * Solid for the player: a tile or a brick still standing.
	 */
	boolean solidAt(int x, int y) {
		if (tileAt(x, y) != 0) return true;
		for (int r = rowIds.length - 1; r >= 0; r--) {
			if (rowIds[r] == -1979) continue;
			for (int c = brickX[r].length - 1; c >= 0; c--) {
				// Each brick is a 16×16 box with its top-left at brickX, brickY; -1979 marks a
				// brick that is gone.
				if (brickX[r][c] != -1979 && x >= brickX[r][c] && x < brickX[r][c] + 16 && y >= brickY[r][c] && y < brickY[r][c] + 16) return true;
			}
		}
		return false;
	}

	/**
	 * The spawn point (666) nearest to x, y.
	 */
	int findSpawn(int x, int y) {
		// With no spawn point, slot 0 is returned.
		int best = 0;
		int bestDist = Integer.MAX_VALUE;
		for (int i = pointX.length - 1; i >= 0; i--) {
			if (pointX[i] == -1979 || itemCounts[i] != 666) continue;
			// This is Manhattan distance. On a tie the strict < keeps the first slot found, which
			// is the highest index.
			int dist = Math.abs(pointX[i] - x) + Math.abs(pointY[i] - y);
			if (dist < bestDist) {
				bestDist = dist;
				best = i;
			}
		}
		return best;
	}

	/**
	 * A particle that moves by vx, vy px a tick and slows by sx, sy until it stops; life in
	 * ticks. onView particles are placed in screen pixels, others in world pixels. -1 when full.
	 */
	int addParticle(int x, int y, int vx, int vy, int sx, int sy, int life, int color, boolean onView) {
		for (int i = particleLife.length - 1; i >= 0; i--) {
			if (particleLife[i] > 0) continue;
			particleX[i] = x;
			particleY[i] = y;
			particleVX[i] = vx;
			particleVY[i] = vy;
			particleSX[i] = sx;
			particleSY[i] = sy;
			particleLife[i] = life;
			particleColor[i] = color;
			particleOnView[i] = onView;
			particleSprites[i] = null;
			particleFrames[i] = 0;
			return i;
		}
		return -1;
	}

	/**
	 * Charge glow: count dots rising around x, y.
	 */
	void spawnParticle(int x, int y, int count, boolean onView) {
		for (int n = count; n > 0; n--) {
			addParticle(x + GameUtil.random(8), y - 8 - GameUtil.randomBelow(24), 0, -1 - GameUtil.randomBelow(2), 0, 0, 2 + GameUtil.randomBelow(3), 0xffffff, onView);
		}
	}

	/**
	 * A flash burst: sprite frames and colour dots scattered within size px of x, y.
	 */
	void drawTag(int x, int y, int color, int size, Sprite sprite, boolean onView) {
		for (int n = 3; n > 0; n--) {
			int i = addParticle(x + GameUtil.random(size / 2), y + GameUtil.random(size / 2), 0, -1, 0, 0, 2 + GameUtil.randomBelow(3), color, onView);
			if (i != -1 && sprite != null) {
				particleSprites[i] = sprite;
				particleFrames[i] = GameUtil.randomBelow(sprite.getRawFrameCount());
			}
		}
	}

	/**
	 * Draws the live particles and ages them. They age here, as the stats screen draws them
	 * with no world update running.
	 */
	void drawSprites(Graphics g) {
		for (int i = particleLife.length - 1; i >= 0; i--) {
			if (particleLife[i] <= 0) continue;
			int x = particleX[i];
			int y = particleY[i];
			if (!particleOnView[i]) {
				x -= cameraX;
				y += topOffset - cameraY;
			}
			Sprite s = particleSprites[i];
			if (s != null) {
				s.setFrame(particleFrames[i]);
				s.setTransform(0);
				s.setPosition(x - s.getWidth() / 2, y - s.getHeight() / 2);
				s.paint(g);
			} else {
				g.setColor(particleColor[i]);
				g.fillRect(x - 1, y - 1, 2, 2);
			}
			particleX[i] += particleVX[i];
			particleY[i] += particleVY[i];
			// The speed is slowed only while it has the same sign as the step. 5 with step 2 runs
			// 5, 3, 1, -1 and then stays at -1.
			if (particleVX[i] * particleSX[i] > 0) particleVX[i] -= particleSX[i];
			if (particleVY[i] * particleSY[i] > 0) particleVY[i] -= particleSY[i];
			particleLife[i]--;
		}
	}

	/**
	 * A sliding label with text at screen y.
	 */
	void showBanner(String text, int y) {
		// When all four labels are busy, the new one is dropped.
		for (int i = labelIds.length - 1; i >= 0; i--) {
			if (labelIds[i] != -1979) continue;
			labelIds[i] = i;
			labelTexts[i] = text;
			labelWidths[i] = -1;
			labelIndex[i] = 0;
			labelY[i] = y;
			return;
		}
	}

	/**
	 * Letterbox bars while the ending plays; the stats screen has none.
	 */
	void drawOverlay(Graphics g, boolean stats) {
		if (stats || !cutscene) return;
		g.setColor(0);
		// These are 12 px bars at the top of the view and at the bottom of the screen.
		g.fillRect(0, topOffset, 208, 12);
		g.fillRect(0, 196, 208, 12);
	}

	/**
	 * Saved slot state for the save: the slot's start value goes back into the player's block.
	 */
	void resetSlot(int slot) {
		player.slotStates[slot] = (byte) slotState[slot];
	}

	/**
	 * Ending cue: its sound and a flash over the player.
	 */
	void playCue(int cue) {
		GameScreen.audio.playSound(0, cue, 2);
		drawTag(player.posX, player.posY - player.height / 2, 0xf3e35d, 20, Resources.sprites[205], false);
	}

	/**
	 * Camera on the player, a little below the middle of the view under the HUD, inside the map.
	 * cameraX -1 places it at once; otherwise it eases a quarter of the way each tick. After a
	 * teleport cameraShift (the jump) is eased out so the view slides to the new place.
	 */
	void updateCamera() {
		int viewHeight = 208 - topOffset;
		// The player is centred, then the view is clamped to the map. With mapWidth 320 and posX
		// 300, x is min(196, 112) = 112.
		int x = Math.max(0, Math.min(player.posX - 104, mapWidth - 208));
		int y = Math.max(0, Math.min(player.posY - 20 - viewHeight / 2, deathY - viewHeight));
		if (cameraX == -1) {
			cameraX = x;
			cameraY = y;
			return;
		}
		// Integer division stops the easing within 3 px of the target (a difference of 3 gives 0).
		cameraX += (x - cameraX) / 4;
		cameraY += (y - cameraY) / 4;
		if (cameraShift != 0) {
			// 64 eases to 48, 36, 27 … and reaches 0 once 1*3/4 truncates.
			cameraShift = cameraShift * 3 / 4;
			cameraY = y - cameraShift;
		}
	}

	/**
	 * Per-tick world work after the player and the pools: bricks, labels, camera and the HUD.
	 */
	void updateWorld() {
		tick++;
		// A brick stood on counts down every second tick and goes after its 16 steps.
		for (int r = rowIds.length - 1; r >= 0; r--) {
			if (rowIds[r] == -1979) continue;
			for (int c = brickX[r].length - 1; c >= 0; c--) {
				if (brickX[r][c] == -1979 || !player.canJump || player.posY != brickY[r][c]) continue;
				// Bricks count only while the body overlaps the brick's 16 px width. Starting at
				// 15 and going at -1 takes 16 steps, which is 32 ticks of standing.
				if (Math.abs(player.posX - brickX[r][c] - 8) >= 8 + player.hitRange || (tick & 1) != 0) continue;
				if (--brickFrames[r][c] < 0) {
					drawTag(brickX[r][c] + 8, brickY[r][c] + 8, 0xffffff, 16, Resources.sprites[177], false);
					brickX[r][c] = -1979;
				}
			}
		}
		for (int i = labelIds.length - 1; i >= 0; i--) {
			if (labelIds[i] != -1979 && ++labelIndex[i] >= labelPercents.length) labelIds[i] = -1979;
		}
		// The ending holds the camera where it was put.
		if (!cutscene) updateCamera();
		// The HUD is only redrawn when a value it shows has changed.
		int sum = ((player.lives * 31 + player.health) * 31 + player.energy) * 31 + player.coins;
		for (int i = 0; i < 4; i++) {
			sum = sum * 3 + player.switches[i];
		}
		if (sum != hudSum) {
			hudSum = sum;
			hudDirty = true;
		}
	}

	/**
	 * Frees the level's map and art.
	 */
	void dispose() {
		levelMap = null;
		tiles = null;
		Resources.skyImage = null;
		Resources.tileImage = null;
		GameUtil.clearTemp();
	}
}
