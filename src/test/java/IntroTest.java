/*
 * Follows one fresh run of the intro, state by state, from its first frames through the music
 * question, the story texts and the office scene to the main menu. At each point where the intro
 * holds, resumes or stops the music, it checks the music player's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2 and 7: the MIDlet starts its canvas; the intro with the music runs to the main menu. */
public class IntroTest extends GameHarness {

    @Test
    public void introRunsFromTheLogoToTheMainMenuWithMusic() throws Exception {
        assertSame(Transition.current, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
        // Engine.now advancing across a 200 ms pause shows the canvas loop is ticking. A
        // frameDelta of at least 60 matches the floor that Transition.tick sleeps to.
        long before = Engine.now;
        pause(200);
        assertTrue("the game loop ticks", Engine.now > before);
        assertTrue("a frame lasts at least 60 ms", Engine.frameDelta >= 60);

        Engine intro = Transition.screens[0];
        // The for-each variable is a new, effectively final variable on each pass, so the lambda
        // can capture it. The states must then be reached in this order.
        for (int state : new int[] {0, 1, 2, 10}) {
            waitFor("intro state " + state, 5000, () -> state(intro) == state);
        }
        toMusicQuestion();
        // DOWN sets soundOff and UP clears it again. With soundOff clear, RIGHT_SOFT answers the
        // question and a music player must then be started.
        press(DOWN);
        assertTrue(IntroScene.soundOff);
        press(UP);
        assertFalse(IntroScene.soundOff);
        press(RIGHT_SOFT);
        assertTrue(Level.musicPlaying);
        assertEquals(Player.STARTED, music().getState());

        // Next through the three story texts to the office scene
        for (int state = 4; state < 7; state++) {
            assertEquals(state, state(intro));
            pause(300);
            assertTrue("story text " + state, textIn(110, 200) > 0);
            press(LEFT_SOFT);
        }
        waitFor("the office scene", 3000, () -> state(intro) == 7);

        // The music holds for the first sound, comes back, and stops for the second
        waitFor("the first sound", 5000, () -> intField(intro, "subState") == 2);
        assertNotEquals(Player.STARTED, music().getState());
        waitFor("the dialogue", 5000, () -> intField(intro, "subState") == 3);
        assertEquals(Player.STARTED, music().getState());
        waitFor("the second sound", 10000, () -> intField(intro, "subState") == 20);
        assertNotEquals(Player.STARTED, music().getState());

        waitFor("the last dialogue", 30000, () -> state(intro) == 9 && !(Boolean) field(intro, "inputLocked"));
        press(LEFT_SOFT);
        waitFor("the main menu", 3000, () -> Transition.screen == 1);
        assertEquals(Player.STARTED, music().getState());
        // 0 is the value Options show as On, since the music was left playing.
        assertEquals("Options show the music On", 0, SpaceMenuScreen.toggleOption);
    }
}
