// Stand-in for Tink's engine factory: an engine obtained by its algorithm name.
package lookup;

import java.security.GeneralSecurityException;

public interface KeyedFactory {
    Object obtain(String algorithm) throws GeneralSecurityException;
}
