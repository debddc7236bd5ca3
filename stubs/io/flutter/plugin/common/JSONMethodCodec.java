// Stand-in for Flutter's JSONMethodCodec, built on the stand-in JSONMessageCodec: a call is
// {"method", "args"}, a success envelope [result], an error envelope [code, message, details].
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONMethodCodec implements MethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    @Override
    public ByteBuffer encodeMethodCall(MethodCall call) {
        try {
            return JSONMessageCodec.INSTANCE.encodeMessage(
                    new JSONObject().put("method", call.method).put("args", JSONObject.wrap(call.arguments)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer call) {
        JSONObject map = (JSONObject) JSONMessageCodec.INSTANCE.decodeMessage(call);
        // A missing method name becomes an empty string here; Flutter's codec rejects it.
        return new MethodCall(map.optString("method"), unwrap(map.opt("args")));
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return JSONMessageCodec.INSTANCE.encodeMessage(new JSONArray().put(JSONObject.wrap(result)));
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return JSONMessageCodec.INSTANCE.encodeMessage(
                new JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)));
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        JSONArray parts = (JSONArray) JSONMessageCodec.INSTANCE.decodeMessage(envelope);
        if (parts.length() == 1) return unwrap(parts.opt(0));
        // Any length but one, even zero, becomes an error envelope; Flutter's codec demands three
        // parts.
        throw new FlutterException(parts.optString(0), (String) unwrap(parts.opt(1)), unwrap(parts.opt(2)));
    }

    private static Object unwrap(Object value) {
        return value == JSONObject.NULL ? null : value;
    }
}
