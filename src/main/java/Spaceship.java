/**
 * Plays a scripted scene in which a character node descends and moves forward while a spaceship
 * model animates and sinks, and the camera is placed per stage. update advances the scene by
 * elapsed time until the coordinate at position[11] reaches 40, then calls start to replay and
 * increments stage. step places the camera from stage and stageTimer; indices 3, 7 and 11 of
 * position are read as x, y and z.
 */
public final class Spaceship extends Actor
{
  private int stageTimer=0;
  private int stage=0;
  float oX=25,oZ=25;
  float timer;

  private NodeTransform neetu;
  
  
  private float[] position;
  private NodeTransform model;
  
  public Spaceship(float[] position, NodeTransform neetu)
  {
    this.neetu=neetu;
    this.position=position;
    
    this.neetu.refreshFromNode();
    this.neetu.postRotate(180,0,1,0);
    
    ModelCache.loadModel(5,6);
    model=new NodeTransform(ResourceLoader.loadModel("/7s_Spaceship.m3g"));
  }
  
  
  public final void step()
  {
    	// Reapplied every step: a 20-degree field of view, near plane 0.1 and far plane 500.
    	Engine.cameraRig.setProjection(20.0f, 0.1f, 500.0f);
    	if (stage==9)
    	{
        // In stage 9 the camera orbits the point at radius 22 and height 9, with timer as the
        // angle in radians.
        Engine.cameraRig.setPosition(position[3]+22.0f*(float) Math.sin(timer),9,position[11]+22.0f*(float) Math.cos(timer));
    	
    	Engine.cameraRig.lookAt(position[3],position[7]-3,position[11]);
    	timer+=Engine.frameDelta*0.0001f;
    	
    	PlayScene.storyVisible=true;
    	FontRenderer.cursorY=0;FontRenderer.visibleCount=0;
    	}
               

        // stageTimer counts updates, not milliseconds. For the first 60 updates the camera sits at
        // absolute x oX, offset oZ in z, and it is then nudged 0.001 per step until update 100.
        if (stageTimer<60)
        {
          Engine.cameraRig.setPosition(oX,position[7],position[11]+oZ);
          Engine.cameraRig.lookAt(position[3],position[7],position[11]);
          Engine.cameraRig.apply();
        }
        else if (stageTimer<100)
        {
          Engine.cameraRig.translate(0,0,0.001f);
        }
	
  }
  
  
  public final void update(int delta, int keys)
  { 
    if (position[11]<40)
    {
      if (stage==2)
      {
        // During the third play the camera pulls back 0.15 units per update.
        oZ+=0.15f;
      }
      else
      {
        timer+=0.002f*delta;
      }
      stageTimer++;
      
      if (stageTimer<1)
      {
            neetu.frame+=delta;
            if (neetu.frame<3001 || neetu.frame>3700)
            {
              neetu.frame=3001;
            }
      }
      else if (neetu.getY()>=4)
      {
        
    	  // While the character's y is at least 4, frames 4001 to 5200 play at 0.3 speed as it
    	  // moves forward and down.
    	  neetu.frame+=delta*0.3f;
    	  if (neetu.frame<4001 || neetu.frame>5200)
          {
            neetu.frame=4001;
          }
        neetu.moveForward(0.01f*delta);
        
        neetu.moveDown(0.003f*delta);
        // Past z 5 the ship model's frame is reset to 3000 whenever it exceeds 3000 before delta
        // is added, and the model sinks 0.1 per update.
        if (position[11]>5)
        {
          if (model.frame>3000)
          {
            model.frame=3000;
          }
          model.frame+=delta;
          model.node.animate(model.frame);
          model.moveDown(0.1f);
        }
        
        
        
      }
      else
      {
          // Below y 4, frames 3001 to 3700 loop.
          neetu.frame+=delta;
          if (neetu.frame<3001 || neetu.frame>3700)
              {
                neetu.frame=3001;
              }
        neetu.moveForward(0.01f*delta);
        
        if (model.frame>3000)
        {
          model.frame=3000;
        }
        model.frame+=delta;
        model.node.animate(model.frame);
        model.moveDown(0.1f);
      }
    }
    else
    {
      if (stage<2)
      {start();
        stageTimer=0;
      }
      
      if (stage==0)
      {
        oX=-20;          
      }
      else if (stage==1)
      {
        oX=2;
      }
      
      
      oZ=15;
      
      // From stage 2 start is no longer called, so nothing here moves the character back and stage
      // climbs one per update. At 6 it jumps to 8 and then 9, and afterwards it bounces 9 to 8 to
      // 9, holding the orbit.
      if (stage>5)
      {
        stage=8;
      }
      stage++;
      neetu.frame=0;
    }
    
    neetu.node.animate(neetu.frame);
    
    
      
  }
 
  public final void onInput(int key)
  {
  }
  

  public final void draw()
  {
   
	  model.render();
   
    
    
  }
  
  public final void start()
  {
    // Relies on the static meshes on Actor having been set first.
    gunMesh.setRenderingEnable(false);
    swordMesh.setRenderingEnable(false);
    
    neetu.frame=0;
    neetu.node.animate(neetu.frame);
    
    
    
    // Each replay resets the player's health to 80.
    PlayScene.playerHealth=80;
    
    neetu.setTranslation(1.58f,13,-22);
    
    model.frame=0;
    model.setTranslation(0,-12,-55);
    
    model.setScale(0.5f,0.5f,0.5f);
    model.node.animate(model.frame);
    oX=25;
    
    stageTimer=0;
    
    ready=true;
  }
 
}
