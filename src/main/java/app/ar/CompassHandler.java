/*
 * Streams compass headings to Flutter on an event channel, computed from the rotation-vector
 * sensor or, when that is missing, from accelerometer and magnetometer readings. onListen resets,
 * stores the sink and registers the listeners. onSensorChanged builds a rotation matrix, remaps it
 * for display rotation and device tilt, and emits the heading, accuracy, timestamps and a separate
 * heading for the direction the back of the device faces. reset is the shared teardown for cancel
 * and for failed setup, and the scratch matrices are reused across samples.
 */
package app.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import java.util.HashMap;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.BinaryMessenger;
import sensors.AccuracyTracker;

/**
 * Provides a stable-screen azimuth stream in microseconds since boot.
 *
 * <p>The stream uses the rotation-vector sensor when available. A magnetometer
 * and accelerometer fallback is retained for devices that do not expose the
 * composite sensor.
 */
public final class CompassHandler implements EventChannel.StreamHandler, SensorEventListener {
    private static final String MethodChannelName = "obtevio/android_compass";

    public final SensorManager sensorManager; public final WindowManager windowManager; public final EventChannel eventChannel;
    public EventChannel.EventSink eventSink; public AccuracyTracker accuracyTracker;
    public Sensor rotationSensor; public Sensor accelerometer; public Sensor magnetometer;
    /**
     * The latest fallback readings, cloned so later events cannot overwrite them. Both must be
     * present before a matrix is built.
     */
    public float[] accelerometerValues; public float[] magnetometerValues;
    /**
     * Event timestamps of those readings, compared to decide whether the pair is close enough in
     * time.
     */
    public long accelerometerTimestamp; public long magnetometerTimestamp;
    public final float[] rotationMatrix=new float[9]; public final float[] remappedMatrix=new float[9]; public final float[] orientationAngles=new float[3];

    public CompassHandler(Context context, BinaryMessenger messenger) {
        sensorManager=(SensorManager)context.getSystemService(Context.SENSOR_SERVICE); windowManager=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        eventChannel=new EventChannel(messenger,MethodChannelName); eventChannel.setStreamHandler(this);
    }

