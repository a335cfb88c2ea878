package com.cyridex.common.crypt;

import java.nio.ByteBuffer;

public class DavCryptImpl implements BaseCrypt {
    public DavCryptImpl() {
    }

    public ByteBuffer encrypt(ByteBuffer inbuf, int offset, int len, String key) throws CryptException {
        ByteBuffer buffer = null;

        try {
            buffer = DavCrypt.EncryptBuffer(inbuf, offset, len, key);
            return buffer;
        } catch (Exception ex) {
            throw new CryptException("davEncrypt data error, err=" + ex.getMessage(), ex);
        }
    }

    public ByteBuffer decrypt(ByteBuffer inbuf, int offset, int len, String key) throws CryptException {
        ByteBuffer buffer = null;

        try {
            buffer = DavCrypt.DecryptBuffer(inbuf, offset, len, key);
            return buffer;
        } catch (Exception ex) {
            throw new CryptException("davDecrypt data error, err=" + ex.getMessage(), ex);
        }
    }
}
