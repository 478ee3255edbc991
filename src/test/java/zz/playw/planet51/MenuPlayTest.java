/*
 * Checks the main menu's Play item in one session, started after the first language is chosen. The
 * tests run in name order, and each one writes or reads the save record sgotr. Its first ints hold
 * 25, -1, the highest unlocked level, the lives and the score.
 */
package zz.playw.planet51;

import static host.Emulator.*;
import static org.junit.Assert.*;
import static zz.playw.planet51.MenuSteps.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play from the main menu: level select without a save; Continue or New with one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPlayTest {

	@BeforeClass
	public static void begin() throws Exception {
		toMainMenu();
	}

	@Test
	public void a_withoutSaveToLevelSelect() throws Exception {
		choose(10);
		menu(8);
		assertEquals(3, Player.lives);
		assertEquals(0, Player.maxLevel);
		// the new game is saved: marker, maxLevel, lives
		assertArrayEquals(new int[] { 25, -1, 0, 3 }, readInts("sgotr", 4));
		press(SOFT_RIGHT);
		menu(0);
	}

	@Test
	public void b_continueMovesThroughUnlockedLevels() throws Exception {
		// a save at level 2 of 3 unlocked, 1 life, 700 points
		saveInts("sgotr", 25, -1, 2, 1, 700, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		choose(10);
		menu(1);
		choose(19);
		menu(8);
		assertEquals(1, Player.lives);
		assertEquals(700, Player.score);
		assertEquals(1, GameScreen.levelIndex);
		int[] keys = { UP, UP, DOWN, DOWN, DOWN };
		// The trace starts at level 1 with level 2 unlocked: up goes to 2, up again stays at 2,
		// down goes to 1 and then 0, and down again stays at 0.
		int[] levels = { 2, 2, 1, 0, 0 };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals(levels[i], GameScreen.levelIndex);
		}
		press(SOFT_RIGHT);
		menu(1);
	}

	@Test
	public void c_newGameAsksAndClearsTheSave() throws Exception {
		choose(18);
		Dialog d = dialog();
		assertEquals(GameScreen.texts[20], new String(d.text));
		// Soft right declines the new game, and the save keeps 1 life. Soft left then resets the
		// save to 3 lives, level 0 and score 0.
		press(SOFT_RIGHT);
		menu(1);
		assertEquals(1, readInts("sgotr", 4)[3]);
		choose(18);
		dialog();
		press(SOFT_LEFT);
		menu(8);
		assertEquals(3, Player.lives);
		assertEquals(0, Player.maxLevel);
		assertEquals(0, GameScreen.levelIndex);
		assertArrayEquals(new int[] { 25, -1, 0, 3, 0 }, readInts("sgotr", 5));
	}
}
