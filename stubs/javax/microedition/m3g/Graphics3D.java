// Stand-in for JSR-184 (M3G) Graphics3D: accepts calls and draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Graphics3D() { }

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target) {
        if (target == null) throw new NullPointerException();
    }

    public void releaseTarget() { }

    public void clear(Background background) { }

    public void setCamera(Camera camera, Transform transform) { }

    public void render(Node node, Transform transform) {
        if (node == null) throw new NullPointerException();
    }
}
