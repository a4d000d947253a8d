/*
 * Base for the game loop, holding the shared static graphics context, background, font and camera
 * rig. tick stores the milliseconds since the previous tick in frameDelta.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public abstract class Engine
{
  public static Graphics graphics=null;
  public static Graphics3D graphics3D=null;
  

  public static Background background=new Background();
  
  
  
  
  
  public static FontRenderer font;
  public static CameraRig cameraRig;
  
  private int secondTimer=0;

  public static int frameDelta=0;
  private int frames=0;
  private static long lastFrameTime=0;
  public static long now=0;
  


    
  public abstract void onKeyDown(int keyCode);
  public abstract void step(int keyStates);
  
  public abstract void start();
  public abstract void update();
  public abstract void paint();
  
  public final void tick()
  {
      lastFrameTime=now;
      now = System.currentTimeMillis();
      // On the first tick the delta becomes 0 rather than the whole epoch time.
      if (lastFrameTime==0) lastFrameTime=now;
      frameDelta=(int) (now  - lastFrameTime);
      secondTimer+=frameDelta;
      frames++;
      
      // Both counters restart each second.
      if (secondTimer>=1000) {
			  secondTimer=0;
        frames=0;
      }  
        
  }
  
  
  
 
}
