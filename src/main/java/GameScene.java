import java.util.Random;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

/**
 * Manages a game scene, including player movement, enemy turrets,
 * health pickups, and visual effects.
 */
public final class GameScene extends Actor {

    private byte[][] collisionMap; // Collision map for the level
    private NodeTransform camera; // Player node moved by input
    private NodeTransform pointer; // Target marker shown over an aimed turret
    private NodeTransform healthPickup; // Node for health pickups
    private NodeTransform bloodEffect; // Node for blood effect animation
    private NodeTransform floorNode; // Node for floor texture animation
    private NodeTransform playerBlood; // Node for player death animation
    private NodeTransform effectNode; // Node for health pickup effect
    private Turret gunner1; // Enemy turret 1
    private Turret gunner2; // Enemy turret 2
    private float[] playerMatrix; // Player's transformation matrix
    private int chaseState = 0; // Direction state for camera chase behavior
    private float distToGunner1; // Distance to turret 1
    private float distToGunner2; // Distance to turret 2
    boolean swordMode; // Sword mode ('#', shows swordMesh): close-range attack
    boolean gunMode; // Gun mode ('*', shows gunMesh): aimed attack
    private Group gunGroup; // Group of Neetu's model animated when she fires in gun mode
    private int groupFrame; // Animation frame for group
    private int levelTimer; // Elapsed time of the current attack
    private int stepCount; // Frames since the player died
    private boolean shooting; // Tracks if player is shooting
    private boolean fireReady = true; // Tracks if movement is allowed
    private boolean hitFlag; // Tracks if turret 2 was hit
    private int pickupCount; // Frames spent on the exit tile
    private int gunner1Index; // Current index for turret 1 spawn position
    private int gunner2Index; // Current index for turret 2 spawn position
    private int killCount; // Number of turrets destroyed
    private int gunner2Shots;
    private int gunner1Shots;
    private boolean gunner1Hit; // Tracks if turret 1 is aimed
    private boolean gunner2Hit; // Tracks if turret 2 is aimed
    private boolean firing; // Tracks if player is firing in aimed mode
    private boolean shotInProgress = false; // Tracks if a shot animation is active
    private int hitThreshold = 2; // Distance threshold for hitting turrets
    private int rangeMin; // First frame of the attack animation
    private int rangeMax; // Last frame of the attack animation
    private int fireDuration = 1400; // Duration of firing animation
    private int windowStart; // Start of hit detection window
    private int windowEnd; // End of hit detection window
    private boolean stageConfigured; // Tracks if the attack animation has been chosen
    private boolean bloodOnGunner1; // Tracks if turret 1 has blood effect
    private boolean exitArmed; // Tracks if the exit has been armed
    private boolean effectActive; // Tracks if health pickup effect is active
    private Texture2D floorTexture; // Texture for floor animation

    // Spawn point coordinates for turret 1 (x and z)
    private int[] xPositionsA = {
        -55, 15, -50, -47, 25, -30, 16, 8, 30, 35, -21, -32, -52, 17, 50, 10, 49, -23, -51, 49
    };
    // Spawn point coordinates for turret 2 (x and z)
    private int[] xPositionsB = {
        49, -23, -51, 49, -11, 1, -16, 12, 13, 21, 20, 45, -7, 40, 16, 8, 30, 35, 13, 21
    };

