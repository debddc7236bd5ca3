/*
 * Exercises ChannelHandler in its many roles: method-call handler on engine channels, forwarding
 * binary messenger, flow, completion and lifecycle listener, renderer holder, binder client, tab
 * builder and purchase callback. Each test starts MainActivity under Robolectric and either plays
 * the Dart side through the engine's DartExecutor or builds a ChannelHandler from a role number
 * and a delegate and calls it directly. Replies collect in arrival order in Answer.values or seen,
 * so every assertion reads them by position and depends on the order of the calls.
 */
package plugin.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adapters.TypedAdapter;
import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import androidx.lifecycle.LifecycleOwner;
import api.ApiFailure;
import billing.*;
import billingclient.BillingOutcome;
import browser.TabOptions;
import calls.Codes;
import com.obtevio.app.*;
import completion.CompletionSource;
import crypto.CipherProvider;
import errors.OperationException;
import fragments.DialogHost;
import generated.ReplyCallback;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.*;
import java.nio.ByteBuffer;
import java.util.*;
import javax.crypto.Cipher;
import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import rendering.RendererHolder;
import requests.RequestParams;
import service.*;
import tasks.TaskSource;
import wrappers.Wrapper;

@RunWith(RobolectricTestRunner.class)
public class ChannelHandlerTest {
    /**
     * Records every outcome in arrival order: results as they are, errors as code:message with
     * details dropped, and notImplemented as that literal string, so one list compares all
     * replies.
     */
    static final class Answer implements MethodChannel.Result {
        final List<Object> values = new ArrayList<>();

        @Override public void success(Object result) { values.add(result); }
        @Override public void error(String code, String message, Object details) { values.add(code + ":" + message); }
        @Override public void notImplemented() { values.add("notImplemented"); }
    }

