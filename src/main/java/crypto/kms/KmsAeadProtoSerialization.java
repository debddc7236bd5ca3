package crypto.kms;

import java.security.GeneralSecurityException;

import z4.s1_2;

/** Handles serialization and deserialization for KmsAead. */
public abstract class KmsAeadProtoSerialization {
  public static final u4.s_2 parametersSerializer;

  public static final u4.q_2 parametersParser;

  public static final u4.d_2 keySerializer;

  public static final u4.b_2 keyParser;

  static {
    // Both parsers share this type URL. The serializers are looked up by class instead.
    b5.a_2 typeUrl =
            u4.j0_2.c("type.googleapis.com/google.crypto.tink.KmsAeadKey");
    parametersSerializer =
            new u4.s_2(LegacyKmsAeadParameters.class, new k6.o_2(15));
    parametersParser =
            new u4.q_2(typeUrl, new k6.o_2(16));
    keySerializer =
            new u4.d_2(KmsAeadKey.class, new k6.o_2(17));
    keyParser =
            new u4.b_2(typeUrl, new k6.o_2(18));
  }

  /**
   * Only TINK and NO_PREFIX map to prefix types, as TINK and RAW.
   */
  public static s1_2 toPrefixType(KmsAeadVariant variant) throws GeneralSecurityException {
    if (KmsAeadVariant.TINK.equals(variant)) {
      return s1_2.TINK;
    }
    if (KmsAeadVariant.NO_PREFIX.equals(variant)) {
      return s1_2.RAW;
    }
    k6.o_2.k(variant, "Unable to serialize variant: ");
    return null;
  }

  public static KmsAeadVariant fromPrefixType(s1_2 prefixType) throws GeneralSecurityException {
    // Matched by ordinal: 1 is TINK and 3 is NO_PREFIX. Reordering the s1_2 constants changes this
    // mapping. Every other ordinal throws GeneralSecurityException.
    switch (prefixType.ordinal()) {
      case 1:
        return KmsAeadVariant.TINK;
      case 3:
        return KmsAeadVariant.NO_PREFIX;
      default:
        throw new GeneralSecurityException(
                "Unable to parse OutputPrefixType: " + prefixType.b());
    }
  }
}
