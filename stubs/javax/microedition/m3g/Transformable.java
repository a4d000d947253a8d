// Stand-in for JSR-184 (M3G) Transformable: translation, scale, orientation and matrix, composed for real.
package javax.microedition.m3g;

/**
 * Composes T*R*S*M as M3G does, but setOrientation is package-private here, whereas M3G makes it
 * public.
 */
public abstract class Transformable extends Object3D {
    float[] t = {0, 0, 0}, s = {1, 1, 1}, axis = {0, 0, 1};
    float angle;
    Transform m = new Transform();

    public void translate(float x, float y, float z) { t[0] += x; t[1] += y; t[2] += z; }

    public void setTranslation(float x, float y, float z) { t[0] = x; t[1] = y; t[2] = z; }

    public void scale(float sx, float sy, float sz) { s[0] *= sx; s[1] *= sy; s[2] *= sz; }

    void setOrientation(float angle, float ax, float ay, float az) {
        if (angle != 0 && ax == 0 && ay == 0 && az == 0) throw new IllegalArgumentException("zero axis");
        this.angle = angle; axis[0] = ax; axis[1] = ay; axis[2] = az;
    }

    /** Stores T * R * S * M in the given transform. */
    public void getCompositeTransform(Transform c) {
        c.setIdentity();
        c.postTranslate(t[0], t[1], t[2]);
        if (angle != 0) c.postRotate(angle, axis[0], axis[1], axis[2]);
        c.postScale(s[0], s[1], s[2]);
        c.postMultiply(m);
    }

    void copied() {
        t = t.clone(); s = s.clone(); axis = axis.clone();
        m = new Transform(m);
    }
}
