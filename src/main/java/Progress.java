/*
 * Runs the front-end menus as one state machine. enterState builds the rows of a state from the
 * static menuDefinitions and menuItemData tables. update reads Device.keys once per frame to move
 * the selection, flip pages, collect a name or run an item's action. paint draws the layout that
 * the state's definition selects: item list, timed slideshow, wrapped text pages, ranking table or
 * name entry. Everything is kept in shared static fields, so enterState must run before the first
 * update or paint of a state, and buildSelectionTables or showMessage must fill a state's data
 * before that state is entered. Unlock and completion masks, the player name and ten ranking
 * entries per screen also live here; they are serialized by the read and write methods, whose
 * field order must stay paired.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Progress {
    /**
     * Owner passed to the constructor; static and instance code both call setScene on it.
     */
    private static Device device;
    /**
     * Milliseconds left on the current slideshow slide; update subtracts 67 per call and moves to
     * the next slide when it reaches zero.
     */
    private static int slideTimer;
    public static int startScene;
    /**
     * Starts at -1 and is set to 0 when an item with flag 0x400 is chosen.
     */
    public static int pendingResult = -1;
    /**
     * State entered after the language choice (the splash), and the state a timed session would
     * open when its time runs out.
     */
    public static int introState = 0, timeUpState;
    /**
     * True until a language is chosen; a resume then must not jump to the main menu.
     */
    public static boolean choosingLanguage = true;
    /**
     * Debug settings: a fixed step for long stalls (-1 off) and the frame rate and memory lines.
     */
    public static int frameStep = -1;
    public static boolean showFps = false, showMemory = false;
    private static boolean urlPending = false;
    /**
     * Up to four wrapped title or hint lines. A hintLineCount of 0 tells rebuildHint to refill
     * them from hintText.
     */
    private static StringBuffer[] hintLines;
    private static int hintLineCount;
    private static StringBuffer hintText;
    /**
     * The six digits of a typed cheat code. codeIndex is the next free slot, or -1 while no code
     * is being typed.
     */
    private static int[] codeDigits;
    private static int codeIndex;
    /**
     * Milliseconds the item area keeps blinking after a recognised code; update decays it by 67
     * per call and drawPanel tests it.
     */
    private static int messageTimeout;
    public static boolean cheatsEnabled;
    public static boolean cheatSkipLevels;
    public static boolean cheatMusicOff;
    public static boolean cheatFastMode;
    public static boolean cheatInvincible;
    public static boolean cheatUnlockAll;
    public static boolean cheatNoTimer;
    public static boolean cheatFreeShop;
    /**
     * Picks one of the two actions of a slot item: true applies the slot to
     * SpriteEngine.storyChapter, false opens the linked screen. It also chooses the first row of
     * MENU_MODE.
     */
    private static boolean levelMode;
    /**
     * Slots last chosen in each of the two ways. When MENU_LEVELS and MENU_CHALLENGES are
     * re-entered, they reselect the row whose item id matches.
     */
    private static int selectedSlot;
    private static int pendingSlot;
    /**
     * True while the ranking table shows a score that was just entered; the table then closes on
     * select instead of back and shows only the left soft key.
     */
    private static boolean showingNewScore = false;
    /**
     * Ranking row to highlight on the table of SpriteEngine.rankScreen, or -1 for none.
     */
    private static int highlightRow;
    /**
     * Scroll step of the ranking list: half the height of font size 3.
     */
    private static int scrollStep = Device.cellHeights[3] >> 1;
    /**
     * Pixel scroll of the ranking list, and the full height of its ten rows. paint computes
     * scrollRange and update uses it to clamp scrolling.
     */
    private static int scrollOffset;
    private static int scrollRange;
    /**
     * Bit n opens screen link n. In completedMask, bit n marks screen n as done.
     */
    public static int unlockedMask;
    public static int completedMask = 0;
    private Image backgroundImage;
    /**
     * Images shown one per slide: splashImages in state 0, splashPaths in other slideshow states.
     * currentImagePaths points at the active array.
     */
    private static String[] splashImages = {"/TM_176x208.png", "/Behemoth_splash_176x208.png", "/Game_Splash_EUR_176x208.png"};
    private static String[] splashPaths = {"/splash"};
    private static String[] currentImagePaths;
    /**
     * Name entry holds at most three characters. lastKey is the digit key whose character is still
     * being cycled, charTimeout the milliseconds before that character is fixed, and
     * charCycleIndex its position in keyChars.
     */
    private static StringBuffer entryBuffer = new StringBuffer();
    private static int entryLength = 0;
    private static int lastKey = -1;
    private static int charTimeout;
    private static int charCycleIndex = 0;
    // Characters cycled through by repeated presses of keys 0-9 during name entry.
    private static final char[][] keyChars = {{' ', '0'}, {'1', '.', '-', '!', '?', '\u00a1', '\u00bf'},
            {'A', 'B', 'C', '2', '\u00c0', '\u00c1', '\u00c2', '\u00c3', '\u00c4', '\u00c5', '\u00c6'},
            {'D', 'E', 'F', '3', '\u00c8', '\u00c9', '\u00ca', '\u00cb'},
            {'G', 'H', 'I', '4', '\u00cc', '\u00cd', '\u00ce', '\u00cf'}, {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d5', '\u00d6', '\u00d8'},
            {'P', 'Q', 'R', 'S', '7', '\u00df'}, {'T', 'U', 'V', '8', '\u00d9', '\u00da', '\u00db', '\u00dc'},
            {'W', 'X', 'Y', 'Z', '9'}};
    /**
     * Name shown when the entry screen opens; each accepted entry replaces it, and it is saved
     * with the state.
     */
    private static String playerName = "ALN";
    public static boolean nameEntryActive;
    /**
     * Shared line buffer of up to 80 lines, used by setWrappedText, drawWrappedText and
     * scrollText. A lineCount of 0 means nothing is wrapped yet.
     */
    private static StringBuffer[] wrappedLines = null;
    public static int lineScroll;
    public static int lineCount;
    private static int textAlign;
    /**
     * Vertical bounds that wrapped text is centred and scrolled within. drawPanel and the
     * name-entry paint set them.
     */
    public static int regionTop;
    public static int regionBottom;
    private static int wrapWidth;
    private static boolean textScrollable;
    /**
     * Hands out the MENU_ ids in the static block; the same ids index menuDefinitions and
     * menuItemData.
     */
    private static int idCounter;
    private static int MENU_INTRO;
    public static final int MENU_HELP;
    private static int MENU_ABOUT;
    private static int MENU_OPTIONS;
    private static int MENU_NOTICE;
    private static int MENU_RESET_NOTICE;
    private static int MENU_HIGHSCORES;
    public static final int MENU_SOUND;
    private static int MENU_PAUSE;
    public static final int MENU_CONFIRM;
    public static final int MENU_MAIN;
    private static int MENU_MORE_GAMES_INFO;
    private static int MENU_MORE_GAMES;
    public static final int MENU_ENTER_NAME;
    private static int MENU_MODE;
    private static int MENU_LEVELS;
    public static final int MENU_CHALLENGES;
    private static int MENU_NEW_GAME_CONFIRM;
    private static int MENU_RESET_SCORES;
    private static int MENU_QUIT_CONFIRM;
    public static int currentState;
    // Per state: {title text id, layout and back-navigation flags}.
    public static final int[][] menuDefinitions;
    // Per state: item data, as {text id, item flags} pairs for list layouts.
    public static int[][] menuItemData;
    /**
     * Outer panel rectangle. The items rectangle below is the panel minus padding and minus any
     * hint block.
     */
    private static int panelX;
    private static int panelTop;
    private static int panelWidth;
    private static int panelHeight;
    private static int scrollCurrent;
    private static int scrollTarget;
    private static int itemsX;
    private static int itemsTop;
    private static int itemsWidth;
    private static int itemsHeight;
    /**
     * Means a different thing per layout: the list row, the page number of text, the screen shown
     * in the ranking table, or the slide index of a slideshow (-1 before the first slide).
     */
    public static int selectedIndex;
    private static int itemCount;
    /**
     * Set from definition flag 0x4000000; the title lines are then drawn centred just above the
     * items instead of in the top bar.
     */
    private static boolean titleAboveItems;
    // Per row: {value, text id, height, y offset, flags}.
    private static int[][] itemRows;
    /**
     * While false, the last About page is left out.
     */
    public static boolean showLastAboutPage;
    /**
     * Text ids of the Help pages, and the page mask they were built from; they are rebuilt only
     * when that mask changes.
     */
    private static int[] rowIds;
    private static int rowMask;
    public static boolean inGame;
    /**
     * True while a dialog opened by showMessage waits; exitAfterDialog and saveOnExit choose what
     * closing it does.
     */
    public static boolean awaitingReply;
    public static boolean saveOnExit;
    public static boolean exitAfterDialog;
    /**
     * Set only by a kind-6 load, and it allows one continue that resumes the saved cycle.
     */
    private static boolean continueAvailable;
    /**
     * Title and text ids of a confirm dialog that was parked while a completion announcement
     * borrowed MENU_CONFIRM.
     */
    private static int savedConfirmTitle;
    private static int savedConfirmLow;
    private static int savedConfirmHigh;
    /**
     * Completed screens already announced. enterState announces one differing bit per call.
     */
    public static int prevCompletedMask;
    private static boolean confirmRestorePending;
    private static boolean messageShown;
    private static int padding;
    private static int smallPadding;
    private static int bigPadding;
    /**
     * Scratch buffer holding the word wrapText is currently measuring.
     */
    private StringBuffer wrapBuffer;

    static {
        // The counter ends at 2, so MENU_INTRO takes 1, state 0 stays the splash, and the others
        // run from MENU_HELP = 2 to MENU_QUIT_CONFIRM = 20. Every id must fit in five bits,
        // because targets are stored in 5-bit fields.
        idCounter = 0;
        idCounter = 1;
        idCounter = 2;
        MENU_INTRO = 1;
        MENU_HELP = idCounter++;
        MENU_ABOUT = idCounter++;
        MENU_OPTIONS = idCounter++;
        MENU_NOTICE = idCounter++;
        MENU_RESET_NOTICE = idCounter++;
        MENU_HIGHSCORES = idCounter++;
        MENU_SOUND = idCounter++;
        MENU_PAUSE = idCounter++;
        MENU_CONFIRM = idCounter++;
        MENU_MAIN = idCounter++;
        MENU_MORE_GAMES_INFO = idCounter++;
        MENU_MORE_GAMES = idCounter++;
        MENU_ENTER_NAME = idCounter++;
        MENU_MODE = idCounter++;
        MENU_LEVELS = idCounter++;
        MENU_CHALLENGES = idCounter++;
        MENU_NEW_GAME_CONFIRM = idCounter++;
        MENU_RESET_SCORES = idCounter++;
        MENU_QUIT_CONFIRM = idCounter++;
        // The second word packs these fields. Bits 0-4 hold the back state outside play and bits
        // 5-7 the item id to preselect there. Bits 8-11 hold the layout: 0 list, 256 slideshow,
        // 512 text, 768 table, 1024 name entry. 0x2000 allows code entry, 0x4000 makes back resume
        // play, 0x8000 restores the earlier choice. Bits 16-20 and 21-23 hold the back target in
        // play. 0x1000000 sends back through openScreen, 0x2000000 marks a dismissable notice,
        // 0x4000000 puts the title above the items. Example: MENU_MAIN | 0x40 means state 11 with
        // item id 2.
        menuDefinitions = new int[][]{{-1, 256}, {-1, 256},
                {13, MENU_OPTIONS | 0x80 | MENU_PAUSE << 16 | 0x600000 | 0x2000 | 0x200},
                {15, MENU_OPTIONS | 0x2000 | 0xa0 | 0x200}, {14, MENU_MAIN | 0x40},
                {33, MENU_OPTIONS | 0x60 | 0x2000000 | 0x200}, {127, 167772672},
                {31, MENU_MAIN | 0x60 | 0x300}, {18, MENU_MAIN | 0x1000000}, {3, 16384}, {-1, 512},
                {60, MENU_QUIT_CONFIRM | 0x20}, {61, MENU_MAIN | 0x80 | 0x200}, {62, MENU_MAIN | 0x80 | 0x4000000},
                {24, 1024}, {27, MENU_MAIN | 0x20 | 0x8000}, {28, MENU_MODE | 0x8000}, {29, MENU_MODE | 0x8000},
                {23, MENU_MAIN | 0x20 | 0x4000000}, {39, MENU_OPTIONS | 0x60 | 0x4000000},
                {36, MENU_MAIN | 0xa0 | MENU_PAUSE << 16 | 0x800000 | 0x4000000}};
        // Item flags for list states. Bits 0-4 and 5-7 hold the target state and the id to
        // preselect, and 0x300 the row kind (0 plain, 256 option). Other bits: 0x800 needs texts
        // 144 and 145, bits 16-19 the item id, 0x100000 and 0x200000 sound enabled or available,
        // 0x1000000 a slot choice, 0x2000000 disabled, 0x4000000 an unlock bit needed. Slideshow
        // states list one fill colour per slide, and text states a first and last text id; the -1
        // entries are filled by buildSelectionTables or showMessage.
        menuItemData = new int[][]{{16777215, 16777215, 16772096}, {0}, {-1, -1}, {59},
                {18, 2097408, 33, MENU_RESET_SCORES | 0x20 | 0x30000, 13, MENU_HELP | 0x40000, 15,
                MENU_ABOUT | 0x50000}, {40}, {126}, {31}, {18, 2097408},
                {11, 1073741824, 35, 536936448, 18, 2228480, 13, MENU_HELP | 0x30000, 6,
                MENU_QUIT_CONFIRM | 0x20 | 0x40000},
                {-1, -1},
                {11, 5242880, 12, MENU_MODE | 0x10000000 | 0x10000, 14, MENU_OPTIONS | 0x20000, 30,
                MENU_HIGHSCORES | 0x30000, 61, 0x800 | MENU_MORE_GAMES | 0x20 | 0x40000, 6,
                MENU_QUIT_CONFIRM | 0x20 | 0x50000},
                {63, 63}, {17, 0x400 | MENU_MORE_GAMES_INFO, 16, MENU_MAIN | 0x80 | 0x10000},
                {-1}, {26, 0x2000 | MENU_LEVELS, 25, 0x2000 | MENU_CHALLENGES | 0x10000}, {-1}, {-1},
                {17, MENU_MODE, 16, MENU_MAIN | 0x20 | 0x10000},
                {17, MENU_NOTICE | 0x60, 16, MENU_OPTIONS | 0x60 | 0x10000},
                {17, MENU_INTRO, 16, MENU_MAIN | 0x10000 | 0x80000000}};
        // Eleven rows, the most any state can show; addRow drops further items.
        itemRows = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
        showLastAboutPage = false;
        rowIds = null;
        rowMask = 0;
        inGame = false;
        awaitingReply = false;
        saveOnExit = false;
        exitAfterDialog = false;
        continueAvailable = false;
        prevCompletedMask = 0;
        confirmRestorePending = false;
        messageShown = false;
        padding = 6;
        smallPadding = 3;
        bigPadding = padding + 4;
    }

    /**
     * Switches to the given state and rebuilds its rows, panel size and hint text. screenIndex is the
     * item id to preselect in lists, or the screen to show in the ranking table. It may show a
     * completion announcement instead, re-entering itself for MENU_CONFIRM and returning early.
     */
    public final void enterState(int state, int screenIndex) {
        itemCount = 0;
        selectedIndex = 0;
        scrollCurrent = 0;
        scrollTarget = 0;
        // Minimum width; addRow widens it to the widest row text.
        panelWidth = 20;
        messageTimeout = 0;
        if (inGame) {
            SpriteEngine.needsRefresh = true;
        }
        hintLineCount = 0;
        currentState = state;
        Device.inputLocked = false;
        // A title of 128 marks the confirm dialog as already showing an announcement, so it does
        // not start another.
        boolean confirmPopup = currentState == MENU_CONFIRM && menuDefinitions[MENU_CONFIRM][0] != 128;
        boolean mainMenu = currentState == MENU_MAIN;
        // Announce every newly completed screen before showing the requested state.
        if ((confirmPopup || mainMenu) && completedMask != prevCompletedMask) {
            // A real confirm dialog is parked: its title and text ids are saved so update can
            // reopen it after the announcement is dismissed.
            if (confirmPopup) {
                savedConfirmTitle = menuDefinitions[MENU_CONFIRM][0];
                savedConfirmLow = menuItemData[MENU_CONFIRM][0];
                savedConfirmHigh = menuItemData[MENU_CONFIRM][1];
                confirmRestorePending = true;
            } else {
                messageShown = true;
            }
            // Picks only the lowest newly completed screen and marks it announced, so each entry
            // shows at most one announcement. Example: completed 0b110 with announced 0b010 picks
            // screen 2 and leaves both masks at 0b110.
            int newlyCompleted = -1;
            for (int screen = 0; screen < SpriteEngine.screens.length; screen++) {
                if (newlyCompleted < 0 && (completedMask & 1 << screen) != 0 && (prevCompletedMask & 1 << screen) == 0) {
                    prevCompletedMask |= 1 << screen;
                    newlyCompleted = screen;
                }
            }
            // Once every completed screen has been announced, the last kind of save
            // (Device.lastSaveType) is written again, so the announced mask is kept.
            if (completedMask == prevCompletedMask) {
                device.performStoreOp(Device.lastSaveType);
            }
            // A screen whose getCompletionText() is -1 gets no dialog, and the requested state then opens
            // normally.
            if (newlyCompleted > -1 && SpriteEngine.screens[newlyCompleted].getCompletionText() > -1) {
                // The dialog shows the single text id from getCompletionText(). The recursion ends because
                // the chosen bit is already in prevCompletedMask.
                menuDefinitions[MENU_CONFIRM][0] = 128;
                menuItemData[MENU_CONFIRM][0] = SpriteEngine.screens[newlyCompleted].getCompletionText();
                menuItemData[MENU_CONFIRM][1] = SpriteEngine.screens[newlyCompleted].getCompletionText();
                enterState(MENU_CONFIRM, 0);
                return;
            }
        }
        if (currentState == MENU_HELP) {
            // Collect the help pages (text ids 43-49) of unlocked and completed screens.
            int pageMask = 0;
            // Starts at 1 to count the fixed first page, text 42. Each bit is a text id minus 43.
            // Example: an unlocked link whose screen spans 43 to 44, plus a completed screen
            // spanning 44 to 45, sets bits 0-2 and gives pages 42, 43, 44 and 45.
            int pageCount = 1;
            for (int link = 0; link < SpriteEngine.screenLinks.length; link++) {
                if ((unlockedMask & 1 << link) != 0) {
                    int first = SpriteEngine.screens[SpriteEngine.screenLinks[link][0]].getHelpPage(false);
                    int last = SpriteEngine.screens[SpriteEngine.screenLinks[link][0]].getHelpPage(true);
                    for (int page = first; page <= last; page++) {
                        int bit = 1 << page - 43;
                        if ((pageMask & bit) == 0) {
                            pageMask |= bit;
                            pageCount++;
                        }
                    }
                }
            }
            // Completed screens add their pages too; the mask test keeps a page that both loops
            // find from being counted twice.
            for (int screen = 0; screen < SpriteEngine.screens.length; screen++) {
                if ((completedMask & 1 << screen) != 0) {
                    int first = SpriteEngine.screens[screen].getHelpPage(false);
                    int last = SpriteEngine.screens[screen].getHelpPage(true);
                    for (int page = first; page <= last; page++) {
                        int bit = 1 << page - 43;
                        if ((pageMask & bit) == 0) {
                            pageMask |= bit;
                            pageCount++;
                        }
                    }
                }
            }
            // Rebuilt only when the set of pages changes; pages stay in ascending text id order
            // after the fixed first page.
            if (rowIds == null || pageMask != rowMask) {
                rowIds = null;
                rowIds = new int[pageCount];
                rowMask = pageMask;
                int row = 0;
                rowIds[row++] = 42;
                for (int page = 43; page < 50; page++) {
                    if ((rowMask & 1 << page - 43) != 0) {
                        rowIds[row++] = page;
                    }
                }
            }
        }
        if (currentState == MENU_QUIT_CONFIRM) {
            menuDefinitions[MENU_QUIT_CONFIRM][0] = SpriteEngine.showSound && Device.soundEnabled ? 37 : 36;
        }
        // Layout bits 8-11 decide how the rows are built.
        int definition = menuDefinitions[currentState][1];
        switch (definition & 0xf00) {
            case 0: {
                // Row to select first: the row whose item id (bits 16-19) equals screenIndex,
                // otherwise the top row.
                int initialRow = 0;
                for (int item = 0; item < menuItemData[currentState].length; item += 2) {
                    int itemFlags = menuItemData[currentState][item + 1];
                    int textId = menuItemData[currentState][item];
                    int itemId = (itemFlags & 0xf0000) >> 16;
                    // An item is skipped when flag 0x800 is set and text 144 or 145 is missing. It
                    // is also skipped when 0x100000 or 0x200000 asks for sound enabled or
                    // available and that is false.
                    if (((itemFlags & 0x800) == 0 || GameStrings.strings[144] != null && GameStrings.strings[145] != null)
                            && ((itemFlags & 0x100000) == 0 || Device.soundEnabled)
                            && ((itemFlags & 0x200000) == 0 || Device.soundAvailable)) {
                        // Items with 0x4000000 appear only when the bit of their id is set in
                        // unlockedMask.
                        if ((itemFlags & 0x4000000) != 0 && (unlockedMask & 1 << itemId) == 0) {
                            continue;
                        }
                        // Items with 0x8000000 stay listed but turn disabled, showing text 32,
                        // until the screen their slot links to is completed.
                        if ((itemFlags & 0x8000000) != 0) {
                            int screen = SpriteEngine.slotLinks[itemId][0];
                            if ((completedMask & 1 << screen) == 0) {
                                itemFlags |= 0x2000000;
                                textId = 32;
                            }
                        }
                        if (itemId == screenIndex) {
                            initialRow = itemCount;
                        }
                        // A plain row is one text line plus 20 pixels; an option row holds a label
                        // and a value box, two lines plus 32. Example: with a font height of 14
                        // that gives 34 and 60 pixels.
                        int rowHeight;
                        switch (itemFlags & 0x300) {
                            case 0:
                                rowHeight = Device.cellHeights[3] + 20;
                                break;
                            case 256:
                                rowHeight = (Device.cellHeights[3] << 1) + 12 + 20;
                                break;
                            default:
                                rowHeight = 0;
                                break;
                        }
                        addRow(itemId, textId, rowHeight, itemFlags);
                    }
                }
                // The panel is at least two thirds of the screen width, or the widest row plus 12
                // of padding and 8, and is centred. Example: on a 176-wide screen whose rows are
                // at most 90 wide, max(117, 110) = 117.
                panelWidth = Math.max((Device.screenWidth << 1) / 3, panelWidth + (padding << 1) + 8);
                panelX = Device.halfWidth - (panelWidth >> 1);
                panelTop = 52;
                panelHeight = Device.screenHeight - panelTop;
                // States flagged 0x8000 restore the earlier choice. MENU_MODE uses
                // levelMode; the level and challenge lists look for the stored slot,
                // searching from the bottom.
                if ((definition & 0x8000) != 0) {
                    if (state == MENU_MODE) {
                        initialRow = levelMode ? 0 : 1;
                    } else if (state == MENU_LEVELS) {
                        for (int row = itemCount - 1; row >= 0; row--) {
                            if ((itemRows[row][4] & 0xf0000) >> 16 == selectedSlot) {
                                initialRow = row;
                                break;
                            }
                        }
                    } else if (state == MENU_CHALLENGES) {
                        for (int row = itemCount - 1; row >= 0; row--) {
                            if ((itemRows[row][4] & 0xf0000) >> 16 == pendingSlot) {
                                initialRow = row;
                                break;
                            }
                        }
                    }
                }
                titleAboveItems = (definition & 0x4000000) != 0;
                // Centres the chosen row at once, with no easing.
                selectRow(initialRow, false);
                break;
            }
            case 256:
                // Each slideshow row stores a fill colour. selectedIndex of -1 makes the first
                // update advance to slide 0 and load it.
                for (int item = 0; item < menuItemData[currentState].length; item++) {
                    addRow(menuItemData[currentState][item], -1, -1, 0);
                }
                selectedIndex = -1;
                if (currentState == 0) {
                    currentImagePaths = splashImages;
                    break;
                }
                currentImagePaths = splashPaths;
                break;
            case 512:
                // Help rows come from rowIds built above. Other text states list every text id
                // from first to last, so a single id gives one page.
                if (currentState == MENU_HELP) {
                    for (int row = 0; row < rowIds.length; row++) {
                        itemRows[row][1] = rowIds[row];
                    }
                    itemCount = rowIds.length;
                } else {
                    int first = menuItemData[currentState][0];
                    int last = menuItemData[currentState].length > 1 ? menuItemData[currentState][1] : first;
                    int row = 0;
                    int textId = first;
                    while (textId <= last) {
                        itemRows[row][1] = textId;
                        itemCount++;
                        textId++;
                        row++;
                    }
                    // About hides its last page unless showLastAboutPage is set.
                    if (currentState == MENU_ABOUT && !showLastAboutPage) {
                        itemCount--;
                    }
                }
                // Only the notice is a centred panel; other text states fill the screen width.
                if (currentState == MENU_NOTICE) {
                    panelWidth = Math.max((Device.screenWidth << 1) / 3, panelWidth + (padding << 1) + 8);
                    panelX = Device.halfWidth - (panelWidth >> 1);
                } else {
                    panelX = 0;
                    panelWidth = Device.screenWidth;
                }
                panelTop = 52;
                panelHeight = Device.screenHeight - panelTop;
                break;
            case 768:
                // One row per screen holds that screen's screenId text; selectedIndex is the
                // screen whose ten entries are shown.
                selectedIndex = screenIndex;
                itemCount = SpriteEngine.screens.length;
                for (int screen = 0; screen < SpriteEngine.screens.length; screen++) {
                    itemRows[screen][1] = SpriteEngine.screens[screen].nameText;
                }
                scrollOffset = 0;
                panelTop = 52;
                panelHeight = Device.screenHeight - panelTop;
                panelX = 0;
                panelWidth = Device.screenWidth;
                break;
            case 1024:
                // The entry starts from the last accepted name.
                entryBuffer.delete(0, entryBuffer.length());
                entryBuffer.append(playerName);
                nameEntryActive = true;
                Device.inputLocked = true;
                panelWidth = Device.screenWidth - 16;
                break;
            default:
                break;
        }
        // Emptying all 80 lines and zeroing lineCount below makes rebuildHint wrap the new state's
        // text.
        if (wrappedLines != null) {
            for (int line = 79; line >= 0; line--) {
                wrappedLines[line].delete(0, wrappedLines[line].length());
            }
        }
        lineCount = 0;
        slideTimer = 0;
        // Clears keys held across the switch, so that a press does not act again in the new state.
        Device.consumeKeys(-1);
        Device.needsRepaint = true;
        // Splash and intro states use screen mode 1. Other states switch to mode 2, except in play
        // or while a dialog is open over mode 3.
        if (currentState != 0 && currentState != MENU_INTRO) {
            if (!inGame && (!awaitingReply || Device.showState != 3)) {
                Device.showState = 2;
            }
        } else {
            Device.showState = 1;
            slideTimer = 0;
            SpriteEngine.releaseImages(2);
        }
        // Runs last because it needs the rows and panelWidth set above.
        rebuildHint();
        System.gc();
    }

    /**
     * Makes row current and aims the scroll at its centre. With animate, update eases
     * scrollCurrent half the remaining distance per call; otherwise the scroll jumps there.
     * Example: a row at offset 68 with height 34 aims at 85, and from 0 the eased values are 42,
     * 63, 74 and so on.
     */
    private static void selectRow(int row, boolean animate) {
        selectedIndex = row;
        if (animate) {
            scrollTarget = itemRows[row][3] + (itemRows[row][2] >> 1);
            return;
        }
        scrollTarget = scrollCurrent = itemRows[row][3] + (itemRows[row][2] >> 1);
    }

    /**
     * Appends a row below the previous one (offset = previous offset + previous height) and widens
     * panelWidth to fit its text. Past eleven rows the item is silently dropped. An option row
     * must also fit two arrow sprites and the wider of texts 20 and 19.
     */
    private void addRow(int value, int textId, int height, int flags) {
        if (itemCount >= 11) {
            return;
        }
        int[] row = itemRows[itemCount];
        row[0] = value;
        row[1] = textId;
        row[2] = height;
        row[3] = itemCount == 0 ? 0 : itemRows[itemCount - 1][3] + itemRows[itemCount - 1][2];
        row[4] = flags;
        itemCount++;
        if (textId >= 0) {
            int width = Device.textWidth(GameStrings.strings[textId], 3);
            if ((flags & 0x300) == 256) {
                // The shift binds looser than the additions, so this is twice the sprite table
                // width plus 8.
                int arrowsWidth = SpriteEngine.frames[SpriteEngine.frameIndex(2, -1, -1) + 2][4] + 4 + 4 << 1;
                int valueWidth;
                switch (flags & 0x7000) {
                    case 0: {
                        int onWidth = Device.textWidth(GameStrings.strings[20], 3);
                        int offWidth = Device.textWidth(GameStrings.strings[19], 3);
                        valueWidth = onWidth > offWidth ? onWidth : offWidth;
                        break;
                    }
                    default:
                        valueWidth = 0;
                        break;
                }
                int total;
                if ((total = arrowsWidth + valueWidth) > width) {
                    width = total;
                }
            }
            if (width > panelWidth) {
                panelWidth = width;
            }
        }
    }

    /**
     * Fills the background for the current layout and computes the items rectangle, then copies
     * its bounds into regionTop and regionBottom for drawWrappedText. With framed it also draws
     * the list frame, makes room for hint lines above the items, and blinks the area while
     * messageTimeout is running.
     */
    private static void drawPanel(Graphics graphics, boolean framed) {
        boolean table = (menuDefinitions[currentState][1] & 0xf00) == 768;
        boolean page = currentState != MENU_NOTICE && (menuDefinitions[currentState][1] & 0xf00) == 512;
        if (table) {
            graphics.setColor(16378957);
            graphics.fillRect(0, panelTop, Device.screenWidth, panelHeight);
        } else if (page) {
            graphics.setColor(10013184);
            graphics.setClip(0, 0, Device.screenWidth, Device.screenHeight);
            graphics.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
        } else if (!inGame && (!awaitingReply || Device.showState != 3)) {
            graphics.setColor(6724044);
            graphics.setClip(0, panelTop, Device.screenWidth, panelHeight);
            graphics.fillRect(0, panelTop, Device.screenWidth, panelHeight);
            SpriteEngine.drawBackground(graphics, 0, panelTop, Device.screenWidth, panelHeight, true);
        }
        if (!table && !page) {
            itemsX = panelX + padding;
            itemsWidth = panelWidth - (padding << 1);
            itemsTop = panelTop;
            itemsHeight = panelHeight;
        } else {
            // Tables and text pages use the larger side padding; the table also gives up 4 more
            // pixels at the bottom.
            itemsX = panelX + bigPadding;
            itemsWidth = panelWidth - (bigPadding << 1);
            itemsTop = panelTop + smallPadding;
            if (table) {
                itemsHeight = panelHeight - (smallPadding << 1) - 4;
            } else {
                itemsHeight = panelHeight - (smallPadding << 1);
            }
        }
        if (framed) {
            if (!table && !page) {
                SpriteEngine.drawFrame(graphics, panelX, panelTop, panelWidth, panelHeight, 12);
            }
            if (titleAboveItems) {
                // Hint lines above the items push the item area down by their height plus 8.
                int hintHeight = hintLineCount * SpriteEngine.lineHeight + 8;
                itemsTop += hintHeight;
                itemsHeight -= hintHeight + 4;
            }
            boolean outlined = false;
            if (messageTimeout > 0) {
                // Blink the item area while a cheat confirmation is shown.
                if ((Device.tickCounter & 4) != 0) {
                    graphics.setColor(10289052);
                    graphics.fillRect(itemsX, itemsTop, itemsWidth, itemsHeight);
                }
                outlined = true;
            }
            if (outlined) {
                graphics.setColor(0);
                graphics.drawRect(itemsX - 1, itemsTop - 1, itemsWidth + 2 - 1, itemsHeight + 2 - 1);
            }
            graphics.setClip(0, 0, Device.screenWidth, Device.screenHeight);
        }
        regionTop = itemsTop;
        regionBottom = itemsTop + itemsHeight;
    }

    /**
     * Draws the top bar and the title lines. For text pages or tables with several entries it also
     * draws side arrows that point to left/right paging. The title sits centred above the items
     * when titleAboveItems is set; otherwise it is right-aligned in the top bar, unless the top-right
     * sprite is drawn there.
     */
    private static void drawChrome(Graphics graphics, int layout) {
        SpriteEngine.drawFrame(graphics, 0, 0, Device.screenWidth, panelTop, 2);
        boolean hintAtRight = true;
        SpriteEngine.drawSprite(graphics, 4, 0, 0, panelTop - 2, 36, true, 268435455, 268435455, 268435455, 268435455);
        if (currentState == MENU_MAIN || currentState == MENU_SOUND || titleAboveItems) {
            SpriteEngine.drawSprite(graphics, 4, 1, Device.screenWidth - 4, 4, 24, true, 268435455, 268435455, 268435455,
                    268435455);
            hintAtRight = false;
        }
        if ((titleAboveItems || hintAtRight) && hintLineCount > 0) {
            int x;
            int y;
            int anchor;
            if (titleAboveItems) {
                x = Device.halfWidth;
                y = itemsTop - 10 + 5;
                anchor = 33;
            } else {
                x = Device.screenWidth - 10;
                y = panelTop - 10 - 5;
                anchor = 40;
            }
            // Lines are drawn from the last one upward, so the block ends at its anchor y.
            int line = hintLineCount - 1;
            while (line >= 0) {
                Device.drawText(graphics, hintLines[line], null, x, y, anchor, 3, -1, -1);
                line--;
                y -= SpriteEngine.lineHeight;
            }
        }
        boolean arrows = false;
        switch (layout & 0xf00) {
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
            default:
                break;
        }
        if (arrows) {
            // The offset grows with Device.wobble and pushes both arrows outward.
            int bounce = (Device.wobble << 2) / 8;
            SpriteEngine.drawSprite(graphics, 2, 2, itemsX - 2 - bounce, itemsTop + (itemsHeight >> 1), 3, true, 268435455,
                    268435455, 268435455, 268435455);
            SpriteEngine.drawSprite(graphics, 2, 3, itemsX + itemsWidth + 2 + bounce, itemsTop + (itemsHeight >> 1), 3,
                    true, 268435455, 268435455, 268435455, 268435455);
        }
    }

    /**
     * Draws the current state according to its layout and finishes by setting the soft-key labels;
     * -1 leaves a key blank.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, Device.screenWidth, Device.screenHeight);
        int leftKey = -1;
        int rightKey = -1;
        int definition = menuDefinitions[currentState][1];
        // Shift of the selected row's text: scale*4/8 - 2.
        int bounce = (Device.wobble << 2) / 8;
        bounce -= 2;
        switch (definition & 0xf00) {
            case 0: {
                drawPanel(graphics, true);
                int top = itemsTop;
                int bottom = top + itemsHeight;
                int x = itemsX;
                // Rows are placed so that the offset scrollCurrent sits at the middle of the item
                // area; only rows that overlap the area are drawn.
                int y = itemsTop + (itemsHeight >> 1) - scrollCurrent;
                int width = itemsWidth;
                int row = 0;
                while (row < itemCount) {
                    int height = itemRows[row][2];
                    if (y + height >= top) {
                        if (y > bottom) {
                            break;
                        }
                        // Disabled rows (0x2000000) get a different highlight colour.
                        boolean enabled = (itemRows[row][4] & 0x2000000) == 0;
                        if (row == selectedIndex) {
                            graphics.setClip(0, top, Device.screenWidth, bottom - top);
                            graphics.setColor(enabled ? 10013184 : 13421755);
                            graphics.fillRect(x, y, width - 1, height);
                            graphics.setColor(0);
                            graphics.drawRect(x, y, width - 1, height - 1);
                        }
                        switch (itemRows[row][4] & 0x300) {
                            case 0:
                                Device.drawText(graphics, null, GameStrings.strings[itemRows[row][1]], x + (width >> 1),
                                        y + (height >> 1) + (row == selectedIndex ? bounce : 0), 3, 3, top, bottom);
                                break;
                            case 256: {
                                int labelY = y + 10;
                                Device.drawText(graphics, null, GameStrings.strings[itemRows[row][1]], x + (width >> 1),
                                        labelY, 17, 3, top, bottom);
                                graphics.setClip(0, top, Device.screenWidth, bottom - top);
                                int boxY = labelY + (Device.cellHeights[3] + 4);
                                int boxHeight = Device.cellHeights[3] + 8;
                                if (row == selectedIndex) {
                                    // The value box is inset on each side by the arrow sprite
                                    // width plus 12, and the arrows sit at its edges.
                                    int inset = SpriteEngine.frames[SpriteEngine.typeInfo[2][2] + 2][4] + 4 + 8;
                                    graphics.setColor(16766004);
                                    graphics.fillRect(x + inset + 4, boxY, width - (inset + 4 << 1), boxHeight);
                                    graphics.setColor(0);
                                    graphics.drawRect(x + inset + 4, boxY, width - (inset + 4 << 1) - 1, boxHeight - 1);
                                    int arrowBounce = (Device.wobble << 2) / 8;
                                    SpriteEngine.drawSprite(graphics, 2, 2, x + 4 + arrowBounce, boxY + (boxHeight >> 1), 6,
                                            true, 268435455, top, 268435455, bottom - top);
                                    SpriteEngine.drawSprite(graphics, 2, 3, x + width - 4 - arrowBounce,
                                            boxY + (boxHeight >> 1), 10, true, 268435455, top, 268435455, bottom - top);
                                }
                                graphics.setClip(0, 0, Device.screenWidth, Device.screenHeight);
                                String[] texts = GameStrings.strings;
                                int valueId;
                                // Only option kind 0 has a value: music on (text 20) or off (text
                                // 19).
                                switch (itemRows[row][4] & 0x7000) {
                                    case 0:
                                        valueId = Device.soundDefault ? 20 : 19;
                                        break;
                                    default:
                                        valueId = -1;
                                        break;
                                }
                                Device.drawText(graphics, null, texts[valueId], x + (width >> 1), boxY + (boxHeight >> 1), 3,
                                        3, top, bottom);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    row++;
                    y += height;
                }
                drawChrome(graphics, definition & 0xf00);
                // Option rows get left label 10 and other rows 2; the right label depends on the
                // state.
                if ((itemRows[selectedIndex][4] & 0x7100) == 256) {
                    leftKey = 10;
                } else {
                    leftKey = 2;
                }
                if (currentState == MENU_PAUSE) {
                    rightKey = Device.cmdLeft;
                    break;
                }
                if (currentState == MENU_MAIN) {
                    rightKey = 9;
                    break;
                }
                if (currentState == MENU_SOUND) {
                    rightKey = Device.cmdRight;
                    break;
                }
                rightKey = 6;
                break;
            }
            case 256:
                graphics.setClip(0, 0, Device.screenWidth, Device.canvasHeight);
                // Before the first slide is loaded, selectedIndex is -1 and nothing is filled.
                if (selectedIndex >= 0) {
                    graphics.setColor(itemRows[selectedIndex][0]);
                    graphics.fillRect(0, 0, Device.screenWidth, Device.canvasHeight);
                }
                if (currentState == MENU_INTRO) {
                    SpriteEngine.drawFrame(graphics, 10, 10, Device.screenWidth - 20, Device.canvasHeight - 20, 15);
                    drawWrappedText(graphics, Device.halfWidth, 0, 0, false, false);
                } else if (backgroundImage != null) {
                    graphics.drawImage(backgroundImage, Device.halfWidth, Device.canvasHeight >> 1, 3);
                    // Text 140 is drawn only on slide 2, the only bit set in the mask 4.
                    if ((4 & 1 << selectedIndex) != 0) {
                        Device.drawText(graphics, null, GameStrings.strings[140], 2, Device.canvasHeight - 1, 36, 3, -1, -1);
                    }
                }
                leftKey = 2;
                break;
            case 512:
                drawPanel(graphics, true);
                drawWrappedText(graphics, Device.halfWidth, lineScroll, 0, false, false);
                drawChrome(graphics, definition & 0xf00);
                // Dialogs over mode 3, dismissable notices and announcements show only the left
                // key; other pages show only the right key.
                if (awaitingReply && Device.showState == 3 || (definition & 0x2000000) != 0 || messageShown) {
                    leftKey = 2;
                    break;
                }
                rightKey = 6;
                break;
            case 768: {
                drawPanel(graphics, true);
                int x = itemsX;
                int top = itemsTop;
                int width = itemsWidth;
                int fontHeight = Device.cellHeights[3];
                Device.drawText(graphics, null, GameStrings.strings[itemRows[selectedIndex][1]], x + (width >> 1), top, 17, 3,
                        -1, -1);
                graphics.setClip(0, 0, Device.screenWidth, Device.canvasHeight);
                // Below the screen title comes a header band holding texts 24 and 58, with the
                // ten-row list under it.
                int headerY = top + (fontHeight + 4);
                graphics.setColor(0);
                graphics.drawRect(x - 1, headerY - 1, width + 1, itemsHeight - fontHeight - 4);
                graphics.setColor(10013184);
                graphics.fillRect(x, headerY, width, fontHeight + 8);
                int listTop = headerY + (fontHeight + 8);
                graphics.setColor(0);
                graphics.drawLine(x, listTop, x + width, listTop);
                Device.drawText(graphics, null, GameStrings.strings[24], x + 4, listTop - (fontHeight >> 1) - 4, 6, 3, -1, -1);
                Device.drawText(graphics, null, GameStrings.strings[58], x + width - 4, listTop - (fontHeight >> 1) - 4, 10, 3,
                        -1, -1);
                listTop++;
                int listHeight = itemsTop + itemsHeight - listTop;
                int rowHeight;
                // Ten rows of font height plus 8. If they do not fit, the list scrolls by
                // scrollOffset; otherwise the rows are stretched to fill the list and centred.
                // Example: a 100-pixel list with a 14-pixel font needs 220 pixels, so it scrolls.
                scrollRange = (rowHeight = Device.cellHeights[3] + 8) * 10;
                int clipTop = listTop;
                int clipBottom = listTop + listHeight - 1;
                boolean scrolling;
                int y;
                if (scrolling = scrollRange > listHeight) {
                    y = listTop - scrollOffset;
                } else {
                    rowHeight = listHeight / 10;
                    y = listTop + (listHeight >> 1) - (rowHeight * 10 >> 1);
                }
                int entry = 0;
                while (entry < 10) {
                    if (y + rowHeight >= clipTop) {
                        if (y >= clipBottom) {
                            break;
                        }
                        // The new entry is highlighted only while viewing the screen that holds
                        // it.
                        if (selectedIndex == SpriteEngine.rankScreen && highlightRow == entry) {
                            graphics.setClip(0, clipTop, Device.screenWidth, clipBottom - clipTop);
                            graphics.setColor(16763904);
                            graphics.fillRect(x, y, width, rowHeight);
                            graphics.setColor(0);
                            graphics.drawLine(x, y, x + width - 1, y);
                            graphics.drawLine(x, y + rowHeight - 1, x + width - 1, y + rowHeight - 1);
                        } else {
                            graphics.setClip(0, clipTop, Device.screenWidth, clipBottom - clipTop);
                            graphics.setColor((entry & 1) == 0 ? 16777215 : 16119202);
                            graphics.fillRect(x, y, width, rowHeight);
                        }
                        Device.drawText(graphics, null, SpriteEngine.screens[selectedIndex].names[entry], x + 4,
                                y + (rowHeight >> 1), 6, 3, clipTop, clipBottom);
                        Device.drawText(graphics, null, SpriteEngine.screens[selectedIndex].scores[entry], x + width - 4,
                                y + (rowHeight >> 1), 10, 3, clipTop, clipBottom);
                    }
                    entry++;
                    y += rowHeight;
                }
                if (scrolling) {
                    if (scrollOffset > 0) {
                        SpriteEngine.drawSprite(graphics, 2, 0, x + (width >> 1), clipTop - bounce, 3, true, 268435455,
                                268435455, 268435455, 268435455);
                    }
                    // Same bound that update clamps scrollOffset to; the down arrow shows while
                    // rows remain below.
                    int maxOffset = scrollRange - (itemsHeight - 4 - (Device.cellHeights[3] + 4 << 1) - 4 + 1) - 1;
                    if (scrollOffset < maxOffset - 1) {
                        SpriteEngine.drawSprite(graphics, 2, 1, x + (width >> 1), clipBottom + bounce, 3, true, 268435455,
                                268435455, 268435455, 268435455);
                    }
                }
                drawChrome(graphics, definition & 0xf00);
                if (showingNewScore) {
                    leftKey = 2;
                    break;
                }
                rightKey = 6;
                break;
            }
            case 1024: {
                drawPanel(graphics, false);
                int boxWidth = panelWidth;
                // The box is centred below the top bar and holds the wrapped prompt, then the
                // three-character field.
                int boxX = Device.screenWidth - boxWidth >> 1;
                int textHeight = lineCount * SpriteEngine.lineHeight;
                int fieldHeight = Device.cellHeights[3] + 8;
                int boxHeight = textHeight + fieldHeight + 4 + 32;
                int boxY = panelTop + (Device.screenHeight - panelTop - boxHeight >> 1);
                SpriteEngine.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight, 15);
                boxY += 16;
                boxWidth -= 32;
                // Text region for the prompt, which drawWrappedText centres within.
                regionTop = boxY;
                regionBottom = boxY + textHeight;
                graphics.setClip(0, 0, Device.screenWidth, Device.screenHeight);
                drawWrappedText(graphics, Device.halfWidth, 0, 0, false, false);
                int fieldWidth = boxWidth >> 1;
                int fieldX = Device.halfWidth - (fieldWidth >> 1);
                int fieldY = regionBottom + 4;
                graphics.setClip(0, 0, Device.screenWidth, Device.screenHeight);
                graphics.setColor(16766004);
                graphics.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
                graphics.setColor(0);
                graphics.drawRect(fieldX, fieldY, fieldWidth - 1, fieldHeight - 1);
                if ((Device.tickCounter & 4) == 0) {
                    // Blinking cursor: after the text, or over the character still being cycled.
                    int cursorWidth;
                    int cursorX;
                    // With no character being cycled and room left, the cursor is a space-wide
                    // block after the text, or centred when the text is empty. Otherwise it covers
                    // the last character and is one pixel wider.
                    if (charTimeout <= 0 && entryBuffer.length() < 3) {
                        cursorWidth = Device.charWidth(' ', 3);
                        if (entryBuffer.length() == 0) {
                            cursorX = fieldX + (fieldWidth - cursorWidth >> 1);
                        } else {
                            cursorX = fieldX + (fieldWidth >> 1) + (Device.bufferWidth(entryBuffer, 3) >> 1);
                        }
                    } else {
                        cursorWidth = Device.charWidth(entryBuffer.charAt(entryBuffer.length() - 1), 3);
                        cursorX = fieldX + (fieldWidth >> 1) + (Device.bufferWidth(entryBuffer, 3) >> 1) - cursorWidth;
                        cursorWidth++;
                    }
                    graphics.setClip(0, 0, Device.screenWidth, Device.screenHeight);
                    graphics.setColor(10013184);
                    graphics.fillRect(cursorX, fieldY + 1, cursorWidth, fieldHeight - 2);
                }
                Device.drawText(graphics, entryBuffer, null, fieldX + (fieldWidth >> 1), fieldY + (fieldHeight >> 1), 3, 3,
                        -1, -1);
                drawChrome(graphics, 1024);
                // The right key appears once any character exists. The left key appears only when
                // at least one character is not a space, which is the same test update uses to
                // accept a name.
                if (entryBuffer.length() > 0) {
                    rightKey = 3;
                    for (int index = 0; index < entryBuffer.length(); index++) {
                        if (entryBuffer.charAt(index) != ' ') {
                            leftKey = 2;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        Device.setSoftkeys(leftKey, rightKey);
    }

    /**
     * Refills hintText and wraps it into hintLines when the state has a title and hintLineCount is
     * 0. It also wraps page text into the shared line buffer when lineCount is 0. Callers zero
     * those counts to force a refresh.
     */
    private void rebuildHint() {
        boolean rebuild = menuDefinitions[currentState][0] >= 0 && hintLineCount == 0;
        boolean rewrap = lineCount == 0 || wrappedLines == null;
        boolean plainTitle = false;
        if (rebuild) {
            hintText.delete(0, hintText.length());
        }
        int definition;
        switch ((definition = menuDefinitions[currentState][1]) & 0xf00) {
            case 0:
                if (rebuild) {
                    plainTitle = true;
                }
                break;
            case 256:
                rebuild = false;
                break;
            // Wraps the current page to the panel width minus padding, with scroll arrows allowed,
            // then falls through to add the title.
            case 512:
                if (rewrap) {
                    Device.labelBuffer.delete(0, Device.labelBuffer.length());
                    setWrappedText(Device.labelBuffer.append(GameStrings.strings[itemRows[selectedIndex][1]]), null,
                            panelWidth - (bigPadding << 1), Device.screenHeight, 0, true);
                }
                // fall through
            case 768:
                if (rebuild) {
                    hintText.append(GameStrings.strings[menuDefinitions[currentState][0]]);
                    // Text with several pages adds text 34 with %p and %t replaced. Example: page
                    // index 1 of 3 gives "2" and "3".
                    if ((definition & 0xf00) == 512 && itemCount > 1) {
                        String pageFormat = GameStrings.strings[34];
                        String pageText = SpriteEngine.replace(
                                SpriteEngine.replace(pageFormat, "%p", Integer.toString(selectedIndex + 1)), "%t",
                                Integer.toString(itemCount));
                        hintText.append("\n");
                        hintText.append(pageText);
                    }
                }
                break;
            case 1024:
                if (rebuild) {
                    plainTitle = true;
                }
                if (rewrap) {
                    Device.labelBuffer.delete(0, Device.labelBuffer.length());
                    // Name entry wraps text 51 to the full panel width as its prompt.
                    setWrappedText(Device.labelBuffer.append(GameStrings.strings[51]), null, panelWidth, Device.screenHeight, 0,
                            false);
                }
                break;
            default:
                break;
        }
        if (rebuild) {
            if (plainTitle) {
                hintText.append(GameStrings.strings[menuDefinitions[currentState][0]]);
                // The pause title gains text 74 and the focused screen's new-score text when that
                // screen has one.
                if (currentState == MENU_PAUSE && SpriteEngine.focusedScreen > -1
                        && SpriteEngine.screens[SpriteEngine.focusedScreen].isEnabled()) {
                    hintText.append("\n");
                    hintText.append(GameStrings.strings[74]);
                    hintText.append(SpriteEngine.screens[SpriteEngine.focusedScreen].getCount());
                }
            }
            // Only four lines fit in hintLines.
            hintLineCount = wrapText(hintText, hintLines, 0, panelWidth - (padding << 1), 3, 0, hintText.length());
        }
    }

    /**
     * Leaves the menus after the splash or through a back action. With immediate it goes straight
     * to name entry or the main menu when no sound choice is pending. Otherwise it calls
     * Device.openScreen with screen 1 or 7 and target 1 (sound available but not chosen), 5 (name
     * entry) or 0.
     */
    private void openScreen(boolean soundChosen, boolean immediate) {
        int target = 0;
        int scene = startScene;
        int screen = 1;
        if (!immediate) {
            screen = 7;
        }
        if (!soundChosen && Device.soundAvailable) {
            target = 1;
        } else if (nameEntryActive) {
            if (immediate) {
                enterState(MENU_ENTER_NAME, 0);
                return;
            }
            target = 5;
        } else if (immediate) {
            enterState(MENU_MAIN, 0);
            return;
        }
        // For target 0 the main menu is set directly, so it is the current state when the screen
        // returns.
        if (target == 0) {
            currentState = MENU_MAIN;
            selectedIndex = 0;
        }
        Device.openScreen(screen, scene, target);
    }

    /**
     * Per-frame input and timing for the current state. Each key that is handled is consumed, so
     * one press acts only once.
     */
    public final void update() {
        boolean paused = true;
        // Key 0x100000 sets Device.paused while running. paused is true whenever Device.paused is, and only
        // then is music restarted.
        if (!Device.paused) {
            if ((Device.keys & 0x100000) != 0) {
                Device.consumeKeys(-1);
                Device.paused = true;
            } else {
                paused = false;
            }
        }
        if (paused) {
            boolean musicWanted;
            // Music is wanted in mode 2, or in mode 3 while in play with no dialog open. A stopped
            // track restarts once idleFrames has counted down to 0.
            if (Device.showState != 2 && (Device.showState != 3 || !inGame || awaitingReply)) {
                musicWanted = false;
            } else {
                musicWanted = true;
            }
            if (musicWanted && !Device.sound.isPlaying()) {
                if (Device.idleFrames == 0) {
                    Device.sound.play((byte) 0, 64, 0);
                } else {
                    Device.idleFrames--;
                }
            }
        }
        int definition = menuDefinitions[currentState][1];
        // Each call counts as 67 ms, so the 4000 set below lasts about 60 calls.
        if ((messageTimeout -= 67) < 0) {
            messageTimeout = 0;
        }
        // Cheat codes: a six-digit sequence typed after pressing the arming key.
        if (cheatsEnabled && (definition & 0x2000) != 0) {
            // Digits are collected until six are in, and the code is evaluated only after the
            // arming key is released. Example: 1,2,3,4,5,6 gives 6 + 50 + 400 + 3000 + 20000 +
            // 100000 = 123456. It matches no case, so messageTimeout is cleared and nothing
            // blinks.
            if (codeIndex >= 0 && (Device.keys & 0x10000) == 0) {
                if (codeIndex >= codeDigits.length) {
                    int code = 0;
                    int factor = 1;
                    int digit = codeDigits.length - 1;
                    while (digit >= 0) {
                        code += codeDigits[digit] * factor;
                        digit--;
                        factor *= 10;
                    }
                    messageTimeout = 4000;
                    switch (code) {
                        case 232323:
                            cheatInvincible = !cheatInvincible;
                            break;
                        case 324324:
                            cheatFreeShop = !cheatFreeShop;
                            break;
                        case 335463:
                            cheatSkipLevels = !cheatSkipLevels;
                            break;
                        case 467757:
                            cheatFastMode = !cheatFastMode;
                            break;
                        case 664433:
                            cheatNoTimer = !cheatNoTimer;
                            break;
                        case 683625:
                            cheatUnlockAll = !cheatUnlockAll;
                            break;
                        case 782233:
                            // Reset all progress and rankings.
                            Device.soundEnabled = false;
                            SpriteEngine.hasProgress = false;
                            SpriteEngine.counts[0] = 0;
                            SpriteEngine.counts[1] = 0;
                            SpriteEngine.counts[2] = 0;
                            unlockedMask = 1;
                            completedMask = 0;
                            prevCompletedMask = 0;
                            restoreDefaultRanking();
                            device.performStoreOp(7);
                            messageTimeout = 0;
                            // Shows the reset notice; its confirm calls jumpTo.
                            enterState(MENU_RESET_NOTICE, 0);
                            break;
                        case 854856:
                            cheatMusicOff = !cheatMusicOff;
                            break;
                        case 886200:
                            // All three masks end up equal, so no completion announcements follow.
                            unlockedMask = 16777215;
                            completedMask = 16777215;
                            prevCompletedMask = 16777215;
                            break;
                        default:
                            messageTimeout = 0;
                            break;
                    }
                    // Code entry stays idle until the arming key is pressed again.
                    codeIndex = -1;
                } else {
                    for (int key = 0; key < 10; key++) {
                        if ((Device.keys & 1 << key) != 0) {
                            Device.consumeKeys(1 << key);
                            codeDigits[codeIndex++] = key;
                        }
                    }
                }
            } else if ((Device.keys & 0x10000) != 0) {
                // The arming key starts a new code from the first digit.
                codeIndex = 0;
                Device.consumeKeys(-1);
            }
        }
        switch (definition & 0xf00) {
            case 0: {
                // Eases the scroll half the remaining distance each call.
                scrollCurrent += scrollTarget - scrollCurrent >> 1;
                Device.needsRepaint = true;
                // Only up (0x400) or only down (0x800) counts; both held together do nothing. The
                // selection wraps at both ends.
                if ((Device.keys & 0xc00) == 1024) {
                    Device.consumeKeys(1024);
                    if (--selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    selectRow(selectedIndex, true);
                    return;
                }
                if ((Device.keys & 0xc00) == 2048) {
                    Device.consumeKeys(2048);
                    if (++selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                    selectRow(selectedIndex, true);
                    return;
                }
                if ((Device.keys & 0x40000) != 0) {
                    Device.consumeKeys(262144);
                    // While both nameEntryActive and soundEnabled are set, back opens name entry
                    // instead.
                    if (nameEntryActive && Device.soundEnabled) {
                        enterState(MENU_ENTER_NAME, 0);
                        return;
                    }
                    int back;
                    if (((back = menuDefinitions[currentState][1]) & 0x8000) != 0 && currentState == MENU_MODE) {
                        levelMode = SpriteEngine.returnToGame;
                    }
                    // States with definition flag 0x4000, such as MENU_PAUSE, return to play on
                    // back.
                    if ((back & 0x4000) != 0) {
                        inGame = false;
                        Device.sound.stopCurrentPlayer();
                        if (SpriteEngine.canResume()) {
                            SpriteEngine.resumeGame();
                        }
                        SpriteEngine.needsRefresh = true;
                        return;
                    }
                    // Back target: bits 16-20 state and 21-23 row in game, bits 0-4 and 5-7 otherwise.
                    if (inGame) {
                        enterState((back & 0x1f0000) >> 16, (back & 0xe00000) >> 21);
                        return;
                    }
                    // Back with 0x1000000 leaves through openScreen instead of entering a state.
                    if ((back & 0x1000000) != 0) {
                        openScreen(true, true);
                        return;
                    }
                    enterState(back & 0x1f, (back & 0xe0) >> 5);
                    return;
                }
                int itemFlags;
                // Option rows change their value with select, left or right; other rows act only
                // on select.
                switch ((itemFlags = itemRows[selectedIndex][4]) & 0x300) {
                    case 256:
                        if ((Device.keys & 0x20000) != 0) {
                            Device.consumeKeys(131072);
                            toggleSound(itemFlags & 0x7000);
                            return;
                        }
                        if ((Device.keys & 0x3000) == 4096) {
                            Device.consumeKeys(4096);
                            toggleSound(itemFlags & 0x7000);
                            return;
                        }
                        if ((Device.keys & 0x3000) == 8192) {
                            Device.consumeKeys(8192);
                            toggleSound(itemFlags & 0x7000);
                            return;
                        }
                        break;
                    default:
                        if ((Device.keys & 0x20000) != 0) {
                            Device.consumeKeys(-1);
                            // Disabled rows ignore select.
                            if ((itemFlags & 0x2000000) == 0) {
                                boolean proceed = true;
                                int target = itemFlags & 0x1f;
                                int targetRow = (itemFlags & 0xe0) >> 5;
                                // A new-game confirmation or the state's own back target rewrites
                                // the destination first. After that, at most one action flag runs,
                                // checked from 0x40000000 downward.
                                if ((itemFlags & 0x10000000) != 0 && Device.soundEnabled) {
                                    target = MENU_NEW_GAME_CONFIRM;
                                    targetRow = 1;
                                } else if ((itemFlags & 0x80000000) != 0) {
                                    int back = menuDefinitions[currentState][1];
                                    if (inGame) {
                                        target = (back & 0x1f0000) >> 16;
                                        targetRow = (back & 0xe00000) >> 21;
                                    } else {
                                        target = back & 0x1f;
                                        targetRow = (back & 0xe0) >> 5;
                                    }
                                }
                                if ((itemFlags & 0x2000) != 0) {
                                    levelMode = selectedIndex == 0;
                                }
                                // Resumes play and restarts the focused screen's background sound
                                // if it has one.
                                if ((itemFlags & 0x40000000) != 0) {
                                    inGame = false;
                                    Device.sound.stopCurrentPlayer();
                                    if (SpriteEngine.canResume()) {
                                        SpriteEngine.resumeGame();
                                    }
                                    proceed = false;
                                    SpriteEngine.needsRefresh = true;
                                    if (SpriteEngine.screens[SpriteEngine.focusedScreen].soundId > -1) {
                                        Device.sound.preloadSound(SpriteEngine.screens[SpriteEngine.focusedScreen].soundId, 128, 1);
                                    }
                                } else if ((itemFlags & 0x20000000) != 0) {
                                    jumpTo(-1, -1);
                                    proceed = false;
                                } else if ((itemFlags & 0x800000) != 0) {
                                    requestExit();
                                    proceed = false;
                                } else if ((itemFlags & 0x400000) != 0) {
                                    // Continue either resumes the saved cycle, only once after a
                                    // kind-6 load, or opens the focused screen with target 4 in
                                    // mode 3.
                                    if (continueAvailable) {
                                        SpriteEngine.startChapter();
                                        proceed = false;
                                        continueAvailable = false;
                                    } else {
                                        Device.showState = 3;
                                        inGame = false;
                                        SpriteEngine.needsRefresh = true;
                                        Device.openScreen(1, SpriteEngine.imageMask(SpriteEngine.focusedScreen), 4);
                                        proceed = false;
                                    }
                                } else if ((itemFlags & 0x1000000) != 0) {
                                    // Slot items (id in bits 16-19) either apply the slot at once
                                    // or store it as pendingSlot and open the screen it links to.
                                    if (levelMode) {
                                        SpriteEngine.storyChapter = selectedSlot = (itemFlags & 0xf0000) >> 16;
                                        SpriteEngine.startChapter();
                                    } else {
                                        pendingSlot = (itemFlags & 0xf0000) >> 16;
                                        SpriteEngine.pendingScreen = SpriteEngine.slotLinks[pendingSlot][0];
                                        SpriteEngine.pendingItem = SpriteEngine.slotLinks[pendingSlot][1];
                                        if (pendingSlot >= 0) {
                                            Device.openScreen(1, SpriteEngine.imageMask(SpriteEngine.pendingScreen), 2);
                                        }
                                    }
                                    proceed = false;
                                } else if ((itemFlags & 0x400) != 0) {
                                    // Items with 0x400 start the intro slideshow, whose end calls
                                    // requestExit.
                                    urlPending = true;
                                    pendingResult = 0;
                                    Device.sound.stopCurrentPlayer();
                                    target = MENU_INTRO;
                                    targetRow = 0;
                                }
                                // In these two confirmations the first row runs the action:
                                // restoring rankings, or setting scene 2.
                                if (currentState == MENU_RESET_SCORES && selectedIndex == 0) {
                                    restoreDefaultRanking();
                                }
                                if (currentState == MENU_NEW_GAME_CONFIRM && selectedIndex == 0) {
                                    device.performStoreOp(2);
                                }
                                // proceed is false after any action that already left the menus or
                                // resumed play.
                                if (proceed) {
                                    enterState(target, targetRow);
                                }
                            }
                        }
                        break;
                }
                return;
            }
            case 256:
                // Select cuts the current slide short.
                if (slideTimer > 0 && ((slideTimer -= 67) <= 0 || (Device.keys & 0x20000) != 0)) {
                    slideTimer = 0;
                    Device.consumeKeys(131072);
                }
                if (slideTimer <= 0) {
                    if (++selectedIndex >= itemCount) {
                        if (currentState == MENU_INTRO) {
                            // The intro's last slide is held once for an extra 2000 ms while the URL is
                            // pending and opening it does not make the MIDlet exit.
                            if (urlPending && !Device.midlet.openUrl()) {
                                urlPending = false;
                                selectedIndex--;
                                slideTimer = 2000;
                                Device.needsRepaint = true;
                                return;
                            }
                            requestExit();
                            return;
                        }
                        // After the last splash image the menus are left through openScreen.
                        Device.showState = 2;
                        backgroundImage = null;
                        openScreen(false, false);
                        return;
                    }
                    backgroundImage = null;
                    System.gc();
                    if (currentState == MENU_INTRO) {
                        Device.labelBuffer.delete(0, Device.labelBuffer.length());
                        setWrappedText(Device.labelBuffer.append(GameStrings.strings[38]), null,
                                Device.screenWidth - (bigPadding << 1), Device.screenHeight, 0, false);
                    } else {
                        // A missing or unreadable image leaves backgroundImage null, and the slide
                        // then shows only its fill colour.
                        try {
                            backgroundImage = Image.createImage(currentImagePaths[selectedIndex]);
                            System.gc();
                        } catch (Exception e) {
                            backgroundImage = null;
                        }
                    }
                    Device.needsRepaint = true;
                    // Each slide stays for 3000 ms unless select is pressed.
                    slideTimer = 3000;
                    return;
                }
                break;
            case 512:
                // Re-wraps the page and title if an earlier step cleared them.
                rebuildHint();
                // Notices flagged 0x2000000 close on select only while touch is active in input
                // mode 2.
                if ((definition & 0x2000000) != 0 && (Device.keys & 0x20000) != 0 && Device.leftSoftActive
                        && Device.leftSoftkey == 2) {
                    Device.consumeKeys(-1);
                    if (currentState == MENU_RESET_NOTICE) {
                        jumpTo(-1, -1);
                        return;
                    }
                    enterState(definition & 0x1f, (definition & 0xe0) >> 5);
                    return;
                }
                // Left and right flip pages with wrap-around. Clearing both counts makes
                // rebuildHint wrap the new page and its page number.
                if (itemCount > 1 && (Device.keys & 0x3000) == 4096) {
                    Device.consumeKeys(4096);
                    if (--selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    lineCount = 0;
                    hintLineCount = 0;
                    rebuildHint();
                } else if (itemCount > 1 && (Device.keys & 0x3000) == 8192) {
                    Device.consumeKeys(8192);
                    if (++selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                    lineCount = 0;
                    hintLineCount = 0;
                    rebuildHint();
                } else if ((Device.keys & 0xc00) == 1024) {
                    scrollText(-1);
                } else if ((Device.keys & 0xc00) == 2048) {
                    scrollText(1);
                } else if (!awaitingReply && !messageShown
                        || (Device.keys & 0x20000) == 0 && (!cheatFastMode || (Device.keys & 0x10000) == 0)) {
                    if ((!awaitingReply || Device.showState != 3) && (Device.keys & 0x40000) != 0) {
                        Device.consumeKeys(262144);
                        int back = menuDefinitions[currentState][1];
                        if (inGame) {
                            enterState((back & 0x1f0000) >> 16, (back & 0xe00000) >> 21);
                        } else {
                            enterState(back & 0x1f, (back & 0xe0) >> 5);
                        }
                    }
                } else {
                    Device.consumeKeys(-1);
                    // Dismissing a completion announcement reopens the parked confirm dialog, or
                    // goes to the main menu, whose enterState announces any remaining screens.
                    if (menuDefinitions[MENU_CONFIRM][0] == 128) {
                        if (confirmRestorePending) {
                            confirmRestorePending = false;
                            menuDefinitions[MENU_CONFIRM][0] = savedConfirmTitle;
                            menuItemData[MENU_CONFIRM][0] = savedConfirmLow;
                            menuItemData[MENU_CONFIRM][1] = savedConfirmHigh;
                            enterState(MENU_CONFIRM, 0);
                        } else {
                            messageShown = false;
                            enterState(MENU_MAIN, 0);
                        }
                    } else if (exitAfterDialog) {
                        awaitingReply = false;
                        exitAfterDialog = false;
                        Device.soundEnabled = false;
                        if (SpriteEngine.returnToGame) {
                            jumpTo(-1, -1);
                        } else {
                            SpriteEngine.restartScreen(SpriteEngine.focusedScreen);
                        }
                    } else {
                        awaitingReply = false;
                        exitAfterDialog = false;
                        SpriteEngine.needsRefresh = true;
                        SpriteEngine.resumePending = true;
                        if (saveOnExit) {
                            saveOnExit = false;
                            SpriteEngine.startChapter();
                        }
                        lineCount = 0;
                        SpriteEngine.resumeGame();
                    }
                    System.gc();
                }
                Device.needsRepaint = true;
                break;
            case 768: {
                // Left and right switch screens, resetting the scroll and the title.
                if ((Device.keys & 0x3000) == 4096) {
                    Device.consumeKeys(4096);
                    if (--selectedIndex < 0) {
                        selectedIndex = SpriteEngine.screens.length - 1;
                    }
                    scrollOffset = 0;
                    hintLineCount = 0;
                    rebuildHint();
                } else if ((Device.keys & 0x3000) == 8192) {
                    Device.consumeKeys(8192);
                    if (++selectedIndex >= SpriteEngine.screens.length) {
                        selectedIndex = 0;
                    }
                    scrollOffset = 0;
                    hintLineCount = 0;
                    rebuildHint();
                }
                // Up and down scroll by half a row, clamped to 0 and to the same bound paint uses
                // for the down arrow.
                if ((Device.keys & 0xc00) == 1024) {
                    if ((scrollOffset -= scrollStep) < 0) {
                        scrollOffset = 0;
                    }
                } else if ((Device.keys & 0xc00) == 2048) {
                    scrollOffset += scrollStep;
                    int maxOffset = scrollRange - (itemsHeight - 4 - (Device.cellHeights[3] + 4 << 1) - 4 + 1) - 1;
                    if (scrollOffset >= maxOffset) {
                        scrollOffset = maxOffset;
                    }
                }
                // A table opened for a new score closes on select, and otherwise on back;
                // highlightRow is cleared so the next view highlights nothing.
                int exitKey = showingNewScore ? 131072 : 262144;
                if ((Device.keys & exitKey) != 0) {
                    Device.consumeKeys(exitKey);
                    showingNewScore = false;
                    int back = menuDefinitions[currentState][1];
                    highlightRow = -1;
                    if (inGame) {
                        enterState((back & 0x1f0000) >> 16, (back & 0xe00000) >> 21);
                    } else {
                        enterState(back & 0x1f, (back & 0xe0) >> 5);
                    }
                }
                Device.needsRepaint = true;
                return;
            }
            case 1024: {
                rebuildHint();
                // A pending character becomes fixed when its 1500 ms run out or the right key is
                // pressed. The next press of the same key then appends instead of cycling.
                if (charTimeout > 0 && ((charTimeout = (int) (charTimeout - Device.frameDelta)) <= 0
                        || (Device.keys & 0x2000) != 0)) {
                    Device.consumeKeys(8192);
                    charTimeout = 0;
                    lastKey = -1;
                    Device.needsRepaint = true;
                }
                if ((Device.tickCounter & 7) == 0) {
                    Device.needsRepaint = true;
                }
                // Multi-tap entry. A new key appends its first character while fewer than three
                // exist, and a repeated press before the timeout cycles the last character.
                // Example: 2, 2 quickly gives B, then 3 gives BD. With three characters, any key
                // replaces the last one, so ABC followed by 5 becomes ABJ.
                for (int key = 0; key < 10; key++) {
                    if (entryBuffer.length() <= 3 && (Device.keys & 1 << key) != 0) {
                        Device.consumeKeys(1 << key);
                        Device.needsRepaint = true;
                        charTimeout = 1500;
                        if (key != lastKey) {
                            charCycleIndex = 0;
                        } else if (++charCycleIndex >= keyChars[key].length) {
                            charCycleIndex = 0;
                        }
                        if (key != lastKey && entryBuffer.length() < 3) {
                            entryBuffer.append(keyChars[key][charCycleIndex]);
                        } else {
                            entryBuffer.setCharAt(entryBuffer.length() - 1, keyChars[key][charCycleIndex]);
                        }
                        lastKey = key;
                    }
                }
                entryLength = entryBuffer.length();
                // A name made only of spaces counts as blank and cannot be accepted.
                boolean blank = true;
                for (int index = 0; index < entryLength; index++) {
                    if (entryBuffer.charAt(index) != ' ') {
                        blank = false;
                    }
                }
                // A non-blank name is accepted with select or key 0x4000. It is stored and then
                // written into row 9 of the rank screen's table.
                if ((Device.keys & 0x24000) != 0 && entryLength > 0 && !blank) {
                    Device.consumeKeys(-1);
                    playerName = entryBuffer.toString();
                    Device.inputLocked = false;
                    Device.soundEnabled = false;
                    nameEntryActive = false;
                    showingNewScore = true;
                    int rankScreen = SpriteEngine.rankScreen;
                    // cheatUnlockAll replaces the score with the top score plus 1000, so the entry
                    // lands first.
                    int score = cheatUnlockAll
                            ? Integer.parseInt(SpriteEngine.screens[SpriteEngine.rankScreen].scores[0]) + 1000
                            : SpriteEngine.lastScore;
                    SpriteEngine.screens[rankScreen].scores[9] = Integer.toString(score);
                    SpriteEngine.screens[rankScreen].names[9] = playerName;
                    // Bubble the new entry into place, highest score first.
                    boolean swapped;
                    do {
                        swapped = false;
                        for (int entry = 0; entry < 9; entry++) {
                            if (Integer.parseInt(SpriteEngine.screens[rankScreen].scores[entry])
                                    < Integer.parseInt(SpriteEngine.screens[rankScreen].scores[entry + 1])) {
                                String scoreText = SpriteEngine.screens[rankScreen].scores[entry];
                                SpriteEngine.screens[rankScreen].scores[entry] = SpriteEngine.screens[rankScreen].scores[entry + 1];
                                SpriteEngine.screens[rankScreen].scores[entry + 1] = scoreText;
                                String name = SpriteEngine.screens[rankScreen].names[entry];
                                SpriteEngine.screens[rankScreen].names[entry] = SpriteEngine.screens[rankScreen].names[entry + 1];
                                SpriteEngine.screens[rankScreen].names[entry + 1] = name;
                                swapped = true;
                            }
                        }
                    } while (swapped);
                    // The new entry only moved above strictly lower scores, so scanning up from
                    // row 9 finds it before any older entry with an equal score.
                    highlightRow = 9;
                    while (Integer.parseInt(SpriteEngine.screens[rankScreen].scores[highlightRow]) != score) {
                        highlightRow--;
                    }
                    // After scene 5 is set, the table opens on the rank screen with the new row
                    // highlighted and showingNewScore set.
                    device.performStoreOp(5);
                    enterState(MENU_HIGHSCORES, SpriteEngine.rankScreen);
                } else if ((Device.keys & 0x40000) != 0) {
                    // Back deletes the last character and ends any cycling.
                    Device.consumeKeys(262144);
                    charTimeout = 0;
                    lastKey = -1;
                    if (entryLength > 0) {
                        entryBuffer.deleteCharAt(entryLength - 1);
                        entryLength--;
                        Device.needsRepaint = true;
                    }
                }
                Device.needsRepaint = true;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Clears the cheat flags, code entry and hint buffers, and allocates them. startScene ends up
     * as 3.
     */
    public Progress(Device owner) {
        device = owner;
        startScene = 2;
        startScene = 3;
        wrapBuffer = new StringBuffer();
        highlightRow = -1;
        nameEntryActive = false;
        codeDigits = new int[6];
        codeIndex = -1;
        messageTimeout = 0;
        cheatsEnabled = false;
        cheatSkipLevels = false;
        cheatFastMode = false;
        cheatMusicOff = false;
        cheatInvincible = false;
        cheatUnlockAll = false;
        cheatNoTimer = false;
        cheatFreeShop = false;
        lineScroll = 0;
        lineCount = 0;
        hintLineCount = 0;
        hintLines = new StringBuffer[4];
        hintText = new StringBuffer();
        levelMode = true;
        inGame = false;
    }

    /**
     * Fills the level and challenge lists from SpriteEngine's link tables. It must run before
     * those states are entered, because their static data are -1 placeholders. Level items carry
     * 0x4000000 | 0x1000000: the link's unlock bit is needed, and the item picks a slot. Challenge
     * items carry 0x8000000 | 0x1000000: the linked screen must be completed. Each item's index is
     * its id in bits 16-19; for example, index 3 adds 0x30000.
     */
    public static void buildSelectionTables() {
        menuItemData[MENU_LEVELS] = new int[SpriteEngine.screenLinks.length << 1];
        int row = 0;
        for (int link = 0; link < SpriteEngine.screenLinks.length; link++) {
            menuItemData[MENU_LEVELS][row << 1] = SpriteEngine.screens[SpriteEngine.screenLinks[link][0]]
                    .getNameText(SpriteEngine.screenLinks[link][1]);
            menuItemData[MENU_LEVELS][(row << 1) + 1] = 0x5000000 | link << 16;
            row++;
        }
        menuItemData[MENU_CHALLENGES] = new int[SpriteEngine.slotLinks.length << 1];
        for (int link = 0; link < SpriteEngine.slotLinks.length; link++) {
            menuItemData[MENU_CHALLENGES][link << 1] = SpriteEngine.screens[SpriteEngine.slotLinks[link][0]].getNameText(-1);
            menuItemData[MENU_CHALLENGES][(link << 1) + 1] = 0x9000000 | link << 16;
        }
    }

    /**
     * Restarts at the splash slideshow and clears the pause flag and the music delay.
     */
    public final void resetMenu() {
        enterState(0, 0);
        Device.paused = false;
        Device.idleFrames = 0;
    }

    /**
     * Opens the pause menu over play; music starts at once unless idleFrames is still counting
     * down.
     */
    public final void cancel() {
        inGame = true;
        enterState(MENU_PAUSE, 0);
        if (Device.idleFrames == 0) {
            Device.sound.play((byte) 0, 64, 0);
        }
    }

    /**
     * Turns MENU_CONFIRM into a one-page dialog showing textId under title titleId and opens it.
     * exitAfter and saveAfter decide what dismissing it does in update.
     */
    public static void showMessage(int textId, int titleId, boolean exitAfter, boolean saveAfter) {
        menuDefinitions[MENU_CONFIRM][0] = titleId;
        menuItemData[MENU_CONFIRM][0] = textId;
        menuItemData[MENU_CONFIRM][1] = textId;
        saveOnExit = saveAfter;
        awaitingReply = true;
        exitAfterDialog = exitAfter;
        Device.game.enterState(MENU_CONFIRM, 0);
    }

    /**
     * Records the state and row to return to, leaves play and opens startScene with target 0.
     */
    public static void jumpTo(int state, int row) {
        currentState = state;
        selectedIndex = row;
        inGame = false;
        Device.openScreen(1, startScene, 0);
    }

    private static void requestExit() {
        Device.sound.stopCurrentPlayer();
        Device.exitRequested = true;
    }

    /**
     * Handles only option kind 0 (music), and only when sound is available; switching it off stops
     * the current track.
     */
    private static void toggleSound(int option) {
        switch (option) {
            case 0:
                if (Device.soundAvailable) {
                    if (!(Device.soundDefault = !Device.soundDefault)) {
                        Device.sound.stopCurrentPlayer();
                        return;
                    }
                    Device.sound.play((byte) 0, 64, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes ten name and score pairs per screen, in screen order. readRankings reads the same
     * layout, so the screen count must match between save and load. Scores are kept as strings and
     * written as ints.
     */
    final synchronized void writeRankings(DataOutputStream stream) throws IOException {
        for (int screen = 0; screen < SpriteEngine.screens.length; screen++) {
            for (int entry = 0; entry < 10; entry++) {
                stream.writeUTF(SpriteEngine.screens[screen].names[entry]);
                stream.writeInt(Integer.parseInt(SpriteEngine.screens[screen].scores[entry]));
            }
        }
    }

    /**
     * Copies each screen's default names and scores back and saves immediately.
     */
    private static void restoreDefaultRanking() {
        for (int screen = 0; screen < SpriteEngine.screens.length; screen++) {
            for (int entry = 0; entry < 10; entry++) {
                SpriteEngine.screens[screen].names[entry] = SpriteEngine.screens[screen].namesShort[entry];
                SpriteEngine.screens[screen].scores[entry] = SpriteEngine.screens[screen].scoresText[entry];
            }
        }
        Device.deleteStores(-1559221480);
    }

    /**
     * True only when the score strictly beats row 9; a tie with the last entry does not qualify.
     */
    public static boolean isHighScore(int screen) {
        if (SpriteEngine.screens[screen].score > Integer.parseInt(SpriteEngine.screens[screen].scores[9])) {
            return true;
        }
        return false;
    }

    /**
     * Pairs with writeRankings; each int read is turned back into the string form that the tables
     * and the bubble sort parse.
     */
    final synchronized void readRankings(DataInputStream stream) throws IOException {
        for (int screen = 0; screen < SpriteEngine.screens.length; screen++) {
            for (int entry = 0; entry < 10; entry++) {
                SpriteEngine.screens[screen].names[entry] = stream.readUTF();
                SpriteEngine.screens[screen].scores[entry] = Integer.toString(stream.readInt());
            }
        }
    }

    /**
     * Writes the common header, then fields chosen by kind: 1 writes focused screen, saved slot
     * and return flag; 4 writes focused screen and its score; 6 writes the saved slot; other kinds
     * write nothing more. readState must read the same order.
     */
    public final synchronized void writeState(DataOutputStream stream, int kind) throws IOException {
        stream.writeInt(kind);
        stream.writeBoolean(levelMode);
        stream.writeInt(selectedSlot);
        stream.writeInt(pendingSlot);
        stream.writeInt(unlockedMask);
        stream.writeInt(completedMask);
        stream.writeInt(prevCompletedMask);
        stream.writeUTF(playerName);
        switch (kind) {
            case 1:
                stream.writeByte(SpriteEngine.focusedScreen);
                stream.writeInt(SpriteEngine.storyChapter);
                stream.writeBoolean(SpriteEngine.returnToGame);
                return;
            case 2:
                return;
            case 4:
                stream.writeByte(SpriteEngine.focusedScreen);
                stream.writeInt(SpriteEngine.screens[SpriteEngine.focusedScreen].score);
                return;
            case 6:
                stream.writeInt(SpriteEngine.storyChapter);
                break;
            default:
                break;
        }
    }

    /**
     * Reads what writeState wrote, and the kind goes into Device.lastSaveType. Kinds 1 and 6 set
     * soundEnabled. Kind 4 starts name entry, with the stored screen and score as the rank to
     * fill. Kind 6 also allows one continue.
     */
    public final synchronized void readState(DataInputStream stream) throws IOException {
        int kind;
        Device.lastSaveType = kind = stream.readInt();
        levelMode = stream.readBoolean();
        selectedSlot = stream.readInt();
        pendingSlot = stream.readInt();
        unlockedMask = stream.readInt();
        completedMask = stream.readInt();
        prevCompletedMask = stream.readInt();
        playerName = stream.readUTF();
        Device.soundEnabled = false;
        nameEntryActive = false;
        continueAvailable = false;
        switch (kind) {
            case 1:
                Device.soundEnabled = true;
                SpriteEngine.focusedScreen = stream.readByte();
                SpriteEngine.storyChapter = stream.readInt();
                SpriteEngine.returnToGame = stream.readBoolean();
                return;
            case 2:
                return;
            case 4:
                nameEntryActive = true;
                SpriteEngine.rankScreen = stream.readByte();
                SpriteEngine.lastScore = stream.readInt();
                return;
            case 6:
                Device.soundEnabled = true;
                continueAvailable = true;
                SpriteEngine.storyChapter = stream.readInt();
                break;
            default:
                break;
        }
    }

    /**
     * Wraps text into the shared 80-line buffer at the given width and resets scrolling. Null or
     * empty text leaves lineCount at 0, so nothing is drawn. secondary and style are not read, and
     * regionBottom holds bottom until drawPanel or paint set a region.
     */
    public final void setWrappedText(StringBuffer text, StringBuffer secondary, int width, int bottom, int style,
            boolean scrollable) {
        lineScroll = 0;
        lineCount = 0;
        if (text != null && text.length() != 0) {
            int length = text.length();
            regionTop = 0;
            regionBottom = bottom;
            textScrollable = scrollable;
            if (wrappedLines == null) {
                wrappedLines = new StringBuffer[80];
                for (int line = 0; line < 80; line++) {
                    wrappedLines[line] = new StringBuffer();
                }
            }
            textAlign = 3;
            lineCount = wrapText(text, wrappedLines, 0, width, 3, 0, length);
            wrapWidth = width;
            return;
        }
    }

    // Splits text into lines no wider than width - 6; returns the number of lines written.
    private int wrapText(StringBuffer text, StringBuffer[] lines, int line, int width, int font, int start, int end) {
        // An end of 0 or less means the whole text.
        if (end <= 0) {
            end = text.length();
        }
        // Empty text gets one space appended, which changes the caller's buffer, so the first
        // charAt below stays valid.
        if (text.length() == 0) {
            text.append(" ");
        }
        int count = 0;
        int pos = 0;
        int capacity = lines.length;
        char current;
        do {
            if (lines[line] == null) {
                lines[line] = new StringBuffer();
            }
            StringBuffer lineBuffer;
            (lineBuffer = lines[line++]).delete(0, lineBuffer.length());
            // A leading space or newline on each line is skipped.
            if ((current = text.charAt(pos)) == ' ' || current == '\n') {
                pos++;
            }
            int words = 0;
            if (pos < text.length()) {
                int lineWidth;
                do {
                    int wordStart = pos;
                    current = text.charAt(pos);
                    // Collects one word. It stops at a space, a newline or the end, but keeps a
                    // space when the next character is !, ? or :, and it breaks right after a
                    // hyphen.
                    do {
                        if (current != '\n') {
                            wrapBuffer.append(current);
                            pos++;
                            try {
                                current = text.charAt(pos);
                            } catch (IndexOutOfBoundsException e) {
                                current = '\0';
                            }
                        }
                    } while (pos < end && (current == ' ' && pos + 1 < end && (text.charAt(pos + 1) == '!'
                            || text.charAt(pos + 1) == '?' || text.charAt(pos + 1) == ':') || current != ' '
                            && current != '\0' && current != '\n' && pos > 0 && text.charAt(pos - 1) != '-'));
                    // Words are added while the line stays under width - 6 pixels. The first word
                    // that does not fit is rewound so that it starts the next line.
                    if ((lineWidth = Device.bufferWidth(lineBuffer, 3) + Device.bufferWidth(wrapBuffer, 3)) < width - 6) {
                        Device.appendBuffer(lineBuffer, wrapBuffer);
                        words++;
                    } else {
                        pos = wordStart;
                        current = text.charAt(pos);
                        if (words == 0) {
                            // A single word wider than the line is cut at the last character that fits.
                            wrapBuffer.delete(0, wrapBuffer.length());
                            do {
                                char next = text.charAt(pos++);
                                wrapBuffer.append(next);
                            } while ((lineWidth = Device.bufferWidth(lineBuffer, 3) + Device.bufferWidth(wrapBuffer, 3))
                                    < width - 6);
                            // The loop stops one character past the fit, so that character is
                            // dropped and pos steps back onto it.
                            wrapBuffer.deleteCharAt(wrapBuffer.length() - 1);
                            Device.appendBuffer(lineBuffer, wrapBuffer);
                            pos--;
                            current = text.charAt(pos);
                        }
                    }
                    wrapBuffer.delete(0, wrapBuffer.length());
                } while (lineWidth < width - 6 && current != '\0' && current != '\n');
            }
            count++;
        } while ((current != '\n' || pos + 1 < end) && line < capacity && line < end && current != '\0');
        return count;
    }

    /**
     * Moves lineScroll by one line: up stops at 0, and down stops once the last line is visible.
     * With arrows shown (textScrollable and more lines than fit), the visible count loses twice
     * the arrow height plus 8. Example: 10 lines with 6 visible allow lineScroll up to 4.
     */
    private static void scrollText(int direction) {
        if (direction < 0) {
            if (lineScroll > 0) {
                lineScroll--;
                return;
            }
        } else {
            int lineHeight = SpriteEngine.lineHeight;
            int bottom;
            int visible = ((bottom = regionBottom) - regionTop) / lineHeight;
            int scrollVisible;
            if (textScrollable) {
                scrollVisible = (bottom - regionTop - (SpriteEngine.frames[SpriteEngine.frameIndex(2, -1, -1)][5] + 4 << 1))
                        / lineHeight;
            } else {
                scrollVisible = visible;
            }
            int shown;
            if (lineCount > visible) {
                shown = Math.min(scrollVisible, lineCount);
            } else {
                shown = Math.min(visible, lineCount);
            }
            if (lineScroll < lineCount - shown) {
                lineScroll++;
            }
        }
    }

    /**
     * Draws as many wrapped lines as fit, starting at firstLine, centred vertically between
     * regionTop and regionBottom. Scroll arrows are added when textScrollable is set and the lines
     * overflow. column and bold are not read, and clipped uses SpriteEngine's clip rectangle
     * instead of the whole screen.
     */
    public static void drawWrappedText(Graphics graphics, int x, int firstLine, int column, boolean bold,
            boolean clipped) {
        if (lineCount != 0 && wrappedLines != null) {
            int clipTop;
            int clipWidth;
            int clipHeight;
            if (clipped) {
                clipTop = SpriteEngine.clipTop;
                clipWidth = SpriteEngine.clipWidth;
                clipHeight = SpriteEngine.clipHeight;
            } else {
                clipTop = 0;
                clipWidth = Device.screenWidth;
                clipHeight = Device.screenHeight;
            }
            graphics.setColor(0);
            int lineHeight = SpriteEngine.lineHeight;
            int bottom;
            int visible = ((bottom = regionBottom) - regionTop) / lineHeight;
            int scrollVisible;
            if (textScrollable) {
                scrollVisible = (bottom - regionTop - (SpriteEngine.frames[SpriteEngine.frameIndex(2, -1, -1)][5] + 4 << 1))
                        / lineHeight;
            } else {
                scrollVisible = visible;
            }
            int arrowInset = 0;
            int shown;
            int y;
            if (textScrollable && lineCount > visible) {
                shown = Math.min(scrollVisible, lineCount);
                // Example: a 100-pixel region with 15-pixel lines and 4 lines starts at top + (100
                // - 60)/2 + 1 = top + 21. With arrows, arrowInset is half that gap.
                arrowInset = (y = regionTop + (bottom - regionTop - lineHeight * shown >> 1) + 1) - regionTop >> 1;
            } else {
                shown = Math.min(visible, lineCount);
                y = regionTop + (bottom - regionTop - lineHeight * shown >> 1) + 1;
            }
            // Keeps the starting line inside the buffer when the text has fewer lines than the
            // requested start.
            if (firstLine >= lineCount) {
                firstLine = lineCount - 1;
            }
            graphics.setClip(0, clipTop, clipWidth, clipHeight);
            if (lineCount > 0) {
                int remaining = Math.min(shown, lineCount);
                while (remaining > 0) {
                    // A line holding only "-" is drawn as a horizontal separator.
                    if (wrappedLines[firstLine].length() == 1 && wrappedLines[firstLine].charAt(0) == '-') {
                        graphics.setClip(0, clipTop, clipWidth, clipHeight);
                        graphics.setColor(0);
                        graphics.drawLine(x - (wrapWidth >> 1) + 10, y + (lineHeight >> 1), x + (wrapWidth >> 1) - 10,
                                y + (lineHeight >> 1));
                        graphics.setColor(0);
                    } else {
                        Device.drawText(graphics, wrappedLines[firstLine], null, x, y, 17, textAlign, -1, -1);
                    }
                    remaining--;
                    firstLine++;
                    y += lineHeight;
                }
            }
            if (textScrollable && lineCount > visible) {
                // The arrows move inward by 2 - scale*4/8 from their inset positions.
                int offset = -(Device.wobble << 2) / 8;
                offset += 2;
                if (lineScroll != 0) {
                    SpriteEngine.drawSprite(graphics, 2, 0, x, regionTop + arrowInset + offset, 3, true, 268435455,
                            268435455, 268435455, 268435455);
                }
                if (lineScroll + shown < lineCount) {
                    SpriteEngine.drawSprite(graphics, 2, 1, x, bottom - arrowInset - offset, 3, true, 268435455,
                            268435455, 268435455, 268435455);
                }
            }
            return;
        }
    }
}