    /**
     * Creates a new GameScene with the given player transformation and player node.
     *
     * @param playerMatrix The player's transformation matrix
     * @param camera The player node
     */
    public GameScene(float[] playerMatrix, NodeTransform camera) {
        
        this.camera = camera;
        this.playerMatrix = playerMatrix;
        
        // Load collision map for the level
        collisionMap = ModelCache.loader.loadByteArrays("/B2.nak");
        this.camera.refreshFromNode();
        // Look up the group animated in aimed mode
        gunGroup = (Group) ModelCache.root.find(3);
        ModelCache.loadModel(3, 4);
        // Load player death animation
        playerBlood = new NodeTransform(ResourceLoader.loadModel("/7s_NeetuBlood.m3g"));
        // Load target marker
        pointer = new NodeTransform(ResourceLoader.loadModel("/7s_Point.m3g"));
        pointer.postScale(2.0f, 2.0f, 2.0f);
        ModelCache.loadModel(10, 11);
        
        // Initialize turrets
        gunner1 = new Turret(this.playerMatrix, ModelCache.findModel(11));
        NodeTransform hand =
                new NodeTransform(ResourceLoader.loadModel("/7s_HandGunner.m3g"));
        gunner2 = new Turret(this.playerMatrix, hand.node);
        // Both turrets start at the first (x, z) pair of their spawn tables.
        gunner1.setTranslation(xPositionsA[0], 4.0f, xPositionsA[1]);
        gunner2.setTranslation(xPositionsB[0], 4.0f, xPositionsB[1]);
        // Load health pickup
        healthPickup = new NodeTransform(ResourceLoader.loadModel("/7s_Health.m3g"));
        healthPickup.setTranslation(-10.0f, 4.0f, -4.0f);
        healthPickup.postScale(2.0f, 2.0f, 2.0f);
        // Load blood effect
        bloodEffect = new NodeTransform(ResourceLoader.loadModel("/7s_Blood.m3g"));
        // Load health pickup effect
        effectNode = new NodeTransform(ResourceLoader.loadModel("/7s_Effect.m3g"));
        gunner2.range = 2000;
        gunner1.range = 2000;
        // Load floor texture
        floorNode = new NodeTransform(ResourceLoader.loadModel("/7s_Green.m3g"));
        // The floor node must be a Mesh; the texture of its first appearance is scrolled each
        // step.
        floorTexture = ((Mesh) floorNode.node).getAppearance(0).getTexture(0);
    }

