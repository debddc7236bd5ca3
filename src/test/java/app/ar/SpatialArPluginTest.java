/*
 * Tests the AR plug-in's method channel, its calibrated magnetometer stream and its device
 * activation key channel. arDevice builds up the device in four steps (AR feature, installed
 * runtime package, camera permission, a camera), and each step stays in effect for the rest of the
 * test, so tests call it with growing flags. Availability answers are read as status/reason
 * strings and session calls as null or error codes. Activation key calls go through key, which
 * waits for the plug-in's background executor before reading the single answer.
 */
package app.ar;

import static app.ar.Dart.call;
import static app.ar.Dart.status;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.util.Base64;
import com.obtevio.app.MainActivity;
import devicekeystore.DeviceKeyStore;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SpatialArPluginTest {
    static final String AR = "obtevio/spatial_ar";
    final SensorManager sensors = (SensorManager) Dart.app().getSystemService(Context.SENSOR_SERVICE);

    /**
     * Raw last answer of one call with no arguments.
     */
    static Object last(MainActivity activity, String method) {
        return call(activity, AR, method, null).last();
    }

    /**
     * The answer as a status/reason string, such as supported/null.
     */
    static String ar(MainActivity activity, String method) {
        return status(last(activity, method), null);
    }

    /**
     * Each flag only adds state, so passing false leaves any earlier setting in place.
     */
    static void arDevice(boolean capable, boolean installed, boolean permission, boolean camera) {
        Dart.feature("android.hardware.camera.ar", capable);
        if (installed) {
            PackageInfo runtime = new PackageInfo();
            // An installed package with this name counts as the AR runtime being present.
            runtime.packageName = "com.google.ar.core";
            shadowOf(Dart.app().getPackageManager()).installPackage(runtime);
        }
        if (permission) shadowOf(Dart.app()).grantPermissions(Manifest.permission.CAMERA);
        if (camera) shadowOf((CameraManager) Dart.app().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    @Test
    public void availabilityAndRuntimeInstallFollowTheDevice() {
        MainActivity activity = Dart.start();
        // Without the AR feature, both checking and installing report the device as not
        // compatible.
        assertEquals("unsupported/arcore_device_not_compatible", ar(activity, "checkAvailability"));
        assertEquals("unsupported/arcore_device_not_compatible", ar(activity, "requestRuntimeInstall"));
        arDevice(true, false, false, false);
        assertEquals("installRequired/arcore_runtime_required", ar(activity, "checkAvailability"));
        // The first install request asks for the runtime; asking again while it is still missing
        // reports the install as declined.
        assertEquals("installRequired/arcore_install_requested", ar(activity, "requestRuntimeInstall"));
        assertEquals("installRequired/arcore_install_declined", ar(activity, "requestRuntimeInstall"));
        arDevice(true, true, false, false);
        assertEquals("permissionRequired/camera_permission_required", ar(activity, "checkAvailability"));
        arDevice(true, true, true, false);
        // Camera permission is the last check; a camera is not needed for availability.
        assertEquals("supported/null", ar(activity, "checkAvailability"));
        assertEquals("supported/null", ar(activity, "requestRuntimeInstall"));
        assertEquals("notImplemented", last(activity, "explode"));
    }

    @Test
    public void requestCameraPermissionPromptsOnce() {
        arDevice(true, true, false, false);
        MainActivity activity = Dart.start();
        // The request waits for the permission result; a second request meanwhile is refused.
        Dart first = call(activity, AR, "requestCameraPermission", null);
        assertTrue(first.values.isEmpty());
        assertEquals("error:REQUEST_IN_PROGRESS", last(activity, "requestCameraPermission"));
        shadowOf(Dart.app()).grantPermissions(Manifest.permission.CAMERA);
        // The result arrays are empty, so the answer comes from the permission granted just
        // before.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("supported/null", status(first.last(), null));
        // Already granted, the next request answers immediately.
        assertEquals("supported/null", ar(activity, "requestCameraPermission"));
        shadowOf(Dart.app()).denyPermissions(Manifest.permission.CAMERA);
        // After detaching from the activity, calls that need it report activity_unavailable or
        // ACTIVITY_UNAVAILABLE.
        activity.getFlutterEngine().getPlugins().detachFromActivity();
        assertEquals("unsupported/activity_unavailable", ar(activity, "requestCameraPermission"));
        assertEquals("unsupported/activity_unavailable", ar(activity, "requestRuntimeInstall"));
        assertEquals("error:ACTIVITY_UNAVAILABLE", last(activity, "startSession"));
    }

    @Test
    public void sessionStartsPausesResumesAndIsDisposed() {
        MainActivity activity = Dart.start();
        SpatialArPlugin plugin = Dart.plugin(activity);
        // Without AR support starting fails, and resuming with no session fails.
        assertEquals("error:AR_UNAVAILABLE", last(activity, "startSession"));
        assertEquals("error:SESSION_UNAVAILABLE", last(activity, "resumeSession"));
        arDevice(true, true, true, false);
        // Every availability check passes but no camera is registered, so starting fails on the
        // camera.
        assertEquals("error:CAMERA_UNAVAILABLE", last(activity, "startSession"));
        arDevice(true, true, true, true);
        // Start, pause and resume each answer null once a camera exists.
        for (String method : List.of("startSession", "pauseSession", "resumeSession")) {
            assertNull(call(activity, AR, method, null).last());
        }
        Object session = plugin.getSession();
        // Starting again keeps the existing session instead of creating a second one.
        assertNull(last(activity, "startSession"));
        assertSame(session, plugin.getSession());
        // Disposing clears the session, after which resume fails again.
        assertNull(last(activity, "disposeSession"));
        assertNull(plugin.getSession());
        assertEquals("error:SESSION_UNAVAILABLE", last(activity, "resumeSession"));
    }

    Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    @Test
    public void magnetometerStreamsReadingsWithBiasAndAccuracy() {
        MainActivity activity = Dart.start();
        String channel = "obtevio/calibrated_magnetic_sensor";
        // With no magnetometer of either kind, listening fails at once.
        assertEquals("error:SENSOR_UNAVAILABLE", Dart.listen(activity, channel).last());
        Sensor raw = add(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        Dart events = Dart.listen(activity, channel);
        for (String name : List.of("uncalibrated", "low", "medium", "high")) {
            // The accuracy passed is the event count so far, 0 to 3, giving uncalibrated, low,
            // medium and high in turn; each change shows up in the next reading.
            Dart.plugin(activity).onAccuracyChanged(raw, events.values.size());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(raw)
                    .setValues(new float[] {1f, 2f, 3f, 0.5f, 0.25f, 0.125f}).setTimestamp(2_000_000L).build());
            assertEquals(name, events.from(1, "accuracy"));
        }
        // Uncalibrated readings report the bias separately with fieldIsBiasCorrected false;
        // 2_000_000 ns becomes 2000 µs.
        assertEquals(Map.of("monotonicTimestampMicros", 2000L, "x", 1.0, "y", 2.0, "z", 3.0, "accuracy", "high", "fieldIsBiasCorrected", false,
                "provider", "androidUncalibrated", "biasX", 0.5, "biasY", 0.25, "biasZ", 0.125), events.last());
        Dart.executor(activity).cancel(channel, null);
        assertFalse(shadowOf(sensors).hasListener(Dart.plugin(activity)));
        // With only the calibrated sensor left, readings are marked bias corrected, and accuracy
        // stays uncalibrated as no accuracy change was sent.
        shadowOf(sensors).removeSensor(raw);
        Sensor calibrated = add(Sensor.TYPE_MAGNETIC_FIELD);
        events = Dart.listen(activity, channel);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(calibrated).setValues(new float[] {1f, 2f, 3f}).build());
        assertEquals(List.of(true, "androidCalibrated", "uncalibrated"), List.of(events.from(1, "fieldIsBiasCorrected"), events.from(1, "provider"), events.from(1, "accuracy")));
    }

    @Test
    public void detachingAnswersPendingCallsAndStopsEverything() {
        arDevice(true, true, false, false);
        add(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = Dart.start();
        SpatialArPlugin plugin = Dart.plugin(activity);
        Dart camera = call(activity, AR, "requestCameraPermission", null);
        Dart.listen(activity, "obtevio/calibrated_magnetic_sensor");
        // Destroying the activity answers the pending permission request, unregisters the sensor
        // listener and clears radioHandler; later calls find no handler.
        Dart.controller.pause().stop().destroy();
        assertEquals(List.of("error:ACTIVITY_UNAVAILABLE"), camera.values);
        assertFalse(shadowOf(sensors).hasListener(plugin));
        assertNull(plugin.radioHandler);
        assertEquals("notImplemented", last(activity, "checkAvailability"));
    }

    /**
     * Invokes the activation key channel, waits up to 10 s for an empty task on sessionHandler's
     * executor, drains the main looper, and insists on exactly one answer.
     */
    static Object key(MainActivity activity, String method, Object arguments) throws Exception {
        Dart answer = new Dart();
        Dart.executor(activity).invokeMethod("oana/device_activation_key", method, arguments, answer);
        Dart.plugin(activity).sessionHandler.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        Dart.idle();
        assertEquals(1, answer.values.size());
        return answer.last();
    }

    @Test
    public void activationKeySignsChallengesThatVerify() throws Exception {
        // The test key store is installed before the activity starts.
        DeviceKeyStore.install();
        MainActivity activity = Dart.start();
        String publicKey = (String) key(activity, "getPublicKey", null);
        // The public key is the same on every call.
        assertEquals(publicKey, key(activity, "getPublicKey", null));
        String signature = (String) key(activity, "signChallenge", Map.of("challenge", "nonce-42"));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // The public key is Base64 without line wraps over X.509 bytes of an EC key; the signature
        // must verify as SHA256withECDSA over the UTF-8 challenge bytes.
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))));
        verifier.update("nonce-42".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(signature, Base64.NO_WRAP)));
        assertNull(key(activity, "getDeviceUniqueId", null));
        // Unknown methods answer notImplemented; signChallenge without a challenge fails with
        // activation_key_unavailable.
        assertEquals(List.of("notImplemented", "error:activation_key_unavailable"), List.of(key(activity, "rotate", null), key(activity, "signChallenge", null)));
    }
}
