/*
 * Runs a cannon-ball distance game on SpriteEngine: an aim angle sweeps until a fire key launches
 * the ball, holding fire in flight spends boost, and the ball bounces off the ground and obstacles
 * until it comes to rest. Obstacle layouts are read from the "/cb" resource by setupScene and
 * spawned ahead of the camera in update, in the order given by shapeSlots. update runs a phase
 * state machine (0 aiming, 1 flight, 3 catcher carry, 4 result message, 2 rewind, 5 end of game, 6
 * level cleared) and sets HUD dirty bits, while paint draws the background, target columns and
 * sprites. All game state is static, so start or loadState must build the scene and slots before
 * update or paint run. saveState and loadState keep lives, score, level, mode and the endless slot
 * list.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Screen that fills the HUD, help and high-score fields it inherits from BaseScreen and keeps all
 * game state in static fields shared by every instance.
 */
public final class CannonBall extends BaseScreen {
    private static int viewWidth = Device.screenWidth;
    /**
     * 334 / 15 is 22 in integer division, the same top offset given to setViewport and to the
     * clipped drawing calls in paint.
     */
    private static int viewHeight = Device.screenHeight - 334 / 15;
    /**
     * Current step of the state machine in update; 0 aiming, 1 flight, 2 rewind, 3 catcher carry,
     * 4 result message, 5 end of game, 6 level cleared.
     */
    private static int phase = 0;
    /**
     * Shape indexes into shapeParts in the order they are spawned; three or fewer in mission mode,
     * eight in endless mode.
     */
    private static int[] shapeSlots = null;
    /**
     * Index of the last spawned slot; -1 so the first spawn in update moves it to 0.
     */
    private static int shapeIndex = -1;
    private static int targetDistance;
    /**
     * One row of shape indexes per mission level, indexed by level, so mission levels run 0 to 2
     * and level 0 spawns shapes 0 and 1.
     */
    private static final int[][] slotTable = { { 0, 1 }, { 2, 3, 4 }, { 1, 2, 3 } };
    /**
     * Mission goal per level in distance units, compared with travelDistance / 24 when the ball
     * stops; level 0 needs 50, so 1200 pixels of travel.
     */
    private static final int[] targetDistances = { 50, 65, 80 };
    private static int shapeCount;
    /**
     * Per shape, per part, three ints: part type, x offset and y offset from the spawn point, both
     * already scaled by 24 by loadShapes.
     */
    private static int[][][] shapeParts = null;
    private static int[] shapeWeights = null;
    /**
     * World x in pixels where the next shape is placed; update advances it after each spawn and
     * resetRound sets it back to 220.
     */
    private static int scrollLimit = 220;
    /**
     * Frames left in which a flash sprite is spawned at the ball; 15 after a launch and 10 after a
     * bomb hit.
     */
    private static int flashTimer;
    /**
     * Launch angle on the 256-step circle, kept between 10 and 58 while aiming and wound back to
     * 10 in phase 2.
     */
    private static int aimAngle;
    private static int aimStep;
    private static int groundY;
    /**
     * Ball x minus launcher x in pixels, set each flight frame; mission distance and the HUD use
     * it divided by 24.
     */
    private static int travelDistance;
    /**
     * Boost units left for the round, 45 at most; each boosted flight frame spends one and phase 2
     * refills two per frame.
     */
    private static int boostLeft = 45;
    private static int ballId;
    private static int launchId;
    private static int markerId;
    private static int aimMarkerId;
    private static int catcherId;
    private static int trailId;
    /**
     * Head sprite of a list linked through SpriteEngine.stackNext that holds every spawned target
     * (type 30); paint walks it to draw columns and update unlinks targets left behind.
     */
    private static int targetListHead;
    /**
     * Five HUD colours per mode for the first bar; row 0 is used in mission mode and row 1 in
     * endless mode.
     */
    private static int[][] bar1Colors = null;
    /**
     * Pending distance bonus, equal to the pixel distance flown; added to score and cleared when
     * the ball comes to rest.
     */
    private static int hitBonus = 0;
    /**
     * Pending hit bonus, summed from bounceScore of each obstacle hit; banked with hitBonus.
     */
    private static int shotBonus = 0;
    /**
     * Sine value of the previous frame, so bobbing moves sprites by the change in the wave rather
     * than by its value.
     */
    private static int lastWave;
    private static int frameCounter;
    /**
     * The fields from here to hitPadding are scratch values of the hit test in update: the ball's
     * previous and current pixel positions, the padded box of the object being tested and the edge
     * segment passed to SpriteEngine.intersects.
     */
    private static int sweepX;
    private static int sweepY;
    private static int targetLeft;
    private static int targetTop;
    private static int targetWidth;
    private static int targetHeight;
    private static int prevX;
    private static int prevY;
    private static int sweepEndX;
    private static int sweepEndY;
    private static int segX1;
    private static int segY1;
    private static int segX2;
    private static int segY2;
    /**
     * Margin in pixels added on every side of an object's box before the hit test; 13, or 19 for
     * types 31 and 34.
     */
    private static int hitPadding;
    /**
     * Which box edge the ball crossed this frame; at most one is set per tested object, and the
     * right edge is never tested.
     */
    private static boolean hitLeftEdge;
    private static boolean hitTopEdge;
    private static boolean hitBottomEdge;
    /**
     * Per-hit outcome flags set in the hit handling; stopBall makes the ball take a new motion
     * from bounceAngle and bounceForce.
     */
    private static boolean stopBall;
    private static boolean explodes;
    private static boolean isBomb;
    private static boolean collided;
    /**
     * True on flight frames where a fire key is held and boost remains; it doubles ground bounce
     * retention and raises hit damping and score.
     */
    private static boolean powerShot;
    /**
     * Speed, percent damping, angle and score of the bounce being applied to the ball after an
     * obstacle hit.
     */
    private static int bounceForce;
    private static int bounceDamping;
    private static int bounceAngle;
    private static int bounceScore;
    /**
     * Set when the running score may have changed this frame, so endless mode updates the score
     * display outside flight phases too.
     */
    private static boolean redraw;
    /**
     * Per-sprite choice in the bobbing loop of whether the wave offset is added to y, x or both.
     */
    private static boolean bobVertical;
    private static boolean bobHorizontal;

    /**
     * Sets the inherited HUD colours, help pages and the default ten-entry high-score table.
     */
    public CannonBall() {
        softKeyIcon = 0;
        softKeyStyle = 0;
        scale = 909;
        needsRefresh = true;
        hudBackColor = -8189;
        colorGood = 2132000;
        colorFair = 16772096;
        colorWarn = -1;
        colorDanger = 16711680;
        // bar1Colors is static, so it is built once and shared by every instance.
        if (bar1Colors == null) {
            bar1Colors = new int[][] { { -1073749102, 2132000, 16772096, -1, 16711680 }, { -254, 2132000, 16772096, -1, 16711680 } };
        }
        bar3Back = -6141;
        bar3Good = 2132000;
        bar3Fair = 16772096;
        bar3Warn = -1;
        bar3Danger = 16711680;
        nameText = 69;
        firstHelpPage = 45;
        lastHelpPage = 45;
        enabledInGame = true;
        enabledInMenu = false;
        // namesShort and names hold the same ten entries, and scoresText and scores the same ten
        // values falling from 30000 by 3000.
        namesShort = new String[] {
                "KID", "ALN", "TOM", "FBI",
                "DAN", "KGB", "KEN", "EML",
                "JON", "EXS"
        };
        scoresText = new String[] {
                "30000", "27000", "24000", "21000",
                "18000", "15000", "12000", "9000",
                "6000", "3000"
        };
        names = new String[] {
                "KID", "ALN", "TOM", "FBI",
                "DAN", "KGB", "KEN", "EML",
                "JON", "EXS"
        };
        scores = new String[] {
                "30000", "27000", "24000", "21000",
                "18000", "15000", "12000", "9000",
                "6000", "3000"
        };
    }

