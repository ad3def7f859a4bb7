/*
 * Runs the whole program in an emulated phone through the Phone helper, pressing keys as a user
 * would. It reads static fields by "Class.field" name to check menu states, rows, progress masks,
 * saved games and settings. Each test builds its own Phone and stops it afterwards, yet saved data
 * outlives a stop, which the restart tests rely on. Most tests start from the cheats descriptor
 * and enter 886200 to unlock every minigame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * What the menu offers beyond starting a minigame, run as a user runs it.
 */
public class MenuJobsTest {
    /**
     * The descriptor under which cheat codes take effect; under game.jad the code 232323 changes
     * nothing.
     */
    private static final String CHEATS = "src/test/resources/cheats.jad";
    private final Phone phone = new Phone();

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Takes the minigame in SpriteEngine.screens and writes score on the class it extends, so the
     * field must be declared exactly one level above the object's own class.
     */
    private void setScore(int screen, int score) throws Exception {
        Object game = ((Object[]) phone.get("SpriteEngine.screens"))[screen];
        game.getClass().getSuperclass().getDeclaredField("score").set(game, score);
    }

    /** PDA from the single list, with a score of 1234 once its first message is closed. */
    private void playPdaScoring() throws Exception {
        phone.toMainMenu(CHEATS);
        phone.cheat("886200");
        phone.playSingle(3);
        phone.press(Phone.FIRE);
        setScore(3, 1234);
    }

    /** Starts the program again and continues the PDA game, score and all. */
    private void restartAndContinuePda() throws Exception {
        phone.stop();
        phone.toMainMenu(CHEATS);
        // Row 11 heads the main menu only while a saved game can be continued; after a lost story
        // the first row is 12.
        assertEquals(11, phone.rows()[0]);
        phone.press(Phone.FIRE);
        phone.waitFor("Device.showState", 3);
        assertEquals(3, phone.getInt("SpriteEngine.focusedScreen"));
        assertEquals(1234, phone.screen(3, "score"));
    }

    @Test
    public void theStoryRunsItsChaptersInOrderAnnouncesACompletionOnceAndContinues() throws Exception {
        phone.toMainMenu(CHEATS);
        // 335463 turns on the skip code used below.
        phone.cheat("335463");
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertArrayEquals(new int[]{64}, phone.rows());
        phone.press(Phone.FIRE);
        phone.waitFor("Device.showState", 3);
        assertEquals(0, phone.getInt("SpriteEngine.focusedScreen"));
        // The skip code ends each wave with *.
        while (phone.getInt("SpriteEngine.focusedScreen") == 0) {
            phone.press(Phone.FIRE);
            phone.press('*');
        }
        assertEquals(1, phone.getInt("SpriteEngine.focusedScreen"));
        // After chapter one the first two chapters are unlocked, bits 0 and 1, yet nothing counts
        // as completed until the second chapter ends, when the mask becomes 2.
        assertEquals(3, phone.getInt("Progress.unlockedMask"));
        assertEquals(0, phone.getInt("Progress.completedMask"));
        while (phone.getInt("SpriteEngine.focusedScreen") == 1) {
            phone.press(Phone.FIRE);
            phone.press('*');
        }
        assertEquals(2, phone.getInt("Progress.completedMask"));
        phone.waitFor("Device.showState", 3);
        // From the pause menu, down and select quit to the main menu, which first shows the
        // completion message 130 in state 10.
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor("Progress.currentState", 10);
        assertArrayEquals(new int[]{130}, phone.rows());
        phone.press(Phone.FIRE);
        assertEquals(11, phone.getInt("Progress.currentState"));
        assertEquals(11, phone.rows()[0]);
        phone.press(Phone.FIRE);
        phone.waitFor("Device.showState", 3);
        assertEquals(2, phone.getInt("SpriteEngine.focusedScreen"));
        assertEquals(true, phone.get("SpriteEngine.returnToGame"));
    }

    @Test
    public void theSingleListStartsTheChosenMinigameAndANewGameAsksBeforeItClearsTheSavedOne() throws Exception {
        phone.toMainMenu(CHEATS);
        phone.cheat("886200");
        phone.playSingle(3);
        assertEquals(3, phone.getInt("SpriteEngine.focusedScreen"));
        // returnToGame stays false in single play, unlike the story's continue.
        assertEquals(false, phone.get("SpriteEngine.returnToGame"));
        phone.quitToMainMenu();
        // The second main menu row starts a new game while one is saved, so the program first
        // asks, in state 18.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(18, phone.getInt("Progress.currentState"));
        // Up and select answer the question; sound is then off with row 1 selected, and one more
        // select reaches state 17 with row 3, PDA, selected.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(false, phone.get("Device.soundEnabled"));
        assertEquals(1, phone.getInt("Progress.selectedIndex"));
        phone.press(Phone.FIRE);
        assertEquals(17, phone.getInt("Progress.currentState"));
        assertEquals(3, phone.getInt("Progress.selectedIndex"));
    }

