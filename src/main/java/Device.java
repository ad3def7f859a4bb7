/*
 * Runs the game's canvas on one thread, started by start(). That thread first builds the layout,
 * fonts, strings, sound and game objects while drawing a loading bar. It then loops, aiming at a
 * 59 ms frame: it reads keys, updates the part that showState selects and paints into the
 * GameCanvas buffer. showState selects the part: 0 is the language choice, 1 and 2 the Progress
 * game, 3 the SpriteEngine menu, and 4 a stepwise loading screen fed by openScreen and
 * handlePending. Key events only set bits in keysDown and keysReleased; updateKeys folds them into
 * the shared keys mask once per frame, and game code clears bits with consumeKeys. Saved data
 * lives in three record stores, and the frameReady and updateEnabled flags keep painting and
 * updating from overlapping.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Main Canvas. Implements the main game loop thread and input handling.
 */
public class Device extends GameCanvas implements Runnable, CommandListener {

    /**
     * Thread running run(); set by start() and cleared by shutdown(), which ends the loop only by
     * clearing active.
     */
    public volatile Thread gameThread = null;

    /**
     * Cleared when save type 2 runs and when the settings store cannot be read; refreshInput
     * pauses the sprite engine in the menu state only while it is set.
     */
    public static volatile boolean soundEnabled = false;
    public static volatile boolean active = false;
    public static volatile boolean initialized = false;
    /**
     * Stays true until the first update in showState 1 or 2 clears it.
     */
    public static boolean splashPending = true;
    public static boolean wasPaused = false, resumeFlag = false;
    /**
     * Set by hideNotify and cleared by showNotify; while true the run loop skips updating and
     * painting but keeps sleeping, and paintFrame draws nothing.
     */
    public static volatile boolean hidden = false;
    /**
     * Re-entry guards, so a notification that arrives while the same handler is running is
     * ignored.
     */
    private static volatile boolean inShowNotify = false;
    private static volatile boolean inHideNotify = false;
    /**
     * Once set, the run loop leaves after the current frame and, if still active, asks the MIDlet
     * to exit with Progress.pendingResult; paintFrame draws only black in the meantime.
     */
    public static volatile boolean exitRequested = false;
    
    /**
     * Makes the next paintFrame return without drawing. showNotify sets it so the first repaint
     * after a return to view is swallowed, and the run loop then keeps needsRepaint set so the
     * following frame paints.
     */
    public static volatile boolean skipNextPaint = false;
    public static volatile boolean platformCalling = false; //the MIDlet has handed a URL to the platform; paint draws black from then on
    public static volatile boolean prepareSavingProgress = false; //set only while prepare() saves
    public static volatile boolean spareFlag = false;
    /**
     * Checked by the run loop after each update; the frame is flushed only while it is set.
     */
    public static volatile boolean needsRepaint = false;
    private static int menuDepth = 3;
    /**
     * Starts at -1 so no bar is drawn before the first yieldFrame; each yieldFrame adds one, and
     * paintFrame caps it at 10, the full bar.
     */
    private static int loadProgress = -1;
    /**
     * Read and re-armed by yieldFrame; setting it false makes the next yieldFrame skip its paint
     * and sleep.
     */
    public static boolean skipSleep = true;
    public static volatile int idleFrames = 0;
    public static volatile boolean paused = true;

    /**
     * Start time of the previous frame; frameDelta is measured from it.
     */
    private static long lastTickTime = 0;
    public static long frameDelta = 0; //time elapsed since last frame
    private static int fpsValue;
    public static int tickCounter = 0; //frame number since the start
    /**
     * Milliseconds during which key presses, releases and commands are ignored; the run loop
     * subtracts frameDelta each frame, so it can end slightly below zero.
     */
    private static int inputDelayMs = 0;
    /**
     * Triangle wave over 8 frames, computed in run: tickCounter & 7 of 0 to 7 gives 0, 2, 4, 6, 8,
     * 6, 4, 2.
     */
    public static int wobble = 0;
    
    /**
     * Save counters, incremented and written into each record and read back on load; save type 7
     * sets all three to zero.
     */
    public static int progressSaveCount = 0;
    public static int scoreSaveCount = 0;
    public static int settingsSaveCount = 0;
    
    /**
     * Set when writeRecord throws; nothing in this class clears it.
     */
    public static boolean saveFailed = false;
    /**
     * True while readRecord runs; performStoreOp returns at once while it is set.
     */
    public static boolean loadingStore = false;
    /**
     * True while writeRecord runs; loadAll returns at once while it is set.
     */
    public static boolean savingStore = false;
    public static boolean settingsReady = false;
    /**
     * The game thread updates only while this is true; paintFrame holds it false during a paint,
     * and shutdown clears it for good.
     */
    private static volatile boolean updateEnabled = true;
    /**
     * Cleared at the start of each update and set at its end; paintFrame returns without drawing
     * while it is false, so a half-updated state is never painted.
     */
    private static volatile boolean frameReady = false;

    public static GameMidlet midlet;
    public static Device instance; //the running canvas
    public static SoundManager sound;
    public static Progress game;
    public static SpriteEngine menu;
    /**
     * Shared generator behind randomInt and randomRange.
     */
    public static final Random random = new Random();
    
    public static boolean soundAvailable;
    public static boolean soundDefault;
    
    public static int screenWidth,  canvasHeight; //screen dimensions
    public static int halfWidth,  centerY, screenHeight; // screen center and top of the softkey bar
    /**
     * Selects what the run loop updates and what paintFrame draws: 0 the language choice, 1 and 2
     * the Progress game, 3 the SpriteEngine menu, 4 the loading screen.
     */
    public static int showState;
    /**
     * When set, records are neither read nor written, and timeLeftMs counts down in the menu
     * state; initGame sets it false before the game objects are built.
     */
    public static boolean timedMode;
    
    public static int timeLeftMs = 300000; //time left in time-limited mode

    private static volatile boolean pendingMenuUpdate = false; //trigger a call to refreshInput()
    private Image backBuffer = null; //offscreen image for drawing
    public static boolean useBackBuffer; //use back buffer for drawing

    /**
     * Sized to 100 in initGame, matching the chunk size that appendBuffer copies.
     */
    public static char[] scratchChars; //fixed buffer for use as storage for StringBuffer.getChars()
    public static StringBuffer labelBuffer; //scratch text buffer for use by menu etc
    public static StringBuffer textBuffer; //scratch text buffer for use by menu etc
    
    /**
     * pendingMask bits: 1 loads images, 2 rebuilds the menu and selection tables, 4 loads all
     * stores. pendingImages has one bit for each SpriteEngine image slot still to load.
     */
    private static int pendingMask, pendingImages;
    /**
     * Loading screen progress: completedCount out of totalCount steps, set by openScreen and
     * advanced by handlePending.
     */
    private static int completedCount, totalCount;
    /**
     * Consecutive failures on the current image; reset on success or after giving up.
     */
    private static int retryCount = 0;
    /**
     * Set by loadAll(false); until then performStoreOp does nothing, so no save can overwrite
     * stores that were never loaded.
     */
    public static boolean recordsReady = false;
    /**
     * Source code given to openScreen; it decides what applyPending does and how a failed load is
     * handled.
     */
    private static int pendingSource;
    
    private static boolean hasBackground = false;
    public static int[] cellWidths = new int[4]; //width of one char for each font
    public static int[] cellHeights = new int[4]; //height of one char for each font
    public static int fontIndex; //index into array of font type used to draw scores etc
    public static int charsPerLine; //maximum number of characters that fit in one line at current font
    public static final Font[] fonts = new Font[3];
    private static Image[] fontImages = new Image[1]; //bitmap font images
    private static int[] fontImageWidths = new int[1]; //image width
    
    /**
     * Command index whose label shows on each softkey, or -1 for none; changed through
     * setSoftkeys.
     */
    public volatile static int leftSoftkey = -1;
    public volatile static int rightSoftkey = -1;
    
    //bitfields for key presses and states
    private static int keysDown = 0, keysReleased = 0;
    /**
     * Key bits for the current frame, rebuilt by updateKeys. 0x400 is up, 0x800 down, 0x1000 left,
     * 0x2000 right and 0x4000 fire. 0x20000 and 0x40000 are the left and right soft keys, 0x8000
     * star and 0x10000 pound. Bits 1 to 0x200 are the digits 0 to 9, and 0x100000 is set whenever
     * any other bit is.
     */
    public static int keys;
    /**
     * Read from an app property in initGame; swaps which key code acts as the left soft key, which
     * side each softkey label is drawn on, and two softkey strings in loadAppProperties.
     */
    public static boolean swapSoftkeys;
 
    /**
     * While set, updateKeys and consumeKeys skip every derived key combination and work on the raw
     * bits only; initGame clears it.
     */
    public static boolean inputLocked;
    
    /**
     * Number of coming paints that redraw the softkey bar. Each softkey change adds one,
     * refreshInput adds five, and each bar draw uses one.
     */
    public volatile static int repaintCounter = 0;
    public static int defaultIconStyle = 1; //a minigame's soft key label is shown unless it says otherwise
    private static int selectedLevel = -999;
    private static int lastCounter = 0, lastGameState = 0;

