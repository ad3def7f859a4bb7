/*
 * Runs a climbing minigame: the player starts on the bottom of a stack of horizontal lanes whose
 * 24-pixel cells scroll sideways and wrap, climbs by jumping, collects every dot, then reaches the
 * exit on the bottom lane. setupLevel derives the level's parameters from the difficulty tables,
 * fills each lane with solid, gap, hazard and sinking cells, and spawns the player, exit, pickups
 * and dots through SpriteEngine. Each frame, update scrolls the lanes, advances sinking cells and
 * drives a state machine kept in static fields, while paint draws the background band, every lane
 * and then the sprites. All level data sits in static arrays shared by every instance and rebuilt
 * by setupLevel, which start (on a fresh begin), loadState and the level change all call.
 * saveState keeps only mode, lives, level and score.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * All game state lives in static fields, so instances share one level; the constructor only
 * allocates the shared arrays when absent and sets display values and tables.
 */
public final class PDA extends BaseScreen {
    
    /**
     * Maps a mission level (0..4) to the difficulty setupLevel uses; with five entries, mission
     * mode finishes once level reaches 5.
     */
    private static final int[] missionLevelMap = {
        0, 2, 4, 6, 7
    };
    /**
     * Row 0 holds base values of seven parameters, row 1 the amount added per step, row 2 the step
     * interval (applied when the step number divides by it), row 3 the cap. The parameters are:
     * lane count before the two end lanes are added, lowest and highest tileInfo row, dot count,
     * pickup count, and the speed of the lowest and highest inner lane. The caps keep lanes at 27,
     * matching the 3 + 24 lane arrays, and tile rows within tileInfo's 15 rows.
     */
    private static final int[][] levelParams = {
        {1, 0, 4, 1, 0, 1536, 1536},
        {2, 1, 1, 1, 1, 153, 153},
        {1, 1, 1, 1, 2, 1, 1},
        {25, 7, 14, 15, 5, 1536, 3072}
    };
    /**
     * Working copy of the seven parameters for the current level, filled by setupLevel and read by
     * the rest of the screen; index 0 is the total lane count.
     */
    private static int[] levelConfig = null;
    /**
     * Column 0 is a fill percentage of the lane's inner columns; column 1 is a bit set where 2
     * allows exploding cells and gaps and 4 allows hazard cells.
     */
    private static final int[][] tileInfo = {
        {0, 0},
        {4, 1},
        {8, 1},
        {12, 2},
        {16, 3},
        {20, 3},
        {24, 3},
        {28, 4},
        {32, 5},
        {36, 5},
        {40, 7},
        {44, 3},
        {48, 5},
        {52, 7},
        {56, 7}
    };
    /**
     * Used only for the first anchor offset; the other cell math uses the literal 24.
     */
    private static final int CELL_SIZE = 24;
    /**
     * Pickups and dots sit on one of five evenly spaced anchors per lane.
     */
    private static final int ANCHORS_PER_ROW = 5;
    /**
     * Caps the sinking cells per lane at four (DOT_COLS + 1); HEALTH_COLS caps gaps at four and
     * hazards at three.
     */
    private static final int DOT_COLS = 3;
    private static final int HEALTH_COLS = 3;
    /**
     * Dots still to collect; reaching zero starts the exit sequence through states 7 and 8.
     */
    private static int remaining;
    private static int dotTargetX;
    private static int dotStep;
    /**
     * Screen state: 0 standing, 1 rising, 2 falling, 3 game-over message, 4 mission complete, 5
     * entering the exit, 6 dying bounce, 7 camera on the opening exit, 8 camera back on the
     * player.
     */
    private static int state = 0;
    /**
     * State to resume after 7 and 8, saved when the last dot is taken.
     */
    private static int prevState = 0;
    /**
     * SpriteEngine slots of the player and the exit, set by setupLevel.
     */
    private static int playerIndex = -1;
    private static int exitIndex = -1;
    /**
     * Play area below a 22-pixel strip at the top; paint's clip and the viewport both start at y
     * 22.
     */
    private static int areaWidth = Device.screenWidth;
    private static int areaHeight = Device.screenHeight - 22;
    /**
     * Lane the player last stood on, used to snap posY onto laneY.
     */
    private static int currentLane;
    /**
     * Set by a ceiling bump or a fall of two or more lanes; applied through loseLife when the stun
     * ends.
     */
    private static boolean pendingLifeLoss;
    /**
     * Toggled by a pickup; flips the scroll direction of every inner lane and the lane speed given
     * to a dying player.
     */
    private static boolean reversed;
    /**
     * Indexed by speedLevel (0..2): the top horizontal walking speed in 1/1024 pixel units;
     * walkAccel is the acceleration added per frame with a direction key.
     */
    private static final int[] maxWalkSpeed = {
        3072, 4096, 5120
    };
    /**
     * At speedLevel 0 a held key reaches full speed, 3072 or 3 pixels per frame, after three
     * frames; releasing it sheds 2048 per frame until under 2048, then the player stops.
     */
    private static final int[] walkAccel = {
        1024, 2048, 3072
    };
    /**
     * Index into maxWalkSpeed and walkAccel, kept in 0..2 by the pickup bonus and reset to 0 each
     * level.
     */
    private static int speedLevel;
    /**
     * Cells per lane: the area width in cells plus two, so the wrapped strip is wider than the
     * view; a 240-pixel area gives 12 columns and a 288-pixel strip.
     */
    private static final int columns = areaWidth / 24 + 2;
    // shared scratch buffer: indices of free cells for a lane
    private static int[] freeSlots = null;
    // speed
    private static int[] laneSpeed = null;
    /**
     * Fixed-point (<<10) x of column 0 in each lane; the other cells follow at 24-pixel steps and
     * wrap.
     */
    private static int[] laneX = null;
    /**
     * Pixel y of each lane's top, 72 apart with lane 0 lowest; not fixed-point, so callers
     * multiply by 1024.
     */
    private static int[] laneY = null;
    /**
     * Per lane and column: 0 empty, 1 solid, 2 hazard, 3 sinking cell not yet touched, 4..32 a
     * sinking countdown that update ends at 0.
     */
    private static int[][] cellState = null;
    /**
     * Fixed-point (<<10) left wrap bound: half the overhang of the lane strip past the screen,
     * negated. The player's X is wrapped by a full strip width when it leaves [minWrapX,
     * maxWrapX].
     */
    private static final int minWrapX = -(columns * 24 - (0 + areaWidth) >> 1) << 10;
    /**
     * Right wrap bound, as far past the area's right edge as minWrapX lies left of zero; a
     * 240-pixel area with 12 columns gives -24 and 264 pixels.
     */
    private static final int maxWrapX = (0 + areaWidth << 10) - minWrapX;
    private static int[] tmpA = null;
    private static int[] tmpB = null;
    /**
     * Lane the player is expected to land on, compared with the landing lane in state 2; -1 skips
     * that check.
     */
    private static int targetLane;
    /**
     * While true the player cannot walk or jump and keeps the stunned animation until timer 1 runs
     * out on a solid cell.
     */
    private static boolean stunned;
    /**
     * Set by claimCell on a hazard cell once invulnerability timer 2 has run out; leads to a hop
     * and a lost life on landing.
     */
    private static boolean hazardHit;
    /**
     * Upward launch speed of the next death bounce; each bounce keeps three quarters of it.
     */
    private static int bounceSpeed;
    /**
     * Fixed-point y of the background band drawn by paint; bandSpeed is added to it each frame.
     */
    private static int bandY;
    private static int bandSpeed;
    /**
     * Highest lane reached this level, for the 100-point climb bonus.
     */
    private static int maxProgress = 0;

    
    // Конструктор
    public PDA() {
        // The arrays are static and allocated only while null, so every instance shares them and
        // setupLevel overwrites their contents per level.
        if (freeSlots == null) {
            freeSlots = new int[columns];
        }
        // speed
        if (laneSpeed == null) {
            // 27 lanes, the most levelParams allows (25 plus the two end lanes).
            laneSpeed = new int[3 + 24];
        }
        if (laneX == null) {
            laneX = new int[3 + 24];
        }
        if (laneY == null) {
            laneY = new int[3 + 24];
        }
        if (cellState == null) {
            cellState = new int[3 + 24][columns];
        }
        if (tmpA == null) {
            tmpA = new int[4];
        }
        if (tmpB == null) {
            tmpB = new int[4];
        }
        if (levelConfig == null) {
            levelConfig = new int[7];
        }
        playerIndex = -1;
        softKeyIcon = 54;
        softKeyStyle = Device.defaultIconStyle;
        scale = 3072;
        needsRefresh = true;
        hudBackColor = -6399;
        colorGood = 2132000;
        colorFair = 16772096;
        colorWarn = -1;
        colorDanger = 16711680;
        bar1Back = -254;
        bar1Good = 2132000;
        bar1Fair = 16772096;
        bar1Warn = -1;
        bar1Danger = 16711680;
        bar3Back = -7038;
        bar3Good = 2132000;
        bar3Fair = 16772096;
        bar3Warn = -1;
        bar3Danger = 16711680;
        nameText = 71;
        firstHelpPage = 47;
        lastHelpPage = 47;
        enabledInGame = true;
        enabledInMenu = true;
        // Ten-entry default name and score tables, scores in descending order.
        namesShort = new String[] {
            "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"
        };
        scoresText = new String[] {
            "36000", "33000", "30000", "27000", "24000", "21000", "18000", "15000", "12000", "9000"
        };
        names = new String[] {
            "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"
        };
        scores = new String[] {
            "36000", "33000", "30000", "27000", "24000", "21000", "18000", "15000", "12000", "9000"
        };
    }

