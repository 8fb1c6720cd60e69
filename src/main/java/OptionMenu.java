import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Option menu (main menu item 2): a list of the high-score table, help and about, and the name
 * entry for a new high score at the end of a run. It draws through its owner's callbacks and
 * leaves through owner.returnToMenu. Mode 0 is the list, 1 an opened page (list item = page:
 * 0 table, 1 help, 2 about), 2 name entry in the table. Menu texts (owner.getMenuText): 0 list
 * title, 1 table, 2 help, 3 about, 4 help text, 5 about text, 6 select, 7 back, 8 ok, 9 delete,
 * 10 name entry title, 11 name entry hint, 12 name of an empty row.
 */
final class OptionMenu extends Canvas {
	// Rows per table, and letters per name.
	private static final int    SIZE     = 5;
	private static final int    NAME_MAX = 8;
	/**
	 * The blank comes last, so a new letter stepped up from it shows 'A'.
	 */
	private static final String LETTERS  = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

	int                  frameX;
	int                  headerX;
	int                  headerWidth;
	int                  bodyX;
	int                  footerX;
	int                  footerWidth;
	int                  top;
	int                  textColor;
	int                  headerColor;
	int                  highlightColor;
	int                  cursorX;
	int                  cursorWidth;
	int                  mode;
	int                  tableIndex;
	int                  currentTable;
	int                  currentRow = -1;
	int[][]              entryXs;
	int[][]              entryYs;
	private String       storeName;
	private GameScreen   owner;
	private Font         font;
	private int          leftKey;
	private int          rightKey;
	private int          height;
	private int          bodyTop;
	private int          rowHeight;
	private int          selected;
	private int          scroll;
	private Vector       lines;
	private String[][]   names;
	private int[][]      scores;
	private StringBuffer typed;
	private int          column;
	private int          editX;
	private int          editY;

	OptionMenu(String name, GameScreen owner, Font font, int leftKey, int rightKey, int tables, int x, int y, int width, int height) {
		setFullScreenMode(true);
		storeName = name;
		this.owner = owner;
		this.font = font;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		frameX = headerX = bodyX = footerX = cursorX = x;
		headerWidth = footerWidth = cursorWidth = width;
		top = bodyTop = y;
		this.height = height;
		// A row is the font height plus 4 px, with the text 2 px in from the top.
		rowHeight = font.getHeight() + 4;
		names = new String[tables][SIZE];
		scores = new int[tables][SIZE];
		entryXs = new int[tables][SIZE];
		entryYs = new int[tables][SIZE];
		for (int t = 0; t < tables; t++) {
			for (int r = 0; r < SIZE; r++) {
				// Empty strings, not null, so writeUTF and the length checks in paint work on
				// unused rows.
				names[t][r] = "";
			}
		}
		// A missing or short store leaves these blank rows as the table.
		load();
	}

	/** Sets where the rows start; the table's entry places follow from it. */
	void setBodyTop(int y) {
		bodyTop = y;
		for (int t = 0; t < entryXs.length; t++) {
			for (int r = 0; r < SIZE; r++) {
				// Every name starts after the width of "5. ", so names line up past the widest row
				// number.
				entryXs[t][r] = bodyX + font.stringWidth(SIZE + ". ");
				entryYs[t][r] = bodyTop + r * rowHeight + 2;
			}
		}
	}

	/** Called once the menu is current: name entry keeps mode 2, otherwise the list opens at its top. */
	void show() {
		if (mode != 2) {
			mode = 0;
			selected = 0;
		}
		repaint();
	}

	/** A score qualifies when it beats the last row of the table; a tie at the edge does not. */
	boolean isHighScore(int score) {
		// Unused rows score 0, so a table with free rows takes any positive score; 0 never
		// qualifies.
		return score > scores[tableIndex][SIZE - 1];
	}

	void selectTable(int table) {
		tableIndex = table;
	}

	/**
	 * Puts a score in at row, or in score order when row is -1 (below equal scores). The last row
	 * falls off. editing starts name entry on it; save writes the table to the store at once.
	 */
	void addEntry(int row, int table, String name, int score, boolean editing, boolean save) {
		if (row < 0) {
			row = 0;
			// >= puts a new score below equal ones: a tie never displaces an older row.
			while (row < SIZE && scores[table][row] >= score)
				row++;
		}
		// A score below every row is not added, and currentRow stays as it was.
		if (row >= SIZE) return;
		// Shifts the rows below down by one; the old last row is lost.
		for (int r = SIZE - 1; r > row; r--) {
			names[table][r] = names[table][r - 1];
			scores[table][r] = scores[table][r - 1];
		}
		names[table][row] = name;
		scores[table][row] = score;
		currentTable = table;
		currentRow = row;
		if (editing) {
			// The name's letters can be edited; the cursor column comes from moveCursor.
			typed = new StringBuffer(name);
		}
		if (save) {
			save();
		}
	}

