// Stand-in for ARCore's Camera: a pinhole camera with a 60 degree vertical field of view.
package com.google.ar.core;

public final class Camera {
    static final double VERTICAL_FIELD_OF_VIEW_DEGREES = 60.0;

    private final Pose pose;
    private final TrackingState trackingState;
    private final int width;
    private final int height;

    Camera(Pose pose, TrackingState trackingState, int width, int height) {
        this.pose = pose;
        this.trackingState = trackingState;
        this.width = width;
        this.height = height;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    /** World to camera, column-major. */
    public void getViewMatrix(float[] matrix, int offset) {
        pose.inverse().toMatrix(matrix, offset);
    }

    /**
     * Built from a fixed 60 degree vertical field of view and the display size, not from the
     * device camera's intrinsics as in ARCore.
     */
    public void getProjectionMatrix(float[] matrix, int offset, float near, float far) {
        float focal = (float) (1.0 / Math.tan(Math.toRadians(VERTICAL_FIELD_OF_VIEW_DEGREES) / 2));
        java.util.Arrays.fill(matrix, offset, offset + 16, 0f);
        matrix[offset] = focal * height / width;
        matrix[offset + 5] = focal;
        matrix[offset + 10] = -(far + near) / (far - near);
        matrix[offset + 11] = -1f;
        matrix[offset + 14] = -2f * far * near / (far - near);
    }

    /** The world-space direction of the ray through pixel (x, y). */
    float[] rayDirection(float x, float y) {
        double focal = (height / 2.0) / Math.tan(Math.toRadians(VERTICAL_FIELD_OF_VIEW_DEGREES) / 2);
        return pose.rotateVector(new float[] {(float) ((x - width / 2.0) / focal), (float) (-(y - height / 2.0) / focal), -1f});
    }
}
