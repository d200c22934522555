// Stand-in for Facebook Conceal's Crypto (com.facebook.conceal; its native crypto cannot load here):
// AES-GCM from the JDK. Output is a 12-byte IV followed by the ciphertext and tag; the entity name is the
// associated data, so a value only decrypts under the entity it was encrypted with.
package com.facebook.crypto;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SharedPrefsBackedKeyChain keyChain;
    private final SystemNativeCryptoLibrary library;

    public Crypto(SharedPrefsBackedKeyChain keyChain, SystemNativeCryptoLibrary library) {
        this.keyChain = keyChain;
        this.library = library;
    }

    public boolean isAvailable() {
        return library.isLoaded();
    }

    public byte[] encrypt(byte[] plain, Entity entity) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, plain, entity);
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return out;
    }

    public byte[] decrypt(byte[] cipherText, Entity entity) throws IOException {
        if (cipherText.length < IV_LENGTH) {
            throw new IOException("Cipher text too short");
        }
        byte[] iv = Arrays.copyOf(cipherText, IV_LENGTH);
        return run(Cipher.DECRYPT_MODE, iv, Arrays.copyOfRange(cipherText, IV_LENGTH, cipherText.length), entity);
    }

    private byte[] run(int mode, byte[] iv, byte[] input, Entity entity) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(entity.getBytes());
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
