/*
 * Simulates and draws the player's car for a top-down racer. Position is kept in 16.16 fixed point
 * and heading in degrees. A mode-driven speed model and steering build up into slide, spin and
 * drift, and the class also tracks fuel, coins, invulnerability and timed power-ups. Most state is
 * static, so getters and helpers such as addFuel and setHit work without the instance, but
 * position is allocated by the private constructor, so getInstance must run first. update advances
 * one tick and saves the prior position so resolveBounds can roll a move back, and drawHitEffect
 * draws nothing until drawPlayer has run once after reset.
 */
package game.racer;

import javax.microedition.lcdui.Graphics;

import z.playw.planet51racer.Mid;

public final class CarController {

    private static CarController instance = null;

    // Animation frame 
    private static byte frame;
    /**
     * Car position in 16.16 fixed point (pixels << 16); static but allocated by the constructor,
     * so it is null until getInstance has run.
     */
    public static int[] position;
    /**
     * Position before the latest update move; resolveBounds copies it back to undo a move into a
     * wall.
     */
    private int[] lastPosition;

    // Bounding box per direction: minX, minY, maxX, maxY
    public int[] edges;
    /**
     * -1 means no active hit; otherwise a probe point index (0-7) that places the crash effect in
     * drawHitEffect and picks the skid side in resolveBounds.
     */
    private static int hitSide;
    private static int hitKind;
    /**
     * frameTime when setHit ran; crash animations play from the time elapsed since then.
     */
    private static long hitTime;

    // Movement & rotation 
    private static int maxSpeed;
    /**
     * Degrees 0-359; 0 moves toward negative y and 90 toward positive x, since update adds sin to
     * x and subtracts cos from y.
     */
    public static int heading;
    /**
     * Heading at the start of the latest update, restored by resolveBounds when the turn stayed in
     * the same 30-degree sector.
     */
    private int prevHeading;
    /**
     * Signed; negative means reversing. It becomes a position change through the << 11 >>
     * fixedShift step in update.
     */
    public static int speed;

    private int mode;
    /**
     * Ticks left of the sideways push after a side hit; resolveBounds sets it to 4.
     */
    private int skidTimer;
    /**
     * Sign (1 or -1) of the 90-degree offset used for the skid push.
     */
    private int skidDirection;

    /**
     * Degrees per sprite angle slot: 360 / 15 gives the 24 entries of frameTable. It is also the
     * snap window around each axis in update.
     */
    public static byte angleStep = 15;

    // Maps heading / angleStep (0-23) to sprite frame index (0-6)
    private static byte[] frameTable = {
        0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6,
        6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0
    };

    // Steering 
    public int steerDir;
    /**
     * Degrees added to heading per tick while steerDir is nonzero.
     */
    private static int turnInput;
    /**
     * Lateral slip from 0 to 64, built by updateSteer; update shifts by 6 extra bits, so at 64 the
     * sideways move equals the forward move.
     */
    public static int slide;
    /**
     * Steering lean clamped to ±45. It is added to heading for the sprite angle and, when steerDir
     * is 0, for the turn itself.
     */
    private static int steerAngle;
    private boolean drifting;
    /**
     * Outside drift it counts ticks of drift conditions; in drift it is the remaining drift time,
     * falling by 2 per tick.
     */
    private static int driftCounter;
    /**
     * Travel direction frozen on entering drift while the body keeps turning.
     */
    private static int driftHeading;

    // Tunable parameters 
    private static int accelRate;
    private static int slideGain;
    private static int steerRate;
    private static int driftRate;
    /**
     * Scales maxSpeed as 384 * topGear / 32, so the default of 32 gives 384.
     */
    private static int topGear;

    //  Off-track recovery 
    public static int offTrackTicks = 0;
    public static int[] positionHistory = new int[20];

    // Trail effect 
    private static int trailLength = 3;
    /**
     * Ring buffer of the last 3 draw states: x and y in 16.16, then frame and transform.
     */
    private static int[][] trail = new int[3][4];
    /**
     * Next trail row to write.
     */
    private static int trailIndex = 0;

