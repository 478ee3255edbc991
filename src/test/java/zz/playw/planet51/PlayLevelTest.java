package zz.playw.planet51;

import static host.Emulator.*;
import static org.junit.Assert.*;
import static zz.playw.planet51.MenuSteps.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import zz.playw.j2me.graphics.SpriteSet;
import zz.playw.j2me.util.KeyInputBuffer;

/** Level 1 played through: intro, moving and jumping, collecting, a fall, the win; then pause on level 2. Then keys and sprite sets. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {

	/** Font colours of f1.ajofont: style 0, 1, 2. */
	static final int BLUE = 0x2255aa, RED = 0xee0000, YELLOW = 0xffdd00;
	/** The runner's frames (player.ajo). */
	static final int[] RUNNER = { 0xff8800, 0xff9900, 0xff7700, 0xffaa00, 0xee8800 };

	/** The description band of level 1's intro. */
	static int[] intro;

	@BeforeClass
	public static void begin() throws Exception {
		toMainMenu();
	}

	/** The screen's pixels in a box, as 0xRRGGBB. */
	static int[] screen(int x, int y, int w, int h) {
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage()).getImage();
		int[] rgb = image.getRGB(x, y, w, h, null, 0, w);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	/** Pixels of (nearly: font edges are smoothed) one of the colours in a box. */
	static int count(int x, int y, int w, int h, int... colours) {
		int n = 0;
		for (int pixel : screen(x, y, w, h)) {
			for (int colour : colours) {
				if (Math.abs((pixel >> 16) - (colour >> 16)) < 24 && Math.abs((pixel >> 8 & 255) - (colour >> 8 & 255)) < 24
						&& Math.abs((pixel & 255) - (colour & 255)) < 24) {
					n++;
				}
			}
		}
		return n;
	}

	/** Within two seconds the box shows one of the colours (blinking texts included). */
	static boolean shows(int x, int y, int w, int h, int... colours) throws Exception {
		return waitFor(2000, () -> count(x, y, w, h, colours) > 0);
	}

	/** Select on level select, wait for the loaded intro, start, wait for the landing. */
	static void playLevel(int index) throws Exception {
		menu(8);
		assertEquals(index, GameScreen.levelIndex);
		press(SELECT);
		assertTrue(waitFor(10000, () -> GameScreen.gameState == 1 && GameScreen.levelLoaded));
		press(SELECT);
		landed();
	}

	static void landed() throws Exception {
		assertTrue(waitFor(5000, () -> GameScreen.gameState == 4 && Player.state == 1 && Player.pixelY == 96));
	}

	/** Holds right and jumps each time the runner passes x on the ground; ends holding right. */
	static void runJumping(int... xs) throws Exception {
		hold(RIGHT);
		for (int x : xs) {
			assertTrue("x " + x, waitFor(10000, () -> Player.pixelX >= x && (Player.state == 1 || Player.state == 2)));
			press(UP);
		}
	}

	/** The runner on screen where the camera puts it. */
	static boolean runnerShown() throws Exception {
		return shows(Player.pixelX - GameScreen.cameraX - 3, Player.pixelY + GameScreen.viewY - 16, 6, 10, RUNNER);
	}

	@Test
	public void a_introThenRunAndJump() throws Exception {
		choose(10);
		menu(8);
		press(SELECT);
		assertTrue(waitFor(10000, () -> GameScreen.gameState == 1 && GameScreen.levelLoaded));
		assertEquals(3, GameScreen.screenState);
		// "Level 1:", the description [69] and the intro animation in the middle
		assertTrue(shows(0, 0, 176, 12, RED));
		assertTrue(shows(0, 12, 176, 20, RED));
		assertTrue(count(72, 94, 32, 32, 0xff8800, 0xffaa00) > 900);
		intro = screen(0, 12, 176, 20);
		press(SELECT);
		landed();
		assertEquals(32, Player.pixelX);
		assertEquals(0, GameScreen.cameraX);
		assertTrue(runnerShown());
		// HUD: lives, collectibles, score
		assertTrue(shows(30, 46, 40, 14, BLUE));
		assertTrue(shows(112, 46, 30, 14, BLUE));
		assertTrue(shows(150, 46, 26, 14, BLUE));

		// digits: 6 right, 4 left, 2 jump
		hold('6');
		assertTrue(waitFor(5000, () -> Player.pixelX >= 100));
		release('6');
		assertTrue(waitFor(3000, () -> Player.state == 1 && GameScreen.cameraX == Player.pixelX - 58));
		assertTrue(runnerShown());
		int x = Player.pixelX;
		hold('4');
		assertTrue(waitFor(3000, () -> Player.pixelX < x - 20 && Player.facingLeft));
		release('4');
		press('2');
		assertTrue(waitFor(2000, () -> Player.pixelY < 80));
		landed();
		assertNoTrace();
	}

	@Test
	public void b_collectiblesStayTakenAfterAFall() throws Exception {
		int score = Player.score;
		int[] hud = screen(100, 46, 76, 14);
		hold(RIGHT);
		assertTrue(waitFor(5000, () -> Player.collectibles == 1 && Player.score >= score + 100));
		assertEquals(8, Player.collected[0]);
		assertTrue(waitFor(2000, () -> !Arrays.equals(hud, screen(100, 46, 76, 14))));
		// into the gap at columns 14-15: a life lost, the level restarted
		int[] lives = screen(30, 46, 40, 14);
		assertTrue(waitFor(5000, () -> Player.lives == 2 && Player.pixelX == 32));
		release(RIGHT);
		assertTrue(waitFor(2000, () -> !Arrays.equals(lives, screen(30, 46, 40, 14))));
		int taken = Player.collectibles;
		for (int i = 0; i < Track.entityCount; i++) {
			if (Track.entities[i * 4 + 2] == 6) {
				int column = Track.entities[i * 4] & 0xff;
				assertFalse("collectible " + column + " back",
						column == (Player.collected[0] & 0xff) || column == (Player.collected[1] & 0xff));
			}
		}
		landed();
		hold(RIGHT);
		assertTrue(waitFor(5000, () -> Player.pixelX >= 160));
		release(RIGHT);
		assertEquals(taken, Player.collectibles);
		assertNoTrace();
	}

	@Test
	public void c_winUnlocksAndSavesTheNextLevel() throws Exception {
		runJumping(200);
		assertTrue(waitFor(10000, () -> GameScreen.gameState == 5));
		release(RIGHT);
		assertEquals(2, Player.lives);
		assertTrue(Player.pixelX >= 576);
		assertTrue(shows(40, 70, 96, 14, YELLOW));
		assertTrue(waitFor(10000, () -> GameScreen.screenState == 2));
		menu(8);
		assertEquals(1, Player.maxLevel);
		assertEquals(1, GameScreen.levelIndex);
		int[] saved = readInts("sgotr", 10);
		assertEquals(1, saved[2]);
		assertEquals(2, saved[3]);
		assertEquals(Player.score, saved[4]);
		assertEquals(1, saved[9]);
	}

	@Test
	public void d_pauseResumeAndQuit() throws Exception {
		press(SELECT);
		assertTrue(waitFor(10000, () -> GameScreen.gameState == 1 && GameScreen.levelLoaded));
		// the intro of level 2 tells another description
		assertTrue(shows(0, 12, 176, 20, RED));
		assertFalse(Arrays.equals(intro, screen(0, 12, 176, 20)));
		press(SELECT);
		landed();
		hold(RIGHT);
		assertTrue(waitFor(5000, () -> Player.pixelX >= 80));
		press(SOFT_RIGHT);
		release(RIGHT);
		paused();
		int x = Player.pixelX;
		Thread.sleep(300);
		assertEquals(x, Player.pixelX);
		choose(34);
		assertTrue(waitFor(2000, () -> GameScreen.gameState == 4));
		// right is no longer held: the runner slows to a stop where it was
		assertTrue(waitFor(3000, () -> Player.state == 1));
		assertTrue(Player.pixelX >= x && Player.pixelX < x + 40);

		// the canvas hidden (a call): paused too
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		paused();
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		paused();
		choose(35);
		Dialog d = dialog();
		assertEquals(1, d.mode);
		assertEquals(GameScreen.texts[42], new String(d.text));
		assertEquals(GameScreen.texts[35], new String(d.title));
		press(SOFT_RIGHT);
		paused();
		choose(35);
		dialog();
		press(SOFT_LEFT);
		menu(0);
		assertEquals(2, readInts("sgotr", 4)[3]);
	}

	@Test
	public void e_keyPressedWhileTheLastIsReadIsKept() throws Exception {
		// this thread presses as the event thread does, while another reads as the game loop does
		KeyInputBuffer keys = new KeyInputBuffer("0^1^2^3^4^5^6^7^8^9");
		AtomicInteger read = new AtomicInteger();
		Thread game = new Thread(() -> {
			while (!Thread.interrupted()) {
				if (keys.nextChar() != '\b') {
					read.incrementAndGet();
				}
			}
		});
		game.start();
		long end = System.currentTimeMillis() + 2000;
		for (int n = 2; System.currentTimeMillis() < end; n += 2) {
			keys.pressKey('5');
			keys.pressKey('5');
			long wait = System.currentTimeMillis() + 1000;
			while (read.get() < n && System.currentTimeMillis() < wait) {
			}
			assertEquals(n, read.get());
		}
		game.interrupt();
	}

	/** A set of one w x 1 frame in one ARGB4444 colour, with one command list: the frame at dx. */
	static byte[] spriteSet(boolean wide, int w, int colour, int dx) {
		byte[] narrow = { 0, 0, 1, (byte) w, 1, 1, 1, 4, (byte) (colour >> 8), (byte) colour, 0, 0, 0, 1, 0, 0, 0, 0,
				(byte) (w - 1 << 4), 0, 1, 0, 1, 0, (byte) dx, 0, 0, 0 };
		byte[] wideSet = { 1, 1, 0, 1, 0, (byte) w, 0, 1, 1, 1, 4, (byte) (colour >> 8), (byte) colour, 0, 0, 0, 1, 0, 0,
				0, 0, (byte) (w - 1 << 4), 0, 1, 0, 1, 0, 0, (byte) (dx >> 8), (byte) dx, 0, 0, 0, 0 };
		return wide ? wideSet : narrow;
	}

	/** The image's pixel at x, y as 0xRRGGBB. */
	static int drawn(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void f_spriteSetsDrawCachedAndWideFrames() throws Exception {
		Image image = Image.createImage(176, 1);
		// a cache cleared and bound again draws the new set, not the one drawn before
		SpriteSet red = new SpriteSet(spriteSet(false, 4, 0xff00, 0), 0, null, false, 0);
		red.bindCache(1);
		SpriteSet.allocateCache(1);
		red.drawFrameImage(image.getGraphics(), 0, 0, 0, (short) 0);
		assertEquals(0xff0000, drawn(image, 0, 0));
		SpriteSet.clearCache(1);
		SpriteSet blue = new SpriteSet(spriteSet(false, 4, 0xf00f, 0), 0, null, false, 0);
		blue.bindCache(1);
		blue.drawFrameImage(image.getGraphics(), 0, 0, 0, (short) 0);
		assertEquals(0x0000ff, drawn(image, 0, 0));
		// wide format: a frame 130 px to the right
		new SpriteSet(spriteSet(true, 2, 0xff00, 130), 0).drawCommands(image.getGraphics(), 0, 0, 0, (byte) 0);
		assertEquals(0xff0000, drawn(image, 130, 0));
		// a set with no cache draws nothing, and drawing goes on
		new SpriteSet(spriteSet(false, 4, 0xff00, 0), 0, null, false, 0).drawFrameImage(image.getGraphics(), 0, 0, 0,
				(short) 0);
		assertEquals(0x0000ff, drawn(image, 0, 0));
	}

	static void paused() throws Exception {
		assertTrue(waitFor(3000, () -> GameScreen.gameState == 6 && GameScreen.menuId == 9 && Mid.canvas.dialog == null));
		assertArrayEquals(new short[] { 34, 35 }, Mid.canvas.menuEntries);
		assertNoTrace();
	}
}
