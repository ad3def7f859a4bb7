/*
 * Runs a dodging minigame on the shared sprite engine: the player sprite sits near the left edge
 * and moves only up and down while enemies drift left and shots are fired at it, and a level is
 * won by touching the rocket that is released once enough frames have passed. A static phase value
 * drives update, which calls startLevel after the intro and again after each finished level, and
 * paint, which chooses between the lives row and the in-game top bar. All game state is held in
 * static fields, so every instance shares it. saveState and loadState store level, lives and score
 * in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Level, lives and the screen settings come from BaseScreen; the state specific to this game lives
 * in the static fields below.
 */
public class MissileMastar extends BaseScreen {

    /**
     * Sprite slots returned by SpriteEngine.spawn, where -1 means not spawned; startLevel sets
     * timerIndex, endingIndex and flashIndex back to -1, so phases 0, 3 and 4 spawn their sprites
     * afresh.
     */
    private static int playerIndex = -1;
    private static int flashIndex = -1;
    private static int hudIndex = -1;
    private static int launcherIndex = -1;
    private static int markerIndex = -1;
    private static int rocketIndex = -1;
    private static int endingIndex = -1;
    private static int timerIndex = -1;
    private static int phase = 0;   // 0=intro 1=player enters 2=playing 3=failed 4=succeeded 5=finished
    /**
     * Frames survived in the current level; startLevel resets it, and it is compared with
     * currentConfig[0] to release the rocket and to move the progress marker.
     */
    private static int frameCount = 0;
    /**
     * Hides BaseScreen.score; the playing phase copies it into super.score every frame so getScore
     * sees it. Only a new game resets it, so it carries over between levels.
     */
    private static int score = 0;
    /**
     * Set when the player touches the rocket; it stops further spawning and firing, and picks
     * phase 4 rather than 3 when the hit flash ends.
     */
    private static boolean rocketHit = false;
    /**
     * Set once the ending animation has played; from then on phases 3 and 4 wait on the ending
     * sprite's timer rather than on its animation.
     */
    private static boolean endFlag = false;
    private static int topBarHeight = 0;   // in-game top-bar height
    /**
     * Width of one top-bar tile; paint repeats the tile at this step across the screen.
     */
    private static int stepWidth = 0;
    /**
     * Rows are base value, step per promotion, promote every N levels, and clamp limit; columns
     * are required frame count, enemy kind range, and min and max fire delay.
     */
    private static final int[][] missileConfig = {{200, 1, 3000, 5000}, {50, 1, -200, -200}, {1, 2, 1, 1}, {10000, 3, 1000, 3000}};
    /**
     * Working copy for the current level, rebuilt from missileConfig by startLevel. With the table
     * above, level 2 outside mission mode gives 300 frames, a kind range of 2 and a fire delay
     * from 2600 to 4600.
     */
    private static int[] currentConfig = new int[4];
    /**
     * Indexed by level, so in mission mode level must stay at 2 or below when a level starts.
     */
    private static final int[] missionLevelMap = {0, 2, 4};

