import javax.microedition.lcdui.game.Sprite;

/**
 * Level objects. Types (the char, its code in the level data):
 *   'D' 68  door: counter 0 teleports to the other door of counter 0 with the same extra; counter
 *           n leads to level n-1; variant v>0 needs switch v-1; flags = trigger state to arrive at
 *   'S' 83  sign: extra = text number "/<extra>.d", read with down while near
 *   'I' 73  wide switch, pressed once; 'h' 104 wide switch, toggled on each step onto it;
 *           variant v = switch v-1 they set (labels 66+v-1, 89+v-1); phase 1 = on (frame 0),
 *           0 = off (frame 2), pressed frame 1 while counter > 0
 *   '8' 56, 'W' 87  trigger: arrival spot of a door (state = the door's flags); nothing to update
 *   'M' 77  moving platform: path pathMin..pathMax (top-left px), state 0 out / 1 back, phase =
 *           speed (16 = 1 px/tick, 0 = 16); variant v>0 stands until switch v-1 is on
 *   'L' 76  lift: rises to pathMinY while the player stands on it, sinks back to pathMaxY;
 *           variant as 'M'
 *   'B' 66  blinking platform: shown for counter ticks, then gone 26 ticks, and fades back in
 *   'P' 80  beacon (phased): the phase (frame) steps every 8 ticks, state counts them
 *   'E' 69  prop (extended): frame = extra
 *   '\u00b3' 179  fairy (rotating): counter 0..14 spins and bobs, faces the player, talks like
 *           a sign outside level 10; the ending adds one
 *   '\u00cc' 204, '\u00d5' 213  animated decor: frame = counter, steps every 4 ticks ('\u00d5' bobs)
 *   '\u00cb' 203  never drawn, does nothing
 * Fields the save leaves out of a type (extras of doors and signs, paths of lifts) come back
 * from the level data, since loadGame builds the level first and slots keep the data's order.
 */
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
	/**
	 * -1979 means no sign in reach; in xs it marks a free slot.
	 */
	int       nearbySign = -1979;
	int       cutsceneObject;

	// One loaded sheet per type char; each object gets its own copy.
	private static Sprite[] sheets = new Sprite[256];

	static boolean isWide(char type) {
		return type == 'I' || type == 'h';
	}

	static boolean isBlinking(char type) {
		return type == 'B';
	}

	static boolean isRotating(char type) {
		return type == '\u00b3';
	}

	static boolean isPhased(char type) {
		return type == 'P';
	}

	static boolean isTrigger(char type) {
		return type == '8' || type == 'W';
	}

	static boolean isExtended(char type) {
		return type == 'E';
	}

	static boolean isMoving(char type) {
		return type == 'M';
	}

	static boolean isLift(char type) {
		return type == 'L';
	}

	static boolean isDoor(char type) {
		return type == 'D';
	}

	static int getFrameCount(char type) {
		switch (type) {
			case 'I' :
			case 'h' :
				return 3;
			case '\u00b3' :
				return 5;
			case 'B' :
				// Frames 3..15 are blank: the platform stays gone while offsets runs to -31.
				return 16;
			case 'P' :
			case 'E' :
			case '\u00cc' :
			case '\u00d5' :
				return 4;
			default :
				return 1;
		}
	}

	/**
	 * Puts an object in the first free slot; value is its extra (text number of a talking type).
	 * Returns the slot, or -1 when all 200 are taken.
	 */
	int add(int x, int y, char type, int value) {
		for (int i = 0; i < 200; i++) {
			if (xs[i] == -1979) {
				xs[i] = x;
				ys[i] = y;
				// Positions in 1/16 px: x 10 becomes 160, and a speed of 16 is 1 px a tick.
				fixedX[i] = x << 4;
				fixedY[i] = y << 4;
				types[i] = type;
				extras[i] = (byte) value;
				counters[i] = offsets[i] = flags[i] = variants[i] = states[i] = phases[i] = 0;
				// A new object's path is its own spot, so an 'M' given no path stays put.
				pathMinX[i] = pathMaxX[i] = x;
				pathMinY[i] = pathMaxY[i] = y;
				initObject(i);
				return i;
			}
		}
		// Callers get -1, not an exception, when the list is full.
		return -1;
	}

	/**
	 * The door whose bottom edge is at the player's feet (x centre, y feet), or -1.
	 */
	int findAt(int x, int y) {
		for (int i = 0; i < 200; i++) {
			// Accepts feet up to 4 px below the door's bottom edge.
			if (xs[i] != -1979 && isDoor(types[i]) && x >= xs[i] && x < xs[i] + widths[i] && y >= ys[i] && y <= ys[i] + heights[i] + 4) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The other teleport door (counter 0) with the same extra, or -1.
	 */
	int findMatch(int index) {
		for (int i = 0; i < 200; i++) {
			if (i != index && xs[i] != -1979 && isDoor(types[i]) && counters[i] == 0 && extras[i] == extras[index]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sprite and size from the type, after the level data or a load filled the slot. The art is
	 * "/o<code>.png", getFrameCount frames in a row.
	 */
	void initObject(int index) {
		char type = types[index];
		// A type without art keeps a 16 by 16 box and no sprite.
		widths[index] = heights[index] = 16;
		sprites[index] = null;
		if (type == '\u00cb') return;
		int code = type & 255;
		// A failed load leaves null, so the next object of that type tries again.
		if (sheets[code] == null) sheets[code] = GameUtil.loadSprite("/o" + code + ".png", getFrameCount(type), 1);
		if (sheets[code] != null) {
			// Each object gets its own Sprite, so frames and positions are not shared.
			sprites[index] = new Sprite(sheets[code]);
			widths[index] = sprites[index].getWidth();
			heights[index] = sprites[index].getHeight();
		}
	}

	void update() {
		World world = GameScreen.world;
		Player player = world.player;
		nearbySign = -1979;
		for (int i = 0; i < 200; i++) {
			if (xs[i] == -1979) continue;
			char type = types[i];
			int w = widths[i];
			int h = heights[i];
			// The same 4 px tolerance below the bottom as findAt.
			boolean inside = player.posX >= xs[i] && player.posX <= xs[i] + w && player.posY >= ys[i] && player.posY <= ys[i] + h + 4;

			// && binds before ||: signs always talk; fairies talk everywhere but level 10. The
			// last match in slot order wins.
			if (type == 'S' || type == '\u00b3' && world.levelIndex != 10) {
				if (Math.abs(player.posX - xs[i] - w / 2) <= w / 2 + 8 && player.posY >= ys[i] && player.posY <= ys[i] + h + 8) nearbySign = i;
			}

			if (type == '\u00b3') {
				// Spins through 0..14 and wraps.
				counters[i] = (byte) ((counters[i] + 1) % 15);
				variants[i] = (byte) (player.posX > xs[i] + w / 2 ? 1 : 0);
			} else if (type == '\u00cc' || type == '\u00d5') {
				if (++offsets[i] >= 4) {
					offsets[i] = 0;
					counters[i] = (byte) ((counters[i] + 1) % 4);
				}
			} else if (isPhased(type)) {
				if (++states[i] >= 8) {
					states[i] = 0;
					phases[i] = (byte) ((phases[i] + 1) % 4);
				}
			} else if (isBlinking(type)) {
				// offsets runs up from -31: gone to -6, appearing to 0, shown up to counter.
				if (++offsets[i] > counters[i]) offsets[i] = -31;
				// Carries the player only while the platform shows, from -5 up.
				if (offsets[i] > -6) carry(i, 0, 0);
			} else if (isWide(type)) {
				// states remembers the player standing on it, so one step presses once.
				if (inside && states[i] == 0 && variants[i] > 0 && (type == 'h' || phases[i] == 0)) {
					counters[i] = 6;
					phases[i] = (byte) (1 - phases[i]);
					// Switch numbers are one below the variant: variant 1 sets switches[0].
					player.switches[variants[i] - 1] = phases[i];
				}
				states[i] = (byte) (inside ? 1 : 0);
			} else if (isMoving(type) || isLift(type)) {
				// A waiting platform still carries with 0, so a player can stand on it.
				if (variants[i] > 0 && player.switches[variants[i] - 1] != 1) {
					carry(i, 0, 0);
					continue;
				}
				// Lifts always move 1 px a tick; phase sets the speed of 'M' only.
				int speed = isLift(type) || phases[i] == 0 ? 16 : phases[i];
				int targetX;
				int targetY;
				if (isLift(type)) {
					// Recomputed every tick: stepping off sends the lift back down at once.
					states[i] = (byte) (onTop(i) ? 1 : 0);
					targetX = xs[i];
					targetY = states[i] == 1 ? pathMinY[i] : pathMaxY[i];
				} else {
					targetX = states[i] == 0 ? pathMaxX[i] : pathMinX[i];
					targetY = states[i] == 0 ? pathMaxY[i] : pathMinY[i];
				}
				int dx = step(fixedX[i], targetX << 4, speed);
				int dy = step(fixedY[i], targetY << 4, speed);
				// An 'M' turns back only once both axes reach the end.
				if (isMoving(type) && dx == 0 && dy == 0) states[i] = (byte) (1 - states[i]);
				carry(i, dx, dy);
			}
		}
	}

	private static int step(int from, int to, int speed) {
		// Never overshoots: the last step is the remaining distance.
		if (to > from) return Math.min(speed, to - from);
		return -Math.min(speed, from - to);
	}

	private boolean onTop(int i) {
		Player player = GameScreen.world.player;
		// vy >= 0 lets a rising player pass up through; the top counts from 2 px above.
		return player.vy >= 0 && player.posX >= xs[i] && player.posX <= xs[i] + widths[i] && player.posY >= ys[i] - 2 && player.posY <= ys[i] + heights[i];
	}

	/**
	 * Moves a platform by dx, dy (fixed) and keeps a player standing on its top on it, able to
	 * jump.
	 */
	private void carry(int i, int dx, int dy) {
		// Tested before moving, so a platform that drops away does not leave the player behind.
		boolean on = onTop(i);
		fixedX[i] += dx;
		fixedY[i] += dy;
		xs[i] = fixedX[i] >> 4;
		ys[i] = fixedY[i] >> 4;
		if (on) {
			Player player = GameScreen.world.player;
			player.moveTo(player.pixelX + dx, ys[i] << 4, false);
			player.vy = 0;
			// Standing on a platform counts as ground: the player may jump.
			player.canJump = true;
		}
	}
}
