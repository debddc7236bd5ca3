/*
 * Pairs the type URL a parser serves with the Conversion that does the work; parse only forwards
 * to function.convert and lets its GeneralSecurityException through.
 */
package crypto.kms;

import com.google.crypto.tink.util.Bytes;

import java.security.GeneralSecurityException;

/** Parses keys serialized under typeUrl, with function. */
public final class KeyParser {
  public final Bytes typeUrl;
  public final Conversion function;

  public KeyParser(Bytes typeUrl, Conversion function) {
    this.typeUrl = typeUrl;
    this.function = function;
  }

  public Object parse(Object serialization) throws GeneralSecurityException {
    return function.convert(serialization);
  }
}