    /**
     * Updates the scene each frame, including turrets, collisions, and effects.
     */
    public final void step() {
        floorTexture.translate(0.005f, 0.005f, 0.0f);
        // The death branch runs until retryPending is set, which ends it; start() clears the flag.
        if (PlayScene.playerHealth == 0 && !PlayScene.retryPending) {
            stepCount++;
            camera.frame += Engine.frameDelta;
            // The death overlay loops over frames 0 to 300 at half speed.
            if (playerBlood.frame > 300) {
                playerBlood.frame = 0;
            }
            playerBlood.setTranslation(playerMatrix[3], playerMatrix[7], playerMatrix[11]);
            playerBlood.frame += Engine.frameDelta * 0.5f;
            // The body clip is jumped to 6701 only on the first death step, and only if it is
            // outside 6701 to 8400.
            if (camera.frame < 6701 || camera.frame > 8400) {
                if (stepCount == 1) {
                    camera.frame = 6701;
                }
            }
            ready = false;
            // Retry is requested only once the death clip passes frame 8400.
            if (camera.frame > 8400 && stepCount > 1) {
                PlayScene.retryPending = true;
                ready = true;
            }
            playerBlood.node.animate(playerBlood.frame);
            camera.node.animate(camera.frame);
        } else {
            // Push the player back when too close to a turret
            distToGunner1 = ((playerMatrix[3] - gunner1.getX())
                            * (playerMatrix[3] - gunner1.getX()))
                    + ((playerMatrix[11] - gunner1.getZ())
                            * (playerMatrix[11] - gunner1.getZ()));
            // A squared distance under 10 means within about 3.16 units. The player is put back to
            // the position saved before the last move in update().
            if (distToGunner1 < 10.0f) {
                restoreCameraPosition();
            }
            distToGunner2 = ((playerMatrix[3] - gunner2.getX())
                            * (playerMatrix[3] - gunner2.getX()))
                    + ((playerMatrix[11] - gunner2.getZ())
                            * (playerMatrix[11] - gunner2.getZ()));
            if (distToGunner2 < 10.0f) {
                restoreCameraPosition();
            }
            // Only the nearer turret is tested for aim, and only if it is in range; otherwise
            // turret 2 is tried. After this block at most one aim flag is true.
            if (distToGunner1 < distToGunner2 && isInRange(gunner1.getX(), gunner1.getZ())) {
                // Check if turret 1 is aimed at
                gunner2Hit = false;
                gunner1Hit = checkHit(gunner1.getX(), gunner1.getY(), gunner1.getZ());
                health = gunner1.health;
            } else if (isInRange(gunner2.getX(), gunner2.getZ())) {
                // Check if turret 2 is aimed at
                gunner1Hit = false;
                gunner2Hit = checkHit(gunner2.getX(), gunner2.getY(), gunner2.getZ());
                health = gunner2.health;
            } else {
                // No turrets in range
                gunner2Hit = false;
                gunner1Hit = false;
                visible = false;
                pointer.setTranslation(0.0f, -100.0f, 0.0f);
            }
            // Update turret 1 and respawn it after removal
            gunner1.update(Engine.frameDelta);
            // A removal while slots remain counts a kill, moves to the next (x, z) pair and
            // restores full health. Slots are 0, 2, ..., 18, so each turret spawns 10 times. After
            // the last one it is parked at x = -2000.
            if (gunner1.removed && gunner1Index < 19) {
                killCount++;
                gunner1.removed = false;
                bloodOnGunner1 = false;
                bloodEffect.frame = 0;
                bloodEffect.setTranslation(-500.0f, 100.0f, 0.0f);
                gunner1.defeated = 0;
                if (gunner1Index < 18) {
                    gunner1Index += 2;
                    if (gunner1Shots < 9) {
                        gunner1.setTranslation(
                                xPositionsA[gunner1Index], 4.0f, xPositionsA[gunner1Index + 1]);
                    }
                    bloodOnGunner1 = false;
                    bloodEffect.frame = 0;
                    bloodEffect.setTranslation(-500.0f, 100.0f, 0.0f);
                } else {
                    gunner1.setTranslation(-2000.0f, 0.0f, 0.0f);
                }
                gunner1.health = 100;
            } else if (gunner1Index > 18) {
                gunner1.setTranslation(-2000.0f, 0.0f, 0.0f);
            }
            // Update turret 2 and respawn it after removal
            gunner2.update(Engine.frameDelta);
            // Turret 2 follows the same respawn rule as turret 1, with hitFlag in place of
            // bloodOnGunner1.
            if (gunner2.removed && gunner2Index < 19) {
                gunner2.removed = false;
                hitFlag = false;
                bloodEffect.frame = 0;
                bloodEffect.setTranslation(-500.0f, 100.0f, 0.0f);
                killCount++;
                gunner2.defeated = 0;
                if (gunner2Index < 18) {
                    gunner2Index += 2;
                    if (gunner2Shots < 9) {
                        gunner2.setTranslation(
                                xPositionsB[gunner2Index], 4.0f, xPositionsB[gunner2Index + 1]);
                    }
                    hitFlag = false;
                    bloodEffect.frame = 0;
                    bloodEffect.setTranslation(-500.0f, 100.0f, 0.0f);
                } else {
                    gunner2.setTranslation(-2000.0f, 0.0f, 0.0f);
                }
                gunner2.health = 100;
            } else if (gunner2Index > 18) {
                gunner2.setTranslation(-2000.0f, 0.0f, 0.0f);
            }
            // Check level bounds and special tiles
            if (isBlocked(playerMatrix[3], playerMatrix[11])) {
                restoreCameraPosition();
            }
            // Check health pickup collision
            float pickupDistance = ((playerMatrix[3] - healthPickup.getX())
                            * (playerMatrix[3] - healthPickup.getX()))
                    + ((playerMatrix[11] - healthPickup.getZ())
                            * (playerMatrix[11] - healthPickup.getZ()));
            // A squared distance under 2 means within about 1.41 units. Health is raised by 80 but
            // capped at 80. The pickup moves to x = 1000 so it triggers once until start() brings
            // it back.
            if (pickupDistance < 2.0f) {
                effectActive = true;
                PlayScene.playerHealth += 80;
                if (PlayScene.playerHealth > 80) {
                    PlayScene.playerHealth = 80;
                }
                healthPickup.setTranslation(1000.0f, 0.0f, 0.0f);
            }
            healthPickup.frame += Engine.frameDelta;
            healthPickup.node.animate(healthPickup.frame);
            // Animate blood effect for turret 2
            if (hitFlag) {
                bloodEffect.frame += Engine.frameDelta * 0.5f;
                bloodEffect.setTranslation(gunner2.getX(), 4.0f, gunner2.getZ());
                // At half speed, frame 300 is reached after 600 units of frameDelta.
                if (bloodEffect.frame >= 300) {
                    hitFlag = false;
                    bloodEffect.frame = 0;
                    bloodEffect.setTranslation(-500.0f, 100.0f, 0.0f);
                }
                bloodEffect.node.animate(bloodEffect.frame);
            }
            // Animate blood effect for turret 1
            if (bloodOnGunner1) {
                bloodEffect.frame += Engine.frameDelta * 0.5f;
                bloodEffect.setTranslation(gunner1.getX(), 4.0f, gunner1.getZ());
                if (bloodEffect.frame >= 300) {
                    bloodOnGunner1 = false;
                    bloodEffect.frame = 0;
                    bloodEffect.setTranslation(-500.0f, 100.0f, 0.0f);
                }
                bloodEffect.node.animate(bloodEffect.frame);
            }
            // Animate health pickup effect
            if (effectActive) {
                effectNode.setTranslation(
                        playerMatrix[3], playerMatrix[7], playerMatrix[11]);
                // The pickup effect follows the player until its frame passes 2000, then is parked
                // and hidden; start() re-enables it.
                if (effectNode.frame > 2000) {
                    effectActive = false;
                    effectNode.setTranslation(-200.0f, -500.0f, 200.0f);
                    effectNode.setRenderingEnabled(false);
                }
                effectNode.frame += Engine.frameDelta;
                effectNode.node.animate(effectNode.frame);
            }
            // Update camera to follow player
            if (ready) {
                switch (chaseState) {
                    case 0:
                        Engine.cameraRig.followTarget(
                                playerMatrix[3],
                                playerMatrix[7] + 6.0f,
                                playerMatrix[11],
                                playerMatrix[2],
                                playerMatrix[10],
                                9.0f);
                        break;
                    case 1:
                        Engine.cameraRig.followTarget(
                                playerMatrix[3],
                                playerMatrix[7] + 6.0f,
                                playerMatrix[11],
                                -playerMatrix[2],
                                -playerMatrix[10],
                                9.0f);
                        break;
                    case 2:
                        Engine.cameraRig.followTarget(
                                playerMatrix[3],
                                playerMatrix[7] + 6.0f,
                                playerMatrix[11],
                                playerMatrix[0],
                                playerMatrix[8],
                                9.0f);
                        break;
                    case 3:
                        Engine.cameraRig.followTarget(
                                playerMatrix[3],
                                playerMatrix[7] + 6.0f,
                                playerMatrix[11],
                                -playerMatrix[0],
                                -playerMatrix[8],
                                9.0f);
                        break;
                }
                Engine.cameraRig.lookAt(playerMatrix[3], playerMatrix[7], playerMatrix[11]);
            }
        }
    }

