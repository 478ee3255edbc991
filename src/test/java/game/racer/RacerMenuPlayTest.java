package game.racer;

import static game.racer.RacerSteps.*;
import static host.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.planet51racer.Mid;

/** Play with a saved game: New game asks first and clears the save; a score made on the last level reaches the table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacerMenuPlayTest {

	@BeforeClass
	public static void begin() throws Exception {
		startRacer();
		toMainMenu();
	}

	static void saveGame(int level, int score) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(level);
		out.writeInt(score);
		Mid.writeRecord("sg", bytes);
	}

	/** Saves the game, continues it from the main menu and skips the level's intro. */
	static void continueAt(int level, int score) throws Exception {
		saveGame(level, score);
		choose(11);
		menu(1);
		choose(19);
		skipIntro();
	}

	static int[] savedGame() throws Exception {
		DataInputStream in = Mid.openRecord("sg");
		return new int[] { in.readInt(), in.readInt() };
	}

	@Test
	public void a_lastLevelScoreReachesTheTable() throws Exception {
		saveGame(7, 27000);
		// the game's cheat 7-7-9-9 wins the next race at once
		for (char c : "7799".toCharArray()) {
			press(c);
		}
		choose(11);
		menu(1);
		choose(19);
		assertTrue(waitFor(15000, () -> (byte) get("gameState") == 2));
		// select skips the messages, goes on after the last level and skips the closing cinematic
		for (int i = 0; i < 60 && (byte) get("gameState") != 1; i++) {
			press(SELECT);
		}
		menu(100);
		assertEquals(1, (int) get("activeIndex"));
		int[] table = { 30000, 27000, 25000, 20000, 15000 };
		assertArrayEquals(table, Mid.highScores);
		assertArrayEquals(table, Arrays.copyOfRange(savedSettings(), 1, 6));
		assertArrayEquals(new int[] { 0, 0 }, savedGame());
		press(SOFT_RIGHT);
		menu(0);
	}

	@Test
	public void b_newGameAsksAndClearsTheSave() throws Exception {
		saveGame(3, 5000);
		choose(11);
		menu(1);
		assertArrayEquals(new short[] { 19, 18 }, items());
		choose(18);
		TextPager d = dialog();
		assertEquals(text(20), new String(d.text));
		press(SOFT_RIGHT);
		menu(1);
		assertArrayEquals(new int[] { 3, 5000 }, savedGame());
		choose(18);
		dialog();
		press(SOFT_LEFT);
		assertTrue(waitFor(3000, () -> (byte) get("gameState") == 6));
		settle();
		assertEquals(0, (int) get("cinematicId"));
		assertArrayEquals(new int[] { 0, 0 }, savedGame());
		assertNoTrace();
	}
}
