// Stand-in for JSR-184 (M3G) TriangleStripArray: vertex indices and strip lengths.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    int[] indices, stripLengths;

    TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
