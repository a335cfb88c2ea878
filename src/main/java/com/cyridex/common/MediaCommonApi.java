/*
 * Static entry points over the MediaService singleton: decrypting a DAV byte array, or decrypting
 * it and then converting it to transport-stream bytes for an id. Also starts a timer that runs
 * ClosePointer periodically. main decrypts a local file and writes the result for a manual run.
 */
package com.cyridex.common;

import com.cyridex.common.service.MediaService;
import com.cyridex.common.timer.ClosePointer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Timer;

public class  MediaCommonApi {

    public static final int DAV_KEY_FRAME_TAG = -3;// 0xfd 关键帧

    public static final int DAV_AUDIO_FRAME_TAG = -16;// 0xf0

    public static final int DAV_HEADER_LENGTH = 24;

    /**
     * 初始化定时器清理内存
     */
    public static void initStreamCover()  {
        initTimmer();
    }

    private static void initTimmer() {
        Timer timer=new Timer();//实例化Timer类
        // First run after 5 s, then every 60 s; a Timer built with no arguments uses a non-daemon
        // thread, so it keeps the JVM alive.
        timer.schedule(new ClosePointer(),5000,1000 * 60);//60s
    }

    public static void main(String[] args) throws Exception {
        File file2=new File("2.dav");
        FileInputStream fileInputStream=new FileInputStream(file2);
        // available() is taken as the whole file size.
        byte[] arr=new byte[fileInputStream.available()];
        fileInputStream.read(arr);
        fileInputStream.close();
        byte[] temp= MediaService.getInstance().davDecryp("DEVICE_SERIAL_PLACEHOLDER", arr);
        FileOutputStream outputStream=new FileOutputStream("decyt2.dav");
        outputStream.write(temp);
        outputStream.close();
        System.out.println("1111");
    }

    public static byte[] davDecryp(String encryptKey, byte[] bytes) throws Exception {
        return MediaService.getInstance().davDecryp(encryptKey, bytes);
    }

    public static byte[] davTransferTs(byte[] bytes, String uuid, String encryptKey) throws Exception {
        // Decryption comes first, so the converter receives plain frames; uuid selects a converter
        // channel that persists across calls.
        byte[] temp = MediaService.getInstance().davDecryp(encryptKey, bytes);
        return MediaService.getInstance().transferHls(temp, uuid);
    }
}
