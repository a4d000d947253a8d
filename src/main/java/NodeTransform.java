import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * Represents a transformable node in the game, managing position, rotation, and scale.
 * Contains methods for updating, rendering, and manipulating nodes and cameras.
 */
public class NodeTransform {
    protected static Transform tempTransform = new Transform();
    protected float[] matrix = new float[16];
    protected Node node = null;
    int frame = 435;

    /**
     * Creates a new NodeTransform for a given node and initializes it as an identity transformation matrix.
     *
     * @param node the M3G node to manage
     */
    public NodeTransform(Node node) {
        this.node = node;
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
    }

    /**
     * Applies the transformation matrix of this node to the provided Transform.
     *
     * @param transform the M3G Transform to update
     */
    public final void writeTo(Transform transform) {
        transform.set(matrix);
    }

    /** Creates a new NodeTransform with an identity transformation matrix. */
    public NodeTransform() {
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
    }

    /**
     * Orients the matrix to face a target point (raised by 3 units) and copies it
     * into the shared transform.
     *
     * @param targetX the x-coordinate of the target point
     * @param targetY the y-coordinate of the target point
     * @param targetZ the z-coordinate of the target point
     */
    public final void lookAt(float targetX, float targetY, float targetZ) {
        float dx = targetX - matrix[3];
        float dy = (targetY - matrix[7]) + 3.0f;
        float dz = targetZ - matrix[11];
        float invLen = 1.0f / (float) Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));

        float fx = dx * -invLen;
        float fy = dy * -invLen;
        float fz = dz * -invLen;

        float rightX = -fz;

        matrix[1] = (0.0f * fz) - (fx * fy);
        matrix[5] = (fx * fx) - (rightX * fz);
        matrix[9] = (rightX * fy) - (0.0f * fx);
        matrix[0] = rightX;
        matrix[4] = 0.0f;
        matrix[8] = fx;
        matrix[2] = -fx;
        matrix[6] = -fy;
        matrix[10] = -fz;

        tempTransform.set(matrix);
    }

    /**
     * Sets whether the node should be rendered.
     *
     * @param enabled true to enable rendering, false to disable
     */
    public final void setRenderingEnabled(boolean enabled) {
        node.setRenderingEnable(enabled);
    }

    /** Applies the transformation matrix to the node and renders it. */
    public void render() {
        tempTransform.set(matrix);
        Engine.graphics3D.render(node, tempTransform);
    }

    /**
     * Updates the node's animation frame and renders it, wrapping the frame if it exceeds the specified maximum.
     *
     * @param maxFrame the maximum frame number before wrapping
     */
    public final void animateWrapped(int maxFrame) {
        frame += Engine.frameDelta / 10;
        if (frame > maxFrame) {
            frame = 0;
        }
        node.animate(frame);
        tempTransform.set(matrix);
        Engine.graphics3D.render(node, tempTransform);
    }

    /**
     * Advances the node's animation frame by a specified amount.
     *
     * @param amount the number of frames to advance
     */
    public final void advanceFrame(int amount) {
        frame += amount;
        node.animate(frame);
    }

    /**
     * Scales the transformation matrix by the specified factors.
     *
     * @param scaleX the scaling factor along the x-axis
     * @param scaleY the scaling factor along the y-axis
     * @param scaleZ the scaling factor along the z-axis
     */
    public final void postScale(float scaleX, float scaleY, float scaleZ) {
        tempTransform.set(matrix);
        tempTransform.postScale(scaleX, scaleY, scaleZ);
        tempTransform.get(matrix);
    }

    /**
     * Sets the scaling components of the transformation matrix.
     *
     * @param scaleX the scaling factor along the x-axis
     * @param scaleY the scaling factor along the y-axis
     * @param scaleZ the scaling factor along the z-axis
     */
    public final void setScale(float scaleX, float scaleY, float scaleZ) {
        matrix[0] = scaleX;
        matrix[5] = scaleY;
        matrix[10] = scaleZ;
    }

    /**
     * Applies a rotation to the transformation matrix.
     *
     * @param angle the rotation angle in degrees
     * @param axisX the x-component of the rotation axis
     * @param axisY the y-component of the rotation axis
     * @param axisZ the z-component of the rotation axis
     */
    public final void postRotate(float angle, float axisX, float axisY, float axisZ) {
        tempTransform.set(matrix);
        tempTransform.postRotate(angle, axisX, axisY, axisZ);
        tempTransform.get(matrix);
    }

    /**
     * Sets the translation components of the transformation matrix.
     *
     * @param x the x-component of the translation
     * @param y the y-component of the translation
     * @param z the z-component of the translation
     */
    public final void setTranslation(float x, float y, float z) {
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;
    }

    /**
     * Translates the transformation matrix by a specified amount.
     *
     * @param deltaX the change in the x-component
     * @param deltaY the change in the y-component
     * @param deltaZ the change in the z-component
     */
    public final void translateBy(float deltaX, float deltaY, float deltaZ) {
        matrix[3] += deltaX;
        matrix[7] += deltaY;
        matrix[11] += deltaZ;
    }

    /** @return the x-component of the translation */
    public final float getX() {
        return matrix[3];
    }

    /** @return the y-component of the translation */
    public final float getY() {
        return matrix[7];
    }

    /** @return the z-component of the translation */
    public final float getZ() {
        return matrix[11];
    }

    /**
     * Sets a specific element in the transformation matrix.
     *
     * @param index the index of the matrix element (0-15)
     * @param value the new value to set
     */
    public final void setElement(int index, float value) {
        matrix[index] = value;
    }

    /**
     * Gets a specific element from the transformation matrix.
     *
     * @param index the index of the matrix element (0-15)
     * @return the value at the specified index
     */
    public final float getElement(int index) {
        return matrix[index];
    }

    /** Resets the rotation and scale part to identity and clears the z translation. */
    public final void resetIdentity() {
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[4] = 0.0f;
        matrix[6] = 0.0f;
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
        matrix[11] = 0.0f;
    }

    /**
     * Moves the node forward in the direction it is facing.
     *
     * @param distance the distance to move
     */
    public final void moveForward(float distance) {
        matrix[3] -= matrix[2] * distance;
        matrix[11] -= matrix[10] * distance;
    }

    /**
     * Moves the node backward in the direction it is facing.
     *
     * @param distance the distance to move
     */
    public final void moveBackward(float distance) {
        matrix[3] += matrix[2] * distance;
        matrix[11] += matrix[10] * distance;
    }

    /**
     * Moves the node left relative to its orientation.
     *
     * @param distance the distance to move
     */
    public final void strafeLeft(float distance) {
        matrix[3] -= matrix[0] * distance;
        matrix[11] -= matrix[8] * distance;
    }

    /**
     * Moves the node right relative to its orientation.
     *
     * @param distance the distance to move
     */
    public final void strafeRight(float distance) {
        matrix[3] += matrix[0] * distance;
        matrix[11] += matrix[8] * distance;
    }

    /**
     * Moves the node down along the y-axis.
     *
     * @param distance the distance to move
     */
    public final void moveDown(float distance) {
        matrix[7] -= distance;
    }

    /**
     * Rotates the node around the y-axis.
     *
     * @param angle the rotation angle in degrees
     */
    public final void rotateY(float angle) {
        tempTransform.set(matrix);
        tempTransform.postRotate(angle, 0.0f, 1.0f, 0.0f);
        tempTransform.get(matrix);
    }

    /** @return the transformation matrix */
    public final float[] getMatrix() {
        return matrix;
    }

    /**
     * Rotates the node around the y-axis in the opposite direction.
     *
     * @param angle the rotation angle in degrees
     */
    public final void rotateYInverse(float angle) {
        tempTransform.set(matrix);
        tempTransform.postRotate(angle, 0.0f, -1.0f, 0.0f);
        tempTransform.get(matrix);
    }

    /** Updates the matrix to reflect the composite transformation of the node in the hierarchy. */
    public final void refreshFromNode() {
        tempTransform.set(matrix);
        node.getCompositeTransform(tempTransform);
        tempTransform.get(matrix);
    }
}
