/*
 * Holds stream helpers. closeQuietly closes any Closeable while ignoring null and IOException, and
 * copyStream pumps one stream into another until end of input. The typed closeQuietly overloads
 * only cast and delegate to the Closeable version.
 */
package app.fileio;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import app.util.SdkChecks;

public abstract class IoUtils implements SdkChecks {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(InputStream inputStream) {
        closeQuietly((Closeable) inputStream);
    }
    public static void closeQuietly(OutputStream outputStream) {
        closeQuietly((Closeable) outputStream);
    }
    public static void closeQuietly(Reader reader) {
        closeQuietly((Closeable) reader);
    }

    /**
     * Each pass reads up to 4096 bytes and writes exactly the count read, so a final short read of
     * 100 bytes writes 100, not 4096. The call blocks until the input reports end of stream,
     * returns the total copied, and neither closes nor flushes either stream.
     */
    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        long totalDataBytes = 0L;
        byte[] data = new byte[4096];
        int bytes;
        do {
            bytes = input.read(data);
            if (-1 == bytes) {
                break;
            }

            output.write(data, 0, bytes);
            totalDataBytes += bytes;
        } while (true);

        return totalDataBytes;
    }
}
