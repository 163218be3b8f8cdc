/*
 * Reads a whole stream into memory, transforming each byte, and returns the result as a new
 * in-memory stream. It returns null for null input or on a read error.
 */
package app.config2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamDecoder {
    public static InputStream decodeStream(InputStream input) {
        if (input == null) {
            return null;
        }
        // Closing the BufferedInputStream here also closes the caller's input stream.
        try (BufferedInputStream bis = new BufferedInputStream(input, 4096);
             ByteArrayOutputStream bao = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int len;
            // The rotation index restarts at zero for each chunk read, so the output depends on
            // where read() splits the data.
            while ((len = bis.read(buffer)) > 0) {
                bao.write(transformBytes(buffer, len), 0, len);
            }
            bao.flush();
            return new ByteArrayInputStream(bao.toByteArray());
        } catch (IOException e) {
            ConfigLog.logWarn(e.getMessage());
        }
        return null;
    }

    private static byte[] transformBytes(byte[] input, int count) {
        byte[] output = new byte[count];
        for (int i = 0; i < count; i++) {
            // 内容取反
            byte b = (byte) ~input[i];
            // 相同内容在不同位置有不同的值
            b = rotateByte(b, i);
            output[i] = b;
        }
        return output;
    }

    private static byte rotateByte(byte b, int i) {
        int dis = i % 8;
        if (dis == 0) {
            return b;
        }
        // Rotates the inverted byte left by i mod 8; e.g. 0x01 at index 1 is inverted to 0xFE,
        // then rotated to 0xFD.
        return (byte) (((b & 0xFF) >>> (8 - dis)) | (b << dis));
    }
}
