import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs GameMidlet in MicroEmulator without a window, as org.microemu.app.Headless does, presses
 * keys through the emulator's display and reads the program's state. Every start loads the
 * program's classes anew; the record stores live as long as this object.
 */
public class Phone implements EmulatorContext {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    public final RecordStoreManager stores = new MemoryRecordStoreManager();
    private ClassLoader program;
    public final List<String> requests = new ArrayList<String>();

    /** Starts the MIDlet; jad names a descriptor with MIDlet properties, or is null. */
    public Phone start(String jad) throws Exception {
        Common emulator = new Common(this);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("GameMidlet");
        if (jad != null) {
            args.add("--propertiesjad");
            args.add(jad);
        }
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.setRecordStoreManager(stores);
        emulator.initMIDlet(true);
        program = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return this;
    }

    /** Destroys the MIDlet, which stops its game thread. */
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    /** The text ids of the rows the menu shows now. */
    public int[] rows() throws Exception {
        int[] rows = new int[getInt("Progress.itemCount")];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((int[][]) get("Progress.itemRows"))[i][1];
        }
        return rows;
    }

    public Phone toMainMenu() throws Exception {
        return toMainMenu(null);
    }

    /** Starts the MIDlet and brings it to the main menu: language, splash, sound question. */
    public Phone toMainMenu(String jad) throws Exception {
        start(jad);
        waitFor("Device.initialized", true);
        press(FIRE);
        waitFor("Device.showState", 1);
        for (int i = 0; i < 3; i++) {
            press(FIRE);
        }
        waitFor("Progress.currentState", get("Progress.MENU_SOUND"));
        press(SOFT_RIGHT);
        waitFor("Progress.currentState", get("Progress.MENU_MAIN"));
        return this;
    }

    /**
     * Types a cheat code on the Help page (the MIDlet's properties must enable codes), then goes
     * back to the main menu and up to its Play row.
     */
    public void cheat(String code) throws Exception {
        toHelp();
        typeCode(code);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(UP);
    }

    /** From the main menu's Play row: Options, then Help. */
    public void toHelp() throws Exception {
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
    }

    /** # and the six digits of a code, on a page that takes codes. */
    public void typeCode(String code) throws Exception {
        press('#');
        for (int i = 0; i < code.length(); i++) {
            press(code.charAt(i));
        }
    }

    /** From the main menu with no game in progress: Play, single minigame, and the row of screen. */
    public void playSingle(int screen) throws Exception {
        press(FIRE);
        press(DOWN);
        press(FIRE);
        for (int i = 0; i < screen; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("Device.showState", 3);
        Thread.sleep(300);
    }

    /** From play, through the pause menu's "main menu" row. */
    public void quitToMainMenu() throws Exception {
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        waitFor("Progress.currentState", 11);
    }

    /** Holds a key for a while. */
    public void hold(int key, int ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(250);
    }

    /** A field of the minigame in SpriteEngine.screens[screen], declared there or in BaseScreen. */
    public Object screen(int screen, String name) throws Exception {
        Object object = ((Object[]) get("SpriteEngine.screens"))[screen];
        for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                continue;
            }
        }
    }

    /** Element id of a static int array, such as SpriteEngine.posX. */
    public int at(String name, int id) throws Exception {
        return ((int[]) get(name))[id];
    }

    /** A key press and release, then time for the game loop to see it. */
    public void press(int key) throws Exception {
        // A soft key counts only while the screen shows a label over it.
        if (key == SOFT_LEFT || key == SOFT_RIGHT) {
            waitFor(key == SOFT_LEFT ? "Device.leftSoftActive" : "Device.rightSoftActive", Boolean.TRUE);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(250);
    }

    /** Reads a static field, written as Class.field. */
    public Object get(String name) throws Exception {
        int dot = name.indexOf('.');
        Field field = program.loadClass(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        field.setAccessible(true);
        return field.get(null);
    }

    public void set(String name, Object value) throws Exception {
        int dot = name.indexOf('.');
        Field field = program.loadClass(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        field.setAccessible(true);
        field.set(null, value);
    }

    public int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public String text(int id) throws Exception {
        return ((String[]) get("GameStrings.strings"))[id];
    }

    /** Calls a static method of the program, written as Class.method. */
    public Object call(String name, Class<?>[] types, Object... args) throws Exception {
        int dot = name.indexOf('.');
        Method method = program.loadClass(name.substring(0, dot)).getDeclaredMethod(name.substring(dot + 1), types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** Waits up to 10 seconds until a static field holds the value. */
    public void waitFor(String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!value.equals(get(name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + get(name) + ", not " + value);
            }
            Thread.sleep(50);
        }
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        requests.add(url);
        return false;
    }
}
