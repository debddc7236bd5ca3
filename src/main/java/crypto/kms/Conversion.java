package crypto.kms;

import java.security.GeneralSecurityException;

/** Turns parameters or a key into its serialization, or back. */
public interface Conversion {
  Object convert(Object input) throws GeneralSecurityException;
}
