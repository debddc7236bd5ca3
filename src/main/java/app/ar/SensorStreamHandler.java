/*
 * Connects one sensor of a shared AuxiliarySensors listener to an event stream. onListen stores
 * the sink in the pressure or light field and registers the shared object for that sensor;
 * onCancel unregisters that sensor and clears its sink.
 */
package app.ar;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import io.flutter.plugin.common.EventChannel;

/**
 * The pressure (pressure true) or light stream of AuxiliarySensors.
 */
public final class SensorStreamHandler implements EventChannel.StreamHandler {
    public final AuxiliarySensors sensors;
    public final boolean pressure;

    public SensorStreamHandler(AuxiliarySensors sensors, boolean pressure) {
        this.sensors = sensors;
        this.pressure = pressure;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Sensor sensor = pressure ? sensors.pressureSensor : sensors.lightSensor;
        String name = pressure ? "Pressure" : "Light";
        if (sensors.sensorManager == null || sensor == null) {
            events.error("SENSOR_UNAVAILABLE", name + " sensor unavailable.", null);
            return;
        }
        // The sink is set before registering so that early readings have somewhere to go, and it
        // is cleared again if registration fails.
        setSink(events);
        if (!sensors.sensorManager.registerListener(sensors, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
            setSink(null);
            events.error("SENSOR_UNAVAILABLE", "Could not start the " + name.toLowerCase() + " sensor.", null);
        }
    }

    @Override
    public void onCancel(Object arguments) {
        // Unregisters only this sensor, so the other stream, which shares the same listener
        // object, keeps running.
        Sensor sensor = pressure ? sensors.pressureSensor : sensors.lightSensor;
        if (sensors.sensorManager != null && sensor != null) {
            sensors.sensorManager.unregisterListener(sensors, sensor);
        }
        setSink(null);
    }

    private void setSink(EventChannel.EventSink sink) {
        if (pressure) {
            sensors.pressureSink = sink;
        } else {
            sensors.lightSink = sink;
        }
    }
}