    /**
     * Clears the sink and all sensor state, so each listen starts from nothing.
     */
    public void reset() {
        if (sensorManager!=null) sensorManager.unregisterListener(this);
        eventSink=null; accelerometerValues=null; magnetometerValues=null; accelerometerTimestamp=0; magnetometerTimestamp=0; accelerometer=null; magnetometer=null; rotationSensor=null; accuracyTracker=null;
    }
    @Override public void onListen(Object arguments, EventChannel.EventSink sink) {
        reset(); eventSink=sink;
        // The error is sent before reset, because reset nulls the sink.
        if (sensorManager==null) { sink.error("COMPASS_UNAVAILABLE","Compass sensor unavailable",null); reset(); return; }
        rotationSensor=sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The rotation vector is preferred. If its registration fails, the stream gets an error
        // and is torn down, and the fallback sensors are not tried.
        if (rotationSensor!=null) { accuracyTracker=new AccuracyTracker(Sensor.TYPE_ROTATION_VECTOR); if (!sensorManager.registerListener(this,rotationSensor,SensorManager.SENSOR_DELAY_UI)) { if (eventSink!=null) eventSink.error("COMPASS_UNAVAILABLE","Compass sensor unavailable",null); reset(); } return; }
        accelerometer=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); magnetometer=sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); accuracyTracker=new AccuracyTracker(Sensor.TYPE_MAGNETIC_FIELD);
        // The fallback needs both sensors and both registrations. The check stops at the first
        // failure, and reset then unregisters any listener that did register.
        if (accelerometer==null || magnetometer==null || !sensorManager.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_UI) || !sensorManager.registerListener(this,magnetometer,SensorManager.SENSOR_DELAY_UI)) {
            if (eventSink!=null) eventSink.error("COMPASS_UNAVAILABLE","Compass sensor unavailable",null); reset();
        }
    }
    /**
     * Keeps accuracy changes only for the tracked sensor type.
     */
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { if (accuracyTracker!=null && sensor.getType()==accuracyTracker.expectedType) accuracyTracker.accuracy=accuracy; }
    @Override public void onCancel(Object arguments) { reset(); }

    @Override public void onSensorChanged(SensorEvent event) {
        if (eventSink==null||accuracyTracker==null) return;
        // The age compares the sample's boot-time timestamp with the current time; a negative age
        // also counts as invalid.
        long elapsed=SystemClock.elapsedRealtimeNanos(), age=elapsed-event.timestamp;
        // Samples older than half a second only report unknown accuracy.
        if (age<0||age>500000000L) { eventSink.success(CompassHandler.inertialStatus()); return; }
        int sensorType=event.sensor.getType(); if (sensorType==accuracyTracker.expectedType) accuracyTracker.accuracy=event.accuracy;
        // In rotation-vector mode, other sensor types never reach the heading maths.
        if (rotationSensor!=null) { if (sensorType!=Sensor.TYPE_ROTATION_VECTOR) return; SensorManager.getRotationMatrixFromVector(rotationMatrix,event.values); }
        else {
            if (sensorType==Sensor.TYPE_ACCELEROMETER) { accelerometerValues=event.values.clone(); accelerometerTimestamp=event.timestamp; }
            else if (sensorType==Sensor.TYPE_MAGNETIC_FIELD) { magnetometerValues=event.values.clone(); magnetometerTimestamp=event.timestamp; }
            else return;
            // Needs both readings and a successful matrix build; otherwise the sample is dropped.
            if (accelerometerValues==null||magnetometerValues==null||!SensorManager.getRotationMatrix(rotationMatrix,null,accelerometerValues,magnetometerValues)) return;
        }
        // The first remap makes the heading follow the current screen orientation. A null window
        // manager is treated as natural orientation.
        int rotation=windowManager==null?Surface.ROTATION_0:windowManager.getDefaultDisplay().getRotation(); int xAxis=SensorManager.AXIS_X,yAxis=SensorManager.AXIS_Y;
        switch(rotation) {
            case Surface.ROTATION_0:xAxis=SensorManager.AXIS_X;yAxis=SensorManager.AXIS_Y;break;
            case Surface.ROTATION_90:xAxis=SensorManager.AXIS_Y;yAxis=SensorManager.AXIS_MINUS_X;break;
            case Surface.ROTATION_180:xAxis=SensorManager.AXIS_MINUS_X;yAxis=SensorManager.AXIS_MINUS_Y;break;
            case Surface.ROTATION_270:xAxis=SensorManager.AXIS_MINUS_Y;yAxis=SensorManager.AXIS_X;break;
        }
        if (!SensorManager.remapCoordinateSystem(rotationMatrix,xAxis,yAxis,remappedMatrix)) return;
        float[] angles=orientationAngles; SensorManager.getOrientation(remappedMatrix,angles);
        // Pitch from the first pass selects a second remap. Past 45 degrees either way, the z axis
        // replaces y, and a roll beyond 90 degrees flips y. Each table is indexed by the rotation
        // constant, 0 to 3.
        double verticalRadians=angles[1];
        if (verticalRadians < -Math.PI / 4) {
            xAxis=new int[]{SensorManager.AXIS_X,SensorManager.AXIS_Z,SensorManager.AXIS_MINUS_X,SensorManager.AXIS_MINUS_Z}[rotation];
            yAxis=new int[]{SensorManager.AXIS_Z,SensorManager.AXIS_MINUS_X,SensorManager.AXIS_MINUS_Z,SensorManager.AXIS_X}[rotation];
        } else if (verticalRadians > Math.PI / 4) {
            xAxis=new int[]{SensorManager.AXIS_X,SensorManager.AXIS_MINUS_Z,SensorManager.AXIS_MINUS_X,SensorManager.AXIS_Z}[rotation];
            yAxis=new int[]{SensorManager.AXIS_MINUS_Z,SensorManager.AXIS_MINUS_X,SensorManager.AXIS_Z,SensorManager.AXIS_X}[rotation];
        } else if (Math.abs(angles[2]) > Math.PI / 2) {
            xAxis=new int[]{SensorManager.AXIS_X,SensorManager.AXIS_MINUS_Y,SensorManager.AXIS_MINUS_X,SensorManager.AXIS_Y}[rotation];
            yAxis=new int[]{SensorManager.AXIS_MINUS_Y,SensorManager.AXIS_MINUS_X,SensorManager.AXIS_Y,SensorManager.AXIS_X}[rotation];
        }
        if (!SensorManager.remapCoordinateSystem(rotationMatrix,xAxis,yAxis,remappedMatrix)) return; SensorManager.getOrientation(remappedMatrix,angles);
        // An azimuth between -180 and 180 degrees is shifted into 0 to 360; for example, -90
        // becomes 270.
        double heading=(Math.toDegrees(angles[0])+360.0)%360.0; if (!Double.isFinite(heading)) return;
        HashMap<String,Object> result=new HashMap<>(); result.put("heading",heading); result.put("monotonicTimestampMicros",event.timestamp/1000L);
        result.put("accuracy",accuracyTracker.currentAccuracy()); result.put("isTrueNorth",false);
        // A fallback pair counts as complete only when its two readings are at most 50 ms apart.
        // Rotation-vector samples always count as complete.
        boolean complete=rotationSensor!=null || Math.abs(accelerometerTimestamp-magnetometerTimestamp)<=50000000L;
        // The negated third column of the matrix gives the east and north components of the
        // device's back direction. If their horizontal length is below 0.2, the device points
        // almost straight up or down and no camera heading is made. For example, east 0.6 and
        // north 0.6 give 45 degrees.
        double east=-rotationMatrix[2], north=-rotationMatrix[5]; Double cameraHeading=null;
        if (Double.isFinite(east)&&Double.isFinite(north)&&!(Math.hypot(east,north)<0.2)) cameraHeading=(Math.toDegrees(Math.atan2(east,north))+360.0)%360.0;
        result.put("cameraMonotonicTimestampMicros",event.timestamp/1000L);
        // Incomplete pairs report an accuracy of -1. cameraMagneticHeading is added only with
        // complete data, a non-negative accuracy and a computed heading.
        result.put("cameraAccuracy",complete?accuracyTracker.currentAccuracy():-1.0);
        if (complete&&accuracyTracker.currentAccuracy()>=0&&cameraHeading!=null) result.put("cameraMagneticHeading",cameraHeading);
        eventSink.success(result);
    }
    /**
     * The map sent for stale samples: unknown accuracy (-1) and no heading.
     */
    private static HashMap<String,Object> inertialStatus() { HashMap<String,Object>r=new HashMap<>(); r.put("accuracy",-1.0); r.put("cameraAccuracy",-1.0); r.put("isTrueNorth",false); return r; }
}
