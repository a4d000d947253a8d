// Stand-in for JSR-184 (M3G) Appearance: only the textures are kept.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    Texture2D[] textures;

    Appearance(Texture2D[] textures) { this.textures = textures; }

    /** The texture of the given unit, or null. */
    public Texture2D getTexture(int index) {
        if (index < 0) throw new IndexOutOfBoundsException();
        return index < textures.length ? textures[index] : null;
    }

    Object3D[] refs() { return textures; }

    void copied() { textures = textures.clone(); }
}
