package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.planet51racer.Mid;

public final class MainCanvas extends Canvas {
    private static int worldIndex = 0;
    private static int[] mapWidths = {4};
    private static int[] mapHeights = {4};
    private static int[] mapPixelWidth = {((game.MainCanvas) null).mapWidths[0] << 9};
    private static int[] mapPixelHeight = {((game.MainCanvas) null).mapHeights[0] << 9};
    private static int arcHeight = 0;
    private static int arcStep = 5;
    private static byte gameState = 0;
    private static byte menuState = 0;
    public static byte phase = 0;
    private static byte lastMode = 0;
    private static String[] messages;
    private static Image backgroundImage;
    public static KeyBuffer keypadMap = new KeyBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont bigFont;
    private static BitmapFont fontMedium;
    public static Image background;
    private static Graphics bufferGraphics = null;
    private static int offsetY = 0;
    private static int offsetX = 0;
    private static boolean levelStarted = false;
    private static Image tilesetA = null;
    private static Image tilesAuxImage = null;
    private static byte[] nibbleTable = {0, 2, 1, 3, 0, 1, 2, 3};
    private static String pendingText = null;
    public static byte drawPhase = 0;
    private static byte submenuIndex;
    public static int[] cameraPos;
    private static int[] anchorPos;
    private static short[] cellIndices;
    private static short[][] collisionMask;
    private static byte[][] objectData;
    public static short[][] animationFrames;
    private short[] itemIndices;
    private int commandIndex = -1;
    public static final int[] levelTypes;
    private static int[] itemValues;
    public static int bestLevel;
    private static int bestScore;
    private int activeIndex = 0;
    private int score = 0;
    private int bonus = 0;
    private int countdown = 0;
    private static int bonusCount;
    private static int entryCount;
    private static int cursorX;
    private static int cursorY;
    private static int[] cursorPath;
    private static int focusIndex;
    private static int[] focusCounts;
    private static int dragOffset;
    private static int[] fadeBuffer;
    private static int[] cameraHistory;
    private static int heading;
    private static int initialHeading;
    private static int headingDelta;
    private static int menuSelection;
    private static int comboMultiplier;
    private int lastKey = -1;
    private int focusIndex2;
    private static long elapsedTime;
    public static long frameTime;
    private static int checkpointIndex;
    private static int checkpointDir;
    private static int brakeLevel;
    private int distSq = 0;
    private int bubbleX = 0;
    private static boolean cheatOn;
    public static boolean running;
    public static boolean musicEnabled;
    private static long musicTime;
    public static long lastTime;
    public static int accumulator;
    public static int fixedShift;
    private static long[] curveTable;

    private void scrollMap() {
        int pixelX = cameraPos[0] >> 16;
        int pixelY = cameraPos[1] >> 16;
        short tileX = (short) (pixelX / 16 << 4);
        short tileY = (short) (pixelY / 16 << 4);
        MainCanvas target;
        int dir;
        int x;
        int y;
        int cols;
        int rows;
        if (levelStarted) {
            offsetX = 0;
            offsetY = 0;
            target = this;
            dir = -1;
            x = tileX;
            y = tileY;
            cols = 16;
            rows = 16;
            target.drawTiles(dir, x, y, cols, rows);
        } else {
            byte dx = (byte) (pixelX / 16 - (anchorPos[0] >> 16) / 16);
            byte dy;
            int offY = (dy = (byte) (pixelY / 16 - (anchorPos[1] >> 16) / 16)) << 4;
            if (dx < 0) {
                target = this;
                dir = 0;
                x = pixelX;
                y = pixelY - offY;
                cols = -dx;
                rows = 16;
                target.drawTiles(dir, x, y, cols, rows);
            } else if (dx > 0) {
                target = this;
                dir = 1;
                x = pixelX + 240;
                y = pixelY - offY;
                cols = dx;
                rows = 16;
                target.drawTiles(dir, x, y, cols, rows);
            }
            if (dy < 0) {
                target = this;
                dir = 2;
                x = pixelX;
                y = pixelY;
                cols = 16;
                rows = -dy;
                target.drawTiles(dir, x, y, cols, rows);
            } else if (dy > 0) {
                target = this;
                dir = 3;
                x = pixelX;
                y = pixelY + 240;
                cols = 16;
                rows = dy;
                target.drawTiles(dir, x, y, cols, rows);
            }
        }
        levelStarted = false;
    }

    // Redraws a strip of 16x16 tiles into the wrap-around back buffer.
    private void drawTiles(int dir, int startX, int startY, int cols, int rows) {
        short tile = 0;
        if (levelStarted) {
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
                byte nib = nibbleTable[tile >> 9 & 0x1ff];
                int tileRow = (tile & 0x1ff) / 16;
                int tileCol = (tile & 0x1ff) % 16;
                Graphics g;
                Image img;
                if ((tile >> 9 & 0x1ff) > 3) {
                    g = bufferGraphics;
                    img = tilesAuxImage;
                } else {
                    g = bufferGraphics;
                    img = tilesetA;
                }
                g.drawRegion(img, tileCol << 4, tileRow << 4, 16, 16, nib, cellCol << 4, cellRow << 4, 20);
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

    private static void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 300);
        graphics.drawImage(backgroundImage, 120, 150, 3);
        int x = 0;
        while (x < 240) {
            graphics.drawImage(background, x, 229, 6);
            x += background.getWidth();
        }
        if (frameTime / 320L % 2L == 0L) {
            bigFont.drawString(graphics, messages[61], 120, 225, 3);
        }
    }

