/*
 * Drives one enemy in a 3D scene per update call: it faces a tracked position, fires a pair of
 * projectile nodes at it on a timer, and moves by chasing, backing off or patrolling waypoints. A
 * hit lowers PlayScene.playerHealth. Zero health plays a death animation and then counts down
 * lives. The update steps are time-driven through the delta argument. Movement always covers a
 * tenth of the remaining offset per call, so approaches slow down geometrically. The tracked
 * position is read from a shared transform array on each call, and the enemy renders its own node
 * plus both projectiles.
 */
import javax.microedition.m3g.Node;

public final class Enemy extends NodeTransform {

    /**
     * The death sequence starts only when this is exactly 0, so a value driven below zero skips
     * it.
     */
    public byte health = 100;
    /**
     * Squared XZ distance to the tracked position, recomputed at the start of each update. Every
     * threshold it is compared with is therefore squared too: 4000 is about 63 units and 400 is
     * 20.
     */
    private float distanceSq;
    private boolean launched;
    public boolean ready = true;
    public boolean chasing = true;
    public int flightTime;
    /**
     * Time since the last shot cycle ended; a new shot fires once it passes 2000.
     */
    public int ticks;
    /**
     * Only indices 3 and 11 are read, as the x and z of the position being tracked. The array is
     * held by reference, so its owner's changes show on the next update.
     */
    private float[] transform;
    /**
     * Flat x, y, z triples of which only x and z are read; the index wraps after 9, so at least 12
     * entries are needed.
     */
    private float[] waypoints;
    /**
     * Static, so every Enemy instance walks the same patrol index.
     */
    public static byte waypointIndex;
    public int deadState;
    private NodeTransform trailLeft;
    private NodeTransform trailRight;
    /**
     * Per-update projectile step, fixed at launch so the shot flies straight at where the target
     * was then.
     */
    private float velocityX;
    private float velocityZ;
    public boolean exploded;
    public byte lives = 3;
    /**
     * Destination used only while ready is false; once reached, ready is set.
     */
    public int targetX;
    public int targetZ;

    /**
     * Both projectile nodes load the same model and start parked out of view at x = -200 until the
     * first launch.
     */
    public Enemy(float[] transform, Node node) {
        this.node = node;
        setTranslation(-10F, 3F, 10F);
        this.transform = transform;
        trailLeft = new NodeTransform(ResourceLoader.loadModel("/7s_BulletG.m3g"));
        trailLeft.setTranslation(-200F, -8F, 0.0F);
        trailRight = new NodeTransform(ResourceLoader.loadModel("/7s_BulletG.m3g"));
        trailRight.setTranslation(-200F, -8F, 0.0F);
    }

    public final void setWaypoints(float[] waypoints) {
        this.waypoints = waypoints;
    }

