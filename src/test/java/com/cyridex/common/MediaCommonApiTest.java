package com.cyridex.common;

import com.cyridex.common.crypt.DavCryptImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MediaCommonApiTest {

    // the serial written in MediaCommonApi.main
    static final String SERIAL = "DEVICE_SERIAL_PLACEHOLDER";

    static final byte[] NONE = {};

    // a 0x81 item (4 bytes) ahead of the 0x95 item (8 bytes) that marks an encrypted frame
    static final byte[] TAGGED = {(byte) 0x81, 0, 0, 0, (byte) 0x95, 0, 0, 0, 0, 0, 0, 0};

    static byte[] frame(int type, int ms, byte[] ext, byte[] payload) {
        int len = 24 + ext.length + payload.length + 8;
        ByteBuffer frame = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        frame.put("DHAV".getBytes()).put((byte) type);
        frame.putInt(12, len).putShort(20, (short) ms).put(22, (byte) ext.length);
        frame.position(24);
        frame.put(ext).put(payload).put("dhav".getBytes()).putInt(len);
        return frame.array();
    }

    // an H.264 NAL unit in Annex B form, its body filled from the seed
    static byte[] nal(int type, int size, int seed) {
        byte[] nal = new byte[size];
        nal[3] = 1;
        nal[4] = (byte) type;
        for (int i = 5; i < size; i++) {
            nal[i] = (byte) (i * 7 + seed | 1);
        }
        return nal;
    }

    // the payload with its first 256 bytes encrypted as a camera does
    static byte[] seal(byte[] payload) throws Exception {
        byte[] sealed = payload.clone();
        ByteBuffer head = new DavCryptImpl().encrypt(ByteBuffer.wrap(payload), 0, 256, SERIAL);
        System.arraycopy(head.array(), 0, sealed, 0, 256);
        return sealed;
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            joined.writeBytes(part);
        }
        return joined.toByteArray();
    }

    @Test
    void mainDecryptsTwoDavIntoDecyt2Dav() throws Exception {
        byte[] key = nal(0x65, 600, 1), p = nal(0x41, 90, 2), audio = nal(0, 40, 3);
        Files.write(Path.of("2.dav"), join(frame(0xFD, 0, TAGGED, seal(key)), frame(0xFC, 40, NONE, p),
                frame(0xF0, 40, NONE, audio), frame(0xFD, 80, TAGGED, seal(key))));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            MediaCommonApi.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertArrayEquals(join(frame(0xFD, 0, TAGGED, key), frame(0xFC, 40, NONE, p),
                frame(0xF0, 40, NONE, audio), frame(0xFD, 80, TAGGED, key)), Files.readAllBytes(Path.of("decyt2.dav")));
        assertTrue(printed.toString().contains("1111"));
    }

    @Test
    void davDecrypDecryptsTaggedFramesAndCopiesOthers() throws Exception {
        byte[] key = nal(0x65, 400, 4), jpg = nal(0xD8, 300, 5);
        byte[] untaggedKey = frame(0xFD, 0, new byte[]{(byte) 0x81, 0, 0, 0}, key);
        byte[] p = frame(0xFC, 40, NONE, nal(0x41, 50, 6)), audio = frame(0xF0, 40, NONE, nal(0, 30, 7));
        byte[] jpgFrame = frame(0xFB, 80, NONE, jpg);
        byte[] stream = join(frame(0xFD, 0, TAGGED, seal(key)), untaggedKey, p, audio, jpgFrame,
                frame(0xFB, 120, TAGGED, seal(jpg)));
        // a JPG frame gives all that follows its header
        byte[] expected = join(frame(0xFD, 0, TAGGED, key), untaggedKey, p, audio,
                Arrays.copyOfRange(jpgFrame, 24, jpgFrame.length),
                Arrays.copyOfRange(frame(0xFB, 120, TAGGED, jpg), 24 + TAGGED.length, jpgFrame.length + TAGGED.length));
        assertArrayEquals(expected, MediaCommonApi.davDecryp(SERIAL, stream));
    }

    @Test
    void davDecrypStopsAtFrameRunningPastEnd() throws Exception {
        byte[] p = frame(0xFC, 0, NONE, nal(0x41, 50, 8));
        byte[] cut = Arrays.copyOf(frame(0xFC, 40, NONE, nal(0x41, 50, 9)), 60);
        assertArrayEquals(p, MediaCommonApi.davDecryp(SERIAL, join(p, cut)));
    }
}
