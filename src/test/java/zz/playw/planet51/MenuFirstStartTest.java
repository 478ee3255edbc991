/*
 * Runs the menu of a first start in one emulator session. The tests run in name order, and each
 * one picks up the screen the previous one left: a_ leaves the language menu (menu 3) for b_, and
 * the later tests hand on the main menu (menu 0).
 */
package zz.playw.planet51;

import static host.Emulator.*;
import static org.junit.Assert.*;
import static zz.playw.planet51.MenuSteps.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Menu jobs on a first start (empty zedid and GMG-URL, GMG mode on, optextendeddata), in one run: splash, language, high scores, help, about, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFirstStartTest {

	@BeforeClass
	public static void begin() throws Exception {
		// With zedid and GMG-URL empty, the fetch URL checked in a_ ends with the optextendeddata
		// value.
		startRunner("zedid: ", "GMG-Mode: on", "GMG-URL: ", "optextendeddata: OPT");
	}

	/**
	 * Reads the language index from record ud_otr: three strings and a long come first, then the
	 * int.
	 */
	static int savedLanguage() throws Exception {
		DataInputStream in = Mid.openRecord("ud_otr");
		Mid.readString(in);
		Mid.readString(in);
		Mid.readString(in);
		in.readLong();
		return in.readInt();
	}

	@Test
	public void a_splashThenLanguageMenu() throws Exception {
		assertTrue(waitFor(3000, () -> GameScreen.splashStep == 1 && GameScreen.splashImage != null));
		assertEquals(0, GameScreen.screenState);
		menu(3);
		assertArrayEquals(new short[] { 0, 1, 2, 3, 4 }, Mid.canvas.menuEntries);
		assertEquals("Play", GameScreen.texts[10]);
		assertTrue(Mid.fetchUrl, Mid.fetchUrl.endsWith("&2&OPT"));
	}

	@Test
	public void b_languageChoiceLoadsAndSaves() throws Exception {
		press(DOWN);
		press(DOWN);
		press(SELECT);
		menu(0);
		assertEquals(2, Mid.countryIndex);
		assertEquals("Spielen", GameScreen.texts[10]);
		assertEquals(2, savedLanguage());
		// GMG mode without a URL: no item 14
		assertArrayEquals(new short[] { 10, 22, 13, 15, 16 }, Mid.canvas.menuEntries);
		// Item 22 reopens the language menu. Two ups from index 2 come back to the first entry,
		// index 0, so the later tests see English texts.
		choose(22);
		menu(3);
		press(UP);
		press(UP);
		press(SELECT);
		menu(0);
		assertEquals("Play", GameScreen.texts[10]);
		assertEquals(0, savedLanguage());
	}

	@Test
	public void c_highScoresShowTheRecord() throws Exception {
		// Written before the dialog opens, so the table it shows holds these five values.
		saveInts("lhp51_otr", 900, 700, 500, 300, 100);
		choose(13);
		Dialog d = dialog();
		assertEquals(4, d.mode);
		assertEquals("High scores", new String(d.title));
		assertArrayEquals(new int[] { 900, 700, 500, 300, 100 }, GameScreen.highScores);
		press(SELECT);
		menu(0);
	}

	@Test
	public void d_helpTopicsCloseWithBack() throws Exception {
		choose(15);
		menu(5);
		// Help items 27 to 29 show text 30+i under title 27+i, and soft right closes each one back
		// to the help menu (menu 5).
		for (int i = 0; i < 3; i++) {
			choose(27 + i);
			Dialog d = dialog();
			assertEquals(GameScreen.texts[30 + i], new String(d.text));
			assertEquals(GameScreen.texts[27 + i], new String(d.title));
			press(SOFT_RIGHT);
			menu(5);
		}
		press(SOFT_RIGHT);
		menu(0);
	}

	@Test
	public void e_aboutShowsVersion() throws Exception {
		choose(16);
		assertEquals("A running game\nV 1.0.0\nThanks for playing!", new String(dialog().text));
		press(SOFT_RIGHT);
		menu(0);
	}

	@Test
	public void f_exitAsksFirst() throws Exception {
		// Soft right on the main menu asks before exiting: soft right again cancels, and soft left
		// confirms and ends the MIDlet.
		press(SOFT_RIGHT);
		Dialog d = dialog();
		assertEquals(1, d.mode);
		assertEquals("Are you sure?", new String(d.text));
		press(SOFT_RIGHT);
		menu(0);
		press(SOFT_RIGHT);
		dialog();
		press(SOFT_LEFT);
		assertTrue(waitFor(3000, () -> Mid.instance == null));
		assertFalse(GameScreen.running);
		assertNoTrace();
	}
}
