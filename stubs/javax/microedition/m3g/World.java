// Stand-in for JSR-184 (M3G) World: the top-level Group of a scene.
package javax.microedition.m3g;

public class World extends Group {
}
