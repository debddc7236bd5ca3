package k6;

import android.content.res.Configuration;
import android.content.res.Resources;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Method-call handlers chosen by kind: 3 serves the orientation channel.
 */
public final class o_2 implements MethodChannel.MethodCallHandler {
    public final int kind;

    public o_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("getOrientation".equals(call.method)) {
            int orientation = Resources.getSystem().getConfiguration().orientation;
            result.success(orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        } else {
            result.notImplemented();
        }
    }
}