    // Position history 
    public static int historyIndex = 0;
    public static int restoreIndex = 0;

    // Rendering 
    private static boolean carDrawn;

    // Power-ups & resources 
    private static int coinCount;
    /** Fuel: 0-1000 */
    private static int fuel = 1000;
    /** Invulnerability timer */
    private static int invulnTimer = 0;
    /** Power-up slots: [value, value, active flag | timer] x 5 */
    private static int[] powerUps = new int[15];

    // Operating mode constants 
    private static final int MODE_STOP = 0;      // Car is stationary
    private static final int MODE_ACCEL = 1;     // Accelerating
    private static final int MODE_BRAKE = 2;     // Braking
    private static final int MODE_SPIN = 3;      // Fixed speed with forced turning
    private static final int MODE_REVERSE = 4;   // Reversing
    private static final int MODE_DRIFT = 5;     // Drifting

    //  Reset & Initialize 
    // Resets the car state.
    public final void reset(int startX, int startY, int startHeading, int startSpeed) {
        // Force singleton initialization
        getInstance();
        // Position the car
        lastPosition[0] = position[0] = startX << 16;
        // Pixel coordinates become 16.16 fixed point by shifting left 16.
        lastPosition[1] = position[1] = startY << 16;
        // Clear hit state and reset heading
        hitSide = -1;
        heading = startHeading;
        prevHeading = startHeading;

        // Initial speed
        speed = startSpeed;
        skidTimer = 0;

        // Reset steering
        mode = MODE_STOP;
        slide = 0;
        steerAngle = 0;
        drifting = false;
        driftCounter = 0;

        // Reset resources (fuel is kept in phase 7)
        if (GameCanvas.phase != 7) {
            fuel = 1000;
        }
        invulnTimer = 0;
        coinCount = 0;
        // A fresh array clears every slot's flag and timer.
        powerUps = new int[15];
        // Cleared so drawHitEffect stays silent until drawPlayer runs again.
        carDrawn = false;

        // Apply tuning values 
        setTuning(0, 0x18);
        setTuning(1, 1);
        setTuning(2, 1);
        setTuning(3, 1);
        setTuning(4, 32);

        // Clear off-track recovery state
        offTrackTicks = 0;
        for (int i = 0; i < 20; i++) {
            positionHistory[i] = 0;
        }
        historyIndex = 0;
        restoreIndex = 0;
    }

    public static CarController getInstance() {
        if (instance == null) {
            instance = new CarController();
        }

        return instance;
    }

    /**
     * Allocates the position arrays and derives edges, which for each of the 12 directions holds
     * the bounding box of its 8 probe points.
     */
    private CarController() {
        position = new int[2];
        lastPosition = new int[2];
        edges = new int[48];
        for (int i = 0; i < 12; i++) {
            edges[(i << 2) + 1] = 100;
            edges[i << 2] = 100;
            edges[(i << 2) + 3] = -100;
            edges[(i << 2) + 2] = -100;

            for (int j = 0; j < 8; j++) {
                // probePoints holds 8 x,y points (16 ints) per direction, and the box starts
                // inverted at 100/-100 before the points are folded in.
                if (edges[i << 2] > Mid.probePoints[(i << 4) + (j << 1)]) {
                    edges[i << 2] = Mid.probePoints[(i << 4) + (j << 1)];
                }
                if (edges[(i << 2) + 2] < Mid.probePoints[(i << 4) + (j << 1)]) {
                    edges[(i << 2) + 2] = Mid.probePoints[(i << 4) + (j << 1)];
                }

                if (edges[(i << 2) + 1] > Mid.probePoints[(i << 4) + (j << 1) + 1]) {
                    edges[(i << 2) + 1] = Mid.probePoints[(i << 4) + (j << 1) + 1];
                }
                if (edges[(i << 2) + 3] < Mid.probePoints[(i << 4) + (j << 1) + 1]) {
                    edges[(i << 2) + 3] = Mid.probePoints[(i << 4) + (j << 1) + 1];
                }
            }
        }
    }

