package game.racer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

/**
 * Full-screen canvas holding the game's state, loaded resources and the load, save and pause
 * logic. Most state is static, so there is only one game at a time.
 */
public final class GameCanvas extends Canvas
{
	public TextPager dialog = null;
	private static int currentStage = 0;
	private static int[] levelTilesX = {4};
	private static int[] levelTilesY = {4};
	/**
	 * A tile is 512 pixels wide, so four tiles give 2048.
	 */
	private static int[] levelWidths = {levelTilesX[0] << 9};
	private static int[] levelHeights = {levelTilesY[0] << 9};
	/**
	 * The shift binds after the subtraction, so this is (2048-240)<<16. It is a 16.16 fixed-point
	 * limit for a 240-pixel view.
	 */
	private static int[] maxScrollX = {levelWidths[0] - 240 << 16};
	private static int[] maxScrollY = {levelHeights[0] - 240 << 16};
	private static int[] tileDataSizes = {445};
	private static int buttonCenterY = 0;
	private static int barWidth = 0;
	private static int buttonOriginY = 0;
	private static int buttonOriginX = 0;
	private static int buttonMaxWidth = 65;
	private static int buttonAnimStep = 5;
	private static byte gameState = 0;
	private static byte subState = 0;
	private static boolean isRunning = false;
	public static byte screenState = 0;
	private static byte displayState = 0;
	private int[] keysToReset = new int[2];
	private int[] heldKeys = new int[2];
	private static int backgroundColor = -16711936;
	private static int[][] imgBuffer = new int[2][];
	private static int[] offBuffer;
	private static Image bubbleImage;
	private static int mapImageWidth;
	private static int mapImageHeight;
	private static int fontHeight;
	private static Image backgroundImage;
	private static long lastFrameTime;
	private static int frameTick = 0;
	private static int shadowColor = -16777216;
	private static int highlightColor = -6951677;
	private static int boxX = 65;
	private static int boxY = 34;
	private static int boxWidth = 126;
	private static String[] litString;
	private static Image cover;
	private static final String[] cins =
	{
		"cin1_1.png", "cin1_2.png", "cin1_3.png"
	};
	private static final String[] cins2 =
	{
		"cin2_3.png", "cin3_1.png", "cin3_2.png", "cin2_3_mask.png"
	};
	private static final String[] cins3 =
	{
		"cin2_1.png", "cin2_2.png", "cin2_3.png", "cin2_3_mask.png"
	};
	private static Image[] cinImg = null;
	private int cinematicFrame;
	private boolean cinematicFinished;
	private long cinematicEndTime;
	private int cinematicId;
	public static KeypadMap keypadMap = new KeypadMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	private static BitmapFont hudFont;
	public static BitmapFont bigWhiteFont;
	private static BitmapFont bigRedFont;
	private static BitmapFont smallWhiteFont;
	private static BitmapFont smallYellowFont;
	public static Image shadeImage;
	private static Image offscreen = null;
	private static Graphics offscreenGraphics = null;
	private static int offscreenX = 0;
	private static int offscreenY = 0;
	private static boolean offscreenReady = false;
	private static Image tilesImage = null;
	private static Image tilesImage2 = null;
	private static byte[] directionOrder =
	{
		0, 2, 1, 3, 0, 1, 2, 3
	};
	private static Sprite playerSprite = null;
	public static Sprite raceSprite = null;
	private static Sprite effectSprite = null;
	public static Sprite itemSprite = null;
	private static Sprite markerSprite = null;
	private static Image hudImage = null;
	private static Image panelImage = null;
	private static Sprite powerUpSprite = null;
	private static String[] characterNames =
	{
		"CHUCK", "LEM", "NEERA", "SKIFF", "ECKLE", "GRAWL"
	};
	private static int[] characterMap =
	{
		0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5
	};
	private static int selectedCharacter;
	private static String playerName = null;
	public static byte raceMode = 0;
	private static byte previousState;
	private static byte previousSubState;
	private static int stateTimer;
	private static Sprite overlaySprite = null;
	public static int[] cameraPos;
	private static int[] cameraTarget;
	private static int[] cameraSpeed;
	private static short[] tileMap;
	private static short[][] blockDefs;
	private static short[][] metaTiles;
	private static byte[] tileData;
	private static byte[][] blockObjects;
	private static int loadStep;
	private static int loadCount;
	private static boolean loading;
	private static byte stateArg;
	public static short[][] animationSets;
	private short[] shortBuffer;
	private byte[] byteBuffer = new byte[100];
	private int bufferIndex = -1;
	private int[] rect = new int[4];
	private static long raceStartTime;
	private static int raceTime;
	private static int lapTime;
	private static int[] lapTimes;
	public static final int[] levelMaps;
	private int[] keyToIndex =
	{
		0, 1, -1, 2, 3, -1, 4, -1
	};
	private static int[] requiredCounts;
	private static int[] requiredCounts2;
	private static int[] scoreThresholds;
	private static int[] stageOffsets;
	private static int[] stageFlags;
	private static int[] pickups;
	private static int[] startPositions;
	public static int record1;
	private static int record2;
	private int menuScroll = 0;
	private int menuSelection = 0;
	private int menuOffset = 0;
	private int menuCount = 0;
	private static int itemCount;
	private static int itemIndex;
	private static int bonusCount;
	private static int bonusIndex;
	private static int hitCount;
	private static int hitIndex;
	private static int lastHit;
	private static int[] trackPoints;
	private static int trackPointIndex;
	private static int[] placeCounts;
	private static int finishIndex;
	private static int finishTime;
	private static int finishScore;
	private static int[] checkpointData;
	private static int[] opponentData;
	private static int totalScore;
	private static int stageScore;
	private static int timeBonus;
	private static int itemBonus;
	private static int positionBonus;
	private static int displayedScore;
	private static boolean scoreCounting;
	private static int scoreStep;
	private static int[] speedLimits;
	private static int[] bonusTable;
	private static int[] bonusTable2;
	private static int scoreIndex;
	private static int scoreTimer;
	private boolean fontsLoaded = false;
	private boolean menuLoaded = false;
	private boolean raceLoaded = false;
	private static int pickupCount;
	private boolean keyRepeat = false;
	private int gridSize = 8;
	private int gridMargin = 2;
	private int gridInner = gridSize - (gridMargin << 1);
	private int gridRows = 12;
	private int comboLength;
	private int comboX;
	private int comboY;
	private int comboWidth;
	private int comboHeight;
	private int[] comboKeys;
	private int comboPos;
	private int comboCount;
	private short[] comboSounds;
	private int comboColor;
	private int lastKey = -1;
	private long lastKeyTime;
	private boolean comboActive;
	private boolean comboFailed;
	private int comboStart;
	private int comboScore;
	private int comboBonus;
	private int comboIndex = -1;
	private static long currentTime;
	public static long frameTime;
	private static long lastTime;
	private int elapsed;
	private int shakeX = 0;
	private int shakeY = 0;
	private int shakeDX = 0;
	private int shakeDY = 0;
	private static int flashCount;
	private static int flashRate;
	private static int flashStep;
	private int blinkTimer = 0;
	private int blinkCount = 0;
	private boolean blinkOn = false;
	private static int soundId;
	private static int soundLoop;
	private static int soundQueue;
	private static int soundDelay;
	private static int soundVolume;
	private static boolean soundPlaying;
	private int cheatProgress = 0;
	private int cheatIndex = -1;
	private boolean[] cheatFlags =
	{
		false, false, false, false
	};
	private char[][] cheatCodes =
	{
		{'1', '3', '1', '3', '1'}, {'2', '2', '2', '2', '2'}, {'7', '7', '9', '9'}, {'3', '1', '7', '9'}
	};
	public static boolean run;
	public static boolean sfx;
	private static long sfxTime;
	public static long pauseTime;
	public static int speed;
	public static int speedStep;
	// Quarter sine wave scaled to 1024, one entry per degree
	private static long[] sineTable;

