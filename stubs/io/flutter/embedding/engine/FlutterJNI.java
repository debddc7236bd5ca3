// Stand-in for Flutter's FlutterJNI: whether the engine composes platform views with SurfaceControl.
package io.flutter.embedding.engine;

import android.os.Build;

public class FlutterJNI {
    private final boolean surfaceControlRequested;

    public FlutterJNI(boolean surfaceControlRequested) {
        this.surfaceControlRequested = surfaceControlRequested;
    }

    /** SurfaceControl exists from API 29. */
    public boolean IsSurfaceControlEnabled() {
        return surfaceControlRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
