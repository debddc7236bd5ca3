/*
 * Keeps a P-256 signing key in the Android Keystore under the ActivationDomain alias, creating it
 * on first use, and reads a device identifier through MediaDrm. Flutter calls arrive on the
 * oana/device_activation_key channel through a w_2 handler built with this instance. The
 * single-thread executor and main-looper handler are fields available to that handler.
 */
package app.ar;

import android.media.MediaDrm;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import c.w_2;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;
import i5.a_2;

public final class DeviceActivationKey {
    public static final String ActivationDomain = "oana.activation.p256.v1";
    /**
     * Identifies the DRM scheme that readDeviceUniqueId queries.
     */
    public static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MethodChannel channel;

    public DeviceActivationKey(BinaryMessenger messenger) {
        channel=new MethodChannel(messenger,"oana/device_activation_key");
        channel.setMethodCallHandler(new w_2(9, this));
    }

    /**
     * Synchronized so that two callers cannot both find the alias missing and both generate a key.
     * On API 28 and later it first tries generation with the builder passed to a_2.C. Any failure
     * passes the builder to a_2.D and falls through to a second generation attempt.
     */
    public static synchronized KeyStore loadOrCreateKeyStore() throws IOException,InvalidAlgorithmParameterException,KeyStoreException,NoSuchAlgorithmException,NoSuchProviderException,CertificateException {
        KeyStore keyStore=KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // An existing key is reused, so generation happens only when the alias is absent.
        if(!keyStore.containsAlias(ActivationDomain)) {
            KeyPairGenerator generator=KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore");
            var builder=new KeyGenParameterSpec.Builder(ActivationDomain,KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
                try {
                    a_2.C(builder);
                    generator.initialize(builder.build());
                    generator.generateKeyPair();
                    return keyStore;
                } catch(Throwable ignored) {
                    a_2.D(builder);
                }
            }
            generator.initialize(builder.build());
            generator.generateKeyPair();
        }
        return keyStore;
    }

    /**
     * Returns the device unique id as URL-safe Base64 without padding or wrapping. It returns null
     * when the scheme is unsupported, the property is empty, or any step throws.
     */
    public static String readDeviceUniqueId() {
        try {
            if(!MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID)) return null;
        } catch(Throwable ignored) {
            return null;
        }
        MediaDrm drm=null;
        try {
            drm=new MediaDrm(WIDEVINE_UUID);
            byte[] bytes=drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            if(bytes==null||bytes.length==0) return null;
            return Base64.encodeToString(bytes,Base64.NO_PADDING|Base64.NO_WRAP|Base64.URL_SAFE);
        } catch(Throwable ignored) {
            return null;
        } finally {
            // The MediaDrm instance is released on every path, and a failing release does not
            // change the result.
            if(drm!=null) {
                try {
                    drm.release();
                } catch(Throwable ignored) {
                }
            }
        }
    }
}
