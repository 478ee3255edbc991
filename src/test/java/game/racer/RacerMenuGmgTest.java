package game.racer;

import static game.racer.RacerSteps.*;
import static host.Emulator.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import z.playw.planet51racer.Mid;

/** GMG mode: More games is in the menu without sflags, and yes opens the GMG URL. */
public class RacerMenuGmgTest {

	@Test
	public void moreGamesOpensTheGmgUrl() throws Exception {
		startRacer("GMG-Mode: on", "GMG-URL: http://localhost:8080/games");
		toMainMenu();
		assertArrayEquals(new short[] { 11, 22, 26, 14, 15, 16 }, items());
		choose(14);
		assertEquals(text(57), new String(dialog().text));
		press(SOFT_LEFT);
		assertTrue(waitFor(3000, () -> Mid.instance == null));
		assertEquals(Arrays.asList("http://localhost:8080/games"), requests);
		assertNoTrace();
	}
}
