package u4;

import java.security.GeneralSecurityException;

/** Parses keys serialized under typeUrl, with function. */
public final class b_2 {
  public final b5.a_2 typeUrl;
  public final Conversion function;

  public b_2(b5.a_2 typeUrl, Conversion function) {
    this.typeUrl = typeUrl;
    this.function = function;
  }

  public Object parse(Object serialization) throws GeneralSecurityException {
    return function.convert(serialization);
  }
}
