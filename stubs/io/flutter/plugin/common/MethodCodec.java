// Stand-in for Flutter's MethodCodec: method calls and their result envelopes as bytes.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MethodCodec {
    ByteBuffer encodeMethodCall(MethodCall call);

    MethodCall decodeMethodCall(ByteBuffer call);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    /** Answers the result, or throws FlutterException for an error envelope. */
    Object decodeEnvelope(ByteBuffer envelope);
}
