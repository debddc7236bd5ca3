/*
 * Serves two roles selected by kind: as a method-call handler it answers getOrientation from the
 * system configuration, and as a Conversion kinds 15 to 18 map LegacyKmsAeadParameters and
 * KmsAeadKey to and from KmsAeadSerialization. All four conversions use the type URL held by
 * KmsAeadProtoSerialization.parametersParser, and the variant travels as an output prefix type
 * through toPrefixType and fromPrefixType. Both parsing kinds check the type URL before reading
 * any other field.
 */
package k6;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.crypto.tink.util.Bytes;

import crypto.kms.Conversion;
import crypto.kms.KmsAeadKey;
import crypto.kms.KmsAeadProtoSerialization;
import crypto.kms.KmsAeadSerialization;
import crypto.kms.LegacyKmsAeadParameters;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.GeneralSecurityException;

/**
 * Handlers chosen by kind: 3 serves the orientation channel; 15 to 18 are the KMS AEAD
 * conversions: serialize parameters, parse parameters, serialize a key, parse a key.
 */
public final class o_2 implements MethodChannel.MethodCallHandler, Conversion {
    public final int kind;

    public o_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // onMethodCall ignores kind and answers only getOrientation; every other method gets
        // notImplemented.
        if ("getOrientation".equals(call.method)) {
            int orientation = Resources.getSystem().getConfiguration().orientation;
            // Any orientation other than landscape, including an undefined one, is reported as
            // portrait.
            result.success(orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        } else {
            result.notImplemented();
        }
    }

    @Override
    public final Object convert(Object input) throws GeneralSecurityException {
        Bytes typeUrl = KmsAeadProtoSerialization.parametersParser.typeUrl;
        switch (this.kind) {
            case 15: {
                LegacyKmsAeadParameters parameters = (LegacyKmsAeadParameters) input;
                // Parameters carry no ID, so the idRequirement slot is null.
                return new KmsAeadSerialization(typeUrl, parameters.keyUri,
                        KmsAeadProtoSerialization.toPrefixType(parameters.variant), null);
            }
            case 16: {
                KmsAeadSerialization serialization = (KmsAeadSerialization) input;
                // A serialization under another type URL is refused before its fields are read.
                if (!typeUrl.equals(serialization.typeUrl)) {
                    throw new GeneralSecurityException("Wrong type URL in call to KmsAeadProtoSerialization.parseParameters");
                }
                return new LegacyKmsAeadParameters(serialization.keyUri,
                        KmsAeadProtoSerialization.fromPrefixType(serialization.outputPrefixType));
            }
            case 17: {
                KmsAeadKey key = (KmsAeadKey) input;
                return new KmsAeadSerialization(typeUrl, key.parameters.keyUri,
                        KmsAeadProtoSerialization.toPrefixType(key.parameters.variant), key.idRequirement);
            }
            case 18: {
                KmsAeadSerialization serialization = (KmsAeadSerialization) input;
                if (!typeUrl.equals(serialization.typeUrl)) {
                    throw new GeneralSecurityException("Wrong type URL in call to KmsAeadProtoSerialization.parseKey");
                }
                LegacyKmsAeadParameters parameters = new LegacyKmsAeadParameters(serialization.keyUri,
                        KmsAeadProtoSerialization.fromPrefixType(serialization.outputPrefixType));
                // The ID is copied as it stands, so a serialization with a null ID yields a key
                // without one.
                return new KmsAeadKey(parameters, serialization.idRequirement);
            }
            default:
                // Any kind outside 15 to 18, 3 included, has no conversion.
                throw new IllegalStateException("No conversion of kind " + this.kind);
        }
    }

    /** Throws GeneralSecurityException with message followed by value. */
    public static void k(Object value, String message) throws GeneralSecurityException {
        // Declared void but always throws; the message comes before value, so message "bad id "
        // and value 7 give "bad id 7".
        throw new GeneralSecurityException(message + value);
    }
}