    /**
     * Ignored while drifting, since drift ends only inside update. Entering drift freezes the
     * travel direction and sets driftCounter to 60 (30 ticks) if it had reached 20, otherwise 40
     * (20 ticks). It also forces a turn direction so the body keeps spinning.
     */
    public final void setMode(int mode) {
        if (this.mode != MODE_DRIFT) {
            this.mode = mode;
            if (mode == MODE_DRIFT) {
                driftHeading = (heading + 360) % 360;
                driftCounter = (driftCounter >= 20) ? 60 : 40;
                slide = 0;
                if (steerDir == 0) {
                    steerDir = 1;
                }
            }
        }
    }

    /**
     * Limits speed to ±maxSpeed; resolveBounds uses it for the bounce.
     */
    private static void clampSpeed(int newSpeed) {
        speed = Math.max(-maxSpeed, Math.min(newSpeed, maxSpeed));
    }

    /**
     * Ignored while drifting, so input cannot change a drift's turn.
     */
    public final void setSteer(int angle, int direction) {
        if (mode != MODE_DRIFT) {
            steerDir = direction;
            turnInput = angle;
        }
    }

    /**
     * Advances one tick in this order: power-up timers, turning, movement, speed change by mode,
     * drift state, then invulnerability.
     */
    public final void update() {
        // Each active slot (bit 16 set) counts its low byte down. At 0 the flag is cleared (-65537
        // has every bit but bit 16), and hasPowerUp then reports false.
        for (int i = 0; i < 5; i++) {
            if ((powerUps[i * 3 + 2] & 0x10000) == 65536) {
                int timer = powerUps[i * 3 + 2] & 0xff;
                if (--timer == 0) {
                    powerUps[i * 3 + 2] &= -65537;
                } else {
                    powerUps[i * 3 + 2] = (powerUps[i * 3 + 2] & 0xffffff00) | timer;
                }
            }
        }

        // Saved so resolveBounds can undo this tick's turn.
        prevHeading = heading;
        if (mode != MODE_DRIFT) {
            if (mode == MODE_ACCEL || mode == MODE_SPIN || mode == MODE_BRAKE) {
                int newHeading = 0;
                // With no input, the decaying steerAngle still turns the car a little each tick.
                if (steerDir == 0) {
                    newHeading = heading + 360 + steerAngle;
                } else {
                    newHeading = heading + 360 + steerDir * turnInput;
                }
                // Adding 360 keeps the sum nonnegative before the modulo for turns down to -360.
                heading = newHeading % 360;
            } else if (mode == MODE_REVERSE) {
                // Reverse turns the opposite way for the same steerDir.
                heading = (heading + 360 - steerDir * turnInput) % 360;
            }

            // Snap example: heading 100 is within 15 of 90, so it moves by -5 to 95 and then to
            // 90. Heading 350 moves to 355, then to 360, which is stored as 0.
            if (steerAngle == 0 && steerDir == 0) {
                // Snap the heading towards the nearest axis
                if (heading != 90 && heading > 90 - angleStep && heading < 90 + angleStep) {
                    heading += Math.min(5, GameCanvas.abs(90 - heading))
                            * GameCanvas.abs(90 - heading) / (90 - heading);
                } else if (heading != 180 && heading > 180 - angleStep && heading < 180 + angleStep) {
                    heading += Math.min(5, GameCanvas.abs(180 - heading))
                            * GameCanvas.abs(180 - heading) / (180 - heading);
                } else if (heading != 270 && heading > 270 - angleStep && heading < 270 + angleStep) {
                    heading += Math.min(5, GameCanvas.abs(270 - heading))
                            * GameCanvas.abs(270 - heading) / (270 - heading);
                } else if (heading == 0 || heading <= 360 - angleStep) {
                    // This branch covers headings 0 to 345; only 1 to 14 snap down toward 0, and
                    // the rest outside the other windows stay as they are.
                    if (heading != 0 && heading < 0 + angleStep) {
                        heading += Math.min(5, GameCanvas.abs(0 - heading))
                                * GameCanvas.abs(0 - heading) / (0 - heading);
                    }
                } else {
                    heading += Math.min(5, GameCanvas.abs(360 - heading))
                            * GameCanvas.abs(360 - heading) / (360 - heading);
                    if (heading == 360) {
                        heading = 0;
                    }
                }
            }
        } else {
            // During drift the body turns 30 degrees per tick while travel stays on driftHeading.
            heading = (heading + 360 + 30 * steerDir) % 360;
        }

        // Saved before moving so resolveBounds can restore it.
        lastPosition[0] = position[0];
        lastPosition[1] = position[1];
        int moveAngle = heading;
        if (mode == MODE_DRIFT) {
            moveAngle = driftHeading;
        }

        // The product is shifted left 11 and then right by fixedShift, because shifts bind looser
        // than *. Using -cos for y makes heading 0 move up.
        position[0] += speed
                * GameCanvas.sinFixed(moveAngle) << 11
                >> GameCanvas.fixedShift;
        position[1] += speed
                * (-GameCanvas.cosFixed(moveAngle)) << 11
                >> GameCanvas.fixedShift;

        // Pushes sideways at half maxSpeed, perpendicular to travel, for the 4 ticks set by
        // resolveBounds.
        if (skidTimer > 0) {
            skidTimer--;
            position[0] += (maxSpeed >> 1)
                    * GameCanvas.sinFixed(moveAngle + 90 * skidDirection) << 11
                    >> GameCanvas.fixedShift;
            position[1] += (maxSpeed >> 1)
                    * (-GameCanvas.cosFixed(moveAngle + 90 * skidDirection)) << 11
                    >> GameCanvas.fixedShift;
        }

        // Adds a sideways move scaled by slide; with neither steering nor lean nothing is added,
        // and at speed 0 the product is 0. Steering right while moving forward pushes toward
        // moveAngle+270, and reversing flips the side.
        int slideAngle = 0;
        if (steerDir != -1 && steerAngle >= 0) {
            if (steerDir == 1 || steerAngle > 0) {
                if (speed > 0) {
                    slideAngle = (moveAngle + 270) % 360;
                } else if (speed < 0) {
                    slideAngle = (moveAngle + 90) % 360;
                }

                // The shift amount is fixedShift + 6, since + binds tighter than >>; the extra
                // divide by 64 makes slide a fraction of speed.
                position[1] += speed
                        * slide
                        * (-GameCanvas.cosFixed(slideAngle)) << 11
                        >> GameCanvas.fixedShift + 6;
                position[0] += speed
                        * slide
                        * GameCanvas.sinFixed(slideAngle) << 11
                        >> GameCanvas.fixedShift + 6;
            }
        } else {
            // Steering left or a negative lean pushes to the opposite side.
            if (speed > 0) {
                slideAngle = (moveAngle + 90) % 360;
            } else if (speed < 0) {
                slideAngle = (moveAngle + 270) % 360;
            }

            position[1] += speed
                    * slide
                    * (-GameCanvas.cosFixed(slideAngle)) << 11
                    >> GameCanvas.fixedShift + 6;
            position[0] += speed
                    * slide
                    * GameCanvas.sinFixed(slideAngle) << 11
                    >> GameCanvas.fixedShift + 6;
        }

        // Speed changes after the move, so the new speed takes effect on the next tick.
        switch (mode) {
            case MODE_STOP: {
                speed = 0;
                break;
            }
            case MODE_ACCEL: {
                speed = Math.min(maxSpeed, speed + accelRate);
                break;
            }
            case MODE_BRAKE: {
                // Brakes at twice the acceleration rate and stops at 0 instead of reversing.
                speed = Math.max(0, speed - (accelRate << 1));
                break;
            }
            case MODE_SPIN: {
                // Spin holds speed at 192 and keeps turning 30 degrees per tick, clockwise if no
                // direction was set.
                speed = 192;
                if (steerDir == 0) {
                    steerDir = 1;
                }
                setSteer(30, steerDir);
                break;
            }
            case MODE_REVERSE: {
                // Reverse speed bottoms out at -96, reached from 0 in 2 ticks at the default 48
                // per tick.
                speed = Math.max(-96, speed - (accelRate << 1));
                break;
            }
            case MODE_DRIFT: {
                // Halving each tick takes 384 through 192, 96, 48, 24, 12, 6, 3 and 1 to 0 in 9
                // ticks.
                speed >>= 1;
                break;
            }
        }
        if (mode != MODE_DRIFT) {
            // Drift builds only at top speed or in a spin, while steering hard (steerAngle beyond
            // ±22) or sliding past 32. At driftRate 1, the counter reaches 20 after 20 ticks.
            drifting = (speed == maxSpeed || mode == MODE_SPIN)
                    && (steerAngle > 22 || steerAngle < -22 || slide > 32);
            if (drifting) {
                driftCounter += driftRate;
                if (driftCounter >= 20) {
                    // The counter is at least 20 here, so setMode picks the longer drift of 60 (30
                    // ticks).
                    setMode(MODE_DRIFT);
                } else {
                    updateSteer();
                }
            } else {
                driftCounter = 0;
                updateSteer();
            }
        } else {
            driftCounter -= 2;
            drifting = false;
            updateSteer();

            if (driftCounter <= 0) {
                // The mode must change before setSteer, because setSteer ignores calls while in
                // drift.
                mode = MODE_ACCEL;
                setSteer(0, 0);
            }
        }


        if (invulnTimer > 0) {
            invulnTimer--;
        }
    }

