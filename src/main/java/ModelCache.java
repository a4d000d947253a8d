/*
 * Caches loaded scene-graph nodes under caller-chosen integer ids. The nodes are read from a fixed
 * table of model paths, and lookups scan for the id. Two parallel arrays, modelIds and nodes,
 * share one index. Each new id grows both arrays by one slot through copying, and clear drops both
 * so later lookups return null. Two image helpers rescale a picture: one draws clipped one-pixel
 * strips, the other resamples raw pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

public final class ModelCache {

    public static int screenWidth;
    public static int screenHeight;
    /**
     * loadModel's index parameter selects an entry from this table.
     */
    private static String[] modelPaths = {"/7s_Neetu.m3g", "/7s_SpaceShipOne.m3g", "/7s_OneHand.m3g", "/7s_AirBlaster.m3g", "/7s_Alien.m3g", "/7s_SpaceshipLand.m3g", "/7s_Alpha.m3g", "/7s_BigAlien.m3g", "/7s_SpaceShipB2.m3g", "/7s_SpaceShipB2E.m3g", "/7s_HandGunner.m3g", "/7s_SpaceShipB3.m3g", "/7s_Star.m3g"};
    /**
     * Holds the id at the same position as its node in nodes; both arrays are null until the first
     * load.
     */
    private static int[] modelIds;
    public static ResourceLoader loader;
    public static SaveManager saveManager;
    public static Node root;
    private static Node[] nodes = null;
    public static Level sound = null;

    public static final void loadModel(int index, int modelId) {
        if (index > modelPaths.length) {
            return;
        }
        // The check goes by id only: a repeated id is ignored even with a different index, so the
        // first model loaded under it stays.
        boolean skip = false;
        if (modelIds != null) {
            for (int idx = 0; idx < modelIds.length; idx++) {
                if (modelIds[idx] == modelId) {
                    skip = true;
                    break;
                }
            }
        }
        if (skip) {
            return;
        }
        // Each addition copies both arrays, so n loads cost on the order of n squared copies.
        if (modelIds != null) {
            int[] newIds = new int[modelIds.length + 1];
            Node[] newModels = new Node[nodes.length + 1];
            System.arraycopy(nodes, 0, newModels, 0, modelIds.length);
            System.arraycopy(modelIds, 0, newIds, 0, modelIds.length);
            newIds[modelIds.length] = modelId;
            newModels[nodes.length] = ResourceLoader.loadModel(modelPaths[index]);
            modelIds = newIds;
            nodes = newModels;
        } else {
            modelIds = new int[1];
            nodes = new Node[1];
            modelIds[0] = modelId;
            nodes[0] = ResourceLoader.loadModel(modelPaths[index]);
        }
    }

    /**
     * Returns null for an unknown id or after clear.
     */
    public static final Node findModel(int modelId) {
        if (modelIds != null) {
            for (int idx = 0; idx < modelIds.length; idx++) {
                if (modelIds[idx] == modelId) {
                    return nodes[idx];
                }
            }
        }
        return null;
    }

    /**
     * The cached node is cast to Group, so a model whose root is not a Group throws
     * ClassCastException here.
     */
    public static final Node getChild2(int modelId, int childIndex) {
        if (modelIds != null) {
            for (int idx = 0; idx < modelIds.length; idx++) {
                if (modelIds[idx] == modelId) {
                    return ((Group) nodes[idx]).getChild(childIndex);
                }
            }
        }
        return null;
    }

    public static final void clear() {
        if (modelIds != null) {
            modelIds = null;
            nodes = null;
        }
    }

    /**
     * Scales in two passes, width first, then height. Each pass draws the image once per output
     * column or row through a one-pixel clip, shifted so the wanted source line lands there.
     */
    public static Image resizeImage(Image imgSrc, int width, int height) {
        int widthScr = imgSrc.getWidth();
        int heightScr = imgSrc.getHeight();
        Image imgTemp = Image.createImage(width, heightScr);
        Graphics g = imgTemp.getGraphics();
        // The step is a 16.16 fixed-point ratio, and starting at half a step samples pixel
        // centres. For 100 to 50 wide the step is 2.0: output column 0 takes source column 1, and
        // column 1 takes column 3.
        int i = (widthScr << 16) / width;
        int i2 = i / 2;
        for (int j = 0; j < width; j++) {
            g.setClip(j, 0, 1, heightScr);
            g.drawImage(imgSrc, j - (i2 >> 16), 0, Graphics.TOP | Graphics.LEFT);
            i2 += i;
        }
        Image imgTerSrc = Image.createImage(width, height);
        g = imgTerSrc.getGraphics();
        i = (heightScr << 16) / height;
        i2 = i / 2;
        for (int j = 0; j < height; j++) {
            g.setClip(0, j, width, 1);
            g.drawImage(imgTemp, 0, j - (i2 >> 16), Graphics.TOP | Graphics.LEFT);
            i2 += i;
        }
        int p[] = new int[width * height];
        imgTerSrc.getRGB(p, 0, width, 0, 0, width, height);
        // Opaque white pixels become fully transparent
        for (int j = 0; j < p.length; j++) {
            int o = p[j];
            if (o == -1) {
                p[j] = 0xffffff;
            }
        }
        return Image.createRGBImage(p, width, height, true);
    }

    /**
     * Nearest-neighbour sampling keeps only one source pixel per output pixel, without blending.
     */
    public static Image shrinkImage(Image src, int tw, int th) {
        int p[] = new int[src.getHeight() * src.getWidth()];
        src.getRGB(p, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        int ow = src.getWidth();
        int oh = src.getHeight();
        int tmp[] = new int[tw * th];
        // During one output row the column advances w*tw plus aW carries, exactly ow, which is one
        // full source row. rowSkip then adds oh/th - 1 more rows.
        int rowSkip = oh / th * ow - ow;
        int aH = oh % th;
        int w = ow / tw;
        int aW = ow % tw;
        int pos = 0, pos2 = 0;
        // Nearest-neighbour sampling, carrying the division remainders as error terms
        int mh = 0;
        for (int y = 0; y < th; y++) {
            int mw = 0;
            for (int x = 0; x < tw; x++) {
                tmp[pos++] = p[pos2];
                pos2 += w;
                // For 100 to 30 wide, w is 3 and aW is 10, so every third pixel steps 4 instead of
                // 3 and the row still totals 100.
                mw += aW;
                if (mw >= tw) {
                    mw -= tw;
                    pos2 += 1;
                }
            }
            pos2 += rowSkip;
            // Vertical remainders carry the same way: 100 to 30 high steps 3 rows normally and 4
            // rows every third row.
            mh += aH;
            if (mh >= th) {
                mh -= th;
                pos2 += ow;
            }
        }
        return Image.createRGBImage(tmp, tw, th, true);
    }
}
