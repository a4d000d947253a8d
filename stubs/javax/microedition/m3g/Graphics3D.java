// Stand-in for JSR-184 (M3G) Graphics3D: a renderer, not rebuilt. It accepts the calls and draws
// nothing; clear() only fills the bound target with the background colour, as the screens expect.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Graphics3D() { }

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    private javax.microedition.lcdui.Graphics target;

    public void bindTarget(Object target) {
        if (target == null) throw new NullPointerException();
        this.target = (javax.microedition.lcdui.Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
        target.setColor(background == null ? 0 : background.color);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    }

    public void setCamera(Camera camera, Transform transform) { }

    public void render(Node node, Transform transform) {
        if (node == null) throw new NullPointerException();
    }
}