    /**
     * Running counter for the command constants below: each declaration takes its current value
     * and increments it, so cmdLeft is 11, cmdMenu 17 and commandCount 18.
     */
    private static short keyCounter = 11;
    public final static int cmdLeft = keyCounter++;
    public final static int cmdRight = keyCounter++;
    public final static int cmdUp = keyCounter++;
    public final static int cmdDown = keyCounter++;
    public final static int cmdFire = keyCounter++;
    public final static int cmdSelect = keyCounter++;
    public final static int cmdMenu = keyCounter++;
    public final static int commandCount = keyCounter; //number of commands
    /**
     * For each command index, the GameStrings entry used as its softkey label; for example command
     * 1 shows string 52. Entries of -1 have no label.
     */
    public static final int[] commandSlots =
    	{0, 52, 1, 7, 2, 3, 4, 8, 5, 6, 10, 11, 9, -1, -1, -1, -1, -1};
    /**
     * For each command index, the soft key bit a platform Command reports in commandAction: true
     * gives the left soft bit 0x20000, false gives the right soft bit 0x40000.
     */
    private final static boolean[] commandAutoFlags =
    	{true, true, true, false, true, false, false, false, false, false, true, false, false, true, true, true, true, true};
    public static Command[] commands = new Command[commandCount];

    /**
     * Marks which command indices are the current softkeys; updateSoftkeys rebuilds it on every
     * paint.
     */
    public static boolean[] commandActive = new boolean[commandCount];

    /**
     * Set by updateSoftkeys when a command above 0 is on that side; keyToMask reports the soft key
     * bit only while it is set.
     */
    public static boolean leftSoftActive = false;
    public static boolean rightSoftActive = false;

    public static StringBuffer[] textBuffers = new StringBuffer[4]; //debug info lines (frames, free and total memory)
    /**
     * Length of each fixed prefix, so appendInfo can cut back to it before appending a new number.
     */
    public static int[] infoLengths = new int[4];
    /**
     * Grows to the longest StringBuffer drawn so far and never shrinks; measureChars reads the
     * characters that drawText copied here.
     */
    private static char[] textChars; //character buffer for drawing text from a StringBuffer
    private static int textCharCapacity = 0;
    
    /**
     * Set by initGame; sizeChanged ignores calls before then.
     */
    private static volatile boolean readyForResize = false;
    /**
     * Becomes true once a size at least as large as the constructor-time size is reported;
     * initGame waits for it before laying out.
     */
    private static volatile boolean sizeKnown = false;
    private static volatile boolean sizePending = false;
    /**
     * Counts the 50 ms waits in initGame; at the tenth, the current size is pushed through
     * sizeChanged.
     */
    private static int initTicks = 0;
    /**
     * Graphics of the GameCanvas off-screen buffer, taken once in the constructor and used by
     * every flushFrame.
     */
    private static Graphics screenGraphics; //graphics object for paint()
    /**
     * Set once initGame has computed the layout, so that block runs only once.
     */
    public static volatile boolean layoutDone = false;
    /**
     * Last type given to performStoreOp, which prepare repeats.
     */
    public static int lastSaveType = -1;
    /**
     * Highlighted row in the language list, wrapping at both ends.
     */
    private static int languageIndex = 0;
    public static int pulsePhase = 0; //progress of the pulsing of selected bar color in the menu
    public static boolean pulseUp = true;
    /**
     * Highlight color of the selected language row, recomputed from pulsePhase on every update.
     */
    public static int pulseColor = 0xFFEC00;
    public static boolean titleShown = false;
    public static StringBuffer[] menuLines = null;

    private static volatile int fpsFrames = 0, fpsLast = 0;
    public static long totalPlayMs = 0;

    public static int enumCounter = 0; //counter used to assign enum values
    public final static int MODE_FIRST = enumCounter++;
    public final static int MODE_SECOND = enumCounter++;
    public final static int MODE_THIRD = enumCounter++;
    /**
     * Names for the three modes, indexed by MODE_FIRST to MODE_THIRD, which take 0, 1 and 2.
     */
    public static final String[] modNames = {"MOD1", "MOD2", "MOD3"};
    //-------------------------------------------------------------------------
    public static volatile boolean pendingInitFlag = false;
    private static volatile boolean savingFlag = false;
    private static volatile boolean drawEnabledFlag = false;
    /**
     * Pixel width of each glyph, indexed by the value charToIndex returns; drawing adds one pixel
     * of spacing after each glyph.
     */
    public static final int[] charWidths = {8, 3, 6, 10, 8, 9, 7, 3, 5, 5, 8, 8, 4, 6, 3, 7, 8, 6, 7, 7, 8, 8, 8, 8, 8, 7, 4, 4, 7, 10, 7,
            8, 9, 7, 7, 7, 7, 7, 6, 8, 5, 2, 5, 7, 5, 9, 7, 8, 6, 8, 7, 7, 6, 7, 8, 8, 8, 6, 7, 8, 8, 8, 8, 8, 9, 8,
            10, 9, 6, 7, 7, 8, 4, 4, 6, 8, 10, 8, 9, 9, 9, 9, 9, 9, 9, 7, 7, 7, 8, 10, 9, 4, 9, 7, 5, 5, 5};

    /**
     * Marks sizeKnown only when the reported size is not smaller than the constructor-time size in
     * either direction; smaller sizes are ignored and leave initGame waiting.
     */
    protected void sizeChanged(int width, int height) {
        if (!readyForResize) {
            return;
        }
        if (width >= screenWidth && height >= canvasHeight) {
            if (!sizeKnown) {
                sizeKnown = true;
            }
            return;
        }
    }

    /**
     * Passing false to GameCanvas keeps keyPressed and keyReleased called. The size read here
     * becomes the baseline that sizeChanged compares against.
     */
    public Device(GameMidlet gameMidlet) {
        super(false);
        setFullScreenMode(true);
        // For a GameCanvas this graphics draws into the off-screen buffer that flushGraphics
        // copies to the screen.
        screenGraphics = getGraphics();
        midlet = gameMidlet;
        instance = this;
        screenWidth = getWidth();
        canvasHeight = getHeight();
    }

    /**
     * Used between start-up steps: it advances the loading bar, paints it at once, and sleeps 15
     * ms so the display gets a chance to show it.
     */
    private void yieldFrame() {
        if (skipSleep) {
            loadProgress++;
            renderNow();
            try {
                Thread.sleep(15);
            } catch (Exception e) {
            }
        }
        // Re-armed on every call, so a false skipSleep suppresses just one yield.
        skipSleep = true;
    }

    /**
     * Must run after initGame, since it uses labelBuffer and the GameStrings table that initGame
     * creates; updateLanguageSelect calls it with the chosen index.
     */
    public static void loadAppProperties(int lang) {
        GameStrings.loadLanguage(lang);
        // Entries 147 and 148 are exchanged so the softkey strings follow the swapped keys.
        if (swapSoftkeys) {
            String temp = GameStrings.strings[147];
            GameStrings.strings[147] = GameStrings.strings[148];
            GameStrings.strings[148] = temp;
        }
        // Each app property that is present overwrites one string slot; an absent property leaves
        // the language table's text in place.
        String version = midlet.getAppProperty("MIDlet-Version");
        if (version != null) {
            GameStrings.strings[140] = version;
        }
        String support = midlet.getAppProperty("Tuna-Support");
        if (support != null) {
            GameStrings.strings[141] = support;
        }
        String name = midlet.getAppProperty("MIDlet-Name");
        if (name != null) {
            GameStrings.strings[142] = name;
        }
        String vendor = midlet.getAppProperty("MIDlet-Vendor");
        if (vendor != null) {
            GameStrings.strings[143] = vendor;
        }
        // An empty or missing value stores null in slot 145, so code reading it can test for null
        // alone.
        String url = midlet.getAppProperty("URL_ECAP_GMG");
        if (url != null) {
            if (url.equals("")) {
                url = null;
            }
        }
        GameStrings.strings[145] = url;
        String credits = midlet.getAppProperty("MIDlet-Porting-Credits");
        if (credits != null) {
            // The credits pass through SpriteEngine.replace first with ", " and then with ",",
            // each paired with a newline. A newline is appended, and the last About page is
            // enabled.
            credits = SpriteEngine.replace(SpriteEngine.replace(credits, ", ", "\n"), ",", "\n");
            GameStrings.strings[146] = credits + "\n";
            Progress.showLastAboutPage = true;
        }
        // Same empty-to-null rule as the URL. When a label exists, slot 62 becomes that label
        // followed by "?".
        String moreLabel = midlet.getAppProperty("Tuna-Get-More-Label");
        if (moreLabel != null) {
            if (moreLabel.equals("")) {
                moreLabel = null;
            }
        }
        GameStrings.strings[144] = moreLabel;
        if (moreLabel != null) {
            labelBuffer.delete(0, labelBuffer.length());
            labelBuffer.append("");
            labelBuffer.append(GameStrings.strings[144]);
            labelBuffer.append("?");
            GameStrings.strings[62] = labelBuffer.toString();
        }
        GameStrings.refresh();
    }

