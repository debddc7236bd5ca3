// Stand-in for the Flutter engine: its Dart executor, its plug-ins, the platform-view registry and
// controller, and the engine's own channels (platform views, localization, system, sensitive content).
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.plugin.platform.FlutterJNIHolder;
import io.flutter.plugin.platform.PlatformViewsController;
import localization.LocalizationState;
import plugin.bridge.ChannelHandler;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins;
    private final PlatformViewsController platformViewsController;
    private final ChannelHandler systemChannel;
    private final ChannelHandler sensitiveContentChannel;

    /**
     * Unlike Flutter's engine, this constructor registers no generated plug-ins, so plug-ins join
     * only through getPlugins().add.
     */
    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor.getBinaryMessenger(), platformViewRegistry);
        platformViewsController = new PlatformViewsController(context, platformViewRegistry, new FlutterJNIHolder(new FlutterJNI(true)));
        new MethodChannel(dartExecutor, "flutter/platform_views", StandardMethodCodec.INSTANCE, null)
                .setMethodCallHandler(new ChannelHandler(5, new MethodCall("platform_views", platformViewsController)));
        ChannelHandler localization = new ChannelHandler(0, new LocalizationState(context));
        new MethodChannel(dartExecutor, "flutter/localization", JSONMethodCodec.INSTANCE, null)
                .setMethodCallHandler(new ChannelHandler(4, new MethodCall("localization", localization)));
        systemChannel = new ChannelHandler(dartExecutor, 8);
        sensitiveContentChannel = new ChannelHandler(dartExecutor, 0);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public ChannelHandler getSystemChannel() {
        return systemChannel;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Detaches every plug-in. */
    public void destroy() {
        // Only the plug-ins are detached, while Flutter's destroy also detaches the platform
        // views, the Dart executor and the native engine.
        plugins.removeAll();
    }
}
