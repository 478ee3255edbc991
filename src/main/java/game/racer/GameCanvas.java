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
import zz.playw.j2me.graphics.BitmapFont;

/**
 * Full-screen canvas holding the game's state, loaded resources and the load, save and pause
 * logic. Most state is static, so there is only one game at a time.
 * Positions are 16.16 fixed point, so >> 16 gives pixels.
 */
public final class GameCanvas extends Canvas
{
	public TextPager dialog = null;
	private static int worldIndex = 0;
	// Map size in cells, indexed by worldIndex.
	private static int[] mapWidths = {4};
	private static int[] mapHeights = {4};
	/**
	 * A tile is 512 pixels wide, so four tiles give 2048.
	 */
	private static int[] mapPixelWidth = {mapWidths[0] << 9};
	private static int[] mapPixelHeight = {mapHeights[0] << 9};
	/**
	 * The shift binds after the subtraction, so this is (2048-240)<<16. It is a 16.16 fixed-point
	 * limit for a 240-pixel view.
	 */
	private static int[] camMaxX = {mapPixelWidth[0] - 240 << 16};
	private static int[] camMaxY = {mapPixelHeight[0] - 240 << 16};
	private static int[] tileDataSizes = {445};
	// The height and width of the growing rings drawn at the next checkpoint (type-6 objects in type-3 levels).
	private static int arcHeight = 0;
	private static int arcWidth = 0;
	// The top and left offset of the growing rings drawn at the next checkpoint.
	private static int arcY = 0;
	private static int arcX = 0;
	// The max width of the growing rings drawn at the next checkpoint.
	private static int arcMaxWidth = 65;
	// This is used to change the arc's width and height for each frame when animating.
	private static int arcStep = 5;
	private static byte gameState = 0;
	// Menu / screen state; 100-102 are the pages with five fixed entries.
	private static byte menuState = 0;
	private static boolean outOfFuel = false;
	public static byte phase = 0;
	// Screen returned to when leaving the pause screen.
	private static byte resumePhase = 0;
	/**
	 * Inner ring diameters
	 */
	private int[] innerRingDiameters = new int[2];
	/**
	 * Outer ring diameters
	 */
	private int[] outerRingDiameters = new int[2];
	private static int fadeColor = -16711936;
	/**
	 * Two 70x70 ARGB flash frames used by splash step 3.
	 */
	private static int[][] flashFrames = new int[2][];
	private static int[] splashOverlay;
	private static Image splashImage;
	private static int splashX;
	private static int splashY;
	private static int bufferRows;
	private static Image logoImage;
	private static long startTime;
	private static int splashStep = 0;
	private static int colorBlack = -16777216;
	/**
	 * Ring base color
	 */
	private static int ringColor = -6951677;
	private static int ringCenterX = 65;
	private static int ringCenterY = 34;
	private static int bufferRowWidth = 126;
	/**
	 * text msgs
	 */
	private static String[] messages;
	private static Image coverImage;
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
	private int cinematicPage;
	private boolean cinematicDone;
	private long cinematicDeadline;
	private int cinematicId;
	public static KeyBuffer keyBuffer = new KeyBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	private static BitmapFont hudFont;
	public static BitmapFont bigFont;
	/**
	 * Font for the highlighted item
	 */
	private static BitmapFont bigRedFont;
	private static BitmapFont smallWhiteFont;
	private static BitmapFont smallYellowFont;
	/*
	 * A 30x20 black tile, repeated across the screen to draw black
	 * bars. Used in many different areas.
	 */
	public static Image barTile;
	private static Image mapImage = null;
	private static Graphics bufferGraphics = null;
	private static int offsetY = 0;
	private static int offsetX = 0;
	private static boolean fullRedraw = false;
	private static Image tilesImage = null;
	private static Image tilesImage2 = null;
	private static byte[] tileTransforms =
	{
		0, 2, 1, 3, 0, 1, 2, 3
	};
	private static Sprite obstacleSprites = null;
	public static Sprite cabrioSprite = null;
	private static Sprite countdownSprite = null;
	public static Sprite crashSprite = null;
	private static Sprite rivalSprite = null;
	private static Image hudImage = null;
	private static Image panelImage = null;
	private static Sprite powerUpSprite = null;
	private static String[] characterNames =
	{
		"CHUCK", "LEM", "NEERA", "SKIFF", "ECKLE", "GRAWL"
	};
	private static int[] speakerCharacters =
	{
		0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5
	};
	private static int speakerId;
	private static String pendingText = null;
	public static byte speechBox = 0;
	private static byte speakerSide;
	private static byte speechState;
	private static int speechTimer;
	private static Sprite gearSprite = null;
	public static int[] cameraPos; //(fixed) Camera position.
	private static int[] cameraTarget;
	private static int[] previousCameraPos;
	private static short[] cellIndices; //Block IDs of the map grid.
	private static short[][] blockDefs; //IDs for block (8x8) grid.
	private static short[][] collisionMask; //4x4 collision values for each tile.
	private static byte[] tileData;
	private static byte[][] objectData; //Object records of each block, 7 bytes each.
	private static int loadStep;
	private static int loadCount;
	private static boolean loading;
	private static byte menuFlags;
	public static short[][] menuItems;
	private short[] itemIndices;
	// Menu history: up to 10 entries of 10 bytes each.
	private byte[] menuHistory = new byte[100];
	private int menuHistoryIndex = -1;
	// Scratch array handed to the menu layout routines.
	private int[] listBounds = new int[4];
	private static long coverStartTime;
	private static int routeIndex;
	private static int nextCheckpoint;
	/**
	 * x,y pairs read at rivalCheckpoint << 1.
	 */
	private static int[] checkpointPositions;
	public static final int[] levelTypes;
	/**
	 * Indexed by currentLevel to pick the route; entries of -1 are not valid route indices.
	 */
	private int[] branchMap =
	{
		0, 1, -1, 2, 3, -1, 4, -1
	};
	private static int[] checkpointCounts;
	private static int[] gateCounts;
	private static int[] scoreTable;
	private static int[] bonuses;
	private static int[] coinTargets;
	private static int[] warpZones;
	private static int[] startPositions;
	public static int currentLevel;
	private static int savedScore;
	/**
	 * blinking entry of the high score list
	 */
	private int activeIndex = 0;
	private int score = 0;
	private int bonus = 0;
	private int countdown = 0;
	private static int gearAnimTime;
	private static int gateAnimState;
	private static int passedGates;
	private static int lastGateAnimState;
	private static int pickupsLeft;
	private static int pickupIndex;
	private static int takenPickupIndex;
	/**
	 * 50 slots of 3 ints each, where -1 marks empty and -2 a playing pickup.
	 */
	private static int[] pickups;
	private static int currentTile;
	private static int[] levelWorlds;
	private static int collectAnimId;
	private static int collectAnimTime;
	private static int powerUpCount;
	/**
	 * 15 slots of 3 ints each, where -1 in the third marks a free slot.
	 */
	private static int[] powerUpSlots;
	/**
	 * Fixed-point x,y of the rival car.
	 */
	private static int[] rivalPos;
	private static int rivalTravelTime;
	private static int rivalTargetPickup;
	private static int rivalAngle;
	private static int rivalTargetAngle;
	private static int rivalTurn; //indicates heading increase or decrease along time.
	private static int rivalSpeed;
	private static boolean rivalSlowed;
	private static int rivalSlowTimer;
	private static int[] rivalTopSpeeds;
	private static int[] rivalDelayFactors;
	private static int[] rivalStartCells;
	private static int pickupState;
	private static int pickupMultiplier;
	private boolean fontsLoaded = false;
	private boolean menuLoaded = false;
	private boolean assetsLoaded = false;
	private static int warpZoneCount;
	private boolean splashDrawn = false;
	/** scroll area margin */
	private int margin = 8;
	/** gap between the area edge and the scroll arrow */
	private int innerPad = 2;
	/** scroll arrow size */
	private int arrowSize = margin - (innerPad << 1);
	/**
	 * height of the labels beside the scroll arrows
	 */
	private int labelHeight = 12;
	/**
	 * list type
	 */
	private int listType;
	/**
	 * scroll area bounds
	 */
	private int areaX;
	private int areaY;
	private int areaWidth;
	private int areaHeight;
	private int[] itemHeights;
	private int contentHeight;
	private int itemGap;
	private short[] arrowLabels;
	private int scrollMode;
	private int scrollDirection = -1;
	private long keyHoldTime;
	/** content is higher than the area and can scroll */
	private boolean scrollable;
	private boolean highlightSelected;
	private int focusIndex;
	private int firstVisible;
	private int lastVisible;
	/** Y of the first item (scroll position) */
	private int scrollY = -1;
	private static long elapsedTime;
	/**
	 * current time
	 */
	public static long frameTime;
	private static long previousFrameTime;
	private int activeDialogue;
	/*
	 * The next row of the dialogue TransitionTables.dialogues[activeDialogue].
	 */
	private int dialogueStep = 0;
	private int previousSpeaker = 0;
	private int currentSpeaker = 0;
	private int speakerChanges = 0;
	private static int rivalCheckpoint;
	private static int rivalCheckpointDir;
	private static int rivalCheckpointStep;
	private int distSq = 0;
	private int countdownAnimTime = 0;
	private boolean gearAnimDone = false;
	private static int warpOffsetY;
	private static int warpTarget;
	private static int warpSide;
	private static int warpOffsetX;
	private static int warpIndex;
	private static boolean keepListFocus;
	private int cheatStep = 0;
	private int activeCheat = -1;
	private boolean[] cheatUnlocked =
	{
		false, false, false, false
	};
	private char[][] cheatSequences =
	{
		{'1', '3', '1', '3', '1'}, {'2', '2', '2', '2', '2'}, {'7', '7', '9', '9'}, {'3', '1', '7', '9'}
	};
	public static boolean running;
	public static boolean frameUpdated;
	private static long totalRealTime;
	public static long lastTime;
	public static int accumulator;
	public static int fixedShift;
	// Quarter sine wave scaled to 1024, one entry per degree
	private static long[] sineTable;

