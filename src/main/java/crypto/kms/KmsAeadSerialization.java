package crypto.kms;

import z4.s1_2;

/**
 * Serialized KMS AEAD parameters or key: the type URL, the key URI, the output prefix type and,
 * for a key, its ID (null for parameters and keys without one).
 */
public final class KmsAeadSerialization {
  public final b5.a_2 typeUrl;
  public final String keyUri;
  public final s1_2 outputPrefixType;
  public final Integer idRequirement;

  public KmsAeadSerialization(b5.a_2 typeUrl, String keyUri, s1_2 outputPrefixType, Integer idRequirement) {
    this.typeUrl = typeUrl;
    this.keyUri = keyUri;
    this.outputPrefixType = outputPrefixType;
    this.idRequirement = idRequirement;
  }
}