	/** Places the name-entry cursor at a row's name (x, y) on letter column. */
	void moveCursor(int x, int y, int column) {
		editX = x;
		editY = y;
		this.column = column;
	}

	protected void keyPressed(int keyCode) {
		int action = 0;
		// Soft keys are not asked for a game action, as GameScreen does.
		if (keyCode != leftKey && keyCode != rightKey) {
			try {
				// getGameAction throws on keys with no action; those act as action 0.
				action = getGameAction(keyCode);
			} catch (Throwable err) {}
		}
		if (mode == 0) {
			// Adding 2 mod 3 steps up with wrap: from 0 to 2.
			if (action == UP) selected = (selected + 2) % 3;
			if (action == DOWN) selected = (selected + 1) % 3;
			if (action == FIRE || keyCode == leftKey) {
				mode = 1;
				scroll = 0;
				// The table page has no lines and draws the table; help and about take texts 4 and
				// 5.
				lines = selected == 0 ? null : wrap(owner.getMenuText(selected + 3));
			}
			if (keyCode == rightKey) {
				owner.returnToMenu();
				return;
			}
		} else if (mode == 1) {
			// Scrolling stops when the last line reaches the top.
			if (lines != null && action == DOWN && scroll < lines.size() - 1) scroll++;
			if (action == UP && scroll > 0) scroll--;
			// In the list the right soft key leaves the menu; on a page it goes back to the list.
			if (keyCode == rightKey) mode = 0;
		} else if (mode == 2) {
			editName(keyCode, action);
		}
		repaint();
	}

	/** Up/down cycle the letter under the cursor, left/right move it, right soft deletes, fire or ok keeps the name. */
	private void editName(int keyCode, int action) {
		if (action == UP || action == DOWN) {
			// Down adds 36 of 37, one step back with wrap.
			int step = action == UP ? 1 : LETTERS.length() - 1;
			// A new letter starts as the blank at the end of LETTERS, so up gives A.
			if (column == typed.length()) typed.append(' ');
			// A character not in LETTERS gives -1: up turns it to 'A', down to '9'.
			int i = LETTERS.indexOf(typed.charAt(column));
			typed.setCharAt(column, LETTERS.charAt((i + step) % LETTERS.length()));
		}
		// The cursor may stand one past the last letter to start a new one, but never past the
		// 8th.
		if (action == RIGHT && column < typed.length() && column < NAME_MAX - 1) column++;
		if (action == LEFT && column > 0) column--;
		// Deletes the last letter, not the one under the cursor, and moves the cursor to the end.
		if (keyCode == rightKey && typed.length() > 0) {
			typed.setLength(typed.length() - 1);
			column = typed.length();
		}
		if (action == FIRE || keyCode == leftKey) {
			// Blanks at either end of the name are dropped.
			names[currentTable][currentRow] = typed.toString().trim();
			save();
			// The table stays open with the new row marked.
			mode = 1;
			selected = 0;
			lines = null;
		}
	}

