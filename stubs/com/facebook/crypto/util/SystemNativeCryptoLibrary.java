// Stand-in for Facebook Conceal's SystemNativeCryptoLibrary (com.facebook.conceal; its native library cannot
// load here): reports whether the JDK's AES-GCM, which the Crypto stand-in uses instead, is there.
package com.facebook.crypto.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class SystemNativeCryptoLibrary {

    public boolean isLoaded() {
        try {
            Cipher.getInstance("AES/GCM/NoPadding");
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
