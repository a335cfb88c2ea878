/*
 * Runs three BaseCrypt implementations through encrypt and decrypt on one 48-byte buffer:
 * DavCryptImpl must equal per-block AES under the serial's derived key, AesCryptImpl must
 * round-trip and reject a bad key, and NoneCryptImpl must return its buffer.
 */
package com.cyridex.common.crypt;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BaseCryptTest {

    /**
     * 48 bytes is exactly three AES blocks, so the NoPadding cipher below accepts it.
     */
    private final byte[] data = "a buffer of forty-eight bytes, three AES blocks.".getBytes();

    @Test
    void davCryptIsAesPerBlockUnderKeyFromSerial() throws Exception {
        BaseCrypt crypt = new DavCryptImpl();
        ByteBuffer sealed = crypt.encrypt(ByteBuffer.wrap(data), 0, 48, "SERIAL1");
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DavCrypt.getEncryptKey("SERIAL1").getBytes(), "AES"));
        // ECB encrypts each 16-byte block on its own, so equality means DavCryptImpl encrypts
        // block by block under that key.
        assertArrayEquals(aes.doFinal(data), sealed.array());
        assertArrayEquals(data, crypt.decrypt(sealed, 0, 48, "SERIAL1").array());
        assertFalse(Arrays.equals(data, crypt.decrypt(sealed, 0, 48, "SERIAL2").array()));
    }

    @Test
    void aesCryptDecryptsWhatItEncryptsAndRefusesKeyOfWrongLength() throws Exception {
        BaseCrypt crypt = new AesCryptImpl();
        ByteBuffer sealed = crypt.encrypt(ByteBuffer.wrap(data), 0, 48, "0123456789abcdef");
        // Only the first 48 bytes are compared, since the result may be longer; the decryption
        // below takes its whole capacity.
        assertFalse(Arrays.equals(data, Arrays.copyOf(sealed.array(), 48)));
        assertArrayEquals(data, crypt.decrypt(sealed, 0, sealed.capacity(), "0123456789abcdef").array());
        // "short key" is 9 bytes, which is not an AES key length.
        assertThrows(CryptException.class, () -> crypt.encrypt(ByteBuffer.wrap(data), 0, 48, "short key"));
    }

    @Test
    void noneCryptHandsBufferBack() throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        assertSame(buffer, new NoneCryptImpl().encrypt(buffer, 0, 48, "SERIAL1"));
        assertSame(buffer, new NoneCryptImpl().decrypt(buffer, 0, 48, "SERIAL1"));
    }
}
