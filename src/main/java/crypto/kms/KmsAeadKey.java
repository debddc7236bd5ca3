package crypto.kms;

/** A KMS AEAD key: its parameters and the ID it carries, or null without one. */
public final class KmsAeadKey {
  public final LegacyKmsAeadParameters parameters;
  public final Integer idRequirement;

  public KmsAeadKey(LegacyKmsAeadParameters parameters, Integer idRequirement) {
    this.parameters = parameters;
    this.idRequirement = idRequirement;
  }
}
