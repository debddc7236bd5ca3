package crypto.kms;

/** How KMS AEAD ciphertexts are prefixed: with the key ID (TINK) or not at all (NO_PREFIX). */
public enum KmsAeadVariant {
  TINK,
  NO_PREFIX
}