	static
	{
		int[] palette =
		{
			-16777216, -11382190, -12285884, -12285884, -2114149, -3386027, -3386027, -16732417
		};
		cameraPos = new int[2];
		cameraTarget = new int[2];
		cameraSpeed = new int[2];
		tileMap = null;
		blockDefs = null;
		metaTiles = null;
		tileData = null;
		blockObjects = null;
		loadStep = 0;
		loadCount = 0;
		loading = false;
		stateArg = 0;
		animationSets = new short[][]
		{
			{11, 22, 26, 14, 15, 16}, {19, 18}, {22}, Mid.sharedFrames, {24, 25}, {24, 25}, {30, 31, 32},
			{28, 29, 26}, {46, 48, 49}
		};
		raceTime = 0;
		lapTime = 0;
		lapTimes = null;
		levelMaps = new int[]
		{
			3, 2, 0, 2, 3, 0, 3, 0
		};
		requiredCounts = new int[] {3, 7, 5, 5, 4};
		requiredCounts2 = new int[] {3, 7, 5, 5, 4};
		scoreThresholds = new int[] {1500, 3000, 5000, 9000, 15000};
		stageOffsets = new int[] {200, 0, 240, 0, 200, 120, 150, 100};
		stageFlags = new int[] {0, 0, 6, 0, 0, 6, 0, 6};
		pickups = new int[16];
		startPositions = new int[24];
		record1 = -1;
		record2 = -1;
		itemCount = 0;
		itemIndex = -1;
		bonusCount = 0;
		bonusIndex = -1;
		hitCount = 0;
		hitIndex = -1;
		lastHit = -1;
		trackPoints = null;
		trackPointIndex = -1;
		placeCounts = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
		finishIndex = -1;
		finishTime = 0;
		finishScore = 0;
		checkpointData = null;
		opponentData = null;
		totalScore = 0;
		stageScore = 0;
		timeBonus = 0;
		itemBonus = 0;
		positionBonus = 0;
		displayedScore = 0;
		scoreCounting = false;
		scoreStep = 30;
		speedLimits = new int[] {268, 268, 268, 268, 268, 268, 1920, 0};
		bonusTable = new int[] {0, 5, 0, 0, 3, 0, 0, 2, 0};
		bonusTable2 = new int[] {0, 0, 0, 3, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 3, 0, 0, 0};
		pickupCount = 0;
		currentTime = 0L;
		frameTime = 0L;
		lastTime = 0L;
		flashCount = 0;
		flashRate = 2;
		flashStep = 1;
		soundId = 0;
		soundLoop = 0;
		soundQueue = 0;
		soundDelay = 0;
		soundVolume = 0;
		int[] basicColors =
		{
			-16777216, -65536, -16711936, -16776961, -256, -65281, -16711681, -1
		};
		soundPlaying = false;
		run = false;
		sfx = false;
		sfxTime = 0L;
		speedStep = 10;
		sineTable = new long[]
		{
			0L, 17L, 35L, 53L, 71L, 89L, 107L, 124L, 142L, 160L, 177L, 195L, 212L, 230L, 247L, 265L, 282L,
			299L, 316L, 333L, 350L, 366L, 383L, 400L, 416L, 432L, 448L, 464L, 480L, 496L, 511L, 527L, 542L, 557L,
			572L, 587L, 601L, 616L, 630L, 644L, 658L, 671L, 685L, 698L, 711L, 724L, 736L, 748L, 760L, 772L, 784L,
			795L, 806L, 817L, 828L, 838L, 848L, 858L, 868L, 877L, 886L, 895L, 904L, 912L, 920L, 928L, 935L, 942L,
			949L, 955L, 962L, 968L, 973L, 979L, 984L, 989L, 993L, 997L, 1001L, 1005L, 1008L, 1011L, 1014L, 1016L,
			1018L, 1020L, 1021L, 1022L, 1023L, 1023L, 1024L
		};
	}

