/*
 * Polls board temperature every 3 seconds while at least one listener is registered and hands each
 * listener a fresh ThermalBean for its id. addListener starts the scheduled poll and subscribes to
 * SysThermalConfigWatcher on the first registration; removeListener stops both when the last one
 * leaves. On each tick, updateSnapshot rebuilds the per-id results under mLock from the
 * temperature, the thresholds in sysThermalConfig and CPU state, then notifyListeners delivers
 * copies outside the lock. onConfigChanged swaps in new thresholds from the watcher's parse
 * thread.
 */
package thermal2;

import android.text.TextUtils;

import app.device.DeviceInfo;
import app.fileio.FileUtils;
import app.thread.ThreadPools;
import app.util.LogUtils;
import cpu.monitor.CpuCapLevel;
import thermal.ThermalFpsAdjuster2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThermalMonitor implements SysThermalConfigWatcher.ConfigListener{
    private final Map listeners = new HashMap();
    private final Map results = new HashMap();
    private final Object mLock = new Object();
    private SysThermalConfig sysThermalConfig = new SysThermalConfig();
    private double temp = 0.0;
    private int tickCount;
    private ScheduledFuture scheduledTask;

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Exceptions are caught here because a task scheduled with scheduleAtFixedRate
                // that throws is never run again. Catching them keeps later ticks running.
                ThermalMonitor.this.tickCount++;
                ThermalMonitor.this.updateSnapshot();
                ThermalMonitor.this.notifyListeners(ThermalMonitor.this.tickCount);
            } catch (RuntimeException e) {
                LogUtils.logWarn("ThermalMonitor", "poll failed " + e);
            }
        }
    };

    private ThermalMonitor() {
    }

    /**
     * Integer division, so a reading of 57 gives 5.
     */
    private int getCpuLoad() {
        return CpuCapLevel.readCpuCapNotif() / 10;
    }

    private int getFpsLimitValue() {
        return CpuCapLevel.getCpuLevel();
    }

    /**
     * Returns 2 when any CPU is offline, else 1 when the reading is within 2000 of the close
     * point, else 0. Example: with a close point of 49000, a reading of 47.8 gives (int)47.8 *
     * 1000 = 47000, which is at least 47000, so the result is 1.
     */
    private int getWarnLevel(double temp) {
        if (isCpuOffline()) {
            return 2;
        }
        if ((int)temp * 1000 >= sysThermalConfig.getCpuClosePoint() - 2000) {
            return 1;
        }
        return 0;
    }


    public static ThermalMonitor getInstance() {
        return MonitorHolder.get();
    }

    private double readTemp() {
        this.temp = DeviceInfo.getBoardTemperature();
        return this.temp;
    }

    /**
     * The cast binds before the multiply, so fractions are dropped: 45.9 becomes 45000, which with
     * the default thresholds is at least 43000 but below 46000, giving level 2.
     */
    private int getTempLevel(double temp) {
        int tempInt = (int) temp * 1000;
        if (tempInt >= this.sysThermalConfig.getVeryHeightThermal()) {
            return 4;
        }
        if (tempInt >= this.sysThermalConfig.getHeightThermal()) {
            return 3;
        }
        if (tempInt >= this.sysThermalConfig.getMidThermal()) {
            return 2;
        }
        if (tempInt >= this.sysThermalConfig.getLightThermal()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * The offline file lists CPU numbers. Any digit means at least one CPU is offline, and an
     * empty or null line counts as none.
     */
    private boolean isCpuOffline() {
        String readOffline = FileUtils.readFirstLine("/sys/devices/system/cpu/offline");
        return !TextUtils.isEmpty(readOffline) && readOffline.matches(".*\\d+.*");
    }

    /**
     * Snapshots both maps under mLock, then calls listeners without holding it. Each listener
     * receives a copy, so it cannot change the stored result. An id with no result yet, such as
     * one added since the last tick, is skipped.
     */
    private void notifyListeners(int tick) {
        Map listenersCopy = null;
        Map resultsCopy = null;
        synchronized (mLock) {
            listenersCopy = new HashMap(this.listeners);
            resultsCopy = new HashMap(this.results);
        }
        Iterator iterator = listenersCopy.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            int id = ((Integer) entry.getKey()).intValue();
            ThermalListener listener = (ThermalListener) entry.getValue();
            ThermalBean result = (ThermalBean) resultsCopy.get(id);
            if (result != null) {
                listener.onThermalUpdated(result.copy());
            }
        }
    }

    private void reset() {
        this.temp = 0.0;
        synchronized (mLock) {
            this.results.clear();
        }
    }

    /**
     * The null check keeps a second start from scheduling another poll. The first poll runs
     * immediately on the executor, and the current thresholds are copied before subscribing for
     * later changes.
     */
    private void startMonitor() {
        if (this.scheduledTask == null) {
            LogUtils.logDebug("ThermalMonitor", "ThermalMonitor start");
            this.scheduledTask = ThreadPools.vaptExecutor.scheduleAtFixedRate(this.pollTask, 0
                    , 3000, TimeUnit.MILLISECONDS);
            this.sysThermalConfig = SysThermalConfigWatcher.getInstance().getSysThermalConfig();
            SysThermalConfigWatcher.getInstance().addListener(this);
            return;
        }
        LogUtils.logWarn("ThermalMonitor", "ThermalMonitor start error");
    }

    /**
     * Runs with mLock held when called from removeListener. cancel(true) interrupts a poll in
     * progress, and clearing scheduledTask lets a later startMonitor schedule again.
     */
    private void stopMonitor() {
        if (this.scheduledTask == null || this.scheduledTask.isCancelled()) {
            LogUtils.logWarn("ThermalMonitor", "ThermalMonitor stop error");
            return;
        }
        reset();
        SysThermalConfigWatcher.getInstance().removeListener(this);
        LogUtils.logDebug("ThermalMonitor", "ThermalMonitor stop");
        this.scheduledTask.cancel(true);
        this.scheduledTask = null;
    }

    /**
     * CPU load, the level value and the thresholds are read once per tick and shared by all ids.
     * Only the fps warning differs per id, taken from ThermalFpsAdjuster2.
     */
    private void updateSnapshot() {
        double localThermal = readTemp();
        int tempLevel = getTempLevel(localThermal);
        int warnLevel = getWarnLevel(localThermal);
        LogUtils.logDebug("ThermalMonitor", "updateTemp temp " + localThermal + "; tempLevel "
                + tempLevel);
        int tempDefLight = this.sysThermalConfig.getLightThermal();
        int tempDefMid = this.sysThermalConfig.getMidThermal();
        int tempDefHeavy = this.sysThermalConfig.getHeightThermal();
        synchronized (mLock) {
            Iterator localIterator = this.listeners.entrySet().iterator();
            int cpuLoad = getCpuLoad();
            int fpsLimitValue = getFpsLimitValue();

            while (localIterator.hasNext()) {
                int id = ((Integer) ((Map.Entry) localIterator.next()).getKey()).intValue();
                ThermalBean localThermalBean = new ThermalBean();
                localThermalBean.setTemp(localThermal);
                localThermalBean.setTempLevel(tempLevel);

                localThermalBean.setFreqLimit(cpuLoad);
                localThermalBean.setCpuUsage(fpsLimitValue);

                localThermalBean.setTempDefLight(tempDefLight);
                localThermalBean.setTempDefMid(tempDefMid);
                localThermalBean.setTempDefHeavy(tempDefHeavy);
                localThermalBean
                        .setFpsLimitWarn(ThermalFpsAdjuster2.getInstance().getRequesterState(id));
                localThermalBean.setCpuOfflineWarn(warnLevel);
                this.results.put(Integer.valueOf(id), localThermalBean);
            }
        }
    }

    @Override
    public void onConfigChanged(SysThermalConfig config) {
        LogUtils.logDebug("ThermalMonitor", "onChanged sysThermalConfig " + config);
        sysThermalConfig = config;
    }

    /**
     * A second listener with the same id replaces the first. Only the change to one entry starts
     * monitoring, so the map must be emptied through removeListener before another start.
     */
    public void addListener(ThermalListener listener, int id) {
        if (listener == null) {
            return;
        }
        LogUtils.logDebug("ThermalMonitor", "before addListener mListeners.size = "
                + this.listeners.size());
        synchronized (mLock) {
            this.listeners.put(Integer.valueOf(id), listener);
            if (this.listeners.size() == 1) {
                startMonitor();
            }
        }
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Removes by listener.getId(), so that id must equal the one passed to addListener. Removing
     * the last entry stops monitoring, and the listener's stored result is dropped as well.
     */
    public void removeListener(ThermalListener listener) {
        if (listener == null) {
            return;
        }
        LogUtils.logDebug("ThermalMonitor", "before removeListener mListeners.size = "
                + this.listeners.size());
        synchronized (mLock) {
            if (this.listeners.size() <= 0) {
                return;
            }
            if (this.listeners.containsKey(Integer.valueOf(listener.getId()))) {
                this.listeners.remove(Integer.valueOf(listener.getId()));
            }
            if (this.listeners.size() <= 0) {
                stopMonitor();
            }
            this.results.remove(Integer.valueOf(listener.getId()));
        }
    }

    private static abstract class MonitorHolder{
        private final static ThermalMonitor INSTANCE = new ThermalMonitor();
        static ThermalMonitor get() {
            return INSTANCE;
        }
    }

    public interface ThermalListener{
        int getId();
        void onThermalUpdated(ThermalBean thermalBean);
    }
}
