/*
 * Base for writers with a start/stop lifecycle: start restarts a running writer (onStop, then
 * onStart), stop runs onStop only when running, and flush does nothing by default.
 */
package log;

import app.statlog.StatLog;

public abstract class LogWriter {
    private volatile boolean mRunning;

    public void start() {
        if (mRunning) {
            StatLog.logDebug("logWriter is on");
            onStop();
        }
        mRunning = true;
        onStart();
    }

    public void flush() {
    }

    public void stop() {
        if (mRunning) {
            onStop();
            mRunning = false;
        } else {
            StatLog.logDebug("logWriter is off");
        }
    }

    protected abstract void onStart();

    protected abstract void onStop();
}
