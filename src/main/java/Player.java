/*
 * Drives one enemy that charges the player, attacks at close range and plays a death sequence, all
 * from one animation clock. update runs the charge and attack logic only in phase 0; the death
 * branch sets phase 1.
 */
import javax.microedition.m3g.Node;

public final class Player extends NodeTransform {

    private boolean charging;
    private float distanceSq;
    private float[] playerMatrix;

    public byte health = 100;
    public byte lives;

    public boolean shooting;
    public boolean looping;
    public boolean finished;
    public int phase;

    public Player(float[] matrix, Node mesh) {
        this.node = mesh;
        this.playerMatrix = matrix;
        setTranslation(-10.0f, 0.0f, -50.0f);
        lives = 12;
    }

    public final void update(int time, int enemyState) {
        distanceSq = (playerMatrix[3] - getX()) * (playerMatrix[3] - getX())
                + (playerMatrix[11] - getZ()) * (playerMatrix[11] - getZ());
        lookAt(playerMatrix[3], 0, playerMatrix[11]);

        float distSq = (playerMatrix[3] - this.matrix[3]) * (playerMatrix[3] - this.matrix[3])
                + (playerMatrix[11] - this.matrix[11]) * (playerMatrix[11] - this.matrix[11]);

        // Charge while between 5 and about 31.6 units away, stepping moveForward by -time*0.01 (50
        // gives -0.5).
        if (phase == 0) {
            if (charging && distanceSq < 1000.0f && distSq > 25 && health > 0) {
                moveForward(-time * 0.01f);
                frame += time;

                // While looping, the clock runs to 2999; otherwise it wraps past 1000 unless a
                // shot is still playing.
                if (looping && frame > 2999) {
                    frame = 0;
                } else if (frame > 1000 && !shooting) {
                    frame = 0;
                    looping = false;
                }

                if (shooting && frame > 5999) {
                    shooting = false;
                }
            }

            // Inside 5 units, moveForward with the opposite sign to the charge step.
            if (distSq < 25) {
                moveForward(2.0f);
            }

            // Attack: with enemyState 1 inside about 7.4 units, the clock is held in 1001 to 2001,
            // and each update in 1601 to 1701 costs the player 4 health, clamped at zero.
            if (distSq < 55 && enemyState == 1 && health > 0) {
                charging = false;
                frame += time;
                looping = true;
                if (frame > 2001 || frame < 1001) {
                    frame = 1001;
                }
                if (frame > 1601 && frame < 1701 && PlayScene.playerHealth > 0) {
                    shooting = true;
                    PlayScene.playerHealth -= 4;
                    if (MainMIDlet.vibrationEnabled) {
                        MainMIDlet.vibrate();
                    }

                    if (PlayScene.playerHealth < 0) {
                        PlayScene.playerHealth = 0;
                    }
                }
            }
            else {
                charging = true;
            }
        }

        // Death raises the clock to at least 2001; past 2490 it flags finished, takes a life and
        // sets phase 1 before returning.
        if (health == 0) {
            charging = false;
            if (frame < 2001) {
                frame = 2001;
            }
            frame += time;

            if (frame > 2490) {
                finished = true;
                lives--;
                phase = 1;
                return;
            }
        }
        if (frame != 2500) {
            node.animate(frame);
        }
    }

    public final void render() {
        tempTransform.set(matrix);
        Engine.graphics3D.render(node, tempTransform);
    }
}
