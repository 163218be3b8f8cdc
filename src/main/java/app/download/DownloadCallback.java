/*
 * Receives download progress as a float and errors as a numeric code with a message.
 */
package app.download;

public interface DownloadCallback {
    void onProgress(float progress);

    void onError(int code, String message);
}
