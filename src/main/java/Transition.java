import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

/**
 * The game canvas. Makes the screens, runs the current one every frame
 * and switches between them.
 * Screens: 0 IntroScene, 1 SpaceMenuScreen, 2 GameScreen, 3 PlayScene, 4 MenuScreen.
 */
public final class Transition extends GameCanvas {

    /** The canvas itself. */
    public static Transition current = null;
    /** The screen that begin() goes to. */
    public static int target = 0;
    /** Set before going back to a screen that goes on where it was, without its start(). */
    public static boolean active = false;

    /**
     * Indexed by the numbers in the class comment; an entry stays null until the first visit.
     */
    static Engine[] screens = null;
    static int screen = 0;
    private MainMIDlet midlet = null;
    private int keyStates = 0;

    /** Creates the canvas and starts at the intro. */
    public Transition(MainMIDlet midlet) {
        super(false);
        // Set before getWidth() and getHeight() below, so the sizes the screens read are the
        // full-screen ones.
        setFullScreenMode(true);
        this.midlet = midlet;
        current = this;

        // Every screen reads these in its field initialisers
        ModelCache.screenWidth = getWidth();
        ModelCache.screenHeight = getHeight();
        Engine.graphics = getGraphics();
        Engine.graphics3D = Graphics3D.getInstance();
        Engine.font = new FontRenderer(Engine.graphics);
        Engine.cameraRig = new CameraRig();
        ModelCache.loader = new ResourceLoader();

        // Must exist before begin(), which fills the entry for target.
        screens = new Engine[5];
        target = 0;
        begin();
    }

    /** Goes to the screen numbered by target; its start() is called unless active was set. */
    public static void begin() {
        show(target);
        // The flag is used up by one return, so the next begin() calls start() again.
        if (active) {
            active = false;
        } else {
            screens[screen].start();
        }
    }

    /**
     * Makes a screen the current one. Each is made on its first visit, after the ones
     * whose models and images it uses, and after the intro's music question.
     */
    private static void show(int number) {
        if (screens[number] == null) {
            switch (number) {
            case 0:
                screens[0] = new IntroScene();
                break;
            case 1:
                screens[1] = new SpaceMenuScreen();
                break;
            case 2:
                screens[2] = new GameScreen();
                break;
            case 3:
                screens[3] = new PlayScene();
                break;
            // Only 4 gets here: a number outside 0 to 4 already fails when indexing screens above.
            default:
                screens[4] = new MenuScreen();
                break;
            }
        }
        screen = number;
    }

    /** One frame of the current screen, then the buffer to the screen; a frame lasts at least 60 ms. */
    public final void tick() {
        long begun = System.currentTimeMillis();
        // The key handlers and hideNotify lock the canvas too, so keyStates and the screen can't
        // change during a frame. The tests read the game under the same lock.
        synchronized (this) {
            Engine engine = screens[screen];
            engine.tick();
            engine.step(keyStates);
            engine.paint();
            engine.update();
        }
        // Outside the lock, so keys can be handled while the buffer goes to the display.
        flushGraphics();
        // A frame that took 25 ms sleeps 35; one that took 70 ms doesn't sleep.
        long rest = begun + 60 - System.currentTimeMillis();
        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Ends the MIDlet. */
    public final void finish() {
        midlet.quit();
    }

    /** Stops the music: the MIDlet ends, or the canvas is hidden. */
    public static void cleanup() {
        Level.stop();
        Level.musicPlaying = false;
    }

    protected final synchronized void keyPressed(int keyCode) {
        // The bit stays set until release, for step(); onKeyDown sees each press once.
        keyStates |= keyBit(keyCode);
        screens[screen].onKeyDown(keyCode);
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Clears only this key's bit, so other held keys still count.
        keyStates &= ~keyBit(keyCode);
    }

    /** Hidden (a call, another application): shows the paused text until * brings the screen back. */
    protected final synchronized void hideNotify() {
        // A second hide while paused doesn't overwrite pendingScreen with 4.
        if (!MenuScreen.paused) {
            MenuScreen.pendingScreen = screen;
            MenuScreen.paused = true;
            cleanup();
            // The screen that * brings back goes on without its start().
            active = true;
            show(4);
        }
        // Releases can be lost while hidden, so no key is left held.
        keyStates = 0;
    }

    /** The game's own key bits, as the screens test them. */
    private static int keyBit(int keyCode) {
        // The arrows and keypad 2, 8, 4 and 6 share bits. Keys that return 0 move nothing but
        // still reach onKeyDown.
        switch (keyCode) {
        case -1:
        case KEY_NUM2:
            return 1;
        case -2:
        case KEY_NUM8:
            return 2;
        case -3:
        case KEY_NUM4:
            return 4;
        case -4:
        case KEY_NUM6:
            return 8;
        case KEY_NUM1:
            return 64;
        case KEY_NUM3:
            return 128;
        case KEY_NUM7:
            return 512;
        case KEY_NUM9:
            return 1024;
        default:
            return 0;
        }
    }
}
