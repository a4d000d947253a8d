import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 12: a level saves the progress; Continue, after a restart of the MIDlet, resumes at that level. */
public class SaveContinueTest extends GameHarness {

    @Test
    public void continueAfterARestartResumesAtTheSavedLevel() throws Exception {
        toMainMenu(false);
        toLevel(2);
        assertTrue(level() instanceof GameScene);
        RecordStore store = RecordStore.openRecordStore("SaveData", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("the level", 2, saved[0]);
        assertEquals("the health", 80, saved[1]);

        // Exit from the pause menu, then start the MIDlet again
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitFor("the pause menu", 2000, () -> Transition.screen == 4);
        press(UP);
        waitFor("Exit", 3000, () -> MenuScreen.menuIndex == 3);
        pause(300);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("the MIDlet ends", 3000, () -> !midletRunning());
        PlayScene.levelIndex = 0;
        SpaceMenuScreen.hasSave = 0;
        SpaceMenuScreen.resumed = false;
        startAgain();

        toMainMenu(false);
        assertEquals(1, SpaceMenuScreen.hasSave);
        press(UP);
        waitFor("Continue", 2000, () -> SpaceMenuScreen.stage == 0);
        pause(300);
        press(RIGHT_SOFT);
        waitFor("the saved level", 10000, () -> Transition.screen == 3 && level() instanceof GameScene);
        assertEquals(2, PlayScene.levelIndex);
    }
}