    public final void update(int delta) {
        distanceSq = ((transform[3] - getX()) * (transform[3] - getX())) + ((transform[11] - getZ()) * (transform[11] - getZ()));
        lookAt(transform[3], 0.0F, transform[11]);
        ticks += delta;
        // Launch places the two projectiles 0.3 to each side along the enemy's local x axis and
        // 0.5 up. Copying elements 0, 2, 8 and 10 gives them the enemy's yaw.
        if (!launched && ticks > 2000) {
            launched = true;
            trailLeft.setTranslation(matrix[3] - (matrix[0] * 0.3F), matrix[7] + 0.5F, matrix[11] - (matrix[8] * 0.3F));
            trailLeft.setElement(0, matrix[0]);
            trailLeft.setElement(2, matrix[2]);
            trailLeft.setElement(8, matrix[8]);
            trailLeft.setElement(10, matrix[10]);
            trailRight.setTranslation(matrix[3] + (matrix[0] * 0.3F), matrix[7] + 0.5F, matrix[11] + (matrix[8] * 0.3F));
            trailRight.setElement(0, matrix[0]);
            trailRight.setElement(2, matrix[2]);
            trailRight.setElement(8, matrix[8]);
            trailRight.setElement(10, matrix[10]);
            // A step of 0.1 of the launch offset covers the whole distance in about ten updates;
            // for a target 30 units away, each step is 3 units.
            velocityX = (transform[3] - matrix[3]) * 0.1F;
            velocityZ = (transform[11] - matrix[11]) * 0.1F;
        }
        // Outside this range a launched pair neither moves nor times out until the target comes
        // back within range.
        if (launched && distanceSq < 4000F) {
            flightTime += delta;
            trailLeft.translateBy(velocityX, 0.0F, velocityZ);
            trailRight.translateBy(velocityX, 0.0F, velocityZ);
            float distA = ((transform[3] - trailLeft.getX()) * (transform[3] - trailLeft.getX())) + ((transform[11] - trailLeft.getZ()) * (transform[11] - trailLeft.getZ()));
            float distB = ((transform[3] - trailRight.getX()) * (transform[3] - trailRight.getX())) + ((transform[11] - trailRight.getZ()) * (transform[11] - trailRight.getZ()));
            // A squared distance under 7 is roughly 2.6 units from either projectile.
            if ((distA < 7F) || (distB < 7F)) {
                if (health > 0) {
                    if (PlayScene.playerHealth > 0) {
                        PlayScene.playerHealth -= 6;
                        if (MainMIDlet.vibrationEnabled) {
                            MainMIDlet.vibrate();
                        }
                        if (PlayScene.playerHealth < 0) {
                            PlayScene.playerHealth = 0;
                        }
                        // Resetting ticks restarts the 2000 delay, and the projectiles are parked
                        // at (0, -8, 200) until the next launch.
                        ticks = 0;
                        flightTime = 0;
                        launched = false;
                        trailLeft.setTranslation(0.0F, -8F, 200F);
                        trailRight.setTranslation(0.0F, -8F, 200F);
                    } else if (flightTime > 3000) {
                        trailLeft.setTranslation(0.0F, -8F, 200F);
                        trailRight.setTranslation(0.0F, -8F, 200F);
                        flightTime = 0;
                        ticks = 0;
                        launched = false;
                    }
                } else if (flightTime > 3000) {
                    trailLeft.setTranslation(0.0F, -8F, 200F);
                    trailRight.setTranslation(0.0F, -8F, 200F);
                    flightTime = 0;
                    ticks = 0;
                    launched = false;
                }
            } else if (flightTime > 3000) {
                trailLeft.setTranslation(0.0F, -8F, 200F);
                trailRight.setTranslation(0.0F, -8F, 200F);
                flightTime = 0;
                ticks = 0;
                launched = false;
            }
        }
        if (ready || health <= 0) {
            // Movement happens only within about 44.7 units, while alive and not in the post-death
            // state.
            if (distanceSq < 2000F && (deadState == 0) && health > 0) {
                frame += delta;
                if (frame > 1000) {
                    frame = 0;
                }
                // Within about 14 units the enemy steps directly away from the target and stops
                // chasing.
                if (distanceSq < 200F) {
                    translateBy((matrix[3] - transform[3]) * 0.1F, 0.0F, (matrix[11] - transform[11]) * 0.1F);
                    chasing = false;
                }
                if (chasing) {
                    translateBy((transform[3] - matrix[3]) * 0.1F, 0.0F, (transform[11] - matrix[11]) * 0.1F);
                    // The extra tick here means chasing counts time twice per update, so the next
                    // shot comes sooner.
                    ticks += delta;
                    // Chasing stops inside 20 units, which hands control to waypoint patrol on the
                    // next update.
                    if (distanceSq < 400F) {
                        chasing = false;
                    } else {
                        chasing = true;
                    }
                } else if (!chasing && ready) {
                    // This overwrites distanceSq with the distance to the current waypoint; the
                    // next update recomputes it from the target.
                    distanceSq = ((waypoints[waypointIndex] - matrix[3]) * (waypoints[waypointIndex] - matrix[3])) + ((waypoints[waypointIndex + 2] - matrix[11]) * (waypoints[waypointIndex + 2] - matrix[11]));
                    if (distanceSq > 1F) {
                        translateBy((waypoints[waypointIndex] - matrix[3]) * 0.1F, 0.0F, (waypoints[waypointIndex + 2] - matrix[11]) * 0.1F);
                    } else {
                        // A waypoint counts as reached at a squared distance of 1 or less. The
                        // index then steps 0, 3, 6, 9 and wraps back to 0.
                        waypointIndex += 3;
                        if (waypointIndex > 11) {
                            waypointIndex = 0;
                        }
                    }
                } else {
                    chasing = true;
                }
            }
            // frame keeps counting from its current value, so the death animation plays until it
            // passes 1990.
            if (health == 0 && (deadState == 0)) {
                frame += delta;
                if (frame > 1990) {
                    trailLeft.setTranslation(0.0F, -8F, 200F);
                    trailRight.setTranslation(0.0F, -8F, 200F);
                    exploded = true;
                    deadState = 1;
                    // Returning here skips the final animate call for this update.
                    --lives;
                    launched = false;
                    return;
                }
            }
            node.animate(frame);
        } else {
            // Move towards the target position until close enough
            frame += delta;
            if (frame > 1000) {
                frame = 0;
            }
            float dist;
            dist = (targetX - matrix[3]) * (targetX - matrix[3]) + (targetZ - matrix[11]) * (targetZ - matrix[11]);
            // A squared distance of 2 is about 1.4 units; the early return below keeps the model
            // unanimated during this approach.
            if (dist > 2) {
                translateBy((targetX - matrix[3]) * 0.1F, 0, (targetZ - matrix[11]) * 0.1F);
            } else {
                ready = true;
            }
            return;
        }
    }

    /**
     * This parks both projectiles without touching launched or the timers.
     */
    public final void reset() {
        trailLeft.setTranslation(0.0F, -8F, 200F);
        trailRight.setTranslation(0.0F, -8F, 200F);
    }

    public final void render() {
        // The node is drawn with a copy of the current matrix in tempTransform, and the
        // projectiles draw themselves afterwards.
        tempTransform.set(matrix);
        Engine.graphics3D.render(node, tempTransform);
        trailLeft.render();
        trailRight.render();
    }
}
