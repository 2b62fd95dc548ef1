import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GMidlet as MicroEmulator's headless mode does. The game's classes live in MicroEmulator's
 * MIDlet class loader, so they are reached by reflection; keys go to the real GameCanvas.
 */
public abstract class GameHarness {
    /**
     * The arrow, fire and soft keys use negative codes as the host sends them; KEY_5 is MIDP's
     * KEY_NUM5, the character '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, KEY_5 = 53;
    static MIDlet midlet;
    static Canvas canvas;
    static Object game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // This must run before anything else reads MIDletBridge, because the MIDlet, its canvas
        // and its game only exist once it has started.
        Headless.main(new String[] {"--appclasspath", "target/test-classes", "GMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        game = get(midlet, "game");
        // The splash screen comes before the title, so this waits up to 10 s for state 20.
        waitForState(20);
    }

    static Class gameClass(String name) throws Exception {
        // The game's classes must come from the MIDlet's loader; the same names loaded by the
        // test's loader are different classes.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        // getDeclaredField finds only fields declared in that exact class, never inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static boolean bool(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Method m = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
    }

    static int state() throws Exception {
        return getInt(game, "gameState");
    }

    /** Waits for the game loop to finish its current frame and run one more. */
    static void nextFrame() throws Exception {
        int tick = getInt(game, "tick");
        // The tick seen first may be part-way through a frame; waiting for two more ticks ensures
        // one whole frame has run. This gives up silently after 2 s.
        for (int i = 0; i < 100 && getInt(game, "tick") < tick + 2; i++)
            Thread.sleep(20);
    }

    static void waitForState(int wanted) throws Exception {
        for (int i = 0; i < 500 && state() != wanted; i++)
            Thread.sleep(20);
    }

    /** Sends keyPressed or keyReleased to the canvas, as the host does. */
    static void key(String event, int keyCode) throws Exception {
        // GameCanvas must declare the method itself, since getDeclaredMethod does not search
        // Canvas.
        call(canvas, event, new Class[] {int.class}, new Object[] {new Integer(keyCode)});
    }

    /** Presses a key, holds it until the game has read it, then lets it go. */
    static void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        Class gameCanvas = gameClass("GameCanvas");
        // The key is held until the game has taken it from pendingKeys (up to 2 s), then for one
        // full frame, so it is never released before it is read.
        for (int i = 0; i < 200 && getInt(gameCanvas, "pendingKeys") != 0; i++)
            Thread.sleep(10);
        nextFrame();
        key("keyReleased", keyCode);
    }
}
