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

/** The ends of a game: the last level won, and the last life lost; both through the high scores to the menu. Then items taken out of order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayEndTest {

	@BeforeClass
	public static void begin() throws Exception {
		toMainMenu();
	}

	/** A save at the given level, all levels up to it unlocked, with the first ints of the taken ids. */
	static void continueAt(int level, int lives, int score, int... taken) throws Exception {
		int[] save = { 25, -1, level, lives, score, 0, 0, 0, 0, level, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(taken, 0, save, 10, taken.length);
		saveInts("sgotr", save);
		choose(10);
		menu(1);
		choose(19);
		playLevel(level);
	}

	/** The high-score table after the end screen; select closes it on the main menu. */
	static void highScoresThenMenu(int score) throws Exception {
		press(SELECT);
		Dialog d = dialog();
		assertEquals(4, d.mode);
		int[] table = readInts("lhp51_otr", 5);
		assertArrayEquals(table, GameScreen.highScores);
		assertTrue(Arrays.toString(table), Arrays.stream(table).anyMatch(v -> v == score));
		press(SELECT);
		menu(0);
		// the game is reset in the save
		assertArrayEquals(new int[] { 3, 0 }, Arrays.copyOfRange(readInts("sgotr", 5), 3, 5));
	}

	@Test
	public void a_lastLevelWonShowsTheWinScreen() throws Exception {
		continueAt(5, 3, 1000);
		// a gap, the spikes, the step, a gap, the enemy
		runJumping(140, 235, 330, 370, 490);
		// the trap holds the runner until 5 is pressed six times
		assertTrue(waitFor(10000, () -> Player.stunCount > 0));
		int x = Player.pixelX;
		for (int i = 0; i < 6; i++) {
			assertEquals(x, Player.pixelX);
			press('5');
		}
		assertEquals(0, Player.stunCount);
		runJumping(685);
		assertTrue(waitFor(10000, () -> GameScreen.gameState == 5));
		release(RIGHT);
		assertEquals(3, Player.lives);
		assertTrue(waitFor(10000, () -> GameScreen.gameState == 8 && GameScreen.screenState == 3));
		assertEquals(5, Player.maxLevel);
		// "YOU WIN" and [67] at the bottom
		assertTrue(shows(0, 104, 176, 14, YELLOW));
		assertTrue(shows(0, 198, 176, 14, YELLOW));
		int score = Player.score;
		assertTrue(score > 1000 + 500);
		highScoresThenMenu(score);
	}

	@Test
	public void b_hitAndFallEndTheGame() throws Exception {
		// on the last level, so that only the lives tell the end screens apart
		continueAt(5, 1, 100);
		// over the gap, the spikes, the step and the gap into the enemy
		runJumping(140, 235, 330, 370);
		assertTrue(waitFor(5000, () -> Player.state == 6));
		assertTrue(waitFor(5000, () -> Player.lives == 0));
		release(RIGHT);
		// the level restarts
		assertEquals(32, Player.pixelX);
		landed();
		// into the gap: no life left
		hold(RIGHT);
		assertTrue(waitFor(5000, () -> GameScreen.gameState == 8));
		release(RIGHT);
		assertEquals(-1, Player.lives);
		// "GAME OVER" with [67] under the top banner
		assertTrue(shows(0, 88, 176, 14, YELLOW));
		highScoresThenMenu(Player.score);
	}

	@Test
	public void c_itemsTakenOutOfOrderStayTaken() throws Exception {
		// level 4: the items at columns 24 and 14 taken in that order (collected[9], [10])
		continueAt(3, 3, 0, 0, 0, 24 << 16 | 14 << 8);
		for (int i = 0; i < Track.entityCount; i++) {
			int column = Track.entities[i * 4] & 0xff;
			assertFalse("collectible " + column + " back", Track.entities[i * 4 + 2] == 6 && (column == 14 || column == 24));
		}
	}
}
