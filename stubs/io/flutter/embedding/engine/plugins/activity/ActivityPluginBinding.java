// Stand-in for Flutter's ActivityPluginBinding: the attached activity and its permission listeners.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Flutter's ActivityPluginBinding is an interface that the engine implements; here it is a class
 * around one activity.
 */
public final class ActivityPluginBinding {
    private final Activity activity;
    private final List<RequestPermissionsResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        listeners.add(listener);
    }

    public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        listeners.remove(listener);
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (RequestPermissionsResultListener listener : new ArrayList<>(listeners)) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) return true;
        }
        return false;
    }
}
