/*
 * Turns performance monitoring for individual processes on and off by writing values into files
 * under proc/vapt and by starting or stopping a native monitor. startListen sets the global enable
 * file to 1, appends the pid to the target file, writes that pid's fps, period, threshold and
 * state 1, starts the native monitor, and then records the pid in pids. stopListen undoes these
 * steps, and it writes enable 0 only after the last recorded pid stops. Every method that reads or
 * changes pids holds lock. Failed file writes are logged and not rethrown, so the later steps
 * still run.
 */
package com.vivo.garlavex.gamesdk.vapt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import app.shell.RscBooster;
import app.util.LogUtils;

public class VaptPolicy {

    private static abstract class Holder {
        private static final VaptPolicy instance = new VaptPolicy();

        static VaptPolicy getInstance() {
            return instance;
        }
    }

    public static VaptPolicy get() {
        return VaptPolicy.Holder.getInstance();
    }

    static {
        System.loadLibrary("garlavex");
    }

    private native void startPerfMonitor(int pid, int reportPeriod);

    private native void stopPerfMonitor(int pid);

    /**
     * Holds the pids passed to startListen and not yet stopped. The update methods ignore any pid
     * that is not in this set.
     */
    private Set pids = new HashSet();
    /**
     * Guards pids and keeps each start, stop or update sequence from interleaving with another.
     */
    private Object lock = new Object();

    public void stopListen(int pid) {
        synchronized (lock) {
            writePerfReportEnd(pid);
            stopPerfMonitor(pid);
            removePid(pid);
            // The int is boxed to an Integer, so it matches the entry that startListen added.
            pids.remove(pid);

            // The global switch stays on while any pid remains. For example, starting 100 and 200
            // and then stopping 100 leaves a size of 1 and returns here; stopping 200 then leaves
            // a size of 0, and enable is written as 0.
            if (pids.size() > 0) {
                return;
            }
            writeVaptEnable(false);
        }
    }

    public void disable() {
        // Writes the global switch without taking lock, and leaves pids and the native monitors
        // untouched.
        writeVaptEnable(false);
    }

    public boolean hasTarget() {
        // Checks only whether the target file exists, not what it contains.
        File confFile = new File("proc/vapt/target");
        return confFile.exists();
    }

    public void startListen(int pid, int reportPeriod, int targetFps, String thresholdConfig) {
        LogUtils.logDebug("VaptPolicy", "startListen pid " + pid);
        synchronized (lock) {
            // The order is: global enable, then pid registration, then the per-pid settings, then
            // state 1, and only then the native monitor, which receives the same period.
            writeVaptEnable(true);
            writePid(pid);
            writeTargetFps(pid, targetFps);
            writeUpdatePeriod(pid, reportPeriod);
            writeThresholdConfig(pid, thresholdConfig);
            writePerfReportBegin(pid);
            startPerfMonitor(pid, reportPeriod);

            // Recorded even when earlier file writes failed, because those failures were only
            // logged.
            pids.add(pid);
        }
    }

    public void updateTargetFps(int pid, int targetFps) {
        synchronized (lock) {
            if (!pids.contains(pid)) {
                return;
            }
            writeTargetFps(pid, targetFps);
        }
    }

    public void updatePeriod(int pid, int period) {
        synchronized (lock) {
            if (!pids.contains(pid)) {
                return;
            }
            // The new period goes to the file first; the monitor is then stopped and started again
            // with the same value, so the native side picks up the new period.
            writeUpdatePeriod(pid, period);
            //automatic restart
            stopPerfMonitor(pid);
            startPerfMonitor(pid, period);
        }
    }

    private void removePid(int pid) {
        // For pid 1234 this builds "echo -1234 > proc/vapt/target". The command runs through
        // RscBooster, not through a FileWriter.
        String cmd = "echo -" + pid + " > proc/vapt/target";
        LogUtils.logDebug("VaptPolicy", "removePid " + cmd);
        RscBooster.getInstance().runCommand(cmd);
    }

    private void writePerfReportEnd(int pid) {
        String path = "proc/vapt/" + pid + "/state";
        // With append set to false, the file is truncated, so it holds only "0".
        try (Writer fileWriter = new FileWriter(path, false)) {
            fileWriter.write("0");
            LogUtils.logDebug("VaptPolicy", "writePerfReportEnd done pid " + pid);
        } catch (IOException e) {
            LogUtils.logWarn("VaptPolicy", "writePerfReportEnd error " + e);
        }
    }

    private void writePerfReportBegin(int pid) {
        String path = "proc/vapt/" + pid + "/state";
        try (Writer fileWriter = new FileWriter(path, false)) {
            fileWriter.write("1");
            LogUtils.logDebug("VaptPolicy", "writePerfReportBegin done pid " + pid);
        } catch (IOException e) {
            LogUtils.logWarn("VaptPolicy", "writePerfReportBegin error " + e);
        }
    }

    private void writePid(int pid) {
        // Unlike the other writers, this one appends (true). The pid is written as a decimal
        // string with no separator.
        try (Writer fileWriter = new FileWriter("proc/vapt/target", true)) {
            fileWriter.write(pid + "");
            LogUtils.logDebug("VaptPolicy", "target writePid done " + pid);
        } catch (IOException e) {
            LogUtils.logWarn("VaptPolicy", "writePid error " + e);
        }
    }

    private void writeVaptEnable(boolean enable) {
        try {
            String value = enable ? "1" : "0";
            try (Writer fileWriter = new FileWriter("proc/vapt/enable", false)) {
                fileWriter.write(value);
                LogUtils.logDebug("VaptPolicy", "writeVaptEnable done " + value);
            }
        } catch (IOException e) {
            LogUtils.logWarn("VaptPolicy", "writeVaptEnable error " + e);
        }
    }

    private void writeTargetFps(int pid, int targetFps) {
        String path = "proc/vapt/" + pid + "/fps";
        try (Writer fileWriter = new FileWriter(path, false)) {
            fileWriter.write(targetFps + "");
            LogUtils.logDebug("VaptPolicy", "writeTargetFps done pid " + pid + " targetFps " + targetFps);
        } catch (IOException e) {
            LogUtils.logWarn("VaptPolicy", "writeTargetFps error " + e);
        }
    }

    private void writeThresholdConfig(int pid, String thresholdConfig) {
        String path = "proc/vapt/" + pid + "/threshold";
        try (Writer fileWriter = new FileWriter(path, false)) {
            // String concatenation turns a null thresholdConfig into the text "null".
            fileWriter.write(thresholdConfig + "");
            LogUtils.logDebug("VaptPolicy", "writeThresholdConfig done pid " + pid + " thresholdConfig " + thresholdConfig);
        } catch (IOException e) {
            LogUtils.logWarn("VaptPolicy", "writeThresholdConfig error " + e);
        }
    }

    private void writeUpdatePeriod(int pid, int period) {
        String path = "proc/vapt/" + pid + "/period";
        try (Writer fileWriter = new FileWriter(path, false)) {
            fileWriter.write(period + "");
            LogUtils.logDebug("VaptPolicy", "writeUpdatePeriod done pid " + pid + " period " + period);
        } catch (IOException e) {
            LogUtils.logWarn("VaptPolicy", "writeUpdatePeriod error " + e);
        }
    }
}
