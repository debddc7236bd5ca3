package u4;

import java.security.GeneralSecurityException;

/** Serializes parameters of the class parametersClass, with function. */
public final class s_2 {
  public final Class parametersClass;
  public final Conversion function;

  public s_2(Class parametersClass, Conversion function) {
    this.parametersClass = parametersClass;
    this.function = function;
  }

  public Object serialize(Object parameters) throws GeneralSecurityException {
    return function.convert(parameters);
  }
}
