/*
 * Receives a finished task handle once its supplier has run.
 */
package task;

public interface Callback<T> {

    void onComplete(TaskHandle<T> handle);
}
