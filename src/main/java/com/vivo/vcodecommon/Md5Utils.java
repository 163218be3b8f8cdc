/*
 * Hashes a file or a byte array with MD5 and renders the 16-byte digest as 32 lowercase hex
 * characters through toCharsString. hashMd5 folds hex characters 8 to 23 of such a string into a
 * value below 2^32. calculateMdFiveHash chains the file digest, the fold and conversion to decimal
 * text.
 */
package com.vivo.vcodecommon;

import android.text.TextUtils;

import com.vivo.vcodecommon.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static final int CHUNK_SIZE = 8192;

    public static String calculateMdFiveHash(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        // A missing or unreadable file gives a null digest, which hashMd5 turns into
        // System.nanoTime(), so in that case the result differs on every call.
        return Long.toString(hashMd5(calculateMdFive(new File(filePath))));
    }

    public static String calculateMdFive(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        return calculateMdFive(new File(filePath));
    }

    public static String calculateMdFive(File file) {
        // Directories and nonexistent paths fail isFile and return null before any stream is
        // opened.
        if (file == null || !file.isFile()) {
            return null;
        }

        FileInputStream reader;
        try {
            reader = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Closed here because the try/finally that normally closes the stream has not started
            // yet.
            IoUtil.closeQuietly(reader);
            return null;
        }

        try {
            byte[] bytes = new byte[CHUNK_SIZE];
            int chunkBytesRead;
            // read returns -1 at end of file, which ends the loop; each chunk of up to 8192 bytes
            // is fed to the digest.
            while ((chunkBytesRead = reader.read(bytes)) > 0) {
                digester.update(bytes, 0, chunkBytesRead);
            }
        } catch (IOException e) {
            // Read errors surface as an unchecked RuntimeException rather than a null result;
            // finally still closes the stream.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            IoUtil.closeQuietly(reader);
        }

        return toCharsString(digester.digest());
    }

    public static long hashMd5(String md5) {
        if (TextUtils.isEmpty(md5) || md5.length() < 24) {
            return System.nanoTime();
        }

        int begin_idx = 8;
        int end_idx = begin_idx + 16;
        String str = md5.substring(begin_idx, end_idx);
        long high_long = 0;
        long low_long = 0;

        // Each half is 8 hex digits, so each fits in 32 bits and their sum fits in a long; the
        // mask keeps only the low 32 bits. Example: "ffffffff" plus "00000001" is 0x100000000,
        // which masks to 0. A non-hex character makes parseInt throw.
        for (int i = 0; i < 8; i++) {
            high_long = high_long * 16 + Integer.parseInt(str.substring(i, i + 1), 16);
        }

        for (int i = 8; i < str.length(); i++) {
            low_long = low_long * 16 + Integer.parseInt(str.substring(i, i + 1), 16);
        }

        return (0x00000000FFFFFFFFL) & (high_long + low_long);
    }

    public static String getMd5FromBytes(byte[] bytes) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // bytes must be non-null, since bytes.length is read without a check.
        digester.update(bytes, 0, bytes.length);

        return toCharsString(digester.digest());
    }

    private static String toCharsString(byte[] byteArray) {
        int size = byteArray.length;
        char[] md5Bytes = new char[size * 2];

        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        for (int i = 0; i < size; ++i) {
            byte byte0 = byteArray[i];
            // >> binds tighter than &, so the mask removes the sign-extended bits of negative
            // bytes: 0xAB (-85) yields 'a' and then 'b'.
            md5Bytes[i * 2] = hexDigits[byte0 >> 4 & 0xf];
            md5Bytes[i * 2 + 1] = hexDigits[byte0 & 0xf];
        }

        return new String(md5Bytes);
    }
}
