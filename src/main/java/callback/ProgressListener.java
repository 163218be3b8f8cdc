/*
 * Callback that receives numbered text messages and floating-point progress updates from a task.
 */
package callback;

public interface ProgressListener {
    void onMessage(int what, String msg);

    void onProgress(float progress);
}