    @Test
    public void thePauseMenuResumesShowsHelpAsksBeforeExitAndQuitsToTheMainMenu() throws Exception {
        phone.toMainMenu(CHEATS);
        phone.cheat("886200");
        phone.playSingle(5);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(9, phone.getInt("Progress.currentState"));
        assertArrayEquals(new int[]{11, 35, 18, 13, 6}, phone.rows());
        phone.press(Phone.FIRE);
        assertEquals(false, phone.get("Progress.inGame"));
        assertEquals(3, phone.getInt("Device.showState"));
        phone.press(Phone.SOFT_RIGHT);
        // Three downs select row 13, which opens state 2, and the right soft key returns to the
        // pause menu on that row, so one down reaches row 6, the exit question in state 20.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertEquals(2, phone.getInt("Progress.currentState"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(9, phone.getInt("Progress.currentState"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(20, phone.getInt("Progress.currentState"));
        assertEquals(37, ((int[][]) phone.get("Progress.menuDefinitions"))[20][0]);
        // The question's first row returns to the pause menu on row 6, index 4; two downs wrap to
        // index 1, the row that quits to the main menu.
        phone.press(Phone.FIRE);
        assertEquals(9, phone.getInt("Progress.currentState"));
        assertEquals(4, phone.getInt("Progress.selectedIndex"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor("Progress.currentState", 11);
        assertEquals(11, phone.rows()[0]);
    }

    @Test
    public void aLeftGameAndTheSettingsAreThereAfterARestart() throws Exception {
        playPdaScoring();
        phone.quitToMainMenu();
        restartAndContinuePda();
        assertEquals(0xFFFFFF, phone.getInt("Progress.unlockedMask"));
        assertEquals(2, phone.screen(3, "lives"));
    }

    @Test
    public void aLostStoryLeavesNoGameToContinueAlsoAfterARestart() throws Exception {
        phone.toMainMenu(CHEATS);
        phone.cheat("886200");
        // Two selects open the story list, now with all nine rows, and seven downs reach the
        // eighth, which starts screen 5.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        for (int i = 0; i < 7; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitFor("Device.showState", 3);
        assertEquals(5, phone.getInt("SpriteEngine.focusedScreen"));
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.FIRE);
        // With the paddle away at the left the chicken falls; each lost life waits for select.
        while (phone.getInt("Progress.currentState") != 11) {
            if ((Boolean) phone.get("SpriteEngine.messageShown")) {
                phone.press(Phone.FIRE);
            } else {
                phone.hold(Phone.LEFT, 500);
            }
        }
        assertEquals(12, phone.rows()[0]);
        // The lost game is cleared from storage too, so the first row is still 12 after a restart.
        phone.stop();
        phone.toMainMenu(CHEATS);
        assertEquals(12, phone.rows()[0]);
    }

    @Test
    public void aGameHiddenByThePhoneIsSavedAndContinuesAfterExit() throws Exception {
        playPdaScoring();
        // Pausing and restarting the MIDlet as the phone would brings it back in the pause menu,
        // state 9, not straight into play.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        phone.waitFor("Progress.currentState", 9);
        // The first key after the program is shown again only wakes the menu.
        phone.press(Phone.FIRE);
        // Up from the first row wraps to the exit row, which asks in state 20; up and select there
        // request the exit.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(37, ((int[][]) phone.get("Progress.menuDefinitions"))[20][0]);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor("Device.exitRequested", true);
        restartAndContinuePda();
    }

    @Test
    public void aRankingScoreIsNamedAndShownHighlightedInItsTable() throws Exception {
        phone.toMainMenu(CHEATS);
        // The third main menu row opens the high score tables in state 7; right moves to the next
        // minigame's table and down scrolls it.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(7, phone.getInt("Progress.currentState"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.getInt("Progress.selectedIndex"));
        phone.press(Phone.DOWN);
        assertTrue(phone.getInt("Progress.scrollOffset") > 0);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.cheat("886200");
        phone.playSingle(5);
        // The test accepts any final score from 12000 up, which is enough to enter the ranking.
        setScore(5, 12000);
        // With the paddle away at the left the chicken falls three times; then the result dialog
        // closes on select.
        phone.hold(Phone.LEFT, 1500);
        while (phone.getInt("Progress.currentState") != 10) {
            phone.press(Phone.FIRE);
        }
        phone.press(Phone.FIRE);
        phone.waitFor("Progress.currentState", 14);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        // Keys are read multi-tap: two presses of 8 give U, the 1.7 s pause commits it, and 6 then
        // starts M.
        phone.press('8');
        phone.press('8');
        Thread.sleep(1700);
        phone.press('6');
        assertEquals("UM", phone.get("Progress.entryBuffer").toString());
        // Confirming shows the table of screen 5 with the new entry on highlightRow, holding the
        // name and lastScore as text; the restart below finds the name stored.
        phone.press(Phone.FIRE);
        assertEquals(7, phone.getInt("Progress.currentState"));
        assertEquals(5, phone.getInt("Progress.selectedIndex"));
        int row = phone.getInt("Progress.highlightRow");
        assertEquals("UM", ((String[]) phone.screen(5, "names"))[row]);
        assertTrue(phone.getInt("SpriteEngine.lastScore") >= 12000);
        assertEquals(phone.get("SpriteEngine.lastScore").toString(), ((String[]) phone.screen(5, "scores"))[row]);
        phone.stop();
        phone.toMainMenu(CHEATS);
        assertTrue(Arrays.asList((String[]) phone.screen(5, "names")).contains("UM"));
    }

    @Test
    public void optionsTurnMusicOnAndOffAndResetTheScores() throws Exception {
        phone.toMainMenu();
        // Down and select open the options, whose first row toggles soundDefault; music plays soon
        // after it is turned on and stops when it is turned off.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(false, phone.get("Device.soundDefault"));
        phone.press(Phone.FIRE);
        assertEquals(true, phone.get("Device.soundDefault"));
        Thread.sleep(500);
        assertTrue(playing());
        phone.press(Phone.FIRE);
        assertEquals(false, phone.get("Device.soundDefault"));
        assertFalse(playing());
        ((String[]) phone.screen(2, "names"))[0] = "ZZZ";
        // The next options row asks in state 19; up and select confirm, which returns to state 5
        // and puts back the first name, KID, over the ZZZ written just above.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(19, phone.getInt("Progress.currentState"));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(5, phone.getInt("Progress.currentState"));
        assertEquals("KID", ((String[]) phone.screen(2, "names"))[0]);
    }

    private boolean playing() throws Exception {
        Object sound = phone.get("Device.sound");
        return (Boolean) sound.getClass().getMethod("isPlaying").invoke(sound);
    }

    @Test
    public void aboutShowsTheVersionAndCreditsAndMoreGamesOpensTheAddress() throws Exception {
        phone.toMainMenu("game.jad");
        // Under game.jad, with no saved game, the main menu has five rows; text 59 holds the
        // version on a line of its own and ends with the credits.
        assertArrayEquals(new int[]{12, 14, 30, 61, 6}, phone.rows());
        assertTrue(phone.text(59).contains("\n1.0.0\n"));
        assertTrue(phone.text(59).endsWith("Port\nTests\nPlaceholder art\n"));
        // Two ups from the first row wrap to index 3, row 61, which asks in state 13 before
        // leaving.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(13, phone.getInt("Progress.currentState"));
        assertEquals("MORE GAMES?", phone.text(62));
        // Accepting puts the program in state 1, makes it inactive and sends exactly one platform
        // request, which the Phone records.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.getInt("Progress.currentState"));
        phone.waitFor("Device.active", false);
        assertEquals(Arrays.asList("http://localhost/more-games"), phone.requests);
    }

    @Test
    public void cheatCodesToggleTheirFlagsOnlyWhereTheMidletAllowsThem() throws Exception {
        phone.toMainMenu();
        phone.cheat("232323");
        assertEquals(false, phone.get("Progress.cheatInvincible"));
        phone.stop();
        phone.toMainMenu(CHEATS);
        phone.cheat("232323");
        assertEquals(true, phone.get("Progress.cheatInvincible"));
        phone.cheat("232323");
        assertEquals(false, phone.get("Progress.cheatInvincible"));
        phone.cheat("886200");
        phone.cheat("335463");
        phone.toHelp();
        // 782233 typed in help resets progress to only the first chapter unlocked and none
        // completed, waiting in state 6 for select.
        phone.typeCode("782233");
        assertEquals(6, phone.getInt("Progress.currentState"));
        assertEquals(1, phone.getInt("Progress.unlockedMask"));
        assertEquals(0, phone.getInt("Progress.completedMask"));
        phone.press(Phone.FIRE);
        phone.waitFor("Progress.currentState", 11);
        // The skip code entered before the reset still works, so '*' sends MissileMastar to phase
        // 4 or later.
        phone.cheat("886200");
        phone.playSingle(4);
        phone.waitFor("SpriteEngine.messageShown", true);
        phone.press(Phone.FIRE);
        phone.waitFor("MissileMastar.phase", 2);
        phone.press('*');
        assertTrue(phone.getInt("MissileMastar.phase") >= 4);
    }
}
