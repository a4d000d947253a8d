import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the ending's scene and text; right soft goes back to the main menu. */
public class EndingTest extends GameHarness {

    @Test
    public void theEndingShowsItsTextAndRightSoftGoesToTheMenu() throws Exception {
        toMainMenu(false);
        // The ending's closing text can take up to two minutes to appear.
        toLevel(5);
        assertTrue(level() instanceof Spaceship);
        waitFor("the closing text", 120000, () -> PlayScene.storyVisible);
        pause(300);
        assertTrue(textIn(160, 200) > 0);
        press(RIGHT_SOFT);
        // Back at the main menu on New Game, item 1.
        waitFor("the main menu", 3000, () -> Transition.screen == 1);
        assertEquals(1, SpaceMenuScreen.stage);
    }
}
