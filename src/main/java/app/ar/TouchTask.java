/*
 * Settles a touch on the GL thread by checking, in order, for a pending center swipe, an active
 * ring gesture, a double tap, and otherwise a plain tap. A center swipe posts centerSwipe only
 * when x has moved far enough from where it began. A ring gesture posts an end event, and a ring
 * touch that never started posts a begin and an end at the same point. A double tap with nothing
 * anchored tries to place the room center and reports failures as sessionError events.
 */
package app.ar;

import android.util.Log;

public final class TouchTask implements Runnable {
  public final SpatialArView view;
  public final double x;
  public final double y;
  public final long timestamp;
  public final boolean doubleTap;

  public TouchTask(SpatialArView view, double x, double y, long timestamp, boolean doubleTap) {
    this.view = view;
    this.x = x;
    this.y = y;
    this.timestamp = timestamp;
    this.doubleTap = doubleTap;
  }

  @Override
  public final void run() {
    ArWheelRenderer renderer = view.renderer;
    if (renderer.gestureEnded) {
      // Example: a swipe that starts at x 0.50 and ends at 0.40 gives -0.10, past the 0.06
      // threshold, so "next" is posted. Ending at 0.53 gives 0.03 and no event.
      double delta = x - renderer.gestureBaseline;
      // The candidate is cleared before the distance check, so a short swipe still ends it.
      renderer.gestureEnded = false;
      renderer.gestureBaseline = 0.0;
      if (Math.abs(delta) >= 0.06) {
        java.util.HashMap<String, Object> map = new java.util.HashMap<>();
        map.put("direction", delta < 0.0 ? "next" : "previous");
        map.put("timestamp", timestamp);
        renderer.postEvent("centerSwipe", map);
      }
      return;
    }

    java.util.HashMap<String, Object> hit;
    if (renderer.ringId != null) {
      hit = renderer.hitTestWheel(x, y);
      if (hit != null) {
        // The final point counts toward the sweep when it is still on the wheel.
        renderer.updateGesture(hit, x, y, timestamp, true);
      }

      // A started gesture only needs its end event, which carries the cumulative sweep and last
      // azimuth. If the final point missed the wheel, the stored radius is used.
      if (renderer.gestureStarted) {
        renderer.postTemporalGesture(
            "end",
            0.0,
            renderer.gestureCumulative,
            renderer.gestureLastAzimuth,
            hit == null ? renderer.gestureRadiusFraction : renderer.getWheelRadiusFraction(hit),
            x,
            y,
            timestamp,
            0.0);
        renderer.resetGesture();
      } else {
        // The gesture never started, so a zero-sweep begin and end pair is posted at the last
        // known point.
        double azimuth =
            hit == null
                ? renderer.gestureAzimuth
                : renderer.getWheelAzimuth(hit);
        double radius =
            hit == null
                ? renderer.gestureRadiusFraction
                : renderer.getWheelRadiusFraction(hit);
        renderer.postTemporalGesture("begin", 0.0, 0.0, azimuth, radius, x, y, timestamp, 0.0);
        renderer.postTemporalGesture("end", 0.0, 0.0, azimuth, radius, x, y, timestamp, 0.0);
        renderer.resetGesture();
      }
    } else if (this.doubleTap) {
      Log.i("ObtevioAR", "double tap normalized=(" + x + "," + y + ")");
      // Once anchored, a double tap is handled like a plain tap.
      if (renderer.roomAnchor != null) {
        renderer.handleTouch(x, y);
      } else {
        hit = renderer.hitTestPlane(x, y);
        // The touch event is posted even when the plane hit is null, so every unanchored double
        // tap is reported.
        java.util.HashMap<String, Object> msg = new java.util.HashMap<>();
        msg.put("x", x);
        msg.put("y", y);
        msg.put("hit", hit);
        renderer.postEvent("touch", msg);
        if (hit == null) {
          Log.i("ObtevioAR", "double tap placement skipped: no horizontal hit");
        } else {
          try {
            // Placement uses the current north azimuth and diameter, and the plane hit only
            // decides whether it is tried.
            renderer.placeRoomCenter(renderer.northAzimuth, renderer.wheelDiameter);
            Log.i("ObtevioAR", "double tap placement succeeded");
          } catch (RuntimeException placementError) {
            Log.w("ObtevioAR", "double tap placement failed", placementError);
            String message = placementError.getMessage();
            java.util.HashMap<String, Object> error = new java.util.HashMap<>();
            error.put("code", "placementFailed");
            if (message != null) {
              error.put("message", message);
            }
            renderer.postEvent("sessionError", error);
          }
        }
      }
    } else {
      renderer.handleTouch(x, y);
    }
  }
}
