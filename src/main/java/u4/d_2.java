package u4;

import java.security.GeneralSecurityException;

/** Serializes keys of the class keyClass, with function. */
public final class d_2 {
  public final Class keyClass;
  public final Conversion function;

  public d_2(Class keyClass, Conversion function) {
    this.keyClass = keyClass;
    this.function = function;
  }

  public Object serialize(Object key) throws GeneralSecurityException {
    return function.convert(key);
  }
}
