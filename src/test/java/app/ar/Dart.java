/*
 * Plays the Dart end of the Flutter channels in Robolectric tests: one instance can act as a
 * method result, an event sink or a handler for calls from the platform, and records whatever
 * arrives in values. The static helpers start MainActivity, reach its engine's DartExecutor and
 * plugin, and drive channel calls. Because platform answers are often posted to the main looper,
 * call idles it before returning.
 */
package app.ar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.obtevio.app.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Dart side, as the tests play it: records answers, events and calls from the platform. */
final class Dart implements MethodChannel.Result, EventChannel.EventSink, MethodChannel.MethodCallHandler {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Holds the controller from the most recent start; each start replaces it.
     */
    static ActivityController<MainActivity> controller;
    final List<Object> values = new ArrayList<>();

    static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static DartExecutor executor(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    static SpatialArPlugin plugin(MainActivity activity) {
        return (SpatialArPlugin) activity.getFlutterEngine().getPlugins().get(SpatialArPlugin.class);
    }

    static void feature(String name, boolean present) {
        shadowOf(app().getPackageManager()).setSystemFeature(name, present);
    }

    static Dart call(MainActivity activity, String channel, String method, Object arguments) {
        Dart answer = new Dart();
        executor(activity).invokeMethod(channel, method, arguments, answer);
        idle();
        return answer;
    }

    static Dart listen(MainActivity activity, String channel) {
        Dart events = new Dart();
        executor(activity).listen(channel, null, events);
        // listen does not idle the looper, so events posted afterwards appear only after idle.
        return events;
    }

    static Dart handle(MainActivity activity, String channel) {
        Dart calls = new Dart();
        executor(activity).setDartMethodCallHandler(channel, calls);
        return calls;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String status(Object map, String key) {
        Map<?, ?> status = (Map<?, ?>) (key == null ? map : ((Map<?, ?>) map).get(key));
        // Joins two entries, so {status: ready, reason: none} gives "ready/none"; an absent entry
        // prints as null, and a null key reads map itself as the status.
        return status.get("status") + "/" + status.get("reason");
    }

    Object last() {
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /**
     * back counts from the end: 1 is the last recorded value, 2 the one before it, and that value
     * must be a Map.
     */
    Object from(int back, String key) {
        return ((Map<?, ?>) values.get(values.size() - back)).get(key);
    }

    @Override public void success(Object result) { values.add(result); }
    /**
     * Errors record only their code, as "error:CODE", dropping message and details.
     */
    @Override public void error(String code, String message, Object details) { values.add("error:" + code); }
    @Override public void notImplemented() { values.add("notImplemented"); }
    @Override public void endOfStream() { values.add("end"); }
    /**
     * Records the method name and then its arguments as two entries, and answers success with
     * null.
     */
    @Override public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        values.add(call.method);
        values.add(call.arguments);
        result.success(null);
    }
}