	/** Breaks a text into lines of the body width, at spaces and at line breaks. */
	private Vector wrap(String text) {
		Vector out = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		// The added space ends the last word, so the loop takes it as well.
		text = text + " ";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != ' ' && c != '\n') continue;
			String word = text.substring(start, i);
			start = i + 1;
			if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > headerWidth) {
				out.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) line.append(' ');
			line.append(word);
			// A newline closes the line even when empty, so "\n\n" gives a blank line.
			if (c == '\n') {
				out.addElement(line.toString());
				line.setLength(0);
			}
		}
		if (line.length() > 0) out.addElement(line.toString());
		return out;
	}

	protected void paint(Graphics g) {
		owner.drawMenuFrame(g);
		g.setFont(font);
		// The rows that fit below bodyTop, less one for the footer hint.
		int rows = (top + height - bodyTop) / rowHeight - 1;
		int footerY = bodyTop + rows * rowHeight + 2;
		owner.drawBox(g, frameX - 5, bodyTop - 2, cursorWidth, rows * rowHeight + 4);
		String title = owner.getMenuText(0);
		// The list item names the page: 1 table, 2 help, 3 about.
		if (mode == 1) title = owner.getMenuText(selected + 1);
		if (mode == 2) title = owner.getMenuText(10);
		g.setColor(headerColor);
		g.drawString(title, headerX + headerWidth / 2, top + 3, Graphics.TOP | Graphics.HCENTER);

		if (mode == 0) {
			for (int i = 0; i < 3; i++) {
				int y = bodyTop + i * rowHeight;
				drawRow(g, y, i == selected, false);
				g.drawString(owner.getMenuText(i + 1), bodyX, y + 2, Graphics.TOP | Graphics.LEFT);
			}
			owner.drawLeftSoftLabel(g, owner.getMenuText(6));
		} else if (lines != null) {
			for (int i = scroll; i < lines.size() && i < scroll + rows; i++) {
				g.drawString((String) lines.elementAt(i), bodyX, bodyTop + (i - scroll) * rowHeight + 2, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			int t = tableIndex;
			for (int r = 0; r < SIZE; r++) {
				boolean marked = t == currentTable && r == currentRow;
				drawRow(g, entryYs[t][r] - 2, false, marked);
				String name = marked && mode == 2 ? typed.toString() : names[t][r];
				g.setColor(textColor);
				g.drawString((r + 1) + ".", bodyX, entryYs[t][r], Graphics.TOP | Graphics.LEFT);
				// Rows scoring 0 show no score unless they are the one just entered.
				if (scores[t][r] > 0 || marked) {
					g.drawString(String.valueOf(scores[t][r]), headerX + headerWidth, entryYs[t][r], Graphics.TOP | Graphics.RIGHT);
				}
				// The row being named shows its letters as typed, even when empty.
				if (name.length() == 0 && !marked) name = owner.getMenuText(12);
				g.drawString(name, entryXs[t][r], entryYs[t][r], Graphics.TOP | Graphics.LEFT);
			}
			if (mode == 2) {
				// The cursor box sits on the letter being changed.
				int x = editX + font.stringWidth(typed.toString().substring(0, column));
				char c = column < typed.length() ? typed.charAt(column) : ' ';
				g.setColor(highlightColor);
				// The width of 'W' covers the widest letter.
				g.fillRect(x, editY, font.charWidth('W'), font.getHeight());
				g.setColor(textColor);
				g.drawChar(c, x, editY, Graphics.TOP | Graphics.LEFT);
				g.drawString(owner.getMenuText(11), footerX + footerWidth / 2, footerY + 2, Graphics.TOP | Graphics.HCENTER);
				owner.drawLeftSoftLabel(g, owner.getMenuText(8));
				owner.drawRightSoftLabel(g, owner.getMenuText(9));
				// Name entry sets its own soft labels and skips the back label.
				return;
			}
		}
		owner.drawRightSoftLabel(g, owner.getMenuText(7));
	}

	/**
	 * The owner's row always starts at x 2, so the clip keeps it inside the cursor's span. The
	 * colour it leaves is for the row's text.
	 */
	private void drawRow(Graphics g, int y, boolean selected, boolean highlighted) {
		g.setClip(cursorX + 2, y, cursorWidth - 4, rowHeight);
		owner.drawRow(g, cursorX, y, 208, rowHeight, selected, highlighted);
		// Resets the clip to the full 208 by 208 screen.
		g.setClip(0, 0, 208, 208);
	}

	/** Record t+1 holds table t: for each row the name (UTF) and the score (int). */
	private void load() {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			// Without a store, opening throws and the defaults stay; tables without a record keep
			// them too.
			for (int t = 0; t < names.length && t < store.getNumRecords(); t++) {
				// Record IDs start at 1, so table 0 is record 1.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(t + 1)));
				for (int r = 0; r < SIZE; r++) {
					names[t][r] = in.readUTF();
					scores[t][r] = in.readInt();
				}
			}
			store.closeRecordStore();
		} catch (Throwable err) {}
	}

	private void save() {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			for (int t = 0; t < names.length; t++) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				for (int r = 0; r < SIZE; r++) {
					out.writeUTF(names[t][r]);
					out.writeInt(scores[t][r]);
				}
				byte[] data = bytes.toByteArray();
				// Record t+1 is replaced while it exists and added after that, keeping IDs in
				// table order.
				if (t < store.getNumRecords()) {
					store.setRecord(t + 1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			}
			store.closeRecordStore();
		} catch (Throwable err) {}
	}
}
