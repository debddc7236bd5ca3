// Stand-in for Flutter's MethodChannel: method calls over a BinaryMessenger in both directions.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;
    private final BinaryMessenger.TaskQueue taskQueue;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE, null);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec, BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Sends the call to the Dart side; a null reply means Dart has no handler for it. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : reply -> answer(codec, reply, callback));
    }

    static void answer(MethodCodec codec, ByteBuffer reply, Result callback) {
        // Exceptions thrown by the callback propagate to the messenger here; Flutter's channel
        // catches and logs them.
        if (reply == null) {
            callback.notImplemented();
            return;
        }
        try {
            callback.success(codec.decodeEnvelope(reply));
        } catch (FlutterException e) {
            callback.error(e.code, e.getMessage(), e.details);
        }
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        BinaryMessenger.BinaryMessageHandler incoming = handler == null ? null : (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(codec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                // The error envelope carries no stack trace; Flutter's channel adds the
                // exception's stack trace to it.
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        };
        if (taskQueue == null) {
            messenger.setMessageHandler(name, incoming);
        } else {
            messenger.setMessageHandler(name, incoming, taskQueue);
        }
    }
}
