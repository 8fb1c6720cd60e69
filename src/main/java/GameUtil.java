import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GameUtil {
	static Class mainClass;

	static void clearTemp() {
	}

	static int sinFixed(int degrees) {
		return 0;
	}

	static int cosFixed(int degrees) {
		return 0;
	}

	static int random(int n) {
		return 0;
	}

	static int randomBelow(int n) {
		return 0;
	}

	static Image loadImage(String path) {
		return null;
	}

	static Sprite loadSprite(String path, int frames, int rows) {
		return null;
	}
}
