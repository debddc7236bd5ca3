/*
 * Adapts a projection request to a Consumer of error messages. Each message is cast to String and
 * posted on the renderer's main-thread handler as a PendingResultTask, together with the request's
 * cancel flag and Flutter result, so the reply leaves the GL or decode thread.
 */
package app.ar;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import io.flutter.plugin.common.MethodChannel;
import results.PendingResultTask;

public final class ProjectionCallback implements Consumer {
  public final SpatialArView view;
  public final AtomicBoolean cancelled;
  public final MethodChannel.Result result;

  public ProjectionCallback(SpatialArView view, AtomicBoolean cancelled, MethodChannel.Result result) {
    this.view = view;
    this.cancelled = cancelled;
    this.result = result;
  }

  @Override
  public final void accept(Object errorObj) {
    // Every caller in these files passes a String message, and any other type would throw
    // ClassCastException here.
    String error = (String) errorObj;
    view.renderer.mainHandler.post(new PendingResultTask(view, cancelled, error, result));
  }
}
