import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for minigame entities; subclasses override the lifecycle hooks, and the defaults do
 * nothing.
 */
public class BaseScreen {

    public Device owner = null;
    public int nameText = -1;
    public int modeIndex = -1;
    public int lastHelpPage = -1;
    public int firstHelpPage = -1;
    public int completionText = -1;
    public byte soundId = -1;
    public int softKeyIcon = 0, softKeyStyle = 0;
    public int scale = 0;
    /**
     * Shared across all entities; it chooses which enabled flag applies and switches the minigames
     * into their story (mission) mode rules.
     */
    public static boolean missionMode = false;
    public int target = -1;
    public int score = 0;
    public int level = 0, lives = 0;
    public boolean needsInit = true;
    public boolean enabledInGame = true, enabledInMenu = true;
    public boolean needsRefresh = true;
    public boolean visible = true;
    public int timer = 0;
    public int stepCounter = 0;
    public int frame = 0, subFrame = 0;
    public int minX = -1, minY = -1;
    public boolean boundsChecked = false;
    public int maxX = 0, maxY = 0;
    public int startX = 0, startY = 0;
    public int speedX = 0, lastHit = -1;
    public int lastSeen = -1, bonus = 0;
    public int cost = 0, damage = 0;
    public int hitCount = 0, missCount = 0;
    public int linkIndex = -1, slotIndex = -1;
    public int dirX = 0, dirY = 0;
    public int offsetX = 0, offsetY = 0;
    public String[] namesShort = null;
    public String[] scoresText = null;
    public String[] names = null;
    public String[] scores = null;
    public int[][] tableData = (int[][]) null;
    /**
     * HUD: three slots across the band above the view. Each has a style word (low two bits: 0
     * hidden, 1 life icons, 2 number, 3 bar; 0x10 a bar that warns when low, 0x80 an icon before
     * the number) and four colours: normal, highlight, text and alert.
     */
    public int hudBackColor = -256, colorGood, colorFair, colorWarn, colorDanger;
    public int bar1Back = -256, bar1Good, bar1Fair, bar1Warn, bar1Danger;
    public int bar3Back = -256, bar3Good, bar3Fair, bar3Warn, bar3Danger;
    /**
     * Slot values, the maxima of bars and their low flags. A number slot holding 0x20000000 or
     * 0x10000000 | n shows no number.
     */
    public int displayedLives = 0, displayedScore = 0, targetCount = 0;
    public int bar1Max = 0, bar2Max = 0, bar3Max = 0;
    public boolean bar1Low = false, bar3Low = false;
    /**
     * Bits 1, 2 and 4 mark slots 1 to 3 as changed. refreshAll asks the minigame to write every
     * slot again; it clears the flag itself.
     */
    public int dirtyMask = 0;
    /**
     * More HUD settings of CityChase, and the slot-1 value PDA last showed.
     */
    public int[][] hudItems = null;
    public boolean showBars = false;
    public int livesHudShown = 0;
    /**
     * The mode value the last start was given (CityChase maps it to a difficulty).
     */
    public int mode = -1;
    public boolean refreshAll = false;
    public boolean keysHeld = false;
    public boolean keysPressed = false;
    public boolean finished = false;
    public boolean blocked = false;

    public boolean start(boolean newGame, boolean mission, int option) {
        return false;
    }

    public void reset() {
    }

    public void paint(Graphics g) {
    }

    public void update() {
    }

    public final int getScale() {
        return scale;
    }

    public int getHelpPage(boolean last) {   // first help page, or the last one if last is true
        return last ? lastHelpPage : firstHelpPage;
    }

    public int getCompletionText() {
        return completionText;
    }

    public int getNameText(int index) {
        return nameText;
    }

    public final int getScore() {
        return score;
    }

    public int getCount() {
        // One-based for display, since the level itself starts at 0.
        return level + 1;
    }

    public final boolean isEnabled() {
        return missionMode ? enabledInGame : enabledInMenu;
    }

    public void saveState(DataOutputStream os) throws IOException {
    }

    public void loadState(DataInputStream is) throws IOException {
    }

    /**
     * Takes the changed slots into the HUD.
     */
    public void updateHud() {
        dirtyMask = 0;
    }

    /**
     * needsInit forces two repaints once; needsRefresh registers the entity for tracking on every
     * call and resets its timer.
     */
    public final void activate() {
        Device device = this.owner;
        if (this.needsInit) {
            device.repaintCounter = 2;
            this.needsInit = false;
        }

        if (this.needsRefresh) {
            SpriteEngine.track(this);
            timer = 0;
        }
    }
}
