/*
 * Hosts the Flutter UI and links it to native code through two method channels created when the
 * engine is configured. Deep links with the oana or obtevio scheme arrive in the launch intent or
 * in later intents. A link from the launch intent, or one that arrives before the home-widget
 * channel exists, is kept in pendingUri. A later link is sent straight to Dart over that channel.
 */
package com.obtevio.app;

import android.content.Intent;
import android.os.Bundle;

import c.w_2;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import app.util.AppHelpers;

public final class MainActivity extends FlutterFragmentActivity {
    public static final int DEFAULT_VALUE;
    public MethodChannel homeWidgetChannel;
    public String pendingUri;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        engine.getClass();
        DartExecutor executor = engine.getDartExecutor();
        FlutterFragment foreground = flutterFragment;
        if (foreground == null) {
            foreground = (FlutterFragment) getFragmentManager().findFragmentByTag("flutter_fragment");
        }
        // Generated plugins are registered only when there is no Flutter fragment or its engine
        // was not injected.
        if (foreground == null || !foreground.isFlutterEngineInjected()) {
            AppHelpers.registerGeneratedPlugins(engine);
        }
        new MethodChannel(executor.getBinaryMessenger(), "com.obtevio.app/orientation").setMethodCallHandler(new k6.o_2(3));
        MethodChannel channel = new MethodChannel(executor.getBinaryMessenger(), "com.obtevio.app/home_widget");
        channel.setMethodCallHandler(new w_2(7, this));
        // Kept so that handleIntent can forward later links; until this runs, links are stored in
        // pendingUri instead.
        this.homeWidgetChannel = channel;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        handleIntent(getIntent(), false);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the launch
        // one.
        setIntent(intent);
        handleIntent(intent, true);
    }

    public final void handleIntent(Intent intent, boolean fromNewIntent) {
        String dataString;
        // Intents without a data string, or with any other scheme, are ignored.
        if (intent == null || (dataString = intent.getDataString()) == null || !(dataString.startsWith("oana://") || dataString.startsWith("obtevio://"))) {
            return;
        }
        MethodChannel channel = this.homeWidgetChannel;
        if (!fromNewIntent || channel == null) {
            this.pendingUri = dataString;
        } else {
            channel.invokeMethod("onOpenAnioDate", dataString, (MethodChannel.Result) null);
        }
    }
}
