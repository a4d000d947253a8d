/*
 * Drives the game with key presses to check saving and resuming. It enters level 2 with 70 health,
 * leaves through the pause menu's Exit, starts the MIDlet again and picks Continue, which must
 * restore that level and that health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: a level's start loads the saved progress; Continue, after a restart of the MIDlet, resumes there. */
public class SaveContinueTest extends GameHarness {

    @Test
    public void continueAfterARestartResumesAtTheSavedLevel() throws Exception {
        toMainMenu(false);
        PlayScene.playerHealth = 70;
        toLevel(2);
        assertTrue(level() instanceof GameScene);

        // Exit from the pause menu, then start the MIDlet again
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitFor("the pause menu", 2000, () -> Transition.screen == 4);
        press(UP);
        waitFor("Exit", 3000, () -> MenuScreen.menuIndex == 3);
        scrolled();
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("the MIDlet ends", 3000, () -> !midletRunning());
        // These statics outlive the MIDlet in this JVM, so they are overwritten to show that the
        // restored values come from the save.
        PlayScene.levelIndex = 0;
        PlayScene.playerHealth = 80;
        SpaceMenuScreen.hasSave = 0;
        SpaceMenuScreen.resumed = false;
        startAgain();

        toMainMenu(false);
        assertEquals(1, SpaceMenuScreen.hasSave);
        press(UP);
        waitFor("Continue", 2000, () -> SpaceMenuScreen.stage == 0);
        scrolled();
        press(RIGHT_SOFT);
        waitFor("the saved level", 10000, () -> Transition.screen == 3 && level() instanceof GameScene);
        assertEquals(2, PlayScene.levelIndex);
        assertEquals("the health it was entered with", 70, PlayScene.playerHealth);
    }
}
