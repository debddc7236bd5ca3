// Stand-in for ARCore's HitResult: where a ray met a trackable.
package com.google.ar.core;

public final class HitResult {
    private final Pose hitPose;
    private final float distance;
    private final Trackable trackable;

    HitResult(Pose hitPose, float distance, Trackable trackable) {
        this.hitPose = hitPose;
        this.distance = distance;
        this.trackable = trackable;
    }

    public Pose getHitPose() {
        return hitPose;
    }

    public float getDistance() {
        return distance;
    }

    public Trackable getTrackable() {
        return trackable;
    }
}
