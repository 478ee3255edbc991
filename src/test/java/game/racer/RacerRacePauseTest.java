package game.racer;

import static game.racer.RacerSteps.*;
import static host.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A saved game continued after a restart, then the pause menu: from the right soft key, a hidden canvas and a long frame; resume, restart and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacerRacePauseTest {

	@BeforeClass
	public static void begin() throws Exception {
		startRacer();
		toMainMenu();
	}

	@Test
	public void a_continueStartsTheSavedLevelWithItsScore() throws Exception {
		// as left by an earlier run: level 3 reached with 4321 points
		RacerMenuPlayTest.continueAt(2, 4321);
		assertEquals(2, GameCanvas.currentLevel);
		assertEquals(4321, (int) get("score"));
		assertTrue(hudShows("0004321", 97, 24));
		// level 3's own coins are on the track
		assertEquals(8, (int) get("pickupsLeft"));
	}

	static void paused() throws Exception {
		assertTrue(waitFor(1000, () -> GameCanvas.phase == 4));
		settle();
		assertEquals(8, (byte) get("menuState"));
		assertArrayEquals(new short[] { 46, 48, 49 }, items());
	}

	@Test
	public void b_rightSoftKeyPausesAndResumeGoesOn() throws Exception {
		press(SOFT_RIGHT);
		paused();
		int x = CarController.position[0];
		int bonus = get("bonus");
		Thread.sleep(1000);
		assertEquals(x, CarController.position[0]);
		assertEquals(bonus, (int) get("bonus"));
		choose(46);
		assertEquals(1, GameCanvas.phase);
		assertTrue(waitFor(1000, () -> CarController.position[0] != x));
		assertNoTrace();
	}

	@Test
	public void c_hiddenCanvasPausesAndRestartStartsOver() throws Exception {
		Display display = Display.getDisplay(midlet());
		display.setCurrent(new Form(""));
		paused();
		display.setCurrent(canvas());
		// the race so far: the car down the track, a coin taken, a crash
		place(1248, 544, 180);
		set("score", 4421);
		CarController.addFuel(-100);
		choose(48);
		assertTrue(waitFor(1000, () -> GameCanvas.phase == 0));
		settle();
		assertEquals(672 << 16, CarController.position[0]);
		assertEquals(1000, CarController.getFuel());
		assertEquals(4321, (int) get("score"));
		skipIntro();
	}

	@Test
	public void d_longFramePausesAndQuitAsksThenSaves() throws Exception {
		// the race loop has not run for over 2 s
		GameCanvas.lastTime -= 3000;
		paused();
		choose(49);
		assertEquals(text(126), new String(dialog().text));
		press(SOFT_RIGHT);
		paused();
		// the saved game is written again on the way out
		RacerMenuPlayTest.saveGame(0, 0);
		choose(49);
		dialog();
		press(SELECT);
		menu(0);
		assertArrayEquals(new int[] { 2, 4321 }, RacerMenuPlayTest.savedGame());
	}
}
