/*
 * Builds the Tink parameter and key serializers and parsers for KMS AEAD once, in a static
 * initializer, with both parsers sharing one type URL. It also maps KmsAeadVariant to Tink's
 * OutputPrefixType and back: TINK to TINK, NO_PREFIX to RAW.
 */
package crypto.kms;

import com.google.crypto.tink.internal.Util;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.util.Bytes;

import java.security.GeneralSecurityException;

/** Handles serialization and deserialization for KmsAead. */
public abstract class KmsAeadProtoSerialization {
  public static final ParametersSerializer parametersSerializer;

  public static final ParametersParser parametersParser;

  public static final KeySerializer keySerializer;

  public static final KeyParser keyParser;

  static {
    // Converted once and shared by both parsers, so parameters and keys parse against the same
    // type URL.
    Bytes typeUrl =
            Util.toBytesFromPrintableAscii("type.googleapis.com/google.crypto.tink.KmsAeadKey");
    parametersSerializer =
            new ParametersSerializer(LegacyKmsAeadParameters.class, new k6.o_2(15));
    parametersParser =
            new ParametersParser(typeUrl, new k6.o_2(16));
    keySerializer =
            new KeySerializer(KmsAeadKey.class, new k6.o_2(17));
    keyParser =
            new KeyParser(typeUrl, new k6.o_2(18));
  }

  /**
   * TINK maps to TINK and NO_PREFIX to RAW; any other variant, null included, is passed with a
   * message to k6.o_2.k.
   */
  public static OutputPrefixType toPrefixType(KmsAeadVariant variant) throws GeneralSecurityException {
    if (KmsAeadVariant.TINK.equals(variant)) {
      return OutputPrefixType.TINK;
    }
    if (KmsAeadVariant.NO_PREFIX.equals(variant)) {
      return OutputPrefixType.RAW;
    }
    k6.o_2.k(variant, "Unable to serialize variant: ");
    return null;
  }

  public static KmsAeadVariant fromPrefixType(OutputPrefixType prefixType) throws GeneralSecurityException {
    // Matched by ordinal: 1 is TINK and 3 is NO_PREFIX. Reordering the OutputPrefixType constants changes this
    // mapping. Every other ordinal throws GeneralSecurityException.
    switch (prefixType.ordinal()) {
      case 1:
        return KmsAeadVariant.TINK;
      case 3:
        return KmsAeadVariant.NO_PREFIX;
      default:
        // The message reports the protobuf number, which is not the ordinal the switch tests.
        throw new GeneralSecurityException(
                "Unable to parse OutputPrefixType: " + prefixType.getNumber());
    }
  }
}
