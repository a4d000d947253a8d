/*
 * Drives an enemy node across the XZ plane toward a player transform array, whose indices 3 and 11
 * are read as x and z. Each update approaches the player, backs off when very close, and then
 * walks a loop of four x/z waypoints. It also advances an animation frame counter that times the
 * attack and the death sequence.
 */
import javax.microedition.m3g.Node;

public final class Chaser2 extends NodeTransform
{
  public byte health=100;
  private float distSq;
  private boolean seekingPlayer=true;
  public boolean linkPath=true;
  private float[] playerPos;
  private float[] path;
  /**
   * Static, so every instance shares one waypoint index; it steps by 2 through 0, 2, 4 and 6, so
   * the path needs at least 8 floats.
   */
  public static byte pathCounter=0;
  
  
  public int state;
  public float height;
  
  public boolean damagePlayer;
    
  public Chaser2(float[] playerPos,Node o)
  {
      node =o;
      setTranslation(-10.0f,3,0.0f);
      
      this.playerPos=playerPos;
  }
  
  public final void setPath(float[] newPath)
  {
    path=newPath;
  }
  
  public final void update(int delta)
  {
	  // Squared horizontal distance, so the thresholds 100, 400 and 1000 mean distances of 10, 20
	  // and about 31.6 units.
	  distSq=(playerPos[3]-getX())*(playerPos[3]-getX())+(playerPos[11]-getZ())*(playerPos[11]-getZ());
	  

      lookAt(playerPos[3],height,playerPos[11]);

    if (distSq<1000 && state==0 && health>0)
    {
       


        // Under 10 units the enemy pushes away by 5% of the offset per update and switches to path
        // mode.
        if (distSq<100)
        { 
          translateBy((matrix[3]-playerPos[3])*0.05f,0,(matrix[11]-playerPos[11])*0.05f);
          seekingPlayer=false;
        }
          
        if (seekingPlayer)
        {
          translateBy((playerPos[3]-matrix[3])*0.05f,0,(playerPos[11]-matrix[11])*0.05f);

          // Keeps seeking until it is within 20 units.
          seekingPlayer=!(distSq<400);
        }
        else if (!seekingPlayer && linkPath)
        {
          float pathSq=(path[pathCounter]-matrix[3])*(path[pathCounter]-matrix[3])+(path[pathCounter+1]-matrix[11])*(path[pathCounter+1]-matrix[11]);
          
  
          // A waypoint counts as reached within 1 unit; for example, index 6 becomes 8 and wraps
          // back to 0.
          if (pathSq>1.0f)
          {
        	  this.translateBy((path[pathCounter]-matrix[3])*0.05f,0,(path[pathCounter+1]-matrix[11])*0.05f);
          }
          else
          {
              pathCounter+=2;
              if (pathCounter>7){pathCounter=0;}
          }
        }
        else
        {
          seekingPlayer=true;  
        }


    }
    
    //if too far away from player dont attack
    if (distSq>100 && health>0)
    {
      // Beyond 10 units the frame loops through 0 to 1000.
      frame+=delta;
      if (frame>1000){frame=0;}
    }
    else
    {
      if (health>0 && PlayScene.playerHealth>0)
      {
        frame+=delta;
        
        //point 8 units ahead along the facing direction
        float dirX=matrix[3]+matrix[2]*8.0f;
        float dirZ=matrix[11]+matrix[10]*8.0f;
        
        distSq=(playerPos[3]-dirX)*(playerPos[3]-dirX)+(playerPos[11]-dirZ)*(playerPos[11]-dirZ);        
        
        
        // Damage lands only while the frame is between 1100 and 1400 and the strike point is
        // within about 3.87 units. It costs 4 health per update, so at a delta of 50 the 300 ms
        // window hits about 6 times.
        if (frame>1100 && frame<1400 && distSq<15)
        {
          PlayScene.playerHealth-=4;
          if (MainMIDlet.vibrationEnabled)
          {
            MainMIDlet.vibrate();
          }
          
          damagePlayer=true;
          
          if (PlayScene.playerHealth<0)
          {
            PlayScene.playerHealth=0;
          }
          
          
        }
        
        if (frame>2000)
        {
          // Wraps back to 1000, so the attack cycle repeats within 1000 to 2000.
          frame=1000;
        }
        
      }
    }
    
    
    // Once dead, only this branch advances the frame; after 2490 the node is parked at (500, -100,
    // 0) and the animate call is skipped for that update.
    if (health<=0 && state==0)
    {
      frame+=delta;
      if (frame>2490)
      {
        state=1;
        setTranslation(500,-100,0);
        return;
      }
    }

    node.animate(frame);
  }
  
  public final void render()
  {
	tempTransform.set(matrix);
	Engine.graphics3D.render(node,tempTransform);
  }
  
  
}
