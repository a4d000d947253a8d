/*
 * Walks the main menu after an intro answered with no music: scrolling its items, the music and
 * vibration options, both Help topics, About, and Exit's question, whose Yes ends the MIDlet. The
 * tests run in name order and each starts on the item the last one left, so Exit must come last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 to 7 in the main menu: its items, Options, Help, About and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameHarness {

    @BeforeClass
    public static void noMusicAndSkip() throws Exception {
        toMainMenu(false);
        assertFalse(Level.musicPlaying);
        assertNull(music());
    }

    @Test
    public void a_upAndDownScrollTheItemsWithoutContinue() throws Exception {
        // With no save yet there is no Continue item, so UP from New Game (stage 1) wraps to Exit
        // (stage 5) and DOWN comes back.
        assertEquals(1, SpaceMenuScreen.stage);
        assertTrue("the item's text", textIn(160, 200) > 0);
        press(UP);
        waitFor("Exit", 2000, () -> SpaceMenuScreen.stage == 5);
        scrolled();
        press(DOWN);
        waitFor("New Game", 2000, () -> SpaceMenuScreen.stage == 1);
        scrolled();
        press(DOWN);
        waitFor("Options", 2000, () -> SpaceMenuScreen.stage == 2);
        scrolled();
    }

    @Test
    public void b_optionsTurnTheMusicAndVibrationOnAndOff() throws Exception {
        // RIGHT_SOFT on Options opens it as stage 16. toggleOption 1 shows Off because the intro
        // was answered with no music.
        press(RIGHT_SOFT);
        assertEquals(16, SpaceMenuScreen.stage);
        assertEquals("Music shows Off", 1, SpaceMenuScreen.toggleOption);
        press(RIGHT);
        assertEquals(0, SpaceMenuScreen.toggleOption);
        // RIGHT_SOFT applies the shown choice: On starts a music player, and Off closes it and
        // leaves none.
        press(RIGHT_SOFT);
        assertTrue(Level.musicPlaying);
        assertEquals(Player.STARTED, music().getState());
        press(LEFT);
        press(RIGHT_SOFT);
        assertFalse(Level.musicPlaying);
        assertNull(music());

        press(DOWN);
        waitFor("Vibration", 2000, () -> intField(Transition.screens[1], "subIndex") == 1);
        scrolled();
        assertFalse(MainMIDlet.vibrationEnabled);
        press(LEFT);
        press(RIGHT_SOFT);
        assertTrue(MainMIDlet.vibrationEnabled);
        // Applying On while vibration is already on must leave it on rather than flip it.
        press(RIGHT_SOFT);
        assertTrue("On again keeps it on", MainMIDlet.vibrationEnabled);
        press(RIGHT);
        press(RIGHT_SOFT);
        assertFalse(MainMIDlet.vibrationEnabled);

        // LEFT_SOFT leaves Options and returns to its item, stage 2.
        press(LEFT_SOFT);
        assertEquals(2, SpaceMenuScreen.stage);
        assertFalse(SpaceMenuScreen.inPlay);
    }

    @Test
    public void c_helpShowsTwoTopicsOfTwoPages() throws Exception {
        press(DOWN);
        waitFor("Help", 2000, () -> SpaceMenuScreen.stage == 3);
        scrolled();
        press(RIGHT_SOFT);
        // Each 1.5 s pause gives the page time to be drawn before its text pixels are counted.
        pause(1500);
        int firstPage = textIn(0, 150);
        assertTrue("the first page", firstPage > 0);
        press(RIGHT);
        assertTrue((Boolean) field(Transition.screens[1], "flipped"));
        pause(1500);
        // A different count of text pixels in the same rows is what tells the second page from the
        // first.
        assertTrue("the second page", textIn(0, 150) > 0 && textIn(0, 150) != firstPage);
        press(DOWN);
        waitFor("the second topic", 2000, () -> intField(Transition.screens[1], "subIndex") == 1);
        pause(1500);
        assertTrue("the second topic's page", textIn(0, 150) > 0);
        press(LEFT_SOFT);
        assertEquals(3, SpaceMenuScreen.stage);
        assertFalse(SpaceMenuScreen.inPlay);
    }

    @Test
    public void d_aboutShowsItsText() throws Exception {
        press(DOWN);
        waitFor("About", 2000, () -> SpaceMenuScreen.stage == 4);
        scrolled();
        // No text in the top rows before opening shows that the text counted next belongs to
        // About.
        assertEquals(0, textIn(0, 150));
        press(RIGHT_SOFT);
        pause(1500);
        assertTrue(textIn(0, 150) > 0);
        press(LEFT_SOFT);
    }

    @Test
    public void e_exitAsksAndYesEndsTheMidlet() throws Exception {
        press(DOWN);
        waitFor("Exit", 2000, () -> SpaceMenuScreen.stage == 5);
        scrolled();
        press(RIGHT_SOFT);
        // LEFT_SOFT answers No. RIGHT_SOFT then asks again, and the second RIGHT_SOFT answers Yes.
        press(LEFT_SOFT);
        assertTrue("No keeps the game", midletRunning());
        assertFalse(SpaceMenuScreen.exitAsked);
        press(RIGHT_SOFT);
        assertTrue(SpaceMenuScreen.exitAsked);
        press(RIGHT_SOFT);
        waitFor("the MIDlet ends", 3000, () -> !midletRunning());
    }
}
