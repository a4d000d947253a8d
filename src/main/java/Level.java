import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the music and the sounds, on MIDP's media API.
 * Where the device can't play a file, the game goes on without it.
 */
public final class Level {

    /** The music is on. */
    public static boolean musicPlaying = false;
    /**
     * Static, so every Level object and the static methods share one music player; null means no
     * music.
     */
    private static Player music = null;
    private Player sound = null;

    /** Starts the music, looping. */
    public final void start() {
        // A loop count of -1 plays the file over and over until it is stopped or closed.
        music = play("/Sounds/Music.mid", "audio/midi", -1);
    }

    /** Starts the music again from its beginning. */
    public final void toggleMusic() {
        // The old player is closed first, so the new one from start() replaces it rather than
        // playing alongside.
        stop();
        start();
    }

    /** Turns the music off. */
    public static void stop() {
        if (music != null) {
            music.close();
            // Cleared so that pauseMusic, resumeMusic and stopMusic skip it until start() makes a
            // new one.
            music = null;
        }
    }

    /** Holds the music where it is. */
    public static void pauseMusic() {
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) {
            System.out.println("Music: " + e);
        }
    }

    /** Goes on with the music. */
    public static void resumeMusic() {
        try {
            if (music != null) {
                music.start();
            }
        } catch (Exception e) {
            System.out.println("Music: " + e);
        }
    }

    /** Stops the music and winds it back to its beginning. */
    public static void stopMusic() {
        try {
            if (music != null) {
                music.stop();
                // Winding to 0 makes a later resumeMusic() begin from the start.
                music.setMediaTime(0);
            }
        } catch (Exception e) {
            System.out.println("Music: " + e);
        }
    }

    /** Plays a sound once. */
    public final void playSound(String name) {
        // Only one sound plays at a time: a new one closes the last, even mid-play.
        if (sound != null) {
            sound.close();
        }
        sound = play(name, "audio/amr", 1);
    }

    private Player play(String name, String type, int loops) {
        Player player = null;
        try {
            // A missing resource or an unsupported type fails here and lands in the catch.
            player = Manager.createPlayer(getClass().getResourceAsStream(name), type);
            if (player != null) {
                player.setLoopCount(loops);
                player.start();
            }
            return player;
        } catch (Exception e) {
            System.out.println("Sound " + name + ": " + e);
            // A player made but not started is closed, and null goes back, so the callers' null
            // checks skip it.
            if (player != null) {
                player.close();
            }
            return null;
        }
    }
}
