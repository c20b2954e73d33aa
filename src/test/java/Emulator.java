import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet headless in MicroEmulator, with the device from stubs/ and the record
 * store on disk, and drives it by key codes. The game's classes are loaded by the emulator's own
 * class loader on every start, as a restart of the emulator would, so their state is read by name.
 */
final class Emulator {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, KEY1 = 49, SOFT1 = -21, SOFT2 = -22;

    private Emulator() {
    }

    /** A first start: the record store is emptied, then the MIDlet starts. */
    static void fresh() {
        deleteStores(Config.getConfigPath());
        start();
    }

    /** Starts the MIDlet in a new emulator context, keeping the record store. */
    static void start() {
        Headless.main(new String[] { "--classpath", "file:stubs/", "--device", "racing/device.xml", "--quiet", "--rms", "file",
            "--appclasspath", "target/classes", "midlet", "--propertiesjad", "target/game.jad" });
        waitFor("the MIDlet's first screen", () -> MIDletBridge.getCurrentMIDlet() != null && current() != null);
    }

    /** Ends the MIDlet through the loop of the screen it shows, as its own exit items do. */
    static void stop() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 50 && midlet != null && midlet == MIDletBridge.getCurrentMIDlet(); i++) {
            Object screen = current();
            if (currentName().equals("MenuCanvas")) {
                set(screen, "exitRequested", true);
                set(screen, "askSound", false);
                set(screen, "menuActive", false);
            } else if (currentName().equals("GameCanvas")) {
                set(screen, "screenState", 1);
                set(screen, "menuSelection", 3);
                set(screen, "running", false);
            } else if (midlet.getClass().getName().equals("midlet")) {
                try {
                    midlet.getClass().getMethod("quit").invoke(midlet);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            sleep(200);
        }
    }

    private static void deleteStores(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory())
                    deleteStores(f);
                f.delete();
            }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object current() {
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    static String currentName() {
        Object c = current();
        return c == null ? "" : c.getClass().getName();
    }

    /** Presses and releases a key, then gives the game's threads time to act on it. */
    static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            // Held past a frame of the race (60 ms), which reads a key only while it is down.
            sleep(130);
            display().keyReleased(key);
            sleep(120);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20000, condition);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    // ---- the game's state, read and written by name -------------------------------------------

    static Class<?> classOf(String name) {
        try {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new IllegalArgumentException(name);
    }

    /** A static field as "Class.field", or a field of the current screen as "field". */
    static Object get(String path) {
        try {
            int dot = path.indexOf('.');
            if (dot < 0)
                return field(current().getClass(), path).get(current());
            return field(classOf(path.substring(0, dot)), path.substring(dot + 1)).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(String path) {
        return ((Number) get(path)).intValue();
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String path, Object value) {
        try {
            int dot = path.indexOf('.');
            Object target = dot < 0 ? current() : null;
            Field f = dot < 0 ? field(current().getClass(), path) : field(classOf(path.substring(0, dot)), path.substring(dot + 1));
            f.set(target, convert(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = field(target.getClass(), name);
            f.set(target, convert(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number))
            return value;
        Number n = (Number) value;
        return type == byte.class ? (Object) n.byteValue() : type == short.class ? (Object) n.shortValue() : (Object) n.intValue();
    }

    static int element(String path, int... index) {
        Object a = get(path);
        for (int i : index)
            a = Array.get(a, i);
        return ((Number) a).intValue();
    }

    // ---- front-end steps ------------------------------------------------------------------------

    static int screen() {
        return getInt("MenuCanvas.screen");
    }

    static boolean inMenu() {
        return currentName().equals("MenuCanvas") && screen() == 1 && (Boolean) get("menuActive");
    }

    /** From a fresh start: skips the splash, answers the sound prompt and waits for the menu. */
    static void toMenu(boolean sound) {
        waitFor("the splash", () -> currentName().equals("MenuCanvas") && screen() == 2);
        press(FIRE);
        waitFor("the sound prompt", () -> currentName().equals("MenuCanvas") && screen() == 10);
        if (!sound)
            press(DOWN);
        press(FIRE);
        waitFor("the first-time wait", () -> screen() == 1);
        press(FIRE);
        waitFor("the menu", Emulator::inMenu);
    }

    /** The labels of the visible rows of the current menu, each checked against the font. */
    static List<String> rows() {
        Object canvas = current();
        int menu = (Integer) get("menu");
        byte[] counts = ((byte[][]) get(canvas, "menuItemCounts"))[menu];
        byte[] labels = ((byte[][]) get(canvas, "menuLabels"))[menu];
        String font = new String((char[]) get("MenuCanvas.fontChars"));
        List<String> rows = new ArrayList<>();
        for (int e = 0; e < counts.length; e++)
            if (counts[e] > 0) {
                String label = ((String[]) get("MenuCanvas.texts"))[labels[e]];
                for (char c : label.toCharArray())
                    assertTrue("glyph for " + c, font.indexOf(c) >= 0);
                rows.add(label);
            }
        return rows;
    }

    /** The label of the menu row under the cursor. */
    static String selectedLabel() {
        Object canvas = current();
        int menu = (Integer) get(canvas, "menu"), row = (Integer) get(canvas, "selection");
        byte[] counts = ((byte[][]) get(canvas, "menuItemCounts"))[menu];
        int entry = 0;
        for (int sum = counts[0]; sum < row + 1; sum += counts[++entry])
            ;
        return ((String[]) get("MenuCanvas.texts"))[((byte[][]) get(canvas, "menuLabels"))[menu][entry]];
    }

    /** Moves the cursor to the row with the label, from the top row down, and selects it. */
    static void choose(String label) {
        while (!selectedLabel().equals(label) && (Integer) get("selection") > 0)
            press(UP);
        for (int i = 0; i < 12 && !selectedLabel().equals(label); i++)
            press(DOWN);
        if (!selectedLabel().equals(label))
            throw new AssertionError("no menu row " + label + ", cursor on " + selectedLabel());
        press(FIRE);
    }

    /** Starts a race from the menu through the mode, car, track and difficulty menus. */
    static void toBriefing(String mode, String car, String track, String level) {
        choose("NEW GAME");
        if (((Integer) get("menu")) == 10)
            choose("YES");
        choose(mode);
        choose(car);
        if (track != null) {
            choose(track);
            choose(level);
        }
        waitFor("the briefing", () -> screen() == 5);
    }

    /** Confirms the briefing and waits until the race runs after its countdown. */
    static void toRace() {
        press(FIRE);
        waitFor("the race", () -> currentName().equals("GameCanvas") && ((Integer) get("screenState")) == 1);
        waitFor("the countdown", () -> !(Boolean) get("showingIntro"));
    }
}
