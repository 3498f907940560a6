package syterix;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game headless in MicroEmulator, once a JVM, and reaches its classes by reflection. */
public abstract class MidletHarness {

    /**
     * Key codes the game reacts to. Digit keys are sent as their character codes, 48 for '0' to 57
     * for '9'.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    /**
     * Taken from the running MIDlet, so reflection reaches the static fields of the classes the
     * game actually uses.
     */
    static ClassLoader loader;

    @BeforeClass
    public static void boot() throws Exception {
        // One boot serves every test class. The game restarts only when there is no loader yet or
        // the MIDlet has exited.
        if (loader != null && get("EnginF", "instance") != null) {
            return;
        }
        // A loader left over from an exited MIDlet must not be used for the new one.
        loader = null;
        // Record stores are kept in memory, so saves never outlive the JVM.
        Headless.main(new String[]{"--rms", "memory", "syterix.EnginF"});
        waitFor("the MIDlet", new Callable<Boolean>() {
            public Boolean call() {
                // Compared by name because the MIDlet class comes from another class loader than
                // this test.
                return MIDletBridge.getCurrentMIDlet() != null
                        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("syterix.EnginF");
            }
        }, 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitForInt("GameCanvas", "screen", 1);
    }

    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass("syterix." + cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Passes no instance, so only static fields can be read; actor() reads the fields of Actor
     * objects.
     */
    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int getInt(String cls, String name) throws Exception {
        // Goes through Number, so byte, short and int fields all read as int.
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /**
     * Takes the first static method with that name and argument count, without comparing types.
     * Boxed arguments are unboxed by invoke.
     */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass("syterix." + cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of the player (actors[1]) or of another actor. */
    static Object actor(int index, String name) throws Exception {
        return field("GameMain$Actor", name).get(java.lang.reflect.Array.get(get("GameMain", "actors"), index));
    }

    static void setActor(int index, String name, Object value) throws Exception {
        field("GameMain$Actor", name).set(java.lang.reflect.Array.get(get("GameMain", "actors"), index), value);
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Presses and releases a key, then lets two frames pass. */
    static void tap(int code) throws Exception {
        press(code);
        // The two frames after the release let the game handle the key before the test reads its
        // state.
        Thread.sleep(20);
        release(code);
        frames(2);
    }

    /** Holds a key down for a number of frames. */
    static void hold(int code, int frames) throws Exception {
        press(code);
        frames(frames);
        release(code);
        // The extra frame lets the game see the release before the next key arrives.
        frames(1);
    }

    static void frames(int n) throws Exception {
        // Waits until the game's frame counter has moved n frames. The timeout grows with n: 40
        // frames allow 17 seconds.
        final int end = getInt("GameCanvas", "frame") + n;
        waitFor(n + " frames", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt("GameCanvas", "frame") >= end;
            }
        }, 5000 + 300 * n);
    }

    static void waitFor(String what, Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            // Fails only once the deadline has passed with the condition still false. The
            // condition is checked every 10 ms.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void waitForInt(final String cls, final String name, final int value) throws Exception {
        waitFor(cls + "." + name + " == " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt(cls, name) == value;
            }
        }, 20000);
    }

    static int col() throws Exception {
        // Cells are 16 pixels, so posX 168 is column 10.
        return ((Integer) actor(1, "posX")) / 16;
    }

    static int row() throws Exception {
        return ((Integer) actor(1, "posY")) / 16;
    }

    /** Puts the player on the centre of a cell. */
    static void place(int col, int row) throws Exception {
        // Adding 8 gives the cell centre: column 12 is posX 200.
        setActor(1, "posX", col * 16 + 8);
        setActor(1, "posY", row * 16 + 8);
    }

    /** Walks the player, a step a tap, to a cell of an open floor: across, then up or down. */
    static void walkTo(int targetCol, int targetRow) throws Exception {
        // Moves across first, then up or down, with at most 100 taps. A wall in the way ends in
        // the assertion below.
        for (int i = 0; i < 100 && (col() != targetCol || row() != targetRow); i++) {
            int dc = targetCol - col(), dr = targetRow - row();
            tap(dc != 0 ? (dc > 0 ? RIGHT : LEFT) : (dr > 0 ? DOWN : UP));
        }
        assertTrue("reached " + targetCol + "," + targetRow, col() == targetCol && row() == targetRow);
    }

    /** From the main menu, starts a new game, skips the intro and waits for map0. */
    static void newGame() throws Exception {
        toMainMenu();
        startNewGame();
    }

    /** 开始游戏 from the main menu's first entry, keeping the saves. */
    static void startNewGame() throws Exception {
        // The first SOFT_RIGHT starts the game from menu entry 0 and reaches state 5. The second
        // skips the intro and reaches state 1, play.
        tap(SOFT_RIGHT);
        waitForInt("GameMain", "gameState", 5);
        tap(SOFT_RIGHT);
        waitForInt("GameMain", "gameState", 1);
        frames(5);
    }

    /** Loads a map as a door from another one does, and waits until it is played. */
    static void enter(int fromMap, int map) throws Exception {
        // Calls enterMap directly, so no door condition is checked on the way.
        call("GameMain", "enterMap", fromMap, map);
        waitForInt("GameMain", "gameState", 1);
    }

    /** The index in GameMain.actors of the first active monster of a kind (55-61). */
    static int monster(int kind) throws Exception {
        // Monsters are searched from index 2; index 1 is the player.
        for (int q = 2; q < getInt("GameMain", "roleCount"); q++) {
            if ((Integer) actor(q, "kind") == kind && java.lang.reflect.Array.getInt(get("GameMain", "actorActive"), q) == 1) {
                return q;
            }
        }
        throw new AssertionError("no monster of kind " + kind);
    }

    /** Puts a monster on the centre of a cell, where it stays. */
    static void placeMonster(int q, int col, int row) throws Exception {
        // With moveSpeed 0 the monster keeps the cell it is put on.
        setActor(q, "moveSpeed", 0);
        setActor(q, "posX", col * 16 + 8);
        setActor(q, "posY", row * 16 + 8);
    }

    /** Talks to the NPC next to the player, turning the pages with a key until the talk ends. */
    static void talk(int pageKey) throws Exception {
        // Key 48 ('0') starts the talk, which is state 2. Each page gets 4 frames before the key,
        // for at most 30 pages.
        tap(48);
        waitForInt("GameMain", "gameState", 2);
        for (int i = 0; i < 30 && getInt("GameMain", "gameState") == 2; i++) {
            frames(4);
            tap(pageKey);
        }
        waitForInt("GameMain", "gameState", 1);
    }

    /** Back to the main menu on its first entry, with no save. */
    static void toMainMenu() throws Exception {
        // Deleting every record store leaves no save for a continue.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // Static menu and sound state outlive each test, so they are reset here along with the
        // screen.
        call("GameCanvas", "setState", 1, 0);
        set("GameCanvas", "menuIndex", 0);
        set("GameCanvas", "soundEnabled", true);
        frames(2);
    }
}