    /**
     * Runs on the game thread before the loop. It polls every 50 ms until the size is known, then
     * does all start-up in one pass with a yieldFrame between steps so the loading bar advances.
     * It returns with showState 0.
     */
    private void initGame() {
        int bottomIconHeight, height;
        
        System.gc();
        
        readyForResize = true;
        setFullScreenMode(true);

        while (true) {
            if (!sizeKnown) {
                // Only the tenth tick forces the size check; later ticks just wait.
                if (++initTicks == 10) {
                    sizePending = true;
                    sizeChanged(getWidth(), getHeight());
                }
            } else if (!layoutDone) {
                screenWidth = getWidth();
                canvasHeight = getHeight();
                if (sizePending) {
                    sizePending = false;
                }
                // The softkey bar is the font cell height plus 2, plus 6 more. With a 320 px
                // canvas and 12 px cells, screenHeight is 320 - 20 = 300 and centerY is 150.
                bottomIconHeight = cellHeights[fontIndex];
                bottomIconHeight += 2;
                height = canvasHeight - (bottomIconHeight + 6);
                screenHeight = height;
                halfWidth = screenWidth >> 1;
                centerY = height >> 1;
                layoutDone = true;
                // Any old buffer is dropped and memory collected before a full-size image is
                // allocated; if allocation throws, back-buffer drawing is turned off.
                if (useBackBuffer) {
                    if (backBuffer != null) {
                        backBuffer = null;
                    }
                    System.gc();
                    try {
                        backBuffer = Image.createImage(screenWidth, canvasHeight);
                    } catch (Exception e) {
                        backBuffer = null;
                    }
                    System.gc();
                    useBackBuffer = backBuffer != null;
                }
                yieldFrame();
                inputLocked = false;
                yieldFrame();
                if (!isDoubleBuffered()) {
                }
                // Cleared here whatever the allocation did, so paintFrame draws straight into the
                // canvas buffer.
                useBackBuffer = false;
                yieldFrame();
                // The sheet is read as 8 glyph columns by 12 rows, so an 80 by 144 image gives 10
                // by 12 cells in slot 3. On failure slot 3 gets width 10 and the height of slot 1.
                for (int i = 0; i < 1; i++) {
                    try {
                        System.gc();
                        fontImages[i] = Image.createImage("/f" + (i + 1) + ".png");
                        System.gc();
                        fontImageWidths[i] = fontImages[i].getWidth();
                        cellWidths[3 + i] = fontImageWidths[i] / 8;
                        cellHeights[3 + i] = fontImages[i].getHeight() / 12;
                    } catch (Exception e) {
                        fontImages[i] = null;
                        cellWidths[3 + i] = 10;
                        cellHeights[3 + i] = cellHeights[1];
                    }
                }
                // With the bitmap font a line holds whole cells: 240 px over 10 px cells gives 24
                // characters.
                if (fontImages[0] != null) {
                    fontIndex = 3;
                    charsPerLine = screenWidth / cellWidths[3];
                } else {
                    fontIndex = 1;
                    charsPerLine = screenWidth / 10;
                }
                // The layout is repeated because the chosen font changes the softkey bar height.
                bottomIconHeight = cellHeights[fontIndex];
                bottomIconHeight += 2;
                height = canvasHeight - (bottomIconHeight + 6);
                screenHeight = height;
                halfWidth = screenWidth >> 1;
                centerY = height >> 1;
                yieldFrame();
                // Buffers are sized for one line of text; scratchChars must exist before
                // appendBuffer is used.
                labelBuffer = new StringBuffer(charsPerLine);
                textBuffer = new StringBuffer(charsPerLine);
                scratchChars = new char[100];
                String swap = midlet.getAppProperty("Tuna-Swap-Softkeys");
                // Any value other than "true", ignoring case, leaves the softkeys unswapped. It is
                // read before GameStrings.init and before loadAppProperties swaps labels.
                swapSoftkeys = (swap != null) ? swap.toLowerCase().equals("true") : false;
                yieldFrame();
                GameStrings.init();
                // Prefixes for the debug lines; appendInfo later cuts each one back to its
                // recorded length.
                textBuffers[0] = new StringBuffer("Fr:");
                infoLengths[0] = textBuffers[0].length();
                textBuffers[1] = new StringBuffer("MemF:");
                infoLengths[1] = textBuffers[1].length();
                textBuffers[2] = new StringBuffer("MemT:");
                infoLengths[2] = textBuffers[2].length();
                textBuffers[3] = new StringBuffer("");
                infoLengths[3] = textBuffers[3].length();
                yieldFrame();
                // The sound thread is started and then asked to load one player per call until it
                // reports done, with a loading bar step between calls.
                sound = new SoundManager(this);
                sound.start();
                soundAvailable = true;
                if (soundAvailable) {
                    while (!sound.loadNextPlayer()) {
                        yieldFrame();
                    }
                }
                // These two app properties set availability and the default only after loading:
                // "false" disables sound, and "true" turns the default on.
                String soundEn = midlet.getAppProperty("Tuna-Sound-En");
                if (soundEn != null) {
                    soundAvailable = !soundEn.toLowerCase().equals("false");
                }
                String soundDef = midlet.getAppProperty("Tuna-Sound-Def");
                if (soundDef != null) {
                    soundDefault = soundDef.toLowerCase().equals("true");
                }
                yieldFrame();
                // Cleared before Progress is built so records can be read; in timed mode
                // readRecord and writeRecord return at once and the cheats property is not read.
                timedMode = false;
                game = new Progress(this);
                game.resetMenu();
                yieldFrame();
                if (!timedMode) {
                    String cheats = midlet.getAppProperty("Tuna-Cheats-En");
                    if (cheats != null) {
                        Progress.cheatsEnabled = cheats.toLowerCase().equals("true");
                    }
                }
                // Only the settings store is read now. The other stores are read when a loading
                // step with mask bit 4 runs, and saving becomes possible only then.
                loadAll(true); //read only settings
                yieldFrame();
                menu = new SpriteEngine(this);
                System.gc();
                yieldFrame();
                // From here paintFrame stops drawing the loading bar; keys pressed during start-up
                // are dropped and the language choice starts.
                initialized = true;
                consumeKeys(-1);
                showState = 0;
                return;
            }
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }

    public void refreshInput() {
        // Refresh after resume: a loading screen started by source 4 is marked as an error. An
        // active game in the menu state is saved and paused. Otherwise the pointer is cleared
        // unless the game is busy or in state 2.
        if (showState != 1) {
            if (showState == 4) {
                if (pendingSource == 4) {
                    Progress.inGame = true;
                }
            } else if (showState == 3 && soundEnabled) {
                if (!Progress.inGame && !Progress.awaitingReply) {
                    SpriteEngine.pause();
                }
            } else {
                if (!Progress.choosingLanguage && showState != 2) {
                    game.jumpTo(-1, -1);
                }
            }
        }
        // In every state all keys are dropped, the sprite engine is flagged to update and refresh,
        // and five softkey bar redraws are queued. The run loop calls this on the first update
        // after showNotify.
        consumeKeys(-1);
        SpriteEngine.needsUpdate = true;
        SpriteEngine.needsRefresh = true;
        repaintCounter += 5;
    }

    /**
     * Main game loop thread.
     */
    public void run() {
        // Target frame time; the sleep below subtracts the time the frame took.
        int frameInterval = 59; //[ms] frame interval
        int sleepMs;
        int frameCount = 0;
        long now,
                fpsTimer = System.currentTimeMillis() + 1000L; //for calculating FPS

        Thread.currentThread();
        initGame();
        
        try {
            lastTickTime = System.currentTimeMillis();
            // Each pass handles one frame, until exitRequested is set or shutdown clears active.
            while ((!exitRequested) && active) {
                now = System.currentTimeMillis();
                if (!hidden) {
                    updateKeys();
                    frameDelta = now - lastTickTime;
                    // A clock that went backwards or jumped very far gives a one-second step
                    // instead.
                    if (frameDelta < 0 || frameDelta > 129600000L) {
                        frameDelta = 1000;
                    }
                    if (!splashPending) {
                    }
                    // Long stalls are clamped. With Progress.frameStep set, the step becomes a
                    // fixed 67 ms so the game does not leap ahead.
                    if (frameDelta > 1000) {
                        if (Progress.frameStep != -1) {
                            frameDelta = 67; //[ms] constant time step
                        } else {
                            frameDelta = 1000;
                        }
                        if (!splashPending) {
                        }
                    }
                    
                    lastTickTime = now;
                    // The delay counts down in real time; once it reaches zero or below, key
                    // events are taken again.
                    if (inputDelayMs > 0) {
                        inputDelayMs = (int) (inputDelayMs - frameDelta);
                    }
                    
                    tickCounter++;
                    
                    wobble = (tickCounter & 7) - 4;
                    if (wobble < 0) {
                        wobble = -wobble;
                    }
                    wobble = 8 - (wobble << 1);
                    
                    // Updates run only while updateEnabled is true, which paintFrame clears while
                    // it draws. frameReady brackets the update so a paint skips a half-updated
                    // state.
                    if (updateEnabled) {
                        frameReady = false;
                        // A resume seen by showNotify is handled here on the game thread, before
                        // sound and state are updated.
                        if (pendingMenuUpdate) {
                            refreshInput();
                            pendingMenuUpdate = false;
                        }
                        sound.update();
                        switch (showState) {
                            case 0:
                                updateLanguageSelect();
                                break;
                            // States 1 and 2 both drive Progress; the first such update clears
                            // splashPending.
                            case 1:
                            case 2:
                                if (splashPending) {
                                    splashPending = false;
                                }
                                game.update();
                                break;
                            case 3:
                                menu.update();
                                break;
                            // State 4 performs one loading step per frame.
                            case 4:
                                handlePending();
                                break;
                            default:
                                break;
                        }
                        // Timed mode counts down only in the menu state while no game or reply is
                        // pending. At zero the time is pinned at 0, the pointer cleared and the
                        // time-up state entered.
                        if (timedMode && showState == 3 && !Progress.inGame && !Progress.awaitingReply) {
                            timeLeftMs = (int) (timeLeftMs - frameDelta);
                            if (timeLeftMs <= 0) {
                                timeLeftMs = 0;
                                game.jumpTo(-1, -1);
                                game.enterState(Progress.timeUpState, 0);
                            }
                        }
                        frameReady = true;
                    }
                    
                    if ((!exitRequested) && active) {
                        // paintSkipped is read before flushFrame because paintFrame clears
                        // skipNextPaint; when the paint was swallowed, needsRepaint stays set so
                        // the next frame really paints.
                        if (needsRepaint) {
                            boolean paintSkipped = skipNextPaint;
                            flushFrame();
                            if (!paintSkipped) {
                                needsRepaint = false;
                            }
                        }
                        frameCount++;
                        // Frames are counted per second of wall time; with showFps the count
                        // replaces the number after the "Fr:" prefix.
                        if (fpsTimer <= System.currentTimeMillis()) {
                            fpsTimer = System.currentTimeMillis() + 1000L;
                            fpsValue = frameCount;
                            frameCount = 0;
                            if (Progress.showFps) {
                                appendInfo(0, fpsValue);
                            }
                        }
                        // The memory figures are cast to int and refreshed every frame while
                        // enabled.
                        if (Progress.showMemory) {
                            appendInfo(1, (int) Runtime.getRuntime().freeMemory());
                            appendInfo(2, (int) Runtime.getRuntime().totalMemory());
                        }
                    }
                }
                if ((!exitRequested) && active) {
                    // A collection is forced every 256 frames.
                    if ((tickCounter & 255) == 0) {
                        System.gc();
                    }
                    
                    // With the 59 ms target, a 20 ms frame sleeps 39 ms, while a 55 ms frame gets
                    // 4, which rises to the 10 ms floor. The 67 ms cap applies only if the clock
                    // stepped backwards.
                    sleepMs = frameInterval - (int) (System.currentTimeMillis() - now);
                    if (sleepMs > 67) {
                        sleepMs = 67;
                    } //wait maximum one frame interval, so the process can be stopped quickly
                    
                    try {
                        if (sleepMs > 10) {
                            Thread.sleep(sleepMs);
                        } else {
                            Thread.sleep(10L);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {}
        // Only an exit request reached while still active calls the MIDlet's exit; shutdown clears
        // active first, so the loop then ends without that call.
        if (exitRequested && active) {
            midlet.exit(Progress.pendingResult);
        }
    }

    /**
     * Start the game (post notification) thread.
     */
    public synchronized void start() {
        // The thread starts before active is set; run reads active only after initGame's wait for
        // the screen size.
        gameThread = new Thread(this);
        gameThread.start();
        active = true;
    }

    /**
     * Saves the last kind of progress again at once, before the MIDlet hands a URL to the platform.
     */
    public void prepare() {
        // With no earlier save, lastSaveType is -1 and nothing is written.
        performStoreOp(lastSaveType);
    }

    /**
     * Stop the game (post notification) thread.
     */
    public synchronized void shutdown() {
        // Both flags are cleared first so updates and paints stop before sound and sprites are
        // torn down; the run loop ends at its next check of active.
        frameReady = false;
        updateEnabled = false;
        if (initialized) {
            if (sound != null) {
                sound.stopCurrentPlayer();
                sound.stop();
            }
            if (menu != null) {
                SpriteEngine.reset(0);
            }
        }
        gameThread = null;
        active = false;
    }

    /**
     * Being static synchronized, this locks the class rather than the instance that performStoreOp
     * holds.
     */
    public static synchronized void deleteStores(int storeType) {
        try {
            // Each store is deleted only when storeType equals its type tag, or when storeType is
            // -1, which deletes all three. A store that is missing throws, and that is ignored so
            // the remaining stores are still tried.
            if (storeType == -160037627 || storeType == -1) {
                RecordStore.deleteRecordStore("Game_v101");
            }
        } catch (Exception e) {
        }
        try {
            if (storeType == -1559221480 || storeType == -1) {
                RecordStore.deleteRecordStore("Score_v101");
            }
        } catch (Exception e) {
        }
        try {
            if (storeType == -746296770 || storeType == -1) {
                RecordStore.deleteRecordStore("Setting_v101");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps a save type to writes and deletions of the three stores. It does nothing while a load
     * runs or before the stores have been loaded once, and types without a case only record
     * lastSaveType. Follow-up saves call it again, re-entering the same lock.
     */
    public synchronized void performStoreOp(int saveType) {
        if (loadingStore) {
            return;
        }
        if (!recordsReady) {
            return;
        }
        lastSaveType = saveType;
        switch (saveType) {
            // Type 1 saves the settings and then the progress store.
            case 1:
                writeRecord("Setting_v101", -746296770, saveType);
                writeRecord("Game_v101", -160037627, saveType);
                break;
            // Type 2 turns soundEnabled off, removes the progress store and saves the settings.
            case 2:
                soundEnabled = false;
                deleteStores(-160037627);
                writeRecord("Setting_v101", -746296770, saveType);
                break;
            // Type 3 saves the settings as type 4 when the focused screen holds a high score;
            // otherwise it falls back to type 2, which also drops progress and leaves lastSaveType
            // at 2.
            case 3:
                if (Progress.isHighScore(SpriteEngine.focusedScreen)) {
                    writeRecord("Setting_v101", -746296770, 4);
                } else {
                    performStoreOp(2);
                }
                break;
            // Type 5 writes the rankings and then does a type 2 save, so lastSaveType ends at 2.
            case 5:
                writeRecord("Score_v101", -1559221480, saveType);
                performStoreOp(2);
                break;
            // Type 6 saves the settings but removes the progress store.
            case 6:
                writeRecord("Setting_v101", -746296770, saveType);
                deleteStores(-160037627);
                break;
            // Type 7 zeroes every counter, deletes all stores and writes fresh settings through
            // type 2.
            case 7:
                settingsSaveCount = scoreSaveCount = progressSaveCount = 0;
                deleteStores(-1);
                performStoreOp(2);
                break;
        }
    }

    /**
     * Replaces a whole store with one record. The record holds the type tag, the int 0x01000100,
     * the store's save counter, the payload from SpriteEngine or Progress, and a checksum. It is
     * skipped in timed mode, and a failure sets saveFailed.
     */
    public synchronized void writeRecord(String storeName, int dataType, int saveType) {
        if (timedMode) {
            return;
        }
        System.gc();
        savingStore = true;
        RecordStore store = null;
        DataOutputStream outStream; //output stream for settings saving
        ByteArrayOutputStream byteStream; //byte array buffer for settings saving
        byte[] data; //byte array buffer for data saving
        try {
            // Deleting first makes the reopened store empty; a missing store throws here, and that
            // is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
        try {
            store = RecordStore.openRecordStore(storeName, true);
            byteStream = new ByteArrayOutputStream();
            outStream = new DataOutputStream(byteStream);
            outStream.writeInt(dataType);
            outStream.writeInt(0x01000100);
            // The counter is incremented before it is written, so the first save of a store writes
            // 1.
            if (dataType == -160037627) {
                outStream.writeInt(++progressSaveCount);
                SpriteEngine.saveState(outStream);
            } else if (dataType == -1559221480) {
                outStream.writeInt(++scoreSaveCount);
                game.writeRankings(outStream);
            } else if (dataType == -746296770) {
                outStream.writeInt(++settingsSaveCount);
                game.writeState(outStream, saveType);
            }
            data = byteStream.toByteArray();
            // Sum of the signed bytes written so far, wrapping at 32 bits: bytes 0x10 and 0xF0 add
            // 16 and -16, giving 0.
            int checksum = 0;
            for (int i = 0; i < data.length; i++) {
                checksum += data[i]; //just 32-bit
            }
            outStream.writeInt(checksum);
            // Taken again so the array now ends with the four checksum bytes.
            data = byteStream.toByteArray();
            byteStream.reset();
            outStream.close();
            // A freshly created store has no records, so addRecord creates record 1; setRecord
            // covers a store whose deletion failed and that still holds record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            try {
                logMessage("size:" + store.getSize() + " Avail:" + store.getSizeAvailable());
            } catch (Exception ex) {
            }
            saveFailed = true;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    store = null;
                } catch (Exception ex) {
                }
            }
        }
        System.gc();
        savingStore = false;
    }

    /**
     * settingsOnly true reads just the settings, as start-up does. False reads all three stores
     * and then allows saving. The call is skipped while a write is in progress.
     */
    public synchronized void loadAll(boolean settingsOnly) {
        if (savingStore) {
            return;
        }
        readRecord("Setting_v101", -746296770);
        if (!settingsOnly) {
            readRecord("Game_v101", -160037627);
            readRecord("Score_v101", -1559221480);
            recordsReady = true;
        }
    }

    /**
     * Reads record 1 of a store and passes the stream, after the header and save counter, to the
     * loader matching the type tag. Any failure, including a missing store or a short record,
     * deletes the store. For the settings tag it also resets sound, progress flags, counters and
     * unlock masks to their first-run values.
     */
    public void readRecord(String storeName, int dataType) {
        if (timedMode) {
            return;
        }
        System.gc();
        loadingStore = true;
        RecordStore store = null;
        DataInputStream inStream; //input stream for settings loading
        byte[] buffer; //byte array buffer for data loading
        
        try {
            // The store is not created here, so on a first run this throws and the reset below
            // applies.
            store = RecordStore.openRecordStore(storeName, false);
            buffer = store.getRecord(1);
            int tryCount = 8; //try 8 times to create input stream
            do {
                inStream = new DataInputStream(new ByteArrayInputStream(buffer));
            } while (inStream == null && --tryCount > 0);
            if (inStream != null) {
                // These header reads advance the stream past the tag and the second header int.
                if (inStream.readInt() != dataType) {
                }
                if (inStream.readInt() != 0x01000100) {
                }
                if (dataType == -160037627) {
                    progressSaveCount = inStream.readInt();
                    SpriteEngine.loadState(inStream);
                } else if (dataType == -1559221480) {
                    scoreSaveCount = inStream.readInt();
                    game.readRankings(inStream);
                } else if (dataType == -746296770) {
                    settingsSaveCount = inStream.readInt();
                    game.readState(inStream);
                }
                int savedSum = inStream.readInt();
                int checksum = 0;
                for (int i = 0; i < buffer.length - 4; i++) {
                    checksum += buffer[i];
                }
                inStream.close();
                inStream = null;
            }
        } catch (Exception e) {
            // The store is closed and set to null here so the finally block does not close it
            // again, then deleted so the next load starts clean.
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ex) {
            }
            if (dataType == -746296770) {
                soundEnabled = false;
                SpriteEngine.hasProgress = false;
                SpriteEngine.hasSettings = false;
                SpriteEngine.counts[0] = 0;
                SpriteEngine.counts[1] = 0;
                SpriteEngine.counts[2] = 0;
                settingsSaveCount = 0;
                scoreSaveCount = 0;
                progressSaveCount = 0;
                // Only the screen named by SpriteEngine.screenLinks[0][0] stays unlocked: a link
                // value of 2 gives mask 0b100.
                Progress.unlockedMask = 1 << SpriteEngine.screenLinks[0][0];
                Progress.completedMask = 0;
                Progress.prevCompletedMask = 0;
            }
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    store = null;
                }
                catch (Exception ex) {
                }
            }
        }
        System.gc();
        loadingStore = false;
    }

    /**
     * Acts only when the canvas had been hidden: it resumes sound, lets the run loop update again
     * and queues refreshInput for the game thread. The first repaint is swallowed through
     * skipNextPaint. Nothing happens once exit is requested.
     */
    protected void showNotify() {
        if (inShowNotify) {
            return;
        }
        inShowNotify = true;
        if (!exitRequested) {
            if (hidden) {
                paused = false;
                idleFrames = 1;
                if (sound != null) {
                    sound.resume();
                }
                hidden = false;
                pendingMenuUpdate = true;
                needsRepaint = true;
                skipNextPaint = true;
            }
        }
        inShowNotify = false;
    }

    /**
     * Pauses sound and sets hidden so the run loop stops updating and painting; a refresh still
     * queued from an earlier showNotify is dropped.
     */
    protected void hideNotify() {
        if (inHideNotify) {
            return;
        }
        inHideNotify = true;
        if (sound != null) {
            sound.pause();
        }
        hidden = true;
        inHideNotify = false;
        pendingMenuUpdate = false;
    }

    /**
     * Paints at once whatever needsRepaint held, then clears it; used during start-up and right
     * after a language is picked.
     */
    public void renderNow() {
        needsRepaint = true;
        flushFrame();
        needsRepaint = false;
    }

    /**
     * Runs on whichever thread calls it; both the game loop and renderNow use it.
     */
    public void flushFrame() {
        paintFrame(screenGraphics);
        flushGraphics();
    }

    /**
     * Draws the frame into the canvas's off-screen buffer; flushGraphics then shows it, and the
     * canvas's own paint shows it again whenever the platform asks.
     */
    public void paintFrame(Graphics g) {
        // Nothing is drawn while hidden, before start() or without graphics.
        if (g == null || hidden || !active) {
            return;
        }
        // Until initGame finishes, only the loading bar is drawn. For example, 240 px wide gives a
        // 128 px bar, and loadProgress 5 fills 128 * 5 / 10 = 64 px of it.
        if (!initialized) {
            // loading progress bar
            int width = getWidth();
            int height = getHeight();
            g.setClip(0, 0, width, height);
            g.setColor(0x98CA00);
            g.fillRect(0, 0, width, height);
            if (loadProgress >= 0) {
                int w = (width >> 1) + 8;
                int h = 8;
                int x = halfWidth - (w >> 1);
                int y = centerY - (h >> 1);
                int border = 8;
                g.setColor(0xF9EC4D);
                g.fillRect(0, y - border, width, h + border + border);
                g.setColor(0);
                g.drawLine(0, y - border, width, y - border);
                g.drawLine(0, y + h + border, width, y + h + border);
                g.setColor(0);
                g.drawRect(x - 1, y - 1, w + 1, h + 1);
                g.setColor(0x208820);
                g.fillRect(x, y, w, h);
                if (loadProgress > 10) {
                    loadProgress = 10;
                }
                g.setColor(0xFFEC00);
                g.fillRect(x, y, (w * loadProgress) / 10, h);
            }
            return;
        }
        
        // The swallowed paint leaves the previous frame on screen; the run loop keeps needsRepaint
        // so the next frame draws.
        if (skipNextPaint) {
            skipNextPaint = false;
            return;
        }
        // After exit is requested or a URL has gone to the platform, only black is drawn.
        if (exitRequested || platformCalling) {
            g.setClip(0, 0, screenWidth, canvasHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, canvasHeight);
            return;
        }
        if (!frameReady) {
            return;
        }
        // While the frame is drawn, updateEnabled is false, so the game thread does not update state
        // during the paint. It is set back to true at the end. An early return on a missing back
        // buffer leaves it false.
        updateEnabled = false;
        g.setClip(0, 0, screenWidth, canvasHeight);

        Graphics screenG = g;
        if (useBackBuffer) {
            if (backBuffer == null) {
                return;
            }
            g = backBuffer.getGraphics();
            g.setClip(0, 0, screenWidth, canvasHeight);
        }
        switch (showState) {
            case 0:
                drawLanguageSelect(g);
                break;
            case 1:
            case 2:
                game.paint(g);
                break;
            case 3:
                menu.draw(g);
                break;
            case 4: /*loading*/
                drawLoadingScreen(g);
                break;
        }
                
        // The debug lines start at y 27 and step by the bitmap cell height.
        int infoY = 27;
        if (Progress.showFps) {
            drawText(g, textBuffers[0], null, 5, infoY, Graphics.TOP | Graphics.LEFT, 0, 3, false, -1, -1);
            infoY += cellHeights[3];
        }
        if (Progress.showMemory) {
            drawText(g, textBuffers[1], null, 5, infoY, Graphics.TOP | Graphics.LEFT, 0, 3, false, -1, -1);
            infoY += cellHeights[3];
            drawText(g, textBuffers[2], null, 5, infoY, Graphics.TOP | Graphics.LEFT, 0, 3, false, -1, -1);
        }
        // States 0, 1 and 4 hide the bar; updateSoftkeys is still called, with null, so the active
        // softkeys and commands follow leftSoftkey and rightSoftkey.
        boolean showSoftkeys = true;
        switch (showState) {
            case 4:
            case 1:
            case 0:
            	showSoftkeys = false;
                break;
        }
        updateSoftkeys(showSoftkeys ? g : null, leftSoftkey, rightSoftkey);

        // The back buffer is copied onto the canvas buffer only when drawing went into it.
        if (screenG != g) {
            screenG.setClip(0, 0, screenWidth, canvasHeight);
            screenG.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        updateEnabled = true;
    }

    /**
     * Runs each frame in showState 0. Fire confirms, down and up move the highlighted row with
     * wrap-around, and the highlight color pulses.
     */
    public void updateLanguageSelect() {
        // Fire starts the chosen language: it shows the pressed color at once, loads strings for
        // languageIndex, and enters state 1 with the intro event.
        if ((keys & 0x4000) != 0) {
            consumeKeys(0x4000);
            pulseColor = 0xFF8800;
            // frameReady is forced so renderNow can draw the pressed color before the slower
            // string loading.
            frameReady = true;
            renderNow();
            loadAppProperties(languageIndex);
            Progress.choosingLanguage = false;
            System.gc();
            showState = 1;
            game.enterState(Progress.introState, 0);
            return;
        }
        // Down (0x800) moves to the next language and up (0x400) to the previous one; only one
        // move happens per frame, and down wins.
        if ((keys & 0x800) != 0) {
            consumeKeys(0x800);
            ++languageIndex;
            if (languageIndex >= GameStrings.languageCount) {
                languageIndex = 0;
            }
        } else if ((keys & 0x400) != 0) {
            consumeKeys(0x400);
            --languageIndex;
            if (languageIndex < 0) {
                languageIndex = GameStrings.languageCount - 1;
            }
        }

        // pulsePhase runs from 0 up to 10 and back down, one step per frame.
        if (pulseUp) {
            ++pulsePhase;
            if (pulsePhase >= (0 + 10)) {
                pulseUp = false;
            }
        } else {
            --pulsePhase;
            if (pulsePhase <= 0) {
                pulseUp = true;
            }
        }
        // Red and green fall linearly with the phase and blue stays 0. Phase 0 gives 0xFFEC00,
        // phase 10 gives 0x98CA00, the list background, and phase 5 gives red 255 - 51 = 204.
        pulseColor
                = (255 + (-103 * pulsePhase / (0 + 10))) << 16
                | (236 + (-34 * pulsePhase / (0 + 10))) << 8
                | (0 + (0 * pulsePhase / (0 + 10)));
        needsRepaint = true;
    }

    /**
     * The list is a band of rows centred vertically; each row is the bitmap cell height plus 8 px.
     */
    public void drawLanguageSelect(Graphics g) {
        int centerX;
        int height;
        int width;
        int listHeight;
        int top;
        int cellHeight;
        
        width = getWidth();
        height = getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0x208820);
        g.fillRect(0, 0, width, height);
        cellHeight = cellHeights[3] + 8;
        listHeight = GameStrings.languageCount * cellHeight;
        // With 4 languages, 20 px rows and a 320 px screen, the band is 80 px high and starts at y
        // 120.
        top = (height - listHeight) >> 1;
        centerX = width >> 1;
        g.setColor(0x98CA00);
        g.fillRect(0, top, width, listHeight);
        {
            final int border = 2;
            g.setColor(0);
            g.fillRect(0, top - border, width, border);
            g.fillRect(0, top + listHeight, width, border);
        }
        for (int i = 0; i < GameStrings.languageCount; i++) {
            if (i == languageIndex) {
                g.setColor(pulseColor);
                // The fill is clipped to the selected row; drawText then sets its own clip for
                // each glyph, so the clip is not restored here.
                g.setClip(0, top, width, cellHeight);
                g.fillRect(0, top, width, cellHeight);
            }
            // clipY 0 and clipBottom equal to the height keep glyphs inside the canvas.
            drawText(g, null, GameStrings.languageNames[i], centerX, top + 4, Graphics.TOP | Graphics.HCENTER, 0, 3, false, 0, height);
            top += cellHeight;
        }
    }

    /**
     * Clearing the sign bit of nextInt gives 0 to 2^31 - 1 before the remainder: randomInt(6)
     * returns 0 to 5, and randomInt(-6) returns -5 to 0.
     */
    public static int randomInt(int n) {
        if (n < 0) {
            return -((random.nextInt() << 1 >>> 1) % (-n));
        }
        return (random.nextInt() << 1 >>> 1) % n;
    }

    /**
     * randomRange(3, 7) gives 3 + randomInt(4), one of 3 to 6. With max below min, the negative
     * branch of randomInt gives a value above max and up to min.
     */
    public static int randomRange(int min, int max) {
        // Returns a value in [min, max). When max equals min the range is empty and the division
        // by zero in randomInt throws.
        return min + randomInt(max - min);
    }

    /**
     * Switches to the loading screen and queues the steps named by mask; source is kept for
     * applyPending and for failure handling. Sources 2, 3 and 4 stop the current sound first. If
     * nothing is left to do, applyPending runs at once.
     */
    public static void openScreen(int mask, int imageMask, int source) {
        int i;
        pendingSource = source;
        if (pendingSource == 4 || pendingSource == 2 || pendingSource == 3) {
            sound.stopCurrentPlayer();
        }
        showState = 4;
        pendingMask = mask;
        pendingImages = imageMask;
        // Bit 0 of the mask means "load the level images whose bits are set in pendingImages". Slots
        // not requested are released here, and slots already loaded are dropped from pendingImages,
        // so only missing images are left to load.
        if ((pendingMask & 1) != 0) {
            // Walks the slots from last to first, checking each against its bit in pendingImages.
            i = SpriteEngine.images.length - 1;
            while (i >= 0) {
                if ((pendingImages & (1 << i)) == 0) {
                    if (SpriteEngine.images[i] != null) {
                        SpriteEngine.images[i] = null;
                    } else {
                        SpriteEngine.images[i] = null;
                    }
                } else //leave only the missing in the list
                {
                    // A requested slot that already holds an image needs no load, so its bit is
                    // cleared.
                    if (SpriteEngine.images[i] != null) {
                        pendingImages &= ~(1 << i); //remove already loaded ones from index
                    }
                }
                i -= 1;
            }
            // If every requested image is already loaded, the image step is dropped from the mask.
            if (pendingImages == 0) {
                pendingMask &= ~1;
            }
        }
        SpriteEngine.refresh();
        totalCount = 0;
        completedCount = 0;
        i = pendingMask;
        // Counts set bits: each i &= i - 1 clears the lowest one.
        while (i != 0) {
            i &= i - 1;
            totalCount++;
        }
        // The image bit stands for one step per image rather than one step in total. So it is
        // replaced by the count of bits in pendingImages. For example, mask 0b101 with three images
        // gives 2 - 1 + 3 = 4 steps.
        if ((pendingMask & 1) != 0) {
            totalCount--;
            i = pendingImages;
            while (i != 0) {
                i &= i - 1;
                totalCount++;
            }
        }
        // For example, mask 1 with every requested image already loaded leaves zero steps, so the
        // target state is entered with no loading step.
        if (totalCount == 0) {
            applyPending();
        }
    }

    /**
     * Runs once all pending steps are done and moves to the state that fits the source given to
     * openScreen. Sources 2, 3 and 4 reopen the menu and play the sound of the selected entry.
     */
    public static void applyPending() {
        // Records whether the focused screen's sound plays at the end.
        boolean playEntrySound = false;
        switch (pendingSource) {
            case 0:
                // A currentState of -1 means no state was chosen, so the menu starts from
                // Progress.MENU_MAIN, sub 0.
                if (Progress.currentState == -1) {
                    Progress.currentState = Progress.MENU_MAIN;
                    Progress.selectedIndex = 0;
                }
                game.enterState(Progress.currentState, Progress.selectedIndex);
                showState = 2;
                Progress.inGame = false;
                break;
            case 1:
                game.enterState(Progress.MENU_SOUND, 0);
                showState = 2;
                break;
            case 2:
                sound.stopCurrentPlayer();
                SpriteEngine.open(true, SpriteEngine.pendingScreen, false);
                playEntrySound = true;
                break;
            case 3:
                sound.stopCurrentPlayer();
                SpriteEngine.open(true, SpriteEngine.focusedScreen, true);
                playEntrySound = true;
                break;
            case 4:
                // Source 4 reopens the focused screen. It then shows the pending confirmation, or
                // lets an unfinished game continue through cancel with its sound kept, or leaves
                // the game.
                SpriteEngine.open(false, SpriteEngine.focusedScreen, SpriteEngine.returnToGame);
                boolean stopSound = true;
                if (Progress.awaitingReply) {
                    Progress.showMessage(Progress.menuItemData[Progress.MENU_CONFIRM][0], Progress.menuDefinitions[Progress.MENU_CONFIRM][0], Progress.exitAfterDialog, Progress.saveOnExit);
                    Progress.inGame = false;
                } else if (Progress.inGame && (!SpriteEngine.isComplete())) {
                    game.cancel();
                    stopSound = false;
                } else {
                    Progress.inGame = false;
                }
                if (stopSound) {
                    sound.stopCurrentPlayer();
                }
                playEntrySound = true;
                break;
            case 5:
                game.enterState(Progress.MENU_ENTER_NAME, 0);
                showState = 2;
                break;
        }
        // Once the screen is open its sound plays; a soundId of -1 or below means it has none.
        if (playEntrySound) {
            SpriteEngine.changed = false;
            if (SpriteEngine.screens[SpriteEngine.focusedScreen].soundId > -1) {
                sound.play(SpriteEngine.screens[SpriteEngine.focusedScreen].soundId, 0x80, 1);
            }
        }
    }

    /**
     * Runs once per frame in showState 4 and does at most one step. In order of priority that is
     * one image, the menu rebuild (bit 2) or the full store load (bit 4). When the mask is empty
     * it finishes through applyPending.
     */
    public void handlePending() {
        int lowBits;
        boolean failed = false;

        // An empty mask means every step is done, so the queued state change happens on this
        // frame.
        if (pendingMask == 0) {
            applyPending();
            return;
        }
        if ((pendingMask & 1) != 0) {
            // XOR with pendingImages - 1 sets every bit up to and including the lowest set bit. For
            // pendingImages 0b10100 this gives 0b00111, three bits, so index becomes 2.
            lowBits = pendingImages ^ (pendingImages - 1); //bits up to the lowest set bit
            int index = 0;
            while (lowBits != 0) {
                lowBits &= lowBits - 1;
                index++;
            }
            --index;
            try {
                System.gc();
                // Image paths come from SpriteEngine.imageFiles at the same index.
                SpriteEngine.images[index] = Image.createImage(SpriteEngine.imageFiles[index]);
                System.gc();
            } catch (Exception e) {
                SpriteEngine.images[index] = null;
                failed = true;
            }
            // A failed image is tried again on later frames: the first three failures clear failed
            // and the fourth keeps it, so each image is tried four times in all.
            if (failed) {
                if (++retryCount <= 3) {
                    failed = false;
                }
            } //retry up to 3 times
            else {
                // Clears the lowest bit, so images load in ascending slot order.
                pendingImages &= pendingImages - 1;
                completedCount++;
                retryCount = 0;
            }
            if (pendingImages == 0) {
                pendingMask &= ~1;
            }
        } else if ((pendingMask & 2) != 0) {
            // The menu rebuild counts as one step and finishes in a single frame.
            completedCount++;
            menu.reset();
            game.buildSelectionTables();
            pendingMask &= ~2;
        } else if ((pendingMask & 4) != 0) {
            // Reads all three stores and sets recordsReady, which enables saving.
            loadAll(false);
            completedCount++;
            pendingMask &= ~4;
        }
        // Failing during start-up (source 0) ends the app. Any other source falls back to a fresh
        // pending load of the images in Progress.startScene.
        if (failed) {
            retryCount = 0;
            if (pendingSource == 0) {
                sound.stopCurrentPlayer();
                exitRequested = true;
            } else {
                Progress.inGame = false;
                openScreen(1, Progress.startScene, 0);
            }
        }
        // Always requests a repaint so the bar shows the new count.
        needsRepaint = true;
    }
    /**
     * Draw progress bar for pending operations that may take time.
     */

    public void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, canvasHeight);
        
        g.setColor(0x98CA00);
        g.fillRect(0, 0, screenWidth, canvasHeight);
        
        int barWidth = (screenWidth >> 1) + 8;
        int barHeight = cellHeights[3] + 8;
        final int textMargin = 10;
        int x = halfWidth - (barWidth >> 1);
        int y = centerY - (barHeight >> 1);
        if (hasBackground && SpriteEngine.images[1] != null) {
            SpriteEngine.drawFrame(g, 0, y - textMargin, screenWidth, barHeight + 30 + cellHeights[3], 3);
        } else {
            g.setColor(0xF9EC4D);
            int boxHeight = barHeight + 30 + cellHeights[3];
            g.fillRect(0, y - textMargin, screenWidth, boxHeight);
            g.setColor(0);
            g.drawLine(0, y - textMargin, screenWidth, y - textMargin);
            g.drawLine(0, y - textMargin + boxHeight, screenWidth, y - textMargin + boxHeight);
        }
        g.setColor(0);
        x += 4;
        y += 4;
        barHeight -= 4;
        barHeight -= 8;
        g.drawRect(x - 1, y - 1, barWidth + 1, barHeight + 1);
        g.setColor(0x208820);
        g.fillRect(x, y, barWidth, barHeight);

        if (totalCount != 0) {
            // For example, 3 of 4 steps on a 128 px bar fills 96 px; min keeps the fill inside the
            // bar if more steps finish than were counted.
            barWidth = barWidth * Math.min(completedCount, totalCount) / totalCount;
        }
        g.setColor(0xFFEC00);
        g.fillRect(x, y, barWidth, barHeight);
        g.setClip(0, 0, screenWidth, canvasHeight);
        drawText(g, null, GameStrings.strings[22], halfWidth, y + barHeight + 4 + textMargin, Graphics.TOP | Graphics.HCENTER, 0, 3, false, -1, -1);
        // Softkeys are cleared while loading.
        setSoftkeys(-1, -1);
    }

    /**
     * Negative delays become 0, and held or queued keys are dropped at once. With 59 ms frames a
     * 200 ms delay runs out on the fourth frame: 200, 141, 82, 23, -36.
     */
    public static void setInputDelay(int delayMs) {
        if (delayMs < 0) {
            delayMs = 0;
        }
        inputDelayMs = delayMs;
        consumeKeys(-1);
    }

    /**
     * Clears the mask bits from keys and keysDown and adds them to keysReleased, so the next
     * updateKeys drops them as well. Unless inputLocked, the mask first grows to cover every bit
     * that updateKeys derives from the same key. A direction takes its digit key, fire takes 5 and
     * 0x80000, and left soft outside an open menu takes fire. consumeKeys(-1) clears everything.
     */
    public static void consumeKeys(int mask) {
        if (!inputLocked) {
            if ((mask & 0x400) != 0) {
                mask |= 4;
            }
            if ((mask & 0x800) != 0) {
                mask |= 0x100;
            }
            if ((mask & 0x1000) != 0) {
                mask |= 0x10;
            }
            if ((mask & 0x2000) != 0) {
                mask |= 0x40;
            }   

            if (showState != 2) {
                if ((mask & 0x1400) == 0x1400) {
                    mask |= 0;
                }
                if ((mask & 0x2400) == 0x2400) {
                    mask |= 0;
                }
                if ((mask & 0x1800) == 0x1800) {
                    mask |= 0;
                }
                if ((mask & 0x2800) == 0x2800) {
                    mask |= 0;
                }
            }
            // Fire also consumes digit 5 and bit 0x80000, the bits updateKeys turns into fire.
            if ((mask & 0x4000) != 0) {
                mask |= 0x80020;
            }
            
            boolean menuOpen = showState == 3;
            menuOpen = menuOpen && (showState != 3 || !Progress.inGame && !Progress.awaitingReply);
            
            if ((mask & 0x20000) != 0 && !menuOpen) {
                mask |= 0x4000;
            }
            // Checked again because left soft may have added fire after the first check.
            if ((mask & 0x4000) != 0) {
                mask |= 0x80020;
            }
        }
        keys &= ~mask;
        keysDown &= ~mask;
        keysReleased |= mask;
    }

    /**
     * Turns one key code into key bits, and -10 gives none. The soft key bit is set only while
     * that softkey is active, and soft key codes are not mapped further. Digits, star and pound
     * have their own bits. Other codes go through getGameAction, and a code it rejects yields 0.
     */
    private int keyToMask(int key) {
        if (key == -10) {
            return 0;
        }
        int mask = 0;
        // Key codes -6 and -7 swap roles when swapSoftkeys is set.
        int leftSoft = swapSoftkeys ? -7 : -6;
        int rightSoft = swapSoftkeys ? -6 : -7;
        if (key == leftSoft && leftSoftActive) {
            mask |= 0x20000;
        } else if (key == rightSoft && rightSoftActive) {
            mask |= 0x40000;
        }
        switch (key) {
            // key codes 1, 2, 5, 6 and 8 are taken as up, left, right, down and fire
            case 1:
                mask |= 0x400;
                break;
            case 2:
                mask |= 0x1000;
                break;
            case 5:
                mask |= 0x2000;
                break;
            case 6:
                mask |= 0x800;
                break;
            case 8:
                mask |= 0x4000;
                break;
            case Canvas.KEY_POUND:
                mask |= 0x10000;
                break;
            case Canvas.KEY_STAR:
                mask |= 0x8000;
                break;
            case Canvas.KEY_NUM0:
                mask |= 1;
                break;
            case Canvas.KEY_NUM1:
                mask |= 2;
                break;
            case Canvas.KEY_NUM2:
                mask |= 4;
                break;
            case Canvas.KEY_NUM3:
                mask |= 8;
                break;
            case Canvas.KEY_NUM4:
                mask |= 0x10;
                break;
            case Canvas.KEY_NUM5:
                mask |= 0x20;
                break;
            case Canvas.KEY_NUM6:
                mask |= 0x40;
                break;
            case Canvas.KEY_NUM7:
                mask |= 0x80;
                break;
            case Canvas.KEY_NUM8:
                mask |= 0x100;
                break;
            case Canvas.KEY_NUM9:
                mask |= 0x200;
                break;

            default: {
                if (key == -6 || key == -7) {
                    break;
                }
                try {
                    // getGameAction maps the device's own codes for the arrows and select.
                    switch (getGameAction(key)) {
                        case Canvas.UP:
                            mask |= 0x400;
                            break;
                        case Canvas.LEFT:
                            mask |= 0x1000;
                            break;
                        case Canvas.RIGHT:
                            mask |= 0x2000;
                            break;
                        case Canvas.DOWN:
                            mask |= 0x800;
                            break;
                        case Canvas.FIRE:
                            mask |= 0x4000;
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }
        return mask;
    }

    /**
     * A press only sets bits, and updateKeys picks them up on the next frame. Presses are ignored
     * during an input delay.
     */
    protected void keyPressed(int key) {
        if (inputDelayMs > 0) {
           return;
        }
       
        keysDown |= keyToMask(key);
    }

    /**
     * Releases are kept apart from presses, so a key pressed and released within one frame is
     * still seen in that frame.
     */
    protected void keyReleased(int key) {
        if (inputDelayMs > 0) {
            return;
        }
        keysReleased |= keyToMask(key);
    }

    /**
     * Called once per frame at the top of the loop. For a tap between two frames, the press sets
     * keysDown and the release sets keysReleased. Here keys still gets the bit, then the bit
     * leaves keysDown, so the tap shows for exactly one frame.
     */
    private void updateKeys() {
        //Combine pressed and held keys
        keys = keysDown;
        if (!inputLocked) {
            //combine up and 2 into up event etc
            if ((keys & 4) != 0) {
                keys |= 0x400;
            } else {
                if ((keys & 0x100) != 0) {
                    keys |= 0x800;
                }
            }
            if ((keys & 0x10) != 0) {
                keys |= 0x1000;
            } else {
                if ((keys & 0x40) != 0) {
                    keys |= 0x2000;
                }
            }
            if (showState != 2) {
                if ((keys & 0) != 0) {
                    keys |= 0x1400;
                } else {
                    if ((keys & 0) != 0) {
                        keys |= 0x2400;
                    } else {
                        if ((keys & 0) != 0) {
                            keys |= 0x1800;
                        } else {
                            if ((keys & 0) != 0) {
                                keys |= 0x2800;
                            }
                        }
                    }
                }
            }
            // Digit 5, or bit 0x80000, counts as fire.
            if ((keys & 0x80020) != 0) {
                keys |= 0x4000;
            }
            
            // menuOpen is true only in showState 3 with no game running and no reply awaited.
            boolean menuOpen = showState == 3;
            menuOpen = menuOpen && (showState != 3 || !Progress.inGame && !Progress.awaitingReply);
            
            // Outside such a menu, fire also acts as the left soft key.
            if ((keys & 0x4000) != 0 && !menuOpen) {
                 keys |= 0x20000;
            }
        }

        keysDown &= ~keysReleased; //remove released keys from down state
        keysReleased = 0; //released keys processed, clear flag
        keys &= ~0x100000; //clear the 'pressed' flag
        if (keys != 0) {
            keys |= 0x100000; //add the 'pressed' flag if any key is set
        }
    }

    /**
     * Each side that changes queues one softkey bar redraw; setting the same values again queues
     * nothing.
     */
    public static void setSoftkeys(int left, int right) {
        if (leftSoftkey != left) {
            repaintCounter++;
            leftSoftkey = left;
        }
        if (rightSoftkey != right) {
            repaintCounter++;
            rightSoftkey = right;
        }
    }

    /**
     * A command index above 0 marks the softkey as active. The command whose index equals either
     * argument stays active and all others are cleared. A value of 0 still marks command 0 active.
     */
    private void updateSoftkeys(Graphics g, int leftCommand, int rightCommand) {
        if (leftCommand <= 0) {
            leftSoftActive = false;
        } else {
           leftSoftActive = true;
        }
        if (rightCommand <= 0) {
            rightSoftActive = false;
        } else {
            rightSoftActive = true;
        }

        for (int i = 0; i < commandCount; i++) {
            if (i != leftCommand && i != rightCommand) {
                if (commandActive[i]) {
                    commandActive[i] = false;
                }
            }
        }

        // A value of -1 means no command for that side; commandActive is indexed directly, so
        // other values must lie between 0 and commandCount - 1.
        if (leftCommand != -1) {
            if (!commandActive[leftCommand]) {
                commandActive[leftCommand] = true;
            }
        }

        if (rightCommand != -1) {
            if (!commandActive[rightCommand]) {
                commandActive[rightCommand] = true;
            }
        }

        if (g != null) {
            // The bar, the area from screenHeight down to the canvas bottom, is drawn only while
            // redraws are queued.
            if (repaintCounter <= 0) {
                return;
            }
            g.setClip(0, 0, screenWidth, canvasHeight);
            SpriteEngine.drawFrame(g, 0, screenHeight, screenWidth, canvasHeight - screenHeight, 1);
            
            // Labels sit one pixel above the bottom. With swapSoftkeys the right command's label
            // goes on the left edge, and the left command's on the right.
            int y = canvasHeight - cellHeights[fontIndex] - 1;
            for (int cmdIndex = 0; cmdIndex < commandCount; cmdIndex++) {
                if ((swapSoftkeys ? rightCommand : leftCommand) == cmdIndex) {
                    drawText(g, null, GameStrings.strings[commandSlots[cmdIndex]], 2, y, Graphics.TOP | Graphics.LEFT, -1, fontIndex, false, -1, -1);
                }
                
                if ((swapSoftkeys ? leftCommand : rightCommand) == cmdIndex) {
                    drawText(g, null, GameStrings.strings[commandSlots[cmdIndex]], screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT, -1, fontIndex, false, -1, -1);
                }
            }
            repaintCounter--;
        }
    }
    
    /**
     * Platform Command objects map onto the same soft key bits as key codes, chosen by
     * commandAutoFlags, and index 0 is never matched. The bit lands in keysDown for updateKeys to
     * see next frame, and it stays there until consumeKeys or a key release clears it.
     */
    public void commandAction(Command c, Displayable d) {
        if (inputDelayMs > 0) {
           return;
        }
        
        for (int i = 1; i < commandCount; i++) {
            if (c == commands[i]) {
                if (commandAutoFlags[i]) {
                    synchronized (this) {
                        keysDown |= 0x20000;
                    }
                } else {
                    synchronized (this) {
                        keysDown |= 0x40000;
                    }
                }                    
            }
        }
    }
    
    /**
     * For example, prefix "Fr:" with 15 gives "Fr:15", and the next call cuts back to "Fr:" first.
     */
    public static void appendInfo(int infoIndex, int value) {
        textBuffers[infoIndex].setLength(infoLengths[infoIndex]);
        textBuffers[infoIndex].append(value);
    }

    /**
     * Appends buffer to sb in 100-character chunks through scratchChars, which must hold at least
     * 100 characters. A 250-character buffer copies 0 to 100, 100 to 200, then 200 to 250; an
     * empty buffer copies nothing.
     */
    public static StringBuffer appendBuffer(StringBuffer sb, StringBuffer buffer) {
        int end = 0;
        int start = -100;
        int length = buffer.length();
        do {
            start += 100;
            end += 100;
            if (end >= length) {
                end = length;
            }
            buffer.getChars(start, end, scratchChars, 0);
            sb.append(scratchChars, 0, end - start);
        } while (end < length);
        return sb;
    }

    /**
     * Sum of glyph widths plus one pixel per character; fonts below 3 measure 0. For example, "AB"
     * measures charWidths[33] + 1 + charWidths[34] + 1.
     */
    public static int bufferWidth(StringBuffer sb, int fontIndex) {
        int width = 0;
        int length = sb.length();
        if (fontIndex >= 3) {
            for (int i = 0; i < length; i++) {
                width += charWidths[charToIndex(sb.charAt(i))]+1;	
            }
        }
        return width;
    }
    /**
     * Measures the width of text using the game's custom fonts.
     *
     * @param text String to measure.
     * @param fontIndex index of the font
     * @return length of string in pixels
     */

    public static int textWidth(String text, int fontIndex) {
        // System fonts, index below 3, measure 0 here as well.
        if (fontIndex < 3) {
            return 0;
        }
        int width = 0;
        int position = 0;
        int length = text.length();
        while (position < length) {
            width += charWidths[charToIndex(text.charAt(position))]+1;
            position++;
        }
        return width;
    }

    /**
     * Reads textChars, so it measures only the StringBuffer that drawText copied most recently. It
     * counts length - 1 gaps, one fewer than textWidth, so centred text is placed by its width
     * without the trailing gap.
     */
    public static int measureChars(int length, int fontIndex) {
        if (fontIndex < 3) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < length; i++) {
            width += charWidths[charToIndex(textChars[i])];
        }
        return width+(length-1);
    }

    public static int charWidth(char c, int fontIndex) {
        if (fontIndex < 3) {
            return 0;
        }
        return charWidths[charToIndex(c)]+1;
    }

    /**
     * Maps a character to a glyph index from 0 to 95. Some special characters are folded onto
     * other codes, lowercase onto uppercase, and accented Latin-1 letters onto codes from 91 up,
     * then the space offset is taken off. For example, 'a' gives 65 - 32 = 33 and 'é' (233) gives
     * 233 - 132 - 32 = 69; anything out of range gives 0.
     */
    public static int charToIndex(int character) {
        if (character == '@') {
            character = '$';
        } else {
            if (character == '~') {
                character = '@';
            } else {
                if (character == 161) {
                    character = '{';
                } //inverted exclamation mark
                else {
                    if (character == 174) {
                        character = '$';
                    } //'(r) registered symbol
                    else {
                        if (character == 222) {
                            character = (char) 121;
                        } //'Thorn'
                        else {
                            if (character == 223) {
                                character = (char) 122;
                            } //'ß' lowercase
                            else {
                                if ((character >= 'a') && (character <= 'z')) {
                                    character += 'A' - 'a';
                                } //upcase
                                else {
                                    if (character >= 224) {
                                        character -= (224 - 92);
                                    } //á ... ý
                                    else {
                                        if (character >= 191) {
                                            character -= (191 - 91);
                                        } //¿ ... Ý
                                        
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        character -= ' ';
        // Index 0 is never drawn by drawText, but it still advances x by charWidths[0] + 1.
        if (character < 0 || character >= 96) {
            character = 0;
        }
        return character;
    }

    /**
     * Shorter form that passes a fill width of 0 and the flag false.
     */
    public static void drawText(Graphics g, StringBuffer sb, String str, int x, int y, int anchor, int fontIndex, int clipY, int clipBottom) {
        drawText(g, sb, str, x, y, anchor, 0, fontIndex, false, clipY, clipBottom);
    }

    /**
     * Draws text with the bitmap font only; with fontIndex 3 the sheet is fontImages[0], and lower
     * fonts or a missing sheet draw nothing. sb is used when not null, otherwise str, and empty
     * text returns at once. Each glyph is drawn by clipping to its cell and shifting the whole
     * sheet so that cell lands at x, y. The clip is left on the last glyph, so callers must set
     * their own clip afterwards.
     */
    public static void drawText(Graphics g, StringBuffer sb, String str, int x, int y, int anchor, int ovrFillWidth, int fontIndex, boolean unusedFlag, int clipY, int clipBottom) {
        int length;
        if (sb != null) {
            length = sb.length();
            if (length == 0) return;
            // textChars only grows, to the longest buffer drawn so far.
            if (length > textCharCapacity) {
                textCharCapacity = length;
                textChars = new char[textCharCapacity];
            }
            sb.getChars(0, length, textChars, 0);
        } else {
            length = str.length();
            if (length == 0) return;
        }

        if (fontIndex >= 3 && fontImages[3 - fontIndex] != null) {
            int i;
            int charWidth = cellWidths[fontIndex];
            int charHeight = cellHeights[fontIndex];
            final int sheetWidth = fontImageWidths[fontIndex - 3];
            int fillWidth;
            if (sb != null) {
                fillWidth = measureChars(length,  fontIndex);
            } else {
                fillWidth = textWidth(str, fontIndex);
            }
            // Anchor shifts use the measured width: a 50 px string with HCENTER at x 120 starts at
            // 95, and with RIGHT at x 120 it starts at 70.
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= fillWidth >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= fillWidth;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
               y -= cellHeights[fontIndex] >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
               y -= cellHeights[fontIndex];
            }
            for (int pos = 0; pos < length; pos++) {
                i = sb != null ? charToIndex(textChars[pos]) :  charToIndex(str.charAt(pos));
                // Glyphs wholly off the canvas are skipped, but x still advances.
                if (i > 0 && x > -charWidth && x < screenWidth && y > -charHeight && y < canvasHeight) {
                    // With both bounds at least 0, the glyph is cut vertically. For example, y 10,
                    // cell 12, clipY 15 and clipBottom 20 start it at 15 and cut it from 7 to 5
                    // px.
                    if (clipY >= 0 && clipBottom >= 0) {
                        int clipStart = y;
                        int visibleHeight = charHeight;
                        if (clipStart < clipY) {
                            visibleHeight -= clipY - clipStart;
                            clipStart = clipY;
                        }
                        // clipBottom is compared as an absolute bottom y, not as a height from
                        // clipY.
                        if ((clipStart + visibleHeight) > clipBottom) {
                            visibleHeight = clipBottom - clipStart;
                        } //clip y pos and height
                        if (visibleHeight < 0) {
                            visibleHeight = 0;
                        }
                        g.setClip(x, clipStart, charWidths[i], visibleHeight);
                    } else {
                        g.setClip(x, y, charWidths[i], charHeight);
                    }
                    // Glyph i sits in column (i - 1) & 7 and row (i - 1) >> 3 of the sheet: 'A',
                    // index 33, is column 0, row 4.
                    g.drawImage(fontImages[fontIndex - 3], x - (((i - 1) & 7) * (sheetWidth >> 3)), y - (((i - 1) >> 3) * charHeight), Graphics.TOP | Graphics.LEFT);
                }
                x += charWidths[i]+1;
            }
        }
    }

    public static synchronized void logMessage(String message) {
    }

    public static void clearPending(int arg) {
    }
}
