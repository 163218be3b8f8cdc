/*
 * Tracks the processes currently in the foreground, keyed by pid, once register has subscribed it
 * to window events. A pid is added when it comes to the foreground and removed when it goes to the
 * background or its process state changes. Readers such as MtStateReporter get a copy through
 * getProcesses.
 */
package app.garlavex;

import android.util.SparseArray;

import app.listener.Listeners;
import app.listener.ProcessListener;

public class ProcessRegistry implements ProcessListener {

    private static ProcessRegistry instance = new ProcessRegistry();

    private final SparseArray<ProcessEntry> processes = new SparseArray<>();

    private ProcessRegistry() {}

    public static ProcessRegistry getInstance() {
        return instance;
    }

    public SparseArray<ProcessEntry> getProcesses() {
        SparseArray<ProcessEntry> copy;
        synchronized (processes) {
            // Cloning under the lock lets callers iterate without holding it. The clone is
            // shallow, so the ProcessEntry objects are shared.
            copy = processes.clone();
        }
        return copy;
    }

    public void register() {
        Listeners.addWindowListener(this);
    }

    @Override
    public void onForegroundChanged(int uid, boolean isForeground, int pid, String pkgName) {
        synchronized (processes) {
            if (isForeground) {
                // An existing entry is kept, so a repeated foreground event for the same pid does
                // not replace its uid or package.
                if (processes.get(pid) == null) {
                    processes.put(pid, new ProcessEntry(uid, pid, pkgName));
                }
            } else {
                processes.remove(pid);
            }
        }
    }

    @Override
    public void onProcessStateChanged(int uid, int pid, String pkgName) {
        synchronized (processes) {
            processes.remove(pid);
        }
    }

    public class ProcessEntry {

        public int uid;
        public int pid;
        public String pkgName;

        ProcessEntry(int uid, int pid, String pkgName) {
            this.uid = uid;
            this.pid = pid;
            this.pkgName = pkgName;
        }
    }

}
