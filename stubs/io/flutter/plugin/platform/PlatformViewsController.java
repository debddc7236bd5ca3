// Stand-in for Flutter's platform-views controller: makes the views the Dart side asks for through the factories
// of the engine's registry, then lays them out, touches, unfocuses and disposes them by id, and tells them when the
// Flutter view attaches and detaches.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import channels.TouchEvent;
import channels.ViewCreationRequest;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlatformViewsController {
    public final FlutterJNIHolder flutterJNIHolder;
    private final Context context;
    private final PlatformViewRegistry registry;
    private final Map<Integer, PlatformView> views = new HashMap<>();

    public PlatformViewsController(Context context, PlatformViewRegistry registry, FlutterJNIHolder flutterJNIHolder) {
        this.context = context;
        this.registry = registry;
        this.flutterJNIHolder = flutterJNIHolder;
    }

    /** Creation parameters reach the factory decoded with the standard codec. */
    public void create(ViewCreationRequest request) {
        PlatformViewFactory factory = registry.getFactory(request.viewType);
        if (factory == null) throw new IllegalStateException("Trying to create a platform view of unregistered type: " + request.viewType);
        if (views.containsKey(request.viewId)) throw new IllegalStateException("Trying to create an already created platform view, view id: " + request.viewId);
        // Always decodes with the standard codec; Flutter decodes creation parameters with the
        // codec the factory supplies.
        Object args = request.params == null ? null : StandardMessageCodec.INSTANCE.decodeMessage(request.params);
        PlatformView platformView = factory.create(context, request.viewId, args);
        // Any direction value goes straight to the view; Flutter's controller rejects unknown
        // directions with IllegalStateException.
        platformView.getView().setLayoutDirection(request.direction);
        views.put(request.viewId, platformView);
    }

    public void dispose(int viewId) {
        platformView(viewId).dispose();
        views.remove(viewId);
    }

    public void setDirection(int viewId, int direction) {
        view(viewId).setLayoutDirection(direction);
    }

    public void onTouch(TouchEvent touch) {
        View view = view(touch.viewId);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[touch.pointerCount];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[touch.pointerCount];
        for (int i = 0; i < touch.pointerCount; i++) {
            List<?> property = (List<?>) ((List<?>) touch.rawPointerProperties).get(i);
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (Integer) property.get(0);
            properties[i].toolType = (Integer) property.get(1);
            List<?> coord = (List<?>) ((List<?>) touch.rawPointerCoords).get(i);
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].orientation = ((Number) coord.get(0)).floatValue();
            coords[i].pressure = ((Number) coord.get(1)).floatValue();
            coords[i].size = ((Number) coord.get(2)).floatValue();
            coords[i].toolMajor = ((Number) coord.get(3)).floatValue();
            coords[i].toolMinor = ((Number) coord.get(4)).floatValue();
            coords[i].touchMajor = ((Number) coord.get(5)).floatValue();
            coords[i].touchMinor = ((Number) coord.get(6)).floatValue();
            // Coordinates and sizes are used as sent; Flutter's controller scales them by the
            // screen density.
            coords[i].x = ((Number) coord.get(7)).floatValue();
            coords[i].y = ((Number) coord.get(8)).floatValue();
        }
        MotionEvent event = MotionEvent.obtain(touch.downTime.longValue(), touch.eventTime.longValue(), touch.action,
                touch.pointerCount, properties, coords, touch.metaState, touch.buttonState, touch.xPrecision,
                touch.yPrecision, touch.deviceId, touch.edgeFlags, touch.source, touch.flags);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public void clearFocus(int viewId) {
        view(viewId).clearFocus();
    }

    /** The Flutter view the platform views show in is attached: each view held is told. */
    public void attachToView(View flutterView) {
        for (PlatformView platformView : views.values()) platformView.onFlutterViewAttached(flutterView);
    }

    public void detachFromView() {
        for (PlatformView platformView : views.values()) platformView.onFlutterViewDetached();
    }

    public PlatformView getPlatformViewById(int viewId) {
        return views.get(viewId);
    }

    private PlatformView platformView(int viewId) {
        PlatformView platformView = views.get(viewId);
        if (platformView == null) throw new IllegalStateException("No platform view with id: " + viewId);
        return platformView;
    }

    private View view(int viewId) {
        return platformView(viewId).getView();
    }
}
