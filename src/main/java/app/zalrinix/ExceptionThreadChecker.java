/*
 * Watches one process for threads that the /sys/rsc/ktop task list reports at or above a time
 * threshold, and confirms them with a second pass before acting. startCheck schedules MSG_CHECK on
 * the handler's looper. A non-empty first pass is stored in pendingTids and checked again 12 s
 * later with MSG_DOUBLE_CHECK. Threads found in both passes go to ZalriNixManager.setPidTids and
 * checking stops; otherwise the cycle repeats every 12 s until stopCheck. The config is set from
 * outside and may be replaced or cleared between passes.
 */
package app.zalrinix;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.fileio.IoUtils;
import app.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class ExceptionThreadChecker implements Handler.Callback {
    private final Handler handler;
    /**
     * Prevents duplicate scheduling and ends rescheduling. It is volatile because handleMessage
     * reads it while start and stop calls write it.
     */
    private volatile boolean running = false;
    private CheckConfig config;
    /**
     * Thread ids from the latest non-empty first pass, intersected with the second pass.
     */
    ArrayList pendingTids;

    /**
     * Parameters of one check: the target pid, the minimum time value from the task list, the
     * required thread-name prefix, and the tids to ignore.
     */
    public static class CheckConfig {
        public int pid;
        public int minTime;
        public String threadNamePrefix;
        public ArrayList excludeTids;

        public CheckConfig(int pid, int minTime, String threadNamePrefix, ArrayList excludeTids) {
            this.pid = pid;
            this.minTime = minTime;
            this.threadNamePrefix = threadNamePrefix;
            this.excludeTids = excludeTids;
        }

        /**
         * Compares all four fields by value. threadNamePrefix and excludeTids must be non-null on
         * this side.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            CheckConfig that = (CheckConfig) obj;
            return pid == that.pid
                    && minTime == that.minTime
                    && threadNamePrefix.equals(that.threadNamePrefix)
                    && excludeTids.equals(that.excludeTids);
        }
    }

    public ExceptionThreadChecker(Looper looper) {
        this.handler = new Handler(looper, this);
    }

    /**
     * Returns null only for a null config. An unreadable task list gives an empty list. Each line
     * is split on tabs, and fields 1, 2, 6 and 7 are read as time, name, tid and pid. A line with
     * fewer than eight fields or a non-numeric field is skipped.
     */
    private static ArrayList collectExceptThreads(CheckConfig config) {
        if (config == null) {
            return null;
        }
        ArrayList exceptTids = new ArrayList();
        ArrayList taskListLines = readTaskList();
        if (taskListLines == null) {
            return exceptTids;
        }
        for (int i = 0; i < taskListLines.size(); i++) {
            String[] splitTask = ((String) taskListLines.get(i)).split("\t");
            if (splitTask.length < 8) {
                continue;
            }
            try {
                if (Integer.parseInt(splitTask[1].trim()) < config.minTime) {
                    continue;
                }

                if (config.pid != Integer.parseInt(splitTask[7].trim())) {
                    continue;
                }

                String thread = splitTask[2].trim();
                int tid = Integer.parseInt(splitTask[6].trim());
                // tid is boxed to Integer here, so excludeTids matches only Integer elements.
                if (thread == null || !thread.startsWith(config.threadNamePrefix) || config.excludeTids.contains(tid)) {
                    continue;
                }
                exceptTids.add(tid);
                LogUtils.logWarn("ExceptionThreadChecker", "getZalriNix exceptTids:" + tid);
            } catch (NumberFormatException e) {
                LogUtils.logWarn("ExceptionThreadChecker", "bad ktop line:" + taskListLines.get(i));
            }
        }
        return exceptTids;
    }

    /**
     * Returns null when either list is null or empty. Otherwise it returns the elements of arr2
     * that are also in arr1, in arr2's order, and the result may be empty.
     */
    private ArrayList intersect(ArrayList arr1, ArrayList arr2) {
        if (arr1 == null || arr2 == null || arr1.size() == 0 || arr2.size() == 0) {
            return null;
        }
        ArrayList arr = new ArrayList();
        for (int i = 0; i < arr2.size(); i++) {
            if (arr1.contains(arr2.get(i))) {
                arr.add(arr2.get(i));
            }
        }
        return arr;
    }

    private static ArrayList readTaskList() {
        BufferedReader reader = null;
        try {
            File file = new File("/sys/rsc/ktop");
            reader = new BufferedReader(new FileReader(file));
            // Skip the header lines.
            reader.readLine();
            reader.readLine();
            reader.readLine();

            // If the file has three lines or fewer, the loop reads nothing and the list stays
            // empty. Any read error returns null instead.
            String line;
            ArrayList taskListLines = new ArrayList();
            while ((line = reader.readLine()) != null) {
                taskListLines.add(line);
            }
            return taskListLines;
        } catch (Exception e) {
            LogUtils.logError("ExceptionThreadChecker", "readUsage error:", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return null;
    }

    public void setConfig(CheckConfig config) {
        this.config = config;
    }

    public void startCheck() {
        LogUtils.logWarn("ExceptionThreadChecker", "startCheck " + running);
        // Ignored while running, so repeated start tags do not queue extra checks.
        if (!running) {
            running = true;
            handler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_DELAY_TIME);
        }
    }

    public void stopCheck() {
        LogUtils.logWarn("ExceptionThreadChecker", "stopCheck");
        if (running) {
            running = false;
            // Both message kinds are removed, so a double check that is already queued is dropped.
            handler.removeMessages(MSG_CHECK);
            handler.removeMessages(MSG_DOUBLE_CHECK);
        }
    }

    private final static int MSG_CHECK = 3000;
    private final static int MSG_DOUBLE_CHECK = 3001;
    /**
     * 12000 ms between one pass and the next.
     */
    private final static int CHECK_DELAY_TIME = 4000 * 3;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK:
                // A null or empty result reschedules only while running. A stop between passes
                // ends the cycle here.
                ArrayList firstChecklists = collectExceptThreads(config);
                LogUtils.logWarn("ExceptionThreadChecker", "handleMessage MSG_CHECK:");
                if (firstChecklists == null || firstChecklists.size() <= 0) {
                    if (running) {
                        handler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_DELAY_TIME);
                    }
                } else if (running) {
                    pendingTids = firstChecklists;
                    handler.sendEmptyMessageDelayed(MSG_DOUBLE_CHECK, CHECK_DELAY_TIME);
                }
                break;
            case MSG_DOUBLE_CHECK:
                LogUtils.logWarn("ExceptionThreadChecker", "handleMessage MSG_DOUBLE_CHECK:");
                // Taking a snapshot of config keeps the null check and the pid read on the same
                // object, even if setConfig runs in the meantime.
                CheckConfig currentConfig = config;
                ArrayList secondCheckLists = collectExceptThreads(currentConfig);
                ArrayList triggerLists = intersect(pendingTids, secondCheckLists);
                // A config cleared between the two passes, or a stop, also counts as no match.
                if (triggerLists == null || triggerLists.size() <= 0 || currentConfig == null || !running) {
                    if (running) {
                        pendingTids = secondCheckLists;
                        handler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_DELAY_TIME);
                    }
                } else {
                    // Hands the confirmed tids over and then stops, so each confirmation is
                    // applied once until startCheck runs again.
                    ZalriNixManager.getInstance().setPidTids(currentConfig.pid, triggerLists);
                    pendingTids = null;
                    stopCheck();
                }
                break;
        }
        return true;
    }
}
