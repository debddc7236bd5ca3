/*
 * Handles Flutter method calls for two targets picked by kind: kind 9 treats target as a
 * DeviceActivationKey, any other kind as a MainActivity. The widget path answers on the calling
 * thread, while the activation-key path runs its work on the key's executor and posts every
 * outcome back through the key's handler. Unknown method names answer notImplemented on the widget
 * path and go through ResultRunnable on the key path.
 */
package c;

import android.util.Base64;

import app.ar.DeviceActivationKey;
import app.ar.ResultRunnable;

import com.obtevio.app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.util.AppHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * The app's method-call handlers, chosen by kind: 7 serves MainActivity's home_widget channel, 9
 * DeviceActivationKey's channel.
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
        // Every kind other than 9 falls to the widget handler, so target must be a MainActivity
        // there or the cast fails.
        switch (kind) {
            case 9:
                activationKey(call, result);
                return;
            default:
                homeWidget(call, result);
        }
    }

    private void homeWidget(MethodCall call, MethodChannel.Result result) {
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

    /** Each call runs on the key's executor; its answer is posted to the main thread. */
    private void activationKey(MethodCall call, MethodChannel.Result result) {
        DeviceActivationKey key = (DeviceActivationKey) target;
        key.executor.execute(() -> {
            try {
                Object value;
                switch (call.method) {
                    case "getPublicKey": {
                        // The key store is loaded or created on each call; the public key comes
                        // from the certificate stored under ActivationDomain and is sent as Base64
                        // without line breaks.
                        KeyStore keyStore = DeviceActivationKey.loadOrCreateKeyStore();
                        byte[] encoded = keyStore.getCertificate(DeviceActivationKey.ActivationDomain).getPublicKey().getEncoded();
                        value = Base64.encodeToString(encoded, Base64.NO_WRAP);
                        break;
                    }
                    case "signChallenge": {
                        // A missing challenge argument makes getBytes throw NullPointerException,
                        // which the catch below answers with ResultRunnable kind 1.
                        String challenge = call.argument("challenge");
                        KeyStore keyStore = DeviceActivationKey.loadOrCreateKeyStore();
                        Signature signature = Signature.getInstance("SHA256withECDSA");
                        // Signs with the private key under the same alias that getPublicKey reads,
                        // fetched with no password, so the signature verifies against that public
                        // key.
                        signature.initSign((PrivateKey) keyStore.getKey(DeviceActivationKey.ActivationDomain, null));
                        signature.update(challenge.getBytes(StandardCharsets.UTF_8));
                        value = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
                        break;
                    }
                    case "getDeviceUniqueId":
                        value = DeviceActivationKey.readDeviceUniqueId();
                        break;
                    default:
                        // Unknown methods post ResultRunnable kind 0 and return before the success
                        // post below.
                        key.handler.post(new ResultRunnable(result, 0));
                        return;
                }
                key.handler.post(() -> result.success(value));
            } catch (Exception failure) {
                // Any exception from the key store, signing or the unique-ID read posts
                // ResultRunnable kind 1 in place of a value.
                key.handler.post(new ResultRunnable(result, 1));
            }
        });
    }
}
