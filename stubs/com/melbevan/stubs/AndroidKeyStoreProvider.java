// Stand-in for the device's "AndroidKeyStore" security provider (used by PinCheckActivity's fingerprint unlock),
// which Robolectric does not have: a KeyStore of secret keys kept in memory, an AES KeyGenerator taking a
// KeyGenParameterSpec, and the AES/CBC/PKCS7Padding cipher for those keys. The start and the tests install it.
package com.melbevan.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys live in a static map for the life of the JVM, so they survive a fresh install() but end
 * with the run, unlike the device key store, which keeps them across app restarts.
 */
public class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The device's key store: one for the whole run, shared by every KeyStore instance. */
    static final Map<String, StoredKey> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Android key store stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCbcCipher.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding SupportedKeyClasses", StoredKey.class.getName());
    }

    /** Installs the provider (replacing one installed by an earlier run in this JVM). */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** A key living in the store: its material never leaves it (getEncoded is null), as on a device. */
    public static final class StoredKey implements SecretKey {
        final String alias;
        final SecretKey material;
        /**
         * The flag is recorded, but no cipher operation here checks it, whereas on a device such a
         * key cannot be used until the user has authenticated.
         */
        final boolean userAuthenticationRequired;
        final Date created = new Date();

        StoredKey(String alias, SecretKey material, boolean userAuthenticationRequired) {
            this.alias = alias;
            this.material = material;
            this.userAuthenticationRequired = userAuthenticationRequired;
        }

        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) {
            StoredKey key = KEYS.get(alias);
            return key == null ? null : key.created;
        }
        /**
         * This rejects every import, whereas the Android key store accepts a secret key entry
         * given with KeyProtection parameters.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the AndroidKeyStore KeyGenerator");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the AndroidKeyStore KeyGenerator");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("no certificates in this store");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            synchronized (KEYS) {
                return Collections.enumeration(new java.util.ArrayList<>(KEYS.keySet()));
            }
        }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the AndroidKeyStore is not written to a stream");
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("the AndroidKeyStore loads with null");
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;
        SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("the AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
            this.random = random;
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("the AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec");
        }
        /**
         * Only the alias, key size and user-authentication flag are read from the spec; purposes,
         * block modes and paddings are ignored, while a device refuses any use of a key outside
         * those it was created with.
         */
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("not initialised");
            }
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
                int size = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
                if (random != null) {
                    jdk.init(size, random);
                } else {
                    jdk.init(size);
                }
                StoredKey key = new StoredKey(spec.getKeystoreAlias(), jdk.generateKey(), spec.isUserAuthenticationRequired());
                KEYS.put(key.alias, key);
                return key;
            } catch (Exception e) {
                throw new java.security.ProviderException("key generation failed", e);
            }
        }
    }

    /** AES/CBC with PKCS#7 padding (PKCS#5 in the JDK's naming) over a stored key's material. */
    public static final class AesCbcCipher extends CipherSpi {
        final Cipher jdk;

        public AesCbcCipher() throws Exception {
            jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        }

        static SecretKeySpec material(Key key) throws InvalidKeyException {
            if (!(key instanceof StoredKey)) {
                throw new InvalidKeyException("not an AndroidKeyStore key");
            }
            return new SecretKeySpec(((StoredKey) key).material.getEncoded(), "AES");
        }

        @Override protected void engineSetMode(String mode) throws java.security.NoSuchAlgorithmException {
            if (!"CBC".equalsIgnoreCase(mode)) throw new java.security.NoSuchAlgorithmException(mode);
        }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS7Padding".equalsIgnoreCase(padding)) throw new NoSuchPaddingException(padding);
        }
        @Override protected int engineGetBlockSize() { return jdk.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return jdk.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return jdk.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return jdk.getParameters(); }
        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            jdk.init(opmode, material(key), random == null ? new SecureRandom() : random);
        }
        /**
         * A caller-chosen IV is passed through for encryption too, whereas a device rejects one by
         * default, because its keys require randomized encryption unless told otherwise.
         */
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, material(key), params, random == null ? new SecureRandom() : random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, material(key), params, random == null ? new SecureRandom() : random);
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return jdk.update(input, offset, len); }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws ShortBufferException {
            return jdk.update(input, offset, len, output, outOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(input, offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(input, offset, len, output, outOffset);
        }
    }
}
