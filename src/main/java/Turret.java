/*
 * Turret that faces the player, cycles an animation clock while the player is near, and fires two
 * missiles toward where the player stood at launch. The engaged flag and two timers carry state
 * between updates: fireCount gates launches and attackTimer limits flight. Missiles not in flight
 * are parked at a fixed point, and render draws them with the turret.
 */
import javax.microedition.m3g.Node;

public final class Turret extends NodeTransform {

    public byte health = 100;
    public byte lives = 3;
    /**
     * Compared both with squared distance (2000 is about 44.7 units) and with the time accumulated
     * in fireCount.
     */
    public int range = 2000;
    public int defeated;
    public boolean removed;

    private float distanceSq;
    private float[] playerMatrix;
    private NodeTransform leftMissile, rightMissile;

    private boolean engaged;
    private float stepX, stepZ;

    public int attackTimer;
    public int fireCount;
    

    public Turret(float[] matrix, Node mesh) {
        node = mesh;
        setTranslation(-10.0f, 5.0f, 10.0f);
        playerMatrix = matrix;
        
        leftMissile = new NodeTransform(ResourceLoader.loadModel("/7s_BulletR.m3g"));        
        leftMissile.setTranslation(-200.0f, -8.0f, 0.0f);
        
        rightMissile = new NodeTransform(ResourceLoader.loadModel("/7s_BulletR.m3g"));        
        rightMissile.setTranslation(-200.0f, -8.0f, 0.0f);
    }

    public final void update(int time) {
        distanceSq = (playerMatrix[3] - getX()) * (playerMatrix[3] - getX())
        			 + (playerMatrix[11] - getZ()) * (playerMatrix[11] - getZ());      
        
        lookAt(playerMatrix[3], 1, playerMatrix[11]);
        
        fireCount += time;
        // In range and not yet engaged, the clock loops over 0 to 1500, and engagement starts once
        // it passes 1340.
        if (distanceSq < range && defeated == 0 && !engaged && health > 0) {
            frame += time;
            if (frame > 1500) {
                frame = 0;
            }

            if (frame > 1340) {
                engaged = true;
            }
        }
        
        // Launch: missiles sit one unit to each side along the turret's first matrix column
        // (entries 0 and 8), half a unit up, and copy its rotation entries 0, 2, 8 and 10.
        if ((!engaged && fireCount < range) && health > 0) {
        	engaged = true;
        	        	
        	leftMissile.setTranslation(matrix[3] - matrix[0]*1.0f, matrix[7] + 0.5f, matrix[11] - matrix[8]*1.0f);
        	leftMissile.setElement(0, matrix[0]); leftMissile.setElement(2, matrix[2]);
        	leftMissile.setElement(8, matrix[8]); leftMissile.setElement(10, matrix[10]);
        	
        	rightMissile.setTranslation(matrix[3] + matrix[0]*1.0f, matrix[7] + 0.5f, matrix[11] + matrix[8]*1.0f);
        	rightMissile.setElement(0, matrix[0]); rightMissile.setElement(2, matrix[2]);
        	rightMissile.setElement(8, matrix[8]); rightMissile.setElement(10, matrix[10]);
        	
        	// Fixed step of 8% of the offset at launch, so missiles reach that point after 12.5
        	// updates; 20 units away gives 1.6 units per update.
        	stepX = (playerMatrix[3] - matrix[3]) * 0.08f;
        	stepZ = (playerMatrix[11] - matrix[11]) * 0.08f;
        }
                
        if (engaged && distanceSq < range) {
        	attackTimer += time;
        	
        	leftMissile.translateBy(stepX, 0.0f, stepZ);
            rightMissile.translateBy(stepX, 0.0f, stepZ);
        	
        	float lDistance = (playerMatrix[3] - leftMissile.getX()) * (playerMatrix[3] - leftMissile.getX()) +
        						(playerMatrix[11] - leftMissile.getZ()) * (playerMatrix[11] - leftMissile.getZ());
        	
        	float rDistance = (playerMatrix[3] - rightMissile.getX()) * (playerMatrix[3] - rightMissile.getX()) +
				(playerMatrix[11] - rightMissile.getZ()) * (playerMatrix[11] - rightMissile.getZ());
        	
        	// A hit is either missile within squared distance 7 (about 2.6 units): 3 damage,
        	// clamped at zero, and both timers reset so the next launch can follow.
        	if ((lDistance < 7 || rDistance < 7) && PlayScene.playerHealth > 0) {
        		PlayScene.playerHealth -= 3;
        		if (MainMIDlet.vibrationEnabled) {
					MainMIDlet.vibrate();
				}
        		
                if (PlayScene.playerHealth < 0) {
                    PlayScene.playerHealth = 0;
                }
        		
        		fireCount = 0;
        		attackTimer = 0;
        		engaged = false;
        		
        		leftMissile.setTranslation(0.0f, -8.0f, 200.0f);
        		rightMissile.setTranslation(0.0f, -8.0f, 200.0f);
        	} else
        		if (attackTimer > 2000) {
        			leftMissile.setTranslation(0.0f, -8.0f, 200.0f);
                    rightMissile.setTranslation(0.0f, -8.0f, 200.0f);
                    
                    attackTimer = 0;
                    fireCount = 0;
                    engaged = false;
                }
        } else {
        	// Out of range or disengaged, the missiles stay parked at (0, -8, 200).
        	leftMissile.setTranslation(0.0f, -8.0f, 200.0f);
        	rightMissile.setTranslation(0.0f, -8.0f, 200.0f);
        }
        
        // Death parks the missiles and runs the clock; past 1990 the turret is flagged removed and
        // the method returns before posing.
        if (health == 0 && defeated == 0) {
        	leftMissile.setTranslation(0.0f, -8.0f, 200.0f);
        	rightMissile.setTranslation(0.0f, -8.0f, 200.0f);
        	
        	frame += time;
            if (frame > 1990) {
                removed = true;
                defeated = 1;
                lives--;
                return;
            }
        }

        node.animate(frame);
    }

    /**
     * Parks both missiles at the same point update uses.
     */
    public final void retractMissiles() {
		leftMissile.setTranslation(0.0f, -8.0f, 200.0f);
		rightMissile.setTranslation(0.0f, -8.0f, 200.0f);
	}
    
    public final void render() {
        tempTransform.set(matrix);
        Engine.graphics3D.render(node, tempTransform);
        
        leftMissile.render();
        rightMissile.render();
    }
}