    /**
     * Checks if a turret is within firing range of the player.
     *
     * @param turretX The x-coordinate of the turret
     * @param turretZ The z-coordinate of the turret
     * @return True if the turret is in range, false otherwise
     */
    private boolean isInRange(float turretX, float turretZ) {
        // The second reference point lies sqrt(1000), about 31.62 units, from the player against
        // the axis held in elements 2 and 10, assuming that axis has unit length.
        float refX = playerMatrix[3] - (playerMatrix[2] * (float) Math.sqrt(1000.0));
        float refZ = playerMatrix[11] - (playerMatrix[10] * (float) Math.sqrt(1000.0));
        float dist1 =
                (float)
                        Math.sqrt(
                                ((turretX - refX) * (turretX - refX))
                                        + ((turretZ - refZ) * (turretZ - refZ)));
        float dist2 =
                (float)
                        Math.sqrt(
                                ((turretX - playerMatrix[3]) * (turretX - playerMatrix[3]))
                                        + ((turretZ - playerMatrix[11])
                                                * (turretZ - playerMatrix[11])));
        // The two distances always add up to at least the 31.62 gap between the player and that
        // point. The test passes only while the sum stays under 32, a thin ellipse along the
        // segment behind the player. A turret on that segment sums to 31.62 and passes.
        float totalDist = dist1 + dist2;
        float threshold = 31.0f;
        return (totalDist - threshold) < 1.0f;
    }

