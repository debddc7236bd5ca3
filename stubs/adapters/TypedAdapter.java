// Stand-in for the small adapters the Flutter plug-ins and AndroidX browser hand around, chosen by kind:
// 8 forwards method calls to its target's handler, 20 launches the auth tab intent held in its TaggedBox.
package adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.net.Uri;
import auth.AuthTabLauncher;
import boxes.TaggedBox;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;

public final class TypedAdapter implements MethodChannel.MethodCallHandler, AuthTabLauncher {
    public final int kind;
    public final Object target;

    public TypedAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        ((MethodChannel.MethodCallHandler) target).onMethodCall(call, result);
    }

    @Override
    public void launch(Activity activity, Uri url) {
        Intent intent = (Intent) ((TaggedBox) target).value;
        intent.setData(url);
        activity.startActivity(intent);
    }

    /** The transports of a network, or "none" without one. */
    public static List<String> describe(NetworkCapabilities capabilities) {
        List<String> types = new ArrayList<>();
        if (capabilities == null) {
            types.add("none");
            return types;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) types.add("wifi");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("mobile");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) types.add("bluetooth");
        if (types.isEmpty()) types.add("other");
        return types;
    }
}
