import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.m3g.Node;

import org.junit.Test;

/** The rules the jobs rest on: the level grids, the model cache and the typed text. */
public class RulesTest extends GameHarness {

    @Test
    public void gridsAreReadRowByRowAndAMissingGridIsNull() throws Exception {
        byte[][] grid = ModelCache.loader.loadByteArrays("/B2.nak");
        assertEquals(15, grid.length);
        for (byte[] row : grid) {
            assertEquals(15, row.length);
        }
        assertEquals("the exit", 5, grid[1][6]);
        assertNull(ModelCache.loader.loadByteArrays("/B9.nak"));
    }

    @Test
    public void theModelCacheKeepsOneModelAnIdUntilItIsCleared() throws Exception {
        synchronized (Transition.current) {
            ModelCache.clear();
            ModelCache.loadModel(1, 2);
            Node first = ModelCache.findModel(2);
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
            FontRenderer.visibleCount = 0;
            int calls = 1;
            while (!Engine.world.drawPaged(32, 0, 0)) {
                calls++;
            }
            assertEquals("Retry", 6, calls);
            assertEquals(5, FontRenderer.visibleCount);
        }
    }
}
