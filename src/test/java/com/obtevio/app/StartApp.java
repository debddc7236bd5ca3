/*
 * Drives the app end to end under Robolectric from one test method and prints what the platform
 * side returns instead of asserting it. It builds MainActivity with a deep-link intent, asks the
 * home_widget channel for the pending URI as Dart would, then installs a Dart-side handler before
 * a second link arrives through onNewIntent, so any call the platform makes on that channel
 * afterwards is printed. It then stores a snapshot JSON in the Flutter shared preferences, creates
 * the home widget through the shadow AppWidgetManager, prints its visible texts and tries to
 * render it to a PNG.
 */
package com.obtevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: runs the app on its host, Robolectric, and prints what came back (the README's start
 * command). The host's part only: it plays the Dart side and the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // System properties let a run use other links and snapshot paths; without them the
        // defaults shown here are used.
        String deepLink = System.getProperty("deeplink", "oana://anio");
        // setup() takes the activity through create, start and resume, so the Flutter engine
        // exists and the launch intent has been handled before the channel calls below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // Nothing is asserted here: whichever callback runs prints the result, the error code or
        // notImplemented.
        dart.invokeMethod("com.obtevio.app/home_widget", "getPendingUri", null, new MethodChannel.Result() {
            @Override public void success(Object result) { System.out.println("getPendingUri -> " + result); }
            @Override public void error(String code, String message, Object details) { System.out.println("getPendingUri error " + code); }
            @Override public void notImplemented() { System.out.println("getPendingUri not implemented"); }
        });
        // The handler answers every call with success(null) so the platform side is not left
        // waiting on Dart.
        dart.setDartMethodCallHandler("com.obtevio.app/home_widget", (call, result) -> {
            System.out.println("Dart received " + call.method + "(" + call.arguments + ")");
            result.success(null);
        });
        // Delivers the second link to the already running activity, as a new intent does when the
        // app is open.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("deeplink2", "obtevio://anio"))));

        // The file is read whole as UTF-8; a missing file throws and ends the run before the
        // widget part.
        String snapshot = new String(Files.readAllBytes(Paths.get(System.getProperty("snapshot", "example/snapshot.json"))), "UTF-8");
        // The file name and the flutter. key prefix follow the shared_preferences plugin's
        // storage; commit() writes synchronously, so the snapshot is stored before the widget is
        // created below.
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.obtevio_home_widget_snapshot_v1", snapshot).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // getViewFor returns the view the shadow manager inflated for the new widget id, so the
        // texts reflect what the provider set.
        View widget = widgets.getViewFor(widgets.createWidget(OanaHomeWidgetProvider.class, R.layout.oana_home_widget));
        System.out.println("Widget texts:");
        printTexts(widget);
        // Rendering has its own catch, so any failure, including errors from native graphics, is
        // printed as No PNG and the texts printed above still stand.
        try {
            // Width is fixed at exactly 1000 px and height is unconstrained, so the widget takes
            // the height its content needs; layout then places it at that measured size.
            widget.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
            // A measured width or height of 0 makes createBitmap throw, which the catch reports.
            Bitmap bitmap = Bitmap.createBitmap(widget.getMeasuredWidth(), widget.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            widget.draw(new Canvas(bitmap));
            // The path is relative to the working directory; try-with-resources closes the stream
            // even if compress fails.
            try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/widget.png");
        } catch (Throwable e) {
            System.out.println("No PNG: " + e);
        }
    }

    /**
     * Walks the tree depth first and prints the id name and text of each non-empty TextView, with
     * newlines shown as " / " to keep one line per text. A view that is not VISIBLE is skipped
     * together with all its children, even visible ones, and a printed TextView needs an id for
     * getResourceEntryName to resolve.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
