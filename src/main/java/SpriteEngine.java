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
    public static final int[][] screenLinks = {{0, 1}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1}};
    /**
     * Single-minigame list: {screen, item}.
     */
    public static final int[][] slotLinks = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}};
    public static int focusedScreen = -1;
    public static int rankScreen;
    public static int lastScore;
    public static int savedSlot;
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
     * Image slots, loaded by Device from labelChars: 0 the menu background, 1 the interface
     * sprites, 2 to 7 the sprites of screens 0 to 5.
     */
    public static final String[] labelChars = {"/menu.png", "/ui.png", "/citychase.png", "/cannonball.png",
            "/stackemup.png", "/pda.png", "/missile.png", "/chicken.png"};
    public static Image[] levelImages = new Image[labelChars.length];
    /**
     * Frames: {x offset, y offset, x in the image, y in the image, width, height}.
     */
    public static final short[][] frames = {
            {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 8, 8}, {0, 0, 0, 0, 8, 8},
            {0, 0, 0, 0, 24, 24}, {0, 0, 0, 0, 24, 24}};
    /**
     * Sprite types: {frame count, image slot, first frame}.
     */
    public static final int[][] typeInfo = {{0, 1, 0}, {0, 1, 0}, {4, 1, 0}, {0, 1, 0}, {2, 1, 4}};
    public static int lineHeight;
    /**
     * Clip rectangle for text drawn inside the play area.
     */
    public static int clipTop, clipWidth, clipHeight;
    /**
     * Set when the focused screen finished its stage; cleared when a screen opens.
     */
    private static boolean completed;

    public SpriteEngine(Device device) {
        owner = device;
        lineHeight = Device.cellHeights[3] + 2;
        screens = new BaseScreen[]{new BaseScreen(), new BaseScreen(), new BaseScreen(), new BaseScreen(),
                new BaseScreen(), new BaseScreen()};
        for (int i = 0; i < screens.length; i++) {
            screens[i].modeIndex = i;
            screens[i].owner = device;
        }
        Progress.buildSelectionTables();
    }

    /**
     * Starts screen after its images are loaded: a new game, or the saved one when newGame is
     * false. story tells whether it is played through the chapters.
     */
    public static void open(boolean newGame, int screen, boolean story) {
        focusedScreen = screen;
        returnToGame = story;
        completed = false;
        screens[screen].needsInit = true;
        screens[screen].start(newGame, story, story ? screenLinks[savedSlot][1] : -1);
        Device.soundEnabled = true;
        Device.showState = 3;
        needsRefresh = true;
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
            owner.performStoreOp(1);
            Device.game.cancel();
            return;
        }
        BaseScreen screen = screens[focusedScreen];
        screen.update();
        screen.activate();
        Device.setPointer(-1, 5);
    }

    /**
     * Draws the focused screen, and the menu over it while one is open.
     */
    public void draw(Graphics g) {
        needsRefresh = false;
        screens[focusedScreen].paint(g);
        if (Progress.inGame || Progress.awaitingReply) {
            Device.game.paint(g);
        }
    }

    /**
     * Clears what the last screen left behind.
     */
    public static void reset() {
        completed = false;
    }

    /**
     * Called when the game thread stops.
     */
    public static void reset(int level) {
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
     * Starts the story at chapter savedSlot.
     */
    public static void resetCycle() {
        focusedScreen = screenLinks[savedSlot][0];
        Device.openScreen(1, screenParam(focusedScreen), 3);
    }

    /**
     * Leaves a single minigame after its result dialog: to name entry when the score ranks,
     * otherwise back to the minigame list.
     */
    public static void restartScreen(int screen) {
        owner.performStoreOp(3);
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
     * Image mask of screen: the interface sprites and its own sheet.
     */
    public static int screenParam(int screen) {
        return 2 | 4 << screen;
    }

    /**
     * The splash and exit screens need no game images: slots from first on are released.
     */
    public static void showScreen(int first) {
        for (int i = first; i < levelImages.length; i++) {
            levelImages[i] = null;
        }
    }

    public static void track(BaseScreen screen) {
    }

    public static void saveState(DataOutputStream stream) throws IOException {
        screens[focusedScreen].saveState(stream);
    }

    public static void loadState(DataInputStream stream) throws IOException {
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
     * Frame index of a sprite type; anim and pos are -1 for the type's first frame.
     */
    public static int findRow(int type, int anim, int pos) {
        return typeInfo[type][2];
    }

    /**
     * Draws frame of a sprite type at x, y. With anchor 0 the frame's own offsets place it,
     * otherwise the anchor does. A clip value of 0x0FFFFFFF means that side is not clipped.
     */
    public static void drawSprite(Graphics g, int type, int frame, int x, int y, int anchor, boolean ui, int clipX,
            int clipY, int clipW, int clipH) {
        short[] f = frames[typeInfo[type][2] + frame];
        Image sheet = levelImages[typeInfo[type][1]];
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
     * Tiles the menu background image over the rectangle.
     */
    public static void drawBackground(Graphics g, int x, int y, int w, int h, boolean menu) {
        Image tile = levelImages[0];
        if (tile == null) {
            return;
        }
        g.setClip(x, y, w, h);
        for (int ty = y; ty < y + h; ty += tile.getHeight()) {
            for (int tx = x; tx < x + w; tx += tile.getWidth()) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, Device.screenWidth, Device.canvasHeight);
    }
}
