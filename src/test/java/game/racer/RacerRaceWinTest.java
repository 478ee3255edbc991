/*
 * Plays one new game through its first three levels. The tests run in name order and each picks up
 * the race the previous one left, all from the single start in begin. The car is moved with place,
 * and progress through rings and gates is read from nextCheckpoint. After each win, levelEnds
 * waits for the won screen, select goes on, skipIntro starts the next race, and the saved record
 * holds the new level index and the running score.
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

/** Each level type's win rule, from a new game: rings (level 1), gates against the rival (level 2), coins (level 3); the level-complete screen goes on to the next level and saves it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacerRaceWinTest {

	@BeforeClass
	public static void begin() throws Exception {
		startRacer();
		toMainMenu();
		choose(11);
		assertTrue(waitFor(3000, () -> (byte) get("gameState") == 6));
		// the skip key leaves the cinematic from its first page
		press(SOFT_RIGHT);
		skipIntro();
		assertEquals(0, GameCanvas.currentLevel);
	}

	/**
	 * The count of rings or gates passed so far in the current level.
	 */
	static int node() throws Exception {
		return get("nextCheckpoint");
	}

	/** Backs up from the middle of a ring's 64-px cell (level type 3). */
	static void backUpThrough(int x, int y, int heading) throws Exception {
		place(x, y, heading);
		hold(SELECT);
		Thread.sleep(300);
		release(SELECT);
	}

	@Test
	public void a_ringsInOrderWinLevelOne() throws Exception {
		backUpThrough(928, 288, 90);
		assertEquals(1, node());
		// driving forward through ring 1 does not count
		assertTrue(waitFor(1000, () -> CarController.getSpeed() > 0));
		place(1248, 672, 180);
		Thread.sleep(300);
		assertEquals(1, node());
		// nor does ring 2 before ring 1
		backUpThrough(800, 1248, 270);
		assertEquals(1, node());
		backUpThrough(1248, 672, 180);
		assertEquals(2, node());
		backUpThrough(800, 1248, 270);
		// With rings 0 and 1 passed, backing through the ring at (800, 1248) is the last one, so
		// the phase becomes 3 (won) at once.
		assertEquals(3, GameCanvas.phase);
		levelEnds(4);
		// the ring bonus and the total
		assertTrue(screenShows("smallWhiteFont", text(127), 120, 90));
		assertTrue(screenShows("smallWhiteFont", "1500", 120, 120));
		assertTrue(screenShows("smallWhiteFont", "1500", 120, 180));
		press(SELECT);
		skipIntro();
		assertEquals(1, GameCanvas.currentLevel);
		// The save holds level index 1 and the 1500 carried into it.
		assertArrayEquals(new int[] { 1, 1500 }, RacerMenuPlayTest.savedGame());
	}

	@Test
	public void b_rivalAtTheEndGateFirstLoses() throws Exception {
		// the rival's collision box spans the car's eight outline points, in each of the 12 directions
		for (int d = 0; d < 12; d++) {
			// Starts at 100 and -100 so that probe offsets inside that range replace them. Each
			// direction has 8 x, y pairs in 16 entries, which are compared with the 4 edges
			// entries per direction: min x, min y, max x, max y.
			int[] box = { 100, 100, -100, -100 };
			for (int p = d * 16; p < d * 16 + 16; p += 2) {
				box[0] = Math.min(box[0], Mid.probePoints[p]);
				box[1] = Math.min(box[1], Mid.probePoints[p + 1]);
				box[2] = Math.max(box[2], Mid.probePoints[p]);
				box[3] = Math.max(box[3], Mid.probePoints[p + 1]);
			}
			assertArrayEquals("direction " + d, box, Arrays.copyOfRange(CarController.getInstance().edges, d * 4, d * 4 + 4));
		}
		// Puts the rival at (600, 288), by the last gate (608, 288) of the next test, so it
		// finishes first and the race is lost (phase 2).
		int[] rival = get("rivalPos");
		rival[0] = 600 << 16;
		rival[1] = 288 << 16;
		assertTrue(waitFor(1000, () -> GameCanvas.phase == 2));
		levelEnds(3);
		// Select after a loss retries the same level, so level 2 runs again for the next test.
		press(SELECT);
		skipIntro();
	}

	@Test
	public void c_gatesInOrderWinLevelTwo() throws Exception {
		int[][] gates = { { 928, 288 }, { 1248, 544 }, { 1248, 928 }, { 928, 1248 }, { 544, 1248 }, { 288, 864 }, { 608, 288 } };
		int[] headings = { 90, 180, 180, 270, 270, 0, 90 };
		// Gate 2 before gate 0 does not count, so the count stays 0.
		place(gates[2][0], gates[2][1], headings[2]);
		Thread.sleep(300);
		assertEquals(0, node());
		for (int i = 0; i < gates.length; i++) {
			place(gates[i][0], gates[i][1], headings[i]);
			final int n = i + 1;
			// The last gate can set phase 3 instead of raising the count to 7, so either one ends
			// the wait.
			assertTrue("gate " + i, waitFor(1000, () -> node() == n || GameCanvas.phase == 3));
		}
		assertTrue(waitFor(1000, () -> GameCanvas.phase == 3));
		levelEnds(4);
		assertTrue(screenShows("smallWhiteFont", text(68), 120, 90));
		assertTrue(screenShows("smallWhiteFont", "3000", 120, 120));
		// 4500 is the 1500 from level 1 plus the 3000 gate bonus.
		assertTrue(screenShows("smallWhiteFont", "4500", 120, 180));
		press(SELECT);
		skipIntro();
		assertEquals(2, GameCanvas.currentLevel);
		assertArrayEquals(new int[] { 2, 4500 }, RacerMenuPlayTest.savedGame());
	}

	@Test
	public void d_sixCoinsWinLevelThree() throws Exception {
		int[][] coins = { { 800, 288 }, { 928, 288 }, { 1056, 288 }, { 1248, 544 }, { 1248, 672 }, { 1248, 800 } };
		int[] headings = { 90, 90, 90, 180, 180, 180 };
		for (int i = 0; i < coins.length; i++) {
			place(coins[i][0], coins[i][1], headings[i]);
			final int n = i + 1;
			assertTrue("coin " + i, waitFor(2000, () -> CarController.getCoinCount() == n));
			// Each coin adds 100 to the 4500 carried in, for example 4800 after the third.
			assertEquals(4500 + 100 * n, (int) get("score"));
			assertTrue(waitFor(500, () -> hudShows("0" + n, 37, 52)));
		}
		assertEquals(3, GameCanvas.phase);
		levelEnds(4);
		assertTrue(screenShows("smallWhiteFont", "    X 6 = 600", 120, 120));
		// 5100 is 4500 plus the 600 coin bonus shown above.
		assertTrue(screenShows("smallWhiteFont", "5100", 120, 180));
		press(SELECT);
		skipIntro();
		assertEquals(3, GameCanvas.currentLevel);
		assertArrayEquals(new int[] { 3, 5100 }, RacerMenuPlayTest.savedGame());
	}
}
