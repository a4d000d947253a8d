/*
 * Unit checks run inside the game harness on the pieces the screens rely on: level grids read from
 * files, the model cache kept by ID, typed and wrapped text, and a chaser walking its waypoints.
 * Tests that touch shared static state hold the lock of Transition.current for all their steps, so
 * they cannot interleave with code that locks the same object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Node;

import org.junit.Test;

/** The rules the jobs rest on: the level grids and models, the model cache, the text and a chaser's walk. */
public class RulesTest extends GameHarness {

    @Test
    public void gridsAreReadRowByRowAndAMissingGridOrModelIsNull() throws Exception {
        // Each row of the level file becomes one byte array, and level B2 is 15 rows of 15 cells.
        byte[][] grid = ModelCache.loader.loadByteArrays("/B2.nak");
        assertEquals(15, grid.length);
        for (byte[] row : grid) {
            assertEquals(15, row.length);
        }
        assertEquals("the exit", 5, grid[1][6]);
        // A level or model that isn't there gives null rather than an exception, so callers must
        // check the result.
        assertNull(ModelCache.loader.loadByteArrays("/B9.nak"));
        assertNull(ResourceLoader.loadModel("/7s_None.m3g"));
    }

    @Test
    public void theModelCacheKeepsOneModelAnIdUntilItIsCleared() throws Exception {
        synchronized (Transition.current) {
            // Clearing first keeps models cached by earlier tests or by the running game out of
            // the result.
            ModelCache.clear();
            ModelCache.loadModel(1, 2);
            Node first = ModelCache.findModel(2);
            // A second load for ID 2, even with another first argument, keeps the model already
            // cached, so findModel still returns the first instance.
            ModelCache.loadModel(8, 2);
            assertSame(first, ModelCache.findModel(2));
            ModelCache.loadModel(8, 9);
            assertNotNull(ModelCache.getChild2(9, 5));
            ModelCache.clear();
            assertNull(ModelCache.findModel(2));
        }
    }

    @Test
    public void typedTextShowsOneMoreGlyphACallUntilTheLineIsWhole() throws Exception {
        synchronized (Transition.current) {
            // Resetting visibleCount restarts the typing. The five glyphs of text 32 appear over
            // five calls that return false, and the sixth call returns true, so calls ends at 6
            // and visibleCount at 5.
            FontRenderer.visibleCount = 0;
            int calls = 1;
            while (!Engine.font.drawPaged(32, 0, 0)) {
                calls++;
            }
            assertEquals("Retry", 6, calls);
            assertEquals(5, FontRenderer.visibleCount);
        }
    }

    @Test
    public void wrappedTextGoesOnBelowItsForcedBreaks() throws Exception {
        synchronized (Transition.current) {
            FontRenderer.visibleCount = 0;
            while (!Engine.font.drawPaged(31, 2, 0)) {
            }
            // cursorY after typing must lie below two forced breaks of 17 pixels plus at least one
            // 16-pixel wrap, that is, past 50.
            int typed = FontRenderer.cursorY;
            assertTrue("About: below its two breaks and its wraps", typed > 17 + 17 + 16);
            // Drawing the same text wrapped in one call must end at the same cursorY, so typed and
            // wrapped drawing break lines alike.
            Engine.font.drawWrapped(31, 2, 0);
            assertEquals(typed, FontRenderer.cursorY);
        }
    }

    @Test
    public void aChaserWalksToItsWaypointsAndHurtsOnlyWhenClose() throws Exception {
        synchronized (Transition.current) {
            // Row-major 4x4 matrix with its translation at elements 3, 7 and 11: the player stands
            // at (-5, 0, 0).
            float[] player = {1, 0, 0, -5, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
            Chaser chaser = new Chaser(player, ResourceLoader.loadModel("/7s_BulletR.m3g"));
            chaser.setWaypoints(new float[] {-10, 3, 20, 10, 3, 20, 10, 3, 0, -10, 3, 0});
            // waypointIndex is static and counts floats, so it is reset here. It reaching 3 means
            // the first point (-10, 3, 20) is done and the next starts at element 3.
            Chaser.waypointIndex = 0;
            // too close: it backs off, then walks its waypoints while she stands still
            for (int i = 0; i < 100 && Chaser.waypointIndex == 0; i++) {
                chaser.update(60);
            }
            assertEquals("the first waypoint reached", 3, Chaser.waypointIndex);
            // she stands at the next waypoint, still far from the chaser
            player[3] = 10;
            player[11] = 22;
            // Health is static. It is set to 80 so that any hit during the 25 steps would show as
            // a lower value.
            PlayScene.playerHealth = 80;
            for (int i = 0; i < 25; i++) {
                chaser.update(60);
            }
            assertEquals("no harm from afar", 80, PlayScene.playerHealth);
        }
    }
}
