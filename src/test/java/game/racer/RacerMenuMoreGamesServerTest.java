package game.racer;

import static game.racer.RacerSteps.*;
import static host.Emulator.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.planet51racer.Mid;

/** A second start (language saved) with sflags 010, pg_server and optextendeddata: More games asks, then opens the built URL. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacerMenuMoreGamesServerTest {

	@Test
	public void a_savedLanguageOpensTheCover() throws Exception {
		startRacer("sflags: 010", "pg_server: localhost:8080", "optextendeddata: OPT");
		// during the splash: Italian saved, and read back as a start does
		Mid.countryIndex = 3;
		Mid.saveProgress();
		Mid.countryIndex = -1;
		reloadSettings();
		press(SELECT);
		assertTrue(waitFor(5000, () -> (byte) get("gameState") == 5));
		settle();
		assertEquals("GIOCA", text(11));
		press(SELECT);
		menu(0);
	}

	@Test
	public void b_moreGamesAsksThenOpensThePage() throws Exception {
		choose(14);
		TextPager d = dialog();
		assertEquals(1, d.mode);
		assertEquals(text(57), new String(d.text));
		press(SOFT_RIGHT);
		menu(0);
		assertTrue(requests.isEmpty());
		choose(14);
		dialog();
		press(SOFT_LEFT);
		assertTrue(waitFor(3000, () -> Mid.instance == null));
		assertTrue(Mid.launchUrl, Mid.launchUrl.startsWith("http://localhost:8080/pg/dg?"));
		assertTrue(Mid.launchUrl, Mid.launchUrl.endsWith("&OPT"));
		assertEquals(Mid.launchUrl, requests.get(0));
		assertEquals(1, requests.size());
		assertNoTrace();
	}
}
