// Stand-in for Flutter's EventChannel: a stream the Dart side listens to and cancels.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
    }

    private final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private Sink activeSink;

        IncomingStreamRequestHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(java.nio.ByteBuffer message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = codec.decodeMethodCall(message);
            try {
                if ("listen".equals(call.method)) {
                    if (activeSink != null) {
                        activeSink.ended = true;
                        // If this cancel throws, onListen is skipped and an error is answered;
                        // Flutter's channel logs it and still listens.
                        handler.onCancel(null);
                    }
                    activeSink = new Sink();
                    // If onListen throws, the new sink stays active here; Flutter's channel clears
                    // it.
                    handler.onListen(call.arguments, activeSink);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else if ("cancel".equals(call.method)) {
                    if (activeSink == null) {
                        reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                        return;
                    }
                    activeSink.ended = true;
                    activeSink = null;
                    handler.onCancel(call.arguments);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else {
                    reply.reply(null);
                }
            } catch (RuntimeException e) {
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }
    }

    /** Events sent after the stream ended, or after the Dart side cancelled it, are dropped. */
    private final class Sink implements EventSink {
        volatile boolean ended;

        @Override
        public void success(Object event) {
            if (!ended) messenger.send(name, codec.encodeSuccessEnvelope(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!ended) messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void endOfStream() {
            if (ended) return;
            ended = true;
            messenger.send(name, null);
        }
    }
}
