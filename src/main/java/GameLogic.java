/*
 * Runs a MIDP game's menu front end from one class of mostly static state. enterScreen builds the
 * rows for a screen from the screenInfo and screenItems tables, update reads and consumes GameView
 * key bits each tick and moves between screens, and paint draws the layout that the current
 * screen's flags select. Five layouts share the same fields: scrolling option lists, timed image
 * or text slideshows, wrapped text pages, ten-row score tables and a three-letter multi-tap name
 * entry. Text is wrapped once into reused StringBuffer pools by setTextLines and wrapText, then
 * redrawn by paintTextLines. Progress masks, the player name and the score tables go through
 * DataOutputStream and DataInputStream in a fixed field order, which the read methods must mirror.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLogic {

    /**
     * Owning view, set by the constructor. It is static so the static insertScore can reach
     * performStoreOp, which means a GameLogic must have been constructed before insertScore runs.
     */
    private static GameView game;
    private static int transitionTimer; // timing

    /**
     * Set to 3 by the constructor and passed unchanged to GameView.setPending by switchToMenu and
     * jumpTo.
     */
    public static int menuFlags;
    /**
     * Set to 0 together with fadingOut when a row carrying the 0x400 flag is accepted.
     */
    public static int lastKey = -1;
    /**
     * True once the intro was entered through a 0x400 row. When the intro runs out of slides, it
     * then waits for GameView.midlet.isReady() before calling exitToTitle, retrying every 2000
     * timer units.
     */
    public static boolean fadingOut = false;

    /**
     * Up to four wrapped title lines written by buildText through wrapText. lineCount says how
     * many are valid, and paintScrollArrows draws them bottom-up.
     */
    private static StringBuffer[] starBuffers;

    /**
     * Number of valid title lines in starBuffers. Zero tells buildText to rebuild the title, so
     * handlers reset it when the page or table changes in order to refresh the counter text.
     */
    public static int lineCount;
    /**
     * Scratch buffer for the word wrapText is measuring. It must be empty between calls, which
     * wrapText ensures by clearing it after every word.
     */
    private StringBuffer wordBuffer;
    private static StringBuffer titleBuffer;

    /**
     * Six digit slots for a numeric code typed on screens whose flags include 0x2000. codeIndex is
     * the next slot to fill.
     */
    private static int[] codeDigits;

    /**
     * -1 while no code is being typed. Pressing the 0x10000 key sets it to 0, each digit key then
     * fills the next slot, and it goes back to -1 once the code has been evaluated.
     */
    private static int codeIndex;
    /**
     * Countdown lowered by 67 every update and clamped at 0. A matching code sets it to 4000,
     * which makes paintSelection flash the item area for about 60 updates.
     */
    private static int hintTimer;

    /**
     * Gate for the code handling in update; the constructor clears it.
     */
    public static boolean codeEntry;
    /**
     * Each flag is flipped by one six-digit code in update. cheatG makes the name-entry confirm
     * record the table's top score plus 1000, and cheatE lets the 0x10000 key also dismiss a
     * forced text page.
     */
    public static boolean cheatC, cheatD, cheatE, cheatF, cheatG, cheatH, cheatI;
    /**
     * Chooses how a 0x1000000 map row acts. true picks selectedWorld and commits state; false
     * picks selectedLevel and starts that level slot. Rows with 0x2000 set it to selectedIndex ==
     * 0, and writeState saves it.
     */
    public static boolean flagJ;

    /**
     * Last ordinals picked on SCREEN_WORLD_MAP and SCREEN_LEVEL_MAP. enterScreen uses them to
     * reselect the same row on return, and both persist in the state record.
     */
    public static int selectedWorld, selectedLevel;

    /**
     * Set when a name has just been confirmed. While it is true, the score table leaves on the
     * 0x20000 key instead of 0x40000, and paint reports draw_x 2.
     */
    private static boolean scrolling = false;
    /**
     * Row index of the score last inserted by insertScore, highlighted on the table for
     * MenuController.scoreSlot; -1 means no row.
     */
    private static int focusIndex;

    /**
     * Half a text cell: with cellHeights[3] of 12, each up or down press moves a score table by 6
     * pixels.
     */
    public static final int scrollStep = (GameView.cellHeights[3]) >> 1;
    /**
     * Pixel scroll of the score table. update clamps it between 0 and a limit derived from
     * scrollHeight, which paint sets to ten rows of cellHeights[3] + 8.
     */
    public static int scrollOffset;
    public static int scrollHeight;

    /**
     * Bit k set means group k is unlocked. It gates the WORLD_MAP rows flagged 0x4000000 and
     * decides which page ranges SCREEN_LEVEL_SELECT lists.
     */
    public static int unlockedMask;

    /**
     * Bit k set means entity k is enabled. It gates the LEVEL_MAP rows flagged 0x8000000 and adds
     * page ranges. Bits not yet in claimedMask make enterScreen divert to a CONFIRM page.
     */
    public static int enabledMask = 0;

    /**
     * Centre image of the current slide. pageImageTiled holds a strip of tileCount equal-width
     * tiles that fills the screen on both sides of it. Both are dropped before the next slide
     * loads, so the old images can be collected first.
     */
    private Image pageImage;
    private Image pageImageTiled;

    /**
     * Numbers the tile constants in declaration order: tileLeft 0, tileRight 1 and tileMiddle 2,
     * while tileCount 3 is the number of tiles in the strip.
     */
    private static int constIndex = 0;
    private static final int tileLeft = constIndex++;
    private static final int tileRight = constIndex++;
    private static final int tileMiddle = constIndex++;
    private static final int tileCount = constIndex++;

    /**
     * Resource paths shown one per slide on SCREEN_SPLASH. Each slide's tile strip is the same
     * path with imagePrefix inserted after the leading slash.
     */
    public static final String[] splashImages = {
            "/TM_176x208.png",
            "/Behemoth_splash_176x208.png",
            "/Game_Splash_EUR_176x208.png"
    };

    public static final String[] splashPaths = {
            "/splash"
    };

    /**
     * Slide list chosen by enterScreen: splashImages on SCREEN_SPLASH, splashPaths on other
     * slideshows. update indexes it with selectedIndex.
     */
    public static String[] currentImages;

    /**
     * Example: "/TM_176x208.png" becomes "/p_TM_176x208.png" when update loads the tile strip.
     */
    public static String imagePrefix = "p_";

    /**
     * wrapText allows a line break right after this character. A wrapped line that holds only this
     * character is drawn by paintTextLines as a horizontal rule.
     */
    public final char separatorChar = '-';

    /**
     * Name being typed on the 1024 layout. enterScreen refills it with defaultName, so typing
     * starts from the previous name.
     */
    public static StringBuffer nameBuffer = new StringBuffer();
    /**
     * Copy of nameBuffer.length(), refreshed every name-entry update before the confirm and delete
     * checks use it.
     */
    public static int nameLength = 0;

    /**
     * Digit key of the last multi-tap press, or -1. Pressing the same key again while
     * keyRepeatTimer runs cycles the last letter instead of adding a new one.
     */
    public static int lastNameKey = -1;

    /**
     * Set to 1500 on each digit press and lowered by GameView.frameDelta. When it reaches 0,
     * lastNameKey is reset, so the next press starts a new letter.
     */
    public static int keyRepeatTimer;

    public static int letterIndex = 0;

    /**
     * Row i lists the characters that digit key i cycles through. Example: key 2 pressed quickly
     * four times shows 'A', 'B', 'C', then '2', and after the last entry of the row it wraps back
     * to 'A'.
     */
    private static final char[][] letterTable = {
            {' ', '0'},
            {'1', '.', '-', '!', '?', '¡', '¿'},
            {'A', 'B', 'C', '2', 'À', 'Á', 'Â', 'Ã', 'Ä', 'Å', 'Æ'},
            {'D', 'E', 'F', '3', 'È', 'É', 'Ê', 'Ë'},
            {'G', 'H', 'I', '4', 'Ì', 'Í', 'Î', 'Ï'},
            {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6', 'Ñ', 'Ò', 'Ó', 'Ô', 'Õ', 'Ö', 'Ø'},
            {'P', 'Q', 'R', 'S', '7', 'ß'},
            {'T', 'U', 'V', '8', 'Ù', 'Ú', 'Û', 'Ü'},
            {'W', 'X', 'Y', 'Z', '9'}
    };

    /**
     * Name prefilled into name entry and stored with each new score. Confirming a name overwrites
     * it, and it persists in the state record.
     */
    public static String defaultName = "ALN";

    /**
     * True while a score waits for a name. Entering the 1024 layout sets it, and so does readState
     * for record type 4. It changes the back handling in switchToMenu and on list screens.
     */
    public static boolean nameEntry;

    /**
     * Pool of 80 wrapped body lines, created by the first setTextLines call and reused afterwards.
     * Body lines start at index 0 and footer lines at lineTotal + 1.
     */
    public static StringBuffer[] lineBuffers = null;
    /**
     * Index of the first body line drawn. scrollLines keeps it between 0 and lineTotal minus the
     * number of visible rows.
     */
    public static int lineScroll;
    public static int lineTotal;

    /**
     * Layout captured by setTextLines and read by paintTextLines and scrollLines. paintSelection
     * and the name-entry paint overwrite textTop and textBottom with the current panel before the
     * text is drawn.
     */
    public static int lineWidth;
    public static int textTop;
    public static int textBottom;
    public static int textX;
    public static int textWidth;
    public static int textAlign;
    public static boolean scrollableText;

    /**
     * Line count of the optional footer text and the 4-pixel gap drawn between body and footer;
     * both are zero when there is no footer.
     */
    public static int footerLines, footerGap;

    /**
     * Numbers the screen ids in declaration order, from SCREEN_SPLASH 0 to SCREEN_EXIT 20. The ids
     * index screenInfo and screenItems and fit the five-bit target fields packed into the flags.
     */
    private static int itemOrdinal = 0;
    public static final int SCREEN_SPLASH = itemOrdinal++;
    public static final int SCREEN_INTRO = itemOrdinal++;
    public static final int SCREEN_LEVEL_SELECT = itemOrdinal++;
    public static final int SCREEN_OPTIONS = itemOrdinal++;
    public static final int SCREEN_SETTINGS = itemOrdinal++;
    public static final int SCREEN_HELP = itemOrdinal++;
    public static final int SCREEN_RESET = itemOrdinal++;
    public static final int SCREEN_HIGHSCORE_ENTRY = itemOrdinal++;
    public static final int SCREEN_STATS = itemOrdinal++;
    public static final int SCREEN_PAUSE = itemOrdinal++;
    public static final int SCREEN_CONFIRM = itemOrdinal++;
    public static final int SCREEN_MAIN_MENU = itemOrdinal++;
    public static final int SCREEN_CREDITS = itemOrdinal++;
    public static final int SCREEN_SOUND = itemOrdinal++;
    public static final int SCREEN_SAVE = itemOrdinal++;
    public static final int SCREEN_CONTROLS = itemOrdinal++;
    public static final int SCREEN_WORLD_MAP = itemOrdinal++;
    public static final int SCREEN_LEVEL_MAP = itemOrdinal++;
    public static final int SCREEN_SHOP = itemOrdinal++;
    public static final int SCREEN_RESET_SCORES = itemOrdinal++;
    public static final int SCREEN_EXIT = itemOrdinal++;
    public static int currentScreen;

    /**
     * Per screen, [0] is the title string index, -1 for none; SCREEN_CONFIRM holds 128 while it
     * shows an enabled-entity page. [1] packs the flags: bits 0-4 hold the back target and bits
     * 5-7 its arg, bits 16-20 and 21-23 hold the same pair for use while inCampaign, and bits 8-11
     * select the layout (0 list, 0x100 slideshow, 0x200 text pages, 0x300 score table, 0x400 name
     * entry). Example: SCREEN_LEVEL_SELECT backs to SETTINGS with arg 4, or to PAUSE with arg 3 in
     * campaign.
     */
    public static final int[][] screenInfo = {
            {-1, 0x100}, // SCREEN_SPLASH
            {-1, 0x100}, // SCREEN_INTRO
            {
                    13, // SCREEN_LEVEL_SELECT
                    (SCREEN_SETTINGS << 0) | 0x80 | (SCREEN_PAUSE << 16) | 0x600000 | 0x2000 | 0x200,
            },
            {
                    15, // SCREEN_OPTIONS
                    (SCREEN_SETTINGS << 0) | 0x2000 | 0xa0 | 0x200,
            },
            {
                    14, // SCREEN_SETTINGS
                    (SCREEN_MAIN_MENU << 0) | 0x40 | (0 << 0),
            },
            {
                    33, // SCREEN_HELP
                    (SCREEN_SETTINGS << 0) | 0x60 | 0x2000000 | 0x200,
            },
            {
                    127, // SCREEN_RESET
                    0xa000000 | 0x200,
            },
            {
                    31, // SCREEN_HIGHSCORE_ENTRY
                    (SCREEN_MAIN_MENU << 0) | 0x60 | 0x300,
            },
            {
                    18, // SCREEN_STATS
                    (SCREEN_MAIN_MENU << 0) | 0 | 0x1000000,
            },
            {
                    3, // SCREEN_PAUSE
                    0x4000,
            },
            {
                    -1, // SCREEN_CONFIRM
                    0x200,
            },
            {
                    60, // SCREEN_MAIN_MENU
                    (SCREEN_EXIT << 0) | 0x20 | (0 << 0),
            },
            {
                    61, // SCREEN_CREDITS
                    (SCREEN_MAIN_MENU << 0) | 0x80 | 0x200,
            },
            {
                    62, // SCREEN_SOUND
                    (SCREEN_MAIN_MENU << 0) | 0x80 | 0x4000000 | (0 << 0),
            },
            {
                    24, // SCREEN_SAVE
                    0x400,
            },
            {
                    27, // SCREEN_CONTROLS
                    (SCREEN_MAIN_MENU << 0) | 0x20 | 0x8000 | (0 << 0),
            },
            {
                    28, // SCREEN_WORLD_MAP
                    (SCREEN_CONTROLS << 0) | 0x8000 | (0 << 0),
            },
            {
                    29, // SCREEN_LEVEL_MAP
                    (SCREEN_CONTROLS << 0) | 0x8000 | (0 << 0),
            },
            {
                    23, // SCREEN_SHOP
                    (SCREEN_MAIN_MENU << 0) | 0x20 | 0x4000000 | (0 << 0),
            },
            {
                    39, // SCREEN_RESET_SCORES
                    (SCREEN_SETTINGS << 0) | 0x60 | 0x4000000 | (0 << 0),
            },
            {
                    36, // SCREEN_EXIT
                    (SCREEN_MAIN_MENU << 0) | 0xa0 | (SCREEN_PAUSE << 16) | 0x800000 | 0x4000000 | (0 << 0),
            },
    };

    /**
     * Row data per screen, read by enterScreen according to the layout. Lists hold pairs of a
     * title string index and item flags: bits 0-4 target screen, 5-7 arg, 8-9 row type (0x100 a
     * toggle), 12-14 toggle id, 16-19 ordinal, and higher bits conditions or actions. Slideshows
     * hold one fill colour per slide, and text pages hold their first and last string index.
     * Example: the SETTINGS pair 13 and SCREEN_LEVEL_SELECT | 4 << 16 shows string 13 and opens
     * LEVEL_SELECT.
     */
    public static int[][] screenItems = {
            {
                    0xFFFFFF,
                    0xFFFFFF,
                    0xFFEC00
            }, // SCREEN_SPLASH

            {0}, // SCREEN_INTRO

            {-1, -1}, // SCREEN_LEVEL_SELECT

            {59}, // SCREEN_OPTIONS

            {
                    18, 0x200100,
                    33, ((SCREEN_RESET_SCORES << 0) | 0x20) | (3 << 16),
                    13, ((SCREEN_LEVEL_SELECT << 0)) | (4 << 16),
                    15, ((SCREEN_OPTIONS << 0)) | (5 << 16),
            }, // SCREEN_SETTINGS

            {40}, // SCREEN_HELP

            {126}, // SCREEN_RESET

            {31}, // SCREEN_HIGHSCORE_ENTRY

            {18, 0x200100}, // SCREEN_STATS

            {
                    11, 0x40000000,
                    35, 0x20010000,
                    18, 0x220100,
                    13, ((SCREEN_LEVEL_SELECT << 0)) | (3 << 16),
                    6, ((SCREEN_EXIT << 0) | 0x20) | (4 << 16),
            }, // SCREEN_PAUSE

            {-1, -1}, // SCREEN_CONFIRM

            {
                    11, 0x500000,
                    12, ((SCREEN_CONTROLS << 0) | (1 << 28)) | (1 << 16),
                    14, ((SCREEN_SETTINGS << 0)) | (2 << 16),
                    30, ((SCREEN_HIGHSCORE_ENTRY << 0)) | (3 << 16),
                    61, (0x800 | (SCREEN_SOUND << 0) | 0x20) | (4 << 16),
                    6, ((SCREEN_EXIT << 0) | 0x20) | (5 << 16),
            }, // SCREEN_MAIN_MENU

            {63, 63}, // SCREEN_CREDITS

            {
                    17, (0x400 | SCREEN_CREDITS << 0) | (0 << 0),
                    16, ((SCREEN_MAIN_MENU << 0) | 0x80) | (1 << 16),
            }, // SCREEN_SOUND

            {-1}, // SCREEN_SAVE

            {
                    26, (0x2000 | SCREEN_WORLD_MAP << 0) | 0,
                    25, (0x2000 | SCREEN_LEVEL_MAP << 0) | 0x10000,
            }, // SCREEN_CONTROLS

            {-1}, // SCREEN_WORLD_MAP

            {-1}, // SCREEN_LEVEL_MAP

            {
                    17, SCREEN_CONTROLS << 0,
                    16, ((SCREEN_MAIN_MENU << 0) | 0x20) | (1 << 16),
            }, // SCREEN_SHOP

            {
                    17, (SCREEN_HELP << 0) | 0x60,
                    16, ((SCREEN_SETTINGS << 0)) | 0x60 | (1 << 16),
            }, // SCREEN_RESET_SCORES

            {
                    17, (SCREEN_INTRO << 0) | 0,
                    16, ((SCREEN_MAIN_MENU << 0) | 0) | (1 << 16) | 0x80000000,
            }, // SCREEN_EXIT
    };

    /**
     * Panel rectangle in screen pixels, set per layout by enterScreen. menuWidth also grows
     * through addItem to fit the widest label.
     */
    private static int menuX;

    private static int menuY;

    private static int menuWidth;

    private static int menuHeight;

    /**
     * Offset of the selected row's centre from the list top. paint scrolls the list so that this
     * point sits at the middle of the item area.
     */
    private static int cursorY;

    /**
     * Centre the cursor moves toward. update closes half the remaining gap each tick, for example
     * 0, 24, 36, 42 on the way to 48.
     */
    private static int cursorTargetY;

    /**
     * Inner item rectangle computed by paintSelection from the panel and the paddings. The list,
     * arrows and tables all draw inside it.
     */
    private static int itemX;

    private static int itemY;

    private static int itemWidth;

    private static int itemHeight;

    /**
     * Selected row, page, slide or table, depending on the layout. A slideshow starts at -1, so
     * the first update advances it to slide 0.
     */
    public static int selectedIndex;

    public static int itemCount;

    /**
     * Copied from screen flag 0x4000000. When it is set, the title lines are drawn centred above
     * the items and the item area shrinks to make room.
     */
    public static boolean showLineList;
    /**
     * Up to 11 rows, each {id or colour, string index, height, top offset, flags}. addItem fills
     * them in order and ignores any row past the eleventh.
     */
    private static int[][] itemRows = {
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0}
    };

    /**
     * When false, SCREEN_OPTIONS drops its last page from itemCount.
     */
    public static boolean bonusOn = false;

    /**
     * Pages for SCREEN_LEVEL_SELECT: string 42 first, then each string index from 43 to 49 whose
     * bit is set in pageMask. The list is rebuilt only when the mask changes.
     */
    private static int[] pageList = null;

    private static int pageMask = 0;

    /**
     * True while the menus were opened from play through enterPause. Back moves then use the high
     * fields of the screen flags, and enterScreen does not force GameView.state to 2.
     */
    public static boolean inCampaign = false;
    /**
     * Set by requestScreen for a forced CONFIRM page. Accept then either aborts the game
     * (forceAbort) or starts it and optionally commits state (forceReset). Back is blocked while
     * GameView.state is 3.
     */
    public static boolean forcedTransition = false;
    public static boolean forceReset = false;
    public static boolean forceAbort = false;
    /**
     * Set by readState for record type 6. The next accepted 0x400000 row then commits the loaded
     * state instead of starting a level.
     */
    public static boolean resumeAfterLoad = false;

    /**
     * Bits of enabledMask that have already been shown as a CONFIRM page. Once it equals
     * enabledMask, enterScreen writes a store using GameView.lastSaveType.
     */
    public static int claimedMask = 0;

    /**
     * Copy of the CONFIRM slot taken before the slot is reused for an enabled-entity page. update
     * restores it when that page is dismissed.
     */
    public static int savedArg;
    public static int savedFirst;
    public static int savedSecond;
    public static boolean restoreInfo = false;

    /**
     * Set when the main menu was diverted to a CONFIRM page. Dismissing that page clears it and
     * returns to the main menu.
     */
    public static boolean pendingCancel = false;

    /**
     * Outer padding 6, vertical gap 3 and inner padding 10, in pixels, used to place the item area
     * inside the panel.
     */
    private static int padding = 6;
    private static int gap = 3;
    private static int innerPadding = padding + 4;

    /**
     * Resets the layout, fills itemRows from the tables for screenId, sets the panel geometry and
     * selection, then clears body text, swallows pending keys and rebuilds the title. For lists,
     * arg picks the initial row by ordinal; for score tables it picks the table index.
     */
    public void enterScreen(int screenId, int arg) {
        int i;
        resetLayout();
        hintTimer = 0;
        if (inCampaign) MenuController.refreshNeeded = true;
        lineCount = 0;
        currentScreen = screenId;
        GameView.inputLocked = false;
        // A CONFIRM that already shows an enabled-entity page carries 128 in its title slot, so
        // re-entering it does not start another claim; this is what ends the recursive enterScreen
        // call below.
        boolean pendingConfirm = (currentScreen == SCREEN_CONFIRM) && (screenInfo[SCREEN_CONFIRM][0] != 128);
        boolean atMainMenu = currentScreen == SCREEN_MAIN_MENU;
        // Claims the lowest enabled entity not yet shown. Example: enabledMask 0b101 and
        // claimedMask 0b001 pick k = 2. claimedMask becomes 0b101, which equals enabledMask, so
        // the store is written.
        if ((pendingConfirm || atMainMenu) && (enabledMask != claimedMask)) {
            if (pendingConfirm) {
                // The current CONFIRM contents are kept, so update can bring back the page that
                // was pending before this one.
                savedArg = screenInfo[SCREEN_CONFIRM][0];
                savedFirst = screenItems[SCREEN_CONFIRM][0];
                savedSecond = screenItems[SCREEN_CONFIRM][1];
                restoreInfo = true;
            } else {
                pendingCancel = true;
            }
            int candidate = -1;
            for (int k = 0; k < MenuController.entities.length; k++) {
                // The candidate < 0 test lets only the first match be claimed per entry; any later
                // unclaimed bits wait for a later visit.
                if ((candidate < 0)
                        && ((enabledMask & (1 << k)) != 0)
                        && ((claimedMask & (1 << k)) == 0)) {
                    candidate = k;
                    claimedMask |= (1 << k);
                }
            }
            if (enabledMask == claimedMask) {
                game.performStoreOp(GameView.lastSaveType);
            }
            // Entities with group -1 are claimed without a page. Otherwise the CONFIRM slot
            // becomes a single page of that group and the screen is entered again, and this call
            // returns early.
            if ((candidate > -1) && (MenuController.entities[candidate].getGroup() > -1)) {
                screenInfo[SCREEN_CONFIRM][0] = 128;
                screenItems[SCREEN_CONFIRM][0] = MenuController.entities[candidate].getGroup();
                screenItems[SCREEN_CONFIRM][1] = MenuController.entities[candidate].getGroup();
                enterScreen(SCREEN_CONFIRM, 0);
                return;
            }
        }
        // Collects a bitmask over string indices from 43 upward. It takes the first entity's range
        // for every unlocked group and each enabled entity's own range, from getBoxSize(false) to
        // getBoxSize(true). Example: ranges 43-44 and 44-46 set bits 0-3, pageCount becomes 5 and
        // pageList is {42, 43, 44, 45, 46}.
        if (currentScreen == SCREEN_LEVEL_SELECT) {
            int offset = 43;
            int mask = 0;
            int pageCount = 1;
            for (int k = 0; k < MenuController.groups.length; k++) {
                if ((unlockedMask & (1 << k)) != 0) {
                    int lo = MenuController.entities[MenuController.groups[k][0]].getBoxSize(false),
                            hi = MenuController.entities[MenuController.groups[k][0]].getBoxSize(true);
                    for (int x = lo; x <= hi; x++) {
                        int bitVal = 1 << (x - offset);
                        // Counting only bits that were not already set keeps overlapping ranges
                        // from adding duplicate pages.
                        if ((mask & bitVal) == 0) {
                            mask |= bitVal;
                            pageCount++;
                        }
                    }
                }
            }
            for (int k = 0; k < MenuController.entities.length; k++) {
                if ((enabledMask & (1 << k)) != 0) {
                    int lo = MenuController.entities[k].getBoxSize(false),
                            hi = MenuController.entities[k].getBoxSize(true);
                    for (int x = lo; x <= hi; x++) {
                        int bitVal = 1 << (x - offset);
                        if ((mask & bitVal) == 0) {
                            mask |= bitVal;
                            pageCount++;
                        }
                    }
                }
            }
            // The old list is reused when the mask is unchanged, so pageList persists across
            // visits.
            if ((pageList == null) || (mask != pageMask)) {
                pageList = null;
                pageList = new int[pageCount];
                pageMask = mask;
                int y = 0;
                pageList[y++] = 42;
                for (int x = offset; x < 50; x++) {
                    if ((pageMask & (1 << (x - offset))) != 0) {
                        pageList[y++] = x;
                    }
                }
            }
        }
        // The exit screen's title switches between strings 37 and 36, depending on music being on
        // while a game is running.
        if (currentScreen == SCREEN_EXIT) {
            screenInfo[SCREEN_EXIT][0] = MenuController.musicOn && GameView.running ? 37 : 36;
        }
        switch (screenInfo[currentScreen][1] & 0xf00) {
            case 0:
                int startRow = 0;
                // Walks the (string, flags) pairs. ordinal is the row ordinal from bits 16-19,
                // which arg selection, the unlock test and the level slot lookup all use.
                for (i = 0; i < screenItems[currentScreen].length; i += 2) {
                    int itemFlags = screenItems[currentScreen][i + 1];
                    int itemEntry = screenItems[currentScreen][i + 0];
                    int ordinal = (itemFlags & 0xf0000) >> 16;
                    // Conditional rows: 0x800 needs strings 144 and 145 to exist, 0x100000 needs a
                    // running game, 0x200000 needs sound support, and 0x4000000 needs group bit
                    // ordinal in unlockedMask. Rows that fail are left out entirely.
                    if (((itemFlags & 2048) != 0)
                            && (GameStrings.strings[144] == null
                            || GameStrings.strings[145] == null)) {
                        continue;
                    }
                    if (((itemFlags & 1048576) != 0) && !GameView.running) {
                        continue;
                    }
                    if (((itemFlags & 2097152) != 0) && !GameView.soundEnabled) {
                        continue;
                    }
                    if ((itemFlags & 67108864) != 0) {
                        int archived = (itemFlags & 28672) >> 12;
                        if ((unlockedMask & (1 << ordinal)) == 0) {
                            int lockedFlags = itemFlags | 33554432;
                            int lockedEntry = 32;
                            continue;
                        }
                    }
                    // Rows with 0x8000000 stay visible when their level slot's entity is not
                    // enabled, but are marked 0x2000000 and relabelled with string 32. update
                    // ignores accept on such rows, and paint uses a different highlight colour for
                    // them.
                    if ((itemFlags & 134217728) != 0) {
                        int en = MenuController.levelSlots[ordinal][0];
                        if ((enabledMask & (1 << en)) == 0) {
                            itemFlags |= 33554432;
                            itemEntry = 32;
                        }
                    }
                    // startRow is taken before addItem, so it counts rows after skips. Example:
                    // entering SETTINGS with arg 4 selects the LEVEL_SELECT row, whose ordinal is
                    // 4.
                    if (ordinal == arg) {
                        startRow = itemCount;
                    }
                    addItem(ordinal, itemEntry, rowHeight(itemFlags), itemFlags, false);
                }
                // The panel is at least two thirds of the screen, or the widest label plus
                // padding. Example: a 176-pixel screen and a 90-pixel label give max(117, 110) =
                // 117, centred on centerX.
                menuWidth = Math.max((GameView.screenWidth << 1) / 3, menuWidth + (padding << 1) + 8);
                menuX = GameView.centerX - (menuWidth >> 1);
                menuY = 52;
                menuHeight = GameView.bottomY - menuY;
                // Map screens restore the previous choice: CONTROLS by flagJ, and the two maps by
                // matching row ordinals against selectedWorld or selectedLevel, searching from the
                // last row.
                if ((screenInfo[currentScreen][1] & 32768) != 0) {
                    if (screenId == SCREEN_CONTROLS) {
                        startRow = flagJ ? 0 : 1;
                    } else if (screenId == SCREEN_WORLD_MAP) {
                        for (i = itemCount - 1; i >= 0; i--) {
                            if (((itemRows[i][4] & 0xf0000) >> 16) == selectedWorld) {
                                startRow = i;
                                break;
                            }
                        }
                    } else if (screenId == SCREEN_LEVEL_MAP) {
                        for (i = itemCount - 1; i >= 0; i--) {
                            if (((itemRows[i][4] & 0xf0000) >> 16) == selectedLevel) {
                                startRow = i;
                                break;
                            }
                        }
                    }
                }
                showLineList = (screenInfo[currentScreen][1] & 67108864) != 0;
                // Passing smooth = false snaps cursorY, so a new screen opens with the chosen row
                // already centred.
                selectItem(startRow, false);
                break;
            // Each entry becomes a row whose id is the slide's fill colour. selectedIndex -1 makes
            // the first update advance to slide 0 and load its image.
            case 256:
                for (i = 0; i < screenItems[currentScreen].length; i++) {
                    addItem(screenItems[currentScreen][i], -1, -1, 0, false);
                }
                selectedIndex = -1;
                if (currentScreen == SCREEN_SPLASH) {
                    currentImages = splashImages;
                } else {
                    currentImages = splashPaths;
                }
                break;
            // Each row's string index is one page. Example: SCREEN_HELP holds only 40, so first
            // and last are both 40 and there is one page.
            case 512:
                if (currentScreen == SCREEN_LEVEL_SELECT) {
                    for (i = 0; i < pageList.length; i++) {
                        itemRows[i][1] = pageList[i];
                    }
                    itemCount = pageList.length;
                } else {
                    int first = screenItems[currentScreen][0],
                            last = screenItems[currentScreen].length > 1 ? screenItems[currentScreen][1] : first;
                    int y = 0;
                    for (i = first; i <= last; i++, y++) {
                        itemRows[y][1] = i;
                        itemCount++;
                    }
                    if ((currentScreen == SCREEN_OPTIONS) && !bonusOn) {
                        itemCount--;
                    }
                }
                // Help gets a centred panel sized like a list; other text pages use the full
                // screen width.
                if (currentScreen == SCREEN_HELP) {
                    menuWidth = Math.max((GameView.screenWidth << 1) / 3, menuWidth + (padding << 1) + 8);
                    menuX = GameView.centerX - (menuWidth >> 1);
                } else {
                    menuX = 0;
                    menuWidth = GameView.screenWidth;
                }
                menuY = 52;
                menuHeight = GameView.bottomY - menuY;
                break;
            // One row per entity, holding its spriteWidth. selectedIndex = arg picks the shown
            // table, and the scroll starts at the top.
            case 768:
                selectedIndex = arg;
                itemCount = MenuController.entities.length;
                for (i = 0; i < MenuController.entities.length; i++) {
                    itemRows[i][1] = MenuController.entities[i].spriteWidth;
                }
                scrollOffset = 0;
                menuY = 52;
                menuHeight = GameView.bottomY - menuY;
                menuX = 0;
                menuWidth = GameView.screenWidth;
                break;
            // The name is prefilled from defaultName, and GameView.inputLocked is raised for the
            // duration of the entry.
            case 1024:
                nameBuffer.delete(0, nameBuffer.length());
                nameBuffer.append(defaultName);
                nameEntry = true;
                GameView.inputLocked = true;
                menuWidth = GameView.screenWidth - 16;
                break;
        }
        // Old body text is cleared so buildText sees lineTotal 0 and wraps the new screen's text.
        // consumeKeys(-1) stops the key that opened this screen from acting on it too.
        clearLines();
        transitionTimer = 0;
        GameView.consumeKeys(-1);
        GameView.repaintRequested = true;
        // Splash and intro put the view in state 1; other screens use state 2 unless opened from
        // play or shown as a forced page while state is 3.
        if (currentScreen == SCREEN_SPLASH || currentScreen == SCREEN_INTRO) {
            GameView.state = 1;
            transitionTimer = 0;
            MenuController.setFlags(0 | 2);
        } else if (!inCampaign && (!forcedTransition || GameView.state != 3)) {
            GameView.state = 2;
        }
        buildText();
        System.gc();
    }

    /**
     * Height of a list row by row type. With cellHeights[3] of 12, a plain row is 32 pixels and a
     * toggle row (two cells plus 12 plus 20) is 56; other types get 0.
     */
    private static int rowHeight(int type) {
        switch (type & 768) {
            case 0:
                return GameView.cellHeights[3] + 20;
            case 256:
                return ((GameView.cellHeights[3] << 1) + 12) + 20;
        }
        return 0;
    }

    /**
     * smooth = false moves cursorY along with the target, so the list jumps; smooth = true leaves
     * cursorY for update to ease toward the target.
     */
    private static void selectItem(int index, boolean smooth) {
        selectedIndex = index;
        if (smooth) {
            cursorTargetY = itemRows[index][3] + ((itemRows[index][2]) >> 1);
        } else {
            cursorTargetY = cursorY = itemRows[index][3] + ((itemRows[index][2]) >> 1);
        }
    }

    /**
     * Appends a row directly below the previous one (top = previous top + previous height), so
     * 32-pixel rows sit at 0, 32 and 64. It widens menuWidth to the label, and for toggle rows to
     * twice the arrow glyph width plus 8, plus the widest value text.
     */
    private void addItem(int id, int idx, int h, int flags, boolean sel) {
        if (itemCount >= 11) {
            return;
        }
        int[] row = itemRows[itemCount];
        row[0] = id;
        row[1] = idx;
        row[2] = h;
        row[3] = itemCount == 0 ? 0 : (itemRows[itemCount - 1][3] + itemRows[itemCount - 1][2]);
        row[4] = flags;
        itemCount++;
        if (idx >= 0) {
            int w = GameView.measureString(GameStrings.strings[idx], 3);
            if ((flags & 768) == 256) {
                w = Math.max(w, ((MenuController.glyphData[MenuController.indexOf(2, -1, -1) + 2][4] + 4 + 4) << 1) + getTextWidth(flags & 28672));
            }
            if (w > menuWidth) {
                menuWidth = w;
            }
        }
        if (sel) {
            selectItem(itemCount - 1, true);
        }
    }

    /**
     * Leaves the menus through GameView.setPending with flags 1, or 7 when saved is false. The
     * return code is 1 when not escaping and sound is supported, 5 during name entry, and
     * otherwise 0. When saved is true, it instead opens SAVE during name entry or the main menu
     * otherwise.
     */
    private void switchToMenu(boolean forEscape, boolean saved) {
        int returnTo = 0;
        int currentFlags = menuFlags;
        int nextFlags = 1;
        if (!saved) {
            nextFlags |= 6;
        }
        if (!forEscape && GameView.soundEnabled) {
            returnTo = 1;
        } else if (nameEntry) {
            if (saved) {
                enterScreen(SCREEN_SAVE, 0);
                return;
            }
            returnTo = 5;
        } else if (saved) {
            enterScreen(SCREEN_MAIN_MENU, 0);
            return;
        }
        // With return code 0, the main menu at row 0 is preset, so it is what shows on return.
        if (returnTo == 0) {
            currentScreen = SCREEN_MAIN_MENU;
            selectedIndex = 0;
        }
        GameView.setPending(nextFlags, currentFlags, returnTo);
    }

    /**
     * Paints the panel background for the layout and derives the item rectangle. itemY and
     * itemHeight then shrink for the title lines, and the result is published as textTop and
     * textBottom for paintTextLines. With framed false, the frame, flash and shrink are skipped.
     */
    public void paintSelection(Graphics g, int sid, boolean framed) {
        boolean flat = (screenInfo[currentScreen][1] & 3840) == 768;
        boolean flatText = (currentScreen != SCREEN_HELP) && ((screenInfo[currentScreen][1] & 3840) == 512);
        if (flat) {
            g.setColor(16378957);
            g.fillRect(0, menuY, GameView.screenWidth, menuHeight);
        } else if (flatText) {
            g.setColor(10013184);
            g.setClip(0, 0, GameView.screenWidth, GameView.bottomY);
            g.fillRect(0, 0, GameView.screenWidth, GameView.bottomY);
        } else if (!inCampaign && (!forcedTransition || GameView.state != 3)) {
            g.setColor(6724044);
            g.setClip(0, menuY, GameView.screenWidth, menuHeight);
            g.fillRect(0, menuY, GameView.screenWidth, menuHeight);
            MenuController.drawBackground(g, 0, menuY, GameView.screenWidth, menuHeight, true, true);
        }
        // Framed list panels are inset by padding only. Flat table and text layouts are inset by
        // innerPadding and gap, and the table loses 4 more pixels of height.
        if (!flat && !flatText) {
            itemX = menuX + padding;
            itemWidth = menuWidth - (padding << 1);
            itemY = menuY;
            itemHeight = menuHeight;
        } else {
            itemX = this.menuX + innerPadding;
            itemWidth = menuWidth - (innerPadding << 1);
            itemY = menuY + gap;
            if (flat) {
                itemHeight = menuHeight - (gap << 1) - 4;
            } else {
                itemHeight = menuHeight - (gap << 1);
            }
        }
        if (framed) {
            int outline = 0;
            if (!flat && !flatText) {
                MenuController.drawFrame(g, menuX, menuY, menuWidth, menuHeight, 12);
            }
            // Makes room for the title: lineCount lines at lineSpacing plus 8 are taken from the
            // top, and 4 more pixels from the bottom.
            if (showLineList) {
                int off = lineCount * MenuController.lineSpacing + 8;
                itemY += off;
                itemHeight -= off + 4;
            }
            // While a code's hintTimer runs, the area flashes in step with tickCounter bit 4 and
            // gets an outline.
            if (hintTimer > 0) {
                if ((GameView.tickCounter & 4) != 0) {
                    g.setColor(10289052);
                    g.fillRect(itemX, itemY, itemWidth, itemHeight);
                }
                outline = 1;
            }
            if (outline != 0) {
                g.setColor(0);
                g.drawRect(itemX - 1, itemY - 1, itemWidth + 2 - 1, itemHeight + 2 - 1);
            }
            g.setClip(0, 0, GameView.screenWidth, GameView.bottomY);
        }
        textTop = itemY;
        textBottom = itemY + itemHeight;
    }

    /**
     * Draws the header strip and its icons, then the title lines. For text and table layouts with
     * more than one page or table, it also draws left and right arrows beside the item area,
     * swaying with GameView.wobble.
     */
    public void paintScrollArrows(Graphics g, int sid) {
        MenuController.drawFrame(g, 0, 0, GameView.screenWidth, menuY, 2);
        boolean doUpper = true;
        MenuController.drawIcon(g, 4, 0, 0, menuY - 2, 36, true, 268435455, 268435455, 268435455, 268435455);
        // The main menu, stats and showLineList screens get a second header icon and do not draw
        // the title in the header.
        if (currentScreen == SCREEN_MAIN_MENU || currentScreen == SCREEN_STATS || showLineList) {
            MenuController.drawIcon(g, 4, 1, GameView.screenWidth - 4, 4, 24, true, 268435455, 268435455, 268435455, 268435455);
            doUpper = false;
        }
        if ((showLineList || doUpper) && (lineCount > 0)) {
            int px, py, i;
            int ref;
            if (showLineList) {
                px = GameView.centerX;
                py = itemY - 10 + 5;
                ref = 33;
            } else {
                px = GameView.screenWidth - 10;
                py = menuY - 10 - 5;
                ref = 40;
            }
            // Title lines are drawn from the last one upward, each lineSpacing higher, so the last
            // line sits at the starting py.
            for (i = lineCount - 1; i >= 0; i--, py -= MenuController.lineSpacing) {
                GameView.drawText(g, starBuffers[i], null, px, py, ref, 0, 3, false, -1, -1);
            }
            py += 4;
        }
        boolean arrows = false, leftArrow = true, rightArrow = true;
        switch (sid & 3840) {
            case 512:
                if (itemCount > 1) {
                    arrows = true;
                }
                break;
            case 768:
                if (itemCount > 1) {
                    arrows = true;
                }
                break;
        }
        if (arrows) {
            int osc = GameView.wobble * 4 / 8;
            if (leftArrow) {
                MenuController.drawIcon(g, 2, 2, itemX - 2 - osc, itemY + (itemHeight >> 1), 3, true, 268435455, 268435455, 268435455, 268435455);
            }
            if (rightArrow) {
                MenuController.drawIcon(g, 2, 3, itemX + itemWidth + 2 + osc, itemY + (itemHeight >> 1), 3, true, 268435455, 268435455, 268435455, 268435455);
            }
        }
    }

    /**
     * Draws the current layout, then hands draw_x and draw_y (-1 when not set) to game.setPointer;
     * each branch picks them from the screen and the selected row.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, GameView.screenWidth, GameView.bottomY);
        int draw_x = -1, draw_y = -1;
        int sid = screenInfo[currentScreen][1];
        int arrowOffset = GameView.wobble * 4 / 8;
        arrowOffset -= 2;
        int osc;
        switch (sid & 0xf00) {
            case 0: {
                paintSelection(g, sid & 0xf00, true);
                int clipTop = itemY;
                int clipBottom = itemY + itemHeight;
                int rowX = itemX;
                // rowY is the top of row 0, placed so that cursorY lands on the vertical centre of
                // the item area. Rows entirely above or below that area are skipped.
                int rowY = itemY + (itemHeight >> 1) - cursorY;
                int rowW = itemWidth;
                for (int i = 0; i < itemCount; rowY += itemRows[i][2], i++) {
                    int rowH = itemRows[i][2];
                    if (rowY + rowH < clipTop) {
                        continue;
                    }
                    if (rowY > clipBottom) {
                        break;
                    }
                    boolean active = (itemRows[i][4] & 0x2000000) == 0;
                    if (i == selectedIndex) {
                        g.setClip(0, clipTop, GameView.screenWidth, clipBottom - clipTop);
                        g.setColor(active ? 10013184 : 13421755);
                        g.fillRect(rowX, rowY, rowW - 1, rowH);
                        g.setColor(0);
                        g.drawRect(rowX, rowY, rowW - 1, rowH - 1);
                    }
                    switch (itemRows[i][4] & 768) {
                        case 0:
                            GameView.drawText(g, null, GameStrings.strings[itemRows[i][1]], rowX + (rowW >> 1), rowY + (rowH >> 1) + (i == selectedIndex ? arrowOffset : 0), 3, 0, 3, false, clipTop, clipBottom);
                            break;
                        case 256:
                            // Toggle rows show the label near the top and a value box below it.
                            // When the row is selected, the box is highlighted with arrows on both
                            // sides; the value is string 19 or 20, chosen by getToggleIcon.
                            int oy = rowY + 10;
                            GameView.drawText(g, null, GameStrings.strings[itemRows[i][1]], rowX + (rowW >> 1), oy, 17, 0, 3, false, clipTop, clipBottom);
                            g.setClip(0, clipTop, GameView.screenWidth, clipBottom - clipTop);
                            int boxY = oy + (GameView.cellHeights[3] + 4);
                            int bh = GameView.cellHeights[3] + (4 + 4);
                            if (i == selectedIndex) {
                                int nx = MenuController.glyphData[MenuController.rowLayout[2][2] + 2][4] + 4 + 8;
                                g.setColor(16766004);
                                g.fillRect(rowX + nx + 4, boxY, rowW - ((nx + 4) << 1), bh);
                                g.setColor(0);
                                g.drawRect(rowX + nx + 4, boxY, rowW - ((nx + 4) << 1) - 1, bh - 1);
                                osc = GameView.wobble * 4 / 8;
                                MenuController.drawIcon(g, 2, 2, rowX + 4 + osc, boxY + (bh >> 1), 6, true, 268435455, clipTop, 268435455, clipBottom - clipTop);
                                MenuController.drawIcon(g, 2, 3, rowX + rowW - 4 - osc, boxY + (bh >> 1), 10, true, 268435455, clipTop, 268435455, clipBottom - clipTop);
                            }
                            g.setClip(0, 0, GameView.screenWidth, GameView.bottomY);
                            GameView.drawText(g, null, GameStrings.strings[getToggleIcon(itemRows[i][4] & 28672)], rowX + (rowW >> 1), boxY + (bh >> 1), 3, 0, 3, false, clipTop, clipBottom);
                            break;
                    }
                }
                paintScrollArrows(g, sid & 0xf00);
                // The mask 28928 covers type bit 0x100 and the toggle id bits, so this is true for
                // toggle rows with id 0.
                if ((itemRows[selectedIndex][4] & 28928) == 256) {
                    draw_x = 10;
                } else {
                    draw_x = 2;
                }
                if (currentScreen == SCREEN_PAUSE) {
                    draw_y = GameView.cmdLeft;
                } else if (currentScreen == SCREEN_MAIN_MENU) {
                    draw_y = 9;
                } else if (currentScreen == SCREEN_STATS) {
                    draw_y = GameView.cmdRight;
                } else {
                    draw_y = 6;
                }
                break;
            }
            case 256:
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                if (selectedIndex >= 0) {
                    g.setColor(itemRows[selectedIndex][0]);
                    g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                }
                if (currentScreen == SCREEN_INTRO) {
                    MenuController.drawFrame(g, 10, 10, GameView.screenWidth - 20, GameView.screenHeight - 20, 15);
                    paintTextLines(g, GameView.centerX, 0, 0, false, false);
                } else {
                    if (this.pageImage != null) {
                        g.drawImage(this.pageImage, GameView.centerX, GameView.screenHeight >> 1, 3);
                        // Only slide index 2 also shows string 140 in the bottom-left corner.
                        if (((1 << 2) & (1 << selectedIndex)) != 0) {
                            GameView.drawText(g, null, GameStrings.strings[140], 2, GameView.screenHeight - 1, 36, 0, 3, true, -1, -1);
                        }
                        // Each tile is drawn by clipping to one tile-wide column and offsetting
                        // the whole strip by tw times the tile index. For example, the right
                        // column at centerX + hw shows tile 1 because the strip starts tw pixels
                        // to its left.
                        if (this.pageImageTiled != null) {
                            int tw = this.pageImageTiled.getWidth() / tileCount;
                            this.pageImageTiled.getHeight();
                            int hw = pageImage.getWidth() >> 1, hh = pageImage.getHeight() >> 1;
                            g.setClip(GameView.centerX - hw - tw, 0, tw, GameView.screenHeight);
                            g.drawImage(this.pageImageTiled, GameView.centerX - hw - (tw * (tileLeft + 1)), GameView.screenHeight >> 1, 6);
                            g.setClip(GameView.centerX + hw, 0, tw, GameView.screenHeight);
                            g.drawImage(this.pageImageTiled, GameView.centerX + hw - (tw * tileRight), GameView.screenHeight >> 1, 6);
                            // Middle tiles repeat leftward from beside the left tile until they
                            // pass x = -tw, and rightward until the screen width.
                            for (int x = GameView.centerX - hw - (tw << 1); x > -tw; x -= tw) {
                                g.setClip(x, 0, tw, GameView.screenHeight);
                                g.drawImage(this.pageImageTiled, x - (tw * tileMiddle), GameView.screenHeight >> 1, 6);
                            }
                            for (int x = GameView.centerX + hw + tw; x < GameView.screenWidth; x += tw) {
                                g.setClip(x, 0, tw, GameView.screenHeight);
                                g.drawImage(this.pageImageTiled, x - (tw * tileMiddle), GameView.screenHeight >> 1, 6);
                            }
                        }
                    }
                }
                draw_x = 2;
                break;
            case 512:
                paintSelection(g, 512, true);
                paintTextLines(g, GameView.centerX, lineScroll, 0, false, false);
                paintScrollArrows(g, sid & 0xf00);
                // Forced pages, 0x2000000 screens and a pending main-menu confirm report draw_x 2;
                // other pages report draw_y 6.
                if ((forcedTransition && GameView.state == 3) || (sid & 0x2000000) != 0 || pendingCancel) draw_x = 2;
                else draw_y = 6;
                break;
            // Draws a header with the table title and a bar with the column labels (strings 24 and
            // 58), then ten rows of names and scores for entity selectedIndex.
            case 768: {
                paintSelection(g, 768, true);
                int lrx = itemX;
                int lry = itemY;
                int lrw = itemWidth;
                int h2 = GameView.cellHeights[3];
                GameView.drawText(g, null, GameStrings.strings[itemRows[selectedIndex][1]], lrx + (lrw >> 1), lry, 17, 0, 3, false, -1, -1);
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                lry += h2 + 4;
                g.setColor(0);
                g.drawRect(lrx - 1, lry - 1, lrw + 1, itemHeight - h2 - 4);
                int i;
                g.setColor(10013184);
                g.fillRect(lrx, lry, lrw, h2 + 8);
                lry += h2 + 8;
                g.setColor(0);
                g.drawLine(lrx, lry, lrx + lrw, lry);
                GameView.drawText(g, null, GameStrings.strings[24], lrx + 4, lry - (h2 >> 1) - 4, 6, 0, 3, false, -1, -1);
                GameView.drawText(g, null, GameStrings.strings[58], lrx + lrw - 4, lry - (h2 >> 1) - 4, 10, 0, 3, false, -1, -1);
                lry++;
                int areaH = itemY + itemHeight - lry;
                h2 = GameView.cellHeights[3] + 8;
                // Example: cellHeights[3] of 12 gives 20-pixel rows and scrollHeight 200. If the
                // area is only 150 pixels, the rows scroll by scrollOffset; otherwise each shrinks
                // to areaH / 10 and the block is centred.
                scrollHeight = 10 * h2;
                int clipTop = lry;
                int clipBottom = lry + areaH - 1;
                boolean scrolls = scrollHeight > areaH;
                if (scrolls) {
                    lry -= scrollOffset;
                } else {
                    h2 = areaH / 10;
                    int lh = h2 * 10;
                    lry += (areaH >> 1) - (lh >> 1);
                }
                for (i = 0; i < 10; i++, lry += h2) {
                    if (lry + h2 < clipTop) {
                        continue;
                    }
                    if (lry >= clipBottom) {
                        break;
                    }
                    // The row of a just-inserted score is drawn in its own colour with lines above
                    // and below; other rows alternate two background colours.
                    if ((selectedIndex == MenuController.scoreSlot) && (focusIndex == i)) {
                        g.setClip(0, clipTop, GameView.screenWidth, clipBottom - clipTop);
                        g.setColor(0xFFCC00);
                        g.fillRect(lrx, lry, lrw, h2);
                        g.setColor(0);
                        g.drawLine(lrx, lry, lrx + lrw - 1, lry);
                        g.drawLine(lrx, lry + h2 - 1, lrx + lrw - 1, lry + h2 - 1);
                    } else {
                        g.setClip(0, clipTop, GameView.screenWidth, clipBottom - clipTop);
                        g.setColor((i & 1) == 0 ? 16777215 : 16119202);
                        g.fillRect(lrx, lry, lrw, h2);
                    }
                    GameView.drawText(g, null, MenuController.entities[selectedIndex].namesLong[i], lrx + 4, lry + (h2 >> 1), 6, 0, 3, false, clipTop, clipBottom);
                    GameView.drawText(g, null, MenuController.entities[selectedIndex].scoreLabels[i], lrx + lrw - 4, lry + (h2 >> 1), 10, 0, 3, false, clipTop, clipBottom);
                }
                if (scrolls) {
                    if (scrollOffset > 0) {
                        MenuController.drawIcon(g, 2, 0, lrx + (lrw >> 1), clipTop - arrowOffset, 3, true, 268435455, 268435455, 268435455, 268435455);
                    }
                    // Uses the same limit as update applies when scrolling down; the down arrow
                    // shows only while scrollOffset is at least two below that limit.
                    i = scrollHeight - (itemHeight - 4 - (GameView.cellHeights[3] + 4 << 1) - 4 + 1) - 1;
                    if (scrollOffset < i - 1) {
                        MenuController.drawIcon(g, 2, 1, lrx + (lrw >> 1), clipBottom + arrowOffset, 3, true, 268435455, 268435455, 268435455, 268435455);
                    }
                }
                paintScrollArrows(g, sid & 0xf00);
                if (scrolling) {
                    draw_x = 2;
                } else {
                    draw_y = 6;
                }
                break;
            }
            // Draws a frame sized to the prompt lines, the name box and 32 pixels of margin,
            // centred vertically below menuY. The prompt is drawn through paintTextLines using the
            // textTop and textBottom set here.
            case 1024: {
                paintSelection(g, sid & 0xf00, false);
                int txw = menuWidth;
                int frameX = (GameView.screenWidth - txw) >> 1;
                int th = lineTotal * MenuController.lineSpacing;
                int bh = GameView.cellHeights[3] + 8;
                int frameY = menuY + ((GameView.bottomY - menuY - (th + bh + 4 + (8 << 2))) >> 1);
                int frameH = th + bh + 4 + (8 << 2);
                MenuController.drawFrame(g, frameX, frameY, txw, frameH, 15);
                frameH -= (8 << 2);
                frameX += (8 << 1);
                frameY += (8 << 1);
                txw -= (8 << 2);
                textTop = frameY;
                textBottom = textTop + th;
                g.setClip(0, 0, GameView.screenWidth, GameView.bottomY);
                paintTextLines(g, GameView.centerX, 0, 0, false, false);
                frameY = textBottom + 4;
                int bw = txw >> 1;
                int bx = GameView.centerX - (bw >> 1);
                int by = frameY;
                g.setClip(0, 0, GameView.screenWidth, GameView.bottomY);
                g.setColor(16766004);
                g.fillRect(bx, by, bw, bh);
                g.setColor(0);
                g.drawRect(bx, by, bw - 1, bh - 1);
                // The cursor blinks with tickCounter bit 4. While a letter can still change
                // (keyRepeatTimer running, or three letters), it covers the last character;
                // otherwise it sits after the text, or centred when the name is empty.
                if ((GameView.tickCounter & 4) == 0) {
                    int cw, cx;
                    if (keyRepeatTimer > 0 || nameBuffer.length() >= 3) {
                        cw = GameView.measureChar(nameBuffer.charAt(nameBuffer.length() - 1), 3);
                        cx = bx + (bw >> 1) + (GameView.measureBuffer(nameBuffer, 3) >> 1) - cw;
                        cw++;
                    } else {
                        cw = GameView.measureChar(' ', 3);
                        if (nameBuffer.length() == 0) {
                            cx = bx + (bw - cw >> 1);
                        } else {
                            cx = bx + (bw >> 1) + (GameView.measureBuffer(nameBuffer, 3) >> 1);
                        }
                    }
                    g.setClip(0, 0, GameView.screenWidth, GameView.bottomY);
                    g.setColor(10013184);
                    g.fillRect(cx, by + 1, cw, bh - 2);
                }
                GameView.drawText(g, nameBuffer, null, bx + (bw >> 1), by + (bh >> 1), 3, 0, 3, false, -1, -1);
                paintScrollArrows(g, 1024);
                // draw_x becomes 2 only when the name has a non-space character, the same
                // condition update needs before it accepts the name.
                if (nameBuffer.length() > 0) {
                    draw_y = 3;
                    for (int i = 0; i < nameBuffer.length(); i++) {
                        if (nameBuffer.charAt(i) != ' ') {
                            draw_x = 2;
                        }
                    }
                }
                break;
            }
        }
        game.setPointer(draw_x, draw_y);
    }

    /**
     * Fills titleBuffer and wraps it into starBuffers when lineCount is 0 and the screen has a
     * title. It wraps the body into lineBuffers when lineTotal is 0. update calls this every tick
     * on text and name layouts, so those two counters are what stop repeated wrapping.
     */
    public void buildText() {
        boolean buildTitle = screenInfo[currentScreen][0] >= 0 && (lineCount == 0);
        boolean buildBody = !(lineTotal != 0 && lineBuffers != null);
        int sid = screenInfo[currentScreen][1];
        boolean plainTitle = false;
        if (buildTitle) {
            titleBuffer.delete(0, titleBuffer.length());
        }
        switch (sid & 3840) {
            case 0:
                plainTitle = true;
                break;
            case 256:
                buildTitle = false;
                break;
            // No break here: text pages fall through to append the title. They add a page counter
            // from string 34 when there are several pages; for example, page 2 of 5 replaces %p
            // with 2 and %t with 5.
            case 512:
                // The page body is wrapped to menuWidth minus twice innerPadding, as a scrollable
                // text.
                if (buildBody) {
                    GameView.labelBuffer.delete(0, GameView.labelBuffer.length());
                    setTextLines(GameView.labelBuffer.append(GameStrings.strings[itemRows[selectedIndex][1]]), null, menuWidth - (innerPadding << 1), 3, 0, GameView.bottomY, 0, 0, true);
                }
            case 768:
                if (buildTitle) {
                    titleBuffer.append(GameStrings.strings[screenInfo[currentScreen][0]]);
                    if (((sid & 3840) == 512) && (itemCount > 1)) {
                        String tx = MenuController.replaceTokens(GameStrings.strings[34], "%p", Integer.toString(selectedIndex + 1));
                        tx = MenuController.replaceTokens(tx, "%t", Integer.toString(itemCount));
                        titleBuffer.append("\n");
                        titleBuffer.append(tx);
                    }
                }
                break;
            case 1024:
                plainTitle = true;
                if (buildBody) {
                    GameView.labelBuffer.delete(0, GameView.labelBuffer.length());
                    setTextLines(GameView.labelBuffer.append(GameStrings.strings[51]), null, menuWidth, 3, 0, GameView.bottomY, 0, 0, false);
                }
                break;
        }
        if (buildTitle) {
            if (plainTitle) {
                titleBuffer.append(GameStrings.strings[screenInfo[currentScreen][0]]);
                // The pause title gets a second line with string 74 and the count of the selected
                // entity, when that entity is enabled.
                if (currentScreen == SCREEN_PAUSE) {
                    if (MenuController.selected > -1 && MenuController.entities[MenuController.selected].isEnabled()) {
                        titleBuffer.append("\n");
                        titleBuffer.append(GameStrings.strings[74]);
                        titleBuffer.append(MenuController.entities[MenuController.selected].getCount());
                    }
                }
            }
            // Titles wrap to menuWidth minus twice padding, so the four starBuffers slots cap the
            // title at four lines.
            lineCount = wrapText(titleBuffer, starBuffers, 0, menuWidth - (padding << 1), 3, 0, titleBuffer.length());
        }
    }

    /**
     * Width of the widest value a toggle can show; for toggle 0, the larger of strings 20 and 19.
     */
    private int getTextWidth(int tid) {
        switch (tid) {
            case 0:
                return Math.max(
                        GameView.measureString(GameStrings.strings[20], 3),
                        GameView.measureString(GameStrings.strings[19], 3)
                );
        }
        return 0;
    }

    /**
     * String index of a toggle's current value: toggle 0 shows 20 while GameView.soundDefault is
     * true, and 19 otherwise.
     */
    private int getToggleIcon(int tid) {
        switch (tid) {
            case 0:
                return GameView.soundDefault ? 20 : 19;
        }
        return -1;
    }

    /**
     * Advances the current screen by one tick. It restarts idle music, handles code typing, then
     * reads GameView.keysPressed for the layout. Every handled key is consumed so the next tick
     * does not see it again.
     */
    public void update() {
        boolean checkMusic = true;
        // Until the 0x100000 key has been seen, firstShow stays false and the music step below is
        // skipped.
        if (!GameView.firstShow) {
            if ((GameView.keysPressed & 0x100000) != 0) {
                GameView.consumeKeys(-1);
                GameView.firstShow = true;
            } else {
                checkMusic = false;
            }
        }
        if (checkMusic) {
            // When the menus or a campaign pause are showing and nothing plays, the music starts
            // at once if showState is 0; otherwise showState counts down one tick first.
            if ((GameView.state == 2 || (GameView.state == 3 && inCampaign && !forcedTransition)) && !GameView.sound.isPlaying()) {
                if (GameView.showState == 0) {
                    GameView.sound.playSound((byte) 0, 64, 0);
                } else {
                    GameView.showState--;
                }
            }
        }
        int sid = screenInfo[currentScreen][1];
        hintTimer -= 67;
        if (hintTimer < 0) {
            hintTimer = 0;
        }
        // numeric cheat codes
        if (codeEntry && ((sid & 8192) != 0)) {
            // After the 0x10000 key starts entry, digit keys fill codeDigits. Once six digits are
            // in and 0x10000 is released, they are read as a decimal number, first digit most
            // significant. Example: 1,2,3,4,5,6 gives 123456, which matches nothing, so hintTimer
            // drops back to 0 and codeIndex to -1.
            if ((codeIndex >= 0) && (GameView.keysPressed & 0x10000) == 0) {
                if (codeIndex >= codeDigits.length) {
                    int code = 0, dmul = 1, x;
                    for (x = codeDigits.length - 1; x >= 0; x--) {
                        code += codeDigits[x] * dmul;
                        dmul *= 10;
                    }
                    hintTimer = 4000;
                    switch (code) {
                        case 232323:
                            cheatF = !cheatF;
                            break;
                        case 324324:
                            cheatI = !cheatI;
                            break;
                        case 335463:
                            cheatC = !cheatC;
                            break;
                        case 467757:
                            cheatE = !cheatE;
                            break;
                        case 664433:
                            cheatH = !cheatH;
                            break;
                        case 683625:
                            cheatG = !cheatG;
                            break;
                        // This code clears progress: the game stops, only group 0 stays unlocked,
                        // star counts and masks are zeroed, scores are reset, store op 7 runs and
                        // SCREEN_RESET opens.
                        case 782233:
                            GameView.running = false;
                            MenuController.resumable = false;
                            MenuController.keepScores = false;
                            MenuController.stars[0] = 0;
                            MenuController.stars[1] = 0;
                            MenuController.stars[2] = 0;
                            unlockedMask = 1;
                            enabledMask = 0;
                            claimedMask = 0;
                            resetScoresToDefaults();
                            game.performStoreOp(7);
                            hintTimer = 0;
                            enterScreen(SCREEN_RESET, 0);
                            break;
                        case 854856:
                            cheatD = !cheatD;
                            break;
                        // Sets the low 24 bits of all three masks, so every group and entity
                        // counts as unlocked, enabled and already claimed.
                        case 886200:
                            unlockedMask = 16777215;
                            enabledMask = 16777215;
                            claimedMask = 16777215;
                            break;
                        default:
                            hintTimer = 0;
                            break;
                    }

                    codeIndex = -1;
                } else {
                    for (int i = 0; i < 10; i++) {
                        if ((GameView.keysPressed & (1 << i)) != 0) {
                            GameView.consumeKeys(1 << i);
                            codeDigits[codeIndex++] = i;
                        }
                    }
                }
            } else if ((GameView.keysPressed & 0x10000) != 0) {
                codeIndex = 0;
                GameView.consumeKeys(-1);
            }
        }
        switch (sid & 3840) {
            case 0:
                // Eases the cursor by half the remaining gap per tick and keeps repainting while
                // it moves.
                cursorY += (cursorTargetY - cursorY >> 1);
                GameView.repaintRequested = true;
                // 3072 covers two keys; requiring exactly 1024 or 2048 ignores a tick when both
                // are held. Selection wraps at both ends.
                if ((GameView.keysPressed & 3072) == 1024) {
                    GameView.consumeKeys(1024);
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    selectItem(selectedIndex, true);
                } else if ((GameView.keysPressed & 3072) == 2048) {
                    GameView.consumeKeys(2048);
                    selectedIndex++;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                    selectItem(selectedIndex, true);
                } else if ((GameView.keysPressed & 0x40000) != 0) {
                    GameView.consumeKeys(262144);
                    if (nameEntry && GameView.running) {
                        enterScreen(SCREEN_SAVE, 0);
                        break;
                    }
                    int sb = screenInfo[currentScreen][1];
                    if (((sb & 32768) != 0) && currentScreen == SCREEN_CONTROLS) {
                        flagJ = MenuController.loadedFromSave;
                    }
                    // The 0x4000 screen (pause) closes the menus back to play: it leaves the
                    // campaign, stops music, clears any save and asks MenuController to refresh.
                    if ((sb & 16384) != 0) {
                        inCampaign = false;
                        GameView.sound.stopCurrentPlayer();
                        if (MenuController.hasSaved()) {
                            MenuController.clearSave();
                        }
                        MenuController.refreshNeeded = true;
                    } else if (inCampaign) {
                        enterScreen((sb & 2031616) >> 16, (sb & 14680064) >> 21);
                    } else if ((sb & 16777216) != 0) {
                        switchToMenu(true, true);
                    } else {
                        enterScreen((sb & 31) >> 0, (sb & 224) >> 5);
                    }
                } else {
                    sid = itemRows[selectedIndex][4];
                    switch (sid & 768) {
                        // Toggle rows react to 0x20000, 4096 or 8192. Each calls handleAction and
                        // returns at once, so the rest of this tick is skipped.
                        case 256:
                            if ((GameView.keysPressed & 0x20000) != 0) {
                                GameView.consumeKeys(131072);
                                handleAction(sid & 28672, 1);
                                return;
                            } else if ((GameView.keysPressed & 12288) == 4096) {
                                GameView.consumeKeys(4096);
                                handleAction(sid & 28672, -1);
                                return;
                            } else if ((GameView.keysPressed & 12288) == 8192) {
                                GameView.consumeKeys(8192);
                                handleAction(sid & 28672, 1);
                                return;
                            }
                            break;
                        default:
                            // Accept on a normal row: greyed rows (0x2000000) do nothing.
                            // Otherwise the target in bits 0-4 with the arg in bits 5-7 is
                            // entered, unless an action flag below takes over and clears snap.
                            if ((GameView.keysPressed & 0x20000) != 0) {
                                GameView.consumeKeys(-1);
                                if ((sid & 33554432) != 0) {
                                    break;
                                }
                                boolean snap = true;
                                int target = (sid & 31) >> 0;
                                int targetArg = (sid & 224) >> 5;
                                // 0x10000000 reroutes to SCREEN_SHOP with arg 1 while a game is
                                // running. The top bit makes the row act like back, using the
                                // screen's own back fields.
                                if ((sid & 268435456) != 0 && GameView.running) {
                                    target = SCREEN_SHOP;
                                    targetArg = 1;
                                } else if ((sid & 2147483648L) != 0) {
                                    int sb = screenInfo[currentScreen][1];
                                    if (inCampaign) {
                                        target = (sb & 2031616) >> 16;
                                        targetArg = (sb & 14680064) >> 21;
                                    } else {
                                        target = (sb & 31) >> 0;
                                        targetArg = (sb & 224) >> 5;
                                    }
                                }
                                if ((sid & 8192) != 0) {
                                    flagJ = selectedIndex == 0;
                                }
                                // 0x40000000 returns to play: it leaves the campaign, clears the
                                // save and replay state, and preloads the selected entity's sound
                                // when its kind is set.
                                if ((sid & 1073741824) != 0) {
                                    inCampaign = false;
                                    GameView.sound.stopCurrentPlayer();
                                    if (MenuController.hasSaved()) {
                                        MenuController.clearSave();
                                    }
                                    snap = false;
                                    MenuController.refreshNeeded = true;
                                    MenuController.replaying = false;
                                    if (MenuController.entities[MenuController.selected].kind > -1) {
                                        GameView.sound.preloadSound(MenuController.entities[MenuController.selected].kind, 128, 1);
                                    }
                                } else if ((sid & 536870912) != 0) {
                                    jumpTo(-1, -1);
                                    snap = false;
                                } else if ((sid & 8388608) != 0) {
                                    exitToTitle();
                                    snap = false;
                                } else if ((sid & 4194304) != 0) {
                                    if (resumeAfterLoad) {
                                        MenuController.commitState();
                                        snap = false;
                                        resumeAfterLoad = false;
                                    } else {
                                        GameView.state = 3;
                                        inCampaign = false;
                                        MenuController.refreshNeeded = true;
                                        GameView.setPending(1, MenuController.toLevelId(MenuController.selected), 4);
                                        snap = false;
                                    }
                                } else if ((sid & 16777216) != 0) {
                                    if (flagJ) {
                                        selectedWorld = (sid & 983040) >> 16;
                                        MenuController.pendingLevel = selectedWorld;
                                        MenuController.commitState();
                                    } else {
                                        selectedLevel = (sid & 983040) >> 16;
                                        MenuController.activeLevel = MenuController.levelSlots[selectedLevel][0];
                                        MenuController.activeSlot = MenuController.levelSlots[selectedLevel][1];
                                        if (selectedLevel >= 0) {
                                            GameView.setPending(1, MenuController.toLevelId(MenuController.activeLevel), 2);
                                        }
                                    }
                                    snap = false;
                                } else if ((sid & 1024) != 0) {
                                    fadingOut = true;
                                    lastKey = 0;
                                    GameView.sound.stopCurrentPlayer();
                                    target = SCREEN_INTRO;
                                    targetArg = 0;
                                }
                                // Row 0 on these two confirm screens is the "yes" choice: it
                                // resets scores on SCREEN_RESET_SCORES or runs store op 2 on
                                // SCREEN_SHOP before moving on.
                                if ((currentScreen == SCREEN_RESET_SCORES) && (selectedIndex == 0)) {
                                    resetScoresToDefaults();
                                }
                                if ((currentScreen == SCREEN_SHOP) && (selectedIndex == 0)) {
                                    game.performStoreOp(2);
                                }
                                if (snap) {
                                    enterScreen(target, targetArg);
                                }
                            }
                            break;
                    }
                }
                break;
            // Each slide lasts 3000, counted down by 67 per tick (about 45 ticks); the 0x20000 key
            // ends it early.
            case 256:
                if (transitionTimer > 0) {
                    transitionTimer -= 67;
                    if (transitionTimer <= 0 || (GameView.keysPressed & 0x20000) != 0) {
                        transitionTimer = 0;
                        GameView.consumeKeys(131072);
                    }
                }
                if (transitionTimer <= 0) {
                    // Past the last slide, the intro exits to the title (once the midlet is ready,
                    // when fading out). Other slideshows return to menu state 2 through
                    // switchToMenu.
                    selectedIndex++;
                    if (selectedIndex >= itemCount) {
                        if (currentScreen == SCREEN_INTRO) {
                            if (fadingOut) {
                                if (GameView.midlet.isReady()) {
                                    exitToTitle();
                                } else {
                                    fadingOut = false;
                                    selectedIndex--;
                                    transitionTimer = 2000;
                                    GameView.repaintRequested = true;
                                }
                            } else {
                                exitToTitle();
                            }
                        } else {
                            GameView.state = 2;
                            pageImage = null;
                            pageImageTiled = null;
                            switchToMenu(false, false);
                        }
                        return;
                    } else {
                        // The previous slide's images are released and collected before the next
                        // loads. A missing image or strip is caught and left null, and paint then
                        // skips it.
                        pageImage = null;
                        pageImageTiled = null;
                        System.gc();
                        // Intro slides show string 38, wrapped across the screen minus inner
                        // padding, instead of an image.
                        if (currentScreen == SCREEN_INTRO) {
                            GameView.labelBuffer.delete(0, GameView.labelBuffer.length());
                            setTextLines(GameView.labelBuffer.append(GameStrings.strings[38]), null, GameView.screenWidth - (innerPadding << 1), 3, 0, GameView.bottomY, 0, 0, false);
                        } else {

                            try {
                                this.pageImage = Image.createImage(this.currentImages[selectedIndex]);
                                System.gc();
                            } catch (Exception e) {
                                this.pageImage = null;
                            }
                            try {
                                this.pageImageTiled = Image.createImage("/" + imagePrefix + this.currentImages[selectedIndex].substring(1));
                                System.gc();
                            } catch (Exception e) {
                                this.pageImageTiled = null;
                            }
                        }
                    }
                    GameView.repaintRequested = true;
                    transitionTimer = 3000;
                }
                break;
            case 512:
                buildText();

                sid = screenInfo[currentScreen][1];
                // Screens with 0x2000000 take the 0x20000 key only while the left soft key is
                // active with pointer 2. They then leave to their back target, except
                // SCREEN_RESET, which jumps out of the menus.
                if (((sid & 33554432) != 0) && (GameView.keysPressed & 0x20000) != 0 && GameView.leftSoftActive && GameView.pointerX == 2) {
                    GameView.consumeKeys(-1);
                    if (currentScreen == SCREEN_RESET) {
                        jumpTo(-1, -1);
                    } else {
                        enterScreen((sid & 31) >> 0, (sid & 224) >> 5);
                    }
                    break;
                } else if ((itemCount > 1) && ((GameView.keysPressed & 12288) == 4096)) {
                    GameView.consumeKeys(4096);
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    lineTotal = 0;
                    lineCount = 0;
                    buildText();
                } else if ((itemCount > 1) && ((GameView.keysPressed & 12288) == 8192)) {
                    GameView.consumeKeys(8192);
                    selectedIndex++;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                    lineTotal = 0;
                    lineCount = 0;
                    buildText();
                } else if ((GameView.keysPressed & 3072) == 1024) {
                    scrollLines(-1);
                } else if ((GameView.keysPressed & 3072) == 2048) {
                    scrollLines(1);
                } else if ((forcedTransition || pendingCancel) && ((GameView.keysPressed & 0x20000) != 0 || (cheatE && (GameView.keysPressed & 0x10000) != 0))) {
                    GameView.consumeKeys(-1);
                    if (screenInfo[SCREEN_CONFIRM][0] == 128) {
                        if (restoreInfo) {
                            restoreInfo = false;
                            screenInfo[SCREEN_CONFIRM][0] = savedArg;
                            screenItems[SCREEN_CONFIRM][0] = savedFirst;
                            screenItems[SCREEN_CONFIRM][1] = savedSecond;
                            enterScreen(SCREEN_CONFIRM, 0);
                        } else {
                            pendingCancel = false;
                            enterScreen(SCREEN_MAIN_MENU, 0);
                        }
                    } else {
                        if (forceAbort) {
                            forcedTransition = false;
                            forceAbort = false;
                            GameView.running = false;
                            if (MenuController.loadedFromSave) {
                                jumpTo(-1, -1);
                            } else {
                                MenuController.loadLevel(MenuController.selected);
                            }
                        } else {
                            forcedTransition = false;
                            forceAbort = false;
                            MenuController.refreshNeeded = true;
                            MenuController.requestStart = true;
                            if (forceReset) {
                                forceReset = false;
                                MenuController.commitState();
                            }
                            lineTotal = 0;
                            MenuController.clearSave();
                        }
                    }
                    System.gc();
                } else if ((!forcedTransition || GameView.state != 3) && (GameView.keysPressed & 0x40000) != 0) {
                    GameView.consumeKeys(262144);
                    sid = screenInfo[currentScreen][1];
                    if (inCampaign) {
                        enterScreen((sid & 2031616) >> 16, (sid & 14680064) >> 21);
                    } else {
                        enterScreen((sid & 31) >> 0, (sid & 224) >> 5);
                    }
                }
                GameView.repaintRequested = true;
                break;
            case 768:
                // Left and right switch tables, wrapping over all entities. Each switch resets the
                // scroll and lineCount, so the title is rebuilt for the new table.
                if ((GameView.keysPressed & 12288) == 4096) {
                    GameView.consumeKeys(4096);
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = MenuController.entities.length - 1;
                    }
                    scrollOffset = 0;
                    lineCount = 0;
                    buildText();
                } else if ((GameView.keysPressed & 12288) == 8192) {
                    GameView.consumeKeys(8192);
                    selectedIndex++;
                    if (selectedIndex >= MenuController.entities.length) {
                        selectedIndex = 0;
                    }
                    scrollOffset = 0;
                    lineCount = 0;
                    buildText();
                }
                if ((GameView.keysPressed & 3072) == 1024) {
                    scrollOffset -= scrollStep;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                } else if ((GameView.keysPressed & 3072) == 2048) {
                    scrollOffset += scrollStep;
                    // Example: cellHeights[3] 12, itemHeight 140 and scrollHeight 200 give a
                    // visible span of 140 - 4 - 32 - 4 + 1 = 101, so scrollOffset stops at 98.
                    int maxScroll = scrollHeight - (itemHeight - 4 - (GameView.cellHeights[3] + 4 << 1) - 4 + 1) - 1;
                    if (scrollOffset >= maxScroll) {
                        scrollOffset = maxScroll;
                    }
                }
                // Just after a name is confirmed, the table leaves on 0x20000; otherwise it leaves
                // on 0x40000. Leaving clears the highlight and scrolling.
                sid = scrolling ? 131072 : 262144;
                if ((GameView.keysPressed & sid) != 0) {
                    GameView.consumeKeys(sid);
                    scrolling = false;
                    sid = screenInfo[currentScreen][1];
                    focusIndex = -1;
                    if (inCampaign) {
                        enterScreen((sid & 2031616) >> 16, (sid & 14680064) >> 21);
                    } else {
                        enterScreen((sid & 31) >> 0, (sid & 224) >> 5);
                    }
                }
                GameView.repaintRequested = true;
                break;
            case 1024:
                buildText();
                // The 8192 key cuts a running repeat window short. When the window ends,
                // lastNameKey resets, so the next press of the same key adds a new letter.
                if (keyRepeatTimer > 0) {
                    keyRepeatTimer -= GameView.frameDelta;
                    if (keyRepeatTimer <= 0) {
                        keyRepeatTimer = 0;
                    } else {
                        if ((GameView.keysPressed & 8192) != 0) {
                            keyRepeatTimer = 0;
                        }
                    }
                    if (keyRepeatTimer <= 0) {
                        GameView.consumeKeys(8192);
                        keyRepeatTimer = 0;
                        lastNameKey = -1;
                        GameView.repaintRequested = true;
                    }
                }
                if ((GameView.tickCounter & 7) == 0) {
                    GameView.repaintRequested = true;
                }
                // Each digit press resets keyRepeatTimer to 1500. A different key appends its
                // first letter while the name has fewer than three; the same key, or any key at
                // three letters, rewrites the last letter. Example: starting from "AL", key 2 then
                // 2 gives "ALA", then "ALB".
                for (int i = 0; i < 10; i++) {
                    if ((nameBuffer.length() > 3) || (GameView.keysPressed & (1 << i)) == 0) {
                        continue;
                    }
                    GameView.consumeKeys(1 << i);
                    GameView.repaintRequested = true;
                    keyRepeatTimer = 1500;
                    if (i != lastNameKey) {
                        letterIndex = 0;
                    } else if (++letterIndex >= letterTable[i].length) {
                        letterIndex = 0;
                    }
                    if ((i != lastNameKey) && (nameBuffer.length() < 3)) {
                        nameBuffer.append(letterTable[i][letterIndex]);
                    } else {
                        nameBuffer.setCharAt(nameBuffer.length() - 1, letterTable[i][letterIndex]);
                    }
                    lastNameKey = i;
                }
                // blank stays true only if every character is a space, so a blank name cannot be
                // confirmed.
                nameLength = nameBuffer.length();
                boolean blank = true;
                for (int i = 0; i < nameLength; i++) {
                    if (nameBuffer.charAt(i) != ' ') {
                        blank = false;
                    }
                }
                // 0x24000 covers two keys. Confirming stores the name as defaultName, inserts the
                // score and opens the table at scoreSlot with scrolling set.
                if (((GameView.keysPressed & 0x24000) != 0) && nameLength > 0 && !blank) {
                    GameView.consumeKeys(-1);
                    defaultName = nameBuffer.toString();
                    GameView.inputLocked = false;
                    GameView.running = false;
                    nameEntry = false;
                    scrolling = true;
                    insertScore(MenuController.scoreSlot, cheatG ? Integer.parseInt(MenuController.entities[MenuController.scoreSlot].scoreLabels[0]) + 1000 : MenuController.lastScore);
                    enterScreen(SCREEN_HIGHSCORE_ENTRY, MenuController.scoreSlot);
                } else if ((GameView.keysPressed & 0x40000) != 0) {
                    GameView.consumeKeys(262144);
                    keyRepeatTimer = 0;
                    lastNameKey = -1;
                    if (nameLength > 0) {
                        nameBuffer.deleteCharAt(nameLength - 1);
                        nameLength--;
                        GameView.repaintRequested = true;
                    }
                }
                GameView.repaintRequested = true;
                break;
        }
    }

    /**
     * Stores the view and puts every code, text and name field into its idle state. The four
     * starBuffers slots bound the title length, and the six codeDigits bound the code length.
     */
    public GameLogic(GameView gv) {
        game = gv;

        menuFlags = 2;
        menuFlags |= 1;
        wordBuffer = new StringBuffer();
        focusIndex = -1;
        nameEntry = false;
        codeDigits = new int[6];
        codeIndex = -1;
        hintTimer = 0;
        codeEntry = false;
        cheatC = false;
        cheatE = false;
        cheatD = false;
        cheatF = false;
        cheatG = false;
        cheatH = false;
        cheatI = false;
        lineScroll = 0;
        lineTotal = 0;
        lineCount = 0;
        starBuffers = new StringBuffer[4];
        titleBuffer = new StringBuffer();
        flagJ = true;
        inCampaign = false;
    }

    /**
     * Replaces the two map screens' lists with one pair per group and per level slot. (5 << 24) is
     * 0x4000000 | 0x1000000, so world row i shows only when group i is unlocked. (9 << 24) is
     * 0x8000000 | 0x1000000, so level row i is greyed unless its entity is enabled. Labels come
     * from getSpriteWidth.
     */
    public void buildLevelSlots() {
        int ctr = 0;
        this.screenItems[SCREEN_WORLD_MAP] = new int[MenuController.groups.length << 1];
        for (int i = 0; i < MenuController.groups.length; i++) {
            this.screenItems[SCREEN_WORLD_MAP][ctr << 1] = MenuController.entities[MenuController.groups[i][0]].getSpriteWidth(MenuController.groups[i][1]);
            this.screenItems[SCREEN_WORLD_MAP][(ctr << 1) + 1] = (5 << 24) | (i << 16);
            ctr++;
        }
        this.screenItems[SCREEN_LEVEL_MAP] = new int[MenuController.levelSlots.length << 1];
        for (int i = 0; i < MenuController.levelSlots.length; i++) {
            this.screenItems[SCREEN_LEVEL_MAP][(i << 1)] = MenuController.entities[MenuController.levelSlots[i][0]].getSpriteWidth(-1);
            this.screenItems[SCREEN_LEVEL_MAP][(i << 1) + 1] = (9 << 24) | (i << 16);
        }
    }

    /**
     * Opens the splash, then clears firstShow and showState, so music waits for the 0x100000 key.
     */
    public void resetGame() {
        enterScreen(SCREEN_SPLASH, 0);
        GameView.firstShow = false;
        GameView.showState = 0;
    }

    /**
     * inCampaign is set before enterScreen, so the pause screen keeps the play state and uses the
     * campaign back fields.
     */
    public void enterPause() {
        inCampaign = true;
        enterScreen(SCREEN_PAUSE, 0);
        if (GameView.showState == 0) {
            GameView.sound.playSound((byte) 0, 64, 0);
        }
    }

    /**
     * Empties all 80 pooled lines once the pool exists and zeroes lineTotal, so buildText rewraps
     * the body text.
     */
    public void clearLines() {
        if (lineBuffers != null) {
            for (int i = 79; i >= 0; i--) {
                lineBuffers[i].delete(0, lineBuffers[i].length());
            }
        }
        lineTotal = 0;
    }

    /**
     * Starts each screen with no rows, row 0 selected, the cursor at the top and a 20-pixel width
     * for addItem to grow.
     */
    private static void resetLayout() {
        itemCount = 0;
        selectedIndex = 0;
        cursorY = 0;
        cursorTargetY = 0;
        menuWidth = 20;
    }

    private void exitToTitle() {
        GameView.sound.stopCurrentPlayer();
        GameView.exitRequested = true;
    }

    /**
     * Toggle 0 flips the sound default, stopping or starting music, and does nothing without sound
     * support; dx is not read, so both directions toggle.
     */
    private void handleAction(int id, int dx) {
        switch (id) {
            case 0:
                if (GameView.soundEnabled) {
                    GameView.soundDefault = !GameView.soundDefault;
                    if (!GameView.soundDefault) {
                        GameView.sound.stopCurrentPlayer();
                    } else {
                        GameView.sound.playSound((byte) 0, 64, 0);
                    }
                }
                break;
        }
    }

    /**
     * Leaves the menus: it stores screen and item directly, even -1, drops the campaign flag and
     * passes menuFlags with code 0 to setPending.
     */
    public void jumpTo(int screen, int item) {
        this.currentScreen = screen;
        this.selectedIndex = item;
        inCampaign = false;
        GameView.setPending(1, menuFlags, 0);
    }

    /**
     * Turns SCREEN_CONFIRM into a forced single page showing string group under title type,
     * records how accept should act, and enters it through GameView.game.
     */
    public static void requestScreen(int group, int type, boolean abort, boolean reset) {
        screenInfo[SCREEN_CONFIRM][0] = type;
        screenItems[SCREEN_CONFIRM][0] = group;
        screenItems[SCREEN_CONFIRM][1] = group;
        forceReset = reset;
        forcedTransition = true;
        forceAbort = abort;
        GameView.game.enterScreen(SCREEN_CONFIRM, 0);
    }

    /**
     * True when the entity's level value beats the tenth, lowest score; an equal value does not
     * count.
     */
    public static boolean isNewHighScore(int index) {
        return MenuController.entities[index].level > Integer.parseInt(MenuController.entities[index].scoreLabels[9]);
    }

    /**
     * Writes the score and defaultName into slot 9, then bubble-sorts the ten rows by descending
     * score, swapping names along. Example: with slot 1 at 400 and slot 0 at 500, an inserted 450
     * rises to slot 1.
     */
    public static void insertScore(int index, int val) {
        MenuController.entities[index].scoreLabels[9] = Integer.toString(val);
        MenuController.entities[index].namesLong[9] = defaultName;
        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < 9; i++) {
                if (Integer.parseInt(MenuController.entities[index].scoreLabels[i]) < Integer.parseInt(MenuController.entities[index].scoreLabels[i + 1])) {
                    String tst = MenuController.entities[index].scoreLabels[i];
                    MenuController.entities[index].scoreLabels[i] = MenuController.entities[index].scoreLabels[i + 1];
                    MenuController.entities[index].scoreLabels[i + 1] = tst;
                    tst = MenuController.entities[index].namesLong[i];
                    MenuController.entities[index].namesLong[i] = MenuController.entities[index].namesLong[i + 1];
                    MenuController.entities[index].namesLong[i + 1] = tst;
                    swapped = true;
                }
            }
        } while (swapped);
        // The search runs up from slot 9. Because equal scores are never swapped, a new score
        // equal to an older one stays below it and is the row found.
        focusIndex = 9;
        while (Integer.parseInt(MenuController.entities[index].scoreLabels[focusIndex]) != val) {
            focusIndex--;
        }
        game.performStoreOp(5);
    }

    /**
     * Copies each entity's ten default names and scores over the current ones, then asks
     * GameView.deleteStores to drop the stored data.
     */
    public static void resetScoresToDefaults() {
        for (int x = 0; x < MenuController.entities.length; x++) { // copy defaults
            for (int y = 0; y < 10; y++) {
                MenuController.entities[x].namesLong[y] = MenuController.entities[x].namesShort[y];
                MenuController.entities[x].scoreLabels[y] = MenuController.entities[x].scoresText[y];
            }
        }
        GameView.deleteStores(-1559221480);
    }

    /**
     * Per entity, ten pairs of UTF name and int score. Scores are kept as strings in memory and
     * parsed here; readHighScores expects the same entity count and order.
     */
    synchronized void writeHighScores(DataOutputStream dos) throws IOException {
        if (dos != null) {
            for (int x = 0; x < MenuController.entities.length; x++) {
                for (int y = 0; y < 10; y++) {
                    dos.writeUTF(MenuController.entities[x].namesLong[y]);
                    dos.writeInt(Integer.parseInt(MenuController.entities[x].scoreLabels[y]));
                }
            }
        }
    }

    synchronized void readHighScores(DataInputStream dis) throws IOException {
        if (dis != null) {
            int x;
            for (x = 0; x < MenuController.entities.length; x++) {
                for (int y = 0; y < 10; y++) {
                    MenuController.entities[x].namesLong[y] = dis.readUTF();
                    MenuController.entities[x].scoreLabels[y] = Integer.toString(dis.readInt());
                }
            }
        }
    }

    /**
     * Common header: type t, flagJ, world, level, the three masks and the name. Type 1 adds the
     * selected entity, pending level and loadedFromSave; type 4 the selected entity and its level;
     * type 6 the pending level.
     */
    public synchronized void writeState(DataOutputStream dos, int t) throws IOException {
        if (dos != null) {
            dos.writeInt(t);
            dos.writeBoolean(flagJ);
            dos.writeInt(selectedWorld);
            dos.writeInt(selectedLevel);
            dos.writeInt(unlockedMask);
            dos.writeInt(enabledMask);
            dos.writeInt(claimedMask);
            dos.writeUTF(defaultName);
            switch (t) {
                case 1: {
                    dos.writeByte(MenuController.selected);
                    dos.writeInt(MenuController.pendingLevel);
                    dos.writeBoolean(MenuController.loadedFromSave);
                }
                break;
                case 4: {
                    dos.writeByte(MenuController.selected);
                    dos.writeInt(MenuController.entities[MenuController.selected].level);
                }
                break;
                case 6: {
                    dos.writeInt(MenuController.pendingLevel);
                }
                break;
            }
        }
    }

    /**
     * Reads fields in the order writeState wrote them. Type 4's selected entity and level come
     * back as scoreSlot and lastScore, reopening name entry; types 1 and 6 mark the game running,
     * and 6 also sets resumeAfterLoad.
     */
    public synchronized void readState(DataInputStream dis) throws IOException {
        if (dis != null) {
            int t = dis.readInt();
            GameView.lastSaveType = t;
            flagJ = dis.readBoolean();
            selectedWorld = dis.readInt();
            selectedLevel = dis.readInt();
            unlockedMask = dis.readInt();
            enabledMask = dis.readInt();
            claimedMask = dis.readInt();
            defaultName = dis.readUTF();
            GameView.running = false;
            nameEntry = false;
            resumeAfterLoad = false;
            switch (t) {
                case 1: {
                    GameView.running = true;
                    MenuController.selected = dis.readByte();
                    MenuController.pendingLevel = dis.readInt();
                    MenuController.loadedFromSave = dis.readBoolean();
                }
                break;
                case 4: {
                    nameEntry = true;
                    MenuController.scoreSlot = dis.readByte();
                    MenuController.lastScore = dis.readInt();
                }
                break;
                case 6: {
                    GameView.running = true;
                    resumeAfterLoad = true;
                    MenuController.pendingLevel = dis.readInt();

                }
                break;
            }
        }
    }

    /**
     * Wraps s[start..end) into lineBuffers (all of s when end <= start) and stores the layout: textX
     * and textWidth get start and end, textTop and textBottom get top and bottom, lineWidth the
     * font and textAlign the width txw. Null or empty s leaves lineTotal 0.
     */
    public void setTextLines(StringBuffer s, StringBuffer f, int txw, int font, int top, int bottom, int start, int end, boolean scrollable) {
        lineScroll = 0;
        lineTotal = 0;
        if (s == null || s.length() == 0) {
            return;
        }
        if (end <= start) {
            end = s.length();
        }
        textX = start;
        textWidth = end;
        textTop = top;
        textBottom = bottom;
        scrollableText = scrollable;
        if (lineBuffers == null) {
            lineBuffers = new StringBuffer[80];
            for (int i = 0; i < 80; i++) {
                lineBuffers[i] = new StringBuffer();
            }
        }
        lineWidth = font;
        lineTotal = wrapText(s, lineBuffers, 0, txw, font, start, end);
        // The footer starts one slot after the body, leaving a blank line between them, and is
        // wrapped only when the body used fewer than 79 lines.
        if (f != null && lineTotal < 79) {
            footerLines = wrapText(f, lineBuffers, lineTotal + 1, txw, font, 0, f.length());
            footerGap = 4;
        } else {
            footerLines = 0;
            footerGap = 0;
        }
        textAlign = txw;
    }

    /**
     * Greedy word wrap of input[i..e) into output from idx, measured with font against txw
     * minus a 6-pixel margin. Words are added while they fit, and a word wider than an empty line
     * is split by characters. Returns the number of lines written.
     */
    public int wrapText(StringBuffer input, StringBuffer[] output, int idx, int txw, int font, int i, int e) {
        if (e <= 0) {
            e = input.length();
        }
        int lines = 0;
        if (input.length() == 0) {
            // Empty input gets a single space appended to the caller's buffer, so charAt(i) below
            // has a character to read.
            input.append(" ");
        }
        int margin = 6;
        char z;
        do {
            int k, w = 0;
            if (output[idx] == null) {
                output[idx] = new StringBuffer();
            }
            StringBuffer line = output[idx++];
            line.delete(0, line.length());
            z = input.charAt(i);
            // A space or newline at the start of a line is skipped, so wrapped lines do not begin
            // with the break character.
            if ((z == ' ') || (z == '\n')) {
                i++;
            }
            int words = 0;
            if (i < input.length()) {
                do {
                    int p = i;
                    z = input.charAt(i);
                    // A word runs until a space, newline or end. A space before '!', '?' or ':'
                    // stays in the word, so those marks never start a line, and a break is allowed
                    // right after separatorChar.
                    do {
                        if (z != '\n') {
                            wordBuffer.append(z);
                            w++;
                            ++i;
                            try {
                                z = input.charAt(i);
                            } catch (IndexOutOfBoundsException ex) {
                                z = 0;
                            }
                        }
                    } while (i < e && (
                            (z == ' ' &&
                                    (i + 1 < e &&
                                            (input.charAt(i + 1) == '!' ||
                                                    input.charAt(i + 1) == '?' ||
                                                    input.charAt(i + 1) == ':'
                                            )
                                    )
                            ) ||
                                    ((z != ' ' && z != 0 && z != '\n') && (i > 0) && (input.charAt(i - 1) != separatorChar))
                    )
                    );
                    // If line plus word still fits, the word is appended; otherwise i rewinds to
                    // the word's start, so it opens the next line.
                    k = GameView.measureBuffer(line, font) + GameView.measureBuffer(wordBuffer, font);
                    if (k < txw - margin) {
                        GameView.appendChars(line, wordBuffer);
                        words++;
                    } else {
                        i = p;
                        z = input.charAt(i);
                        // Nothing fits on this line yet, so characters are taken one at a time
                        // until the width is exceeded; the last one is given back to the next
                        // line.
                        if (words == 0) {
                            // a single word wider than the line is split
                            wordBuffer.delete(0, wordBuffer.length());
                            do {
                                wordBuffer.append(input.charAt(i++));
                                w++;
                                k = GameView.measureBuffer(line, font) + GameView.measureBuffer(wordBuffer, font);
                            } while (k < txw - margin);
                            wordBuffer.deleteCharAt(wordBuffer.length() - 1);
                            GameView.appendChars(line, wordBuffer);
                            i--;
                            w--;
                            z = input.charAt(i);
                        }
                    }
                    wordBuffer.delete(0, wordBuffer.length());
                } while (k < txw - margin && z != 0 && z != '\n');
            }
            lines++;
        } while ((z != '\n' || i + 1 < e) && idx < output.length && idx < e && z != 0);

        return lines;
    }

    /**
     * Moves the body one line up or down. Down stops when the last line is visible. Example: a
     * 140-pixel area with lineSpacing 14 shows 10 rows, so 15 lines scroll to at most 5; a
     * scrollable text reserves two arrow glyph heights plus 8 first.
     */
    public void scrollLines(int dir) {
        int visible = 0;
        if (dir < 0) {
            if (lineScroll > 0) {
                lineScroll--;
            }
        } else {
            int lh = MenuController.lineSpacing;
            int b = textBottom;
            if (footerLines > 0) {
                b -= lh * footerLines + footerGap;
            }
            int a = (b - textTop) / lh;
            int k = a;
            if (scrollableText) {
                k = (b - textTop - (MenuController.glyphData[MenuController.indexOf(2, -1, -1) + 0][5] + 4 << 1)) / lh;
            }
            if (lineTotal > a) {
                visible = Math.min(k, lineTotal);
            } else {
                visible = Math.min(a, lineTotal);
            }
            if (lineScroll < lineTotal - visible) {
                lineScroll++;
            }
        }
    }

    /**
     * Draws the footer from the bottom up with a rule above it, then as many body lines from idx
     * as fit, vertically centred, followed by up and down arrows for scrollable overflow. color -1
     * keeps the current colour, and boxClip clips to MenuController's clip box instead of the screen.
     */
    public void paintTextLines(Graphics g, int dx, int idx, int color, boolean sh, boolean boxClip) {
        if (lineTotal == 0 || lineBuffers == null) {
            return;
        }
        int x, y, w, h;
        if (boxClip) {
            x = MenuController.clipX;
            y = MenuController.clipY;
            w = MenuController.clipWidth;
            h = MenuController.clipHeight;
        } else {
            x = 0;
            y = 0;
            w = GameView.screenWidth;
            h = GameView.bottomY;
        }
        if (color == -1) {
            color = g.getColor();
        }
        g.setColor(color);
        int lh = MenuController.lineSpacing;
        int b = textBottom, o;
        if (footerLines > 0) {
            g.setClip(x, y, w, h);
            o = lineTotal + footerLines;
            for (int i = footerLines; i > 0; i--, o--, b -= lh) {
                GameView.drawText(g, lineBuffers[o], null, dx, b, 33, -1, lineWidth, sh, -1, -1);
            }
            g.setClip(x, y, w, h);
            g.setColor(0);
            b -= (footerGap >> 1);
            o = GameView.screenWidth >> 1;
            g.drawLine(dx - (o >> 1), b, dx + (o >> 1), b);
            b -= (footerGap >> 1);
            g.setColor(color);
        }
        // a is the number of rows that fit; k is the number drawn, reduced on scrollable text to
        // leave room for the arrows.
        int a = ((b - textTop) / lh), k = a;
        if (scrollableText) {
            k = (b - textTop - (MenuController.glyphData[MenuController.indexOf(2, -1, -1) + 0][5] + 4 << 1)) / lh;
        }
        int pad = 0;
        if (scrollableText && lineTotal > a) {
            k = Math.min(k, lineTotal);
            // Centres the drawn block. Example: a 140-pixel area with 8 lines of 14 leaves 28
            // pixels, so the first line starts 15 below textTop; pad is half that offset and
            // places the arrows.
            o = textTop + (b - textTop - lh * k >> 1) + 1;
            pad = o - textTop >> 1;
        } else {
            k = Math.min(a, lineTotal);
            o = textTop + (b - textTop - lh * k >> 1) + 1;
        }
        int ln = idx;
        if (ln >= lineTotal) {
            ln = lineTotal - 1;
        }
        g.setClip(x, y, w, h);
        if (lineTotal > 0) {
            for (int i = Math.min(k, lineTotal); i > 0; i--, ln++, o += lh) {
                // A line holding only separatorChar is drawn as a rule textAlign - 20 pixels wide,
                // centred on dx.
                if (lineBuffers[ln].length() == 1 && lineBuffers[ln].charAt(0) == separatorChar) {
                    g.setClip(x, y, w, h);
                    g.setColor(0);
                    g.drawLine(dx - (textAlign >> 1) + 10, o + (lh >> 1), dx + (textAlign >> 1) - 10, o + (lh >> 1));
                    g.setColor(color);
                } else {
                    GameView.drawText(g, lineBuffers[ln], null, dx, o, 17, -1, lineWidth, sh, -1, -1);
                }
            }
        }
        // The up arrow shows while lineScroll is past the top, and the down arrow while lines
        // remain below; both sway with GameView.wobble.
        if (scrollableText && lineTotal > a) {
            int osc = -(GameView.wobble * 4 / 8);
            osc += 2;
            if (lineScroll != 0) {
                MenuController.drawIcon(g, 2, 0, dx, textTop + pad + osc, 3, true, 268435455, 268435455, 268435455, 268435455);
            }
            if (lineScroll + k < lineTotal) {
                MenuController.drawIcon(g, 2, 1, dx, b - pad - osc, 3, true, 268435455, 268435455, 268435455, 268435455);
            }
        }
    }
}
