/*
 * Abstract base for scene actors, which implement stepping, timed updates, input, drawing and
 * start, sharing static sword and gun meshes.
 */
import javax.microedition.m3g.Mesh;

public abstract class Actor
{
  public byte health=100;
  protected float lastX,lastY,lastZ;
  public boolean visible=false;
  
  public static Mesh swordMesh,gunMesh;
  
  public boolean ready=true;
  
  public abstract void step();
  public abstract void update(int delta, int key);
  public abstract void onInput(int key);
  public abstract void draw();
  public abstract void start();


}
