/*
 * Drives one enemy model that turns to face the player, walks toward it from mid range, runs an
 * attack cycle at close range that lowers PlayScene.playerHealth, and runs a death cycle once
 * health reaches zero. Each update reads the shared player matrix and picks an animation frame
 * from one of three bands: 0–1000 for walking, 1001–2999 for attacking and 3000–3990 for dying. It
 * then passes that frame to the node's animate call.
 */
import javax.microedition.m3g.Node;

public final class Enemy2
        extends NodeTransform {

    public byte health = (byte) 100;
    public int yOffset;
    private float distSq;
    private boolean chasing;
    /**
     * Player matrix shared by reference with the caller; elements 3 and 11 are read on each update
     * as the player's x and z.
     */
    private float[] playerPos;
    public byte lives;
    public boolean dead;
    public boolean attacking;
    /**
     * Movement and attack logic run only while this is 0; a finished death sets it to 1.
     */
    public int state;
    private boolean wandering;

    public Enemy2(float[] playerMatrix, Node model) {
        float[] coords = {
                20.0F, 20.0F, 20.0F, -1.0F, 48.0F, -84.0F, 70.0F,
                -84.0F, -43.0F, -23.0F, -25.0F, -21.0F, -40.0F,
                65.0F, -40.0F, 43.0F, 91.0F, 60.0F, 91.0F, 51.0F,
                -200.0F, -210.0F, -200.0F, -210.0F
        };
        node = model;
        playerPos = playerMatrix;
        setTranslation(-10.0F, 0.0F, -50.0F);
        lives = (byte) 12;
    }

    public final void update(int delta) {
        // Squared distance on the x–z plane only, so height is ignored; e.g. dx 20 and dz 20 give
        // 800, just outside the chase limit below.
        distSq = ((playerPos[3] - getX()) *
                            (playerPos[3] - getX())) +
                            ((playerPos[11] - getZ()) *
                            (playerPos[11] - getZ()));
        lookAt(playerPos[3], yOffset, playerPos[11]);
        float playerDistSq = ((playerPos[3] - matrix[3]) *
                            (playerPos[3] - matrix[3])) +
                            ((playerPos[11] - matrix[11]) *
                            (playerPos[11] - matrix[11]));
        if (state == 0 && health > 0) {
            if (chasing) {
                if (distSq < 800.0F) {
                    if (playerDistSq > 35.0F) {
                        // Step length scales with delta, e.g. delta 50 gives 0.5 units, so walking
                        // speed does not depend on frame rate.
                        moveForward(-delta * 0.01F);
                        frame += delta;
                        if (wandering && frame > 2999) {
                            frame = 0;
                        } else if (frame > 1000 && !attacking) {
                            frame = 0;
                            wandering = false;
                        }

                        if (attacking && frame > 2999) {
                            attacking = false;
                        }
                    }
                }
            }

            // Inside a squared distance of 5 the enemy takes a fixed step of the opposite sign to
            // the chase step, pushing it off the player.
            if (playerDistSq < 5.0F) {
                moveForward((float) 2);
            }

            if (playerDistSq < 75.0F) {
                chasing = false;
                frame += delta;
                wandering = true;
                if (frame > 2999 || frame < 1001) {
                    frame = 1001;
                    wandering = true;
                }

                // Every update whose frame lands in 1201–1399 or 2101–2199 deals 4 damage, so the
                // number of hits per swing depends on delta; 80 health lasts 20 hits.
                if (frame > 1200 && frame < 1400 || frame > 2100
                        && frame < 2200) {
                    if (playerDistSq < 75.0F && PlayScene.playerHealth > 0) {
                        attacking = true;
                        PlayScene.playerHealth -= 4;
                        if (MainMIDlet.vibrationEnabled) {
                            MainMIDlet.vibrate();
                        }

                        if (PlayScene.playerHealth < 0) {
                            PlayScene.playerHealth = 0;
                        }
                    }
                }
            } else {
                chasing = true;
            }
        }

        // This check ignores state; frame is raised to at least 3000 and advanced until it passes
        // 3990, and the return skips the final animate call.
        if (health == 0) {
            chasing = false;
            frame += delta;
            if (frame < 3000) {
                frame = 3000;
            }

            if (frame > 3990) {
                dead = true;
                --lives;
                state = 1;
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