    /**
     * The play area leaves 23 pixels on the right and 13 at the bottom; the launcher sprite is
     * spawned at (playWidth, playHeight) and the HUD sprite at hudY.
     */
    private static final int playWidth = Device.screenWidth - 19 - 4;
    private static final int playHeight = Device.screenHeight - 9 - 4;
    private static final int hudY = playHeight;
    private static final int barY = playHeight - 1;
    /**
     * The bar starts at x 21, so with this width it ends 4 pixels left of playWidth.
     */
    private static final int barWidth = playWidth - 17 - 8;
    /**
     * Positions are fixed point with 10 fraction bits. The player and the enemies stay in a band
     * from 45056 (44 pixels) down to maxPlayerY, which lies 24 pixels above playHeight.
     */
    private static final int maxPlayerY = (playHeight - 24) << 10;
    /**
     * Midpoint of that band, where startLevel places the player; the subtraction binds tighter
     * than the shift, so only the difference is halved.
     */
    private static final int midPlayerY = 45056 + (maxPlayerY - 45056 >> 1);
    /**
     * Cap on live type-76 enemies, used both when a level is built and for each respawn in
     * updateEnemies.
     */
    private static int enemyCount = 6;
    /**
     * 91136 is 89 << 10, so a sprite at minEnemySpeed moves one screen width in 89 velocity steps;
     * 60416 is 59 << 10, so one at maxEnemySpeed, like the rocket, takes 59.
     */
    private static final int minEnemySpeed = ((Device.screenWidth << 10) << 10) / 91136;
    private static final int maxEnemySpeed = ((Device.screenWidth << 10) << 10) / 60416;
    private static final int missileSpeed = ((Device.screenWidth << 10) << 10) / 60416;
    /**
     * Player step per playing frame: 29696 is 29 << 10, so holding a key crosses the whole band in
     * about 29 frames.
     */
    private static final int moveStep = ((maxPlayerY - 45056) << 10) / 29696;
    /**
     * Rows paint uses for the lives icons: mid screen during the intro, and 4 pixels above the
     * bottom in phases 3 and 4.
     */
    private static final int midY = Device.screenHeight >> 1;
    private static final int lowY = Device.screenHeight - 4;
    // hit boxes per kind (x offset, y offset, width, height, all <<10); the last row is the player's
    private static final int[][] hitBoxes = {
        {-28672, -4096, 16384, 8192},
        {-17408, -6144, 16384, 12288},
        {-13312, -4096, 12288, 8192},
        {20480, -24576, 20480, 49152},
        {-27648, -5120, 25600, 10240}
    };
    /**
     * Pixel form of the band's lower limit, used for shot heights; minSpreadX, two thirds of the
     * way across the screen, is the leftmost start of a diagonal shot.
     */
    public static final int maxPixelY = maxPlayerY >> 10;
    public static final int minSpreadX = Device.screenWidth - Device.screenWidth / 3;
    public static final int fieldWidth = Device.screenWidth;
    public static final int spawnMaxY = maxPlayerY >> 10;
    /**
     * Shot speeds in the same fixed point: a straight shot moves one screen width per 37 velocity
     * steps, diagonal and bouncing shots per 59, and bouncing shots one screen height per 89
     * vertically.
     */
    public static final int straightSpeed = ((Device.screenWidth << 10) << 10) / 37888;
    public static final int diagonalSpeedX = ((Device.screenWidth << 10) << 10) / 60416;
    public static final int diagonalSpeedY = ((Device.screenHeight << 10) << 10) / 60416;
    public static final int bounceSpeedX = ((Device.screenWidth << 10) << 10) / 60416;
    public static final int bounceSpeedY = ((Device.screenHeight << 10) << 10) / 91136;
    public static final int screenWidth = Device.screenWidth;
    public static final int screenHeight = Device.screenHeight;

    /**
     * Sets the help page, the name text and the default ten-entry name and score tables; with
     * needsRefresh false, activate never calls SpriteEngine.track or resets timer for this screen.
     */
    public MissileMastar() {
        softKeyIcon = 0;
        softKeyStyle = 0;
        scale = 16384;
        needsRefresh = false;
        nameText = 72;
        firstHelpPage = 48;
        lastHelpPage = 48;
        enabledInGame = true;
        enabledInMenu = true;
        namesShort = new String[]{"KID", "ALN", "ACE", "FBI", "PRO", "KGB", "TOP", "WIN", "PLR", "EXS"};
        scoresText = new String[]{"7750", "7000", "6250", "5500", "4750", "4000", "3250", "2500", "1750", "1000"};
        names = new String[]{"KID", "ALN", "ACE", "FBI", "PRO", "KGB", "TOP", "WIN", "PLR", "EXS"};
        scores = new String[]{"7750", "7000", "6250", "5500", "4750", "4000", "3250", "2500", "1750", "1000"};
    }

    /**
     * Stores the mission flag in the shared BaseScreen.missionMode, which also switches isEnabled
     * for every screen, then resets the engine view. Only a new game resets frameCount, score,
     * lives to 3, level and the phase to the intro; otherwise the static state carries on. Always
     * returns true.
     */
    public final boolean start(boolean newGame, boolean hardMode, int option) {
        BaseScreen.missionMode = hardMode;
        initLevel();
        if (newGame) {
            frameCount = 0;
            score = 0;
            lives = 3;
            level = 0;
            phase = 0;
        }
        return true;
    }

