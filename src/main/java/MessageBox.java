import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text panel: a .d resource (or text filled in by hand) wrapped into lines, drawn in the scroll
 * panel from line selected on. While open it owns GameScreen.messageShowing and transitionTime.
 */
final class MessageBox {
	StringBuffer   text        = new StringBuffer();
	String         source;
	boolean        dismissable = true;
	int            selected;
	int            itemCount;
	private Vector lines       = new Vector();

	void open(String path, int width, boolean animate) {
		source = path;
		text.setLength(0);
		text.append(TextRenderer.readText(path));
		layout(width, animate);
	}

	/**
	 * Wraps text at spaces to width with the font; a newline in the text always starts a line.
	 * animate makes the panel unfold: transitionTime runs from 1000 (closed) down to 500 (open),
	 * the close animation of setViewport played backwards.
	 */
	void layout(int width, boolean animate) {
		lines.removeAllElements();
		String all = text.toString();
		int start = 0;
		// The test uses <=, so empty text still yields one line, and a trailing newline yields an
		// empty line that is removed below.
		while (start <= all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) end = all.length();
			String line = "";
			int wordStart = start;
			while (wordStart < end) {
				int wordEnd = all.indexOf(' ', wordStart);
				// A space after the newline belongs to the next line.
				if (wordEnd < 0 || wordEnd > end) wordEnd = end;
				// Repeated spaces give empty words, which join no line.
				String word = all.substring(wordStart, wordEnd).trim();
				// A single word wider than width is never split; it gets a line of its own.
				if (line.length() > 0 && TextRenderer.textWidth(line + " " + word) > width) {
					lines.addElement(line);
					line = word;
				} else if (word.length() > 0) {
					line = line.length() > 0 ? line + " " + word : word;
				}
				wordStart = wordEnd + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		// A trailing newline or space adds no visible line.
		while (lines.size() > 1 && ((String) lines.lastElement()).length() == 0) {
			lines.removeElementAt(lines.size() - 1);
		}
		itemCount = lines.size();
		selected = 0;
		GameScreen.transitionTime = animate ? 1000 : 500;
		GameScreen.messageShowing = true;
	}

	/**
	 * The panel is as tall as all lines, up to the screen less two borders, and centred; it keeps
	 * its size while the lines scroll.
	 */
	void draw(Graphics g) {
		if (GameScreen.transitionTime > 500) {
			// At 35 per frame, opening from 1000 to 500 takes 15 frames.
			GameScreen.transitionTime = Math.max(500, GameScreen.transitionTime - 35);
		}
		int border = Resources.borderSize;
		// The panel's height is capped so that, with its two borders, it fits within the 208 px
		// screen.
		int textHeight = Math.min(itemCount * TextRenderer.fontHeight, 208 - 4 * border);
		M.gameScreen.setViewport(g, textHeight + 2 * border);
		// The text shows once the panel is fully open.
		if (GameScreen.transitionTime > 500) return;
		g.setColor(0x504a46);
		int y = GameScreen.viewY + border;
		// Only lines that fit whole are drawn; the rest wait for selected to scroll.
		for (int i = selected; i < itemCount && y + TextRenderer.fontHeight <= GameScreen.viewY + border + textHeight; i++) {
			TextRenderer.drawText((String) lines.elementAt(i), GameScreen.viewX + border, y, g);
			y += TextRenderer.fontHeight;
		}
	}

	void close() {
		GameScreen.messageShowing = false;
		// text and source are kept, so layout can run again after close.
		lines.removeAllElements();
	}
}