    /**
     * Checks if the player's aim hits a turret.
     *
     * @param turretX The x-coordinate of the turret
     * @param turretY The y-coordinate of the turret
     * @param turretZ The z-coordinate of the turret
     * @return True if the player hits the turret, false otherwise
     */
    private boolean checkHit(float turretX, float turretY, float turretZ) {
        float dist = ((playerMatrix[3] - turretX)
                        * (playerMatrix[3] - turretX))
                + ((playerMatrix[11] - turretZ) * (playerMatrix[11] - turretZ));
        // This projects a point at the turret's own distance along the same axis. The turret
        // counts as aimed at when it lies within sqrt(hitThreshold) of that point. At 10 units
        // away, a threshold of 2 allows about 1.41 units off-line and 20 allows about 4.47.
        float refX = playerMatrix[3] - (playerMatrix[2] * (float) Math.sqrt(dist));
        float refZ = playerMatrix[11] - (playerMatrix[10] * (float) Math.sqrt(dist));
        float distSq = ((refX - turretX) * (refX - turretX)) + ((refZ - turretZ) * (refZ - turretZ));
        // hitThreshold is compared against a squared distance, not a plain one.
        if (distSq < hitThreshold && (swordMode || gunMode)) {
            visible = true;
            if (gunMode) {
                pointer.setTranslation(turretX, turretY + 2.0f, turretZ);
                // Copying the player's x and z axis components, doubled, turns the marker to the
                // player's heading and keeps the 2x scale set in the constructor.
                pointer.setElement(0, playerMatrix[0] * 2.0f);
                pointer.setElement(2, playerMatrix[2] * 2.0f);
                pointer.setElement(8, playerMatrix[8] * 2.0f);
                pointer.setElement(10, playerMatrix[10] * 2.0f);
            }
            return true;
        }
        visible = false;
        pointer.setTranslation(0.0f, -40.0f, 0.0f);
        return false;
    }

    /**
     * Checks if a coordinate is outside the level or triggers tile interactions.
     *
     * @param playerX The x-coordinate of the player
     * @param playerZ The z-coordinate of the player
     * @return True if the coordinate is blocked, false otherwise
     */
    private boolean isBlocked(float playerX, float playerZ) {
        // Cells are 8 units wide with -60 at index 0. For example, x = -58 gives 0 and x = 58
        // gives 14.
        int gridX = (int) ((playerX + 60.0f) * 0.125f);
        int gridZ = (int) ((playerZ + 60.0f) * 0.125f);
        // The bounds test comes before any map read, so only indices 0 to 14 are ever read.
        if (playerX < -58.0f || playerX > 58.0f || playerZ < -58.0f || playerZ > 58.0f) {
            return true;
        }
        // Tile 5 acts as the exit only once killCount hits 20. Each turret adds one kill per spawn
        // slot and has 10 slots.
        if (collisionMap[gridZ][gridX] == 5 && killCount == 20) {
            ready = false;
            pickupCount++;
            // For the first 19 frames on the tile the level node sinks one unit per frame. From
            // frame 20 on, progress is saved every frame.
            if (pickupCount < 20) {
                // Move the level node down one step
                ModelCache.getChild2(9, 5).translate(0.0f, -1.0f, 0.0f);
            } else {
                // exitArmed is set only after the first save, so the message and level switch
                // happen from the following frame onward.
                if (exitArmed) {
                    PlayScene.messageVisible = true;
                    PlayScene.levelIndex = 3;
                }
                ModelCache.saveManager.save();
                exitArmed = true;
            }
            return false;
        }
        // Tile 7 sinks the player 0.7 per frame. It also pulls the camera rig 7% toward world x =
        // 0, z = 0 and lifts it 0.8.
        if (collisionMap[gridZ][gridX] == 7) {
            // Handle pit collision
            ready = false;
            playerMatrix[7] -= 0.7f;
            Engine.cameraRig.translate(
                    (0.0f - Engine.cameraRig.getElement(3)) * 0.07f,
                    0.8f,
                    (0.0f - Engine.cameraRig.getElement(11)) * 0.07f);
            Engine.cameraRig.lookAt(playerMatrix[3], playerMatrix[7], playerMatrix[11]);
            // Once the player drops below y = -5, the fall ends in a retry request.
            if (playerMatrix[7] < -5.0f) {
                PlayScene.retryPending = true;
                ready = true;
            }
        }
        return false;
    }

    /** Restores the player to its last valid position. */
    private void restoreCameraPosition() {
        camera.setTranslation(lastX, lastY, lastZ);
    }

