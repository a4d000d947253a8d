// Stand-in for JSR-184 (M3G) Object3D: user ID, find and duplicate are real; there is no animation data.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    int userID;

    public int getUserID() { return userID; }

    public void setUserID(int userID) { this.userID = userID; }

    /** No animation tracks are ever loaded, so nothing changes; returns 0. */
    public final int animate(int time) { return 0; }

    /** This object or one reachable from it through its references, with the given user ID; or null. */
    public Object3D find(int userID) {
        if (this.userID == userID) return this;
        Object3D[] r = refs();
        for (int i = 0; i < r.length; i++) {
            Object3D o = r[i] == null ? null : r[i].find(userID);
            if (o != null) return o;
        }
        return null;
    }

    /** A copy; nodes below a Group are copied too, other referenced objects are shared. */
    public final Object3D duplicate() {
        try {
            Object3D o = (Object3D) clone();
            o.copied();
            return o;
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    /** The objects this one references directly. */
    Object3D[] refs() { return new Object3D[0]; }

    /** Called on a fresh clone to unshare what must not be shared. */
    void copied() { }
}
