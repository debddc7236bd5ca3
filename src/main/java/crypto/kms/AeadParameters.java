package crypto.kms;

/** Parameters of AEAD keys. */
public abstract class AeadParameters {
  /** True when keys made with these parameters must carry an ID. */
  public abstract boolean hasIdRequirement();
}
