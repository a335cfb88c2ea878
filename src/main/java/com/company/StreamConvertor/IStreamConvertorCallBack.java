/*
 * Receives output from a native converter channel: a buffer, its valid byte count, and the user
 * value given at Open.
 */
package com.company.StreamConvertor;

public interface IStreamConvertorCallBack {
    void invoke(byte[] pBuf , int nSize, long pUser);
}
