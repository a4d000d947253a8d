// Stand-in for JSR-184 (M3G) VertexArray: vertexCount vectors of 2 to 4 byte or short components.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    int vertexCount, componentCount, componentSize;
    short[] values;

    VertexArray(int vertexCount, int componentCount, int componentSize) {
        this.vertexCount = vertexCount;
        this.componentCount = componentCount;
        this.componentSize = componentSize;
        values = new short[vertexCount * componentCount];
    }

    void copied() { values = values.clone(); }
}
