// Stand-in for ARCore's Plane: the device's floor, horizontal and facing up, at y = 0.
package com.google.ar.core;

public final class Plane implements Trackable {
    public enum Type {
        HORIZONTAL_UPWARD_FACING
    }

    /** Half the floor's side in metres: the floor spans -5..5 on x and z. */
    static final float HALF_EXTENT = 5f;

    public Type getType() {
        return Type.HORIZONTAL_UPWARD_FACING;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    /** Whether the pose's position lies on the floor (its height is ignored). */
    public boolean isPoseInPolygon(Pose pose) {
        return Math.abs(pose.tx()) <= HALF_EXTENT && Math.abs(pose.tz()) <= HALF_EXTENT;
    }
}
