/*
 * Hosts the AR wheel as a Flutter platform view: a GLSurfaceView driven by an ArWheelRenderer,
 * with one method channel per view id. Creation parameters seed the north azimuth, diameter, wheel
 * image and reliefs before rendering starts. Each channel call is refused while the view is
 * disposed or paused. Otherwise it is queued onto the GL thread with a fresh AtomicBoolean kept in
 * pendingResults, which lets a detach or dispose fail outstanding results. Attaching resumes
 * rendering, detaching pauses it through ViewCommand kind 2, and dispose releases the renderer
 * through kind 1.
 */
package app.ar;

import android.content.Context;
import android.opengl.GLSurfaceView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import results.PendingResultTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SpatialArView implements PlatformView, MethodChannel.MethodCallHandler {
  public final GLSurfaceView glView;
  public final ArWheelRenderer renderer;

  public final android.view.ScaleGestureDetector scaleDetector;
  public final MethodChannel channel;

  /**
   * Maps each queued request's cancel flag to its Flutter result, so a pause or dispose can answer
   * all of them.
   */
  public final HashMap<AtomicBoolean, MethodChannel.Result> pendingResults = new HashMap<>();

  public final float doubleTapSlopSquared;
  public final long doubleTapTimeout;

  public long lastTimestamp = Long.MIN_VALUE;
  public final boolean surfaceGesturesEnabled;
  /**
   * Volatile so that a write on one thread is seen by reads on other threads.
   */
  public volatile boolean paused;
  public volatile boolean disposed;
  public float lastTouchX;
  public float lastTouchY;
  public boolean gestureActive;

  public SpatialArView(
      Context context,
      int viewId,
      Map<?, ?> creationParams,
      SpatialArPlugin installer,
      BinaryMessenger messenger) {
    // Gestures stay enabled unless the parameter is exactly Boolean.FALSE, so a missing key or a
    // non-boolean value leaves them on.
    surfaceGesturesEnabled =
        creationParams == null || !Boolean.FALSE.equals(creationParams.get("surfaceGesturesEnabled"));
    glView = new GLSurfaceView(context);
    // Asks GLSurfaceView to keep the EGL context across onPause, so textures and programs may
    // survive a detach.
    glView.setPreserveEGLContextOnPause(true);
    glView.setEGLContextClientVersion(2);
    // Requests 8 bits for each RGBA channel, a 24-bit depth buffer and no stencil, for the OpenGL
    // ES 2.0 context set above.
    glView.setEGLConfigChooser(8, 8, 8, 8, 24, 0);
    // Putting the view id in the name gives every view instance its own channel.
    channel = new MethodChannel(messenger, "obtevio/spatial_ar_view/" + viewId);
    renderer = new ArWheelRenderer(context, installer, channel);
    android.view.ViewConfiguration configuration = android.view.ViewConfiguration.get(context);
    doubleTapTimeout = android.view.ViewConfiguration.getDoubleTapTimeout();
    float doubleTapSlop = configuration.getScaledDoubleTapSlop();
    // Stored squared so a squared tap distance can be compared without taking a square root.
    doubleTapSlopSquared = doubleTapSlop * doubleTapSlop;
    scaleDetector =
        new android.view.ScaleGestureDetector(context, new ScaleListener(this));
    // GLSurfaceView needs setRenderer before setRenderMode, and continuous mode redraws without
    // waiting for requestRender.
    glView.setRenderer(renderer);
    glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    glView.setOnTouchListener(new ArTouchListener(this));
    channel.setMethodCallHandler(this);
    // Without parameters, the renderer keeps its own defaults and no image is decoded.
    if (creationParams != null) {
      // A missing or non-numeric value gives 0 degrees before normalizing.
      renderer.northAzimuth =
          ArWheelRenderer.normalizeDegrees(
              numberOrDefault(creationParams.get("northAzimuthDegrees"), 0.0));
      double diameter =
          numberOrDefault(creationParams.get("diameterMeters"), 1.8);
      // A zero or negative value is ignored and the renderer keeps its current diameter, while a
      // missing key uses the 1.8 default.
      if (Double.isFinite(diameter) && !(diameter <= 0.0)) {
        renderer.wheelDiameter = diameter;
      }

      Object png = creationParams.get("wheelPng");
      if (png instanceof byte[]) {
        byte[] bytes = (byte[]) png;
        // No diameter is attached to this initial image, and the bytes are copied before the
        // decode is scheduled.
        renderer.requestedWheelDiameter = null;
        renderer.pendingWheelBytes = bytes.clone();
        renderer.wheelUploadBusy = false;
        renderer.scheduleWheelDecode();
      }

      Object reliefValue = creationParams.get("zodiacReliefBytes");
      if (reliefValue instanceof Map) {
        renderer.applyReliefBytes((Map<?, ?>) reliefValue);
      }
    }

    // Starts rendering on the GL thread, and the view begins active with paused false.
    glView.onResume();
  }

  /**
   * Accepts any Number, so Integer 2 becomes 2.0. A String, null, NaN or infinite value returns
   * the default.
   */
  public static double numberOrDefault(Object value, double defaultValue) {
    if (value instanceof Number) {
      double d = ((Number) value).doubleValue();
      return Double.isFinite(d) ? d : defaultValue;
    } else {
      return defaultValue;
    }
  }

  /**
   * compareAndSet claims each flag, so a result whose flag is already set is not answered again.
   * The map is cleared afterwards whether or not any error was sent.
   */
  public final void failPendingResults() {
    Iterator<Map.Entry<AtomicBoolean, MethodChannel.Result>> it = pendingResults.entrySet().iterator();
    while(it.hasNext()) {
      Map.Entry<AtomicBoolean, MethodChannel.Result> entry = it.next();
      AtomicBoolean flag = entry.getKey();
      if (flag.compareAndSet(false, true)) {
        entry.getValue().error("VIEW_PAUSED", "The AR camera view was paused.", null);
      }
    }

    pendingResults.clear();
  }

  /**
   * Repeat calls do nothing. Both flags are set before results are failed, so calls that arrive
   * meanwhile are refused instead of queued.
   */
  public final void dispose() {
    if (disposed) {
      return;
    }

    disposed = true;
    paused = true;
    failPendingResults();
    channel.setMethodCallHandler(null);
    ArWheelRenderer r = renderer;
    // GL objects can only be deleted on the GL thread, so the release is queued there as kind 1
    // before onPause.
    glView.queueEvent(new ViewCommand(r, 1));
    glView.onPause();
  }

  public final void resume() {
    // Does nothing after dispose, since the renderer has been released.
    if (disposed) {
      return;
    }

    paused = false;
    glView.onResume();
  }

  @Override
  public final android.view.View getView() {
    return glView;
  }

  @Override
  public final void onFlutterViewAttached(android.view.View flutterView) {
    resume();
  }

  /**
   * Pending calls fail with VIEW_PAUSED, new ones are refused, and pending wheel work is dropped.
   */
  @Override
  public final void onFlutterViewDetached() {
    paused = true;
    failPendingResults();
    glView.queueEvent(new ViewCommand(renderer, 2));
    glView.onPause();
  }

  /**
   * Shared by setWheelTexture and setTableProjection. The bytes are passed on uncopied, and
   * ProjectionTask copies them.
   */
  public final void queueProjection(MethodChannel.Result result, byte[] bytes, Double diameter) {
    if (paused || disposed) {
      result.error("VIEW_PAUSED", "The AR camera view is not active.", null);
      return;
    }

    // Registered before queueing, so a detach before the task runs still fails this result, and
    // the task then finds its flag set.
    AtomicBoolean cancelled = new AtomicBoolean();
    pendingResults.put(cancelled, result);
    glView.queueEvent(new ProjectionTask(this, cancelled, bytes, diameter, result));
  }

  public final void queueWork(MethodChannel.Result result, Work work) {
    if (paused || disposed) {
      result.error("VIEW_PAUSED", "The AR camera view is not active.", null);
      return;
    }

    AtomicBoolean cancelled = new AtomicBoolean();
    pendingResults.put(cancelled, result);
    glView.queueEvent(new PendingResultTask(this, cancelled, work, result, 1));
  }

  @Override
  public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Checked before paused because dispose also sets paused, so a disposed view reports
    // VIEW_DISPOSED rather than VIEW_PAUSED.
    if (disposed) {
      result.error("VIEW_DISPOSED", "The AR view is already disposed.", null);
      return;
    }

    if (paused) {
      result.error("VIEW_PAUSED", "The AR camera view is detached. Resume before adjusting it.", null);
      return;
    }

    Object argsObj = call.arguments;
    // Non-map arguments become null, and each case treats null like a missing key.
    Map<?, ?> args = argsObj instanceof Map ? (Map<?, ?>) argsObj : null;

    Object wheelPng;
    switch ((String) call.method) {
      case "placeRoomCenter": {
        queueWork(result, new ArCommandTask(this, args, 3));
        return;
      }
      case "translateCenter": {
        ArWheelRenderer r = renderer;
        queueWork(result, new ArSessionTask(r, 1));
        return;
      }
      case "getPlacement": {
        ArWheelRenderer r = renderer;
        queueWork(result, new ArSessionTask(r, 0));
        return;
      }
      // Both method names run the same command, kind 1.
      case "hitTest":
      case "raycastHorizontal": {
        queueWork(result, new ArCommandTask(this, args, 1));
        return;
      }
      case "placeCenterBelowDevice": {
        queueWork(result, new ArCommandTask(this, args, 2));
        return;
      }
      case "realignNorth": {
        queueWork(result, new ArCommandTask(this, args, 4));
        return;
      }
      case "setDiameter": {
        queueWork(result, new ArCommandTask(this, args, 5));
        return;
      }
      case "setSelectedSectorAzimuth": {
        queueWork(result, new ArCommandTask(this, args, 6));
        return;
      }
      case "setWheelTexture": {
        if (args == null) {
          wheelPng = null;
        } else {
          wheelPng = args.get("wheelPng");
        }

        if (!(wheelPng instanceof byte[])) {
          result.error("INVALID_TEXTURE", "wheelPng must contain PNG bytes.", null);
          return;
        }

        // No diameter is sent, so ProjectionTask stores a null requested diameter.
        queueProjection(result, (byte[]) wheelPng, null);
        return;
      }
      case "setTableProjection": {
        if (args == null) {
          wheelPng = null;
        } else {
          wheelPng = args.get("wheelPng");
        }

        Object diameterValue;
        if (args == null) {
          diameterValue = null;
        } else {
          diameterValue = args.get("diameterMeters");
        }

        // A missing or non-finite value becomes -1 and fails the check below. A valid value such
        // as 20 passes here and is clamped to 12.0 in ProjectionTask.
        double diameter = numberOrDefault(diameterValue, -1.0);
        if (wheelPng instanceof byte[] && !(diameter <= 0.0)) {
          queueProjection(result, (byte[]) wheelPng, diameter);
        } else {
          result.error(
              "INVALID_TABLE_PROJECTION",
              "A PNG and finite positive diameter are required.",
              null);
        }

        return;
      }
      case "setZodiacReliefs": {
        Object reliefsValue;
        if (args == null) {
          reliefsValue = null;
        } else {
          reliefsValue = args.get("reliefs");
        }

        if (!(reliefsValue instanceof Map)) {
          result.error(
              "INVALID_RELIEFS",
              "reliefs must map canonical indices 0 through 11 to PNG bytes.",
              null);
          return;
        }

        // The relief map is handed over as it is, and this method only checks that it is a map.
        queueWork(result, new ArCommandTask(this, (Map<?, ?>) reliefsValue));
        return;
      }
      default:
    }
    // Unknown method names fall out of the switch to here.
    result.notImplemented();
  }
}
