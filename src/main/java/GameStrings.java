import java.io.DataInputStream;

/**
 * The numbered texts of the chosen language. Each language file holds one text per line, line k
 * being text k, one byte per character (ISO-8859-1). A text cannot hold a raw line break, so the
 * two characters \n in a line stand for one.
 */
public final class GameStrings {
    /**
     * Number of texts in every language file.
     */
    private static final int TEXT_COUNT = 149;
    /**
     * The one text table. It is allocated once and filled in place, so Device can write the
     * MIDlet properties into it after a language is loaded.
     */
    public static String[] strings;
    public static int languageCount;
    public static String[] languageNames;

    /**
     * Sets up the language list and the table; no language is loaded yet.
     */
    public static void init() {
        languageNames = new String[]{"ENGLISH"};
        languageCount = languageNames.length;
        strings = new String[TEXT_COUNT];
    }

    /**
     * Fills the table from the file of language lang. An empty line, or a missing one, gives an
     * empty text.
     */
    public static void loadLanguage(int lang) {
        StringBuffer line = new StringBuffer();
        DataInputStream stream = new DataInputStream(GameStrings.class.getResourceAsStream("/lang" + lang + ".txt"));
        for (int i = 0; i < TEXT_COUNT; i++) {
            strings[i] = LineReader.readLine(stream, line, false) ? SpriteEngine.replace(line.toString(), "\\n", "\n") : "";
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Runs after the MIDlet properties are written into texts 140-146. The About page (text 59)
     * gains the name, version, vendor and support texts that are set, and the porting credits
     * when the MIDlet names them.
     */
    public static void refresh() {
        final int[] ids = {142, 140, 143, 141, 146};
        StringBuffer about = new StringBuffer(strings[59]);
        for (int i = 0; i < ids.length; i++) {
            String text = strings[ids[i]];
            if (text != null && text.length() > 0 && (ids[i] != 146 || Progress.showLastAboutPage)) {
                about.append("\n").append(text);
            }
        }
        strings[59] = about.toString();
    }
}