    /**
     * JUnit creates a new instance per test, so each test gets a fresh activity, engine and empty
     * lists.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    final Answer answer = new Answer();
    final List<Object> seen = new ArrayList<>();

    /** Dart calling a method on one of the engine's JSON channels. */
    void json(String channel, String method, Object arguments) {
        // Encodes the call with the JSON codec as Dart would; a null reply means no handler
        // answered and is recorded as notImplemented, while an error envelope makes decodeEnvelope
        // throw FlutterException, recorded as code:message.
        dart.sendToPlatform(channel, JSONMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)), reply -> {
            try {
                if (reply == null) answer.notImplemented(); else answer.success(JSONMethodCodec.INSTANCE.decodeEnvelope(reply));
            } catch (FlutterException e) {
                answer.error(e.code, e.getMessage(), e.details);
            }
        });
    }

    @Test
    public void localization() throws Exception {
        String method = "Localization.getStringResource";
        // Four calls in order: a known key, the same key with an explicit locale, an unknown key
        // expected to yield null, and a locale without a key expected to yield the error.
        for (JSONObject args : new JSONObject[] {new JSONObject().put("key", "oana_widget_refresh"),
                new JSONObject().put("key", "oana_widget_refresh").put("locale", "en_US"), new JSONObject().put("key", "none"),
                new JSONObject().put("locale", "fr")}) {
            json("flutter/localization", method, args);
        }
        json("flutter/localization", "Localization.setLocale", null);
        new ChannelHandler(4, new MethodCall("l10n", null)).onMethodCall(new MethodCall(method, null), answer);
        // The expected text is read from the app's resources, so the test follows whatever the
        // string resource holds.
        String refresh = activity.getString(R.string.oana_widget_refresh);
        assertEquals(Arrays.asList(refresh, refresh, null, "error:No value for key", "notImplemented"), answer.values);
    }

    @Test
    public void scribe() {
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        // The last name is no Scribe method and must end in notImplemented; startStylusHandwriting
        // is expected to answer null.
        for (String method : new String[] {"isFeatureAvailable", "startStylusHandwriting", "isStylusHandwritingAvailable", "other"}) {
            json("flutter/scribe", "Scribe." + method, null);
        }
        // Both availability queries must mirror what InputMethodManager reports in this
        // environment.
        boolean available = input.isStylusHandwritingAvailable();
        assertEquals(Arrays.asList(available, null, available, "notImplemented"), answer.values);
    }

    @Test
    public void connectivityCheck() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Registering on a real MethodChannel lets invokeMethod from the Dart side reach the
        // handler, which reads the connectivity manager wrapped in TypedAdapter.
        new MethodChannel(dart, "connectivity").setMethodCallHandler(new ChannelHandler(3, new TypedAdapter(0, connectivity)));
        // Each pass replaces the active network's capabilities with a single transport, so the
        // first check must report wifi and the second mobile.
        for (int transport : new int[] {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR}) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(transport);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
            dart.invokeMethod("connectivity", "check", null, answer);
        }
        // With the default network inactive the third check is expected to report none.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        dart.invokeMethod("connectivity", "check", null, answer);
        // Each answer is a one-element list of transport names, in call order.
        assertEquals("[[wifi], [mobile], [none]]", answer.values.toString());
    }

    @Test
    public void systemAndSensitiveContentChannels() {
        // Catches what the platform sends to Dart on flutter/system and decodes it with the JSON
        // message codec.
        dart.setDartMessageHandler("flutter/system", (message, reply) -> seen.add(JSONMessageCodec.INSTANCE.decodeMessage(message)));
        ((BasicMessageChannel<Object>) activity.getFlutterEngine().getSystemChannel().delegate).send(Map.of("type", "memoryPressure"), null);
        // The message must already have arrived when this line runs, since nothing idles the
        // looper in between.
        assertEquals("[{\"type\":\"memoryPressure\"}]", seen.toString());
        dart.invokeMethod("flutter/sensitivecontent", "SensitiveContent.setContentSensitivity", 1, answer);
        // Only a registered handler fails on "check": its role holds no connectivity manager.
        dart.invokeMethod("flutter/sensitivecontent", "check", null, answer);
        // Index 0 is the setContentSensitivity reply and index 1 the check reply.
        assertEquals("notImplemented", answer.values.get(0));
        assertTrue(answer.values.get(1).toString().startsWith("error:"));
    }

    @Test
    public void forwardingMessenger() {
        // The executor's binary messenger is itself a ChannelHandler wrapping that executor, so
        // sends through it reach the same channels.
        ChannelHandler messenger = (ChannelHandler) dart.getBinaryMessenger();
        assertSame(dart, messenger.delegate);
        // In this environment the AR channel is expected to answer with status unsupported.
        dart.invokeMethod("obtevio/spatial_ar", "checkAvailability", null, answer);
        assertEquals("unsupported", ((Map<?, ?>) answer.values.get(0)).get("status"));
        ByteBuffer ping = ByteBuffer.wrap(new byte[] {1});
        // An echo handler on a background task queue: sendToPlatform then adds the echoed ping to
        // seen.
        messenger.setMessageHandler("platform", (message, reply) -> reply.reply(message), messenger.makeBackgroundTaskQueue());
        dart.sendToPlatform("platform", ping, seen::add);
        dart.setDartMessageHandler("dart", (message, reply) -> { seen.add(message); reply.reply(null); });
        // Without a callback the Dart handler still records ping, and its null reply is dropped.
        messenger.send("dart", ping);
        // With a callback the handler records ping again, and the null reply is added after it.
        messenger.send("dart", ping, seen::add);
        // Order: echoed reply, message of the first send, message of the second send, then its
        // null reply.
        assertEquals(Arrays.asList(ping, ping, ping, null), seen);
    }

    @Test
    public void collect() throws Exception {
        // One handler wraps a fixed flow of a and b, the other a block emitting block; both drain
        // into seen in turn.
        for (ChannelHandler flow : new ChannelHandler[] {new ChannelHandler(25, FlowKt.flowOf("a", "b")),
                new ChannelHandler((collector, c) -> collector.emit("block", c))}) {
            // runBlocking collects on this thread and returns only when the flow completes, so
            // seen is full before the assertion.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> FlowKt.toList(flow, seen, c));
        }
        assertEquals(List.of("a", "b", "block"), seen);
    }

    @Test
    public void onComplete() {
        // onComplete works on the owner's shared state: with no result set it clears active and
        // fails the task with an ApiFailure of status 2441; once a result is set the task ends
        // without an exception.
        CallbackOwner.State state = new CallbackOwner.State();
        state.source = new TaskSource();
        state.reporter = new StatusReporter();
        ChannelHandler listener = new ChannelHandler(0, new CallbackOwner(state));
        listener.onComplete(null);
        assertFalse(state.active);
        assertEquals(2441, ((ApiFailure) state.source.task.exception).status.statusCode);
        // A new source replaces the failed one so the second call is checked on its own.
        state.source = new TaskSource();
        state.source.setResult("done");
        listener.onComplete(null);
        assertNull(state.source.task.exception);
    }

    @Test
    public void rendererCipherAndReplies() throws Exception {
        // Attach and detach use two separate handlers over one holder, so the renderer must live
        // in the holder, not in handler state.
        RendererHolder holder = new RendererHolder();
        new ChannelHandler(0, holder).attachRenderer(new FlutterRenderer());
        assertNotNull(holder.renderer);
        new ChannelHandler(0, holder).detachRenderer();
        assertNull(holder.renderer);
        assertEquals("AES/GCM/NoPadding", ((Cipher) new ChannelHandler(0, new CipherProvider()).obtain("AES/GCM/NoPadding")).getAlgorithm());
        // Both outcomes reply through one list: the result as [null] and the failure as [code,
        // message, details] with the code Clear Failed and the exception's message.
        ChannelHandler callback = new ChannelHandler(0, new ReplyCallback(seen::add));
        callback.onResult("cleared");
        callback.onError(new OperationException("disk full"));
        assertEquals("[[null], [Clear Failed, disk full, null]]", seen.toString());
    }

    @Test
    public void onChanged() {
        DialogHost fragment = new DialogHost();
        fragment.view = new View(activity);
        fragment.dialog = new Dialog(activity);
        ChannelHandler observer = new ChannelHandler(0, fragment);
        // The first call must attach the fragment's view to a parent; a second call must then
        // throw IllegalStateException.
        observer.onChanged(new LifecycleOwner() {});
        assertNotNull(fragment.view.getParent());
        assertThrows(IllegalStateException.class, () -> observer.onChanged(new LifecycleOwner() {}));
    }

    @Test
    public void accept() {
        // A fake remote service: it checks the interface token, records the transaction code and
        // arguments, then answers through the callback binder with 0 and the text deleted.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                data.enforceInterface(ServiceProxy.DESCRIPTOR);
                Collections.addAll(seen, code, data.readInt(), data.readString());
                IBinder callback = data.readStrongBinder();
                seen.add(data.readString());
                Parcel result = Parcel.obtain();
                result.writeInterfaceToken(ResultBinder.DESCRIPTOR);
                result.writeInt(0);
                result.writeString("deleted");
                // The reply goes through the callback within this transaction, so the source holds
                // its result by the time accept returns.
                return callback.transact(1, result, null, 0);
            }
        };
        CompletionSource source = new CompletionSource();
        new ChannelHandler(0, new RequestParams("account")).accept(new ServiceClient(service), source);
        // Expected transaction code 63, then 1, the account name, and a null final string.
        assertEquals(Arrays.asList(63, 1, "account", null), seen);
        assertEquals("deleted", source.result);
    }

    @Test
    public void authTab() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // enableEphemeralBrowsing and build chain through the handler; launch must add the
        // ephemeral, auth-tab and session extras to the same intent and start exactly that intent.
        new ChannelHandler(0, new Pair(intent, new TabOptions())).enableEphemeralBrowsing().build().launch(activity, Uri.EMPTY);
        assertTrue(intent.getBooleanExtra("androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING", false));
        assertTrue(intent.getBooleanExtra("androidx.browser.auth.extra.LAUNCH_AUTH_TAB", false));
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));
        assertSame(intent, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dialCharsAndCreate() {
        // Digits, # and * count as dial characters; /, : and + do not.
        for (char c : "059#*/:+".toCharArray()) seen.add(ChannelHandler.isDialChar(c));
        assertEquals(List.of(true, true, true, true, true, false, false, false), seen);
        // create(5) must wrap Codes.NOT_FOUND, and a code with no mapping, such as 17, must throw
        // IllegalArgumentException.
        assertEquals(Codes.NOT_FOUND, ((Wrapper) ChannelHandler.create(5).delegate).value);
        assertThrows(IllegalArgumentException.class, () -> ChannelHandler.create(17));
    }

    @Test
    public void notifyPurchasesUpdated() {
        String channel = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.onPurchasesUpdated";
        // Plays Dart in the pigeon reply format: the first callback gets an empty list, read as
        // success, the second a three-element error of code, message and details.
        dart.setDartMessageHandler(channel, (message, reply) -> {
            seen.add(((List<?>) StandardMessageCodec.INSTANCE.decodeMessage(message)).get(0));
            reply.reply(StandardMessageCodec.INSTANCE.encodeMessage(seen.size() == 1 ? List.of() : Arrays.asList("busy", "try later", null)));
        });
        ChannelHandler listener = new ChannelHandler(0, new CallbackApi(dart));
        listener.notifyPurchasesUpdated(new BillingOutcome(0, "ok"), List.of("purchase-1"));
        listener.notifyPurchasesUpdated(new BillingOutcome(7, "owned"), List.of());
        // The decoded argument is a PurchasesResponse whose billing result is a map of response
        // code and debug message.
        PurchasesResponse first = (PurchasesResponse) seen.get(0);
        assertEquals(Map.of("responseCode", 0, "debugMessage", "ok"), first.billingResult);
        assertEquals(List.of("purchase-1"), first.purchases);
        // The second call's error must be logged under the plugin's tag with the call number and
        // message rather than thrown.
        assertEquals("Callback 2 failed: try later", ShadowLog.getLogsForTag("InAppPurchasePlugin").get(0).msg);
    }
}
