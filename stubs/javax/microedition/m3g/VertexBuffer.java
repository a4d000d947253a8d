// Stand-in for JSR-184 (M3G) VertexBuffer: positions with scale and bias, normals, colors, texture coordinates.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    VertexArray positions, normals, colors;
    float scale = 1;
    float[] bias = new float[3];
    VertexArray[] texCoords = new VertexArray[0];

    /** The position array; scaleBias (if not null) receives the scale, then the three bias values. */
    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null && positions != null) {
            if (scaleBias.length < 4) throw new IllegalArgumentException();
            scaleBias[0] = scale;
            System.arraycopy(bias, 0, scaleBias, 1, 3);
        }
        return positions;
    }

    Object3D[] refs() {
        Object3D[] r = new Object3D[3 + texCoords.length];
        r[0] = positions; r[1] = normals; r[2] = colors;
        System.arraycopy(texCoords, 0, r, 3, texCoords.length);
        return r;
    }

    void copied() { bias = bias.clone(); texCoords = texCoords.clone(); }
}