    /**
     * Handles player movement, rotation and attack animations.
     *
     * @param deltaTime The time elapsed since the last frame
     * @param keyState The current input state
     */
    public final void update(int deltaTime, int keyState) {
        // Only one translation applies per frame, in the order forward, backward, strafe left,
        // strafe right. While fireReady is false during a sword attack, movement and turning are
        // blocked.
        if ((keyState & 1) != 0 && fireReady) {
            // Move forward
            lastX = playerMatrix[3];
            lastY = playerMatrix[7];
            lastZ = playerMatrix[11];
            // Speeds per time unit are 0.02 forward, 0.005 backward and 1/300 when strafing.
            camera.moveForward(deltaTime * 0.02f);
            camera.frame += deltaTime;
            // Each move keeps camera.frame in its own clip: forward 3001 to 3700, strafe left 2000
            // to 3000, strafe right 1001 to 2000. Backward runs up to 1000 and wraps to 1.
            if (camera.frame < 3001 || camera.frame > 3700) {
                camera.frame = 3001;
            }
            findSafeDirection();
        } else if ((keyState & 2) != 0 && fireReady) {
            // Move backward
            lastX = playerMatrix[3];
            lastY = playerMatrix[7];
            lastZ = playerMatrix[11];
            camera.moveBackward(deltaTime * 0.005f);
            camera.frame += deltaTime;
            if (camera.frame > 1000) {
                camera.frame = 1;
            }
            findSafeDirection();
        } else if ((keyState & 0x40) != 0 && fireReady) {
            // Strafe left
            lastX = playerMatrix[3];
            lastY = playerMatrix[7];
            lastZ = playerMatrix[11];
            camera.strafeLeft(deltaTime / 300.0f);
            camera.frame += deltaTime;
            if (camera.frame > 3000 || camera.frame < 2000) {
                camera.frame = 2000;
            }
            findSafeDirection();
        } else if ((keyState & 0x80) != 0 && fireReady) {
            // Strafe right
            lastX = playerMatrix[3];
            lastY = playerMatrix[7];
            lastZ = playerMatrix[11];
            camera.strafeRight(deltaTime / 300.0f);
            camera.frame += deltaTime;
            if (camera.frame > 2000 || camera.frame < 1001) {
                camera.frame = 1001;
            }
            findSafeDirection();
        }
        // Turning can combine with a translation in the same frame.
        if ((keyState & 4) != 0 && fireReady) {
            // Rotate left
            camera.rotateY(deltaTime / 20.0f);
            findSafeDirection();
        } else if ((keyState & 8) != 0 && fireReady) {
            // Rotate right
            camera.rotateYInverse(deltaTime / 20.0f);
            findSafeDirection();
        }
        if (shooting && swordMode) {
            // Attack in close-range mode
            shotInProgress = true;
            float dist = ((playerMatrix[3] - gunner1.getX())
                            * (playerMatrix[3] - gunner1.getX()))
                    + ((playerMatrix[11] - gunner1.getZ())
                            * (playerMatrix[11] - gunner1.getZ()));
            // Sword damage lands on every frame strictly inside the hit window and within 5 units
            // (25 squared). At 25 per frame, four such frames take a full-health turret to 0.
            if (gunner1Hit && camera.frame > windowStart && camera.frame < windowEnd
                    && dist < 25.0f) {
                bloodOnGunner1 = true;
                gunner1.health -= 25;
                health = gunner1.health;
                if (health < 0) {
                    gunner1.health = 0;
                    health = 0;
                }
            } else {
                // step() never sets both aim flags, so this path is the one where turret 2 may be
                // aimed, and dist is recomputed for it.
                dist = ((playerMatrix[3] - gunner2.getX())
                                * (playerMatrix[3] - gunner2.getX()))
                        + ((playerMatrix[11] - gunner2.getZ())
                                * (playerMatrix[11] - gunner2.getZ()));
            }
            if (gunner2Hit && camera.frame > windowStart && camera.frame < windowEnd
                    && dist < 25.0f) {
                hitFlag = true;
                gunner2.health -= 25;
                health = gunner2.health;
                if (health < 0) {
                    gunner2.health = 0;
                    health = 0;
                }
            }
            // The clip is forced into the chosen variant's range before it advances.
            if (camera.frame < rangeMin || camera.frame > rangeMax) {
                camera.frame = rangeMin;
            }
            camera.frame += deltaTime;
            levelTimer += deltaTime;
            // The attack ends when its timer passes fireDuration, which roughly matches the
            // variant's frame span. Clearing stageConfigured lets the next press pick a new
            // variant.
            if (levelTimer > fireDuration) {
                levelTimer = 0;
                shooting = false;
                shotInProgress = false;
                fireReady = true;
                stageConfigured = false;
            }
        } else if (shooting && gunMode) {
            // Attack in aimed mode
            groupFrame += deltaTime;
            // Gun firing loops the group over frames 5600 to 6700 for 1400 time units.
            if (groupFrame < 5600 || groupFrame > 6700) {
                groupFrame = 5600;
            }
            levelTimer += deltaTime;
            if (levelTimer > 1400) {
                levelTimer = 0;
                shooting = false;
                firing = false;
            }
        }
        // The idle clip 11001 to 13000 plays only with no keys held and no attack running.
        if (keyState == 0 && !shooting) {
            // Idle animation
            camera.frame += deltaTime;
            if (camera.frame < 11001 || camera.frame > 13000) {
                camera.frame = 11001;
            }
            findSafeDirection();
        }
        camera.node.animate(camera.frame);
        // The group animates only while firing and keeps its last frame once firing clears.
        if (gunMode && firing) {
            gunGroup.animate(groupFrame);
        }
    }

