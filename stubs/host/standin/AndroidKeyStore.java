/*
 * Stand-in for the phone's Android Keystore, which the JVM under Robolectric lacks: a security
 * provider named "AndroidKeyStore" with the KeyStore and AES KeyGenerator that Prefs uses. Keys
 * stay in this JVM's memory under their alias and are handed out as ordinary AES keys.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class AndroidKeyStore extends Provider {
    /**
     * Keys live only in this JVM's memory, so they are gone once the JVM exits, whereas on a phone
     * Keystore entries outlast the app process.
     */
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Makes a 256-bit AES key under the alias of the KeyGenParameterSpec it is given. */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Needs a KeyGenParameterSpec", e);
            }
        }
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("Needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("Needs a KeyGenParameterSpec"); }

        /**
         * Only the alias is taken from the spec: its key size, purposes, block modes and paddings
         * are ignored, whereas Android's Keystore honours them and refuses uses the key is not
         * authorised for. The key's bytes also stay readable through getEncoded, unlike a Keystore
         * key, which gives null.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            keys.put(alias, k);
            return k;
        }
    }

    /** Holds the generated keys; certificates are not kept. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) { }
        @Override public void engineStore(OutputStream out, char[] password) { }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            return keys.containsKey(alias) ? new KeyStore.SecretKeyEntry(keys.get(alias)) : null;
        }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    }
}
