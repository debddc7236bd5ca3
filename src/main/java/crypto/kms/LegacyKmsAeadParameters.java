/*
 * Holds a KMS key URI and a variant as a value type whose equality and hash use both fields.
 */
package crypto.kms;

import java.util.Objects;

/** Parameters for KMS AEAD keys. */
public final class LegacyKmsAeadParameters extends AeadParameters {
  public final String keyUri;
  public final KmsAeadVariant variant;

  public LegacyKmsAeadParameters(String keyUri, KmsAeadVariant variant) {
    this.keyUri = keyUri;
    this.variant = variant;
  }

  @Override
  public boolean hasIdRequirement() {
    // Every variant except NO_PREFIX needs an ID, TINK included.
    return variant != KmsAeadVariant.NO_PREFIX;
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof LegacyKmsAeadParameters)) {
      return false;
    }
    LegacyKmsAeadParameters that = (LegacyKmsAeadParameters) object;
    // Compares both fields with equals; the class is final, so no subclass can alter this.
    return that.keyUri.equals(this.keyUri) && that.variant.equals(this.variant);
  }

  @Override
  public int hashCode() {
    // Mixing in the class object makes hashes differ from a plain hash of the same two fields.
    return Objects.hash(LegacyKmsAeadParameters.class, this.keyUri, this.variant);
  }

  @Override
  public String toString() {
    return "LegacyKmsAead Parameters (keyUri: " + keyUri + ", variant: " + variant + ")";
  }
}
