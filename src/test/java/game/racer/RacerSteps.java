package game.racer;

import static host.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import z.playw.planet51racer.Mid;

/** Steps the racer's menu tests share: start, read the canvas, wait for a menu or dialog, choose an item. */
final class RacerSteps {

	/** What the MIDlet printed to System.err (the game prints the exceptions it catches there). */
	static final ByteArrayOutputStream err = new ByteArrayOutputStream();

	private RacerSteps() {
	}

	static void startRacer(String... jad) throws Exception {
		final PrintStream out = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				out.write(b);
			}
		}, true));
		host.Emulator.start("racer/device.xml", "z.playw.planet51racer.Mid", jad);
		// the splash is past its first step once the canvas is shown (showing it clears the keys)
		assertTrue(waitFor(5000, () -> GameCanvas.running && (int) get("frameTick") >= 2));
	}

	/** First start: skips the splash, takes the language menu's first entry, then leaves the cover. */
	static void toMainMenu() throws Exception {
		press(SELECT);
		menu(3);
		press(SELECT);
		assertTrue(waitFor(5000, () -> (byte) get("gameState") == 5));
		press(SELECT);
		menu(0);
	}

	/** The running game canvas (Mid keeps it until destroyApp). */
	static GameCanvas canvas() throws Exception {
		Field f = Mid.class.getDeclaredField("canvas");
		f.setAccessible(true);
		return (GameCanvas) f.get(null);
	}

	/** A field of the game canvas, static or of the running canvas. */
	@SuppressWarnings("unchecked")
	static <T> T get(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas());
	}

	static String text(int index) throws Exception {
		return ((String[]) get("messages"))[index];
	}

	/** The menu shows (game state 1, no dialog over it) and nothing failed on the way. */
	static void menu(final int state) throws Exception {
		assertTrue("menu " + state + " not " + get("gameState") + "/" + get("menuState") + "/" + get("frameTick"), waitFor(5000, () -> (byte) get("gameState") == 1
				&& (byte) get("menuState") == state && canvas().dialog == null && !(boolean) get("loading")));
		assertNoTrace();
	}

	static TextPager dialog() throws Exception {
		assertTrue(waitFor(3000, () -> canvas().dialog != null));
		return canvas().dialog;
	}

	/** The entries of the open menu. */
	static short[] items() throws Exception {
		return get("itemIndices");
	}

	/** Moves down to the given entry of the open menu and selects it. */
	static void choose(int item) throws Exception {
		for (int i = 0; i < 8 && items()[(int) get("focusIndex")] != item; i++) {
			press(DOWN);
		}
		assertEquals(item, items()[(int) get("focusIndex")]);
		press(SELECT);
	}

	/** No failure of the MIDlet's own code was printed. */
	static void assertNoTrace() {
		String s = err.toString();
		assertFalse(s, s.contains("at game.racer.") || s.contains("at z.playw.planet51racer."));
	}

	/** The stored settings: country index, then the five high scores. */
	static int[] savedSettings() throws Exception {
		DataInputStream in = Mid.openRecord("ud");
		for (int i = 0; i < 3; i++) {
			in.skipBytes(in.readByte());
		}
		in.readLong();
		int[] values = new int[6];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	/** Reads the settings back as a start does (Mid.run calls this before anything else). */
	static void reloadSettings() throws Exception {
		Method m = Mid.class.getDeclaredMethod("loadProgress");
		m.setAccessible(true);
		m.invoke(null);
	}
}
