// Stand-in for Flutter's platform-view touch, as the platform-views channel decodes it: a MotionEvent's parts.
package channels;

public final class TouchEvent {
    public final int viewId;
    public final Number downTime;
    public final Number eventTime;
    public final int action;
    public final int pointerCount;
    /** One [id, toolType] list per pointer. */
    public final Object rawPointerProperties;
    /** One [orientation, pressure, size, toolMajor, toolMinor, touchMajor, touchMinor, x, y] list per pointer. */
    public final Object rawPointerCoords;
    public final int metaState;
    public final int buttonState;
    public final float xPrecision;
    public final float yPrecision;
    public final int deviceId;
    public final int edgeFlags;
    public final int source;
    public final int flags;
    public final long motionEventId;

    public TouchEvent(int viewId, Number downTime, Number eventTime, int action, int pointerCount, Object rawPointerProperties,
            Object rawPointerCoords, int metaState, int buttonState, float xPrecision, float yPrecision, int deviceId,
            int edgeFlags, int source, int flags, long motionEventId) {
        this.viewId = viewId;
        this.downTime = downTime;
        this.eventTime = eventTime;
        this.action = action;
        this.pointerCount = pointerCount;
        this.rawPointerProperties = rawPointerProperties;
        this.rawPointerCoords = rawPointerCoords;
        this.metaState = metaState;
        this.buttonState = buttonState;
        this.xPrecision = xPrecision;
        this.yPrecision = yPrecision;
        this.deviceId = deviceId;
        this.edgeFlags = edgeFlags;
        this.source = source;
        this.flags = flags;
        this.motionEventId = motionEventId;
    }
}
