/*
 * Starts the racer with an sflags value and an mginfourl value but no pg_server, and checks that
 * More games opens a titled info dialog. The test also checks that closing the dialog returns to
 * the main menu with no request made.
 */
package game.racer;

import static game.racer.RacerSteps.*;
import static host.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** sflags 010 without pg_server: More games is in the menu and shows the info text. */
public class RacerMenuMoreGamesInfoTest {

	@Test
	public void moreGamesShowsTheInfoUrl() throws Exception {
		startRacer("sflags: 010", "mginfourl: localhost/games");
		toMainMenu();
		assertArrayEquals(new short[] { 11, 22, 26, 14, 15, 16 }, items());
		choose(14);
		TextPager d = dialog();
		String info = new String(d.text);
		// Message 58 has its $MGINFOURL placeholder replaced by the mginfourl value, so here it
		// ends with localhost/games.
		assertEquals(text(58).replace("$MGINFOURL", "localhost/games"), info);
		assertTrue(info, info.endsWith("localhost/games"));
		assertEquals(text(14), new String(d.title));
		press(SOFT_RIGHT);
		menu(0);
		assertTrue(requests.isEmpty());
	}
}
