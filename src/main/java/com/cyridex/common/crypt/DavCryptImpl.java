/*
 * Plugs the DAV block cipher into BaseCrypt by passing every argument straight to DavCrypt. Any
 * exception is wrapped in a CryptException whose message prefix names the direction.
 */
package com.cyridex.common.crypt;

import java.nio.ByteBuffer;

public class DavCryptImpl implements BaseCrypt {
    public DavCryptImpl() {
    }

    public ByteBuffer encrypt(ByteBuffer inbuf, int offset, int len, String key) throws CryptException {
        try {
            return DavCrypt.EncryptBuffer(inbuf, offset, len, key);
        } catch (Exception ex) {
            throw new CryptException("davEncrypt data error, err=" + ex.getMessage(), ex);
        }
    }

    public ByteBuffer decrypt(ByteBuffer inbuf, int offset, int len, String key) throws CryptException {
        try {
            // key is the device serial, not the AES key itself; DavCrypt derives the AES key again
            // on every call.
            return DavCrypt.DecryptBuffer(inbuf, offset, len, key);
        } catch (Exception ex) {
            throw new CryptException("davDecrypt data error, err=" + ex.getMessage(), ex);
        }
    }
}
