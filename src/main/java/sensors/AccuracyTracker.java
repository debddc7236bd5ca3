package sensors;

import android.hardware.SensorManager;

/**
 * The last accuracy reported by one sensor type, as an estimated heading error.
 */
public final class AccuracyTracker {
    public final int expectedType;
    public int accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    public AccuracyTracker(int expectedType) {
        this.expectedType = expectedType;
    }

    /** Degrees of heading error: 15 high, 30 medium, 45 low, -1 when unreliable or unknown. */
    public double currentAccuracy() {
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                return 15.0;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                return 30.0;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                return 45.0;
            default:
                return -1.0;
        }
    }
}