    @Override
    public final boolean start(boolean freshStart, boolean mission, int mode) {
        missionMode = mission;
        if (!setupScene())
            return false;
        // When freshStart is false, score, level, lives and shapeSlots are kept.
        if (freshStart) {
            score = 0;
            hitBonus = 0;
            shotBonus = 0;
            level = 0;
            lives = 3;
            travelDistance = 0;
            SpriteEngine.cameraX = 0;
            SpriteEngine.scrolling = false;
            if (!setupLevel(-1))
                return false;
        }
        // The first bar's colours depend on mode, so they are chosen after missionMode is stored.
        bar1Back = bar1Colors[missionMode ? 0 : 1][0];
        bar1Good = bar1Colors[missionMode ? 0 : 1][1];
        bar1Fair = bar1Colors[missionMode ? 0 : 1][2];
        bar1Warn = bar1Colors[missionMode ? 0 : 1][3];
        bar1Danger = bar1Colors[missionMode ? 0 : 1][4];
        refreshAll = true;
        return true;
    }

    /**
     * Reads the shape table: a count byte, then per shape a weight byte, a part count byte and per
     * part a type byte and two signed shorts for x and y; any exception while reading returns
     * false with the arrays partly filled.
     */
    private static boolean loadShapes() {
        DataInputStream shapeStream = null;
        try {
            shapeStream = new DataInputStream(Device.instance.getClass().getResourceAsStream("/cb"));
            shapeCount = shapeStream.readUnsignedByte();
            shapeParts = new int[shapeCount][][];
            shapeWeights = new int[shapeCount];
            for (int s = 0; s < shapeCount; s++) {
                shapeWeights[s] = shapeStream.readUnsignedByte();
                int numParts = shapeStream.readUnsignedByte();
                shapeParts[s] = new int[numParts][];
                for (int p = 0; p < numParts; p++) {
                    shapeParts[s][p] = new int[3];
                    shapeParts[s][p][0] = shapeStream.readUnsignedByte();
                    // Stored offsets are in units of 24 pixels; a stored x of 3 places the part 72
                    // pixels right of scrollLimit.
                    shapeParts[s][p][1] = 24 * shapeStream.readShort();
                    // The y offset is negated, so a stored y of 2 gives -48, placing the part 48
                    // pixels above groundY in the downward-growing world.
                    shapeParts[s][p][2] = -(24 * shapeStream.readShort());
                }
            }
        } catch (Exception ex) {
            return false;
        } finally {
            // The stream is closed in every case, and a failure while closing is ignored so it
            // cannot change the result.
            if (shapeStream != null)
                try {
                    shapeStream.close();
                } catch (Exception ignore) {
                }
        }
        return true;
    }

    /**
     * Resets the engine and sets world size, gravity and viewport, then places the camera at the
     * bottom of the world and loads the shapes; returns false if loading fails.
     */
    private static boolean setupScene() {
        SpriteEngine.reset();
        SpriteEngine.setFrozen(true);
        SpriteEngine.gravity = -1536;
        SpriteEngine.autoScroll = false;
        SpriteEngine.worldHeight = 432;
        SpriteEngine.setViewport(22, viewWidth, viewHeight);
        SpriteEngine.cameraY = SpriteEngine.worldHeight - SpriteEngine.viewHeight;
        // groundY sits half the floor band's height above the world bottom; with a floor band 40
        // pixels tall it is 432 - 20 = 412.
        groundY = SpriteEngine.worldHeight - ((SpriteEngine.floorBottom - SpriteEngine.floorTop) >> 1);
        if (!loadShapes())
            return false;
        // The camera is centred on the middle of the view horizontally and half a view height
        // above the world bottom.
        int camTop = SpriteEngine.worldHeight - (SpriteEngine.viewHeight >> 1);
        SpriteEngine.centerCamera(SpriteEngine.viewWidth >> 1, camTop, 36);
        return true;
    }

    /**
     * Chooses the shape slots for the current level and mode, sets lives and starts a round; a
     * negative remainingLives means three lives.
     */
    private boolean setupLevel(int remainingLives) {
        shapeSlots = null;
        if (missionMode) {
            // Mission mode copies the row for level, so level must be 0, 1 or 2 here.
            shapeSlots = new int[slotTable[level].length];
            for (int s = 0; s < slotTable[level].length; s++)
                shapeSlots[s] = slotTable[level][s];
            targetDistance = targetDistances[level];
        } else {
            // Endless mode draws eight shapes with Device.randomInt(shapeCount), and spawning
            // cycles through them again and again.
            shapeSlots = new int[8];
            for (int s = 0; s < shapeSlots.length; s++)
                shapeSlots[s] = Device.randomInt(shapeCount);
        }
        // loadState passes the saved lives here, while start and phase 6 pass -1 for a full three.
        lives = remainingLives < 0 ? 3 : remainingLives;
        return resetRound();
    }

