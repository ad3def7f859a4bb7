/*
 * Runs a stacking game: a glider carries a piece or a decoy across the view, the player drops it
 * onto a swaying stack, and each landing is graded by its x offset from the top node. Every field
 * is static and shared across methods. Scripted steps such as camera moves, dialogs, life loss and
 * level loads go through a circular action queue that update walks each frame. Steering and
 * landing checks run only on frames that began with the queue empty. start or loadState seed the
 * queue with a fresh-level action, which calls loadLevel to rebuild the stack.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class StackEmUp extends BaseScreen {
    // Circular action queue: up to 16 entries of [type, arg, delay], 48 ints
    // delay = 0 pops the entry when it is done, delay > 0 turns it into a pause of that length
    private static int actionQueue[];
    /**
     * Indexes into actionQueue that step by 3, one triple per entry. They wrap to 0 at 48, and
     * queueCount tells a full queue from an empty one when head equals tail.
     */
    private static int queueHead;
    private static int queueTail;
    private static int queueCount;
    /**
     * Both the capacity check in pushAction and the wrap point (QUEUE_MAX * 3 = 48) come from this
     * value, so actionQueue must be allocated with exactly 48 ints.
     */
    private static final int QUEUE_MAX = 16;

    /**
     * loadLevel sets this to 6144. The last story landing raises it to 9216, so the final climb of
     * the hpy node runs at 1.5 times the normal speed.
     */
    private static int hpyFlySpeed;          // speed at which the hpy node flies to its target
    private static boolean hpyFlying;        // hpy node is flying, emit its trail
    private static boolean hpySparkles;      // hpy node hovers and sparkles

    /**
     * viewWidth and viewHeight are the play area in pixels, below a 22 pixel strip at the top of
     * the screen.
     */
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollStep;   // how far the scene shifts down when the view scrolls up
    /**
     * Pixel row where the base node is spawned and where flagged falling sprites are stopped in
     * update. scrollView moves it down with the rest of the scene.
     */
    private static int deathLineY;
    /**
     * Half the view height, scaled by 1024. A new glider is spawned this far above the top node,
     * less dropOffset.
     */
    private static int stackOffsetMax;
    private static int dropStep;     // how far the glider drops on each side swap (FP)
    private static int dropCount;    // side swaps of the current glider
    private static boolean flyingLeft;

    // Glider start and end x for each side (FP)
    private static int leftStartX;
    private static int leftEndX;
    private static int rightStartX;
    private static int rightEndX;

    /**
     * Equal to viewHeight. Used only for the last story flight, to place the hpy target and
     * cameraTopY.
     */
    private static int finishY;
    /**
     * Camera row scaled by 1024, set only through scrollView and loadLevel and handed to
     * SpriteEngine.focus at the end of every update.
     */
    private static int cameraY;
    /**
     * Pixel width and x inset of a stack piece frame, read once in the constructor. nodeWidth sets
     * the landing bands, swayLimit and the lean range.
     */
    private static int nodeWidth;
    private static int nodeInset;

    // Landing offset thresholds, from wide (fall off) to tiny (perfect)
    private static int swingWideBand;
    private static int swingMidBand;
    private static int swingNarrowBand;
    private static int swingTinyBand;

    /**
     * Phase of the stack sway in the range 0 to 255, fed to sinOf. swayAmplitude is the per-frame
     * phase step scaled by 1024, and swayTarget is the value it eases towards.
     */
    private static int swayPhase;
    private static int swayAmplitude;
    private static int swayTarget;
    /**
     * Half a node width scaled by 1024. It is the base for swayRange and swayLimit.
     */
    private static int maxPlatformHalfW;
    /**
     * Holds the previous raw sinOf value, not just its sign, so a sign change between frames can
     * be detected.
     */
    private static int lastSwayDir;
    private static int swayLimit;        // summed node offset at which the stack collapses

    /**
     * Per-slot arrays indexed by the position in the stack list, 0 at the bottom. nodeOffsetX is
     * each node's x offset from the node below, fixed at landing. They are sized 20, which is why
     * stackDepth is capped at 20.
     */
    private static int[] nodeOffsetX;
    private static boolean[] nodeSwaying;    // node takes part in the sway
    /**
     * nodeSway is the current sway reach of each slot. It moves a sixteenth of the way to
     * nodeSwayTarget each frame.
     */
    private static int[] nodeSway;
    private static int[] nodeSwayTarget;

    /**
     * x of the base node before sway, scaled by 1024. It slides at most 512 per frame towards the
     * position that keeps the stack's top centred.
     */
    private static int baseTowerX;
    /**
     * x of slot 1 without its sway, written each sway pass. When the bottom node is dropped from a
     * full list, this becomes the new baseTowerX.
     */
    private static int secondNodeX;
    private static int jumpOffsetX;      // signed x gap of a piece that missed the top node
    /**
     * Vertical step between stacked nodes, set from the piece frame's y offset. A landed piece is
     * placed at posY[topNode] - spawnOffsetY. Level target heights use multiples of it.
     */
    private static int spawnOffsetY;

    /**
     * stackCount is the height the player has built, including nodes dropped from the bottom of a
     * tall stack. stackDepth counts only nodes still in the linked list, so stackCount =
     * stackDepth + stackBaseCount while the stack is intact.
     */
    private static int stackCount;
    private static int stackBaseCount;   // nodes removed from the bottom of a tall stack
    private static int stackDepth;       // nodes currently in the stack list
    private static int maxStackCount;
    /**
     * Equal to -spawnOffsetY + 2048. Added to the top node's y when a glider spawns and when the
     * camera focuses on the glider.
     */
    private static int dropOffset;

    private static boolean pieceFalling;
    private static boolean gliderActive;
    /**
     * Set when the falling piece must not be tested for a landing, for example after the glider
     * dropped twice or after a collapse. The piece then falls on to the base row.
     */
    private static boolean skipLanding;
    private static boolean realPiece;    // true: the glider carries a stack piece
    /**
     * Set by a wide miss of a real piece. While true, update pins the piece beside the top node at
     * jumpOffsetX until the jump action clears it.
     */
    private static boolean nodePulled;
    private static boolean stackUnstable;
    private static boolean stackDropped;
    private static boolean windBlowing;

    /**
     * cameraBottomY is the lowest camera row allowed, scaled by 1024. cameraTopY is the highest,
     * and applies only while endingScroll is set.
     */
    private static int cameraBottomY;
    private static int cameraTopY;
    private static boolean endingScroll;

    private static int pieceNode;    // piece carried by the glider
    private static int gliderNode;
    private static int topNode;
    private static int baseNode;
    /**
     * Sprite index of the hpy node, -1 when none. It is spawned once in story mode and kept across
     * levels, because loadLevel skips it when flagging old sprites for removal.
     */
    private static int hpyNode;
    private static int hpyDriftX, hpyDriftY;
    /**
     * Vertical offset, scaled by 1024, from a node row to the hpy node's resting y above it. Built
     * from the piece inset and the hpy frame height and y offset.
     */
    private static int hpyBaseOffset;

    // Number of pieces to stack in each level, in level order
    private static int levelStackTargets[];
    /**
     * Story odds per level: once the list is more than 3 deep, randomInt(odds * 10) results 0 to 9
     * spawn a decoy. Endless mode picks from decoyChances by stackCount / 10, capped at index 5.
     */
    private static int levelDecoyOdds[];
    private static int decoyChances[];
    private static int levelCount;
    /**
     * Height of one ambient spawn band, scaled by 1024, taken from SpriteEngine.baseY in initView.
     */
    private static int stepY;

    // Only the length is used: the entries but the last give the ambient spawn bands
    private static int stackColors[];

    /**
     * Variant counts read from SpriteEngine.typeInfo. The ambient spawner picks a random variant,
     * times 3, as the animation start.
     */
    private static int type17Variants;
    private static int type18Variants;

    // Ambient spawn limits: [slot][0]=sprite type, [1]=active count, [2]=max count
    private static int spawnLimits[][];
    // Spawn band -> candidate slots of spawnLimits, -1 = none
    private static int spawnLanes[][];

    private static int ambientHead;      // head of the ambient sprite list
    // Text bubbles: [text index, width, hold timer, current x, target x, state]
    private static int messageBubbles[][];

    private static boolean actionDone;    // current action is done
    private static boolean queueYield;    // stop walking the queue this frame
    /**
     * Working copy of the head queue entry. Branches may rewrite these, and they are stored back
     * to the head slot when the action is not done.
     */
    private static int curActionType;
    private static int curActionArg;
    private static int curActionDelay;
    /**
     * Scratch values for setting up one ambient sprite's flight, used only inside update.
     */
    private static int flightSpeed;
    private static int flightEndX, flightEndY;
    /**
     * Node the latest piece landed on. The scoring path gives it the settle animation.
     */
    private static int landingNode;
    private static boolean detachPiece;
    private static boolean faceLeft;

    /**
     * Action type codes stored in the first int of each queue triple. ACTION_DO takes an ACTIONDO
     * code as its argument.
     */
    private static final int ACTION_LOSE_LIFE                 = 0;
    private static final int ACTION_GAMEOVER                  = 1;
    private static final int ACTION_PAUSE                     = 2;
    private static final int ACTION_FOLLOW_NODE               = 3;
    private static final int ACTION_DROP_STACK_NODES          = 4;
    private static final int ACTION_FOCUS_HPY                 = 5;
    private static final int ACTION_FOCUS_GLIDER              = 6;
    private static final int ACTION_WAIT_SCROLL_COMPLETE      = 7;
    private static final int ACTION_UNSTABLE_STACK            = 8;
    private static final int ACTION_NEW_GLIDER                = 9;
    private static final int ACTION_BALANCING_NODE_JUMP_LEFT  = 10;
    private static final int ACTION_BALANCING_NODE_JUMP_RIGHT = 11;
    private static final int ACTION_WAIT_DIALOG_DISMISS       = 12;
    private static final int ACTION_FRESH_LEVEL               = 13;
    private static final int ACTION_RETRY_LEVEL               = 14;
    private static final int ACTION_UFO_FLY_HPY               = 15;
    private static final int ACTION_DO                        = 16;
    private static final int ACTION_SHOW_MESSAGE              = 17;
    private static final int ACTION_COMPLETE_NEAR_LAND        = 18;
    private static final int ACTION_SILENTLY_KILL_STACK       = 19;

    private static final int ACTIONDO_STORY_COMPLETE = 0;
    private static final int ACTIONDO_GAMEOVER       = 1;

    static {
        actionQueue = null;
        // The top 22 pixels of the screen are left out of the play area, and paint and
        // SpriteEngine.setViewport use the same offset.
        viewWidth = Device.screenWidth;
        // A scroll moves the scene by twice the view height. With a 208 pixel screen, viewHeight
        // is 186 and scrollStep is 372.
        scrollStep = (viewHeight = Device.screenHeight - 22) << 1;
        // stackOffsetMax is half the view height scaled by 1024, and dropStep is half of that.
        // With viewHeight 186: 93 * 1024 = 95232 and 47616.
        dropStep = (stackOffsetMax = viewHeight >> 1 << 10) / 2;
        finishY = viewHeight;
        nodeOffsetX = null;
        nodeSwaying = null;
        nodeSway = null;
        nodeSwayTarget = null;
        // levelStackTargets, levelDecoyOdds and the levels reached through loadLevel are indexed
        // together, so they must keep the same length as levelCount.
        levelStackTargets = new int[] {7, 10, 13};
        levelDecoyOdds    = new int[] {15, 12, 10};
        decoyChances      = new int[] {0, 3, 5, 8, 10, 15};
        levelCount = levelStackTargets.length;
        stackColors = new int[] {
            0x6699CC, 0x6699CC, 0xCB1280, 0x880088, 0x1A1980, 0x000000
        };
        // typeInfo must already be filled when this class initialises.
        type17Variants = SpriteEngine.typeInfo[17][0];
        type18Variants = SpriteEngine.typeInfo[18][0];
        // Row order matters: spawnLanes refers to rows by index, and the removal switch in update
        // maps types 17, 18, 20, 11, 19 back to rows 0 to 4.
        spawnLimits = new int[][] {
            {17, 0, 2},
            {18, 0, 2},
            {20, 0, 1},
            {11, 0, 1},
            {19, 0, 1}
        };
        // One row per spawn band, counted up from the death line. Band 0 never spawns, band 2
        // picks type 20 or 11 at random, and update needs at least stackColors.length - 1 rows
        // here.
        spawnLanes = new int[][] {
            {-1},
            {0},
            {2, 3},
            {4},
            {1}
        };
        messageBubbles = null;
    }

    /**
     * Derives all size-based values from sprite frames, so SpriteEngine frames and animations must
     * be loaded before construction. The static arrays are allocated only the first time and
     * reused by later instances.
     */
    public StackEmUp() {
        int pieceFrame = SpriteEngine.typeInfo[14][2] + SpriteEngine.animations[SpriteEngine.normalSwing][0];
        nodeWidth = SpriteEngine.frames[pieceFrame][4];
        nodeInset = SpriteEngine.frames[pieceFrame][5];

        // swayLimit is 2.5 half widths. For nodeWidth 20, maxPlatformHalfW is 10240 and swayLimit
        // is 10240 * 2560 >> 10 = 25600, i.e. 25 pixels of summed node offset.
        swayLimit = (maxPlatformHalfW = nodeWidth << 10 >> 1) * 2560 >> 10;

        int hw;
        // Each band is half a node width minus a fraction, shrinking from 1/16 off for the miss
        // threshold to 1/8 of the width for a perfect landing.
        swingWideBand   = (hw = nodeWidth << 10) / 2 - hw / 16;
        swingMidBand    = hw / 2 - hw / 8;
        swingNarrowBand = hw / 2 - hw / 4;
        swingTinyBand   = hw / 8;

        if (nodeOffsetX == null) {
            nodeOffsetX = new int[20];
        }
        if (nodeSwaying == null) {
            nodeSwaying = new boolean[20];
        }
        if (nodeSway == null) {
            nodeSway = new int[20];
        }
        if (nodeSwayTarget == null) {
            nodeSwayTarget = new int[20];
        }

        // Assigns spawnOffsetY first, then dropOffset as its negation plus 2048 (two pixels).
        dropOffset = -(spawnOffsetY = -(SpriteEngine.frames[pieceFrame][1] << 10)) + 2048;

        int hpyFrame = SpriteEngine.typeInfo[16][2];
        hpyBaseOffset = -(nodeInset + SpriteEngine.frames[hpyFrame][5] + SpriteEngine.frames[hpyFrame][1] << 10);

        int leftFrame = SpriteEngine.typeInfo[13][2] + SpriteEngine.animations[0][0];
        int leftW    = SpriteEngine.frames[leftFrame][4];
        int leftOffX = SpriteEngine.frames[leftFrame][0];
        // The glider enters from one side and leaves on the other. Below are the start x and
        // end x of its crossing for each direction.
        leftStartX  = viewWidth - leftOffX << 10;
        leftEndX    = -(leftW + leftOffX << 10);

        int rightFrame = leftFrame + 1;
        int rightW    = SpriteEngine.frames[rightFrame][4];
        int rightOffX = SpriteEngine.frames[rightFrame][0];
        rightStartX = -(rightW + rightOffX << 10);
        rightEndX   = viewWidth - rightOffX << 10;

        // softKeyIcon and softKeyStyle start with the values update uses while a glider is active,
        // so update sees no change until the glider is gone.
        softKeyIcon = 55;
        softKeyStyle = 1;
        // The three steps leave scale at 125 (0x7D).
        scale = 49;
        scale |= 4;
        scale |= 0x48;

        needsRefresh = true;

        hudBackColor = -6399;
        colorGood = 0x208820;
        colorFair = 0xFFEC00;
        colorWarn = -1;
        colorDanger = 0xFF0000;

        bar1Back = 0xFFFFFF02;
        bar1Good = 0x208820;
        bar1Fair = 0xFFEC00;
        bar1Warn = -1;
        bar1Danger = 0xFF0000;

        bar3Back = 0xFFFFE982;
        bar3Good = 0x208820;
        bar3Fair = 0xFFEC00;
        bar3Warn = -1;
        bar3Danger = 0xFF0000;

        nameText = 0x46;
        firstHelpPage = 0x2e;
        lastHelpPage = 46;

        enabledInGame = true;
        enabledInMenu = false;

        // Character names for hiscores
        namesShort = new String[] {
        	"KID", "ALN", "TOM", "FBI", "DAN",
        	"KGB", "KEN", "EML", "JON", "EXS"
    	};

        // Scores for hiscores
        scoresText = new String[] {
        	"4800", "4400", "4000", "3600", "3200",
        	"2800", "2400", "2000", "1600", "1200"
    	};

        // Same names and scores as namesShort and scoresText, stored in a second pair of fields.
        names = new String[] {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
        scores = new String[] {"4800", "4400", "4000", "3600", "3200", "2800", "2400", "2000", "1600", "1200"};
    }

    /**
     * Finds a free bubble in one of the two slots (state -1) and returns false when both are in
     * use. The new bubble starts off the right edge, centred half its width past it, and slides to
     * the view centre. Any other visible bubble is switched to state 2 and sent off the left edge,
     * so at most one bubble is centred at a time.
     */
    private static boolean showBubble(int msgIdx) {
        int slot = 0;
        while (slot < 2 && messageBubbles[slot][5] != -1) {
            slot++;
        }
        if (slot >= 2) {
            return false;
        }

        messageBubbles[slot][0] = msgIdx;
        // Bubble width is the text width plus 4 pixels of padding on each side. Positions are
        // screen pixels, not scaled values.
        messageBubbles[slot][1] = Device.textWidth(GameStrings.strings[msgIdx], 3) + 8;
        messageBubbles[slot][3] = 0 + viewWidth + (messageBubbles[slot][1] >> 1);
        messageBubbles[slot][4] = 0 + (viewWidth >> 1);
        messageBubbles[slot][5] = 0;
        messageBubbles[slot][2] = 0;

        for (int other = 0; other < 2; other++) {
            if (slot != other && messageBubbles[other][5] != -1) {
                messageBubbles[other][5] = 2;
                messageBubbles[other][4] = -(messageBubbles[other][1] >> 1);
            }
        }
        return true;
    }

    /**
     * Appends one triple at the tail. When 16 entries are queued the request is dropped without
     * notice, so long sequences pushed in one frame can lose their last steps.
     */
    private static void pushAction(int type, int arg, int next) {
        if (queueCount == QUEUE_MAX) {
            return;
        }
        queueCount++;
        actionQueue[queueTail]     = type;
        actionQueue[queueTail + 1] = arg;
        actionQueue[queueTail + 2] = next;
        queueTail += 3;
        if (queueTail >= QUEUE_MAX * 3) {
            queueTail = 0;
        }
    }

    /**
     * Advances the head past one triple with the same wrap as pushAction. It does not check for an
     * empty queue, so callers test queueCount first.
     */
    private static void popAction() {
        queueHead += 3;
        if (queueHead >= QUEUE_MAX * 3) {
            queueHead = 0;
        }
        queueCount--;
    }

    /**
     * Fills the shared text buffer and hands it to SpriteEngine.showMessage. Codes 1 and 2 do not
     * wait for a click. Codes other than 0 to 4 return without showing anything, so a
     * WAIT_DIALOG_DISMISS that follows finishes as soon as the engine is not busy.
     */
    private void showDialog(int eventCode) {
        StringBuffer buf = Device.textBuffers[3];
        buf.setLength(0);
        boolean waitClick = true;
        int type = 0;

        switch(eventCode) {
        case 0  : // lost life
            buf.append(GameStrings.strings[0x6b]);
            break;
        case 1  : // game over
            if (BaseScreen.missionMode) {
                type = 2;
                buf.append(GameStrings.strings[0x6a]);
            } else {
                type = 3;
                buf.append(GameStrings.strings[0x4f]);
                buf.append(score);
            }
            waitClick = false;
            break;
        case 2  : // completed
            buf.append(GameStrings.strings[0x6e]);
            type = 6;
            // Records completion of the current mode as one bit per modeIndex in
            // Progress.completedMask.
            if ((Progress.completedMask & (1 << modeIndex)) == 0) {
                Progress.completedMask |= 1 << modeIndex;
            }
            SpriteEngine.recordCompletion();
            waitClick = false;
            break;
        case 3  :
            buf.append(GameStrings.strings[0x6d]);
            type = 1;
            break;
        case 4  :
            buf.append(GameStrings.strings[0x6c]);
            type = 1;
            break;
        default:
            return;
        }

        SpriteEngine.showMessage(42, 16, 22 + viewHeight, 16, -1, type, waitClick);
    }

    /**
     * Sets the mode and the view. On entry it also resets lives, score, level, ambient counters
     * and all node handles, then queues ACTION_FRESH_LEVEL for level 0. The level itself is built
     * by the first update that reaches that action.
     */
    public final boolean start(boolean entry, boolean isStory, int difficultyIdx) {
        BaseScreen.missionMode = isStory;
        initView(entry);

        if (entry) {
            // The ambient per-slot counts are cleared together with the sprites, so that spawn
            // limits do not count sprites that no longer exist.
            for (int i = spawnLimits.length - 1; i >= 0; i--) {
                spawnLimits[i][1] = 0;
            }
            ambientHead = -1;
            SpriteEngine.clearSprites();

            flyingLeft = true;
            level = 0;
            lives      = 3;
            score      = 0;

            if (actionQueue == null) {
                actionQueue = new int[48];
            }
            queueHead  = 0;
            queueTail  = 0;
            queueCount = 0;

            topNode    = -1;
            baseNode   = -1;
            gliderNode = -1;
            pieceNode  = -1;
            hpyNode    = -1;
            hpyDriftX = 0;
            hpyDriftY = 0;

            int delay = BaseScreen.missionMode ? 0 : 300;
            pushAction(ACTION_FRESH_LEVEL, level, delay);
        }

        // needsInit asks the base screen to refresh its soft key and HUD state on the next frame.
        SpriteEngine.flashHud(-1, 2);
        needsInit = true;
        return true;
    }

    /**
     * Frees both bubble slots and, when asked, resets the viewport, world size and camera to a
     * single view height. deathLineY is half the floor thickness above the world bottom.
     */
    private static void initView(boolean resetOffset) {
        // Bubble slots are allocated once; state -1 marks a free slot
        if (messageBubbles == null) {
            messageBubbles = new int[2][6];
        }
        for (int i = 0; i < 2; i++) {
            messageBubbles[i][5] = -1;
        }

        if (resetOffset) {
            SpriteEngine.setViewport(22, viewWidth, viewHeight);
            SpriteEngine.cameraY    = 0;
            SpriteEngine.cameraX    = 0;
            SpriteEngine.worldWidth = viewWidth;
            deathLineY = (SpriteEngine.worldHeight = viewHeight) - (SpriteEngine.floorBottom - SpriteEngine.floorTop >> 1);
            SpriteEngine.centerCamera(viewWidth >> 1, SpriteEngine.worldHeight - (viewHeight >> 1), 33);
        }

        // stepY and gravity are set on every call, including resumes without an offset reset.
        stepY = SpriteEngine.baseY << 10;
        SpriteEngine.gravity = -4096;

        SpriteEngine.needsRefresh = true;
    }

    /**
     * Moves the camera to pixel row y. When y reaches the upper half of the view,
     * the whole scene and the queued target rows are shifted down by scrollStep first.
     */
    private static void scrollView(int y) {
        // Triggers when the target row is in the upper half of the current world. Everything is
        // moved down by scrollStep: the world height, the death line, every sprite's position and
        // target, and the y arguments of queued FOCUS_HPY and UFO_FLY_HPY actions, so queued
        // targets still point at the same spots. Example: viewHeight 186, row 80 is below 93, so
        // it becomes 452.
        if (y < (viewHeight >> 1)) {
            SpriteEngine.worldHeight += scrollStep;
            SpriteEngine.cameraY     += scrollStep;
            deathLineY        += scrollStep;
            y                 += scrollStep;

            cameraBottomY      += scrollStep << 10;
            cameraTopY         += scrollStep << 10;
            SpriteEngine.cameraTargetY += scrollStep << 10;

            for (int s = SpriteEngine.firstSprite; s >= 0; s = SpriteEngine.nextSprite[s]) {
                SpriteEngine.posY[s] += scrollStep << 10;
                SpriteEngine.targetY[s] += scrollStep << 10;
            }

            // Shift target rows in queued actions
            int pos = queueHead;
            // Walks only the live entries, from head for queueCount triples, wrapping at the end
            // of the array.
            for (int scanned = 0; scanned < queueCount; scanned++) {
                if (pos >= actionQueue.length) {
                    pos = 0;
                }

                switch (actionQueue[pos]) {
                case ACTION_FOCUS_HPY:
                case ACTION_UFO_FLY_HPY:
                    actionQueue[pos + 1] += scrollStep << 10;
                    break;
                }
                pos += 3;
            }
        }

        // The camera never goes below cameraBottomY. During the ending scroll it also never goes
        // above cameraTopY.
        if (y > (cameraBottomY >> 10)) {
            // Clamps only after any shift, so cameraBottomY and cameraTopY are compared in the
            // shifted coordinates.
            y = cameraBottomY >> 10;
        }

        if (endingScroll && y < (cameraTopY >> 10)) {
            y = cameraTopY >> 10;
        }

        cameraY = y << 10;
    }

    /**
     * Clears the queue, clamps the level index, removes the old stack, glider and piece, and
     * spawns a single base node at the centre of the death line. It then queues the intro steps
     * for the mode, ending with FOCUS_GLIDER and NEW_GLIDER. It runs from the FRESH_LEVEL and
     * RETRY_LEVEL actions, which rely on the queue reset here.
     */
    private void loadLevel(int levelIndex, boolean isNewGame) {
        if (actionQueue == null) {
            actionQueue = new int[48];
        }
        queueHead  = 0;
        queueTail  = 0;
        queueCount = 0;

        // Indexes past the last level play the last level again.
        if (levelIndex >= levelCount) {
            levelIndex = levelCount - 1;
        }
        this.level = levelIndex;

        if (isNewGame) lives = 3;

        hpyFlySpeed   = 6144;
        hpyFlying     = false;
        hpySparkles   = true;

        // Mark active sprites for removal
        if (BaseScreen.missionMode) {
            // In story mode every sprite except the hpy node and those in state 2 is flagged for
            // removal. Endless mode removes only the glider and its piece, so dropped nodes
            // already on the ground stay.
            for (int s = SpriteEngine.firstSprite; s >= 0; s = SpriteEngine.nextSprite[s]) {
                if (SpriteEngine.spriteState[s] == 2) {
                	continue;
                }
                if (s != hpyNode) {
                    SpriteEngine.flags[s] |= 4;
                }
            }
        } else {
            if (gliderNode >= 0) {
                SpriteEngine.flags[gliderNode] |= 4;
            }
            if (pieceNode >= 0) {
                SpriteEngine.flags[pieceNode] |= 4;
            }
        }

        stackCount     = 1;
        maxStackCount  = 1;
        stackBaseCount = 0;
        stackDepth     = 1;

        // The base is both the first and the top node of a one-node stack, so stackCount and
        // stackDepth start at 1.
        baseNode = topNode = SpriteEngine.spawn(14, SpriteEngine.worldWidth >> 1, deathLineY, SpriteEngine.normalSwing, 0, 0, 0);

        swayPhase = 0;
        swayAmplitude = 2048;
        swayTarget = 2048;
        nodeOffsetX[0] = 0;
        nodeSway[0] = 0;
        nodeSwayTarget[0] = 0;
        lastSwayDir   = 0;
        baseTowerX    = SpriteEngine.posX[baseNode];

        // Lowest camera row: half a view above the world bottom, scaled by 1024.
        cameraBottomY = SpriteEngine.worldHeight - (viewHeight >> 1) << 10;
        endingScroll = false;
        // Later story levels keep the camera where the hpy flight left it instead of jumping back
        // to the bottom.
        if (!BaseScreen.missionMode || levelIndex == 0) {
            SpriteEngine.focus(0, cameraY = cameraBottomY, false);
        }

        pieceNode     = -1;
        gliderNode    = -1;
        gliderActive  = false;
        pieceFalling  = false;
        skipLanding   = false;
        nodePulled    = false;
        stackUnstable = false;
        stackDropped  = false;
        windBlowing   = false;

        if (BaseScreen.missionMode) {
            if (hpyNode < 0) {
                hpyNode = SpriteEngine.spawn(16, SpriteEngine.worldWidth >> 1, deathLineY, 0, 1, 0, 0);
            }

            if (isNewGame) {
                // Row of the target-th node (target - 1 steps of spawnOffsetY above the death
                // line) plus the hpy resting offset. For level 0, target 7 places it 6 rows up.
                // The hpy node flies there, the camera returns to the base, and the intro dialog
                // is shown.
                int targetY = (deathLineY << 10) - (levelStackTargets[levelIndex] - 1) * spawnOffsetY + hpyBaseOffset;
                pushAction(ACTION_FOCUS_HPY, SpriteEngine.posY[hpyNode], 0);
                pushAction(ACTION_UFO_FLY_HPY, targetY, 500);
                pushAction(ACTION_FOCUS_HPY, deathLineY << 10, 500);
                pushAction(ACTION_SHOW_MESSAGE, 3, 0);
            }
        } else {
            pushAction(ACTION_SHOW_MESSAGE, 4, 0);
        }
        pushAction(ACTION_FOCUS_GLIDER, 0, 0);
        pushAction(ACTION_NEW_GLIDER, 0, 0);

        // The same HUD block closes update and loadState. dirtyMask bits 1, 2 and 4 ask for lives,
        // score and count to be redrawn.
        displayedLives = lives < 0 ? 0 : lives;
        if (BaseScreen.missionMode) {
            // In story mode the HUD shows the pieces still needed instead of the height.
            displayedScore = 536870912;
            targetCount    = levelStackTargets[this.level] - stackCount;
        } else {
            displayedScore = score;
            targetCount    = stackCount;
        }
        dirtyMask |= 7;
    }

    /**
     * Sway reach for list slot pos, scaled by 1024, growing linearly with the node's absolute
     * height (pos + stackBaseCount) up to maxPlatformHalfW at the top. Example: half width 10240,
     * stackCount 4, slot 2, no removed base: 10240 * 256 / 4 * 2 >> 8 = 5120. stackCount must not
     * be 0 when it is called.
     */
    private static int swayRange(int pos) {
        return (maxPlatformHalfW << 8) / stackCount * (pos + stackBaseCount) >> 8;
    }

    /**
     * Sends the glider across to the other side, dropping it by dropStep first when asked.
     */
    private static void turnGlider(boolean drop) {
        // Flips the direction, optionally lowers the glider by dropStep and counts the drop, then
        // restarts its crossing from the new side. The queued FOCUS_GLIDER carries dropCount, so
        // the camera follows the lower glider.
        flyingLeft = !flyingLeft;

        int curY = SpriteEngine.posY[gliderNode];
        if (drop) {
            SpriteEngine.posY[gliderNode] = curY += dropStep;
            dropCount++;
        }

        int startX;
        int endX;
        if (flyingLeft) {
            startX = leftStartX;
            endX = leftEndX;
        }
        else {
            startX = rightStartX;
            endX = rightEndX;
        }

        SpriteEngine.posX[gliderNode] = startX;
        // Pose 1 of type 13 gives animation 0 for leftward flight and gliderFlip for rightward.
        int flyAnim = pickAnim(13, flyingLeft, 1);
        SpriteEngine.moveSprite(gliderNode, endX, curY, 6144, flyAnim, 0);

        // The carried piece turns with the glider
        if (pieceNode >= 0 && SpriteEngine.stackNext[gliderNode] == pieceNode) {
            int rideAnim = pickAnim(SpriteEngine.type[pieceNode], flyingLeft, 1);
            SpriteEngine.setAnimation(pieceNode, rideAnim, 0, false);
        }

        pushAction(ACTION_FOCUS_GLIDER, dropCount, 0);
    }

    /**
     * Score reduced by a third for every drop of the glider
     */
    private static int dropPenalty(int points) {
        // Integer division cuts the award by a third per drop: 1000 becomes 667 after one drop,
        // 334 after two and 0 after three.
        return points - points * dropCount / 3;
    }

    /**
     * Scores a landing and queues what follows. A counted landing adds 1000 for perfect or 100
     * otherwise, less the drop penalty. It then either finishes the story level or queues a camera
     * move and a new glider. An uncounted one, a decoy that stayed on the stack, wobbles and drops
     * the top three nodes after throwing the piece off.
     */
    private void onStackResult(boolean counted, boolean perfect) {
        dirtyMask |= 2;

        if (counted) {
            int anim = pickAnim(SpriteEngine.type[pieceNode], false, 2);
            SpriteEngine.setAnimation(pieceNode, anim, 0, false);
            dirtyMask |= 4;

            if (perfect) {
                score += dropPenalty(1000);
            } else {
                score += dropPenalty(100);
            }
            dirtyMask |= 4;

            // Story Mode
            if (BaseScreen.missionMode && stackCount >= levelStackTargets[level]) {
                // The level target is reached. For a level with a next level, the hpy node flies
                // to the next target height, the old stack is removed and the next level loads.
                pushAction(ACTION_PAUSE, 500, 0);

                if (level < levelCount - 1) {
                    int nextY = (deathLineY << 10) - (levelStackTargets[level + 1] - 1) * spawnOffsetY + hpyBaseOffset;
                    pushAction(ACTION_FOCUS_HPY, SpriteEngine.posY[hpyNode], 0);
                    pushAction(ACTION_UFO_FLY_HPY, nextY, 500);
                    pushAction(ACTION_SILENTLY_KILL_STACK, 0, 0);
                    pushAction(ACTION_FRESH_LEVEL, level + 1, 0);
                    return;
                }
                // On the last level the hpy node flies one view height plus its own height above
                // its current y. cameraTopY keeps the camera from following it past half a view
                // above its start, and the story ends after the completion dialog.
                int dY = finishY;
                cameraTopY = SpriteEngine.posY[hpyNode] - (dY - (viewHeight >> 1) << 10);
                endingScroll = true;
                hpyFlySpeed = 9216;

                pushAction(ACTION_UFO_FLY_HPY, SpriteEngine.posY[hpyNode] - (dY + SpriteEngine.height[hpyNode] << 10), 0);
                pushAction(ACTION_SILENTLY_KILL_STACK, 0, 0);
                pushAction(ACTION_SHOW_MESSAGE, 2, 0);
                pushAction(ACTION_DO, ACTIONDO_STORY_COMPLETE, 0);
                return;
            }

            // Normal continuation: the camera moves to the new top piece, holds for 400, and the
            // next glider comes in.
            pushAction(ACTION_FOCUS_HPY, SpriteEngine.posY[pieceNode], 400);
            pushAction(ACTION_FOCUS_GLIDER, 0, 0);
            pushAction(ACTION_NEW_GLIDER, 0, 0);
            return;
        }
        // Argument 3 wobbles the top three list nodes, and ACTION_DROP_STACK_NODES 3 throws them
        // off after the piece jumps towards the side the glider was flying to.
        pushAction(ACTION_UNSTABLE_STACK, 3, 0);
        pushAction(flyingLeft ? ACTION_BALANCING_NODE_JUMP_LEFT : ACTION_BALANCING_NODE_JUMP_RIGHT, pieceNode, 100);
        pushAction(ACTION_FOCUS_HPY, SpriteEngine.posY[pieceNode], 500);
        pushAction(ACTION_DROP_STACK_NODES, 3, 0);
        pushAction(ACTION_FOLLOW_NODE, topNode, 400);
        pushAction(ACTION_FOCUS_GLIDER, 0, 0);
        pushAction(ACTION_NEW_GLIDER, 0, 0);
    }

    /**
     * Runs one frame in a fixed order. It animates the bubbles, spawns and retires ambient
     * sprites, updates the sway, and may queue a collapse. It then advances the glider and walks
     * the queue. Only when the queue was empty does it handle steering, landing and falling.
     * Camera focus and HUD values are always applied last.
     */
    public final void update() {
        Device.needsRepaint = true;

        SpriteEngine.gravity = -4096;

        // Update Bubble Text Animation
        for (int i = 0; i < 2; i++) {
            if (messageBubbles[i][5] == -1) {
            	continue;
            }

            // Each frame moves a bubble half the remaining distance. Once the step rounds to 0,
            // state 0 holds for 500 at 67 per frame, about 8 frames, and state 2 frees the slot.
            int step = (messageBubbles[i][4] - messageBubbles[i][3]) >> 1;
            messageBubbles[i][3] += step;

            switch (messageBubbles[i][5]) {
            case 0 :
                if (step == 0) {
                    messageBubbles[i][5] = 1;
                    messageBubbles[i][2] = 500;
                }
                break;
            case 1 :
                messageBubbles[i][2] -= 67;
                if (messageBubbles[i][2] <= 0) {
                    messageBubbles[i][5] = 2;
                    messageBubbles[i][4] = -(messageBubbles[i][1] >> 1);
                }
                break;
            case 2 :
                if (step == 0) {
                    messageBubbles[i][5] = -1;
                }
                break;
            }
        }

        faceLeft = false;

        // Story mode level skip
        if (BaseScreen.missionMode && !SpriteEngine.isBusy()
            && Progress.cheatsEnabled && Progress.cheatSkipLevels
                && (Device.keys & 0x8000) != 0) {
            // Clears every queued step so the skip cannot be mixed with a sequence already in
            // progress.
            while (queueCount > 0) {
                popAction();
            }

            if (level < levelCount - 1) {
                pushAction(ACTION_FRESH_LEVEL, level + 1, 0);
            }
            else {
                pushAction(ACTION_SHOW_MESSAGE, 2, 0);
                pushAction(ACTION_DO, ACTIONDO_STORY_COMPLETE, 0);
            }
            return;
        }

        // Ambient sprites, one spawn band per stepY
        int bandCount = stackColors.length - 1;
        int bandBottom;
        int bandTop = (bandBottom = deathLineY << 10) - stepY;
        // Bands start at the death line and go up by stepY, and the last band reaches row 0. One
        // spawn is attempted per band every frame, limited by each slot's max count. The loop
        // stops early once a band's bottom has passed the top of the world.
        for (int band = 0; band < bandCount && bandBottom > 0; band++) {
            if (bandTop < 0) {
                bandTop = 0;
            }
            if (band == bandCount - 1) {
                bandTop = 0;
            }

            int slot;
            int type;
            int sprite;
            // A lane value of -1 skips the band. Otherwise the spawn happens only while the slot
            // is below its max and the engine returns a free sprite.
            if ((slot = spawnLanes[band][Device.randomInt(spawnLanes[band].length)]) >= 0
                    && spawnLimits[slot][1] < spawnLimits[slot][2]
                    && (sprite = SpriteEngine.spawn(type = spawnLimits[slot][0], 0, 0, 0, 0, 0, 2)) >= 0) {
                ambientHead = SpriteEngine.linkSprite(ambientHead, sprite);
                // Picks a random row inside the band. bandBottom - bandTop is always positive
                // here, because bandTop is clamped to 0 and bandBottom was tested above 0.
                SpriteEngine.posY[sprite] = bandTop + Device.randomInt(bandBottom - bandTop);
                flightEndX = SpriteEngine.posX[sprite];
                flightEndY = SpriteEngine.posY[sprite];
                flightSpeed = 0;

                // Type-specific flight setup
                switch (type) {
                case 11:
                    SpriteEngine.setAnimation(sprite, SpriteEngine.heavyType, 0, false);
                    flightSpeed = 3072;
                    SpriteEngine.posX[sprite] = -(SpriteEngine.width[sprite] << 10);
                    flightEndX = Device.screenWidth + SpriteEngine.width[sprite] << 10;
                    // Types 11 and 20 cross in a fixed direction with up to 12 pixels of vertical
                    // drift. Types 17 to 19 pick a random side, and 18 and 19 drift up to 6
                    // pixels.
                    flightEndY += Device.randomInt(24) - 12 << 10;
                    SpriteEngine.flags[sprite] |= 2;
                    break;
                case 20:
                    SpriteEngine.setAnimation(sprite, SpriteEngine.lightType, 0, false);
                    flightSpeed = 2048;
                    SpriteEngine.posX[sprite] = Device.screenWidth + SpriteEngine.width[sprite] << 10;
                    flightEndX = -(SpriteEngine.width[sprite] << 10);
                    flightEndY += Device.randomInt(24) - 12 << 10;
                    SpriteEngine.flags[sprite] |= 2;
                    break;
                case 19:
                    SpriteEngine.setAnimation(sprite, SpriteEngine.glideType, 0, false);
                    flightSpeed = 1024 + Device.randomInt(3072);
                    if ((Device.randomInt(2) & 0x1) == 0) {
                        SpriteEngine.posX[sprite] = -(SpriteEngine.width[sprite] << 10);
                        flightEndX = Device.screenWidth + SpriteEngine.width[sprite] << 10;
                    }
                    else {
                        SpriteEngine.posX[sprite] = Device.screenWidth + SpriteEngine.width[sprite] << 10;
                        flightEndX = -(SpriteEngine.width[sprite] << 10);
                    }
                    flightEndY += Device.randomInt(12) - 6 << 10;
                    SpriteEngine.flags[sprite] |= 2;
                    break;
                case 18:
                    SpriteEngine.setAnimation(sprite, SpriteEngine.dropType, Device.randomInt(type18Variants) * 3, false);
                    flightSpeed = 1024 + Device.randomInt(3072);
                    if ((Device.randomInt(2) & 0x1) == 0) {
                        SpriteEngine.posX[sprite] = -(SpriteEngine.width[sprite] << 10);
                        flightEndX = Device.screenWidth + SpriteEngine.width[sprite] << 10;
                    }
                    else {
                        SpriteEngine.posX[sprite] = Device.screenWidth + SpriteEngine.width[sprite] << 10;
                        flightEndX = -(SpriteEngine.width[sprite] << 10);
                    }
                    flightEndY += Device.randomInt(12) - 6 << 10;
                    SpriteEngine.flags[sprite] |= 2;
                    break;
                case 17:
                    SpriteEngine.setAnimation(sprite, SpriteEngine.dropType, Device.randomInt(type17Variants) * 3, false);
                    flightSpeed = 1024 + Device.randomInt(3072);
                    if ((Device.randomInt(2) & 0x1) == 0) {
                        SpriteEngine.posX[sprite] = -(SpriteEngine.width[sprite] << 10);
                        flightEndX = Device.screenWidth + SpriteEngine.width[sprite] << 10;
                    }
                    else {
                        SpriteEngine.posX[sprite] = Device.screenWidth + SpriteEngine.width[sprite] << 10;
                        flightEndX = -(SpriteEngine.width[sprite] << 10);
                    }
                    SpriteEngine.flags[sprite] |= 2;
                    break;
                }

                // Animation and frame arguments of -1 leave what setAnimation chose. The sprite is
                // retired below once moveSprite has brought it to rest at the far side.
                SpriteEngine.moveSprite(sprite, flightEndX, flightEndY, flightSpeed, -1, -1);
                spawnLimits[slot][1]++;
            }

            bandBottom -= stepY;
            bandTop -= stepY;
        }

        // Remove ambient sprites that have come to rest
        int nextSprite;
        // The next link is read before unlinking, because unlinking changes stackNext of the
        // removed sprite.
        for (int sprite = ambientHead; sprite >= 0; sprite = nextSprite) {
            nextSprite = SpriteEngine.stackNext[sprite];
            if (SpriteEngine.velX[sprite] == 0 && SpriteEngine.velY[sprite] == 0) {
                SpriteEngine.flags[sprite] |= 4;
                ambientHead = SpriteEngine.unlinkSprite(ambientHead, sprite);

                // Same type-to-slot mapping as spawnLimits. Decrementing frees a spawn for that
                // slot.
                int slot;
                switch (SpriteEngine.type[sprite]) {
                case 11: slot = 3; break;
                case 17: slot = 0; break;
                case 18: slot = 1; break;
                case 19: slot = 4; break;
                case 20: slot = 2; break;
                default: slot = -1; break;
                }
                if (slot >= 0) {
                    spawnLimits[slot][1]--;
                }
            }
        }

        boolean collapse;
        // A lone base does not sway. Its amplitude still eases back towards swayTarget.
        if (stackCount <= 1) {
            swayAmplitude += swayTarget - swayAmplitude >> 1;
            collapse = false;
        } else {
            int swing = SpriteEngine.sinOf(swayPhase);

            // detect swing direction reversal
            boolean reversed = lastSwayDir <= 0 && swing >= 0 || lastSwayDir >= 0 && swing <= 0;
            // The first frame after a reset counts as a reversal because lastSwayDir starts at 0.
            lastSwayDir = swing;

            boolean overLimit = false;

            int baseX = baseTowerX;
            // Once bottom nodes have been removed, the base itself sways by the reach of the slot
            // just below, which keeps the lower part of a tall stack moving.
            if (stackBaseCount > 0) {
                baseX += swing * swayRange(-1) >> 10 >> 1;
            }

            // total horizontal node spread for range check
            int spanTotal = 0;

            int prevNode;
            int node = prevNode = baseNode;
            int nodeIdx = 0;
            int topX = SpriteEngine.worldWidth >> 1 << 10;
            // Each node is placed from the node below: base x plus offset and sway for slot 0,
            // then the previous node's x plus its offset and sway. Sways therefore add up towards
            // the top. topX sums the offsets above slot 0, starting from the world centre.
            for (; node >= 0; node = SpriteEngine.stackNext[node]) {
                nodeSway[nodeIdx] += nodeSwayTarget[nodeIdx] - nodeSway[nodeIdx] >> 4;
                int sway;
                if (nodeSwaying[nodeIdx]) {
                    sway = swing * nodeSway[nodeIdx] >> 10 >> 1;
                } else {
                    sway = 0;
                }
                if (nodeIdx == 0) {
                    SpriteEngine.posX[node] = baseX + nodeOffsetX[nodeIdx] + sway;
                } else {
                    SpriteEngine.posX[node] = SpriteEngine.posX[prevNode] + nodeOffsetX[nodeIdx] + sway;
                    topX += nodeOffsetX[nodeIdx];
                    if (nodeIdx == 1) {
                        secondNodeX = SpriteEngine.posX[prevNode] + nodeOffsetX[nodeIdx];
                    }
                }

                spanTotal += nodeOffsetX[nodeIdx];
                // A newly landed node starts swaying only at the next change of swing direction,
                // so it joins in step with the rest. Nodes landed exactly centred (offset 0) never
                // switch on here.
                if (!nodeSwaying[nodeIdx] && reversed && nodeOffsetX[nodeIdx] != 0) {
                    nodeSwaying[nodeIdx] = true;
                }
                prevNode = node;
                nodeIdx++;
            }

            int span;
            if ((span = Math.abs(spanTotal)) > swayLimit) {
                span = swayLimit;
            }

            if (stackUnstable) {
                swayTarget = 10240;
            } else {
                // Sway speed grows with the summed offset: span 0 gives 2048, i.e. 2 phase steps a
                // frame and 128 frames per cycle. span equal to swayLimit gives 6144. An unstable
                // stack swings at 10240, i.e. 10 steps a frame.
                swayTarget = 2048 + (span << 12) / swayLimit;
            }

            // Amplitude smooth step
            swayAmplitude += swayTarget - swayAmplitude >> 1;

            // Advance phase, wrapped at 256
            if ((swayPhase += swayAmplitude >> 10) >= 256) {
                swayPhase -= 256;
            }

            // Summed offsets at or past swayLimit mean collapse, for example 25 pixels for a 20
            // pixel node.
            if (span >= swayLimit) {
            	overLimit = true;
            }

            // Move the base so that the stack stays centred
            int centerX = (SpriteEngine.worldWidth << 10) - topX;
            // The target is the world centre minus the summed offsets, so the base slides opposite
            // to the lean. Example: world width 176 and offsets summing to +10 pixels give a
            // target of 78 pixels, reached at half a pixel per frame.
            if (baseTowerX != centerX) {
                if (baseTowerX - centerX > 0) {
                    if ((baseTowerX -= 512) <= centerX) {
                        baseTowerX = centerX;
                    }
                }
                else if ((baseTowerX += 512) >= centerX) {
                    baseTowerX = centerX;
                }
            }

            collapse = overLimit;
        }

        // stackDropped makes this run once per level. The queue is replaced with the collapse
        // sequence: wobble all nodes, show the top, throw every node off, then lose a life and
        // retry, or end the game when no lives are left.
        if (collapse && !stackDropped) {
            stackDropped = true;

            while (queueCount > 0) {
                popAction();
            }
            pushAction(ACTION_UNSTABLE_STACK, -1, 0);
            pushAction(ACTION_FOCUS_HPY, SpriteEngine.posY[topNode], 1000);
            pushAction(ACTION_DROP_STACK_NODES, -1, 0);

            if (nodePulled) {
                pushAction(ACTION_BALANCING_NODE_JUMP_LEFT, pieceNode, 0);
            }
            pushAction(ACTION_FOLLOW_NODE, topNode, 400);
            if (lives == 0) {
                pushAction(ACTION_GAMEOVER, 0, 0);
                pushAction(ACTION_DO, ACTIONDO_GAMEOVER, 0);
            } else {
                pushAction(ACTION_LOSE_LIFE, 0, 0);
                pushAction(ACTION_RETRY_LEVEL, level, 0);
            }
            // A piece still on the glider is marked state 1, which keeps the landing checks off it
            // and lets the next glider spawn remove it.
            if (gliderActive) {
                gliderActive = false;
                SpriteEngine.spriteState[SpriteEngine.stackNext[gliderNode]] = 1;
            }
            skipLanding = true;
        }

        // A glider at rest has finished its crossing. An active glider turns and drops one step
        // once the stack has more than the base. An empty one is removed.
        if (gliderNode >= 0) {
            if (SpriteEngine.velX[gliderNode] == 0
                    && SpriteEngine.velY[gliderNode] == 0) {
                if (gliderActive) {
                    turnGlider(stackCount > 1);
                    Device.consumeKeys(12288);
                } else {
                    SpriteEngine.flags[gliderNode] |= 4;
                    gliderNode = -1;
                }
            } else if (!gliderActive) {
                // Remove the empty glider once it leaves the view
                int frame = SpriteEngine.typeInfo[13][2]
                    + SpriteEngine.animations[SpriteEngine.anim[gliderNode]][SpriteEngine.frame[gliderNode]];

                int hw = SpriteEngine.width[gliderNode];
                int hh = SpriteEngine.height[gliderNode];
                int sx = (SpriteEngine.posX[gliderNode] >> 10)
                            + SpriteEngine.frames[frame][0]
                            - SpriteEngine.cameraX;
                int sy = (SpriteEngine.posY[gliderNode] >> 10)
                            + SpriteEngine.frames[frame][1]
                            - SpriteEngine.cameraY;

                // Screen position of the empty glider's frame. It is removed once it lies wholly
                // outside the view on any side.
                if (sx < -hw || sy < -hh
                    || sx > viewWidth || sy > viewHeight) {
                    SpriteEngine.flags[gliderNode] |= 4;
                    gliderNode = -1;
                }
            }
        }

        boolean queueActive;
        if (queueCount != 0) {
            actionDone = false;
            queueYield = false;
            // Each pass handles the head entry. Conversions such as FOCUS_GLIDER to FOCUS_HPY, or
            // LOSE_LIFE to WAIT_DIALOG_DISMISS, are stored back and run again in the same frame.
            // The loop ends when an action finishes or yields. Waiting actions set queueYield so
            // the next entry waits at least a frame.
            while (queueCount > 0 && !actionDone && !queueYield) {
                curActionType = actionQueue[queueHead];
                curActionArg  = actionQueue[queueHead + 1];
                curActionDelay = actionQueue[queueHead + 2];

                // Starts the hpy flight and becomes a FOLLOW_NODE on the hpy node, which completes
                // once the camera has caught up.
                if (curActionType == ACTION_UFO_FLY_HPY) {
                    SpriteEngine.moveSprite(hpyNode, SpriteEngine.posX[hpyNode], curActionArg, hpyFlySpeed, -1, -1);
                    hpyFlying = true;
                    hpySparkles = false;
                    curActionType = ACTION_FOLLOW_NODE;
                    curActionArg = hpyNode;
                } else if (curActionType == ACTION_DO) {
                    switch(curActionArg) {
                    case ACTIONDO_STORY_COMPLETE :
                        SpriteEngine.finish();
                        break;
                    case ACTIONDO_GAMEOVER :
                        if (BaseScreen.missionMode) {
                            Device.soundEnabled = false;
                            Progress.jumpTo(-1, -1);
                            break;
                        }
                        Progress.showMessage(125, 124, true, false);
                        break;
                    }
                    actionDone = true;
                } else if (curActionType == ACTION_LOSE_LIFE) {
                    // Lives are taken before the dialog, and the HUD is marked for a lives redraw.
                    if (!Progress.cheatsEnabled || !Progress.cheatInvincible) {
                        lives--;
                    }
                    dirtyMask |= 1;

                    showDialog(0);
                    curActionType = ACTION_WAIT_DIALOG_DISMISS;
                    curActionArg  = 0;
                    curActionDelay = 0;
                } else if (curActionType == ACTION_GAMEOVER) {
                    showDialog(1);
                    curActionType = ACTION_WAIT_DIALOG_DISMISS;
                    curActionArg  = 0;
                    curActionDelay = 0;
                } else if (curActionType == ACTION_SHOW_MESSAGE) {
                    showDialog(curActionArg);
                    curActionType = ACTION_WAIT_DIALOG_DISMISS;
                    curActionArg  = 0;
                    curActionDelay = 0;
                } else if (curActionType == ACTION_FRESH_LEVEL) {
                    // loadLevel refills the queue, leave it as it is
                    loadLevel(curActionArg, true);
                    // loadLevel resets the queue and pushes new entries, so the break skips the
                    // pop and pause step below, which would otherwise act on one of the new
                    // entries.
                    actionDone = true;
                    break;
                } else if (curActionType == ACTION_RETRY_LEVEL) {
                    loadLevel(curActionArg, false);
                    actionDone = true;
                    break;
                } else if (curActionType == ACTION_PAUSE) {
                    // The remaining time is written back after each frame's tick of 67. A pause of
                    // 500 lasts 8 frames.
                    curActionArg -= 67;
                    if (curActionArg <= 0) {
                        actionDone = true;
                    }
                    queueYield = true;
                } else if (curActionType == ACTION_FOLLOW_NODE) {
                    if (curActionArg >= 0) {
                        int targetY;
                        // The camera aims at the node but no lower than cameraBottomY.
                        if ((targetY = SpriteEngine.posY[curActionArg]) > cameraBottomY) {
                            targetY = cameraBottomY;
                        }
                        scrollView(targetY >> 10);
                        // Keeps the engine scrolling while the node is within half a view below
                        // the lowest camera row and still moving or carrying flag bit 0x10000000.
                        // The action completes on the first frame the engine reports no scrolling.
                        if (SpriteEngine.posY[curActionArg] < cameraBottomY + (viewHeight >> 1 << 10)
                                && (SpriteEngine.velY[curActionArg] != 0
                                    || (SpriteEngine.flags[curActionArg] & 0x10000000) != 0)) {
                            SpriteEngine.scrolling = true;
                        }
                        if (!SpriteEngine.scrolling) {
                            actionDone = true;
                        }
                    } else {
                        actionDone = true;
                    }
                    // When the followed node is the hpy node, its flight has ended: the trail
                    // stops, sparkles resume and a burst sprite is spawned at its position.
                    if (actionDone && curActionArg == hpyNode) {
                        hpyFlying = false;
                        hpySparkles = true;
                        SpriteEngine.spawn(5,
                            SpriteEngine.posX[hpyNode] >> 10,
                            SpriteEngine.posY[hpyNode] >> 10,
                            SpriteEngine.burstFrame, 2, 0, 0);
                    }
                    queueYield = true;
                } else if (curActionType == ACTION_FOCUS_GLIDER) {
                    // Aims the camera at the glider's row. arg is a drop count: with dropStep half
                    // of stackOffsetMax, count 0 gives the top y + dropOffset - stackOffsetMax /
                    // 2, count 1 a quarter, and count 2 no shift.
                    curActionType = ACTION_FOCUS_HPY;
                    curActionArg = SpriteEngine.posY[topNode]
                                        + dropOffset
                                        - (stackOffsetMax - curActionArg * dropStep >> 1);
                } else if (curActionType == ACTION_FOCUS_HPY) {
                    scrollView(curActionArg >> 10);
                    curActionType = ACTION_WAIT_SCROLL_COMPLETE;
                    curActionArg = 0;
                    queueYield = true;
                } else if (curActionType == ACTION_WAIT_SCROLL_COMPLETE) {
                    actionDone = !SpriteEngine.scrolling;
                    queueYield = true;
                } else if (curActionType == ACTION_NEW_GLIDER) {
                    // Waits frame by frame until the previous glider has been removed, so two
                    // gliders never exist together.
                    if (gliderNode < 0) {
                        boolean usePiece = true;

                        // Decoys appear only once the list holds more than 3 nodes.
                        if (stackDepth > 3) {
                            if (BaseScreen.missionMode) {
                                usePiece = Device.randomInt(levelDecoyOdds[level] * 10) > 9;
                            }
                            else {
                                // Example: stackCount 27 gives index 2, so randomInt(100) results
                                // below 5 spawn a decoy.
                                int chance = stackCount / 10;
                                if (chance > decoyChances.length - 1) {
                                    chance = decoyChances.length - 1;
                                }
                                usePiece = Device.randomInt(100) >= decoyChances[chance];
                            }
                        }

                        // Clears pieces left over from earlier falls that were marked state 1.
                        for (int s = SpriteEngine.firstSprite; s >= 0; s = SpriteEngine.nextSprite[s]) {
                            if (SpriteEngine.spriteState[s] == 1) {
                                SpriteEngine.flags[s] |= 4;
                            }
                        }

                        if (gliderNode >= 0) {
                            SpriteEngine.flags[gliderNode] |= 4;
                            if (SpriteEngine.stackNext[gliderNode] >= 0) {
                                SpriteEngine.flags[SpriteEngine.stackNext[gliderNode]] |= 4;
                            }
                        }
                        // Spawn row in pixels: the top node's y plus dropOffset, less half a view,
                        // all shifted down by 10 after summing.
                        int newY = SpriteEngine.posY[topNode]
                                + dropOffset
                                - stackOffsetMax >> 10;
                        realPiece = usePiece;
                        int type = usePiece ? 14 : 15;
                        pieceNode = SpriteEngine.spawn(type, 0, newY, 0, 0, 0, 0);
                        gliderNode = SpriteEngine.spawn(13, 0, newY, 0, 0, 0, 0);
                        SpriteEngine.spriteState[pieceNode] = 0;
                        SpriteEngine.spriteState[gliderNode] = 0;
                        SpriteEngine.attach(pieceNode, gliderNode);
                        dropCount = 0;
                        gliderActive = true;
                        pieceFalling = false;
                        skipLanding = false;
                        // turnGlider(false) flips flyingLeft and starts the first crossing without
                        // a drop, so each new glider enters from the side opposite to the last
                        // one's final direction.
                        turnGlider(false);
                        actionDone = true;
                    }
                    queueYield = true;
                } else if (curActionType == ACTION_BALANCING_NODE_JUMP_RIGHT
                        || curActionType == ACTION_BALANCING_NODE_JUMP_LEFT) {
                    boolean left = curActionType == ACTION_BALANCING_NODE_JUMP_LEFT;
                    int anim;
                    if (realPiece) {
                        anim = pickAnim(SpriteEngine.type[curActionArg], left, 0);
                    }
                    else {
                        anim = pickAnim(SpriteEngine.type[curActionArg], left, 5);
                    }

                    // The arguments 171 and 213 to setMotion pick the throw direction by which
                    // side the piece missed on.
                    int angle;
                    // The jump direction follows jumpOffsetX, the gap of the last wide miss.
                    if (jumpOffsetX < 0) {
                    	angle = 171;
                    }
                    else {
                    	angle = 213;
                    }

                    // The motion call moves pieceNode while the animation is chosen from the type
                    // of the node in curActionArg, so callers pass pieceNode as the argument.
                    SpriteEngine.flags[pieceNode] |= 1;
                    SpriteEngine.setMotion(pieceNode, angle, 6144, 268435456, anim, 0);
                    nodePulled = false;
                    stackUnstable = false;
                    SpriteEngine.spriteState[curActionArg] = 1;
                    // Knocking a decoy off the stack earns 500 less the drop penalty.
                    if (!realPiece) {
                        score += dropPenalty(500);
                        dirtyMask |= 2;
                    }
                    actionDone = true;
                } else if (curActionType == ACTION_WAIT_DIALOG_DISMISS) {
                    actionDone = !SpriteEngine.isBusy();
                    queueYield = true;
                } else if (curActionType == ACTION_UNSTABLE_STACK) {
                    // A negative or oversized argument means the whole list. Only the top arg
                    // nodes get the wobble: with depth 6 and argument 3, slots 3 to 5. Argument 0
                    // wobbles none but still sets stackUnstable.
                    if (curActionArg < 0 || curActionArg > stackDepth) {
                        curActionArg = stackDepth;
                    }
                    stackUnstable = true;

                    int idx = 0;
                    for (int node = baseNode; node >= 0; node = SpriteEngine.stackNext[node]) {
                        if (idx >= stackDepth - curActionArg) {
                            SpriteEngine.setAnimation(node, pickAnim(SpriteEngine.type[node], false, 4), 0, false);
                        }
                        idx++;
                    }
                    actionDone = true;
                } else if (curActionType == ACTION_SILENTLY_KILL_STACK) {
                    // Flags every list node for removal and clears the stack counters, so the next
                    // FRESH_LEVEL builds a new base.
                    for (int node = baseNode; node >= 0; node = SpriteEngine.stackNext[node]) {
                        SpriteEngine.flags[node] |= 4;
                    }
                    baseNode = -1;
                    topNode = -1;
                    stackCount = 0;
                    stackBaseCount = 0;
                    stackDepth = 0;
                    actionDone = true;
                } else if (curActionType == ACTION_COMPLETE_NEAR_LAND) {
                    // Scores the shaky landing as counted, not perfect, then moves the top node to
                    // exactly the narrow band on the side it landed. The walk finds the last node
                    // and the one below it, so the list needs at least two nodes.
                    onStackResult(realPiece, false);
                    actionDone = true;
                    stackUnstable = false;

                    // Pull the top node back to the narrow band over the node below
                    int node = baseNode;
                    int below = -1;
                    for (; SpriteEngine.stackNext[node] >= 0; node = SpriteEngine.stackNext[node]) {
                        below = node;
                    }
                    int gap = SpriteEngine.posX[node] - SpriteEngine.posX[below];
                    int offset;
                    if (gap < 0) {
                        offset = -swingNarrowBand;
                    } else {
                        offset = swingNarrowBand;
                    }
                    SpriteEngine.posX[node] = SpriteEngine.posX[below] + offset;
                } else if (curActionType == ACTION_DROP_STACK_NODES) {
                    // Throws the top arg nodes off in random directions from 171 to 212 and
                    // unlinks them. It then lowers the counts and finds the new top. When nothing
                    // remains, the camera floor goes back to half a view above the world bottom.
                    if (curActionArg < 0 || curActionArg > stackDepth) {
                        curActionArg = stackDepth;
                    }

                    // Bubble 112 for losing the whole stack, 113 for a partial loss.
                    if (curActionArg == stackDepth) {
                        showBubble(112);
                    }
                    else {
                        showBubble(113);
                    }

                    stackUnstable = false;
                    int idx = 0;
                    int nextNode;
                    for (int node = baseNode; node >= 0; node = nextNode) {
                        nextNode = SpriteEngine.stackNext[node];
                        // Example: depth 8 and argument 3 throw slots 5, 6 and 7, so stackCount
                        // drops by 3 and stackDepth becomes 5.
                        if (idx >= stackDepth - curActionArg) {
                            int dir = 171 + Device.randomInt(42);
                            SpriteEngine.setMotion(node, dir, 6144, 268435456,
                                pickAnim(SpriteEngine.type[node], dir < 192, 0), 0);
                            baseNode = SpriteEngine.unlinkSprite(baseNode, node);
                        }
                        idx++;
                    }
                    if (curActionArg < stackDepth) {
                        stackCount -= curActionArg;
                    } else {
                        stackCount = 0;
                    }
                    dirtyMask |= 4;
                    stackDepth -= curActionArg;

                    int node;
                    // topNode becomes -1 when the list is empty, and the normal swing is then
                    // skipped.
                    topNode = node = baseNode;
                    for (; node >= 0; node = SpriteEngine.stackNext[node]) {
                        topNode = node;
                    }
                    if (baseNode < 0) {
                        cameraBottomY = SpriteEngine.worldHeight - (viewHeight >> 1) << 10;
                    }
                    if (topNode >= 0) {
                        SpriteEngine.setAnimation(topNode, SpriteEngine.normalSwing, 0, false);
                    }
                    actionDone = true;
                } else {
                    actionDone = true;
                }

                // A PAUSE entry is never turned into another pause, so a chain of delays cannot
                // loop forever. Any other finished action with delay > 0 keeps its slot and waits
                // out the delay before the following action runs.
                if (actionDone) {
                    if (curActionType != ACTION_PAUSE
                            && curActionDelay > 0) {
                        actionQueue[queueHead] = ACTION_PAUSE;
                        actionQueue[queueHead + 1] = curActionDelay;
                        actionQueue[queueHead + 2] = 0;
                    } else {
                        popAction();
                    }
                } else {
                    // A waiting action is written back with its updated fields, for example a
                    // pause's remaining time, so it resumes next frame.
                    actionQueue[queueHead] = curActionType;
                    actionQueue[queueHead + 1] = curActionArg;
                    actionQueue[queueHead + 2] = curActionDelay;
                }
            }
            queueActive = true;
        } else {
            queueActive = false;
        }

        // Input and landing logic run only when the queue had nothing to do at the start of the
        // frame. Any scripted step, even a camera move queued by turnGlider, freezes steering for
        // its duration.
        if (!queueActive) {
            // Glider steering
            if (gliderActive) {
                detachPiece = false;
                if (SpriteEngine.velX[gliderNode] != 0) {
                    boolean applyFriction = true;

                    // The release only counts while the glider's x is between half its width past
                    // the left edge and half its width past the right edge. The glider gets an
                    // upward kick of -4096 as it lets go.
                    if ((Device.keys & 0x24000) != 0) {
                        // Release the piece
                        Device.consumeKeys(147456);
                        if (SpriteEngine.posX[gliderNode] > -(SpriteEngine.width[gliderNode] << 9)
                                && SpriteEngine.posX[gliderNode] < viewWidth + (SpriteEngine.width[gliderNode] >> 1) << 10) {
                            detachPiece = true;
                            SpriteEngine.setVelocity(gliderNode, SpriteEngine.velX[gliderNode], -4096, 0, -1, -1);
                            if (!realPiece) {
                                SpriteEngine.flags[pieceNode] |= 1;
                            }
                        }
                    } else if ((Device.keys & 0x1000) != 0 && flyingLeft) {
                        // The speed key only works in the direction of travel. It sets twice the
                        // normal crossing speed of 6144.
                        SpriteEngine.velX[gliderNode] = -12288;
                        applyFriction = false;
                    } else if ((Device.keys & 0x2000) != 0 && !flyingLeft) {
                        SpriteEngine.velX[gliderNode] = 12288;
                        applyFriction = false;
                    }

                    // Without a key held, a doubled speed falls straight back to the normal 6144.
                    // Other speeds are left alone.
                    if (applyFriction) {
                        if (SpriteEngine.velX[gliderNode] == -12288) {
                            SpriteEngine.velX[gliderNode] = -6144;
                        } else if (SpriteEngine.velX[gliderNode] == 12288) {
                            SpriteEngine.velX[gliderNode] = 6144;
                        }
                    }
                }

                if (!detachPiece) {
                    // The carried piece hits the top of the stack
                	int frame = SpriteEngine.typeInfo[SpriteEngine.type[topNode]][2]
                              + SpriteEngine.animations[SpriteEngine.anim[topNode]][SpriteEngine.frame[topNode]];
                	int t_x = (SpriteEngine.posX[topNode] >> 10) + SpriteEngine.frames[frame][0];
                	int t_y = (SpriteEngine.posY[topNode] >> 10) + SpriteEngine.frames[frame][1];
                	int t_w = SpriteEngine.width[topNode];

                	frame = SpriteEngine.typeInfo[SpriteEngine.type[pieceNode]][2]
                              + SpriteEngine.animations[SpriteEngine.anim[pieceNode]][SpriteEngine.frame[pieceNode]];
                	int h_x = (SpriteEngine.posX[pieceNode] >> 10) + SpriteEngine.frames[frame][0];
                	int h_y = (SpriteEngine.posY[pieceNode] >> 10) + SpriteEngine.frames[frame][1];
                	int h_w = SpriteEngine.width[pieceNode];

                    // The piece's bottom has reached the top of the top node and their x ranges
                    // overlap. The glider has flown into the stack, which costs the whole stack
                    // like a collapse.
                    if (h_y + SpriteEngine.height[pieceNode] >= t_y
                            && t_x < h_x + h_w
                            && t_x + t_w >= h_x) {
                        detachPiece = true;
                        pushAction(ACTION_UNSTABLE_STACK, -1, 0);
                        pushAction(ACTION_FOCUS_HPY, SpriteEngine.posY[topNode], 1000);
                        pushAction(ACTION_DROP_STACK_NODES, -1, 0);
                        pushAction(ACTION_FOLLOW_NODE, topNode, 400);
                        if (lives == 0) {
                            pushAction(ACTION_GAMEOVER, 0, 0);
                            pushAction(ACTION_DO, ACTIONDO_GAMEOVER, 0);
                        } else {
                            pushAction(ACTION_LOSE_LIFE, 0, 0);
                            pushAction(ACTION_RETRY_LEVEL, level, 0);
                        }
                        skipLanding = true;
                        SpriteEngine.spriteState[pieceNode] = 1;
                    }
                }

                // Detach the piece from the glider
                if (detachPiece) {
                    SpriteEngine.detach(pieceNode, gliderNode);
                    SpriteEngine.flags[pieceNode] |= 1;
                    gliderActive = false;
                    pieceFalling = true;
                    // After two drops the glider's piece can no longer land and falls past the
                    // stack.
                    if (dropCount >= 2) {
                        skipLanding = true;
                    }
                    SpriteEngine.setMotion(pieceNode, !flyingLeft ? 246 : 138,
                        Math.abs(SpriteEngine.velX[gliderNode]), 805306369,
                        pickAnim(SpriteEngine.type[pieceNode], SpriteEngine.velX[gliderNode] < 0, 0), 0);
                }
            }

            // Top node leans towards the glider
            if (gliderNode >= 0 && topNode >= 0 && !stackUnstable) {
                // Skipped while the stack is unstable, so wobble animations are not overwritten.
                int anim = SpriteEngine.normalSwing;
                int leanPos = 0;
                boolean force = false;
                if (gliderActive) {
                    int diffX = SpriteEngine.posX[gliderNode] - SpriteEngine.posX[topNode] >> 10;
                    int nodeW = nodeWidth;
                    // Within two node widths of the glider the top node leans toward it. The lean
                    // position is (diffX / nodeW + 1) * 3.
                    if (Math.abs(diffX) < (nodeW << 1)) {
                        // Example with nodeW 20: diffX -30 gives -30 / 20 = -1, i.e. frame 0.
                        // diffX 5 gives frame 3, and diffX 25 gives frame 6. Integer division
                        // truncates towards zero, so the lean frame is one of 0, 3 or 6.
                        anim = SpriteEngine.tensionSwing;
                        leanPos = (diffX / nodeW + 1) * 3;
                        force = true;
                    }
                }
                SpriteEngine.setAnimation(topNode, anim, leanPos, force);
            }

            // Falling piece
            if (pieceFalling) {
                int pieceY;
                // Once the piece is below the top node's y without having landed, it is marked
                // state 1 so it cannot land. The camera follows it down.
                if ((pieceY = SpriteEngine.posY[pieceNode]) >= SpriteEngine.posY[topNode]
                        && SpriteEngine.spriteState[pieceNode] == 0) {
                    if (realPiece && stackCount > 20) {
                        showBubble(114);
                    }
                    pushAction(ACTION_FOLLOW_NODE, pieceNode, 0);
                    SpriteEngine.spriteState[pieceNode] = 1;
                }
                // The piece fell to the base row. A real piece costs a life, or ends the game at 0
                // lives. A missed decoy earns 500 less the drop penalty. Either way a new glider
                // follows.
                if (pieceY >= SpriteEngine.posY[baseNode]) {
                    pushAction(ACTION_PAUSE, 100, 0);
                    if (realPiece && lives == 0) {
                        pushAction(ACTION_GAMEOVER, 0, 0);
                        pushAction(ACTION_DO, ACTIONDO_GAMEOVER, 0);
                    } else {
                        if (realPiece) {
                            if (stackBaseCount == 0) {
                                showBubble(115);
                            }
                            pushAction(ACTION_LOSE_LIFE, 0, 0);
                        } else {
                            showBubble(116);
                            score += dropPenalty(500);
                            dirtyMask |= 4;
                        }
                        pushAction(ACTION_FOCUS_GLIDER, 0, 0);
                        pushAction(ACTION_NEW_GLIDER, 0, 0);
                    }
                } else if (SpriteEngine.spriteState[pieceNode] == 0 && !skipLanding) {
                    int frame = SpriteEngine.typeInfo[SpriteEngine.type[topNode]][2]
                              + SpriteEngine.animations[SpriteEngine.anim[topNode]][SpriteEngine.frame[topNode]];
                	int t_x = (SpriteEngine.posX[topNode] >> 10) + SpriteEngine.frames[frame][0];
                	// Landing box: one node step above the top node, spawnOffsetY pixels tall,
                	// across the top node's frame width. The piece's anchor point must be inside
                	// it.
                	int t_y = SpriteEngine.posY[topNode] - spawnOffsetY >> 10;
                	int t_w = SpriteEngine.width[topNode];
                	int t_h = spawnOffsetY >> 10;

                	int h_x = SpriteEngine.posX[pieceNode] >> 10;
                	int h_y = SpriteEngine.posY[pieceNode] >> 10;

                	if (h_x >= t_x && h_x <= t_x + t_w && h_y >= t_y && h_y <= t_y + t_h) {
                        // The piece lands on the top node
                        SpriteEngine.setAnimation(topNode, SpriteEngine.normalSwing, 0, false);
                        landingNode = topNode;
                        // The piece is placed exactly one step above the top node, and its
                        // velocity and motion flags are cleared.
                        SpriteEngine.posY[pieceNode] = SpriteEngine.posY[topNode] - spawnOffsetY;
                        SpriteEngine.velX[pieceNode] = 0;
                        SpriteEngine.velY[pieceNode] = 0;
                        SpriteEngine.flags[pieceNode] &= ~0x30000001;

                        int outcome = 0;
                        boolean stacks = true;
                        int dist;
                        int absDist;
                        // Bands are tested from widest to narrowest. With nodeWidth 20: over 8.75
                        // pixels misses (outcome 2), over 7.5 is shaky (3), and over 5 snaps to 5.
                        // Under 2.5 on a real piece is centred as perfect (1). Anything else lands
                        // with its offset kept (0).
                        if ((absDist = Math.abs(dist = SpriteEngine.posX[pieceNode] - SpriteEngine.posX[topNode])) > swingWideBand) {
                            stacks = false;
                            jumpOffsetX = dist;
                            outcome = 2;
                        } else if (absDist > swingMidBand) {
                            outcome = 3;
                        } else if (absDist > swingNarrowBand) {
                            // snap back to the narrow band
                            if (dist < 0) {
                                dist = -swingNarrowBand;
                            } else {
                                dist = swingNarrowBand;
                            }
                            SpriteEngine.posX[pieceNode] = SpriteEngine.posX[topNode] + dist;
                        } else if (absDist < swingTinyBand && realPiece) {
                            // Only a real piece can score a perfect landing, because the tiny band
                            // test requires realPiece.
                            dist = 0;
                            SpriteEngine.posX[pieceNode] = SpriteEngine.posX[topNode];
                            showBubble(111);
                            outcome = 1;
                        }

                        // Outcomes 0, 1 and 3 stack, but only a real piece joins the list. A decoy
                        // stays loose on top and is handled by onStackResult.
                        if (stacks) {
                            if (realPiece) {
                                int offset = dist;
                                // The node list holds at most 20. The bottom node is removed and
                                // its x offset folded into slot 0 and baseTowerX, so the stack
                                // keeps its shape. nodeSwayTarget is not shifted; it is rebuilt
                                // below.
                                if (stackDepth >= 20) {
                                    // Drop the bottom node from the list
                                    int shift = baseTowerX - secondNodeX;
                                    // Folds the removed base's offset and slot 1's offset into
                                    // slot 0, so the node above keeps its x. The loop moves slots
                                    // 2 to 19 down by one.
                                    baseTowerX = secondNodeX;
                                    nodeOffsetX[0] += nodeOffsetX[1] + shift;
                                    for (int i = 1; i < 19; i++) {
                                        nodeOffsetX[i] = nodeOffsetX[i + 1];
                                        nodeSwaying[i] = nodeSwaying[i + 1];
                                        nodeSway[i] = nodeSway[i + 1];
                                    }
                                    int nextNode = SpriteEngine.unlinkSprite(baseNode, baseNode);
                                    SpriteEngine.flags[baseNode] |= 4;
                                    baseNode = nextNode;
                                    stackBaseCount++;
                                    stackDepth--;
                                    cameraBottomY = SpriteEngine.posY[baseNode] - (viewHeight >> 1 << 10);
                                }
                                // The new piece takes the slot after the current top. When the
                                // list was full, that is slot 19 after the shift.
                                int slot = stackDepth;
                                nodeOffsetX[slot] = offset;
                                // The first piece on a lone base sways at once. Later ones wait
                                // for the next reversal.
                                if (stackCount > 1) {
                                    nodeSwaying[slot] = false;
                                } else {
                                    nodeSwaying[slot] = true;
                                }
                                baseNode = SpriteEngine.linkSprite(baseNode, pieceNode);
                                stackCount++;
                                stackDepth++;
                                topNode = pieceNode;
                                if (stackCount > maxStackCount) {
                                    maxStackCount = stackCount;
                                }
                                // The first stacked piece starts the sway a quarter cycle in (64
                                // of 256).
                                if (stackCount == 2) {
                                    swayPhase = 64;
                                }
                                nodeSway[slot] = swayRange(slot);

                                // Every target is rebuilt because swayRange depends on stackCount,
                                // which has just changed.
                                int idx = 0;
                                for (int node = baseNode; node >= 0; node = SpriteEngine.stackNext[node]) {
                                    nodeSwayTarget[idx] = swayRange(idx);
                                    idx++;
                                }
                            }
                            dirtyMask |= 4;
                        }

                        // outcome 3 is a shaky but counted landing. outcome 2 is a miss. 0 and 1
                        // go straight to scoring.
                        if (outcome != 0 && outcome != 1) {
                            int anim;
                            // A shaky real piece wobbles for 700 before ACTION_COMPLETE_NEAR_LAND
                            // scores it and pulls it to the narrow band. A shaky decoy bounces and
                            // goes straight to that step.
                            if (outcome == 3) {
                                boolean left = SpriteEngine.anim[pieceNode] == SpriteEngine.pieceFallLeft;
                                if (realPiece) {
                                    anim = pickAnim(SpriteEngine.type[pieceNode], left, 4);
                                    pushAction(ACTION_UNSTABLE_STACK, 0, 700);
                                    pushAction(ACTION_COMPLETE_NEAR_LAND, 0, 0);
                                } else {
                                    anim = pickAnim(SpriteEngine.type[pieceNode], left, 5);
                                    pushAction(ACTION_COMPLETE_NEAR_LAND, 0, 0);
                                }
                                if (anim >= 0) {
                                    SpriteEngine.setAnimation(pieceNode, anim, 0, false);
                                }
                            } else if (outcome == 2) {
                                boolean left;
                                // A real piece that missed is held beside the top node by
                                // nodePulled. The stack wobbles and the camera shows it, then it
                                // jumps off to the side of the gap and a life is lost.
                                if (realPiece) {
                                    left = SpriteEngine.anim[pieceNode] == SpriteEngine.pieceFallLeft;
                                    anim = pickAnim(SpriteEngine.type[pieceNode], left, 4);
                                    pushAction(ACTION_UNSTABLE_STACK, 0, 0);
                                    pushAction(ACTION_FOCUS_HPY, SpriteEngine.posY[pieceNode], 300);
                                    nodePulled = true;
                                    pushAction(jumpOffsetX < 0 ? ACTION_BALANCING_NODE_JUMP_LEFT : ACTION_BALANCING_NODE_JUMP_RIGHT,
                                        pieceNode, 0);
                                    pushAction(ACTION_FOLLOW_NODE, pieceNode, 100);
                                } else {
                                    // A decoy that missed bounces off after 100, then the stack
                                    // wobbles and the camera returns to the top. No life is lost.
                                    left = SpriteEngine.anim[pieceNode] == SpriteEngine.decoyFallLeft;
                                    anim = pickAnim(SpriteEngine.type[pieceNode], left, 5);
                                    pushAction(left ? ACTION_BALANCING_NODE_JUMP_LEFT : ACTION_BALANCING_NODE_JUMP_RIGHT,
                                        pieceNode, 100);
                                    pushAction(ACTION_UNSTABLE_STACK, 0, 0);
                                    pushAction(ACTION_FOCUS_HPY, SpriteEngine.posY[topNode], 500);
                                }
                                if (anim >= 0) {
                                    SpriteEngine.setAnimation(pieceNode, anim, 0, false);
                                }
                                if (realPiece && lives == 0) {
                                    pushAction(ACTION_GAMEOVER, 0, 0);
                                    pushAction(ACTION_DO, ACTIONDO_GAMEOVER, 0);
                                } else {
                                    if (realPiece) {
                                        pushAction(ACTION_LOSE_LIFE, 0, 0);
                                    }
                                    pushAction(ACTION_FOCUS_GLIDER, 0, 0);
                                    pushAction(ACTION_NEW_GLIDER, 0, 0);
                                }
                            }
                        } else {
                            // Outcome 1 is perfect. A landed real piece makes the node below
                            // settle before scoring.
                            boolean perfect = outcome == 1;

                            if (realPiece) {
                                SpriteEngine.setAnimation(landingNode, SpriteEngine.settleSwing, 0, false);
                            }

                            onStackResult(realPiece, perfect);
                        }
                    }
                }
            }
        }

        // Carried piece follows the glider
        if (gliderNode >= 0
            && SpriteEngine.stackNext[gliderNode] >= 0) {
            // The carried piece is drawn one unit below the glider's anchor while attached.
            SpriteEngine.posX[pieceNode] = SpriteEngine.posX[gliderNode];
            SpriteEngine.posY[pieceNode] = SpriteEngine.posY[gliderNode] + 1;
        }

        // Holds a missed piece beside the top node each frame while the stack sways, until the
        // jump action clears nodePulled.
        if (nodePulled) {
            SpriteEngine.posX[pieceNode] = SpriteEngine.posX[topNode] + jumpOffsetX;
            SpriteEngine.posY[pieceNode] = SpriteEngine.posY[topNode] - spawnOffsetY;
        }

        // Stop falling sprites at the death line
        for (int sprite = SpriteEngine.firstSprite; sprite >= 0; sprite = SpriteEngine.nextSprite[sprite]) {
            // Sprites with flag bit 0x10000000 that reach the death line are stopped and marked
            // state 1. They get the ground pose facing the way they fell, chosen from the fall
            // animation for types 14 and 15.
            if ((SpriteEngine.flags[sprite] & 0x10000000) != 0
                    && SpriteEngine.posY[sprite] >= deathLineY << 10) {
                SpriteEngine.spriteState[sprite] = 1;
                SpriteEngine.posY[sprite] = deathLineY << 10;
                SpriteEngine.velY[sprite] = 0;
                SpriteEngine.velX[sprite] = 0;
                SpriteEngine.flags[sprite] &= ~0x30000001;
                faceLeft = false;
                switch (SpriteEngine.type[sprite]) {
                case 14: faceLeft = SpriteEngine.anim[sprite] == SpriteEngine.pieceFallLeft; break;
                case 15: faceLeft = SpriteEngine.anim[sprite] == SpriteEngine.decoyFallLeft; break;
                }
                SpriteEngine.setAnimation(sprite, pickAnim(SpriteEngine.type[sprite], faceLeft, 3), 0, false);
            }
        }

        if (hpyNode >= 0) {
            // The previous frame's drift is removed before a new random one is added, so the hpy
            // node jitters around its moved position without wandering off.
            int t = Device.randomInt(256);
            SpriteEngine.posX[hpyNode] -= hpyDriftX;
            SpriteEngine.posY[hpyNode] -= hpyDriftY;
            hpyDriftX = 1536 * SpriteEngine.sinOf(t) >> 10;
            hpyDriftY = 1536 * SpriteEngine.cos(t) >> 10;
            SpriteEngine.posX[hpyNode] += hpyDriftX;
            SpriteEngine.posY[hpyNode] += hpyDriftY;
            // A trail particle is spawned every frame during a flight.
            if (hpyFlying) {
                SpriteEngine.spawn(7,
                	SpriteEngine.posX[hpyNode] >> 10, SpriteEngine.posY[hpyNode] >> 10,
                	SpriteEngine.particleId, 64, 0, 0);
            }
            // sparkle, restarted after a random delay of up to 500
            if (hpySparkles && SpriteEngine.getTimer(hpyNode, 1) <= 0) {
                // The sparkle timer is restarted at a random value up to 500, and a sparkle is
                // spawned within half the node's width and height of its centre.
                SpriteEngine.setTimer(hpyNode, 1, Device.randomInt(500));
                int rx = SpriteEngine.width[hpyNode] >> 1;
                int ry = SpriteEngine.height[hpyNode] >> 1;
                SpriteEngine.spawn(8,
                    (SpriteEngine.posX[hpyNode] >> 10) + Device.randomRange(-rx, rx),
                    (SpriteEngine.posY[hpyNode] >> 10) + Device.randomRange(-ry, ry),
                    Device.randomInt(2) == 0
                        ? SpriteEngine.sparkleA
                        : SpriteEngine.sparkleB,
                    1, 0, 0);
            }
        }

        // Nodes wobble while the stack sways strongly
        if (!stackUnstable && stackCount > 1 && baseNode >= 0) {
            int swing;
            // A gust is when the sine is beyond ±768 and the amplitude is above 2048. Entering one
            // wobbles some nodes, and leaving it settles them, so each change happens once per
            // swing.
            boolean gust = !((swing = SpriteEngine.sinOf(swayPhase)) <= 768 && swing >= -768
                    || swayAmplitude <= 2048);
            if (!windBlowing && gust) {
                // idx counts absolute height, including removed base nodes. Only nodes above
                // height 3 can wobble, and the loop stops before the top node.
                int idx = stackBaseCount;
                for (int sprite = baseNode; SpriteEngine.stackNext[sprite] >= 0; sprite = SpriteEngine.stackNext[sprite]) {
                    // The wobble chance per node is 80 per 1000 for each 1024 of amplitude. At
                    // 4096 that is 320 in 1000.
                    if (idx > 3 && Device.randomInt(1000) < 80 * (swayAmplitude >> 10)) {
                        SpriteEngine.setAnimation(sprite, SpriteEngine.wobbleSwing, 0, false);
                    }
                    idx++;
                }
                windBlowing = true;
            } else if (windBlowing && !gust) {
                for (int sprite = baseNode; SpriteEngine.stackNext[sprite] >= 0; sprite = SpriteEngine.stackNext[sprite]) {
                    SpriteEngine.setAnimation(sprite, SpriteEngine.settleSwing, 0, false);
                }
                windBlowing = false;
            }
        }

        // The camera follows cameraY once per frame, after every queued step and scroll has
        // updated it.
        SpriteEngine.focus(0, cameraY, true);

        int icon;
        int loop;
        if (gliderActive) {
            icon = 55;
            loop = 1;
        } else {
            icon = 0;
            loop = 0;
        }
        // needsInit is raised only when the soft key state changes between glider and no glider.
        if (softKeyIcon != icon
            || softKeyStyle != loop) {
            softKeyIcon = icon;
            softKeyStyle = loop;
            needsInit = true;
        }

        displayedLives = lives < 0 ? 0 : lives;
        // Story mode shows a fixed score value and the pieces still needed. Endless mode shows the
        // score and the stack height.
        if (BaseScreen.missionMode) {
            displayedScore = 536870912;
            targetCount = levelStackTargets[level] - stackCount;
        } else {
            displayedScore = score;
            targetCount = stackCount;
        }
    }

    /**
     * Draws inside the play area below the 22 pixel strip: a fill colour, the background, the
     * sprites, then any active bubble as a bordered box with centred text.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 22, viewWidth, viewHeight);
        g.setColor(0x6699CC);
        g.fillRect(0, 22, viewWidth, viewHeight);

        SpriteEngine.drawBackground(g, 0, 22, viewWidth, viewHeight, false);
        SpriteEngine.drawSprites(g, 0, 22, viewWidth, viewHeight);

        // Text bubbles along the bottom of the view
        int bh = Device.cellHeights[3] + 8;
        // Bubbles sit 4 pixels above the bottom of the view, with height equal to the font cell
        // plus 8.
        int by = 22 + viewHeight - 4 - bh;
        for (int i = 0; i < 2; i++) {
            if (messageBubbles[i][5] != -1) {
                int bw = messageBubbles[i][1];
                // The stored x is the bubble centre in screen pixels, so its left edge is half the
                // width to the left.
                int bx = 0 + messageBubbles[i][3] - (bw >> 1);
                g.setClip(0, 22, viewWidth, viewHeight);
                g.setColor(0xF9EC4D);
                g.fillRect(bx, by, bw, bh);
                g.setColor(0);
                g.drawRect(bx, by, bw - 1, bh - 1);
                Device.drawText(g, null, GameStrings.strings[messageBubbles[i][0]], bx + (bw >> 1), by + (bh >> 1), 3, 3, -1, -1);
            }
        }
    }

    /**
     * Animation for a sprite type (13 glider, 14 stack piece, 15 decoy) in a given pose.
     */
    private static int pickAnim(int type, boolean left, int pose) {
        // Returns -1 for any type and pose pair with no animation. Callers that may get -1 check
        // it before setAnimation.
        switch (pose) {
        case 0:
            switch (type) {
            case 14:  return left ? SpriteEngine.pieceFallLeft : SpriteEngine.pieceFallRight;
            case 15:  return left ? SpriteEngine.decoyFallLeft : SpriteEngine.decoyFallRight;
            }
            break;
        case 1:
            switch (type) {
            case 13:  return left ? 0 : SpriteEngine.gliderFlip;
            case 14:  return left ? SpriteEngine.pieceRideLeft : SpriteEngine.pieceRideRight;
            case 15:  return left ? SpriteEngine.decoyRideLeft : SpriteEngine.decoyRideRight;
            }
            break;
        case 2 :
            switch (type) {
            case 14:  return SpriteEngine.normalSwing;
            case 15:  return -1;
            }
            break;
        case 3:
            switch (type) {
            case 14:  return left ? SpriteEngine.pieceGroundLeft : SpriteEngine.pieceGroundRight;
            case 15:  return left ? SpriteEngine.decoyGroundLeft : SpriteEngine.decoyGroundRight;
            }
            break;
        case 4:
            switch (type) {
            case 14:  return SpriteEngine.wobbleSwing;
            case 15:  return -1;
            }
            break;
        case 5:
            switch (type) {
            case 14:  return -1;
            case 15:  return left ? SpriteEngine.decoyBounceLeft : SpriteEngine.decoyBounceRight;
            }
            break;
        default:
            break;
        }

        return -1;
    }

    /**
     * Writes mode, lives, level, score and best height in that order. loadState reads them in the
     * same order, so both must change together. The stack itself is not written.
     */
    public final void saveState(DataOutputStream dos) throws IOException {
        if (dos != null) {
            dos.writeBoolean(BaseScreen.missionMode);
            dos.writeInt(lives);
            dos.writeInt(level);
            dos.writeInt(score);
            dos.writeInt(maxStackCount);
        }
    }

    /**
     * Restores the saved fields, resets the queue and node handles, and queues ACTION_FRESH_LEVEL
     * for the saved level. The next update reaching that action rebuilds the level from scratch.
     */
    public final void loadState(DataInputStream dis) throws IOException {
        initView(true);
        if (dis != null) {
            BaseScreen.missionMode = dis.readBoolean();
            lives = dis.readInt();
            level = dis.readInt();
            score = dis.readInt();
            maxStackCount = dis.readInt();
            needsInit = true;

            if (actionQueue == null) {
                actionQueue = new int[48];
            }
            queueHead  = 0;
            queueTail  = 0;
            queueCount = 0;

            topNode    = -1;
            baseNode   = -1;
            gliderNode = -1;
            pieceNode  = -1;
            hpyNode    = -1;
            hpyDriftX = 0;
            hpyDriftY = 0;

            // Same start as a new game from start: no delay in story mode, 300 otherwise.
            int delay = BaseScreen.missionMode ? 0 : 300;
            pushAction(ACTION_FRESH_LEVEL, level, delay);

            displayedLives = lives < 0 ? 0 : lives;
            if (BaseScreen.missionMode) {
                displayedScore = 536870912;
                targetCount    = levelStackTargets[level] - stackCount;
            } else {
                displayedScore = score;
                targetCount    = stackCount;
            }
            dirtyMask |= 7;
        }
    }
}
