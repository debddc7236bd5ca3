package z4;

/** Output prefix types of keys, with their proto numbers. */
public enum s1_2 {
  UNKNOWN_PREFIX(0),
  TINK(1),
  LEGACY(2),
  RAW(3),
  CRUNCHY(4);

  private final int number;

  s1_2(int number) {
    this.number = number;
  }

  /** The proto number. */
  public int b() {
    return number;
  }
}
