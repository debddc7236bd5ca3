/*
 * Bundles many unrelated callback and platform interfaces into one class, where the integer type
 * fixed at construction selects a behaviour and the single delegate object holds whatever that
 * behaviour needs. Most methods simply cast delegate to the kind they expect, so a method works
 * only on an instance built with a matching delegate and otherwise fails with ClassCastException.
 * onMethodCall dispatches on type to localization lookup (4), platform view control (5), stylus
 * handwriting (6) or a connectivity check, while collect either forwards another Flow (type 25) or
 * runs a stored collector block. The remaining callbacks update renderer holders, dialogs, task
 * state, custom tab intents, service transactions and Flutter reply callbacks.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package plugin.bridge

import adapters.Component
import adapters.TypedAdapter
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.util.Exceptions
import auth.AuthTabBuilder
import auth.AuthTabLauncher
import billing.CallbackApi
import billing.Completion
import billing.Converters
import billing.Lists
import billing.PurchasesResponse
import billing.ReplyHandler
import billingclient.BillingOutcome
import binder.BaseProxy
import boxes.TaggedBox
import browser.TabOptions
import callbacks.ResultCallback
import calls.Codes
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.BasicMessageChannel
import channels.TouchEvent
import channels.ViewCreationRequest
import collectors.ForwardingCollector
import completion.CompletionSource
import crypto.CipherProvider
import errors.OperationException
import io.flutter.embedding.engine.dart.DartExecutor
import fragments.DialogHost
import fragments.FragmentLog
import generated.PluginError
import generated.ReplyCallback
import io.flutter.embedding.engine.FlutterJNI
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import java.util.LinkedHashMap
import javax.crypto.NoSuchPaddingException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector
import lambdas.TypedLambda
import localization.LocalizationState
import lookup.KeyedFactory
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.JSONMessageCodec
import io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BinaryMessenger.TaskQueueOptions
import io.flutter.plugin.common.BinaryMessenger.BinaryReply
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONException
import org.json.JSONObject
import io.flutter.plugin.common.BinaryMessenger.TaskQueue
import rendering.RendererHolder
import rendering.RendererListener
import requests.RequestParams
import service.CallbackOwner
import service.Parcels
import service.ResultBinder
import service.ServiceClient
import service.ServiceProxy
import service.StatusReporter
import tasks.CompletionCallback
import tasks.SuccessCallback
import tasks.TaskSource
import util.Callbacks
import wrappers.Wrapper

class ChannelHandler : Component, BinaryMessenger, SuccessCallback, CompletionCallback, Observer<Any?>, KeyedFactory,
    ResultCallback, AuthTabBuilder, Flow<Any?>, RendererListener, MethodCallHandler {

    // Role of this instance; decides how [delegate] is interpreted
    @JvmField
    val type: Int

    /**
     * Untyped payload whose real class depends on type and on the method being called; nothing
     * checks it up front, so a wrong pairing only shows up as a cast failure inside the method.
     */
    @JvmField
    var delegate: Any? = null

    constructor(binding: DartExecutor, type: Int) {
        this.type = type

        // Type 8 keeps the JSON channel as delegate; every other type leaves delegate null and
        // only registers a TypedAdapter bound to this instance as the handler for the method
        // channel.
        when (type) {
            8 -> delegate = BasicMessageChannel(binding, "flutter/system", JSONMessageCodec.INSTANCE, null)
            else -> {
                val callback = TypedAdapter(8, this)
                val channel = MethodChannel(binding, "flutter/sensitivecontent", StandardMethodCodec.INSTANCE, null)
                channel.setMethodCallHandler(callback)
            }
        }
    }

    constructor(type: Int) {
        this.type = type

        when (type) {
            // The third argument true makes the map access-ordered, so iteration runs from least
            // to most recently read or written entry; every other type gets a plain HashMap with
            // no ordering.
            27 -> delegate = LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            else -> delegate = HashMap<Any?, Any?>()
        }

    }

    constructor(type: Int, delegate: Any?) {
        this.type = type

        this.delegate = delegate
    }

    /**
     * A collector block always gets type 26, so collect takes its non-forwarding branch for it.
     */
    constructor(block: suspend FlowCollector<Any?>.() -> Unit) {
        this.type = 26
        delegate = block
    }

    /**
     * Leaves delegate null, so any method that casts delegate cannot be used on such an instance.
     */
    constructor(key: Int, @Suppress("UNUSED_PARAMETER") unused: Boolean) {
        this.type = key
    }

    /**
     * All BinaryMessenger methods forward to delegate, which must therefore be a BinaryMessenger.
     */
    override fun setMessageHandler(s: String?, handler: BinaryMessageHandler?, queue: TaskQueue?) {
        val messenger = delegate as BinaryMessenger
        messenger.setMessageHandler(s, handler, queue)
    }

    override fun send(s: String?, byteBuffer: ByteBuffer?, reply: BinaryReply?) {
        val messenger = delegate as BinaryMessenger
        messenger.send(s, byteBuffer, reply)

    }

    override fun setMessageHandler(s: String?, handler: BinaryMessageHandler?) {
        // The two-argument overloads pass a null task queue or reply, keeping a single forwarding
        // path.
        setMessageHandler(s, handler, null)
    }

    override fun send(s: String?, byteBuffer: ByteBuffer?) {
        (delegate as BinaryMessenger).send(s, byteBuffer, null)
    }

    override fun makeBackgroundTaskQueue(options: TaskQueueOptions?): TaskQueue? {
        val messenger = delegate as BinaryMessenger
        return messenger.makeBackgroundTaskQueue(options)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (type) {
            4 -> {
                var holder = delegate as MethodCall
                // If the holder carries no localization handler the call returns without answering
                // result, so the Dart side gets no reply; only one method name is served.
                val localization = holder.arguments as ChannelHandler? ?: return
                if (call.method != "Localization.getStringResource") {
                    result.notImplemented()
                    return
                }

                // Arguments arrive as a JSONObject; a missing "key" raises JSONException, which is
                // turned into an "error" reply, while "locale" is optional and null means the
                // default configuration.
                val obj = call.arguments as JSONObject
                try {
                    val key = obj.getString("key")
                    val locale = if (obj.has("locale")) obj.getString("locale") else null
                    result.success(localization.getLocalizedString(key, locale))

                } catch (e1: JSONException) {

                    result.error("error", e1.message, null)
                }
            }
            5 -> {
                var holder = delegate as MethodCall
                // A null controller ends the call without any reply, just as in the type 4 branch.
                val controller = holder.arguments as io.flutter.plugin.platform.PlatformViewsController? ?: return

                val method = call.method as String
                val arguments = call.arguments

                when (method) {
                    "create" -> {
                        val args = arguments as Map<*, *>

                        // "params" is optional raw bytes for the view factory; it is wrapped
                        // without copying, or null when absent.
                        val msgs: ByteBuffer? =
                            if (args.containsKey("params")) ByteBuffer.wrap(args["params"] as ByteArray) else null

                        try {
                            // The four size and offset fields are passed as 0.0, so this request
                            // carries only id, view type, layout direction and params.
                            val request = ViewCreationRequest(
                                args["id"] as Int,
                                args["viewType"] as String,
                                0.0, 0.0, 0.0, 0.0,
                                args["direction"] as Int, 0, msgs
                            )
                            (holder.arguments as io.flutter.plugin.platform.PlatformViewsController).create(request)
                            result.success(null)
                        } catch (e1: IllegalStateException) {
                            // Each controller operation reports an IllegalStateException as an
                            // "error" reply carrying the full stack trace instead of letting it
                            // escape the channel.
                            result.error("error", Log.getStackTraceString(e1), null)
                        }
                    }

                    "dispose" -> {
                        val id = (arguments as Map<*, *>)["id"] as Int
                        try {
                            (holder.arguments as io.flutter.plugin.platform.PlatformViewsController).dispose(id)
                            result.success(null)
                        } catch (e1: IllegalStateException) {
                            result.error("error", Log.getStackTraceString(e1), null)
                        }
                    }

                    "isSurfaceControlEnabled" -> {
                        val flutterJni: FlutterJNI? = controller.flutterJNIHolder.flutterJNI
                        // With no attached FlutterJNI the answer is false rather than an error.
                        result.success(if (flutterJni != null) flutterJni.IsSurfaceControlEnabled() else false)
                    }

                    "setDirection" -> {
                        val args = arguments as Map<*, *>
                        val id = args["id"] as Int
                        val direction = args["direction"] as Int
                        try {
                            (holder.arguments as io.flutter.plugin.platform.PlatformViewsController).setDirection(id, direction)
                            result.success(null)
                        } catch (e1: IllegalStateException) {
                            result.error("error", Log.getStackTraceString(e1), null)
                        }
                    }

                    "touch" -> {
                        // Touch arguments form a positional list of exactly 16 entries; indexes 9
                        // and 10 arrive as Double and are narrowed to Float, and index 15 may be
                        // any Number and is widened to Long.
                        val args = arguments as List<*>
                        val event = TouchEvent(
                            args[0] as Int,
                            args[1] as Number,
                            args[2] as Number,
                            args[3] as Int,
                            args[4] as Int,
                            args[5],
                            args[6],
                            args[7] as Int,
                            args[8] as Int,
                            (args[9] as Double).toFloat(),
                            (args[10] as Double).toFloat(),
                            args[11] as Int,
                            args[12] as Int,
                            args[13] as Int,
                            args[14] as Int,
                            (args[15] as Number).toLong()
                        )
                        try {
                            (holder.arguments as io.flutter.plugin.platform.PlatformViewsController).onTouch(event)
                            result.success(null)
                        } catch (e1: IllegalStateException) {
                            result.error("error", Log.getStackTraceString(e1), null)
                        }
                    }

                    "clearFocus" -> {
                        // Unlike the other methods, clearFocus receives the bare view id instead
                        // of a map.
                        val viewId = (arguments as Int)
                        try {
                            (holder.arguments as io.flutter.plugin.platform.PlatformViewsController).clearFocus(viewId)
                            result.success(null)
                        } catch (e1: IllegalStateException) {
                            result.error("error", Log.getStackTraceString(e1), null)
                        }
                    }

                    else -> {
                        result.notImplemented()
                    }
                }
            }

            6 -> {
                // The TaggedBox holds a pair of InputMethodManager and target View; when it is
                // empty the call ends without a reply.
                val inputMethodAndView = (delegate as TaggedBox).value as Pair<*, *>? ?: return
                val method = call.method as String

                when (method) {
                    "Scribe.isFeatureAvailable" -> {
                        try {
                            // Below API 34 this method answers false, whereas
                            // Scribe.isStylusHandwritingAvailable answers with an error on the
                            // same devices.
                            val isAvailable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                (inputMethodAndView.first as InputMethodManager).isStylusHandwritingAvailable
                            } else {
                                false
                            }
                            result.success(isAvailable)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }

                    "Scribe.startStylusHandwriting" -> {
                        // startStylusHandwriting exists only from API 33, so older devices get an
                        // error reply before the cast runs.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            result.error("error", "Requires API level 33 or higher.", null)
                            return
                        }
                        try {
                            (inputMethodAndView.first as InputMethodManager).startStylusHandwriting(inputMethodAndView.second as View)
                            result.success(null)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }

                    "Scribe.isStylusHandwritingAvailable" -> {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            result.error("error", "Requires API level 34 or higher.", null)
                            return
                        }
                        try {
                            result.success((inputMethodAndView.first as InputMethodManager).isStylusHandwritingAvailable)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }

                    else -> {
                        result.notImplemented()

                    }
                }
            }

            else -> {
                when (call.method) {
                    "check" -> {
                        // activeNetwork may be null when there is no default network, and its
                        // capabilities are then whatever getNetworkCapabilities returns for null,
                        // handed straight to describe.
                        val connMgr = (delegate as TypedAdapter).target as ConnectivityManager
                        val network = connMgr.activeNetwork
                        val caps = connMgr.getNetworkCapabilities(network)
                        result.success(TypedAdapter.describe(caps))
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Type 25 wraps the collector and forwards every emission of the delegate Flow; any other
        // type expects delegate to be a suspend block, as the block constructor stores.
        if (type == 25) {
            (delegate as Flow<Any?>).collect(ForwardingCollector(collector, 0))
        } else {
            // SafeCollector checks that emissions stay in the collecting coroutine's context, and
            // releaseIntercepted in finally frees its continuation even when the block throws or
            // is cancelled.
            val safeCollector = SafeCollector(collector, coroutineContext)
            try {
                (delegate as suspend FlowCollector<Any?>.() -> Unit).invoke(safeCollector)
            } finally {
                safeCollector.releaseIntercepted()
            }
        }
    }

    override fun onComplete(o: Any?) {
        val owner = delegate as CallbackOwner
        val state = owner.state
        // The flag is cleared and the pending value read under the state's monitor so they change
        // together; reporting happens after the lock is released, and only when something was
        // pending.
        val snapshot = synchronized(state) {
            state.active = false
            val source = state.source as TaskSource
            source.pending
        }
        if (snapshot != null) {
            (state.reporter as StatusReporter).report(snapshot, 2441)
        }
    }

    override fun onIdle() {}

    override fun attachRenderer(renderer: io.flutter.embedding.engine.renderer.FlutterRenderer?) {
        (delegate as RendererHolder).renderer = renderer
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun obtain(s: String): Any? {
        return (delegate as CipherProvider).create(s, null)
    }

    /**
     * Runs only when a LifecycleOwner is present and the host shows a dialog; requireView throws
     * if the host has no view yet.
     */
    override fun onChanged(obj: Any?) {
        val owner = obj as LifecycleOwner?
        val dialogHost = delegate as DialogHost
        if (owner != null && dialogHost.showsDialog) {
            val view = dialogHost.requireView()
            // A parentless view is installed as the dialog's content and the method returns; if
            // the dialog is null nothing happens.
            if (view.parent == null) {
                if (dialogHost.dialog != null) {
                    if (FragmentLog.isLoggingEnabled(3)) {
                        Log.d("FragmentManager", "DialogFragment $this setting the content view on ${dialogHost.dialog}")
                    }

                    dialogHost.dialog?.setContentView(view)
                    return
                }
            } else {
                // A view that already has a parent cannot also be the dialog content, so this case
                // fails with an IllegalStateException.
                Exceptions.throwIllegalState("DialogFragment can not be attached to a container view")
            }
        }
    }

    override fun accept(o: Any, o1: Any?) {
        val completion = o1 as CompletionSource
        // o must be the connected client and o1 the completion source that the ResultBinder will
        // settle when the service answers.
        val client: com.google.android.gms.common.internal.BaseGmsClient = o as ServiceClient
        val params = delegate as RequestParams
        val proxy: BaseProxy = client.getService() as ServiceProxy
        val resultBinder = ResultBinder(0, completion)
        val parcel = proxy.obtainData()
        // Parcel fields are read back by position, so the order of params, then result binder,
        // then the null string must match what the receiving service expects under transaction
        // code 63.
        Parcels.writeParcelable(parcel, params)
        parcel.writeStrongBinder(resultBinder)
        parcel.writeString(null)
        proxy.transact(63, parcel)
    }

    /**
     * Mutates the wrapped intent in place and returns this so calls can be chained before build.
     */
    override fun enableEphemeralBrowsing(): AuthTabBuilder {
        val intentAndOptions = delegate as Pair<*, *>
        (intentAndOptions.first as Intent).putExtra("androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING", true)
        return this
    }

    override fun build(): AuthTabLauncher {
        val intentAndOptions = delegate as Pair<*, *>
        val intent = intentAndOptions.first as Intent
        intent.putExtra("androidx.browser.auth.extra.LAUNCH_AUTH_TAB", true)

        // When no session was attached, a null binder is stored under the session key so that the
        // extra is at least present on the intent.
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            val bundle = Bundle().apply {
                putBinder("android.support.customtabs.extra.SESSION", null)
            }
            intent.putExtras(bundle)
        }

        intentAndOptions.second as TabOptions
        val bundle = Bundle()
        intent.putExtras(bundle)

        // The finished intent is boxed and wrapped in a TypedAdapter, which is returned as the
        // launcher.
        val box = TaggedBox(29, intent)
        return TypedAdapter(20, box)
    }

    /**
     * Clearing the reference lets the holder drop the renderer once it is detached.
     */
    override fun detachRenderer() {
        val holder = delegate as RendererHolder
        holder.renderer = null
    }

    override fun onError(o: Any?) {
        val error = o as OperationException
        // Any OperationException becomes a PluginError with a fixed "Clear Failed" code and the
        // exception message as details.
        Callbacks.fail(delegate as ReplyCallback, PluginError("Clear Failed", error.message))
    }

    override fun onResult(o: Any?) {
        val callback = delegate as ReplyCallback
        // Success carries no payload, so Unit is sent through the reply callback.
        callback.reply(Result.success(Unit))
    }

    companion object {
        /**
         * Volatile makes a write from one thread visible to readers on other threads without extra
         * locking.
         */
        @JvmField
        @Volatile
        var instance: ChannelHandler? = null

        @JvmStatic
        fun isDialChar(c: Int): Boolean {
            // Accepts the ASCII digits plus '#' and '*': for example '5' (53) lies in 48..57 and
            // yields true, while 'A' (65) falls outside that range and matches neither symbol,
            // giving false.
            return if (c < '0'.code || c > '9'.code) c == '#'.code || c == '*'.code else true
        }

        @JvmStatic
        fun create(code: Int): ChannelHandler = ChannelHandler(
            type = 2,
            delegate = Wrapper.of(Codes.forValue(code))
        )
    }

    // Looks up a string resource by name, optionally resolved for the given locale
    fun getLocalizedString(key: String, locale: String?): String? {
        // Reached through the type 4 branch of onMethodCall, which casts its holder's arguments to
        // a ChannelHandler and calls this on it.
        val baseContext = (delegate as LocalizationState).context

        val context = if (locale != null) {
            val pluginLocale = LocalizationState.localeFromString(locale)
            // The configuration is copied before setLocale so the base context's own resources
            // stay unchanged; only the derived context sees the new locale.
            val config = Configuration(baseContext.resources.configuration)
            config.setLocale(pluginLocale)
            baseContext.createConfigurationContext(config)
        } else {
            baseContext
        }

        // The package name always comes from the base context, so the lookup stays in the app's
        // own resources whatever the locale.
        val packageName = baseContext.packageName
        val resId = context.resources.getIdentifier(key, "string", packageName)
        // getIdentifier returns 0 for an unknown name, which is mapped to null instead of letting
        // getString throw.
        return if (resId != 0) {
            context.resources.getString(resId)
        } else {
            null
        }
    }

    fun notifyPurchasesUpdated(result: BillingOutcome, purchases: List<*>) {
        // The billing outcome and purchase list are converted to channel types before sending, and
        // the reply handler receives the channel name along with the callback.
        val response = PurchasesResponse(Converters.toResponse(result), Converters.toPurchaseList(purchases))
        val api = delegate as CallbackApi
        val completion = Completion(2)
        val callback = TypedLambda(1, completion)
        val messageChannelSuffix = ""
        val channelName = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.onPurchasesUpdated$messageChannelSuffix"
        val codec = CallbackApi.codec.get() as MessageCodec<Any?>
        val basicMessageChannel = BasicMessageChannel(api.messenger, channelName, codec, null)

        val replyHandler = ReplyHandler(callback, channelName, 0)
        // The response goes out wrapped in a list, and the Dart side's answer is passed to
        // replyHandler.
        basicMessageChannel.send(Lists.wrap(response), replyHandler)
    }

}
