/*
 * Turns raw touch events into renderer tasks queued on the GL view. A single-pointer down or move
 * becomes a swipe task, and a release becomes a tap task flagged as single or double. Multi-touch,
 * cancel and the end of a multi-touch gesture queue a view command instead. Coordinates are
 * normalised to the view size.
 */
package app.ar;

import android.view.MotionEvent;
import android.view.View;

/** Forwards touches on the AR surface to the GL thread as press, drag, tap and cancel commands. */
public final class ArTouchListener implements View.OnTouchListener {
    public final SpatialArView owner;

    public ArTouchListener(SpatialArView owner) {
        this.owner = owner;
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
        // Consumes events without acting once the view is disposed or while gestures are off, so
        // the touches are not passed on to other handlers.
        if (owner.disposed || !owner.surfaceGesturesEnabled) return true;
        if (view.getParent()!=null) view.getParent().requestDisallowInterceptTouchEvent(true); owner.scaleDetector.onTouchEvent(event);
        // Any second pointer marks the gesture as multi-touch. Later single-pointer moves still
        // feed swipes, but the final release is handled as the end of the gesture, not as a tap.
        int action=event.getActionMasked(); if (event.getPointerCount()>1 || action==MotionEvent.ACTION_POINTER_DOWN) { owner.gestureActive=true; owner.glView.queueEvent(new ViewCommand(owner.renderer, 0)); return true; }
        // Dividing by the view size gives values from 0 to 1. A zero-sized view maps to 0.5.
        float x=event.getX(),y=event.getY(); double nx=owner.glView.getWidth()==0?0.5:x/owner.glView.getWidth(),ny=owner.glView.getHeight()==0?0.5:y/owner.glView.getHeight(); long now=System.currentTimeMillis();
        if (action==MotionEvent.ACTION_DOWN) { owner.gestureActive=false; owner.glView.queueEvent(new SwipeTask(owner, nx,ny,now,0)); return true; }
        if (action==MotionEvent.ACTION_MOVE) { owner.glView.queueEvent(new SwipeTask(owner, nx,ny,now,1)); return true; }
        // A double tap needs the release to fall within doubleTapTimeout of the previously stored
        // tap and within the squared slop distance. After a double tap, lastTimestamp becomes
        // Long.MIN_VALUE. Then t minus it overflows to a negative number, the >=0 test fails, and
        // a third tap starts a new pair.
        if (action==MotionEvent.ACTION_UP) { if (owner.gestureActive) { owner.gestureActive=false; owner.glView.queueEvent(new ViewCommand(owner.renderer, 0)); return true; } long t=event.getEventTime(); double dx=x-owner.lastTouchX,dy=y-owner.lastTouchY; boolean doubleTap=t-owner.lastTimestamp>=0 && t-owner.lastTimestamp<=owner.doubleTapTimeout && dx*dx+dy*dy<=owner.doubleTapSlopSquared; if (doubleTap) owner.lastTimestamp=Long.MIN_VALUE; else {owner.lastTimestamp=t;owner.lastTouchX=x;owner.lastTouchY=y;} owner.glView.queueEvent(new TouchTask(owner, nx,ny,now,doubleTap)); return true; }
        if (action==MotionEvent.ACTION_CANCEL) owner.glView.queueEvent(new ViewCommand(owner.renderer, 0));
        return true;
    }
}