    /**
     * Index 0 sets accelRate, 1 slideGain, 2 steerRate, 3 driftRate and 4 topGear; other indices
     * do nothing.
     */
    public static void setTuning(int index, int value) {
        switch (index) {
            case 0: {
                accelRate = value;
                break;
            }
            case 1: {
                slideGain = value;
                break;
            }
            case 2: {
                steerRate = value;
                break;
            }
            case 3: {
                driftRate = value;
                break;
            }
            case 4: {
                topGear = value;
                // Integer math, so for example topGear 16 gives 192.
                maxSpeed = 384 * topGear / 32;
                break;
            }
        }
    }

    /**
     * Undoes the latest move after a collision, then either bounces the car or nudges it. Sectors
     * use (deg+15)%360/30, so 345 to 14 is sector 0 and prevHeading 100 is sector 3.
     */
    public final void resolveBounds() {
        position[0] = lastPosition[0];
        position[1] = lastPosition[1];
        steerAngle = 0;
        slide = 0;
        // If the turn stayed in the same sector or there was no steering, the turn is undone and
        // speed bounces.
        if ((prevHeading + 15) % 360 / 30 == (heading + 15) % 360 / 30 || steerDir == 0) {
            turnInput = 0;
            heading = prevHeading;
            steerDir = 0;
            // Reversing bounces forward unless hitSide is 0, 1 or 2.
            if (speed < 0) {
                if (hitSide != 0 && hitSide != 2 && hitSide != 1) {
                    clampSpeed(-speed);
                }
            } else if (hitSide != 3 && hitSide != 5 && hitSide != 4) {
                // Forward speed of 128 or more (speed >> 7 > 0) bounces back at half, so 384
                // becomes -192; slower speeds reverse fully, so 100 becomes -100. None of this
                // happens for hitSide 3, 4 or 5.
                clampSpeed(speed >> 7 > 0 ? (-speed >> 1) : (-speed));
            }
        } else {
            // A turn that crossed into a new sector is kept. The car moves by the old sector's
            // outlineCoords offset in whole pixels, with the sign set by steering and travel
            // direction.
            int sector = (prevHeading + 15) % 360 / 30;
            if ((steerDir == 1 && speed > 0)
                    || (steerDir == -1 && speed < 0)) {
                position[0] += Mid.outlineCoords[sector << 1] << 16;
                position[1] += Mid.outlineCoords[(sector << 1) + 1] << 16;
            } else {
                position[0] -= Mid.outlineCoords[sector << 1] << 16;
                position[1] -= Mid.outlineCoords[(sector << 1) + 1] << 16;
            }
            // In spin the hit is kept, so the skid checks below still see it.
            if (mode != MODE_SPIN) {
                hitSide = -1;
            }
        }

        // Runs after hitSide may have been cleared above. Sides 3/6/0 and 4/7/1 start a 4-tick
        // skid toward opposite sides, each flipping with travel direction.
        if (hitSide == 3 || hitSide == 6 || hitSide == 0) {
            skidTimer = 4;
            skidDirection = (speed > 0) ? -1 : 1;
        }

        if (hitSide == 4 || hitSide == 7 || hitSide == 1) {
            skidTimer = 4;
            skidDirection = speed > 0 ? 1 : -1;
        }
    }

