/*
 * Derives an AES key from a device serial and encrypts or decrypts a byte range with
 * AES/CBC/NoPadding and an IV of 16 zero bytes. Each block goes through a separate doFinal call,
 * and doFinal resets the cipher to its initialized state. As a result, every block is chained only
 * to that IV and never to the previous block. Results come back in a fresh buffer of exactly len
 * bytes.
 */
package com.cyridex.common.crypt;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class DavCrypt {
    private static final int DAV_HEADER_LEN = 24;
    private static final int DAV_EXT_LEN = 8;
    private static final int DAV_TAILER_LEN = 8;

    public DavCrypt() {
    }

    /**
     * Key derivation: MD5 of the serial's bytes in the platform default charset, as lowercase hex,
     * is prefixed with "HS:". That string is hashed with MD5 again to lowercase hex. The 32 hex
     * characters are then Base64-encoded and cut to their first 16 characters, giving a 16-byte
     * AES-128 key.
     */
    public static String getEncryptKey(String devSerial) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(devSerial.getBytes());
        byte[] byteMD1 = md.digest();
        String szHex = DatatypeConverter.printHexBinary(byteMD1).toLowerCase();
        String szHex2 = "HS:" + szHex;
        md.reset();
        md.update(szHex2.getBytes());
        byte[] byteMD2 = md.digest();
        String szHex3 = DatatypeConverter.printHexBinary(byteMD2).toLowerCase();
        return DatatypeConverter.printBase64Binary(szHex3.getBytes()).substring(0, 16);
    }

    public static ByteBuffer EncryptBuffer(ByteBuffer inbuf, int offset, int len, String key) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        ByteBuffer outbuf = ByteBuffer.allocate(len);
        String encryptKey = getEncryptKey(key);
        SecretKeySpec secretKeySpec = new SecretKeySpec(encryptKey.getBytes(), "AES");
        Cipher cpr = Cipher.getInstance("AES/CBC/NoPadding");
        cpr.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));
        // For AES this is 16, so the block-by-block branch is the one taken.
        int cprStep = cpr.getBlockSize();
        cpr.getOutputSize(cprStep);
        // Rewinding and then setting position to offset reads exactly len bytes from offset,
        // whatever the caller's position; it throws BufferUnderflowException if fewer than len
        // remain.
        inbuf.rewind();
        byte[] srcbuf = new byte[len];
        inbuf.position(offset);
        inbuf.get(srcbuf, 0, len);
        if (0 == cprStep) {
            byte[] buf = cpr.doFinal(srcbuf);
            outbuf.put(buf);
        } else {
            outbuf.rewind();

            int off = 0;
            // Each iteration encrypts one 16-byte block from a freshly reset cipher, so identical
            // plaintext blocks give identical output.
            while (off < len) {
                try {
                    byte[] buf = cpr.doFinal(srcbuf, off, cprStep);
                    outbuf.put(buf);
                    off += cprStep;
                } catch (IllegalBlockSizeException | BadPaddingException e) {
                }
            }
        }

        return outbuf;
    }

    public static ByteBuffer DecryptBuffer(ByteBuffer inbuf, int offset, int len, String key) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        ByteBuffer outbuf = ByteBuffer.allocate(len);
        String encryptKey = getEncryptKey(key);
        SecretKeySpec secretKeySpec = new SecretKeySpec(encryptKey.getBytes(), "AES");
        Cipher cpr = Cipher.getInstance("AES/CBC/NoPadding");
        cpr.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));
        int cprStep = cpr.getBlockSize();
        cpr.getOutputSize(cprStep);
        inbuf.rewind();
        byte[] srcbuf = new byte[len];
        inbuf.position(offset);
        inbuf.get(srcbuf, 0, len);
        if (0 == cprStep) {
            byte[] buf = cpr.doFinal(srcbuf);
            outbuf.put(buf);
        } else {
            outbuf.rewind();

            // For len 256 this runs 16 times, at offsets 0, 16, …, 240, appending each output at
            // outbuf's position; len must be a multiple of 16 for the last slice to fit inside
            // srcbuf.
            for(int off = 0; off < len; off += cprStep) {
                try {
                    byte[] buf = cpr.doFinal(srcbuf, off, cprStep);
                    outbuf.put(buf);
                } catch (IllegalBlockSizeException ex) {
                    // Either failure is rethrown unchanged, which ends decryption of the whole
                    // range.
                    throw ex;
                } catch (BadPaddingException e) {
                    throw e;
                }
            }
        }

        // Position is left at len, not rewound; the callers here read the result through array().
        return outbuf;
    }
}
