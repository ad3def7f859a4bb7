import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hosts the minigames while the canvas is in state 3: it holds the six screens and the tables that
 * link them into the story and the single-minigame list, runs and draws the focused screen, and
 * forwards to the menu while a menu or dialog is open over play. It also owns the image slots and
 * the sprite, frame and box drawing that the menu shares.
 */
public final class SpriteEngine {
    private static Device owner;
    /**
     * One instance of each minigame. The index is also its completion bit in the menu's masks
     * and its slot in the saved score tables, so the order never changes.
     */
    public static BaseScreen[] screens;
    /**
     * Story chapters in order: {screen, mode value}. Bit n of Progress.unlockedMask opens chapter n.
     */
    public static final int[][] screenLinks = {{0, 1}, {1, -1}, {2, -1}, {0, 2}, {3, -1}, {4, -1}, {0, 4}, {5, -1}, {0, 8}};
    /**
     * Single-minigame list: {screen, mode value}.
     */
    public static final int[][] slotLinks = {{0, -1}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1}};
    public static int focusedScreen = -1;
    public static int rankScreen;
    public static int lastScore;
    public static int storyChapter;
    public static int pendingScreen;
    public static int pendingItem;
    /**
     * True while the focused screen is played through the story chapters.
     */
    public static boolean returnToGame;
    public static boolean needsRefresh;
    public static boolean needsUpdate;
    public static boolean resumePending;
    public static boolean showSound = true;
    public static boolean hasProgress;
    public static boolean hasSettings;
    public static boolean changed;
    public static int[] counts = new int[3];
    /**
     * Image slots, loaded by Device from imageFiles: 0 the menu background and scenery tiles, 1
     * the interface and shared sprites, 2 to 7 the sprites of screens 0 to 5.
     */
    public static final String[] imageFiles = {"/menu.png", "/ui.png", "/citychase.png", "/cannonball.png",
            "/stackemup.png", "/pda.png", "/missile.png", "/chicken.png"};
    public static Image[] images = new Image[imageFiles.length];
    /**
     * Frames: {x offset, y offset, x in the image, y in the image, width, height}.
     */
    public static final short[][] frames = {
            {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 8, 8},
            {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 24, 24},
            {0, 0, 0, 0, 24, 24}, {-6, -6, 0, 0, 12, 12}, {-8, -8, 0, 0, 16, 16}, {-10, -10, 0, 0, 20, 20},
            {-6, -16, 0, 0, 12, 16}, {-6, -16, 0, 0, 12, 16}, {-6, -16, 0, 0, 12, 16}, {-3, -3, 0, 0, 6, 6},
            {-4, -4, 0, 0, 8, 8}, {-5, -5, 0, 0, 10, 10}, {-3, -3, 0, 0, 6, 6}, {-4, -4, 0, 0, 8, 8},
            {-5, -5, 0, 0, 10, 10}, {-12, -16, 0, 0, 24, 16}, {-6, -28, 0, 0, 12, 12}, {-20, -12, 0, 0, 40, 24},
            {-20, -16, 0, 0, 40, 32}, {-16, -28, 0, 0, 32, 10}, {-16, -28, 0, 0, 32, 10}, {-12, -16, 0, 0, 24, 16},
            {-12, -16, 0, 0, 24, 16}, {-12, -16, 0, 0, 24, 16}, {-12, -16, 0, 0, 24, 16}, {-12, -16, 0, 0, 24, 16},
            {-12, -16, 0, 0, 24, 16}, {-8, -16, 0, 0, 16, 16}, {-6, -6, 0, 0, 12, 12}, {-6, -6, 0, 0, 12, 12},
            {-6, -6, 0, 0, 12, 12}, {-6, -6, 0, 0, 12, 12}, {-6, -6, 0, 0, 12, 12}, {-6, -6, 0, 0, 12, 12},
            {-10, -5, 0, 0, 20, 10}, {-8, -4, 0, 0, 16, 8}, {-16, -8, 0, 0, 32, 32}, {-4, -4, 0, 0, 8, 8},
            {-6, -6, 0, 0, 12, 12}, {-6, -6, 0, 0, 12, 12}, {-6, -6, 0, 0, 12, 12}, {-6, -6, 0, 0, 12, 12},
            {-6, -6, 0, 0, 12, 12}, {-6, -6, 0, 0, 12, 12}, {-6, -6, 0, 0, 12, 12}, {-16, -8, 0, 0, 32, 8},
            {-16, -8, 0, 0, 32, 8}, {-12, -16, 0, 0, 24, 16}, {-12, -16, 0, 0, 24, 16}, {-8, -24, 0, 0, 16, 24},
            {-8, -24, 0, 0, 16, 24}, {-8, -24, 0, 0, 16, 24}, {-8, -24, 0, 0, 16, 24}, {-13, -13, 0, 0, 26, 26},
            {-13, -13, 0, 0, 26, 26}, {-13, -13, 0, 0, 26, 26}, {-13, -26, 0, 0, 26, 26}, {-12, -6, 0, 0, 24, 12},
            {-12, -6, 0, 0, 24, 12}, {-12, -6, 0, 0, 24, 12}, {-8, -8, 0, 0, 16, 16}, {-8, -8, 0, 0, 16, 16},
            {-8, -8, 0, 0, 16, 16}, {-12, -12, 0, 0, 24, 24}, {-12, -16, 0, 0, 24, 16}, {-8, -24, 0, 0, 16, 24},
            {-5, -5, 0, 0, 10, 10}, {-5, -5, 0, 0, 10, 10}, {0, 0, 0, 0, 24, 24}, {0, 0, 0, 0, 24, 24},
            {0, 0, 0, 0, 24, 24}, {-8, -24, 0, 0, 16, 24}, {-8, -24, 0, 0, 16, 24}, {-8, -24, 0, 0, 16, 24},
            {-8, -24, 0, 0, 16, 24}, {-8, -24, 0, 0, 16, 24}, {-8, -24, 0, 0, 16, 24}, {-8, -24, 0, 0, 16, 24},
            {-8, -24, 0, 0, 16, 24}, {-8, -24, 0, 0, 16, 24}, {-8, -24, 0, 0, 16, 24}, {-8, -24, 0, 0, 16, 24},
            {-8, -24, 0, 0, 16, 24}, {-8, -24, 0, 0, 16, 24}, {-8, -16, 0, 0, 16, 16}, {-8, -16, 0, 0, 16, 16},
            {-8, -16, 0, 0, 16, 16}, {-8, -16, 0, 0, 16, 16}, {-6, -12, 0, 0, 12, 12}, {0, 0, 0, 0, 96, 24},
            {0, 0, 0, 0, 96, 24}, {-3, -6, 0, 0, 6, 6}, {-12, -32, 0, 0, 24, 32}, {-12, -32, 0, 0, 24, 32},
            {-12, -32, 0, 0, 24, 32}, {0, 0, 0, 0, 48, 24}, {0, 0, 0, 0, 48, 24}, {4, 18, 0, 0, 10, 10},
            {4, 18, 0, 0, 10, 10}, {34, 18, 0, 0, 10, 10}, {34, 18, 0, 0, 10, 10}, {0, -20, 0, 0, 16, 20},
            {0, -20, 0, 0, 16, 20}, {0, -20, 0, 0, 16, 20}, {0, -20, 0, 0, 16, 20}, {0, -20, 0, 0, 16, 20},
            {0, -20, 0, 0, 16, 20}, {0, -20, 0, 0, 16, 20}, {0, -20, 0, 0, 16, 20}, {0, -20, 0, 0, 16, 20},
            {0, -20, 0, 0, 16, 20}, {0, -20, 0, 0, 16, 20}, {0, -20, 0, 0, 16, 20}, {-4, -4, 0, 0, 8, 8},
            {-2, -2, 0, 0, 4, 4}, {-2, -2, 0, 0, 4, 4}, {-2, -2, 0, 0, 4, 4}, {-5, -5, 0, 0, 10, 10},
            {16, -6, 0, 0, 16, 8}, {16, -6, 0, 0, 16, 8}, {16, -6, 0, 0, 16, 8}, {8, -8, 0, 0, 10, 10},
            {8, -8, 0, 0, 10, 10}, {-2, -4, 0, 0, 4, 8}, {0, 0, 0, 0, 24, 28}, {0, 0, 0, 0, 8, 8},
            {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 41, 41},
            {0, 0, 0, 0, 41, 41}, {0, 0, 0, 0, 41, 41}, {0, 0, 0, 0, 41, 41}, {0, 0, 0, 0, 41, 41},
            {0, 0, 0, 0, 41, 41}, {0, 0, 0, 0, 41, 41}, {-8, -2, 0, 0, 16, 4}, {0, 0, 0, 0, 6, 6},
            {0, 0, 0, 0, 6, 6}, {0, 0, 0, 0, 6, 6}, {-4, -8, 0, 0, 8, 8}, {0, 0, 0, 0, 24, 26},
            {0, 0, 0, 0, 24, 26}, {0, 0, 0, 0, 24, 26}, {-6, -4, 0, 0, 12, 4}, {-6, -4, 0, 0, 12, 4},
            {-6, -4, 0, 0, 12, 4}, {-6, -4, 0, 0, 12, 4}, {0, -4, 0, 0, 6, 8}, {0, -4, 0, 0, 6, 8},
            {0, -4, 0, 0, 6, 8}, {0, -4, 0, 0, 6, 8}, {0, -4, 0, 0, 6, 8}, {0, -4, 0, 0, 6, 8},
            {0, -4, 0, 0, 6, 8}, {0, -4, 0, 0, 6, 8}, {0, -4, 0, 0, 6, 8}, {0, -4, 0, 0, 6, 8},
            {0, 0, 0, 0, 24, 8}, {0, 0, 0, 0, 24, 8}, {-16, -16, 0, 0, 32, 32}, {-16, -16, 0, 0, 32, 32},
            {-8, -8, 0, 0, 16, 16}, {-8, -8, 0, 0, 16, 16}, {-28, -5, 0, 0, 28, 10}, {-28, -5, 0, 0, 28, 10},
            {-28, -4, 0, 0, 28, 8}, {-17, -6, 0, 0, 17, 12}, {-13, -4, 0, 0, 13, 8}, {0, -24, 0, 0, 40, 48},
            {0, 0, 0, 0, 4, 4}, {-16, -6, 0, 0, 16, 12}, {-16, -6, 0, 0, 16, 12}, {-16, -6, 0, 0, 16, 12},
            {0, 0, 0, 0, 16, 20}, {0, 0, 0, 0, 6, 6}, {0, 0, 0, 0, 6, 6}, {0, 0, 0, 0, 19, 9},
            {-6, -6, 0, 0, 12, 12}, {-5, -10, 0, 0, 10, 10}, {0, 0, 0, 0, 10, 10}};
    /**
     * Sprite types: {frame count, image slot, first frame}.
     */
    public static final int[][] typeInfo = {
            {1, 1, 0}, {1, 1, 1}, {4, 1, 2}, {1, 1, 6}, {2, 1, 7}, {3, 1, 9},
            {3, 1, 12}, {3, 1, 15}, {3, 1, 18}, {1, 1, 21}, {1, 1, 22}, {1, 1, 23},
            {1, 1, 24}, {2, 4, 25}, {3, 4, 27}, {3, 4, 30}, {1, 4, 33}, {3, 4, 34},
            {3, 4, 37}, {1, 4, 40}, {1, 4, 41}, {1, 3, 42}, {1, 3, 43}, {7, 3, 44},
            {2, 3, 51}, {2, 3, 53}, {2, 3, 55}, {2, 3, 57}, {4, 3, 59}, {3, 3, 63},
            {2, 3, 66}, {1, 3, 68}, {1, 3, 69}, {1, 3, 70}, {1, 3, 71}, {2, 3, 72},
            {3, 1, 74}, {13, 5, 77}, {4, 5, 90}, {1, 5, 94}, {2, 0, 95}, {1, 5, 97},
            {3, 5, 98}, {2, 2, 101}, {2, 2, 103}, {2, 2, 105}, {2, 2, 107}, {2, 2, 109},
            {2, 2, 111}, {2, 2, 113}, {2, 2, 115}, {2, 2, 117}, {1, 2, 119}, {3, 2, 120},
            {1, 2, 123}, {3, 2, 124}, {2, 2, 127}, {1, 2, 129}, {1, 7, 130}, {4, 7, 131},
            {7, 7, 135}, {1, 7, 142}, {3, 7, 143}, {1, 7, 146}, {3, 7, 147}, {4, 7, 150},
            {10, 6, 154}, {2, 6, 164}, {2, 6, 166}, {2, 6, 168}, {2, 6, 170}, {1, 6, 172},
            {1, 6, 173}, {1, 6, 174}, {1, 6, 175}, {1, 6, 176}, {3, 6, 177}, {1, 6, 180},
            {2, 6, 181}, {1, 6, 183}, {1, 6, 184}, {1, 6, 185}, {1, 6, 186}};
    /**
     * Animations: rows of steps {frame offset from the type's first frame, milliseconds, control}
     * (see animate). Row 0 holds the first frame. The minigames name the rows below.
     */
    public static final int[][] animations = {
            {0, 100, 0x10003},
            {1, 80, 0, 2, 80, 0, 3, 80, 0, 4, 80, 0, 5, 80, 0, 6, 80, 0x20000},
            {1, 100, 0, 2, 100, 0x10005},
            {0, 100, 0x10003},
            {1, 100, 0x10003},
            {2, 100, 0x10003},
            {0, 100, 0x10003},
            {1, 100, 0x10003},
            {2, 100, 0x10003},
            {3, 100, 0x10003},
            {1, 150, 0, 2, 150, 0x20000},
            {0, 100, 0x10003},
            {1, 150, 0, 2, 100, 0x10003},
            {4, 100, 0x10003},
            {3, 150, 0, 4, 150, 0x2000D},
            {5, 120, 0, 6, 120, 0},
            {7, 120, 0, 8, 120, 0},
            {9, 100, 0x10003},
            {10, 100, 0x10003},
            {10, 100, 0x10003},
            {11, 100, 0, 0, 100, 0},
            {11, 150, 0, 9, 150, 0, 11, 150, 0x10003},
            {12, 100, 0x10003},
            {0, 100, 0x10003, 1, 100, 0x10003, 2, 100, 0x10003, 3, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0, 0, 100, 0, 2, 100, 0, 1, 100, 0, 0, 100, 0x10003},
            {1, 100, 0x10003},
            {1, 100, 0x10003},
            {1, 100, 0x10003},
            {1, 100, 0x10003},
            {0, 100, 0, 1, 100, 0},
            {0, 300, 0x10004},
            {1, 300, 0x10004},
            {2, 300, 0x10004},
            {0, 100, 0, 1, 100, 0, 2, 100, 0x10004},
            {0, 100, 0, 1, 100, 0, 2, 100, 0x10004},
            {0, 100, 0x10003, 1, 100, 0x10003, 2, 100, 0x10003, 3, 100, 0x10003, 4, 100, 0x10003, 5, 100, 0x10003, 6, 100, 0x10003},
            {0, 100, 0, 1, 100, 0},
            {2, 100, 0x10003},
            {3, 100, 0x10003},
            {0, 150, 0, 1, 150, 0},
            {0, 150, 0, 1, 150, 0},
            {0, 150, 0, 1, 150, 0},
            {0, 100, 0x10003, 1, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {1, 100, 0, 2, 100, 0x10003},
            {0, 80, 0, 1, 80, 0, 2, 80, 0x10004},
            {0, 80, 0, 1, 80, 0, 2, 80, 0x10004},
            {0, 80, 0, 1, 80, 0x10004},
            {0, 80, 0, 1, 80, 0x10004},
            {0, 80, 0, 1, 80, 0x10004},
            {0, 80, 0, 1, 80, 0x10004},
            {1, 80, 0, 2, 80, 0x10004},
            {1, 80, 0, 2, 80, 0x10004},
            {1, 300, 0, 0, 300, 0, 1, 300, 0, 2, 300, 0},
            {0, 100, 0x10003, 1, 100, 0x10003, 2, 100, 0x10003},
            {0, 100, 0x10003, 1, 100, 0x10003, 2, 100, 0x10003},
            {1, 100, 0x10003},
            {1, 100, 0x10003},
            {1, 100, 0x10003},
            {1, 100, 0x10003},
            {1, 100, 0x10003},
            {1, 100, 0x10003},
            {0, 150, 0, 2, 150, 0},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {2, 100, 0x10003},
            {2, 100, 0x10003},
            {2, 100, 0x10003},
            {2, 100, 0x10003},
            {2, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 100, 0x10003},
            {0, 200, 0, 1, 200, 0},
            {0, 200, 0, 1, 200, 0},
            {1, 100, 0x10003},
            {0, 100, 0x10003},
            {1, 100, 0x10003},
            {2, 100, 0x10003},
            {0, 150, 0, 1, 150, 0x10003},
            {0, 150, 0, 1, 150, 0x10003},
            {1, 150, 0, 0, 150, 0x10003}};
    public static final int swingAnim = 1, hitAnim = 2, debrisAnim = 3, featherAnim = 6, animAppear = 10,
            animExitClosed = 11, animExitOpen = 12, animExitDone = 13, animEnterExit = 14, animWalkLeft = 15,
            animWalkRight = 16, animJump = 17, animFallLeft = 18, animFallRight = 19, animStunned = 20, animDie = 21,
            animGhost = 22, animBonus = 23, turretIdleAnim = 24, driverIdleAnim = 25, carDriveAnim = 26,
            enemyAnim = 27, enemyRiderAnim = 28, bossOneAnim = 29, bossTwoAnim = 30, obstacleAnim = 31,
            grenadeAnim = 32, bombAnim = 33, shotAnim = 34, turretFireAnim = 35, driverJumpAnim = 36,
            carCrashAnim = 37, wheelJumpAnim = 38, obstacleHitAnim = 39, wheelDriveAnim = 40, shrapnelAnim = 41,
            smokeAnim = 44, dustAnim = 45, animAim = 46, animFly = 47, animCaught = 48, animRest = 49,
            animTrail = 50, animTarget = 51, animWalk = 52, animActive = 53, animIdle = 54, animRider = 55,
            animTrigger = 56, animExplode = 57, burstFrame = 58, animFlash = 59, particleId = 60, animDustA = 61,
            sparkleA = 62, animDustB = 63, sparkleB = 64, normalSwing = 65, tensionSwing = 66, dropType = 67,
            settleSwing = 68, pieceRideLeft = 69, pieceRideRight = 70, decoyRideLeft = 71, decoyRideRight = 72,
            gliderFlip = 73, wobbleSwing = 74, pieceFallLeft = 75, pieceGroundLeft = 76, decoyFallLeft = 77,
            decoyGroundLeft = 78, decoyBounceLeft = 79, pieceFallRight = 80, pieceGroundRight = 81,
            decoyFallRight = 82, decoyGroundRight = 83, decoyBounceRight = 84, heavyType = 85, lightType = 86,
            glideType = 87, staticAnim = 88, bonusAnim = 89, straightAnim = 90, diagonalAnim = 91, bounceAnim = 92,
            playerAnim = 93, markerAnim = 94, markerResetAnim = 95, enemyAnimBase = 96, hitFlashAnim = 99,
            failAnim = 100, successAnim = 101;
    public static int lineHeight;
    /**
     * Clip rectangle of the text the engine draws: the message box.
     */
    public static int clipTop, clipWidth, clipHeight;
    /**
     * Set when the focused screen finished its stage; cleared when a screen opens.
     */
    private static boolean completed;

    /**
     * Object pool. Positions and velocities are fixed point with 10 fraction bits, y grows
     * downward. Every live object is on one list from firstSprite through nextSprite.
     */
    private static final int MAX_SPRITES = 128;
    public static int[] posX = new int[MAX_SPRITES];
    public static int[] posY = new int[MAX_SPRITES];
    public static int[] velX = new int[MAX_SPRITES];
    public static int[] velY = new int[MAX_SPRITES];
    public static int[] type = new int[MAX_SPRITES];
    /**
     * Flag bits: 2 may leave the world, 4 is removed at the next update, 8 is hidden, 0x10 is
     * frozen, 0x10000000 falls with gravity. The others belong to the minigames.
     */
    public static int[] flags = new int[MAX_SPRITES];
    /**
     * Animation row and the position in it (a multiple of 3).
     */
    public static int[] anim = new int[MAX_SPRITES];
    public static int[] frame = new int[MAX_SPRITES];
    /**
     * Width and height of the current frame in pixels.
     */
    public static int[] width = new int[MAX_SPRITES];
    public static int[] height = new int[MAX_SPRITES];
    /**
     * Link of a carrier and its rider, and the next pointer of lists the minigames keep.
     */
    public static int[] stackNext = new int[MAX_SPRITES];
    public static int[] nextSprite = new int[MAX_SPRITES];
    public static int[] targetY = new int[MAX_SPRITES];
    public static int[] spriteState = new int[MAX_SPRITES];
    public static int firstSprite = -1;
    private static boolean[] live = new boolean[MAX_SPRITES];
    private static int[] targetX = new int[MAX_SPRITES];
    private static boolean[] moving = new boolean[MAX_SPRITES];
    private static int[] animTime = new int[MAX_SPRITES];
    private static int[][] timers = new int[4][MAX_SPRITES];
    private static int[] drawOrder = new int[MAX_SPRITES];
    /**
     * Added to the y velocity of falling objects each frame; negative, so it pulls down.
     */
    public static int gravity = -4096;
    private static boolean frozen;
    /**
     * Result of the last segment intersection, in pixels.
     */
    public static int hitX, hitY;
    /**
     * Viewport on the screen, the world it shows and the camera's top left in the world, in
     * pixels. cameraTargetY is where the camera is heading, in fixed point.
     */
    public static int viewX, viewTop, viewWidth, viewHeight;
    public static int worldWidth, worldHeight, scrollBound;
    public static int cameraX, cameraY, cameraTargetY;
    private static int cameraTargetX;
    public static boolean scrolling, autoScroll;
    /**
     * Floor band of the world, the height of the band ambient objects start in, the reference x
     * of the CityChase car and counters a minigame may reset.
     */
    public static int floorTop = 0, floorBottom = 16, baseY = 64, startX = 24;
    public static int[] counters = new int[4];
    private static int backgroundColor;
    public static boolean tileBackground;
    public static int backgroundOffset;
    /**
     * The message box: its text, vertical range, margins and what ends it.
     */
    private static StringBuffer messageText = new StringBuffer();
    private static boolean messageShown, messageWaits;
    private static int messageTop, messageMargin, messageBottom, messagePadding, messageTime;
    /**
     * HUD slot that flashes (-1 all) while a transition runs, and the time left.
     */
    private static int transitionItem, transitionTime;
    private static BaseScreen hudScreen;
    /**
     * False from opening a screen until its first update, which sets up what its paint needs.
     */
    private static boolean updated;
    /**
     * Sine of the 256 steps of a quarter circle and a bit, 1024 = 1.
     */
    private static final short[] SINE = {0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369,
            392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724, 742, 759, 775, 792,
            807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972, 980, 987, 993, 999, 1004, 1009,
            1013, 1016, 1019, 1021, 1023, 1024, 1024};

    public SpriteEngine(Device device) {
        owner = device;
        lineHeight = Device.cellHeights[3] + 2;
        screens = new BaseScreen[]{new CityChase(), new CannonBall(), new StackEmUp(), new PDA(), new MissileMastar(),
                new ChickenLickin()};
        // The index is each screen's completion bit; text 129 + index announces its completion.
        for (int i = 0; i < screens.length; i++) {
            screens[i].modeIndex = i;
            screens[i].completionText = 129 + i;
            screens[i].owner = device;
        }
        Progress.buildSelectionTables();
    }

    /**
     * Starts screen after its images are loaded: a new game, or the one in progress when newGame
     * is false. That one is already set up, by the screen's loadState after a restart or by the
     * play it was left in, so it is not started again. story tells whether it is played through
     * the chapters.
     */
    public static void open(boolean newGame, int screen, boolean story) {
        focusedScreen = screen;
        returnToGame = story;
        completed = updated = false;
        hudScreen = null;
        if (newGame) {
            reset();
            screens[screen].start(true, story, story ? screenLinks[storyChapter][1] : pendingItem);
        }
        screens[screen].needsInit = true;
        Device.soundEnabled = true;
        Device.showState = 3;
        needsRefresh = needsUpdate = true;
    }

    /**
     * One frame of play, or of the menu while it is open over play.
     */
    public void update() {
        Device.needsRepaint = true;
        if (Progress.inGame || Progress.awaitingReply) {
            Device.game.update();
            return;
        }
        // The right soft key pauses: the game is saved and the pause menu opens over it.
        if ((Device.keys & 0x40000) != 0) {
            Device.consumeKeys(0x40000);
            pause();
            return;
        }
        BaseScreen screen = screens[focusedScreen];
        if (needsUpdate) {
            needsUpdate = false;
            screen.refreshAll = true;
        }
        if (messageShown) {
            // Fire closes the message; one that does not wait for it also closes by itself.
            messageTime -= (int) Device.frameDelta;
            if ((Device.keys & 0x24000) != 0 || !messageWaits && messageTime <= 0) {
                Device.consumeKeys(0x24000);
                messageShown = false;
            }
        }
        if (transitionTime > 0) {
            transitionTime -= (int) Device.frameDelta;
        }
        screen.update();
        updated = true;
        step();
        moveCamera();
        screen.activate();
        screen.updateHud();
        // The left soft key shows what fire does, the right one pauses.
        Device.commandSlots[1] = screen.softKeyIcon;
        Device.setSoftkeys(screen.softKeyStyle != 0 && screen.softKeyIcon != 0 ? 1 : -1, 5);
    }

    /**
     * Opens the pause menu over play, from the right soft key or when the phone shows the program
     * again after hiding it; a game in progress is saved first.
     */
    public static void pause() {
        if (Device.soundEnabled) {
            owner.performStoreOp(1);
        }
        Device.game.cancel();
    }

    /**
     * Draws the focused screen and its HUD, and the menu over them while one is open.
     */
    public void draw(Graphics g) {
        needsRefresh = false;
        if (!updated) {
            return;
        }
        screens[focusedScreen].paint(g);
        if (hudScreen != null) {
            drawHud(g, hudScreen);
        }
        if (Progress.inGame || Progress.awaitingReply) {
            Device.game.paint(g);
        } else if (messageShown) {
            drawMessage(g);
        }
        g.setClip(0, 0, Device.screenWidth, Device.canvasHeight);
    }

    /**
     * Back to an empty world: no objects, message, transition, camera or background.
     */
    public static void reset() {
        clearSprites();
        completed = frozen = messageShown = scrolling = autoScroll = tileBackground = false;
        transitionTime = cameraX = cameraY = cameraTargetY = cameraTargetX = 0;
        gravity = -4096;
        backgroundColor = backgroundOffset = scrollBound = 0;
    }

    /**
     * Called when the game thread stops.
     */
    public static void reset(int unused) {
        reset();
    }

    /**
     * Called by Device before a load starts.
     */
    public static void refresh() {
        needsRefresh = true;
    }

    public static boolean isComplete() {
        return completed;
    }

    public static boolean canResume() {
        return focusedScreen > -1;
    }

    /**
     * Back from the pause menu or a dialog to play.
     */
    public static void resumeGame() {
        resumePending = false;
        Device.showState = 3;
        needsRefresh = needsUpdate = true;
    }

    /**
     * Starts the story at chapter storyChapter.
     */
    public static void startChapter() {
        focusedScreen = screenLinks[storyChapter][0];
        Device.openScreen(1, imageMask(focusedScreen), 3);
    }

    /**
     * Leaves a single minigame after its result dialog: to name entry when the score ranks,
     * otherwise back to the minigame list. The result message already stored the end (kind 3).
     */
    public static void restartScreen(int screen) {
        if (Progress.isHighScore(screen)) {
            rankScreen = screen;
            lastScore = screens[screen].score;
            Progress.nameEntryActive = true;
            Device.openScreen(1, Progress.startScene, 5);
        } else {
            Progress.jumpTo(Progress.MENU_CHALLENGES, 0);
        }
    }

    /**
     * Image mask of screen: the menu background and interface sprites (some minigames draw
     * their scenery from them) and its own sheet.
     */
    public static int imageMask(int screen) {
        return 3 | 4 << screen;
    }

    /**
     * The splash and exit screens need no game images: slots from first on are released.
     */
    public static void releaseImages(int first) {
        for (int i = first; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * The screen whose HUD is drawn this frame.
     */
    public static void track(BaseScreen screen) {
        hudScreen = screen;
    }

    public static void saveState(DataOutputStream stream) throws IOException {
        screens[focusedScreen].saveState(stream);
    }

    /**
     * The settings record, read first, named the screen and whether it is played in the story.
     */
    public static void loadState(DataInputStream stream) throws IOException {
        BaseScreen.missionMode = returnToGame;
        screens[focusedScreen].loadState(stream);
    }

    public static String replace(String source, String token, String with) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int at;
        while ((at = source.indexOf(token, start)) >= 0) {
            result.append(source.substring(start, at)).append(with);
            start = at + token.length();
        }
        return result.append(source.substring(start)).toString();
    }

    /**
     * Frame index of a sprite type at a position of an animation; anim -1 gives the type's
     * first frame.
     */
    public static int frameIndex(int spriteType, int animation, int pos) {
        return typeInfo[spriteType][2] + (animation < 0 ? 0 : animations[animation][pos < 0 ? 0 : pos]);
    }

    /**
     * Draws frame of a sprite type at x, y. With anchor 0 the frame's own offsets place it,
     * otherwise the anchor does. A clip value of 0x0FFFFFFF means that side is not clipped.
     */
    public static void drawSprite(Graphics g, int type, int frame, int x, int y, int anchor, boolean ui, int clipX,
            int clipY, int clipW, int clipH) {
        short[] f = frames[typeInfo[type][2] + frame];
        Image sheet = images[typeInfo[type][1]];
        if (sheet == null) {
            return;
        }
        if (anchor == 0) {
            x += f[0];
            y += f[1];
        } else {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= f[4] >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= f[4];
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= f[5] >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= f[5];
            }
        }
        g.setClip(clipX == 0x0FFFFFFF ? 0 : clipX, clipY == 0x0FFFFFFF ? 0 : clipY,
                clipW == 0x0FFFFFFF ? Device.screenWidth : clipW, clipH == 0x0FFFFFFF ? Device.canvasHeight : clipH);
        g.clipRect(x, y, f[4], f[5]);
        g.drawImage(sheet, x - f[2], y - f[3], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Device.screenWidth, Device.canvasHeight);
    }

    /**
     * A filled box with black lines on the edges in the mask: 1 top, 2 bottom, 4 left, 8 right.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int edges) {
        g.setClip(0, 0, Device.screenWidth, Device.canvasHeight);
        g.setColor(0xF9EC4D);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        if ((edges & 1) != 0) {
            g.fillRect(x, y, w, 2);
        }
        if ((edges & 2) != 0) {
            g.fillRect(x, y + h - 2, w, 2);
        }
        if ((edges & 4) != 0) {
            g.fillRect(x, y, 2, h);
        }
        if ((edges & 8) != 0) {
            g.fillRect(x + w - 2, y, 2, h);
        }
    }


    /**
     * Takes a free object for type at pixel position x, y with an animation, flags and the
     * minigame's own state value. Returns its id, or -1 when the pool is full.
     */
    public static int spawn(int spriteType, int x, int y, int animation, int spriteFlags, int unused, int state) {
        int id = 0;
        while (live[id]) {
            if (++id == MAX_SPRITES) {
                return -1;
            }
        }
        live[id] = true;
        posX[id] = x << 10;
        posY[id] = y << 10;
        velX[id] = velY[id] = 0;
        moving[id] = false;
        type[id] = spriteType;
        flags[id] = spriteFlags;
        stackNext[id] = -1;
        spriteState[id] = state;
        timers[1][id] = timers[2][id] = timers[3][id] = 0;
        anim[id] = -1;
        setAnimation(id, animation, 0, true);
        // Appended at the tail, so the list keeps the order of creation.
        nextSprite[id] = -1;
        if (firstSprite < 0) {
            firstSprite = id;
        } else {
            int last = firstSprite;
            while (nextSprite[last] > -1) {
                last = nextSprite[last];
            }
            nextSprite[last] = id;
        }
        return id;
    }

    /**
     * Removes an object at once; flag 4 does the same at the next update.
     */
    public static void remove(int id) {
        if (!live[id]) {
            return;
        }
        live[id] = false;
        timers[1][id] = timers[2][id] = timers[3][id] = 0;
        if (firstSprite == id) {
            firstSprite = nextSprite[id];
            return;
        }
        for (int i = firstSprite; i > -1; i = nextSprite[i]) {
            if (nextSprite[i] == id) {
                nextSprite[i] = nextSprite[id];
                return;
            }
        }
    }

    /**
     * reset, then the viewport: left, top, width and height.
     */
    public static void clearAll(int x, int y, int w, int h) {
        reset();
        setViewport(x, y, w, h);
    }

    public static void clearSprites() {
        while (firstSprite > -1) {
            remove(firstSprite);
        }
    }

    /**
     * Velocity components and flags to set, with an animation and its position (-1 keeps it).
     */
    public static void setVelocity(int id, int vx, int vy, int flagsToSet, int animation, int pos) {
        velX[id] = vx;
        velY[id] = vy;
        moving[id] = false;
        flags[id] |= flagsToSet;
        if (animation > -1) {
            setAnimation(id, animation, pos < 0 ? 0 : pos, pos > -1);
        }
    }

    /**
     * Launch at an angle of 256 steps (0 right, 64 down) with a speed, as setVelocity.
     */
    public static void setMotion(int id, int angle, int speed, int flagsToSet, int animation, int pos) {
        setVelocity(id, cos(angle) * speed >> 10, sinOf(angle) * speed >> 10, flagsToSet, animation, pos);
    }

    /**
     * Moves an object toward a fixed-point point at a speed, through its velocities, which may be
     * changed on the way; once past the point on both axes it stops there.
     */
    public static void moveSprite(int id, int x, int y, int speed, int animation, int pos) {
        int dx = (x - posX[id]) >> 10;
        int dy = (y - posY[id]) >> 10;
        int length = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
        setVelocity(id, length == 0 ? 0 : dx * speed / length, length == 0 ? 0 : dy * speed / length, 0, animation, pos);
        targetX[id] = x;
        targetY[id] = y;
        moving[id] = true;
    }

    /**
     * Starts an animation at a position; without force a running one is kept.
     */
    public static void setAnimation(int id, int animation, int pos, boolean force) {
        if (!force && anim[id] == animation) {
            return;
        }
        anim[id] = animation;
        frame[id] = pos;
        animTime[id] = 0;
        fitFrame(id);
    }

    private static int currentFrame(int id) {
        return frameIndex(type[id], anim[id], frame[id]);
    }

    private static void fitFrame(int id) {
        short[] f = frames[currentFrame(id)];
        width[id] = f[4];
        height[id] = f[5];
    }

    /**
     * Timer slots 1 to 3 count milliseconds down to 0 and below.
     */
    public static void setTimer(int id, int slot, int ms) {
        timers[slot][id] = ms;
    }

    public static int getTimer(int id, int slot) {
        return timers[slot][id];
    }

    /**
     * While frozen nothing moves; each minigame clears it at the top of its update.
     */
    public static void setFrozen(boolean freeze) {
        frozen = freeze;
    }

    /**
     * Links a carrier and its rider both ways.
     */
    public static void attach(int a, int b) {
        stackNext[a] = b;
        stackNext[b] = a;
    }

    public static void detach(int a, int b) {
        stackNext[a] = stackNext[b] = -1;
    }

    /**
     * Appends id to the list from head threaded through stackNext; returns the head.
     */
    public static int linkSprite(int head, int id) {
        stackNext[id] = -1;
        if (head < 0) {
            return id;
        }
        int last = head;
        while (stackNext[last] > -1) {
            last = stackNext[last];
        }
        stackNext[last] = id;
        return head;
    }

    public static int unlinkSprite(int head, int id) {
        if (head == id) {
            return stackNext[id];
        }
        for (int i = head; i > -1; i = stackNext[i]) {
            if (stackNext[i] == id) {
                stackNext[i] = stackNext[id];
                break;
            }
        }
        return head;
    }

    /**
     * One step of every object that is not frozen: motion, gravity, animation, timers; then
     * objects flagged 4, or far out of the world, are removed.
     */
    private static void step() {
        int delta = (int) Device.frameDelta;
        for (int id = firstSprite; id > -1; ) {
            int next = nextSprite[id];
            for (int slot = 1; slot < 4; slot++) {
                timers[slot][id] -= delta;
            }
            if (!frozen && (flags[id] & 0x10) == 0) {
                posX[id] += velX[id];
                posY[id] += velY[id];
                if (moving[id]) {
                    if (passed(velX[id], posX[id], targetX[id]) && passed(velY[id], posY[id], targetY[id])) {
                        posX[id] = targetX[id];
                        posY[id] = targetY[id];
                        velX[id] = velY[id] = 0;
                        moving[id] = false;
                    }
                } else if ((flags[id] & 0x10000000) != 0) {
                    velY[id] -= gravity;
                }
                animate(id, delta);
            }
            // What falls far below the world or drifts a world's width off its left edge is retired,
            // unless flag 2 lets it live outside.
            if ((flags[id] & 4) != 0 || (flags[id] & 2) == 0 && (posX[id] >> 10 < -worldWidth || posY[id] >> 10 > worldHeight << 1)) {
                remove(id);
            }
            id = next;
        }
    }

    private static boolean passed(int velocity, int position, int target) {
        return velocity == 0 || (velocity > 0 ? position >= target : position <= target);
    }

    /**
     * Steps: {frame offset, milliseconds, control}. Control 0x10003 holds the step, 0x10004
     * removes the object at the end of it, 0x10005 hides it (flag 8) and holds, 0x20000 | n goes on
     * with row n; after the last step the row starts again.
     */
    private static void animate(int id, int delta) {
        if (anim[id] < 0) {
            return;
        }
        int[] row = animations[anim[id]];
        animTime[id] += delta;
        while (row[frame[id] + 2] != 0x10003 && animTime[id] >= row[frame[id] + 1]) {
            animTime[id] -= row[frame[id] + 1];
            int control = row[frame[id] + 2];
            if (control == 0x10004) {
                flags[id] |= 4;
                return;
            }
            if (control == 0x10005) {
                flags[id] |= 8;
                return;
            }
            if ((control & 0x20000) != 0) {
                setAnimation(id, control & 0xFFFF, 0, true);
                return;
            }
            frame[id] += 3;
            if (frame[id] >= row.length) {
                frame[id] = 0;
            }
        }
        fitFrame(id);
    }

    public static int sinOf(int angle) {
        angle &= 255;
        if (angle < 128) {
            return SINE[angle < 64 ? angle : 128 - angle];
        }
        return -SINE[angle < 192 ? angle - 128 : 256 - angle];
    }

    public static int cos(int angle) {
        return sinOf(angle + 64);
    }

    /**
     * Direction of dx, dy on the 256-step circle.
     */
    public static int angle(int dx, int dy) {
        // The step whose direction points the same way (positive dot product) and lies closest
        // to the line (smallest cross product).
        int best = 0;
        long bestCross = Long.MAX_VALUE;
        for (int a = 0; a < 256; a++) {
            long cross = Math.abs((long) dx * sinOf(a) - (long) dy * cos(a));
            if ((long) dx * cos(a) + (long) dy * sinOf(a) > 0 && cross < bestCross) {
                bestCross = cross;
                best = a;
            }
        }
        return best;
    }

    public static boolean overlaps(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    /**
     * Frame boxes of two objects, each shrunk by its inset on every side.
     */
    public static boolean collides(int a, int b, int insetA, int insetB) {
        short[] fa = frames[currentFrame(a)];
        short[] fb = frames[currentFrame(b)];
        return overlaps((posX[a] >> 10) + fa[0] + insetA, (posY[a] >> 10) + fa[1] + insetA, fa[4] - 2 * insetA,
                fa[5] - 2 * insetA, (posX[b] >> 10) + fb[0] + insetB, (posY[b] >> 10) + fb[1] + insetB,
                fb[4] - 2 * insetB, fb[5] - 2 * insetB);
    }

    /**
     * Whether the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) cross; the point goes to hitX
     * and hitY.
     */
    public static boolean intersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long d = (long) (x2 - x1) * (y4 - y3) - (long) (y2 - y1) * (x4 - x3);
        if (d == 0) {
            return false;
        }
        long t = (long) (x3 - x1) * (y4 - y3) - (long) (y3 - y1) * (x4 - x3);
        long u = (long) (x3 - x1) * (y2 - y1) - (long) (y3 - y1) * (x2 - x1);
        if (d < 0) {
            d = -d;
            t = -t;
            u = -u;
        }
        if (t < 0 || t > d || u < 0 || u > d) {
            return false;
        }
        hitX = x1 + (int) ((x2 - x1) * t / d);
        hitY = y1 + (int) ((y2 - y1) * t / d);
        return true;
    }

    /**
     * The viewport below the HUD: top, width and height, or left, top, width and height.
     */
    public static void setViewport(int top, int w, int h) {
        setViewport(0, top, w, h);
    }

    public static void setViewport(int left, int top, int w, int h) {
        viewX = left;
        viewTop = top;
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Aims the middle of the view at a fixed-point point, kept inside the world; smooth eases
     * the camera there over the next frames.
     */
    public static void focus(int x, int y, boolean smooth) {
        cameraTargetX = Math.max(0, Math.min((x >> 10) - (viewWidth >> 1), Math.max(worldWidth, scrollBound) - viewWidth));
        cameraTargetY = Math.max(0, Math.min((y >> 10) - (viewHeight >> 1), worldHeight - viewHeight)) << 10;
        scrolling = smooth && (cameraX != cameraTargetX || cameraY != cameraTargetY >> 10);
        if (!smooth) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY >> 10;
        }
    }

    /**
     * Places the camera at once with the pixel point x, y in the middle of the view, inside the
     * world. Where the world is smaller than the view, the anchor says which of its sides (or its
     * middle) lines up with the view's.
     */
    public static void centerCamera(int x, int y, int anchor) {
        cameraX = place(x - (viewWidth >> 1), Math.max(worldWidth, scrollBound) - viewWidth, anchor, Graphics.HCENTER, Graphics.RIGHT);
        cameraY = place(y - (viewHeight >> 1), worldHeight - viewHeight, anchor, Graphics.VCENTER, Graphics.BOTTOM);
        cameraTargetX = cameraX;
        cameraTargetY = cameraY << 10;
        scrolling = false;
    }

    private static int place(int position, int room, int anchor, int middle, int far) {
        if (room < 0) {
            return (anchor & far) != 0 ? room : (anchor & middle) != 0 ? room / 2 : 0;
        }
        return Math.max(0, Math.min(position, room));
    }

    private static void moveCamera() {
        if (scrolling) {
            int dx = cameraTargetX - cameraX;
            int dy = (cameraTargetY >> 10) - cameraY;
            cameraX += dx == 0 ? 0 : dx / 4 != 0 ? dx / 4 : dx > 0 ? 1 : -1;
            cameraY += dy == 0 ? 0 : dy / 4 != 0 ? dy / 4 : dy > 0 ? 1 : -1;
            scrolling = cameraX != cameraTargetX || cameraY != cameraTargetY >> 10;
        }
    }

    public static void setBackgroundColor(int rgb) {
        backgroundColor = rgb;
    }

    /**
     * The play area's backdrop: its fill colour over the view.
     */
    public static void drawBackground(Graphics g, int w, int h) {
        g.setClip(viewX, viewTop, w, h);
        g.setColor(backgroundColor);
        g.fillRect(viewX, viewTop, w, h);
    }

    /**
     * The play area behind the objects: the fill colour with lines every 32 pixels that move
     * with backgroundOffset, then the scenery.
     */
    public static void drawBackground(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(backgroundColor);
        g.fillRect(x, y, w, h);
        g.setColor(backgroundColor >> 1 & 0x7F7F7F);
        for (int line = x + ((backgroundOffset >> 10) % 32 + 32) % 32; line < x + w; line += 32) {
            g.drawLine(line, y, line, y + h);
        }
        drawBackground(g, x, y, w, h, false);
    }

    /**
     * With menu, the menu background image tiled over the rectangle; otherwise the scenery of
     * the play area: the floor band at the bottom of the world.
     */
    public static void drawBackground(Graphics g, int x, int y, int w, int h, boolean menu) {
        Image tile = images[0];
        g.setClip(x, y, w, h);
        if (!menu) {
            g.setColor(0x604020);
            g.fillRect(x, worldHeight - (floorBottom - floorTop) - cameraY + viewTop, w, floorBottom - floorTop);
        } else if (tile != null) {
            for (int ty = y; ty < y + h; ty += tile.getHeight()) {
                for (int tx = x; tx < x + w; tx += tile.getWidth()) {
                    g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, Device.screenWidth, Device.canvasHeight);
    }

    /**
     * Scenery in front of the objects: dashes along the middle of the floor band that move with
     * backgroundOffset.
     */
    public static void drawOverlay(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0xFFFFFF);
        int lineY = worldHeight - ((floorBottom - floorTop) >> 1) - cameraY + viewTop;
        for (int dash = x + ((backgroundOffset >> 10) % 24 + 24) % 24 - 24; dash < x + w; dash += 24) {
            g.fillRect(dash, lineY, 12, 2);
        }
        g.setClip(0, 0, Device.screenWidth, Device.canvasHeight);
    }

    /**
     * Every visible object, top to bottom, in camera space and clipped to the rectangle.
     */
    public static void drawSprites(Graphics g, int x, int y, int w, int h) {
        int count = 0;
        for (int id = firstSprite; id > -1; id = nextSprite[id]) {
            if ((flags[id] & 8) == 0) {
                int at = count++;
                // Among objects on one row the later ones go first, under the earlier ones.
                while (at > 0 && posY[drawOrder[at - 1]] >= posY[id]) {
                    drawOrder[at] = drawOrder[at - 1];
                    at--;
                }
                drawOrder[at] = id;
            }
        }
        for (int i = 0; i < count; i++) {
            drawObject(g, drawOrder[i], x, y, w, h);
        }
    }

    private static void drawObject(Graphics g, int id, int x, int y, int w, int h) {
        drawSprite(g, type[id], currentFrame(id) - typeInfo[type[id]][2], (posX[id] >> 10) - cameraX + viewX,
                (posY[id] >> 10) - cameraY + viewTop, 0, false, x, y, w, h);
    }

    /**
     * The in-game message box with the text already put in Device.textBuffers[3]. It is centred
     * between top and bottom with margin on each side and padding inside. With wait it stays until
     * fire is pressed; otherwise fire or 3 seconds close it. Fire held when it opens does not
     * count. kind is the event's store operation (Device.performStoreOp): 1 a level start saves
     * the game, 2 a lost story clears it, 3 a single game's end ranks the score or clears it, 6 a
     * completed chapter.
     */
    public static void showMessage(int top, int margin, int bottom, int padding, int unused, int kind, boolean wait) {
        owner.performStoreOp(kind);
        Device.consumeKeys(0x24000);
        messageText.setLength(0);
        messageText.append(Device.textBuffers[3].toString());
        messageTop = top;
        messageMargin = margin;
        messageBottom = bottom;
        messagePadding = padding;
        messageWaits = wait;
        messageTime = 3000;
        messageShown = true;
    }

    public static boolean isMessageShown() {
        return messageShown;
    }

    public static boolean isTransitioning() {
        return transitionTime > 0;
    }

    public static boolean isBusy() {
        return messageShown || transitionTime > 0;
    }

    /**
     * Flashes HUD slot item (0 to 2, -1 all) for a moment; effect sets how long.
     */
    public static void flashHud(int item, int effect) {
        transitionItem = item;
        transitionTime = effect * 250;
    }

    private static void drawMessage(Graphics g) {
        int width = Device.screenWidth - (messageMargin << 1);
        Device.labelBuffer.setLength(0);
        Device.game.setWrappedText(Device.labelBuffer.append(messageText.toString()), null, width - (messagePadding << 1) + 12,
                Device.screenHeight, 0, false);
        int textHeight = Progress.lineCount * lineHeight;
        int boxHeight = textHeight + (messagePadding << 1);
        int boxY = Math.max(0, Math.min((messageTop + messageBottom - boxHeight) >> 1, Device.screenHeight - boxHeight));
        drawFrame(g, messageMargin, boxY, width, boxHeight, 15);
        Progress.regionTop = boxY + messagePadding;
        Progress.regionBottom = Progress.regionTop + textHeight;
        clipTop = boxY;
        clipWidth = Device.screenWidth;
        clipHeight = boxHeight;
        Progress.drawWrappedText(g, Device.halfWidth, 0, 0, false, true);
    }

    /**
     * Hook when a minigame has set its completion bit: the stage is over.
     */
    public static void recordCompletion() {
        completed = true;
    }

    /**
     * Hook once the stage's last message is gone: in the story the next chapter opens and is
     * saved, after the last one the menus come back; a single minigame goes back to its list.
     */
    public static void finish() {
        if (!returnToGame) {
            Device.soundEnabled = false;
            restartScreen(focusedScreen);
        } else if (++storyChapter < screenLinks.length) {
            Progress.unlockedMask |= 1 << storyChapter;
            owner.performStoreOp(6);
            startChapter();
        } else {
            Device.soundEnabled = false;
            owner.performStoreOp(2);
            Progress.jumpTo(-1, -1);
        }
    }

    /**
     * Draws the HUD of the screen tracked this frame: three slots across the band above the view.
     */
    private static void drawHud(Graphics g, BaseScreen s) {
        int w = Device.screenWidth / 3;
        drawFrame(g, 0, 0, Device.screenWidth, viewTop, 2);
        g.setClip(0, 0, Device.screenWidth, viewTop);
        int[] styles = {s.hudBackColor, s.bar1Back, s.bar3Back};
        int[] values = {s.displayedLives, s.displayedScore, s.targetCount};
        int[] maxima = {s.bar1Max, s.bar2Max, s.bar3Max};
        int[][] colours = {{s.colorGood, s.colorFair, s.colorWarn, s.colorDanger},
                {s.bar1Good, s.bar1Fair, s.bar1Warn, s.bar1Danger}, {s.bar3Good, s.bar3Fair, s.bar3Warn, s.bar3Danger}};
        boolean[] low = {s.bar1Low, false, s.bar3Low};
        for (int slot = 0; slot < 3; slot++) {
            if (transitionTime > 0 && (transitionItem < 0 || transitionItem == slot) && (Device.tickCounter & 2) != 0) {
                continue;
            }
            int x = slot * w + 2;
            int y = (viewTop - 8) >> 1;
            int value = values[slot];
            int[] c = colours[slot];
            switch (styles[slot] & 3) {
                case 1:
                    for (int i = 0; i < value && i < 8; i++) {
                        g.setColor(c[0]);
                        g.fillRect(x + i * 8, y, 6, 8);
                    }
                    break;
                case 2:
                    if ((styles[slot] & 0x80) != 0) {
                        g.setColor(c[0]);
                        g.fillRect(x, y, 8, 8);
                        x += 10;
                    }
                    if ((value & 0x30000000) == 0) {
                        Device.drawText(g, null, Integer.toString(value), x, viewTop >> 1, Graphics.LEFT | Graphics.VCENTER, 3, -1, -1);
                    }
                    break;
                case 3:
                    g.setColor(0);
                    g.drawRect(x, y, w - 6, 7);
                    g.setColor(low[slot] || (styles[slot] & 0x10) != 0 && value * 4 <= maxima[slot] ? c[3] : c[0]);
                    g.fillRect(x + 1, y + 1, maxima[slot] > 0 ? (w - 7) * Math.max(0, Math.min(value, maxima[slot])) / maxima[slot] : 0, 6);
                    break;
                default:
                    break;
            }
        }
    }
}