    public final void keyPressed(int key) {
        keypadMap.keyPressed(key);
    }

    public final void keyReleased(int key) {
        keypadMap.keyReleased(key);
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
                runAction(itemIndices[focusIndex2]);
                return;
            case '\u0001':
                switch (gameState) {
                    case 1:
                        if (commandIndex >= 0) {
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
                    lastKey = -1;
                    return;
                }
                return;
            case '\u0006':
            case '8':
                handleKeyScroll(0);
                if (menuState != 10) {
                    lastKey = -1;
                    return;
                }
                return;
        }
    }

    private static void fillBuffer(byte value) {
        for (int i = 0; i < Mid.pattern.length / 2; i++) {
            Mid.pattern[(int) (i << 1)] = value;
        }
    }

    private void runAction(int action) {
        if (menuState == 3) {
            int index = focusIndex2;
            loadLanguage(index);
            if (commandIndex < 0) {
                resetLevel();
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
                    loadRecord();
                    if (bestLevel == 0) {
                        bestScore = 0;
                        saveRecord();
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
                    cheatOn = true;
                    l2:
                    {
                        MainCanvas self;
                        if (Mid.serverEnabled) {
                            try {
                                if (TextPager.run(1, 1, messages[57].toCharArray(), messages[14].toCharArray(), fontMedium,
                                        this, 96) == 1) {
                                    ((MIDlet) Mid.instance).platformRequest(Mid.launchUrl);
                                    running = false;
                                    break l2;
                                } else {
                                    applyState((byte) 0, (byte) 17);
                                    break l2;
                                }
                            } catch (Exception e) {
                                self = this;
                            }
                        } else {
                            TextPager.run(0, 1,
                                    replaceText(messages[58], "$MGINFOURL", Mid.mgInfoUrl).toCharArray(),
                                    messages[14].toCharArray(), fontMedium, this, 4);
                            self = this;
                        }
                        self.applyState((byte) 0, (byte) 17);
                    }
                    cheatOn = false;
                    return;
                case 15:
                    applyState((byte) 6, (byte) 5);
                    return;
                case 16:
                    TextPager.run(0, 1, new StringBuffer().append(String.valueOf(messages[44])).append("V.")
                                                          .append(Mid.version).append(String.valueOf(messages[45])).toString().toCharArray(), messages[16].toCharArray(), fontMedium, this,
                            4);
                    return;
                case 17:
                    if (TextPager.run(1, 1, messages[59].toCharArray(), messages[17].toCharArray(), fontMedium, this, 96) == 1) {
                        running = false;
                        return;
                    } else {
                        applyState((byte) 0, (byte) 17);
                        return;
                    }
                case 18:
                    if (TextPager.run(1, 1, messages[20].toCharArray(), messages[18].toCharArray(), fontMedium, this, 96) == 1) {
                        bestLevel = 0;
                        bestScore = 0;
                        loadCinematic(0);
                        saveRecord();
                        fillBuffer((byte) 1);
                    }
                    return;
                case 19:
                    fillBuffer((byte) -1);
                    loadAssets();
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
                    applyState((byte) '\u0064', (byte) 4);
                    return;
                case 30:
                    TextPager.run(0, 1, messages[34].toCharArray(), messages[30].toCharArray(), fontMedium, this, 4);
                    return;
                case 31:
                    TextPager.run(0, 1, messages[43].toCharArray(), messages[31].toCharArray(), fontMedium, this, 4);
                    return;
                case 32:
                    applyState((byte) 9, (byte) 4);
                    return;
                case 46:
                    switchScreen(lastMode);
                    return;
                case 48:
                    if (worldIndex != focusCounts[bestLevel]) {
                        freeMapData();
                        loadLevel(focusCounts[bestLevel]);
                    }
                    startLevel();
                    return;
                case 49:
                    if (TextPager.run(1, 0, messages[126].toCharArray(), messages[49].toCharArray(), fontMedium, this, 96) == 1) {
                        saveRecord();
                        releaseAll();
                        startLevel2();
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
        MainCanvas self = this;
        bubbleX = 0;
        checkpointIndex = 0;
        checkpointDir = 2;
        brakeLevel = 1;
        self.distSq = 0;
        self.setCourse(-1);
        enterState((byte) 2);
        CarController.clearTrail();
        switchScreen((byte) 0);
        bonusCount = 0;
        levelStarted = true;
        CarController.getInstance().reset(itemValues[bestLevel * 3], itemValues[bestLevel * 3 + 1],
                itemValues[bestLevel * 3 + 2] * 90, 0);
        updateCamera(true);
        self.scrollMap();
        menuSelection = 0;
        self.score = bestScore;
        if (levelTypes[bestLevel] == 0) {
            Object placeholder = null;
            entryCount = 0;
            cursorX = -1;
            cursorY = -1;
            comboMultiplier = 1;
            if (cursorPath == null) {
                cursorPath = new int[150];
            }

            for (int i2 = 0; i2 < 50; i2++) {
                cursorPath[i2 * 3] = 0;
                cursorPath[i2 * 3 + 1] = 0;
                cursorPath[i2 * 3 + 2] = -1;
            }

            for (int i2 = 0; i2 < mapWidths[worldIndex] && entryCount < 50; i2++) {
                for (int i3 = 0; i3 < mapHeights[worldIndex] && entryCount < 50; i3++) {
                    short cell = cellIndices[i3 * mapWidths[worldIndex] + i2];
                    int count = objectData[cell].length / 7;
                    for (int k = 0; k < count && entryCount < 50; k++) {
                        if ((objectData[cell][k * 7 + 4] & 0xf) == 0
                                && (objectData[cell][k * 7 + 4] >> 4 & 0xf) == bestLevel) {
                            cursorPath[entryCount * 3] = (i2 << 9) + (objectData[cell][k * 7] << 8) + (objectData[cell][k * 7 + 1]
                                    + 256) % 256 << 16;
                            cursorPath[entryCount * 3 + 1] = (i3 << 9) + (objectData[cell][k * 7 + 2] << 8) + (objectData[cell][k * 7 + 3]
                                    + 256) % 256 << 16;
                            cursorPath[entryCount * 3 + 2] = (objectData[cell][k * 7 + 5] >> 6 & 3) + 1;
                            entryCount++;
                        }
                    }
                }
            }
        } else if (levelTypes[bestLevel] == 2) {
            if (cameraHistory == null) {
                cameraHistory = new int[2];
            }
            int[] hist = cameraHistory;
            CarController.getInstance();
            hist[0] = CarController.position[0];
            int[] hist2 = cameraHistory;
            CarController.getInstance();
            hist2[1] = CarController.position[1];
            heading = (initialHeading = CarController.getInstance().getHeading());
            headingDelta = 0;
            cameraHistory[heading / 90 % 2] += 2097152;
            self.buildTrackData();
        } else if (levelTypes[bestLevel] == 4) {
            if (cameraHistory == null) {
                cameraHistory = new int[2];
            }
            int[] hist = cameraHistory;
            CarController.getInstance();
            hist[0] = CarController.position[0];
            int[] hist2 = cameraHistory;
            CarController.getInstance();
            hist2[1] = CarController.position[1];
            heading = (initialHeading = CarController.getInstance().getHeading());
            headingDelta = 0;
            cameraHistory[1 - heading / 90 % 2] -= 8388608;
            self.buildTrackData();
        } else if (levelTypes[bestLevel] == 3) {
            self.buildTrackData();
        }
        dragOffset = 0;
        if (fadeBuffer == null) {
            fadeBuffer = new int[45];
        }

        for (int i2 = 0; i2 < 15; i2++) {
            fadeBuffer[i2 * 3] = 0;
            fadeBuffer[i2 * 3 + 1] = 0;
            fadeBuffer[i2 * 3 + 2] = -1;
        }
        focusIndex = -1;
        self.prepareRace();
        self.bonus = 100;
        self.countdown = self.bonus;
        submenuIndex = 0;
        drawPhase = 0;
        pendingText = null;
        elapsedTime = 0L;
    }

    private boolean insertScore() {
        MainCanvas self = this;
        int idx = 0;
        while (true) {
            self.activeIndex = idx;
            if (activeIndex >= Mid.highScores.length) {
                break;
            }
            if (bestScore > Mid.highScores[activeIndex]) {
                break;
            }
            self = this;
            idx = self.activeIndex + 1;
        }

        if (activeIndex < Mid.highScores.length) {
            for (int k = Mid.highScores.length - 2; k >= activeIndex; k--) {
                Mid.highScores[k + 1] = Mid.highScores[k];
            }

            Mid.highScores[activeIndex] = bestScore;
            Mid.saveProgress();
        }
        if (activeIndex < Mid.highScores.length) {
            return true;
        } else {
            return false;
        }
    }

    public final void gameLoop() {
        keypadMap.reset();
        lastTime = System.currentTimeMillis();
        accumulator = 0;
        running = true;

        while (running) {
            musicEnabled = false;
            int i2 = (int) (accumulator + frameDelta());
            while (true) {
                accumulator = i2;
                if (accumulator < 80 || !running)
                    break;
                musicEnabled = true;
                update();
                i2 = accumulator - 80;
            }

            if (musicEnabled) {
                repaint();
                serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        keypadMap.reset();
    }

    public final long frameDelta() {
        long now;
        long delta = (now = System.currentTimeMillis()) - lastTime;
        lastTime = now;
        musicTime += delta;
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
        return sign * curveTable[deg];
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
