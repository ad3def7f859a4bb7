import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CannonBall extends GameMode {
    private static int viewWidth = MainCanvas.screenWidth;
    /**
     * 334 / 15 is integer division, so 22. The top 22 pixels are left to the HUD, and the same
     * offset goes to setViewport and every draw call.
     */
    private static int viewHeight = MainCanvas.screenHeight - 334 / 15;
    private static int phase = 0;
    private static int[] cannonSlots = null;
    private static int shotIndex = -1;
    private static int targetDistance;
    private static final int[][] slotTable = { { 0, 1 }, { 2, 3, 4 }, { 1, 2, 3 } };
    private static final int[] targetDistances = { 50, 65, 80 };
    private static int shapeCount;
    private static int[][][] shapeParts = null;
    private static int[] shapeWeights = null;
    private static int scrollLimit = 220;
    private static int flashTimer;
    private static int aimPower;
    private static int aimStep;
    private static int groundY;
    private static int travelDistance;
    private static int aimAngle = 45;
    private static int ballId;
    private static int launchId;
    private static int markerId;
    private static int aimMarkerId;
    private static int targetId;
    private static int trailId;
    private static int targetListHead;
    private static int[][] levelStats = null;
    private static int hitBonus = 0;
    private static int shotBonus = 0;
    private static int lastWindOffset;
    private static int frameCounter;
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
    private static int hitPadding;
    private static boolean hitTop;
    private static boolean hitLeft;
    private static boolean hitRight;
    private static boolean stopBall;
    private static boolean explodes;
    private static boolean isBomb;
    private static boolean collided;
    private static boolean powerShot;
    private static int bounceForce;
    private static int bounceDamping;
    private static int bounceAngle;
    private static int bounceScore;
    private static boolean redraw;
    private static boolean isMoving;
    private static boolean isFalling;

    public CannonBall() {
        softKeyIcon = 0;
        softKeyMode = 0;
        hudLayout = 909;
        hudVisible = true;
        panelFlags = -8189;
        panelColor = 2132000;
        panelLight = 16772096;
        panelText = -1;
        panelAlert = 16711680;
        // levelStats is static, so it is built once and shared by every instance.
        if (levelStats == null) {
            levelStats = new int[][] { { -1073749102, 2132000, 16772096, -1, 16711680 }, { -254, 2132000, 16772096, -1, 16711680 } };
        }
        barFlags = -6141;
        barColor = 2132000;
        barLight = 16772096;
        barText = -1;
        barAlert = 16711680;
        finalBaseScore = 69;
        progressTotal = 45;
        gaugeTotal = 45;
        showGauge = true;
        showTimer = false;
        levelNames = new String[] {
                "KID", "ALN", "TOM", "FBI",
                "DAN", "KGB", "KEN", "EML",
                "JON", "EXS"
        };
        levelScores = new String[] {
                "30000", "27000", "24000", "21000",
                "18000", "15000", "12000", "9000",
                "6000", "3000"
        };
        levelNames2 = new String[] {
                "KID", "ALN", "TOM", "FBI",
                "DAN", "KGB", "KEN", "EML",
                "JON", "EXS"
        };
        levelScores2 = new String[] {
                "30000", "27000", "24000", "21000",
                "18000", "15000", "12000", "9000",
                "6000", "3000"
        };
    }

    @Override
    public final boolean enterLevel(boolean freshStart, boolean variant, int previousGain) {
        missionMode = variant;
        if (!setupScene())
            return false;
        // When freshStart is false, score, level, lives and cannonSlots are kept.
        if (freshStart) {
            score = 0;
            hitBonus = 0;
            shotBonus = 0;
            level = 0;
            lives = 3;
            travelDistance = 0;
            Engine.cameraX = 0;
            Engine.scrolling = false;
            if (!initCannons(-1))
                return false;
        }
        // Row 0 holds the mission-mode HUD values and row 1 the endless ones.
        modeFlags = levelStats[missionMode ? 0 : 1][0];
        modeColor = levelStats[missionMode ? 0 : 1][1];
        modeLight = levelStats[missionMode ? 0 : 1][2];
        modeText = levelStats[missionMode ? 0 : 1][3];
        modeAlert = levelStats[missionMode ? 0 : 1][4];
        refreshAll = true;
        return true;
    }

    private static boolean loadShapes() {
        DataInputStream shapeStream = null;
        try {
            // Format of "/cb": a count byte, then for each shape a weight byte and a part-count
            // byte, then for each part a type byte and x and y shorts.
            shapeStream = new DataInputStream(MainCanvas.instance.getClass().getResourceAsStream("/cb"));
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
                    // File offsets are scaled by 24. y is negated, so positive values in the file
                    // place a part above the ground line.
                    shapeParts[s][p][1] = 24 * shapeStream.readShort();
                    shapeParts[s][p][2] = -(24 * shapeStream.readShort());
                }
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (shapeStream != null)
                try {
                    shapeStream.close();
                } catch (Exception ignore) {
                }
        }
        return true;
    }

    private static boolean setupScene() {
        Engine.reset();
        Engine.setFrozen(true);
        Engine.gravity = -1536;
        Engine.autoScroll = false;
        Engine.worldHeight = 432;
        Engine.setViewport(22, viewWidth, viewHeight);
        // The view starts at the bottom of the 432-high world.
        Engine.cameraY = Engine.worldHeight - Engine.viewHeight;
        // The ground line is half the floor band's thickness above the world bottom.
        groundY = Engine.worldHeight - ((Engine.floorBottom - Engine.floorTop) >> 1);
        if (!loadShapes())
            return false;
        int camTop = Engine.worldHeight - (Engine.viewHeight >> 1);
        Engine.centerCamera(Engine.viewWidth >> 1, camTop, 36);
        return true;
    }

    private boolean initCannons(int remainingLives) {
        cannonSlots = null;
        if (missionMode) {
            // Mission levels 0..2 use fixed shape lists from slotTable. level must stay below 3.
            cannonSlots = new int[slotTable[level].length];
            for (int s = 0; s < slotTable[level].length; s++)
                cannonSlots[s] = slotTable[level][s];
            targetDistance = targetDistances[level];
        } else {
            // Endless mode draws 8 random shape indexes in 0..shapeCount-1.
            cannonSlots = new int[8];
            for (int s = 0; s < cannonSlots.length; s++)
                cannonSlots[s] = MainCanvas.random(shapeCount);
        }
        // A negative value means start with 3 lives.
        lives = remainingLives < 0 ? 3 : remainingLives;
        return resetRound();
    }

    private boolean resetRound() {
        Engine.clearObjects();
        // This puts the launcher sprite's left edge at x 24 and its extent (index 5) ending on
        // groundY.
        int startX = 24 - Engine.frames[Engine.sprites[21][2]][0];
        int startY = groundY - (Engine.frames[Engine.sprites[21][2]][5] + Engine.frames[Engine.sprites[21][2]][1]);
        launchId = Engine.spawn(21, startX, startY, 0, 0, 0, 0);
        markerId = Engine.spawn(22, startX - 21, startY - 11, 0, 0, 0, 0);
        aimMarkerId = Engine.spawn(23, startX, startY, Engine.animAim, 0, 0, 0);
        ballId = Engine.spawn(28, startX, startY, Engine.animFly, 9, 0, 0);
        trailId = Engine.spawn(35, startX, startY, Engine.animTrail, 9, 0, 0);
        targetId = Engine.spawn(33, -1000, -1000, 0, 2, 0, 0);
        // If any required spawn fails, the round state is left unchanged and false is returned.
        if (launchId >= 0 && markerId >= 0 && ballId >= 0 && targetId >= 0) {
            targetListHead = -1;
            lastWindOffset = 0;
            frameCounter = 0;
            flashTimer = 0;
            Engine.scrollBound = Engine.viewWidth << 4;
            shotIndex = -1;
            scrollLimit = 220;
            // This clears the bits set when the ball came to rest (0x10000000 cleared and 64 set
            // at landing).
            Engine.flags[ballId] &= ~(0x10000000 | 0x40);
            phase = 0;
            aimPower = 10;
            aimStep = 3;
            updateAimMarker();
            travelDistance = 0;
            aimAngle = 45;
            Engine.followCamera(Engine.posX[ballId], Engine.posY[ballId], false);
            MainCanvas.buffers[3].delete(0, MainCanvas.buffers[3].length());
            if (missionMode) {
                MainCanvas.buffers[3].append(Text.strings[74]);
                MainCanvas.buffers[3].append(level + 1);
                MainCanvas.buffers[3].append("\n");
                MainCanvas.buffers[3].append(Text.strings[96]);
                // This is the try number. With 3 lives left it shows 1 of 3.
                MainCanvas.buffers[3].append(3 - lives + 1);
                MainCanvas.buffers[3].append(Text.strings[97]);
                MainCanvas.buffers[3].append(3);
                MainCanvas.buffers[3].append("\n");
                MainCanvas.buffers[3].append(Text.strings[98]);
                MainCanvas.buffers[3].append(targetDistances[level]);
                MainCanvas.buffers[3].append(Text.strings[95]);
            } else {
                MainCanvas.buffers[3].append(Text.strings[96]);
                MainCanvas.buffers[3].append(3 - lives + 1);
                MainCanvas.buffers[3].append(Text.strings[97]);
                MainCanvas.buffers[3].append(3);
            }
            Engine.showMessage(Engine.viewTop + (Engine.viewHeight >> 1), 2, MainCanvas.font, 16, -1, 1, true);
            refreshAll = true;
            // Pending bonuses are added to score and zeroed here and at every landing, so each is
            // counted once.
            score += hitBonus + shotBonus;
            hitBonus = 0;
            shotBonus = 0;
            return true;
        }
        return false;
    }

    @Override
    public final void paint(Graphics g) {
        Engine.drawBackground(g, viewWidth, viewHeight);
        Engine.drawScenery(g, 0, 334 / 15, viewWidth, viewHeight, false);
        // Each target gets a column of icons drawn from the ground up to the top of the view.
        int ptr = targetListHead;
        int iconW = Engine.frames[Engine.sprites[30][2]][5];
        int iconH = Engine.frames[Engine.sprites[30][2]][4];
        while (ptr >= 0) {
            int sx = (Engine.posX[ptr] >> 10) - Engine.cameraX;
            if (sx > -iconH && sx < MainCanvas.screenWidth + iconH) {
                int drawY = groundY - Engine.cameraY;
                while (drawY > 0) {
                    Engine.drawSprite(g, 30, 0, sx, drawY, 20, false, 0, 334 / 15, viewWidth, viewHeight);
                    drawY -= iconW;
                }
            }
            ptr = Engine.linked[ptr];
        }
        Engine.drawObjects(g, 0, 334 / 15, viewWidth, viewHeight);
    }

    private static void updateAimMarker() {
        // aimPower 10..58 maps to frames 0..6, rounded to nearest. For example, 58 gives (48 + 4)
        // / 8 = 6. The frame is multiplied by 3 because the animation holds 3 entries per step.
        int frame = (aimPower - 10 + 4) / 8;
        Engine.anim[aimMarkerId] = -1;
        Engine.setAnimation(aimMarkerId, Engine.animAim, frame * 3, true);
    }

    @Override
    public final void update() {
        // World height and gravity are set again each frame, not taken from the values setupScene
        // left in Engine.
        Engine.worldHeight = 432;
        frameCounter++;
        Engine.gravity = -1536;
        Engine.setFrozen(false);
        int cameraSpace = 0;
        redraw = false;
        // The trail is hidden every frame and shown only while a boost is active.
        Engine.flags[trailId] |= 8;
        if (phase == 1 || phase == 3) {
            // hitBonus is recomputed as the current horizontal distance in pixels, not added up.
            // Only shotBonus builds up across hits.
            hitBonus = (Engine.posX[ballId] - Engine.posX[launchId]) >> 10;
            travelDistance = (Engine.posX[ballId] - Engine.posX[launchId]) >> 10;
            redraw = true;
        }

        // spawn obstacles ahead of the camera
        spawnBlock:
        if (Engine.cameraX >= scrollLimit - (Engine.viewWidth << 1)) {
            // This fires once the camera is within two view widths of scrollLimit and places the
            // next shape in cannonSlots there.
            shotIndex++;

            // In mission mode spawning stops after the last slot. In endless mode the slots repeat
            // from 0.
            if (shotIndex >= cannonSlots.length) {
                if (missionMode)
                    break spawnBlock;
                shotIndex = 0;
            }

            {
                int p;
                int rightmost = 0;
                int slot2 = cannonSlots[shotIndex];
                for (p = 0; p < shapeParts[slot2].length; p++) {
                    int tidx = shapeParts[slot2][p][0];
                    int px = scrollLimit + shapeParts[slot2][p][1];
                    int py = groundY + shapeParts[slot2][p][2];
                    rightmost = Math.max(px, rightmost);
                    int obs = -1;
                    switch (tidx) {
                        case 0:
                            obs = 30;
                            break;
                        case 1:
                            obs = 31;
                            break;
                        case 2:
                            obs = 24;
                            break;
                        case 3:
                            obs = 9;
                            break;
                        case 4:
                            obs = 25;
                            break;
                        case 5:
                            // Shape part 5 picks type 26 or 27 evenly by the parity of the random
                            // value.
                            obs = (MainCanvas.random(1000) & 1) == 0 ? 26 : 27;
                            break;
                        case 6:
                            obs = 29;
                            break;
                        case 7:
                            obs = 32;
                            break;
                        case 8:
                            obs = 34;
                            break;
                    }
                    int aiPat = -1;
                    switch (tidx) {
                        case 0:
                            aiPat = Engine.animTarget;
                            break;
                        case 1:
                        case 3:
                        case 7:
                        case 8:
                            aiPat = 0;
                            break;
                        case 2:
                        case 4:
                            aiPat = Engine.animActive;
                            break;
                        case 5:
                            aiPat = Engine.animWalk;
                            break;
                        case 6:
                            aiPat = Engine.animIdle;
                            break;
                    }
                    int id = Engine.spawn(obs, px, py, aiPat, 144, 0, 0);
                    if (tidx == 2) {
                        // A type 24 starts on a random frame, in steps of 3.
                        Engine.frame[id] = MainCanvas.random(Engine.sprites[24][0]) * 3;
                    } else if (tidx == 0) {
                        // Only type 30 targets go into this list, which paint walks.
                        targetListHead = Engine.listAdd(targetListHead, id);
                    } else if (Engine.type[id] == 9) {
                        // Each type 9 gets a type 10 rider spawned at its pixel position and
                        // attached to it.
                        int pi = Engine.spawn(10, Engine.posX[id] >> 10, Engine.posY[id] >> 10, Engine.animRider, 144, 0, 0);
                        Engine.attach(id, pi);
                    }
                }
                // rightmost is the largest absolute x among the placed parts, never below 0. Both
                // limits advance by it.
                scrollLimit += rightmost;
                Engine.scrollBound += rightmost;
            }
        }

        // This debug key ends the current mission level as if it were cleared.
        if (Menu.debug && Menu.debugSkip && (MainCanvas.keys & 32768) != 0 && !Engine.isMessageShown() && missionMode) {
            MainCanvas.releaseKeys(32768);
            phase = 6;
            boolean levelSessionOver = false;
            final int menuId = 6;
            if (level + 1 >= 3) {
                if ((Menu.completedModes & 1 << modeIndex) == 0) {
                    Menu.completedModes |= 1 << modeIndex;
                }
                Engine.recordCompletion();
                levelSessionOver = true;
            }
            MainCanvas.buffers[3].delete(0, MainCanvas.buffers[3].length());
            MainCanvas.buffers[3].append(Text.strings[100]);
            Engine.showMessage(Engine.viewTop + (Engine.viewHeight >> 1), 2, MainCanvas.font, 16, -1, levelSessionOver ? menuId : 0, !levelSessionOver);
        }
        if (phase == 0) {
            if (!Engine.isMessageShown()) {
                if ((MainCanvas.keys & (16384 | 131072)) != 0 && !Engine.isBusy()) {
                    MainCanvas.releaseKeys((16384 | 131072));
                    // The direction is -aimPower on the 256-step circle, about 14° to 82° from
                    // horizontal. The ball is first moved 24 units along that direction.
                    int ai = 24 * Engine.cos(256 - aimPower);
                    int aj = 24 * Engine.sin(256 - aimPower);
                    Engine.posX[ballId] += ai;
                    Engine.posY[ballId] += aj;
                    Engine.setMotion(ballId, 256 - aimPower, 16384, 268435456,
                            Engine.animFly, -1);
                    Engine.flags[ballId] &= ~8;
                    flashTimer = 15;
                    phase = 1;
                    MainCanvas.sound.play((byte) 1, 128, 1);
                } else {
                    // While no fire key is pressed, power sweeps back and forth between 10 and 58
                    // in steps of 3.
                    aimPower += aimStep;
                    if (aimPower <= 10) {
                        aimStep = -aimStep;
                        aimPower = 10;
                    } else if (aimPower >= 58) {
                        aimStep = -aimStep;
                        aimPower = 58;
                    }
                    updateAimMarker();
                }
            }
        } else if (phase == 5) {
            if (!Engine.isMessageShown()) {
                if (missionMode) {
                    MainCanvas.inGame = false;
                    Menu.open(-1, -1);
                } else {
                    Menu.showScores(125, 124, true, false);
                }
            }
        } else if (phase == 6) {
            if (!Engine.isMessageShown()) {
                // Phase 6 moves to the next level with lives refilled to 3. After level 3 the game
                // ends.
                if (++level >= 3) {
                    Engine.endGame();
                } else {
                    initCannons(-1);
                }
            }
        } else if (phase == 4) {
            if (!Engine.isMessageShown()) {
                // Phase 4 waits for the landing message to be closed before going to game over (5)
                // or the rewind (2).
                if (lives <= 0) {
                    phase = 5;
                } else {
                    phase = 2;
                }
            }
        } else if (phase == 2) {
            cameraSpace = 1;
            refreshAll = true;
            // Phase 2 winds the distance, power and boost gauges back to their start values. The
            // round resets only after all three have settled and the camera has stopped.
            if (travelDistance > 0) {
                cameraSpace = 0;
                travelDistance = Math.max(travelDistance - 96, 0);
            }
            if (aimPower > 10) {
                cameraSpace = 0;
                if (aimStep < 0) {
                    aimStep = -aimStep;
                }
                aimPower = Math.max(aimPower - aimStep, 10);
                updateAimMarker();
            }
            if (aimAngle < 45) {
                cameraSpace = 0;
                aimAngle = Math.min(aimAngle + 2, 45);
            }
            // cameraSpace is used here only as an all-settled flag. It is given its soft-key
            // meaning later in this method.
            if (cameraSpace != 0 && !Engine.scrolling) {
                resetRound();
            }
        } else if (phase == 3) {
            // 73728 is 72 px in 1024-per-pixel units. Once the catcher has come that far down, the
            // ball is released with the catcher's horizontal speed and the catcher flies off 240
            // px to the right.
            if (Engine.posY[targetId] >= 73728) {
                Engine.setMotion(ballId, 8, Engine.velX[targetId], 268435456, -1, -1);
                Engine.setAnimation(ballId, Engine.animFly, 0, false);
                Engine.moveTo(targetId, Engine.posX[targetId] + 240 * 1024, -(Engine.height[targetId] << 10), 16384, -1, -1);
                phase = 1;
            }
        } else if (phase == 1) {
            // Holding fire in flight boosts the shot and uses up one of 45 boost units per frame.
            // Debug infinite boost keeps the units.
            if (aimAngle > 0 && (MainCanvas.keys & (16384 | 131072)) != 0) {
                powerShot = true;
                if (!Menu.debug || !Menu.debugInfiniteBoost)
                    aimAngle--;
                Engine.flags[trailId] &= ~8;
            } else {
                powerShot = false;
            }
            if (flashTimer > 0) {
                flashTimer--;
                Engine.spawn(7, Engine.posX[ballId] >> 10, Engine.posY[ballId] >> 10, Engine.animFlash, 64, 0, 0);
            }
            int frameIndex = Engine.sprites[Engine.type[ballId]][2] + Engine.animations[Engine.anim[ballId]][Engine.frame[ballId]];
            int boty = Engine.frames[frameIndex][1] << 10;
            // The ball has risen above the top of the world, so the catcher object (targetId) is
            // placed just above it and phase 3 carries the ball down.
            if (Engine.velY[ballId] <= 0 && Engine.posY[ballId] < boty) {
                Engine.setAnimation(ballId, Engine.animCaught, 0, false);
                phase = 3;
                Engine.velX[ballId] = Engine.velY[ballId] = 0;
                Engine.flags[ballId] &= ~(0x10000000);
                Engine.posX[targetId] = Engine.posX[ballId];
                Engine.posY[targetId] = -(Engine.height[targetId]
                        + Engine.frames[Engine.sprites[Engine.type[targetId]][2] + Engine.animations[Engine.anim[targetId]][Engine.frame[targetId]]][1]) << 10;
                Engine.posX[ballId] = Engine.posX[targetId];
                // The ball hangs 15 px below the catcher.
                Engine.posY[ballId] = Engine.posY[targetId] + 15 * 1024;
                Engine.setMotion(targetId, 8, 16384, 0, -1, -1);
                Engine.setMotion(ballId, 8, 16384, 0, -1, -1);
            } else if (Engine.posY[ballId] + 13 * 1024 >= groundY << 10) {
                Engine.posY[ballId] = (groundY - 13) << 10;
                if (powerShot) {
                    Engine.spawn(8, Engine.posX[ballId] >> 10, groundY, Engine.animDustA, 65, 0, 0);
                    Engine.spawn(8, Engine.posX[ballId] >> 10, groundY, Engine.animDustB, 65, 0, 0);
                }
                // Multiplying by 80 * 1024 / 102400 keeps 0.8 of the speed on a boosted bounce and
                // 0.4 otherwise. The long cast matters because velX * 81920 overflows int once
                // velX passes about 26200. For example, velX 10240 becomes 8192 when boosted and
                // 4096 when not.
                Engine.velX[ballId] = (int) ((long) Engine.velX[ballId] * (powerShot ? 80 * 1024l : 40 * 1024) / 102400l);
                Engine.velY[ballId] = (int) ((long) (Engine.velY[ballId] + Engine.gravity) * (powerShot ? 80 * 1024l
                        : 40 * 1024) / 102400l);
                // This runs before velY is flipped, so it tests the damped downward speed. Both
                // components must drop below 2048 (2 px per frame) for the ball to settle.
                boolean finalBounce = Engine.velX[ballId] < 2048 && Engine.velY[ballId] < 2048;
                if (finalBounce) {
                    Engine.posY[ballId] = groundY << 10;
                    Engine.velX[ballId] = Engine.velY[ballId] = 0;
                    Engine.flags[ballId] &= ~(0x10000000);
                    Engine.flags[ballId] |= 64;
                    Engine.setAnimation(ballId, Engine.animRest, 0, false);
                    MainCanvas.buffers[3].delete(0, MainCanvas.buffers[3].length());
                    phase = 4;
                    // Lives drop before the result checks, so a miss on the last life shows the
                    // game-over text.
                    if (!Menu.debug || !Menu.debugInfiniteLives)
                        lives--;
                    int menuId = 0;
                    score += hitBonus + shotBonus;
                    hitBonus = 0;
                    shotBonus = 0;
                    redraw = true;
                    boolean canContinue = true;
                    if (missionMode) {
                        // travelDistance is in pixels. Dividing by 24 gives the unit used in
                        // targetDistances, so level 0 needs 50 * 24 = 1200 px.
                        if ((travelDistance / 24) >= targetDistance) {
                            MainCanvas.buffers[3].append(Text.strings[100]);
                            phase = 6;
                            // Clearing the third level records completion and sets the mode's bit
                            // in completedModes.
                            if (level + 1 >= 3) {
                                if ((Menu.completedModes & 1 << modeIndex) == 0) {
                                    Menu.completedModes |= 1 << modeIndex;
                                }
                                Engine.recordCompletion();
                                menuId = 6;
                            }
                            canContinue = false;
                        } else if (lives <= 0) {
                            MainCanvas.buffers[3].append(Text.strings[99]);
                            menuId = 2;
                            canContinue = false;
                        } else {
                            MainCanvas.buffers[3].append(Text.strings[101]);
                        }
                    } else {
                        if (lives <= 0) {
                            MainCanvas.buffers[3].append(Text.strings[103]);
                            MainCanvas.buffers[3].append(score);
                            menuId = 3;
                            canContinue = false;
                        } else {
                            MainCanvas.buffers[3].append(Text.strings[102]);
                        }
                    }
                    Engine.showMessage(Engine.viewTop + (Engine.viewHeight >> 1), 2, MainCanvas.font, 16, -1, menuId, canContinue);
                } else {
                    Engine.velY[ballId] = -Engine.velY[ballId];
                    Engine.setAnimation(ballId, Engine.animFly, 0, false);
                }
            } else if ((Engine.flags[ballId] & 64) == 0) {
                sweepX = Engine.posX[ballId] >> 10;
                sweepY = Engine.posY[ballId] >> 10;
                sweepEndX = sweepX;
                sweepEndY = sweepY;
                prevX = (Engine.posX[ballId] - Engine.velX[ballId]) >> 10;
                // This rebuilds last frame's pixel position by taking back one step of velocity
                // (plus gravity on y), so the sweep from prev to sweepEnd covers this frame's
                // movement.
                prevY = (Engine.posY[ballId] - Engine.velY[ballId] - Engine.gravity) >> 10;
                for (int o = Engine.firstActive; o >= 0; o = Engine.next[o]) {
                    // Only objects with bit 128 set and bit 64 clear are tested. Obstacles spawn
                    // with 144 (128 | 16), and every hit sets 64, so each object can be struck at
                    // most once.
                    if ((Engine.flags[o] & 192) != 128)
                        continue;
                    boolean hit = false;
                    // The box is grown by 13 px on each side, or 19 for types 31 and 34. For
                    // example, an object 20 wide tests as 46 wide, or 58 wide.
                    hitPadding = 13;
                    if (Engine.type[o] == 31 || Engine.type[o] == 34)
                        hitPadding += 6;
                    int partFrame = Engine.sprites[Engine.type[o]][2] + Engine.animations[Engine.anim[o]][Engine.frame[o]];
                    targetLeft = (Engine.posX[o] >> 10) + Engine.frames[partFrame][0] - hitPadding;
                    targetTop = (Engine.posY[o] >> 10) + Engine.frames[partFrame][1] - hitPadding;
                    targetWidth = Engine.width[o] + (hitPadding << 1);
                    targetHeight = Engine.height[o] + (hitPadding << 1);
                    // This is a coarse crossing test against the padded box. Only if it passes are
                    // the exact segment intersections below computed.
                    if (((prevX < targetLeft + targetWidth && sweepEndX < targetLeft + targetWidth
                            && sweepEndX > targetLeft)
                            || prevX < targetLeft && sweepEndX > targetLeft + targetWidth)
                            && (Engine.velY[ballId] > 0
                            && ((prevY < targetTop + targetHeight && sweepEndY < targetTop + targetHeight
                            && sweepEndY > targetTop)
                            || prevY < targetTop && sweepEndY > targetTop + targetHeight)
                            || (prevY > targetTop && sweepEndY > targetTop
                            && sweepEndY < targetTop + targetHeight)
                            || (prevY > targetTop + targetHeight && sweepEndY < targetTop))) {
                        // The horizontal edge tested is the box top when the ball falls (velY > 0)
                        // and the box bottom when it rises. A crossing there sets hitLeft on the
                        // way down and hitRight on the way up.
                        segX1 = targetLeft;
                        segX2 = targetLeft + targetWidth;
                        if (Engine.velY[ballId] > 0) {
                            segY1 = targetTop;
                        } else {
                            segY1 = targetTop + targetHeight;
                        }
                        segY2 = segY1;
                        if (Engine.intersects(prevX, prevY, sweepEndX, sweepEndY, segX1, segY1, segX2, segY2)) {
                            if (Engine.hitX > segX1 && Engine.hitX < segX2) {
                                if (Engine.velY[ballId] > 0) {
                                    hitLeft = true;
                                } else {
                                    hitRight = true;
                                }
                            }
                        }
                        // The left edge is tried only if neither horizontal edge was crossed, and
                        // it sets hitTop.
                        if (!hitLeft && !hitRight) {
                            segX1 = segX2 = targetLeft;
                            segY1 = targetTop;
                            segY2 = targetTop + targetHeight;
                            if (Engine.intersects(prevX, prevY, sweepEndX, sweepEndY, segX1, segY1, segX2, segY2)) {
                                if (Engine.hitY > segY1 && Engine.hitY < segY2) {
                                    hitTop = true;
                                }
                            }
                        }
                        if (hitTop || hitRight || hitLeft)
                            hit = true;
                    }
                    if (hit) {
                        int target = o;

                        isBomb = false;
                        explodes = false;
                        stopBall = false;
                        collided = true;
                        // angle uses a 256-step circle, as the & 255 mask on the sin argument
                        // shows. The result is folded into the 128..255 half and capped at 235, so
                        // it lands in the same half as the launch angles.
                        bounceAngle = 256 - Engine.angle(Engine.velX[ballId], Engine.velY[ballId]);
                        if (bounceAngle < 128)
                            bounceAngle = 256 - bounceAngle;
                        if (bounceAngle > 235)
                            bounceAngle = 235;
                        bounceScore = powerShot ? 1250 : 350;
                        redraw = true;
                        bounceDamping = 100;
                        bounceForce = 16384;

                        if (Engine.type[target] == 32) {
                            if (hitTop || hitLeft) {
                                explodes = true;
                                bounceDamping = powerShot ? 120 : 60;
                                Engine.flags[target] |= 64;
                            }
                        } else if (Engine.type[target] == 30) {
                            if (hitLeft) {
                                stopBall = true;
                                bounceDamping = powerShot ? 120 : 60;
                            }
                        } else if (Engine.type[target] == 31) {
                            isBomb = true;
                            explodes = true;
                            bounceDamping = powerShot ? 120 : 60;
                            Engine.flags[target] |= 64;
                            flashTimer = 10;
                        } else if (Engine.type[target] == 24) {
                            if (hitLeft || hitTop) {
                                if (Engine.velY[ballId] > 0) {
                                    stopBall = false;
                                    if (powerShot) {
                                        Engine.velY[ballId] *= 120;
                                        Engine.velY[ballId] /= 100;
                                    } else {
                                        bounceScore = 0;
                                    }
                                    // This always makes velY upward and at least 6144, while velX
                                    // is held at 6144 or more. A plain hit on type 24 gives no
                                    // score but still launches the ball.
                                    Engine.velY[ballId] = Math.min(Engine.velY[ballId], -Engine.velY[ballId]);
                                    Engine.velY[ballId] = Math.min(Engine.velY[ballId], -6 * 1024);
                                    Engine.velX[ballId] = Math.max(Engine.velX[ballId], 6 * 1024);
                                }
                            }
                        } else if (Engine.type[target] == 10 || Engine.type[target] == 9) {
                            Engine.setMotion(target, 32, 3 * 1024, 268435456, -1, -1);
                            Engine.flags[target] |= 64;
                            Engine.flags[Engine.linked[target]] |= 64;
                            Engine.velX[Engine.linked[target]] = Engine.velX[target];
                            Engine.velY[Engine.linked[target]] = Engine.velY[target];
                            Engine.flags[Engine.linked[target]] |= (0x10000000 | 64);
                            explodes = true;
                            bounceDamping = powerShot ? 120 : 60;
                        } else if (Engine.type[target] == 34 || Engine.type[target] == 25) {
                            bounceAngle = -21;
                            stopBall = true;
                            Engine.flags[target] |= 64;
                            if (Engine.type[target] == 25) {
                                Engine.anim[target] = -1;
                                Engine.setAnimation(target, Engine.animActive, 3, true);
                                bounceDamping = powerShot ? 120 : 60;
                            } else {
                                Engine.setVelocity(target, 4 * 1024, 0, 536870912, -1, -1);
                                bounceDamping = powerShot ? 120 : 60;
                            }
                        } else if (Engine.type[target] == 27 || Engine.type[target] == 26) {
                            if (hitLeft || hitRight) {
                                stopBall = true;
                                Engine.flags[target] |= 64;
                                bounceDamping = powerShot ? 120 : 60;
                                if (hitRight)
                                    bounceAngle = 256 - bounceAngle;
                                Engine.setMotion(target, 202, 16384, 268435456, -1, -1);
                            }
                        } else if (Engine.type[target] == 29) {
                            explodes = true;
                            bounceDamping = powerShot ? 120 : 60;
                            Engine.flags[target] |= 64;
                            Engine.setAnimation(target, Engine.animTrigger, 0, true);
                        }
                        shotBonus += bounceScore;
                        // Every exploding hit also stops the ball and sends it off at angle 224.
                        if (explodes) {
                            stopBall = true;
                            bounceAngle = 224;
                        }
                        if (stopBall) {
                            if (collided) {
                                // The ball is moved to the intersection point only when it entered
                                // from outside the edge that was hit. Otherwise it keeps its
                                // current position.
                                if (hitTop && prevX < targetLeft) {
                                    Engine.posX[ballId] = Engine.hitX << 10;
                                    Engine.posY[ballId] = Engine.hitY << 10;
                                } else if (hitLeft && prevY < targetTop) {
                                    Engine.posX[ballId] = Engine.hitX << 10;
                                    Engine.posY[ballId] = Engine.hitY << 10;
                                } else if (hitRight && prevY > targetTop + targetHeight) {
                                    Engine.posX[ballId] = Engine.hitX << 10;
                                    Engine.posY[ballId] = Engine.hitY << 10;
                                }
                            }
                            // The struck bomb object is turned into a type 5 object in place and
                            // plays the explosion animation.
                            if (isBomb) {
                                int bombObj = target;
                                Engine.type[bombObj] = 5;
                                Engine.flags[bombObj] |= (64 | 1);
                                Engine.setAnimation(bombObj, Engine.animExplode, 0, true);
                            }
                            if (Engine.velX[ballId] == 0)
                                bounceForce = 0;
                            else {
                                bounceForce = (Engine.velY[ballId] / Engine.cos(Engine.angle(Engine.velX[ballId], Engine.velX[ballId]))) << 10;
                                if (bounceForce < 0)
                                    bounceForce = -bounceForce;
                            }
                            // bounceDamping is a percentage: 60 on a plain hit, 120 when boosted,
                            // 100 by default. For example, a force of 20000 at 60 gives 12000. The
                            // result is then clamped: at least 16384 after an explosion, at most
                            // 32768, and anything under 6144 is raised to 6144 with the angle
                            // forced to 224.
                            bounceForce = bounceDamping * bounceForce / 100;
                            if (explodes)
                                bounceForce = Math.max(16384, bounceForce);
                            if (bounceForce > 32768)
                                bounceForce = 32768;
                            if (bounceForce < 6 * 1024) {
                                bounceForce = 6 * 1024;
                                bounceAngle = 224;
                            }
                            Engine.setMotion(ballId, bounceAngle, bounceForce, 268435456, -1, -1);
                            Engine.setAnimation(ballId, Engine.animFly, 0, false);
                        }
                        // At most one object is resolved per frame. The first hit in list order
                        // wins.
                        break;
                    }
                }
            }
            if (powerShot) {
                Engine.posX[trailId] = Engine.posX[ballId];
                Engine.posY[trailId] = Engine.posY[ballId];
            }
        }
        Object unused_cull = null;
        // frameCounter << 3 wraps at 256, so this wave repeats every 32 frames.
        int wind = Engine.sin(frameCounter << 3 & 255);
        int dampingMult = 0;
        for (int oi = Engine.firstActive; oi >= 0; oi = Engine.next[oi]) {
            isMoving = false;
            isFalling = false;
            if (Engine.type[oi] == 30) {
                isMoving = true;
                dampingMult = 12;
            }
            if (Engine.type[oi] == 26 || Engine.type[oi] == 27) {
                // A walker knocked into flight is removed when it reaches the ground.
                if ((Engine.flags[oi] & 268435456) != 0) {
                    if (Engine.posY[oi] >> 10 >= groundY) {
                        Engine.flags[oi] |= 4;
                    }
                    dampingMult = 0;
                } else {
                    isMoving = true;
                    int screenX = (Engine.posX[oi] >> 10) - Engine.cameraX;
                    // A walker stands still until it comes within its own width of the right
                    // screen edge. It then moves left at a random 1536..2304 and is removed once
                    // it is fully off the left edge.
                    if (Engine.velX[oi] == 0) {
                        if (screenX < MainCanvas.screenWidth + Engine.width[oi]) {
                            Engine.setVelocity(oi, -MainCanvas.randomRange(1536, 2304), 0, 0, -1, -1);
                        }
                    } else if (screenX < -Engine.width[oi])
                        Engine.flags[oi] |= 4;
                    dampingMult = 6;
                }
            }
            if (Engine.type[oi] == 9) {
                if ((Engine.flags[oi] & 64) != 0) {
                    // A struck type 9 falls until it reaches groundY. There it turns into a type 5
                    // explosion, and its rider is removed and detached.
                    if (Engine.posY[oi] >= groundY << 10) {
                        Engine.posY[oi] = groundY << 10;
                        Engine.velX[oi] = Engine.velY[oi] = 0;
                        Engine.flags[oi] &= ~(0x10000000 | 64);
                        Engine.flags[oi] |= (128 | 1);
                        Engine.type[oi] = 5;
                        Engine.setAnimation(oi, Engine.animExplode, 0, true);
                        Engine.flags[Engine.linked[oi]] |= 4;
                        Engine.detach(oi, Engine.linked[oi]);
                    }
                    dampingMult = 0;
                } else {
                    isMoving = true;
                    isFalling = true;
                    dampingMult = 24;
                }
            }
            // Each frame adds only the change in the wave since the last frame, times the
            // multiplier. The steps add up to the current wave value, so objects bob around their
            // spawn point without drifting.
            if (isMoving)
                Engine.posY[oi] += (wind - lastWindOffset) * dampingMult;
            if (isFalling)
                Engine.posX[oi] += (wind - lastWindOffset) * dampingMult;
        }
        lastWindOffset = wind;
        for (int oi = Engine.firstActive; oi >= 0; oi = Engine.next[oi]) {
            if (Engine.type[oi] == 30 || Engine.type[oi] == 31 || Engine.type[oi] == 24 || Engine.type[oi] == 9 || Engine.type[oi] == 10
                    || Engine.type[oi] == 25 || Engine.type[oi] == 26 || Engine.type[oi] == 27 || Engine.type[oi] == 29
                    || Engine.type[oi] == 32 || Engine.type[oi] == 34) {
                // Obstacles more than twice their width behind the camera are removed. Targets
                // must also leave targetListHead, or paint would keep drawing their columns.
                if ((Engine.posX[oi] >> 10) + (Engine.width[oi] << 1) < Engine.cameraX) {
                    if (Engine.type[oi] == 30)
                        targetListHead = Engine.listRemove(targetListHead, oi);
                    Engine.flags[oi] |= 4;
                } else if (((Engine.posX[oi] >> 10) - (Engine.width[oi] << 1)) < (Engine.cameraX + Engine.viewWidth)) {
                    // Bit 16 from spawn is cleared once the object comes within twice its width of
                    // the view's right edge.
                    if ((Engine.flags[oi] & 16) != 0) {
                        Engine.flags[oi] &= ~16;
                    }
                }
                // Riders copy their carrier's position each frame, so a hit on either moves both.
                if (Engine.type[oi] == 10 && (Engine.flags[oi] & 4) == 0) {
                    Engine.posX[oi] = Engine.posX[Engine.linked[oi]];
                    Engine.posY[oi] = Engine.posY[Engine.linked[oi]];
                }
            }
        }
        if (phase == 2) {
            Engine.followCamera(Engine.posX[launchId], Engine.posY[launchId], true);
        } else {
            Engine.followCamera(Engine.posX[ballId], Engine.posY[ballId], false);
        }
        int animFlipBit;
        // Soft key 56 shows during flight, 57 while aiming and none otherwise. softKeysChanged is
        // raised only when these values change.
        switch (phase) {
            case 1:
            case 3:
                cameraSpace = 56;
                animFlipBit = 1;
                break;
            case 0:
                cameraSpace = 57;
                animFlipBit = 1;
                break;
            default:
                cameraSpace = 0;
                animFlipBit = 0;
                break;
        }
        if (softKeyIcon != cameraSpace || softKeyMode != animFlipBit) {
            softKeyIcon = cameraSpace;
            softKeyMode = animFlipBit;
            softKeysChanged = true;
        }
        int repaintBits = dirtyFlags = 0;
        if (phase == 0 || refreshAll) {
            // The power gauge shows 0..48 (aimPower minus its minimum 10). Bit 1 marks it dirty,
            // bit 4 the boost gauge and bit 2 the number display.
            int power = aimPower - 10;
            if (powerValue != power || powerMax != 48 || refreshAll) {
                powerValue = power;
                powerMax = 48;
                repaintBits |= 1;
            }
        }
        if ((phase == 1 || phase == 3 || refreshAll)
                && (boostValue != aimAngle || boostMax != 45 || refreshAll)) {
            boostValue = aimAngle;
            boostMax = 45;
            repaintBits |= 4;
        }
        if (phase == 1 || phase == 3 || refreshAll
                || (!missionMode && redraw)) {
            if (missionMode) {
                // In mission mode the display shows distance in 24 px units. In endless mode it
                // shows score plus the bonuses not yet added.
                int dist = travelDistance / 24;
                if (displayValue != dist || refreshAll) {
                    displayValue = dist;
                    repaintBits |= 2;
                }
            } else if (displayValue != score + hitBonus + shotBonus) {
                displayValue = score + hitBonus + shotBonus;
                repaintBits |= 2;
            }
        }
        dirtyFlags = repaintBits;
        refreshAll = false;
    }

    @Override
    public final void save(DataOutputStream o) throws IOException {
        // The order is lives, score, level, mode, then 8 slot indexes only in endless mode. load
        // reads the same order. Object positions are not saved, so a load restarts the round.
        if (o != null) {
            o.writeInt(lives);
            o.writeInt(score);
            o.writeInt(level);
            o.writeBoolean(missionMode);
            if (!missionMode) {
                for (int i = 0; i < 8; i++)
                    o.writeInt(cannonSlots[i]);
            }
        }
    }

    @Override
    public final void load(DataInputStream i) throws IOException {
        setupScene();
        softKeysChanged = true;
        // With no stream these defaults apply: 3 lives and all-zero slots, with missionMode
        // unchanged.
        int loadedRemainingLives = 3;
        int[] loadedCannonSlots = new int[8];
        if (i != null) {
            loadedRemainingLives = i.readInt();
            score = i.readInt();
            level = i.readInt();
            missionMode = i.readBoolean();
            if (!missionMode) {
                for (int j = 0; j < 8; j++)
                    loadedCannonSlots[j] = i.readInt();
            }
        }
        // initCannons allocates the 8 endless slots, and the saved ones are then written over the
        // random ones. Obstacles spawn only in update, so the saved layout is used from the first
        // spawn.
        initCannons(loadedRemainingLives);
        if (!missionMode) {
            for (int j = 0; j < 8; j++)
                cannonSlots[j] = loadedCannonSlots[j];
        }
        modeFlags = levelStats[missionMode ? 0 : 1][0];
        modeColor = levelStats[missionMode ? 0 : 1][1];
        modeLight = levelStats[missionMode ? 0 : 1][2];
        modeText = levelStats[missionMode ? 0 : 1][3];
        modeAlert = levelStats[missionMode ? 0 : 1][4];
    }
}
