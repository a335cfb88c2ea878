/*
 * Exercises MediaCommonApi on DAV streams built in memory: frame() wraps a payload in header,
 * extension and trailer, nal() makes H.264-style payloads, and seal() encrypts a payload's first
 * 256 bytes under SERIAL. Outputs are compared with frames built from plain payloads, or with
 * video payloads parsed back out of TS. The files 2.dav and decyt2.dav and the named sessions
 * persist between calls.
 */
package com.cyridex.common;

import com.cyridex.common.crypt.DavCryptImpl;
import com.cyridex.common.service.MediaService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MediaCommonApiTest {

    // the serial written in MediaCommonApi.main
    static final String SERIAL = "DEVICE_SERIAL_PLACEHOLDER";

    static final byte[] NONE = {};

    // a 0x81 item (4 bytes) ahead of the 0x95 item (8 bytes) that marks an encrypted frame
    static final byte[] TAGGED = {(byte) 0x81, 0, 0, 0, (byte) 0x95, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Lays the frame out little-endian: "DHAV" and the type at 0, total length at 12, ms at 20,
     * extension length at 22, then extension, payload, and "dhav" plus the length; TAGGED around a
     * 600-byte payload gives 24 + 12 + 600 + 8 = 644.
     */
    static byte[] frame(int type, int ms, byte[] ext, byte[] payload) {
        int len = 24 + ext.length + payload.length + 8;
        ByteBuffer frame = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        frame.put("DHAV".getBytes()).put((byte) type);
        frame.putInt(12, len).putShort(20, (short) ms).put(22, (byte) ext.length);
        // The absolute puts leave the position at 5.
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
            // Addition binds before |, so every body byte is odd and never zero, and no start code
            // forms inside the body; i = 5 with seed = 1 gives 37.
            nal[i] = (byte) (i * 7 + seed | 1);
        }
        return nal;
    }

    // the payload with its first 256 bytes encrypted as a camera does
    static byte[] seal(byte[] payload) throws Exception {
        byte[] sealed = payload.clone();
        // The payload needs at least 256 bytes, or the copy below overruns sealed.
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

    /**
     * Runs main against 2.dav and expects decyt2.dav to hold the same stream with plain payloads.
     */
    @Test
    void mainDecryptsTwoDavIntoDecyt2Dav() throws Exception {
        byte[] key = nal(0x65, 600, 1), p = nal(0x41, 90, 2), audio = nal(0, 40, 3);
        Files.write(Path.of("2.dav"), join(frame(0xFD, 0, TAGGED, seal(key)), frame(0xFC, 40, NONE, p),
                frame(0xF0, 40, NONE, audio), frame(0xFD, 80, TAGGED, seal(key))));
        // Restored in finally so that a throwing main still leaves stdout intact.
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
        // Holds 0x81 without 0x95, so this frame is expected back unchanged.
        byte[] untaggedKey = frame(0xFD, 0, new byte[]{(byte) 0x81, 0, 0, 0}, key);
        byte[] p = frame(0xFC, 40, NONE, nal(0x41, 50, 6)), audio = frame(0xF0, 40, NONE, nal(0, 30, 7));
        byte[] jpgFrame = frame(0xFB, 80, NONE, jpg);
        byte[] stream = join(frame(0xFD, 0, TAGGED, seal(key)), untaggedKey, p, audio, jpgFrame,
                frame(0xFB, 120, TAGGED, seal(jpg)));
        // a JPG frame gives all that follows its header
        byte[] expected = join(frame(0xFD, 0, TAGGED, key), untaggedKey, p, audio,
                Arrays.copyOfRange(jpgFrame, 24, jpgFrame.length),
                Arrays.copyOfRange(frame(0xFB, 120, TAGGED, jpg), 24 + TAGGED.length, jpgFrame.length + TAGGED.length));
        // The last JPG frame keeps bytes 36 up to 344: the header and 12-byte extension go, the
        // 300-byte payload comes back decrypted, and the 8-byte trailer stays.
        assertArrayEquals(expected, MediaCommonApi.davDecryp(SERIAL, stream));
        // an extension length over 127 still counts as unsigned
        byte[] longExtension = frame(0xFC, 160, new byte[136], nal(0x41, 50, 6));
        // The 136 zero bytes hold no 0x95 item, so all 218 bytes must come back; as a signed byte,
        // 136 reads as -120.
        assertArrayEquals(longExtension, MediaCommonApi.davDecryp(SERIAL, longExtension));
    }

    @Test
    void davDecrypStopsAtFrameRunningPastEnd() throws Exception {
        byte[] p = frame(0xFC, 0, NONE, nal(0x41, 50, 8));
        // Its header claims 24 + 50 + 8 = 82 bytes, but only 60 remain; the 10-byte cut below
        // lacks even a full header.
        byte[] cut = Arrays.copyOf(frame(0xFC, 40, NONE, nal(0x41, 50, 9)), 60);
        assertArrayEquals(p, MediaCommonApi.davDecryp(SERIAL, join(p, cut)));
        assertArrayEquals(p, MediaCommonApi.davDecryp(SERIAL, join(p, Arrays.copyOf(cut, 10))));
    }

    // the video PES payloads of a TS stream (PID 0x100 in the stand-in), checking packets and continuity counters
    static List<ByteBuffer> videoPayloads(byte[] ts) {
        assertEquals(0, ts.length % 188);
        Map<Integer, Integer> counters = new HashMap<>();
        List<ByteArrayOutputStream> pes = new ArrayList<>();
        for (int i = 0; i < ts.length; i += 188) {
            int pid = (ts[i + 1] & 0x1F) << 8 | ts[i + 2] & 0xFF;
            assertEquals(0x47, ts[i]);
            // A PID's first packet expects 0, and each later one the previous value plus one,
            // wrapping from 15 to 0.
            assertEquals(counters.merge(pid, 0, (last, zero) -> last + 1 & 0x0F), ts[i + 3] & 0x0F);
            // With the adaptation flag 0x20 set, the payload starts past its length byte and that
            // many bytes; a length of 7 gives i + 12.
            int start = i + 4 + ((ts[i + 3] & 0x20) != 0 ? 1 + (ts[i + 4] & 0xFF) : 0);
            if (pid == 0x100) {
                if ((ts[i + 1] & 0x40) != 0) {
                    pes.add(new ByteArrayOutputStream());
                    // Skips the 9 fixed PES header bytes plus the header-data length held in the
                    // ninth.
                    start += 9 + ts[start + 8];
                }
                pes.get(pes.size() - 1).write(ts, start, i + 188 - start);
            }
        }
        return pes.stream().map(payload -> ByteBuffer.wrap(payload.toByteArray())).toList();
    }

    /**
     * Both calls use session camera-1, so the joined output must parse as one TS stream with
     * continuous counters and three PES payloads.
     */
    @Test
    void davTransferTsGoesOnInOneSessionAcrossCalls() throws Exception {
        byte[] key = nal(0x65, 700, 10), p1 = nal(0x41, 200, 11), p2 = nal(0x41, 90, 12);
        byte[] first = MediaCommonApi.davTransferTs(join(frame(0xFD, 0, TAGGED, seal(key)), frame(0xFC, 40, NONE, p1)),
                "camera-1", SERIAL);
        byte[] second = MediaCommonApi.davTransferTs(frame(0xFC, 80, NONE, p2), "camera-1", SERIAL);
        assertEquals(List.of(ByteBuffer.wrap(key), ByteBuffer.wrap(p1), ByteBuffer.wrap(p2)),
                videoPayloads(join(first, second)));
    }

    @Test
    void initStreamCoverClosesSessionsIdleOverFiveMinutes() throws Exception {
        byte[] stream = join(frame(0xFD, 0, TAGGED, seal(nal(0x65, 300, 13))), frame(0xFC, 40, NONE, nal(0x41, 50, 14)));
        byte[] opened = MediaCommonApi.davTransferTs(stream, "idle", SERIAL);
        MediaCommonApi.davTransferTs(stream, "fresh", SERIAL);
        // 300001 ms is one past five minutes.
        MediaService.lasttimes.put("idle", System.currentTimeMillis() - 300001);
        MediaCommonApi.initStreamCover();
        // Waits up to about 10 s, since the removal need not show by the time initStreamCover
        // returns.
        for (int i = 0; i < 100 && MediaService.lasttimes.containsKey("idle"); i++) {
            Thread.sleep(100);
        }
        assertFalse(MediaService.lasttimes.containsKey("idle"));
        assertTrue(MediaService.lasttimes.containsKey("fresh"));
        // a new session starts its counters and timing over, the open one goes on
        assertArrayEquals(opened, MediaCommonApi.davTransferTs(stream, "idle", SERIAL));
        assertFalse(Arrays.equals(opened, MediaCommonApi.davTransferTs(stream, "fresh", SERIAL)));
    }
}
