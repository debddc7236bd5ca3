/*
 * Launches the Flutter main activity under Robolectric and talks to it over its method channels
 * through the engine's DartExecutor, the way Dart would. The tests check that a launch deep link
 * is held until Dart asks for it and that plugins are attached when the engine is configured. They
 * also check that later deep links are pushed to a Dart-side handler. Finally, they check that the
 * home widget and orientation channels answer known methods and report unknown ones as not
 * implemented.
 */
package com.obtevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Records what a call answered, as Dart would see it. */
    static final class Answer implements MethodChannel.Result {
        /**
         * Replies are appended in arrival order; every assertion expects exactly one entry per
         * call.
         */
        final List<Object> values = new ArrayList<>();

        @Override public void success(Object result) { values.add(result); }
        /**
         * Only the error code is kept, prefixed so it cannot be mistaken for a success value.
         */
        @Override public void error(String code, String message, Object details) { values.add("error:" + code); }
        @Override public void notImplemented() { values.add("notImplemented"); }
    }

    static MainActivity start(String data) {
        // A null data string launches an ACTION_VIEW intent with no URI, covering a launch without
        // a deep link.
        Intent launch = new Intent(Intent.ACTION_VIEW, data == null ? null : Uri.parse(data));
        // setup() drives the activity through create, start and resume, so the engine and its
        // channels exist when it returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static List<Object> call(MainActivity activity, String channel, String method) {
        Answer answer = new Answer();
        // The call carries no arguments; the list is returned right after invokeMethod, so
        // assertions see only replies given before the call returns.
        activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, null, answer);
        return answer.values;
    }

    @Test
    public void launchDeepLinkIsKeptUntilAsked() {
        MainActivity activity = start("oana://anio/2026-12-16");
        // The first getPendingUri returns the launch URI and clears it, so the second call answers
        // null.
        assertEquals(Arrays.asList("oana://anio/2026-12-16"), call(activity, "com.obtevio.app/home_widget", "getPendingUri"));
        assertEquals(Arrays.asList((Object) null), call(activity, "com.obtevio.app/home_widget", "getPendingUri"));
        // Both custom schemes used here are kept, while an https link and a launch with no data
        // leave pendingUri null.
        assertEquals("obtevio://x", start("obtevio://x").pendingUri);
        assertNull(start("https://example.org/x").pendingUri);
        assertNull(start(null).pendingUri);
    }

    @Test
    public void pluginsAreRegisteredWhenTheEngineIsConfigured() {
        MainActivity activity = start(null);
        assertNotNull(activity.getFlutterEngine().getPlugins().get(app.ar.SpatialArPlugin.class));
        // The plugin's channel is live, and an unknown method on it is reported as not
        // implemented.
        assertEquals(Arrays.asList("notImplemented"), call(activity, "obtevio/spatial_ar", "unknown"));
    }

    @Test
    public void laterDeepLinksReachDart() {
        MainActivity activity = start(null);
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        List<Object> received = new ArrayList<>();
        // Stands in for the Dart side, recording each call the activity sends and replying with
        // success.
        dart.setDartMethodCallHandler("com.obtevio.app/home_widget", (call, result) -> {
            received.add(call.method + " " + call.arguments);
            result.success(null);
        });
        // A link received after launch is sent to Dart as onOpenAnioDate with the URI string, not
        // stored; the mailto intent produces no call at all.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obtevio://anio/2026-12-20")));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone")));
        assertEquals(Arrays.asList("onOpenAnioDate obtevio://anio/2026-12-20"), received);
        assertNull(activity.pendingUri);
    }

    @Test
    public void homeWidgetAndOrientationChannels() throws Exception {
        MainActivity activity = start(null);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // A widget instance must exist before updateWidgets, otherwise there is no rendered view
        // to check.
        int id = widgets.createWidget(OanaHomeWidgetProvider.class, R.layout.oana_home_widget);
        // The snapshot goes into the Flutter shared-preferences file under its flutter.-prefixed
        // key, the same place the widget provider reads from.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.obtevio_home_widget_snapshot_v1", OanaHomeWidgetProviderTest.weeksSnapshot(-1)).commit();
        assertEquals(Arrays.asList((Object) null), call(activity, "com.obtevio.app/home_widget", "updateWidgets"));
        assertEquals("Andro " + OanaHomeWidgetProviderTest.TODAY,
                ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_day_vintana)).getText().toString());
        assertEquals(Arrays.asList("notImplemented"), call(activity, "com.obtevio.app/home_widget", "other"));
        assertEquals(Arrays.asList("portrait"), call(activity, "com.obtevio.app/orientation", "getOrientation"));
        // After switching the qualifiers to landscape the next call answers landscape, so
        // orientation is read on each call.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(Arrays.asList("landscape"), call(activity, "com.obtevio.app/orientation", "getOrientation"));
        assertEquals(Arrays.asList("notImplemented"), call(activity, "com.obtevio.app/orientation", "other"));
    }
}
