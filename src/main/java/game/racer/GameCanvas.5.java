package game.racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class GameCanvas extends Canvas {
    private static int mapIndex = 0;
    // Map size in 512-pixel tiles.
    private static int[] mapWidths = {4};
    private static int[] mapHeights = {4};
    /**
     * 4 tiles of 512 pixels make 2048 pixels.
     */
    private static int[] mapPixelWidth = {mapWidths[0] << 9};
    private static int[] mapPixelHeight = {mapHeights[0] << 9};
    // Camera bounds: the screen width (240) subtracted from the map extent, in 16.16 fixed point.
    private static int[] camMaxX = {mapPixelWidth[0] - 240 << 16};
    private static int[] camMaxY = {mapPixelHeight[0] - 240 << 16};
    private static int arcHeight = 0;
    private static int arcWidth = 0;
    private static byte gameState = 0;
    // Menu / screen state; 100-102 are the pages with five fixed entries.
    private static byte menuState = 0;
    public static byte phase = 0;
    // Screen returned to when leaving the pause screen.
    private static byte lastMode = 0;
    private static int fadeColor = -16711936;
    // Two 70x70 ARGB buffers for the radial fade.
    private static int[][] fadeBuffers = new int[2][];
    private static int[] pixelBuffer;
    private static int pixelBufferRows;
    private static long startTime;
    private static int gearFlashValue = 0;
    private static int pixelBufferWidth = 126;
    private static String[] texts;
    private int attempts;
    private boolean cinematicDone;
    private long cinematicDeadline;
    public static KeyMap keypadMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static BitmapFont fontSmall;
    public static BitmapFont bigFont;
    private static BitmapFont fontLarge;
    private static Image tileBuffer = null;
    private static Graphics tileBufferGraphics = null;
    private static Image auxTileImage = null;
    private static Animation obstacleAnim = null;
    public static Animation carAnim = null;
    private static Animation countdownAnim = null;
    public static Animation crashAnim = null;
    private static Animation rivalAnim = null;
    private static Image hudImage = null;
    private static Image lifeImage = null;
    public static byte drawPhase = 0;
    private static Animation gearAnim = null;
    // Camera offsets into the map picture, in screen pixels.
    public static int[] cameraPos;
    private static short[] cellIndices;
    private static short[][] collisionMask;
    private static byte[][] objectData;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean loading;
    private static byte drawingPhase;
    public static short[][] menuItems;
    private short[] itemIndices;
    // Menu history: up to 10 entries of 10 bytes each.
    private byte[] commandBuffer = new byte[100];
    private int commandIndex = -1;
    // Scratch array handed to the menu layout routines.
    private int[] commandArgs = new int[4];
    public static long lastTickTime;
    private static int routeIndex;
    private static int checkpointIndex;
    private static int[] checkpointPositions;
    public static final int[] levelTypes;
    /**
     * Indexed by currentLevel to pick the route; entries of -1 are not valid route indices.
     */
    private int[] branchMap = {0, 1, -1, 2, 3, -1, 4, -1};
    private static int[] routeLengths;
    public static int currentLevel;
    private static int bestScore;
    private int score = 0;
    private int bonus = 0;
    private int countdown = 0;
    private static int currentTile;
    private static int[] levelMaps;
    private static int obstacleCount;
    // Obstacle slots of three ints each: x, y (16.16 fixed point) and type, -1 when free.
    private static int[] obstacleSlots;
    private boolean assetsLoaded = false;
    private int selectedIndex = -1;
    private int menuScroll;
    private int menuCursor = -1;
    private static long elapsedTime;
    public static long frameTime;
    private int actionState;
    private int actionTick = 0;

    private static final int MAX_OBSTACLES = 15;
    // Countdown lead-in before the car may move.
    private static final int START_DELAY = 50;

    private static void markStartTime() {
        startTime = frameTime;
        gearFlashValue++;
    }

    // Draws a growing circle of the fade colour into one of the fade buffers.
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
                    fadeBuffers[buffer][row * 70 + col] = pixelAlpha << 24 | color & 0xffffff;
                }
            }
        }
    }

    private static void clearPixelBuffer(int color) {
        // Row 0 is filled pixel by pixel, then copied into every later row. The buffer must hold
        // at least rows * width ints.
        for (int col = 0; col < pixelBufferWidth; col++) {
            pixelBuffer[col] = color;
        }
        for (int row = 1; row < pixelBufferRows; row++) {
            System.arraycopy(pixelBuffer, 0, pixelBuffer, row * pixelBufferWidth, pixelBufferWidth);
        }
    }

    private static void enterState(byte state) {
        keypadMap.reset();
        GameCanvas.gameState = state;

        // Entering state 5 restarts tick timing from the current frame.
        if (state == 5) {
            lastTickTime = frameTime;
            return;
        }
    }

    private static void switchScreen(byte screen) {
        // The return screen is recorded only on entering screen 4 from another screen. Re-entering
        // screen 4 keeps the earlier one.
        if (screen == 4 && phase != 4) {
            keypadMap.reset();
            lastMode = phase;
        }
        // Every screen switch stops the car.
        Car.getInstance().setMotion(0, 0);
        if (screen == 1) {
            Car.getInstance().setMode(1);
        }
        phase = screen;
    }

    private void setState(byte state, byte arg) {
        applyState(state, arg);
    }

    private void applyState(byte state, byte flags) {
        keypadMap.reset();
        selectedIndex = -1;
        if (state == 0) {
            commandIndex = -1;
        }
        // Flag 4 pushes the current menu onto the history.
        if (state != menuState && (flags & 4) == 4) {
            // Indices run 0 to 9. Once all ten entries are used, further pushes are dropped, but
            // the state change below still happens.
            if (commandIndex < 9) {
                commandIndex++;
                // Each history entry is 10 bytes: menuState, drawingPhase, then menuScroll and
                // menuCursor as big-endian ints. Entry 3 starts at byte 30.
                int pos = commandIndex * 10;
                commandBuffer[pos] = menuState;
                pos++;
                commandBuffer[pos] = drawingPhase;
                pos++;
                writeInt(commandBuffer, pos, menuScroll);
                pos += 4;
                writeInt(commandBuffer, pos, menuCursor);
            }
        }
        menuState = state;
        drawingPhase = flags;
        // This must run before the setup calls, since it fills itemIndices and commandArgs for the
        // new menuState.
        loadLayout();
        if (state == 100) {
            setupItems(2, commandArgs, itemIndices.length, bigFont.height, bigFont.height, false, 1);
            return;
        }
        if (state == 9) {
            // Each entry is as tall as its text wrapped at 180 pixels, at least 28.
            int[] heights = new int[itemIndices.length];
            for (short n = 0; n < heights.length; n++) {
                // Entry n takes its text from texts[35 + n], so two entries read 35 and 36.
                heights[n] = fontLarge.wrapLines(texts[n + 35].toCharArray(), 180).length
                        * (fontLarge.lineSpacing + fontLarge.height);
                if (heights[n] < 28) {
                    heights[n] = 28;
                }
            }
            setupVariableItems(3, commandArgs, heights, fontLarge.height, false, 1, 0, -1, null);
            return;
        }
        setupItems(0, commandArgs, itemIndices.length, bigFont.height, 8, true, 0);
    }

    private void popState() {
        // A history entry is needed here. With commandIndex at -1 the offset is -10, and the read
        // throws.
        int popCount = commandIndex * 10;
        // Undo the last state change stored by applyState().
        menuState = commandBuffer[popCount];
        popCount++;
        drawingPhase = commandBuffer[popCount];
        popCount++;
        menuScroll = readInt(commandBuffer, popCount);
        popCount += 4;
        menuCursor = readInt(commandBuffer, popCount);
        commandIndex--;
        loadLayout();
        if (menuState == 100) {
            setupItems(2, commandArgs, itemIndices.length, bigFont.height, bigFont.height, false, 1);
            return;
        }
        // Unlike applyState, this restores the saved scroll and cursor.
        setupUniformItems(0, commandArgs, itemIndices.length, bigFont.height, 8, true, 0, menuScroll, menuCursor, null);
    }

    private void loadLayout() {
        switch (menuState) {
            case 3:
                itemIndices = Mid.optionItems;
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
                commandArgs[0] = 0;
                commandArgs[1] = -5;
                commandArgs[2] = 240;
                commandArgs[3] = 287;
                return;
            case 8:
                commandArgs[0] = 0;
                commandArgs[1] = -15;
                commandArgs[2] = 240;
                commandArgs[3] = 287;
                return;
            // States 9 and 10 start 25 pixels lower and are 23 pixels shorter than the default.
            // State 8 starts 10 pixels higher.
            case 9:
                commandArgs[0] = 0;
                commandArgs[1] = 20;
                commandArgs[2] = 240;
                commandArgs[3] = 264;
                return;
            case 10:
                commandArgs[0] = 0;
                commandArgs[1] = 20;
                commandArgs[2] = 240;
                commandArgs[3] = 264;
                return;
            default:
                commandArgs[0] = 0;
                commandArgs[1] = -5;
                commandArgs[2] = 240;
                commandArgs[3] = 287;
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
        beginLoading();
        SoundManager.stopAll();
        SoundManager.stopAll();
        // Assets load once per canvas. Later calls go straight to the level reset and initLevel.
        if (!assetsLoaded) {
            loading = true;
            loadTotal = 18;
            loadProgress = 0;
            advanceLoading();
            loadMap(levelMaps[currentLevel]);
            advanceLoading();
            tileBufferGraphics = (tileBuffer = Image.createImage(256, 256)).getGraphics();
            advanceLoading();
            Resources.getInstance();
            auxTileImage = Resources.loadImage("tiles_aux.png");
            obstacleAnim = new Animation(Resources.getInstance().loadBytes("obstacles.ajo"), 0);
            advanceLoading();
            carAnim = new Animation(Resources.getInstance().loadBytes("cabrio.ajo"), 0);
            advanceLoading();
            rivalAnim = new Animation(Resources.getInstance().loadBytes("car_rival.ajo"), 0);
            advanceLoading();
            advanceLoading();
            gearAnim = new Animation(Resources.getInstance().loadBytes("gear.ajo"), 0);
            advanceLoading();
            countdownAnim = new Animation(Resources.getInstance().loadBytes("countdown.ajo"), 0);
            advanceLoading();
            crashAnim = new Animation(Resources.getInstance().loadBytes("crash.ajo"), 0);
            advanceLoading();
            Resources.getInstance();
            hudImage = Resources.loadImage("hud.png");
            Resources.getInstance();
            lifeImage = Resources.loadImage("life_image.png");
            advanceLoading();
            (fontSmall = BitmapFont.load(Resources.getInstance().loadBytes("hud_numbers.ajofont"))).charSpacing = 1;
            advanceLoading();
            advanceLoading();
            this.assetsLoaded = true;
            loading = false;
        }
        // The best score is cleared only when starting from level 0.
        if (currentLevel == 0) {
            bestScore = 0;
        }
        initLevel();
    }

    private void startRace() {
        bestScore = score;
        setCabinType(LevelData.startActions[currentLevel]);
        // The countdown lead-in restarts at START_DELAY on each race start.
        countdown = START_DELAY;
        switchScreen((byte) 3);
    }

    private void startCarEngine() {
        switchScreen((byte) 2);
        // The frame clock restarts at 0 when the engine starts.
        frameTime = 0L;
        bonus = START_DELAY;
        countdown = bonus;
    }

    private boolean shouldAbort() {
        // While the deadline has not passed and the cinematic is not done, nothing changes.
        // Otherwise a new 9000 window starts and the attempt is counted. The first two expiries
        // return false and every later one returns true, because attempts is not reset here.
        if (elapsedTime < cinematicDeadline && !cinematicDone) return false;
        cinematicDone = false;
        cinematicDeadline = elapsedTime + 9000L;
        attempts++;
        if (attempts < 3) return false;
        return true;
    }

    private void setCabinType(int type) {
        actionState = type;
        actionTick = 0;
    }

    private void updateCamera() {
        int maxX = mapPixelWidth[mapIndex] - 1;
        Car.getInstance();
        // Car positions are 16.16 fixed point. Shifting by 16 gives pixels, which are clamped to
        // 0..2047 on the 4-tile map.
        int x = Math.max(0, Math.min(maxX, Car.position[0] >> 16));
        int maxY = mapPixelHeight[mapIndex] - 1;
        Car.getInstance();
        int tile;
        // The tile index is row * map width + column. For example, the pixel (1100, 600) on the
        // 4-wide map gives column 2 and row 1, so the index is 1 * 4 + 2 = 6. The rest of this
        // method's slot work runs only when that index changes.
        if ((tile = Math.max(0, Math.min(maxY, Car.position[1] >> 16)) / 512 % mapHeights[mapIndex] * mapWidths[mapIndex]
                + x / 512 % mapWidths[mapIndex]) != currentTile) {
            currentTile = tile;
            int newTile = tile;
            // Free the obstacle slots that are no longer next to the current tile.
            for (int slot = 0; slot < MAX_OBSTACLES && obstacleSlots != null; slot++) {
                if (obstacleSlots[slot * 3 + 2] != -1) {
                    int slotX = obstacleSlots[slot * 3] >> 16;
                    int slotTile;
                    // A slot is freed when it lies more than one tile away from the car's tile in
                    // either column or row, that is, outside the 3x3 block around it.
                    if (abs((slotTile = (obstacleSlots[slot * 3 + 1] >> 16) / 512 % mapHeights[mapIndex] * mapWidths[mapIndex]
                            + slotX / 512 % mapWidths[mapIndex]) % mapWidths[mapIndex] - newTile % mapWidths[mapIndex]) > 1
                            || abs(slotTile / mapWidths[mapIndex] - newTile / mapWidths[mapIndex]) > 1) {
                        obstacleSlots[slot * 3 + 2] = -1;
                        // The count never drops below 0.
                        obstacleCount = Math.max(0, obstacleCount - 1);
                    }
                }
            }
            int tileX = currentTile % mapWidths[mapIndex];
            int tileY = currentTile / mapWidths[mapIndex];
            // Spawn obstacles from the eight neighbouring tiles.
            for (int cellX = tileX - 1; cellX <= tileX + 1; cellX++) {
                for (int cellY = tileY - 1; cellY <= tileY + 1; cellY++) {
                    // Cells outside the map are skipped, and so is the car's own tile, so nothing
                    // is spawned on the tile being driven.
                    if (cellX >= 0 && cellX < mapWidths[mapIndex] && cellY >= 0 && cellY < mapHeights[mapIndex]
                            && (cellX != tileX || cellY != tileY)) {
                        short cell = cellIndices[cellY * mapWidths[mapIndex] + cellX];
                        int objectCount = objectData[cell].length / 7;
                        for (int obj = 0; obj < objectCount; obj++) {
                            if ((objectData[cell][obj * 7 + 4] & 0xf) == 3) {
                                // Each object record is 7 bytes. Bytes 0-1 hold x as a high and a
                                // low byte, and bytes 2-3 hold y the same way. Byte 4 holds a kind
                                // in its low nibble and a level in its high nibble. Byte 5 is a
                                // checkpoint index and byte 6 is the obstacle type. Adding 256
                                // then taking % 256 turns the signed low byte into 0..255. For
                                // example, cellX 2 with bytes 1 and -56 gives 1024 + 256 + 200 =
                                // 1480 pixels. The whole sum is then shifted into 16.16 fixed
                                // point, because << binds after +.
                                int wx = (cellX << 9) + (objectData[cell][obj * 7] << 8)
                                        + (objectData[cell][obj * 7 + 1] + 256) % 256 << 16;
                                int wy = (cellY << 9) + (objectData[cell][obj * 7 + 2] << 8)
                                        + (objectData[cell][obj * 7 + 3] + 256) % 256 << 16;
                                Car.getInstance();
                                int dx = wx - Car.position[0] >> 16;
                                Car.getInstance();
                                int dy = wy - Car.position[1] >> 16;
                                // Only add obstacles at least 512 pixels away and not already in a slot.
                                boolean add = obstacleCount < MAX_OBSTACLES && dx * dx + dy * dy >= 262144;
                                for (int slot = 0; slot < MAX_OBSTACLES && add; slot++) {
                                    add = !(wx == obstacleSlots[slot * 3] && wy == obstacleSlots[slot * 3 + 1]);
                                }
                                for (int slot = 0; add && slot < MAX_OBSTACLES; slot++) {
                                    if (obstacleSlots[slot * 3 + 2] == -1) {
                                        obstacleSlots[slot * 3] = wx;
                                        obstacleSlots[slot * 3 + 1] = wy;
                                        obstacleSlots[slot * 3 + 2] = objectData[cell][obj * 7 + 6];
                                        obstacleCount = Math.min(MAX_OBSTACLES, obstacleCount + 1);
                                        // Jumping the index to MAX_OBSTACLES ends the loop after
                                        // the first free slot is filled.
                                        slot = MAX_OBSTACLES;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Objects update on every call outside phase 0, whether or not the tile changed.
        if (phase != 0) {
            updateObjects();
        }
    }

    // Collects the checkpoint positions of the current level's route from the map objects.
    private void buildTrackData() {
        routeIndex = branchMap[currentLevel];
        // Phase 7 keeps the current checkpoint index; every other phase starts from the first
        // checkpoint.
        if (phase != 7) {
            checkpointIndex = 0;
        }
        // The old array is released before the new one is allocated, so both need not be held at
        // once.
        checkpointPositions = null;
        System.gc();
        // Two ints per checkpoint, x then y, in 16.16 fixed point.
        checkpointPositions = new int[routeLengths[routeIndex] << 1];
        for (int cellX = 0; cellX < mapWidths[mapIndex]; cellX++) {
            for (int cellY = 0; cellY < mapHeights[mapIndex]; cellY++) {
                short cell = cellIndices[cellY * mapWidths[mapIndex] + cellX];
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
}
