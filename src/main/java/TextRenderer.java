import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRenderer {
	static Font font;
	static int  fontHeight;

	static String getString(String key) {
		return null;
	}

	static String getText(String key) {
		return null;
	}

	static int textWidth(String text) {
		return 0;
	}

	static void drawText(String text, int x, int y, Graphics g) {
	}

	static void drawTextX(String text, int y, Graphics g) {
	}

	static void drawTextRow(String text, int y, Graphics g) {
	}

	static void drawHudText(String text, int x, int y, Graphics g) {
	}
}