    /**
     * Handles input events for shooting and view toggling.
     *
     * @param key The input key code
     */
    public final void onInput(int key) {
        switch (key) {
            // Keys -5 and 53 both fire.
            case -5: // Fire key
            case 53:
                if (swordMode) {
                    // A sword swing widens the aim test to a squared 20 and locks movement until
                    // update() ends the attack. Repeated presses keep the variant already chosen.
                    hitThreshold = 20;
                    fireReady = false;
                    if (!stageConfigured) {
                        setSwordAttack(new Random().nextInt(3));
                        stageConfigured = true;
                    }
                } else if (gunMode) {
                    fireReady = true;
                    hitThreshold = 2;
                }
                shooting = true;
                firing = true;
                // Gun damage is applied once per press at 20 each, so five hits take a turret from
                // 100 to 0. No damage is dealt while the player is dead.
                if (gunner1Hit && gunMode && gunner1Shots < 9 && PlayScene.playerHealth > 0) {
                    bloodOnGunner1 = true;
                    gunner1.health -= 20;
                    health = gunner1.health;
                    if (health < 0) {
                        gunner1.health = 0;
                        health = 0;
                    }
                    if (gunner1.health == 0) {
                        gunner1.health = 0;
                        health = 0;
                    }
                }
                if (gunner2Hit && gunMode && gunner2Shots < 9 && PlayScene.playerHealth > 0) {
                    hitFlag = true;
                    gunner2.health -= 20;
                    health = gunner2.health;
                    if (health < 0) {
                        gunner2.health = 0;
                        health = 0;
                    }
                    if (gunner2.health == 0) {
                        gunner2.health = 0;
                        health = 0;
                    }
                }
                break;
            case 35: // Close-range mode key
                // Mode switches are ignored while a sword attack runs; only the sword path sets
                // shotInProgress.
                if (!shotInProgress) {
                    if (gunMode) {
                        gunMesh.setRenderingEnable(false);
                    }
                    if (!swordMode) {
                        swordMesh.setRenderingEnable(true);
                    }
                    swordMode = true;
                    gunMode = false;
                    break;
                }
                break;
            case 42: // Aimed mode key
                if (!shotInProgress) {
                    if (swordMode) {
                        swordMesh.setRenderingEnable(false);
                    }
                    if (!gunMode) {
                        gunMesh.setRenderingEnable(true);
                    }
                    swordMode = false;
                    gunMode = true;
                    break;
                }
                break;
            case 51: // Unused key
                break;
        }
    }

    /**
     * Chooses the frame range and hit window of the close-range attack animation.
     *
     * @param variant The attack variant index (0-2)
     */
    private void setSwordAttack(int variant) {
        // Each variant sets a clip range, a 200-frame hit window inside it, and a duration near
        // the clip span: 1400, 1000 and 800.
        switch (variant) {
            case 0:
                rangeMin = 8601;
                rangeMax = 10000;
                windowStart = 8800;
                windowEnd = 9000;
                fireDuration = 1400;
                break;
            case 1:
                rangeMin = 10001;
                rangeMax = 11000;
                windowStart = 10600;
                windowEnd = 10800;
                fireDuration = 1000;
                break;
            case 2:
                rangeMin = 14501;
                rangeMax = 15300;
                windowStart = 14700;
                windowEnd = 14900;
                fireDuration = 800;
                break;
        }
    }

