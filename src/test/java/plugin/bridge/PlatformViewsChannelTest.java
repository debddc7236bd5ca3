/*
 * Drives the flutter/platform_views channel of a started MainActivity as Dart would, with a test
 * factory under test/view whose views record touches and disposals in events. Each test creates
 * views through create, then calls view methods or the per-view AR channel and reads replies from
 * a shared Answer by position. AR views run work on a GL thread, so glRan waits for that queue and
 * the main looper is idled before replies delivered there are read.
 */
package plugin.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import app.ar.SpatialArView;
import android.view.*;
import android.widget.*;
import com.obtevio.app.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.*;
import io.flutter.plugin.platform.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlatformViewsChannelTest {
    final List<Object> events = new ArrayList<>();
    final ChannelHandlerTest.Answer answer = new ChannelHandlerTest.Answer();
    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    ActivityController<MainActivity> started;
    MainActivity activity;
    PlatformViewsController controller;

    @Before
    public void setUp() {
        started = Robolectric.buildActivity(MainActivity.class).setup();
        activity = started.get();
        FlutterEngine engine = activity.getFlutterEngine();
        // Registered before any create; a viewType with no factory is rejected by create, as the
        // unknown/view case checks.
        engine.getPlatformViewRegistry().registerViewFactory("test/view", new PlatformViewFactory() {
            @Override
            public PlatformView create(Context context, int viewId, Object args) {
                View view = new View(context);
                view.setFocusable(true);
                // MotionEvent.obtain copies the event, because the delivered one may be recycled
                // after dispatch.
                view.setOnTouchListener((v, event) -> events.add(MotionEvent.obtain(event)));
                return new PlatformView() {
                    @Override public View getView() { return view; }
                    // Records the id so tests can see that the controller disposed this view.
                    @Override public void dispose() { events.add("disposed " + viewId); }
                };
            }
        });
        controller = engine.getPlatformViewsController();
    }

    void call(String method, Object arguments) {
        call("flutter/platform_views", method, arguments);
    }

    void call(String channel, String method, Object arguments) {
        activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, arguments, answer);
    }

    void create(int id, String viewType, Object params) {
        // Every view is created with RTL direction so a test can check that it reaches the view.
        Map<String, Object> args = new HashMap<>(Map.of("id", id, "viewType", viewType, "direction", View.LAYOUT_DIRECTION_RTL));
        if (params != null) {
            // Params travel as raw bytes encoded with the standard message codec; the buffer's
            // remaining bytes are copied into an array.
            ByteBuffer bytes = StandardMessageCodec.INSTANCE.encodeMessage(params);
            args.put("params", new byte[bytes.remaining()]);
            bytes.get((byte[]) args.get("params"));
        }
        call("create", args);
    }

    /** Waits until the view's GL thread has run what was queued before. */
    void glRan(int id) throws Exception {
        // The latch counts down only when the GL thread reaches this task, after everything queued
        // earlier; the five-second limit fails the test instead of hanging.
        CountDownLatch ran = new CountDownLatch(1);
        ((SpatialArView) controller.getPlatformViewById(id)).glView.queueEvent(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    View view(int id) {
        return controller.getPlatformViewById(id).getView();
    }

    @Test
    public void createThroughTheFactory() throws Exception {
        // Create calls in order: view 1, AR view 7 with diameter 2.5, a duplicate id 1 and an
        // unregistered type give replies 0 to 3, and getPlacement gives reply 4.
        create(1, "test/view", null);
        create(7, "obtevio/spatial_ar_view", Map.of("diameterMeters", 2.5));
        create(1, "test/view", null);
        create(2, "unknown/view", null);
        call("obtevio/spatial_ar_view/7", "getPlacement", null);
        // Wait for the GL thread, then idle the main looper where the answer is delivered, before
        // index 4 is read.
        glRan(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(null, null), answer.values.subList(0, 2));
        assertEquals(View.LAYOUT_DIRECTION_RTL, view(1).getRawLayoutDirection());
        assertTrue(answer.values.get(2).toString().contains("IllegalStateException: Trying to create an already created"));
        assertTrue(answer.values.get(3).toString().contains("unregistered type: unknown/view"));
        assertEquals(2.5, ((Map<?, ?>) answer.values.get(4)).get("diameterMeters"));
        SpatialArView arView = (SpatialArView) controller.getPlatformViewById(7);
        // The instance taken before disposal shows that setDirection reached its glView and that
        // dispose marked it disposed.
        call("setDirection", Map.of("id", 7, "direction", View.LAYOUT_DIRECTION_LTR));
        call("dispose", Map.of("id", 7));
        assertEquals(View.LAYOUT_DIRECTION_LTR, arView.glView.getRawLayoutDirection());
        assertTrue(arView.disposed);
    }

    @Test
    public void destroyingTheActivityFailsPendingViewCalls() throws Exception {
        create(7, "obtevio/spatial_ar_view", null);
        call("obtevio/spatial_ar_view/7", "getPlacement", null);
        glRan(7);
        // Its answer waits on the main thread when the activity goes.
        started.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The first null is the create reply; the pending getPlacement must fail with VIEW_PAUSED
        // instead of being lost.
        assertEquals(Arrays.asList(null, "VIEW_PAUSED:The AR camera view was paused."), answer.values);
    }

    @Test
    public void viewMethods() {
        create(1, "test/view", null);
        call("setDirection", Map.of("id", 1, "direction", View.LAYOUT_DIRECTION_LTR));
        assertEquals(View.LAYOUT_DIRECTION_LTR, view(1).getRawLayoutDirection());
        // Putting the view in the content view attaches it, so requestFocus can succeed and
        // clearFocus can take focus away.
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(new EditText(activity));
        layout.addView(view(1));
        activity.setContentView(layout);
        view(1).requestFocus();
        assertTrue(view(1).isFocused());
        call("clearFocus", 1);
        assertFalse(view(1).isFocused());
        // In the touch list the first entries are view id, down time, event time, action, pointer
        // count, pointer properties and pointer coordinates; the last two coordinates, 12.5 and
        // 30.0, are x and y and must reach the view unchanged with action 0, DOWN.
        call("touch", Arrays.asList(1, 100, 120L, MotionEvent.ACTION_DOWN, 1, List.of(List.of(0, MotionEvent.TOOL_TYPE_FINGER)),
                List.of(List.of(0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 12.5, 30.0)), 0, 0, 1.0, 1.0, 0, 0, 4098, 0, 7));
        MotionEvent event = (MotionEvent) events.get(0);
        assertEquals("0 12.5 30.0", event.getAction() + " " + event.getX() + " " + event.getY());
        call("dispose", Map.of("id", 1));
        assertEquals("disposed 1", events.get(1));
        // A second dispose of the same id fails: five null replies, then the No platform view
        // error at index 5.
        call("dispose", Map.of("id", 1));
        assertEquals(Arrays.asList(null, null, null, null, null), answer.values.subList(0, 5));
        assertTrue(answer.values.get(5).toString().contains("No platform view with id: 1"));
    }

    @Test
    public void surfaceControlAndOthers() {
        // Through the channel isSurfaceControlEnabled must answer true and resize notImplemented.
        call("isSurfaceControlEnabled", null);
        call("resize", null);
        // A handler of role 5 over a new controller must answer false; with three values expected,
        // the last call, a dispose with no controller, adds no reply.
        new ChannelHandler(5, new MethodCall("views", new PlatformViewsController(null, null, new FlutterJNIHolder(null))))
                .onMethodCall(new MethodCall("isSurfaceControlEnabled", null), answer);
        new ChannelHandler(5, new MethodCall("views", null)).onMethodCall(new MethodCall("dispose", Map.of("id", 1)), answer);
        assertEquals(Arrays.asList(true, "notImplemented", false), answer.values);
    }
}
