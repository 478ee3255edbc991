package game.racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import z.playw.planet51racer.Mid;

/**
 * Positions are 16.16 fixed point, so >> 16 gives pixels. Level, camera and rival state are static
 * and shared by all instances.
 */
public final class GameCanvas extends Canvas {
    
    private static int worldIndex = 0;
    private static int[] mapWidths = {4};    //Number of level blocks per line.
    private static int[] mapHeights = {4};    
    /**
     * 4 << 9 = 2048 pixels.
     */
    private static int[] mapPixelWidth = {mapWidths[0] << 9};                    //512 pixels per block
    private static int[] mapPixelHeight = {mapHeights[0] << 9};
    /**
     * In 16.16 fixed point: (2048 - 240) << 16, so the camera's left edge stops 240 pixels short
     * of the map edge.
     */
    private static int[] camMaxX = {(mapPixelWidth[0] - 240) << 16};
    private static int[] camMaxY = {(mapPixelHeight[0] - 240) << 16};
    private static int tickCounter = 0;
    private static int stateTimer = 0;
    private static int eventCounter = 0;
    private static int delayLength = 65;
    private static boolean gateArmed = false;
    
    private int score = 0;
    public static byte phase = 0;
    public static int[] cameraPos;    //(fixed) Camera position.
    private static int[] cameraTarget;
    private static int[] anchorPos;
    private static short[] cellIndices;                    //Block IDs of the map grid.
    private static short[][] blockMap;                    //IDs for block (8x8) grid.
    private static short[][] collisionMask;        //4x4 collision values for each tile.
    private static byte[] tileAttrs;
    private static byte[][] objectData;            //Object records of each block, 7 bytes each.
    
    private static int currentLevelIdx;
    
    /**
     * x,y pairs read at checkpointIndex << 1.
     */
    private static int[] checkpointPositions;
    
    public static final int[] levelTypes;
    
    private static int[] coins;
    public static int bestLevel;
    private int distSq = 0;
    
    private static int entryCount;
    
    private static int cursorX;
    private static int cursorY;
    /**
     * 50 triples of x, y and value; value -1 is empty and -2 already taken.
     */
    private static int[] cursorPath;
    
    private static int buyState;
    private static int dragOffset;
    
    private static int[] fadeBuffer;
    
    private static int[] cameraHistory;
    
    private static int rivalSteer;
    private static int lastTrack;
    private static int heading;
    private static int initialHeading;
    private static int headingDelta; //indicates heading increase or decrease along time.
    private static int comboCount;
    private static int[] speedLimits;
    private static int[] stageLengths;
    private static int menuSelection;
    private static int comboMultiplier;
    private static int checkpointIndex;
    private static int checkpointDir;
    private static int brakeLevel;
    
    public static int fixedShift;

