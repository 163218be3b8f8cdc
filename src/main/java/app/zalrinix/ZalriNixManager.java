/*
 * Coordinates CPU limiting of long-running threads in one configured process. An Entry names the
 * process, the thread-name prefix, the time threshold, and the scene tags that start and stop
 * checking. Scene changes for that process drive the ExceptionThreadChecker, and recordTids gives
 * the checker its pid and the tids to exclude. Confirmed tids arrive through setPidTids, are kept
 * per pid, and are written to cpuset, cpuctl and cpulimit nodes through RscBooster. The limits are
 * written again when the user becomes present and shortly after a tracked process returns to the
 * foreground. Per-pid state is dropped when the process goes away.
 */
package app.zalrinix;

import android.util.SparseArray;

import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.game.GamePidTracker;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.listener.UserPresentListener;
import app.shell.RscBooster;
import app.thread.BackgroundThread;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ZalriNixManager implements SceneListenerManager.SceneListener,
        ProcessEventListener, UserPresentListener {
    /**
     * Maps each pid to the last confirmed tid list for it.
     */
    private final ConcurrentHashMap tidsByPid = new ConcurrentHashMap();
    /**
     * Maps each pid to the name of the last qualifying scene seen for it, which decides whether
     * checking resumes when the process returns to the foreground.
     */
    private final ConcurrentHashMap pidNames = new ConcurrentHashMap();
    public EntryHolder entryHolder = new EntryHolder();
    private ExceptionThreadChecker checker;
    /**
     * Created eagerly, but init must still run before any callback. init creates checker, which
     * the callbacks use without a null check.
     */
    private static ZalriNixManager instance = new ZalriNixManager();

    public class EntryHolder {
        Entry entry;

        public void clear() {
            entry = null;
        }

        public void setEntry(String processName, int minTime, String threadNamePrefix, String startTag, String stopTag) {
            // Locks on the class, not the holder. clear and the readers of entry take no lock.
            synchronized (EntryHolder.class) {
                entry = new Entry(processName, minTime, threadNamePrefix, startTag, stopTag);
            }
        }

        public class Entry {
            public String processName;
            public int minTime;
            public String threadNamePrefix;
            public String startTag;
            public String stopTag;
            public int pid;

            public Entry(String processName, int minTime, String threadNamePrefix, String startTag, String stopTag) {
                this.processName = processName;
                this.minTime = minTime;
                this.threadNamePrefix = threadNamePrefix;
                this.startTag = startTag;
                this.stopTag = stopTag;
            }

            public void setPid(int pid) {
                this.pid = pid;
            }

            /**
             * pid is left out, so two Entries with the same settings are equal even when their
             * pids differ.
             */
            @Override
            public boolean equals(Object obj) {
                if (this == obj) return true;
                if (obj == null || getClass() != obj.getClass())
                    return false;

                Entry entry = (Entry) obj;
                return processName.equals(entry.processName) && minTime == entry.minTime &&
                        threadNamePrefix.equals(entry.threadNamePrefix) &&
                        startTag.equals(entry.startTag) && stopTag.equals(entry.stopTag);
            }
        }
    }

    // Moves each thread to the background cpuset and heat control group and limits its cpu.
    private void applyCpuLimits(ArrayList tids) {
        if (tids == null) {
            return;
        }
        // Three commands are sent per thread, each formatted with %d, so every element must be an
        // integral boxed number.
        for (int i = 0; i < tids.size(); i++) {
            RscBooster.getInstance().runCommand(String.format(Locale.US,
                    "echo %d > /dev/cpuset/background/tasks", tids.get(i)));

            RscBooster.getInstance().runCommand(String.format(Locale.US,
                    "echo %d > /dev/cpuctl/heatctl/tasks", tids.get(i)));

            RscBooster.getInstance().runCommand(String.format(Locale.US,
                    "echo  88000060 %d 32 4 > /sys/rsc/svp/cpulimit", tids.get(i)));
        }
    }

    public static ZalriNixManager getInstance() {
        return instance;
    }

    @Override
    public void onSceneChanged(String processName, int pid, SceneBean scene) {
        // Only named scenes with flag bit 0x40 set, for the configured process, are considered.
        if ((scene.getFlags() & 0x40) == 0 || processName == null ||
                entryHolder.entry == null || !processName.equals(entryHolder.entry.processName)) {
            return;
        }

        if (scene.getName() == null) {
            return;
        }

        synchronized (this) {
            pidNames.put(pid, scene.getName());
        }
        // A name equal to both tags starts the checker and then immediately stops it.
        if (scene.getName().equals(entryHolder.entry.startTag)) {
            checker.startCheck();
        }

        if (scene.getName().equals(entryHolder.entry.stopTag)) {
            checker.stopCheck();
        }
    }

    public void init() {
        SceneListenerManager.getInstance().registerListener(this);
        ListenerRegistry.addCustomListener(this);
        ListenerRegistry.addUserPresentListener(this);
        checker = new ExceptionThreadChecker(BackgroundThread.getNamedLooper("ZalriNixChecker"));
    }

    /**
     * The branch amounts to a put, so the latest list replaces any earlier one. Limits are applied
     * after leaving the lock.
     */
    public void setPidTids(int pid, ArrayList tids) {
        synchronized (this) {
            if (!tidsByPid.containsKey(pid)) {
                tidsByPid.put(pid, tids);
            } else {
                tidsByPid.replace(pid, tids);
            }
        }
        applyCpuLimits(tids);
    }

    public void recordTids(int pid, String processName, ArrayList tids) {
        if (processName == null || entryHolder.entry == null || !processName.equals(entryHolder.entry.processName)) {
            return;
        }
        // The tids passed here become the excluded tids. The entry records the pid so that
        // onProcessGone can recognise it.
        ExceptionThreadChecker.CheckConfig config = new ExceptionThreadChecker.CheckConfig(pid,
                entryHolder.entry.minTime, entryHolder.entry.threadNamePrefix, tids);
        checker.setConfig(config);
        entryHolder.entry.setPid(pid);
    }

    @Override
    public void onUserPresent() {
        SparseArray processes = GamePidTracker.getInstance().snapshot();
        for (int i = 0; i < processes.size(); i++) {
            final int pid = processes.keyAt(i);
            synchronized (this) {
                if (tidsByPid.containsKey(pid)) {
                    // The list is looked up when the task runs, so a pid removed in between gives
                    // null and applyCpuLimits does nothing.
                    BackgroundThread.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList tids = (ArrayList) tidsByPid.get(pid);
                            applyCpuLimits(tids);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onProcessGone(int uid, int pid, String processName) {
        synchronized (this) {
            if (tidsByPid.containsKey(pid)) {
                tidsByPid.remove(pid);
            }

            if (pidNames.containsKey(pid)) {
                pidNames.remove(pid);
            }
        }

        // Only the configured process's pid stops the checker and clears its config, so no later
        // pass runs against a gone pid.
        if (entryHolder.entry != null && pid == entryHolder.entry.pid) {
            checker.stopCheck();
            checker.setConfig(null);
        }
    }

    @Override
    public void onProcessForegroundChanged(final int uid, boolean isForeground, final int pid,
                                           String processName) {
        if (isForeground) {
            synchronized (this) {
                // The last scene recorded for this pid decides. The start tag resumes checking;
                // otherwise, known tids get their limits again after 200 ms.
                if (pidNames.containsKey(pid) && entryHolder.entry != null
                        && ((String) pidNames.get(pid)).equals(entryHolder.entry.startTag)) {
                    checker.startCheck();
                } else if (tidsByPid.containsKey(pid)) {
                    BackgroundThread.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList tids = (ArrayList) tidsByPid.get(pid);
                            applyCpuLimits(tids);
                        }
                    }, 200);
                }
            }
        }

        // Leaving the foreground stops checking for the configured process but keeps its config
        // and recorded tids.
        if (processName != null && entryHolder.entry != null &&
                processName.equals(entryHolder.entry.processName) && !isForeground) {
            checker.stopCheck();
        }
    }
}