    /**
     * Without input, or in drift, slide falls by 2 and steerAngle returns toward 0 by 5 per tick.
     * With input, steerAngle moves steerRate in steerDir up to ±45 and slide grows by slideGain up
     * to 64. At default rates steerAngle needs 23 ticks to pass 22.
     */
    private void updateSteer() {
        if (mode == MODE_DRIFT || steerDir == 0) {
            if (slide > 0) {
                slide = Math.max(0, slide - 2);
            }

            if (steerAngle > 0) {
                steerAngle = Math.max(0, steerAngle - 5);
            } else if (steerAngle < 0) {
                steerAngle = Math.min(0, steerAngle + 5);
            }
        } else {
            steerAngle = Math.min(45, Math.max(-45, steerAngle + steerDir * steerRate));
            slide = Math.min(64, slide + slideGain);
        }
    }

    /**
     * Stores the current state in the trail ring first. It then draws the two older rows while
     * power-up 0 is active without power-up 1, then the car, using transform 2 for angles 195-345.
     */
    public final void drawTrail(Graphics g) {
        int angle = (heading + 360 + steerAngle) % 360;
        // angle / 15 gives a slot from 0 to 23, and frameTable mirrors it, so angle 100 becomes
        // slot 6 and frame 3.
        frame = frameTable[angle / angleStep];
        int transform = 0;
        if (angle >= 195 && angle <= 345) {
            transform = 2;
        }

        int x = position[0] - GameCanvas.cameraPos[0] >> 16;
        int y = (position[1] - GameCanvas.cameraPos[1] >> 16) + 64;

        trail[trailIndex][0] = position[0];
        trail[trailIndex][1] = position[1];
        trail[trailIndex][2] = frame;
        trail[trailIndex][3] = transform;
        trailIndex = (trailIndex + 1) % trailLength;

        // Blink while invulnerable
        if (invulnTimer > 0 && invulnTimer % 2 != 0 && GameCanvas.speechBox != 1) {
            // The blink return comes after the trail row was stored, so the trail keeps recording
            // on hidden ticks.
            return;
        }

        if (hasPowerUp(0) && !hasPowerUp(1)) {
            // After the advance, trailIndex points at the oldest row; i runs over 0 and 1, so the
            // row just written is skipped.
            for (int i = 0; i < trailLength - 1; i++) {
                int idx = (trailIndex + i) % trailLength;
                int trailX = trail[idx][0] - GameCanvas.cameraPos[0] >> 16;
                int trailY = (trail[idx][1] - GameCanvas.cameraPos[1] >> 16) + 64;

                // Use the alternate frames (offset 7) for level 7, 9 and above 10
                if (!(GameCanvas.currentLevel < 7
                        || GameCanvas.currentLevel == 10
                        || GameCanvas.currentLevel == 8)) {
                    GameCanvas.cabrioSprite.playAnimation(g, 7
                            + trail[idx][2], GameCanvas.frameTime, trailX, trailY, trail[idx][3], true);
                } else {
                    GameCanvas.cabrioSprite.playAnimation(g,
                            trail[idx][2], GameCanvas.frameTime, trailX, trailY, trail[idx][3], true);
                }
            }
        }

        // Draw current frame (alternate frames for level 7, 9 and above 10)
        if (GameCanvas.currentLevel < 7
                || GameCanvas.currentLevel == 10
                || GameCanvas.currentLevel == 8) {
            GameCanvas.cabrioSprite.playAnimation(g, frame,
                    GameCanvas.frameTime, x, y, transform, true);
            return;
        }

        GameCanvas.cabrioSprite.playAnimation(g,
                7 + frame, GameCanvas.frameTime, x, y, transform, true);
    }

