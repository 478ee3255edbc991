package game.racer;

import static game.racer.RacerSteps.*;
import static host.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.planet51racer.Mid;
import zz.playw.j2me.graphics.BitmapFont;

/** A new game on a fresh store: the opening cinematic, level 1's intro and its story lines, the countdown, then driving with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacerRaceNewGameTest {

	@BeforeClass
	public static void begin() throws Exception {
		startRacer();
		toMainMenu();
	}

	/** The cinematic shows the page's text alone on black. */
	static boolean pageShows(int index) throws Exception {
		return shows(g -> {
		}, g -> {
			BitmapFont font = get("smallWhiteFont");
			char[] page = text(index).toCharArray();
			font.drawLayout(g, page, 0, 0, 240, 300, 3, font.wrapLines(page, 240));
		});
	}

	@Test
	public void a_playShowsTheCinematicPagesThenLevelOne() throws Exception {
		choose(11);
		assertTrue(waitFor(3000, () -> (byte) get("gameState") == 6));
		settle();
		assertEquals(0, (int) get("cinematicId"));
		assertTrue(pageShows(70));
		// left soft, select and 5 turn the page
		press(SOFT_LEFT);
		assertTrue(pageShows(71));
		press(SELECT);
		assertTrue(pageShows(72));
		// the last page has no skip key
		press(SOFT_RIGHT);
		assertTrue(pageShows(72));
		press('5');
		assertTrue(waitFor(5000, () -> (byte) get("gameState") == 2 && !(boolean) get("loading")));
		assertEquals(0, GameCanvas.currentLevel);
		assertEquals(0, GameCanvas.phase);
		assertEquals(672 << 16, CarController.position[0]);
		assertEquals(288 << 16, CarController.position[1]);
		assertEquals(90, CarController.heading);
		assertNoTrace();
	}

	/** The next story line shows: the speaker's name on its bar above the text box. */
	static void line(String name, int[] pair) throws Exception {
		assertTrue(waitFor(3000, () -> (byte) get("speechState") == 2));
		settle();
		assertEquals(text(pair[1]), get("pendingText"));
		BitmapFont big = get("bigFont");
		int bar = Mid.speechBoxY[1] - big.height - 2;
		assertTrue(shows(g -> {
			g.setColor(0);
			g.fillRect(0, bar, 240, big.height + 2);
		}, g -> big.drawString(g, name, 120, bar + 1, 17)));
		assertTrue(shows(g -> {
			g.setColor(0xFF9966);
			g.fillRect(0, Mid.speechBoxY[1], 240, Mid.speechBoxHeight[1]);
		}, g -> {
			BitmapFont font = get("smallWhiteFont");
			char[] words = text(pair[1]).toCharArray();
			font.drawLayout(g, words, 0, Mid.speechBoxY[1], 240, Mid.speechBoxHeight[1], 3, font.wrapLines(words, 240));
		}));
	}

	@Test
	public void b_introStoryLinesCloseAndSkip() throws Exception {
		int[][] row = TransitionTables.dialogues[TransitionTables.startOffsets[0]];
		assertTrue(row.length > 3);
		line("ECKLE", row[0]);
		// the countdown waits while a line shows
		assertEquals(75, (int) get("countdown"));
		press(SELECT);
		line("LEM", row[1]);
		press(SOFT_LEFT);
		line("ECKLE", row[2]);
		press(SOFT_RIGHT);
		assertTrue(waitFor(1000, () -> (int) get("activeDialogue") == -1));
		settle();
		assertEquals(0, (byte) get("speechState"));
		assertEquals(0, GameCanvas.speechBox);
		assertNoTrace();
	}

	@Test
	public void c_countdownStartsTheRace() throws Exception {
		assertTrue(waitFor(1000, () -> (int) get("countdown") < 70));
		assertEquals(0, GameCanvas.phase);
		assertEquals(0, CarController.getSpeed());
		racing();
		assertTrue((int) get("bonus") >= 199);
		// the HUD shows the score and the time left
		assertTrue(hudShows("0000000", 97, 24));
		assertTrue(waitFor(1000, () -> hudShows(String.format("%04d", (int) get("bonus")), 13, 15)));
		assertEquals(1, CarController.getInstance().getMode());
		assertTrue(waitFor(1000, () -> CarController.getSpeed() > 0));
	}

	@Test
	public void d_keysSteerAndSwitchTheMode() throws Exception {
		int x = CarController.position[0];
		int camera = GameCanvas.cameraPos[0];
		Thread.sleep(500);
		// the car drives on by itself and the camera follows it
		assertTrue(CarController.position[0] > x);
		assertTrue(GameCanvas.cameraPos[0] > camera);
		CarController car = CarController.getInstance();
		hold(RIGHT);
		assertEquals(1, car.steerDir);
		assertTrue(CarController.heading > 90);
		release(RIGHT);
		assertEquals(0, car.steerDir);
		int heading = CarController.heading;
		hold('4');
		assertEquals(-1, car.steerDir);
		assertTrue(CarController.heading < heading);
		release('4');
		assertEquals(0, car.steerDir);
		// select backs up while held (MODE_REVERSE), 0 spins at a fixed speed (MODE_SPIN); letting go drives on (MODE_ACCEL)
		hold(SELECT);
		assertEquals(4, car.getMode());
		assertTrue(waitFor(1000, () -> CarController.getSpeed() < 0));
		release(SELECT);
		assertEquals(1, car.getMode());
		hold('0');
		assertEquals(3, car.getMode());
		assertEquals(192, CarController.getSpeed());
		release('0');
		assertEquals(1, car.getMode());
		assertEquals(0, car.steerDir);
		assertNoTrace();
	}

	static boolean onRoad(int x, int y) {
		boolean acrossX = x >= 192 && x < 1344, acrossY = y >= 192 && y < 1344;
		return acrossX && (y < 384 || y >= 1152) || acrossY && (x < 384 || x >= 1152);
	}

	@Test
	public void e_wallsGrassObstaclesAndPowerUps() throws Exception {
		// on the grass beside the infield wall (x 640), driving at it: the wall stops and costs fuel
		place(616, 760, 90);
		assertTrue(waitFor(1000, () -> CarController.getFuel() == 900));
		settle();
		assertTrue(CarController.position[0] >> 16 < 640 - 21);
		assertTrue(CarController.isInvulnerable());
		// the fuel bar in the HUD is 42 px at full fuel
		int[] pixels = screen();
		int bar = 0;
		for (int i = 100; i < 180; i++) {
			bar += pixels[56 * 240 + i] == 0xff30d030 ? 1 : 0;
		}
		assertEquals(42 * 900 / 1000, bar);
		// ten ticks off the road put it back on a recorded road position
		assertTrue(waitFor(2000, () -> onRoad(CarController.position[0] >> 16, CarController.position[1] >> 16)));
		// a barrel on the right road
		assertTrue(waitFor(3000, () -> !CarController.isInvulnerable()));
		place(1324, 670, 180);
		assertTrue(waitFor(1000, () -> CarController.getFuel() == 800));
		settle();
		assertTrue(CarController.position[1] >> 16 < 704 - 12);
		// the crash plays, and once it has played the car is no longer hit
		assertTrue(CarController.isHit());
		assertTrue(waitFor(3000, () -> !CarController.isHit()));
		// the top-speed power-up on the top road (spawned when the car enters the next block)
		place(660, 288, 90);
		Thread.sleep(300);
		place(1100, 288, 90);
		assertTrue(waitFor(2000, () -> CarController.hasPowerUp(0)));
		assertTrue(waitFor(2000, () -> CarController.getSpeed() > 288));
		assertNoTrace();
	}
}
