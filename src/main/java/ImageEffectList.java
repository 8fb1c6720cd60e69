import javax.microedition.lcdui.Image;

/**
 * Short-lived images in the world: kind 0, the sparkle over a struck item point; kinds 134 and
 * 135, items an enemy drops, that hop out, lie bobbing, blink near the end of their life and
 * are picked up on touch (134 health +5, 135 energy +3).
 */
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
		// When all 100 slots are taken, the effect is dropped.
		for (int i = xs.length - 1; i >= 0; i--) {
			if (xs[i] != -1979) continue;
			xs[i] = x;
			ys[i] = y;
			kinds[i] = (char) id;
			velX[i] = 0;
			// A sparkle rises 2 px a tick; an item hops up 6 px and then falls.
			velY[i] = (byte) (id == 0 ? -2 : -6);
			lifeTime[i] = (byte) (id == 0 ? 9 : 120);
			offsetsY[i] = 0;
			frameIds[i] = -1979;
			initEffect(i);
			return;
		}
	}

	/**
	 * The image is icons[kind].
	 */
	void initEffect(int index) {
		images[index] = Resources.icons[kinds[index]];
		widths[index] = images[index].getWidth();
		heights[index] = images[index].getHeight();
	}

	void update() {
		World w = GameScreen.world;
		Player p = w.player;
		for (int i = xs.length - 1; i >= 0; i--) {
			if (xs[i] == -1979) continue;
			// Decremented before the test, so a sparkle given 9 is shown for 8 ticks.
			if (--lifeTime[i] <= 0) {
				xs[i] = -1979;
				continue;
			}
			xs[i] += velX[i];
			if (kinds[i] == 0) {
				ys[i] += velY[i];
				continue;
			}
			// Items fall to the floor under them, then bob 0..4 px.
			if (w.tileAt(xs[i], ys[i] + heights[i] / 2 + velY[i]) == 0) {
				ys[i] += velY[i];
				// Falling speed grows by 1 a tick up to 6 px.
				if (velY[i] < 6) velY[i]++;
			} else {
				velY[i] = 0;
				// offsetsY counts 0 up to 4, then jumps to -4 and climbs again: a 9-tick cycle.
				offsetsY[i] = (byte) (offsetsY[i] < 4 ? offsetsY[i] + 1 : -4);
			}
			// The last 20 ticks blink (odd frame ids are not drawn).
			frameIds[i] = lifeTime[i] < 20 ? lifeTime[i] : -1979;
			// Pickup: within half the item's width plus hitRange across, and the item between the
			// player's top and feet.
			if (Math.abs(xs[i] - p.posX) <= widths[i] / 2 + p.hitRange && ys[i] <= p.posY && ys[i] >= p.posY - p.height) {
				if (kinds[i] == 134) {
					// Health is capped at 20 and energy at 10.
					p.health = (byte) Math.min(20, p.health + 5);
				} else {
					p.energy = (byte) Math.min(10, p.energy + 3);
				}
				xs[i] = -1979;
			}
		}
	}
}
