/*
 * Applies one pinch factor to the wheel diameter on the GL thread, but only while a room anchor
 * exists. The product is clamped to 0.5..12.0, and a placementChanged event is posted only if the
 * diameter moved by at least 1.0E-4.
 */
package app.ar;

public final class ScaleTask implements Runnable {
  public final ScaleListener owner;
  public final double scaleFactor;

  public ScaleTask(ScaleListener owner, double scaleFactor) {
    this.owner = owner;
    this.scaleFactor = scaleFactor;
  }

  @Override
  public final void run() {
    ArWheelRenderer renderer = owner.view.renderer;
    if (renderer.roomAnchor != null) {
      double scale = scaleFactor;
      if (Double.isFinite(scale) && !(scale <= 0.0)) {
        double next = renderer.wheelDiameter * scale;
        double clamped = !Double.isFinite(next) ? 1.8 : Math.max(0.5, Math.min(12.0, next));
        // Example: at 12.0 a factor of 1.1 gives 13.2, which clamps back to 12.0, so nothing
        // changes and no event is sent.
        if (!(Math.abs(clamped - renderer.wheelDiameter) < 1.0E-4)) {
          renderer.wheelDiameter = clamped;
          renderer.postEvent("placementChanged", renderer.getAnchorState());
        }
      }
    }
  }
}
