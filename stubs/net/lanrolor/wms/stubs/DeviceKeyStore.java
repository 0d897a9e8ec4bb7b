// Stand-in for the device's key store, which Robolectric lacks: a JCA provider named
// AndroidKeyStore whose AES keys are made by KeyGenerator from a KeyGenParameterSpec and kept in
// memory under its alias. Its Application registers a new one as each test's app starts, so that
// every test begins on a device with no keys.
package net.lanrolor.wms.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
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

public final class DeviceKeyStore extends Provider {
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Application extends android.app.Application {
        @Override public void onCreate() {
            super.onCreate();
            keys.clear();
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new DeviceKeyStore());
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }

        /**
         * The key is always 256 bits and keeps none of the spec's purposes or user-authentication
         * rule, unlike the device key store, which sizes the key from the spec and refuses a
         * cipher until the user authenticates where the spec demands it.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Importing a key throws in this stub, unlike the device key store, which accepts an
         * imported key that comes with key protection.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
