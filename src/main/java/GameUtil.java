import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GameUtil {
	static Class          mainClass;
	private static Random rng = new Random();

	/**
	 * Called after art or record stores are dropped, so the phone can take the memory back before
	 * the next large allocation.
	 */
	static void clearTemp() {
		System.gc();
	}

	/**
	 * Sine of degrees, 8-bit fixed point: 256 is 1, so sinFixed(a) * r >> 8 is a pixel offset.
	 */
	static int sinFixed(int degrees) {
		// The cast truncates toward zero, so results stay within -256..256; sinFixed(90) is 256.
		return (int) (Math.sin(Math.toRadians(degrees)) * 256);
	}

	static int cosFixed(int degrees) {
		return (int) (Math.cos(Math.toRadians(degrees)) * 256);
	}

	/**
	 * Signed jitter about 0, -n..n.
	 */
	static int random(int n) {
		// random(3) takes randomBelow(7), 0..6, and shifts it to -3..3.
		return randomBelow(2 * n + 1) - n;
	}

	/**
	 * 0..|n|-1. A negative span gives the same range (EnemyManager puts the sign back), and an
	 * empty span gives 0.
	 */
	static int randomBelow(int n) {
		if (n == 0) return 0;
		// nextInt() % n keeps the sign of nextInt, hence abs; the result is always below |n|.
		return Math.abs(rng.nextInt() % n);
	}

	/**
	 * A missing or broken image gives null, as a failed load does on the phone.
	 */
	static Image loadImage(String path) {
		try {
			return Image.createImage(mainClass.getResourceAsStream(path));
		} catch (Throwable err) {
			return null;
		}
	}

	/**
	 * A sheet of frames x rows equal frames in one image.
	 */
	static Sprite loadSprite(String path, int frames, int rows) {
		Image sheet = loadImage(path);
		if (sheet == null) return null;
		// Sprite throws when the sheet's width or height is not a whole multiple of the frame
		// size.
		return new Sprite(sheet, sheet.getWidth() / frames, sheet.getHeight() / rows);
	}
}
