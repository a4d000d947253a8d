// Stand-in for JSR-184 (M3G) Camera: keeps a real perspective projection matrix.
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48, PERSPECTIVE = 50;
    int type = GENERIC;
    float fovy, aspect, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0)
            throw new IllegalArgumentException();
        type = PERSPECTIVE;
        this.fovy = fovy; aspect = aspectRatio; this.near = near; this.far = far;
    }

    /** Stores the projection matrix (identity until a perspective is set) and returns its type. */
    public int getProjection(Transform transform) {
        if (transform != null) {
            float[] p = new float[16];
            if (type == PERSPECTIVE) {
                float h = (float) Math.tan(Math.toRadians(fovy) / 2);
                p[0] = 1 / (aspect * h);
                p[5] = 1 / h;
                p[10] = -(near + far) / (far - near);
                p[11] = -2 * near * far / (far - near);
                p[14] = -1;
            } else {
                p[0] = p[5] = p[10] = p[15] = 1;
            }
            transform.set(p);
        }
        return type;
    }
}
