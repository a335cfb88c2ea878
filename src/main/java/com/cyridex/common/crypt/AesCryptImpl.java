/*
 * Adapts AesCrypt to BaseCrypt, wrapping the result in a ByteBuffer and turning any failure into a
 * CryptException that carries the cause.
 */
package com.cyridex.common.crypt;

import java.nio.ByteBuffer;

public class AesCryptImpl implements BaseCrypt {
    public AesCryptImpl() {
    }

    public ByteBuffer encrypt(ByteBuffer inbuf, int offset, int len, String key) throws CryptException {
        try {
            // Passes inbuf's entire backing array, so inbuf must be array-backed or array()
            // throws; offset and len are not read here.
            return ByteBuffer.wrap(AesCrypt.encrypt(inbuf.array(), key));
        } catch (Exception ex) {
            throw new CryptException("aesEncrypt data error, err=" + ex.getMessage(), ex);
        }
    }

    public ByteBuffer decrypt(ByteBuffer inbuf, int offset, int len, String key) throws CryptException {
        try {
            return ByteBuffer.wrap(AesCrypt.decrypt(inbuf.array(), key));
        } catch (Exception ex) {
            throw new CryptException("aesDecrypt data error, err=" + ex.getMessage(), ex);
        }
    }
}
