/*
 * Registers a security provider named AndroidKeyStore whose KeyStore and AES KeyGenerator share
 * one static map from alias to key.
 */
package org.lorrovio.resqforces.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the phone's Android Keystore, which Robolectric does not have. It is a provider named
 * "AndroidKeyStore" with only what TokenStore calls: a KeyStore that holds secret keys by alias, and
 * an AES KeyGenerator that keeps a real JDK-made key under the alias of its KeyGenParameterSpec.
 */
public final class AndroidKeyStoreStub extends Provider {
    /**
     * Keys live only in this map for the process, whereas the Android Keystore keeps them on the
     * device across app runs.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Registers the provider, as the phone's system does before the app runs. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStub());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        // TokenStore always passes a KeyGenParameterSpec
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected SecretKey engineGenerateKey() {
            try {
                // The JDK makes the key and ignores the spec's purposes, block modes and padding,
                // whereas Android Keystore keys enforce those limits and return no encoded bytes.
                SecretKey key = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
                KEYS.put(alias, key);
                return key;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }
        // TokenStore calls none of the rest
        private static <T> T no() { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { return no(); }
        @Override public Enumeration<String> engineAliases() { return no(); }
        @Override public int engineSize() { return no(); }
        @Override public boolean engineIsKeyEntry(String alias) { return no(); }
        @Override public void engineDeleteEntry(String alias) { no(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return no(); }
        @Override public Certificate engineGetCertificate(String alias) { return no(); }
        @Override public Date engineGetCreationDate(String alias) { return no(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { no(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { no(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { no(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return no(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { return no(); }
        @Override public void engineStore(OutputStream stream, char[] password) { no(); }
    }
}
