/*
 * Collects converted output by appending each callback's bytes to an in-memory stream, which
 * MediaService copies and then resets after each input call.
 */
package com.company.StreamConvertor;

import java.io.ByteArrayOutputStream;

public class IStreamConvertorCallBackImpl implements IStreamConvertorCallBack {

    private ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();

    public ByteArrayOutputStream getArrayOutputStream() {
        return arrayOutputStream;
    }

    public void setArrayOutputStream(ByteArrayOutputStream arrayOutputStream) {
        this.arrayOutputStream = arrayOutputStream;
    }

    @Override
    public void invoke(byte[] pBuf, int nSize, long pUser) {
        try {
            // Only the first nSize bytes are valid; on a write error the trace is printed and that
            // chunk is lost.
            arrayOutputStream.write(pBuf, 0, nSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
