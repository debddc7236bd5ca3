package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds every plug-in this app holds to the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new app.ar.SpatialArPlugin());
    }
}
