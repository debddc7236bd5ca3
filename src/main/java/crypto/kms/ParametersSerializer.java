/*
 * Pairs a parameters class with the Conversion that serializes it; serialize forwards to
 * function.convert, so its result and exceptions come from that conversion.
 */
package crypto.kms;

import java.security.GeneralSecurityException;

/** Serializes parameters of the class parametersClass, with function. */
public final class ParametersSerializer {
  public final Class parametersClass;
  public final Conversion function;

  public ParametersSerializer(Class parametersClass, Conversion function) {
    this.parametersClass = parametersClass;
    this.function = function;
  }

  public Object serialize(Object parameters) throws GeneralSecurityException {
    return function.convert(parameters);
  }
}