    // Начало для данной сцены
    public final boolean start(boolean begin, boolean hardMode, int param) {
        // World width is pinned to the view width; lanes wrap sideways instead of the world
        // scrolling.
        BaseScreen.missionMode = hardMode;
        SpriteEngine.setViewport(22, areaWidth, areaHeight);
        SpriteEngine.worldWidth = SpriteEngine.viewWidth;
        SpriteEngine.autoScroll = false;
        // Only a fresh start resets lives, level and score and builds a level; otherwise the
        // current static level stays as it is.
        if (begin) {
            lives = 2;
            level = 0;
            score = 0;
            bandY = Device.centerY << 10;
            // Fails when the player sprite could not be spawned.
            if (!setupLevel()) {
                return false;
            }
        }
        return true;
    }

    // level init
    private boolean setupLevel() {
        // dotTargetX and dotStep steer collected dots toward the right edge and then upward off screen;
        // both depend on the dot sprite's frame width, so they are recomputed per level.
        dotTargetX = (SpriteEngine.worldWidth - (SpriteEngine.frames[SpriteEngine.typeInfo[41][2]][4] << 1)) << 10;
        dotStep = SpriteEngine.frames[SpriteEngine.typeInfo[41][2]][4] >> 1 << 10;
        int playerY;
        SpriteEngine.clearSprites();
        // difficulty
        int difficulty = missionMode ? missionLevelMap[level] : level;
        // copy level
        for (int i = 0; i < 7; i++) {
            levelConfig[i] = levelParams[0][i];
        }
        // Steps 1..difficulty each add row 1 to every parameter whose interval divides the step,
        // clamped at row 3. For difficulty 2 lanes go 1, 3, 5, tile rows 1..5 then 2..6, dots 2
        // then 3, one pickup at step 2, the low speed held at 1536 by its cap and the high speed
        // 1689 then 1842; the two end lanes then make seven.
        if (difficulty > 0) {
            for (int i = 1; i <= difficulty; i++) {
                for (int p = 0; p < 7; p++) {
                    if (levelParams[1][p] != 0 && levelParams[2][p] > 0 && i % levelParams[2][p] == 0) {
                        levelConfig[p] += levelParams[1][p];
                        if (levelParams[1][p] > 0) {
                            levelConfig[p] = Math.min(levelConfig[p], levelParams[3][p]);
                        } else if (levelParams[1][p] < 0) {
                            levelConfig[p] = Math.max(levelConfig[p], levelParams[3][p]);
                        }
                    }
                }
            }
        }
        // Adds the solid bottom and top lanes, so there are at least three lanes and the
        // interpolations below never divide by zero.
        levelConfig[0] += 2;
        // Each level starts with at least two lives.
        if (lives < 2) {
            lives = 2;
        }
        state = 0;
        reversed = false;
        currentLane = 0;
        pendingLifeLoss = false;
        stunned = false;
        hazardHit = false;
        speedLevel = 0;
        maxProgress = 0;
        // спрайты
        SpriteEngine.worldHeight = (playerY = 72 * (levelConfig[0] - 1)) + 24;
        // Player and exit both start on lane 0, at x 60 and 36.
        playerIndex = SpriteEngine.spawn(37, 60, playerY, SpriteEngine.animAppear, 0, 0, 0);
        exitIndex = SpriteEngine.spawn(42, 36, playerY, SpriteEngine.animExitClosed, 0, 0, 0);
        if (playerIndex < 0) {
            return false;
        }
        // нумерация
        int lane = 0;
        while (lane < levelConfig[0]) {
            laneX[lane] = 0;
            laneY[lane] = playerY;
            int cellRow = lane;
            int col = 0;
            while (col < columns) {
                cellState[cellRow][col] = 1;
                col++;
            }
            // The bottom and top lanes stay fully solid and still.
            if (cellRow == 0 || cellRow == levelConfig[0] - 1) {
                laneSpeed[cellRow] = 0;
            } else {
                int diff = levelConfig[2] - levelConfig[1];
                int count = 0;
                // Tile row and speed are interpolated over the inner lanes from levelConfig[1] and
                // [5] at lane 1 toward [2] and [6]; integer division keeps the top inner lane
                // below the upper value. With tile rows 2..6 and seven lanes, lanes 1..5 get rows
                // 2, 2, 3, 4, 5.
                int tileIdx = diff * (cellRow - 1) / (levelConfig[0] - 2) + levelConfig[1];
                // Only columns from 3 up may become special, and tileInfo column 0 is the
                // percentage of them; 12 columns and a 40% row give 9 * 40 / 100 = 3.
                int capacity = (columns - 3) * tileInfo[tileIdx][0] / 100;
                int spd = levelConfig[5] + (levelConfig[6] - levelConfig[5]) * (cellRow - 1) / (levelConfig[0] - 2);
                int explodeCount = 0;
                int hazardCount = 0;
                int gapCount = 0;
                // Each count is drawn from the capacity the earlier counts left; a row with bit 2
                // clear gets no sinking cells or gaps.
                if ((tileInfo[tileIdx][1] & 2) != 0 && capacity > 0) {
                    explodeCount = Device.randomInt(capacity + 1);
                    capacity -= explodeCount;
                }
                if ((tileInfo[tileIdx][1] & 4) != 0 && capacity > 0) {
                    hazardCount = Device.randomInt(capacity + 1);
                    capacity -= hazardCount;
                }
                if ((tileInfo[tileIdx][1] & 2) != 0 && capacity > 0) {
                    gapCount = Device.randomInt(capacity + 1);
                }
                // Even lanes move right and odd lanes left, so neighbouring lanes scroll in
                // opposite directions.
                if ((cellRow & 1) == 0) {
                    laneSpeed[cellRow] = spd;
                } else {
                    laneSpeed[cellRow] = -spd;
                }
                // Column 1 of every inner lane is a gap, and placeCells never touches it, so each
                // inner lane keeps at least one hole.
                cellState[cellRow][1] = 0;
                // Type 3 cells later go through the explode countdown; type 0 removes a cell; type
                // 2 sets the hazardHit flag when landed on without invulnerability.
                placeCells(cellRow, 3, Math.min(explodeCount, DOT_COLS + 1));
                // Gaps and then hazards only replace cells that are still solid, so they never
                // overwrite the sinking cells placed first.
                placeCells(cellRow, 0, Math.min(gapCount, HEALTH_COLS + 1));
                placeCells(cellRow, 2, Math.min(hazardCount, HEALTH_COLS));
                // Random start offset, fixed-point unlike laneY.
                laneX[cellRow] = Device.randomRange(-24, Device.screenWidth) << 10;
            }
            lane++;
            playerY -= 72;
        }
        // slots
        int[][] slots = new int[levelConfig[0]][ANCHORS_PER_ROW];
        // Anchors run from 24 pixels in to about 24 from the right; a 240-pixel view gives 24, 72,
        // 120, 168 and 216.
        int cellWidth = (SpriteEngine.viewWidth - 48) / (ANCHORS_PER_ROW - 1);
        int slotRow = 0;
        while (slotRow < slots.length) {
            int slotCol = 0;
            while (slotCol < ANCHORS_PER_ROW) {
                slots[slotRow][slotCol] = CELL_SIZE + cellWidth * slotCol;
                slotCol++;
            }
            slotRow++;
        }
        // powerups
        if (levelConfig[4] > 0) {
            // Pickups go on lane n-3 and then downward, gap lanes apart with a floor of one; seven
            // lanes and one pickup put it on lane 4.
            int gap;
            if ((gap = (levelConfig[0] - 3) / levelConfig[4]) < 1) {
                gap = 1;
            }
            int row = levelConfig[0] - 3;
            int pickupIdx = 0;
            while (pickupIdx < levelConfig[4]) {
                int idx;
                do {
                    idx = Device.randomInt(ANCHORS_PER_ROW);
                } while (slots[row][idx] == -1);
                // Pickups hang 12 pixels above the lane top, dots 18.
                SpriteEngine.spawn(39, slots[row][idx], laneY[row] - 12, 0, 0, 0, 0);
                slots[row][idx] = -1;
                row -= gap;
                pickupIdx++;
            }
        }
        remaining = levelConfig[3];
        // dots
        if (levelConfig[3] > 0) {
            int freeAnchors = 0;
            int dotIdx = 0;
            while (dotIdx < levelConfig[3]) {
                if (dotIdx >= 2) {
                    Device.randomInt(levelConfig[0] - 2);
                }
                int targetRow;
                // The first dot goes on the highest inner lane and the second on the lowest, so
                // the dots span all inner lanes.
                if (dotIdx < 2) {
                    // первые две точки на конкретных рядах
                    targetRow = dotIdx == 0 ? levelConfig[0] - 2 : 1;
                } else {
                    // остальные на случайных рядах
                    do {
                        // Random inner lane, retried until one of its anchors is still free.
                        targetRow = 1 + Device.randomInt(levelConfig[0] - 2);
                        freeAnchors = 0;
                        for (int col = 0; col < ANCHORS_PER_ROW; col++) {
                            if (slots[targetRow][col] > -1) {
                                freeAnchors++;
                            }
                        }
                    } while (freeAnchors == 0);
                }
                int slotCol;
                do {
                    slotCol = Device.randomInt(ANCHORS_PER_ROW);
                } while (slots[targetRow][slotCol] == -1);
                // спрайт
                SpriteEngine.spawn(41, slots[targetRow][slotCol], laneY[targetRow] - 12 - 6, 0, 0, 0, 0);
                slots[targetRow][slotCol] = -1;
                dotIdx++;
            }
        }
        // строка - уровень
        Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
        Device.textBuffers[3].append(GameStrings.strings[74]);
        Device.textBuffers[3].append(level + 1);
        SpriteEngine.showMessage(42, 16, Device.screenHeight, 16, -1, 1, true);
        // A level shorter than the view is centred; otherwise the camera starts on the player.
        if (SpriteEngine.worldHeight < SpriteEngine.viewHeight) {
            SpriteEngine.focus((SpriteEngine.viewWidth >> 1) << 10, (SpriteEngine.viewHeight >> 1) << 10, false);
        } else {
            SpriteEngine.focus(SpriteEngine.posX[playerIndex], SpriteEngine.posY[playerIndex], false);
        }
        displayedLives = lives;
        // Mission mode shows a fixed value instead of the score, and targetCount falls back to a
        // fixed value once no dots remain.
        displayedScore = missionMode ? 536870912 : score;
        targetCount = remaining <= 0 ? 268435466 : remaining;
        // Bits 1, 2 and 4 flag lives, score and dot count as changed; 7 flags all three.
        dirtyMask = 7;
        return true;
    }

