/*
 * Stores one int per pid, returns -1 for pids never set, and forgets a pid when its process state
 * changes; every access locks the array.
 */
package app.garlavex;

import android.util.SparseIntArray;

import app.listener.ProcessListener;

public class PidIntMap implements ProcessListener {
    
    private static PidIntMap instance = new PidIntMap();
    
    private final SparseIntArray values = new SparseIntArray();
    
    private PidIntMap() {}

    public static PidIntMap getInstance() {
        return instance;
    }

    public int get(int pid) {
        synchronized (values) {
            // -1 is also what a caller gets after the pid's entry was deleted.
            return values.get(pid, -1);
        }
    }

    public void put(int pid, int value) {
        synchronized (values) {
            values.put(pid, value);
        }
    }

    @Override
    public void onForegroundChanged(int uid, boolean isForeground, int pid, String pkgName) {
    }

    @Override
    public void onProcessStateChanged(int uid, int pid, String pkgName) {
        synchronized (values) {
            values.delete(pid);
        }
    }
}
