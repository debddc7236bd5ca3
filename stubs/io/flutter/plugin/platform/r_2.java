// Stand-in for the Flutter engine's holder of its FlutterJNI, as the platform-views controller reaches it.
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.FlutterJNI;

public final class r_2 {
    public final FlutterJNI q;

    public r_2(FlutterJNI q) {
        this.q = q;
    }
}
