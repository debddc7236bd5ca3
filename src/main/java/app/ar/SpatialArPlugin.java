/*
 * Flutter plugin that exposes ARCore availability, camera permission and AR session control over a
 * method channel, and streams magnetometer readings over an event channel. onAttachedToEngine
 * creates both channels and four helper handlers on the same messenger, and registers an AR
 * platform view factory that receives this plugin. onDetachedFromEngine disposes the session and
 * then tears each handler down. Activity attach and detach pass the current activity to the radio
 * and auxiliary handlers. Permission answers come back through onRequestPermissionsResult, which
 * completes the stored Result for the matching request code. Creation, resume, pause and disposal
 * of arSession run under lock, and getSession reads it under that lock.
 */
package app.ar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public final class SpatialArPlugin implements
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    SensorEventListener,
    ActivityAware,
    PluginRegistry.RequestPermissionsResultListener {

  /**
   * The request codes tell onRequestPermissionsResult which pending Result to complete. The camera
   * code is both sent and matched in this class, while the radio code is only matched here.
   */
  private static final int CAMERA_PERMISSION_REQUEST_CODE = 47290;
  private static final int RADIO_PERMISSION_REQUEST_CODE = 47291;
  private static final String MAGNETIC_SENSOR_CHANNEL = "obtevio/calibrated_magnetic_sensor";

  public MethodChannel spatialChannel;
  public EventChannel magneticChannel;

  public Context appContext;
  public Activity activity;
  public ActivityPluginBinding activityBinding;
  public SensorManager sensorManager;

  public Session arSession;
  /**
   * Monitor for the code paths that create, resume, pause, close or read arSession.
   */
  public final Object lock = new Object();

  public DeviceActivationKey sessionHandler;

  public CompassHandler calibrationHandler;
  public RadioScanPlugin radioHandler;
  public AuxiliarySensors bleHandler;

  /**
   * 磁场精度初始化自 {@link SensorManager#SENSOR_STATUS_UNRELIABLE}。
   */
  public int accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

  /**
   * Set only while the magnetic stream has a registered listener; onCancel and the failure paths
   * of onListen clear it.
   */
  public Sensor magnetometer;
  public EventChannel.EventSink magneticSink;
  /**
   * Holds at most one outstanding camera permission call, so a second request is refused instead
   * of replacing it.
   */
  public MethodChannel.Result pendingPermissionResult;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    // The application context is used for system services and permission checks, so they work
    // while no activity is attached.
    appContext = binding.getApplicationContext();

    spatialChannel = new MethodChannel(
        binding.getBinaryMessenger(),
        "obtevio/spatial_ar");
    spatialChannel.setMethodCallHandler(this);

    magneticChannel = new EventChannel(
        binding.getBinaryMessenger(),
        MAGNETIC_SENSOR_CHANNEL);
    magneticChannel.setStreamHandler(this);

    sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
    sessionHandler = new DeviceActivationKey(binding.getBinaryMessenger());
    calibrationHandler = new CompassHandler(appContext, binding.getBinaryMessenger());
    radioHandler = new RadioScanPlugin(appContext, binding.getBinaryMessenger());
    bleHandler = new AuxiliarySensors(appContext, binding.getBinaryMessenger());

    // The view factory receives this plugin, so it can reach the shared session and state held
    // here.
    binding.getPlatformViewRegistry().registerViewFactory(
        "obtevio/spatial_ar_view",
        new SpatialArViewFactory(this, binding.getBinaryMessenger()));
  }

  @ Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // The AR session is closed before the channels and handlers it works alongside are cleared.
    disposeArSession();
    if (spatialChannel != null) {
      spatialChannel.setMethodCallHandler(null);
    }
    if (magneticChannel != null) {
      magneticChannel.setStreamHandler(null);
    }
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
    magnetometer = null;
    magneticSink = null;
    accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    // Stops any scan and fails a waiting radio call with ADAPTER_DISPOSED, so the Dart caller is
    // not left waiting. Its lifecycle callbacks and method handler are then removed.
    if (radioHandler != null) {
      radioHandler.finishScan(null, false);
      MethodChannel.Result pendingRadioResult = radioHandler.pendingResult;
      if (pendingRadioResult != null) {
        radioHandler.pendingResult = null;
        pendingRadioResult.error(
            "ADAPTER_DISPOSED",
            "The radio adapter was disposed.",
            null);
      }
      Application radioApplication = radioHandler.application;
      if (radioApplication != null) {
        radioApplication.unregisterActivityLifecycleCallbacks(radioHandler);
      }
      radioHandler.channel.setMethodCallHandler(null);
      radioHandler.appContext = null;
    }
    radioHandler = null;

    // Sensors are stopped before their stream handlers are detached, so no further events are
    // sent.
    if (bleHandler != null) {
      bleHandler.stopSensors();
      bleHandler.pressureEvents.setStreamHandler(null);
      bleHandler.lightEvents.setStreamHandler(null);
      bleHandler.channel.setMethodCallHandler(null);
      Application bleApplication = bleHandler.application;
      if (bleApplication != null) {
        bleApplication.unregisterActivityLifecycleCallbacks(bleHandler);
      }
      bleHandler.currentActivity = null;
    }
    bleHandler = null;

    // The compass handler is reset before its event stream handler is removed.
    if (calibrationHandler != null) {
      calibrationHandler.reset();
      calibrationHandler.eventChannel.setStreamHandler(null);
    }
    calibrationHandler = null;

    if (sessionHandler != null) {
      sessionHandler.channel.setMethodCallHandler(null);
      sessionHandler.executor.shutdown();
    }
    sessionHandler = null;

    spatialChannel = null;
    magneticChannel = null;
    sensorManager = null;
    appContext = null;
  }

  @ Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activityBinding = binding;
    activity = binding.getActivity();
    if (radioHandler != null) {
      radioHandler.setActivity(activity);
    }
    if (bleHandler != null) {
      // The auxiliary sensors are stopped when an activity is replaced by none. Otherwise the new
      // activity is simply handed over.
      if (activity == null && bleHandler.currentActivity != null) {
        bleHandler.stopSensors();
      }
      bleHandler.currentActivity = activity;
    }
    // The listener is added on every attach, and detachActivity removes it.
    binding.addRequestPermissionsResultListener(this);
  }

  @ Override
  public void onDetachedFromActivityForConfigChanges() {
    detachActivity();
  }

  @ Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // A reattach uses the same path as a first attach. The session disposed on the config-change
    // detach is not recreated here.
    onAttachedToActivity(binding);
  }

  @ Override
  public void onDetachedFromActivity() {
    detachActivity();
  }

  @ Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    magneticSink = events;
    if (sensorManager == null) {
      events.error("SENSOR_UNAVAILABLE", "Sensor manager unavailable.", null);
      return;
    }

    // The uncalibrated sensor is preferred because it also reports bias in values 3 to 5. The
    // calibrated sensor is only used when none exists.
    magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
    if (magnetometer == null) {
      magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    if (magnetometer == null) {
      events.error("SENSOR_UNAVAILABLE", "Magnetometer unavailable.", null);
      magneticSink = null;
      return;
    }

    // If registration fails, the stream gets an error and the sink and sensor are cleared, so
    // onSensorChanged stays silent.
    if (!sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME)) {
      events.error("SENSOR_UNAVAILABLE", "Could not start magnetometer.", null);
      magneticSink = null;
      magnetometer = null;
    }
  }

  @ Override
  public void onCancel(Object arguments) {
    // Accuracy is reset, so the next listen reports "uncalibrated" until onAccuracyChanged fires
    // again.
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
    magnetometer = null;
    magneticSink = null;
    accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
  }

  @ Override
  public void onSensorChanged(SensorEvent event) {
    // The sink is read into a local once, so a concurrent onCancel that nulls the field cannot
    // break the check-then-send below.
    EventChannel.EventSink sink = magneticSink;

    if (sink == null || magnetometer == null || event.values.length < 3) {
      return;
    }

    final boolean uncalibrated = event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
    final Map<String, Object> reading = new HashMap<>();
    // Sensor timestamps are nanoseconds, so 1_234_567_000 becomes 1_234_567 microseconds.
    reading.put("monotonicTimestampMicros", event.timestamp / 1000L);
    reading.put("x", (double) event.values[0]);
    reading.put("y", (double) event.values[1]);
    reading.put("z", (double) event.values[2]);
    // Uses the last accuracy from onAccuracyChanged. SENSOR_STATUS_UNRELIABLE and any unknown
    // value both map to "uncalibrated".
    reading.put(
        "accuracy",
        switch (accuracy) {
          case SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "high";
          case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "medium";
          case SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "low";
          default -> "uncalibrated";
        });
    reading.put("fieldIsBiasCorrected", !uncalibrated);
    reading.put(
        "provider",
        uncalibrated ? "androidUncalibrated" : "androidCalibrated");

    // An uncalibrated event carries six values: 0 to 2 are the raw field and 3 to 5 are the
    // estimated bias, sent as biasX, biasY and biasZ.
    if (uncalibrated && event.values.length >= 6) {
      reading.put("biasX", (double) event.values[3]);
      reading.put("biasY", (double) event.values[4]);
      reading.put("biasZ", (double) event.values[5]);
    }

    sink.success(reading);
  }

  @ Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    this.accuracy = accuracy;
  }

  @ Override
  public boolean onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    // Radio results are checked first. A radio code with no pending radio result falls through to
    // the camera check, which returns false because the code differs.
    if (radioHandler != null && requestCode == RADIO_PERMISSION_REQUEST_CODE) {
      MethodChannel.Result radioResult = radioHandler.pendingResult;
      if (radioResult != null) {
        radioHandler.pendingResult = null;
        radioResult.success(radioHandler.capabilities());
        return true;
      }
    }
    if (requestCode != CAMERA_PERMISSION_REQUEST_CODE || pendingPermissionResult == null) {
      return false;
    }

    MethodChannel.Result result = pendingPermissionResult;
    pendingPermissionResult = null;
    // Availability is checked again rather than the grant array being read, so a denial comes back
    // as permissionRequired and a grant as the next status in the chain.
    result.success(checkArAvailability());
    return true;
  }

  @ Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "checkAvailability":
        result.success(checkArAvailability());
        break;
      case "requestCameraPermission":
        // When the permission is already granted, the current availability is returned without
        // prompting.
        if (appContext != null
            && appContext.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
          result.success(checkArAvailability());
        } else if (activity == null) {
          result.success(statusMap("unsupported", "activity_unavailable"));
        } else if (pendingPermissionResult != null) {
          result.error(
              "REQUEST_IN_PROGRESS",
              "A camera permission request is active.",
              null);
        } else {
          // The result is completed later by onRequestPermissionsResult, or failed by
          // detachActivity if the activity goes away first.
          pendingPermissionResult = result;
          activity.requestPermissions(
              new String[] { Manifest.permission.CAMERA },
              CAMERA_PERMISSION_REQUEST_CODE);
        }
        break;
      case "requestRuntimeInstall":
        if (activity == null) {
          result.success(statusMap("unsupported", "activity_unavailable"));
          break;
        }
        try {
          // With userRequestedInstall set to true, ARCore may start its install flow.
          // INSTALL_REQUESTED means that flow was launched, and any other status means ARCore is
          // already installed.
          ArCoreApk.InstallStatus installStatus =
              ArCoreApk.getInstance().requestInstall(activity, true);
          if (installStatus == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
            result.success(statusMap("installRequired", "arcore_install_requested"));
          } else {
            result.success(checkArAvailability());
          }
        } catch (UnavailableDeviceNotCompatibleException exception) {
          result.success(statusMap("unsupported", "arcore_device_not_compatible"));
        } catch (UnavailableUserDeclinedInstallationException exception) {
          result.success(statusMap("installRequired", "arcore_install_declined"));
        }
        break;
      case "startSession":
        if (activity == null) {
          result.error(
              "ACTIVITY_UNAVAILABLE",
              "ARCore requires a foreground activity.",
              null);
          break;
        }

        // The session is started only when the status is "supported". Otherwise the whole status
        // map is sent as error details, with its reason as the message.
        Map<String, Object> availability = checkArAvailability();
        if (!"supported".equals(availability.get("status"))) {
          result.error(
              "AR_UNAVAILABLE",
              (String) availability.get("reason"),
              availability);
          break;
        }

        try {
          // configureSession returns early when a session exists, so repeated startSession calls
          // only resume the existing session.
          synchronized (lock) {
            configureSession();
            arSession.resume();
          }
          result.success(null);
        } catch (UnavailableArcoreNotInstalledException
            | UnavailableApkTooOldException exception) {
          result.error("ARCORE_INSTALL_REQUIRED", exception.getMessage(), null);
        } catch (UnavailableSdkTooOldException exception) {
          result.error("ARCORE_SDK_TOO_OLD", exception.getMessage(), null);
        } catch (UnavailableDeviceNotCompatibleException exception) {
          result.error("ARCORE_UNSUPPORTED", exception.getMessage(), null);
        } catch (CameraNotAvailableException exception) {
          result.error("CAMERA_UNAVAILABLE", exception.getMessage(), null);
        }
        break;
      case "pauseSession":
        // Pause failures are swallowed, and the call reports success even when no session exists.
        synchronized (lock) {
          if (arSession != null) {
            try {
              arSession.pause();
            } catch (Throwable ignored) {
              // 忽略暂停失败。
            }
          }
        }
        result.success(null);
        break;
      case "resumeSession":
        // A session exists only after a successful startSession and until disposeSession or an
        // activity detach. Without one, resuming is refused.
        if (arSession == null) {
          result.error(
              "SESSION_UNAVAILABLE",
              "Start the AR session before resuming it.",
              null);
          break;
        }
        try {
          synchronized (lock) {
            arSession.resume();
          }
          result.success(null);
        } catch (CameraNotAvailableException exception) {
          result.error("CAMERA_UNAVAILABLE", exception.getMessage(), null);
        } catch (Throwable throwable) {
          result.error("RESUME_FAILED", throwable.getMessage(), null);
        }
        break;
      case "disposeSession":
        disposeArSession();
        result.success(null);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  public Session getSession() {
    synchronized (lock) {
      return arSession;
    }
  }

  /**
   * Callers hold lock and have a non-null activity, as startSession ensures. The new session finds
   * horizontal planes, uses autofocus and has depth disabled.
   */
  public void configureSession()
      throws UnavailableArcoreNotInstalledException,
          UnavailableApkTooOldException,
          UnavailableSdkTooOldException,
          UnavailableDeviceNotCompatibleException {
    if (arSession != null) {
      return;
    }
    arSession = new Session(activity);
    Config config = new Config(arSession);
    config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
    config.setFocusMode(Config.FocusMode.AUTO);
    config.setDepthMode(Config.DepthMode.DISABLED);
    arSession.configure(config);
  }

  /**
   * Pause runs before close, and each failure is ignored, so arSession is always cleared and a
   * later startSession builds a fresh session.
   */
  public void disposeArSession() {
    synchronized (lock) {
      if (arSession != null) {
        try {
          arSession.pause();
        } catch (Throwable ignored) {
          // 忽略暂停失败。
        }
        try {
          arSession.close();
        } catch (Throwable ignored) {
          // 忽略关闭失败。
        }
        arSession = null;
      }
    }
  }

  /**
   * Checks run in a fixed order and the first one that fails decides the status. For example,
   * installed ARCore without camera permission returns permissionRequired.
   */
  public HashMap<String, Object> checkArAvailability() {
    if (appContext == null) {
      return statusMap("unsupported", "android_version_unsupported");
    }

    ArCoreApk.Availability availability =
        ArCoreApk.getInstance().checkAvailability(appContext);
    // A transient availability means ARCore is still checking. It is reported as unsupported with
    // its own reason, so the caller can ask again.
    if (availability.isTransient()) {
      return statusMap("unsupported", "arcore_availability_checking");
    }
    if (!availability.isSupported()) {
      return statusMap("unsupported", "arcore_device_not_compatible");
    }
    // Both of these values pass isSupported but still need ARCore installed or updated.
    if (availability == ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED
        || availability == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD) {
      return statusMap("installRequired", "arcore_runtime_required");
    }
    if (appContext.checkSelfPermission(Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      return statusMap("permissionRequired", "camera_permission_required");
    }
    return statusMap("supported", null);
  }

  /**
   * The reason key is left out when it is null, so statusMap("supported", null) gives a map with
   * only status set to "supported".
   */
  public static HashMap<String, Object> statusMap(String status, String reason) {
    HashMap<String, Object> result = new HashMap<>();
    result.put("status", status);
    if (reason != null) {
      result.put("reason", reason);
    }
    return result;
  }

  /**
   * Used for both config-change and final detach. It disposes the session, so Dart must call
   * startSession again after a configuration change.
   */
  public void detachActivity() {
    disposeArSession();
    if (activityBinding != null) {
      activityBinding.removeRequestPermissionsResultListener(this);
    }
    if (pendingPermissionResult != null) {
      // A pending camera request is failed, so its Dart future completes instead of hanging.
      pendingPermissionResult.error(
          "ACTIVITY_UNAVAILABLE",
          "The activity was detached during the camera permission request.",
          null);
      pendingPermissionResult = null;
    }
    activityBinding = null;
    activity = null;
    if (radioHandler != null) {
      radioHandler.setActivity(null);
    }
    if (bleHandler != null) {
      // Sensors are stopped only if the auxiliary handler had an activity. The handler then keeps
      // no activity until the next attach.
      if (bleHandler.currentActivity != null) {
        bleHandler.stopSensors();
      }
      bleHandler.currentActivity = null;
    }
  }
}
