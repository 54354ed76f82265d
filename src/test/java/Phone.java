import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in MicroEmulator, as the phone runs it: the game's classes come from the
 * emulator's MIDlet class loader, keys go through the display's event queue, record stores stay in
 * memory for as long as the emulator runs, so a restart finds what the last run saved.
 */
abstract class Phone {
    /**
     * Negative codes are the soft and arrow keys as MicroEmulator passes them; digit keys are sent
     * as their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common emulator;

    /** Starts the MIDlet as on a phone it was never run on: no record stores. */
    @Before
    public void start() throws Exception {
        // The emulator starts once per JVM and stays up across tests; later tests only clear its
        // stores and restart the MIDlet.
        if (emulator == null) {
            // The RMS is kept in memory and the screen is 176 by 208.
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "176", "208", "App"});
            final Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            emulator = (Common) instance.get(null);
            waitFor(() -> screen() == 113, 20000);
            return;
        }
        // MIDP returns null, not an empty array, when there are no stores, so the loop checks for
        // it.
        final String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; ++i) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        restart();
    }

    /** Starts the MIDlet again: new classes, new state, the same record stores. */
    static void restart() {
        // Game state lives in static fields of classes from the MIDlet's loader, so a new loader
        // starts them fresh.
        emulator.initMIDlet(true);
        waitFor(() -> screen() >= 0, 5000);
        // This gives the first repaint time to land before it is asked for again.
        sleep(300);
        if (screen() == 101) {
            // a MIDlet started after another one can miss its first repaint; ask again, as a window does when shown
            MIDletBridge.getMIDletAccess().getDisplayAccess().repaint();
        }
        waitFor(() -> screen() == 113, 20000);
    }

    @After
    public void stop() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases each key in turn, giving the game a few frames after each. */
    static void key(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
            release(keyCode);
            sleep(120);
        }
    }

    /** Holds a key until the condition holds. */
    static void hold(int keyCode, BooleanSupplier until, long millis) {
        press(keyCode);
        try {
            waitFor(until, millis);
        } finally {
            // Released even on a timeout, or the key would stay down into the next test on the
            // same emulator.
            release(keyCode);
        }
    }

    /** Lets the level run the given number of frames, or as many as it runs in their time. */
    static void frames(int count) {
        final int target = get("frameTick") + count;
        // This allows 60 ms a frame plus 500 ms, so frames(30) gives up after 2300 ms and never
        // fails.
        final long deadline = System.currentTimeMillis() + 60L * count + 500;
        while (get("frameTick") < target && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        final long deadline = System.currentTimeMillis() + millis;
        // A condition that already holds returns at once, before any deadline check.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out on screen " + screen());
            }
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static int screen() {
        // Gives -1 once the MIDlet has ended or another MIDlet is current.
        return MIDletBridge.getCurrentMIDlet() == null || !"App".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())
                ? -1 : get("screenId", Integer.class);
    }

    static Class<?> app() {
        return MIDletBridge.getCurrentMIDlet().getClass();
    }

    static Class<?> game() {
        try {
            // Loaded through the MIDlet's loader; a class of the same name from the test's loader
            // would have separate statics.
            return app().getClassLoader().loadClass("GameCanvas");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String name) {
        try {
            final Field field = game().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> T get(String name, Class<T> type) {
        try {
            // Field.get boxes primitives, so int fields need Integer.class and boolean fields
            // Boolean.class.
            return type.cast(field(name).get(null));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int get(String name) {
        return get(name, Integer.class);
    }

    static byte[] record(String name) throws Exception {
        // Fails on a store that was never created; only record 1 is read.
        final RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
