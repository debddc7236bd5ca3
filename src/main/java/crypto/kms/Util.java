package crypto.kms;

/** Byte helpers. */
public final class Util {
  /** The bytes of a printable ASCII string (32 to 126); any other character throws. */
  public static Bytes toBytesFromPrintableAscii(String text) {
    byte[] bytes = new byte[text.length()];
    for (int i = 0; i < text.length(); i++) {
      char character = text.charAt(i);
      if (character < 32 || character > 126) {
        throw new IllegalArgumentException("Not a printable ASCII character: " + character);
      }
      bytes[i] = (byte) character;
    }
    return new Bytes(bytes);
  }
}
