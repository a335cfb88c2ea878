/*
 * Singleton that decrypts DAV-framed byte arrays and pushes them through a native stream
 * converter, one channel per uuid. davDecryp walks frames using the length at byte 12 of each
 * header. It decrypts the 256 bytes after the header of key and JPG-tagged frames whose extension
 * area holds the marker record. transferHls lazily opens a channel per uuid, feeds it data and
 * drains what the callback collected. Three static maps keyed by uuid hold the channel, its
 * callback and the last use time; removePointer clears all three once Close returns 0.
 */
package com.cyridex.common.service;

import com.company.StreamConvertor.IStreamConvertor;
import com.company.StreamConvertor.IStreamConvertorCallBackImpl;
import com.cyridex.common.crypt.BaseCrypt;
import com.cyridex.common.crypt.DavCryptImpl;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class MediaService {

    private static Logger logger = Logger.getLogger(MediaService.class);

    public static final byte DAV_KEY_FRAME_TAG = -3;// 0xfd

    public static final int DAV_AUDIO_FRAME_TAG = -16;// 0xf0

    public static final int JPG_FRAME_TAG = -5;// 0xfb

    public static final int DAV_HEADER_LENGTH = 24;

    private static MediaService instance = null;

    private static Map<String, IStreamConvertorCallBackImpl> callbacks = new ConcurrentHashMap<>();

    private static Map<String, Integer> pointers = new ConcurrentHashMap<>();

    /**
     * Public, unlike the other two maps, so code outside this class can read the last-use times.
     */
    public static Map<String, Long> lasttimes = new ConcurrentHashMap<>();

    private IStreamConvertor convertor = null;

    public IStreamConvertor getConvertor() {
        return convertor;
    }

    public void setConvertor(IStreamConvertor convertor) {
        this.convertor = convertor;
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized MediaService getInstance() {
        if (instance == null) {
            instance = new MediaService();
        }
        return instance;
    }

    public synchronized void removePointer(String uuid) {
        // uuid must already have a channel, because the Integer looked up here is unboxed; on a
        // nonzero return, all three map entries are kept.
        int ret = convertor.Close(pointers.get(uuid));
        if (ret == 0) {
            pointers.remove(uuid);
            callbacks.remove(uuid);
            lasttimes.remove(uuid);
        }
    }

    // 初始化
    public synchronized void initStreamCover() {
        // Init runs once for the single convertor; later calls do nothing.
        if (convertor == null) {
            convertor = new IStreamConvertor();
            convertor.Init();
        }
    }

    /**
     * Scans the extension area as a chain of records whose first byte sets the record's size.
     * Example: bytes starting 0x81 then, at index 4, 0x95: index 0 is type -127, step 4; index 4
     * is type -107, so the method returns true. It returns false on reaching the end.
     */
    private boolean frameIsEnCrypt(ByteBuffer srcBuffer) {
        int index = 0;
        while (index < srcBuffer.capacity()) {
            byte frameType = srcBuffer.get(index);
            if (frameType == -107) {
                return true;
            }
            int step = getExtraFrameLength(frameType);
            // unknown extension type: its length is unknown, stop scanning
            if (step == 0) {
                break;
            }
            index += step;
        }
        return false;
    }

    /**
     * Maps a record's type byte to its total size in bytes; -107, the byte frameIsEnCrypt looks
     * for, is an 8-byte type.
     */
    private int getExtraFrameLength(byte type) {
        switch (type) {
            case -128: //0x80
            case -127: //0x81
            case -125: //0x83
            case -123: //0x85
            case -119: //0x89
            case -117: //0x8b
            case -108: //0x94
            case -106: //0x96
            case -104: //0x98
                return 4;
            case -126: //0x82
            case -124: //0x84
            case -120: //0x88
            case -118: //0x8a
            case -116: //0x8c
            case -112: //0x90
            case -111: //0x91
            case -110: //0x92
            case -109: //0x93
            case -107: //0x95
            case -105: //0x97
            case -103: //0x99
            case -102: //0x9a
            case -101: //0x9b
            case -100: //0x9c
            case -80: //0xb0
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Header fields: type at byte 4, little-endian frame length at byte 12, extension length at
     * byte 22, extension bytes from byte 24.
     */
    public byte[] davDecryp(String encryptKey, byte[] bytes) throws Exception {
        ByteArrayOutputStream videoStream = new ByteArrayOutputStream();
        ByteBuffer srcBuffer = ByteBuffer.wrap(bytes);
        BaseCrypt crypt = new DavCryptImpl();
        srcBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int index = 0;
        int frameLen = 0;
        long length = srcBuffer.capacity();
        while (index < length) {
            // A tail under 16 bytes cannot hold the length field, so frameLen becomes 0 and the
            // loop stops. A length running past the remaining bytes also stops it, leaving that
            // tail out of the output.
            frameLen = length - index < 16 ? 0 : srcBuffer.getInt(index + 12);
            if (frameLen <= 0 || frameLen > length - index) {
                logger.warn("frameLen limit to size " + encryptKey);
                break;
            }
            // Copying each frame into its own array lets offsets below be relative to the frame
            // start.
            byte[] data = new byte[frameLen];
            srcBuffer.position(index);
            srcBuffer.get(data, 0, frameLen);
            ByteBuffer frameBuffer = ByteBuffer.wrap(data);
            // One unsigned byte, so headLen ranges from 24 to 279.
            int extLen = frameBuffer.get(22) & 0xFF; //帧头扩展长度
            int headLen = extLen + DAV_HEADER_LENGTH;
            // Same byte as position 4 of frameBuffer, read from the source buffer.
            byte frameType = srcBuffer.get(index + 4);
            byte[] extraData = new byte[extLen];
            frameBuffer.order(ByteOrder.LITTLE_ENDIAN);
            frameBuffer.position(DAV_HEADER_LENGTH);
            frameBuffer.get(extraData, 0, extLen);
            ByteBuffer extraFrameBuffer = ByteBuffer.wrap(extraData);
            boolean isEncrypt = frameIsEnCrypt(extraFrameBuffer);
            if (DAV_KEY_FRAME_TAG == frameType) {
                if (isEncrypt) {
                    // Example: extLen 8 gives headLen 32. The header is copied as is, bytes 32 to
                    // 287 are decrypted, and bytes from 288 on are copied. The frame must hold at
                    // least headLen + 256 bytes.
                    videoStream.write(frameBuffer.array(), 0, headLen);
                    videoStream.write(crypt.decrypt(frameBuffer, headLen, 256, encryptKey).array());
                    videoStream.write(frameBuffer.array(), headLen + 256, frameBuffer.capacity() - headLen - 256);
                } else {
                    videoStream.write(frameBuffer.array());
                }
            } else if (DAV_AUDIO_FRAME_TAG == frameType) {
                videoStream.write(frameBuffer.array(), 0, frameBuffer.capacity());
            } else if (JPG_FRAME_TAG == frameType) {
                if (isEncrypt) {
                    // Unlike key frames, the header is not written, so output starts with the
                    // decrypted bytes.
                    videoStream.write(crypt.decrypt(frameBuffer, headLen, 256, encryptKey).array());
                    videoStream.write(frameBuffer.array(), headLen + 256, frameBuffer.capacity() - headLen - 256);
                } else {
                    // Header is stripped here too; only the payload after headLen is written.
                    videoStream.write(frameBuffer.array(), headLen, frameBuffer.capacity() - headLen);
                }
            } else {
                // Any other frame type passes through whole, header included.
                videoStream.write(frameBuffer.array(), 0, frameBuffer.capacity());
            }
            index += frameLen;
        }
        return videoStream.toByteArray();
    }

    /**
     * The instance lock covers the whole call, so channel creation, input and draining the
     * callback buffer never interleave across uuids.
     */
    public synchronized byte[] transferHls(final byte[] arr, final String uuid) {
        initStreamCover();
        int port = 0;
        if (!pointers.containsKey(uuid)) {
            IStreamConvertorCallBackImpl backImpl = new IStreamConvertorCallBackImpl();
            // The returned channel id is stored as is; the 1L arrives as pUser in every callback
            // for this channel.
            port = convertor.Open(IStreamConvertor.SC_TS, backImpl, 1L);
            pointers.put(uuid, port);
            callbacks.put(uuid, backImpl);
        }
        lasttimes.put(uuid, System.currentTimeMillis());
        port = pointers.get(uuid);
        int size = arr.length;
        convertor.InputData(port, arr, size);
        // Only bytes the callback has collected by the time InputData returns are included.
        byte[] result = callbacks.get(uuid).getArrayOutputStream().toByteArray();
        // Resetting after the copy makes each call return only output produced since the previous
        // drain.
        callbacks.get(uuid).getArrayOutputStream().reset();
        return result;
    }
}
