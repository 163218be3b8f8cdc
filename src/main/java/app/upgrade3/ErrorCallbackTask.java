/*
 * Holds a code and message so that run() passes them to a ProgressListener's onMessage on
 * whichever thread executes this Runnable.
 */
package app.upgrade3;

import callback.ProgressListener;

final class ErrorCallbackTask implements Runnable {
    final UpgradeManager manager;
    final ProgressListener callback;
    final int code;
    final String message;

    ErrorCallbackTask(UpgradeManager manager, ProgressListener callback, int code, String message) {
        this.manager = manager;
        this.callback = callback;
        this.code = code;
        this.message = message;
    }

    @Override
    public final void run() {
        this.callback.onMessage(this.code, this.message);
    }
}
