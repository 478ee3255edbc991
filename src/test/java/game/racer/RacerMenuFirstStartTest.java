/*
 * Drives the racer's main menu after a first start, by key presses, checking game state and saved
 * settings. The tests run in name order against one app started once, and each leaves the main
 * menu (menu 0) open, so a later test relies on where the one before left off: the language set
 * last in b_ and the focus left by e_.
 */
package game.racer;

import static game.racer.RacerSteps.*;
import static host.Emulator.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.planet51racer.Mid;

/** Main-menu jobs on a first start, in one run: language, help, about, high scores, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacerMenuFirstStartTest {

	@BeforeClass
	public static void begin() throws Exception {
		// One start for the whole class, so every test shares the app's state.
		startRacer();
	}

	@Test
	public void a_languageMenuThenCover() throws Exception {
		press(SELECT);
		menu(3);
		// On a first start the cover's select opens the language menu, menu 3, with five entries.
		assertArrayEquals(new short[] { 0, 1, 2, 3, 4 }, items());
		press(DOWN);
		press(DOWN);
		press(SELECT);
		// Two downs from the first entry choose index 2; the app then goes through gameState 5
		// before the main menu, and "SPIELEN" confirms the message table changed.
		assertTrue(waitFor(5000, () -> (byte) get("gameState") == 5));
		settle();
		assertEquals(2, Mid.countryIndex);
		assertEquals(2, savedSettings()[0]);
		assertEquals("SPIELEN", text(11));
		press(SELECT);
		menu(0);
		// no More games without sflags or GMG mode
		assertArrayEquals(new short[] { 11, 22, 26, 15, 16 }, items());
	}

	@Test
	public void b_languageFromMainMenuReturnsToIt() throws Exception {
		String[] play = { "PLAY", "JOUER", "SPIELEN", "GIOCA", "JUGAR" };
		// the language menu opens on its first entry and wraps: French, Spanish, Italian, English
		int[][] moves = { { DOWN }, { UP }, { UP, UP }, {} };
		// The n-th moves give languages[n]: down from entry 0 gives 1, up wraps to 4, two ups give
		// 3, none gives 0, so the last pass sets English for the later tests.
		int[] languages = { 1, 4, 3, 0 };
		for (int n = 0; n < moves.length; n++) {
			choose(22);
			menu(3);
			for (int key : moves[n]) {
				press(key);
			}
			press(SELECT);
			// straight back, not through the cover (which would reach the menu after 4 s)
			assertTrue(waitFor(1500, () -> (byte) get("menuState") == 0));
			menu(0);
			int language = languages[n];
			assertEquals(language, Mid.countryIndex);
			assertEquals(language, savedSettings()[0]);
			// Each language's message table must have 128 entries.
			assertEquals(128, ((String[]) get("messages")).length);
			assertEquals(play[language], text(11));
		}
	}

	@Test
	public void c_helpTextsScrollAndClose() throws Exception {
		choose(15);
		menu(6);
		// Each pair is the help entry's text id and its body's text id; each body must be long
		// enough to scroll, so one down moves the offset.
		int[][] pages = { { 30, 34 }, { 31, 43 } };
		for (int[] page : pages) {
			choose(page[0]);
			TextPager d = dialog();
			assertEquals(text(page[1]), new String(d.text));
			assertEquals(text(page[0]), new String(d.title));
			assertTrue(d.scrollable);
			press(DOWN);
			assertTrue(d.scrollOffset > 0);
			press(SOFT_RIGHT);
			menu(6);
		}
		choose(32);
		menu(9);
		// two entries: power-up icons 0 and 1 beside texts 35 and 36
		assertArrayEquals(new short[] { 0, 1 }, items());
		press(SOFT_RIGHT);
		menu(6);
		press(SOFT_RIGHT);
		menu(0);
	}

	@Test
	public void d_aboutShowsVersion() throws Exception {
		choose(16);
		// The about text is the version set between texts 44 and 45.
		assertEquals(text(44) + "V.1.0.0" + text(45), new String(dialog().text));
		press(SOFT_RIGHT);
		menu(0);
	}

	@Test
	public void e_highScoresShowDefaults() throws Exception {
		choose(26);
		menu(100);
		int[] defaults = { 30000, 25000, 20000, 15000, 10000 };
		// A fresh save holds the five defaults both in the table and in saved settings 1 to 5.
		assertArrayEquals(defaults, Mid.highScores);
		assertArrayEquals(defaults, Arrays.copyOfRange(savedSettings(), 1, 6));
		press(SOFT_RIGHT);
		menu(0);
	}

	@Test
	public void f_digitKeysMoveAndChoose() throws Exception {
		int focus = get("focusIndex");
		press('8');
		// '8' moves the focus down with a wrap over five entries and '2' moves it back; the focus
		// is still on high scores from e_, and '5' selects it.
		assertEquals((focus + 1) % 5, (int) get("focusIndex"));
		press('2');
		assertEquals(focus, (int) get("focusIndex"));
		assertEquals(26, items()[focus]);
		press('5');
		menu(100);
		press(SOFT_RIGHT);
		menu(0);
	}

	@Test
	public void g_exitAsksFirst() throws Exception {
		press(SOFT_RIGHT);
		TextPager d = dialog();
		assertEquals(text(59), new String(d.text));
		// The first exit prompt is declined with the right soft key; the second is confirmed with
		// the left one, after which the MIDlet instance and the big font must be cleared.
		press(SOFT_RIGHT);
		menu(0);
		press(SOFT_RIGHT);
		dialog();
		press(SOFT_LEFT);
		assertTrue(waitFor(3000, () -> Mid.instance == null));
		assertNull(GameCanvas.bigFont);
		assertNoTrace();
	}
}