    /**
     * Updates the rival car: target selection, heading and speed.
     */
    private void updateRivalAi() {
        int lastIdx = -1;
        
        PlayerCar.getInstance();
        if (levelTypes[bestLevel] == 1) {
            if (lastTrack != -1) {
                int dx = (cursorPath[(lastTrack * 3) + 0] - cameraPos[0]) >> 16;
                int dy = (cursorPath[(lastTrack * 3) + 1] - cameraPos[1]) >> 16;
                // An entry counts as reached once it lies within -32..272 pixels horizontally and
                // -32..332 vertically of the camera. The rival then jumps to it in whole pixels,
                // and lastIdx keeps it out of the next search.
                if ((dx >= -32) && (dx <= 272) && (dy >= -32) && (dy <= 332)) {
                    cameraHistory[0] = cursorPath[(lastTrack * 3) + 0] >> 16;
                    cameraHistory[1] = cursorPath[(lastTrack * 3) + 1] >> 16;
                    lastIdx = lastTrack;
                    lastTrack = -1;
                }
            }
            
            if (lastTrack == -1) {
                // Starts at the squared map diagonal, e.g. 2048² + 2048² = 8388608 for a 4x4 map,
                // so any stored point is closer.
                int bestDist = (mapPixelHeight[worldIndex] * mapPixelHeight[worldIndex]) + (mapPixelWidth[worldIndex]
                        * mapPixelWidth[worldIndex]);
                
                for (int trackIdx = 0; trackIdx < 50; trackIdx++) {
                    // Entries are x, y and value triples; a value of -1 marks an empty slot.
                    if ((cursorPath[(trackIdx * 3) + 2] != -1) && (trackIdx != lastIdx)) {
                        int dxRel = abs((cursorPath[(trackIdx * 3)] >> 16) - cameraHistory[0]);
                        int dyRel = abs((cursorPath[(trackIdx * 3) + 1] >> 16) - cameraHistory[1]);
                        
                        if ((dxRel * dxRel) + (dyRel * dyRel) < bestDist) {
                            bestDist = (dxRel * dxRel) + (dyRel * dyRel);
                            lastTrack = trackIdx;
                            // For example, offsets of 130 and 70 pixels give (2 + 1) *
                            // stageLengths[bestLevel].
                            rivalSteer = ((dxRel / 64) + (dyRel / 64)) * stageLengths[bestLevel];
                        }
                    }
                }
                
                return;
            }
        } else if (levelTypes[bestLevel] == 4) {
            if (phase == 1) {
                boolean oculto = true;
                int dir = 0;
                
                int playerAngle = heading;
                // heading is kept in 0..359, so this is a sector from 0 to 11.
                int playerIndex = playerAngle / 30; // 0 - 11.
                
                // Turn back when the heading does not fit the expected checkpoint direction.
                if (checkpointDir == 0) {
                    if (playerIndex > 3 && playerIndex < 9) {
                        oculto = false;
                    }
                } else if (checkpointDir == 1) {
                    if (playerIndex > 5 && playerIndex < 10) {
                        oculto = false;
                    }
                } else if (checkpointDir == 2) {
                    if (playerIndex > 6 || playerIndex < 0) {
                        oculto = false;
                    }
                } else if (checkpointDir == 3) {
                    if (playerIndex > 8 || playerIndex < 1) {
                        oculto = false;
                    }
                } else if (checkpointDir == 4) {
                    if (playerIndex > 9 || playerIndex < 3) {
                        oculto = false;
                    }
                } else if (checkpointDir == 5) {
                    if (playerIndex > 11 || playerIndex < 4) {
                        oculto = false;
                    }
                } else if (checkpointDir == 6) {
                    if (playerIndex > 0 && playerIndex < 6) {
                        oculto = false;
                    }
                } else if (checkpointDir == 7) {
                    if (playerIndex > 2 && playerIndex < 7) {
                        oculto = false;
                    }
                }
                
                if (oculto == false) {
                    // Directions 0..7 form opposite pairs four apart. Reversing also flips the
                    // sign of brakeLevel, so checkpointIndex then steps back along the course.
                    checkpointDir = (checkpointDir < 4) ? (checkpointDir + 4) : (checkpointDir - 4);
                                            
                    brakeLevel = -brakeLevel;
                    checkpointIndex += brakeLevel;
                    
                    // checkpointIndex stays in 0..12, so checkpointPositions needs at least 13 x,y
                    // pairs. At either end the direction is reset.
                    if (checkpointIndex < 0) {
                        checkpointIndex = 0;
                        checkpointDir = 0;
                    } else if (checkpointIndex > 12) {
                        checkpointIndex = 12;
                        checkpointDir = 2;
                    }
                }
                
                System.out.println("currentCheckPoint = " + checkpointIndex);
                System.out.println("inc = " + brakeLevel);
                
                boolean siguiendo = false;
                
                int dx = (PlayerCar.getInstance().position[0] - cameraHistory[0]) >> 16;
                int dy = (PlayerCar.getInstance().position[1] - cameraHistory[1]) >> 16;
                
                distSq = (dx * dx) + (dy * dy);
                
                if (distSq < 28000) {
                    System.out.println("siguiendo = TRUE");
                    siguiendo = true;
                    
                    if (hasObstacleOnLine(cameraHistory[0] >> 16, cameraHistory[1] >> 16, PlayerCar.getInstance().position[0] >> 16, PlayerCar.getInstance().position[1] >> 16) == true) {
                        siguiendo = false;
                    }
                }
                
                int checkDx = (checkpointPositions[checkpointIndex << 1] - cameraHistory[0]) >> 16;
                int checkDy = (checkpointPositions[(checkpointIndex << 1) + 1] - cameraHistory[1]) >> 16;
                
                distSq = (checkDx * checkDx) + (checkDy * checkDy);
                
                if (distSq < 6000) {
                    int MatchedDir = getTileDirection();
                    
                    // Two directions exactly two apart are replaced by the one between them, e.g.
                    // 1 and 3 give 2.
                    if ((checkpointDir != MatchedDir) && (Math.abs(checkpointDir - MatchedDir) == 2)) {
                        checkpointDir = (((checkpointDir > MatchedDir) || ((checkpointDir == 0) && (MatchedDir == 6)))) ? MatchedDir : checkpointDir;
                        checkpointDir += 1;
                    } else {
                        checkpointDir = MatchedDir;
                    }
                    
                    checkpointIndex += brakeLevel;
                    
                    if (checkpointIndex < 0) {
                        checkpointIndex = 0;
                        checkpointDir = 0;
                    } else if (checkpointIndex > 12) {
                        checkpointIndex = 12;
                        checkpointDir = 2;
                    }
                }
                
                System.out.println("nextCheckpointDirection = " + checkpointDir);
                System.out.println("X rival: " + Integer.toString(cameraHistory[0] >> 16) + "Y rival: " + Integer.toString(
                        cameraHistory[1] >> 16));
                System.out.println("X Checkpoint: " + Integer.toString(checkpointPositions[(checkpointIndex << 1)] >> 16) + "Y Checkpoint: " + Integer.toString(
                        checkpointPositions[(checkpointIndex << 1) + 1] >> 16));
                
                // Recomputed because checkpointIndex may have moved by brakeLevel above.
                checkDx = (checkpointPositions[checkpointIndex << 1] - cameraHistory[0]) >> 16;
                checkDy = (checkpointPositions[(checkpointIndex << 1) + 1] - cameraHistory[1]) >> 16;
                
                // Head for the checkpoint unless the player is being followed.
                if ((siguiendo == false) && ((checkpointIndex << 1) < checkpointPositions.length)) {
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
                // threshold matches no branch and leaves dir at 0.
                int slope = (dy * 100000) / dx;
                
                // Map the slope to one of 12 sectors of 30 degrees.
                if (dx > 0) {
                    if (dy < 0) {
                        if (slope > -26794) {
                            dir = 3;
                        } else if (slope < -373205) {
                            dir = 0;
                        } else if ((slope > -373205) && (slope < -100000)) {
                            dir = 1;
                        } else if ((slope < -26794) && (slope > -100000)) {
                            dir = 2;
                        }
                    } else {
                        if (slope < 26794) {
                            dir = 3;
                        } else if (slope > 373205) {
                            dir = 6;
                        } else if ((slope < 373205) && (slope > 100000)) {
                            dir = 5;
                        } else if ((slope > 26794) && (slope < 100000)) {
                            dir = 4;
                        }
                    }
                } else {
                    if (dy < 0) {
                        if (slope < 26794) {
                            dir = 9;
                        } else if (slope > 373205) {
                            dir = 0;
                        } else if ((slope < 373205) && (slope > 100000)) {
                            dir = 11;
                        } else if ((slope > 26794) && (slope < 100000)) {
                            dir = 10;
                        }
                    } else {
                        if (slope > -26794) {
                            dir = 9;
                        } else if (slope < -373205) {
                            dir = 6;
                        } else if ((slope > -373205) && (slope < -100000)) {
                            dir = 7;
                        } else if ((slope < -26794) && (slope > -100000)) {
                            dir = 8;
                        }
                    }
                }
                
                int j = dir;
                
                // distSq now holds the checkpoint distance from the block above, not the player
                // distance. Between 14000 and 28000 the rival keeps moving along its current
                // heading instead of sector j.
                if ((distSq < 28000) && (distSq > 14000)) {
                    cameraHistory[0] += (comboCount * sinFixed(heading) << 16)
                            >> fixedShift;
                    cameraHistory[1] += (comboCount * -sinFixed(heading + 90) << 16)
                            >> fixedShift;
                } else {
                    cameraHistory[0] += (comboCount * sinFixed(j * 30) << 16)
                            >> fixedShift;
                    cameraHistory[1] += (comboCount * -sinFixed((j * 30) + 90)
                            << 16) >> fixedShift;
                }

                if (phase == 1) {
                    comboCount = Math.min(speedLimits[currentLevelIdx], comboCount + 32);
                } else if ((phase == 3) || (phase == 2)) {
                    comboCount = Math.max(0, comboCount - 16);
                }

                initialHeading = (j * 30);
                // Adding 360 before the modulo keeps heading in 0..359 when headingDelta is -1, as
                // long as PlayerCar.angleStep is at most 360.
                heading = (heading + 360 + (headingDelta * PlayerCar.angleStep)) % 360;

                // Turn the shorter way round towards the target sector.
                if (heading == initialHeading) {
                    headingDelta = 0;
                } else if (((initialHeading / 30) + 12 - (heading / 30)) % 12 >= ((
                        (heading / 30) + 12 - (initialHeading / 30)) % 12)) {
                    headingDelta = -1;
                } else {
                    headingDelta = 1;
                }
            }
        } else if (levelTypes[bestLevel] == 2) {
            // Same movement as the sector branch, but shifted by 11 instead of 16, so each step is
            // a 32nd as long.
            cameraHistory[1] += (comboCount * -sinFixed(heading + 90) << 11) >> fixedShift;
            cameraHistory[0] += (comboCount * sinFixed(heading) << 11) >> fixedShift;
            
            if (phase == 1) {
                comboCount = Math.min(speedLimits[currentLevelIdx], comboCount + 32);
            } else if ((phase == 3) || (phase == 2)) {
                comboCount = Math.max(0, comboCount - 16);
            }

            heading = (heading + 360 + (headingDelta * PlayerCar.angleStep)) % 360;

            if (heading == initialHeading) {
                headingDelta = 0;
            }

            // Checks for direction markers and the level end gate.
            int appWidth = cameraHistory[0] >> 16;
            int appHeight = cameraHistory[1] >> 16;
            
            // Map blocks are 512 pixels and wrap through the modulo. j is the 64-pixel tile inside
            // the block, as row * 8 + column.
            short index = cellIndices[((appHeight / 512) % mapHeights[worldIndex]) *
                    mapWidths[worldIndex] + ((appWidth / 512) % mapWidths[worldIndex])];
            int j = ((appHeight / 64) % 8) << 3;

            j += ((appWidth / 64) % 8);
            int k = ((objectData[index].length) / 7);   // 7 bytes per object.
            boolean start = false;
            
            for (int i = 0; i < k; i++) {
                if (((objectData[index][(i * 7) + 4] & 15) == 2) && (start == false)) {
                    
                    // Record bytes 0-1 and 2-3 are big-endian x and y inside the block. Adding 256
                    // and taking % 256 turns the signed low byte into 0..255.
                    int convTempW = ((objectData[index][(i * 7)]) << 8) + ((objectData[index][(i * 7) +
                            1] + 256) % 256);
                    int convTempH = ((objectData[index][(i * 7) + 2]) << 8) + ((objectData[index][(i * 7) +
                            3] + 256) % 256);
                    
                    int l = (((convTempH / 64) % 8) << 3) + ((convTempW / 64) % 8);
                    if (j == l) {
                        // Byte 6 counts 45-degree steps, e.g. 2 gives 90.
                        int tmp = (objectData[index][(i * 7) + 6] * 90) >> 1;
                        int rivalHeading = heading;
                        
                        initialHeading = tmp;
                        // Across the 0/360 seam one side is taken as 360 so headingDelta turns the
                        // short way. For example, heading 300 towards 0 turns +1.
                        if ((tmp == 0) && (rivalHeading > 180)) {
                            tmp = 360;
                        } else if ((rivalHeading == 0) && (tmp == 270)) {
                            rivalHeading = 360;
                        }
                        
                        if (rivalHeading != tmp) {
                            headingDelta = (tmp - rivalHeading) / abs(tmp - rivalHeading);
                        }
                        
                        // Only the first matching marker in an update changes the heading.
                        start = true;
                    }
                } else if ((objectData[index][(i * 7) + 4] & 15) == 5) {
                    
                    // This record ends the run only if its high nibble of byte 4 equals bestLevel,
                    // bit 0 of byte 6 is set, the phase is 1 and the tile matches.
                    int type = (objectData[index][(i * 7) + 4] >> 4) & 15;
                    if (type == bestLevel) {
                        if (((objectData[index][(i * 7) + 6] & 1) == 1) && (phase == 1)) {
                            int convTempW = ((objectData[index][(i * 7)]) << 8) + ((objectData[index][(i * 7) +
                                    1] + 256) % 256);
                            int convTempH = ((objectData[index][(i * 7) + 2]) << 8) + ((objectData[index][(i * 7) +
                                    3] + 256) % 256);
                            
                            int l = (((convTempH / 64) % 8) << 3) + ((convTempW / 64) % 8);
                            if (j == l) {
                                gateArmed = false;
                                
                                setCourse(LevelData.courseIds[bestLevel]);
                                startRun();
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
    
    private static void drawMarker(Graphics g, int appWidth, int appHeight, int markerColour, int markerSize) {
        int d = (appWidth * appWidth) + (appHeight * appHeight);
        
        // Clamp the marker to a radius of 23 pixels.
        if (d > 529) {
            // Bit-by-bit integer square root: result ends as floor(sqrt(d)) for d below 2^32, e.g.
            // d = 2500 gives 50.
            long num = d;
            long result = 0L;
            long htmp = 32768L;
            long ltmp;
            int n = 15;
            
            // Integer square root.
            do {
                ltmp = (result << 1) + htmp << n--;
                
                if (num >= ltmp) {
                    result += htmp;
                    num -= ltmp;
                }
                
                htmp >>= 1;
            }
            while (htmp > 0L);
            
            // For example, (30, 40) has length 50 and becomes (13, 18). result is at least 23
            // here, so the division is never by zero.
            appWidth = (appWidth * 23) / (int) result;
            appHeight = (appHeight * 23) / (int) result;
        }
        
        d = Mid.dimensionsA[0] + appWidth;
        int y = Mid.dimensionsA[1] + appHeight;
        
        g.fillRect(d - (markerSize / 2), y - (markerSize / 2), markerSize, markerSize);
    }
    
    /**
     * Returns the direction data of the first marker within 48000 squared pixels of the rival, in
     * the current checkpoint's block. It uses the low nibble of byte 6 when brakeLevel is positive
     * and the high nibble otherwise. Returns 1 when no marker is that close.
     */
    private static int getTileDirection() {
        int appWidth = cameraHistory[0] >> 16;
        int appHeight = cameraHistory[1] >> 16;
        
        int convTempW = checkpointPositions[checkpointIndex << 1] >> 16;
        int convTempH = checkpointPositions[(checkpointIndex << 1) + 1] >> 16;
        
        int j = (convTempW / 512) % mapWidths[worldIndex];
        int l = (convTempH / 512) % mapHeights[worldIndex];
        short index = cellIndices[(l * mapWidths[worldIndex]) + j];
        int count = (objectData[index].length) / 7;
        
        for (int k = 0; k < count; k++) {
            if ((objectData[index][(k * 7) + 4] & 15) == 2) {
                // Adding j << 9 and l << 9 turns the in-block offset into map pixels.
                int w32 = ((objectData[index][(k * 7)]) << 8) + ((objectData[index][(k * 7) + 1] + 256) % 256) + (j << 9);
                int h32 = ((objectData[index][(k * 7) + 2]) << 8) + ((objectData[index][(k * 7) + 3] + 256) % 256) + (l << 9);
                
                int dist = (appWidth - w32) * (appWidth - w32) + (appHeight - h32) * (appHeight - h32);
                
                if (dist < 48000) {
                    if (brakeLevel > 0) {
                        return objectData[index][(k * 7) + 6] & 15;     // Lower digit.
                    } else {
                        return (objectData[index][(k * 7) + 6] >> 4) & 15;  // Upper Digit - bit4 to bit7.
                    }
                }
            }
        }
        
        return 1;
    }
    
    private static void collectRivalItem() {
        int i = -1;
        
        int appWidth = PlayerCar.getInstance().position[0] >> 16;
        int appHeight = PlayerCar.getInstance().position[1] >> 16;
        
        if ((phase == 1) && (PlayerCar.getInstance().getMode() != 5)) {
            for (int i8 = 0; (i8 < 15) && (i == -1); i8++) {
                // fadeBuffer holds 15 x, y, value triples; -1 is empty and -2 already taken. The
                // first entry within 24 pixels sideways, from 48 above to 16 below the car, is
                // picked.
                if ((fadeBuffer[(i8 * 3) + 2] != -1) && (fadeBuffer[(i8 * 3) + 2] != -2)) {
                    int dx = appWidth - (fadeBuffer[(i8 * 3) + 0] >> 16);
                    int dy = appHeight - (fadeBuffer[(i8 * 3) + 1] >> 16);
                    
                    if ((abs(dx) <= 24) && (dy <= 16) && (dy >= -48)) {
                        i = i8;
                    }
                }
            }
        }
        
        if (i != -1) {
            PlayerCar.getInstance().setPowerUp(fadeBuffer[(i * 3) + 2], (PlayerCar.getInstance().position[0] - cameraPos[0]) >> 16,
                    (PlayerCar.getInstance().position[1] - cameraPos[1]) >> 16);
            
            buyState = fadeBuffer[(i * 3) + 2];
            // Marked -2 so the same entry cannot be collected twice.
            fadeBuffer[(i * 3) + 2] = -2;
            dragOffset = Math.max(0, dragOffset - 1);
        }
    }
    
    private void collectItem() {
        // A pickup takes two calls. One call finds an overlapping entry and sets menuSelection to
        // 1, and the next call applies it.
        if ((levelTypes[bestLevel] != 2) && (levelTypes[bestLevel] != 3) && (levelTypes[bestLevel] != 4)) {
            if (menuSelection == 1) {
                // cursorY remembers the taken entry so the scan below does not select it again.
                cursorY = cursorX;
                menuSelection = 0;
                
                score += 100 * cursorPath[(cursorX * 3) + 2] * comboMultiplier;
                
                // Read before addBoost, so beginRace runs only on the pickup that first reaches
                // coins[bestLevel], and only on level type 0.
                boolean belowTarget = (PlayerCar.getInstance().getBoost() < coins[bestLevel]);
                
                PlayerCar.getInstance().addBoost(cursorPath[(cursorX * 3) + 2]);
                
                cursorPath[(cursorX * 3) + 2] = -2;    //DISABLE COLLISION AFTER TAKING THE ITEM.
                cursorX = -2;
                
                entryCount = Math.max(0, entryCount - 1);
                
                if ((PlayerCar.getInstance().getBoost() >= coins[bestLevel]) && (belowTarget) && (levelTypes[bestLevel] == 0)) {
                    beginRace();
                }
            } else if (cursorX != -2) {
                cursorX = -1;
                
                int appWidth = PlayerCar.getInstance().position[0] >> 16;
                int appHeight = PlayerCar.getInstance().position[1] >> 16;
                
                if ((phase == 1) && (PlayerCar.getInstance().getMode() != 5)) {
                    // Scanning only runs while boost is under 20.
                    if ((PlayerCar.getInstance().getBoost() < 20) && (cursorPath != null)) {
                        for (int i8 = 0; (i8 < 50) && (cursorX == -1); i8++) {
                            if ((cursorPath[(i8 * 3) + 2] != -1) && (cursorPath[(i8 * 3) + 2] != -2)) {
                                int dx = appWidth - (cursorPath[(i8 * 3) + 0] >> 16);
                                int dy = appHeight - (cursorPath[(i8 * 3) + 1] >> 16);
                                
                                // Pickup box: up to 48 pixels sideways, from 48 above to 32 below
                                // the car.
                                if ((abs(dx) <= 48) && (dy <= 32) && (dy >= -48)) {
                                    cursorX = i8;
                                }
                            }
                        }
                    }
                }
                
                if ((cursorX != -1) && (cursorX != -2) && (cursorX != cursorY)) {
                    menuSelection = 1; // 1 IS FOR COLLISION.
                }
            }
        }
    }
    
    private static void updateCamera(boolean jump) {
        // speedPct is 100 at speed 384. The camera leads the car by up to 60 pixels along its
        // heading, e.g. up to 30 at speed 192.
        int speedPct = (PlayerCar.getInstance().getSpeed() * 100) / 384;
        int appWidth = (int) (((speedPct * 60) * sinFixed(PlayerCar.getInstance().getHeading())) >> fixedShift) / 100;
        int appHeight = (int) (((speedPct * 60) * -sinFixed(PlayerCar.getInstance().getHeading() + 90)) >> fixedShift) / 100;
        
        // anchorPos keeps the camera position from before this update.
        anchorPos[0] = cameraPos[0];
        anchorPos[1] = cameraPos[1];
        
        // The car sits 120 pixels from the camera's top-left, minus the lead, clamped to
        // 0..camMax.
        cameraTarget[0] = Math.min(camMaxX[worldIndex], Math.max(0,
                PlayerCar.getInstance().position[0] - ((120 - appWidth) << 16)));
        cameraTarget[1] = Math.min(camMaxY[worldIndex], Math.max(0,
                PlayerCar.getInstance().position[1] - ((120 - appHeight) << 16)));
        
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
    
    private static short getTileValue(int i, int j, int k) {
        // Negative coordinates clamp to 0; larger ones wrap around the map.
        i = Math.max(0, i);
        j = Math.max(0, j);
        
        int index = ((j / 512) % mapHeights[worldIndex]) * mapWidths[worldIndex] +
                ((i / 512) % mapWidths[worldIndex]);
        
        // Three levels: a 512-pixel block, a 64-pixel tile in an 8x8 grid and a 16-pixel cell in a
        // 4x4 grid. For example, (600, 130) gives block column 1, tile 17 and cell 1.
        int blockIdx = (((j / 64) % 8) << 3) + ((i / 64) % 8);
        
        int cellIdx = (((j / 16) % 4) << 2) + ((i / 16) % 4);
        
        // k = 0 returns the raw collision value and k = 2 its attribute from tileAttrs; any other
        // k gives -1. The & 511 keeps ids in 0..511.
        switch (k) {
            case 0:
                return collisionMask[blockMap[cellIndices[index] & 511][blockIdx] & 511][cellIdx];
            case 2: {
                int attr = collisionMask[blockMap[cellIndices[index] & 511][blockIdx] & 511][cellIdx] & 511;
                
                return (short) tileAttrs[attr];
            }
        }
        
        return -1;
    }
    
}