    // Рисование
    public final void paint(Graphics graphics) {
        // Fills the play area below the 22-pixel strip before the band is drawn.
        graphics.setColor(8421504);
        graphics.setClip(0, 22, areaWidth, areaHeight);
        graphics.fillRect(0, 22, areaWidth, areaHeight);
        // About 2% of frames jitter the background band by up to 24 pixels for a flicker; bandY
        // is restored right after drawing.
        int dice = Device.randomInt(1000);
        int savedBandY = bandY;
        if (dice > 980) {
            bandY += Device.randomInt((dice & 1) == 0 ? 24 : -24) << 10;
        }
        // Frame 0 of sprite type 40 repeats every 24 pixels above and below the band row and every
        // 96 pixels across; the band row itself uses frame 1.
        for (int y = (bandY >> 10) - 24; y > -24; y -= 24) {
            for (int x = 0; x < Device.screenWidth; x += 96) {
                SpriteEngine.drawSprite(graphics, 40, 0, x, y, 20, true, 0, 22, areaWidth, areaHeight);
            }
        }
        int baseY = (bandY >> 10) + 0;
        for (int i = 0; i < Device.screenWidth; i += 96) {
            SpriteEngine.drawSprite(graphics, 40, 1, i, baseY, 20, true, 0, 22, areaWidth, areaHeight);
        }
        for (int y = (bandY >> 10) + 24; y < 22 + areaHeight; y += 24) {
            for (int x = 0; x < Device.screenWidth; x += 96) {
                SpriteEngine.drawSprite(graphics, 40, 0, x, y, 20, true, 0, 22, areaWidth, areaHeight);
            }
        }
        // Restores bandY so the jitter never shifts the band for good.
        if (dice > 980) {
            bandY = savedBandY;
        }
        // cellState
        int lane = 0;
        while (lane < levelConfig[0]) {
            // Lane positions become screen coordinates by subtracting the camera and adding the
            // view's top.
            int cellX = (laneX[lane] >> 10) - SpriteEngine.cameraX;
            int cellY = laneY[lane] - SpriteEngine.cameraY + SpriteEngine.viewTop;
            int cellCol = 0;
            while (cellCol < columns) {
                int cell;
                if ((cell = cellState[lane][cellCol]) != 0) {
                    // explode
                    if (cell >= 3) {
                        int clipH = 24 - (cell - 3) + 1;
                        int clipY = cellY + clipH;
                        boolean clip = true;
                        // Skips the draw when the clipped part ends above the play area and keeps
                        // the clip inside the area otherwise.
                        if (clipY <= 22) {
                            clip = false;
                        } else if (clipY > 22 + areaHeight) {
                            clipH = areaHeight;
                        } else {
                            clipH = cellY + clipH - 22;
                        }
                        if (clip) {
                            SpriteEngine.drawSprite(graphics, 36, 1, cellX, cellY, 20, true, 0, 22, areaWidth, clipH);
                        }
                    } else {
                        // Solid cells use frame 0 and hazards frame 2.
                        SpriteEngine.drawSprite(graphics, 36, cell == 1 ? 0 : 2, cellX, cellY, 20, true, 0, 22, areaWidth, areaHeight);
                    }
                }
                // A cell past the area's right edge is drawn one strip width to the left, matching
                // the wrap findColumn tests.
                if ((cellX += 24) > 0 + areaWidth) {
                    cellX -= 24 * columns;
                }
                cellCol++;
            }
            lane++;
        }
        // Sprites are drawn over the lanes.
        SpriteEngine.drawSprites(graphics, 0, 22, areaWidth, areaHeight);
    }

