package crypto.kms;

import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.util.Bytes;

/**
 * Serialized KMS AEAD parameters or key: the type URL, the key URI, the output prefix type and,
 * for a key, its ID (null for parameters and keys without one).
 */
public final class KmsAeadSerialization {
  public final Bytes typeUrl;
  public final String keyUri;
  public final OutputPrefixType outputPrefixType;
  public final Integer idRequirement;

  public KmsAeadSerialization(Bytes typeUrl, String keyUri, OutputPrefixType outputPrefixType, Integer idRequirement) {
    this.typeUrl = typeUrl;
    this.keyUri = keyUri;
    this.outputPrefixType = outputPrefixType;
    this.idRequirement = idRequirement;
  }
}
