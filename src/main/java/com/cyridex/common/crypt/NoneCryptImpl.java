/*
 * Pass-through BaseCrypt that returns the very input buffer in both directions, ignoring offset,
 * len and key.
 */
package com.cyridex.common.crypt;

import java.nio.ByteBuffer;

public class NoneCryptImpl implements BaseCrypt {
    public ByteBuffer encrypt(ByteBuffer inbuf, int offset, int len, String key) throws CryptException {
        return inbuf;
    }

    public ByteBuffer decrypt(ByteBuffer inbuf, int offset, int len, String key) throws CryptException {
        return inbuf;
    }

    public NoneCryptImpl() {
    }
}
