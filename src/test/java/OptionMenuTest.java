import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Issue 7, the option menu (main menu item 2) and the high-score entry at the end of a run; then
 * the rules: isHighScore at the table's edge, order and size limit, the record layout.
 */
public class OptionMenuTest {
	@Before
	public void clean() {
		Host.toMenu();
		try {
			// Each test starts with no score table; deleting one that does not exist throws, and
			// that is ignored.
			RecordStore.deleteRecordStore("Felix2");
		} catch (Exception err) {}
	}

	/** Later test classes start from an empty table again. */
	@AfterClass
	public static void drop() {
		try {
			RecordStore.deleteRecordStore("Felix2");
		} catch (Exception err) {}
	}

	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception err) {
			throw new RuntimeException(err);
		}
	}

	static Displayable current() {
		return Display.getDisplay(M.midlet).getCurrent();
	}

	static OptionMenu open() {
		Host.menu(2);
		Host.tap(Host.FIRE);
		assertTrue(Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return current() instanceof OptionMenu;
			}
		}));
		return (OptionMenu) current();
	}

	/** Paints the menu as the host would; the pixel left of row i's text tells if it is selected. */
	static int rowPixel(OptionMenu menu, int i) {
		Image image = Image.createImage(208, 208);
		menu.paint(image.getGraphics());
		int[] rgb = new int[1];
		// The pixel 3 px right of the cursor column, 1 px below the row's top: 0xeedbca if
		// selected, 0xf3dfce if not.
		image.getRGB(rgb, 0, 1, menu.cursorX + 3, menu.entryYs[0][i] + 1, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** A new game into play, then game over with the given coins: fire ends the run. */
	static void endRun(int coins) {
		Host.menu(1);
		Host.tap(Host.FIRE);
		// A save from an earlier test brings the overwrite prompt (23); SOFT1 answers "new".
		if (GameScreen.screenState == 23) Host.tap(Host.SOFT1);
		Host.play();
		GameScreen.world.player.coins = coins;
		GameScreen.messageBox = new MessageBox();
		// Game over (16) with its text open, as respawn leaves it when the lives run out.
		GameScreen.messageBox.open("/over.d", 208 - 2 * Resources.borderSize, true);
		GameScreen.screenState = 16;
		Host.tap(Host.FIRE);
	}

	static String[] names(OptionMenu menu) {
		return ((String[][]) get(menu, "names"))[0];
	}

	static int[] scores(OptionMenu menu) {
		return ((int[][]) get(menu, "scores"))[0];
	}

	static OptionMenu menuWith(int[] scores) {
		OptionMenu menu = new OptionMenu("Felix2", M.gameScreen, TextRenderer.font, -6, -7, 1, 5, 12, 198, 160);
		for (int i = 0; i < scores.length; i++) {
			// Each entry added is written to the "Felix2" store (see recordLayoutRoundTrip).
			menu.addEntry(-1, 0, "N" + scores[i], scores[i], false, true);
		}
		return menu;
	}

	@Test
	public void itemTwoOpensTheMenuWhoseKeysMoveOpenAndLeave() {
		OptionMenu menu = open();
		assertEquals(0, menu.mode);
		assertEquals(0xeedbca, rowPixel(menu, 0));
		Host.tap(Host.DOWN);
		assertEquals(0xf3dfce, rowPixel(menu, 0));
		assertEquals(0xeedbca, rowPixel(menu, 1));
		Host.tap(Host.UP);
		Host.tap(Host.UP);
		// Two ups from row 1 wrap past row 0 to row 2.
		assertEquals(0xeedbca, rowPixel(menu, 2));
		// Fire opens "About", its text wrapped into lines; right soft ("Back") returns to the list.
		Host.tap(Host.FIRE);
		assertEquals(1, menu.mode);
		assertTrue(((java.util.Vector) get(menu, "lines")).size() > 0);
		Host.tap(Host.SOFT2);
		assertEquals(0, menu.mode);
		Host.tap(Host.SOFT1);
		assertEquals(1, menu.mode);
		Host.tap(Host.SOFT2);
		Host.tap(Host.SOFT2);
		assertSame(M.gameScreen, current());
		assertTrue(Host.waitState(4));
		assertEquals(2, Host.item());
	}

	@Test
	public void theTableShowsStoredScoresBestFirst() {
		menuWith(new int[] {30, 70, 50});
		OptionMenu menu = open();
		Host.tap(Host.FIRE);
		assertEquals(1, menu.mode);
		// The score table has no wrapped lines, unlike "About".
		assertNull(get(menu, "lines"));
		assertEquals(70, scores(menu)[0]);
		assertEquals("N50", names(menu)[1]);
		assertEquals(30, scores(menu)[2]);
		// Painting a full table must not throw.
		rowPixel(menu, 0);
		M.gameScreen.returnToMenu();
	}

	@Test
	public void aQualifyingRunEndsInNameEntryKeptAcrossAStart() {
		endRun(40);
		assertTrue(current() instanceof OptionMenu);
		OptionMenu menu = (OptionMenu) current();
		assertEquals(2, menu.mode);
		// Name entry starts at the new score's row, 0 in an empty table.
		assertEquals(0, menu.currentRow);
		// Up gives A, up again B; right moves to the next letter, where up gives A.
		Host.tap(Host.UP);
		Host.tap(Host.UP);
		Host.tap(Host.RIGHT);
		Host.tap(Host.UP);
		Host.tap(Host.FIRE);
		assertEquals(1, menu.mode);
		Host.tap(Host.SOFT2);
		Host.tap(Host.SOFT2);
		assertTrue(Host.waitState(4));
		// A new menu reads the table back from the store, as a new start of the program does.
		menu = open();
		assertEquals("BA", names(menu)[0]);
		assertEquals(40, scores(menu)[0]);
		M.gameScreen.returnToMenu();
	}

	@Test
	public void aRunThatDoesNotQualifyGoesToTheMainMenu() {
		// A full table of 9s: a score of 9 only ties the lowest and does not qualify.
		menuWith(new int[] {9, 9, 9, 9, 9});
		endRun(9);
		assertSame(M.gameScreen, current());
		assertTrue(Host.waitState(4));
	}

	@Test
	public void isHighScoreAtTheTablesEdge() {
		OptionMenu menu = menuWith(new int[0]);
		assertFalse(menu.isHighScore(0));
		// An empty table needs at least 1. A full one needs more than its lowest score.
		assertTrue(menu.isHighScore(1));
		menu = menuWith(new int[] {50, 40, 30, 20, 10});
		assertFalse(menu.isHighScore(10));
		assertTrue(menu.isHighScore(11));
	}

	@Test
	public void orderAndSizeLimit() {
		OptionMenu menu = menuWith(new int[] {10, 60, 20, 50, 30, 40, 5});
		int[] s = scores(menu);
		// Sorted best first; of the seven scores only the top five are kept.
		assertArrayEquals(new int[] {60, 50, 40, 30, 20}, s);
		// An equal score goes below the one already there.
		menu.addEntry(-1, 0, "new", 40, false, false);
		assertEquals("N40", names(menu)[2]);
		assertEquals("new", names(menu)[3]);
		// currentRow points at the row where the new entry went.
		assertEquals(3, menu.currentRow);
	}

	@Test
	public void recordLayoutRoundTrip() throws Exception {
		menuWith(new int[] {7, 8});
		RecordStore store = RecordStore.openRecordStore("Felix2", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// Record 1 holds name and score pairs, best first, ending with an empty name.
		assertEquals("N8", in.readUTF());
		assertEquals(8, in.readInt());
		assertEquals("N7", in.readUTF());
		assertEquals(7, in.readInt());
		assertEquals("", in.readUTF());
		// A new menu with no entries of its own reads both entries back from the store.
		OptionMenu back = menuWith(new int[0]);
		assertEquals("N7", names(back)[1]);
		assertEquals(8, scores(back)[0]);
	}
}
