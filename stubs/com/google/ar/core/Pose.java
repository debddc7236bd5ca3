// Stand-in for ARCore's Pose: a rigid transform (translation and unit rotation quaternion).
package com.google.ar.core;

public final class Pose {
    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        float length = (float) Math.sqrt(rotation[0] * rotation[0] + rotation[1] * rotation[1]
                + rotation[2] * rotation[2] + rotation[3] * rotation[3]);
        this.rotation = new float[] {rotation[0] / length, rotation[1] / length, rotation[2] / length, rotation[3] / length};
    }

    public static Pose makeTranslation(float x, float y, float z) {
        return new Pose(new float[] {x, y, z}, new float[] {0, 0, 0, 1});
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }

    /** The pose applied after other: this * other. */
    public Pose compose(Pose other) {
        float[] q = rotation;
        float[] r = other.rotation;
        float[] combined = {
            q[3] * r[0] + q[0] * r[3] + q[1] * r[2] - q[2] * r[1],
            q[3] * r[1] - q[0] * r[2] + q[1] * r[3] + q[2] * r[0],
            q[3] * r[2] + q[0] * r[1] - q[1] * r[0] + q[2] * r[3],
            q[3] * r[3] - q[0] * r[0] - q[1] * r[1] - q[2] * r[2]};
        return new Pose(transformPoint(other.translation), combined);
    }

    public Pose inverse() {
        float[] conjugate = {-rotation[0], -rotation[1], -rotation[2], rotation[3]};
        Pose unrotated = new Pose(new float[] {0, 0, 0}, conjugate);
        float[] moved = unrotated.rotateVector(translation);
        return new Pose(new float[] {-moved[0], -moved[1], -moved[2]}, conjugate);
    }

    public float[] rotateVector(float[] vector) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        // v' = v + 2w (q x v) + 2 q x (q x v)
        float cx = y * vector[2] - z * vector[1];
        float cy = z * vector[0] - x * vector[2];
        float cz = x * vector[1] - y * vector[0];
        return new float[] {
            vector[0] + 2 * (w * cx + y * cz - z * cy),
            vector[1] + 2 * (w * cy + z * cx - x * cz),
            vector[2] + 2 * (w * cz + x * cy - y * cx)};
    }

    public float[] transformPoint(float[] point) {
        float[] rotated = rotateVector(point);
        return new float[] {rotated[0] + translation[0], rotated[1] + translation[1], rotated[2] + translation[2]};
    }

    /** The local axis (0 x, 1 y, 2 z) in world space, scaled. */
    public float[] getTransformedAxis(int axis, float scale) {
        float[] unit = new float[3];
        unit[axis] = scale;
        return rotateVector(unit);
    }

    /** Column-major 4x4 matrix, as OpenGL expects. */
    public void toMatrix(float[] matrix, int offset) {
        float[] xAxis = getTransformedAxis(0, 1f), yAxis = getTransformedAxis(1, 1f), zAxis = getTransformedAxis(2, 1f);
        float[][] columns = {xAxis, yAxis, zAxis, translation};
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 3; row++) matrix[offset + column * 4 + row] = columns[column][row];
            matrix[offset + column * 4 + 3] = column == 3 ? 1f : 0f;
        }
    }
}
