/*
 * Tests the AR wheel platform view by creating it through the factory the plug-in registers, then
 * driving its renderer by hand on the GL thread. open starts a session, builds view 7 to match
 * CHANNEL, lays it out at 1080x1920 and draws one frame. Every later step goes through gl, which
 * waits for the GL work, lets the decode executor catch up and idles the main looper. Method calls
 * go through send, which draws two frames after invoking, and touches are synthesized with an
 * event time that advances 50 ms per touch. The view's events are recorded as name and argument
 * map pairs.
 */
package app.ar;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import com.google.ar.core.Pose;
import com.obtevio.app.MainActivity;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class SpatialArViewTest {
    /**
     * The trailing 7 is the view id passed to the factory in open.
     */
    static final String CHANNEL = "obtevio/spatial_ar_view/7";
    MainActivity activity;
    SpatialArView view;
    ArWheelRenderer renderer;
    Dart events;

    static byte[] png() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return bytes.toByteArray();
    }

    /** The app's way: a started session and the view made by the factory the plug-in registered. */
    void open(Map<String, Object> params) throws Exception {
        SpatialArPluginTest.arDevice(true, true, true, true);
        // Undecodable bytes then fail to decode, which the texture test relies on.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        activity = Dart.start();
        Dart.call(activity, "obtevio/spatial_ar", "startSession", null);
        view = (SpatialArView) activity.getFlutterEngine().getPlatformViewRegistry().getFactory("obtevio/spatial_ar_view").create(activity, 7, params);
        renderer = view.renderer;
        events = Dart.handle(activity, CHANNEL);
        // The layout matches the surface size, so touch coordinates become 0..1 fractions, e.g. x
        // 540 is 0.5.
        view.getView().layout(0, 0, 1080, 1920);
        gl(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1080, 1920);
        });
        frame();
    }

    /** Runs work on the GL thread, lets the decoder finish, then runs the main looper. */
    void gl(Runnable work) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        view.glView.queueEvent(() -> {
            work.run();
            done.countDown();
        });
        // Fails the test if the GL thread does not run the work within 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Waiting on an empty decoder task gives decodes queued by the GL work time to finish;
        // after release the executor is shut down and skipped.
        if (!renderer.decodeExecutor.isShutdown()) renderer.decodeExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        Dart.idle();
    }

    void frame() throws Exception {
        gl(() -> renderer.onDrawFrame(null));
    }

    Dart send(String method, Object arguments) throws Exception {
        Dart answer = new Dart();
        Dart.executor(activity).invokeMethod(CHANNEL, method, arguments, answer);
        // Answers come from the renderer during frames, not from invokeMethod itself, so frames
        // must follow each call.
        frame();
        frame();
        return answer;
    }

    Object last(String method, Object arguments) throws Exception {
        return send(method, arguments).last();
    }

    @Test
    public void creationParametersSetUpTheWheel() throws Exception {
        open(Map.of("northAzimuthDegrees", -30, "diameterMeters", 2.5, "wheelPng", png(),
                "zodiacReliefBytes", Map.of(0, png(), 11, png()), "surfaceGesturesEnabled", false));
        // -30 is brought into 0..360 as 330.
        assertEquals(330.0, renderer.northAzimuth, 1e-9);
        assertEquals(2.5, renderer.wheelDiameter, 1e-9);
        assertTrue(renderer.wheelTexture != 0 && renderer.reliefTextures[0] != 0 && renderer.reliefTextures[11] != 0);
        // Only the relief slots passed (0 and 11) get textures; slot 5 stays 0.
        assertEquals(0, renderer.reliefTextures[5]);
        touch(MotionEvent.ACTION_DOWN, 0, 540, 960);
        touch(MotionEvent.ACTION_UP, 10, 540, 960);
        // With surfaceGesturesEnabled false, a tap sends no events.
        assertTrue(events.values.isEmpty());
    }

    @Test
    public void placementCommandsWorkFromFloorHits() throws Exception {
        open(null);
        // Before placement, commands that move the wheel fail with INVALID_STATE.
        assertEquals("error:INVALID_STATE", last("placeRoomCenter", null));
        assertEquals("error:INVALID_STATE", last("realignNorth", Map.of("northAzimuthDegrees", 10)));
        assertEquals("error:INVALID_STATE", last("setDiameter", Map.of("diameterMeters", 2)));
        // A ray through the top centre finds no floor and answers null.
        assertNull(last("hitTest", Map.of("x", 0.5, "y", 0.0)));
        Map<?, ?> hit = (Map<?, ?>) last("raycastHorizontal", Map.of("x", 0.5, "y", 0.5));
        // Adding 0.0 turns -0.0 into 0.0 so list equality holds; z is rounded to four places,
        // giving a floor hit 1.4 m ahead.
        assertEquals(List.of(0.0, 0.0, -1.4), List.of((Double) hit.get("x") + 0.0, hit.get("y"), Math.round((Double) hit.get("z") * 1e4) / 1e4));
        // 370 degrees is stored as 10.
        Map<?, ?> placed = (Map<?, ?>) last("placeRoomCenter", Map.of("northAzimuthDegrees", 370, "diameterMeters", 3));
        assertEquals(List.of(true, 10.0, 3.0), List.of(placed.get("placed"), placed.get("northAzimuthDegrees"), placed.get("diameterMeters")));
        assertEquals(List.of("placementChanged", placed), events.values);
        assertEquals(placed, last("getPlacement", null));
        // -45 is stored as 315; a negative diameter is then rejected.
        assertEquals(315.0, ((Map<?, ?>) last("realignNorth", Map.of("northAzimuthDegrees", -45))).get("northAzimuthDegrees"));
        assertEquals("error:INVALID_ARGUMENT", last("setDiameter", Map.of("diameterMeters", -1)));
        assertEquals(4.0, ((Map<?, ?>) last("setDiameter", Map.of("diameterMeters", 4))).get("diameterMeters"));
        // localDeg 390 becomes a pending touch azimuth of 30.
        assertNull(last("setSelectedSectorAzimuth", Map.of("localDeg", 390)));
        assertEquals(30.0, renderer.pendingTouchAzimuth, 1e-9);
        last("hitTest", Map.of("x", 0.6, "y", 0.5));
        // translateCenter moves to the last hitTest point, 0.1 of the width right of centre:
        // 0.1·1080·1.4/√0.5 divided by 960/tan 30° is about 0.1286.
        assertEquals(0.1 * 1080 * 1.4 / Math.sqrt(0.5) / (960 / Math.tan(Math.PI / 6)), (Double) ((Map<?, ?>) last("translateCenter", null)).get("x"), 1e-4);
        assertEquals("notImplemented", last("levitate", null));
    }

    @Test
    public void placeCenterBelowDeviceNeedsAPhoneFacingUp() throws Exception {
        open(null);
        // In the default camera pose the phone is not facing up, so placing below the device fails
        // whatever the height.
        assertEquals("error:INVALID_STATE", last("placeCenterBelowDevice", Map.of("cameraHeightMeters", 0.8)));
        assertEquals("error:INVALID_STATE", last("placeCenterBelowDevice", Map.of("cameraHeightMeters", 0.3)));
        float half = (float) Math.sqrt(0.5);
        // A -90° rotation about x points the camera down, so the screen faces up; the camera sits
        // at (0.2, 1.1, -0.4).
        Dart.plugin(activity).getSession().setCameraPose(new Pose(new float[] {0.2f, 1.1f, -0.4f}, new float[] {-half, 0f, 0f, half}));
        frame();
        Map<?, ?> placed = (Map<?, ?>) last("placeCenterBelowDevice", Map.of("cameraHeightMeters", 0.3, "northAzimuthDegrees", 90));
        // The centre drops straight down by the camera height: y = 1.1 - 0.3 = 0.8, with x and z
        // unchanged and the diameter at 3.0, as none was given.
        assertEquals(List.of(0.2, 0.8, -0.4, 90.0, 3.0), List.of(Math.round((Double) placed.get("x") * 1e4) / 1e4, Math.round((Double) placed.get("y") * 1e4) / 1e4,
                Math.round((Double) placed.get("z") * 1e4) / 1e4, placed.get("northAzimuthDegrees"), placed.get("diameterMeters")));
        // This placement uses no floor hit.
        assertNull(renderer.hitPose);
    }

    @Test
    public void texturesAndReliefsAreDecodedAndUploaded() throws Exception {
        open(null);
        // Missing bytes, a table projection without a diameter and undecodable bytes each fail
        // with their own code.
        assertEquals("error:INVALID_TEXTURE", last("setWheelTexture", Map.of()));
        assertEquals("error:INVALID_TABLE_PROJECTION", last("setTableProjection", Map.of("wheelPng", png())));
        assertEquals("error:PROJECTION_FAILED", last("setWheelTexture", Map.of("wheelPng", new byte[] {1, 2, 3})));
        Dart superseded = new Dart();
        // Sent without frames, then overtaken by setTableProjection, which answers this earlier
        // call with PROJECTION_FAILED.
        Dart.executor(activity).invokeMethod(CHANNEL, "setWheelTexture", Map.of("wheelPng", png()), superseded);
        Dart table = send("setTableProjection", Map.of("wheelPng", png(), "diameterMeters", 20));
        assertEquals(List.of("error:PROJECTION_FAILED"), superseded.values);
        assertNull(table.last());
        // The requested 20 m is capped at 12 m, the same limit the pinch test reaches.
        assertEquals(12.0, renderer.wheelDiameter, 1e-9);
        assertTrue(renderer.wheelTexture != 0);
        // Int and long keys both name slots; the answer counts the reliefs accepted.
        assertEquals(2, last("setZodiacReliefs", Map.of("reliefs", Map.of(3, png(), 4L, png()))));
        assertTrue(renderer.reliefTextures[3] != 0 && renderer.reliefTextures[4] != 0);
        // Slot 12 is outside 0..11, a non-byte value is rejected, and a missing map gives
        // INVALID_RELIEFS.
        assertEquals("error:INVALID_ARGUMENT", last("setZodiacReliefs", Map.of("reliefs", Map.of(12, png()))));
        assertEquals("error:INVALID_ARGUMENT", last("setZodiacReliefs", Map.of("reliefs", Map.of(1, "png"))));
        assertEquals("error:INVALID_RELIEFS", last("setZodiacReliefs", null));
        // Undecodable relief bytes still count as accepted, but the view then emits sessionError
        // with code invalidReliefTexture.
        assertEquals(1, last("setZodiacReliefs", Map.of("reliefs", Map.of(5, new byte[] {9}))));
        assertEquals(List.of("sessionError", "invalidReliefTexture"), List.of(events.values.get(0), events.from(1, "code")));
    }

    @Test
    public void pauseFailsPendingCallsAndDisposeReleases() throws Exception {
        open(null);
        Dart pending = new Dart();
        Dart.executor(activity).invokeMethod(CHANNEL, "getPlacement", null, pending);
        // Detaching pauses the view: the pending call is answered VIEW_PAUSED on the next frame,
        // and new calls are refused the same way.
        view.onFlutterViewDetached();
        frame();
        assertEquals(List.of("error:VIEW_PAUSED"), pending.values);
        assertEquals("error:VIEW_PAUSED", last("getPlacement", null));
        // Reattaching resumes answering; the wheel is still unplaced.
        view.onFlutterViewAttached(view.getView());
        assertEquals(false, ((Map<?, ?>) last("getPlacement", null)).get("placed"));
        assertSame(view.glView, view.getView());
        // Disposing releases the renderer and shuts the decoder down; the channel then has no
        // handler, and direct calls fail with VIEW_DISPOSED.
        view.dispose();
        frame();
        assertTrue(renderer.released && renderer.decodeExecutor.isShutdown());
        assertEquals("notImplemented", last("getPlacement", null));
        Dart refused = new Dart();
        view.onMethodCall(new io.flutter.plugin.common.MethodCall("getPlacement", null), refused);
        assertEquals(List.of("error:VIEW_DISPOSED"), refused.values);
    }

    /**
     * Event time in ms for synthesized touches; it only grows, 50 ms per touch, and a test adds to
     * it to separate gestures.
     */
    long time;

    void touch(int action, int pointer, float... xy) throws Exception {
        // xy holds x,y pairs, one per pointer; each pointer id equals its index.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int index = 0; index < properties.length; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            properties[index].id = index;
            coords[index] = new MotionEvent.PointerCoords();
            coords[index].x = xy[2 * index];
            coords[index].y = xy[2 * index + 1];
        }
        time += 50;
        // The pointer index is packed into the action bits so POINTER_DOWN names the finger that
        // changed.
        view.getView().dispatchTouchEvent(MotionEvent.obtain(0, time, action | (pointer << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                properties.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        frame();
    }

    void tap(float x, float y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        touch(MotionEvent.ACTION_UP, 0, x, y);
    }

    @Test
    public void gesturesPlaceSwipeTurnAndPinchTheWheel() throws Exception {
        open(null);
        tap(540, 960);
        // A tap before placement reports x 0.5 and no wheel hit.
        assertEquals(List.of("touch", 0.5), List.of(events.values.get(0), events.from(1, "x")));
        assertNull(events.from(1, "wheel"));
        // Waiting 1 s keeps the first tap from pairing with the next; the following two taps form
        // a double tap that places the wheel (touch at position 4, placementChanged at 6).
        time += 1000;
        tap(540, 960);
        tap(540, 960);
        assertEquals(List.of("touch", "placementChanged"), List.of(events.values.get(4), events.values.get(6)));
        touch(MotionEvent.ACTION_DOWN, 0, 540, 960);
        touch(MotionEvent.ACTION_MOVE, 0, 450, 960);
        touch(MotionEvent.ACTION_UP, 0, 420, 960);
        // Dragging left from the centre reads as a swipe with direction next.
        assertEquals(List.of("centerSwipe", "next"), List.of(events.values.get(events.values.size() - 2), events.from(1, "direction")));
        events.values.clear();
        // The date ring, east of the centre (radius 0.6), dragged towards north.
        touch(MotionEvent.ACTION_DOWN, 0, 993.5f, 960);
        touch(MotionEvent.ACTION_MOVE, 0, 993.5f, 900);
        touch(MotionEvent.ACTION_UP, 0, 993.5f, 880);
        assertEquals(List.of("begin", "update", "update", "end"), phases());
        assertEquals("date", events.from(1, "ring"));
        // Begin, two updates, end; dragging up turns the ring by a cumulative amount below -2.
        assertTrue((Double) events.from(1, "cumulative") < -2.0);
        events.values.clear();
        touch(MotionEvent.ACTION_DOWN, 0, 827, 960);
        touch(MotionEvent.ACTION_MOVE, 0, 827, 900);
        // A second finger landing mid-drag cancels the hour ring drag.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 827, 900, 200, 200);
        assertEquals(List.of("begin", "update", "cancel"), phases());
        assertEquals("hour", events.from(1, "ring"));
        events.values.clear();
        // Two fingers spread from 100 px to 1600 px apart over 16 moves; the diameter grows until
        // it is capped at 12 m.
        for (int step = 0; step < 16; step++) {
            touch(MotionEvent.ACTION_MOVE, 0, 490 - 50 * step, 960, 590 + 50 * step, 960);
        }
        assertEquals(12.0, renderer.wheelDiameter, 1e-9);
        assertEquals("placementChanged", events.values.get(0));
    }

    /**
     * Argument maps sit at odd positions; collects each one's phase in order.
     */
    List<Object> phases() {
        List<Object> phases = new java.util.ArrayList<>();
        for (int index = 1; index < events.values.size(); index += 2) phases.add(((Map<?, ?>) events.values.get(index)).get("phase"));
        return phases;
    }
}
