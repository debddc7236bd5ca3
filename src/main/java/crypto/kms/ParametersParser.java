/*
 * Pairs the type URL a parser serves with the Conversion that turns a serialization back into
 * parameters; parse only forwards and lets GeneralSecurityException through.
 */
package crypto.kms;

import com.google.crypto.tink.util.Bytes;

import java.security.GeneralSecurityException;

/** Parses parameters serialized under typeUrl, with function. */
public final class ParametersParser {
  public final Bytes typeUrl;
  public final Conversion function;

  public ParametersParser(Bytes typeUrl, Conversion function) {
    this.typeUrl = typeUrl;
    this.function = function;
  }

  public Object parse(Object serialization) throws GeneralSecurityException {
    return function.convert(serialization);
  }
}