    /**
     * Plays the crash animation numbered hitKind at the car and, for kind 1, also animation 0 at
     * the hit probe point. When the hitKind animation ends, hitSide returns to -1, which ends
     * isHit.
     */
    public static void drawHitEffect(Graphics g) {
        // Nothing is drawn until drawPlayer has drawn the car and set carDrawn; reset clears it.
        if (!carDrawn) {
            return;
        }

        int angle = (heading + 360 + steerAngle) % 360;
        int x = position[0] - GameCanvas.cameraPos[0] >> 16;
        int y = (position[1] - GameCanvas.cameraPos[1] >> 16) + 64;

        if (hitSide != -1) {
            // Rounds the angle to one of 12 directions and picks probe point hitSide of it: angle
            // 100 gives slot 6, then direction 3 and offset 48, and hitSide 2 adds 4 to make 52.
            int idx = (((angle / angleStep) + 1) % 24 >> 1 << 4) + (hitSide << 1);

            // Hit effect animation
            if (hitKind == 1
                    && !GameCanvas.crashSprite.isAnimationDone(0,
                            (int) (GameCanvas.frameTime - hitTime))) {
                GameCanvas.crashSprite.playAnimation(g,
                        0, GameCanvas.frameTime - hitTime,
                        x
                        + Mid.probePoints[idx],
                        y
                        + Mid.probePoints[idx + 1],
                        0, false);
            }

            if (!GameCanvas.crashSprite.isAnimationDone(hitKind,
                    (int)(GameCanvas.frameTime - hitTime))) {
                GameCanvas.crashSprite.playAnimation(g,
                        hitKind, GameCanvas.frameTime - hitTime, x, y, 0, false);
            } else {
                hitSide = -1;
            }
        }
    }

