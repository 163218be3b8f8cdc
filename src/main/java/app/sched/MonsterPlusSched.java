/*
 * Decides whether to hold a performance lock by comparing periodic system readings with a
 * configured threshold. updateConfig registers the listeners on first use and stores the mode,
 * intervals and threshold. onSnapshot acts only when a reading crosses the threshold. setSuspended
 * and onPowerStateChanged re-run the same decision with the last stored reading.
 */
package app.sched;

import app.fps.UserFpsSetting;
import app.gamesdk.GameSdkLog;
import sys.polling.SysPollingManager;
import sys.polling.SysPollingSnapshot;
import app.util.VivoPerfHelper;

public class MonsterPlusSched implements UserFpsSetting.FpsListener, SysPollingManager.SysPollingListener {
    private double lastTemp;
    private int[] intervals = null;
    private boolean initialized = false;
    private boolean cpuTempMode = true;
    private double threshold;
    private boolean suspended = false;

    private MonsterPlusSched() {
    }

    public static MonsterPlusSched getInstance() {
        return InstanceHolder.getInstance();
    }

    // Holds the perf lock only while the setting is "5", the value is below the threshold and not suspended
    private void reschedule(double value) {
        if ("5".equals(UserFpsSetting.getInstance().getTargetFps()) && value < this.threshold) {
            if (this.intervals != null && this.intervals.length > 0 && !this.suspended) {
                VivoPerfHelper.getInstance("MonsterPlusSched").releaseLock();
                // Releasing first keeps this path from stacking locks; the acquire uses a fixed
                // duration of 7200000.
                VivoPerfHelper.getInstance("MonsterPlusSched").acquireLock(7200000, this.intervals);
                return;
            }
        }
        VivoPerfHelper.getInstance("MonsterPlusSched").releaseLock();
    }

    public void start() {
        UserFpsSetting.getInstance().addListener(this);
        SysPollingManager.getInstance().registerListener(this);
        this.initialized = true;
    }

    public void setSuspended(boolean suspended) {
        if (this.suspended != suspended) {
            this.suspended = suspended;
            reschedule(this.lastTemp);
        }
    }

    public void onSnapshot(SysPollingSnapshot snapshot) {
        double value;
        if (this.cpuTempMode) {
            value = snapshot.getTemperature();
        } else {
            value = snapshot.getGpuFreq();
        }
        // A reading exactly at the threshold counts as neither side, so readings of 47, 45 and 44
        // against a threshold of 45 never call reschedule, while 47 then 44 does. lastTemp starts
        // at 0.0.
        if ((this.lastTemp > this.threshold && value < this.threshold) || (this.lastTemp < this.threshold && value > this.threshold)) {
            reschedule(value);
        }
        this.lastTemp = value;
    }

    /**
     * A config change does not touch the lock until the next crossing, suspension change or power
     * event. If the threshold fails to parse, the old threshold stays but the new mode and
     * intervals are already stored.
     */
    public void updateConfig(String type, int[] intervals, String threshold) {
        if (!this.initialized) {
            start();
        }
        try {
            boolean useCpuTemp;
            // Only "boardtemp" switches onSnapshot to getGpuFreq; any other type, null included,
            // reads getTemperature.
            if ("boardtemp".equals(type)) {
                useCpuTemp = false;
            } else {
                useCpuTemp = true;
            }
            this.cpuTempMode = useCpuTemp;
            this.intervals = intervals;
            this.threshold = Double.parseDouble(threshold);
        } catch (Exception e) {
            GameSdkLog.logWarning("updateMPlusConfig error");
        }
    }

    public void onPowerStateChanged() {
        reschedule(this.lastTemp);
    }

    private abstract static class InstanceHolder {
        private static final MonsterPlusSched instance = new MonsterPlusSched();

        static MonsterPlusSched getInstance() {
            return instance;
        }
    }
}
