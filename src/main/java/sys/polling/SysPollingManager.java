/*
 * Runs one scheduled task every 5 seconds while any listener is registered. On even ticks it
 * refreshes a shared snapshot of device readings, and it hands the snapshot to listeners grouped
 * by tick interval. Registering the first listener schedules the task; removing the last one
 * cancels it and resets the snapshot. A listener at interval n is called on every tick divisible
 * by n, so the default interval of 2 means every 10 seconds, on the same ticks that refresh the
 * snapshot.
 */
package sys.polling;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.device.DeviceInfo;
import app.thread.ThreadPools;
import app.util.LogUtils;
import cpu.monitor.CpuCapLevel;

public class SysPollingManager {
    private static SysPollingManager instance = new SysPollingManager();
    /**
     * Maps an interval in ticks to its listener list; guarded by synchronizing on itself.
     */
    private final SparseArray listenersByInterval = new SparseArray();
    private ScheduledFuture pollFuture;
    /**
     * Counts task runs; stopPolling does not reset it, so ticks continue from the old value after
     * a restart.
     */
    private int tick;
    private SysPollingSnapshot snapshot = new SysPollingSnapshot();
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            tick++;
            // The snapshot is updated before notification, so listeners on even ticks see values
            // just read.
            updateSnapshot(tick);
            notifyListeners(tick);
        }
    };

    private SysPollingManager() {
    }

    public static SysPollingManager getInstance() {
        return instance;
    }

    //按注册的间隔分发：tick 能被间隔整除时通知该间隔下的监听者
    private void notifyListeners(int tick) {
        List<SysPollingListener> dispatchList;
        synchronized (listenersByInterval) {
            dispatchList = new ArrayList<>();
            for (int i = 0; i < this.listenersByInterval.size(); i++) {
                int interval = this.listenersByInterval.keyAt(i);
                // Interval keys must be non-zero, since this divides by them. Example: at interval
                // 3 a listener runs on ticks 3, 6 and 9, and on ticks 3 and 9 it sees the snapshot
                // from the previous even tick.
                if (tick % interval == 0) {
                    dispatchList.addAll((Collection) this.listenersByInterval.get(interval));
                }
            }
        }
        Iterator<SysPollingListener> it = dispatchList.iterator();
        while (it.hasNext()) {
            // Callbacks run outside the lock, on the executor thread, against the single shared
            // snapshot.
            it.next().onSnapshot(snapshot);
        }
    }

    private void startPolling() {
        if (pollFuture == null) {
            LogUtils.logDebug("SysPollingManager", "SysPollingManager start");
            // The first run is immediate (delay 0), then one runs every 5 s.
            pollFuture = ThreadPools.scheduleExecutor.scheduleAtFixedRate(pollTask, 0L, 5L, TimeUnit.SECONDS);
            return;
        }
        // Reached when already scheduled, for example when a second listener registers; the
        // existing schedule is kept.
        LogUtils.logWarn("SysPollingManager", "SysPollingManager start error");
    }

    private void stopPolling() {
        ScheduledFuture scheduledFuture = pollFuture;
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            snapshot.reset();
            LogUtils.logDebug("SysPollingManager", "SysPollingManager stop");
            pollFuture.cancel(true);
            pollFuture = null;
            return;
        }
        LogUtils.logWarn("SysPollingManager", "SysPollingManager stop error");
    }

    //每两次轮询刷新一次快照
    private void updateSnapshot(int i) {
        // Odd ticks skip the refresh, so values change at most every 10 s.
        if (i % 2 != 0) {
            return;
        }
        snapshot.setPolicy(CpuCapLevel.readCpuCapNotif());
        snapshot.setCpuFreq(CpuCapLevel.getCpuLevel());
        // gpuFreq receives the temperature level, temperature gets the game temperature, fps gets
        // the thermal level and loadRatio gets the environment temperature.
        snapshot.setGpuFreq(DeviceInfo.getTemperatureLevel());
        snapshot.setTemperature(DeviceInfo.getGameTemperature());
        snapshot.setFps(DeviceInfo.getThermalLevel());
        snapshot.setLoadRatio(DeviceInfo.getEnvTemperature());
    }

    public void registerListener(SysPollingListener sysPollingListener) {
        registerListenerAt(sysPollingListener, 2);
    }

    public void registerListenerAt(SysPollingListener sysPollingListener, int interval) {
        if (sysPollingListener != null) {
            synchronized (listenersByInterval) {
                // A listener already in this interval's list is not added again, though it may
                // still be listed under another interval.
                List sysPollingListenerList = (List) listenersByInterval.get(interval);
                if (sysPollingListenerList == null) {
                    sysPollingListenerList = new ArrayList();
                    listenersByInterval.put(interval, sysPollingListenerList);
                    sysPollingListenerList.add(sysPollingListener);
                    startPolling();
                } else if (!sysPollingListenerList.contains(sysPollingListener)) {
                    sysPollingListenerList.add(sysPollingListener);
                    startPolling();
                }
            }
        }
    }

    public void unregisterListener(SysPollingListener sysPollingListener) {
        if (sysPollingListener != null) {
            synchronized (listenersByInterval) {
                if (listenersByInterval.size() > 0) {
                    int i = 0;
                    while (i < listenersByInterval.size()) {
                        // Only the first list that holds the listener is changed, and the loop
                        // breaks after that.
                        List sysPollingListenerList = (List) this.listenersByInterval.get(this.listenersByInterval.keyAt(i));
                        if (!sysPollingListenerList.contains(sysPollingListener)) {
                            i++;
                            continue;
                        }
                        sysPollingListenerList.remove(sysPollingListener);
                        //该间隔下已无监听者时移除，全部移除后停止轮询
                        if (sysPollingListenerList.isEmpty()) {
                            // The loop breaks right after removeAt, so the shifted indexes are not
                            // visited.
                            listenersByInterval.removeAt(i);
                        }
                        if (listenersByInterval.size() <= 0) {
                            stopPolling();
                        }
                        break;
                    }
                }
            }
        }
    }

    public interface SysPollingListener {
        void onSnapshot(SysPollingSnapshot sysPollingSnapshot);
    }

}
