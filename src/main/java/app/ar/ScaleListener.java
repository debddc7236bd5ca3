/*
 * Passes pinch gestures to the GL thread. A pinch start queues ViewCommand kind 0 to cancel any
 * ring gesture, and each finite, positive scale factor is queued as a ScaleTask.
 */
package app.ar;

import android.view.ScaleGestureDetector;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
  public final SpatialArView view;

  public ScaleListener(SpatialArView view) {
    this.view = view;
  }

  @Override
  public final boolean onScale(ScaleGestureDetector detector) {
    double scale = detector.getScaleFactor();
    if (Double.isFinite(scale) && !(scale <= 0.0)) {
      view.glView.queueEvent(new ScaleTask(this, scale));
    }

    // Returning true consumes the event, so each later factor is measured from the previous event
    // rather than from the start of the pinch.
    return true;
  }

  @Override
  public final boolean onScaleBegin(ScaleGestureDetector detector) {
    view.glView.queueEvent(new ViewCommand(view.renderer, 0));
    return true;
  }
}
