/*
 * Checks rules of the game's static classes by calling GameStrings, Device, Progress and
 * SpriteEngine directly in the test's own class loader. The exception is the last test, which
 * starts the MIDlet through Phone with a broken settings record already in its memory store. The
 * direct tests share static fields, so each one sets the state it reads before checking it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Rules of the text table, the bitmap font, the random numbers, the rankings and the record
 * stores that the menu's jobs rest on.
 */
public class ProgramRulesTest {
    @Test
    public void theLanguageFileGivesOneTextALineWithLineBreaksAndTheAboutPageGainsTheMidletTexts() {
        GameStrings.init();
        GameStrings.loadLanguage(0);
        // Language 0 gives PLAY at id 12, an empty line at 21 and a page of several lines at 42.
        assertEquals("PLAY", GameStrings.strings[12]);
        assertEquals("", GameStrings.strings[21]);
        assertTrue(GameStrings.strings[42].startsWith("KEYS\n-\n"));
        String about = GameStrings.strings[59];
        // Ids 142 and 146 are set by hand so the appended texts are known: refresh adds name and
        // version to the about text at 59, and adds the credits only with showLastAboutPage.
        GameStrings.strings[142] = "NAME";
        GameStrings.strings[146] = "CREDITS\n";
        Progress.showLastAboutPage = false;
        GameStrings.refresh();
        assertEquals(about + "\nNAME\n1.0", GameStrings.strings[59]);
        // The about text is put back so the second refresh starts from the same base.
        GameStrings.strings[59] = about;
        Progress.showLastAboutPage = true;
        GameStrings.refresh();
        assertEquals(about + "\nNAME\n1.0\nCREDITS\n", GameStrings.strings[59]);
    }

    @Test
    public void theBitmapFontFoldsCaseAndMeasuresOnlyItsOwnGlyphs() {
        assertEquals(Device.charToIndex('A'), Device.charToIndex('a'));
        assertEquals(Device.charToIndex('$'), Device.charToIndex('@'));
        assertEquals(Device.charToIndex('\u00c9'), Device.charToIndex('\u00e9'));
        // A character outside the font maps to index 0.
        assertEquals(0, Device.charToIndex('\u0080'));
        assertEquals(16, Device.textWidth("AB", 3));
        assertEquals(0, Device.textWidth("AB", 1));
    }

    @Test
    public void randomNumbersStayInTheirRangeOnEitherSideOfZero() {
        for (int i = 0; i < 200; i++) {
            // A negative bound gives values from -4 to 0.
            int below = Device.randomInt(-5);
            assertTrue(below > -5 && below <= 0);
            // Every one of the 200 draws must be 3, so the upper end is excluded.
            assertEquals(3, Device.randomRange(3, 4));
        }
    }

    @Test
    public void onlyAScoreAboveTheLastRowRanks() {
        BaseScreen screen = new BaseScreen();
        // The last of the ten rows, 100, is the bar: a tie of 100 does not rank, 101 does.
        screen.scores = new String[]{"9", "8", "7", "6", "5", "4", "3", "2", "1", "100"};
        SpriteEngine.screens = new BaseScreen[]{screen};
        screen.score = 100;
        assertFalse(Progress.isHighScore(0));
        screen.score = 101;
        assertTrue(Progress.isHighScore(0));
    }

    @Test
    public void aBrokenSettingsRecordIsDroppedAndTheProgressStartsOver() throws Exception {
        Phone phone = new Phone();
        // The store is filled before start because Phone's record store manager lives as long as
        // the Phone, and the MIDlet opens it while loading.
        RecordStore store = phone.stores.openRecordStore("Setting_v101", true);
        store.addRecord(new byte[]{1, 2, 3}, 0, 3);
        phone.toMainMenu();
        // The three-byte record is dropped, so the progress is fresh: mask 1 unlocked, nothing
        // completed, and Play (text 12) is the first row.
        assertEquals(1, phone.getInt("Progress.unlockedMask"));
        assertEquals(0, phone.getInt("Progress.completedMask"));
        assertEquals(12, phone.rows()[0]);
        phone.stop();
    }
}
