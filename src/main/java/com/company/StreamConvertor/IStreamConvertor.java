/*
 * JNI binding to the native StreamConvertorJni library: Init once, Open a channel with a callback,
 * feed bytes with InputData, then Close the channel.
 */
package com.company.StreamConvertor;

public class IStreamConvertor {

    public static final int SC_NONE = -1;
    /**
     * MediaService passes this code to Open to request transport-stream output.
     */
    public static final int SC_TS = 0;

    static {
        System.loadLibrary("StreamConvertorJni");
    }

    public native int Init();

    public native int Open(int nSrcStreamFormat, IStreamConvertorCallBack cb, long lParam);

    public native int InputData(int nChannel, byte[] pBuf, int nSize);

    public native int Close(int nChannel);

}
