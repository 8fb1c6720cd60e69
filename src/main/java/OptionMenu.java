import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class OptionMenu extends Canvas {
	int     frameX;
	int     headerX;
	int     headerWidth;
	int     bodyX;
	int     footerX;
	int     footerWidth;
	int     top;
	int     textColor;
	int     headerColor;
	int     highlightColor;
	int     cursorX;
	int     cursorWidth;
	int     mode;
	int     tableIndex;
	int     currentTable;
	int     currentRow;
	int[][] entryXs;
	int[][] entryYs;

	OptionMenu(String name, GameScreen owner, Font font, int leftKey, int rightKey, int columns, int x, int y, int width, int height) {
	}

	void setBodyTop(int y) {
	}

	void show() {
	}

	boolean isHighScore(int score) {
		return false;
	}

	void selectTable(int table) {
	}

	void addEntry(int row, int table, String name, int score, boolean editing, boolean flag) {
	}

	void moveCursor(int x, int y, int column) {
	}

	protected void paint(Graphics g) {
	}
}
