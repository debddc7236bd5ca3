/*
 * Exposes Wi-Fi and BLE scanning to Flutter over one method channel: onMethodCall reports
 * capabilities, asks for runtime permissions, starts a time-bounded scan or stops it. startScan
 * starts each radio that wifiCapability or bleCapability reports as available and posts a
 * ScanDeadline on the main looper. finishScan tears the radios down and sends one closing event
 * back over the channel. The flags boundedScanActive, scanStarted, resultsReceived and
 * scanThrottled are shared between startScan, finishScan and the helper objects built with this
 * plugin. Pausing or destroying the tracked activity ends the scan, and detaching the activity
 * fails a pending permission request.
 */
package app.ar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;

public final class RadioScanPlugin
    implements MethodChannel.MethodCallHandler, Application.ActivityLifecycleCallbacks {
  private static final String channelName = "obtevio/local_radio_scan";
  private static final int permissionRequest = 47291;

  public Context appContext;
  public final Application application;
  public final MethodChannel channel;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public Activity activity;
  /**
   * Result of the permission request in flight; non-null means a request is outstanding, which
   * makes requestPermissions reject new ones and makes setActivity fail it on detach.
   */
  public MethodChannel.Result pendingResult;
  public WifiScanReceiver scanReceiver;
  public WifiManager wifiManager;
  public BluetoothLeScanner bleScanner;
  public RadioScanCallback bleScanCallback;
  public ScanDeadline timeoutTask;
  /**
   * True from startScan until finishScan runs or no radio starts; reportBleObservation drops
   * results while it is false, and a second startScan is rejected while it is true.
   */
  public boolean boundedScanActive;
  public boolean scanThrottled;
  /**
   * Set only when the Wi-Fi scan was accepted; the BLE path never sets it, so the deadline
   * throttle rule applies to Wi-Fi alone.
   */
  public boolean scanStarted;
  public boolean resultsReceived;

  /**
   * Uses the application context throughout; lifecycle callbacks are registered only when that
   * context is an Application, otherwise pause and destroy never end a scan.
   */
  public RadioScanPlugin(Context context, BinaryMessenger messenger) {
    appContext = context.getApplicationContext();
    application = appContext instanceof Application
        ? (Application) appContext : null;
    if (application != null) application.registerActivityLifecycleCallbacks(this);
    channel = new MethodChannel(messenger, channelName);
    channel.setMethodCallHandler(this);
  }

  public void setActivity(Activity nextActivity) {
    // Acts only on a real detach, when an activity was attached; the scan is ended with an event,
    // then any waiting permission result gets an error.
    if (nextActivity == null && activity != null) {
      finishScan("host_detached", true);
      MethodChannel.Result result = pendingResult;
      if (result != null) {
        // Cleared before replying so the reply cannot be sent twice.
        pendingResult = null;
        result.error(
          "ACTIVITY_UNAVAILABLE",
          "The activity was detached during the radio permission request.",
          null
        );
      }
    }
    activity = nextActivity;
  }

  @Override
  public void onActivityResumed(Activity candidate) {}

  @Override
  public void onActivityPaused(Activity candidate) {
    // Only the tracked activity counts; other activities of the same app pausing leave the scan
    // running.
    if (candidate == activity) {
      finishScan("host_backgrounded", true);
    }
  }

  @Override
  public void onActivityCreated(
    Activity candidate,
    Bundle savedInstanceState
  ) {}

  @Override
  public void onActivityStarted(Activity candidate) {}

  @Override
  public void onActivityStopped(Activity candidate) {}

  @Override
  public void onActivitySaveInstanceState(
    Activity candidate,
    Bundle outState
  ) {}

  @Override
  public void onActivityDestroyed(Activity candidate) {
    // Destroy goes through setActivity(null) so it shares the detach handling: the scan ends and a
    // pending permission request fails.
    if (candidate == activity) setActivity(null);
  }

  @Override
  public void onMethodCall(
    MethodCall call,
    MethodChannel.Result result
  ) {
    switch ((String) call.method) {
      case "checkRadioCapabilities":
        result.success(capabilities());
        return;
      case "requestRadioPermissions":
        requestPermissions(result);
        return;
      case "startRadioScan": {
        // Read as Number because the integer may arrive as Integer or Long; when missing, 8000 ms
        // is used, and startScan clamps it later.
        Number requestedDuration = (Number) call.argument("durationMillis");
        startScan(requestedDuration == null ? 8_000 : requestedDuration.longValue(), result);
        return;
      }
      case "stopRadioScan":
        // Replies success even with no scan running; finishScan emits an event only if a scan was
        // active.
        finishScan("stopped_by_user", true);
        result.success(null);
        return;
      default:
        result.notImplemented();
    }
  }

  private void startScan(long requestedDuration, MethodChannel.Result result) {
    if (boundedScanActive) {
      result.error("SCAN_ACTIVE", "A bounded radio scan is already active.", null);
      return;
    }
    // Clamps to 2 to 15 seconds: 500 becomes 2000, 60000 becomes 15000, 8000 stays 8000.
    long duration = Math.max(2_000, Math.min(15_000, requestedDuration));
    // Set before the radios start so BLE results that arrive at once pass the check in
    // reportBleObservation; the other flags are reset for this run.
    boundedScanActive = true;
    resultsReceived = false;
    scanThrottled = false;
    scanStarted = false;
    // Microseconds on the elapsed-realtime clock, the same base as ScanResult timestamps, so start
    // time and observations can be compared.
    long startedAt = SystemClock.elapsedRealtimeNanos() / 1_000L;
    boolean started = false;
    HashMap<String, Object> wifiStatus = wifiCapability();
    if ("available".equals(wifiStatus.get("status"))) {
      wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
      if (wifiManager != null) {
        scanReceiver = new WifiScanReceiver(this);
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // From Android 13 the receiver is registered through the helper, which is named for a
        // not-exported registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          ReceiverRegistration.registerNotExported(
            appContext,
            scanReceiver,
            filter
          );
        } else {
          appContext.registerReceiver(scanReceiver, filter);
        }
        try {
          // A false return means Android refused the scan; the receiver is removed and the run is
          // marked throttled, though BLE may still start.
          if (wifiManager.startScan()) {
            started = true;
            scanStarted = true;
          } else {
            unregisterWifiReceiver();
            scanThrottled = true;
          }
        } catch (SecurityException ignored) {
          // A permission failure removes the receiver but leaves scanThrottled false, so if BLE
          // also fails the event is radioScanError.
          unregisterWifiReceiver();
        }
      }
    }

    HashMap<String, Object> bleStatus = bleCapability();
    if ("available".equals(bleStatus.get("status"))) {
      BluetoothManager manager = (BluetoothManager)
        appContext.getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
      bleScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
      if (bleScanner != null) {
        bleScanCallback = new RadioScanCallback(this);
        try {
          bleScanner.startScan(bleScanCallback);
          // A started BLE scan alone is enough to keep the run going.
          started = true;
        } catch (SecurityException ignored) {
          // Both cleared so finishScan does not call stopScan on a scan that never started.
          bleScanner = null;
          bleScanCallback = null;
        }
      }
    }

    // Neither radio started: the flag is dropped, one event explains why (throttled Wi-Fi or
    // nothing available), and the call still succeeds with its start time; no deadline is posted.
    if (!started) {
      boundedScanActive = false;
      long endedAt = SystemClock.elapsedRealtimeNanos() / 1_000L;
      channel.invokeMethod(scanThrottled ? "radioScanThrottled" : "radioScanError", map(
        "endedMonotonicMicros", endedAt,
        "message", scanThrottled
          ? "Android throttled the requested Wi-Fi scan."
          : "No permitted radio technology is available."
      ), null);
      result.success(map("startedMonotonicMicros", startedAt));
      return;
    }

    timeoutTask = new ScanDeadline(this);
    // The deadline fires on the main looper after the clamped duration; finishScan removes it if
    // the scan ends earlier.
    mainHandler.postDelayed(timeoutTask, duration);
    result.success(map("startedMonotonicMicros", startedAt));
  }

  /**
   * Cleanup runs on every call, but the closing event goes out only when emit is true and a scan
   * was active, so repeated calls send at most one event.
   */
  public void finishScan(String reason, boolean emit) {
    if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
    timeoutTask = null;
    // A started Wi-Fi scan that delivered no results by the deadline counts as throttled.
    if (
      boundedScanActive
      && "bounded_scan_complete".equals(reason)
      && scanStarted
      && !resultsReceived
    ) {
      scanThrottled = true;
    }
    unregisterWifiReceiver();
    if (bleScanner != null && bleScanCallback != null) {
      // Bluetooth switched off during the scan makes stopScan throw IllegalStateException.
      try {
        bleScanner.stopScan(bleScanCallback);
      } catch (SecurityException | IllegalStateException ignored) {}
    }
    bleScanner = null;
    bleScanCallback = null;
    // Captured before clearing so the emit decision reflects the state at entry.
    boolean wasActive = boundedScanActive;
    boundedScanActive = false;
    if (emit && wasActive) {
      long endedAt = SystemClock.elapsedRealtimeNanos() / 1_000L;
      // When throttled, the fixed throttle message replaces the reason; otherwise the reason
      // string is sent as the message.
      channel.invokeMethod(scanThrottled ? "radioScanThrottled" : "radioScanComplete", map(
        "endedMonotonicMicros", endedAt,
        "message", scanThrottled
          ? "Android did not provide fresh Wi-Fi scan results."
          : reason
      ), null);
    }
  }

  /**
   * IllegalArgumentException from unregisterReceiver is ignored, so calling this when the receiver
   * is already gone does no harm; wifiManager is dropped as well.
   */
  public void unregisterWifiReceiver() {
    if (scanReceiver != null) {
      try {
        appContext.unregisterReceiver(scanReceiver);
      } catch (IllegalArgumentException ignored) {}
    }
    scanReceiver = null;
    wifiManager = null;
  }

  public HashMap<String, Object> capabilities() {
    HashMap<String, Object> capabilities = new HashMap<>();
    capabilities.put("wifi", wifiCapability());
    capabilities.put("ble", bleCapability());
    return capabilities;
  }

  /**
   * Checks in order (hardware, Wi-Fi enabled, permission, location services) and the first failure
   * sets the status; the location services check runs only on API 28+, where isLocationEnabled
   * exists.
   */
  public HashMap<String, Object> wifiCapability() {
    PackageManager packageManager = appContext.getPackageManager();
    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
      return availability("unsupported", false, "wifi_hardware_unavailable");
    }
    WifiManager manager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    if (manager == null || !manager.isWifiEnabled()) {
      return availability("disabled", false, "wifi_disabled");
    }
    if (!hasLocationPermission()) {
      return availability("permissionRequired", false, "wifi_permission_required");
    }
    LocationManager locationManager = (LocationManager)
      appContext.getSystemService(Context.LOCATION_SERVICE);
    if (
      locationManager != null
      && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      && !locationManager.isLocationEnabled()
    ) {
      return availability("disabled", false, "location_services_required_for_wifi_scan");
    }
    return availability("available", true, null);
  }

  /**
   * Checks hardware, adapter, enabled state, then permissions; a SecurityException from isEnabled
   * is reported as permissionRequired rather than thrown.
   */
  public HashMap<String, Object> bleCapability() {
    PackageManager packageManager = appContext.getPackageManager();
    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      return availability("unsupported", false, "ble_hardware_unavailable");
    }
    BluetoothManager manager = (BluetoothManager)
      appContext.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    if (adapter == null) {
      return availability("disabled", false, "bluetooth_disabled");
    }
    try {
      if (!adapter.isEnabled()) return availability("disabled", false, "bluetooth_disabled");
    } catch (SecurityException ignored) {
      return availability("permissionRequired", false, "ble_permission_required");
    }
    // Android 12+ needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need fine
    // location instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (
        appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
        != PackageManager.PERMISSION_GRANTED
        || appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
        != PackageManager.PERMISSION_GRANTED
      ) {
        return availability("permissionRequired", false, "ble_permission_required");
      }
    } else if (
      appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
      != PackageManager.PERMISSION_GRANTED
    ) {
      return availability("permissionRequired", false, "ble_permission_required");
    }
    return availability("available", true, null);
  }

  private void requestPermissions(MethodChannel.Result result) {
    // Without an activity no dialog can be shown, so the current capabilities are returned as they
    // are.
    if (activity == null) {
      result.success(capabilities());
      return;
    }
    if (pendingResult != null) {
      result.error(
        "REQUEST_IN_PROGRESS",
        "A radio permission request is active.",
        null
      );
      return;
    }
    // Collects only missing permissions; the set matches what wifiCapability and bleCapability
    // check on each API level.
    ArrayList<String> permissions = new ArrayList<>();
    if (
      appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
      != PackageManager.PERMISSION_GRANTED
    ) {
      permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (
        appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
        != PackageManager.PERMISSION_GRANTED
      ) {
        permissions.add(Manifest.permission.BLUETOOTH_SCAN);
      }
      if (
        appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
        != PackageManager.PERMISSION_GRANTED
      ) {
        permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
      }
    }
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && appContext.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
      != PackageManager.PERMISSION_GRANTED
    ) {
      permissions.add(Manifest.permission.NEARBY_WIFI_DEVICES);
    }
    // Everything already granted: reply at once with capabilities and leave pendingResult unset.
    if (permissions.isEmpty()) {
      result.success(capabilities());
      return;
    }
    // Stored before the request so the result can be answered later or failed on detach.
    pendingResult = result;
    activity.requestPermissions(
      permissions.toArray(new String[0]),
      permissionRequest
    );
  }

  /**
   * Below Android 13 fine location alone suffices; from 13 NEARBY_WIFI_DEVICES is required as
   * well.
   */
  public boolean hasLocationPermission() {
    boolean fine = appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return fine;
    boolean nearby = appContext.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
      == PackageManager.PERMISSION_GRANTED;
    return fine && nearby;
  }

  public static HashMap<String, Object> availability(
    String status,
    boolean active,
    String reason
  ) {
    // The reason key is left out when reason is null, as for the available status.
    HashMap<String, Object> value = new HashMap<>();
    value.put("status", status);
    value.put("supportsActiveScan", active);
    if (reason != null) value.put("reason", reason);
    return value;
  }

  /** Builds a map from alternating key/value arguments; a trailing odd key is ignored. */
  public static HashMap<String, Object> map(Object... values) {
    HashMap<String, Object> result = new HashMap<>();
    // With three values, index 0 passes (1 < 3) and stores the pair; index 2 fails (3 < 3), so the
    // last key is skipped.
    for (int index = 0; index + 1 < values.length; index += 2) {
      result.put((String) values[index], values[index + 1]);
    }
    return result;
  }

  /**
   * Each accepted BLE result is sent at once as its own radioBatch holding one observation;
   * results after the scan ends, without a device, or without a readable non-empty address are
   * dropped.
   */
  public static void reportBleObservation(
    RadioScanPlugin plugin,
    ScanResult result
  ) {
    if (!plugin.boundedScanActive) return;
    BluetoothDevice device = result.getDevice();
    if (device == null) return;
    final String identifier;
    try {
      identifier = device.getAddress();
    } catch (SecurityException ignored) {
      return;
    }
    if (identifier == null || identifier.isEmpty()) return;
    HashMap<String, Object> observation = map(
      "technology", "ble",
      "rawIdentifier", identifier,
      "rssiDbm", (double) result.getRssi(),
      "monotonicTimestampMicros", result.getTimestampNanos() / 1_000L,
      "quality", 0.75
    );
    ArrayList<Object> observations = new ArrayList<>();
    observations.add(observation);
    plugin.channel.invokeMethod("radioBatch", map("observations", observations), null);
  }

}
