// Stand-in for JSR-184 (M3G) Node: a scene graph node that knows its parent and its rendering flag.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean rendering = true;

    public void setRenderingEnable(boolean enable) { rendering = enable; }

    void copied() { super.copied(); parent = null; }
}
