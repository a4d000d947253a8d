import javax.microedition.m3g.Mesh;

public abstract class Actor
{
  public byte health=100;
  protected float dirX,dirY,dirZ;
  public boolean visible=false;
  
  public static Mesh bodyMesh,wingMesh;
  
  public boolean ready=true;
  
  public abstract void render();
  public abstract void update(int delta, int key);
  public abstract void onInput(int key);
  public abstract void reset();
  public abstract void start();


}