    /**
     * On the first call after reset it draws through drawTrail and sets carDrawn. It then layers
     * body sequence 86+frame (93+frame on the alternate levels), sequence 84 and animation
     * 29+frame, all with transform 2 for angles above 180.
     */
    public final void drawPlayer(Graphics g) {
        // Cleared on every call, so drawHitEffect uses kind 0 unless setHit runs after this.
        hitKind = 0;

        // Draw the car once before the overlays
        if (!carDrawn) {
            drawTrail(g);
            carDrawn = true;
        }

        int angle = (heading + 360 + steerAngle) % 360;
        frame = frameTable[angle / angleStep];
        int transform = 0;
        if (angle > 180) {
            transform = 2;
        }

        int x = position[0] - GameCanvas.cameraPos[0] >> 16;
        int y = (position[1] - GameCanvas.cameraPos[1] >> 16) + 64;
        int bodySequence = 86;

        // Alternate frames for level 7, 9 and above 10
        if (GameCanvas.currentLevel >= 7
                && GameCanvas.currentLevel != 10
                && GameCanvas.currentLevel != 8) {
            bodySequence = 86
                    + 7;
        }

        // Draw vehicle body
        GameCanvas.cabrioSprite.drawSequence(g, bodySequence
                + frame, x, y, transform);

        GameCanvas.cabrioSprite.drawSequence(g,
                84, x, y, transform);

        GameCanvas.cabrioSprite.playAnimation(g,
                29 + frame, GameCanvas.frameTime, x, y, transform, true);
    }

