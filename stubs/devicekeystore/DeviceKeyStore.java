// Stand-in for the device's "AndroidKeyStore" JCA provider: EC key pairs made by alias from a
// KeyGenParameterSpec and kept for the process; StrongBox keys only where the device declares it.
package devicekeystore;

import android.app.ActivityThread;
import android.content.pm.PackageManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceKeyStore extends Provider {
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "Device key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        // Only EC is registered here, while the platform's AndroidKeyStore also generates RSA key
        // pairs.
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /** What the device does at start: makes the provider available. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required.");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec.isStrongBoxBacked() && !ActivityThread.currentApplication().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
                throw new StrongBoxUnavailableException("No StrongBox on this device.");
            }
            try {
                // The pair comes from an ordinary software EC provider, so its private key gives
                // its encoded bytes, unlike AndroidKeyStore private keys, which stay inside the
                // keystore and return null from getEncoded.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                // Only the alias and the algorithm parameters are taken from the spec; the
                // purposes, digests and other limits it sets are never enforced, unlike the
                // platform keystore.
                KEYS.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (java.security.GeneralSecurityException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            // The platform returns a self-signed X.509 certificate for a generated key, while this
            // one only wraps the public key, and its encoding and verification throw.
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The platform store returns the entry's creation date, while this one throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The platform store accepts imported key entries, while this one throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** A certificate that only carries the key's public half. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "KeyCertificate " + publicKey;
        }
    }
}