    /**
     * Clears to red, draws the sprites in the area below the top bar, then draws the overlay for
     * the current phase; phase 5 gets only the sprites.
     */
    public final void paint(Graphics g) {
        g.setColor(0xaa0000);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        SpriteEngine.drawSprites(g, 0, 0 + topBarHeight, screenWidth, screenHeight - topBarHeight);
        switch (phase) {
            case 0:
            case 3:
            case 4: {
                // Throughout this class, column 4 of a frame row is read as its width and column 5
                // as its height.
                short iconWidth = SpriteEngine.frames[SpriteEngine.typeInfo[81][2]][4];
                // Gaps between the icons only, hence lives minus 1; with a width of 10 and 3
                // lives that is 28 pixels.
                int totalWidth = (iconWidth + 4) * (lives - 1);
                // The subtraction runs before the shift, so the row is centred: on a 176-pixel
                // screen with a 28-pixel span, startX is 74.
                int startX = Device.screenWidth - totalWidth >> 1, x = startX, rowY;
                rowY = (phase == 0) ? midY : lowY;   // mid during the intro, low otherwise
                for (int k = 0; k < lives; k++) {
                    SpriteEngine.drawSprite(g, 81, 0, x, rowY, 0, false, 268435455, 268435455, 268435455, 268435455);
                    x += iconWidth + 4;
                }

                // The sliding icon is drawn while lives remain, except on the last mission win,
                // when level is still 2 and the next step ends the mission.
                if (lives > 0 && (!BaseScreen.missionMode || phase != 4 || level < 2)) {
                    int leftX = startX - SpriteEngine.frames[SpriteEngine.typeInfo[82][2]][4], lx, pad = 16;
                    if (phase == 0) {
                        // The icon starts 16 pixels left of leftX and moves right as the 2000
                        // timer runs down: with 1000 left it is 8 pixels left of leftX, and at 0
                        // it reaches leftX. Before the timer sprite exists, it sits at the
                        // far-left position.
                        lx = (timerIndex > -1) ? leftX - pad * SpriteEngine.getTimer(timerIndex, 1) / 2000 : leftX - pad;
                    } else {
                        // Phases 3 and 4 use the ending sprite's timer the same way once endFlag
                        // is set, and the far-left position before that.
                        lx = (endFlag) ? leftX - pad * SpriteEngine.getTimer(endingIndex, 1) / 2000 : leftX - pad;
                    }
                    SpriteEngine.drawSprite(g, 82, 0, lx, rowY, 0, false, 268435455, 268435455, 268435455, 268435455);
                }
            }
            break;
            case 1:
            case 2:
                // top bar
                int halfBar = topBarHeight >> 1;
                // Tiles sprite 77 across the full width; its frame height is topBarHeight, so
                // halfBar is the bar's vertical middle.
                for (int x = 0; x < Device.screenWidth; x += stepWidth) {
                    SpriteEngine.drawSprite(g, 77, 0, x, 0, 0, true, 268435455, 268435455, 268435455, 268435455);
                }

                // frame count (left)
                int left = 4;
                // drawNumber returns the width of the digits, so the icon lands 4 pixels after the
                // frame count.
                SpriteEngine.drawSprite(g, 67, 1, left + (drawNumber(g, frameCount, left, halfBar, false) + 4), halfBar, 0, false, 268435455, 268435455, 268435455, 268435455);
                // score (right)
                int right = Device.screenWidth - 4;
                // The right block is laid out from the screen edge inward: an icon at the edge,
                // then the score right-aligned 4 pixels plus that icon's width in from the edge,
                // then another icon 4 pixels left of the score.
                SpriteEngine.drawSprite(g, 67, 1, right, halfBar, 8, false, 268435455, 268435455, 268435455, 268435455);
                right -= SpriteEngine.frames[SpriteEngine.typeInfo[67][2] + 1][4] + 4;
                SpriteEngine.drawSprite(g, 67, 0, right - (drawNumber(g, score, right, halfBar, true) + 4), halfBar, 8, false, 268435455, 268435455, 268435455, 268435455);

                // progress bar
                g.setColor(16777215); // 0xffffff
                // A 2-pixel line marks the whole bar; the marker sprite moving along it shows
                // progress.
                g.setClip(21, barY, barWidth, 2);
                g.fillRect(21, barY, barWidth, 2);
                break;
        }
    }

    /**
     * Draws value with digit sprites 7 pixels apart, least significant digit first, and returns
     * the width drawn; the do-while loops make 0 draw one digit. For 123 at x 100 the digits land
     * at 100, 107 and 114; right-aligned they land at 79, 86 and 93, so the block ends at x.
     */
    public static int drawNumber(Graphics g, int value, int x, int y, boolean rightAlign) {
        int digits = 0;
        int temp = value;
        do {
            digits++;
            temp /= 10;
        } while (temp != 0);
        int v = value;
        int tx = x + (digits - 1) * 7;
        if (rightAlign) {
            tx -= digits * 7;
        }
        do {
            SpriteEngine.drawSprite(g, 66, v % 10, tx, y, 0, false, 268435455, 268435455, 268435455, 268435455);
            tx -= 7;
            v /= 10;
        } while (v != 0);
        return digits * 7;
    }

