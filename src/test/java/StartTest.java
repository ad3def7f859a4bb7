/*
 * Drives the MIDlet through Phone with key presses and checks the start and the main menu's
 * Options, Help, About and Exit rows. It reads static fields by reflection to do so. Each test
 * reaches the menu with toMainMenu or by hand. The @After method destroys the MIDlet so its game
 * thread ends between tests. Besides the named Progress constants, some states are compared as
 * numbers: 4 for Options, 3 for About, 20 for the exit question and 1 after quitting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start and the main menu's own rows, as a user reaches them with the keys.
 */
public class StartTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own record stores, and start
     * loads the program classes anew.
     */
    private final Phone phone = new Phone();

    /**
     * Runs after a failed test too, so no MIDlet is left running.
     */
    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startsThroughLanguageSplashAndSoundQuestionToTheMainMenu() throws Exception {
        phone.start(null);
        // Hidden and shown again while it still loads, before its sound exists.
        phone.waitFor("Device.readyForResize", true);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        phone.waitFor("Device.initialized", true);
        assertEquals(0, phone.getInt("Device.showState"));
        assertEquals("ENGLISH", ((String[]) phone.get("GameStrings.languageNames"))[0]);
        // showState 0 is the language choice; FIRE takes the first language, and then showState is
        // 1 and the texts are loaded.
        phone.press(Phone.FIRE);
        assertEquals(1, phone.getInt("Device.showState"));
        assertEquals(0, phone.getInt("Progress.currentState"));
        assertEquals("PLAY", phone.text(12));
        // Three more presses go through the splash to the sound question, whose only row is text
        // 18.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.FIRE);
        }
        phone.waitFor("Progress.currentState", phone.get("Progress.MENU_SOUND"));
        assertArrayEquals(new int[]{18}, phone.rows());
        // Answering with the right soft key opens the main menu, showState 2, whose rows are Play
        // and texts 14, 30 and 6.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("Progress.currentState", phone.get("Progress.MENU_MAIN"));
        assertEquals(2, phone.getInt("Device.showState"));
        assertArrayEquals(new int[]{12, 14, 30, 6}, phone.rows());
    }

    @Test
    public void upAndDownMoveTheSelectionAndWrap() throws Exception {
        phone.toMainMenu();
        // From row 0, DOWN gives 1; the first UP returns to 0 and the second wraps to the last
        // row, 3.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("Progress.selectedIndex"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(3, phone.getInt("Progress.selectedIndex"));
    }

    @Test
    public void optionsOpensAndBackReturnsToItsRow() throws Exception {
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Options has four rows; going back selects its row, index 1, again.
        assertEquals(4, phone.getInt("Progress.currentState"));
        assertArrayEquals(new int[]{18, 33, 13, 15}, phone.rows());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(phone.get("Progress.MENU_MAIN"), phone.get("Progress.currentState"));
        assertEquals(1, phone.getInt("Progress.selectedIndex"));
    }

    @Test
    public void helpAndAboutShowTheirPagesAndGoBack() throws Exception {
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The third Options row, index 2, opens Help with page 42. Back lands on that row again,
        // and the next row opens About, whose text ends with the version.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(phone.get("Progress.MENU_HELP"), phone.get("Progress.currentState"));
        assertEquals(42, phone.rows()[0]);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, phone.getInt("Progress.currentState"));
        assertEquals(2, phone.getInt("Progress.selectedIndex"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(3, phone.getInt("Progress.currentState"));
        assertTrue(phone.text(59).endsWith("\n1.0"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, phone.getInt("Progress.currentState"));
    }

    @Test
    public void exitAsksToConfirmAndQuits() throws Exception {
        phone.toMainMenu();
        // UP from Play wraps to Exit. The question then selects its second row, index 1, so UP and
        // FIRE pick the first row, text 17, which quits.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(20, phone.getInt("Progress.currentState"));
        assertArrayEquals(new int[]{17, 16}, phone.rows());
        assertEquals(1, phone.getInt("Progress.selectedIndex"));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.getInt("Progress.currentState"));
        // These flags are awaited rather than read at once, as they may change only after the
        // press returns.
        phone.waitFor("Device.exitRequested", true);
        phone.waitFor("Device.active", false);
    }
}
