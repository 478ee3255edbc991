package zz.playw.planet51;

import static host.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Steps the menu tests share: start, wait for a menu or dialog, choose an item, records. */
final class MenuSteps {

	private MenuSteps() {
	}

	static void startRunner(String... jad) throws Exception {
		host.Emulator.start("runner/device.xml", "zz.playw.planet51.Mid", jad);
	}

	/** First start: takes the language menu's first entry and waits for the main menu. */
	static void toMainMenu(String... jad) throws Exception {
		startRunner(jad);
		menu(3);
		press(SELECT);
		menu(0);
	}

	/** No failure of the MIDlet's own code was printed. */
	static void assertNoTrace() {
		assertFalse(err.toString(), err.toString().contains("at zz.playw."));
	}

	/** The menu opens (no dialog over it) and nothing failed on the way. */
	static void menu(final int id) throws Exception {
		assertTrue("menu " + id, waitFor(5000,
				() -> GameScreen.screenState == 2 && GameScreen.menuId == id && Mid.canvas.dialog == null));
		assertNoTrace();
	}

	static Dialog dialog() throws Exception {
		assertTrue(waitFor(3000, () -> Mid.canvas.dialog != null));
		return Mid.canvas.dialog;
	}

	/** Moves down to the given item of the open menu and selects it. */
	static void choose(int item) throws Exception {
		for (int i = 0; i < 8 && Mid.canvas.menuEntries[Mid.canvas.selectedIndex] != item; i++) {
			press(DOWN);
		}
		assertEquals(item, Mid.canvas.menuEntries[Mid.canvas.selectedIndex]);
		press(SELECT);
	}

	static void saveInts(String record, int... values) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int value : values) {
			out.writeInt(value);
		}
		Mid.saveRecord(record, bytes.toByteArray());
	}

	/** The first ints of a record. */
	static int[] readInts(String record, int count) throws Exception {
		DataInputStream in = Mid.openRecord(record);
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.readInt();
		}
		return values;
	}
}
