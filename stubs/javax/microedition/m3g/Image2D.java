// Stand-in for JSR-184 (M3G) Image2D: format and size of an image; its pixels are not kept.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    int format, width, height;

    Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }
}
