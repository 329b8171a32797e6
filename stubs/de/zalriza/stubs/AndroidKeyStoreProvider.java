/*
 * Stand-in for the device's Android keystore: a JCA provider named "AndroidKeyStore" that keeps
 * its keys in memory. It serves what the app's cipher code asks of it: the KeyStore, an AES
 * KeyGenerator and an RSA KeyPairGenerator initialised with the alias of the key to create
 * (KeyGenParameterSpec or KeyPairGeneratorSpec). The keys themselves come from the JDK's own
 * algorithms. install() registers it; the phone stand-in and the tests call it.
 */
package de.zalriza.stubs;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The keys of this process, by alias. */
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    /**
     * Registers the provider; one from another Robolectric sandbox is replaced, since it knows
     * another copy of the Android classes.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current == null || current.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** Keeps the secret keys in a file, as the device keeps them between starts of the app. */
    public static void save(File file) throws IOException {
        Properties keys = new Properties();
        for (Map.Entry<String, KeyStore.Entry> entry : ENTRIES.entrySet()) {
            if (entry.getValue() instanceof KeyStore.SecretKeyEntry) {
                // Unlike the Android keystore, whose keys give no encoded bytes, these JDK keys
                // return their bytes from getEncoded(), which is what save() writes out.
                SecretKey key = ((KeyStore.SecretKeyEntry) entry.getValue()).getSecretKey();
                keys.setProperty(entry.getKey(), key.getAlgorithm() + ":" + Base64.getEncoder().encodeToString(key.getEncoded()));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            keys.store(out, "AndroidKeyStore stand-in");
        }
    }

    /** Takes the secret keys kept by save(); a missing file leaves the store empty. */
    public static void load(File file) throws IOException {
        if (!file.isFile()) {
            return;
        }
        Properties keys = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in);
        }
        for (String alias : keys.stringPropertyNames()) {
            String[] value = keys.getProperty(alias).split(":", 2);
            ENTRIES.put(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(Base64.getDecoder().decode(value[1]), value[0])));
        }
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory stand-in for the Android keystore");
        putService(new ServiceFactory(this, "KeyStore", NAME, InMemoryKeyStore.class, InMemoryKeyStore::new));
        putService(new ServiceFactory(this, "KeyGenerator", "AES", AliasKeyGenerator.class, () -> new AliasKeyGenerator("AES")));
        putService(new ServiceFactory(this, "KeyPairGenerator", "RSA", AliasKeyPairGenerator.class, () -> new AliasKeyPairGenerator("RSA")));
    }

    private static final class ServiceFactory extends Service {
        private final Supplier<Object> factory;

        ServiceFactory(Provider provider, String type, String algorithm, Class<?> implementation, Supplier<Object> factory) {
            super(provider, type, algorithm, implementation.getName(), null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }
    }

    private static String aliasOf(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (spec instanceof KeyGenParameterSpec) {
            return ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        if (spec instanceof KeyPairGeneratorSpec) {
            return ((KeyPairGeneratorSpec) spec).getKeystoreAlias();
        }
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec or KeyPairGeneratorSpec required");
    }

    /** A size below 1 (unset) leaves the JDK's default. */
    private static int keySizeOf(AlgorithmParameterSpec spec) {
        return spec instanceof KeyGenParameterSpec ? ((KeyGenParameterSpec) spec).getKeySize()
                : ((KeyPairGeneratorSpec) spec).getKeySize();
    }

    private static final class AliasKeyGenerator extends KeyGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int keySize;

        AliasKeyGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only the alias and key size are taken; the purposes, block modes and paddings that
            // Android binds to a key and enforces on each use are ignored, so here the key works
            // in any mode.
            alias = aliasOf(spec);
            keySize = keySizeOf(spec);
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance(algorithm);
                if (keySize > 0) {
                    generator.init(keySize);
                }
                SecretKey key = generator.generateKey();
                ENTRIES.put(alias, new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class AliasKeyPairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int keySize;

        AliasKeyPairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = aliasOf(spec);
            keySize = keySizeOf(spec);
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalStateException("a key generation spec is required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                if (keySize > 0) {
                    generator.initialize(keySize);
                }
                KeyPair pair = generator.generateKeyPair();
                // Android keeps a self-signed X.509 certificate for the pair, built from the
                // spec's subject, serial and dates; this chain holds only an object carrying the
                // public key, whose encoding is the bare key.
                Certificate[] chain = { new PublicKeyCertificate(pair.getPublic()) };
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain));
                return pair;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The certificate the keystore keeps beside a private key; here it only carries the public
     * key and verifies against that key alone.
     */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            if (!publicKey.equals(key)) {
                throw new SignatureException("not this certificate's key");
            }
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override
        public String toString() {
            return "certificate of " + publicKey.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    private static final class InMemoryKeyStore extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Android gives the entry's creation date; this stub throws instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) key, chain)
                    : new KeyStore.SecretKeyEntry((SecretKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Android accepts trusted certificate entries; this stub throws, and
            // engineIsCertificateEntry always answers false.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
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
            throw new UnsupportedOperationException("the keystore is not stored");
        }

        /**
         * Any stream is ignored here, whereas Android's keystore rejects a non-null stream with
         * IllegalArgumentException and is loaded with load(null).
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the keys live in memory; nothing to load
        }
    }
}
