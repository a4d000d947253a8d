/*
 * Pauses the first level, entered with music on, and works the pause menu in name order: Resume,
 * Settings, Main menu with Continue, and Exit, whose Yes ends the MIDlet, so it runs last.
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

/** Jobs 11, 4 and 6 in a level: the pause menu's Resume, Settings, Main menu and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest extends GameHarness {

    @BeforeClass
    public static void musicThenTheFirstLevel() throws Exception {
        toMainMenu(true);
        toLevel(0);
    }

    /**
     * One LEFT_SOFT opens the pause menu from play. The pause lets its first frames draw before
     * text is counted.
     */
    static void pauseTheLevel() throws Exception {
        press(LEFT_SOFT);
        waitFor("the pause menu", 2000, () -> Transition.screen == 4);
        pause(300);
    }

    /**
     * Each DOWN waits for its scroll to finish before the index is read again.
     */
    static void scrollTo(int item) throws Exception {
        while (MenuScreen.menuIndex != item) {
            press(DOWN);
            scrolled();
        }
    }

    @Test
    public void a_resumeGoesOnWhereTheLevelWas() throws Exception {
        hold(UP, 300);
        float z = player()[11];
        pauseTheLevel();
        assertTrue("Resume", textIn(160, 200) > 0);
        press(RIGHT_SOFT);
        waitFor("the level", 2000, () -> Transition.screen == 3);
        pause(200);
        // An unchanged z after Resume shows the level went on instead of starting over.
        assertEquals("not started again", z, player()[11], 0.01f);
    }

    @Test
    public void b_settingsTurnTheMusicAndVibrationOffAndOn() throws Exception {
        pauseTheLevel();
        scrollTo(1);
        press(RIGHT_SOFT);
        // 0 shows On because music was chosen before the level. RIGHT then RIGHT_SOFT turn it off
        // and close the player; LEFT then RIGHT_SOFT start it again.
        assertEquals("Music shows On", 0, SpaceMenuScreen.toggleOption);
        press(RIGHT);
        press(RIGHT_SOFT);
        assertFalse(Level.musicPlaying);
        assertNull(music());
        press(LEFT);
        press(RIGHT_SOFT);
        assertTrue(Level.musicPlaying);
        assertEquals(Player.STARTED, music().getState());
        press(DOWN);
        scrolled();
        press(LEFT);
        press(RIGHT_SOFT);
        assertTrue(MainMIDlet.vibrationEnabled);
        press(RIGHT_SOFT);
        assertTrue("On again keeps it on", MainMIDlet.vibrationEnabled);
        press(LEFT_SOFT);
        // LEFT_SOFT leaves Settings back on its own item, index 1, where the next test starts.
        assertEquals(1, MenuScreen.menuIndex);
    }

    @Test
    public void c_mainMenuOffersContinue() throws Exception {
        scrollTo(2);
        press(RIGHT_SOFT);
        waitFor("the main menu", 2000, () -> Transition.screen == 1);
        // With a level in progress, the main menu opens on Continue, stage 0, and RIGHT_SOFT takes
        // it back into the level.
        assertEquals("Continue", 0, SpaceMenuScreen.stage);
        press(RIGHT_SOFT);
        waitFor("the level again", 10000, () -> Transition.screen == 3 && level().ready);
    }

    @Test
    public void d_exitAsksAndYesEndsTheMidlet() throws Exception {
        pauseTheLevel();
        scrollTo(3);
        press(RIGHT_SOFT);
        assertTrue("the question", textIn(160, 190) > 0);
        press(LEFT_SOFT);
        assertTrue(midletRunning());
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("the MIDlet ends", 3000, () -> !midletRunning());
    }
}
