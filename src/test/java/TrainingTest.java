/*
 * Plays New Game through the training screen with simulated keys. A save written first must be
 * gone once screen 2 opens, and scene 0 must show text and pure green pixels. In scene 2 the
 * training runs until phase 6, where POUND and STAR pick sword and gun and FIRE attacks. Going
 * back to the menu and choosing New Game again must reset the static scene to 0, and the mission
 * scene must then lead to level 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 8: New Game deletes the save and opens the training screen and its four scenes. */
public class TrainingTest extends GameHarness {

    /**
     * Reads the phase counter of the training screen, which is Transition.screens[2], through the
     * harness's intField.
     */
    static int phase() throws Exception {
        return intField(Transition.screens[2], "phase");
    }

    @Test
    public void newGameOpensTheTrainingScenesAndTheMission() throws Exception {
        toMainMenu(false);
        ModelCache.saveManager.save();
        // listRecordStores gives null, not an empty array, when no store exists, which is why the
        // later check compares with null.
        assertEquals(1, RecordStore.listRecordStores().length);
        press(RIGHT_SOFT);
        waitFor("the training screen", 5000, () -> Transition.screen == 2);
        assertEquals("the save is deleted", null, RecordStore.listRecordStores());
        assertEquals(0, GameScreen.scene);
        pause(1500);
        assertTrue("Neetu's text", textIn(0, 100) > 0);
        int[] rgb = pixels();
        int wire = 0;
        for (int pixel : rgb) {
            // Counts pixels whose RGB, ignoring alpha, is exactly 0x00ff00.
            wire += (pixel & 0xffffff) == 0x00ff00 ? 1 : 0;
        }
        assertTrue("the wireframe", wire > 0);

        press(DOWN);
        waitFor("the weapons", 2000, () -> GameScreen.scene == 1);
        assertTrue((Boolean) field(Transition.screens[2], "weaponIsSword"));
        press(RIGHT);
        assertFalse((Boolean) field(Transition.screens[2], "weaponIsSword"));

        scrolled();
        press(DOWN);
        waitFor("the training", 2000, () -> GameScreen.scene == 2);
        scrolled();
        press(RIGHT_SOFT);
        waitFor("the landing", 20000, () -> phase() == 6);
        press(POUND);
        assertTrue((Boolean) field(Transition.screens[2], "swordActive"));
        press(FIRE);
        // A sword hit leaves targetValue at 10000 or more, while a gun hit sets exactly 6700.
        assertTrue("a sword attack", intField(Transition.screens[2], "targetValue") >= 10000);
        press(STAR);
        assertTrue((Boolean) field(Transition.screens[2], "gunActive"));
        press(FIRE);
        assertEquals("the gun attack", 6700, intField(Transition.screens[2], "targetValue"));
        float spread = (Float) field(Transition.screens[2], "spreadX");
        hold(KEY7, 300);
        // Holding KEY7 for 300 ms must change spreadX by more than 0.001.
        assertNotEquals("the camera turns", spread, (Float) field(Transition.screens[2], "spreadX"), 0.001f);
        press(LEFT_SOFT);
        assertEquals(-1, phase());

        press(LEFT_SOFT);
        waitFor("the main menu", 2000, () -> Transition.screen == 1);
        // The menu leaves scene at 16, so the next New Game has to reset it to 0.
        assertEquals(16, GameScreen.scene);
        press(RIGHT_SOFT);
        waitFor("the training screen again", 5000, () -> Transition.screen == 2);
        assertEquals(0, GameScreen.scene);
        assertFalse(GameScreen.gameOver);

        press(UP);
        waitFor("the mission", 2000, () -> GameScreen.scene == 3);
        scrolled();
        press(RIGHT_SOFT);
        assertTrue("the loading bar", GameScreen.gameOver);
        waitFor("the first level", 10000, () -> Transition.screen == 3);
        assertEquals(0, PlayScene.levelIndex);
        assertTrue(level() instanceof GameStage);
    }
}