    /**
     * Resets the engine to a fixed, non-scrolling world the size of the view, caches the size of
     * the top-bar tile and centres the camera; start and loadState call it before any level is
     * built.
     */
    public final void initLevel() {
        SpriteEngine.clearAll(0, 0, screenWidth, screenHeight);
        SpriteEngine.cameraX = 0;
        SpriteEngine.scrolling = false;
        SpriteEngine.autoScroll = false;
        SpriteEngine.worldWidth = SpriteEngine.viewWidth;
        SpriteEngine.worldHeight = SpriteEngine.viewHeight;
        SpriteEngine.cameraY = 0;
        stepWidth = SpriteEngine.frames[SpriteEngine.typeInfo[77][2]][4];
        topBarHeight = SpriteEngine.frames[SpriteEngine.typeInfo[77][2]][5];
        SpriteEngine.focus(screenWidth >> 1 << 10, screenHeight >> 1 << 10, false);
    }

    /**
     * Builds a level from scratch: clears the sprites, spawns the player, launcher, HUD, progress
     * marker, rocket and enemyCount enemies, derives currentConfig, resets the per-level counters
     * and shows the level message. Phase 1 then lets the player slide in before play begins.
     */
    public final void startLevel() {
        SpriteEngine.clearSprites();

        playerIndex = SpriteEngine.spawn(70, 0, 0, SpriteEngine.playerAnim, 0, 0, 0);
        SpriteEngine.posX[playerIndex] = 0;
        SpriteEngine.posY[playerIndex] = midPlayerY;

        launcherIndex = SpriteEngine.spawn(79, playWidth, playHeight, SpriteEngine.staticAnim, 1, 0, 0);
        hudIndex = SpriteEngine.spawn(75, 17, hudY, SpriteEngine.staticAnim, 1, 0, 0);
        markerIndex = SpriteEngine.spawn(78, 21, playHeight, SpriteEngine.markerAnim, 1, 0, 0);
        SpriteEngine.setAnimation(markerIndex, SpriteEngine.markerAnim, 0, true);
        // The rocket starts at the right edge at mid height and already moves left; the playing
        // phase releases it once by clearing its flag bits 8 and 16.
        rocketIndex = SpriteEngine.spawn(74, 0, 0, SpriteEngine.staticAnim, 25, 0, 0);
        SpriteEngine.velX[rocketIndex] = -missileSpeed;
        SpriteEngine.posX[rocketIndex] = SpriteEngine.viewX + SpriteEngine.viewWidth << 10;
        SpriteEngine.posY[rocketIndex] = SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1) << 10;

        timerIndex = endingIndex = flashIndex = -1;

        for (int k = 0; k < enemyCount; k++) {
            int id = SpriteEngine.spawn(76, 0, 0, SpriteEngine.enemyAnimBase + Device.randomInt(3), 0, 0, 0);
            // The first enemies are scattered over two screen widths, so they arrive at different
            // times.
            SpriteEngine.posX[id] = Device.randomInt(Device.screenWidth << 1) << 10;
            SpriteEngine.posY[id] = Device.randomRange(45056, maxPlayerY);
            SpriteEngine.velX[id] = -Device.randomRange(minEnemySpeed, maxEnemySpeed);
        }

