// Stand-in for JSR-184 (M3G) Transform: a real 4x4 row-major float matrix.
package javax.microedition.m3g;

public class Transform {
    private float[] m = new float[16];

    public Transform() { setIdentity(); }

    public Transform(Transform other) { System.arraycopy(other.m, 0, m, 0, 16); }

    void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0;
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) throw new IllegalArgumentException();
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix.length < 16) throw new IllegalArgumentException();
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * other */
    public void postMultiply(Transform other) { mul(other.m); }

    private void mul(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                r[i * 4 + j] = m[i * 4] * b[j] + m[i * 4 + 1] * b[4 + j] + m[i * 4 + 2] * b[8 + j] + m[i * 4 + 3] * b[12 + j];
        m = r;
    }

    public void postScale(float sx, float sy, float sz) {
        mul(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    public void postTranslate(float tx, float ty, float tz) {
        mul(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    /** this = this * R, R a rotation of angle degrees about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0) return;
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) throw new IllegalArgumentException("zero axis");
        float x = ax / len, y = ay / len, z = az / len;
        double a = Math.toRadians(angle);
        float c = (float) Math.cos(a), s = (float) Math.sin(a), t = 1 - c;
        mul(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1});
    }

    /** Inverts this matrix (Gauss-Jordan with partial pivoting); ArithmeticException if it is singular. */
    public void invert() {
        float[] a = m.clone(), r = new float[16];
        for (int i = 0; i < 4; i++) r[i * 5] = 1;
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int i = c + 1; i < 4; i++) if (Math.abs(a[i * 4 + c]) > Math.abs(a[p * 4 + c])) p = i;
            if (a[p * 4 + c] == 0) throw new ArithmeticException("singular matrix");
            for (int j = 0; j < 4; j++) {
                float v = a[c * 4 + j]; a[c * 4 + j] = a[p * 4 + j]; a[p * 4 + j] = v;
                v = r[c * 4 + j]; r[c * 4 + j] = r[p * 4 + j]; r[p * 4 + j] = v;
            }
            float d = a[c * 4 + c];
            for (int j = 0; j < 4; j++) { a[c * 4 + j] /= d; r[c * 4 + j] /= d; }
            for (int i = 0; i < 4; i++) {
                float f = a[i * 4 + c];
                if (i == c || f == 0) continue;
                for (int j = 0; j < 4; j++) { a[i * 4 + j] -= f * a[c * 4 + j]; r[i * 4 + j] -= f * r[c * 4 + j]; }
            }
        }
        m = r;
    }

    /**
     * Multiplies each vector of the array (its raw values; a missing z is 0, a missing w is
     * 1 if w is true, else 0) with this matrix, storing x, y, z, w of each in out.
     */
    public void transform(VertexArray in, float[] out, boolean w) {
        int n = in.vertexCount, cc = in.componentCount;
        if (out.length < 4 * n) throw new IllegalArgumentException("out too short");
        float[] v = new float[4];
        for (int k = 0; k < n; k++) {
            v[2] = 0;
            v[3] = w ? 1 : 0;
            for (int j = 0; j < cc; j++) v[j] = in.values[k * cc + j];
            for (int i = 0; i < 4; i++)
                out[k * 4 + i] = m[i * 4] * v[0] + m[i * 4 + 1] * v[1] + m[i * 4 + 2] * v[2] + m[i * 4 + 3] * v[3];
        }
    }
}
