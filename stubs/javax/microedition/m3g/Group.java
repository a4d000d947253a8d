// Stand-in for JSR-184 (M3G) Group: a node holding child nodes.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    Vector<Node> children = new Vector<Node>();

    public void addChild(Node child) {
        if (child == null) throw new NullPointerException();
        if (child instanceof World || child.parent != null) throw new IllegalArgumentException("child has a parent or is a World");
        for (Node n = this; n != null; n = n.parent)
            if (n == child) throw new IllegalArgumentException("child is this group or its ancestor");
        children.addElement(child);
        child.parent = this;
    }

    public Node getChild(int index) { return children.elementAt(index); }

    Object3D[] refs() {
        Object3D[] r = new Object3D[children.size()];
        children.copyInto(r);
        return r;
    }

    void copied() {
        super.copied();
        Vector<Node> old = children;
        children = new Vector<Node>();
        for (int i = 0; i < old.size(); i++) addChild((Node) old.elementAt(i).duplicate());
    }
}
