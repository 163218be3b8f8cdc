/*
 * Samples battery current and voltage from the power-supply sysfs files once a second while at
 * least one listener is registered. It smooths the current over a time window and pushes a copy of
 * the result to every listener. Each tick of sampleJob bumps tickCount, fills the level table on
 * first use, stores one sample into bean, then notifies listeners. Adding the first listener
 * schedules the job on ThreadPools.vaptExecutor, and removing the last one cancels it and replaces
 * bean with a fresh one. lock guards listeners and bean; levelMap has its own lock, which
 * sampleOnce takes inside lock.
 */
package power.monitor;

import android.os.SystemClock;
import android.text.TextUtils;

import app.fileio.FileUtils;
import app.thread.ThreadPools;
import app.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PowerMonitor {
    private static final String TAG = "PowerMonitor";
    private final Object lock = new Object();
    private String currentPath = "/sys/class/power_supply/battery/current_now";
    private String voltagePath = "/sys/class/power_supply/battery/voltage_now";
    private PowerBean bean;
    private final List listeners = new ArrayList();
    /**
     * Maps each level to the lowest averaged current for it: level 0 from Integer.MIN_VALUE and
     * level 1 from 1200.
     */
    private final Map<Integer, Integer> levelMap = new HashMap<>();
    private boolean levelsInitialized = false;
    private ScheduledFuture scheduledTask;
    private Runnable sampleJob = new Runnable() {
        @Override
        public void run() {
            PowerMonitor.setTickCount(PowerMonitor.this, PowerMonitor.getTickCount(PowerMonitor.this) + 1);
            PowerMonitor.runInitLevels(PowerMonitor.this);
            PowerMonitor.runSampleOnce(PowerMonitor.this);
            PowerMonitor.runNotifyListeners(PowerMonitor.this, PowerMonitor.getTickCount(PowerMonitor.this));
        }
    };
    private int tickCount;
    /**
     * Last parsed values in mA, mV and mW. A failed parse keeps the previous value, and stopping
     * does not clear them.
     */
    private int current = 0;
    private int voltage = 0;
    private int power = 0;
    /**
     * elapsedRealtime of the last file read, used to skip reads less than 100 ms apart.
     */
    private long lastReadTime = 0;
    PowerSampler sampler = new PowerSampleWindow();


    private PowerMonitor() {
        this.bean = new PowerBean();
    }

    static int getTickCount(PowerMonitor powerMonitor) {
        return powerMonitor.tickCount;
    }

    static void setTickCount(PowerMonitor powerMonitor, int i) {
        powerMonitor.tickCount = i;
    }

    static void runInitLevels(PowerMonitor powerMonitor) {
        powerMonitor.initLevelTable();
    }

    static void runNotifyListeners(PowerMonitor powerMonitor, int i) {
        powerMonitor.notifyListeners(i);
    }

    static void runSampleOnce(PowerMonitor powerMonitor) {
        powerMonitor.sampleOnce();
    }

    /**
     * Returns the key of the last entry whose threshold is at or below the input, stopping at the
     * first threshold above it, so it relies on entries being visited in ascending threshold
     * order. An average of 1500 passes both thresholds and gives 1, an average of 800 stops at
     * 1200 and gives 0, and an empty table gives 0.
     */
    private int levelOf(int i) {
        int result = 0;
        synchronized (this.levelMap) {
            for (Map.Entry<Integer, Integer> entry : this.levelMap.entrySet()) {
                if (i < ((Integer) entry.getValue()).intValue()) {
                    break;
                }
                result = ((Integer) entry.getKey()).intValue();
            }
        }
        return result;
    }

    public static PowerMonitor getInstance() {
        return InstanceHolder.sPowerMonitor;
    }

    private void initLevelTable() {
        // The flag is checked outside the levelMap lock; a second run would only put the same two
        // entries again.
        if (!this.levelsInitialized) {
            synchronized (this.levelMap) {
                levelMap.put(0, Integer.MIN_VALUE);
                levelMap.put(1, 1200);
                levelsInitialized = true;
            }
        }
    }

    private void notifyListeners(int i) {
        List<PowerMonitor.PowerListener> listeners2;
        synchronized (this.lock) {
            listeners2 = new ArrayList<>(this.listeners);
        }
        for (PowerMonitor.PowerListener listener : listeners2) {
            // Listeners run outside lock, and each gets its own clone, so one listener cannot
            // change what another receives.
            listener.onPowerUpdate(this.bean.clone());
        }
    }

    public boolean isSupported() {
        return true;
    }

    private void resetBean() {
        synchronized (this.lock) {
            this.bean = new PowerBean();
        }
    }

    /**
     * Called from addListener with lock held. A second call while a task exists only logs a
     * warning.
     */
    private void startSampling() {
        if (this.scheduledTask == null) {
            LogUtils.logDebug(TAG, "PowerMonitor start");
            this.scheduledTask = ThreadPools.vaptExecutor.scheduleAtFixedRate(this.sampleJob, 0, 1000, TimeUnit.MILLISECONDS);
            return;
        }
        LogUtils.logWarn(TAG, "PowerMonitor start error");
    }

    private void stopSampling() {
        if (this.scheduledTask == null || this.scheduledTask.isCancelled()) {
            LogUtils.logWarn(TAG, "PowerMonitor stop error");
            return;
        }
        // The new bean starts from defaults, so a listener added later sees no readings from
        // before the stop until the next sample.
        resetBean();
        LogUtils.logDebug(TAG, "PowerMonitor stop");
        this.scheduledTask.cancel(true);
        this.scheduledTask = null;
    }

    private int readSample() {

        // Returns -1 without reading when called within 100 ms of the last read; the 1000 ms tick
        // period normally stays above that.
        if ((SystemClock.elapsedRealtime() - lastReadTime) < 100){
            return -1;
        }

        if ((!TextUtils.isEmpty(this.currentPath) && !TextUtils.isEmpty(this.voltagePath))) {
            lastReadTime = SystemClock.elapsedRealtime();
            String currentStr = FileUtils.readFirstLine(this.currentPath);
            String voltageStr = FileUtils.readFirstLine(this.voltagePath);

            if (!TextUtils.isEmpty(currentStr)) {
                try {
                    // current_now and voltage_now report microamps and microvolts, so dividing by
                    // 1000 gives mA and mV. For example, 1500000 and 4000000 become 1500 mA and
                    // 4000 mV, and power becomes 1500 × 4000 / 1000 = 6000 mW.
                    this.current = Integer.parseInt(currentStr) / 1000;
                } catch (NumberFormatException e) {
                    LogUtils.logError(TAG, "Get current failed.", e);
                }
            }
            if (!TextUtils.isEmpty(voltageStr)) {
                try {
                    this.voltage = Integer.parseInt(voltageStr) / 1000;
                } catch (NumberFormatException e) {
                    LogUtils.logError(TAG, "Get current failed.", e);
                }
            }

            // Power is recomputed and 1 is returned even when a read failed, using whatever values
            // the fields hold.
            this.power = this.current * this.voltage / 1000;
            return 1;
        }
        return -1;
    }


    private void sampleOnce() {
        if (readSample() == 1) {
            synchronized (this.lock) {
                this.bean.setLastSampleCurrent(this.current);
                this.bean.setVoltage(this.voltage);
                this.bean.setPower(this.power);
                // The raw reading is kept as lastSampleCurrent, while current becomes the window
                // average, and the level is taken from that average.
                sampler.addSample(this.current);
                this.bean.setCurrent(sampler.getAverage());
                this.bean.setCurrentLevel(levelOf(this.bean.getCurrent()));
                this.bean.setAvgRangeTime(sampler.getWindowMs());
            }
        }
    }

    public void addListener(PowerMonitor.PowerListener powerListener) {
        if (powerListener == null) {
            return;
        }
        LogUtils.logDebug(TAG, "addListener mListeners.size = " + this.listeners.size());
        synchronized (this.lock) {
            // Duplicates are not checked, so a listener added twice is notified twice per tick.
            // Only the change from zero to one listener starts sampling.
            this.listeners.add(powerListener);
            if (this.listeners.size() == 1) {
                startSampling();
            }
        }
    }

    public void removeListener(PowerMonitor.PowerListener powerListener) {
        if (powerListener == null) {
            return;
        }
        LogUtils.logDebug(TAG, "removeListener mListeners.size = " + this.listeners.size());
        synchronized (this.lock) {
            // With an empty list, stopSampling is still called and logs a warning when no task
            // runs. Removing a listener that is absent from a non-empty list changes nothing.
            if (this.listeners.size() > 0) {
                if (this.listeners.contains(powerListener)) {
                    this.listeners.remove(powerListener);
                }
                if (this.listeners.size() <= 0) {
                    stopSampling();
                }
                return;
            }
            stopSampling();
        }
    }

    public interface PowerListener {
        void onPowerUpdate(PowerBean powerBean);
    }

    private abstract static class InstanceHolder {
        private static final PowerMonitor sPowerMonitor = new PowerMonitor();
    }
}