	static
	{
		cameraPos = new int[2];
		cameraTarget = new int[2];
		previousCameraPos = new int[2];
		cellIndices = null;
		blockDefs = null;
		collisionMask = null;
		tileData = null;
		objectData = null;
		loadStep = 0;
		loadCount = 0;
		loading = false;
		menuFlags = 0;
		menuItems = new short[][]
		{
			{11, 22, 26, 14, 15, 16}, {19, 18}, {22}, Mid.languageItems, {24, 25}, {24, 25}, {30, 31, 32},
			{28, 29, 26}, {46, 48, 49}
		};
		routeIndex = 0;
		nextCheckpoint = 0;
		checkpointPositions = null;
		levelTypes = new int[]
		{
			3, 2, 0, 2, 3, 0, 3, 0
		};
		checkpointCounts = new int[] {3, 7, 5, 5, 4};
		gateCounts = new int[] {3, 7, 5, 5, 4};
		scoreTable = new int[] {1500, 3000, 5000, 9000, 15000};
		bonuses = new int[] {200, 0, 240, 0, 200, 120, 150, 100};
		coinTargets = new int[] {0, 0, 6, 0, 0, 6, 0, 6};
		warpZones = new int[16];
		startPositions = new int[24];
		currentLevel = -1;
		savedScore = -1;
		gearAnimTime = 0;
		gateAnimState = -1;
		passedGates = 0;
		lastGateAnimState = -1;
		pickupsLeft = 0;
		pickupIndex = -1;
		takenPickupIndex = -1;
		pickups = null;
		currentTile = -1;
		levelWorlds = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
		collectAnimId = -1;
		collectAnimTime = 0;
		powerUpCount = 0;
		powerUpSlots = null;
		rivalPos = null;
		rivalTravelTime = 0;
		rivalTargetPickup = 0;
		rivalAngle = 0;
		rivalTargetAngle = 0;
		rivalTurn = 0;
		rivalSpeed = 0;
		rivalSlowed = false;
		rivalSlowTimer = 30;
		rivalTopSpeeds = new int[] {268, 268, 268, 268, 268, 268, 1920, 0};
		rivalDelayFactors = new int[] {0, 5, 0, 0, 3, 0, 0, 2, 0};
		rivalStartCells = new int[] {0, 0, 0, 3, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 3, 0, 0, 0};
		warpZoneCount = 0;
		elapsedTime = 0L;
		frameTime = 0L;
		previousFrameTime = 0L;
		rivalCheckpoint = 0;
		rivalCheckpointDir = 2;
		rivalCheckpointStep = 1;
		warpOffsetY = 0;
		warpTarget = 0;
		warpSide = 0;
		warpOffsetX = 0;
		warpIndex = 0;
		keepListFocus = false;
		running = false;
		frameUpdated = false;
		totalRealTime = 0L;
		fixedShift = 10;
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
		super.setFullScreenMode(true);
		splashStep = 0;
		phase = 0;
		resumePhase = 0;
		gameState = 0;
		menuState = 0;
		// This overrides the static -1 until loadProgress reads the stored values.
		currentLevel = 0;
		savedScore = 0;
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

	// Like repaintLoading, but the caller advances loadStep itself.
	private void repaintNow()
	{
		repaint();
		serviceRepaints();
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
			ResourceLoader.getInstance();
			smallWhiteFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("smallfont_white.ajofont"));
			repaintLoading();
			smallYellowFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("smallfont_yellow.ajofont"));
			repaintLoading();
			ResourceLoader.getInstance();
			ResourceLoader.getInstance();
			repaintLoading();
			bigFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("bigfont_white.ajofont"));
			repaintLoading();
			bigRedFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("bigfont_red.ajofont"));
			repaintLoading();
			// Big fonts are drawn with no extra gap between glyphs.
			bigFont.spacing = 0;
			bigRedFont.spacing = 0;
			ResourceLoader.getInstance();
			ResourceLoader.getInstance();
			repaintLoading();
			int color = -16777216;
			int[] pixels = new int[600];
			for (int i = 0; i < pixels.length; i++)
			{
				pixels[i] = -16777216;
				pixels[i] = color;
			}
			// 30x20 opaque black block
			barTile = Image.createRGBImage(pixels, 30, 20, true);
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
		bigFont = null;
		bigRedFont = null;
		smallWhiteFont = null;
		smallYellowFont = null;
		barTile = null;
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
		coverImage = ResourceLoader.loadImage("cover.png");
		loadStep = loadCount;
		repaintLoading();
		loading = false;
	}

	private static void unloadCover()
	{
		coverImage = null;
		System.gc();
	}

	private void loadCinematic(int id)
	{
		keyBuffer.reset();
		cinematicId = id;
		loading = true;
		loadCount = 1;
		loadStep = 0;
		cinematicPage = 0;
		repaintLoading();
		switch (id)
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
		enterState((byte) 6);
		// The cinematic runs for 9000 ms counted from the last stored elapsedTime.
		cinematicDeadline = elapsedTime + 9000L;
		cinematicDone = false;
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
		System.gc();
		menuLoaded = false;
		// The count is reset so the next load starts its total from zero.
		loadCount = 0;
	}

	private void loadMap(int stage)
	{
		worldIndex = stage;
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
			if ((tileSet = worldIndex) == 2 || tileSet == 3)
			{
				tileSet = 0;
			}
			ResourceLoader.getInstance();
			tilesImage = ResourceLoader.loadImage("tiles_" + Integer.toString(tileSet) + ".png");
			ByteArrayInputStream tileStream = new ByteArrayInputStream(ResourceLoader.getInstance()
					.loadBytes("tiles_" + Integer.toString(stage) + ".bin"));
			// The per-stage tables are indexed by worldIndex, not by the remapped stage, so each
			// stage loaded needs its own entry there.
			tileData = new byte[tileDataSizes[worldIndex]];
			// If the .bin is shorter than the table size, the remaining bytes stay zero.
			tileStream.read(tileData);
			tileStream.close();
			System.gc();
			ByteArrayInputStream metaBytes = new ByteArrayInputStream(ResourceLoader.getInstance()
					.loadBytes("map" + Integer.toString(mapIndex) + "_0.mdf"));
			DataInputStream metaIn = new DataInputStream(metaBytes);
			// A leading short gives the count, and each meta tile is 16 shorts.
			collisionMask = new short[metaIn.readShort()][16];
			for (int i = 0; i < collisionMask.length; i++)
			{
				for (int j = 0; j < collisionMask[i].length; j++)
				{
					collisionMask[i][j] = metaIn.readShort();
				}
			}
			metaIn.close();
			metaBytes.close();
			System.gc();
			ByteArrayInputStream blockBytes = new ByteArrayInputStream(ResourceLoader.getInstance()
					.loadBytes("map" + Integer.toString(mapIndex) + "_1.mdf"));
			DataInputStream blockIn = new DataInputStream(blockBytes);
			// Each block is 64 shorts, followed by a one-byte object count and seven bytes per
			// object. The count is a signed byte, so it must be 0 to 127.
			blockDefs = new short[blockIn.readShort()][64];
			objectData = new byte[blockDefs.length][];
			for (int i = 0; i < blockDefs.length; i++)
			{
				for (int j = 0; j < blockDefs[i].length; j++)
				{
					blockDefs[i][j] = blockIn.readShort();
				}
				byte objectCount = blockIn.readByte();
				objectData[i] = new byte[objectCount * 7];
				if (objectCount > 0)
				{
					blockIn.read(objectData[i]);
				}
			}
			blockIn.close();
			blockBytes.close();
			System.gc();
			ByteArrayInputStream layoutBytes = new ByteArrayInputStream(ResourceLoader.getInstance()
					.loadBytes("map" + Integer.toString(mapIndex) + "_2.mdf"));
			DataInputStream layoutIn = new DataInputStream(layoutBytes);
			// Skips a two-byte header ahead of the layout.
			layoutIn.skip(2L);
			cellIndices = new short[mapWidths[worldIndex] * mapHeights[worldIndex]];
			for (int i = 0; i < cellIndices.length; i++)
			{
				cellIndices[i] = layoutIn.readShort();
			}
			// Each object record is seven bytes. Bytes 0-1 hold x, bytes 2-3 hold y, and the low
			// nibble of byte 4 holds the type.
			byte objectCount = layoutIn.readByte();
			warpZoneCount = 0;
			for (int i = 0; i < objectCount; i++)
			{
				layoutIn.read(record);
				// Type 0 records are start positions, the rest are warp zones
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
					warpZones[warpZoneCount << 2] = ((record[0] << 8) + (record[1] + 256) % 256) / 64 << 6;
					warpZones[(warpZoneCount << 2) + 1] = ((record[2] << 8) + (record[3] + 256) % 256) / 64 << 6;
					warpZones[(warpZoneCount << 2) + 2] = record[5] << 8 | record[6] & 0xff;
					warpZones[(warpZoneCount << 2) + 3] = record[5] >> 4 & 0xf;
					// warpZones stores four ints per warp zone in 16 entries, so a layout holds at most
					// four warp zones.
					warpZoneCount++;
				}
			}
			layoutIn.close();
			layoutBytes.close();
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void releaseRace()
	{
		freeMapData();
		mapImage = null;
		bufferGraphics = null;
		tilesImage = null;
		tilesImage2 = null;
		cabrioSprite = null;
		gearSprite = null;
		countdownSprite = null;
		crashSprite = null;
		rivalSprite = null;
		hudImage = null;
		panelImage = null;
		hudFont = null;
		pickups = null;
		rivalPos = null;
		System.gc();
		assetsLoaded = false;
	}

	private static void freeMapData()
	{
		tileData = null;
		collisionMask = null;
		blockDefs = null;
		objectData = null;
		cellIndices = null;
		System.gc();
	}

	private static void flushCaches()
	{
		System.gc();
	}

	private static void loadLanguage(int language)
	{
		Mid.countryIndex = language;
		Mid.saveProgress();
		// The file name is built from the code for the selected language.
		messages = readLines("lang" + Mid.languageCodes[Mid.countryIndex] + ".dat");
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
				lines[i] = replaceText(lines[i], "^", "\n");
			}
			return lines;
		}
		catch (Exception e)
		{
			// Any failure yields null, so messages can be null after a failed load.
			return null;
		}
	}

	private void loadProgress()
	{
		// Any read failure, such as a short record, resets both values to 0 and writes them back.
		DataInputStream input = Mid.openRecord("sg");
		try
		{
			currentLevel = input.readInt();
			savedScore = input.readInt();
			score = 0;
		}
		catch (Exception e)
		{
			currentLevel = 0;
			savedScore = 0;
			score = 0;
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
			output.writeInt(currentLevel);
			output.writeInt(savedScore);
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
		keyBuffer.reset();
		scrollDirection = -1;
		if (dialog != null)
		{
			dialog.scrollDir = -1;
		}
		// The game pauses only during play (gameState 2), when not loading, and when screen 4, 2
		// or 3 is not already showing. The pending state 8/1 is the one to return to.
		if (!loading && gameState == 2 && phase != 4 && phase != 2 && phase != 3)
		{
			setState((byte) 8, (byte) 1);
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

    /**
     * The whole frame assumes a 240x300 screen. Any exception is logged and leaves the frame
     * partly drawn.
     */
    public final void paint(Graphics graphics) {
        try {
            // Before the game runs, only a black screen is painted.
            if (!running) {
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 240, 300);
                return;
            }

            if (loading) {
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 240, 300);

                /*
                 * Draw the loading bar.
                 */
                graphics.setColor(0xFF00FF00);
                graphics.fillRect(4, 294, 232, 4);
                graphics.setColor(0xFF000000);
                graphics.fillRect(5, 295, 230, 2);

                graphics.setColor(0xFF00FF00);
                // The bar fill is loadStep / loadCount of 230 pixels, so loadCount must be
                // above 0. For example, 3 of 10 fills 69 pixels.
                graphics.fillRect(5, 295, loadStep * 230 / loadCount, 2);

                return;
            }

            // An open dialog replaces every other screen.
            if (this.dialog != null) {
                TextPager dialog = this.dialog;
                graphics.setClip(0, 0, 240, 300);

                // The do/while(false) allows break to skip the separator lines when there is no
                // background image.
                do {
                    if (dialog.layout == 0) {
                        graphics.setColor(0);
                        if (dialog.mode == 9) {
                            graphics.setClip(0, 0, dialog.canvas.getWidth(),
                                    dialog.canvas.getHeight());
                            graphics.fillRect(0, 0, dialog.canvas.getWidth(),
                                    dialog.canvas.getHeight());
                            break;
                        }
                        graphics.fillRect(0, 0, 240, 300);
                        if (barTile == null) {
                            break;
                        }
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 300);
                        if (barTile == null) {
                            break;
                        }
                    }
                    graphics.setColor(0x777777);
                    graphics.drawLine(0, barTile.getHeight(), 240, barTile.getHeight());
                    graphics.drawLine(0, 300 - barTile.getHeight(), 240,
                            300 - barTile.getHeight());
                    graphics.setColor(0);
                } while (false);

                if (dialog.title != null && !dialog.title.equals("") && dialog.mode != 9) {
                    bigFont.drawText(graphics, dialog.title, 0, 0, 240, 18, 3);
                }

                graphics.setClip(dialog.gap, dialog.textTop, dialog.textWidth, dialog.textHeight);
                switch (dialog.mode) {
                    case 0:
                    case 1:
                    case 2: {
                        if (dialog.scrollable) {
                            // Smooth scrolling: the first line is scrollOffset / step and the text
                            // is shifted up by the remainder. One extra line covers the partly
                            // visible one. For example, step 14 and offset 30 start at line 2, 2
                            // pixels up.
                            dialog.font.drawLines(graphics, dialog.text, dialog.lines, dialog.gap,
                                    dialog.textTop
                                            - dialog.scrollOffset % (dialog.font.height + dialog.font.lineSpacing),
                                    dialog.textWidth, 1,
                                    dialog.scrollOffset / (dialog.font.height + dialog.font.lineSpacing),
                                    dialog.linesPerPage + 1);
                            break;
                        }
                        dialog.font.drawText(graphics, dialog.text, dialog.gap, dialog.textTop, dialog.textWidth,
                                dialog.textHeight, 3);
                        break;
                    }
                    case 3: {
                        dialog.font.drawText(graphics, dialog.text, dialog.gap, dialog.textTop, dialog.textWidth,
                                dialog.textHeight, 17);
                        break;
                    }
                    case 9: {
                        graphics.setClip(0, 0, dialog.canvas.getWidth(),
                                dialog.canvas.getHeight());
                        // Mode 9 spans the full canvas width and draws two extra lines.
                        dialog.font.drawLines(graphics, dialog.text, dialog.lines, dialog.gap,
                                dialog.textTop + 2
                                        - dialog.scrollOffset % (dialog.font.height + dialog.font.lineSpacing),
                                dialog.canvas.getWidth(), 1,
                                dialog.scrollOffset / (dialog.font.height + dialog.font.lineSpacing),
                                dialog.linesPerPage + 2);
                        break;
                    }
                    default:
                        break;
                }

                graphics.setClip(0, 0, 240, 300);

                switch (dialog.mode) {
                    case 3: {
                        graphics.drawRect(4, dialog.footerY, 231, 24);
                        dialog.font.drawText(graphics, dialog.nameBuffer.toString(), 4, dialog.footerY, 232, 25, 3);
                        break;
                    }
                    default:
                        break;
                }

                // Scroll arrows above and below the text.
                if (dialog.scrollable) {
                    graphics.setColor(0xFFFFFF);
                    for (int i = 0; i < dialog.margin; i++) {
                        int width = dialog.doubleMargin - i * 2;
                        // "240 - width >> 1" is (240 - width) / 2, which centres each line. The
                        // widths shrink by 2 per row to form arrow heads. For example,
                        // doubleMargin 10 and margin 5 give 10, 8, 6, 4, 2.
                        int x = 240 - width >> 1;
                        if (dialog.scrollOffset > 0) {
                            graphics.drawLine(x, dialog.lineTop + dialog.margin - i - 1, x + width - 1,
                                    dialog.lineTop + dialog.margin - i - 1);
                        }
                        // The down arrow shows until the last linesPerPage lines are in view.
                        if (dialog.scrollOffset < (dialog.lines.length - dialog.linesPerPage)
                                * (dialog.font.height + dialog.font.lineSpacing)) {
                            graphics.drawLine(x, dialog.lineBottom - dialog.margin + i, x + width - 1,
                                    dialog.lineBottom - dialog.margin + i);
                        }
                    }
                    graphics.setColor(0);
                }
                // Dialog modes 2 and 9 draw no status icons.
                if (dialog.mode != 2 && dialog.mode != 9) {
                    graphics.setClip(0, 0, 240, 300);
                    drawSoftKeys(graphics, dialog.flags);
                }
                return;
            }

            switch (gameState) {
                case 0: {
                    splashDrawn = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 300);
                    switch (splashStep) {
                        case 1:
                        case 5:
                            graphics.drawImage(splashImage, splashX, splashY, 20);
                            graphics.drawRGB(splashOverlay, 0, bufferRowWidth, splashX, splashY, bufferRowWidth, bufferRows,
                                    true);
                            break;
                        case 2:
                            graphics.drawImage(splashImage, splashX, splashY, 20);
                            break;
                        case 3:
                            graphics.drawImage(splashImage, splashX, splashY, 20);
                            drawPulseRings(graphics, 0, frameTime, 0);
                            // Two 70x70 flash frames are shown, flashFrames[0] for the first 150 ms and
                            // flashFrames[1] from 150 to 250 ms. The -35 centres them on splashX +
                            // ringCenterX and splashY + ringCenterY.
                            if (frameTime - startTime < 150L) {
                                graphics.drawRGB(flashFrames[0], 0, 70, splashX + ringCenterX - 35, splashY + ringCenterY - 35, 70,
                                        70, true);
                            }
                            if (frameTime - startTime > 150L) {
                                drawPulseRings(graphics, 1, frameTime - 150L, -10);
                                if (frameTime - 150L - startTime < 100L) {
                                    graphics.drawRGB(flashFrames[1], 0, 70, splashX + ringCenterX - 35, splashY + ringCenterY - 35,
                                            70, 70, true);
                                }
                            }
                            break;
                        case 4:
                            graphics.drawImage(splashImage, splashX, splashY, 20);
                            break;
                        case 7:
                            graphics.setColor(255, 255, 255);
                            graphics.fillRect(0, 0, 240, 300);
                            graphics.drawImage(logoImage, 120, 150, 3);
                            break;
                        default:
                            break;
                    }
                    splashDrawn = true;
                    return;
                }
                case 1: {
                    if (menuState == 9 || menuState == 10) {
                        graphics.setClip(0, 0, 240, 300);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 300);
                        if (barTile != null) {
                            graphics.setColor(0x777777);
                            graphics.drawLine(0, barTile.getHeight(), 240,
                                    barTile.getHeight());
                            graphics.drawLine(0, 300 - barTile.getHeight(), 240,
                                    300 - barTile.getHeight());
                            graphics.setColor(0);
                        }
                    }
                    if (menuState != 9 && menuState != 10) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 300);

                        // This branch needs barTile non-null with a positive width, or
                        // the tiling loop never advances. Anchor 36 is bottom-left, so the bottom
                        // row ends at y 300.
                        for (int i = 0; i < 240; i += barTile.getWidth()) {
                            graphics.drawImage(barTile, i, 0, 20);
                            graphics.drawImage(barTile, i, 300, 36);
                        }
                        graphics.setColor(0x777777);
                        graphics.drawLine(0, barTile.getHeight(), 240, barTile.getHeight());
                        graphics.drawLine(0, 300 - barTile.getHeight(), 240,
                                300 - barTile.getHeight());
                    }
                    graphics.setClip(0, 0, 240, 300);
                    // Menu states 100 to 102 map to messages 27 to 29. Any other menuState indexes
                    // messages directly.
                    if (menuState == 3) {
                        bigFont.drawText(graphics, Mid.languageTitles[Mid.countryIndex], 0, 0, 240, 18, 3);
                    } else if (menuState == 100) {
                        bigFont.drawText(graphics, messages[27], 0, 0, 240, 18, 3);
                    } else if (menuState == 101) {
                        bigFont.drawText(graphics, messages[28], 0, 0, 240, 18, 3);
                    } else if (menuState == 102) {
                        bigFont.drawText(graphics, messages[29], 0, 0, 240, 18, 3);
                    } else {
                        bigFont.drawText(graphics, messages[menuState], 0, 0, 240, 18, 3);
                    }

                    paintItems(graphics);

                    drawSoftKeys(graphics, menuFlags);
                    return;
                }
                case 2: {
                    // The playfield is clipped below the 64-pixel HUD band.
                    graphics.setClip(0, 64, 240, 240);
                    int camX = cameraPos[0] >> 16;
                    int camY = cameraPos[1] >> 16;
                    // cameraPos is 16.16 fixed point, so >> 16 gives whole pixels and % 16 gives
                    // the offset inside a 16-pixel tile. For example, camX 37 gives fineX 5. A
                    // negative camera position gives a negative remainder.
                    byte fineX = (byte) (camX % 16);
                    byte fineY = (byte) (camY % 16);
                    // The map image is drawn four times so the 16-cell ring buffer wraps in both
                    // axes. "16 - offsetX << 4" parses as (16 - offsetX) * 16. For example,
                    // offsetX 3 and fineX 5 put the copies at x -53 and x 203. The +64 moves
                    // everything below the HUD band.
                    graphics.drawImage(mapImage, -(offsetX << 4) - fineX, -(offsetY << 4) - fineY + 64, 20);
                    graphics.drawImage(mapImage, (16 - offsetX << 4) - fineX, -(offsetY << 4) - fineY + 64, 20);
                    graphics.drawImage(mapImage, -(offsetX << 4) - fineX, (16 - offsetY << 4) - fineY + 64, 20);
                    graphics.drawImage(mapImage, (16 - offsetX << 4) - fineX, (16 - offsetY << 4) - fineY + 64, 20);

                    // currentTile is a row-major cell index. With a width of 4, index 6 is column
                    // 2, row 1.
                    int cellX = currentTile % mapWidths[worldIndex];
                    int cellY = currentTile / mapWidths[worldIndex];

                    int markerNode;
                    // When every checkpoint has been passed, nextCheckpoint equals the count, so the
                    // last checkpoint is used for matching markers.
                    if ((markerNode = nextCheckpoint) == checkpointCounts[routeIndex]) {
                        markerNode--;
                    }

                    // Objects of the cells around the focused one.
                    for (int i = cellX - 1; i <= cellX + 1; i++) {
                        for (int j = cellY - 1; j <= cellY + 1; j++) {
                            if (i >= 0 && i < mapWidths[worldIndex] && j >= 0 && j < mapHeights[worldIndex]) {
                                short cell = cellIndices[j * mapWidths[worldIndex] + i];
                                // Each object record is 7 bytes, so any trailing bytes beyond a
                                // multiple of 7 are ignored. Byte 4 holds the type in its low
                                // nibble and a level in its high nibble, byte 5 a frame or node
                                // index, and byte 6 flags.
                                int objCount = objectData[cell].length / 7;

                                for (int obj = 0; obj < objCount; obj++) {
                                    if ((objectData[cell][obj * 7 + 4] & 0xf) == 2) {
                                        graphics.setColor(0xFFFF00);
                                    }

                                    // Animating arc
                                    if ((objectData[cell][obj * 7 + 4] & 0xf) == 6
                                            && (objectData[cell][obj * 7 + 4] >> 4 & 0xf) == currentLevel
                                            && objectData[cell][obj * 7 + 5] == markerNode
                                            && levelTypes[currentLevel] == 3) {
                                        // World x in pixels is cell column * 512 + byte 0 * 256 +
                                        // byte 1 read unsigned. Dividing by 64 and shifting back
                                        // snaps a non-negative value down to a 64-pixel grid. The
                                        // << 16 makes it 16.16 fixed point to match cameraPos, and
                                        // >> 16 after subtracting gives screen pixels. For
                                        // example, i=1, b0=1, b1=-56 (200) gives 968, snapped to
                                        // 960.
                                        int posX = (((i << 9) + (objectData[cell][obj * 7] << 8)
                                                + (objectData[cell][obj * 7 + 1] + 256) % 256) / 64 << 6 << 16)
                                                - cameraPos[0] >> 16;
                                        // Same 64-pixel snapping as x, using bytes 2 and 3 and the
                                        // cell row. The shift to fixed point overflows once a
                                        // world coordinate reaches 32768 pixels.
                                        int posY = (((j << 9) + (objectData[cell][obj * 7 + 2] << 8)
                                                + (objectData[cell][obj * 7 + 3] + 256) % 256) / 64 << 6 << 16)
                                                - cameraPos[1] >> 16;
                                        if (posX >= -64 && posX <= 304) {
                                            posY += 64;
                                            // Centres the growing arc inside a 65x50 box at the
                                            // marker. For example, arcWidth 30 and arcHeight 24
                                            // give arcX 17 and arcY 13.
                                            arcY = 50 - arcHeight >> 1;
                                            arcX = 65 - arcWidth >> 1;
                                            graphics.setColor(0);
                                            graphics.drawArc(posX + arcX, posY + arcY, arcWidth, arcHeight, 0, 360);
                                            graphics.setColor(0xFFAA00);
                                            graphics.drawArc(posX + arcX + 5, posY + arcY + 4, arcWidth - 10,
                                                    arcHeight - 8, 0, 360);
                                            graphics.setColor(0xFFFFFF);
                                            graphics.drawArc(posX + arcX + 10, posY + arcY + 8, arcWidth - 20,
                                                    arcHeight - 16, 0, 360);
                                            if (currentLevel == 6 && gateAnimState == -1
                                                    && nextCheckpoint != gateCounts[routeIndex]) {
                                                gearSprite.playAnimation(graphics, 0, frameTime, posX + 32, posY + 24,
                                                        0, true);
                                            } else if (currentLevel == 6 && nextCheckpoint != gateCounts[routeIndex]) {
                                                if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272) {
                                                    // gearAnimTime serves as the elapsed time of this
                                                    // one-shot animation and grows by 80 per paint. A -1
                                                    // return is treated as the animation's end and
                                                    // resets the state. gearAnimTime is shared with the
                                                    // pickup animation of pickups below.
                                                    if (gearSprite.playAnimation(graphics, 2, gearAnimTime, posX + 32,
                                                            posY + 24, 0, false) == -1) {
                                                        gateAnimState = -1;
                                                        gearAnimTime = 0;
                                                        gearAnimDone = true;
                                                    } else {
                                                        gearAnimTime += 80;
                                                        gateAnimState = -2;
                                                    }
                                                } else {
                                                    gateAnimState = -1;
                                                }
                                            }

                                            // Animate the arc
                                            if (arcWidth < arcMaxWidth) {
                                                arcWidth += arcStep;
                                                arcHeight = arcHeight + (arcStep - 1);
                                            } else {
                                                arcWidth = 0;
                                                arcHeight = 0;
                                            }
                                        }
                                    }

                                    if ((objectData[cell][obj * 7 + 4] & 0xf) == 4
                                            && (objectData[cell][obj * 7 + 4] >> 4 & 0xf) >= currentLevel) {
                                        int worldX = (i << 9) + (objectData[cell][obj * 7] << 8)
                                                + (objectData[cell][obj * 7 + 1] + 256) % 256;
                                        CarController.getInstance();
                                        int posX = (worldX << 16) - cameraPos[0] >> 16;
                                        int worldY = (j << 9) + (objectData[cell][obj * 7 + 2] << 8)
                                                + (objectData[cell][obj * 7 + 3] + 256) % 256;
                                        CarController.getInstance();
                                        int posY = (worldY << 16) - cameraPos[1] >> 16;
                                        int drawIndex = objectData[cell][obj * 7 + 5] & 0x7f;
                                        int startOfX = posX - (obstacleSprites.getFrameWidth(drawIndex) >> 1);
                                        int startOfY = posY - (obstacleSprites.getFrameHeight(drawIndex) >> 1);
                                        byte obstacle;
                                        if (posX >= -64 && posX <= 304
                                                && (obstacle = objectData[cell][obj * 7 + 5]) < 6 && obstacle >= 0) {
                                            obstacleSprites.drawFrame(graphics, obstacle, startOfX, startOfY + 64, 0);
                                        }
                                    }

                                    if ((objectData[cell][obj * 7 + 4] & 0xf) == 5
                                            && (objectData[cell][obj * 7 + 4] >> 4 & 0xf) == currentLevel
                                            && levelTypes[currentLevel] == 4
                                            && (objectData[cell][obj * 7 + 6] & 1) == 1) {
                                        int posX = (((i << 9) + (objectData[cell][obj * 7] << 8)
                                                + (objectData[cell][obj * 7 + 1] + 256) % 256) / 64 << 6 << 16)
                                                - cameraPos[0] >> 16;
                                        int posY = (((j << 9) + (objectData[cell][obj * 7 + 2] << 8)
                                                + (objectData[cell][obj * 7 + 3] + 256) % 256) / 64 << 6 << 16)
                                                - cameraPos[1] >> 16;

                                        if (((objectData[cell][obj * 7 + 6] & 0x10) == 0 || levelTypes[currentLevel] != 2)
                                                && posY >= -64 && posY <= 304) {
                                            posY += 64;
                                            // Four 16-pixel steps make a 64-pixel strip. Each step
                                            // draws the frame top-left anchored and again
                                            // bottom-left anchored 64 pixels lower.
                                            for (int d = 0; d < 4; d++) {
                                                powerUpSprite.drawFrameAnchored(graphics, 9, posX, posY, 0, 20);
                                                powerUpSprite.drawFrameAnchored(graphics, 9, posX, posY + 64, 0, 36);
                                                posX += 16;
                                            }
                                        }
                                    }

                                    if ((objectData[cell][obj * 7 + 4] & 0xf) == 5
                                            && (objectData[cell][obj * 7 + 4] >> 4 & 0xf) == currentLevel
                                            && objectData[cell][obj * 7 + 5] == markerNode
                                            && levelTypes[currentLevel] == 2) {
                                        int posX = (((i << 9) + (objectData[cell][obj * 7] << 8)
                                                + (objectData[cell][obj * 7 + 1] + 256) % 256) / 64 << 6 << 16)
                                                - cameraPos[0] >> 16;
                                        int posY = (((j << 9) + (objectData[cell][obj * 7 + 2] << 8)
                                                + (objectData[cell][obj * 7 + 3] + 256) % 256) / 64 << 6 << 16)
                                                - cameraPos[1] >> 16;
                                        // Flag 0x10 lays the four 16-pixel segments out as a
                                        // vertical column, and no flag lays them out as a
                                        // horizontal row. Flag bit 0 draws the closed frames
                                        // instead of the lit ones.
                                        if ((objectData[cell][obj * 7 + 6] & 0x10) != 0) {
                                            if (posX >= -64 && posX <= 304) {
                                                posY += 64;
                                                for (int d = 0; d < 4; d++) {
                                                    if ((objectData[cell][obj * 7 + 6] & 1) != 1) {
                                                        // One of the four segments is highlighted at a time,
                                                        // moving every 80 ms for a 320 ms cycle. For
                                                        // example, frameTime 250 lights segment 3.
                                                        int frameIndex = d == frameTime / 80L % 4L ? 0 : 1;
                                                        powerUpSprite.drawFrameAnchored(graphics, frameIndex + 10,
                                                                posX + 32, posY, 0, 17);
                                                    } else {
                                                        powerUpSprite.drawFrameAnchored(graphics, 12, posX, posY, 0, 20);
                                                        powerUpSprite.drawFrameAnchored(graphics, 12, posX + 64, posY, 0,
                                                                24);
                                                    }
                                                    posY += 16;
                                                }
                                            }
                                        } else if (posY >= -64 && posY <= 304) {
                                            posY += 64;
                                            for (int d = 0; d < 4; d++) {
                                                if ((objectData[cell][obj * 7 + 6] & 1) != 1) {
                                                    int frameIndex = d == frameTime / 80L % 4L ? 0 : 1;
                                                    powerUpSprite.drawFrameAnchored(graphics, frameIndex + 7, posX,
                                                            posY + 32, 0, 6);
                                                } else {
                                                    powerUpSprite.drawFrameAnchored(graphics, 9, posX, posY, 0, 20);
                                                    powerUpSprite.drawFrameAnchored(graphics, 9, posX, posY + 64, 0, 36);
                                                }
                                                posX += 16;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    for (int i = 0; i < MAX_POWER_UPS; i++) {
                        // powerUpSlots holds 15 triples of fixed-point x, fixed-point y and an
                        // animation id, where -1 marks a free slot. Ids up to 2 loop, and -2 skips
                        // the looping animation.
                        if (powerUpSlots[i * 3 + 2] != -1) {
                            int posX = powerUpSlots[i * 3] - cameraPos[0] >> 16;
                            int posY = powerUpSlots[i * 3 + 1] - cameraPos[1] >> 16;
                            if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272) {
                                posY += 64;
                                if (powerUpSlots[i * 3 + 2] <= 2) {
                                    if (powerUpSlots[i * 3 + 2] != -2) {
                                        powerUpSprite.playAnimation(graphics, powerUpSlots[i * 3 + 2], frameTime, posX,
                                                posY, 0, true);
                                    }

                                    // The one-shot animation collectAnimId + 3 uses collectAnimTime as elapsed
                                    // time (+80 per paint). When it finishes, the slot is freed
                                    // and both values are reset. collectAnimTime is shared by every
                                    // visible slot.
                                    if (collectAnimId >= 0) {
                                        if (powerUpSprite.playAnimation(graphics, collectAnimId + 3, collectAnimTime, posX, posY, 0,
                                                false) == -1) {
                                            powerUpSlots[i * 3] = 0;
                                            powerUpSlots[i * 3 + 1] = 0;
                                            powerUpSlots[i * 3 + 2] = -1;
                                            collectAnimTime = 0;
                                            collectAnimId = -1;
                                        } else {
                                            collectAnimTime += 80;
                                        }
                                    }
                                    CarController.getInstance();
                                    CarController.getInstance();
                                }
                            }
                        }
                    }

                    if (levelTypes[currentLevel] != 3 && levelTypes[currentLevel] != 2 && levelTypes[currentLevel] != 4) {
                        for (int i1 = 0; i1 < 50; i1++) {
                            // pickups holds 50 triples with the same layout, where -1 is empty
                            // and -2 is a collected item playing its pickup animation. Levels 5
                            // and up use gear animations 0 and 2, lower levels use 1 and 3.
                            if (pickups[i1 * 3 + 2] != -1 && pickups[i1 * 3 + 2] != -2) {
                                int posX = pickups[i1 * 3] - cameraPos[0] >> 16;
                                int posY = pickups[i1 * 3 + 1] - cameraPos[1] >> 16;
                                if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272) {
                                    posY += 64;
                                    if (currentLevel >= 5) {
                                        gearSprite.playAnimation(graphics, 0, frameTime, posX, posY, 0, true);
                                    } else {
                                        gearSprite.playAnimation(graphics, 1, frameTime, posX, posY, 0, true);
                                    }
                                }
                            } else if (pickups[i1 * 3 + 2] == -2) {
                                int posX = pickups[i1 * 3] - cameraPos[0] >> 16;
                                int posY = pickups[i1 * 3 + 1] - cameraPos[1] >> 16;
                                boolean playing = false;
                                if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272) {
                                    posY += 64;
                                    if (currentLevel >= 5) {
                                        playing = gearSprite.playAnimation(graphics, 2, gearAnimTime, posX, posY, 0,
                                                false) != -1;
                                    } else {
                                        playing = gearSprite.playAnimation(graphics, 3, gearAnimTime, posX, posY, 0,
                                                false) != -1;
                                    }
                                }
                                if (playing) {
                                    gearAnimTime = gearAnimTime + 80;
                                } else {
                                    // Clearing the slot and resetting gearAnimTime lets the next
                                    // pickup animation start from time 0.
                                    pickups[i1 * 3] = 0;
                                    pickups[i1 * 3 + 1] = 0;
                                    pickups[i1 * 3 + 2] = -1;
                                    pickupIndex = -1;
                                    gearAnimTime = 0;
                                }
                            }
                        }
                    }

                    if (levelTypes[currentLevel] == 4) {
                        if (rivalSlowed) {
                            // While rivalSlowed is set, rivalSlowTimer counts down once per paint. On
                            // reaching 0 it is reloaded with 16 and the flag cleared.
                            rivalSpeed = 4;
                            if (--rivalSlowTimer <= 0) {
                                rivalSlowTimer = 16;
                                rivalSlowed = false;
                            }
                        } else {
                            rivalSpeed = 8;
                        }
                    }

                    // Rival behind the player.
                    if (levelTypes[currentLevel] == 2 || levelTypes[currentLevel] == 4) {
                        int rivalWorldY = rivalPos[1];
                        CarController.getInstance();
                        if (rivalWorldY < CarController.position[1]) {
                            int posX = rivalPos[0] - cameraPos[0] >> 16;
                            int posY = rivalPos[1] - cameraPos[1] >> 16;
                            // Headings above 180 mirror the frame index around 12 and use
                            // transform 2.
                            int frame = rivalAngle / CarController.angleStep >> 1;
                            int transform = 0;
                            if (rivalAngle > 180) {
                                frame = 12 - (rivalAngle / CarController.angleStep >> 1);
                                transform = 2;
                            }
                            if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272
                                    && (rivalSlowTimer <= 0 || rivalSlowTimer % 2 == 0 || speechBox == 1)) {
                                rivalSprite.playAnimation(graphics, frame, frameTime, posX, posY + 64, transform,
                                        true);
                            }
                        }
                    }

                    // In phase 2, after running out of fuel, the trail is drawn in place of the
                    // player.
                    if (phase == 2 && outOfFuel) {
                        CarController.getInstance().drawTrail(graphics);
                    } else {
                        CarController.getInstance().drawPlayer(graphics);
                    }

                    // Rival in front of the player.
                    if (levelTypes[currentLevel] == 2 || levelTypes[currentLevel] == 4) {
                        int rivalWorldY = rivalPos[1];
                        CarController.getInstance();
                        if (rivalWorldY >= CarController.position[1]) {
                            int posX = rivalPos[0] - cameraPos[0] >> 16;
                            int posY = rivalPos[1] - cameraPos[1] >> 16;
                            int frame = rivalAngle / CarController.angleStep >> 1;
                            int transform = 0;
                            if (rivalAngle > 180) {
                                frame = 12 - (rivalAngle / CarController.angleStep >> 1);
                                transform = 2;
                            }
                            if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272
                                    && (rivalSlowTimer <= 0 || rivalSlowTimer % 2 == 0 || speechBox == 1)) {
                                rivalSprite.playAnimation(graphics, frame, frameTime, posX, posY + 64, transform,
                                        true);
                            }
                        }
                    }
                    CarController.drawHitEffect(graphics);

                    // The clip must be reset after the 64..304 map clip before drawing the HUD at
                    // the top.
                    graphics.setClip(0, 0, 240, 300);
                    graphics.drawImage(hudImage, 0, 0, 20);
                    CarController.getInstance();
                    // Fuel is scaled from 0..1000 to a 42-pixel bar, and the clip crops the bar
                    // image to that width. For example, fuel 500 shows 21 pixels.
                    int fuelWidth = 42 * CarController.getFuel() / 1000;
                    graphics.setClip(Mid.hudCoords[2], Mid.hudCoords[3], fuelWidth, 20);
                    graphics.drawImage(panelImage, Mid.hudCoords[2], Mid.hudCoords[3], 20);
                    graphics.setClip(0, 0, 240, 300);
                    if (levelTypes[currentLevel] == 0) {
                        CarController.getInstance();
                        String digits = formatNumber(CarController.getCoinCount(), 2);
                        hudFont.drawString(graphics, digits, Mid.hudCoords[6], Mid.hudCoords[7], 20);
                    }
                    if (currentLevel == 6) {
                        String digits = formatNumber(passedGates, 2);
                        hudFont.drawString(graphics, String.valueOf(digits), Mid.hudCoords[6],
                                Mid.hudCoords[7], 20);
                    }
                    String digits = formatNumber(score, 7);
                    hudFont.drawString(graphics, digits, Mid.hudCoords[14], Mid.hudCoords[15], 20);
                    if (levelTypes[currentLevel] != 2 || currentLevel == 6) {
                        if (phase == 0) {
                            // Phase 0 shows the stored bonus for the level, phases 2 and 3 show
                            // zero, and other phases show the live bonus.
                            digits = formatNumber(bonuses[currentLevel], 4);
                        } else if (phase != 2 && phase != 3) {
                            if (levelTypes[currentLevel] != 2) {
                                digits = formatNumber(bonus, 4);
                            }
                        } else {
                            digits = formatNumber(0, 4);
                        }
                        if (levelTypes[currentLevel] != 2) {
                            hudFont.drawString(graphics, digits, Mid.hudCoords[10], Mid.hudCoords[11], 20);
                        }
                    }
                    if (currentLevel >= 5) {
                        gearSprite.playAnimation(graphics, 6, 0L, Mid.hudCoords[28], Mid.hudCoords[29], 0, false);
                    } else if (currentLevel == 2) {
                        gearSprite.playAnimation(graphics, 6, 110L, Mid.hudCoords[28], Mid.hudCoords[29], 0,
                                false);
                    }

                    // Blinking minimap markers.
                    int blink = (int) (frameTime / 640L);
                    graphics.setColor(0x00FFFF);
                    graphics.fillRect(Mid.minimapCenter[0] - 1 * (1 + blink % 2), Mid.minimapCenter[1] - 1 * (1 + blink % 2),
                            1 * (2 + 2 * (blink % 2)), 1 * (2 + 2 * (blink % 2)));
                    if (levelTypes[currentLevel] != 2 && levelTypes[currentLevel] != 3 && levelTypes[currentLevel] != 4) {
                        graphics.setColor(0xFFFFCC00);
                        for (int i1 = 0; pickups != null && i1 < 50; i1++) {
                            if (pickups[i1 * 3 + 2] != -1) {
                                int worldX = pickups[i1 * 3];
                                CarController.getInstance();
                                // The marker position is the offset from the car in pixels divided
                                // by 16, one minimap dot per 16 pixels.
                                int mapX = (worldX - CarController.position[0] >> 16) / 16;
                                int worldY = pickups[i1 * 3 + 1];
                                CarController.getInstance();
                                drawMarker(graphics, mapX, (worldY - CarController.position[1] >> 16) / 16, 23,
                                        1 * (2 + 2 * (blink % 2)));
                            }
                        }
                    } else {
                        if (levelTypes[currentLevel] == 2 || levelTypes[currentLevel] == 4) {
                            graphics.setColor(0xFF0044FF);
                            int worldX = rivalPos[0];
                            CarController.getInstance();
                            int mapX = (worldX - CarController.position[0] >> 16) / 16;
                            int worldY = rivalPos[1];
                            CarController.getInstance();
                            drawMarker(graphics, mapX, (worldY - CarController.position[1] >> 16) / 16, 23,
                                    1 * (2 + 2 * (blink % 2)));
                        }
                        if (currentLevel == 10) {
                            graphics.setColor(0xFFFFFFFF);
                            // checkpointPositions stores fixed-point x,y pairs at node*2.
                            // checkpointCounts[routeIndex] - 1 is the last checkpoint.
                            int worldX = checkpointPositions[checkpointCounts[routeIndex] - 1 << 1];
                            CarController.getInstance();
                            int mapX = (worldX - CarController.position[0] >> 16) / 16;
                            int worldY = checkpointPositions[(checkpointCounts[routeIndex] - 1 << 1) + 1];
                            CarController.getInstance();
                            int mapY = (worldY - CarController.position[1] >> 16) / 16;
                            // A coordinate whose pixel part is 0 counts as unset and hides the
                            // marker.
                            if (worldX >> 16 != 0 && worldY >> 16 != 0) {
                                drawMarker(graphics, mapX, mapY, 23, 1 * (2 + 2 * (blink % 2)));
                            }
                        }
                        if (currentLevel == 5 || currentLevel == 6) {
                            graphics.setColor(0xFF00FF00);
                            for (int i1 = 0; i1 < warpZoneCount; i1++) {
                                int zoneX = warpZones[i1 << 2];
                                CarController.getInstance();
                                // warpZones uses a stride of 4 and stores plain pixels, so only
                                // the car position is shifted here. Only the first warpZoneCount
                                // entries are read.
                                int mapX = (zoneX - (CarController.position[0] >> 16)) / 16;
                                int zoneY = warpZones[(i1 << 2) + 1];
                                CarController.getInstance();
                                drawMarker(graphics, mapX, (zoneY - (CarController.position[1] >> 16)) / 16, 23,
                                        1 * (2 + 2 * (blink % 2)));
                            }
                        }
                        graphics.setColor(0xFFFF0000);
                        // The final checkpoint is marked white and the others red.
                        if (nextCheckpoint == checkpointCounts[routeIndex] - 1) {
                            graphics.setColor(0xFFFFFFFF);
                        }
                        if (nextCheckpoint < checkpointCounts[routeIndex] && levelTypes[currentLevel] != 4) {
                            int worldX = checkpointPositions[nextCheckpoint << 1];
                            CarController.getInstance();
                            int mapX = (worldX - CarController.position[0] >> 16) / 16;
                            int worldY = checkpointPositions[(nextCheckpoint << 1) + 1];
                            CarController.getInstance();
                            int mapY = (worldY - CarController.position[1] >> 16) / 16;
                            if (checkpointPositions[nextCheckpoint << 1] >> 16 != 0
                                    && checkpointPositions[(nextCheckpoint << 1) + 1] >> 16 != 0) {
                                drawMarker(graphics, mapX, mapY, 23, 1 * (2 + 2 * (blink % 2)));
                            }
                        }
                    }

                    if (speechState == 1) {
                        if (speakerSide == 0) {
                            Math.min(0, 128 - 128 * speechTimer / 5);
                        } else {
                            Math.max(240, 240 + 128 * (speechTimer - 5) / 5);
                        }
                    }

                    // Character speech box.
                    if (speechState == 2 && pendingText != null) {
                        for (int x = 0; x < 240; x += barTile.getWidth()) {
                            graphics.drawImage(barTile, x, 300, 36);
                        }

                        String leftSuffix = "";
                        String rightSuffix = "";

                        smallWhiteFont.drawString(graphics, new StringBuffer().append(messages[55]).append(leftSuffix).toString(), 2,
                                291, 6);
                        if (activeDialogue != -1
                                && dialogueStep < TransitionTables.dialogues[activeDialogue].length) {
                            smallWhiteFont.drawString(graphics, new StringBuffer().append(messages[56]).append(rightSuffix).toString(),
                                    238, 291, 10);
                        }
                        graphics.setColor(0xFF9966);
                        graphics.fillRect(Mid.speechBoxX[speechBox], Mid.speechBoxY[speechBox], Mid.speechBoxWidth[speechBox],
                                Mid.speechBoxHeight[speechBox]);

                        // The name bar sits just above the text box, one font line plus 2 pixels
                        // tall.
                        int markY = Mid.speechBoxY[speechBox] - bigFont.height - 2;
                        graphics.setColor(0);
                        graphics.fillRect(0, markY, 240, bigFont.height + 2);
                        // speakerCharacters maps a speaker id of 0..25 onto the six names. For
                        // example, index 12 gives 2, "NEERA".
                        bigFont.drawString(graphics, characterNames[speakerCharacters[speakerId]], 120,
                                markY + 1, 17);
                        int boxX = Mid.speechBoxX[speechBox];
                        int boxY = Mid.speechBoxY[speechBox];
                        short[][] layout = smallWhiteFont.wrapLines(pendingText.toCharArray(), Mid.speechBoxWidth[speechBox]);
                        smallWhiteFont.drawLayout(graphics, pendingText.toCharArray(), boxX, boxY, Mid.speechBoxWidth[speechBox],
                                Mid.speechBoxHeight[speechBox], 3, layout);
                    }
                    if (phase == 1 && speechState != 2) {
                        drawScrollArrow(graphics, 227, 293, 6, false, -1);
                    }

                    switch (phase) {
                        case 0:
                            // countdownAnimTime is the elapsed time of the countdown animation, +80 per
                            // paint, shown while countdown is below 69.
                            if (countdown < 69) {
                                countdownAnimTime += 80;
                                countdownSprite.playAnimation(graphics, 0, countdownAnimTime, 120, 150, 0, false);
                            }
                            drawFade(graphics, true, 70, 2);
                            return;
                        case 2:
                            if (activeDialogue == -1) {
                                drawFade(graphics, false, 10, 2);
                                return;
                            }
                            break;
                        case 3:
                            if (activeDialogue == -1) {
                                drawFade(graphics, false, 10, 2);
                                return;
                            }
                            break;
                        case 4:
                            graphics.setClip(0, 0, 240, 300);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 300);
                            bigFont.drawText(graphics, messages[menuState], 0, 0, 240, 18, 3);
                            graphics.setColor(0xFF777777);
                            graphics.drawLine(0, barTile.getHeight(), 240, barTile.getHeight());
                            graphics.drawLine(0, 300 - barTile.getHeight(), 240,
                                    300 - barTile.getHeight());
                            paintItems(graphics);
                            drawSoftKeys(graphics, 1);
                            break;
                        case 6:
                            drawFade(graphics, false, 10, 2);
                            return;
                        case 7:
                            drawFade(graphics, true, 10, 2);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                case 3: {
                    graphics.setColor(0xFF000000);
                    graphics.fillRect(0, 0, 240, 300);
                    smallWhiteFont.drawString(graphics, "GAME OVER", 120, 150, 17);
                    smallWhiteFont.drawString(graphics, messages[19], 2, 291, 6);
                    smallWhiteFont.drawString(graphics, messages[54], 238, 291, 10);
                    return;
                }
                case 4: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 300);
                    int coinFrame = 0;
                    String coinLabel = "    X ";
                    if (currentLevel == 2) {
                        coinFrame = 2;
                        coinLabel = "    X ";
                    }
                    smallYellowFont.drawString(graphics, messages[67], 120, 45, 17);
                    if (levelTypes[currentLevel] == 0) {
                        gearSprite.drawFrame(graphics, coinFrame, Mid.coinIconPos[0], Mid.coinIconPos[1], 0);
                        // Each coin is worth 100. For example, 7 coins shows "    X 7 = 700".
                        smallWhiteFont.drawString(graphics, new StringBuffer().append(coinLabel).append(coinTargets[currentLevel]).append(" = ")
                                .append(coinTargets[currentLevel] * 100).toString(), 120, 120, 17);
                    } else if (levelTypes[currentLevel] == 3) {
                        smallWhiteFont.drawString(graphics, messages[127], 120, 90, 17);
                        smallWhiteFont.drawString(graphics, String.valueOf(scoreTable[routeIndex]), 120, 120, 17);
                    } else {
                        smallWhiteFont.drawString(graphics, messages[68], 120, 90, 17);
                        smallWhiteFont.drawString(graphics, String.valueOf(scoreTable[routeIndex]), 120, 120, 17);
                    }

                    smallWhiteFont.drawString(graphics, messages[69], 120, 150, 17);
                    smallWhiteFont.drawString(graphics, String.valueOf(savedScore), 120, 180, 17);

                    smallWhiteFont.drawString(graphics, messages[19], 2, 291, 6);
                    // The right soft key appears only below level 7.
                    if (currentLevel < 7) {
                        smallWhiteFont.drawString(graphics, messages[54], 238, 291, 10);
                    }
                    return;
                }
                case 5: {
                    drawCover(graphics);
                    return;
                }
                case 6: {
                    int cinematicId = this.cinematicId;
                    int firstPage = 0;
                    graphics.setClip(0, 0, 240, 300);
                    graphics.setColor(0xFF000000);
                    graphics.fillRect(0, 0, 240, 300);
                    graphics.setClip(0, 0, 240, 300);
                    String leftSuffix = "";
                    String rightSuffix = "";

                    smallWhiteFont.drawString(graphics, new StringBuffer().append(messages[55]).append(leftSuffix).toString(), 2, 291,
                            6);
                    // The next soft key is hidden on the third page.
                    if (cinematicPage < 2) {
                        smallWhiteFont.drawString(graphics, new StringBuffer().append(messages[56]).append(rightSuffix).toString(), 238,
                                291, 10);
                    }
                    // First text page of each cinematic.
                    switch (cinematicId) {
                        case 0:
                            firstPage = 70;
                            break;
                        case 1:
                            firstPage = 76;
                            break;
                        case 2:
                            firstPage = 73;
                            break;
                        default:
                            break;
                    }
                    int page = firstPage + cinematicPage;

                    short[][] layout = smallWhiteFont.wrapLines(messages[page].toCharArray(), 240);
                    smallWhiteFont.drawLayout(graphics, messages[page].toCharArray(), 0, 0, 240, 300, 3, layout);
                    break;
                }
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            System.out.println("Error painting");
            e.printStackTrace();
            return;
        }
    }

	/**
	 * Draw rings
	 */
	private void drawPulseRings(Graphics graphics, int ring, long time, int colorOffset) {
		// The ring darkens as time passes since startTime: 400 ms gives 320 + 10 + colorOffset,
		// subtracted from every channel.
		int darkening = (int) ((time - startTime) * 320 / 400) + 10 + colorOffset;
		graphics.setColor(blendColor(ringColor, -darkening));

		for (int t = 0; t < 1; t++) {
			graphics.drawArc(splashX + ringCenterX - (innerRingDiameters[ring] >> 1) - 1, splashY + ringCenterY - (innerRingDiameters[ring] >> 1) - 1, innerRingDiameters[ring] + 2, innerRingDiameters[ring] + 2, 0, 360);
		}

		if (outerRingDiameters[ring] > 0) {
			// The outer ring starts darkening 150 ms later and fades faster, at 350 per 200 ms.
			darkening = (int) ((time - startTime - 150) * 350 / 200) + 50 + colorOffset;
			graphics.setColor(blendColor(ringColor, -darkening));

			for (int t = 0; t < 1; t++) {
				graphics.drawArc(splashX + ringCenterX - (outerRingDiameters[ring] >> 1) - 1, splashY + ringCenterY - (outerRingDiameters[ring] >> 1) - 1, outerRingDiameters[ring] + 2, outerRingDiameters[ring] + 2, 0, 360);
			}
		}
	}

	/**
	 * Adjust color brightness
	 *
	 * @param color source color
	 * @param brightness offset (+up, -down)
	 *
	 * @return new color
	 */
	private static int blendColor(int color, int brightness) {
		// Every RGB channel moves by the same offset and is clamped to 0..255; alpha is kept.
		// Example: 0xff95ed03 with -10 gives r 139, g 227, b 0.
		int b = (0xff & color) + brightness;
		int g = ((0xff00 & color) >> 8) + brightness;
		int r = ((0xff0000 & color) >> 16) + brightness;
		// The arithmetic shift sign-extends an alpha of 0xff to -1, so alpha is masked with 0xff
		// again when the colour is rebuilt.
		int a = (0xff000000 & color) >> 24;
		if (b > 255) {
			b = 255;
		}
		if (b < 0) {
			b = 0;
		}

		if (g > 255) {
			g = 255;
		}
		if (g < 0) {
			g = 0;
		}

		if (r > 255) {
			r = 255;
		}
		if (r < 0) {
			r = 0;
		}
		return (0xff & a) << 24 | (0xff & r) << 16 | (0xff & g) << 8 | 0xff & b;
	}

	/**
	 * Draw the left and right labels at the bottom of the screen
	 */
	private static void drawSoftKeys(Graphics graphics, int flags) {
		BitmapFont bottomFont = GameCanvas.smallWhiteFont;
		String leftSuffix = "";
		String rightSuffix = "";
		// Each side draws at most one label. Lower bits take priority on the right: 2, 4, 8, 0x10,
		// then 0x40.
		if ((flags & 1) == 1) {
			bottomFont.drawString(graphics, messages[50] + leftSuffix, 2, 291, Graphics.VCENTER | Graphics.LEFT);
		} else if ((flags & 0x20) == 32) {
			bottomFont.drawString(graphics, messages[24] + leftSuffix, 2, 291, Graphics.VCENTER | Graphics.LEFT);
		}

		if ((flags & 2) == 2) {
			bottomFont.drawString(graphics, messages[51] + rightSuffix, 238, 291, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((flags & 4) == 4) {
			bottomFont.drawString(graphics, messages[52] + rightSuffix, 238, 291, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((flags & 8) == 8) {
			bottomFont.drawString(graphics, messages[53] + rightSuffix, 238, 291, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((flags & 0x10) == 16) {
			bottomFont.drawString(graphics, messages[17] + rightSuffix, 238, 291, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((flags & 0x40) == 64) {
			bottomFont.drawString(graphics, messages[25] + rightSuffix, 238, 291, Graphics.VCENTER | Graphics.RIGHT);
		}
	}

	/**
	 * Set up list/choice
	 *
	 * @param listType list type
	 * @param bounds area [x, y, width, height]
	 * @param itemCount item count
	 * @param itemHeight item height
	 * @param itemGap space between items
	 * @param fitWholeItems shrink the area to whole items when all heights are equal
	 * @param scrollMode scroll mode (0:selection list 1:free scrolling)
	 */
	private void setupItems(int listType, int[] bounds, int itemCount, int itemHeight, int itemGap, boolean fitWholeItems, int scrollMode) {
		// With keepListFocus the current focus is kept. Otherwise the list opens on item 0.
		if (keepListFocus) {
			setupUniformItems(listType, bounds, itemCount, itemHeight, itemGap, fitWholeItems, scrollMode, this.focusIndex, -1, null);
		} else {
			setupUniformItems(listType, bounds, itemCount, itemHeight, itemGap, fitWholeItems, scrollMode, 0, -1, null);
		}
	}

	/**
	 * Set up list/choice (unified item height)
	 *
	 * @param listType list type
	 * @param bounds area [x, y, width, height]
	 * @param itemCount item count
	 * @param itemHeight item height
	 * @param itemGap space between items
	 * @param fitWholeItems shrink the area to whole items when all heights are equal
	 * @param scrollMode scroll mode (0:selection list 1:free scrolling)
	 * @param focusIndex focused index
	 * @param scrollY Y of the first item (-1: computed)
	 * @param arrowLabels message ids shown beside the scroll arrows
	 */
	private void setupUniformItems(int listType, int[] bounds, int itemCount, int itemHeight, int itemGap, boolean fitWholeItems, int scrollMode, int focusIndex, int scrollY, short[] arrowLabels) {
		int[] itemHeights = new int[itemCount];

		for (int i = 0; i < itemHeights.length; i++) {
			itemHeights[i] = itemHeight;
		}
		initScrollArea(listType, bounds, itemHeights, itemGap, fitWholeItems, scrollMode, focusIndex, scrollY, arrowLabels);
	}

	/**
	 * Set up the scroll area (list/choice)
	 */
	private void initScrollArea(int listType, int[] bounds, int[] itemHeights, int itemGap, boolean fitWholeItems, int scrollMode, int focusIndex, int scrollY, short[] arrowLabels) {
		this.listType = listType;
		this.areaX = bounds[0];
		// One margin at the top and one at the bottom is reserved for the scroll arrows. Labels
		// take labelHeight more on each side. Example: height 100 gives 84, or 60 with labels.
		this.areaY = bounds[1] + margin;
		this.areaWidth = bounds[2];
		this.areaHeight = bounds[3] - (margin << 1);

		this.arrowLabels = arrowLabels;
		if (this.arrowLabels != null) {
			this.areaY += labelHeight;
			this.areaHeight -= labelHeight << 1;
		}

		this.itemHeights = itemHeights;
		this.itemGap = itemGap;
		this.scrollMode = scrollMode;
		this.highlightSelected = true;
		if (this.scrollMode == 1) {
			this.highlightSelected = true;
		}
		this.focusIndex = focusIndex;
		this.firstVisible = 0;
		this.scrollY = scrollY;
		this.scrollable = true;

		//content height
		this.contentHeight = sumItemHeights(this.itemHeights.length - 1, true);

		//check whether all items have the same height
		boolean fixedHeight = true;
		// Reading itemHeights[0] means at least one item is required. An empty list throws here.
		int itemHeight = this.itemHeights[0];
		int i = 1;
		while (i < this.itemHeights.length && fixedHeight) {
			if (itemHeight != this.itemHeights[i]) {
				fixedHeight = false;
			}
			i++;
		}

		//position of the content
		if (this.contentHeight <= this.areaHeight) { //content fits to the area
			// The content fits, so it is centred and scrollable turns off key scrolling.
			this.scrollY = this.areaY + ((this.areaHeight - this.contentHeight) >> 1);
			scrollable = false;
		} else {
			if (fitWholeItems && fixedHeight) {
				// Example: areaHeight 84, item 20, gap 4 gives 84/24 = 3 rows = 72; 72 + 20 = 92 does
				// not fit, so the trailing gap is dropped for 68, and the area is recentred by (84
				// - 68) >> 1 = 8.
				int fittedHeight = this.areaHeight / (this.itemHeights[0] + itemGap) * (this.itemHeights[0] + itemGap);
				if (fittedHeight + this.itemHeights[0] <= this.areaHeight) { //another item fits to the area
					fittedHeight += this.itemHeights[0];
				} else {
					fittedHeight -= itemGap;
				}

				this.areaY += (this.areaHeight - fittedHeight) >> 1;
				this.areaHeight = fittedHeight;
			}

			if (this.scrollY == -1) { //not initialized
				// firstVisible was just set to 0, so this puts the first item on the area top.
				this.scrollY = this.areaY - this.sumItemHeights(firstVisible - 1, true);
			}
		}
		computeVisibleRange(); //get range of visible items
	}

	/**
	 * Get range of visible items
	 */
	private void computeVisibleRange() {
		firstVisible = -1;
		lastVisible = itemHeights.length - 1;

		int iy = scrollY;
		for (int i = 0; i < itemHeights.length; i++) {
			// The first visible item is the first whose bottom passes the area top. If no item
			// reaches it, firstVisible stays -1.
			if (firstVisible == -1 && iy + itemHeights[i] > areaY) { //item fits in the area
				firstVisible = i;
			}

			// The last visible item is the one before the first that starts at or below the area
			// bottom. It defaults to the last item.
			if (iy >= areaY + areaHeight) { //item doesn't fit in area
				lastVisible = i - 1;
				break;
			}

			iy += itemHeights[i] + itemGap; //next line
		}
	}

	/**
	 * Get sum of heights
	 *
	 * @param itemNum index of the last summed item (-1: none, itemHeights.length-1: all items)
	 * @param needsSpaceAtEnd [true: last gap included]
	 *
	 * @return sum
	 */
	private int sumItemHeights(int itemNum, boolean needsSpaceAtEnd) {
		int sum = 0;
		for (int i = 0; i <= itemNum && i < this.itemHeights.length; i++) {
			sum += this.itemHeights[i];
			// No gap ever follows the last item, so contentHeight has no trailing gap. With
			// heights {20,20,20} and gap 4: sum(1,false) = 44, sum(1,true) = 48, sum(2,true) = 64.
			if (i < this.itemHeights.length - 1 && (i < itemNum || needsSpaceAtEnd)) {
				sum += this.itemGap;
			}
		}
		return sum;
	}

	/**
	 * Process key scroll
	 *
	 * @param moveDir 0:forward 1:backward
	 */
	private void handleKeyScroll(int moveDir) {
		this.keyHoldTime = frameTime;
		this.scrollDirection = moveDir;

		if (this.scrollMode == 0) { //list box
			if (this.scrollDirection == 0) { //cursor down
				// Focus wraps from the last item to the first. The up key wraps the other way.
				this.focusIndex = (this.focusIndex + 1) % this.itemHeights.length;
				if (!this.scrollable) { //no need to scroll
					return;
				}

				if (this.focusIndex != 0 && (this.contentHeight <= this.areaHeight || this.focusIndex < this.lastVisible)) {
					if (this.focusIndex < this.lastVisible - 1 || this.scrollY + this.sumItemHeights(this.lastVisible, false) <= this.areaY + this.areaHeight) {
						return; //scroll not needed
					}
				} else { //next item went outside list or first item selected
					//Scroll +1
					this.lastVisible = this.focusIndex + 1;
					if (this.lastVisible > this.itemHeights.length - 1) {
						this.lastVisible = this.itemHeights.length - 1;
					}
				}

				//Scroll
				this.scrollY = this.areaY + this.areaHeight - this.sumItemHeights(this.lastVisible, false);

				//up margin
				int focusTop = this.sumItemHeights(this.focusIndex - 1, true);
				if (this.scrollY + focusTop < this.areaY) {
					this.scrollY = this.areaY - focusTop;
				}

				//content starts below the area top
				if (this.scrollY > this.areaY) {
					this.scrollY = this.areaY;
				}
			} else if (this.scrollDirection == 1) { // cursor up
				this.focusIndex = (this.focusIndex + this.itemHeights.length - 1) % this.itemHeights.length;
				if (!this.scrollable) { //no need to scroll
					return;
				}

				if (this.focusIndex == this.itemHeights.length - 1) { //last item
					int iy = this.areaY + this.areaHeight;
					int i = this.focusIndex;
					// Wrapping to the last item walks back from the area bottom to find the first
					// item that reaches the area top. The loop stops at the top or before index 0.
					do {
						this.firstVisible = i;
						if (iy <= this.areaY || this.firstVisible < 0) {
							break;
						}
						iy -= this.itemHeights[this.firstVisible] + this.itemGap;
						i = this.firstVisible - 1;
					} while (true);

				} else if (this.contentHeight > this.areaHeight && this.focusIndex <= this.firstVisible) { //prev item went outside list or first item selected
					//Scroll -1
					this.firstVisible = this.focusIndex - 1;
					if (this.firstVisible < 0) { //first item selected
						this.firstVisible = 0;
					}
				} else {
					if (this.focusIndex == this.firstVisible + 1 && this.scrollY + this.sumItemHeights(this.firstVisible - 1, false) < this.areaY) {
						//selected -> first visible
					} else {
						return;
					}
				}

				//line position calculate
				this.scrollY = this.areaY - this.sumItemHeights(this.firstVisible - 1, true);

				//down margin
				int focusBottom = this.sumItemHeights(this.focusIndex, false);
				if (this.scrollY + focusBottom > this.areaY + this.areaHeight) {
					this.scrollY = this.areaY + this.areaHeight - focusBottom;
				}

				//content ends above the area bottom
				if (this.scrollY + this.contentHeight < this.areaY + this.areaHeight) {
					this.scrollY = this.areaY;
				}
			}
		} else if (this.scrollMode == 1) { //free scrolling
			// The high score list ignores scroll keys.
			if (this.listType == 2) { //high score list
				return;
			}

			if (!this.scrollable) { //no need to scroll
				return;
			}

			if (this.scrollDirection == 0) {
				// Free scrolling moves 16 px per key, clamped so content never leaves a gap at the
				// top or bottom.
				this.scrollY -= 16;
				if (this.scrollY + this.contentHeight < this.areaY + this.areaHeight) { //bottom
					this.scrollY = this.areaY + this.areaHeight - this.contentHeight;
				}
			} else if (this.scrollDirection == 1) {
				this.scrollY += 16;
				if (this.scrollY > this.areaY) { //top
					this.scrollY = this.areaY;
				}
			}
		}

		//line position changed
		//computing visible range
		computeVisibleRange();
	}

	/**
	 * Show set of items with scroll
	 */
	private void paintItems(Graphics graphics) {
		int iy = scrollY;

		//current Y on the first visible item
		for (int i = 0; i < firstVisible; i++) {
			iy += itemHeights[i] + itemGap;
		}

		//line
		for (int i = this.firstVisible; i <= this.lastVisible; i++) {
			// The clip is reset for every item because the text-box cases change it.
			graphics.setClip(areaX, areaY, areaWidth, areaHeight); //clip with the area

			//item
			boolean highlighted = this.highlightSelected && (i == this.focusIndex);
			switch (this.listType) {
				case 0 : //text list
					// menuState 3 draws language names instead of messages.
					String text = (menuState == 3) ? Mid.languageNames[this.itemIndices[i]] : messages[this.itemIndices[i]];
					if (highlighted) {
						GameCanvas.bigRedFont.drawString(graphics, text, 120, iy, Graphics.TOP | Graphics.HCENTER);
					} else {
						GameCanvas.bigFont.drawString(graphics, text, 120, iy, Graphics.TOP | Graphics.HCENTER);
					}
					break;
				case 2 : //high score list
					if (this.listType == 2) {
						boolean flicker = false;
						if (i == this.activeIndex) {
							// (frameTime / 80) >> 1 changes every 160 ms, so the active entry
							// alternates between red and normal fonts.
							flicker = (((GameCanvas.frameTime / 80L) >> 1) % 2 == 0);
						}
						if (flicker) {
							GameCanvas.bigRedFont.drawString(graphics, (i + 1) + ". " + Mid.highScores[i], 120, iy, Graphics.TOP | Graphics.HCENTER);
						} else {
							GameCanvas.bigFont.drawString(graphics, (i + 1) + ". " + Mid.highScores[i], 120, iy, Graphics.TOP | Graphics.HCENTER);
						}
					}
					break;
				case 3 : //text boxes
				case 4 :
					int w;
					int x;

					if (this.listType == 3) {
						w = 240;
						x = 60 - (w >> 1);
					} else {
						if (i == 0) {
							w = Math.min(129, 162);
						} else {
							w = Math.min(100, 126);
						}
						x = 60 - (w >> 1);
					}

					if (this.listType == 3) {
						graphics.setClip(0, this.areaY, 240, this.areaHeight);
						if (i != 3) {
							powerUpSprite.drawFrameAnchored(graphics, i, 30, iy, 0, Graphics.TOP | Graphics.HCENTER);
						} else {
							int frameNo = 1;
							Sprite cursor = powerUpSprite;
							cursor.playAnimation(graphics, frameNo, frameTime, 30, iy + (cursor.getFrameHeight(frameNo) >> 1), 0, true);
						}
						GameCanvas.smallWhiteFont.drawText(graphics, messages[i + 35], 60, iy, 180, itemHeights[i], Graphics.TOP | Graphics.LEFT);
					} else {
						//clip to the visible part of the item
						int clipTop = Math.max(this.areaY, iy);
						int itemBottom = iy + this.itemHeights[i];
						int areaBottom = this.areaY + this.areaHeight;
						graphics.setClip(x, clipTop, w, Math.min(itemBottom, areaBottom) - clipTop);
						graphics.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);

						GameCanvas.smallWhiteFont.drawText(graphics, messages[i + 35], 120, iy, 120, itemHeights[i], Graphics.TOP | Graphics.LEFT);
					}
					break;
			}
			iy += itemHeights[i] + itemGap; //next Y
		}
		// The clip returns to the full 240x300 screen so arrows and labels can draw in the margins
		// outside the area.
		graphics.setClip(0, 0, 240, 300);

		// scroll arrows
		if (scrollY < areaY) { //top arrow
			// The top arrow shows only while content lies above the area. The bottom arrow shows
			// only while content extends below it.
			drawScrollArrow(graphics, areaX + (areaWidth >> 1), areaY - margin + innerPad, arrowSize, true, -1);
			if (arrowLabels != null && firstVisible > 0) {
				// The label names the hidden item just above the area. The bottom label names the
				// one just below.
				GameCanvas.bigFont.drawString(graphics, messages[arrowLabels[firstVisible - 1]], areaX + (areaWidth >> 1), areaY - margin - (labelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		if (scrollY + contentHeight - areaY > areaHeight) { //bottom arrow
			drawScrollArrow(graphics, areaX + (areaWidth >> 1), areaY + areaHeight + innerPad, arrowSize, false, -1);
			if (arrowLabels != null && lastVisible < arrowLabels.length - 1) {
				GameCanvas.bigFont.drawString(graphics, messages[arrowLabels[lastVisible + 1]], areaX + (areaWidth >> 1), areaY + areaHeight + margin + (labelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		graphics.setColor(0xff000000);
	}

	/**
	 * Draw triangle
	 */
	private static void drawScrollArrow(Graphics graphics, int centerX, int centerY, int width, boolean pointsUp, int color) {
		graphics.setColor(0xffffffff);

		int ix = 0;
		if (!pointsUp) { //bottom arrow points down
			ix = width - 1;
		}

		for (int i = 0; i < width; i++) { //triangle
			// Row i of the up arrow spans 2i+1 px with the apex on top. The down arrow starts from
			// width-1 and narrows, so width 4 gives rows of 7, 5, 3, 1 px.
			graphics.drawLine(centerX - (ix - i), centerY + i, centerX + (ix - i), centerY + i);
		}
	}

	private void update() {
		previousFrameTime = frameTime;
		frameTime += 80L;
		elapsedTime += 80L;
		if (keyBuffer != null) {
			while (keyBuffer.hasKeys) {
				char key = keyBuffer.readKey();
				switch (keyBuffer.lastKind) {
				case 0: {
					// cheat code detection
					for (int i = 0; i < this.cheatSequences.length && this.activeCheat == -1; ++i) {
						if (!this.cheatUnlocked[i] && key == this.cheatSequences[i][0]) {
							this.activeCheat = i;
							this.cheatStep = 0;
						}
					}
					if (this.activeCheat != -1 && key == this.cheatSequences[this.activeCheat][this.cheatStep]) {
						++this.cheatStep;
						if (this.cheatStep == this.cheatSequences[this.activeCheat].length) {
							this.cheatUnlocked[this.activeCheat] = true;
							this.activeCheat = -1;
						}
					} else {
						this.activeCheat = -1;
					}
					switch (gameState) {
					case 0:
						splashStep = 8;
						break;
					case 1:
						this.scrollDirection = -1;
						this.handleKey(key);
						break;
					case 2:
						if (phase != 1 && phase != 4 && key != '\u0001' && key != '5' && key != '\u0002'
								&& key != '\0') {
							break;
						}
						if (phase == 4) {
							this.handleKey(key);
							break;
						}
						switch (key) {
						case '\0':
							if (speechState == 2) {
								speechState = 0;
								speechBox = 0;
							}
							break;
						case '\u0001':
							if (speechState == 2) {
								if (this.activeDialogue != -1
										&& this.dialogueStep < TransitionTables.dialogues[this.activeDialogue].length) {
									speechState = 0;
									speechBox = 0;
									this.setDialogue(-1);
								}
								break;
							}
							if (phase == 1) {
								switchScreen((byte) 4);
								this.setState((byte) 8, (byte) 1);
								elapsedTime = 0L;
							}
							break;
						case '\u0002':
						case '5':
							if (speechState == 2) {
								speechState = 0;
								speechBox = 0;
								break;
							}
							if (phase == 1 && speechState == 0) {
								if (pickupState == 0) {
									CarController.getInstance().setMode(4);
								} else if (pickupState == 1) {
									pickupState = 0;
									CarController.getInstance().setMode(1);
								}
							}
							break;
						case '\u0003':
						case '4':
							if (phase == 1 && pickupState == 0) {
								CarController.getInstance().setSteer(10, -1);
							}
							break;
						case '\u0004':
						case '6':
							if (phase == 1 && pickupState == 0) {
								CarController.getInstance().setSteer(10, 1);
							}
							break;
						case '0':
							if (phase == 1 && pickupState == 0) {
								CarController.getInstance().setMode(3);
							}
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (key) {
						case '\0':
						case '\u0002':
						case '5':
							if (worldIndex != levelWorlds[currentLevel]) {
								freeMapData();
								this.loadMap(levelWorlds[currentLevel]);
							}
							this.startLevel();
							break;
						case '\u0001':
							if (currentLevel < 8) {
								saveProgress();
							}
							enterState((byte) 1);
							this.releaseRace();
							this.loadMenu();
							this.setState((byte) 0, (byte) 17);
							if (this.insertScore()) {
								this.setState((byte) 100, (byte) 4);
							}
							currentLevel = 0;
							savedScore = 0;
							saveProgress();
							break;
						default:
							break;
						}
						break;
					case 4:
						switch (key) {
						case '\0':
						case '\u0002':
						case '5':
							if (++currentLevel < 8) {
								saveProgress();
								if (Mid.unlockedLevel < currentLevel) {
									Mid.unlockedLevel++;
									Mid.saveProgress();
								}
								this.releaseRace();
								this.loadLevel();
								break;
							}
							this.releaseRace();
							enterState((byte) 1);
							this.loadCinematic(1);
							this.setState((byte) 0, (byte) 17);
							break;
						case '\u0001':
							if (currentLevel < 7) {
								currentLevel++;
								saveProgress();
								enterState((byte) 1);
								this.releaseRace();
								this.loadMenu();
								this.setState((byte) 0, (byte) 17);
							}
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (key) {
						case '\0':
						case '\u0002':
						case '5':
							enterState((byte) 1);
							unloadCover();
							this.loadMenu();
							this.setState((byte) 0, (byte) 17);
							break;
						default:
							break;
						}
						// falls through to the skip handling
					case 6:
						if (key == '\u0002' || key == '5' || key == '\0' || key == '\u0001' && this.cinematicPage < 2) {
							if (key == '\u0001') {
								this.cinematicPage = 3;
							}
							this.cinematicDone = true;
						}
						break;
					default:
						break;
					}
					keyBuffer.lastKind = -100;
					break;
				}
				case 1: {
					switch (gameState) {
					case 1:
						this.scrollDirection = -1;
						break;
					case 2:
						if (phase == 1 && pickupState == 0) {
							switch (key) {
							case '\0':
							case '\u0002':
							case '5':
								CarController.getInstance().setMode(1);
								break;
							case '\u0003':
							case '\u0004':
							case '4':
							case '6':
								CarController.getInstance().setSteer(0, 0);
								break;
							case '0':
								CarController.getInstance().setSteer(0, 0);
								CarController.getInstance().setMode(1);
								break;
							default:
								break;
							}
						}
						break;
					default:
						break;
					}
					keyBuffer.lastKind = -100;
					break;
				}
				default:
					break;
				}
			}
		}
		switch (gameState) {
		case 0: {
			switch (splashStep) {
			case 0: {
				loading = true;
				loadCount = 2;
				loadStep = 0;
				this.repaintNow();
				splashImage = ResourceLoader.getInstance().loadImage("zed.png");
				bufferRows = splashImage.getHeight();
				splashX = 120 - (bufferRowWidth >> 1);
				splashY = 150 - (bufferRows >> 1);
				logoImage = ResourceLoader.getInstance().loadImage("illion.png");
				this.repaintNow();
				loading = false;
				splashOverlay = new int[bufferRows * bufferRowWidth];
				clearPixelBuffer(colorBlack);
				flashFrames[0] = new int[4900];
				flashFrames[1] = new int[4900];
				this.innerRingDiameters[0] = 4;
				this.innerRingDiameters[1] = 4;
				nextSplashStep();
				break;
			}
			case 1: {
				if (this.splashDrawn && frameTime - startTime < 1000L) {
					int alpha;
					if ((alpha = (int) (255L * (frameTime - startTime) / 1000L)) > 255) {
						alpha = 255;
					}
					clearPixelBuffer(255 - alpha << 24 | colorBlack & 16777215);
					break;
				}
				if (!this.splashDrawn || frameTime - startTime <= 1000L)
					break;
				nextSplashStep();
				break;
			}
			case 2: {
				if (this.splashDrawn && frameTime - startTime > 100L) {
					nextSplashStep();
				}
				break;
			}
			case 3: {
				if (this.splashDrawn && frameTime - startTime < 550L) {
					if (this.splashDrawn && frameTime - startTime < 400L) {
						this.innerRingDiameters[0] = (int) (230L * (frameTime - startTime) / 400L) + 4;
						if (frameTime - startTime > 150L) {
							this.outerRingDiameters[0] = (int) (240L * (frameTime - startTime - 150L) / 250L) + 4;
						} else {
							drawFadeCircle(0, frameTime);
						}
					}
					if (this.splashDrawn && frameTime - startTime > 150L) {
						this.innerRingDiameters[1] = (int) (230L * (frameTime - startTime - 150L) / 400L) + 4;
						if (frameTime - 150L - startTime > 150L) {
							this.outerRingDiameters[1] = (int) (240L * (frameTime - startTime - 150L - 150L) / 250L) + 4;
							break;
						}
						drawFadeCircle(1, frameTime - 150L);
						break;
					}
					break;
				}
				if (!this.splashDrawn || frameTime - startTime <= 400L)
					break;
				nextSplashStep();
				break;
			}
			case 4: {
				if (this.splashDrawn && frameTime - startTime > 1000L) {
					nextSplashStep();
				}
				break;
			}
			case 5: {
				if (this.splashDrawn && frameTime - startTime < 100L) {
					int alpha;
					if ((alpha = (int) (255L * (frameTime - startTime) / 100L)) > 255) {
						alpha = 255;
					}
					clearPixelBuffer(alpha << 24 | colorBlack & 16777215);
					break;
				}
				if (!this.splashDrawn || frameTime - startTime <= 100L)
					break;
				nextSplashStep();
				break;
			}
			case 6: {
				if (!this.splashDrawn || frameTime - startTime <= 1000L)
					break;
				nextSplashStep();
				break;
			}
			case 7: {
				if (!this.splashDrawn || frameTime - startTime <= 3000L)
					break;
				nextSplashStep();
				break;
			}
			case 8: {
				coverImage = null;
				splashImage = null;
				logoImage = null;
				System.gc();
				if (Mid.countryIndex != -1) {
					loadLanguage(Mid.countryIndex);
					this.loadCover();
					enterState((byte) 5);
					break;
				}
				Mid.countryIndex = 0;
				loadLanguage(0);
				this.loadMenu();
				this.setState((byte) 3, (byte) 1);
				gameState = 1;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 1: {
			if (frameTime >= 60000L || this.scrollDirection == -1)
				break;
			if (this.scrollMode == 0 && frameTime - this.keyHoldTime > 400L || this.scrollMode == 1) {
				this.handleKeyScroll(this.scrollDirection);
			}
			this.computeVisibleRange();
			break;
		}
		case 2: {
			if (collisionMask == null)
				break;
			if (this.activeDialogue != -1 && speechState == 0) {
				if (this.dialogueStep == TransitionTables.dialogues[this.activeDialogue].length) {
					this.setDialogue(-1);
				} else {
					this.previousSpeaker = this.currentSpeaker;
					this.currentSpeaker = TransitionTables.dialogues[this.activeDialogue][this.dialogueStep][0];
					if (this.currentSpeaker != this.previousSpeaker) {
						++this.speakerChanges;
					}
					byte side = (byte) (this.speakerChanges % 2);
					String text = messages[TransitionTables.dialogues[this.activeDialogue][this.dialogueStep][1]];
					speakerId = this.currentSpeaker;
					pendingText = text;
					speechBox = 1;
					speechState = 1;
					speechTimer = 10;
					speakerSide = side;
					++this.dialogueStep;
				}
			}
			if (speechState != 0 && phase != 4) {
				--speechTimer;
				if (speechTimer == 0) {
					if (speechState == 1) {
						speechState = 2;
						speechTimer = 100;
					} else if (speechState == 2) {
						speechState = 0;
						speechBox = 0;
					}
				}
			}
			switch (phase) {
			case 0: {
				if (speechBox == 0) {
					--this.countdown;
				}
				if (this.countdown == 16) {
					this.bonus = bonuses[currentLevel];
					switchScreen((byte) 1);
					CarController.getInstance().setMode(1);
				}
				if (this.countdown == 75 && speechBox == 0) {
					this.setDialogue(TransitionTables.startOffsets[currentLevel]);
					break;
				}
			}
			case 1: {
				if (this.cheatUnlocked[2]) {
					this.cheatUnlocked[2] = false;
					this.winRace();
				}
				if (speechBox == 0) {
					if (previousFrameTime / 640L != frameTime / 640L) {
						if (!this.cheatUnlocked[0] || levelTypes[currentLevel] == 1) {
							--this.bonus;
						}
						--rivalTravelTime;
					}
					if ((levelTypes[currentLevel] == 0 || levelTypes[currentLevel] == 3 || levelTypes[currentLevel] == 4)
							&& this.bonus <= 0) {
						outOfFuel = false;
						this.setDialogue(TransitionTables.loseOffsets[currentLevel]);
						this.loseRace();
					}
					this.updatePowerUps();
					CarController.getInstance().update();
					int direction = (CarController.getInstance().getDisplayHeading() / CarController.angleStep + 1) % 24 >> 1;
					int[] probes = new int[] { 0, 2, 1 };
					if (CarController.getInstance().getSpeed() < 0) {
						probes[0] = 3;
						probes[1] = 5;
						probes[2] = 4;
					}
					int[] surfaces = new int[3];
					int carX = CarController.getInstance().position[0] >> 16;
					int carY = CarController.getInstance().position[1] >> 16;
					int maxSurface = 0;
					int maxProbe = 0;
					for (int i = 0; i < surfaces.length; ++i) {
						int offset = (direction << 4) + (probes[i] << 1);
						int probeX = carX + Mid.probePoints[offset];
						int probeY = carY + Mid.probePoints[offset + 1];
						if (probeX >= 0 && probeY >= 0 && probeX <= mapPixelWidth[worldIndex]
								&& probeY <= mapPixelHeight[worldIndex]) {
							if (collisionMask != null) {
								surfaces[i] = getTileValue(carX + Mid.probePoints[offset],
										carY + Mid.probePoints[offset + 1], 2);
							}
						} else {
							surfaces[i] = 5;
						}
						if (surfaces[i] == 6) {
							surfaces[i] = 5;
						}
						if (surfaces[i] > maxSurface) {
							maxSurface = surfaces[i];
							maxProbe = probes[i];
						}
					}
					int surface;
					if (surfaces[1] == 5) {
						surface = 5;
						CarController.getInstance().setHit(1, probes[1]);
					} else if (maxSurface == 5) {
						surface = 5;
						CarController.getInstance().setHit(1, maxProbe);
					} else {
						surface = surfaces[1];
					}
					int objectSurface = 0;
					int posX = CarController.getInstance().position[0] >> 16;
					int posY = CarController.getInstance().position[1] >> 16;
					int tileX = posX / 512 % mapWidths[worldIndex];
					int tileY = posY / 512 % mapHeights[worldIndex];
					int cell = (posY / 64 % 8 << 3) + posX / 64 % 8;
					short block = cellIndices[tileY * mapWidths[worldIndex] + tileX];
					int[] hitProbes = new int[] { 0, 2, 1 };
					int objectTotal = objectData[block].length / 7;
					boolean warped = false;
					// warp zones
					if (levelTypes[currentLevel] != 2) {
						for (int w = 0; w < warpZoneCount && !warped; ++w) {
							warpOffsetY = posY - warpZones[(w << 2) + 1];
							warpTarget = warpZones[(w << 2) + 2] & 15;
							warpSide = warpZones[(w << 2) + 3];
							warpOffsetX = 0;
							int newOffsetY;
							switch (warpSide) {
							case 0:
								if (posY > warpZones[(w << 2) + 1] && posY < warpZones[(w << 2) + 1] + 16 + 1
										&& posX > warpZones[w << 2] && posX < warpZones[w << 2] + 128) {
									warpOffsetX = posX - warpZones[w << 2];
									newOffsetY = warpOffsetY - 60;
									break;
								}
								continue;
							case 1:
								if (posX > warpZones[w << 2] && posX < warpZones[w << 2] + 16 + 1
										&& posY > warpZones[(w << 2) + 1] && posY < warpZones[(w << 2) + 1] + 128) {
									warpOffsetX += 60;
									newOffsetY = posY - warpZones[(w << 2) + 1];
									break;
								}
								continue;
							case 2:
								if (posY > warpZones[(w << 2) + 1] && posY < warpZones[(w << 2) + 1] + 16 + 1
										&& posX > warpZones[w << 2] && posX < warpZones[w << 2] + 128) {
									warpOffsetX = posX - warpZones[w << 2];
									newOffsetY = warpOffsetY + 60;
									break;
								}
								continue;
							case 3:
								if (posX > warpZones[w << 2] && posX < warpZones[w << 2] + 16 + 1
										&& posY > warpZones[(w << 2) + 1] && posY < warpZones[(w << 2) + 1] + 128) {
									warpOffsetX -= 60;
									newOffsetY = posY - warpZones[(w << 2) + 1];
									break;
								}
								continue;
							default:
								continue;
							}
							warpOffsetY = newOffsetY;
							warpIndex = w;
							this.countdown = this.bonus;
							warped = true;
							switchScreen((byte) 5);
						}
					}
					for (int obj = 0; obj < objectTotal; ++obj) {
						if ((objectData[block][obj * 7 + 4] & 15) == 5
								&& (objectData[block][obj * 7 + 4] >> 4 & 15) == currentLevel
								&& objectData[block][obj * 7 + 5] == nextCheckpoint && levelTypes[currentLevel] == 2
								&& phase == 1) {
							int objX = (objectData[block][obj * 7] << 8) + (objectData[block][obj * 7 + 1] + 256) % 256;
							int objCell = (((objectData[block][obj * 7 + 2] << 8)
									+ (objectData[block][obj * 7 + 3] + 256) % 256) / 64 % 8 << 3) + objX / 64 % 8;
							boolean crossed = false;
							if ((objectData[block][obj * 7 + 6] & 16) != 0) {
								for (int p = 0; p < 8 && !crossed; ++p) {
									int lane = (posX + Mid.probePoints[(direction << 4) + (p << 1)]) / 16 % 4;
									crossed = cell == objCell && lane / 2 != lane % 2;
								}
							} else {
								for (int p = 0; p < 8 && !crossed; ++p) {
									int lane = (posY + Mid.probePoints[(direction << 4) + (p << 1) + 1]) / 16 % 4;
									crossed = cell == objCell && lane / 2 != lane % 2;
								}
							}
							if (crossed) {
								if (++nextCheckpoint == checkpointCounts[routeIndex]) {
									CarController.getInstance().setHit(3, 0);
									this.score += scoreTable[routeIndex];
									System.out.println("current score = " + this.score);
									this.winRace();
								} else {
									CarController.getInstance().setHit(2, 0);
								}
							}
						}
						if ((objectData[block][obj * 7 + 4] & 15) == 5
								&& (objectData[block][obj * 7 + 4] >> 4 & 15) == currentLevel
								&& levelTypes[currentLevel] == 4 && phase == 1
								&& (objectData[block][obj * 7 + 6] & 1) == 1) {
							int objX = (objectData[block][obj * 7] << 8) + (objectData[block][obj * 7 + 1] + 256) % 256;
							int objCell = (((objectData[block][obj * 7 + 2] << 8)
									+ (objectData[block][obj * 7 + 3] + 256) % 256) / 64 % 8 << 3) + objX / 64 % 8;
							boolean crossed = false;
							if ((objectData[block][obj * 7 + 6] & 16) != 0) {
								for (int p = 0; p < 8 && !crossed; ++p) {
									int lane = (posX + Mid.probePoints[(direction << 4) + (p << 1)]) / 16 % 4;
									crossed = cell == objCell && lane / 2 != lane % 2;
								}
							} else {
								for (int p = 0; p < 8 && !crossed; ++p) {
									int lane = (posY + Mid.probePoints[(direction << 4) + (p << 1) + 1]) / 16 % 4;
									crossed = cell == objCell && lane / 2 != lane % 2;
								}
							}
							if (crossed) {
								CarController.getInstance().setHit(3, 0);
								this.score += scoreTable[routeIndex];
								System.out.println("current score = " + this.score);
								this.winRace();
							}
						}
						if ((objectData[block][obj * 7 + 4] & 15) == 4
								&& (objectData[block][obj * 7 + 4] >> 4 & 15) >= currentLevel && phase == 1) {
							int obstacleX = (tileX << 9) + (objectData[block][obj * 7] << 8)
									+ (objectData[block][obj * 7 + 1] + 256) % 256;
							int obstacleY = (tileY << 9) + (objectData[block][obj * 7 + 2] << 8)
									+ (objectData[block][obj * 7 + 3] + 256) % 256;
							int frame = objectData[block][obj * 7 + 5] & 127;
							int right = obstacleX + (obstacleSprites.getFrameWidth(frame) >> 1);
							int left = obstacleX - (obstacleSprites.getFrameWidth(frame) >> 1);
							int bottom = obstacleY + (obstacleSprites.getFrameHeight(frame) >> 1);
							int top = obstacleY - (obstacleSprites.getFrameHeight(frame) >> 1);
							for (int p = 0; p < 8 && objectSurface != 5; ++p) {
								int offset = (direction << 4) + (p << 1);
								int probeX = posX + Mid.probePoints[offset];
								int probeY = posY + Mid.probePoints[offset + 1];
								if (probeX >= left && probeX <= right && probeY >= top && probeY <= bottom) {
									if (objectData[block][obj * 7 + 5] != 1) {
										objectSurface = 5;
										CarController.getInstance().setHit(1, hitProbes[1]);
										CarController.getInstance().addFuel(-100);
									} else {
										CarController.getInstance().setTuning(0, 8);
										CarController.getInstance().addFuel(-50);
									}
									CarController.getInstance().startInvulnerable();
								}
							}
						} else if ((objectData[block][obj * 7 + 4] & 15) == 6
								&& (objectData[block][obj * 7 + 4] >> 4 & 15) == currentLevel
								&& objectData[block][obj * 7 + 5] == nextCheckpoint && levelTypes[currentLevel] == 3
								&& phase == 1) {
							int objX = (objectData[block][obj * 7] << 8) + (objectData[block][obj * 7 + 1] + 256) % 256;
							int objCell = (((objectData[block][obj * 7 + 2] << 8)
									+ (objectData[block][obj * 7 + 3] + 256) % 256) / 64 % 8 << 3) + objX / 64 % 8;
							boolean crossed = false;
							for (int p = 0; p < 8 && !crossed; ++p) {
								int offset = (direction << 4) + (p << 1);
								int probeX = posX + Mid.probePoints[offset];
								int probeY = posY + Mid.probePoints[offset + 1];
								int laneX = probeX / 16 % 4;
								boolean onLine = cell == objCell && laneX / 2 != laneX % 2;
								if (!onLine) {
									int laneY = probeY / 16 % 4;
									onLine = cell == objCell && laneY / 2 != laneY % 2;
								}
								if (CarController.getInstance().getSpeed() < 0 && onLine) {
									if (currentLevel == 6 && gateAnimState == -1 && !this.gearAnimDone) {
										gateAnimState = -2;
									}
									crossed = true;
								} else {
									crossed = false;
								}
							}
							if (currentLevel == 6) {
								if (lastGateAnimState != gateAnimState) {
									crossed = true;
									lastGateAnimState = -1;
								}
								lastGateAnimState = gateAnimState;
							}
							if (crossed) {
								if (currentLevel == 6) {
									if (gateAnimState == -1) {
										++nextCheckpoint;
										++passedGates;
										if (nextCheckpoint == gateCounts[routeIndex]) {
											CarController.getInstance().setHit(3, 0);
											this.score += scoreTable[routeIndex];
											System.out.println("current score = " + this.score);
											this.winRace();
										}
									}
								} else if (++nextCheckpoint == gateCounts[routeIndex]) {
									CarController.getInstance().setHit(3, 0);
									this.score += scoreTable[routeIndex];
									System.out.println("current score = " + this.score);
									this.winRace();
								} else {
									if (currentLevel == 6 && gateAnimState != -1) {
										continue;
									}
									CarController.getInstance().setHit(2, 0);
								}
							}
						}
					}
					// collision with the rival car
					if (objectSurface != 5) {
						if (!CarController.getInstance().isInvulnerable()
								&& (levelTypes[currentLevel] == 2 || levelTypes[currentLevel] == 4)) {
							int rivalDir = (rivalAngle / CarController.angleStep + 1) % 24 >> 1;
							int rivalX = rivalPos[0] >> 16;
							int rivalY = rivalPos[1] >> 16;
							int left = rivalX + CarController.getInstance().edges[rivalDir << 2];
							int right = rivalX + CarController.getInstance().edges[(rivalDir << 2) + 2];
							int top = rivalY + CarController.getInstance().edges[(rivalDir << 2) + 1];
							int bottom = rivalY + CarController.getInstance().edges[(rivalDir << 2) + 3];
							for (int p = 0; p < 8 && objectSurface != 5; ++p) {
								int offset = (direction << 4) + (p << 1);
								int probeX = posX + Mid.probePoints[offset];
								int probeY = posY + Mid.probePoints[offset + 1];
								if (probeX >= left && probeX <= right && probeY >= top && probeY <= bottom) {
									objectSurface = 5;
									CarController.getInstance().setHit(1, p);
									if (!rivalSlowed) {
										rivalSlowed = true;
									}
								}
							}
						}
					}
					if (objectSurface > surface) {
						surface = objectSurface;
					}
					int grip = 75;
					if (CarController.getInstance().hasPowerUp(0)) {
						grip = 100;
					}
					if (CarController.getInstance().hasPowerUp(1)) {
						grip = 50;
					}
					int divisor = 1;
					if (CarController.getInstance().hasPowerUp(3)) {
						divisor = 2;
					}
					switch (surface) {
					case 0: {
						CarController.getInstance().setTuning(0, 16);
						CarController.getInstance().setTuning(1, 1 / divisor);
						CarController.getInstance().setTuning(2, 1 / divisor);
						CarController.getInstance().setTuning(3, 1);
						CarController.getInstance().setTuning(4, grip * 32 / 100);
						break;
					}
					case 1: {
						CarController.getInstance().setTuning(1, 2 / divisor);
						CarController.getInstance().setTuning(2, 3 / divisor);
						CarController.getInstance().setTuning(3, 1);
						break;
					}
					case 2: {
						CarController.getInstance().setTuning(1, 3 / divisor);
						CarController.getInstance().setTuning(2, 3 / divisor);
						CarController.getInstance().setTuning(3, 1);
						break;
					}
					case 3: {
						CarController.getInstance().setTuning(1, 2 / divisor);
						CarController.getInstance().setTuning(2, 2 / divisor);
						CarController.getInstance().setTuning(3, 1);
						break;
					}
					case 4: {
						CarController.getInstance().setTuning(0, 16);
						CarController.getInstance().setTuning(1, 1 / divisor);
						CarController.getInstance().setTuning(2, 1 / divisor);
						CarController.getInstance().setTuning(3, 1);
						break;
					}
					case 5:
					case 6: {
						CarController.getInstance().resolveBounds();
						if (!this.cheatUnlocked[1] && pickupState == 0) {
							if (CarController.getInstance().isHit()) {
								CarController.getInstance().addFuel(-100);
								CarController.getInstance().startInvulnerable();
							}
						}
						break;
					}
					case 7: {
						CarController.getInstance().setTuning(0, 4);
						CarController.getInstance().setTuning(2, 2 / divisor);
						CarController.getInstance().setTuning(3, 1);
						CarController.getInstance().setTuning(4, grip * 4 / 100);
						break;
					}
					default:
						break;
					}
					// off track for too long: put the car back on a recorded position
					if (surface >= 4 && surface <= 6) {
						if (++CarController.offTrackTicks >= 10) {
							CarController.position[0] = CarController.positionHistory[CarController.restoreIndex];
							CarController.position[1] = CarController.positionHistory[CarController.restoreIndex + 1];
							CarController.offTrackTicks = 0;
							CarController.restoreIndex = 0;
						}
					} else {
						if (CarController.offTrackTicks > 0) {
							CarController.offTrackTicks = 0;
						}
						CarController.positionHistory[CarController.historyIndex] = CarController.getInstance().position[0];
						CarController.positionHistory[CarController.historyIndex + 1] = CarController.getInstance().position[1];
						if (CarController.historyIndex < 18) {
							CarController.historyIndex += 2;
							if (CarController.restoreIndex == 18) {
								CarController.restoreIndex = 0;
							}
						} else {
							CarController.historyIndex = 0;
							CarController.restoreIndex = 2;
						}
					}
					if (CarController.getInstance().getFuel() <= 0) {
						outOfFuel = true;
						this.setDialogue(TransitionTables.fuelOutOffsets[currentLevel]);
						this.loseRace();
					}
					this.collectItem();
					collectPowerUp();
					updateCamera(false);
					this.scrollMap();
					break;
				}
				break;
			}
			case 2: {
				if (CarController.getInstance().steerDir != 0) {
					CarController.getInstance().setSteer(0, 0);
				}
				if (!outOfFuel) {
					CarController.getInstance().setMode(2);
				} else {
					CarController.getInstance().setMode(0);
				}
				CarController.getInstance().update();
				if (levelTypes[currentLevel] == 2 || levelTypes[currentLevel] == 4) {
					this.updateRivalAi();
				}
				updateCamera(false);
				this.scrollMap();
				if (this.countdown > 0 && this.activeDialogue == -1) {
					--this.countdown;
				}
				if (this.countdown != 0)
					break;
				elapsedTime = 0L;
				enterState((byte) 3);
				frameTime = 0L;
				break;
			}
			case 3: {
				if (CarController.getInstance().getMode() != 2) {
					CarController.getInstance().setMode(2);
					CarController.getInstance().setSteer(0, 0);
				}
				CarController.getInstance().update();
				if (levelTypes[currentLevel] == 2 || levelTypes[currentLevel] == 4) {
					this.updateRivalAi();
				}
				updateCamera(false);
				this.scrollMap();
				if (this.countdown > 0 && this.activeDialogue == -1) {
					--this.countdown;
				}
				if (this.countdown != 0)
					break;
				elapsedTime = 0L;
				enterState((byte) 4);
				break;
			}
			case 4: {
				frameTime = previousFrameTime;
				break;
			}
			case 5: {
				CarController.speed = 384;
				CarController.heading = warpSide * 90;
				int camX = cameraPos[0] >> 16;
				int camY = cameraPos[1] >> 16;
				int carX = CarController.getInstance().position[0] >> 16;
				int carY = CarController.getInstance().position[1] >> 16;
				int spriteWidth = gearSprite.getSequenceWidth(0);
				Sprite sprite = gearSprite;
				int minY = Integer.MAX_VALUE;
				int maxY = Integer.MIN_VALUE;
				for (int f = sprite.sequenceOffsets[0]; f < sprite.sequenceOffsets[1]; f += 3) {
					int frameY = sprite.readValue(sprite.sequenceData, f + 2);
					int frameHeight = sprite.getFrameHeight(sprite.readUnsigned(sprite.sequenceData, f));
					minY = Math.min(minY, frameY);
					maxY = Math.max(maxY, frameY + frameHeight);
				}
				int spriteHeight = maxY - minY;
				// the car has left the visible area
				if (!(carY + spriteHeight >= camY && carY <= camY + 300 && carX + spriteWidth >= camX
						&& carX <= camX + 240)) {
					switchScreen((byte) 6);
				}
				CarController.getInstance().update();
				this.countdown = 30;
				break;
			}
			case 6: {
				CarController.slide = 0;
				--this.countdown;
				if (this.countdown != 0)
					break;
				loading = true;
				loadCount = 10;
				loadStep = 0;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				freeMapData();
				++loadStep;
				this.repaintNow();
				this.loadMap(warpZones[(warpIndex << 2) + 2] >> 8 & 15);
				++loadStep;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				boolean placed = false;
				for (int w = 0; w < warpZones.length / 4 && !placed; ++w) {
					if (warpTarget != (warpZones[(w << 2) + 2] >> 4 & 15))
						continue;
					int targetX = warpZones[w << 2] + warpOffsetX;
					int targetY = warpZones[(w << 2) + 1] + warpOffsetY;
					switchScreen((byte) 7);
					fullRedraw = true;
					CarController.getInstance().reset(targetX, targetY, CarController.heading, CarController.speed);
					updateCamera(true);
					this.scrollMap();
					pickupState = 0;
					this.score = savedScore;
					if (levelTypes[currentLevel] != 1 && levelTypes[currentLevel] != 0) {
						if (levelTypes[currentLevel] == 2) {
							if (rivalPos == null) {
								rivalPos = new int[2];
							}
							rivalPos[0] = CarController.getInstance().position[0];
							rivalPos[1] = CarController.getInstance().position[1];
							rivalAngle = rivalTargetAngle = CarController.getInstance().getHeading();
							rivalTurn = 0;
							rivalPos[rivalAngle / 90 % 2] += 2097152;
							this.buildTrackData();
						}
					} else {
						if (rivalPos == null) {
							rivalPos = new int[2];
						}
						rivalTravelTime = 0;
						rivalTargetPickup = -1;
						rivalPos[0] = (rivalStartCells[currentLevel << 1] << 9) + 256;
						rivalPos[1] = (rivalStartCells[(currentLevel << 1) + 1] << 9) + 256;
					}
					if (levelTypes[currentLevel] == 4) {
						if (rivalPos == null) {
							rivalPos = new int[2];
						}
						rivalPos[0] = CarController.getInstance().position[0];
						rivalPos[1] = CarController.getInstance().position[1];
						rivalAngle = rivalTargetAngle = CarController.getInstance().getHeading();
						rivalTurn = 0;
						rivalPos[rivalAngle / 90 % 2] += 2097152;
						this.buildTrackData();
					} else if (levelTypes[currentLevel] == 3) {
						this.buildTrackData();
					}
					powerUpCount = 0;
					if (powerUpSlots == null) {
						powerUpSlots = new int[45];
					}
					for (int k = 0; k < MAX_POWER_UPS; ++k) {
						powerUpSlots[k * 3] = 0;
						powerUpSlots[k * 3 + 1] = 0;
						powerUpSlots[k * 3 + 2] = -1;
					}
					currentTile = -1;
					this.updatePowerUps();
					speechState = 0;
					speechBox = 0;
					pendingText = null;
					enterState((byte) 2);
					elapsedTime = 0L;
					placed = true;
				}
				++loadStep;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				++loadStep;
				this.repaintNow();
				loading = false;
				this.countdown = 30;
				break;
			}
			case 7: {
				--this.countdown;
				if (this.countdown != 0)
					break;
				switchScreen((byte) 1);
				CarController.getInstance().setMode(1);
				break;
			}
			default:
				break;
			}
			break;
		}
		case 5: {
			if (frameTime - coverStartTime <= 4000L)
				break;
			enterState((byte) 1);
			unloadCover();
			flushCaches();
			this.loadMenu();
			this.setState((byte) 0, (byte) 17);
			break;
		}
		case 6: {
			if (!this.cinematicEnded())
				break;
			switch (this.cinematicId) {
			case 0: {
				this.unloadCinematic();
				this.loadLevel();
				break;
			}
			case 1: {
				this.unloadCinematic();
				enterState((byte) 1);
				this.loadMenu();
				this.setState((byte) 0, (byte) 17);
				if (this.insertScore()) {
					this.setState((byte) 100, (byte) 4);
				}
				currentLevel = 0;
				savedScore = 0;
				saveProgress();
				break;
			}
			case 2: {
				this.unloadCinematic();
				this.loadLevel();
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

    private static final int MAX_POWER_UPS = 15;
    // Countdown lead-in before the car may move.
    private static final int START_DELAY = 50;

    private static void nextSplashStep() {
        startTime = frameTime;
        splashStep++;
    }

    // Draws a growing circle of the fade colour into one of the flash frames.
    private static void drawFadeCircle(int buffer, long time) {
        // Because the factors cancel, alpha equals the elapsed time, capped at 255. The radius
        // grows to 35, the half-width of the buffer, after 150 units. For example, 75 units
        // elapsed gives alpha 75 and radius 17.
        int alpha = (int) (150L * (time - startTime) / 150L);
        int radius = (int) (35L * (time - startTime) / 150L);
        if (alpha > 255) {
            alpha = 255;
        }
        int color = blendColor(fadeColor, alpha);
        // The boost raises every pixel's alpha early in the fade and falls as alpha grows.
        int boost = 200 - alpha;
        for (int row = 0; row < 70; row++) {
            for (int col = 0; col < 70; col++) {
                int dist;
                // With a radius of 0 no pixel passes this test, so the division below never sees
                // zero. Pixels outside the circle keep whatever the buffer already held.
                if ((dist = (col - 35) * (col - 35) + (row - 35) * (row - 35)) < radius * radius) {
                    int pixelAlpha;
                    if ((pixelAlpha = (255 - dist * 255 / (radius * radius) + boost) / 2) > 255) {
                        pixelAlpha = 255;
                    }
                    // Only the alpha byte comes from the distance; the RGB comes from the blended
                    // fade colour.
                    flashFrames[buffer][row * 70 + col] = pixelAlpha << 24 | color & 0xffffff;
                }
            }
        }
    }

    private static void clearPixelBuffer(int color) {
        // Row 0 is filled pixel by pixel, then copied into every later row. The buffer must hold
        // at least rows * width ints.
        for (int col = 0; col < bufferRowWidth; col++) {
            splashOverlay[col] = color;
        }
        for (int row = 1; row < bufferRows; row++) {
            System.arraycopy(splashOverlay, 0, splashOverlay, row * bufferRowWidth, bufferRowWidth);
        }
    }

    private static void enterState(byte state) {
        keyBuffer.reset();
        GameCanvas.gameState = state;

        // Entering state 5 records when the cover was shown; it stays up for 4 seconds.
        if (state == 5) {
            coverStartTime = frameTime;
            return;
        }
    }

    private static void switchScreen(byte screen) {
        // The return screen is recorded only on entering screen 4 from another screen. Re-entering
        // screen 4 keeps the earlier one.
        if (screen == 4 && phase != 4) {
            keyBuffer.reset();
            resumePhase = phase;
        }
        // Every screen switch stops the car.
        CarController.getInstance().setSteer(0, 0);
        if (screen == 1) {
            CarController.getInstance().setMode(1);
        }
        phase = screen;
    }

    private void setState(byte state, byte flags) {
        applyState(state, flags);
    }

    private void applyState(byte state, byte flags) {
        keyBuffer.reset();
        scrollDirection = -1;
        if (state == 0) {
            menuHistoryIndex = -1;
        }
        // Flag 4 pushes the current menu onto the history.
        if (state != menuState && (flags & 4) == 4) {
            // Indices run 0 to 9. Once all ten entries are used, further pushes are dropped, but
            // the state change below still happens.
            if (menuHistoryIndex < 9) {
                menuHistoryIndex++;
                // Each history entry is 10 bytes: menuState, menuFlags, then focusIndex and
                // scrollY as big-endian ints. Entry 3 starts at byte 30.
                int pos = menuHistoryIndex * 10;
                menuHistory[pos] = menuState;
                pos++;
                menuHistory[pos] = menuFlags;
                pos++;
                writeInt(menuHistory, pos, focusIndex);
                pos += 4;
                writeInt(menuHistory, pos, scrollY);
            }
        }
        menuState = state;
        menuFlags = flags;
        // This must run before the setup calls, since it fills itemIndices and listBounds for the
        // new menuState.
        loadLayout();
        if (state == 100) {
            setupItems(2, listBounds, itemIndices.length, bigFont.height, bigFont.height, false, 1);
            return;
        }
        if (state == 9) {
            // Each entry is as tall as its text wrapped at 180 pixels, at least 28.
            int[] heights = new int[itemIndices.length];
            for (short n = 0; n < heights.length; n++) {
                // Entry n takes its text from messages[35 + n], so two entries read 35 and 36.
                heights[n] = smallWhiteFont.wrapLines(messages[n + 35].toCharArray(), 180).length
                        * (smallWhiteFont.lineSpacing + smallWhiteFont.height);
                if (heights[n] < 28) {
                    heights[n] = 28;
                }
            }
            initScrollArea(3, listBounds, heights, smallWhiteFont.height, false, 1, 0, -1, null);
            return;
        }
        setupItems(0, listBounds, itemIndices.length, bigFont.height, 8, true, 0);
    }

    private void popState() {
        // A history entry is needed here. With menuHistoryIndex at -1 the offset is -10, and the read
        // throws.
        int pos = menuHistoryIndex * 10;
        // Undo the last state change stored by applyState().
        menuState = menuHistory[pos];
        pos++;
        menuFlags = menuHistory[pos];
        pos++;
        focusIndex = readInt(menuHistory, pos);
        pos += 4;
        scrollY = readInt(menuHistory, pos);
        menuHistoryIndex--;
        loadLayout();
        if (menuState == 100) {
            setupItems(2, listBounds, itemIndices.length, bigFont.height, bigFont.height, false, 1);
            return;
        }
        // Unlike applyState, this restores the saved scroll and cursor.
        setupUniformItems(0, listBounds, itemIndices.length, bigFont.height, 8, true, 0, focusIndex, scrollY, null);
    }

    private void loadLayout() {
        switch (menuState) {
            case 3:
                itemIndices = Mid.languageItems;
                break;
            case 9:
                {
                    itemIndices = new short[2];
                    for (short n = 0; n < itemIndices.length; n++) {
                        itemIndices[n] = n;
                    }
                    break;
                }
            case 10:
                {
                    itemIndices = new short[4];
                    for (short n = 0; n < itemIndices.length; n++) {
                        itemIndices[n] = n;
                    }
                    break;
                }
            case 100:
            case 101:
            case 102:
                {
                    itemIndices = new short[5];
                    for (short n = 0; n < 5; n++) {
                        itemIndices[n] = n;
                    }
                    break;
                }
            default:
                // Any other state indexes menuItems directly, so each such state value needs a row
                // there.
                itemIndices = menuItems[menuState];
                break;
        }
        switch (menuState) {
            case 0:
                listBounds[0] = 0;
                listBounds[1] = -5;
                listBounds[2] = 240;
                listBounds[3] = 287;
                return;
            case 8:
                listBounds[0] = 0;
                listBounds[1] = -15;
                listBounds[2] = 240;
                listBounds[3] = 287;
                return;
            // States 9 and 10 start 25 pixels lower and are 23 pixels shorter than the default.
            // State 8 starts 10 pixels higher.
            case 9:
                listBounds[0] = 0;
                listBounds[1] = 20;
                listBounds[2] = 240;
                listBounds[3] = 264;
                return;
            case 10:
                listBounds[0] = 0;
                listBounds[1] = 20;
                listBounds[2] = 240;
                listBounds[3] = 264;
                return;
            default:
                listBounds[0] = 0;
                listBounds[1] = -5;
                listBounds[2] = 240;
                listBounds[3] = 287;
                return;
        }
    }

    // Big-endian int write/read.
    private static void writeInt(byte[] buffer, int offset, int value) {
        // The byte cast keeps the low 8 bits of each shifted value.
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16 & 0xff);
        buffer[offset + 2] = (byte) (value >> 8 & 0xff);
        buffer[offset + 3] = (byte) value;
    }

    private static int readInt(byte[] buffer, int offset) {
        // Masking with 0xff undoes byte sign extension, so negative values such as a cursor of -1
        // round-trip exactly.
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16
                | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    private void loadLevel() {
        unloadMenu();
        // Assets load once per canvas. Later calls go straight to the level reset and startLevel.
        if (!assetsLoaded) {
            loading = true;
            loadCount = 18;
            loadStep = 0;
            repaintLoading();
            loadMap(levelWorlds[currentLevel]);
            repaintLoading();
            bufferGraphics = (mapImage = Image.createImage(256, 256)).getGraphics();
            repaintLoading();
            ResourceLoader.getInstance();
            tilesImage2 = ResourceLoader.loadImage("tiles_aux.png");
            obstacleSprites = new Sprite(ResourceLoader.getInstance().loadBytes("obstacles.ajo"), 0);
            repaintLoading();
            cabrioSprite = new Sprite(ResourceLoader.getInstance().loadBytes("cabrio.ajo"), 0);
            repaintLoading();
            rivalSprite = new Sprite(ResourceLoader.getInstance().loadBytes("car_rival.ajo"), 0);
            repaintLoading();
            repaintLoading();
            gearSprite = new Sprite(ResourceLoader.getInstance().loadBytes("gear.ajo"), 0);
            repaintLoading();
            countdownSprite = new Sprite(ResourceLoader.getInstance().loadBytes("countdown.ajo"), 0);
            repaintLoading();
            crashSprite = new Sprite(ResourceLoader.getInstance().loadBytes("crash.ajo"), 0);
            repaintLoading();
            ResourceLoader.getInstance();
            hudImage = ResourceLoader.loadImage("hud.png");
            ResourceLoader.getInstance();
            panelImage = ResourceLoader.loadImage("life_image.png");
            repaintLoading();
            (hudFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("hud_numbers.ajofont"))).spacing = 1;
            repaintLoading();
            repaintLoading();
            this.assetsLoaded = true;
            loading = false;
        }
        // The best score is cleared only when starting from level 0.
        if (currentLevel == 0) {
            savedScore = 0;
        }
        startLevel();
    }

    private void winRace() {
        savedScore = score;
        setDialogue(TransitionTables.winOffsets[currentLevel]);
        // The countdown restarts at START_DELAY when the race is won.
        countdown = START_DELAY;
        switchScreen((byte) 3);
    }

    private void loseRace() {
        switchScreen((byte) 2);
        // The frame clock restarts at 0 when the race is lost.
        frameTime = 0L;
        bonus = START_DELAY;
        countdown = bonus;
    }

    private boolean cinematicEnded() {
        // While the deadline has not passed and the cinematic is not done, nothing changes.
        // Otherwise a new 9000 window starts and the page is counted. The first two expiries
        // return false and every later one returns true, because cinematicPage is not reset here.
        if (elapsedTime < cinematicDeadline && !cinematicDone) return false;
        cinematicDone = false;
        cinematicDeadline = elapsedTime + 9000L;
        cinematicPage++;
        if (cinematicPage < 3) return false;
        return true;
    }

    private void setDialogue(int dialogue) {
        activeDialogue = dialogue;
        dialogueStep = 0;
    }

    private void updatePowerUps() {
        int maxX = mapPixelWidth[worldIndex] - 1;
        CarController.getInstance();
        // Car positions are 16.16 fixed point. Shifting by 16 gives pixels, which are clamped to
        // 0..2047 on the 4-tile map.
        int x = Math.max(0, Math.min(maxX, CarController.position[0] >> 16));
        int maxY = mapPixelHeight[worldIndex] - 1;
        CarController.getInstance();
        int tile;
        // The tile index is row * map width + column. For example, the pixel (1100, 600) on the
        // 4-wide map gives column 2 and row 1, so the index is 1 * 4 + 2 = 6. The rest of this
        // method's slot work runs only when that index changes.
        if ((tile = Math.max(0, Math.min(maxY, CarController.position[1] >> 16)) / 512 % mapHeights[worldIndex] * mapWidths[worldIndex]
                + x / 512 % mapWidths[worldIndex]) != currentTile) {
            currentTile = tile;
            int newTile = tile;
            // Free the power-up slots that are no longer next to the current tile.
            for (int slot = 0; slot < MAX_POWER_UPS && powerUpSlots != null; slot++) {
                if (powerUpSlots[slot * 3 + 2] != -1) {
                    int slotX = powerUpSlots[slot * 3] >> 16;
                    int slotTile;
                    // A slot is freed when it lies more than one tile away from the car's tile in
                    // either column or row, that is, outside the 3x3 block around it.
                    if (abs((slotTile = (powerUpSlots[slot * 3 + 1] >> 16) / 512 % mapHeights[worldIndex] * mapWidths[worldIndex]
                            + slotX / 512 % mapWidths[worldIndex]) % mapWidths[worldIndex] - newTile % mapWidths[worldIndex]) > 1
                            || abs(slotTile / mapWidths[worldIndex] - newTile / mapWidths[worldIndex]) > 1) {
                        powerUpSlots[slot * 3 + 2] = -1;
                        // The count never drops below 0.
                        powerUpCount = Math.max(0, powerUpCount - 1);
                    }
                }
            }
            int tileX = currentTile % mapWidths[worldIndex];
            int tileY = currentTile / mapWidths[worldIndex];
            // Spawn power-ups from the eight neighbouring tiles.
            for (int cellX = tileX - 1; cellX <= tileX + 1; cellX++) {
                for (int cellY = tileY - 1; cellY <= tileY + 1; cellY++) {
                    // Cells outside the map are skipped, and so is the car's own tile, so nothing
                    // is spawned on the tile being driven.
                    if (cellX >= 0 && cellX < mapWidths[worldIndex] && cellY >= 0 && cellY < mapHeights[worldIndex]
                            && (cellX != tileX || cellY != tileY)) {
                        short cell = cellIndices[cellY * mapWidths[worldIndex] + cellX];
                        int objectCount = objectData[cell].length / 7;
                        for (int obj = 0; obj < objectCount; obj++) {
                            if ((objectData[cell][obj * 7 + 4] & 0xf) == 3) {
                                // Each object record is 7 bytes. Bytes 0-1 hold x as a high and a
                                // low byte, and bytes 2-3 hold y the same way. Byte 4 holds a kind
                                // in its low nibble and a level in its high nibble. Byte 5 is a
                                // checkpoint index and byte 6 is the power-up type. Adding 256
                                // then taking % 256 turns the signed low byte into 0..255. For
                                // example, cellX 2 with bytes 1 and -56 gives 1024 + 256 + 200 =
                                // 1480 pixels. The whole sum is then shifted into 16.16 fixed
                                // point, because << binds after +.
                                int wx = (cellX << 9) + (objectData[cell][obj * 7] << 8)
                                        + (objectData[cell][obj * 7 + 1] + 256) % 256 << 16;
                                int wy = (cellY << 9) + (objectData[cell][obj * 7 + 2] << 8)
                                        + (objectData[cell][obj * 7 + 3] + 256) % 256 << 16;
                                CarController.getInstance();
                                int dx = wx - CarController.position[0] >> 16;
                                CarController.getInstance();
                                int dy = wy - CarController.position[1] >> 16;
                                // Only add power-ups at least 512 pixels away and not already in a slot.
                                boolean add = powerUpCount < MAX_POWER_UPS && dx * dx + dy * dy >= 262144;
                                for (int slot = 0; slot < MAX_POWER_UPS && add; slot++) {
                                    add = !(wx == powerUpSlots[slot * 3] && wy == powerUpSlots[slot * 3 + 1]);
                                }
                                for (int slot = 0; add && slot < MAX_POWER_UPS; slot++) {
                                    if (powerUpSlots[slot * 3 + 2] == -1) {
                                        powerUpSlots[slot * 3] = wx;
                                        powerUpSlots[slot * 3 + 1] = wy;
                                        powerUpSlots[slot * 3 + 2] = objectData[cell][obj * 7 + 6];
                                        powerUpCount = Math.min(MAX_POWER_UPS, powerUpCount + 1);
                                        // Jumping the index to MAX_POWER_UPS ends the loop after
                                        // the first free slot is filled.
                                        slot = MAX_POWER_UPS;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The rival updates on every call outside phase 0, whether or not the tile changed.
        if (phase != 0) {
            updateRivalAi();
        }
    }

    // Collects the checkpoint positions of the current level's route from the map objects.
    private void buildTrackData() {
        routeIndex = branchMap[currentLevel];
        // Phase 7 keeps the current checkpoint index; every other phase starts from the first
        // checkpoint.
        if (phase != 7) {
            nextCheckpoint = 0;
        }
        // The old array is released before the new one is allocated, so both need not be held at
        // once.
        checkpointPositions = null;
        System.gc();
        // Two ints per checkpoint, x then y, in 16.16 fixed point.
        checkpointPositions = new int[checkpointCounts[routeIndex] << 1];
        for (int cellX = 0; cellX < mapWidths[worldIndex]; cellX++) {
            for (int cellY = 0; cellY < mapHeights[worldIndex]; cellY++) {
                short cell = cellIndices[cellY * mapWidths[worldIndex] + cellX];
                int objectCount = objectData[cell].length / 7;
                for (int obj = 0; obj < objectCount; obj++) {
                    // Level types 2 and 4 collect kind-5 objects and type 3 collects kind-6
                    // objects. In both cases the object's high nibble must equal currentLevel.
                    if ((levelTypes[currentLevel] == 2 || levelTypes[currentLevel] == 4)
                            && (objectData[cell][obj * 7 + 4] & 0xf) == 5
                            && (objectData[cell][obj * 7 + 4] >> 4 & 0xf) == currentLevel
                            || levelTypes[currentLevel] == 3 && (objectData[cell][obj * 7 + 4] & 0xf) == 6
                            && (objectData[cell][obj * 7 + 4] >> 4 & 0xf) == currentLevel) {
                        // Byte 5 orders the checkpoints. A repeated index overwrites the earlier
                        // position.
                        checkpointPositions[objectData[cell][obj * 7 + 5] << 1] = (cellX << 9)
                                + (objectData[cell][obj * 7] << 8)
                                + (objectData[cell][obj * 7 + 1] + 256) % 256 << 16;
                        checkpointPositions[(objectData[cell][obj * 7 + 5] << 1) + 1] = (cellY << 9)
                                + (objectData[cell][obj * 7 + 2] << 8)
                                + (objectData[cell][obj * 7 + 3] + 256) % 256 << 16;
                    }
                }
            }
        }
    }

    // Walks the line in 16-pixel steps and reports whether it crosses a blocking tile (value 2).
    private boolean hasObstacleOnLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // A vertical line gets dx 1 so the slope and intercept divisions never divide by zero.
        if (dx == 0) {
            dx++;
        }
        // Integer division truncates toward zero, so |slope| < 1 means |dy| < |dx|. For example,
        // dy 30 and dx 40 give 0, and the walk then steps along x.
        int slope = dy / dx;
        if (dx > 0) {
            if (dy > 0) {
                if (slope < 1) {
                    // The slope is scaled by 10000 to keep four decimal places in integer math.
                    // For example, dy 30 and dx 40 give 7500, and the intercept is (y1 * 10000 -
                    // x1 * 7500) / 10000.
                    int b = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                    // The start point is always checked first. With no collision mask every check
                    // fails and the method returns false.
                    if (collisionMask != null && getTileValue(x1, y1, 2) == 2) {
                        return true;
                    }
                    // Samples fall on the 16-pixel grid starting two steps past x1, and each
                    // sample checks 2 pixels to either side of the line.
                    for (int x = (x1 / 16 << 4) + 32; x <= x2; x += 16) {
                        int y = (x * (dy * 10000 / dx) + b * 10000) / 10000;
                        if (collisionMask != null && getTileValue(x - 2, y, 2) == 2) {
                            return true;
                        }
                        if (collisionMask != null && getTileValue(x + 2, y, 2) == 2) {
                            return true;
                        }
                    }
                } else {
                    int b = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                    if (collisionMask != null && getTileValue(x1, y1, 2) == 2) {
                        return true;
                    }
                    for (int y = (y1 / 16 << 4) + 32; y <= y2; y += 16) {
                        // When stepping along y, x is recovered from the line y = x * dy / dx + b.
                        int x = (y - b) * dx / dy;
                        if (collisionMask != null && getTileValue(x, y - 2, 2) == 2) {
                            return true;
                        }
                        if (collisionMask != null && getTileValue(x, y + 2, 2) == 2) {
                            return true;
                        }
                    }
                }
            } else if (slope > -1) {
                int b = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (collisionMask != null && getTileValue(x1, y1, 2) == 2) {
                    return true;
                }
                for (int x = (x1 / 16 << 4) + 32; x <= x2; x += 16) {
                    int y = (x * (dy * 10000 / dx) + b * 10000) / 10000;
                    if (collisionMask != null && getTileValue(x - 2, y, 2) == 2) {
                        return true;
                    }
                    if (collisionMask != null && getTileValue(x + 2, y, 2) == 2) {
                        return true;
                    }
                }
            } else {
                int b = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (collisionMask != null && getTileValue(x1, y1, 2) == 2) {
                    return true;
                }
                for (int y = (y1 / 16 << 4) - 32; y >= y2; y -= 16) {
                    int x = (y - b) * dx / dy;
                    if (collisionMask != null && getTileValue(x, y - 2, 2) == 2) {
                        return true;
                    }
                    if (collisionMask != null && getTileValue(x, y + 2, 2) == 2) {
                        return true;
                    }
                }
            }
        } else if (dy > 0) {
            if (slope > -1) {
                int b = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (collisionMask != null && getTileValue(x1, y1, 2) == 2) {
                    return true;
                }
                for (int x = (x1 / 16 << 4) - 16; x >= x2; x -= 16) {
                    int y = (x * (dy * 10000 / dx) + b * 10000) / 10000;
                    if (collisionMask != null && getTileValue(x - 2, y, 2) == 2) {
                        return true;
                    }
                    if (collisionMask != null && getTileValue(x + 2, y, 2) == 2) {
                        return true;
                    }
                }
            } else {
                int b = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (collisionMask != null && getTileValue(x1, y1, 2) == 2) {
                    return true;
                }
                for (int y = (y1 / 16 << 4) + 32; y <= y2; y += 16) {
                    int x = (y - b) * dx / dy;
                    if (collisionMask != null && getTileValue(x, y - 2, 2) == 2) {
                        return true;
                    }
                    if (collisionMask != null && getTileValue(x, y + 2, 2) == 2) {
                        return true;
                    }
                }
            }
        } else if (slope < 1) {
            int b = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
            if (collisionMask != null && getTileValue(x1, y1, 2) == 2) {
                return true;
            }
            for (int x = (x1 / 16 << 4) - 16; x >= x2; x -= 16) {
                int y = (x * (dy * 10000 / dx) + b * 10000) / 10000;
                if (collisionMask != null && getTileValue(x - 2, y, 2) == 2) {
                    return true;
                }
                if (collisionMask != null && getTileValue(x + 2, y, 2) == 2) {
                    return true;
                }
            }
        } else {
            int b = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
            if (collisionMask != null && getTileValue(x1, y1, 2) == 2) {
                return true;
            }
            for (int y = (y1 / 16 << 4) - 16; y >= y2; y -= 16) {
                int x = (y - b) * dx / dy;
                if (collisionMask != null && getTileValue(x, y - 2, 2) == 2) {
                    return true;
                }
                if (collisionMask != null && getTileValue(x, y + 2, 2) == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates the rival car: target selection, heading and speed.
     */
    private void updateRivalAi() {
        int lastIdx = -1;
        
        CarController.getInstance();
        if (levelTypes[currentLevel] == 1) {
            if (rivalTargetPickup != -1) {
                int dx = (pickups[(rivalTargetPickup * 3) + 0] - cameraPos[0]) >> 16;
                int dy = (pickups[(rivalTargetPickup * 3) + 1] - cameraPos[1]) >> 16;
                // An entry counts as reached once it lies within -32..272 pixels horizontally and
                // -32..332 vertically of the camera. The rival then jumps to it in whole pixels,
                // and lastIdx keeps it out of the next search.
                if ((dx >= -32) && (dx <= 272) && (dy >= -32) && (dy <= 332)) {
                    rivalPos[0] = pickups[(rivalTargetPickup * 3) + 0] >> 16;
                    rivalPos[1] = pickups[(rivalTargetPickup * 3) + 1] >> 16;
                    lastIdx = rivalTargetPickup;
                    rivalTargetPickup = -1;
                }
            }
            
            if (rivalTargetPickup == -1) {
                // Starts at the squared map diagonal, e.g. 2048² + 2048² = 8388608 for a 4x4 map,
                // so any stored point is closer.
                int bestDist = (mapPixelHeight[worldIndex] * mapPixelHeight[worldIndex]) + (mapPixelWidth[worldIndex]
                        * mapPixelWidth[worldIndex]);
                
                for (int trackIdx = 0; trackIdx < 50; trackIdx++) {
                    // Entries are x, y and value triples; a value of -1 marks an empty slot.
                    if ((pickups[(trackIdx * 3) + 2] != -1) && (trackIdx != lastIdx)) {
                        int dxRel = abs((pickups[(trackIdx * 3)] >> 16) - rivalPos[0]);
                        int dyRel = abs((pickups[(trackIdx * 3) + 1] >> 16) - rivalPos[1]);
                        
                        if ((dxRel * dxRel) + (dyRel * dyRel) < bestDist) {
                            bestDist = (dxRel * dxRel) + (dyRel * dyRel);
                            rivalTargetPickup = trackIdx;
                            // For example, offsets of 130 and 70 pixels give (2 + 1) *
                            // rivalDelayFactors[currentLevel].
                            rivalTravelTime = ((dxRel / 64) + (dyRel / 64)) * rivalDelayFactors[currentLevel];
                        }
                    }
                }
                
                return;
            }
        } else if (levelTypes[currentLevel] == 4) {
            if (phase == 1) {
                boolean onCourse = true;
                int dir = 0;
                
                // rivalAngle is kept in 0..359, so this is a sector from 0 to 11.
                int headingSector = rivalAngle / 30; // 0 - 11.
                
                // Turn back when the rival's angle does not fit the expected checkpoint direction.
                if (rivalCheckpointDir == 0) {
                    if (headingSector > 3 && headingSector < 9) {
                        onCourse = false;
                    }
                } else if (rivalCheckpointDir == 1) {
                    if (headingSector > 5 && headingSector < 10) {
                        onCourse = false;
                    }
                } else if (rivalCheckpointDir == 2) {
                    if (headingSector > 6 || headingSector < 0) {
                        onCourse = false;
                    }
                } else if (rivalCheckpointDir == 3) {
                    if (headingSector > 8 || headingSector < 1) {
                        onCourse = false;
                    }
                } else if (rivalCheckpointDir == 4) {
                    if (headingSector > 9 || headingSector < 3) {
                        onCourse = false;
                    }
                } else if (rivalCheckpointDir == 5) {
                    if (headingSector > 11 || headingSector < 4) {
                        onCourse = false;
                    }
                } else if (rivalCheckpointDir == 6) {
                    if (headingSector > 0 && headingSector < 6) {
                        onCourse = false;
                    }
                } else if (rivalCheckpointDir == 7) {
                    if (headingSector > 2 && headingSector < 7) {
                        onCourse = false;
                    }
                }
                
                if (onCourse == false) {
                    // Directions 0..7 form opposite pairs four apart. Reversing also flips the
                    // sign of rivalCheckpointStep, so rivalCheckpoint then steps back along the course.
                    rivalCheckpointDir = (rivalCheckpointDir < 4) ? (rivalCheckpointDir + 4) : (rivalCheckpointDir - 4);
                                            
                    rivalCheckpointStep = -rivalCheckpointStep;
                    rivalCheckpoint += rivalCheckpointStep;
                    
                    // rivalCheckpoint stays in 0..12, so checkpointPositions needs at least 13 x,y
                    // pairs. At either end the direction is reset.
                    if (rivalCheckpoint < 0) {
                        rivalCheckpoint = 0;
                        rivalCheckpointDir = 0;
                    } else if (rivalCheckpoint > 12) {
                        rivalCheckpoint = 12;
                        rivalCheckpointDir = 2;
                    }
                }
                
                System.out.println("currentCheckPoint = " + rivalCheckpoint);
                System.out.println("inc = " + rivalCheckpointStep);
                
                boolean chasing = false;
                
                int dx = (CarController.getInstance().position[0] - rivalPos[0]) >> 16;
                int dy = (CarController.getInstance().position[1] - rivalPos[1]) >> 16;
                
                distSq = (dx * dx) + (dy * dy);
                
                if (distSq < 28000) {
                    System.out.println("siguiendo = TRUE");
                    chasing = true;
                    
                    if (hasObstacleOnLine(rivalPos[0] >> 16, rivalPos[1] >> 16, CarController.getInstance().position[0] >> 16, CarController.getInstance().position[1] >> 16) == true) {
                        chasing = false;
                    }
                }
                
                int checkDx = (checkpointPositions[rivalCheckpoint << 1] - rivalPos[0]) >> 16;
                int checkDy = (checkpointPositions[(rivalCheckpoint << 1) + 1] - rivalPos[1]) >> 16;
                
                distSq = (checkDx * checkDx) + (checkDy * checkDy);
                
                if (distSq < 6000) {
                    int matchedDir = getTileDirection();
                    
                    // Two directions exactly two apart are replaced by the one between them, e.g.
                    // 1 and 3 give 2.
                    if ((rivalCheckpointDir != matchedDir) && (Math.abs(rivalCheckpointDir - matchedDir) == 2)) {
                        rivalCheckpointDir = (((rivalCheckpointDir > matchedDir) || ((rivalCheckpointDir == 0) && (matchedDir == 6)))) ? matchedDir : rivalCheckpointDir;
                        rivalCheckpointDir += 1;
                    } else {
                        rivalCheckpointDir = matchedDir;
                    }
                    
                    rivalCheckpoint += rivalCheckpointStep;
                    
                    if (rivalCheckpoint < 0) {
                        rivalCheckpoint = 0;
                        rivalCheckpointDir = 0;
                    } else if (rivalCheckpoint > 12) {
                        rivalCheckpoint = 12;
                        rivalCheckpointDir = 2;
                    }
                }
                
                System.out.println("nextCheckpointDirection = " + rivalCheckpointDir);
                System.out.println("X rival: " + Integer.toString(rivalPos[0] >> 16) + "Y rival: " + Integer.toString(
                        rivalPos[1] >> 16));
                System.out.println("X Checkpoint: " + Integer.toString(checkpointPositions[(rivalCheckpoint << 1)] >> 16) + "Y Checkpoint: " + Integer.toString(
                        checkpointPositions[(rivalCheckpoint << 1) + 1] >> 16));
                
                // Recomputed because rivalCheckpoint may have moved by rivalCheckpointStep above.
                checkDx = (checkpointPositions[rivalCheckpoint << 1] - rivalPos[0]) >> 16;
                checkDy = (checkpointPositions[(rivalCheckpoint << 1) + 1] - rivalPos[1]) >> 16;
                
                // Head for the checkpoint unless the player is being followed.
                if ((chasing == false) && ((rivalCheckpoint << 1) < checkpointPositions.length)) {
                    dx = checkDx;
                    dy = checkDy;
                }
                
                // Keeps the slope division from dividing by zero; a target straight above or below
                // then gets a steep slope.
                if (dx == 0) {
                    dx += 1;
                }
                
                // The slope is dy/dx times 100000. The thresholds 26794, 100000 and 373205 are tan
                // 15°, tan 45° and tan 75° times 100000, so each test picks a 30-degree sector: 0
                // points up (negative y), 3 right, 6 down and 9 left. A slope exactly on a
                // threshold goes to the sector nearer the diagonal; the diagonal itself goes to the
                // sector nearer the vertical, 1, 5, 7 or 11.
                int slope = (dy * 100000) / dx;
                
                // Map the slope to one of 12 sectors of 30 degrees.
                if (dx > 0) {
                    if (dy < 0) {
                        if (slope > -26794) {
                            dir = 3;
                        } else if (slope < -373205) {
                            dir = 0;
                        } else if ((slope >= -373205) && (slope <= -100000)) {
                            dir = 1;
                        } else if ((slope <= -26794) && (slope > -100000)) {
                            dir = 2;
                        }
                    } else {
                        if (slope < 26794) {
                            dir = 3;
                        } else if (slope > 373205) {
                            dir = 6;
                        } else if ((slope <= 373205) && (slope >= 100000)) {
                            dir = 5;
                        } else if ((slope >= 26794) && (slope < 100000)) {
                            dir = 4;
                        }
                    }
                } else {
                    if (dy < 0) {
                        if (slope < 26794) {
                            dir = 9;
                        } else if (slope > 373205) {
                            dir = 0;
                        } else if ((slope <= 373205) && (slope >= 100000)) {
                            dir = 11;
                        } else if ((slope >= 26794) && (slope < 100000)) {
                            dir = 10;
                        }
                    } else {
                        if (slope > -26794) {
                            dir = 9;
                        } else if (slope < -373205) {
                            dir = 6;
                        } else if ((slope >= -373205) && (slope <= -100000)) {
                            dir = 7;
                        } else if ((slope <= -26794) && (slope > -100000)) {
                            dir = 8;
                        }
                    }
                }
                
                // distSq now holds the checkpoint distance from the block above, not the player
                // distance. Between 14000 and 28000 the rival keeps moving along its current
                // heading instead of sector dir.
                if ((distSq < 28000) && (distSq > 14000)) {
                    rivalPos[0] += (rivalSpeed * sinFixed(rivalAngle) << 16)
                            >> fixedShift;
                    rivalPos[1] += (rivalSpeed * -sinFixed(rivalAngle + 90) << 16)
                            >> fixedShift;
                } else {
                    rivalPos[0] += (rivalSpeed * sinFixed(dir * 30) << 16)
                            >> fixedShift;
                    rivalPos[1] += (rivalSpeed * -sinFixed((dir * 30) + 90)
                            << 16) >> fixedShift;
                }

                if (phase == 1) {
                    rivalSpeed = Math.min(rivalTopSpeeds[routeIndex], rivalSpeed + 32);
                } else if ((phase == 3) || (phase == 2)) {
                    rivalSpeed = Math.max(0, rivalSpeed - 16);
                }

                rivalTargetAngle = (dir * 30);
                // Adding 360 before the modulo keeps rivalAngle in 0..359 when rivalTurn is -1, as
                // long as CarController.angleStep is at most 360.
                rivalAngle = (rivalAngle + 360 + (rivalTurn * CarController.angleStep)) % 360;

                // Turn the shorter way round towards the target sector.
                if (rivalAngle == rivalTargetAngle) {
                    rivalTurn = 0;
                } else if (((rivalTargetAngle / 30) + 12 - (rivalAngle / 30)) % 12 >= ((
                        (rivalAngle / 30) + 12 - (rivalTargetAngle / 30)) % 12)) {
                    rivalTurn = -1;
                } else {
                    rivalTurn = 1;
                }
            }
        } else if (levelTypes[currentLevel] == 2) {
            // Same movement as the sector branch, but shifted by 11 instead of 16, so each step is
            // a 32nd as long.
            rivalPos[1] += (rivalSpeed * -sinFixed(rivalAngle + 90) << 11) >> fixedShift;
            rivalPos[0] += (rivalSpeed * sinFixed(rivalAngle) << 11) >> fixedShift;
            
            if (phase == 1) {
                rivalSpeed = Math.min(rivalTopSpeeds[routeIndex], rivalSpeed + 32);
            } else if ((phase == 3) || (phase == 2)) {
                rivalSpeed = Math.max(0, rivalSpeed - 16);
            }

            rivalAngle = (rivalAngle + 360 + (rivalTurn * CarController.angleStep)) % 360;

            if (rivalAngle == rivalTargetAngle) {
                rivalTurn = 0;
            }

            // Checks for direction markers and the level end gate.
            int rivalX = rivalPos[0] >> 16;
            int rivalY = rivalPos[1] >> 16;
            
            // Map blocks are 512 pixels and wrap through the modulo. tile is the 64-pixel tile
            // inside the block, as row * 8 + column.
            short index = cellIndices[((rivalY / 512) % mapHeights[worldIndex]) *
                    mapWidths[worldIndex] + ((rivalX / 512) % mapWidths[worldIndex])];
            int tile = ((rivalY / 64) % 8) << 3;

            tile += ((rivalX / 64) % 8);
            int objectCount = ((objectData[index].length) / 7);   // 7 bytes per object.
            boolean turned = false;
            
            for (int i = 0; i < objectCount; i++) {
                if (((objectData[index][(i * 7) + 4] & 15) == 2) && (turned == false)) {
                    
                    // Record bytes 0-1 and 2-3 are big-endian x and y inside the block. Adding 256
                    // and taking % 256 turns the signed low byte into 0..255.
                    int objX = ((objectData[index][(i * 7)]) << 8) + ((objectData[index][(i * 7) +
                            1] + 256) % 256);
                    int objY = ((objectData[index][(i * 7) + 2]) << 8) + ((objectData[index][(i * 7) +
                            3] + 256) % 256);
                    
                    int objTile = (((objY / 64) % 8) << 3) + ((objX / 64) % 8);
                    if (tile == objTile) {
                        // Byte 6 counts 45-degree steps, e.g. 2 gives 90.
                        int targetHeading = (objectData[index][(i * 7) + 6] * 90) >> 1;
                        int rivalHeading = rivalAngle;
                        
                        rivalTargetAngle = targetHeading;
                        // Across the 0/360 seam one side is taken as 360 so rivalTurn turns the
                        // short way. For example, heading 300 towards 0 turns +1.
                        if ((targetHeading == 0) && (rivalHeading > 180)) {
                            targetHeading = 360;
                        } else if ((rivalHeading == 0) && (targetHeading == 270)) {
                            rivalHeading = 360;
                        }
                        
                        if (rivalHeading != targetHeading) {
                            rivalTurn = (targetHeading - rivalHeading) / abs(targetHeading - rivalHeading);
                        }
                        
                        // Only the first matching marker in an update changes the heading.
                        turned = true;
                    }
                } else if ((objectData[index][(i * 7) + 4] & 15) == 5) {
                    
                    // This record ends the run only if its high nibble of byte 4 equals currentLevel,
                    // bit 0 of byte 6 is set, the phase is 1 and the tile matches.
                    int level = (objectData[index][(i * 7) + 4] >> 4) & 15;
                    if (level == currentLevel) {
                        if (((objectData[index][(i * 7) + 6] & 1) == 1) && (phase == 1)) {
                            int objX = ((objectData[index][(i * 7)]) << 8) + ((objectData[index][(i * 7) +
                                    1] + 256) % 256);
                            int objY = ((objectData[index][(i * 7) + 2]) << 8) + ((objectData[index][(i * 7) +
                                    3] + 256) % 256);
                            
                            int objTile = (((objY / 64) % 8) << 3) + ((objX / 64) % 8);
                            if (tile == objTile) {
                                outOfFuel = false;
                                
                                setDialogue(TransitionTables.loseOffsets[currentLevel]);
                                loseRace();
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Pads val with leading zeros to len digits, e.g. (7, 3) gives "007". Longer values keep every
     * digit, so (1234, 3) gives "1234".
     */
    private static String formatNumber(int val, int len) {
        int order = 1;
        
        for (int i = 1; i < len; i++) {
            order *= 10;
        }
        
        String result = "";
        
        while (order > 1) {
            result = result + (val / order);
            val %= order;
            order /= 10;
        }
        
        return result + val;
    }
    
    private static void drawMarker(Graphics g, int dx, int dy, int markerColour, int markerSize) {
        int d = (dx * dx) + (dy * dy);
        
        // Clamp the marker to a radius of 23 pixels.
        if (d > 529) {
            // Bit-by-bit integer square root: result ends as floor(sqrt(d)) for d below 2^32, e.g.
            // d = 2500 gives 50.
            long num = d;
            long result = 0L;
            long bit = 32768L;
            long trial;
            int n = 15;
            
            // Integer square root.
            do {
                trial = (result << 1) + bit << n--;
                
                if (num >= trial) {
                    result += bit;
                    num -= trial;
                }
                
                bit >>= 1;
            }
            while (bit > 0L);
            
            // For example, (30, 40) has length 50 and becomes (13, 18). result is at least 23
            // here, so the division is never by zero.
            dx = (dx * 23) / (int) result;
            dy = (dy * 23) / (int) result;
        }
        
        int x = Mid.minimapCenter[0] + dx;
        int y = Mid.minimapCenter[1] + dy;
        
        g.fillRect(x - (markerSize / 2), y - (markerSize / 2), markerSize, markerSize);
    }
    
    /**
     * Returns the direction data of the first marker within 48000 squared pixels of the rival, in
     * the current checkpoint's block. It uses the low nibble of byte 6 when rivalCheckpointStep is positive
     * and the high nibble otherwise. Returns 1 when no marker is that close.
     */
    private static int getTileDirection() {
        int rivalX = rivalPos[0] >> 16;
        int rivalY = rivalPos[1] >> 16;
        
        int checkX = checkpointPositions[rivalCheckpoint << 1] >> 16;
        int checkY = checkpointPositions[(rivalCheckpoint << 1) + 1] >> 16;
        
        int blockX = (checkX / 512) % mapWidths[worldIndex];
        int blockY = (checkY / 512) % mapHeights[worldIndex];
        short index = cellIndices[(blockY * mapWidths[worldIndex]) + blockX];
        int count = (objectData[index].length) / 7;
        
        for (int k = 0; k < count; k++) {
            if ((objectData[index][(k * 7) + 4] & 15) == 2) {
                // Adding blockX << 9 and blockY << 9 turns the in-block offset into map pixels.
                int markerX = ((objectData[index][(k * 7)]) << 8) + ((objectData[index][(k * 7) + 1] + 256) % 256) + (blockX << 9);
                int markerY = ((objectData[index][(k * 7) + 2]) << 8) + ((objectData[index][(k * 7) + 3] + 256) % 256) + (blockY << 9);
                
                int dist = (rivalX - markerX) * (rivalX - markerX) + (rivalY - markerY) * (rivalY - markerY);
                
                if (dist < 48000) {
                    if (rivalCheckpointStep > 0) {
                        return objectData[index][(k * 7) + 6] & 15;     // Lower digit.
                    } else {
                        return (objectData[index][(k * 7) + 6] >> 4) & 15;  // Upper Digit - bit4 to bit7.
                    }
                }
            }
        }
        
        return 1;
    }
    
    private static void collectPowerUp() {
        int found = -1;
        
        int carX = CarController.getInstance().position[0] >> 16;
        int carY = CarController.getInstance().position[1] >> 16;
        
        if ((phase == 1) && (CarController.getInstance().getMode() != 5)) {
            for (int slot = 0; (slot < MAX_POWER_UPS) && (found == -1); slot++) {
                // powerUpSlots holds 15 x, y, value triples; -1 is empty and -2 already taken. The
                // first entry within 24 pixels sideways, from 48 above to 16 below the car, is
                // picked.
                if ((powerUpSlots[(slot * 3) + 2] != -1) && (powerUpSlots[(slot * 3) + 2] != -2)) {
                    int dx = carX - (powerUpSlots[(slot * 3) + 0] >> 16);
                    int dy = carY - (powerUpSlots[(slot * 3) + 1] >> 16);
                    
                    if ((abs(dx) <= 24) && (dy <= 16) && (dy >= -48)) {
                        found = slot;
                    }
                }
            }
        }
        
        if (found != -1) {
            CarController.getInstance().setPowerUp(powerUpSlots[(found * 3) + 2], (CarController.getInstance().position[0] - cameraPos[0]) >> 16,
                    (CarController.getInstance().position[1] - cameraPos[1]) >> 16);
            
            collectAnimId = powerUpSlots[(found * 3) + 2];
            // Marked -2 so the same entry cannot be collected twice.
            powerUpSlots[(found * 3) + 2] = -2;
            powerUpCount = Math.max(0, powerUpCount - 1);
        }
    }
    
    private void collectItem() {
        // A pickup takes two calls. One call finds an overlapping entry and sets pickupState to
        // 1, and the next call applies it.
        if ((levelTypes[currentLevel] != 2) && (levelTypes[currentLevel] != 3) && (levelTypes[currentLevel] != 4)) {
            if (pickupState == 1) {
                // takenPickupIndex remembers the taken entry so the scan below does not select it again.
                takenPickupIndex = pickupIndex;
                pickupState = 0;
                
                score += 100 * pickups[(pickupIndex * 3) + 2] * pickupMultiplier;
                
                // Read before addCoins, so winRace runs only on the pickup that first reaches
                // coinTargets[currentLevel], and only on level type 0.
                boolean belowTarget = (CarController.getInstance().getCoinCount() < coinTargets[currentLevel]);
                
                CarController.getInstance().addCoins(pickups[(pickupIndex * 3) + 2]);
                
                pickups[(pickupIndex * 3) + 2] = -2;    //DISABLE COLLISION AFTER TAKING THE ITEM.
                pickupIndex = -2;
                
                pickupsLeft = Math.max(0, pickupsLeft - 1);
                
                if ((CarController.getInstance().getCoinCount() >= coinTargets[currentLevel]) && (belowTarget) && (levelTypes[currentLevel] == 0)) {
                    winRace();
                }
            } else if (pickupIndex != -2) {
                pickupIndex = -1;
                
                int carX = CarController.getInstance().position[0] >> 16;
                int carY = CarController.getInstance().position[1] >> 16;
                
                if ((phase == 1) && (CarController.getInstance().getMode() != 5)) {
                    // Scanning only runs while coinCount is under 20.
                    if ((CarController.getInstance().getCoinCount() < 20) && (pickups != null)) {
                        for (int slot = 0; (slot < 50) && (pickupIndex == -1); slot++) {
                            if ((pickups[(slot * 3) + 2] != -1) && (pickups[(slot * 3) + 2] != -2)) {
                                int dx = carX - (pickups[(slot * 3) + 0] >> 16);
                                int dy = carY - (pickups[(slot * 3) + 1] >> 16);
                                
                                // Pickup box: up to 48 pixels sideways, from 48 above to 32 below
                                // the car.
                                if ((abs(dx) <= 48) && (dy <= 32) && (dy >= -48)) {
                                    pickupIndex = slot;
                                }
                            }
                        }
                    }
                }
                
                if ((pickupIndex != -1) && (pickupIndex != -2) && (pickupIndex != takenPickupIndex)) {
                    pickupState = 1; // 1 IS FOR COLLISION.
                }
            }
        }
    }
    
    private static void updateCamera(boolean jump) {
        // speedPct is 100 at speed 384. The camera leads the car by up to 60 pixels along its
        // heading, e.g. up to 30 at speed 192.
        int speedPct = (CarController.getInstance().getSpeed() * 100) / 384;
        int leadX = (int) (((speedPct * 60) * sinFixed(CarController.getInstance().getHeading())) >> fixedShift) / 100;
        int leadY = (int) (((speedPct * 60) * -sinFixed(CarController.getInstance().getHeading() + 90)) >> fixedShift) / 100;
        
        // previousCameraPos keeps the camera position from before this update.
        previousCameraPos[0] = cameraPos[0];
        previousCameraPos[1] = cameraPos[1];
        
        // The car sits 120 pixels from the camera's top-left, minus the lead, clamped to
        // 0..camMax.
        cameraTarget[0] = Math.min(camMaxX[worldIndex], Math.max(0,
                CarController.getInstance().position[0] - ((120 - leadX) << 16)));
        cameraTarget[1] = Math.min(camMaxY[worldIndex], Math.max(0,
                CarController.getInstance().position[1] - ((120 - leadY) << 16)));
        
        if (jump) {
            cameraPos[0] = cameraTarget[0];
            cameraPos[1] = cameraTarget[1];
        } else {
            if (cameraTarget[0] != cameraPos[0]) {
                // 1048576 is 16 << 16, so the camera moves at most 16 pixels per axis per call
                // unless jump snaps it.
                cameraPos[0] += Math.max(-1048576, Math.min(1048576, cameraTarget[0] - cameraPos[0]));
            }
            
            if (cameraTarget[1] != cameraPos[1]) {
                cameraPos[1] += Math.max(-1048576, Math.min(1048576, cameraTarget[1] - cameraPos[1]));
            }
        }
    }
    
    private static short getTileValue(int x, int y, int kind) {
        // Negative coordinates clamp to 0; larger ones wrap around the map.
        x = Math.max(0, x);
        y = Math.max(0, y);
        
        int index = ((y / 512) % mapHeights[worldIndex]) * mapWidths[worldIndex] +
                ((x / 512) % mapWidths[worldIndex]);
        
        // Three levels: a 512-pixel block, a 64-pixel tile in an 8x8 grid and a 16-pixel cell in a
        // 4x4 grid. For example, (600, 130) gives block column 1, tile 17 and cell 1.
        int tileIdx = (((y / 64) % 8) << 3) + ((x / 64) % 8);
        
        int cellIdx = (((y / 16) % 4) << 2) + ((x / 16) % 4);
        
        // kind = 0 returns the raw collision value and kind = 2 its attribute from tileData; any other
        // kind gives -1. The & 511 keeps ids in 0..511.
        switch (kind) {
            case 0:
                return collisionMask[blockDefs[cellIndices[index] & 511][tileIdx] & 511][cellIdx];
            case 2: {
                int attr = collisionMask[blockDefs[cellIndices[index] & 511][tileIdx] & 511][cellIdx] & 511;
                
                return tileData[attr];
            }
        }
        
        return -1;
    }
    

    private void scrollMap() {
        int pixelX = cameraPos[0] >> 16;
        int pixelY = cameraPos[1] >> 16;
        short tileX = (short) (pixelX / 16 << 4);
        short tileY = (short) (pixelY / 16 << 4);
        if (fullRedraw) {
            offsetX = 0;
            offsetY = 0;
            drawTiles(-1, tileX, tileY, 16, 16);
        } else {
            byte dx = (byte) (pixelX / 16 - (previousCameraPos[0] >> 16) / 16);
            byte dy;
            int offY = (dy = (byte) (pixelY / 16 - (previousCameraPos[1] >> 16) / 16)) << 4;
            if (dx < 0) {
                drawTiles(0, pixelX, pixelY - offY, -dx, 16);
            } else if (dx > 0) {
                drawTiles(1, pixelX + 240, pixelY - offY, dx, 16);
            }
            if (dy < 0) {
                drawTiles(2, pixelX, pixelY, 16, -dy);
            } else if (dy > 0) {
                drawTiles(3, pixelX, pixelY + 240, 16, dy);
            }
        }
        fullRedraw = false;
    }

    // Redraws a strip of 16x16 tiles into the wrap-around back buffer.
    private void drawTiles(int dir, int startX, int startY, int cols, int rows) {
        short tile = 0;
        if (fullRedraw) {
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 241, 301);
        }
        for (int row = 0; row < rows; row++) {
            int mapY;
            int cellY;
            if (dir == 2) {
                mapY = Math.max(0, startY - (row << 4));
                cellY = offsetY + 15 - row;
            } else {
                mapY = (startY + (row << 4)) % mapPixelHeight[worldIndex];
                cellY = offsetY + row;
            }
            int cellRow = cellY % 16;
            for (int col = 0; col < cols; col++) {
                int mapX;
                int cellX;
                if (dir == 0) {
                    mapX = Math.max(0, startX - (col << 4));
                    cellX = offsetX + 15 - col;
                } else {
                    mapX = (startX + (col << 4)) % mapPixelWidth[worldIndex];
                    cellX = offsetX + col;
                }
                int cellCol = cellX % 16;
                if (collisionMask != null) {
                    tile = getTileValue(mapX, mapY, 0);
                }
                byte transform = tileTransforms[tile >> 9 & 0x1ff];
                int tileRow = (tile & 0x1ff) / 16;
                int tileCol = (tile & 0x1ff) % 16;
                Image img;
                if ((tile >> 9 & 0x1ff) > 3) {
                    img = tilesImage2;
                } else {
                    img = tilesImage;
                }
                bufferGraphics.drawRegion(img, tileCol << 4, tileRow << 4, 16, 16, transform, cellCol << 4, cellRow << 4, 20);
            }
        }
        offsetX = (dir == 0 ? offsetX + 15 + 1 - cols : offsetX + cols) % 16;
        if (dir == 2) {
            offsetY = (offsetY + 15 + 1 - rows) % 16;
        } else {
            offsetY = (offsetY + rows) % 16;
        }
    }

    private void drawFade(Graphics graphics, boolean fadeIn, int step, int offset) {
        graphics.setColor(-16777216);
        for (int col = 0; col < 13; col++) {
            int inset = fadeIn ? Math.max(0, Math.min(10, 20 * Math.max(0, 24 - col - countdown + step) / 12))
                               : 10 - Math.max(0, Math.min(10, 20 * Math.max(0, 24 - col - countdown + step) / 12));
            graphics.fillRect(col * 20 + inset, 0, 10 - inset << 1, 300);
        }
    }

    private static void drawCover(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 300);
        graphics.drawImage(coverImage, 120, 150, 3);
        int x = 0;
        while (x < 240) {
            graphics.drawImage(barTile, x, 229, 6);
            x += barTile.getWidth();
        }
        if (frameTime / 320L % 2L == 0L) {
            bigFont.drawString(graphics, messages[61], 120, 225, 3);
        }
    }

    public final void keyPressed(int key) {
        keyBuffer.keyPressed(key);
    }

    public final void keyReleased(int key) {
        keyBuffer.keyReleased(key);
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    private void handleKey(char c) {
        switch (c) {
            case '\u0000':
            case '5':
            case '\u0002':
                runAction(itemIndices[focusIndex]);
                return;
            case '\u0001':
                switch (gameState) {
                    case 1:
                        if (menuHistoryIndex >= 0) {
                            popState();
                            return;
                        }
                        if (menuState == 0) {
                            runAction(17);
                            return;
                        }
                        return;
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                handleKeyScroll(1);
                if (menuState != 10) {
                    scrollDirection = -1;
                    return;
                }
                return;
            case '\u0006':
            case '8':
                handleKeyScroll(0);
                if (menuState != 10) {
                    scrollDirection = -1;
                    return;
                }
                return;
        }
    }

    private static void fillBuffer(byte value) {
        for (int i = 0; i < Mid.pattern.length / 2; i++) {
            Mid.pattern[i << 1] = value;
        }
    }

    private void runAction(int action) {
        if (menuState == 3) {
            loadLanguage(focusIndex);
            if (menuHistoryIndex < 0) {
                unloadMenu();
                loadCover();
                enterState((byte) 5);
                return;
            } else {
                popState();
                return;
            }
        } else {
            switch (action) {
                case 11:
                    loadProgress();
                    if (currentLevel == 0) {
                        savedScore = 0;
                        saveProgress();
                        fillBuffer((byte) 1);
                        loadCinematic(0);
                        return;
                    } else {
                        applyState((byte) 1, (byte) 5);
                        return;
                    }
                case 12:
                    applyState((byte) 2, (byte) 5);
                    return;
                case 13:
                    applyState((byte) 7, (byte) 5);
                    return;
                case 14:
                    keepListFocus = true;
                    moreGames:
                    {
                        GameCanvas self;
                        if (Mid.serverEnabled) {
                            try {
                                if (TextPager.run(1, 1, messages[57].toCharArray(), messages[14].toCharArray(), smallWhiteFont,
                                        this, 96) == 1) {
                                    Mid.instance.platformRequest(Mid.launchUrl);
                                    running = false;
                                    break moreGames;
                                } else {
                                    applyState((byte) 0, (byte) 17);
                                    break moreGames;
                                }
                            } catch (Exception e) {
                                self = this;
                            }
                        } else {
                            TextPager.run(0, 1,
                                    replaceText(messages[58], "$MGINFOURL", Mid.mgInfoUrl).toCharArray(),
                                    messages[14].toCharArray(), smallWhiteFont, this, 4);
                            self = this;
                        }
                        self.applyState((byte) 0, (byte) 17);
                    }
                    keepListFocus = false;
                    return;
                case 15:
                    applyState((byte) 6, (byte) 5);
                    return;
                case 16:
                    TextPager.run(0, 1, new StringBuffer().append(String.valueOf(messages[44])).append("V.")
                                                          .append(Mid.version).append(String.valueOf(messages[45])).toString().toCharArray(), messages[16].toCharArray(), smallWhiteFont, this,
                            4);
                    return;
                case 17:
                    if (TextPager.run(1, 1, messages[59].toCharArray(), messages[17].toCharArray(), smallWhiteFont, this, 96) == 1) {
                        running = false;
                        return;
                    } else {
                        applyState((byte) 0, (byte) 17);
                        return;
                    }
                case 18:
                    if (TextPager.run(1, 1, messages[20].toCharArray(), messages[18].toCharArray(), smallWhiteFont, this, 96) == 1) {
                        currentLevel = 0;
                        savedScore = 0;
                        loadCinematic(0);
                        saveProgress();
                        fillBuffer((byte) 1);
                    }
                    return;
                case 19:
                    fillBuffer((byte) -1);
                    loadLevel();
                    return;
                case 22:
                    applyState((byte) 3, (byte) 5);
                    return;
                case 23:
                    applyState((byte) 5, (byte) 5);
                    return;
                case 24:
                    fillBuffer((byte) 1);
                    popState();
                    return;
                case 25:
                    fillBuffer((byte) -1);
                    popState();
                    return;
                case 26:
                case 27:
                    activeIndex = 0;
                    applyState((byte) 100, (byte) 4);
                    return;
                case 30:
                    TextPager.run(0, 1, messages[34].toCharArray(), messages[30].toCharArray(), smallWhiteFont, this, 4);
                    return;
                case 31:
                    TextPager.run(0, 1, messages[43].toCharArray(), messages[31].toCharArray(), smallWhiteFont, this, 4);
                    return;
                case 32:
                    applyState((byte) 9, (byte) 4);
                    return;
                case 46:
                    switchScreen(resumePhase);
                    return;
                case 48:
                    if (worldIndex != levelWorlds[currentLevel]) {
                        freeMapData();
                        loadMap(levelWorlds[currentLevel]);
                    }
                    startLevel();
                    return;
                case 49:
                    if (TextPager.run(1, 0, messages[126].toCharArray(), messages[49].toCharArray(), smallWhiteFont, this, 96) == 1) {
                        saveProgress();
                        releaseRace();
                        loadMenu();
                        gameState = 1;
                        applyState((byte) 0, (byte) 17);
                    }
                    return;
                default:
                    return;
            }
        }
    }

    private void startLevel() {
        GameCanvas self = this;
        countdownAnimTime = 0;
        rivalCheckpoint = 0;
        rivalCheckpointDir = 2;
        rivalCheckpointStep = 1;
        self.distSq = 0;
        self.setDialogue(-1);
        enterState((byte) 2);
        CarController.clearTrail();
        switchScreen((byte) 0);
        passedGates = 0;
        fullRedraw = true;
        CarController.getInstance().reset(startPositions[currentLevel * 3], startPositions[currentLevel * 3 + 1],
                startPositions[currentLevel * 3 + 2] * 90, 0);
        updateCamera(true);
        self.scrollMap();
        pickupState = 0;
        self.score = savedScore;
        if (levelTypes[currentLevel] == 0) {
            pickupsLeft = 0;
            pickupIndex = -1;
            takenPickupIndex = -1;
            pickupMultiplier = 1;
            if (pickups == null) {
                pickups = new int[150];
            }

            for (int slot = 0; slot < 50; slot++) {
                pickups[slot * 3] = 0;
                pickups[slot * 3 + 1] = 0;
                pickups[slot * 3 + 2] = -1;
            }

            for (int cellX = 0; cellX < mapWidths[worldIndex] && pickupsLeft < 50; cellX++) {
                for (int cellY = 0; cellY < mapHeights[worldIndex] && pickupsLeft < 50; cellY++) {
                    short cell = cellIndices[cellY * mapWidths[worldIndex] + cellX];
                    int count = objectData[cell].length / 7;
                    for (int k = 0; k < count && pickupsLeft < 50; k++) {
                        if ((objectData[cell][k * 7 + 4] & 0xf) == 0
                                && (objectData[cell][k * 7 + 4] >> 4 & 0xf) == currentLevel) {
                            pickups[pickupsLeft * 3] = (cellX << 9) + (objectData[cell][k * 7] << 8) + (objectData[cell][k * 7 + 1]
                                    + 256) % 256 << 16;
                            pickups[pickupsLeft * 3 + 1] = (cellY << 9) + (objectData[cell][k * 7 + 2] << 8) + (objectData[cell][k * 7 + 3]
                                    + 256) % 256 << 16;
                            pickups[pickupsLeft * 3 + 2] = (objectData[cell][k * 7 + 5] >> 6 & 3) + 1;
                            pickupsLeft++;
                        }
                    }
                }
            }
        } else if (levelTypes[currentLevel] == 2) {
            if (rivalPos == null) {
                rivalPos = new int[2];
            }
            CarController.getInstance();
            rivalPos[0] = CarController.position[0];
            CarController.getInstance();
            rivalPos[1] = CarController.position[1];
            rivalAngle = (rivalTargetAngle = CarController.getInstance().getHeading());
            rivalTurn = 0;
            rivalPos[rivalAngle / 90 % 2] += 2097152;
            self.buildTrackData();
        } else if (levelTypes[currentLevel] == 4) {
            if (rivalPos == null) {
                rivalPos = new int[2];
            }
            CarController.getInstance();
            rivalPos[0] = CarController.position[0];
            CarController.getInstance();
            rivalPos[1] = CarController.position[1];
            rivalAngle = (rivalTargetAngle = CarController.getInstance().getHeading());
            rivalTurn = 0;
            rivalPos[1 - rivalAngle / 90 % 2] -= 8388608;
            self.buildTrackData();
        } else if (levelTypes[currentLevel] == 3) {
            self.buildTrackData();
        }
        powerUpCount = 0;
        if (powerUpSlots == null) {
            powerUpSlots = new int[45];
        }

        for (int slot = 0; slot < MAX_POWER_UPS; slot++) {
            powerUpSlots[slot * 3] = 0;
            powerUpSlots[slot * 3 + 1] = 0;
            powerUpSlots[slot * 3 + 2] = -1;
        }
        currentTile = -1;
        self.updatePowerUps();
        self.bonus = 100;
        self.countdown = self.bonus;
        speechState = 0;
        speechBox = 0;
        pendingText = null;
        elapsedTime = 0L;
    }

    private boolean insertScore() {
        GameCanvas self = this;
        int idx = 0;
        while (true) {
            self.activeIndex = idx;
            if (activeIndex >= Mid.highScores.length) {
                break;
            }
            if (savedScore > Mid.highScores[activeIndex]) {
                break;
            }
            self = this;
            idx = self.activeIndex + 1;
        }

        if (activeIndex < Mid.highScores.length) {
            for (int k = Mid.highScores.length - 2; k >= activeIndex; k--) {
                Mid.highScores[k + 1] = Mid.highScores[k];
            }

            Mid.highScores[activeIndex] = savedScore;
            Mid.saveProgress();
        }
        if (activeIndex < Mid.highScores.length) {
            return true;
        } else {
            return false;
        }
    }

    public final void gameLoop() {
        keyBuffer.reset();
        lastTime = System.currentTimeMillis();
        accumulator = 0;
        running = true;

        while (running) {
            frameUpdated = false;
            int elapsed = (int) (accumulator + frameDelta());
            while (true) {
                accumulator = elapsed;
                if (accumulator < 80 || !running)
                    break;
                frameUpdated = true;
                update();
                elapsed = accumulator - 80;
            }

            if (frameUpdated) {
                repaint();
                serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        keyBuffer.reset();
    }

    public final long frameDelta() {
        long now;
        long delta = (now = System.currentTimeMillis()) - lastTime;
        lastTime = now;
        totalRealTime += delta;
        if (delta > 2000L && gameState == 2 && phase == 1)
            pauseGame();
        if (delta < 80L)
            return delta;
        else
            return 80L;
    }

    public static int abs(int value) {
        if (value > 0)
            return value;
        else
            return -value;
    }

    public static long cosFixed(int angle) {
        return sinFixed(angle + 90);
    }

    // Folds the angle into 0..90 degrees and looks it up in the table with the matching sign.
    public static long sinFixed(int angle) {
        int sign = 1;
        int deg;
        if ((deg = (angle + 360) % 360) > 90 && deg <= 180) {
            sign = 1;
            deg = 180 - deg;
        } else if (deg > 180 && deg <= 270) {
            sign = -1;
            deg -= 180;
        } else if (deg > 270 && deg <= 360) {
            deg = 360 - deg;
            sign = -1;
        }
        return sign * sineTable[deg];
    }

    // Replaces every occurrence of find in str with repl.
    private static String replaceText(String str, String find, String repl) {
        if (str.length() == 0) {
            return str;
        } else {
            int findLength;
            if ((findLength = find.length()) == 0) {
                return str;
            } else {
                StringBuffer sbuffer = new StringBuffer();
                int start;

                for (String rest = str; (start = rest.indexOf(find)) != -1; rest = str = str.substring(start + findLength)) {
                    if (start != 0) {
                        sbuffer.append(new StringBuffer().append(str.substring(0, start - findLength + find.length()))
                                                         .append(repl).toString());
                    } else {
                        sbuffer.append(repl);
                    }
                }

                sbuffer.append(str);
                return sbuffer.toString();
            }
        }
    }

    public static String[] split(String text, char delimiter) {
        Vector parts = new Vector<>();
        int start = 0;
        int index = text.indexOf(94);

        while (true) {
            int end = index;
            if (index < 0) {
                break;
            }

            String piece;
            if ((piece = text.substring(start, end)).equals("")) {
                piece = null;
            }

            parts.addElement(piece);
            start = end + 1;
            index = text.indexOf(94, start);
        }

        String last;
        if ((last = text.substring(start, text.length())).equals("")) {
            last = null;
        }

        parts.addElement(last);
        String[] result = new String[parts.size()];

        for (int k = 0; k < result.length; k++) {
            result[k] = (String) parts.elementAt(k);
        }

        return result;
    }
}
