/*
 * Pairs a key class with the Conversion that serializes it; serialize forwards to
 * function.convert, so its result and exceptions are the conversion's.
 */
package crypto.kms;

import java.security.GeneralSecurityException;

/** Serializes keys of the class keyClass, with function. */
public final class KeySerializer {
  public final Class keyClass;
  public final Conversion function;

  public KeySerializer(Class keyClass, Conversion function) {
    this.keyClass = keyClass;
    this.function = function;
  }

  public Object serialize(Object key) throws GeneralSecurityException {
    return function.convert(key);
  }
}
