/*
 * Encrypts or decrypts a whole byte array in one AES call, using the provider's defaults for mode
 * and padding.
 */
package com.cyridex.common.crypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypt {
    public static byte[] encrypt(byte[] data, String key) throws Exception {
        Cipher cpr = Cipher.getInstance("AES");
        // The key bytes come from the platform charset and must number 16, 24 or 32.
        cpr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        return cpr.doFinal(data);
    }

    public static byte[] decrypt(byte[] data, String key) throws Exception {
        Cipher cpr = Cipher.getInstance("AES");
        cpr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        return cpr.doFinal(data);
    }
}
