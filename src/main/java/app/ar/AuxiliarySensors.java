/*
 * Exposes the pressure and ambient-light sensors to Flutter as two event streams and answers
 * capability and dispose calls on a method channel. Stream handlers fill pressureSink and
 * lightSink, and onSensorChanged routes each sample to the sink for its sensor type. stopSensors
 * unregisters the listener and ends both streams. Lifecycle callbacks registered on the
 * Application stop the sensors when the activity held in currentActivity pauses or is destroyed.
 */
package app.ar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * Streams Android pressure and ambient-light sensors, stopping them when the
 * tracked activity pauses or is destroyed, and reports Wi-Fi RTT and UWB
 * capabilities.
 */
public final class AuxiliarySensors implements MethodChannel.MethodCallHandler, SensorEventListener, Application.ActivityLifecycleCallbacks {
    private static final String StateChannel = "obtevio/auxiliary_sensors";
    private static final String PressureChannel = "obtevio/auxiliary_pressure";
    private static final String LightChannel = "obtevio/auxiliary_light";
    /**
     * Either sensor is null when the sensor service or the hardware is absent; the capability
     * report checks for this.
     */
    public final Context appContext; public final SensorManager sensorManager; public final Sensor pressureSensor; public final Sensor lightSensor;
    public final MethodChannel channel; public final EventChannel pressureEvents; public final EventChannel lightEvents; public final Application application; public Activity currentActivity;
    /**
     * Each sink is non-null only while its Flutter stream has a listener. A null sink means
     * samples of that type are dropped.
     */
    public EventChannel.EventSink pressureSink; public EventChannel.EventSink lightSink;

    public AuxiliarySensors(Context context, BinaryMessenger messenger) {
        appContext = context.getApplicationContext();
        sensorManager = (SensorManager)appContext.getSystemService(Context.SENSOR_SERVICE);
        pressureSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        lightSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        channel = new MethodChannel(messenger, StateChannel);
        channel.setMethodCallHandler(this);
        pressureEvents = new EventChannel(messenger, PressureChannel);
        pressureEvents.setStreamHandler(new SensorStreamHandler(this, true));
        lightEvents = new EventChannel(messenger, LightChannel);
        lightEvents.setStreamHandler(new SensorStreamHandler(this, false));
        // Lifecycle tracking needs an Application context. With any other context no callbacks are
        // registered, and only the dispose call stops the sensors.
        application = appContext instanceof Application ? (Application)appContext : null;
        if (application != null) application.registerActivityLifecycleCallbacks(this);
    }

    @Override public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch ((String) call.method) {
            case "checkAuxiliaryCapabilities": {
                var response = new HashMap<String,Object>();
                // Pressure and light report available with measurements supported when their
                // sensor exists; otherwise they report unsupported with a reason code.
                response.put("pressure", pressureSensor == null ? unavailableStatus("unsupported", false, "pressure_sensor_unavailable") : unavailableStatus("available", true, null));
                response.put("ambientLight", lightSensor == null ? unavailableStatus("unsupported", false, "light_sensor_unavailable") : unavailableStatus("available", true, null));
                HashMap<String,Object> wifiRtt;
                // Wi-Fi RTT needs API 28 and the hardware feature. Even when the ranging service
                // is available, it reports configurationRequired without measurements and a
                // compatible_access_point_required reason. An unavailable service reports
                // disabled.
                if (android.os.Build.VERSION.SDK_INT >= 28 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT)) {
                    WifiRttManager rttManager = (WifiRttManager)appContext.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
                    wifiRtt = rttManager != null && rttManager.isAvailable() ? unavailableStatus("configurationRequired", false, "compatible_access_point_required") : unavailableStatus("disabled", false, "wifi_rtt_currently_unavailable");
                } else {
                    wifiRtt = unavailableStatus("unsupported", false, "wifi_rtt_hardware_unavailable");
                }
                response.put("wifiRtt", wifiRtt);
                // UWB needs API 31 and the feature flag. When both are present it still reports
                // configurationRequired, with a peer-required reason.
                response.put("uwbNearbyInteraction", android.os.Build.VERSION.SDK_INT < 31 || !appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_UWB) ? unavailableStatus("unsupported", false, "uwb_hardware_unavailable") : unavailableStatus("configurationRequired", false, "uwb_peer_required"));
                result.success(response);
                break;
            }
            case "disposeAuxiliarySensors":
                // Ends both streams as well as removing the listener.
                stopSensors(); result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Builds the status map used for every capability. The reason key is omitted when reason is
     * null, as for sensors that are present.
     */
    public static HashMap<String,Object> unavailableStatus(String status, boolean supportsMeasurements, String reason) {
        var result = new HashMap<String,Object>();
        result.put("status", status); result.put("supportsMeasurements", supportsMeasurements);
        if (reason != null) result.put("reason", reason);
        return result;
    }

    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { if (activity == currentActivity) stopSensors(); }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    /**
     * Only the destruction of the current activity stops the sensors and clears the reference, so
     * lifecycle events from other activities change nothing.
     */
    @Override public void onActivityDestroyed(Activity activity) { if (activity == currentActivity) { if (currentActivity != null) stopSensors(); currentActivity = null; } }

    @Override public void onSensorChanged(SensorEvent event) {
        // Empty value arrays and unrelated sensor types are ignored.
        if (event.values.length == 0) return;
        EventChannel.EventSink sink; String valueKey;
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) { sink = pressureSink; valueKey = "hectopascals"; }
        else if (event.sensor.getType() == Sensor.TYPE_LIGHT) { sink = lightSink; valueKey = "lux"; }
        else return;
        // Non-finite readings are dropped and never sent to Flutter.
        if (sink == null || !Float.isFinite(event.values[0])) return;
        var result = new HashMap<String,Object>();
        // Sensor timestamps are in nanoseconds, so dividing by 1000 gives microseconds; for
        // example, 5,000,000,000 ns becomes 5,000,000.
        result.put("monotonicTimestampMicros", event.timestamp / 1000L);
        result.put(valueKey, (double)event.values[0]);
        sink.success(result);
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    public void stopSensors() {
        // Unregisters this listener from every sensor at once, then ends each open stream so
        // Flutter sees it finish. Nulling the sinks makes any late samples drop.
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (pressureSink != null) pressureSink.endOfStream();
        if (lightSink != null) lightSink.endOfStream();
        pressureSink = null; lightSink = null;
    }
}