        // difficulty settings for the current level
        for (int k = 0; k < 4; k++) {
            currentConfig[k] = missileConfig[0][k];
        }
        // For each promotion step, a slot gains its step value when the step number is a multiple
        // of that slot's interval, then is clamped to its limit on the side the step moves toward.
        // Mission level 2 (difficulty 4) gives 400 frames, a kind range of 3 and a delay from 2200
        // to 4200.
        int difficulty = (BaseScreen.missionMode) ? missionLevelMap[level] : level;
        if (level > 0) {
            for (int lvl = 1; lvl <= difficulty; lvl++) {
                for (int slot = 0; slot < 4; slot++) {
                    if (missileConfig[1][slot] != 0 && missileConfig[2][slot] > 0 && lvl % missileConfig[2][slot] == 0) {
                        currentConfig[slot] += missileConfig[1][slot];
                        if (missileConfig[1][slot] > 0) {
                            currentConfig[slot] = Math.min(currentConfig[slot], missileConfig[3][slot]);
                        } else if (missileConfig[1][slot] < 0) {
                            currentConfig[slot] = Math.max(currentConfig[slot], missileConfig[3][slot]);
                        }
                    }
                }
            }
        }
        frameCount = 0;
        rocketHit = false;
        endFlag = false;
        // Player timer 1 is the enemy respawn timer and timer 2 is the fire delay.
        SpriteEngine.setTimer(playerIndex, 1, 0);      
        // Play waits for this first delay to run out before any shot is fired; after that, each
        // shot sets a random delay.
        SpriteEngine.setTimer(playerIndex, 2, 1000);   
        phase = 1;
        // Builds the banner, string 74 followed by the one-based level, in shared buffer 3; phase
        // 1 moves to play only once this message no longer keeps the engine busy.
        Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
        Device.textBuffers[3].append(GameStrings.strings[74]);
        Device.textBuffers[3].append(level + 1);
        SpriteEngine.showMessage(topBarHeight + (topBarHeight >> 1), 16, topBarHeight + (topBarHeight >> 1), 16, -1, 1, true);
    }

    /**
     * Runs one frame: enemies and shots move in phases 1 and 2, then the phase switch advances the
     * intro, entry, play, ending and completion.
     */
    public final void update() {
        // With the skip-level cheat, key bit 0x8000 during play jumps straight to success, and the
        // key is consumed so it acts once.
        if (Progress.cheatsEnabled && Progress.cheatSkipLevels && (Device.keys & 0x8000) != 0 && phase == 2 && !SpriteEngine.isBusy()) {
            phase = 4;
            Device.consumeKeys(32768);
        }

        if (phase == 1 || phase == 2) {
            // Shots are fired only during play and while the rocket still has flag bit 8, that is,
            // before it has been released.
            updateEnemies(phase == 2 && (SpriteEngine.flags[rocketIndex] & 8L) != 0L);
        }

        switch (phase) {
            case 0: { // intro delay
                // Phase 0 spawns a sprite only to hold a 2000 timer, which paint also reads to
                // slide the icon; when the timer runs out, the level is built.
                if (timerIndex < 0) {
                    timerIndex = SpriteEngine.spawn(82, 0, 0, SpriteEngine.staticAnim, 8, 0, 0);
                    SpriteEngine.setTimer(timerIndex, 1, 2000);
                } else if (SpriteEngine.getTimer(timerIndex, 1) <= 0) {
                    startLevel();
                }
            }
            break;
            case 1: { // player moves in
                // The player moves right 2224 units a frame until x 64512 (63 pixels); play begins
                // once the level message is gone.
                SpriteEngine.posX[playerIndex] += 2224;
                if (SpriteEngine.posX[playerIndex] >= 64512) {
                    SpriteEngine.posX[playerIndex] = 64512;
                    if (!SpriteEngine.isBusy()) {
                        phase = 2;
                    }
                }
            }
            break;
            case 2: { // playing
                // Flag bit 8 on the player marks it as hit; while set, movement, scoring and
                // collision stop, and only the flash animation is watched.
                if ((SpriteEngine.flags[playerIndex] & 8L) == 0L) {
                    frameCount++;
                    score++;
                    super.score = score;
                    boolean up = (Device.keys & 0x400) != 0;
                    boolean down = (Device.keys & 0x800) != 0;

                    if (up && !down) {
                        SpriteEngine.posY[playerIndex] -= moveStep;
                        if (SpriteEngine.posY[playerIndex] < 45056) SpriteEngine.posY[playerIndex] = 45056;
                    } else if (down && !up) {
                        SpriteEngine.posY[playerIndex] += moveStep;
                        if (SpriteEngine.posY[playerIndex] > maxPlayerY) SpriteEngine.posY[playerIndex] = maxPlayerY;
                    }

                    // Only shots and the rocket are tested, so touching a type-76 enemy has no
                    // effect.
                    int hitIndex = findHitTarget();
                    if (hitIndex > -1) {
                        SpriteEngine.flags[playerIndex] |= 8L;
                        flashIndex = SpriteEngine.spawn(69, 63 - (SpriteEngine.frames[SpriteEngine.typeInfo[70][2]][4] >> 1), SpriteEngine.posY[playerIndex] >> 10, SpriteEngine.hitFlashAnim, 1, 0, 0);

                        // Catching the rocket freezes it and every enemy; the level is won when
                        // the flash ends.
                        if (hitIndex == rocketIndex) {
                            rocketHit = true;
                            SpriteEngine.velX[rocketIndex] = 0;
                            for (int cur = SpriteEngine.firstSprite; cur > -1; cur = SpriteEngine.nextSprite[cur]) {
                                if (SpriteEngine.type[cur] == 76) {
                                    SpriteEngine.velX[cur] = 0;
                                }
                            }
                        } else {
                            // Any other hit costs a life unless invincibility is on and marks the
                            // shot with flags 8 and 16; the level fails when the flash ends.
                            if (!Progress.cheatsEnabled || !Progress.cheatInvincible) {
                                lives--;
                            }
                            SpriteEngine.flags[hitIndex] |= 8 | 16;
                        }
                    }

                    // Once the required frame count is reached, the first pass releases the rocket
                    // and sends the marker back beside the launcher; the break skips the escape
                    // test in that frame.
                    if (frameCount >= currentConfig[0]) {
                        if ((SpriteEngine.flags[rocketIndex] & 24L) != 0L) {
                            SpriteEngine.flags[rocketIndex] &= ~24L;
                            SpriteEngine.posX[markerIndex] = SpriteEngine.posX[launcherIndex] + 6144;
                            SpriteEngine.posY[markerIndex] = SpriteEngine.posY[launcherIndex] + 4096;
                            SpriteEngine.setAnimation(markerIndex, SpriteEngine.markerResetAnim, 0, true);
                            break;
                        }
                        // If the rocket's right edge passes x 0 uncaught, the player loses a life
                        // and the level fails.
                        if (SpriteEngine.posX[rocketIndex] + (SpriteEngine.frames[SpriteEngine.typeInfo[74][2]][4] << 10) < 0) {
                            if (!Progress.cheatsEnabled || !Progress.cheatInvincible) {
                                lives--;
                            }
                            phase = 3;
                        }
                        break;
                    }
                    // With barWidth 100, frameCount 50 and a required count of 200, progress is 25
                    // pixels.
                    int progress = barWidth * frameCount / currentConfig[0];
                    // Before release, the marker moves along the bar from x 21 in step with
                    // frameCount.
                    SpriteEngine.posX[markerIndex] = (21 + progress) << 10;
                    break;
                }
                // 65539 in animations marks the end of the animation; the outcome is decided
                // only then.
                if (SpriteEngine.animations[SpriteEngine.anim[flashIndex]][SpriteEngine.frame[flashIndex] + 2] == 65539) {
                    phase = rocketHit ? 4 : 3;
                }
            }
            break;
            case 3: // failed
            case 4: // succeeded
            {
                // Second stage: wait for the ending sprite's timer, then end the game, finish the
                // mission or build the next level.
                if (endFlag) {
                    if (SpriteEngine.getTimer(endingIndex, 1) <= 0) {
                        // With no lives left, the game is left once the message is gone: mission
                        // mode turns sound off and calls Progress.jumpTo, otherwise
                        // Progress.showMessage is used. The return skips all level handling.
                        if (lives <= 0) {
                            if (!SpriteEngine.isBusy()) {
                                if (BaseScreen.missionMode) {
                                    Device.soundEnabled = false;
                                    Progress.jumpTo(-1, -1);
                                } else {
                                    Progress.showMessage(125, 124, true, false);
                                }
                            }
                            return;
                        }
                        // Only a win advances the level, so a failed level with lives left is
                        // replayed at the same difficulty.
                        if (phase == 4) {
                            level++;
                        }
                        // In mission mode, passing three levels unlocks the bit indexed by modeIndex
                        // and shows the closing message.
                        if (BaseScreen.missionMode && level >= 3) {
                            if ((Progress.completedMask & 1 << modeIndex) == 0) {
                                Progress.completedMask |= 1 << modeIndex;   
                            }
                            SpriteEngine.recordCompletion();
                            Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
                            Device.textBuffers[3].append(GameStrings.strings[75]);
                            SpriteEngine.showMessage(topBarHeight + (topBarHeight >> 1), 16, topBarHeight + (topBarHeight >> 1), 16, -1, 6, false);
                            // Phase 5 waits for the closing message before finishing.
                            phase = 5;
                            break;
                        }
                        // startLevel resets endingIndex and endFlag, so the next ending starts
                        // again from its first stage.
                        startLevel();
                    }
                    break;
                }
                // First stage on entering phase 3 or 4: clear the sprites, mark any still in the
                // list with flags 8 and 16, and spawn the fail or success animation at the view
                // centre with its sound.
                if (endingIndex < 0) {
                    SpriteEngine.clearSprites();
                    for (int cur = SpriteEngine.firstSprite; cur > -1; cur = SpriteEngine.nextSprite[cur]) {
                        SpriteEngine.flags[cur] |= 8 | 16;
                    }
                    endingIndex = SpriteEngine.spawn(68, SpriteEngine.viewX + (SpriteEngine.viewWidth >> 1), SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), phase == 3 ? SpriteEngine.failAnim : SpriteEngine.successAnim, phase == 0 ? 8 : 0, 0, 0);
                    Device.sound.play(phase == 3 ? (byte) 10 : (byte) 11, 128, 1);
                    break;
                }
                int frameRow = SpriteEngine.anim[endingIndex];
                int frameCol = SpriteEngine.frame[endingIndex] + 2;
                // When that animation ends, a 2000 timer is set for the wait above, and a win adds
                // a bonus sprite on the same spot.
                if (SpriteEngine.animations[frameRow][frameCol] == 65539) {
                    SpriteEngine.setTimer(endingIndex, 1, 2000);
                    if (phase == 4) {
                        int blastIndex = SpriteEngine.spawn(80, 0, 0, SpriteEngine.bonusAnim, 1, 0, 0);
                        SpriteEngine.posX[blastIndex] = SpriteEngine.posX[endingIndex];
                        SpriteEngine.posY[blastIndex] = SpriteEngine.posY[endingIndex];
                    } else if (lives <= 0) {
                        SpriteEngine.setTimer(endingIndex, 1, 0);
                        Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
                        if (BaseScreen.missionMode) {
                            Device.textBuffers[3].append(GameStrings.strings[78]);
                        } else {
                            Device.textBuffers[3].append(GameStrings.strings[79]);
                            Device.textBuffers[3].append(score);
                            Device.textBuffers[3].append(GameStrings.strings[120]);
                        }
                        SpriteEngine.showMessage(screenHeight, 32, screenHeight, 32, -1, BaseScreen.missionMode ? 2 : 3, false);
                    }
                    endFlag = true;
                }
            }
            break;
            case 5: // wait for the message to finish
                // Hands control back through SpriteEngine.finish once the closing message no
                // longer keeps the engine busy.
                if (!SpriteEngine.isBusy()) {
                    SpriteEngine.finish();
                }
                break;
        }
    }

    /**
     * Spawns, fires and moves each frame. Firing is gated by fire and by the player's timer 2, and
     * each shot sets a new random delay between currentConfig[2] and currentConfig[3]. Respawn is
     * gated by timer 1, which restarts at 1000, and adds at most one enemy per pass while fewer
     * than enemyCount are alive. Neither happens after the rocket is caught.
     */
    private static void updateEnemies(boolean fire) {
        int enemies = 0;
        boolean spawnNeeded = false;
        if (!rocketHit && SpriteEngine.getTimer(playerIndex, 1) <= 0) {
            spawnNeeded = true;
            SpriteEngine.setTimer(playerIndex, 1, 1000);
        }
        if (fire && !rocketHit && SpriteEngine.getTimer(playerIndex, 2) <= 0) {
            int kind, anim, x, y, vx, vy;
            int delay = Device.randomRange(currentConfig[2], currentConfig[3]);
            SpriteEngine.setTimer(playerIndex, 2, delay);
            // The random value picks the kind of shot: 0 straight, 1 diagonal, anything else
            // bouncing; currentConfig[1] starts at 1 and grows to at most 3 with difficulty.
            switch (Device.randomInt(currentConfig[1])) {
                case 0: {
                    kind = 71;
                    anim = SpriteEngine.straightAnim;
                    // Straight shots aim at the player's height plus or minus four times the
                    // player's frame height, clamped to the band in pixels, from 44 to maxPixelY.
                    int maxSway = SpriteEngine.frames[SpriteEngine.typeInfo[70][2]][5] << 2;
                    x = Device.screenWidth + SpriteEngine.frames[SpriteEngine.typeInfo[71][2]][4];
                    int aimY = (SpriteEngine.posY[playerIndex] >> 10) + Device.randomRange(-maxSway, maxSway);
                    y = Math.min(maxPixelY, Math.max(aimY, 44));
                    vx = -straightSpeed;
                    vy = 0;
                }
                break;
                case 1: {
                    kind = 72;
                    anim = SpriteEngine.diagonalAnim;
                    x = Device.randomRange(minSpreadX, fieldWidth);
                    vx = -diagonalSpeedX;
                    // randomInt(1) is taken here to return 0, so only the first branch runs.
                    if (Device.randomInt(1) % 2 == 0) {
                        vy = diagonalSpeedY;
                        // The shot starts one sprite height above the bottom of the top bar and
                        // moves down.
                        y = topBarHeight - SpriteEngine.frames[SpriteEngine.typeInfo[72][2]][5];
                    } else {
                        vy = -diagonalSpeedY;
                        y = Device.screenHeight + SpriteEngine.frames[SpriteEngine.typeInfo[72][2]][5];
                    }
                }
                break;
                default: {
                    kind = 73;
                    anim = SpriteEngine.bounceAnim;
                    // Bouncing shots start just off the right edge at a random height in the band,
                    // moving up or down.
                    x = Device.screenWidth + SpriteEngine.frames[SpriteEngine.typeInfo[73][2]][4];
                    y = Device.randomRange(44, spawnMaxY);
                    vx = -bounceSpeedX;
                    vy = (Device.randomInt(1) % 2 == 0) ? -bounceSpeedY : bounceSpeedY;
                }
                break;
            }
            int shot = SpriteEngine.spawn(kind, x, y, anim, 0, 0, 0);
            SpriteEngine.velX[shot] = vx;
            SpriteEngine.velY[shot] = vy;
        }
        for (int cur = SpriteEngine.firstSprite; cur > -1; cur = SpriteEngine.nextSprite[cur]) {
            switch (SpriteEngine.type[cur]) {
                case 71:
                case 72:
                case 73:
                    // Shots past the left edge get flag 4.
                    if (SpriteEngine.posX[cur] < 0) {
                        SpriteEngine.flags[cur] |= 4;
                    } else if (SpriteEngine.type[cur] == 73) {
                        // A bouncing shot turns back only when it is outside the band and still
                        // moving outward, so it can't flip again on the next frame while it is
                        // still outside.
                        if (SpriteEngine.posY[cur] < 45056 && SpriteEngine.velY[cur] < 0 || SpriteEngine.posY[cur] > maxPlayerY && SpriteEngine.velY[cur] > 0) {
                            SpriteEngine.velY[cur] = -SpriteEngine.velY[cur];
                        }
                    }
                    break;
                case 76:
                    // Every type-76 sprite is counted, including one flagged in this pass, so the
                    // respawn cap uses the count before removal.
                    enemies++;
                    if (SpriteEngine.posX[cur] < 0) {
                        SpriteEngine.flags[cur] |= 4;
                    } else if ((SpriteEngine.flags[rocketIndex] & 8L) == 0L) {
                        // Once the rocket is released (its bit 8 cleared), each enemy speeds up
                        // leftward by a sixteenth of minEnemySpeed per frame.
                        SpriteEngine.velX[cur] -= minEnemySpeed >> 4;
                    }
                    break;
            }
        }
        if (spawnNeeded && enemies < enemyCount) {
            int spawn = SpriteEngine.spawn(76, 0, 0, SpriteEngine.enemyAnimBase + Device.randomInt(3), 0, 0, 0);
            // New enemies enter just off the right edge; addition binds tighter than the shift, so
            // the whole sum is converted to fixed point.
            SpriteEngine.posX[spawn] = Device.screenWidth + SpriteEngine.frames[SpriteEngine.typeInfo[76][2]][4] << 10;
            SpriteEngine.posY[spawn] = Device.randomRange(45056, maxPlayerY);
            SpriteEngine.velX[spawn] = -Device.randomRange(minEnemySpeed, maxEnemySpeed);
        }
    }

    /**
     * Tests the player's box against each shot and the rocket in list order and returns the first
     * overlapping sprite, or -1. Boxes are offsets from the sprite position in fixed point, so
     * each box is moved to its sprite before the overlap test.
     */
    private static int findHitTarget() {
        int bx1 = hitBoxes[4][0] + SpriteEngine.posX[playerIndex];
        int by1 = hitBoxes[4][1] + SpriteEngine.posY[playerIndex];
        int bw = hitBoxes[4][2];
        int bh = hitBoxes[4][3];
        int found = -1;
        for (int cur = SpriteEngine.firstSprite; cur > -1; cur = SpriteEngine.nextSprite[cur]) {
            int kindIdx;
            switch (SpriteEngine.type[cur]) {
                case 71:
                    kindIdx = 0;
                    break;
                case 72:
                    kindIdx = 1;
                    break;
                case 73:
                    kindIdx = 2;
                    break;
                case 74:
                    kindIdx = 3;
                    break;
                default:
                    kindIdx = -1;
                    break;
            }
            if (kindIdx > -1 && SpriteEngine.overlaps(bx1, by1, bw, bh, hitBoxes[kindIdx][0] + SpriteEngine.posX[cur], hitBoxes[kindIdx][1] + SpriteEngine.posY[cur], hitBoxes[kindIdx][2], hitBoxes[kindIdx][3])) {
                return cur;
            }
        }
        return -1;
    }

    /**
     * Writes level, lives and score, which loadState must read back in this order; a null stream
     * writes nothing.
     */
    public void saveState(DataOutputStream os) throws IOException {
        if (os != null) {
            os.writeInt(level);
            os.writeInt(lives);
            os.writeInt(score);
        }
    }

    /**
     * Resets the view, then restores the three values and returns to the intro phase, so the next
     * update cycle rebuilds the level; needsInit makes activate set the owner's repaintCounter.
     */
    public void loadState(DataInputStream is) throws IOException {
        initLevel();
        if (is != null) {
            level = is.readInt();
            lives = is.readInt();
            score = is.readInt();
            needsInit = true;
            phase = 0;
        }
    }
}
