package c;

import com.obtevio.app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.util.AppHelpers;

/**
 * The app's method-call handlers, chosen by kind: 7 serves MainActivity's home_widget channel.
 */
public final class w_2 implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public w_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity activity = (MainActivity) target;
        switch (call.method) {
            case "getPendingUri": {
                // The stored deep link is answered once, then forgotten.
                String uri = activity.pendingUri;
                activity.pendingUri = null;
                result.success(uri);
                break;
            }
            case "updateWidgets":
                AppHelpers.updateAllWidgets(activity);
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