    /** Determines a camera direction that keeps the camera inside the level bounds. */
    private void findSafeDirection() {
        // This probes points 4 to 9 units along a candidate axis. If any point leaves ±58, the
        // next candidate is tried in the order 0, 2, 1, 3, 0. The search ends when a whole probe
        // stays inside or after 9 tries, which leaves chaseState on the next candidate.
        float dx = 0.0f;
        float dz = 0.0f;
        int distance = 4;
        int attempts = 0;
        boolean searching = true;
        chaseState = 0;
        while (searching) {
            attempts++;
            switch (chaseState) {
                case 0:
                    for (distance = 4; distance < 10; distance++) {
                        dx = playerMatrix[3] + (playerMatrix[2] * distance);
                        dz = playerMatrix[11] + (playerMatrix[10] * distance);
                        if (dx < -58.0f || dx > 58.0f || dz < -58.0f || dz > 58.0f) {
                            chaseState = 2;
                            break;
                        }
                    }
                    break;
                case 1:
                    for (distance = 4; distance < 10; distance++) {
                        dx = playerMatrix[3] - (playerMatrix[2] * distance);
                        dz = playerMatrix[11] - (playerMatrix[10] * distance);
                        if (dx < -58.0f || dx > 58.0f || dz < -58.0f || dz > 58.0f) {
                            chaseState = 3;
                            break;
                        }
                    }
                    break;
                case 2:
                    for (distance = 4; distance < 10; distance++) {
                        dx = playerMatrix[3] + (playerMatrix[0] * distance);
                        dz = playerMatrix[11] + (playerMatrix[8] * distance);
                        if (dx < -58.0f || dx > 58.0f || dz < -58.0f || dz > 58.0f) {
                            chaseState = 1;
                            break;
                        }
                    }
                    break;
                case 3:
                    for (distance = 4; distance < 10; distance++) {
                        dx = playerMatrix[3] - (playerMatrix[0] * distance);
                        dz = playerMatrix[11] - (playerMatrix[8] * distance);
                        if (dx < -58.0f || dx > 58.0f || dz < -58.0f || dz > 58.0f) {
                            chaseState = 0;
                            break;
                        }
                    }
                    break;
            }
            // distance reaches 10 only when no probe point was out of bounds.
            if (distance < 10 && attempts <= 8) {
            } else {
                searching = false;
            }
        }
    }

    /** Renders the scene components. */
    public final void draw() {
        gunner1.render();
        gunner2.render();
        // The marker shows only while a turret is aimed at in gun mode.
        if (visible && gunMode) {
            pointer.render();
        }
        bloodEffect.render();
        floorNode.render();
        if (PlayScene.playerHealth == 0) {
            playerBlood.render();
        }
        healthPickup.render();
        effectNode.render();
    }

    /** Resets the scene for a new game. */
    public final void start() {
        gunner2.range = 2000;
        gunner1.range = 2000;
        killCount = 0;
        gunMesh.setRenderingEnable(false);
        swordMesh.setRenderingEnable(false);
        fireReady = true;
        camera.frame = 0;
        camera.setTranslation(-10.0f, 3.0f, 48.0f);
        ready = true;
        hitFlag = false;
        bloodOnGunner1 = false;
        gunner2Shots = 0;
        gunner1Shots = 0;
        gunner1Shots = 0;
        gunner2Shots = 0;
        killCount = 0;
        gunner2Index = 0;
        gunner1Index = 0;
        pickupCount = 0;
        shotInProgress = false;
        firing = false;
        gunner2Hit = false;
        gunner1Hit = false;
        gunner1.setTranslation(xPositionsA[0], 4.0f, xPositionsA[1]);
        gunner2.setTranslation(xPositionsB[0], 4.0f, xPositionsB[1]);
        gunner1.health = 100;
        gunner2.health = 100;
        gunner1.removed = false;
        gunner2.removed = false;
        gunner1.defeated = 0;
        gunner2.defeated = 0;
        // This loads saved progress, then returns the exit node to its origin, undoing the descent
        // made in isBlocked.
        ModelCache.saveManager.load();
        ModelCache.getChild2(9, 5).setTranslation(0.0f, 0.0f, 0.0f);
        healthPickup.setTranslation(-10.0f, 4.0f, -4.0f);
        stepCount = 0;
        bloodEffect.setTranslation(-300.0f, 0.0f, 0.0f);
        PlayScene.retryPending = false;
        exitArmed = false;
        effectActive = false;
        effectNode.setTranslation(-200.0f, -500.0f, 200.0f);
        effectNode.frame = 0;
        effectNode.setRenderingEnabled(true);
    }
}
