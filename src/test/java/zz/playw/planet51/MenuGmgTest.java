package zz.playw.planet51;

import static host.Emulator.*;
import static org.junit.Assert.*;
import static zz.playw.planet51.MenuSteps.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A second start (language saved) in GMG mode: the main menu with item 14, More games. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuGmgTest {

	@BeforeClass
	public static void begin() throws Exception {
		startRunner("GMG-Mode: on", "GMG-URL: http://localhost:8080/more");
	}

	@Test
	public void a_savedLanguageOpensMainMenu() throws Exception {
		// during the splash: Italian saved, and read back as a start does
		assertTrue(waitFor(3000, () -> GameScreen.splashStep == 1));
		Mid.countryIndex = 3;
		Mid.saveState();
		Mid.countryIndex = -1;
		Mid.loadState();
		menu(0);
		assertEquals("Gioca", GameScreen.texts[10]);
		assertArrayEquals(new short[] { 10, 22, 13, 14, 15, 16 }, Mid.canvas.menuEntries);
	}

	@Test
	public void b_moreGamesShowsTheUrl() throws Exception {
		choose(14);
		Dialog d = dialog();
		String text = new String(d.text);
		assertTrue(text, text.startsWith("Altri giochi su "));
		assertTrue(text, text.contains("HTTP://LOCALHO"));
		assertTrue(text, text.endsWith(" ST:8080/MORE"));
		assertEquals("Altri giochi", new String(d.title));
		press(SOFT_RIGHT);
		menu(0);
	}
}
