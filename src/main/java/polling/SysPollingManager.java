/*
 * Singleton that polls system readings on a shared scheduled pool every 5 seconds and fans them
 * out to listeners grouped by interval, measured in ticks. The first registration starts polling,
 * and removing the last listener cancels it and resets the status to -1. Each run increments tick,
 * refreshes the status on even ticks, then notifies every listener whose interval divides the
 * tick. All listeners receive the same mutable SysStatus instance, which the next refresh
 * overwrites.
 */
package polling;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import app.device.DeviceInfo;
import app.reflect.LogUtils;
import cpu.monitor.CpuCapacityMonitor;
import task.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SysPollingManager {
    private static SysPollingManager mInstance = new SysPollingManager();
    /**
     * Key is the interval in 5-second ticks. A listener appears at most once per interval but may
     * be listed under several intervals.
     */
    private final SparseArray<List<StatusListener>> listenersByInterval = new SparseArray<>();
    private SysStatus mStatus = new SysStatus();
    /**
     * Counts poll runs; stopPolling does not reset it, so the phase of intervals carries over
     * across restarts.
     */
    private int tick;
    private ScheduledFuture<?> pollingTask;
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            SysPollingManager.this.tick++;
            SysPollingManager.this.refreshStatus(SysPollingManager.this.tick);
            SysPollingManager.this.dispatchDue(SysPollingManager.this.tick);
        }
    };

    private SysPollingManager() {
    }

    public static SysPollingManager getInstance() {
        return mInstance;
    }

    // Notifies listeners whose interval divides the current tick
    private void dispatchDue(int currentTick) {
        List<StatusListener> dueListeners;
        // Collects due listeners under the lock and calls them outside it, so a callback may
        // register or unregister without iterating a list that is changing.
        synchronized (this.listenersByInterval) {
            dueListeners = new ArrayList<>();
            for (int i = 0; i < this.listenersByInterval.size(); i++) {
                int interval = this.listenersByInterval.keyAt(i);
                // At tick 6, listeners with interval 2 and 3 both fire but interval 4 does not; at
                // tick 12 all three fire.
                if (currentTick % interval == 0) {
                    dueListeners.addAll(this.listenersByInterval.get(interval));
                }
            }
        }
        for (StatusListener listener : dueListeners) {
            listener.onStatus(this.mStatus);
        }
    }

    private void startPolling() {
        // Called on every new registration; when a task already exists it only logs and keeps the
        // running schedule.
        if (this.pollingTask == null) {
            LogUtils.logDebug("SysPollingManager", "SysPollingManager start");
            // Initial delay 0 runs tick 1 at once; tick 1 is odd, so no status refresh or
            // interval-2 dispatch happens until tick 2, 5 seconds later.
            this.pollingTask = TaskExecutor.scheduledPool.scheduleAtFixedRate(this.pollRunnable, 0, 5, TimeUnit.SECONDS);
        } else {
            LogUtils.logInfo("SysPollingManager", "SysPollingManager start error");
        }
    }

    private void stopPolling() {
        // Stopping when nothing is scheduled only logs, leaving the status values untouched.
        if (this.pollingTask == null || this.pollingTask.isCancelled()) {
            LogUtils.logInfo("SysPollingManager", "SysPollingManager stop error");
            return;
        }
        this.mStatus.reset();
        LogUtils.logDebug("SysPollingManager", "SysPollingManager stop");
        // cancel(true) may interrupt a poll run in progress; clearing the field lets the next
        // registration schedule a fresh task.
        this.pollingTask.cancel(true);
        this.pollingTask = null;
    }

    private void refreshStatus(int currentTick) {
        // Refreshes only on even ticks (every 10 s), so a listener at interval 1 or 3 sees the
        // previous values on odd ticks.
        if (currentTick % 2 == 0) {
            this.mStatus.setCpuFreq(CpuCapacityMonitor.readCpuCapacity());
            this.mStatus.setGpuFreq(CpuCapacityMonitor.getCpuCapacityLevel());
            this.mStatus.setCpuLoad(DeviceInfo.getTemperatureInt());
            this.mStatus.setGpuLoad(DeviceInfo.getThermalLevel());
        }
    }

    public void register(StatusListener listener) {
        // Default interval 2 means every 10 seconds, matching the refresh cadence.
        registerWithInterval(listener, 2);
    }

    public void registerWithInterval(StatusListener listener, int interval) {
        // A null listener is ignored, and a listener already under the same interval is not added
        // again and does not restart anything.
        if (listener != null) {
            synchronized (this.listenersByInterval) {
                List<StatusListener> listeners = this.listenersByInterval.get(interval);
                if (listeners == null) {
                    List<StatusListener> list = new ArrayList<>();
                    this.listenersByInterval.put(interval, list);
                    list.add(listener);
                    startPolling();
                } else if (!listeners.contains(listener)) {
                    listeners.add(listener);
                    startPolling();
                }
            }
        }
    }

    /**
     * Removes the listener from the first interval that holds it only; copies registered under
     * other intervals keep receiving updates.
     */
    public void unregister(StatusListener listener) {
        if (listener != null) {
            synchronized (this.listenersByInterval) {
                if (this.listenersByInterval.size() > 0) {
                    int i = 0;
                    while (true) {
                        if (i >= this.listenersByInterval.size()) {
                            break;
                        }
                        List<StatusListener> listeners = this.listenersByInterval.get(this.listenersByInterval.keyAt(i));
                        if (listeners.contains(listener)) {
                            listeners.remove(listener);
                            if (listeners.isEmpty()) {
                                // Breaking right after removeAt avoids reading a shifted index,
                                // and an emptied interval key is dropped so it no longer gets
                                // checked each tick.
                                this.listenersByInterval.removeAt(i);
                            }
                            if (this.listenersByInterval.size() <= 0) {
                                // Polling stops only when no interval has listeners left.
                                stopPolling();
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                }
            }
        }
    }

    public interface StatusListener {
        void onStatus(@NonNull SysStatus sysStatus);
    }
}