	public GameCanvas()
	{
		int index = 0;
		super.setFullScreenMode(true);
		frameTick = 0;
		screenState = 0;
		displayState = 0;
		gameState = 0;
		subState = 0;
		// This overrides the static -1 until loadProgress reads the stored values.
		record1 = 0;
		record2 = 0;
	}

	/**
	 * serviceRepaints forces the paint to happen now, so progress shows while the load blocks the
	 * thread. The step advances only while loading is set.
	 */
	private void repaintLoading()
	{
		if (loading)
		{
			repaint();
			serviceRepaints();
			loadStep++;
		}
	}

	private void loadFonts()
	{
		if (!fontsLoaded)
		{
			loading = true;
			if (gameState == 0)
			{
				// This adds to the caller's count rather than replacing it, so a caller that set
				// its own count (for example loadCover's 1) ends up with the sum.
				loadCount += 11;
			}
			else
			{
				loadCount += 7;
			}
			loadStep = 0;
			repaintLoading();
			String[] fontFiles =
			{
				"bigfont_white.ajofont", "bigfont_red.ajofont", "smallfont_white.ajofont", "smallfont_yellow.ajofont"
			};
			ResourceLoader.getInstance();
			smallWhiteFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("smallfont_white.ajofont"));
			repaintLoading();
			smallYellowFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("smallfont_yellow.ajofont"));
			repaintLoading();
			ResourceLoader.getInstance();
			ResourceLoader.getInstance();
			repaintLoading();
			bigWhiteFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("bigfont_white.ajofont"));
			repaintLoading();
			bigRedFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("bigfont_red.ajofont"));
			repaintLoading();
			// Big fonts are drawn with no extra gap between glyphs.
			bigWhiteFont.spacing = 0;
			bigRedFont.spacing = 0;
			ResourceLoader.getInstance();
			ResourceLoader.getInstance();
			repaintLoading();
			int offset = 0;
			int color = -16777216;
			int[] pixels = new int[600];
			for (int i = 0; i < pixels.length; i++)
			{
				pixels[i] = -16777216;
				pixels[i] = color;
			}
			// 30x20 opaque black block
			shadeImage = Image.createRGBImage(pixels, 30, 20, true);
			repaintLoading();
			powerUpSprite = new Sprite(ResourceLoader.getInstance().loadBytes("power_up_nok.ajo"), 0);
			repaintLoading();
			repaintLoading();
			loading = false;
			fontsLoaded = true;
		}
	}

	public final void releaseFonts()
	{
		// Only the references are dropped. Calling loadFonts again reloads everything, because
		// fontsLoaded is cleared.
		bigWhiteFont = null;
		bigRedFont = null;
		smallWhiteFont = null;
		smallYellowFont = null;
		shadeImage = null;
		powerUpSprite = null;
		fontsLoaded = false;
		System.gc();
	}

	private void loadCover()
	{
		loading = true;
		loadCount = 1;
		loadStep = 0;
		if (!fontsLoaded)
		{
			loadFonts();
		}
		repaintLoading();
		ResourceLoader.getInstance();
		cover = ResourceLoader.loadImage("cover.png");
		loadStep = loadCount;
		repaintLoading();
		loading = false;
	}

	private static void unloadCover()
	{
		cover = null;
		System.gc();
	}

	private void loadCinematic(int id)
	{
		keypadMap.reset();
		cinematicId = id;
		int cinematic = cinematicId;
		loading = true;
		loadCount = 1;
		loadStep = 0;
		cinematicFrame = 0;
		repaintLoading();
		switch (cinematic)
		{
		case 0:
			// Only the slots are allocated here, and every entry stays null. An id outside 0 to 2
			// leaves cinImg unchanged.
			cinImg = new Image[cins.length];
			break;
		case 1:
			cinImg = new Image[cins2.length];
			break;
		case 2:
			cinImg = new Image[cins3.length];
			break;
		default:
			break;
		}
		// Jumping the step to the total shows a full bar before the state change.
		loadStep = loadCount;
		repaintLoading();
		loading = false;
		changeState((byte) 6);
		// The cinematic runs for 9000 ms counted from the last stored currentTime.
		cinematicEndTime = currentTime + 9000L;
		cinematicFinished = false;
	}

	private static void unloadCinematic()
	{
		if (cinImg != null)
		{
			// Each slot is cleared before the array is dropped, so no image stays reachable
			// through a copied reference.
			for (int i = 0; i < cinImg.length; i++)
			{
				cinImg[i] = null;
			}
		}
		cinImg = null;
		System.gc();
	}

	private void loadMenu()
	{
		if (!menuLoaded)
		{
			if (fontsLoaded)
			{
				loadCount = 5;
				loadStep = 0;
			}
			else
			{
				loadFonts();
			}
			loading = true;
			repaintLoading();
			loadStep = loadCount;
			repaintLoading();
			menuLoaded = true;
			loading = false;
		}
	}

	public final void unloadMenu()
	{
		Memory.collect();
		menuLoaded = false;
		// The count is reset so the next load starts its total from zero.
		loadCount = 0;
	}

	private void loadMap(int stage)
	{
		currentStage = stage;
		byte[] record = new byte[7];
		try
		{
			int mapIndex = stage;
			// Stages 2 and 3 reuse tile set 0 for both the image and the .bin data. The map files
			// still use the unmapped mapIndex.
			if (stage == 2 || stage == 3)
			{
				stage = 0;
			}
			int tileSet;
			if ((tileSet = currentStage) == 2 || tileSet == 3)
			{
				tileSet = 0;
			}
			ResourceLoader.getInstance();
			tilesImage = ResourceLoader.loadImage("tiles_" + Integer.toString(tileSet) + ".png");
			ByteArrayInputStream tileStream = new ByteArrayInputStream(ResourceLoader.getInstance()
					.loadBytes("tiles_" + Integer.toString(stage) + ".bin"));
			// The per-stage tables are indexed by currentStage, not by the remapped stage, so each
			// stage loaded needs its own entry there.
			tileData = new byte[tileDataSizes[currentStage]];
			// If the .bin is shorter than the table size, the remaining bytes stay zero.
			tileStream.read(tileData);
			tileStream.close();
			Memory.collect();
			ByteArrayInputStream metaBytes = new ByteArrayInputStream(ResourceLoader.getInstance()
					.loadBytes("map" + Integer.toString(mapIndex) + "_0.mdf"));
			DataInputStream metaIn = new DataInputStream(metaBytes);
			// A leading short gives the count, and each meta tile is 16 shorts.
			metaTiles = new short[metaIn.readShort()][16];
			for (int i = 0; i < metaTiles.length; i++)
			{
				for (int j = 0; j < metaTiles[i].length; j++)
				{
					metaTiles[i][j] = metaIn.readShort();
				}
			}
			metaIn.close();
			metaBytes.close();
			Memory.collect();
			ByteArrayInputStream blockBytes = new ByteArrayInputStream(ResourceLoader.getInstance()
					.loadBytes("map" + Integer.toString(mapIndex) + "_1.mdf"));
			DataInputStream blockIn = new DataInputStream(blockBytes);
			// Each block is 64 shorts, followed by a one-byte object count and seven bytes per
			// object. The count is a signed byte, so it must be 0 to 127.
			blockDefs = new short[blockIn.readShort()][64];
			blockObjects = new byte[blockDefs.length][];
			for (int i = 0; i < blockDefs.length; i++)
			{
				for (int j = 0; j < blockDefs[i].length; j++)
				{
					blockDefs[i][j] = blockIn.readShort();
				}
				byte objectCount = blockIn.readByte();
				blockObjects[i] = new byte[objectCount * 7];
				if (objectCount > 0)
				{
					blockIn.read(blockObjects[i]);
				}
			}
			blockIn.close();
			blockBytes.close();
			Memory.collect();
			ByteArrayInputStream layoutBytes = new ByteArrayInputStream(ResourceLoader.getInstance()
					.loadBytes("map" + Integer.toString(mapIndex) + "_2.mdf"));
			DataInputStream layoutIn = new DataInputStream(layoutBytes);
			// Skips a two-byte header ahead of the layout.
			layoutIn.skip(2L);
			tileMap = new short[levelTilesX[currentStage] * levelTilesY[currentStage]];
			for (int i = 0; i < tileMap.length; i++)
			{
				tileMap[i] = layoutIn.readShort();
			}
			// Each object record is seven bytes. Bytes 0-1 hold x, bytes 2-3 hold y, and the low
			// nibble of byte 4 holds the type.
			byte objectCount = layoutIn.readByte();
			pickupCount = 0;
			for (int i = 0; i < objectCount; i++)
			{
				layoutIn.read(record);
				// Type 0 records are start positions, the rest are pickups
				if ((record[4] & 0xf) == 0)
				{
					// The slot is the high nibble of record[4]. startPositions holds eight slots
					// of x, y and heading, so the slot must be below 8.
					int slot = record[4] >> 4 & 0xf;
					// The high byte is signed and the low byte is made unsigned. For example,
					// record[0]=1 and record[1]=-16 give 256+240=496.
					startPositions[slot * 3] = (record[0] << 8) + (record[1] + 256) % 256;
					startPositions[slot * 3 + 1] = (record[2] << 8) + (record[3] + 256) % 256;
					// The heading is the top three bits of record[5], giving a range of 0 to 7.
					startPositions[slot * 3 + 2] = record[5] >> 5 & 7;
				}
				else
				{
					// Dividing by 64 and shifting back snaps the coordinate down to a multiple of
					// 64, so 200 becomes 192. Division truncates toward zero, so negative values
					// snap upward.
					pickups[pickupCount << 2] = ((record[0] << 8) + (record[1] + 256) % 256) / 64 << 6;
					pickups[(pickupCount << 2) + 1] = ((record[2] << 8) + (record[3] + 256) % 256) / 64 << 6;
					pickups[(pickupCount << 2) + 2] = record[5] << 8 | record[6];
					pickups[(pickupCount << 2) + 3] = record[5] >> 4 & 0xf;
					// pickups stores four ints per pickup in 16 entries, so a layout holds at most
					// four pickups.
					pickupCount++;
				}
			}
			layoutIn.close();
			layoutBytes.close();
			Memory.collect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void releaseRace()
	{
		freeMapData();
		offscreen = null;
		offscreenGraphics = null;
		tilesImage = null;
		tilesImage2 = null;
		raceSprite = null;
		overlaySprite = null;
		effectSprite = null;
		itemSprite = null;
		markerSprite = null;
		hudImage = null;
		panelImage = null;
		hudFont = null;
		trackPoints = null;
		opponentData = null;
		System.gc();
		raceLoaded = false;
	}

	private static void freeMapData()
	{
		tileData = null;
		metaTiles = null;
		blockDefs = null;
		blockObjects = null;
		tileMap = null;
		System.gc();
	}

	private static void flushCaches()
	{
		Memory.collect();
	}

	private static void loadLanguage(int language)
	{
		Mid.language = language;
		Mid.applyLanguage();
		// The file name is built from the code for the selected language.
		litString = readLines("lang" + Mid.languageCodes[Mid.language] + ".dat");
	}

	private static String[] readLines(String name)
	{
		try
		{
			byte[] data = ResourceLoader.getInstance().loadBytes(name);
			Vector vector = new Vector();
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int read;
			// Lines are split on byte 10 and keep their newline. Bytes after the last newline are
			// never added, so the file must end with one.
			while ((read = input.read()) != -1)
			{
				line.write(read);
				if (read == 10)
				{
					// Each whole line is decoded at once. Byte 10 never occurs inside a multibyte
					// UTF-8 sequence, so no character is split.
					vector.addElement(new String(line.toByteArray(), "UTF-8"));
					line.reset();
				}
			}
			String[] lines = new String[vector.size()];
			for (int i = 0; i < vector.size(); i++)
			{
				lines[i] = (String) vector.elementAt(i);
				// Only a CRLF ending is removed, so a line ending in a bare LF keeps it.
				if (lines[i].endsWith("\r\n"))
				{
					lines[i] = lines[i].substring(0, lines[i].length() - 2);
				}
				// '^' in the text marks a line break inside one entry.
				lines[i] = replaceAll(lines[i], "^", "\n");
			}
			return lines;
		}
		catch (Exception e)
		{
			// Any failure yields null, so litString can be null after a failed load.
			return null;
		}
	}

	private void loadProgress()
	{
		// Any read failure, such as a short record, resets both values to 0 and writes them back.
		DataInputStream input = Mid.openRecord("sg");
		try
		{
			record1 = input.readInt();
			record2 = input.readInt();
			menuSelection = 0;
		}
		catch (Exception e)
		{
			record1 = 0;
			record2 = 0;
			menuSelection = 0;
			saveProgress();
		}
	}

	private static void saveProgress()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			// The field order must match loadProgress, which reads two ints.
			output.writeInt(record1);
			output.writeInt(record2);
			// DataOutputStream has no buffer of its own, so bytes already holds all eight bytes
			// when the record is written.
			Mid.writeRecord("sg", bytes);
			output.close();
			bytes.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void pauseGame()
	{
		// Key state is cleared so that keys held before the interruption do not stay pressed.
		keypadMap.reset();
		lastKey = -1;
		if (dialog != null)
		{
			dialog.scrollDir = -1;
		}
		// The game pauses only during play (gameState 2), when not loading, and when screen 4, 2
		// or 3 is not already showing. The pending state 8/1 is the one to return to.
		if (!loading && gameState == 2 && screenState != 4 && screenState != 2 && screenState != 3)
		{
			setPendingState((byte) 8, (byte) 1);
			switchScreen((byte) 4);
		}
	}

	/**
	 * Both showing and hiding the canvas pause the game, so an interruption never lets the race
	 * run unseen.
	 */
	public final void showNotify()
	{
		pauseGame();
	}

	public final void hideNotify()
	{
		pauseGame();
	}
}
