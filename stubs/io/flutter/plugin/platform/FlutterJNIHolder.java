// Stand-in for the Flutter engine's holder of its FlutterJNI, as the platform-views controller reaches it.
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.FlutterJNI;

public final class FlutterJNIHolder {
    public final FlutterJNI flutterJNI;

    public FlutterJNIHolder(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
