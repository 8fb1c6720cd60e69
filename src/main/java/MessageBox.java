import javax.microedition.lcdui.Graphics;

final class MessageBox {
	StringBuffer text = new StringBuffer();
	String       source;
	boolean      dismissable = true;
	int          selected;
	int          itemCount;

	void open(String path, int width, boolean animate) {
	}

	void layout(int width, boolean animate) {
	}

	void draw(Graphics g) {
	}

	void close() {
	}
}
