/*
 * Runs a level with music on, then calls hideNotify as the platform would when the canvas is
 * hidden. It checks the paused screen and the stopped music, that only * leaves it, and that the
 * level goes on where it was with the music playing again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 13: when the canvas is hidden the game shows "paused"; * brings the level and its music back. */
public class InterruptionTest extends GameHarness {

    @Test
    public void hidingPausesAndStarResumesTheLevel() throws Exception {
        toMainMenu(true);
        toLevel(0);
        hold(UP, 300);
        float z = player()[11];

        // hideNotify stores screen 3 in pendingScreen, stops the music through cleanup (which also
        // drops the player), sets active and shows screen 4, all in one call, so the asserts can
        // follow at once.
        Transition.current.hideNotify();
        assertEquals(4, Transition.screen);
        assertTrue(MenuScreen.paused);
        assertEquals(3, MenuScreen.pendingScreen);
        assertFalse(Level.musicPlaying);
        assertNull(music());
        pause(300);
        assertTrue("the paused text", textIn(90, 130) > 0);
        press(RIGHT_SOFT);
        assertEquals("only * goes back", 4, Transition.screen);

        press(STAR);
        assertFalse(MenuScreen.paused);
        waitFor("the level", 2000, () -> Transition.screen == 3);
        // An unchanged z (matrix element 11) shows the level went on rather than starting over.
        assertEquals("not started again", z, player()[11], 0.01f);
        assertTrue(Level.musicPlaying);
        assertEquals(Player.STARTED, music().getState());
    }
}
