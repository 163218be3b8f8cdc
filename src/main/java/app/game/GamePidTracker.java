/*
 * Keeps a pid-keyed table of processes that are currently in the foreground. After register adds
 * the tracker to ListenerRegistry, process events feed the table. An entry is removed when its
 * process goes to the background or dies.
 */
package app.game;

import android.util.SparseArray;

import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;

public class GamePidTracker implements ProcessEventListener {
    private static GamePidTracker service = new GamePidTracker();
    private final SparseArray processes = new SparseArray();

    private GamePidTracker() {
    }

    public static GamePidTracker getInstance() {
        return service;
    }

    /**
     * Returns a shallow copy taken under the lock, so callers can iterate without holding the lock
     * while the entries themselves stay shared.
     */
    public SparseArray snapshot() {
        synchronized (processes) {
            return processes.clone();
        }
    }

    public class AppProcessInfo {
        public int uid, pid;
        public String packageName;

        AppProcessInfo(int uid, int pid, String pkg) {
            this.uid = uid;
            this.pid = pid;
            this.packageName = pkg;
        }
    }

    @Override
    public void onProcessGone(int uid, int pid, String packageName) {
        synchronized (processes) {
            processes.remove(pid);
        }
    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean foreground, int pid, String packageName) {
        synchronized (processes) {
            // An existing entry for the pid is kept as is, so the first uid and package name seen
            // for it win.
            if (foreground) {
                AppProcessInfo item = (AppProcessInfo) processes.get(pid);
                if (item == null) {
                    item = new AppProcessInfo(uid, pid, packageName);
                    processes.put(pid, item);
                }
            } else {
                processes.remove(pid);
            }
        }
    }

    public void register() {
        ListenerRegistry.addCustomListener(this);
    }
}
