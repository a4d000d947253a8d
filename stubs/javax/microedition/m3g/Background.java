// Stand-in for JSR-184 (M3G) Background: holds the colour that Graphics3D.clear fills with.
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;

    public void setColor(int argb) { color = argb; }
}
