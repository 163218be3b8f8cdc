/*
 * Computes MD5 digests of files, paths and byte arrays as lowercase hex strings, and turns part of
 * such a string into a 32-bit number. Failures to open, read or hash give null rather than an
 * exception.
 */
package app.install;

import android.text.TextUtils;

import app.logging.UpgradeLog;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Md5Utils
 */
public final class Md5Utils2 {
    public static String md5OfFile(File file) {
        // 如果传过来的文件对象为空则返回空
        if (file == null || !file.isFile()) {
            // Directories, missing files and null all return null before any stream is opened.
            return null;
        }

        MessageDigest digest;
        FileInputStream in;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
        try {

            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            try {
                in.close();
            } catch (IOException e1) {
            // do nothing
            }
            return null;
        }

        // 一次读取8k，分段更新摘要
        final int bufferSize = 8192;
        int len;
        byte[] buffer = new byte[bufferSize];

        try {
            // read returns -1 at end of file, which ends the loop; each pass feeds only the bytes
            // actually read.
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            // 计算MD5值
            return toHexString(digest.digest());
        } catch (IOException e) {
            UpgradeLog.debugIcu("calculateMdFive", "get md5 exception:" + e.getMessage());
            return null;
        } finally {
            // The stream is closed on both the success path and the read-error path.
            try {
                in.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * 计算文件的MD5码
     * @param path 文件路径
     * @return 文件的MD5码
     */
    public static String md5OfPath(String path) {
        // An empty or null path returns null without touching the file system.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return md5OfFile(new File(path));
    }



    public static String md5OfBytes(byte[] data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // A null array throws NullPointerException here, since its length is read.
        digest.update(data, 0, data.length);
        return toHexString(digest.digest());
    }

    private static String toHexString(
            byte[] data) {
        final char hexChar[] = new char[]{
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
                'd', 'e', 'f'};
        // Two hex chars per byte, so a 16-byte MD5 gives 32 characters.
        char[] str = new char[data.length << 1];

        int j = 0;
        for (int i = 0; i < data.length; i++) {
            byte a = data[i];
            // Masking undoes sign extension. Example: byte 0xA5 is -91; -91 >> 4 is -6, and -6 &
            // 0x0f is 10, giving 'a', then 0xA5 & 0x0f gives '5', for "a5".
            str[j] = hexChar[(a >> 4) & 0x0f];
            j++;
            str[j] = hexChar[a & 0x0f];
            j++;
        }
        return new String(str);
    }

    /**
     * 取md5字符串第8到24位，前后两段各8位十六进制数相加后取低32位；
     * 字符串为空或长度不足时返回System.nanoTime()
     */
    public static long hexSuffixToLong(String md5String) {
        final int startPosOfEffectiveHex = 8;
        final int endPosOfEffectiveHex = 24;
        final int lenOfSectionNbytes = 8;

        // Fewer than 24 characters cannot hold both 8-digit halves, so a time value is returned
        // instead.
        if (TextUtils.isEmpty(md5String) || md5String.length() < endPosOfEffectiveHex) {
            return System.nanoTime();
        }

        String fileBegin = md5String.substring(startPosOfEffectiveHex, endPosOfEffectiveHex);

        long fileHashCodeheigh = 0;
        long fileHashCodelow = 0;

        // The first eight hex digits of the slice form one 32-bit value; any non-hex character
        // makes parseInt throw NumberFormatException.
        for (int i = 0; i < lenOfSectionNbytes; i++) {
            fileHashCodelow = fileHashCodelow * 16
                    + Integer.parseInt(fileBegin.substring(i, i + 1), 16);
        }

        for (int i = lenOfSectionNbytes; i < fileBegin.length(); i++) {
            fileHashCodeheigh = fileHashCodeheigh * 16
                    + Integer.parseInt(fileBegin.substring(i, i + 1), 16);
        }
        long fileHashCode = fileHashCodeheigh + fileHashCodelow;

        // 只保留低32位
        fileHashCode &= 0xFFFFFFFFL;

        return fileHashCode;
    }


}
