package zz.playw.planet51;

import static host.Emulator.*;
import static org.junit.Assert.*;
import static zz.playw.planet51.MenuSteps.*;
import static zz.playw.planet51.PlayLevelTest.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheat mode without high scores ("sflags: 001") on level 3: time trial, spikes, power, lives, game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayCheatTest {

	@BeforeClass
	public static void begin() throws Exception {
		toMainMenu("sflags: 001");
	}

	@Test
	public void a_timeTrialCountsDownThenTimeIsUp() throws Exception {
		// the first key turned cheat mode on; a new game has every level
		assertTrue(GameScreen.cheatMode);
		choose(10);
		menu(8);
		assertEquals(5, Player.maxLevel);
		press(UP);
		press(UP);
		playLevel(2);
		int[] score = screen(150, 46, 26, 14);
		press('9');
		assertTrue(Track.timeTrial);
		// level 3 has 160 s: the HUD shows the clock in place of the score
		assertTrue(waitFor(3000, () -> Track.timeLeft < 159000 && Track.minutes == 2 && Track.seconds < 39));
		assertTrue(waitFor(2000, () -> !Arrays.equals(score, screen(150, 46, 26, 14))));
		assertTrue(shows(150, 46, 26, 14, BLUE));
		// a pause holds the clock
		int left = Track.timeLeft;
		press(SOFT_RIGHT);
		assertTrue(waitFor(2000, () -> GameScreen.gameState == 6));
		Thread.sleep(1500);
		choose(34);
		assertEquals(4, GameScreen.gameState);
		assertTrue(left - Track.timeLeft < 1200);
		// two seconds before the end: "HURRY UP!" [66]
		Track.startTime -= Track.timeLeft - 2000;
		assertTrue(shows(0, 76, 176, 14, YELLOW));
		// time up: the overlay and "TIME" "UP!" [64] [65], the runner held
		assertTrue(waitFor(3000, () -> Track.timeLeft < 0 && Track.timeUp));
		assertTrue(shows(40, 100, 96, 20, 0xcc2222));
		assertTrue(shows(0, 88, 176, 14, YELLOW));
		assertTrue(shows(0, 118, 176, 14, YELLOW));
		assertEquals(0, Track.minutes * 60 + Track.seconds);
		hold(RIGHT);
		int x = Player.pixelX;
		Thread.sleep(500);
		assertEquals(x, Player.pixelX);
		release(RIGHT);
		// three seconds later a life is lost and the clock starts again
		assertTrue(waitFor(5000, () -> Player.lives == 2 && !Track.timeUp));
		assertTrue(Track.timeLeft > 150000);
		press('9');
		assertFalse(Track.timeTrial);
		landed();
		assertNoTrace();
	}

	@Test
	public void b_invincibleOverSpikesThenHurt() throws Exception {
		press('0');
		assertEquals(0, Player.damage);
		hold(RIGHT);
		assertTrue(waitFor(5000, () -> Player.pixelX >= 200));
		release(RIGHT);
		assertEquals(2, Player.lives);
		press('0');
		assertEquals(400, Player.damage);
		hold(LEFT);
		assertTrue(waitFor(5000, () -> Player.lives == 1 && Player.pixelX == 32));
		release(LEFT);
		landed();
	}

	@Test
	public void c_powerLetsTheRunnerHover() throws Exception {
		press('#');
		assertTrue(Player.powered);
		hold(UP);
		assertTrue(waitFor(3000, () -> Player.hovering));
		int y = Player.pixelY;
		Thread.sleep(300);
		// hovering sinks at 0.5 px a tick
		assertTrue(Player.pixelY - y <= 4);
		release(UP);
		landed();
	}

	@Test
	public void d_starTakesTheLastLivesWithoutHighScores() throws Exception {
		press('*');
		assertEquals(0, Player.lives);
		press('*');
		assertTrue(waitFor(2000, () -> GameScreen.gameState == 8));
		press(SELECT);
		menu(0);
		assertNull(Mid.openRecord("lhp51_otr"));
		assertEquals(3, readInts("sgotr", 4)[3]);
	}
}
