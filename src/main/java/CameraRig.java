/*
 * Keeps a camera pose as a row-major 4x4 float array: indices 3, 7 and 11 hold the position, and
 * columns 0, 1 and 2 hold the right, up and backward axes. Methods edit this array and hand it to
 * the shared static Camera through Engine.graphics3D.setCamera. setPosition, setTranslation and
 * followTarget only change the array, so apply, lookAt or translate must run afterwards before the
 * renderer sees the change.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraRig
{
  public static Camera camera=null;
  private Transform transform=null;
  
  private float[] matrix=null;
  
  public CameraRig()
  {
    camera = new Camera();
    transform = new Transform();
    

    // Starts as identity, with the diagonal at 1 and every other entry at 0.
    matrix=new float[16];

    matrix[0]=1;
    matrix[5]=1;
    matrix[10]=1;
    matrix[15]=1;
    

  }
 

  public final void writeTo(Transform destination)
  {
    destination.set(matrix);
  }
  
  public final void setPosition(float x, float y, float z)
  {
    matrix[3]=x; matrix[7]=y; matrix[11]=z;
  }
  
  public final void followTarget(float targetX, float targetY, float targetZ, float dirX, float dirZ, float offsetZ)
  { 
    // Moves the direction 40% of the way from the current backward axis toward the requested one,
    // so with a current value of 0 and a target of 1 the result is 0.4.
    dirX=((dirX-matrix[2])*0.4f)+matrix[2];
    dirZ=((dirZ-matrix[10])*0.4f)+matrix[10];
    

    
    // The camera sits offsetZ units along the blended direction from the target, at the target's
    // height.
    matrix[3]=targetX+(dirX*offsetZ);
    matrix[7]=targetY;
    matrix[11]=targetZ+(dirZ*offsetZ);
  }

  
  public final void lookAt(float x, float y, float z)
  {
    float rZ,rY,rX;
    float dirX,dirY,dirZ;

    dirX = x-matrix[3];
    // The extra 3.0 raises the aim 3 units above the given point.
    dirY = (y-matrix[7])+3.0f;
    dirZ = z-matrix[11];

    float len = 1.0f/ (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
    dirX *= len;
    dirY *= len;
    dirZ *= len;

    // The right vector is kept horizontal (y of 0) and perpendicular to the view direction in XZ.
    rX=-dirZ;
    rY=0.0f;
    rZ=dirX;

    matrix[1]= (rY * dirZ) - (rZ * dirY); 
    matrix[5]= (rZ * dirX) - (rX * dirZ);
    matrix[9]= (-dirZ * dirY) - ( rY * dirX);
    
    matrix[0]=rX;
    matrix[4]=rY;
    matrix[8]=rZ;
    
    // M3G cameras look down their local -Z axis, so column 2 stores the negated view direction.
    matrix[2]=-dirX;
    matrix[6]=-dirY;
    matrix[10]=-dirZ;


    transform.set(matrix);
    Engine.graphics3D.setCamera(CameraRig.camera,transform);
  }

  

  public final void setProjection(float fovy, float nearPlane, float farPlane)
  {
    // The width is cast to float before dividing, so the aspect ratio is not truncated by integer
    // division.
    camera.setPerspective(fovy,(float) ModelCache.screenWidth/ ModelCache.screenHeight,nearPlane,farPlane);
    apply();
  }
  
  public final void setTranslation(float x,float y,float z)
  {
    matrix[3]=x;
    matrix[7]=y;
    matrix[11]=z;
  }
  
  
  public final void translate(float x,float y,float z)
  {
    matrix[3]+=x;
    matrix[7]+=y;
    matrix[11]+=z;

    transform.set(matrix);
    Engine.graphics3D.setCamera(CameraRig.camera,transform);
  }
  
  
  public final float getElement(int index)
  {
    return matrix[index];
  }


  public final void apply()
  {
    transform.set(matrix);
    Engine.graphics3D.setCamera(CameraRig.camera,transform);
  }

  /**
   * Clears rotation and translation but leaves the bottom row untouched, and updates only the
   * local transform without calling setCamera.
   */
  public final void setIdentity()
  {
    matrix[0]=1;
    matrix[5]=1;
    matrix[10]=1;
    
    matrix[1]=0;
    matrix[2]=0;
    matrix[4]=0;
    matrix[6]=0;
    matrix[8]=0;
    matrix[9]=0;
    matrix[3]=0;
    matrix[7]=0;
    matrix[11]=0;
    transform.set(matrix);
  }
  
  
}