    /**
     * Travel direction; during drift this is driftHeading rather than the spinning body.
     */
    public final int getHeading() {
        if (mode != MODE_DRIFT) {
            return heading;
        }

        return driftHeading;
    }

    /**
     * Sprite angle including the steering lean; during drift it is only the body heading.
     */
    public final int getDisplayHeading() {
        if (mode != MODE_DRIFT) {
            return (heading + 360 + steerAngle) % 360;
        }

        return heading;
    }

    public static int getSpeed() {
        return speed;
    }

    public final int getMode() {
        return mode;
    }

    public static int getCoinCount() {
        return coinCount;
    }

    public static void addCoins(int amount) {
        // The coin count stays within 0-20.
        coinCount = Math.min(20, Math.max(0, coinCount + amount));
    }

    public static int getFuel() {
        return fuel;
    }

    /**
     * Losses are ignored while invulnerable but gains still apply, and the result is clamped to
     * 0-1000.
     */
    public static void addFuel(int amount) {
        if (invulnTimer != 0 && amount < 0) {
            return;
        }

        fuel = Math.min(1000, Math.max(0, fuel + amount));
    }

    /**
     * A running timer is not restarted; it lasts 16 ticks on level type 4 and 30 otherwise,
     * counted down in update.
     */
    public static void startInvulnerable() {
        if (invulnTimer != 0) {
            return;
        }

        if (GameCanvas.levelTypes[GameCanvas.currentLevel] == 4) {
            invulnTimer = 16;
        } else {
            invulnTimer = 30;
        }
    }

    public static boolean isInvulnerable() {
        if (invulnTimer != 0) {
            return true;
        }
        return false;
    }

    /**
     * Slots 0 and 1 exclude each other. Slot 2 only adds 250 fuel and gets no flag or timer. Other
     * slots OR in the active flag and a timer of 100 on level type 4 or 200 otherwise, so a fresh
     * slot lasts that many update ticks.
     */
    public static void setPowerUp(int slot, int firstValue, int secondValue) {
        if (slot == 0 && hasPowerUp(1)) {
            clearPowerUp(1);
        } else if (slot == 1 && hasPowerUp(0)) {
            clearPowerUp(0);
        }

        powerUps[slot * 3] = firstValue;
        powerUps[slot * 3 + 1] = secondValue;
        if (slot != 2) {
            powerUps[slot * 3 + 2] |= 65536;
            if (GameCanvas.levelTypes[GameCanvas.currentLevel] == 4) {
                powerUps[slot * 3 + 2] |= 100;
            } else {
                powerUps[slot * 3 + 2] |= 200;
            }
        }

        if (slot == 2) {
            addFuel(250);
        }
    }

    /**
     * Slots outside 0-4 report false.
     */
    public static boolean hasPowerUp(int slot) {
        if (slot >= 0 && slot < 5) {
            if ((powerUps[slot * 3 + 2] & 65536) != 0) {
                return true;
            }
            return false;
        }

        return false;
    }

    private static void clearPowerUp(int slot) {
        powerUps[slot * 3 + 2] = 0;
    }

    /**
     * Storing frameTime here lets drawHitEffect play the animations from the moment of the hit.
     */
    public static void setHit(int hitKind, int hitSide) {
        CarController.hitSide = hitSide;
        CarController.hitKind = hitKind;
        hitTime = GameCanvas.frameTime;
    }

    public static boolean isHit() {
        if (hitSide != -1) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes every row but leaves trailIndex where it is.
     */
    public static void clearTrail() {
        for (int row = 0; row < trailLength; row++) {
            for (int col = 0; col < 4; col++) {
                trail[row][col] = 0;
            }
        }
    }
}
