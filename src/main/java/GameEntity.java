import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for minigame entities; subclasses override the lifecycle hooks, and the defaults do
 * nothing.
 */
public class GameEntity {

    public GameView owner = null;
    public int spriteWidth = -1;
    public int anchorX = -1;
    public int boxHeight = -1;
    public int boxWidth = -1;
    public int group = -1;
    public byte kind = -1;
    public int posX = 0, posY = 0;
    public int scale = 0;
    /**
     * Shared across all entities; it chooses which enabled flag applies and switches the minigames
     * into paused-mode rules.
     */
    public static boolean paused = false;
    public int target = -1;
    public int level = 0;
    public int count = 0, remaining = 0;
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
    public String[] namesLong = null;
    public String[] scoreLabels = null;
    public int[][] tableData = (int[][]) null;
    public boolean keysHeld = false;
    public boolean keysPressed = false;
    public boolean finished = false;
    public boolean blocked = false;

    public boolean start(boolean newGame, boolean pausedMode, int option) {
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

    public int getBoxSize(boolean width) {   // returns boxWidth if width is true
        return width ? boxWidth : boxHeight;
    }

    public int getGroup() {
        return group;
    }

    public int getSpriteWidth(int index) {
        return spriteWidth;
    }

    public final int getLevel() {
        return level;
    }

    public int getCount() {
        // One-based for display, since count itself starts at 0.
        return count + 1;
    }

    public final boolean isEnabled() {
        return paused ? enabledInGame : enabledInMenu;
    }

    public void save(DataOutputStream os) throws IOException {
    }

    public void load(DataInputStream is) throws IOException {
    }

    /**
     * needsInit forces two repaints once; needsRefresh registers the entity for tracking on every
     * call and resets its timer.
     */
    public final void activate() {
        GameView view = this.owner;
        if (this.needsInit) {
            view.repaintCounter = 2;
            this.needsInit = false;
        }

        if (this.needsRefresh) {
            MenuController.track(this);
            timer = 0;
        }
    }
}
