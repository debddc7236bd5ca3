package i5;

import android.security.keystore.KeyGenParameterSpec;

/**
 * StrongBox choice for a key spec builder (API 28 and above).
 */
public final class a_2 {
    public static void C(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }

    public static void D(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(false);
    }
}
