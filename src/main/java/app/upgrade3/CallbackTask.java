/*
 * Holds a result code and update info so that run() hands them to a ResultCallback on whichever
 * thread executes this Runnable.
 */
package app.upgrade3;

import callback.ResultCallback;
import update.UpdateInfoBuilder;

final class CallbackTask implements Runnable {
    final UpgradeManager manager;
    final ResultCallback callback;
    final int code;
    final UpdateInfoBuilder data;

    CallbackTask(UpgradeManager manager, ResultCallback callback, int code, UpdateInfoBuilder data) {
        this.manager = manager;
        this.callback = callback;
        this.code = code;
        this.data = data;
    }

    @Override
    public final void run() {
        this.callback.onResult( this.code, this.data);
    }
}
