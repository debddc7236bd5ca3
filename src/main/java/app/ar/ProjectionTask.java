/*
 * Runs on the GL thread after SpatialArView.queueProjection and turns one texture request into
 * renderer state. Under stateLock it fails any earlier waiting request, stores a private copy of
 * the bytes and a clamped diameter, and schedules a decode. The Flutter result is answered later
 * through the ProjectionCallback it installs. A request whose cancel flag was set before it ran,
 * for example by detaching the view, does nothing.
 */
package app.ar;

import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.MethodChannel;

public final class ProjectionTask implements Runnable {
  public final SpatialArView view;
  public final AtomicBoolean cancelled;
  public final byte[] imageBytes;
  public final Double diameter;
  public final MethodChannel.Result result;

  public ProjectionTask(
      SpatialArView view,
      AtomicBoolean cancelled,
      byte[] imageBytes,
      Double diameter,
      MethodChannel.Result result) {
    this.view = view;
    this.cancelled = cancelled;
    this.imageBytes = imageBytes;
    this.diameter = diameter;
    this.result = result;
  }

  @Override
  public final void run() {
    // A set flag means failPendingResults already answered this result, so installing a callback
    // now would leave it with nothing to answer.
    if (cancelled.get()) {
      return;
    }

    ArWheelRenderer renderer = view.renderer;
    ProjectionCallback callback = new ProjectionCallback(view, cancelled, result);
    synchronized (renderer.stateLock) {
      // Only one request waits at a time: the previous waiter gets "Projection superseded." and
      // its bytes are overwritten below, so rapid calls keep only the newest image.
      if (renderer.nextUploadCallback != null) {
        ProjectionCallback next = renderer.nextUploadCallback;
        next.accept("Projection superseded.");
      }

      renderer.nextUploadCallback = callback;
      // Copied so that later writes to the caller's array cannot change what the decode reads.
      renderer.pendingWheelBytes = imageBytes.clone();
      Double normalized;
      if (diameter == null) {
        normalized = null;
      } else {
        double value = diameter;
        // Clamped to 0.5..12.0, and non-finite values become 1.8: 20 gives 12.0, 0.2 gives 0.5 and
        // NaN gives 1.8, while a null diameter stays null.
        normalized = !Double.isFinite(value) ? 1.8 : Math.max(0.5, Math.min(12.0, value));
      }

      // Bytes and diameter are written under the same lock the decoder claims them with, so it
      // never sees one without the other.
      renderer.requestedWheelDiameter = normalized;
      renderer.scheduleWheelDecode();
    }
  }
}
