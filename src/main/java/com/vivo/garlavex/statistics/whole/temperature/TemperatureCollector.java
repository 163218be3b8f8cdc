/*
 * Collects temperature statistics for one session. onStart creates a fresh TemperatureDataItem and
 * subscribes to status polling. Each onStatus sample then updates the item's running average, peak
 * and level counts, and onStop unsubscribes and passes the finished item to addItem. The item
 * field exists only between onStart and onStop.
 */
package com.vivo.garlavex.statistics.whole.temperature;

import android.support.annotation.NonNull;

import app.statlog.StatLog;
import com.vivo.garlavex.statistics.whole.base.DataCollector;
import polling.SysPollingManager;
import polling.SysStatus;

public class TemperatureCollector extends DataCollector implements SysPollingManager.StatusListener {

    /**
     * Lower bounds of the histogram buckets: index 0 takes every positive reading below 41, and
     * index 12 takes every reading of 52 or more.
     */
    final static int[] TEMPERATURE_LEVELS = {0, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52};
    private TemperatureDataItem item;
    private SysPollingManager sensorManager = SysPollingManager.getInstance();

    @Override
    public void onStatus(@NonNull SysStatus status) {
        // The sampled value comes from getCpuLoad and is treated as the temperature from here on.
        int temp = status.getCpuLoad();
        StatLog.logVerbose("temp : " + temp);
        // Readings of zero or below are ignored, so they change neither the average, the peak nor
        // the counts.
        if (temp > 0) {
            item.onAvg(temp);
            if (temp > item.getTop()) {
                item.setTop(temp);
            }
            // Scanning from the highest bound down picks the largest bound not above the reading,
            // so 45 lands in index 5 and 60 in index 12. Bound 0 is below any positive reading, so
            // each accepted sample is counted exactly once.
            for (int i = TEMPERATURE_LEVELS.length - 1; i >= 0; --i) {
                if (temp >= TEMPERATURE_LEVELS[i]) {
                    item.onCount(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        StatLog.logInfo("temp onStart");
        item = new TemperatureDataItem();
        // 注册温度轮询监听
        sensorManager.register(this);
    }

    @Override
    public void onStop() {
        StatLog.logInfo("temp onStop");
        // Unregistering before addItem keeps further samples from changing the item after it is
        // handed off.
        sensorManager.unregister(this);
        StatLog.logVerbose("temp item : " + item);
        addItem(item);
        // 置空数据准备下一轮数据的收集
        item = null;
    }

}
