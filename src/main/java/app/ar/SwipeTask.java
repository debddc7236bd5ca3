/*
 * Starts or advances a wheel gesture on the GL thread. Kind 0 clears the old gesture and
 * classifies the hit by its radius fraction. Any other kind updates an active ring gesture and
 * cancels it when the point leaves the wheel.
 */
package app.ar;

import android.util.Log;

public final class SwipeTask implements Runnable {
  public final SpatialArView view;
  public final double x;
  public final double y;
  public final long timestamp;
  public final int kind;

  public SwipeTask(SpatialArView view, double x, double y, long timestamp, int kind) {
    this.kind = kind;
    this.view = view;
    this.x = x;
    this.y = y;
    this.timestamp = timestamp;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        ArWheelRenderer renderer = view.renderer;
        renderer.resetGesture();
        java.util.HashMap hit = renderer.hitTestWheel(x, y);
        if (hit != null) {
          double radius = renderer.getWheelRadiusFraction(hit);
          // Radius fractions below 0.32 start a center swipe candidate that only records x. From
          // 0.32 up to 0.44 selects the hour ring, and 0.44 through 0.80 the date ring, so 0.35
          // gives hour, 0.5 gives date and 0.9 starts nothing.
          if (Double.isFinite(radius) && (radius >= 0.0 && radius < 0.32)) {
            renderer.gestureEnded = true;
            renderer.gestureBaseline = x;
            Log.d("ObtevioAR", "center swipe candidate x=" + x);
          } else if (((Double.isFinite(radius) && radius >= 0.44) && radius <= 0.80 ? "date" : (Double.isFinite(radius) && radius >= 0.32) && radius < 0.44 ? "hour" : null) != null) {
            renderer.ringId = (Double.isFinite(radius) && radius >= 0.44) && radius <= 0.80 ? "date" : (Double.isFinite(radius) && radius >= 0.32) && radius < 0.44 ? "hour" : null;
            // The begin and last azimuths start equal and the sweep starts at zero, so the first
            // update is measured from this point.
            renderer.gestureLastAzimuth = renderer.gestureAzimuth = renderer.getWheelAzimuth(hit);
            renderer.gestureLastTimestamp = timestamp;
            renderer.gestureCumulative = 0.0;
            renderer.gestureRadiusFraction = radius;
            Log.d("ObtevioAR", "temporal candidate ring=" + ((Double.isFinite(radius) && radius >= 0.44) && radius <= 0.80 ? "date" : (Double.isFinite(radius) && radius >= 0.32) && radius < 0.44 ? "hour" : null) + " azimuth=" + renderer.gestureAzimuth + " radius=" + radius);
          }
        }
        return;
      default:
        renderer = view.renderer;
        // Center swipes, and touches that started no ring gesture, are settled by TouchTask alone.
        if (renderer.gestureEnded || renderer.ringId == null) {
          return;
        }
        hit = renderer.hitTestWheel(this.x, this.y);
        if (hit == null) {
          // A point off the wheel cancels the ring gesture rather than updating it.
          renderer.cancelGesture();
          return;
        }

        renderer.updateGesture(hit, this.x, this.y, timestamp, false);
        return;
    }
  }
}
