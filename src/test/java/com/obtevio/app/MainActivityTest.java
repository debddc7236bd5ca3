package com.obtevio.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Records what a call answered, as Dart would see it. */
    static final class Answer implements MethodChannel.Result {
        final List<Object> values = new ArrayList<>();

        @Override public void success(Object result) { values.add(result); }
        @Override public void error(String code, String message, Object details) { values.add("error:" + code); }
        @Override public void notImplemented() { values.add("notImplemented"); }
    }

    @Test
    public void launchDeepLinkIsKeptUntilAsked() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("oana://anio/2026-12-16"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().invokeMethod("com.obtevio.app/home_widget", "getPendingUri", null, answer);
        activity.getFlutterEngine().getDartExecutor().invokeMethod("com.obtevio.app/home_widget", "getPendingUri", null, answer);
        assertEquals(java.util.Arrays.asList("oana://anio/2026-12-16", null), answer.values);
    }
}
