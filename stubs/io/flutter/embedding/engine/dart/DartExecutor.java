// Stand-in for the Flutter engine's DartExecutor. It carries messages between the platform code and
// a Dart side that the host plays: the host calls the entry points below as Dart would. The messenger
// it hands out forwards to it through the app's ChannelHandler.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import plugin.bridge.ChannelHandler;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final BinaryMessenger binaryMessenger = new ChannelHandler(0, this);

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        put(platformHandlers, channel, handler);
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    /** Platform to Dart. Without a Dart handler the reply is null. */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    // ---- The Dart side, played by the host ----

    /** What Dart does with the messages the platform sends on a channel; null stops listening. */
    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        put(dartHandlers, channel, handler);
    }

    /** Dart answering the method calls that the platform invokes on a channel. */
    public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        MethodChannel dartSide = new MethodChannel(new DartSide(), channel);
        dartSide.setMethodCallHandler(handler);
    }

    /** Dart to platform, as bytes. Without a platform handler the reply is null. */
    public void sendToPlatform(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(platformHandlers.get(channel), message, callback);
    }

    /** Dart invoking a method on a platform channel that uses the standard codec. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        new MethodChannel(new DartSide(), channel).invokeMethod(method, arguments, result);
    }

    /** Dart listening to a platform event channel; the events reach the given sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
        setDartMessageHandler(channel, (message, reply) -> {
            if (message == null) {
                events.endOfStream();
            } else {
                try {
                    events.success(codec.decodeEnvelope(message));
                } catch (FlutterException e) {
                    events.error(e.code, e.getMessage(), e.details);
                }
            }
            reply.reply(null);
        });
        sendToPlatform(channel, codec.encodeMethodCall(new MethodCall("listen", arguments)), reply -> {
            try {
                if (reply != null) codec.decodeEnvelope(reply);
            } catch (FlutterException e) {
                events.error(e.code, e.getMessage(), e.details);
            }
        });
    }

    /** Dart cancelling its subscription to a platform event channel. */
    public void cancel(String channel, Object arguments) {
        setDartMessageHandler(channel, null);
        sendToPlatform(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("cancel", arguments)), reply -> { });
    }

    private static void put(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(BinaryMessageHandler handler, ByteBuffer message, BinaryReply callback) {
        BinaryReply reply = callback == null ? ignored -> { } : callback;
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    /** The same messenger seen from Dart: it sends to the platform and registers Dart handlers. */
    private final class DartSide implements BinaryMessenger {
        @Override
        public void send(String channel, ByteBuffer message) {
            sendToPlatform(channel, message, null);
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            sendToPlatform(channel, message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            setDartMessageHandler(channel, handler);
        }
    }
}
