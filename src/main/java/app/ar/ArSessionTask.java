/*
 * Runs session work for the renderer. Kind 0 reads the anchor state. Any other kind moves the room
 * anchor to the last hit pose, which needs a placed anchor, a hit pose, a live session and active
 * tracking, and then posts placementChanged with the new state.
 */
package app.ar;

import android.util.Log;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import app.util.Exceptions;

public final class ArSessionTask implements Work {
    public final ArWheelRenderer owner;
    public final int kind;

    public ArSessionTask(ArWheelRenderer owner, int kind) {
        this.kind=kind;
        this.owner=owner;
    }

    @Override
    public Object run() {
        switch (kind) {
            case 0 -> {
                return owner.getAnchorState();
            }
            default -> {
                if (owner.roomAnchor==null) { Exceptions.throwIllegalState("Place a room center first."); return null; }
                if (owner.hitPose==null) { Exceptions.throwIllegalState("A horizontal hit-test is required before translation."); return null; }
                // Holds the session host's lock while reading the session and replacing the
                // anchor.
                synchronized (owner.sessionHost.lock) {
                    Session session=owner.sessionHost.getSession(); if (session==null) throw new IllegalStateException("The ARCore session is unavailable.");
                    if (owner.currentFrame==null||owner.currentFrame.getCamera().getTrackingState()!=TrackingState.TRACKING) throw new IllegalStateException("Camera tracking is not ready for translation.");
                    // The new anchor is created before the previous one is detached, so roomAnchor
                    // is never left null, and if createAnchor throws the old anchor stays in
                    // place. Only the hit translation is kept; its rotation is dropped.
                    Anchor previous=owner.roomAnchor; owner.roomAnchor=session.createAnchor(Pose.makeTranslation(owner.hitPose.tx(),owner.hitPose.ty(),owner.hitPose.tz())); previous.detach();
                }
                Log.i("ObtevioAR","Room center translated"); var state=owner.getAnchorState(); owner.postEvent("placementChanged",state); return state;
            }
        }
    }
}
