/*
 * Exercises the compass and auxiliary sensor channels by adding fake sensors to Robolectric's
 * SensorManager and pushing events straight to registered listeners. add registers a sensor before
 * the activity starts or before a stream is opened, and send stamps each event relative to the
 * current elapsed-real-time clock so a test controls how old a reading looks. Stream holders
 * collect one value per event, record "end" when a stream is closed from the native side, and
 * from(1, key) reads a field of the latest event. Accuracy levels map to degrees: high 15, medium
 * 30, low 45.
 */
package app.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Surface;
import com.obtevio.app.MainActivity;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    /**
     * Event channel names; the ambient light channel is named inline where it is expected to fail.
     */
    static final String COMPASS = "obtevio/android_compass", PRESSURE = "obtevio/auxiliary_pressure", AUX = "obtevio/auxiliary_sensors";
    final SensorManager sensors = (SensorManager) Dart.app().getSystemService(Context.SENSOR_SERVICE);

    Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /**
     * ageNanos backdates the timestamp: 0 is a fresh reading, 600_000_000 makes it 0.6 s old.
     */
    void send(Sensor sensor, long ageNanos, int accuracy, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos() - ageNanos).setAccuracy(accuracy).build());
    }

    @Test
    public void auxiliaryStreamsPressureAndRefusesMissingLight() {
        Sensor pressure = add(Sensor.TYPE_PRESSURE);
        MainActivity activity = Dart.start();
        Object capabilities = Dart.call(activity, AUX, "checkAuxiliaryCapabilities", null).last();
        String[] expected = {"pressure", "available/null", "ambientLight", "unsupported/light_sensor_unavailable",
            "wifiRtt", "configurationRequired/compatible_access_point_required", "uwbNearbyInteraction", "unsupported/uwb_hardware_unavailable"};
        // Walks expected as name/status pairs: pressure available, light unsupported as none was
        // added, Wi-Fi RTT waiting on a compatible access point, UWB hardware absent.
        for (int index = 0; index < 8; index += 2) assertEquals(expected[index + 1], Dart.status(capabilities, expected[index]));
        assertEquals("error:SENSOR_UNAVAILABLE", Dart.listen(activity, "obtevio/auxiliary_light").last());
        Dart events = Dart.listen(activity, PRESSURE);
        send(pressure, 0, 3, 1013.25f);
        // The NaN reading is dropped, so only the first event reaches the stream.
        send(pressure, 0, 3, Float.NaN);
        assertEquals(1, events.values.size());
        assertEquals(1013.25, events.from(1, "hectopascals"));
        // Cancelling from the Dart side unregisters the sensor listener.
        Dart.executor(activity).cancel(PRESSURE, null);
        assertFalse(shadowOf(sensors).hasListener(Dart.plugin(activity).bleHandler));
        events = Dart.listen(activity, PRESSURE);
        // Disposing while a stream is open closes it with "end"; pausing the activity below does
        // the same.
        assertEquals(null, Dart.call(activity, AUX, "disposeAuxiliarySensors", null).last());
        assertEquals("end", events.last());
        events = Dart.listen(activity, PRESSURE);
        Dart.controller.pause();
        assertEquals("end", events.last());
    }

    @Test
    public void compassHeadingsFromTheRotationVector() {
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        MainActivity activity = Dart.start();
        Dart events = Dart.listen(activity, COMPASS);
        // Flat, top to the north: heading 0, no camera heading (the camera looks down).
        send(rotation, 0, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0f, 0f, 0f, 1f);
        assertEquals(0.0, (Double) events.from(1, "heading"), 0.01);
        // High accuracy maps to 15 degrees for both the heading and the camera heading; the
        // compass reports magnetic, not true, north.
        assertEquals(List.of(15.0, 15.0, false), List.of(events.from(1, "accuracy"), events.from(1, "cameraAccuracy"), events.from(1, "isTrueNorth")));
        assertFalse(((Map<?, ?>) events.last()).containsKey("cameraMagneticHeading"));
        // Upright, camera to the east.
        send(rotation, 0, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 0.5f, -0.5f, -0.5f, 0.5f);
        assertEquals(90.0, (Double) events.from(1, "cameraMagneticHeading"), 0.01);
        assertEquals(45.0, events.from(1, "accuracy"));
        // Rotating the display by 90 degrees turns the same flat pose into a heading of 90.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        send(rotation, 0, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, 0f, 0f, 0f, 1f);
        assertEquals(90.0, (Double) events.from(1, "heading"), 0.01);
        // A reading 0.6 s old is stale: the event keeps only accuracy -1 values and isTrueNorth,
        // with no heading.
        send(rotation, 600_000_000L, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0f, 0f, 0f, 1f);
        assertEquals(Map.of("accuracy", -1.0, "cameraAccuracy", -1.0, "isTrueNorth", false), events.last());
        Dart.executor(activity).cancel(COMPASS, null);
        assertFalse(shadowOf(sensors).hasListener(Dart.plugin(activity).calibrationHandler));
    }

    @Test
    public void compassFallsBackToAccelerometerAndMagnetometer() {
        MainActivity activity = Dart.start();
        // With no rotation vector, accelerometer or magnetometer, listening fails with
        // COMPASS_UNAVAILABLE.
        assertEquals("error:COMPASS_UNAVAILABLE", Dart.listen(activity, COMPASS).last());
        Sensor gravity = add(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = add(Sensor.TYPE_MAGNETIC_FIELD);
        Dart events = Dart.listen(activity, COMPASS);
        // An accelerometer sample alone yields no event; a heading also needs a magnetic reading.
        send(gravity, 100_000_000L, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0f, 0f, 9.81f);
        assertTrue(events.values.isEmpty());
        // Field to the north and down: heading 0; the pair is 100 ms apart, so it is incomplete.
        send(magnetic, 0, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, 0f, 20f, -40f);
        assertEquals(0.0, (Double) events.from(1, "heading"), 0.01);
        assertEquals(List.of(30.0, -1.0), List.of(events.from(1, "accuracy"), events.from(1, "cameraAccuracy")));
        // A fresh gravity sample pairs with the recent magnetic one, so the camera heading
        // accuracy becomes the medium value, 30.
        send(gravity, 0, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0f, 0f, 9.81f);
        assertEquals(30.0, events.from(1, "cameraAccuracy"));
    }
}
