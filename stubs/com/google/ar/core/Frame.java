// Stand-in for ARCore's Frame: one camera image with the camera's pose and hit tests on the floor.
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Frame {
    private final Camera camera;
    private final Plane floor;
    private final boolean displayGeometryChanged;

    Frame(Camera camera, Plane floor, boolean displayGeometryChanged) {
        this.camera = camera;
        this.floor = floor;
        this.displayGeometryChanged = displayGeometryChanged;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    /** The camera image fills the display unrotated, so display UVs are texture UVs. */
    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        outUvCoords.put(uvCoords.duplicate());
        outUvCoords.rewind();
    }

    /** Casts the ray through pixel (x, y) onto the floor; empty when it misses or is not tracking. */
    public List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        if (camera.getTrackingState() != TrackingState.TRACKING) return hits;
        Pose pose = camera.getPose();
        float[] direction = camera.rayDirection(x, y);
        if (direction[1] >= 0) return hits;
        float along = -pose.ty() / direction[1];
        if (along <= 0) return hits;
        Pose hit = Pose.makeTranslation(pose.tx() + direction[0] * along, 0f, pose.tz() + direction[2] * along);
        if (!floor.isPoseInPolygon(hit)) return hits;
        float length = (float) Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);
        hits.add(new HitResult(hit, along * length, floor));
        return hits;
    }
}
