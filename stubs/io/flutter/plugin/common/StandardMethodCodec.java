// Stand-in for Flutter's StandardMethodCodec, built on the stand-in StandardMessageCodec.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);

    private final StandardMessageCodec messageCodec;

    public StandardMethodCodec(StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall call) {
        return messageCodec.encodeMessage(Arrays.asList(call.method, call.arguments));
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer call) {
        // Malformed input fails here, and in decodeEnvelope, with cast or index exceptions;
        // Flutter's codec throws IllegalArgumentException.
        List<?> parts = (List<?>) messageCodec.decodeMessage(call);
        return new MethodCall((String) parts.get(0), parts.get(1));
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return messageCodec.encodeMessage(Arrays.asList(result));
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return messageCodec.encodeMessage(Arrays.asList(code, message, details));
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        List<?> parts = (List<?>) messageCodec.decodeMessage(envelope);
        if (parts.size() == 1) return parts.get(0);
        throw new FlutterException((String) parts.get(0), (String) parts.get(1), parts.get(2));
    }
}
