package crypto.kms;

/** Output prefix types of keys, with their proto numbers. */
public enum OutputPrefixType {
  UNKNOWN_PREFIX(0),
  TINK(1),
  LEGACY(2),
  RAW(3),
  CRUNCHY(4);

  private final int number;

  OutputPrefixType(int number) {
    this.number = number;
  }

  /** The proto number. */
  public int getNumber() {
    return number;
  }
}
