/*
 * Moves one enemy on the X/Z plane against a player matrix held by reference and deals contact
 * damage to PlayScene.playerHealth. Each update measures squared distance, then backs off,
 * approaches or walks a waypoint loop. It then advances an animation clock whose range depends on
 * distance and health, and poses the mesh. render draws it at the current transform.
 */
import javax.microedition.m3g.Node;

public final class Chaser extends NodeTransform {

    public byte health = 100;
    public byte lives = 3;
    public boolean chasing = true;
    public int dead;
    public boolean removed;

    private float distanceSq;
    private float[] playerMatrix;
    private float[] waypoints;
    private boolean returning = true;

    /**
     * Static, so all Chaser instances share one waypoint position; it steps 0, 3, 6, 9 and then
     * wraps.
     */
    public static byte waypointIndex;
    public float speed;

    public Chaser(float[] matrix, Node mesh) {
        this.node = mesh;
        setTranslation(-10.0f, 3.0f, 0.0f);             
        playerMatrix = matrix;        
    }

    public final void setWaypoints(float wpList[]) {
        waypoints = wpList;
    }

    public final void update(int time) {
        // Squared X/Z distance from entries 3 and 11, so 100 means 10 units, 400 means 20 and 1000
        // about 31.6.
        distanceSq = (playerMatrix[3] - getX()) * (playerMatrix[3] - getX())
                + (playerMatrix[11] - getZ()) * (playerMatrix[11] - getZ());
        
        lookAt(playerMatrix[3], speed, playerMatrix[11]);
        
        if (distanceSq < 1000.0f && dead == 0 && health > 0) {
            // Inside 10 units: step away by 5% of the offset and leave approach mode.
            if (distanceSq < 100) {
                translateBy((matrix[3] - playerMatrix[3]) * 0.05f, 0.0f,
                			(matrix[11] - playerMatrix[11]) * 0.05f);
                returning = false;
            }

            if (returning) {
                translateBy((playerMatrix[3] - matrix[3]) * 0.05f, 0.0f,
                			(playerMatrix[11] - matrix[11]) * 0.05f);
                // Approach continues until within 20 units, judged by the distance measured before
                // this step's move.
                returning = !(distanceSq < 400.0f);
            } else if (!returning && chasing) {
                float waypointSq = (waypoints[waypointIndex] - matrix[3]) * (waypoints[waypointIndex] - matrix[3])
                        + (waypoints[waypointIndex + 2] - matrix[11]) * (waypoints[waypointIndex + 2] - matrix[11]);

                if (waypointSq > 1) {
                    translateBy((waypoints[waypointIndex] - matrix[3]) * 0.05f, 0,
                    			(waypoints[waypointIndex + 2] - matrix[11]) * 0.05f);
                } else {
                	// Waypoint X is at the index and Z two floats later; once within squared
                	// distance 1, move on to the next triple, wrapping past index 11.
                	waypointIndex += 3;
                    if (waypointIndex > 11) {
                    	waypointIndex = 0;
                    }
                }
            } else {
                returning = true;
            }
        }

        if (distanceSq > 100 && health > 0) {
            frame += time;
            if (frame > 1000) {
                frame = 0;
            }
        } else if (health > 0) {
            frame += time;
            // Close in, the clock wraps from 2000 to 1000; every update in the 1100 to 1400 window
            // within squared distance 30 costs 2 health, clamped at zero.
            if (frame > 1100 && frame < 1400 && distanceSq < 30.0f && PlayScene.playerHealth > 0) {
                PlayScene.playerHealth -= 2;
                if (MainMIDlet.vibrationEnabled) {
					MainMIDlet.vibrate();
				}
                
                if (PlayScene.playerHealth < 0) {
                    PlayScene.playerHealth = 0;
                }
            }
            
            if (frame > 2000) {
                frame = 1000;
            }
        }

        // Once health is zero only this branch advances the clock; past 2490 the enemy is flagged
        // and the method returns before posing the mesh.
        if (health == 0 && dead == 0) {
            frame += time;
            if (frame > 2490) {
                removed = true;
                dead = 1;
                lives--;
                return;
            }
        }

        node.animate(frame);
    }

    public final void render() {
        tempTransform.set(matrix);
        Engine.graphics3D.render(node, tempTransform);
    }
}
