// Stand-in for the billing plug-in's generated callback API: the messenger its calls to Dart go through, and its codec.
package billing;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.function.Supplier;

public final class CallbackApi {
    public static final Supplier<MessageCodec<Object>> codec = () -> StandardMessageCodec.INSTANCE;

    public final BinaryMessenger messenger;

    public CallbackApi(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}
