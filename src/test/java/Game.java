import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GMIDlet in MicroEmulator's headless mode, presses keys through the
 * emulator's display and reads the game's state through the MIDlet class loader, where the
 * game's classes live.
 */
public class Game {
    /**
     * Key codes as the emulator's display takes them; 35 is the character code of '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7,
            HASH = 35;
    /**
     * Set by start(). type() resolves game classes through it, since they load only in the
     * MIDlet's loader.
     */
    static ClassLoader loader;

    /** Starts the MIDlet; a save record, when given, is stored before the game reads it. */
    static void start(byte[] save) throws Exception {
        // The record store is kept in memory, and the screen is 240x320, the size the tests'
        // coordinates assume.
        Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320", "GMIDlet"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        if (save != null) {
            // When the store is empty, the save becomes record 1, which savedRecord reads back.
            RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("csj", true);
            store.addRecord(save, 0, save.length);
            store.closeRecordStore();
        }
        // State 2 is the sound prompt. Until the engine sets its screen, state() reads 0.
        waitFor("the sound prompt", 30000, () -> state() == 2 && screen() != null);
    }

    /** Starts the MIDlet and answers the sound prompt with the given soft key: at the main menu. */
    static void toMenu(byte[] save, int soundKey) throws Exception {
        start(save);
        press(soundKey);
        waitFor("the main menu", 5000, () -> state() == 5);
    }

    /**
     * From the main menu: opens the story setup, sets the guide option, starts a new game and
     * waits for stage 0's play to begin, paging through the intro dialogs.
     */
    static void newStory(boolean guide) throws Exception {
        press(FIRE);
        waitFor("the story setup", 3000, () -> phase() == 10);
        // LEFT toggles the option, so it is pressed only when the current value differs.
        if (flag(screen(), "guideOn") != guide) {
            press(LEFT);
        }
        press(LSK);
        play("stage 0 play", 30000, false, () -> phase() == 0 && state() == 6);
    }

    /**
     * Waits while the game plays on, paging any dialog with the fire key; with keepAlive the
     * hero's energy is topped up each time round, so that a long fight does not end the run.
     */
    static void play(String what, long millis, boolean keepAlive, Check check) throws Exception {
        waitFor(what, millis, () -> {
            if (check.ok()) {
                return true;
            }
            // A nonzero keyState is taken as a dialog waiting for a key.
            if (num("GameEngine", "keyState") != 0) {
                press(FIRE);
            }
            // Layer 3 is the hero's explosion; energy is no longer topped up once it has begun.
            if (keepAlive && hero() != null && num(hero(), "layer") != 3) {
                set(hero(), "energy", 120);
            }
            return false;
        });
    }

    /** The 90-byte save record: unlock flag, guide flag, six scores, story, three slots. */
    static byte[] save(boolean unlocked, boolean guide, int[] scores, int stage, int level,
            int charges, int score, int[][] slots) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // With six scores and three slots the record is 90 bytes. Flags sit at 0 and 1, scores
        // from 2, story stage at 26, level 30, charges 34, score 35, then 17-byte slots at 39, 56
        // and 73.
        out.writeBoolean(unlocked);
        out.writeBoolean(guide);
        for (int s : scores) {
            out.writeInt(s);
        }
        out.writeInt(stage);
        out.writeInt(level);
        // Charges take one byte, so only their low 8 bits are stored.
        out.writeByte(charges);
        out.writeInt(score);
        for (int[] slot : slots) {
            out.writeInt(slot[0]);
            out.writeInt(slot[1]);
            out.writeByte(slot[2]);
            out.writeInt(slot[3]);
            out.writeInt(slot[4]);
        }
        return bytes.toByteArray();
    }

    static byte[] savedRecord() throws Exception {
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("csj", true);
        // Record IDs start at 1, so this is the first record added; null when the store is empty.
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return data;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A key held for three ticks, then released. */
    static void press(int key) throws Exception {
        hold(key, 250);
    }

    static void hold(int key, int millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        // The pause after release lets the game see the key go up before any next press.
        Thread.sleep(120);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 20 ms. The check runs before the deadline test, so one passing on the last poll
     * still counts.
     */
    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // A NullPointerException counts as not yet: fields read along the way can be null
            // while screens change.
            try {
                if (check.ok()) {
                    return;
                }
            } catch (NullPointerException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                // The message reads state and phase itself; both tolerate a missing screen.
                throw new AssertionError("timed out waiting for " + what + " (state " + state()
                        + ", phase " + get(screen(), "phase") + ")");
            }
            Thread.sleep(20);
        }
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so superclasses are searched in turn.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class, by class name, or a field of a game object. */
    static Object get(Object owner, String name) throws Exception {
        if (owner instanceof String) {
            return field(type((String)owner), name).get(null);
        }
        // A null owner gives null, so num() on it throws NullPointerException, which waitFor
        // treats as not yet.
        return owner == null ? null : field(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        if (owner instanceof String) {
            field(type((String)owner), name).set(null, value);
        } else {
            field(owner.getClass(), name).set(owner, value);
        }
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number)get(owner, name)).intValue();
    }

    static boolean flag(Object owner, String name) throws Exception {
        return (Boolean)get(owner, name);
    }

    /** Calls a game method; static when owner is a class name. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String)owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only: the first such method found wins,
                // subclass before superclass.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object screen() throws Exception {
        return get("GameEngine", "screen");
    }

    static int state() throws Exception {
        Object screen = screen();
        // Reads 0 while no screen exists yet.
        return screen == null ? 0 : num(screen, "state");
    }

    static int phase() throws Exception {
        return num(screen(), "phase");
    }

    static Object hero() throws Exception {
        return get("GameCanvas", "hero");
    }
}