    /**
     * Clears all sprites and spawns the launcher, markers, ball, trail and catcher at the start
     * spot, then resets aim, boost, scroll and HUD state and shows the round intro text; returns
     * false if the launcher, marker, ball or catcher spawn fails.
     */
    private boolean resetRound() {
        SpriteEngine.clearSprites();
        // The launcher's position is offset by values from its first frame so the sprite's frame,
        // not its origin, lands near x 24 and on groundY.
        int startX = 24 - SpriteEngine.frames[SpriteEngine.typeInfo[21][2]][0];
        int startY = groundY - (SpriteEngine.frames[SpriteEngine.typeInfo[21][2]][5] + SpriteEngine.frames[SpriteEngine.typeInfo[21][2]][1]);
        launchId = SpriteEngine.spawn(21, startX, startY, 0, 0, 0, 0);
        markerId = SpriteEngine.spawn(22, startX - 21, startY - 11, 0, 0, 0, 0);
        aimMarkerId = SpriteEngine.spawn(23, startX, startY, SpriteEngine.animAim, 0, 0, 0);
        ballId = SpriteEngine.spawn(28, startX, startY, SpriteEngine.animFly, 9, 0, 0);
        trailId = SpriteEngine.spawn(35, startX, startY, SpriteEngine.animTrail, 9, 0, 0);
        // The catcher is parked far outside the world until the ball rises above the top in
        // flight.
        catcherId = SpriteEngine.spawn(33, -1000, -1000, 0, 2, 0, 0);
        if (launchId >= 0 && markerId >= 0 && ballId >= 0 && catcherId >= 0) {
            targetListHead = -1;
            lastWave = 0;
            frameCounter = 0;
            flashTimer = 0;
            // scrollBound and scrollLimit restart, so shapes spawn again from the start of the
            // world for each round.
            SpriteEngine.scrollBound = SpriteEngine.viewWidth << 4;
            shapeIndex = -1;
            scrollLimit = 220;
            // Clearing bit 64 makes the ball a candidate for hit tests again, since phase 1 skips
            // them while that bit is set.
            SpriteEngine.flags[ballId] &= ~(0x10000000 | 0x40);
            phase = 0;
            aimAngle = 10;
            aimStep = 3;
            updateAimMarker();
            travelDistance = 0;
            boostLeft = 45;
            SpriteEngine.focus(SpriteEngine.posX[ballId], SpriteEngine.posY[ballId], false);
            // The intro text shows the attempt as 3 - lives + 1 of 3, so with two lives left it
            // reads attempt 2 of 3.
            Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
            if (missionMode) {
                Device.textBuffers[3].append(GameStrings.strings[74]);
                Device.textBuffers[3].append(level + 1);
                Device.textBuffers[3].append("\n");
                Device.textBuffers[3].append(GameStrings.strings[96]);
                Device.textBuffers[3].append(3 - lives + 1);
                Device.textBuffers[3].append(GameStrings.strings[97]);
                Device.textBuffers[3].append(3);
                Device.textBuffers[3].append("\n");
                Device.textBuffers[3].append(GameStrings.strings[98]);
                Device.textBuffers[3].append(targetDistances[level]);
                Device.textBuffers[3].append(GameStrings.strings[95]);
            } else {
                Device.textBuffers[3].append(GameStrings.strings[96]);
                Device.textBuffers[3].append(3 - lives + 1);
                Device.textBuffers[3].append(GameStrings.strings[97]);
                Device.textBuffers[3].append(3);
            }
            SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 2, Device.screenHeight, 16, -1, 1, true);
            refreshAll = true;
            // The bonuses are normally already zero here, because the final bounce banks them
            // before the round ends.
            score += hitBonus + shotBonus;
            hitBonus = 0;
            shotBonus = 0;
            return true;
        }
        return false;
    }

    @Override
    public final void paint(Graphics g) {
        SpriteEngine.drawBackground(g, viewWidth, viewHeight);
        SpriteEngine.drawBackground(g, 0, 334 / 15, viewWidth, viewHeight, false);
        int ptr = targetListHead;
        int iconW = SpriteEngine.frames[SpriteEngine.typeInfo[30][2]][5];
        int iconH = SpriteEngine.frames[SpriteEngine.typeInfo[30][2]][4];
        while (ptr >= 0) {
            int sx = (SpriteEngine.posX[ptr] >> 10) - SpriteEngine.cameraX;
            // A target is drawn only while its screen x is within one icon height of either screen
            // edge.
            if (sx > -iconH && sx < Device.screenWidth + iconH) {
                int drawY = groundY - SpriteEngine.cameraY;
                // Copies are stacked upward from groundY every iconW pixels until drawY reaches
                // the top of the screen.
                while (drawY > 0) {
                    SpriteEngine.drawSprite(g, 30, 0, sx, drawY, 20, false, 0, 334 / 15, viewWidth, viewHeight);
                    drawY -= iconW;
                }
            }
            ptr = SpriteEngine.stackNext[ptr];
        }
        SpriteEngine.drawSprites(g, 0, 334 / 15, viewWidth, viewHeight);
    }

    private static void updateAimMarker() {
        // aimAngle 10..58 maps to frames 0..6, rounded to nearest. For example, 58 gives (48 + 4)
        // / 8 = 6. The frame is multiplied by 3 because the animation holds 3 entries per step.
        int frame = (aimAngle - 10 + 4) / 8;
        SpriteEngine.anim[aimMarkerId] = -1;
        SpriteEngine.setAnimation(aimMarkerId, SpriteEngine.animAim, frame * 3, true);
    }

    @Override
    public final void update() {
        // World height and gravity are set again each frame, not taken from the values setupScene
        // left in SpriteEngine.
        SpriteEngine.worldHeight = 432;
        frameCounter++;
        SpriteEngine.gravity = -1536;
        SpriteEngine.setFrozen(false);
        int softKey = 0;
        redraw = false;
        // The trail gets bit 8 every frame and only a boosted flight frame clears it again, so its
        // state follows the boost key frame by frame.
        SpriteEngine.flags[trailId] |= 8;
        if (phase == 1 || phase == 3) {
            // Both values are the ball's pixel distance from the launcher; 4800 pixels gives a
            // hitBonus of 4800 and 200 distance units.
            hitBonus = (SpriteEngine.posX[ballId] - SpriteEngine.posX[launchId]) >> 10;
            travelDistance = (SpriteEngine.posX[ballId] - SpriteEngine.posX[launchId]) >> 10;
            redraw = true;
        }

        // spawn obstacles ahead of the camera
        spawnBlock:
        if (SpriteEngine.cameraX >= scrollLimit - (SpriteEngine.viewWidth << 1)) {
            // This fires once the camera is within two view widths of scrollLimit and places the
            // next shape in shapeSlots there.
            shapeIndex++;

            // In mission mode no more shapes appear after the last slot; endless mode starts over
            // at slot 0.
            if (shapeIndex >= shapeSlots.length) {
                if (missionMode)
                    break spawnBlock;
                shapeIndex = 0;
            }

            {
                int p;
                // rightmost starts at 0 and ends as the largest absolute x of the shape's parts.
                int rightmost = 0;
                int shape = shapeSlots[shapeIndex];
                for (p = 0; p < shapeParts[shape].length; p++) {
                    int partType = shapeParts[shape][p][0];
                    int px = scrollLimit + shapeParts[shape][p][1];
                    int py = groundY + shapeParts[shape][p][2];
                    rightmost = Math.max(px, rightmost);
                    int objType = -1;
                    // Part types 0 to 8 map to sprite types; part type 5 picks type 26 or 27 at
                    // random, and any other part type leaves -1.
                    switch (partType) {
                        case 0:
                            objType = 30;
                            break;
                        case 1:
                            objType = 31;
                            break;
                        case 2:
                            objType = 24;
                            break;
                        case 3:
                            objType = 9;
                            break;
                        case 4:
                            objType = 25;
                            break;
                        case 5:
                            objType = (Device.randomInt(1000) & 1) == 0 ? 26 : 27;
                            break;
                        case 6:
                            objType = 29;
                            break;
                        case 7:
                            objType = 32;
                            break;
                        case 8:
                            objType = 34;
                            break;
                    }
                    int startAnim = -1;
                    switch (partType) {
                        case 0:
                            startAnim = SpriteEngine.animTarget;
                            break;
                        case 1:
                        case 3:
                        case 7:
                        case 8:
                            startAnim = 0;
                            break;
                        case 2:
                        case 4:
                            startAnim = SpriteEngine.animActive;
                            break;
                        case 5:
                            startAnim = SpriteEngine.animWalk;
                            break;
                        case 6:
                            startAnim = SpriteEngine.animIdle;
                            break;
                    }
                    // 144 is bits 128 and 16, the bits that the hit test and the view check later
                    // read from an object's flags.
                    int id = SpriteEngine.spawn(objType, px, py, startAnim, 144, 0, 0);
                    if (partType == 2) {
                        // Type 24 objects start on a random animation step, times 3 as for the aim
                        // marker.
                        SpriteEngine.frame[id] = Device.randomInt(SpriteEngine.typeInfo[24][0]) * 3;
                    } else if (partType == 0) {
                        targetListHead = SpriteEngine.linkSprite(targetListHead, id);
                    } else if (SpriteEngine.type[id] == 9) {
                        // A type 9 object gets a type 10 rider attached at its position; later
                        // code reaches the partner through stackNext.
                        int rider = SpriteEngine.spawn(10, SpriteEngine.posX[id] >> 10, SpriteEngine.posY[id] >> 10, SpriteEngine.animRider, 144, 0, 0);
                        SpriteEngine.attach(id, rider);
                    }
                }
                // Because rightmost is absolute, starting at 220 with parts at offsets 0 and 240
                // gives rightmost 460 and a new scrollLimit of 680.
                scrollLimit += rightmost;
                SpriteEngine.scrollBound += rightmost;
            }
        }

        // This cheat key ends the current mission level as if it were cleared.
        if (Progress.cheatsEnabled && Progress.cheatSkipLevels && (Device.keys & 32768) != 0 && !SpriteEngine.isMessageShown() && missionMode) {
            // The key is consumed so one press skips one level.
            Device.consumeKeys(32768);
            phase = 6;
            boolean levelSessionOver = false;
            final int menuId = 6;
            if (level + 1 >= 3) {
                // completedMask holds one bit per modeIndex; the bit is set once and
                // recordCompletion is called on every skip past the third level.
                if ((Progress.completedMask & 1 << modeIndex) == 0) {
                    Progress.completedMask |= 1 << modeIndex;
                }
                SpriteEngine.recordCompletion();
                levelSessionOver = true;
            }
            Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
            Device.textBuffers[3].append(GameStrings.strings[100]);
            // After the last level the message is shown with menu 6 and no continue, otherwise
            // with menu 0 and phase 6 loads the next level.
            SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 2, Device.screenHeight, 16, -1, levelSessionOver ? menuId : 0, !levelSessionOver);
        }
        if (phase == 0) {
            if (!SpriteEngine.isMessageShown()) {
                // Firing is refused while a message is shown or while SpriteEngine.isBusy() is
                // true, and the keys are consumed so one press fires once.
                if ((Device.keys & (16384 | 131072)) != 0 && !SpriteEngine.isBusy()) {
                    Device.consumeKeys(16384 | 131072);
                    // The direction is -aimAngle on the 256-step circle, about 14° to 82° from
                    // horizontal. The ball is first moved 24 units along that direction.
                    int dx = 24 * SpriteEngine.cos(256 - aimAngle);
                    int dy = 24 * SpriteEngine.sinOf(256 - aimAngle);
                    SpriteEngine.posX[ballId] += dx;
                    SpriteEngine.posY[ballId] += dy;
                    // The ball gets speed 16384, which is 16 pixels per frame after the shift by
                    // 10, along the launch angle.
                    SpriteEngine.setMotion(ballId, 256 - aimAngle, 16384, 268435456,
                            SpriteEngine.animFly, -1);
                    // Bit 8 is cleared on the ball at launch, as it is on the trail for a boosted
                    // frame.
                    SpriteEngine.flags[ballId] &= ~8;
                    flashTimer = 15;
                    phase = 1;
                    Device.sound.play((byte) 1, 128, 1);
                } else {
                    // While no fire key is pressed, the angle sweeps back and forth between 10 and 58
                    // in steps of 3.
                    aimAngle += aimStep;
                    if (aimAngle <= 10) {
                        aimStep = -aimStep;
                        aimAngle = 10;
                    } else if (aimAngle >= 58) {
                        aimStep = -aimStep;
                        aimAngle = 58;
                    }
                    updateAimMarker();
                }
            }
        } else if (phase == 5) {
            // Once the end message closes, mission mode turns sound off and jumps out, and endless
            // mode shows a Progress message.
            if (!SpriteEngine.isMessageShown()) {
                if (missionMode) {
                    Device.soundEnabled = false;
                    Progress.jumpTo(-1, -1);
                } else {
                    Progress.showMessage(125, 124, true, false);
                }
            }
        } else if (phase == 6) {
            if (!SpriteEngine.isMessageShown()) {
                // After the third level the game finishes; otherwise the next level starts with
                // three lives.
                if (++level >= 3) {
                    SpriteEngine.finish();
                } else {
                    setupLevel(-1);
                }
            }
        } else if (phase == 4) {
            if (!SpriteEngine.isMessageShown()) {
                // After the result message closes, no lives means the end phase; otherwise phase 2
                // rewinds for another shot.
                if (lives <= 0) {
                    phase = 5;
                } else {
                    phase = 2;
                }
            }
        } else if (phase == 2) {
            softKey = 1;
            refreshAll = true;
            // Phase 2 winds the distance, angle and boost gauges back to their start values. The
            // round resets only after all three have settled and the camera has stopped.
            if (travelDistance > 0) {
                softKey = 0;
                // The distance shown winds down 96 pixels per frame, so 4800 pixels take 50
                // frames.
                travelDistance = Math.max(travelDistance - 96, 0);
            }
            if (aimAngle > 10) {
                softKey = 0;
                // The step is made positive so the subtraction always moves the angle down toward
                // 10; from 40 with a step of 3 it takes 10 frames.
                if (aimStep < 0) {
                    aimStep = -aimStep;
                }
                aimAngle = Math.max(aimAngle - aimStep, 10);
                updateAimMarker();
            }
            if (boostLeft < 45) {
                softKey = 0;
                boostLeft = Math.min(boostLeft + 2, 45);
            }
            // softKey is used here only as an all-settled flag. It is given its soft-key
            // meaning later in this method.
            if (softKey != 0 && !SpriteEngine.scrolling) {
                resetRound();
            }
        } else if (phase == 3) {
            // Once the catcher has carried the ball to y 72 pixels (73728 in scaled units), the
            // ball is released at angle 8 with the catcher's x speed, and the catcher is sent 240
            // pixels right and above the top.
            if (SpriteEngine.posY[catcherId] >= 73728) {
                SpriteEngine.setMotion(ballId, 8, SpriteEngine.velX[catcherId], 268435456, -1, -1);
                SpriteEngine.setAnimation(ballId, SpriteEngine.animFly, 0, false);
                SpriteEngine.moveSprite(catcherId, SpriteEngine.posX[catcherId] + 240 * 1024, -(SpriteEngine.height[catcherId] << 10), 16384, -1, -1);
                phase = 1;
            }
        } else if (phase == 1) {
            // Holding fire in flight boosts the shot and uses up one of 45 boost units per frame.
            // The boost cheat (cheatFreeShop) keeps the units.
            if (boostLeft > 0 && (Device.keys & (16384 | 131072)) != 0) {
                powerShot = true;
                // boostLeft is not spent when both the cheat switch and cheatFreeShop are on.
                if (!Progress.cheatsEnabled || !Progress.cheatFreeShop)
                    boostLeft--;
                SpriteEngine.flags[trailId] &= ~8;
            } else {
                powerShot = false;
            }
            // One flash sprite is spawned at the ball on each of the next flashTimer frames.
            if (flashTimer > 0) {
                flashTimer--;
                SpriteEngine.spawn(7, SpriteEngine.posX[ballId] >> 10, SpriteEngine.posY[ballId] >> 10, SpriteEngine.animFlash, 64, 0, 0);
            }
            // frameTop is the top offset of the ball's current frame, scaled like the positions.
            int frameIndex = SpriteEngine.typeInfo[SpriteEngine.type[ballId]][2] + SpriteEngine.animations[SpriteEngine.anim[ballId]][SpriteEngine.frame[ballId]];
            int frameTop = SpriteEngine.frames[frameIndex][1] << 10;
            // The ball has risen above the top of the world, so the catcher object (catcherId) is
            // placed just above it and phase 3 carries the ball down.
            if (SpriteEngine.velY[ballId] <= 0 && SpriteEngine.posY[ballId] < frameTop) {
                SpriteEngine.setAnimation(ballId, SpriteEngine.animCaught, 0, false);
                phase = 3;
                SpriteEngine.velX[ballId] = SpriteEngine.velY[ballId] = 0;
                SpriteEngine.flags[ballId] &= ~0x10000000;
                SpriteEngine.posX[catcherId] = SpriteEngine.posX[ballId];
                // The catcher is placed so its frame ends at the top of the world, with the ball
                // 15 pixels below its origin, and both then move together with the same setMotion
                // values.
                SpriteEngine.posY[catcherId] = -(SpriteEngine.height[catcherId]
                        + SpriteEngine.frames[SpriteEngine.typeInfo[SpriteEngine.type[catcherId]][2] + SpriteEngine.animations[SpriteEngine.anim[catcherId]][SpriteEngine.frame[catcherId]]][1]) << 10;
                SpriteEngine.posX[ballId] = SpriteEngine.posX[catcherId];
                SpriteEngine.posY[ballId] = SpriteEngine.posY[catcherId] + 15 * 1024;
                SpriteEngine.setMotion(catcherId, 8, 16384, 0, -1, -1);
                SpriteEngine.setMotion(ballId, 8, 16384, 0, -1, -1);
            } else if (SpriteEngine.posY[ballId] + 13 * 1024 >= groundY << 10) {
                SpriteEngine.posY[ballId] = (groundY - 13) << 10;
                if (powerShot) {
                    SpriteEngine.spawn(8, SpriteEngine.posX[ballId] >> 10, groundY, SpriteEngine.animDustA, 65, 0, 0);
                    SpriteEngine.spawn(8, SpriteEngine.posX[ballId] >> 10, groundY, SpriteEngine.animDustB, 65, 0, 0);
                }
                // Ground bounces keep 80 * 1024 / 102400 = 0.8 of velocity with boost and 0.4
                // without; velX 10240 becomes 8192 or 4096. The long math keeps the product from
                // overflowing int.
                SpriteEngine.velX[ballId] = (int) ((long) SpriteEngine.velX[ballId] * (powerShot ? 80 * 1024l : 40 * 1024) / 102400l);
                // Gravity is added to velY before scaling, so the bounce loses this frame's
                // gravity step too.
                SpriteEngine.velY[ballId] = (int) ((long) (SpriteEngine.velY[ballId] + SpriteEngine.gravity) * (powerShot ? 80 * 1024l
                        : 40 * 1024) / 102400l);
                // The ball rests when both velocities are below 2048 after scaling; the test is
                // signed, so negative values always pass it.
                boolean finalBounce = SpriteEngine.velX[ballId] < 2048 && SpriteEngine.velY[ballId] < 2048;
                if (finalBounce) {
                    SpriteEngine.posY[ballId] = groundY << 10;
                    SpriteEngine.velX[ballId] = SpriteEngine.velY[ballId] = 0;
                    SpriteEngine.flags[ballId] &= ~0x10000000;
                    // Bit 64 marks the ball as resting, which stops the hit tests below.
                    SpriteEngine.flags[ballId] |= 64;
                    SpriteEngine.setAnimation(ballId, SpriteEngine.animRest, 0, false);
                    Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
                    phase = 4;
                    // A life is lost per shot unless both the cheat switch and cheatInvincible are
                    // on.
                    if (!Progress.cheatsEnabled || !Progress.cheatInvincible)
                        lives--;
                    int menuId = 0;
                    // Bonuses are banked before the result text, so the endless game-over text
                    // shows the final score.
                    score += hitBonus + shotBonus;
                    hitBonus = 0;
                    shotBonus = 0;
                    redraw = true;
                    boolean canContinue = true;
                    if (missionMode) {
                        // Success needs travelDistance / 24 at or above the level's target; this
                        // is tested before lives, so a goal reached on the last shot still clears
                        // the level.
                        if ((travelDistance / 24) >= targetDistance) {
                            Device.textBuffers[3].append(GameStrings.strings[100]);
                            phase = 6;
                            // Clearing the third level records completion and sets the mode's bit
                            // in completedMask.
                            if (level + 1 >= 3) {
                                if ((Progress.completedMask & 1 << modeIndex) == 0) {
                                    Progress.completedMask |= 1 << modeIndex;
                                }
                                SpriteEngine.recordCompletion();
                                // Menu 6 follows the final level, 2 a mission out of lives and 3
                                // an endless game over; 0 keeps playing.
                                menuId = 6;
                            }
                            canContinue = false;
                        } else if (lives <= 0) {
                            Device.textBuffers[3].append(GameStrings.strings[99]);
                            menuId = 2;
                            canContinue = false;
                        } else {
                            Device.textBuffers[3].append(GameStrings.strings[101]);
                        }
                    } else {
                        if (lives <= 0) {
                            Device.textBuffers[3].append(GameStrings.strings[103]);
                            Device.textBuffers[3].append(score);
                            menuId = 3;
                            canContinue = false;
                        } else {
                            Device.textBuffers[3].append(GameStrings.strings[102]);
                        }
                    }
                    SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 2, Device.screenHeight, 16, -1, menuId, canContinue);
                } else {
                    // A bounce that is not final sends the ball back up with the scaled vertical
                    // speed.
                    SpriteEngine.velY[ballId] = -SpriteEngine.velY[ballId];
                    SpriteEngine.setAnimation(ballId, SpriteEngine.animFly, 0, false);
                }
            } else if ((SpriteEngine.flags[ballId] & 64) == 0) {
                sweepX = SpriteEngine.posX[ballId] >> 10;
                sweepY = SpriteEngine.posY[ballId] >> 10;
                sweepEndX = sweepX;
                sweepEndY = sweepY;
                // The previous position subtracts this frame's velocity and gravity from the
                // current one, matching how flight moves the ball each frame.
                prevX = (SpriteEngine.posX[ballId] - SpriteEngine.velX[ballId]) >> 10;
                prevY = (SpriteEngine.posY[ballId] - SpriteEngine.velY[ballId] - SpriteEngine.gravity) >> 10;
                for (int o = SpriteEngine.firstSprite; o >= 0; o = SpriteEngine.nextSprite[o]) {
                    // Only objects with bit 128 set and bit 64 clear are tested, so knocked or
                    // triggered objects no longer block the ball.
                    if ((SpriteEngine.flags[o] & 192) != 128)
                        continue;
                    boolean hit = false;
                    hitLeftEdge = hitTopEdge = hitBottomEdge = false;
                    hitPadding = 13;
                    if (SpriteEngine.type[o] == 31 || SpriteEngine.type[o] == 34)
                        hitPadding += 6;
                    int partFrame = SpriteEngine.typeInfo[SpriteEngine.type[o]][2] + SpriteEngine.animations[SpriteEngine.anim[o]][SpriteEngine.frame[o]];
                    // The box is the object's frame offset from its origin grown by hitPadding on
                    // all sides; a width of 30 with padding 13 gives 56.
                    targetLeft = (SpriteEngine.posX[o] >> 10) + SpriteEngine.frames[partFrame][0] - hitPadding;
                    targetTop = (SpriteEngine.posY[o] >> 10) + SpriteEngine.frames[partFrame][1] - hitPadding;
                    targetWidth = SpriteEngine.width[o] + (hitPadding << 1);
                    targetHeight = SpriteEngine.height[o] + (hitPadding << 1);
                    // Broad check that the path ends inside or jumps across the padded box in x,
                    // combined with the y cases, before the exact edge tests below.
                    if (((prevX < targetLeft + targetWidth && sweepEndX < targetLeft + targetWidth
                            && sweepEndX > targetLeft)
                            || prevX < targetLeft && sweepEndX > targetLeft + targetWidth)
                            && (SpriteEngine.velY[ballId] > 0
                            && ((prevY < targetTop + targetHeight && sweepEndY < targetTop + targetHeight
                            && sweepEndY > targetTop)
                            || prevY < targetTop && sweepEndY > targetTop + targetHeight)
                            || (prevY > targetTop && sweepEndY > targetTop
                            && sweepEndY < targetTop + targetHeight)
                            || (prevY > targetTop + targetHeight && sweepEndY < targetTop))) {
                        // The horizontal edge tested is the box top when the ball falls (velY > 0)
                        // and the box bottom when it rises. A crossing there sets hitTopEdge on the
                        // way down and hitBottomEdge on the way up.
                        segX1 = targetLeft;
                        segX2 = targetLeft + targetWidth;
                        if (SpriteEngine.velY[ballId] > 0) {
                            segY1 = targetTop;
                        } else {
                            segY1 = targetTop + targetHeight;
                        }
                        segY2 = segY1;
                        // intersects leaves the crossing point in SpriteEngine.hitX and hitY; a
                        // crossing must lie strictly between the edge's ends to count.
                        if (SpriteEngine.intersects(prevX, prevY, sweepEndX, sweepEndY, segX1, segY1, segX2, segY2)) {
                            if (SpriteEngine.hitX > segX1 && SpriteEngine.hitX < segX2) {
                                if (SpriteEngine.velY[ballId] > 0) {
                                    hitTopEdge = true;
                                } else {
                                    hitBottomEdge = true;
                                }
                            }
                        }
                        // The left edge is tried only if neither horizontal edge was crossed, and
                        // it sets hitLeftEdge.
                        if (!hitTopEdge && !hitBottomEdge) {
                            segX1 = segX2 = targetLeft;
                            segY1 = targetTop;
                            segY2 = targetTop + targetHeight;
                            if (SpriteEngine.intersects(prevX, prevY, sweepEndX, sweepEndY, segX1, segY1, segX2, segY2)) {
                                if (SpriteEngine.hitY > segY1 && SpriteEngine.hitY < segY2) {
                                    hitLeftEdge = true;
                                }
                            }
                        }
                        if (hitLeftEdge || hitBottomEdge || hitTopEdge)
                            hit = true;
                    }
                    if (hit) {
                        int target = o;

                        isBomb = false;
                        explodes = false;
                        stopBall = false;
                        collided = true;
                        // bounceAngle reflects the ball's heading and is kept between 128 and 235;
                        // a heading of 40 gives 216 and one of 200 gives 56, which becomes 200.
                        bounceAngle = 256 - SpriteEngine.angle(SpriteEngine.velX[ballId], SpriteEngine.velY[ballId]);
                        if (bounceAngle < 128)
                            bounceAngle = 256 - bounceAngle;
                        if (bounceAngle > 235)
                            bounceAngle = 235;
                        // Every hit scores bounceScore, 1250 with boost and 350 without, unless
                        // the object type clears it.
                        bounceScore = powerShot ? 1250 : 350;
                        redraw = true;
                        bounceDamping = 100;
                        bounceForce = 16384;

                        // Type 32 explodes on a left or top hit and type 30 stops the ball only on
                        // a top hit; damping is 120 percent with boost and 60 without in each case
                        // that sets it.
                        if (SpriteEngine.type[target] == 32) {
                            if (hitLeftEdge || hitTopEdge) {
                                explodes = true;
                                bounceDamping = powerShot ? 120 : 60;
                                SpriteEngine.flags[target] |= 64;
                            }
                        } else if (SpriteEngine.type[target] == 30) {
                            if (hitTopEdge) {
                                stopBall = true;
                                bounceDamping = powerShot ? 120 : 60;
                            }
                        } else if (SpriteEngine.type[target] == 31) {
                            // Type 31 always explodes and becomes an explosion sprite below, and
                            // restarts the flash for 10 frames.
                            isBomb = true;
                            explodes = true;
                            bounceDamping = powerShot ? 120 : 60;
                            SpriteEngine.flags[target] |= 64;
                            flashTimer = 10;
                        } else if (SpriteEngine.type[target] == 24) {
                            if (hitTopEdge || hitLeftEdge) {
                                // Type 24 only acts on a falling ball: boost multiplies its fall
                                // speed by 1.2, while an unboosted hit scores nothing, and the
                                // ball then leaves upward.
                                if (SpriteEngine.velY[ballId] > 0) {
                                    stopBall = false;
                                    if (powerShot) {
                                        SpriteEngine.velY[ballId] *= 120;
                                        SpriteEngine.velY[ballId] /= 100;
                                    } else {
                                        bounceScore = 0;
                                    }
                                    // min(v, -v) makes velY negative with the same size, 9000
                                    // becomes -9000, and the next line makes it at least 6144
                                    // upward while velX becomes at least 6144 forward.
                                    SpriteEngine.velY[ballId] = Math.min(SpriteEngine.velY[ballId], -SpriteEngine.velY[ballId]);
                                    SpriteEngine.velY[ballId] = Math.min(SpriteEngine.velY[ballId], -6 * 1024);
                                    SpriteEngine.velX[ballId] = Math.max(SpriteEngine.velX[ballId], 6 * 1024);
                                }
                            }
                        } else if (SpriteEngine.type[target] == 10 || SpriteEngine.type[target] == 9) {
                            // Type 9 or 10 is knocked away with its partner, both marked with bit
                            // 64, and the partner copies its velocity.
                            SpriteEngine.setMotion(target, 32, 3 * 1024, 268435456, -1, -1);
                            SpriteEngine.flags[target] |= 64;
                            SpriteEngine.flags[SpriteEngine.stackNext[target]] |= 64;
                            SpriteEngine.velX[SpriteEngine.stackNext[target]] = SpriteEngine.velX[target];
                            SpriteEngine.velY[SpriteEngine.stackNext[target]] = SpriteEngine.velY[target];
                            SpriteEngine.flags[SpriteEngine.stackNext[target]] |= 0x10000000 | 64;
                            explodes = true;
                            bounceDamping = powerShot ? 120 : 60;
                        } else if (SpriteEngine.type[target] == 34 || SpriteEngine.type[target] == 25) {
                            // Types 34 and 25 stop the ball at angle -21; type 25 jumps to
                            // animation step 3 and type 34 is sent moving right.
                            bounceAngle = -21;
                            stopBall = true;
                            SpriteEngine.flags[target] |= 64;
                            if (SpriteEngine.type[target] == 25) {
                                SpriteEngine.anim[target] = -1;
                                SpriteEngine.setAnimation(target, SpriteEngine.animActive, 3, true);
                                bounceDamping = powerShot ? 120 : 60;
                            } else {
                                SpriteEngine.setVelocity(target, 4 * 1024, 0, 536870912, -1, -1);
                                bounceDamping = powerShot ? 120 : 60;
                            }
                        } else if (SpriteEngine.type[target] == 27 || SpriteEngine.type[target] == 26) {
                            // Types 26 and 27 react only to a top or bottom hit; a bottom hit
                            // mirrors the bounce angle, and the object is launched at angle 202.
                            if (hitTopEdge || hitBottomEdge) {
                                stopBall = true;
                                SpriteEngine.flags[target] |= 64;
                                bounceDamping = powerShot ? 120 : 60;
                                if (hitBottomEdge)
                                    bounceAngle = 256 - bounceAngle;
                                SpriteEngine.setMotion(target, 202, 16384, 268435456, -1, -1);
                            }
                        } else if (SpriteEngine.type[target] == 29) {
                            explodes = true;
                            bounceDamping = powerShot ? 120 : 60;
                            SpriteEngine.flags[target] |= 64;
                            SpriteEngine.setAnimation(target, SpriteEngine.animTrigger, 0, true);
                        }
                        shotBonus += bounceScore;
                        // An explosion always stops the ball and sends it off at angle 224.
                        if (explodes) {
                            stopBall = true;
                            bounceAngle = 224;
                        }
                        if (stopBall) {
                            if (collided) {
                                // The ball is moved to the crossing point only when its previous
                                // position was outside the edge it crossed.
                                if (hitLeftEdge && prevX < targetLeft) {
                                    SpriteEngine.posX[ballId] = SpriteEngine.hitX << 10;
                                    SpriteEngine.posY[ballId] = SpriteEngine.hitY << 10;
                                } else if (hitTopEdge && prevY < targetTop) {
                                    SpriteEngine.posX[ballId] = SpriteEngine.hitX << 10;
                                    SpriteEngine.posY[ballId] = SpriteEngine.hitY << 10;
                                } else if (hitBottomEdge && prevY > targetTop + targetHeight) {
                                    SpriteEngine.posX[ballId] = SpriteEngine.hitX << 10;
                                    SpriteEngine.posY[ballId] = SpriteEngine.hitY << 10;
                                }
                            }
                            // The bomb object turns into type 5 with the explosion animation and
                            // bits 64 and 1.
                            if (isBomb) {
                                int bombObj = target;
                                SpriteEngine.type[bombObj] = 5;
                                SpriteEngine.flags[bombObj] |= 64 | 1;
                                SpriteEngine.setAnimation(bombObj, SpriteEngine.animExplode, 0, true);
                            }
                            if (SpriteEngine.velX[ballId] == 0)
                                bounceForce = 0;
                            else {
                                // The ball's speed is estimated from velX and the cosine of its
                                // heading and made positive; a zero velX skips the division.
                                bounceForce = (SpriteEngine.velX[ballId] / SpriteEngine.cos(SpriteEngine.angle(SpriteEngine.velX[ballId], SpriteEngine.velY[ballId]))) << 10;
                                if (bounceForce < 0)
                                    bounceForce = -bounceForce;
                            }
                            // Damping is a percentage; a force of 20000 at 60 becomes 12000.
                            // Explosions keep at least 16384, all bounces are capped at 32768, and
                            // anything below 6144 becomes 6144 at angle 224.
                            bounceForce = bounceDamping * bounceForce / 100;
                            if (explodes)
                                bounceForce = Math.max(16384, bounceForce);
                            if (bounceForce > 32768)
                                bounceForce = 32768;
                            if (bounceForce < 6 * 1024) {
                                bounceForce = 6 * 1024;
                                bounceAngle = 224;
                            }
                            SpriteEngine.setMotion(ballId, bounceAngle, bounceForce, 268435456, -1, -1);
                            SpriteEngine.setAnimation(ballId, SpriteEngine.animFly, 0, false);
                        }
                        // Stopping at the first hit keeps one object from changing the ball twice
                        // in a frame.
                        break;
                    }
                }
            }
            // While boosting, the trail sprite is kept on the ball.
            if (powerShot) {
                SpriteEngine.posX[trailId] = SpriteEngine.posX[ballId];
                SpriteEngine.posY[trailId] = SpriteEngine.posY[ballId];
            }
        }
        Object unused = null;
        // frameCounter times 8 wraps at 256, so the wave repeats every 32 frames, and adding only
        // its change keeps each object's offset bounded.
        int wave = SpriteEngine.sinOf(frameCounter << 3 & 255);
        int waveScale = 0;
        for (int oi = SpriteEngine.firstSprite; oi >= 0; oi = SpriteEngine.nextSprite[oi]) {
            bobVertical = false;
            bobHorizontal = false;
            // Targets bob vertically with scale 12, idle type 9 objects on both axes with scale
            // 24, and drifting types 26 and 27 vertically with scale 6.
            if (SpriteEngine.type[oi] == 30) {
                bobVertical = true;
                waveScale = 12;
            }
            if (SpriteEngine.type[oi] == 26 || SpriteEngine.type[oi] == 27) {
                // A launched 26 or 27 gets bit 4, as objects behind the camera do, once it reaches
                // groundY.
                if ((SpriteEngine.flags[oi] & 268435456) != 0) {
                    if (SpriteEngine.posY[oi] >> 10 >= groundY) {
                        SpriteEngine.flags[oi] |= 4;
                    }
                    waveScale = 0;
                } else {
                    bobVertical = true;
                    int screenX = (SpriteEngine.posX[oi] >> 10) - SpriteEngine.cameraX;
                    // A 26 or 27 starts drifting left at a random speed from
                    // Device.randomRange(1536, 2304) once it is within one width of the right
                    // screen edge, and gets bit 4 after leaving the left edge.
                    if (SpriteEngine.velX[oi] == 0) {
                        if (screenX < Device.screenWidth + SpriteEngine.width[oi]) {
                            SpriteEngine.setVelocity(oi, -Device.randomRange(1536, 2304), 0, 0, -1, -1);
                        }
                    } else if (screenX < -SpriteEngine.width[oi])
                        SpriteEngine.flags[oi] |= 4;
                    waveScale = 6;
                }
            }
            if (SpriteEngine.type[oi] == 9) {
                if ((SpriteEngine.flags[oi] & 64) != 0) {
                    // A knocked type 9 that reaches the ground stops, turns into a type 5
                    // explosion and drops and detaches its rider.
                    if (SpriteEngine.posY[oi] >= groundY << 10) {
                        SpriteEngine.posY[oi] = groundY << 10;
                        SpriteEngine.velX[oi] = SpriteEngine.velY[oi] = 0;
                        SpriteEngine.flags[oi] &= ~(0x10000000 | 64);
                        SpriteEngine.flags[oi] |= 128 | 1;
                        SpriteEngine.type[oi] = 5;
                        SpriteEngine.setAnimation(oi, SpriteEngine.animExplode, 0, true);
                        SpriteEngine.flags[SpriteEngine.stackNext[oi]] |= 4;
                        SpriteEngine.detach(oi, SpriteEngine.stackNext[oi]);
                    }
                    waveScale = 0;
                } else {
                    bobVertical = true;
                    bobHorizontal = true;
                    waveScale = 24;
                }
            }
            if (bobVertical)
                SpriteEngine.posY[oi] += (wave - lastWave) * waveScale;
            if (bobHorizontal)
                SpriteEngine.posX[oi] += (wave - lastWave) * waveScale;
        }
        lastWave = wave;
        for (int oi = SpriteEngine.firstSprite; oi >= 0; oi = SpriteEngine.nextSprite[oi]) {
            if (SpriteEngine.type[oi] == 30 || SpriteEngine.type[oi] == 31 || SpriteEngine.type[oi] == 24 || SpriteEngine.type[oi] == 9 || SpriteEngine.type[oi] == 10
                    || SpriteEngine.type[oi] == 25 || SpriteEngine.type[oi] == 26 || SpriteEngine.type[oi] == 27 || SpriteEngine.type[oi] == 29
                    || SpriteEngine.type[oi] == 32 || SpriteEngine.type[oi] == 34) {
                // Obstacles more than twice their width behind the camera are unlinked from the
                // target list if needed and get bit 4; those within twice their width of the
                // view's right edge lose bit 16.
                if ((SpriteEngine.posX[oi] >> 10) + (SpriteEngine.width[oi] << 1) < SpriteEngine.cameraX) {
                    if (SpriteEngine.type[oi] == 30)
                        targetListHead = SpriteEngine.unlinkSprite(targetListHead, oi);
                    SpriteEngine.flags[oi] |= 4;
                } else if (((SpriteEngine.posX[oi] >> 10) - (SpriteEngine.width[oi] << 1)) < (SpriteEngine.cameraX + SpriteEngine.viewWidth)) {
                    if ((SpriteEngine.flags[oi] & 16) != 0) {
                        SpriteEngine.flags[oi] &= ~16;
                    }
                }
                // A rider that is still present follows its partner's position each frame.
                if (SpriteEngine.type[oi] == 10 && (SpriteEngine.flags[oi] & 4) == 0) {
                    SpriteEngine.posX[oi] = SpriteEngine.posX[SpriteEngine.stackNext[oi]];
                    SpriteEngine.posY[oi] = SpriteEngine.posY[SpriteEngine.stackNext[oi]];
                }
            }
        }
        // In phase 2 the camera eases back to the launcher, and the rewind waits for its scrolling
        // to end; otherwise it follows the ball.
        if (phase == 2) {
            SpriteEngine.focus(SpriteEngine.posX[launchId], SpriteEngine.posY[launchId], true);
        } else {
            SpriteEngine.focus(SpriteEngine.posX[ballId], SpriteEngine.posY[ballId], false);
        }
        int iconStyle;
        // Soft key 56 shows during flight, 57 while aiming and none otherwise. needsInit is
        // raised only when these values change.
        switch (phase) {
            case 1:
            case 3:
                softKey = 56;
                iconStyle = 1;
                break;
            case 0:
                softKey = 57;
                iconStyle = 1;
                break;
            default:
                softKey = 0;
                iconStyle = 0;
                break;
        }
        if (softKeyIcon != softKey || softKeyStyle != iconStyle) {
            softKeyIcon = softKey;
            softKeyStyle = iconStyle;
            needsInit = true;
        }
        // dirtyMask is cleared and rebuilt from the checks below, so only changed HUD parts are
        // marked.
        int repaintBits = dirtyMask = 0;
        if (phase == 0 || refreshAll) {
            // The angle gauge shows 0..48 (aimAngle minus its minimum 10). Bit 1 marks it dirty,
            // bit 4 the boost gauge and bit 2 the number display.
            int angle = aimAngle - 10;
            if (displayedLives != angle || bar1Max != 48 || refreshAll) {
                displayedLives = angle;
                bar1Max = 48;
                repaintBits |= 1;
            }
        }
        // The boost gauge is refreshed during flight or on a full refresh when boostLeft differs
        // from the shown value.
        if ((phase == 1 || phase == 3 || refreshAll)
                && (targetCount != boostLeft || bar3Max != 45 || refreshAll)) {
            targetCount = boostLeft;
            bar3Max = 45;
            repaintBits |= 4;
        }
        if (phase == 1 || phase == 3 || refreshAll
                || (!missionMode && redraw)) {
            // Mission mode shows distance units; endless mode shows the running score with pending
            // bonuses, so 3000 plus 150 plus 350 shows 3500.
            if (missionMode) {
                int dist = travelDistance / 24;
                if (displayedScore != dist || refreshAll) {
                    displayedScore = dist;
                    repaintBits |= 2;
                }
            } else if (displayedScore != score + hitBonus + shotBonus) {
                displayedScore = score + hitBonus + shotBonus;
                repaintBits |= 2;
            }
        }
        dirtyMask = repaintBits;
        // refreshAll lasts one frame; paths that need a full refresh set it again.
        refreshAll = false;
    }

    @Override
    public final void saveState(DataOutputStream o) throws IOException {
        // The order is lives, score, level, mode, then 8 slot indexes only in endless mode. loadState
        // reads the same order. Object positions are not saved, so a load restarts the round.
        if (o != null) {
            o.writeInt(lives);
            o.writeInt(score);
            o.writeInt(level);
            o.writeBoolean(missionMode);
            // Endless mode always has eight slots, which is why exactly eight are written.
            if (!missionMode) {
                for (int i = 0; i < 8; i++)
                    o.writeInt(shapeSlots[i]);
            }
        }
    }

    @Override
    public final void loadState(DataInputStream i) throws IOException {
        setupScene();
        needsInit = true;
        // These defaults are used only when no stream is given.
        int loadedRemainingLives = 3;
        int[] loadedShapeSlots = new int[8];
        if (i != null) {
            loadedRemainingLives = i.readInt();
            score = i.readInt();
            level = i.readInt();
            missionMode = i.readBoolean();
            if (!missionMode) {
                for (int j = 0; j < 8; j++)
                    loadedShapeSlots[j] = i.readInt();
            }
        }
        // setupLevel allocates the 8 endless slots, and the saved ones are then written over the
        // random ones. Obstacles spawn only in update, so the saved layout is used from the first
        // spawn.
        setupLevel(loadedRemainingLives);
        if (!missionMode) {
            for (int j = 0; j < 8; j++)
                shapeSlots[j] = loadedShapeSlots[j];
        }
        // Colours are set again because the loaded mode may differ from the previous one.
        bar1Back = bar1Colors[missionMode ? 0 : 1][0];
        bar1Good = bar1Colors[missionMode ? 0 : 1][1];
        bar1Fair = bar1Colors[missionMode ? 0 : 1][2];
        bar1Warn = bar1Colors[missionMode ? 0 : 1][3];
        bar1Danger = bar1Colors[missionMode ? 0 : 1][4];
    }
}
