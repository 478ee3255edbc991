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

/** Level 7 continued with 26000 points: its first ring, then losing on time and on fuel, retrying, and quitting with a score that ranks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacerRaceLoseTest {

	@BeforeClass
	public static void begin() throws Exception {
		startRacer();
		toMainMenu();
		RacerMenuPlayTest.continueAt(6, 26000);
		assertEquals(6, GameCanvas.currentLevel);
	}

	@Test
	public void a_firstRingCountsOnlyBackingThrough() throws Exception {
		// driving forward into the first ring's cell does not pass it
		place(960, 288, 90);
		assertTrue(waitFor(2000, () -> CarController.position[0] >> 16 > 1088));
		assertEquals(0, (int) get("nextCheckpoint"));
		assertTrue(hudShows("00", 37, 52));
		// backing through it passes it once its sparkle has played, and the HUD counts it
		place(1056, 288, 90);
		hold(SELECT);
		assertTrue(waitFor(1000, () -> (int) get("nextCheckpoint") == 1));
		release(SELECT);
		assertTrue(waitFor(1000, () -> hudShows("01", 37, 52)));
	}

	@Test
	public void b_timeRunsOutThenSelectRetries() throws Exception {
		set("bonus", 1);
		assertTrue(waitFor(1000, () -> GameCanvas.phase == 2));
		levelEnds(3);
		assertTrue(screenShows("smallWhiteFont", "GAME OVER", 120, 150));
		press(SELECT);
		assertTrue(waitFor(1000, () -> (byte) get("gameState") == 2 && GameCanvas.phase == 0));
		settle();
		assertEquals(26000, (int) get("score"));
		assertEquals(0, (int) get("nextCheckpoint"));
		assertEquals(1000, CarController.getFuel());
		skipIntro();
		// the level's bonus again (the first race tick may have taken one)
		assertTrue((int) get("bonus") >= 149);
	}

	@Test
	public void c_fuelRunsOutThenTheRightSoftKeyQuits() throws Exception {
		CarController.addFuel(-900);
		// on the grass, driving at the infield wall
		place(616, 760, 90);
		assertTrue(waitFor(1000, () -> GameCanvas.phase == 2));
		assertEquals(0, CarController.getFuel());
		levelEnds(3);
		press(SOFT_RIGHT);
		menu(100);
		assertEquals(1, (int) get("activeIndex"));
		int[] table = { 30000, 26000, 25000, 20000, 15000 };
		assertArrayEquals(table, Mid.highScores);
		assertArrayEquals(table, Arrays.copyOfRange(savedSettings(), 1, 6));
		assertArrayEquals(new int[] { 0, 0 }, RacerMenuPlayTest.savedGame());
	}
}
