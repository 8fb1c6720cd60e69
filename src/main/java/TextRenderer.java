import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts by key from the one strings resource "/strings.txt": one "key text" per line. The font is
 * the small system font; the stats screen sets a large one itself and returns to this one.
 */
final class TextRenderer {
	static Font              font       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int               fontHeight = font.getHeight();
	private static Hashtable strings;

	/**
	 * A missing key gives the key itself, so the screen shows which text is missing and nothing
	 * that measures or draws it fails on null.
	 */
	static String getString(String key) {
		// The table is filled once. If the file is missing, readText gives "", the table stays
		// empty and every key returns itself.
		if (strings == null) {
			strings = new Hashtable();
			String all = readText("/strings.txt");
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) end = all.length();
				// trim also drops a carriage return at the line end.
				String line = all.substring(start, end).trim();
				int space = line.indexOf(' ');
				// Lines with no space, or starting with one, are skipped. The text keeps any later
				// spaces, and a repeated key keeps its last line.
				if (space > 0) strings.put(line.substring(0, space), line.substring(space + 1));
				start = end + 1;
			}
		}
		String text = (String) strings.get(key);
		return text == null ? key : text;
	}

	static String getText(String key) {
		return getString(key);
	}

	/**
	 * The whole resource as UTF-8 text; "" when it cannot be read.
	 */
	static String readText(String path) {
		try {
			// getResourceAsStream gives null for a missing path. The read then throws, and the
			// catch turns that into "".
			InputStream in = TextRenderer.class.getResourceAsStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				bytes.write(b);
			}
			in.close();
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (Throwable err) {
			return "";
		}
	}

	static int textWidth(String text) {
		return font.stringWidth(text);
	}

	static void drawText(String text, int x, int y, Graphics g) {
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawTextX(String text, int y, Graphics g) {
		// 104 is the middle of the 208 px screen.
		g.drawString(text, 104, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Stats-screen label at the panel's text margin; GameScreen draws the value at 188.
	 */
	static void drawTextRow(String text, int y, Graphics g) {
		g.drawString(text, 20, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * HUD numbers are drawn over the HUD's own colours, so they set their colour here.
	 */
	static void drawHudText(String text, int x, int y, Graphics g) {
		g.setColor(0x562b01);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
