package game.racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class GameCanvas extends Canvas {

    public TextPager dialog = null;

    private static int curMap = 0;

    // Map size in cells, indexed by curMap.
    private static int[] mapWidths = {4};
    private static int[] mapHeights = {4};

    // The height and width of the arc drawn when animating bonus markers.
    private static int arcHeight = 0;
    private static int arcWidth = 0;

    // The top and left offset of the arc drawn when animating bonus markers.
    private static int arcY = 0;
    private static int arcX = 0;

    // The max width of the arc drawn when animating bonus markers.
    private static int arcMaxWidth = 65;

    // This is used to change the arc's width and height for each frame when animating.
    private static int arcStep = 5;

    private static byte state = 0;

    private static byte menuState = 0;

    private static boolean assetsBusy = false;

    public static byte phase = 0;

    /**
     * Two 70x70 ARGB flash frames used by splash step 3.
     */
    private static int[][] frames = new int[2][];

    private static int[] backBuffer;

    private static Image bgImage;

    private static int hudX;
    private static int hudY;
    private static int bufferRows;

    private static Image logoImage;
    private static long startTime;

    private static int splashStep = 0;

    private static int hudHeight = 65;
    private static int hudWidth = 34;
    private static int bufferRowWidth = 126;

    private static String[] messages;

    private int attempts;
    private int cinematicId;

    private static BitmapFont fontSmall;
    public static BitmapFont bigFont;
    private static BitmapFont midFont;
    private static BitmapFont fontTitle;

    /*
     * The game's background image. Used in
     * many different areas.
     */
    public static Image gameBackgroundImage;

    private static Image mapImage = null;
    private static int offsetY = 0;
    private static int offsetX = 0;

    private static Sprite obstacleSprites = null;
    private static Sprite bubbleSprite = null;
    private static Sprite markerSprite = null;
    private static Image hudImage = null;
    private static Image hudBar = null;
    private static Sprite enemySprite = null;

    private static String[] characterNames = {"CHUCK", "LEM", "NEERA", "SKIFF", "ECKLE", "GRAWL"};
    private static int[] characterSelectKeys = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
    private static int characterSelectIndex;
    private static String pendingText = null;

    public static byte drawPhase = 0;

    private static byte dirFlagA;
    private static byte dirFlagB;
    private static int moveCounter;

    private static Sprite gearSprite = null;

    public static int[] cameraPos;

    private static short[] cellIndices;
    private static byte[][] objectData;
    private static int loadStep;
    private static int flagCounterB;
    private static boolean loading;
    private static byte statusIcons;

    public static short[][] animationFrames;

    private static int currentLevelIdx;
    private static int currentNode;
    private static int[] checkpointPositions;

    public static final int[] levelTypes;

    private static int[] damageLevels;
    private static int[] bonusTargets;
    private static int[] scoreTable;
    private static int[] bonuses;
    private static int[] coins;
    private static int[] itemCounts;

    public static int bestLevel;

    private static int bestScore;

    private int score = 0;
    private int bonus = 0;
    private int countdown = 0;

    private static int menuIndex;
    private static int bonusState;
    private static int bonusCount;
    private static int cursorX;
    /**
     * 50 slots of 3 ints each, where -1 marks empty and -2 a playing pickup.
     */
    private static int[] cursorPath;
    private static int focusIndex;
    private static int buyState;
    private static int buyCost;
    /**
     * 15 slots of 3 ints each, where -1 in the third marks a free slot.
     */
    private static int[] fadeBuffer;
    /**
     * Fixed-point x,y of the trailing marker.
     */
    private static int[] cameraHistory;
    private static int heading;
    private static int comboCount;
    private static boolean bonusShown;
    private static int fpsTarget;
    private static int objectCount;

    private boolean drawn = false;

    public static long frameTime;

    private int activeSequence;

    /*
     * Handles a generic timer/incrementing integer type thing, used for states and etc.
     */
    private int courseFrame = 0;

    private int bubbleX = 0;

    private boolean abort = false;

    public static boolean running;
    public static boolean suspended;
    public static long suspendTime;
    public static int pressedKey;
    public static int releasedKey;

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
                // The bar fill is loadStep / flagCounterB of 230 pixels, so flagCounterB must be
                // above 0. For example, 3 of 10 fills 69 pixels.
                graphics.fillRect(5, 295, loadStep * 230 / flagCounterB, 2);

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
                            graphics.setClip(0, 0, ((Displayable) dialog.canvas).getWidth(),
                                    ((Displayable) dialog.canvas).getHeight());
                            graphics.fillRect(0, 0, ((Displayable) dialog.canvas).getWidth(),
                                    ((Displayable) dialog.canvas).getHeight());
                            break;
                        }
                        graphics.fillRect(0, 0, 240, 300);
                        if (gameBackgroundImage == null) {
                            break;
                        }
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 300);
                        if (gameBackgroundImage == null) {
                            break;
                        }
                    }
                    graphics.setColor(0x777777);
                    graphics.drawLine(0, gameBackgroundImage.getHeight(), 240, gameBackgroundImage.getHeight());
                    graphics.drawLine(0, 300 - gameBackgroundImage.getHeight(), 240,
                            300 - gameBackgroundImage.getHeight());
                    graphics.setColor(0);
                } while (false);

                if (dialog.labels != null && !dialog.labels.equals("") && dialog.mode != 9) {
                    bigFont.drawText(graphics, dialog.labels, 0, 0, 240, 18, 3);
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
                            dialog.font.drawPages(graphics, dialog.text, dialog.pages, dialog.gap,
                                    dialog.textTop
                                            - dialog.scrollOffset % (dialog.font.lineHeight + dialog.font.lineSpacing),
                                    dialog.textWidth, 1,
                                    dialog.scrollOffset / (dialog.font.lineHeight + dialog.font.lineSpacing),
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
                        graphics.setClip(0, 0, ((Displayable) dialog.canvas).getWidth(),
                                ((Displayable) dialog.canvas).getHeight());
                        // Mode 9 spans the full canvas width and draws two extra lines.
                        dialog.font.drawPages(graphics, dialog.text, dialog.pages, dialog.gap,
                                dialog.textTop + 2
                                        - dialog.scrollOffset % (dialog.font.lineHeight + dialog.font.lineSpacing),
                                ((Displayable) dialog.canvas).getWidth(), 1,
                                dialog.scrollOffset / (dialog.font.lineHeight + dialog.font.lineSpacing),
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
                        dialog.font.drawText(graphics, ((StringBuffer) null).toString(), 4, dialog.footerY, 232, 25, 3);
                        break;
                    }
                    default:
                        break;
                }

                // Scroll arrows above and below the text.
                if (dialog.scrollable) {
                    graphics.setColor(0xFFFFFF);
                    for (int i = 0; i < dialog.margin; i++) {
                        int j = dialog.doubleMargin - i * 2;
                        // "240 - j >> 1" is (240 - j) / 2, which centres each line. The widths
                        // shrink by 2 per row to form arrow heads. For example, doubleMargin 10
                        // and margin 5 give 10, 8, 6, 4, 2.
                        int i2 = 240 - j >> 1;
                        if (dialog.scrollOffset > 0) {
                            graphics.drawLine(i2, dialog.lineTop + dialog.margin - i - 1, i2 + j - 1,
                                    dialog.lineTop + dialog.margin - i - 1);
                        }
                        // The down arrow shows until the last linesPerPage lines are in view.
                        if (dialog.scrollOffset < (dialog.pages.length - dialog.linesPerPage)
                                * (dialog.font.lineHeight + dialog.font.lineSpacing)) {
                            graphics.drawLine(i2, dialog.lineBottom - dialog.margin + i, i2 + j - 1,
                                    dialog.lineBottom - dialog.margin + i);
                        }
                    }
                    graphics.setColor(0);
                }
                // Dialog modes 2 and 9 draw no status icons.
                if (dialog.mode != 2 && dialog.mode != 9) {
                    graphics.setClip(0, 0, 240, 300);
                    drawStatusIcons(graphics, dialog.flags);
                }
                return;
            }

            switch (state) {
                case 0: {
                    drawn = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 300);
                    switch (splashStep) {
                        case 1:
                        case 5:
                            graphics.drawImage(bgImage, hudX, hudY, 20);
                            graphics.drawRGB(backBuffer, 0, bufferRowWidth, hudX, hudY, bufferRowWidth, bufferRows,
                                    true);
                            break;
                        case 2:
                            graphics.drawImage(bgImage, hudX, hudY, 20);
                            break;
                        case 3:
                            graphics.drawImage(bgImage, hudX, hudY, 20);
                            drawPulseRings(graphics, 0, frameTime, 0);
                            // Two 70x70 flash frames are shown, frames[0] for the first 150 ms and
                            // frames[1] from 150 to 250 ms. The -35 centres them on hudX +
                            // hudHeight and hudY + hudWidth.
                            if (frameTime - startTime < 150L) {
                                graphics.drawRGB(frames[0], 0, 70, hudX + hudHeight - 35, hudY + hudWidth - 35, 70,
                                        70, true);
                            }
                            if (frameTime - startTime > 150L) {
                                drawPulseRings(graphics, 1, frameTime - 150L, -10);
                                if (frameTime - 150L - startTime < 100L) {
                                    graphics.drawRGB(frames[1], 0, 70, hudX + hudHeight - 35, hudY + hudWidth - 35,
                                            70, 70, true);
                                }
                            }
                            break;
                        case 4:
                            graphics.drawImage(bgImage, hudX, hudY, 20);
                            break;
                        case 7:
                            graphics.setColor(255, 255, 255);
                            graphics.fillRect(0, 0, 240, 300);
                            graphics.drawImage(logoImage, 120, 150, 3);
                            break;
                        default:
                            break;
                    }
                    drawn = true;
                    return;
                }
                case 1: {
                    if (menuState == 9 || menuState == 10) {
                        graphics.setClip(0, 0, 240, 300);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 300);
                        if (gameBackgroundImage != null) {
                            graphics.setColor(0x777777);
                            graphics.drawLine(0, gameBackgroundImage.getHeight(), 240,
                                    gameBackgroundImage.getHeight());
                            graphics.drawLine(0, 300 - gameBackgroundImage.getHeight(), 240,
                                    300 - gameBackgroundImage.getHeight());
                            graphics.setColor(0);
                        }
                    }
                    if (menuState != 9 && menuState != 10) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 300);

                        // This branch needs gameBackgroundImage non-null with a positive width, or
                        // the tiling loop never advances. Anchor 36 is bottom-left, so the bottom
                        // row ends at y 300.
                        for (int i = 0; i < 240; i += gameBackgroundImage.getWidth()) {
                            graphics.drawImage(gameBackgroundImage, i, 0, 20);
                            graphics.drawImage(gameBackgroundImage, i, 300, 36);
                        }
                        graphics.setColor(0x777777);
                        graphics.drawLine(0, gameBackgroundImage.getHeight(), 240, gameBackgroundImage.getHeight());
                        graphics.drawLine(0, 300 - gameBackgroundImage.getHeight(), 240,
                                300 - gameBackgroundImage.getHeight());
                    }
                    graphics.setClip(0, 0, 240, 300);
                    // Menu states 100 to 102 map to messages 27 to 29. Any other menuState indexes
                    // messages directly.
                    if (menuState == 3) {
                        bigFont.drawText(graphics, Mid.languageKeys[Mid.countryIndex], 0, 0, 240, 18, 3);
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

                    drawStatusIcons(graphics, statusIcons);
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

                    // focusIndex is a row-major cell index. With a width of 4, index 6 is column
                    // 2, row 1.
                    int cellX = focusIndex % mapWidths[curMap];
                    int cellY = focusIndex / mapWidths[curMap];

                    int playerState;
                    // When every checkpoint has been passed, currentNode equals the count, so the
                    // last checkpoint is used for matching markers.
                    if ((playerState = currentNode) == damageLevels[currentLevelIdx]) {
                        playerState--;
                    }

                    // Objects of the cells around the focused one.
                    for (int i = cellX - 1; i <= cellX + 1; i++) {
                        for (int j = cellY - 1; j <= cellY + 1; j++) {
                            if (i >= 0 && i < mapWidths[curMap] && j >= 0 && j < mapHeights[curMap]) {
                                short cell = cellIndices[j * mapWidths[curMap] + i];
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
                                            && (objectData[cell][obj * 7 + 4] >> 4 & 0xf) == bestLevel
                                            && objectData[cell][obj * 7 + 5] == playerState
                                            && levelTypes[bestLevel] == 3) {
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
                                            if (bestLevel == 6 && bonusState == -1
                                                    && currentNode != bonusTargets[currentLevelIdx]) {
                                                gearSprite.playAnimation(graphics, 0, frameTime, posX + 32, posY + 24,
                                                        0, true);
                                            } else if (bestLevel == 6 && currentNode != bonusTargets[currentLevelIdx]) {
                                                if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272) {
                                                    // menuIndex serves as the elapsed time of this
                                                    // one-shot animation and grows by 80 per paint. A -1
                                                    // return is treated as the animation's end and
                                                    // resets the state. menuIndex is shared with the
                                                    // pickup animation of cursorPath below.
                                                    if (gearSprite.playAnimation(graphics, 2, menuIndex, posX + 32,
                                                            posY + 24, 0, false) == -1) {
                                                        bonusState = -1;
                                                        menuIndex = 0;
                                                        abort = true;
                                                    } else {
                                                        menuIndex += 80;
                                                        bonusState = -2;
                                                    }
                                                } else {
                                                    bonusState = -1;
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
                                            && (objectData[cell][obj * 7 + 4] >> 4 & 0xf) >= bestLevel) {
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
                                            && (objectData[cell][obj * 7 + 4] >> 4 & 0xf) == bestLevel
                                            && levelTypes[bestLevel] == 4
                                            && (objectData[cell][obj * 7 + 6] & 1) == 1) {
                                        int posX = (((i << 9) + (objectData[cell][obj * 7] << 8)
                                                + (objectData[cell][obj * 7 + 1] + 256) % 256) / 64 << 6 << 16)
                                                - cameraPos[0] >> 16;
                                        int posY = (((j << 9) + (objectData[cell][obj * 7 + 2] << 8)
                                                + (objectData[cell][obj * 7 + 3] + 256) % 256) / 64 << 6 << 16)
                                                - cameraPos[1] >> 16;

                                        if (((objectData[cell][obj * 7 + 6] & 0x10) == 0 || levelTypes[bestLevel] != 2)
                                                && posY >= -64 && posY <= 304) {
                                            posY += 64;
                                            // Four 16-pixel steps make a 64-pixel strip. Each step
                                            // draws the frame top-left anchored and again
                                            // bottom-left anchored 64 pixels lower.
                                            for (int d = 0; d < 4; d++) {
                                                enemySprite.drawFrameAnchored(graphics, 9, posX, posY, 0, 20);
                                                enemySprite.drawFrameAnchored(graphics, 9, posX, posY + 64, 0, 36);
                                                posX += 16;
                                            }
                                        }
                                    }

                                    if ((objectData[cell][obj * 7 + 4] & 0xf) == 5
                                            && (objectData[cell][obj * 7 + 4] >> 4 & 0xf) == bestLevel
                                            && objectData[cell][obj * 7 + 5] == playerState
                                            && levelTypes[bestLevel] == 2) {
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
                                                        enemySprite.drawFrameAnchored(graphics, frameIndex + 10,
                                                                posX + 32, posY, 0, 17);
                                                    } else {
                                                        enemySprite.drawFrameAnchored(graphics, 12, posX, posY, 0, 20);
                                                        enemySprite.drawFrameAnchored(graphics, 12, posX + 64, posY, 0,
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
                                                    enemySprite.drawFrameAnchored(graphics, frameIndex + 7, posX,
                                                            posY + 32, 0, 6);
                                                } else {
                                                    enemySprite.drawFrameAnchored(graphics, 9, posX, posY, 0, 20);
                                                    enemySprite.drawFrameAnchored(graphics, 9, posX, posY + 64, 0, 36);
                                                }
                                                posX += 16;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    for (int i = 0; i < 15; i++) {
                        // fadeBuffer holds 15 triples of fixed-point x, fixed-point y and an
                        // animation id, where -1 marks a free slot. Ids up to 2 loop, and -2 skips
                        // the looping animation.
                        if (fadeBuffer[i * 3 + 2] != -1) {
                            int posX = fadeBuffer[i * 3] - cameraPos[0] >> 16;
                            int posY = fadeBuffer[i * 3 + 1] - cameraPos[1] >> 16;
                            if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272) {
                                posY += 64;
                                if (fadeBuffer[i * 3 + 2] <= 2) {
                                    if (fadeBuffer[i * 3 + 2] != -2) {
                                        enemySprite.playAnimation(graphics, fadeBuffer[i * 3 + 2], frameTime, posX,
                                                posY, 0, true);
                                    }

                                    // The one-shot animation buyState + 3 uses buyCost as elapsed
                                    // time (+80 per paint). When it finishes, the slot is freed
                                    // and both values are reset. buyCost is shared by every
                                    // visible slot.
                                    if (buyState >= 0) {
                                        if (enemySprite.playAnimation(graphics, buyState + 3, buyCost, posX, posY, 0,
                                                false) == -1) {
                                            fadeBuffer[i * 3] = 0;
                                            fadeBuffer[i * 3 + 1] = 0;
                                            fadeBuffer[i * 3 + 2] = -1;
                                            buyCost = 0;
                                            buyState = -1;
                                        } else {
                                            buyCost += 80;
                                        }
                                    }
                                    CarController.getInstance();
                                    CarController.getInstance();
                                }
                            }
                        }
                    }

                    if (levelTypes[bestLevel] != 3 && levelTypes[bestLevel] != 2 && levelTypes[bestLevel] != 4) {
                        for (int i1 = 0; i1 < 50; i1++) {
                            // cursorPath holds 50 triples with the same layout, where -1 is empty
                            // and -2 is a collected item playing its pickup animation. Levels 5
                            // and up use gear animations 0 and 2, lower levels use 1 and 3.
                            if (cursorPath[i1 * 3 + 2] != -1 && cursorPath[i1 * 3 + 2] != -2) {
                                int posX = cursorPath[i1 * 3] - cameraPos[0] >> 16;
                                int posY = cursorPath[i1 * 3 + 1] - cameraPos[1] >> 16;
                                if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272) {
                                    posY += 64;
                                    if (bestLevel >= 5) {
                                        gearSprite.playAnimation(graphics, 0, frameTime, posX, posY, 0, true);
                                    } else {
                                        gearSprite.playAnimation(graphics, 1, frameTime, posX, posY, 0, true);
                                    }
                                }
                            } else if (cursorPath[i1 * 3 + 2] == -2) {
                                int posX = cursorPath[i1 * 3] - cameraPos[0] >> 16;
                                int posY = cursorPath[i1 * 3 + 1] - cameraPos[1] >> 16;
                                boolean playing = false;
                                if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272) {
                                    posY += 64;
                                    if (bestLevel >= 5) {
                                        playing = gearSprite.playAnimation(graphics, 2, menuIndex, posX, posY, 0,
                                                false) != -1;
                                    } else {
                                        playing = gearSprite.playAnimation(graphics, 3, menuIndex, posX, posY, 0,
                                                false) != -1;
                                    }
                                }
                                if (playing) {
                                    menuIndex = menuIndex + 80;
                                } else {
                                    // Clearing the slot and resetting menuIndex lets the next
                                    // pickup animation start from time 0.
                                    cursorPath[i1 * 3] = 0;
                                    cursorPath[i1 * 3 + 1] = 0;
                                    cursorPath[i1 * 3 + 2] = -1;
                                    cursorX = -1;
                                    menuIndex = 0;
                                }
                            }
                        }
                    }

                    if (levelTypes[bestLevel] == 4) {
                        if (bonusShown) {
                            // While bonusShown is set, fpsTarget counts down once per paint. On
                            // reaching 0 it is reloaded with 16 and the flag cleared.
                            comboCount = 4;
                            if (--fpsTarget <= 0) {
                                fpsTarget = 16;
                                bonusShown = false;
                            }
                        } else {
                            comboCount = 8;
                        }
                    }

                    // Marker behind the player.
                    if (levelTypes[bestLevel] == 2 || levelTypes[bestLevel] == 4) {
                        int markerWorldY = cameraHistory[1];
                        CarController.getInstance();
                        if (markerWorldY < CarController.position[1]) {
                            int posX = cameraHistory[0] - cameraPos[0] >> 16;
                            int posY = cameraHistory[1] - cameraPos[1] >> 16;
                            // Headings above 180 mirror the frame index around 12 and use
                            // transform 2.
                            int frame = heading / CarController.angleStep >> 1;
                            int transform = 0;
                            if (heading > 180) {
                                frame = 12 - (heading / CarController.angleStep >> 1);
                                transform = 2;
                            }
                            if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272
                                    && (fpsTarget <= 0 || fpsTarget % 2 == 0 || drawPhase == 1)) {
                                markerSprite.playAnimation(graphics, frame, frameTime, posX, posY + 64, transform,
                                        true);
                            }
                        }
                    }

                    // In phase 2, while assets are busy, the trail is drawn in place of the
                    // player.
                    if (phase == 2 && assetsBusy) {
                        CarController.getInstance().drawTrail(graphics);
                    } else {
                        CarController.getInstance().drawPlayer(graphics);
                    }

                    // Marker in front of the player.
                    if (levelTypes[bestLevel] == 2 || levelTypes[bestLevel] == 4) {
                        int markerWorldY = cameraHistory[1];
                        CarController.getInstance();
                        if (markerWorldY >= CarController.position[1]) {
                            int posX = cameraHistory[0] - cameraPos[0] >> 16;
                            int posY = cameraHistory[1] - cameraPos[1] >> 16;
                            int frame = heading / CarController.angleStep >> 1;
                            int transform = 0;
                            if (heading > 180) {
                                frame = 12 - (heading / CarController.angleStep >> 1);
                                transform = 2;
                            }
                            if (posX >= -32 && posX <= 272 && posY >= -32 && posY <= 272
                                    && (fpsTarget <= 0 || fpsTarget % 2 == 0 || drawPhase == 1)) {
                                markerSprite.playAnimation(graphics, frame, frameTime, posX, posY + 64, transform,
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
                    graphics.setClip(Mid.shapeCoords[2], Mid.shapeCoords[3], fuelWidth, 20);
                    graphics.drawImage(hudBar, Mid.shapeCoords[2], Mid.shapeCoords[3], 20);
                    graphics.setClip(0, 0, 240, 300);
                    if (levelTypes[bestLevel] == 0) {
                        CarController.getInstance();
                        String strNum2print = formatNumber(CarController.getBoost(), 2);
                        fontSmall.drawText(graphics, strNum2print, Mid.shapeCoords[6], Mid.shapeCoords[7], 20);
                    }
                    if (bestLevel == 6) {
                        String strNum2print = formatNumber(bonusCount, 2);
                        fontSmall.drawText(graphics, String.valueOf(strNum2print), Mid.shapeCoords[6],
                                Mid.shapeCoords[7], 20);
                    }
                    String strNum2print = formatNumber(score, 7);
                    fontSmall.drawText(graphics, strNum2print, Mid.shapeCoords[14], Mid.shapeCoords[15], 20);
                    if (levelTypes[bestLevel] != 2 || bestLevel == 6) {
                        if (phase == 0) {
                            // Phase 0 shows the stored bonus for the level, phases 2 and 3 show
                            // zero, and other phases show the live bonus.
                            strNum2print = formatNumber(bonuses[bestLevel], 4);
                        } else if (phase != 2 && phase != 3) {
                            if (levelTypes[bestLevel] != 2) {
                                strNum2print = formatNumber(bonus, 4);
                            }
                        } else {
                            strNum2print = formatNumber(0, 4);
                        }
                        if (levelTypes[bestLevel] != 2) {
                            fontSmall.drawText(graphics, strNum2print, Mid.shapeCoords[10], Mid.shapeCoords[11], 20);
                        }
                    }
                    if (bestLevel >= 5) {
                        gearSprite.playAnimation(graphics, 6, 0L, Mid.shapeCoords[28], Mid.shapeCoords[29], 0, false);
                    } else if (bestLevel == 2) {
                        gearSprite.playAnimation(graphics, 6, 110L, Mid.shapeCoords[28], Mid.shapeCoords[29], 0,
                                false);
                    }

                    // Blinking minimap markers.
                    int blink = (int) (frameTime / 640L);
                    graphics.setColor(0x00FFFF);
                    graphics.fillRect(Mid.dimensionsA[0] - 1 * (1 + blink % 2), Mid.dimensionsA[1] - 1 * (1 + blink % 2),
                            1 * (2 + 2 * (blink % 2)), 1 * (2 + 2 * (blink % 2)));
                    if (levelTypes[bestLevel] != 2 && levelTypes[bestLevel] != 3 && levelTypes[bestLevel] != 4) {
                        graphics.setColor(0xFFFFCC00);
                        for (int i1 = 0; cursorPath != null && i1 < 50; i1++) {
                            if (cursorPath[i1 * 3 + 2] != -1) {
                                int worldX = cursorPath[i1 * 3];
                                CarController.getInstance();
                                // The marker position is the offset from the car in pixels divided
                                // by 16, one minimap dot per 16 pixels.
                                int mapX = (worldX - CarController.position[0] >> 16) / 16;
                                int worldY = cursorPath[i1 * 3 + 1];
                                CarController.getInstance();
                                drawMarker(graphics, mapX, (worldY - CarController.position[1] >> 16) / 16, 23,
                                        1 * (2 + 2 * (blink % 2)));
                            }
                        }
                    } else {
                        if (levelTypes[bestLevel] == 2 || levelTypes[bestLevel] == 4) {
                            graphics.setColor(0xFF0044FF);
                            int worldX = cameraHistory[0];
                            CarController.getInstance();
                            int mapX = (worldX - CarController.position[0] >> 16) / 16;
                            int worldY = cameraHistory[1];
                            CarController.getInstance();
                            drawMarker(graphics, mapX, (worldY - CarController.position[1] >> 16) / 16, 23,
                                    1 * (2 + 2 * (blink % 2)));
                        }
                        if (bestLevel == 10) {
                            graphics.setColor(0xFFFFFFFF);
                            // checkpointPositions stores fixed-point x,y pairs at node*2.
                            // damageLevels[currentLevelIdx] - 1 is the last checkpoint.
                            int worldX = checkpointPositions[damageLevels[currentLevelIdx] - 1 << 1];
                            CarController.getInstance();
                            int mapX = (worldX - CarController.position[0] >> 16) / 16;
                            int worldY = checkpointPositions[(damageLevels[currentLevelIdx] - 1 << 1) + 1];
                            CarController.getInstance();
                            int mapY = (worldY - CarController.position[1] >> 16) / 16;
                            // A coordinate whose pixel part is 0 counts as unset and hides the
                            // marker.
                            if (checkpointPositions[currentNode << 1] >> 16 != 0
                                    && checkpointPositions[(currentNode << 1) + 1] >> 16 != 0) {
                                drawMarker(graphics, mapX, mapY, 23, 1 * (2 + 2 * (blink % 2)));
                            }
                        }
                        if (bestLevel == 5 || bestLevel == 6) {
                            graphics.setColor(0xFF00FF00);
                            for (int i1 = 0; i1 < objectCount; i1++) {
                                int itemX = itemCounts[i1 << 2];
                                CarController.getInstance();
                                // itemCounts uses a stride of 4 and stores plain pixels, so only
                                // the car position is shifted here. Only the first objectCount
                                // entries are read.
                                int mapX = (itemX - (CarController.position[0] >> 16)) / 16;
                                int itemY = itemCounts[(i1 << 2) + 1];
                                CarController.getInstance();
                                drawMarker(graphics, mapX, (itemY - (CarController.position[1] >> 16)) / 16, 23,
                                        1 * (2 + 2 * (blink % 2)));
                            }
                        }
                        graphics.setColor(0xFFFF0000);
                        // The final checkpoint is marked white and the others red.
                        if (currentNode == damageLevels[currentLevelIdx] - 1) {
                            graphics.setColor(0xFFFFFFFF);
                        }
                        if (currentNode < damageLevels[currentLevelIdx] && levelTypes[bestLevel] != 4) {
                            int worldX = checkpointPositions[currentNode << 1];
                            CarController.getInstance();
                            int mapX = (worldX - CarController.position[0] >> 16) / 16;
                            int worldY = checkpointPositions[(currentNode << 1) + 1];
                            CarController.getInstance();
                            int mapY = (worldY - CarController.position[1] >> 16) / 16;
                            if (checkpointPositions[currentNode << 1] >> 16 != 0
                                    && checkpointPositions[(currentNode << 1) + 1] >> 16 != 0) {
                                drawMarker(graphics, mapX, mapY, 23, 1 * (2 + 2 * (blink % 2)));
                            }
                        }
                    }

                    if (dirFlagB == 1) {
                        if (dirFlagA == 0) {
                            Math.min(0, 128 - 128 * moveCounter / 5);
                        } else {
                            Math.max(240, 240 + 128 * (moveCounter - 5) / 5);
                        }
                    }

                    // Character speech box.
                    if (dirFlagB == 2 && pendingText != null) {
                        for (int x = 0; x < 240; x += gameBackgroundImage.getWidth()) {
                            graphics.drawImage(gameBackgroundImage, x, 300, 36);
                        }

                        String r0 = "";
                        String r1 = "";

                        midFont.drawText(graphics, new StringBuffer().append(messages[55]).append(r0).toString(), 2,
                                291, 6);
                        if (activeSequence != -1
                                && courseFrame < transitionTables.transitionTable[activeSequence].length) {
                            midFont.drawText(graphics, new StringBuffer().append(messages[56]).append(r1).toString(),
                                    238, 291, 10);
                        }
                        graphics.setColor(0xFF9966);
                        graphics.fillRect(Mid.originXY[drawPhase], Mid.sizeSmall[drawPhase], Mid.sizeLarge[drawPhase],
                                Mid.sizeMedium[drawPhase]);

                        // The name bar sits just above the text box, one font line plus 2 pixels
                        // tall.
                        int markY = Mid.sizeSmall[drawPhase] - bigFont.lineHeight - 2;
                        graphics.setColor(0);
                        graphics.fillRect(0, markY, 240, bigFont.lineHeight + 2);
                        // characterSelectKeys maps a select index of 0..25 onto the six names. For
                        // example, index 12 gives 2, "NEERA".
                        bigFont.drawText(graphics, characterNames[characterSelectKeys[characterSelectIndex]], 120,
                                markY + 1, 17);
                        int midX = Mid.originXY[drawPhase];
                        int midY = Mid.sizeSmall[drawPhase];
                        short[][] layout = midFont.layoutText(pendingText.toCharArray(), Mid.sizeLarge[drawPhase]);
                        midFont.drawLayout(graphics, pendingText.toCharArray(), midX, midY, Mid.sizeLarge[drawPhase],
                                Mid.sizeMedium[drawPhase], 3, layout);
                    }
                    if (phase == 1 && dirFlagB != 2) {
                        drawScrollArrow(graphics, 227, 293, 6, false, -1);
                    }

                    switch (phase) {
                        case 0:
                            // bubbleX is the elapsed time of the intro bubble animation, +80 per
                            // paint, shown while countdown is below 69.
                            if (countdown < 69) {
                                bubbleX += 80;
                                bubbleSprite.playAnimation(graphics, 0, bubbleX, 120, 150, 0, false);
                            }
                            drawFade(graphics, true, 70, 2);
                            return;
                        case 2:
                            if (activeSequence == -1) {
                                drawFade(graphics, false, 10, 2);
                                return;
                            }
                            break;
                        case 3:
                            if (activeSequence == -1) {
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
                            graphics.drawLine(0, gameBackgroundImage.getHeight(), 240, gameBackgroundImage.getHeight());
                            graphics.drawLine(0, 300 - gameBackgroundImage.getHeight(), 240,
                                    300 - gameBackgroundImage.getHeight());
                            paintItems(graphics);
                            drawStatusIcons(graphics, 1);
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
                    midFont.drawText(graphics, "GAME OVER", 120, 150, 17);
                    midFont.drawText(graphics, messages[19], 2, 291, 6);
                    midFont.drawText(graphics, messages[54], 238, 291, 10);
                    return;
                }
                case 4: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 300);
                    int i = 0;
                    String r = "    X ";
                    if (bestLevel == 2) {
                        i = 2;
                        r = "    X ";
                    }
                    fontTitle.drawText(graphics, messages[67], 120, 45, 17);
                    if (levelTypes[bestLevel] == 0) {
                        gearSprite.drawFrame(graphics, i, Mid.positionXY[0], Mid.positionXY[1], 0);
                        // Each coin is worth 100. For example, 7 coins shows "    X 7 = 700".
                        midFont.drawText(graphics, new StringBuffer().append(r).append(coins[bestLevel]).append(" = ")
                                .append(coins[bestLevel] * 100).toString(), 120, 120, 17);
                    } else if (levelTypes[bestLevel] == 3) {
                        midFont.drawText(graphics, messages[127], 120, 90, 17);
                        midFont.drawText(graphics, String.valueOf(scoreTable[currentLevelIdx]), 120, 120, 17);
                    } else {
                        midFont.drawText(graphics, messages[68], 120, 90, 17);
                        midFont.drawText(graphics, String.valueOf(scoreTable[currentLevelIdx]), 120, 120, 17);
                    }

                    midFont.drawText(graphics, messages[69], 120, 150, 17);
                    midFont.drawText(graphics, String.valueOf(bestScore), 120, 180, 17);

                    midFont.drawText(graphics, messages[19], 2, 291, 6);
                    // The right soft key appears only below level 7.
                    if (bestLevel < 7) {
                        midFont.drawText(graphics, messages[54], 238, 291, 10);
                    }
                    return;
                }
                case 5: {
                    drawSplash(graphics);
                    return;
                }
                case 6: {
                    int cinematicId = this.cinematicId;
                    int mode = 0;
                    graphics.setClip(0, 0, 240, 300);
                    graphics.setColor(0xFF000000);
                    graphics.fillRect(0, 0, 240, 300);
                    graphics.setClip(0, 0, 240, 300);
                    String r0 = "";
                    String r1 = "";

                    midFont.drawText(graphics, new StringBuffer().append(messages[55]).append(r0).toString(), 2, 291,
                            6);
                    // The next soft key is hidden on the third page.
                    if (attempts < 2) {
                        midFont.drawText(graphics, new StringBuffer().append(messages[56]).append(r1).toString(), 238,
                                291, 10);
                    }
                    // First text page of each cinematic.
                    switch (cinematicId) {
                        case 0:
                            mode = 70;
                            break;
                        case 1:
                            mode = 76;
                            break;
                        case 2:
                            mode = 73;
                            break;
                        default:
                            break;
                    }
                    int page = mode + attempts;

                    short[][] line = midFont.layoutText(messages[page].toCharArray(), 240);
                    midFont.drawLayout(graphics, messages[page].toCharArray(), 0, 0, 240, 300, 3, line);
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
}
