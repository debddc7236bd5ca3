package app.ar;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import d6.k_2;
import results.PendingResultTask;

/**
 * Posts the result to the main handler, off the GL and decode threads that call it under
 * stateLock.
 */
public final class ProjectionCallback implements Consumer {
  public final SpatialArView view;
  public final AtomicBoolean cancelled;
  public final k_2 result;

  public ProjectionCallback(SpatialArView view, AtomicBoolean cancelled, k_2 result) {
    this.view = view;
    this.cancelled = cancelled;
    this.result = result;
  }

  @Override
  public final void accept(Object errorObj) {
    String error = (String) errorObj;
    view.renderer.mainHandler.post(new PendingResultTask(view, cancelled, error, result));
  }
}
