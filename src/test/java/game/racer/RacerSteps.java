package game.racer;

import static host.Emulator.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;
import zz.playw.j2me.graphics.BitmapFont;

/** Steps the racer's menu and race tests share: start, read the canvas, wait for a menu or dialog, choose an item, place the car, read the screen. */
final class RacerSteps {

	private RacerSteps() {
	}

	static void startRacer(String... jad) throws Exception {
		host.Emulator.start("racer/device.xml", "z.playw.planet51racer.Mid", jad);
		// the splash is past its first step once the canvas is shown (showing it clears the keys)
		assertTrue(waitFor(5000, () -> GameCanvas.running && (int) get("splashStep") >= 2));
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

	/** Sets a field of the game canvas, static or of the running canvas. */
	static void set(String name, Object value) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(Modifier.isStatic(f.getModifiers()) ? null : canvas(), value);
	}

	/** The race is on: game state 2, phase 1 (driving), and nothing failed on the way. */
	static void racing() throws Exception {
		assertTrue("race not " + get("gameState") + "/" + GameCanvas.phase, waitFor(15000, () -> (byte) get("gameState") == 2
				&& GameCanvas.phase == 1 && !(boolean) get("loading")));
		assertNoTrace();
	}

	/** Lets the game loop end the update it is in: two more updates run. */
	static void settle() throws Exception {
		long time = get("elapsedTime");
		assertTrue(waitFor(5000, () -> (long) get("elapsedTime") >= time + 160));
	}

	/** Level start: shortens the intro's countdown to its last tick, then waits for the race. */
	static void skipIntro() throws Exception {
		assertTrue(waitFor(15000, () -> (byte) get("gameState") == 2 && GameCanvas.phase == 0 && !(boolean) get("loading")));
		assertTrue(waitFor(5000, () -> {
			if (GameCanvas.phase == 0 && (int) get("countdown") > 17) {
				set("countdown", 17);
			}
			return GameCanvas.phase == 1;
		}));
		racing();
	}

	/** Places the car as a race would have it, stopped and facing the given way (0 up, 90 right). */
	static void place(int x, int y, int heading) {
		CarController.speed = 0;
		CarController.heading = heading;
		CarController.position[0] = x << 16;
		CarController.position[1] = y << 16;
	}

	/** The level ends: its story line is closed with select, then the end screen (3 lost, 4 won) shows. */
	static void levelEnds(int state) throws Exception {
		assertTrue(waitFor(2000, () -> (byte) get("speechState") == 2));
		press(SELECT);
		assertTrue(waitFor(6000, () -> (byte) get("gameState") == state));
		assertNoTrace();
	}

	/** Paints the canvas as the display would (its animations step on as with any paint) and returns the 240x300 pixels. */
	static int[] screen() throws Exception {
		Image image = Image.createImage(240, 300);
		canvas().paint(image.getGraphics());
		int[] pixels = new int[240 * 300];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 300);
		return pixels;
	}

	/** Something drawn with the game's own resources. */
	interface Drawing {
		void draw(Graphics g) throws Exception;
	}

	private static int[] render(Drawing... drawings) throws Exception {
		Image image = Image.createImage(240, 300);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 300);
		for (Drawing drawing : drawings) {
			drawing.draw(g);
		}
		int[] pixels = new int[240 * 300];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 300);
		return pixels;
	}

	/**
	 * The screen shows the text as paint draws it over the given background: inside the box that
	 * the text covers, its pixels are those of the text drawn alone on that background.
	 */
	static boolean shows(Drawing background, Drawing text) throws Exception {
		int[] plain = render(background);
		int[] expected = render(background, text);
		int left = 240, top = 300, right = -1, bottom = -1;
		for (int i = 0; i < plain.length; i++) {
			if (plain[i] != expected[i]) {
				left = Math.min(left, i % 240);
				right = Math.max(right, i % 240);
				top = Math.min(top, i / 240);
				bottom = Math.max(bottom, i / 240);
			}
		}
		int[] shown = screen();
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				if (shown[y * 240 + x] != expected[y * 240 + x]) {
					return false;
				}
			}
		}
		return right >= 0;
	}

	/** The HUD shows the text in its number font at x, y (top left). */
	static boolean hudShows(String text, int x, int y) throws Exception {
		return shows(g -> g.drawImage((Image) get("hudImage"), 0, 0, 20),
				g -> ((BitmapFont) get("hudFont")).drawString(g, text, x, y, 20));
	}

	/** A black screen shows the text in the given font (a GameCanvas field) at x, y, centred on x. */
	static boolean screenShows(String font, String text, int x, int y) throws Exception {
		return shows(g -> {
		}, g -> ((BitmapFont) get(font)).drawString(g, text, x, y, 17));
	}

	static String text(int index) throws Exception {
		return ((String[]) get("messages"))[index];
	}

	/** The menu shows (game state 1, no dialog over it) and nothing failed on the way. */
	static void menu(final int state) throws Exception {
		assertTrue("menu " + state + " not " + get("gameState") + "/" + get("menuState") + "/" + get("splashStep"), waitFor(10000, () -> (byte) get("gameState") == 1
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
