// Stand-in for JSR-184 (M3G) Texture2D: a transformable image reference; nothing is sampled.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    Image2D image;

    Texture2D(Image2D image) { this.image = image; }

    Object3D[] refs() { return new Object3D[] {image}; }
}
