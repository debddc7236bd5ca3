package plugin.bridge;

import static org.junit.Assert.*;

import android.content.Context;
import app.ar.SpatialArView;
import android.view.*;
import android.widget.*;
import com.obtevio.app.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.common.*;
import io.flutter.plugin.platform.*;
import java.nio.ByteBuffer;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PlatformViewsChannelTest {
    final List<Object> events = new ArrayList<>();
    final ChannelHandlerTest.Answer answer = new ChannelHandlerTest.Answer();
    MainActivity activity;
    o_2 controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        engine.getPlatformViewRegistry().registerViewFactory("test/view", new PlatformViewFactory() {
            @Override
            public PlatformView create(Context context, int viewId, Object args) {
                View view = new View(context);
                view.setFocusable(true);
                view.setOnTouchListener((v, event) -> events.add(MotionEvent.obtain(event)));
                return new PlatformView() {
                    @Override public View getView() { return view; }
                    @Override public void dispose() { events.add("disposed " + viewId); }
                };
            }
        });
        controller = new o_2(activity, engine.getPlatformViewRegistry(), new r_2(new FlutterJNI(true)));
        new MethodChannel(engine.getDartExecutor(), "flutter/platform_views").setMethodCallHandler(new ChannelHandler(5, new MethodCall("views", controller)));
    }

    void call(String method, Object arguments) {
        activity.getFlutterEngine().getDartExecutor().invokeMethod("flutter/platform_views", method, arguments, answer);
    }

    void create(int id, String viewType, Object params) {
        Map<String, Object> args = new HashMap<>(Map.of("id", id, "viewType", viewType, "direction", View.LAYOUT_DIRECTION_RTL));
        if (params != null) {
            ByteBuffer bytes = StandardMessageCodec.INSTANCE.encodeMessage(params);
            args.put("params", new byte[bytes.remaining()]);
            bytes.get((byte[]) args.get("params"));
        }
        call("create", args);
    }

    View view(int id) {
        return controller.getPlatformViewById(id).getView();
    }

    @Test
    public void createThroughTheFactory() {
        create(1, "test/view", null);
        create(7, "obtevio/spatial_ar_view", Map.of("diameterMeters", 2.5));
        create(1, "test/view", null);
        assertEquals(Arrays.asList(null, null), answer.values.subList(0, 2));
        assertEquals(View.LAYOUT_DIRECTION_RTL, view(1).getRawLayoutDirection());
        assertEquals(2.5, ((SpatialArView) controller.getPlatformViewById(7)).renderer.wheelDiameter, 0);
        assertTrue(answer.values.get(2).toString().contains("IllegalStateException: Trying to create an already created"));
    }

    @Test
    public void viewMethods() {
        create(1, "test/view", null);
        call("setDirection", Map.of("id", 1, "direction", View.LAYOUT_DIRECTION_LTR));
        assertEquals(View.LAYOUT_DIRECTION_LTR, view(1).getRawLayoutDirection());
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(new EditText(activity));
        layout.addView(view(1));
        activity.setContentView(layout);
        view(1).requestFocus();
        assertTrue(view(1).isFocused());
        call("clearFocus", 1);
        assertFalse(view(1).isFocused());
        call("touch", Arrays.asList(1, 100, 120L, MotionEvent.ACTION_DOWN, 1, List.of(List.of(0, MotionEvent.TOOL_TYPE_FINGER)),
                List.of(List.of(0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 12.5, 30.0)), 0, 0, 1.0, 1.0, 0, 0, 4098, 0, 7));
        MotionEvent event = (MotionEvent) events.get(0);
        assertEquals("0 12.5 30.0", event.getAction() + " " + event.getX() + " " + event.getY());
        call("dispose", Map.of("id", 1));
        assertEquals("disposed 1", events.get(1));
        call("clearFocus", 1);
        assertEquals(Arrays.asList(null, null, null, null, null), answer.values.subList(0, 5));
        assertTrue(answer.values.get(5).toString().contains("No platform view with id: 1"));
    }

    @Test
    public void surfaceControlAndOthers() {
        call("isSurfaceControlEnabled", null);
        call("resize", null);
        new ChannelHandler(5, new MethodCall("views", new o_2(null, null, new r_2(null))))
                .onMethodCall(new MethodCall("isSurfaceControlEnabled", null), answer);
        new ChannelHandler(5, new MethodCall("views", null)).onMethodCall(new MethodCall("dispose", Map.of("id", 1)), answer);
        assertEquals(Arrays.asList(true, "notImplemented", false), answer.values);
    }
}
