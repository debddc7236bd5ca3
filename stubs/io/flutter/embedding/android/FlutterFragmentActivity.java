// Stand-in for Flutter's FlutterFragmentActivity (on android.app.Activity): it makes the engine,
// lets the app configure it, attaches the engine's plug-ins to itself, serves the scribe channel over its window
// and attaches its window's view to the engine's platform views.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import boxes.TaggedBox;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import plugin.bridge.ChannelHandler;

public class FlutterFragmentActivity extends Activity {
    protected FlutterFragment flutterFragment;
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
        new MethodChannel(flutterEngine.getDartExecutor(), "flutter/scribe", JSONMethodCodec.INSTANCE, null).setMethodCallHandler(
                new ChannelHandler(6, new TaggedBox(0, new Pair(getSystemService(InputMethodManager.class), getWindow().getDecorView()))));
        flutterEngine.getPlatformViewsController().attachToView(getWindow().getDecorView());
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        flutterEngine.getPlugins().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlatformViewsController().detachFromView();
        flutterEngine.destroy();
        super.onDestroy();
    }
}
