/*
 * Closes a resource and logs any failure, Errors included, under the given tag or "Unknown"
 * instead of throwing it; null is ignored.
 */
package app.util;

public class IoUtils {
    public static void closeQuietly(String tag, AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable error) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error: ");
                if (tag == null) {
                    tag = "Unknown";
                }
                LogUtils.logError(tag, sb.toString(), error);
            }
        }
    }
}