    // обновление
    public final void update() {
        int lane;
        int spriteFlags;
        // scroll
        if (bandY >> 10 >= 22 + areaHeight && Device.randomInt(1000) > 960) {
            // random 960
            bandY = -2048;
            bandSpeed = 768;
        } else {
            if (Device.randomInt(1000) > 980) {
                bandSpeed = Device.randomRange(192, 768);
            }
            bandY += bandSpeed;
        }
        // Lanes, sinking cells and player wrap stay frozen while the camera shows the exit (states
        // 7 and 8).
        if (state != 7 && state != 8) {
            lane = 1;
            while (lane < levelConfig[0] - 1) {
                if (!reversed) {
                    laneX[lane] += laneSpeed[lane];
                } else {
                    laneX[lane] -= laneSpeed[lane];
                }
                // буфер - ширина поля
                if (laneX[lane] < -24576) {
                    laneX[lane] += 24 * columns << 10;
                } else if (laneX[lane] > Device.screenWidth << 10) {
                    laneX[lane] -= 24 * columns << 10;
                }
                lane++;
            }
            lane = 1;
            while (lane < levelConfig[0] - 1) {
                int col = 0;
                while (col < columns) {
                    // Only touched sinking cells (4 and up) advance; they stay solid until the
                    // counter passes 32 and the cell becomes a gap, 29 frames after the first
                    // touch.
                    if (cellState[lane][col] > 3) {
                        if (++cellState[lane][col] > 32) {
                            cellState[lane][col] = 0;
                        }
                    }
                    col++;
                }
                lane++;
            }
            // lane is reused here as the strip width in pixels.
            lane = columns * 24;
            int wrapDir = 0;
            int wrapShift = lane << 10;
            // Wraps the player by one strip width past the wrap bounds, keeping them over the same
            // cells.
            if (SpriteEngine.posX[playerIndex] > maxWrapX) {
                SpriteEngine.posX[playerIndex] -= wrapShift;
            } else if (SpriteEngine.posX[playerIndex] < minWrapX) {
                SpriteEngine.posX[playerIndex] += wrapShift;
            }
        }
        // Nothing else runs while a message is shown or the appear animation plays.
        if (SpriteEngine.isMessageShown() || SpriteEngine.anim[playerIndex] == SpriteEngine.animAppear) {
            return;
        }
        // While invulnerability timer 2 runs, flag bit 8 is set on one frame and cleared on the
        // next, since setting needs it clear; afterwards it stays cleared.
        if (SpriteEngine.getTimer(playerIndex, 2) > 0 && (SpriteEngine.flags[playerIndex] & 8L) == 0L) {
            spriteFlags = SpriteEngine.flags[playerIndex];
            int playerId = playerIndex;
            spriteFlags = (int) (spriteFlags | 8L);
            SpriteEngine.flags[playerId] = spriteFlags;
        } else {
            spriteFlags = SpriteEngine.flags[playerIndex];
            lane = playerIndex;
            spriteFlags = (int) (spriteFlags & 0xfffffff7L);
            SpriteEngine.flags[lane] = spriteFlags;
        }
        // The cheat key jumps to state 5, which then consumes the key and advances the level.
        if (Progress.cheatsEnabled && Progress.cheatSkipLevels && (Device.keys & 32768) != 0 && !SpriteEngine.isMessageShown()) {
            state = 5;
        }
        // State 7: pan to the exit, open it, then wait 1000 on its timer before state 8.
        if (state == 7) {
            // to exit
            if (SpriteEngine.worldHeight < SpriteEngine.viewHeight) {
                SpriteEngine.focus((SpriteEngine.viewWidth >> 1) << 10, (SpriteEngine.viewHeight >> 1) << 10, false);
            } else {
                SpriteEngine.focus(SpriteEngine.posX[exitIndex], SpriteEngine.posY[exitIndex], true);
            }
            // закончен уровень
            if (!SpriteEngine.scrolling) {
                if (SpriteEngine.anim[exitIndex] == SpriteEngine.animExitClosed) {
                    SpriteEngine.setAnimation(exitIndex, SpriteEngine.animExitOpen, 0, true);
                    SpriteEngine.setTimer(exitIndex, 1, 1000);
                } else if (SpriteEngine.getTimer(exitIndex, 1) <= 0) {
                    state = 8;
                }
            }
            return;
        } else if (state == 8) {
            if (SpriteEngine.worldHeight < SpriteEngine.viewHeight) {
                SpriteEngine.focus((SpriteEngine.viewWidth >> 1) << 10, (SpriteEngine.viewHeight >> 1) << 10, false);
            } else {
                SpriteEngine.focus(SpriteEngine.posX[playerIndex], SpriteEngine.posY[playerIndex], true);
            }
            if (!SpriteEngine.scrolling) {
                state = prevState;
                int savedFlags = SpriteEngine.flags[playerIndex];
                lane = playerIndex;
                savedFlags = (int) (savedFlags & 0xffffffefL);
                SpriteEngine.flags[lane] = savedFlags;
            }
            return;
        } else if (state == 5) {
            boolean skipCheat = Progress.cheatsEnabled && Progress.cheatSkipLevels && (Device.keys & 32768) != 0;
            int playerAnim = SpriteEngine.anim[playerIndex];
            int frameIdx = SpriteEngine.frame[playerIndex] + 2;
            if (skipCheat || playerAnim == SpriteEngine.animExitDone && SpriteEngine.animations[playerAnim][frameIdx] == 65539 && !SpriteEngine.isMessageShown()) {
                if (skipCheat) {
                    Device.consumeKeys(32768);
                }
                level += 1;
                if (missionMode && level >= 5) {
                    // complete
                    if ((Progress.completedMask & 1 << modeIndex) == 0) {
                        Progress.completedMask |= 1 << modeIndex;
                    }
                    SpriteEngine.recordCompletion();
                    Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
                    Device.textBuffers[3].append(GameStrings.strings[75]);
                    SpriteEngine.showMessage(42, 16, Device.screenHeight, 16, -1, 6, false);
                    // State 4 waits for the completion message to close.
                    state = 4;
                } else {
                    setupLevel();
                }
            }
        } else if (state == 6) {
            int newLane;
            if ((newLane = claimCell(playerIndex)) != -1) {
                currentLane = newLane;
                SpriteEngine.posY[playerIndex] = laneY[currentLane] * 1024;
                SpriteEngine.velY[playerIndex] = 0;
                if (!reversed) {
                    SpriteEngine.velX[playerIndex] = laneSpeed[newLane];
                } else {
                    SpriteEngine.velX[playerIndex] = -laneSpeed[newLane];
                }
            }
            // Caps the fall at 20 pixels per frame.
            if (SpriteEngine.velY[playerIndex] > 20480) {
                SpriteEngine.velY[playerIndex] = 20480;
            } else if (SpriteEngine.velY[playerIndex] == 0) {
                // At rest, the marker frame relaunches the player with bounceSpeed, which then
                // loses a quarter: 12288, 9216, 6912 down to 1231 give nine bounces before 924,
                // whose pixel part is 0, ends in game over.
                if (bounceSpeed >> 10 == 0) {
                    state = 3;
                    // Clears flag bit 28; mission mode shows string 78, otherwise string 79
                    // followed by the score.
                    int flags = SpriteEngine.flags[playerIndex];
                    lane = playerIndex;
                    flags = (int) (flags & 0xefffffffL);
                    SpriteEngine.flags[lane] = flags;
                    Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
                    if (missionMode) {
                        Device.textBuffers[3].append(GameStrings.strings[78]);
                    } else {
                        Device.textBuffers[3].append(GameStrings.strings[79]);
                        Device.textBuffers[3].append(score);
                    }
                    SpriteEngine.showMessage(42, 16, Device.screenHeight, 16, -1, missionMode ? 2 : 3, false);
                } else {
                    int frameIdx = SpriteEngine.frame[playerIndex];
                    int frameMarker = SpriteEngine.animations[SpriteEngine.anim[playerIndex]][frameIdx + 2];
                    if (frameMarker == 65539) {
                        SpriteEngine.setMotion(playerIndex, 192 + Device.randomInt(20) - 10, bounceSpeed, 268435456, -1, -1);
                        bounceSpeed -= bounceSpeed >> 2;
                    }
                }
            }
        } else if (state == 0) {
            int lanePick;
            if ((lanePick = claimCell(playerIndex)) != -1) {
                currentLane = lanePick;
                SpriteEngine.posY[playerIndex] = laneY[currentLane] * 1024;
                SpriteEngine.velY[playerIndex] = 0;
                // A hazard under a player who is not stunned makes them hop at half the jump
                // speed; the life is lost when they land again.
                if (hazardHit && !stunned) {
                    SpriteEngine.setVelocity(playerIndex, 0, -12288, 268435456, SpriteEngine.animJump, -1);
                    state = 1;
                    targetLane = lanePick;
                } else if (!stunned) {
                    if ((Device.keys & 4096) != 0) {
                        SpriteEngine.velX[playerIndex] -= walkAccel[speedLevel];
                        if (SpriteEngine.velX[playerIndex] < -maxWalkSpeed[speedLevel]) {
                            SpriteEngine.velX[playerIndex] = -maxWalkSpeed[speedLevel];
                        }
                        SpriteEngine.setAnimation(playerIndex, SpriteEngine.animWalkLeft, 0, false);
                    } else if ((Device.keys & 8192) != 0) {
                        SpriteEngine.velX[playerIndex] += walkAccel[speedLevel];
                        if (SpriteEngine.velX[playerIndex] > maxWalkSpeed[speedLevel]) {
                            SpriteEngine.velX[playerIndex] = maxWalkSpeed[speedLevel];
                        }
                        SpriteEngine.setAnimation(playerIndex, SpriteEngine.animWalkRight, 0, false);
                    } else if (Math.abs(SpriteEngine.velX[playerIndex]) < 2048) {
                        SpriteEngine.velX[playerIndex] = 0;
                        SpriteEngine.setAnimation(playerIndex, 0, 0, false);
                    } else if (SpriteEngine.velX[playerIndex] > 0) {
                        SpriteEngine.velX[playerIndex] -= 2048;
                    } else if (SpriteEngine.velX[playerIndex] < 0) {
                        SpriteEngine.velX[playerIndex] += 2048;
                    }
                    // Either jump key bit starts a jump at -24576 (24 pixels per frame upward);
                    // the keys are consumed first.
                    if ((Device.keys & 147456) != 0) {
                        Device.consumeKeys(147456);
                        SpriteEngine.setVelocity(playerIndex, 0, -24576, 268435456, SpriteEngine.animJump, -1);
                        state = 1;
                        Device.sound.play((byte) 3, 128, 1);
                    }
                }
            } else {
                state = 2;
                targetLane = findLane(SpriteEngine.posY[playerIndex] >> 10, true);
                int fallFrame = SpriteEngine.animFallRight;
                if (SpriteEngine.velX[playerIndex] < 0) {
                    fallFrame = SpriteEngine.animFallLeft;
                }
                SpriteEngine.setAnimation(playerIndex, fallFrame, 0, false);
            }
        } else if (state == 1) {
            if (SpriteEngine.velY[playerIndex] > 0) {
                targetLane = findLane(SpriteEngine.posY[playerIndex] >> 10, false);
                state = 2;
            } else {
                boolean bumped = false;
                int bumpLane = -1;
                int laneAbove;
                // Head inside a lane band below a non-empty cell: the jump is cut off, the player
                // falls toward that lane and is stunned on landing, and without invulnerability a
                // life loss is queued.
                if ((laneAbove = findLane((SpriteEngine.posY[playerIndex] >> 10) - SpriteEngine.height[playerIndex], true)) != -1) {
                    int col = findColumn(laneAbove, SpriteEngine.posX[playerIndex] >> 10);
                    if (cellState[laneAbove][col] > 0) {
                        bumped = true;
                        bumpLane = laneAbove;
                    }
                }
                if (bumped) {
                    SpriteEngine.velY[playerIndex] = 0;
                    state = 2;
                    targetLane = bumpLane;
                    SpriteEngine.setTimer(playerIndex, 1, 500);
                    if (SpriteEngine.getTimer(playerIndex, 2) <= 0) {
                        pendingLifeLoss = true;
                    }
                }
            }
        } else if (state == 2) {
            if (SpriteEngine.velY[playerIndex] > 10240) {
                SpriteEngine.velY[playerIndex] = 10240;
            }
            int landLane;
            if ((landLane = claimCell(playerIndex)) != -1) {
                currentLane = landLane;
                SpriteEngine.velX[playerIndex] = 0;
                SpriteEngine.velY[playerIndex] = 0;
                // laneDiff counts the lanes between target and landing: one stuns, two or more
                // also queue a life loss unless a hazard already costs one; a target of 5 and
                // landing on lane 3 gives 2.
                int laneDiff = 0;
                if (targetLane != -1) {
                    laneDiff = targetLane - landLane;
                }
                state = 0;
                if (laneDiff > 0) {
                    stunned = true;
                    SpriteEngine.setTimer(playerIndex, 1, 500);
                    if (laneDiff > 1 && !hazardHit) {
                        pendingLifeLoss = true;
                    }
                }
            }
        } else if (state == 3) {
            // State 3: once the game-over message closes, mission mode turns sound off and leaves
            // through Progress.jumpTo; other modes show the Progress message pair 125 and 124.
            boolean proceedToNext = false;
            if (!SpriteEngine.isMessageShown()) {
                if (missionMode) {
                    Device.soundEnabled = false;
                    Progress.jumpTo(-1, -1);
                } else {
                    Progress.showMessage(125, 124, true, false);
                }
                proceedToNext = true;
            }
            if (proceedToNext) {
                return;
            }
        } else if (state == 4) {
            // State 4: once the message closes, mission mode ends through SpriteEngine.finish.
            boolean completed = missionMode && !SpriteEngine.isMessageShown();
            if (completed) {
                SpriteEngine.finish();
                completed = true;
            }
            if (completed) {
                return;
            }
        }
        // After a hazard hop the first solid landing costs a life and sets invulnerability timer 2
        // to 3000.
        if (hazardHit && state == 0) {
            int reentryLane;
            boolean reentered = (reentryLane = claimCell(playerIndex)) != -1;
            if (reentered) {
                currentLane = reentryLane;
                SpriteEngine.posY[playerIndex] = laneY[currentLane] * 1024;
                SpriteEngine.velX[playerIndex] = 0;
                SpriteEngine.velY[playerIndex] = 0;
                SpriteEngine.setTimer(playerIndex, 2, 3000);
                hazardHit = false;
                loseLife();
            }
        } else if (stunned) {
            if (!(state == 2 || state == 1)) {
                SpriteEngine.setAnimation(playerIndex, SpriteEngine.animStunned, 0, false);
            }
            int stunLane;
            boolean landed = (stunLane = claimCell(playerIndex)) != -1;
            if (landed) {
                currentLane = stunLane;
                SpriteEngine.posY[playerIndex] = laneY[currentLane] * 1024;
                SpriteEngine.velX[playerIndex] = 0;
                SpriteEngine.velY[playerIndex] = 0;
                if (SpriteEngine.getTimer(playerIndex, 1) <= 0) {
                    stunned = false;
                    state = 0;
                    if (pendingLifeLoss) {
                        loseLife();
                    }
                }
            }
        }
        if (SpriteEngine.worldHeight < SpriteEngine.viewHeight) {
            SpriteEngine.focus((SpriteEngine.viewWidth >> 1) << 10, (SpriteEngine.viewHeight >> 1) << 10, false);
        } else {
            // The camera follows a point 12 pixels below the player's feet.
            SpriteEngine.focus(SpriteEngine.posX[playerIndex], SpriteEngine.posY[playerIndex] + 12288, true);
        }
        // Item contact is skipped while dying, in game over and after mission completion.
        if (state != 6) {
            if (state != 3) {
                if (state != 4) {
                    // Boxes are centred on x and rest on y, in fixed-point.
                    int playerLeft = SpriteEngine.posX[playerIndex] - (SpriteEngine.width[playerIndex] >> 1) * 1024;
                    int playerTop = SpriteEngine.posY[playerIndex] - SpriteEngine.height[playerIndex] * 1024;
                    int playerW = SpriteEngine.width[playerIndex] * 1024;
                    int playerH = SpriteEngine.height[playerIndex] * 1024;
                    for (int idx = SpriteEngine.firstSprite; idx > -1; idx = SpriteEngine.nextSprite[idx]) {
                        if (SpriteEngine.type[idx] == 42 || SpriteEngine.type[idx] == 39 || SpriteEngine.type[idx] == 41) {
                            int itemLeft = SpriteEngine.posX[idx] - (SpriteEngine.width[idx] >> 1) * 1024;
                            int itemTop = SpriteEngine.posY[idx] - SpriteEngine.height[idx] * 1024;
                            int itemW = SpriteEngine.width[idx] * 1024;
                            int itemH = SpriteEngine.height[idx] * 1024;
                            if (SpriteEngine.overlaps(playerLeft, playerTop, playerW, playerH, itemLeft, itemTop, itemW, itemH)) {
                                if (SpriteEngine.type[idx] == 42) {
                                    // The exit counts only when open, in state 0 and with an idle
                                    // or walking animation; it gives 5000, starts the enter
                                    // animation, clears invulnerability and moves to state 5.
                                    if (SpriteEngine.anim[idx] == SpriteEngine.animExitOpen && state == 0 && (SpriteEngine.anim[playerIndex] == 0 || SpriteEngine.anim[playerIndex] == SpriteEngine.animWalkLeft || SpriteEngine.anim[playerIndex] == SpriteEngine.animWalkRight)) {
                                        score += 5000;
                                        dirtyMask |= 2;
                                        claimCell(playerIndex);
                                        spriteFlags = SpriteEngine.flags[playerIndex];
                                        lane = playerIndex;
                                        spriteFlags = (int) (spriteFlags & 0xefffffffL);
                                        SpriteEngine.flags[lane] = spriteFlags;
                                        SpriteEngine.setAnimation(playerIndex, SpriteEngine.animEnterExit, 0, true);
                                        SpriteEngine.velY[playerIndex] = SpriteEngine.velX[playerIndex] = 0;
                                        state = 5;
                                        SpriteEngine.setTimer(playerIndex, 2, 0);
                                    }
                                }
                                // A pickup gets flag bit 4 and scores 250, then random draws
                                // repeat until an effect applies: faster, slower, an extra life up
                                // to 4, or reversing the lanes. Reversal always applies, so the
                                // loop ends.
                                if (SpriteEngine.type[idx] == 39) {
                                    spriteFlags = SpriteEngine.flags[idx];
                                    lane = idx;
                                    spriteFlags = (int) (spriteFlags | 4L);
                                    SpriteEngine.flags[lane] = spriteFlags;
                                    score += 250;
                                    dirtyMask |= 2;
                                    int bonus = -1;
                                    while (bonus < 0) {
                                        switch (Device.randomInt(4)) {
                                            case 0:
                                                if (speedLevel < 2) {
                                                    speedLevel += 1;
                                                    bonus = 0;
                                                }
                                                break;
                                            case 1:
                                                if (speedLevel > 0) {
                                                    speedLevel -= 1;
                                                    bonus = 1;
                                                }
                                                break;
                                            case 2:
                                                if (lives < 4) {
                                                    lives += 1;
                                                    bonus = 2;
                                                    dirtyMask |= 1;
                                                }
                                                break;
                                            case 3:
                                                reversed = !reversed;
                                                bonus = 3;
                                                break;
                                        }
                                    }
                                    int starIdx;
                                    // A type 38 sprite shows the chosen effect from frame bonus *
                                    // 3, with 2000 on its timer.
                                    if ((starIdx = SpriteEngine.spawn(38, SpriteEngine.posX[idx] >> 10, SpriteEngine.posY[idx] >> 10, SpriteEngine.animBonus, 1, 0, 0)) >= 0) {
                                        SpriteEngine.setAnimation(starIdx, SpriteEngine.animBonus, bonus * 3, true);
                                        SpriteEngine.setTimer(starIdx, 1, 2000);
                                    }
                                }
                                // Flag bit 64 marks a dot as taken, so it counts once while it
                                // flies off.
                                if (SpriteEngine.type[idx] == 41 && (SpriteEngine.flags[idx] & 64L) == 0L) {
                                    spriteFlags = SpriteEngine.flags[idx];
                                    lane = idx;
                                    spriteFlags = (int) (spriteFlags | 64L);
                                    SpriteEngine.flags[lane] = spriteFlags;
                                    remaining -= 1;
                                    score += 500;
                                    dirtyMask |= 2;
                                    dirtyMask |= 4;
                                    // The last dot saves the state and switches to state 7 so the
                                    // exit opening is shown.
                                    if (remaining <= 0) {
                                        prevState = state;
                                        state = 7;
                                        spriteFlags = SpriteEngine.flags[playerIndex];
                                        lane = playerIndex;
                                        spriteFlags = (int) (spriteFlags | 16L);
                                        SpriteEngine.flags[lane] = spriteFlags;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Standing on a lane above any reached before scores 100 per lane gained; from best 2 to
        // lane 5 adds 300.
        if (state == 0) {
            lane = claimCell(playerIndex);
            // score for reaching a new highest lane
            if (lane != -1 && lane > maxProgress) {
                score += (lane - maxProgress) * 100;
                maxProgress = lane;
                dirtyMask |= 2;
            }
        }
        // lane is reused as the sprite index for this pass.
        for (lane = SpriteEngine.firstSprite; lane >= 0; lane = SpriteEngine.nextSprite[lane]) {
            // Ghosts whose bottom has passed above the camera get flag bit 4.
            if (SpriteEngine.type[lane] == 37 && SpriteEngine.anim[lane] == SpriteEngine.animGhost && (SpriteEngine.posY[lane] >> 10) + SpriteEngine.height[lane] - SpriteEngine.cameraY < 0) {
                spriteFlags = SpriteEngine.flags[lane];
                int spriteIdx = lane;
                spriteFlags = (int) (spriteFlags | 4L);
                SpriteEngine.flags[spriteIdx] = spriteFlags;
            }
            // Type 38 sprites end when timer 1 runs out and otherwise set or clear flag bit 8
            // following bit 2 of the tick counter.
            if (SpriteEngine.type[lane] == 38) {
                if (SpriteEngine.getTimer(lane, 1) <= 0) {
                    spriteFlags = SpriteEngine.flags[lane];
                    int spriteIdx = lane;
                    spriteFlags = (int) (spriteFlags | 4L);
                    SpriteEngine.flags[spriteIdx] = spriteFlags;
                } else if ((Device.tickCounter & 4) == 0) {
                    spriteFlags = SpriteEngine.flags[lane];
                    int spriteIdx = lane;
                    spriteFlags = (int) (spriteFlags & 0xfffffff7L);
                    SpriteEngine.flags[spriteIdx] = spriteFlags;
                } else {
                    spriteFlags = SpriteEngine.flags[lane];
                    int spriteIdx = lane;
                    spriteFlags = (int) (spriteFlags | 8L);
                    SpriteEngine.flags[spriteIdx] = spriteFlags;
                }
            }
            // Taken dots slide right by dotStep per frame to dotTargetX, then rise until fully
            // above y 0, then get flag bit 4; they pause in states 7 and 8.
            if (SpriteEngine.type[lane] == 41 && (SpriteEngine.flags[lane] & 64L) != 0L && state != 7 && state != 8) {
                if (SpriteEngine.posX[lane] < dotTargetX) {
                    SpriteEngine.posX[lane] = Math.min(dotTargetX, SpriteEngine.posX[lane] + dotStep);
                } else if (SpriteEngine.posY[lane] > -(SpriteEngine.height[lane] * 1024)) {
                    SpriteEngine.posY[lane] -= dotStep;
                } else {
                    spriteFlags = SpriteEngine.flags[lane];
                    int spriteIdx = lane;
                    spriteFlags = (int) (spriteFlags | 4L);
                    SpriteEngine.flags[spriteIdx] = spriteFlags;
                }
            }
        }
        // Copies lives, score and dot count into the display fields each frame.
        this.displayedLives = lives;
        displayedScore = missionMode ? 536870912 : score;
        targetCount = remaining <= 0 ? 268435575 : remaining;
    }

    /**
     * Spawns a ghost at the player and takes a life unless the invincibility cheat is on; below
     * zero lives starts state 6, otherwise sets invulnerability timer 2 to 3000. From 2 lives the
     * third loss starts state 6.
     */
    private final void loseLife() {
        int ghostIdx;
        if ((ghostIdx = SpriteEngine.spawn(37, SpriteEngine.posX[playerIndex] >> 10, SpriteEngine.posY[playerIndex] >> 10, SpriteEngine.animGhost, 1, 0, 0)) >= 0) {
            SpriteEngine.setMotion(ghostIdx, 192 + Device.randomInt(20) - 10, 3072, 0, -1, -1);
        }
        if (!Progress.cheatsEnabled || !Progress.cheatInvincible) {
            lives -= 1;
        }
        if (lives < 0) {
            state = 6;
            bounceSpeed = 12288;
            SpriteEngine.setAnimation(playerIndex, SpriteEngine.animDie, 0, true);
            SpriteEngine.setTimer(playerIndex, 2, 0);
        } else {
            SpriteEngine.setTimer(playerIndex, 2, 3000);
        }
        pendingLifeLoss = false;
        Device.sound.play((byte) 2, 128, 1);
        dirtyMask |= 1;
    }

    /**
     * Returns the lane under the sprite only if its cell is solid; stepping on a type 3 cell
     * starts its explode countdown, and a type 2 cell sets hazardHit unless invulnerable.
     */
    private static final int claimCell(int spriteIdx) {
        int laneFound;
        if ((laneFound = findLane(SpriteEngine.posY[spriteIdx] >> 10, true)) != -1) {
            int colFound = findColumn(laneFound, SpriteEngine.posX[spriteIdx] >> 10);
            int cellVal;
            // Any positive value is solid, including hazards and sinking cells still counting
            // down; a sinking cell starts only on its first touch at value 3.
            if ((cellVal = cellState[laneFound][colFound]) > 0) {
                if (cellVal == 3) {
                    cellState[laneFound][colFound] += 1;
                } else if (cellVal == 2 && SpriteEngine.getTimer(playerIndex, 2) <= 0) {
                    hazardHit = true;
                }
            } else {
                laneFound = -1;
            }
        }
        return laneFound;
    }

    /**
     * Returns the lane whose band holds targetY: [laneY, laneY + 24) when useTolerance is true,
     * widened 47 pixels upward when false. Bands are 24 or 71 pixels tall and lanes 72 apart, so
     * at most one matches; a y between bands gives -1.
     */
    private static final int findLane(int targetY, boolean useTolerance) {
        int tol = 0;
        if (!useTolerance) {
            tol = 47;
        }
        int ln = levelConfig[0] - 1;
        int res = -1;
        do {
            if (targetY >= laneY[ln] - tol && targetY < laneY[ln] + 24) {
                res = ln;
            }
            ln -= 1;
        } while (res == -1 && ln >= 0);
        return res;
    }

    /**
     * Returns the column whose 24-pixel span holds targetX, inclusive at both ends so a shared
     * edge goes to the lower column. Cells within one cell of a wrap bound are also tested at
     * their copy one strip width away, where paint draws them; -1 if none matches.
     */
    private static final int findColumn(int laneIdx, int targetX) {
        int rightBound = (maxWrapX >> 10) - 24;
        int leftBound = (minWrapX >> 10) + 24;
        int ci = 0;
        while (ci < columns) {
            int cellX = (laneX[laneIdx] >> 10) + ci * 24;
            if (targetX >= cellX && targetX <= cellX + 24) {
                return ci;
            }
            if (cellX >= rightBound) {
                int leftCopyX = cellX - columns * 24;
                if (targetX >= leftCopyX && targetX <= leftCopyX + 24) {
                    return ci;
                }
            } else if (cellX <= leftBound) {
                int rightCopyX = cellX + columns * 24;
                if (targetX >= rightCopyX && targetX <= rightCopyX + 24) {
                    return ci;
                }
            }
            ci++;
        }
        return -1;
    }

    /**
     * Turns up to amount solid cells from column 3 on into the given type; hazards use columns 4
     * to columns-2. The free list is built once and picks are drawn from it with replacement, so a
     * repeated pick sets the same cell again and fewer than amount cells may change.
     */
    private static final void placeCells(int laneIdx, int type, int amount) {
        if (amount <= 0) {
            return;
        }
        int i = 3;
        int limit = columns;
        if (type == 2) {
            i++;
            limit--;
        }
        int freeCount = 0;
        while (i < limit) {
            if (cellState[laneIdx][i] == 1) {
                freeSlots[freeCount++] = i;
            }
            i++;
        }
        if (amount > freeCount) {
            amount = freeCount;
        }
        while (amount-- > 0) {
            int chosen = -1;
            while (chosen == -1) {
                chosen = freeSlots[Device.randomInt(freeCount)];
            }
            cellState[laneIdx][chosen] = type;
        }
    }

    // сохранение
    public final void saveState(DataOutputStream out) throws IOException {
        // Only mode, lives, level and score are written; the random lane layout is rebuilt on
        // load.
        if (out != null) {
            out.writeBoolean(BaseScreen.missionMode);
            out.writeInt(lives);
            out.writeInt(level);
            out.writeInt(score);
        }
    }

    // восстановление
    public final void loadState(DataInputStream in) throws IOException {
        // Sets the viewport as start does, reads fields in the order saveState writes them, then
        // regenerates the level with setupLevel.
        SpriteEngine.setViewport(22, areaWidth, areaHeight);
        SpriteEngine.worldWidth = SpriteEngine.viewWidth;
        SpriteEngine.autoScroll = false;
        bandY = Device.centerY << 10;
        if (in != null) {
            missionMode = in.readBoolean();
            lives = in.readInt();
            level = in.readInt();
            score = in.readInt();
            needsInit = true;
            setupLevel();
            displayedLives = lives;
            livesHudShown = 0;
            displayedScore = missionMode ? 536870912 : score;
            targetCount = remaining <= 0 ? 268435466 : remaining;
            dirtyMask = 7;
        }
    }

}
