/*
 * Executes one AR command, chosen by kind, against the owner's renderer, reading optional numeric
 * arguments from args with a default for each command. Kinds 0 and 1 forward to relief upload and
 * a plane hit test. Kinds 2 and 3 place the room centre. Kinds 4 and 5 change north or the wheel
 * diameter of an already placed centre and post a placementChanged event. Any other kind records a
 * touch azimuth. Each argument read falls back to its default when args is null.
 */
package app.ar;

import android.os.SystemClock;

import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import java.util.Map;

import app.util.Exceptions;

/** Runs placement, hit-test and relief commands against the renderer. */
public final class ArCommandTask implements Work {
    public final int kind;
    public final SpatialArView owner;
    public final Map<?,?> args;

    /**
     * Fixes kind at 0, so tasks built with this constructor always apply relief bytes.
     */
    public ArCommandTask(SpatialArView owner, Map<?,?> args) {
        this.kind = 0;
        this.owner = owner;
        this.args = args;
    }

    @Override public Object run() {
        switch (kind) {
            case 0: {
                return owner.renderer.applyReliefBytes(args);
            }
            case 1: {
                // Both coordinates default to 0.5 when args is null or lacks the key.
                return owner.renderer.hitTestPlane(
                        SpatialArView.numberOrDefault(args==null?null:args.get("x"),0.5),
                        SpatialArView.numberOrDefault(args==null?null:args.get("y"),0.5));
            }
            case 2: {
                // The default of -1 fails the height check below, so a missing height is rejected.
                // Accepted heights run from 0 to 0.5 metres, and a current frame with active
                // tracking is also required.
                double height=SpatialArView.numberOrDefault(args==null?null:args.get("cameraHeightMeters"),-1);
                double north=SpatialArView.numberOrDefault(args==null?null:args.get("northAzimuthDegrees"),0);
                double diameter=SpatialArView.numberOrDefault(args==null?null:args.get("diameterMeters"),3.0);
                if (!Double.isFinite(height)||height<0||height>0.5||owner.renderer.currentFrame==null||owner.renderer.currentFrame.getCamera().getTrackingState()!=TrackingState.TRACKING) { Exceptions.throwIllegalState("Stable tracking and a valid camera height are required."); return null; }
                Pose pose=owner.renderer.currentFrame.getCamera().getPose();
                // Rejects unless the camera's local z axis, expressed in world space, points
                // mostly upward, with a y component above 0.85.
                if (pose.getTransformedAxis(2,1f)[1]<=0.85f) { Exceptions.throwIllegalState("Hold the phone screen facing up above the centre."); return null; }
                // Temporarily replaces hitPose with a point height metres straight below the
                // camera so that placeRoomCenter uses it. The finally block restores the earlier
                // pose even when placement throws. Example: a camera y of 1.2 and a height of 0.3
                // give a placement point at y 0.9.
                var previous=owner.renderer.hitPose;
                try { owner.renderer.hitPose=Pose.makeTranslation(pose.tx(),pose.ty()-(float)height,pose.tz()); return owner.renderer.placeRoomCenter(north,diameter); }
                finally { owner.renderer.hitPose=previous; }
            }
            case 3: {
                // Places the centre at the existing hitPose, with a default diameter of 1.8 rather
                // than the 3.0 used by kind 2.
                return owner.renderer.placeRoomCenter(
                        SpatialArView.numberOrDefault(args==null?null:args.get("northAzimuthDegrees"),0),
                        SpatialArView.numberOrDefault(args==null?null:args.get("diameterMeters"),1.8));
            }
            case 4: {
                double north=SpatialArView.numberOrDefault(args==null?null:args.get("northAzimuthDegrees"),0);
                if (owner.renderer.roomAnchor==null) { Exceptions.throwIllegalState("Place a room center first."); return null; }
                if (!Double.isFinite(north)) { Exceptions.throwIllegalArgument("North must be finite."); return null; }
                // North is stored after ArWheelRenderer.normalizeDegrees. The same state object is
                // posted as the event and returned.
                owner.renderer.northAzimuth=ArWheelRenderer.normalizeDegrees(north);
                var state=owner.renderer.getAnchorState(); owner.renderer.postEvent("placementChanged",state); return state;
            }
            case 5: {
                double diameter=SpatialArView.numberOrDefault(args==null?null:args.get("diameterMeters"),3.0);
                if (owner.renderer.roomAnchor==null) { Exceptions.throwIllegalState("Place a room center first."); return null; }
                // Zero, negative, NaN and infinite diameters are rejected before any state
                // changes.
                if (!Double.isFinite(diameter)||diameter<=0) { Exceptions.throwIllegalArgument("Diameter must be finite and positive."); return null; }
                owner.renderer.wheelDiameter=diameter;
                var state=owner.renderer.getAnchorState(); owner.renderer.postEvent("placementChanged",state); return state;
            }
            default: {
                // localDeg defaults to 0 and is normalised before it is stored for the renderer.
                owner.renderer.pendingTouchAzimuth=ArWheelRenderer.normalizeDegrees(
                        SpatialArView.numberOrDefault(args==null?null:args.get("localDeg"),0));
                SystemClock.elapsedRealtime();
                return null;
            }
        }
    }

    /**
     * Lets the caller choose kind. Values outside 0 to 5 fall to the default touch-azimuth branch.
     */
    public ArCommandTask(SpatialArView owner, Map<?,?> args, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.args = args;
    }
}
