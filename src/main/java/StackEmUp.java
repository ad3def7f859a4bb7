import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class StackEmUp extends BaseScreen {
    // Circular action queue: up to 16 entries of [type, arg, delay], 48 ints
    // delay = 0 pops the entry when it is done, delay > 0 turns it into a pause of that length
    private static int actionQueue[];
    private static int queueHead;
    private static int queueTail;
    private static int queueCount;
    private static final int QUEUE_MAX = 16;

    private static int cameraSpeed;          // speed at which the hpy node flies to its target
    private static boolean focusLocked;      // hpy node is flying, emit its trail
    private static boolean cameraFollows;    // hpy node hovers and sparkles

    private static int viewWidth;
    private static int viewHeight;
    private static int scrollStep;   // how far the scene shifts down when the view scrolls up
    private static int deathLineY;
    private static int stackOffsetMax;
    private static int dropStep;     // how far the glider drops on each side swap (FP)
    private static int dropCount;    // side swaps of the current glider
    private static boolean balanceSide;

    // Glider start and end x for each side (FP)
    private static int leftJumpX;
    private static int leftJumpY;
    private static int rightJumpX;
    private static int rightJumpY;

    private static int finishY;
    private static int cameraY;
    private static int nodeWidth;
    private static int nodeInset;

    // Landing offset thresholds, from wide (fall off) to tiny (perfect)
    private static int swingWideBand;
    private static int swingMidBand;
    private static int swingNarrowBand;
    private static int swingTinyBand;

    private static int swayPhase;
    private static int swayAmplitude;
    private static int swayTarget;
    private static int maxPlatformHalfW;
    private static int lastSwayDir;
    private static int swayLimit;        // summed node offset at which the stack collapses

    private static int[] nodeOffsetX;
    private static boolean[] nodeFlipped;    // node takes part in the sway
    private static int[] nodeSmoothX;
    private static int[] nodeTargetX;

    private static int baseTowerX;
    private static int secondNodeX;
    private static int jumpOffsetX;      // signed x gap of a piece that missed the top node
    private static int spawnOffsetY;

    private static int stackCount;
    private static int stackBaseCount;   // nodes removed from the bottom of a tall stack
    private static int stackDepth;       // nodes currently in the stack list
    private static int maxStackDepth;
    private static int dropOffset;

    private static boolean landed;
    private static boolean gliderActive;
    private static boolean dialogShown;
    private static boolean lastChoice;   // true: the glider carries a stack piece
    private static boolean nodePulled;
    private static boolean stackFrozen;
    private static boolean stackDropped;
    private static boolean windBlowing;

    private static int cameraMinY;
    private static int cameraMaxY;
    private static boolean endingScroll;

    private static int hpyGlider;    // piece carried by the glider
    private static int gliderNode;
    private static int topNode;
    private static int baseNode;
    private static int hpyNode;
    private static int hpyDriftX, hpyDriftY;
    private static int hpyBaseOffset;

    // Number of pieces to stack in each level, in level order
    private static int levelStackTargets[];
    private static int levelHeights[];
    private static int levelDropChances[];
    private static int levelCount;
    private static int stepY;

    // Only the length is used: the entries but the last give the ambient spawn bands
    private static int stackColors[];

    private static int gliderTypeId;
    private static int ufoTypeId;

    // Ambient spawn limits: [slot][0]=sprite type, [1]=active count, [2]=max count
    private static int spawnLimits[][];
    // Spawn band -> candidate slots of spawnLimits, -1 = none
    private static int spawnLanes[][];

    private static int detachHead;       // head of the ambient sprite list
    // Text bubbles: [text index, width, hold timer, current x, target x, state]
    private static int messageBubbles[][];

    private static boolean queueBlocked;  // current action is done
    private static boolean queueYield;    // stop walking the queue this frame
    private static int curActionType;
    private static int curActionArg;
    private static int curActionNext;
    private static int spawnAngle;
    private static int spawnX, spawnY;
    private static int lastPulledNode;
    private static boolean catchDone;
    private static boolean pendingLanding;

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
        viewWidth = Device.screenWidth;
        // The playfield is the screen minus a 22 px top bar. scrollStep is twice its height.
        scrollStep = (viewHeight = Device.screenHeight - 22) << 1;
        // stackOffsetMax is half the view height in FP. dropStep is half of that.
        dropStep = (stackOffsetMax = viewHeight >> 1 << 10) / 2;
        finishY = viewHeight;
        nodeOffsetX = null;
        nodeFlipped = null;
        nodeSmoothX = null;
        nodeTargetX = null;
        levelStackTargets = new int[] {7, 10, 13};
        levelHeights      = new int[] {15, 12, 10};
        levelDropChances  = new int[] {0, 3, 5, 8, 10, 15};
        levelCount = levelStackTargets.length;
        stackColors = new int[] {
            0x6699CC, 0x6699CC, 0xCB1280, 0x880088, 0x1A1980, 0x000000
        };
        gliderTypeId = Scene.spriteDefs[17][0];
        ufoTypeId = Scene.spriteDefs[18][0];
        spawnLimits = new int[][] {
            {17, 0, 2},
            {18, 0, 2},
            {20, 0, 1},
            {11, 0, 1},
            {19, 0, 1}
        };
        spawnLanes = new int[][] {
            {-1},
            {0},
            {2, 3},
            {4},
            {1}
        };
        messageBubbles = null;
    }

    public StackEmUp() {
        int cfg = Scene.spriteDefs[14][2] + Scene.spriteSubtypes[Scene.normalSwing][0];
        nodeWidth = Scene.spriteBounds[cfg][4];
        nodeInset = Scene.spriteBounds[cfg][5];

        // maxPlatformHalfW is half the node width in FP. swayLimit is 2.5 times it. For example,
        // with a 20 px node: half width 10240, limit 25600.
        swayLimit = (maxPlatformHalfW = nodeWidth << 10 >> 1) * 2560 >> 10;

        // Landing bands in FP for a node of width w. For example, with w = 16 px (16384): wide
        // 7168, mid 6144, narrow 4096, tiny 2048. An offset beyond wide misses the top node.
        int hw;
        swingWideBand   = (hw = nodeWidth << 10) / 2 - hw / 16;
        swingMidBand    = hw / 2 - hw / 8;
        swingNarrowBand = hw / 2 - hw / 4;
        swingTinyBand   = hw / 8;

        if (nodeOffsetX == null) {
            nodeOffsetX = new int[20];
        }
        if (nodeFlipped == null) {
            nodeFlipped = new boolean[20];
        }
        if (nodeSmoothX == null) {
            nodeSmoothX = new int[20];
        }
        if (nodeTargetX == null) {
            nodeTargetX = new int[20];
        }

        // spawnOffsetY is minus the sprite height in FP, a node-to-node step in y. dropOffset is
        // that height plus 2 px.
        dropOffset = -(spawnOffsetY = -(Scene.spriteBounds[cfg][1] << 10)) + 2048;

        int hpyCfg = Scene.spriteDefs[16][2];
        hpyBaseOffset = -(nodeInset + Scene.spriteBounds[hpyCfg][5] + Scene.spriteBounds[hpyCfg][1] << 10);

        int leftAlt = Scene.spriteDefs[13][2] + Scene.spriteSubtypes[0][0];
        int leftW   = Scene.spriteBounds[leftAlt][4];
        int leftH   = Scene.spriteBounds[leftAlt][0];
        // The glider enters from one side and leaves on the other. The X and Y named values are
        // used as the start x and end x of its crossing.
        leftJumpX   = viewWidth - leftH << 10;
        leftJumpY   = -(leftW + leftH << 10);

        int rightAlt = leftAlt + 1;
        int rightW   = Scene.spriteBounds[rightAlt][4];
        int rightH   = Scene.spriteBounds[rightAlt][0];
        rightJumpX   = -(rightW + rightH << 10);
        rightJumpY   = viewWidth - rightH << 10;

        musicId = 55;
        musicLoop = 1;
        musicFlags = 49;
        musicFlags |= 4;
        musicFlags |= 0x48;

        touchEnabled = true;

        paletteN = -6399;
        paletteB = 0x208820;
        paletteC = 0xFFEC00;
        paletteD = -1;
        paletteE = 0xFF0000;

        labelSpacing = 0xFFFFFF02;
        paletteG = 0x208820;
        labelColorG = 0xFFEC00;
        labelColorH = -1;
        labelColorI = 0xFF0000;

        labelShift2 = 0xFFFFE982;
        labelColorJ = 0x208820;
        labelColorK = 0xFFEC00;
        labelColorL = -1;
        labelColorM = 0xFF0000;

        labelWidth = 0x46;
        labelHeight = 0x2e;
        labelGap = 46;

        repaintFlagInit = true;
        hideSoftKeys = false;

        // Character names for hiscores
        nameList = new String[] {
        	"KID", "ALN", "TOM", "FBI", "DAN",
        	"KGB", "KEN", "EML", "JON", "EXS"
    	};

        // Scores for hiscores
        scoreList = new String[] {
        	"4800", "4400", "4000", "3600", "3200",
        	"2800", "2400", "2000", "1600", "1200"
    	};

        nameListBackup = new String[] {"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
        scoreListBackup = new String[] {"4800", "4400", "4000", "3600", "3200", "2800", "2400", "2000", "1600", "1200"};
    }

    /**
     * Takes the first free slot of the two. Returns false if both are busy. Any other visible
     * bubble is sent sliding out to the left.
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
        messageBubbles[slot][1] = Device.textWidth(strings.text[msgIdx], 3) + 8;
        // A new bubble starts just off the right edge and slides to the centre. The slide halves
        // the remaining distance each frame.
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

    private static void pushAction(int type, int arg, int next) {
        // A full queue drops the new action silently. Later steps of a pushed sequence may then be
        // missing.
        if (queueCount == QUEUE_MAX) {
            return;
        }
        queueCount++;
        actionQueue[queueTail]     = type;
        actionQueue[queueTail + 1] = arg;
        actionQueue[queueTail + 2] = next;
        queueTail += 3;
        // The tail wraps at 48 ints (16 entries of 3).
        if (queueTail >= QUEUE_MAX * 3) {
            queueTail = 0;
        }
    }

    /**
     * Does not check for an empty queue. Callers only pop while queueCount > 0.
     */
    private static void popAction() {
        queueHead += 3;
        if (queueHead >= QUEUE_MAX * 3) {
            queueHead = 0;
        }
        queueCount--;
    }

    private void showDialog(int eventCode) {
        StringBuffer buf = Device.textBuffers[3];
        buf.setLength(0);
        boolean waitClick = true;
        int type = 0;

        switch(eventCode) {
        case 0  : // lost life
            buf.append(strings.text[0x6b]);
            break;
        case 1  : // game over
            if (BaseScreen.storyMode) {
                type = 2;
                buf.append(strings.text[0x6a]);
            } else {
                type = 3;
                buf.append(strings.text[0x4f]);
                buf.append(score);
            }
            waitClick = false;
            break;
        case 2  : // completed
            buf.append(strings.text[0x6e]);
            type = 6;
            if ((Progress.unlockMask & (1 << levelBit)) == 0) {
                Progress.unlockMask |= (1 << levelBit);
            }
            Scene.pauseGame();
            waitClick = false;
            break;
        case 3  :
            buf.append(strings.text[0x6d]);
            type = 1;
            break;
        case 4  :
            buf.append(strings.text[0x6c]);
            type = 1;
            break;
        default:
            return;
        }

        Scene.showMessage(42, 16, 22 + viewHeight, 16, -1, type, waitClick);
    }

    public final boolean startLevel(boolean entry, boolean isStory, int difficultyIdx) {
        BaseScreen.storyMode = isStory;
        initView(entry);

        if (entry) {
            for (int i = spawnLimits.length - 1; i >= 0; i--) {
                spawnLimits[i][1] = 0;
            }
            detachHead = -1;
            Scene.resetScene();

            balanceSide = true;
            levelIndex = 0;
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
            hpyGlider  = -1;
            hpyNode    = -1;
            hpyDriftX = 0;
            hpyDriftY = 0;

            int delay = BaseScreen.storyMode ? 0 : 300;
            pushAction(ACTION_FRESH_LEVEL, levelIndex, delay);
        }

        Scene.setPlayState(-1, 2);
        repaintFlag = true;
        return true;
    }

    private static void initView(boolean resetOffset) {
        // Bubble slots are allocated once; state -1 marks a free slot
        if (messageBubbles == null) {
            messageBubbles = new int[2][6];
        }
        for (int i = 0; i < 2; i++) {
            messageBubbles[i][5] = -1;
        }

        if (resetOffset) {
            Scene.setViewport(22, viewWidth, viewHeight);
            Scene.cameraY    = 0;
            Scene.cameraX    = 0;
            Scene.sceneWidth = viewWidth;
            deathLineY = (Scene.sceneHeight = viewHeight) - (Scene.baseHeight - Scene.baseOffset >> 1);
            Scene.setCameraPos(viewWidth >> 1, Scene.sceneHeight - (viewHeight >> 1), 33);
        }

        stepY = Scene.baseY << 10;
        Scene.gravity = -4096;

        Scene.needsRepaint = true;
    }

    /**
     * Moves the camera to pixel row y. When y reaches the upper half of the view,
     * the whole scene and the queued target rows are shifted down by scrollStep first.
     */
    private static void scrollView(int y) {
        // A target in the upper half of the view shifts everything down by scrollStep: the scene,
        // the sprites, the camera limits, and the stored target rows of queued FOCUS_HPY and
        // UFO_FLY_HPY entries. Their absolute positions stay consistent after the shift.
        if (y < (viewHeight >> 1)) {
            Scene.sceneHeight += scrollStep;
            Scene.cameraY     += scrollStep;
            deathLineY        += scrollStep;
            y                 += scrollStep;

            cameraMinY         += scrollStep << 10;
            cameraMaxY         += scrollStep << 10;
            Scene.cameraWorldY += scrollStep << 10;

            for (int s = Scene.headSprite; s >= 0; s = Scene.listNext[s]) {
                Scene.spriteY[s] += (scrollStep << 10);
                Scene.spriteTargetY[s] += (scrollStep << 10);
            }

            // Shift target rows in queued actions
            int arr_index = queueHead;
            // Walks the circular queue from the head, wrapping at the end of the 48-int array.
            // Only queueCount entries are live.
            for (int scanned = 0; scanned < queueCount; scanned++) {
                if (arr_index >= actionQueue.length) {
                    arr_index = 0;
                }

                switch (actionQueue[arr_index]) {
                case ACTION_FOCUS_HPY:
                case ACTION_UFO_FLY_HPY:
                    actionQueue[arr_index + 1] += (scrollStep << 10);
                    break;
                }
                arr_index += 3;
            }
        }

        // The camera never goes below cameraMinY. During the ending scroll it also never goes
        // above cameraMaxY.
        if (y > (cameraMinY >> 10)) {
            y = cameraMinY >> 10;
        }

        if (endingScroll && y < (cameraMaxY >> 10)) {
            y = cameraMaxY >> 10;
        }

        cameraY = y << 10;
    }

    private void loadLevel(int levelIndex, boolean isNewGame) {
        if (actionQueue == null) {
            actionQueue = new int[48];
        }
        queueHead  = 0;
        queueTail  = 0;
        queueCount = 0;

        if (levelIndex >= levelCount) {
            levelIndex = levelCount - 1;
        }
        this.levelIndex = levelIndex;

        if (isNewGame) lives = 3;

        cameraSpeed   = 6144;
        focusLocked   = false;
        cameraFollows = true;

        // Mark active sprites for removal
        if (BaseScreen.storyMode) {
            for (int s = Scene.headSprite; s >= 0; s = Scene.listNext[s]) {
                if (Scene.spriteState[s] == 2) {
                	continue;
                }
                if (s != hpyNode) {
                    Scene.spriteFlags[s] |= 4;
                }
            }
        } else {
            if (gliderNode >= 0) {
                Scene.spriteFlags[gliderNode] |= 4;
            }
            if (hpyGlider >= 0) {
                Scene.spriteFlags[hpyGlider] |= 4;
            }
        }

        stackCount     = 1;
        maxStackDepth  = 1;
        stackBaseCount = 0;
        stackDepth     = 1;

        baseNode = topNode = Scene.spawnSprite(14, Scene.sceneWidth >> 1, deathLineY, Scene.normalSwing, 0, 0, 0);

        swayPhase = 0;
        swayAmplitude = 2048;
        swayTarget = 2048;
        nodeOffsetX[0] = 0;
        nodeSmoothX[0] = 0;
        nodeTargetX[0] = 0;
        lastSwayDir   = 0;
        baseTowerX    = Scene.spriteX[baseNode];

        cameraMinY = Scene.sceneHeight - (viewHeight >> 1) << 10;
        endingScroll = false;
        if (!BaseScreen.storyMode || levelIndex == 0) {
            Scene.scrollCamera(0, cameraY = cameraMinY, false);
        }

        hpyGlider     = -1;
        gliderNode    = -1;
        gliderActive  = false;
        landed        = false;
        dialogShown   = false;
        nodePulled    = false;
        stackFrozen   = false;
        stackDropped  = false;
        windBlowing   = false;

        if (BaseScreen.storyMode) {
            if (hpyNode < 0) {
                hpyNode = Scene.spawnSprite(16, Scene.sceneWidth >> 1, deathLineY, 0, 1, 0, 0);
            }

            if (isNewGame) {
                // The hpy target row is where the top piece of this level's target stack will
                // stand.
                int tmp = (deathLineY << 10) - (levelStackTargets[levelIndex] - 1) * spawnOffsetY + hpyBaseOffset;
                pushAction(ACTION_FOCUS_HPY, Scene.spriteY[hpyNode], 0);
                pushAction(ACTION_UFO_FLY_HPY, tmp, 500);
                pushAction(ACTION_FOCUS_HPY, (deathLineY << 10), 500);
                pushAction(ACTION_SHOW_MESSAGE, 3, 0);
            }
        } else {
            pushAction(ACTION_SHOW_MESSAGE, 4, 0);
        }
        pushAction(ACTION_FOCUS_GLIDER, 0, 0);
        pushAction(ACTION_NEW_GLIDER, 0, 0);

        displayedLives = lives < 0 ? 0 : lives;
        if (BaseScreen.storyMode) {
            displayedScore = 536870912;
            targetCount    = levelStackTargets[this.levelIndex] - stackCount;
        } else {
            displayedScore = score;
            targetCount    = stackCount;
        }
        dirtyMask |= 7;
    }

    /**
     * The node's sway amount grows linearly with its height in the whole stack, including base
     * nodes already removed. The top of a stack of stackCount reaches maxPlatformHalfW. For
     * example, with stackCount 4, pos 2 and no base removed: half width * 2 / 4.
     */
    private static int nodeSpeed(int pos) {
        return (maxPlatformHalfW << 8) / stackCount * (pos + stackBaseCount) >> 8;
    }

    /**
     * Sends the glider across to the other side, dropping it by dropStep first when asked.
     */
    private static void swapBalanceSide(boolean bDrop) {
        balanceSide = !balanceSide;

        int curY = Scene.spriteY[gliderNode];
        if (bDrop) {
            Scene.spriteY[gliderNode] = curY += dropStep;
            dropCount++;
        }

        int jx;
        int jy;
        if (balanceSide) {
            jx = leftJumpX;
            jy = leftJumpY;
        }
        else {
            jx = rightJumpX;
            jy = rightJumpY;
        }

        Scene.spriteX[gliderNode] = jx;
        int fallAct = pickSprite(13, balanceSide, 1);
        Scene.moveSprite(gliderNode, jy, curY, 6144, fallAct, 0);

        // The carried piece turns with the glider
        if (hpyGlider >= 0 && Scene.stackNext[gliderNode] == hpyGlider) {
            int jumpAction = pickSprite(Scene.spriteType[hpyGlider], balanceSide, 1);
            Scene.setSpriteMotion(hpyGlider, jumpAction, 0, false);
        }

        pushAction(ACTION_FOCUS_GLIDER, dropCount, 0);
    }

    /**
     * Score reduced by a third for every drop of the glider
     */
    private static int dropPenalty(int i) {
        // For example, 1000 points after one drop give 1000 - 333 = 667. After three drops the
        // score is 0, and more drops make it negative.
        return i - i * dropCount / 3;
    }

    private void onStackResult(boolean counted, boolean perfect) {
        dirtyMask |= 2;

        if (counted) {
            int action = pickSprite(Scene.spriteType[hpyGlider], false, 2);
            Scene.setSpriteMotion(hpyGlider, action, 0, false);
            dirtyMask |= 4;

            if (perfect) {
                score += dropPenalty(1000);
            } else {
                score += dropPenalty(100);
            }
            dirtyMask |= 4;

            // Story Mode
            if (BaseScreen.storyMode && stackCount >= levelStackTargets[levelIndex]) {
                pushAction(ACTION_PAUSE, 500, 0);

                if (levelIndex < levelCount - 1) {
                    int nextY = (deathLineY << 10) - (levelStackTargets[levelIndex + 1] - 1) * spawnOffsetY + hpyBaseOffset;
                    pushAction(ACTION_FOCUS_HPY, Scene.spriteY[hpyNode], 0);
                    pushAction(ACTION_UFO_FLY_HPY, nextY, 500);
                    pushAction(ACTION_SILENTLY_KILL_STACK, 0, 0);
                    pushAction(ACTION_FRESH_LEVEL, levelIndex + 1, 0);
                    return;
                }
                int dY = finishY;
                cameraMaxY = Scene.spriteY[hpyNode] - (dY - (viewHeight >> 1) << 10);
                endingScroll = true;
                cameraSpeed = 9216;

                pushAction(ACTION_UFO_FLY_HPY, Scene.spriteY[hpyNode] - (dY + Scene.spriteHalfH[hpyNode] << 10), 0);
                pushAction(ACTION_SILENTLY_KILL_STACK, 0, 0);
                pushAction(ACTION_SHOW_MESSAGE, 2, 0);
                pushAction(ACTION_DO, ACTIONDO_STORY_COMPLETE, 0);
                return;
            }

            pushAction(ACTION_FOCUS_HPY, Scene.spriteY[hpyGlider], 400);
            pushAction(ACTION_FOCUS_GLIDER, 0, 0);
            pushAction(ACTION_NEW_GLIDER, 0, 0);
            return;
        }
        pushAction(ACTION_UNSTABLE_STACK, 3, 0);
        pushAction(balanceSide ? ACTION_BALANCING_NODE_JUMP_LEFT : ACTION_BALANCING_NODE_JUMP_RIGHT, hpyGlider, 100);
        pushAction(ACTION_FOCUS_HPY, Scene.spriteY[hpyGlider], 500);
        pushAction(ACTION_DROP_STACK_NODES, 3, 0);
        pushAction(ACTION_FOLLOW_NODE, topNode, 400);
        pushAction(ACTION_FOCUS_GLIDER, 0, 0);
        pushAction(ACTION_NEW_GLIDER, 0, 0);
    }

    public final void updateSpawn() {
        Device.repaintNeeded = true;

        Scene.gravity = -4096;

        // Update Bubble Text Animation
        for (int i = 0; i < 2; i++) {
            if (messageBubbles[i][5] == -1) {
            	continue;
            }

            // The step halves the gap each frame, so it reaches 0 once the gap is 1 or less.
            // States: 0 sliding in, 1 holding for 500 (minus 67 per frame), 2 sliding out, -1
            // free.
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

        pendingLanding = false;

        // Story mode level skip
        if (BaseScreen.storyMode && !Scene.isBusy()
            && Progress.lastWin && Progress.inputReady
                && (Device.keyState & 0x8000) != 0) {
            while (queueCount > 0) {
                popAction();
            }

            if (levelIndex < levelCount - 1) {
                pushAction(ACTION_FRESH_LEVEL, levelIndex + 1, 0);
            }
            else {
                pushAction(ACTION_SHOW_MESSAGE, 2, 0);
                pushAction(ACTION_DO, ACTIONDO_STORY_COMPLETE, 0);
            }
            return;
        }

        // Ambient sprites, one spawn band per stepY
        int bandCount = stackColors.length - 1;
        int cpY;
        int npcY = (cpY = (deathLineY << 10)) - stepY;
        for (int lane = 0; lane < bandCount && cpY > 0; lane++) {
            if (npcY < 0) {
                npcY = 0;
            }
            if (lane == bandCount - 1) {
                npcY = 0;
            }

            int idx;
            int type;
            int sprite;
            if ((idx = spawnLanes[lane][Device.randomInt(spawnLanes[lane].length)]) >= 0
                    && spawnLimits[idx][1] < spawnLimits[idx][2]
                    && (sprite = Scene.spawnSprite(type = spawnLimits[idx][0], 0, 0, 0, 0, 0, 2)) >= 0) {
                detachHead = Scene.linkSprite(detachHead, sprite);
                Scene.spriteY[sprite] = npcY + Device.randomInt(cpY - npcY);
                spawnX = Scene.spriteX[sprite];
                spawnY = Scene.spriteY[sprite];
                spawnAngle = 0;

                // Type-specific flight setup
                switch (type) {
                case 11:
                    Scene.setSpriteMotion(sprite, Scene.heavyType, 0, false);
                    spawnAngle = 3072;
                    Scene.spriteX[sprite] = -(Scene.spriteHalfW[sprite] << 10);
                    spawnX = Device.screenWidth + Scene.spriteHalfW[sprite] << 10;
                    spawnY += Device.randomInt(24) - 12 << 10;
                    Scene.spriteFlags[sprite] |= 2;
                    break;
                case 20:
                    Scene.setSpriteMotion(sprite, Scene.lightType, 0, false);
                    spawnAngle = 2048;
                    Scene.spriteX[sprite] = Device.screenWidth + Scene.spriteHalfW[sprite] << 10;
                    spawnX = -(Scene.spriteHalfW[sprite] << 10);
                    spawnY += Device.randomInt(24) - 12 << 10;
                    Scene.spriteFlags[sprite] |= 2;
                    break;
                case 19:
                    Scene.setSpriteMotion(sprite, Scene.glideType, 0, false);
                    spawnAngle = 1024 + Device.randomInt(3072);
                    if ((Device.randomInt(2) & 0x1) == 0) {
                        Scene.spriteX[sprite] = -(Scene.spriteHalfW[sprite] << 10);
                        spawnX = Device.screenWidth + Scene.spriteHalfW[sprite] << 10;
                    }
                    else {
                        Scene.spriteX[sprite] = Device.screenWidth + Scene.spriteHalfW[sprite] << 10;
                        spawnX = -(Scene.spriteHalfW[sprite] << 10);
                    }
                    spawnY += Device.randomInt(12) - 6 << 10;
                    Scene.spriteFlags[sprite] |= 2;
                    break;
                case 18:
                    Scene.setSpriteMotion(sprite, Scene.dropType, Device.randomInt(ufoTypeId) * 3, false);
                    spawnAngle = 1024 + Device.randomInt(3072);
                    if ((Device.randomInt(2) & 0x1) == 0) {
                        Scene.spriteX[sprite] = -(Scene.spriteHalfW[sprite] << 10);
                        spawnX = Device.screenWidth + Scene.spriteHalfW[sprite] << 10;
                    }
                    else {
                        Scene.spriteX[sprite] = Device.screenWidth + Scene.spriteHalfW[sprite] << 10;
                        spawnX = -(Scene.spriteHalfW[sprite] << 10);
                    }
                    spawnY += Device.randomInt(12) - 6 << 10;
                    Scene.spriteFlags[sprite] |= 2;
                    break;
                case 17:
                    Scene.setSpriteMotion(sprite, Scene.dropType, Device.randomInt(gliderTypeId) * 3, false);
                    spawnAngle = 1024 + Device.randomInt(3072);
                    if ((Device.randomInt(2) & 0x1) == 0) {
                        Scene.spriteX[sprite] = -(Scene.spriteHalfW[sprite] << 10);
                        spawnX = Device.screenWidth + Scene.spriteHalfW[sprite] << 10;
                    }
                    else {
                        Scene.spriteX[sprite] = Device.screenWidth + Scene.spriteHalfW[sprite] << 10;
                        spawnX = -(Scene.spriteHalfW[sprite] << 10);
                    }
                    Scene.spriteFlags[sprite] |= 2;
                    break;
                }

                Scene.moveSprite(sprite, spawnX, spawnY, spawnAngle, -1, -1);
                spawnLimits[idx][1]++;
            }

            cpY -= stepY;
            npcY -= stepY;
        }

        // Remove ambient sprites that have come to rest
        int nextSprite;
        for (int sprite = detachHead; sprite >= 0; sprite = nextSprite) {
            nextSprite = Scene.stackNext[sprite];
            if (Scene.spinSpeed[sprite] == 0 && Scene.settleTimer[sprite] == 0) {
                Scene.spriteFlags[sprite] |= 4;
                detachHead = Scene.unlinkSprite(detachHead, sprite);

                int slot;
                switch (Scene.spriteType[sprite]) {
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
        if (stackCount <= 1) {
            swayAmplitude += swayTarget - swayAmplitude >> 1;
            collapse = false;
        } else {
            int swing = Scene.sinOf(swayPhase);

            // detect swing direction reversal
            boolean reversed = lastSwayDir <= 0 && swing >= 0 || lastSwayDir >= 0 && swing <= 0;
            lastSwayDir = swing;

            boolean lit = false;

            int baseX = baseTowerX;
            if (stackBaseCount > 0) {
                // Once the bottom nodes have been removed, the base itself sways as if it were the
                // node just below the list.
                baseX += swing * nodeSpeed(-1) >> 10 >> 1;
            }

            // total horizontal node spread for range check
            int spanTotal = 0;

            int prevIdx;
            int tower = prevIdx = baseNode;
            int nodeIdx = 0;
            int spawnX_i = Scene.sceneWidth >> 1 << 10;
            // Each node's x is the previous node's x plus its landing offset plus sway. A node
            // only joins the sway after the first direction reversal following its landing, so it
            // does not jump at once.
            for (; tower >= 0; tower = Scene.stackNext[tower]) {
                nodeSmoothX[nodeIdx] += nodeTargetX[nodeIdx] - nodeSmoothX[nodeIdx] >> 4;
                int sway;
                if (nodeFlipped[nodeIdx]) {
                    sway = swing * nodeSmoothX[nodeIdx] >> 10 >> 1;
                } else {
                    sway = 0;
                }
                if (nodeIdx == 0) {
                    Scene.spriteX[tower] = baseX + nodeOffsetX[nodeIdx] + sway;
                } else {
                    Scene.spriteX[tower] = Scene.spriteX[prevIdx] + nodeOffsetX[nodeIdx] + sway;
                    spawnX_i += nodeOffsetX[nodeIdx];
                    if (nodeIdx == 1) {
                        secondNodeX = Scene.spriteX[prevIdx] + nodeOffsetX[nodeIdx];
                    }
                }

                spanTotal += nodeOffsetX[nodeIdx];
                if (!nodeFlipped[nodeIdx] && reversed && nodeOffsetX[nodeIdx] != 0) {
                    nodeFlipped[nodeIdx] = true;
                }
                prevIdx = tower;
                nodeIdx++;
            }

            int span;
            // The summed landing offsets drive the sway speed. Reaching swayLimit collapses the
            // stack. A frozen stack sways at a fixed fast rate.
            if ((span = Math.abs(spanTotal)) > swayLimit) {
                span = swayLimit;
            }

            if (stackFrozen) {
                swayTarget = 10240;
            } else {
                swayTarget = 2048 + (span << 12) / swayLimit;
            }

            // Amplitude smooth step
            swayAmplitude += swayTarget - swayAmplitude >> 1;

            // Advance phase, wrapped at 256
            if ((swayPhase += swayAmplitude >> 10) >= 256) {
                swayPhase -= 256;
            }

            if (span >= swayLimit) {
            	lit = true;
            }

            // Move the base so that the stack stays centred
            int centerX = (Scene.sceneWidth << 10) - spawnX_i;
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

            collapse = lit;
        }

        // Collapse happens once per stack. The queue is emptied and replaced by the topple,
        // life-loss or game-over sequence.
        if (collapse && !stackDropped) {
            stackDropped = true;

            while (queueCount > 0) {
                popAction();
            }
            pushAction(ACTION_UNSTABLE_STACK, -1, 0);
            pushAction(ACTION_FOCUS_HPY, Scene.spriteY[topNode], 1000);
            pushAction(ACTION_DROP_STACK_NODES, -1, 0);

            if (nodePulled) {
                pushAction(ACTION_BALANCING_NODE_JUMP_LEFT, hpyGlider, 0);
            }
            pushAction(ACTION_FOLLOW_NODE, topNode, 400);
            if (lives == 0) {
                pushAction(ACTION_GAMEOVER, 0, 0);
                pushAction(ACTION_DO, ACTIONDO_GAMEOVER, 0);
            } else {
                pushAction(ACTION_LOSE_LIFE, 0, 0);
                pushAction(ACTION_RETRY_LEVEL, levelIndex, 0);
            }
            // An airborne carried piece is marked done so it is not scored after the collapse.
            if (gliderActive) {
                gliderActive = false;
                Scene.spriteState[Scene.stackNext[gliderNode]] = 1;
            }
            dialogShown = true;
        }

        // The glider stops at the end of its crossing. A loaded glider turns back, and drops if
        // the stack has more than one node. An empty glider is removed, or removed once it leaves
        // the view.
        if (gliderNode >= 0) {
            if (Scene.spinSpeed[gliderNode] == 0
                    && Scene.settleTimer[gliderNode] == 0) {
                if (gliderActive) {
                    swapBalanceSide(stackCount > 1);
                    Device.consumeKeys(12288);
                } else {
                    Scene.spriteFlags[gliderNode] |= 4;
                    gliderNode = -1;
                }
            } else if (!gliderActive) {
                // Remove the empty glider once it leaves the view
                int frame = Scene.spriteDefs[13][2]
                    + Scene.spriteSubtypes[Scene.spriteSetA[gliderNode]][Scene.spriteSetB[gliderNode]];

                int hw = Scene.spriteHalfW[gliderNode];
                int hh = Scene.spriteHalfH[gliderNode];
                int sx = (Scene.spriteX[gliderNode] >> 10)
                            + Scene.spriteBounds[frame][0]
                            - Scene.cameraX;
                int sy = (Scene.spriteY[gliderNode] >> 10)
                            + Scene.spriteBounds[frame][1]
                            - Scene.cameraY;

                if (sx < -hw || sy < -hh
                    || sx > viewWidth || sy > viewHeight) {
                    Scene.spriteFlags[gliderNode] |= 4;
                    gliderNode = -1;
                }
            }
        }

        boolean queueActive;
        if (queueCount != 0) {
            queueBlocked = false;
            queueYield = false;
            // Each pass handles the head entry. A finished entry is popped, or, when it has a
            // trailing delay, rewritten in place as ACTION_PAUSE of that delay. An unfinished
            // entry is written back with its changed type and arg. A yield stops the loop so the
            // next frame picks the entry up again.
            while (queueCount > 0 && !queueBlocked && !queueYield) {
                curActionType = actionQueue[queueHead];
                curActionArg  = actionQueue[queueHead + 1];
                curActionNext = actionQueue[queueHead + 2];

                // The hpy node's flight starts once, then the entry becomes FOLLOW_NODE on
                // hpyNode. The camera tracks it until it stops, and the burst sprite is spawned
                // when it arrives.
                if (curActionType == ACTION_UFO_FLY_HPY) {
                    Scene.moveSprite(hpyNode, Scene.spriteX[hpyNode], curActionArg, cameraSpeed, -1, -1);
                    focusLocked = true;
                    cameraFollows = false;
                    curActionType = ACTION_FOLLOW_NODE;
                    curActionArg = hpyNode;
                } else if (curActionType == ACTION_DO) {
                    switch(curActionArg) {
                    case ACTIONDO_STORY_COMPLETE :
                        Scene.finishLevel();
                        break;
                    case ACTIONDO_GAMEOVER :
                        if (BaseScreen.storyMode) {
                            Device.gameRunning = false;
                            Progress.setCursor(-1, -1);
                            break;
                        }
                        Progress.showScreen(125, 124, true, false);
                        break;
                    }
                    queueBlocked = true;
                } else if (curActionType == ACTION_LOSE_LIFE) {
                    if (!Progress.lastWin || !Progress.bonusCollected) {
                        lives--;
                    }
                    dirtyMask |= 1;

                    showDialog(0);
                    curActionType = ACTION_WAIT_DIALOG_DISMISS;
                    curActionArg  = 0;
                    curActionNext = 0;
                } else if (curActionType == ACTION_GAMEOVER) {
                    showDialog(1);
                    curActionType = ACTION_WAIT_DIALOG_DISMISS;
                    curActionArg  = 0;
                    curActionNext = 0;
                } else if (curActionType == ACTION_SHOW_MESSAGE) {
                    showDialog(curActionArg);
                    curActionType = ACTION_WAIT_DIALOG_DISMISS;
                    curActionArg  = 0;
                    curActionNext = 0;
                } else if (curActionType == ACTION_FRESH_LEVEL) {
                    // loadLevel refills the queue, leave it as it is
                    loadLevel(curActionArg, true);
                    queueBlocked = true;
                    break;
                } else if (curActionType == ACTION_RETRY_LEVEL) {
                    loadLevel(curActionArg, false);
                    queueBlocked = true;
                    break;
                } else if (curActionType == ACTION_PAUSE) {
                    // Each frame takes 67 off the remaining time, so the delays in the queue are
                    // in the same units as the 500 bubble hold.
                    curActionArg -= 67;
                    if (curActionArg <= 0) {
                        queueBlocked = true;
                    }
                    queueYield = true;
                } else if (curActionType == ACTION_FOLLOW_NODE) {
                    if (curActionArg >= 0) {
                        int targetY;
                        if ((targetY = Scene.spriteY[curActionArg]) > cameraMinY) {
                            targetY = cameraMinY;
                        }
                        scrollView(targetY >> 10);
                        if (Scene.spriteY[curActionArg] < cameraMinY + (viewHeight >> 1 << 10)
                                && (Scene.settleTimer[curActionArg] != 0
                                    || (Scene.spriteFlags[curActionArg] & 0x10000000) != 0)) {
                            Scene.scrolling = true;
                        }
                        if (!Scene.scrolling) {
                            queueBlocked = true;
                        }
                    } else {
                        queueBlocked = true;
                    }
                    if (queueBlocked && curActionArg == hpyNode) {
                        focusLocked = false;
                        cameraFollows = true;
                        Scene.spawnSprite(5,
                            Scene.spriteX[hpyNode] >> 10,
                            Scene.spriteY[hpyNode] >> 10,
                            Scene.burstFrame, 2, 0, 0);
                    }
                    queueYield = true;
                } else if (curActionType == ACTION_FOCUS_GLIDER) {
                    // Turns into FOCUS_HPY on the row where the glider flies. Each earlier drop
                    // (arg = dropCount) lowers that row by half a dropStep. For example, with arg
                    // 0 it targets the top node plus dropOffset minus stackOffsetMax/2.
                    curActionType = ACTION_FOCUS_HPY;
                    curActionArg = Scene.spriteY[topNode]
                                        + dropOffset
                                        - (stackOffsetMax - curActionArg * dropStep >> 1);
                } else if (curActionType == ACTION_FOCUS_HPY) {
                    scrollView(curActionArg >> 10);
                    curActionType = ACTION_WAIT_SCROLL_COMPLETE;
                    curActionArg = 0;
                    queueYield = true;
                } else if (curActionType == ACTION_WAIT_SCROLL_COMPLETE) {
                    queueBlocked = !Scene.scrolling;
                    queueYield = true;
                } else if (curActionType == ACTION_NEW_GLIDER) {
                    if (gliderNode < 0) {
                        boolean useGlider = true;

                        // Stacks deeper than 3 sometimes get a decoy (type 15) instead of a stack
                        // piece. In story mode the decoy chance is fixed per level. Otherwise it
                        // rises with every 10 pieces, capped at the last table entry.
                        if (stackDepth > 3) {
                            if (BaseScreen.storyMode) {
                                useGlider = Device.randomInt(levelHeights[levelIndex] * 10) > 9;
                            }
                            else {
                                int chance = stackCount / 10;
                                if (chance > levelDropChances.length - 1) {
                                    chance = levelDropChances.length - 1;
                                }
                                useGlider = Device.randomInt(100) >= levelDropChances[chance];
                            }
                        }

                        for (int s = Scene.headSprite; s >= 0; s = Scene.listNext[s]) {
                            if (Scene.spriteState[s] == 1) {
                                Scene.spriteFlags[s] |= 4;
                            }
                        }

                        // gliderNode is known to be negative here, so this block never runs.
                        if (gliderNode >= 0) {
                            Scene.spriteFlags[gliderNode] |= 4;
                            if (Scene.stackNext[gliderNode] >= 0) {
                                Scene.spriteFlags[Scene.stackNext[gliderNode]] |= 4;
                            }
                        }
                        // The new glider starts stackOffsetMax above the landing row of the next
                        // piece.
                        int newY = Scene.spriteY[topNode]
                                + dropOffset
                                - stackOffsetMax >> 10;
                        lastChoice = useGlider;
                        int type = useGlider ? 14 : 15;
                        hpyGlider = Scene.spawnSprite(type, 0, newY, 0, 0, 0, 0);
                        gliderNode = Scene.spawnSprite(13, 0, newY, 0, 0, 0, 0);
                        Scene.spriteState[hpyGlider] = 0;
                        Scene.spriteState[gliderNode] = 0;
                        Scene.chainSprites(hpyGlider, gliderNode);
                        dropCount = 0;
                        gliderActive = true;
                        landed = false;
                        dialogShown = false;
                        swapBalanceSide(false);
                        queueBlocked = true;
                    }
                    queueYield = true;
                } else if (curActionType == ACTION_BALANCING_NODE_JUMP_RIGHT
                        || curActionType == ACTION_BALANCING_NODE_JUMP_LEFT) {
                    boolean left = curActionType == ACTION_BALANCING_NODE_JUMP_LEFT;
                    int action;
                    if (lastChoice) {
                        action = pickSprite(Scene.spriteType[curActionArg], left, 0);
                    }
                    else {
                        action = pickSprite(Scene.spriteType[curActionArg], left, 5);
                    }

                    // The arguments 171 and 213 to attachSprite pick the throw direction by which
                    // side the piece missed on.
                    int jy;
                    if (jumpOffsetX < 0) {
                    	jy = 171;
                    }
                    else {
                    	jy = 213;
                    }

                    Scene.spriteFlags[hpyGlider] |= 1;
                    Scene.attachSprite(hpyGlider, jy, 6144, 268435456, action, 0);
                    nodePulled = false;
                    stackFrozen = false;
                    Scene.spriteState[curActionArg] = 1;
                    // Knocking a decoy off scores 500, reduced for drops like every other score.
                    if (!lastChoice) {
                        score += dropPenalty(500);
                        dirtyMask |= 2;
                    }
                    queueBlocked = true;
                } else if (curActionType == ACTION_WAIT_DIALOG_DISMISS) {
                    queueBlocked = !Scene.isBusy();
                    queueYield = true;
                } else if (curActionType == ACTION_UNSTABLE_STACK) {
                    // A negative arg, or one above the current depth, means the whole stack. The
                    // top curActionArg nodes get the wobble pose.
                    if (curActionArg < 0 || curActionArg > stackDepth) {
                        curActionArg = stackDepth;
                    }
                    stackFrozen = true;

                    int idx = 0;
                    for (int tower = baseNode; tower >= 0; tower = Scene.stackNext[tower]) {
                        if (idx >= stackDepth - curActionArg) {
                            Scene.setSpriteMotion(tower, pickSprite(Scene.spriteType[tower], false, 4), 0, false);
                        }
                        idx++;
                    }
                    queueBlocked = true;
                } else if (curActionType == ACTION_SILENTLY_KILL_STACK) {
                    for (int tower = baseNode; tower >= 0; tower = Scene.stackNext[tower]) {
                        Scene.spriteFlags[tower] |= 4;
                    }
                    baseNode = -1;
                    topNode = -1;
                    stackCount = 0;
                    stackBaseCount = 0;
                    stackDepth = 0;
                    queueBlocked = true;
                } else if (curActionType == ACTION_COMPLETE_NEAR_LAND) {
                    onStackResult(lastChoice, false);
                    queueBlocked = true;
                    stackFrozen = false;

                    // Pull the top node back to the narrow band over the node below
                    int tower = baseNode;
                    int below = -1;
                    // Walks to the last node, keeping the one before it. This needs at least two
                    // linked nodes, otherwise below stays -1.
                    for (; Scene.stackNext[tower] >= 0; tower = Scene.stackNext[tower]) {
                        below = tower;
                    }
                    int gap = Scene.spriteX[tower] - Scene.spriteX[below];
                    int offset;
                    if (gap < 0) {
                        offset = -swingNarrowBand;
                    } else {
                        offset = swingNarrowBand;
                    }
                    Scene.spriteX[tower] = Scene.spriteX[below] + offset;
                } else if (curActionType == ACTION_DROP_STACK_NODES) {
                    // Same clamp as UNSTABLE_STACK. The top curActionArg nodes are thrown off and
                    // unlinked. stackCount is clamped at 0 when the whole stack goes.
                    if (curActionArg < 0 || curActionArg > stackDepth) {
                        curActionArg = stackDepth;
                    }

                    if (curActionArg == stackDepth) {
                        showBubble(112);
                    }
                    else {
                        showBubble(113);
                    }

                    stackFrozen = false;
                    int idx = 0;
                    int nextIdx;
                    for (int tower = baseNode; tower >= 0; tower = nextIdx) {
                        nextIdx = Scene.stackNext[tower];
                        if (idx >= stackDepth - curActionArg) {
                            int dir = 171 + Device.randomInt(42);
                            Scene.attachSprite(tower, dir, 6144, 268435456,
                                pickSprite(Scene.spriteType[tower], dir < 192, 0), 1);
                            baseNode = Scene.unlinkSprite(baseNode, tower);
                        }
                        idx++;
                    }
                    // stackCount counts removed base nodes too, so it is only reduced by the
                    // number dropped, never below 0.
                    if (curActionArg < stackDepth) {
                        stackCount -= curActionArg;
                    } else {
                        stackCount = 0;
                    }
                    dirtyMask |= 4;
                    stackDepth -= curActionArg;

                    int tower2;
                    topNode = tower2 = baseNode;
                    for (; tower2 >= 0; tower2 = Scene.stackNext[tower2]) {
                        topNode = tower2;
                    }
                    // With no stack left, the camera limit falls back to the bottom half of the
                    // scene.
                    if (baseNode < 0) {
                        cameraMinY = Scene.sceneHeight - (viewHeight >> 1) << 10;
                    }
                    if (topNode >= 0) {
                        Scene.setSpriteMotion(topNode, Scene.normalSwing, 0, false);
                    }
                    queueBlocked = true;
                } else {
                    queueBlocked = true;
                }

                // A PAUSE entry is never turned into another pause, so a chain of delays cannot
                // loop forever. Any other finished action with next > 0 keeps its slot and waits
                // out the delay before the following action runs.
                if (queueBlocked) {
                    if (curActionType != ACTION_PAUSE
                            && curActionNext > 0) {
                        actionQueue[queueHead] = ACTION_PAUSE;
                        actionQueue[queueHead + 1] = curActionNext;
                        actionQueue[queueHead + 2] = 0;
                    } else {
                        popAction();
                    }
                } else {
                    // Actions such as UFO_FLY_HPY, FOCUS_GLIDER and LOSE_LIFE rewrite themselves
                    // into their follow-up type here, so the work of the first frame is not
                    // repeated.
                    actionQueue[queueHead] = curActionType;
                    actionQueue[queueHead + 1] = curActionArg;
                    actionQueue[queueHead + 2] = curActionNext;
                }
            }
            queueActive = true;
        } else {
            queueActive = false;
        }

        if (!queueActive) {
            // Glider steering
            if (gliderActive) {
                catchDone = false;
                if (Scene.spinSpeed[gliderNode] != 0) {
                    boolean applyFriction = true;

                    // A release only counts while the glider is on screen. The piece is thrown
                    // with the glider's spin.
                    if ((Device.keyState & 0x24000) != 0) {
                        // Release the piece
                        Device.consumeKeys(147456);
                        if (Scene.spriteX[gliderNode] > -(Scene.spriteHalfW[gliderNode] << 9)
                                && Scene.spriteX[gliderNode] < viewWidth + (Scene.spriteHalfW[gliderNode] >> 1) << 10) {
                            catchDone = true;
                            Scene.launchSprite(gliderNode, Scene.spinSpeed[gliderNode], -4096, 0, -1, -1);
                            if (!lastChoice) {
                                Scene.spriteFlags[hpyGlider] |= 1;
                            }
                        }
                    } else if ((Device.keyState & 0x1000) != 0 && balanceSide) {
                        Scene.spinSpeed[gliderNode] = -12288;
                        applyFriction = false;
                    } else if ((Device.keyState & 0x2000) != 0 && !balanceSide) {
                        Scene.spinSpeed[gliderNode] = 12288;
                        applyFriction = false;
                    }

                    // A held direction key gives 12288. Without it the speed halves once, to 6144.
                    if (applyFriction) {
                        if (Scene.spinSpeed[gliderNode] == -12288) {
                            Scene.spinSpeed[gliderNode] = -6144;
                        } else if (Scene.spinSpeed[gliderNode] == 12288) {
                            Scene.spinSpeed[gliderNode] = 6144;
                        }
                    }
                }

                if (!catchDone) {
                    // The carried piece hits the top of the stack
                	int tLeft = Scene.spriteDefs[Scene.spriteType[topNode]][2]
                              + Scene.spriteSubtypes[Scene.spriteSetA[topNode]][Scene.spriteSetB[topNode]];
                	int t_x = (Scene.spriteX[topNode] >> 10) + Scene.spriteBounds[tLeft][0];
                	int t_y = (Scene.spriteY[topNode] >> 10) + Scene.spriteBounds[tLeft][1];
                	int t_w = Scene.spriteHalfW[topNode];

                	tLeft = Scene.spriteDefs[Scene.spriteType[hpyGlider]][2]
                              + Scene.spriteSubtypes[Scene.spriteSetA[hpyGlider]][Scene.spriteSetB[hpyGlider]];
                	int h_x = (Scene.spriteX[hpyGlider] >> 10) + Scene.spriteBounds[tLeft][0];
                	int h_y = (Scene.spriteY[hpyGlider] >> 10) + Scene.spriteBounds[tLeft][1];
                	int h_w = Scene.spriteHalfW[hpyGlider];

                    // The carried piece hitting the top node before release ends the try as a
                    // collision failure.
                    if (h_y + Scene.spriteHalfH[hpyGlider] >= t_y
                            && t_x < h_x + h_w
                            && t_x + t_w >= h_x) {
                        catchDone = true;
                        pushAction(ACTION_UNSTABLE_STACK, -1, 0);
                        pushAction(ACTION_FOCUS_HPY, Scene.spriteY[topNode], 1000);
                        pushAction(ACTION_DROP_STACK_NODES, -1, 0);
                        pushAction(ACTION_FOLLOW_NODE, topNode, 400);
                        if (lives == 0) {
                            pushAction(ACTION_GAMEOVER, 0, 0);
                            pushAction(ACTION_DO, ACTIONDO_GAMEOVER, 0);
                        } else {
                            pushAction(ACTION_LOSE_LIFE, 0, 0);
                            pushAction(ACTION_RETRY_LEVEL, levelIndex, 0);
                        }
                        dialogShown = true;
                        Scene.spriteState[hpyGlider] = 1;
                    }
                }

                // Detach the piece from the glider
                if (catchDone) {
                    Scene.swapSprites(hpyGlider, gliderNode);
                    Scene.spriteFlags[hpyGlider] |= 1;
                    gliderActive = false;
                    landed = true;
                    // After two or more drops the landing check is skipped, so the piece just
                    // falls past.
                    if (dropCount >= 2) {
                        dialogShown = true;
                    }
                    Scene.attachSprite(hpyGlider, !balanceSide ? 246 : 138,
                        Math.abs(Scene.spinSpeed[gliderNode]), 805306369,
                        pickSprite(Scene.spriteType[hpyGlider], Scene.spinSpeed[gliderNode] < 0, 0), 0);
                }
            }

            // Top node leans towards the glider
            if (gliderNode >= 0 && topNode >= 0 && !stackFrozen) {
                int action = Scene.normalSwing;
                int driftSpeed = 0;
                boolean flying = false;
                if (gliderActive) {
                    int diffX = Scene.spriteX[gliderNode] - Scene.spriteX[topNode] >> 10;
                    int nodeW = nodeWidth;
                    // Within two node widths of the glider the top node leans toward it. The lean
                    // speed is (diffX / nodeW + 1) * 3.
                    if (Math.abs(diffX) < (nodeW << 1)) {
                        action = Scene.tensionSwing;
                        driftSpeed = (diffX / nodeW + 1) * 3;
                        flying = true;
                    }
                }
                Scene.setSpriteMotion(topNode, action, driftSpeed, flying);
            }

            // Falling piece
            if (landed) {
                int cachedPend;
                if ((cachedPend = Scene.spriteY[hpyGlider]) >= Scene.spriteY[topNode]
                        && Scene.spriteState[hpyGlider] == 0) {
                    if (lastChoice && stackCount > 20) {
                        showBubble(114);
                    }
                    pushAction(ACTION_FOLLOW_NODE, hpyGlider, 0);
                    Scene.spriteState[hpyGlider] = 1;
                }
                // A piece below the base row missed the stack. A lost stack piece costs a life. A
                // decoy that is let fall earns 500.
                if (cachedPend >= Scene.spriteY[baseNode]) {
                    pushAction(ACTION_PAUSE, 100, 0);
                    if (lastChoice && lives == 0) {
                        pushAction(ACTION_GAMEOVER, 0, 0);
                        pushAction(ACTION_DO, ACTIONDO_GAMEOVER, 0);
                    } else {
                        if (lastChoice) {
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
                } else if (Scene.spriteState[hpyGlider] == 0 && !dialogShown) {
                    int tLeft = Scene.spriteDefs[Scene.spriteType[topNode]][2]
                              + Scene.spriteSubtypes[Scene.spriteSetA[topNode]][Scene.spriteSetB[topNode]];
                	int t_x = (Scene.spriteX[topNode] >> 10) + Scene.spriteBounds[tLeft][0];
                	int t_y = Scene.spriteY[topNode] - spawnOffsetY >> 10;
                	int t_w = Scene.spriteHalfW[topNode];
                	int t_h = spawnOffsetY >> 10;

                	int h_x = Scene.spriteX[hpyGlider] >> 10;
                	int h_y = Scene.spriteY[hpyGlider] >> 10;

                	// The piece lands when its centre point lies within the top node's width and
                	// one node height above it.
                	if (h_x >= t_x && h_x <= t_x + t_w && h_y >= t_y && h_y <= t_y + t_h) {
                        // The piece lands on the top node
                        Scene.setSpriteMotion(topNode, Scene.normalSwing, 0, false);
                        lastPulledNode = topNode;
                        Scene.spriteY[hpyGlider] = Scene.spriteY[topNode] - spawnOffsetY;
                        Scene.spinSpeed[hpyGlider] = 0;
                        Scene.settleTimer[hpyGlider] = 0;
                        Scene.spriteFlags[hpyGlider] &= ~0x30000001;

                        int subState = 0;
                        boolean stacks = true;
                        int dist;
                        int absDist;
                        // Beyond the wide band the piece falls off. The mid band gives a shaky
                        // landing. The narrow band snaps to the band edge. Within the tiny band a
                        // stack piece snaps to the centre as a perfect landing.
                        if ((absDist = Math.abs(dist = Scene.spriteX[hpyGlider] - Scene.spriteX[topNode])) > swingWideBand) {
                            stacks = false;
                            jumpOffsetX = dist;
                            subState = 2;
                        } else if (absDist > swingMidBand) {
                            subState = 3;
                        } else if (absDist > swingNarrowBand) {
                            // snap back to the narrow band
                            if (dist < 0) {
                                dist = -swingNarrowBand;
                            } else {
                                dist = swingNarrowBand;
                            }
                            Scene.spriteX[hpyGlider] = Scene.spriteX[topNode] + dist;
                        } else if (absDist < swingTinyBand && lastChoice) {
                            dist = 0;
                            Scene.spriteX[hpyGlider] = Scene.spriteX[topNode];
                            showBubble(111);
                            subState = 1;
                        }

                        if (stacks) {
                            if (lastChoice) {
                                int offset = dist;
                                // The node list holds at most 20. The bottom node is removed and
                                // its x offset folded into slot 0 and baseTowerX, so the stack
                                // keeps its shape. nodeTargetX is not shifted; it is rebuilt
                                // below.
                                if (stackDepth >= 20) {
                                    // Drop the bottom node from the list
                                    int shift = baseTowerX - secondNodeX;
                                    baseTowerX = secondNodeX;
                                    nodeOffsetX[0] += nodeOffsetX[1] + shift;
                                    for (int i20 = 1; i20 < 19; i20++) {
                                        nodeOffsetX[i20] = nodeOffsetX[i20 + 1];
                                        nodeFlipped[i20] = nodeFlipped[i20 + 1];
                                        nodeSmoothX[i20] = nodeSmoothX[i20 + 1];
                                    }
                                    int nextNode = Scene.unlinkSprite(baseNode, baseNode);
                                    Scene.spriteFlags[baseNode] |= 4;
                                    baseNode = nextNode;
                                    stackBaseCount++;
                                    stackDepth--;
                                    cameraMinY = Scene.spriteY[baseNode] - (viewHeight >> 1 << 10);
                                }
                                int slot = stackDepth;
                                nodeOffsetX[slot] = offset;
                                // The first piece on the base sways at once. Later pieces join at
                                // the next direction reversal.
                                if (stackCount > 1) {
                                    nodeFlipped[slot] = false;
                                } else {
                                    nodeFlipped[slot] = true;
                                }
                                baseNode = Scene.linkSprite(baseNode, hpyGlider);
                                stackCount++;
                                stackDepth++;
                                topNode = hpyGlider;
                                if (stackCount > maxStackDepth) {
                                    maxStackDepth = stackCount;
                                }
                                // The phase starts at 64 of 256, a quarter turn, for the first
                                // sway.
                                if (stackCount == 2) {
                                    swayPhase = 64;
                                }
                                nodeSmoothX[slot] = nodeSpeed(slot);

                                int idx = 0;
                                for (int tower = baseNode; tower >= 0; tower = Scene.stackNext[tower]) {
                                    nodeTargetX[idx] = nodeSpeed(idx);
                                    idx++;
                                }
                            }
                            dirtyMask |= 4;
                        }

                        // subState 3 is a shaky but counted landing. subState 2 is a miss. 0 and 1
                        // go straight to scoring.
                        if (subState != 0 && subState != 1) {
                            int action;
                            if (subState == 3) {
                                boolean goodSide = Scene.spriteSetA[hpyGlider] == Scene.pieceFallLeft;
                                if (lastChoice) {
                                    action = pickSprite(Scene.spriteType[hpyGlider], goodSide, 4);
                                    pushAction(ACTION_UNSTABLE_STACK, 0, 700);
                                    pushAction(ACTION_COMPLETE_NEAR_LAND, 0, 0);
                                } else {
                                    action = pickSprite(Scene.spriteType[hpyGlider], goodSide, 5);
                                    pushAction(ACTION_COMPLETE_NEAR_LAND, 0, 0);
                                }
                                if (action >= 0) {
                                    Scene.setSpriteMotion(hpyGlider, action, 0, false);
                                }
                            } else if (subState == 2) {
                                boolean goodSide;
                                if (lastChoice) {
                                    goodSide = Scene.spriteSetA[hpyGlider] == Scene.pieceFallLeft;
                                    action = pickSprite(Scene.spriteType[hpyGlider], goodSide, 4);
                                    pushAction(ACTION_UNSTABLE_STACK, 0, 0);
                                    pushAction(ACTION_FOCUS_HPY, Scene.spriteY[hpyGlider], 300);
                                    nodePulled = true;
                                    pushAction(jumpOffsetX < 0 ? ACTION_BALANCING_NODE_JUMP_LEFT : ACTION_BALANCING_NODE_JUMP_RIGHT,
                                        hpyGlider, 0);
                                    pushAction(ACTION_FOLLOW_NODE, hpyGlider, 100);
                                } else {
                                    goodSide = Scene.spriteSetA[hpyGlider] == Scene.decoyFallLeft;
                                    action = pickSprite(Scene.spriteType[hpyGlider], goodSide, 5);
                                    pushAction(goodSide ? ACTION_BALANCING_NODE_JUMP_LEFT : ACTION_BALANCING_NODE_JUMP_RIGHT,
                                        hpyGlider, 100);
                                    pushAction(ACTION_UNSTABLE_STACK, 0, 0);
                                    pushAction(ACTION_FOCUS_HPY, Scene.spriteY[topNode], 500);
                                }
                                if (action >= 0) {
                                    Scene.setSpriteMotion(hpyGlider, action, 0, false);
                                }
                                if (lastChoice && lives == 0) {
                                    pushAction(ACTION_GAMEOVER, 0, 0);
                                    pushAction(ACTION_DO, ACTIONDO_GAMEOVER, 0);
                                } else {
                                    if (lastChoice) {
                                        pushAction(ACTION_LOSE_LIFE, 0, 0);
                                    }
                                    pushAction(ACTION_FOCUS_GLIDER, 0, 0);
                                    pushAction(ACTION_NEW_GLIDER, 0, 0);
                                }
                            }
                        } else {
                            boolean awesome = subState == 1;

                            if (lastChoice) {
                                Scene.setSpriteMotion(lastPulledNode, Scene.settleSwing, 0, false);
                            }

                            onStackResult(lastChoice, awesome);
                        }
                    }
                }
            }
        }

        // Carried piece follows the glider
        if (gliderNode >= 0
            && Scene.stackNext[gliderNode] >= 0) {
            // The carried piece sits 1 FP below the glider so that it draws on the correct side.
            Scene.spriteX[hpyGlider] = Scene.spriteX[gliderNode];
            Scene.spriteY[hpyGlider] = Scene.spriteY[gliderNode] + 1;
        }

        if (nodePulled) {
            Scene.spriteX[hpyGlider] = Scene.spriteX[topNode] + jumpOffsetX;
            Scene.spriteY[hpyGlider] = Scene.spriteY[topNode] - spawnOffsetY;
        }

        // Stop falling sprites at the death line
        for (int sprite = Scene.headSprite; sprite >= 0; sprite = Scene.listNext[sprite]) {
            // Falling sprites stop at deathLineY and take their ground pose.
            if ((Scene.spriteFlags[sprite] & 0x10000000) != 0
                    && Scene.spriteY[sprite] >= deathLineY << 10) {
                Scene.spriteState[sprite] = 1;
                Scene.spriteY[sprite] = deathLineY << 10;
                Scene.settleTimer[sprite] = 0;
                Scene.spinSpeed[sprite] = 0;
                Scene.spriteFlags[sprite] &= ~0x30000001;
                pendingLanding = false;
                switch (Scene.spriteType[sprite]) {
                case 14: pendingLanding = Scene.spriteSetA[sprite] == Scene.pieceFallLeft; break;
                case 15: pendingLanding = Scene.spriteSetA[sprite] == Scene.decoyFallLeft; break;
                }
                Scene.setSpriteMotion(sprite, pickSprite(Scene.spriteType[sprite], pendingLanding, 3), 0, false);
            }
        }

        if (hpyNode >= 0) {
            int t = Device.randomInt(256);
            // The previous frame's jitter is undone before a new random offset of up to 1.5 px is
            // added, so the hover never drifts.
            Scene.spriteX[hpyNode] -= hpyDriftX;
            Scene.spriteY[hpyNode] -= hpyDriftY;
            hpyDriftX = 1536 * Scene.sinOf(t) >> 10;
            hpyDriftY = 1536 * Scene.cosOf(t) >> 10;
            Scene.spriteX[hpyNode] += hpyDriftX;
            Scene.spriteY[hpyNode] += hpyDriftY;
            if (focusLocked) {
                Scene.spawnSprite(7,
                	Scene.spriteX[hpyNode] >> 10, Scene.spriteY[hpyNode] >> 10,
                	Scene.particleId, 64, 0, 0);
            }
            // sparkle, restarted after a random delay of up to 500
            if (cameraFollows && Scene.timerCheck(hpyNode, 1) <= 0) {
                Scene.startSpriteAnim(hpyNode, 1, Device.randomInt(500));
                int rx = Scene.spriteHalfW[hpyNode] >> 1;
                int ry = Scene.spriteHalfH[hpyNode] >> 1;
                Scene.spawnSprite(8,
                    (Scene.spriteX[hpyNode] >> 10) + Device.randomRange(-rx, rx),
                    (Scene.spriteY[hpyNode] >> 10) + Device.randomRange(-ry, ry),
                    Device.randomInt(2) == 0
                        ? Scene.sparkleA
                        : Scene.sparkleB,
                    1, 0, 0);
            }
        }

        // Nodes wobble while the stack sways strongly
        if (!stackFrozen && stackCount > 1 && baseNode >= 0) {
            int swing;
            // A gust needs both a strong sway amplitude and a swing beyond +/-768. Nodes above the
            // fourth wobble at random, and all settle when the gust ends.
            boolean gust = !((swing = Scene.sinOf(swayPhase)) <= 768 && swing >= -768
                    || swayAmplitude <= 2048);
            if (!windBlowing && gust) {
                int idx = stackBaseCount;
                for (int sprite = baseNode; Scene.stackNext[sprite] >= 0; sprite = Scene.stackNext[sprite]) {
                    if (idx > 3 && Device.randomInt(1000) < 80 * (swayAmplitude >> 10)) {
                        Scene.setSpriteMotion(sprite, Scene.wobbleSwing, 0, false);
                    }
                    idx++;
                }
                windBlowing = true;
            } else if (windBlowing && !gust) {
                for (int sprite = baseNode; Scene.stackNext[sprite] >= 0; sprite = Scene.stackNext[sprite]) {
                    Scene.setSpriteMotion(sprite, Scene.settleSwing, 0, false);
                }
                windBlowing = false;
            }
        }

        Scene.scrollCamera(0, cameraY, true);

        int barF;
        int barG;
        if (gliderActive) {
            barF = 55;
            barG = 1;
        } else {
            barF = 0;
            barG = 0;
        }
        // Music plays only while a glider carries a piece.
        if (musicId != barF
            || musicLoop != barG) {
            musicId = barF;
            musicLoop = barG;
            repaintFlag = true;
        }

        displayedLives = lives < 0 ? 0 : lives;
        if (BaseScreen.storyMode) {
            displayedScore = 536870912;
            targetCount = levelStackTargets[levelIndex] - stackCount;
        } else {
            displayedScore = score;
            targetCount = stackCount;
        }
    }

    public final void drawScene(Graphics g) {
        g.setClip(0, 22, viewWidth, viewHeight);
        g.setColor(0x6699CC);
        g.fillRect(0, 22, viewWidth, viewHeight);

        Scene.drawBackground(g, 0, 22, viewWidth, viewHeight, false);
        Scene.drawSprites(g, 0, 22, viewWidth, viewHeight);

        // Text bubbles along the bottom of the view
        int bh = Device.fontSizes[3] + 8;
        int by = 22 + viewHeight - 4 - bh;
        for (int i = 0; i < 2; i++) {
            if (messageBubbles[i][5] != -1) {
                int bw = messageBubbles[i][1];
                int bx = 0 + messageBubbles[i][3] - (bw >> 1);
                g.setClip(0, 22, viewWidth, viewHeight);
                g.setColor(0xF9EC4D);
                g.fillRect(bx, by, bw, bh);
                g.setColor(0);
                g.drawRect(bx, by, bw - 1, bh - 1);
                Device.drawText(g, null, strings.text[messageBubbles[i][0]], bx + (bw >> 1), by + (bh >> 1), 3, 3, -1, -1);
            }
        }
    }

    /**
     * Animation for a sprite type (13 glider, 14 stack piece, 15 decoy) in a given pose.
     */
    private static int pickSprite(int waveId, boolean isBalancingNode, int actionMode) {
        switch (actionMode) {
        case 0:
            switch (waveId) {
            case 14:  return isBalancingNode ? Scene.pieceFallLeft : Scene.pieceFallRight;
            case 15:  return isBalancingNode ? Scene.decoyFallLeft : Scene.decoyFallRight;
            }
            break;
        case 1:
            switch (waveId) {
            case 13:  return isBalancingNode ? 0 : Scene.gliderFlip;
            case 14:  return isBalancingNode ? Scene.pieceRideLeft : Scene.pieceRideRight;
            case 15:  return isBalancingNode ? Scene.decoyRideLeft : Scene.decoyRideRight;
            }
            break;
        case 2 :
            switch (waveId) {
            case 14:  return Scene.normalSwing;
            case 15:  return -1;
            }
            break;
        case 3:
            switch (waveId) {
            case 14:  return isBalancingNode ? Scene.pieceGroundLeft : Scene.pieceGroundRight;
            case 15:  return isBalancingNode ? Scene.decoyGroundLeft : Scene.decoyGroundRight;
            }
            break;
        case 4:
            switch (waveId) {
            case 14:  return Scene.wobbleSwing;
            case 15:  return -1;
            }
            break;
        case 5:
            switch (waveId) {
            case 14:  return -1;
            case 15:  return isBalancingNode ? Scene.decoyBounceLeft : Scene.decoyBounceRight;
            }
            break;
        default:
            break;
        }

        return -1;
    }

    /**
     * Only the mode, lives, level, score and the deepest stack are saved. loadState restarts the
     * saved level from scratch.
     */
    public final void saveState(DataOutputStream dos) throws IOException {
        if (dos != null) {
            dos.writeBoolean(BaseScreen.storyMode);
            dos.writeInt(lives);
            dos.writeInt(levelIndex);
            dos.writeInt(score);
            dos.writeInt(maxStackDepth);
        }
    }

    public final void loadState(DataInputStream dis) throws IOException {
        initView(true);
        if (dis != null) {
            BaseScreen.storyMode = dis.readBoolean();
            lives = dis.readInt();
            levelIndex = dis.readInt();
            score = dis.readInt();
            maxStackDepth = dis.readInt();
            repaintFlag = true;

            if (actionQueue == null) {
                actionQueue = new int[48];
            }
            queueHead  = 0;
            queueTail  = 0;
            queueCount = 0;

            topNode    = -1;
            baseNode   = -1;
            gliderNode = -1;
            hpyGlider  = -1;
            hpyNode    = -1;
            hpyDriftX = 0;
            hpyDriftY = 0;

            int delay = BaseScreen.storyMode ? 0 : 300;
            pushAction(ACTION_FRESH_LEVEL, levelIndex, delay);

            displayedLives = lives < 0 ? 0 : lives;
            if (BaseScreen.storyMode) {
                displayedScore = 536870912;
                // stackCount still holds its previous value here until the queued FRESH_LEVEL
                // reloads it.
                targetCount    = levelStackTargets[levelIndex] - stackCount;
            } else {
                displayedScore = score;
                targetCount    = stackCount;
            }
            dirtyMask |= 7;
        }
    }
}
