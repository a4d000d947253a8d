import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet class of the game.
 * Initializes the display, creates the game canvas, and runs the main game loop.
 */
public class MainMIDlet extends MIDlet implements Runnable {

    public static boolean vibrationEnabled = false;
    private boolean running = false;
    private static Display display = null;
    private Transition gameCanvas = null;
    private Thread gameThread = null;

    /** Creates a new MainMIDlet and initializes the display. */
    public MainMIDlet() {
        display = Display.getDisplay(this);
        gameThread = new Thread(this);
        gameCanvas = new Transition(this);
    }

    /**
     * Called when the MIDlet is started by the application management software.
     * Shows the game canvas and starts the main game loop thread.
     */
    protected void startApp() {
        // The guard stops a second startApp call from starting the same thread again, which would
        // throw IllegalThreadStateException.
        if (!running) {
            running = true;
            display.setCurrent(gameCanvas);
            gameThread.start();
        }
    }

    /** Called when the MIDlet is paused. No action is taken. */
    protected void pauseApp() {
        // The MIDlet is about to be paused
    }

    /** Called when the MIDlet is terminated. No action is taken. */
    protected void destroyApp(boolean unconditional) {
        // The MIDlet is about to be destroyed
    }

    /** Stops the game loop and destroys the MIDlet to free resources. */
    public final void quit() {
        // Clearing running lets run() exit after its current tick.
        running = false;
        gameThread = null;
        Transition.cleanup();
        gameCanvas = null;
        notifyDestroyed();
        destroyApp(true);
    }

    /** The main game loop. Repeatedly advances the game canvas. */
    public void run() {
        // Only the sleep is wrapped in try, so an exception from tick() ends this thread.
        while (running) {
            gameCanvas.tick();
            try {
                Thread.sleep(5L);
            } catch (Exception ex) {
                System.out.println("Game Exception:  " + ex);
            }
        }
    }

    /** Vibrates the device if vibrationEnabled is set. */
    public static void vibrate() {
        if (vibrationEnabled) {
            // The vibration lasts 200 ms.
            display.vibrate(200);
        }
    }
}
