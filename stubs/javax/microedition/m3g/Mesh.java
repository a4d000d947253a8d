// Stand-in for JSR-184 (M3G) Mesh: a vertex buffer with submeshes (index buffer and appearance each).
package javax.microedition.m3g;

public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] triangles;
    Appearance[] appearances;

    /**
     * Package-private and unchecked here, while M3G's public constructor rejects null buffers, an
     * empty index array and too few appearances.
     */
    Mesh(VertexBuffer vertices, IndexBuffer[] triangles, Appearance[] appearances) {
        this.vertices = vertices;
        this.triangles = triangles;
        this.appearances = appearances;
    }

    public VertexBuffer getVertexBuffer() { return vertices; }

    public IndexBuffer getIndexBuffer(int index) { return triangles[index]; }

    public Appearance getAppearance(int index) { return appearances[index]; }

    Object3D[] refs() {
        Object3D[] r = new Object3D[1 + 2 * triangles.length];
        r[0] = vertices;
        System.arraycopy(triangles, 0, r, 1, triangles.length);
        System.arraycopy(appearances, 0, r, 1 + triangles.length, appearances.length);
        return r;
    }

    void copied() {
        super.copied();
        triangles = triangles.clone();
        appearances = appearances.clone();
    }
}
