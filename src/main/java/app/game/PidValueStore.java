/*
 * Holds one int per pid under a lock on the array and drops a pid's entry when its process-gone
 * event arrives. Foreground changes are ignored.
 */
package app.game;

import android.util.SparseIntArray;

import app.listener.ProcessEventListener;

public class PidValueStore implements ProcessEventListener {

    public static PidValueStore getInstance(){
        return instance;
    }
    private static PidValueStore instance = new PidValueStore();

    private final SparseIntArray values = new SparseIntArray();

    private PidValueStore() {
    }

    /**
     * Returns -1 for a pid with no stored value.
     */
    public int getValue(int pid) {
        synchronized (values) {
            return values.get(pid, -1);
        }
    }

    /**
     * Overwrites any earlier value for the same pid.
     */
    public void putValue(int pid, int value) {
        synchronized (values) {
            values.put(pid, value);
        }
    }

    @Override
    public void onProcessGone(int uid, int pid, String packageName) {
        synchronized (values) {
            values.delete(pid);
        }
    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean foreground, int pid, String packageName) {

    }
}
