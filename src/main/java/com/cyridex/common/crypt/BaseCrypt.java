/*
 * Common contract for frame ciphers: transform len bytes of a buffer, starting at offset, under a
 * string key.
 */
package com.cyridex.common.crypt;

import java.nio.ByteBuffer;

public interface BaseCrypt {
    ByteBuffer encrypt(ByteBuffer inbuf, int offset, int len, String key) throws CryptException;

    ByteBuffer decrypt(ByteBuffer inbuf, int offset, int len, String key) throws CryptException;
}
