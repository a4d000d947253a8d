import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator (no window) in this JVM, once a test class,
 * and drives it through its canvas.
 */
public abstract class GameHarness {

    /** The colour of the placeholder glyph sheet. */
    static final int FONT = 0xD8D8D8;
    /**
     * Key codes as the canvas gets them; the arrows match keyBit's -1 to -4.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int KEY3 = 51, KEY7 = 55, STAR = 42, POUND = 35;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Starts only when no canvas has been made in this JVM; otherwise the class goes on from
        // where the last one left the game.
        if (Transition.current == null) {
            // record stores in files of a new folder: a test class starts with no save
            System.setProperty("user.home", Files.createTempDirectory("neetu").toString());
            startAgain();
        }
    }

    /** Starts the MIDlet (again, after it ended) in a new emulator. */
    static void startAgain() throws Exception {
        // Cleared first, so the wait below sees the new canvas and not an old one.
        Transition.current = null;
        // The MIDlet is loaded by the test's own class loader, so the statics the tests read are
        // the running game's.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "MainMIDlet"});
        // holds() answers false while current is still null, so this waits for the constructor
        // too.
        waitFor("the canvas is shown", 20000, () -> Transition.current.isShown());
    }

    /** Waits until the condition holds between two frames, or fails. */
    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the clock, so one that already holds passes even after
        // the time is up.
        while (!holds(condition)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static boolean holds(Callable<Boolean> condition) throws Exception {
        if (Transition.current == null) {
            return false;
        }
        // Same lock as tick(), so the condition never sees half a frame.
        synchronized (Transition.current) {
            return condition.call();
        }
    }

    static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /** Waits until a menu's item has scrolled out and the next one in: the menus count frames. */
    static void scrolled() throws Exception {
        waitFor("the menu scroll", 5000, () -> {
            // The menus keep these flags private and under different names, so they are read by
            // reflection.
            Engine menu = Transition.screens[Transition.screen];
            switch (Transition.screen) {
            case 2:
                return !(Boolean) field(menu, "navDownHeld") && !(Boolean) field(menu, "navUpHeld");
            case 4:
                return !(Boolean) field(menu, "scrollDown") && !(Boolean) field(menu, "scrollUp");
            default:
                return !SpaceMenuScreen.scrollDown && !SpaceMenuScreen.scrollUp;
            }
        });
    }

    /** Presses and releases a key, then lets some frames run. */
    static void press(int keyCode) throws InterruptedException {
        // Released at once: onKeyDown acts on it, but step() may never see the bit. Use hold() for
        // moving.
        Transition.current.keyPressed(keyCode);
        Transition.current.keyReleased(keyCode);
        // 150 ms is about two frames of at least 60 ms.
        pause(150);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) throws InterruptedException {
        Transition.current.keyPressed(keyCode);
        pause(millis);
        Transition.current.keyReleased(keyCode);
    }

    /** Runs the intro up to its music question. */
    static void toMusicQuestion() throws Exception {
        waitFor("the music question", 30000, () -> state(Transition.screens[0]) == 3);
    }

    /** Runs the intro, answers the music question (no music unless asked), skips the story. */
    static void toMainMenu(boolean music) throws Exception {
        toMusicQuestion();
        // Up answers music on, Down off. The two right softs answer, then skip the story.
        press(music ? UP : DOWN);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("the main menu", 5000, () -> Transition.screen == 1);
        pause(200);
    }

    /** Opens the training screen with New Game and takes its mission to the given level. */
    static void toLevel(int index) throws Exception {
        press(RIGHT_SOFT);
        waitFor("the training screen", 5000, () -> Transition.screen == 2);
        press(UP);
        waitFor("the mission scene", 5000, () -> GameScreen.scene == 3);
        scrolled();
        // the record that the previous level's completion leaves: the level's start loads it
        PlayScene.levelIndex = (byte) index;
        // Written before Right soft, so the level's start loads this index.
        ModelCache.saveManager.save();
        press(RIGHT_SOFT);
        waitFor("the level", 10000, () -> Transition.screen == 3);
        waitFor("the level is ready", 5000, () -> level().ready);
    }

    /** A field of an object (or, for a class, a static field), as the game keeps it. */
    static Object field(Object owner, String name) throws Exception {
        // A Class means a static field, read with a null owner.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // The field may be declared in a superclass, such as Engine.
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static int intField(Object owner, String name) throws Exception {
        return ((Number) field(owner, name)).intValue();
    }

    static int state(Engine screen) throws Exception {
        return intField(screen, "state");
    }

    /** The Actor of the level that PlayScene runs. */
    static Actor level() throws Exception {
        return (Actor) field(Transition.screens[3], "currentState");
    }

    /** The player's matrix in the level. */
    static float[] player() throws Exception {
        return ((NodeTransform) field(Transition.screens[3], "neetu")).getMatrix();
    }

    /** The music player that Level keeps, or null. */
    static Player music() throws Exception {
        return (Player) field(Level.class, "music");
    }

    /** Text (the glyph sheet's colour) drawn in the rows from y0 to y1. */
    static int textIn(int y0, int y1) throws Exception {
        int[] rgb = pixels();
        int n = 0;
        // Assumes a 176-pixel row: rows 160 to 200 are indices 28160 to 35199.
        for (int i = y0 * 176; i < y1 * 176; i++) {
            // Alpha is masked off, so only the RGB must match the glyph colour.
            if ((rgb[i] & 0xffffff) == FONT) {
                n++;
            }
        }
        return n;
    }

    /** The canvas's drawing buffer, as the last frame left it. */
    static int[] pixels() throws Exception {
        // The emulator's GameCanvas keeps its drawing buffer in this private field.
        Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
        field.setAccessible(true);
        Image buffer = (Image) field.get(Transition.current);
        int[] rgb = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getRGB(rgb, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        return rgb;
    }

    static boolean midletRunning() {
        // Once the MIDlet ends, the emulator's current MIDlet is no longer a MainMIDlet.
        return MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet;
    }
}
