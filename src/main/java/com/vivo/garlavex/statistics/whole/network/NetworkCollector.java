/*
 * Records latency and network changes between start and stop into one NetworkDataItem. onStart
 * creates the item and subscribes to network changes. onLatency puts each latency sample into a
 * level and credits the elapsed time to the previous sample's level. onStop stamps the network
 * class, hands the item to addItem and clears all state, so item exists only between onStart and
 * onStop.
 */
package com.vivo.garlavex.statistics.whole.network;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;

import app.base.BaseApplication;
import app.listener.Listeners;
import app.listener.NetworkListener;
import app.monitor.GameSession;
import app.network2.NetworkUtil;
import app.statlog.StatLog;
import com.vivo.garlavex.statistics.whole.base.DataCollector;

public class NetworkCollector extends DataCollector implements
        GameSession.LatencyListener, NetworkListener {

    // Lower bounds of the latency levels
    static final int[] LATENCY_LEVELS = {0, 100, 200, 300, 460};

    private NetworkDataItem item;
    /**
     * Holds the level index and elapsedRealtime of the previous sample; it is null before the
     * first sample.
     */
    private Pair<Integer, Long> lastSample;
    private int lastLatency;

    private void reset() {
        item = null;
        lastSample = null;
        lastLatency = 0;
    }

    @Override
    public void onNetworkChanged(Bundle networkInfo) {
        item.setChanged(true);
    }

    @Override
    public void onLatency(int latency) {
        if (!running || latency <= 0) {
            return;
        }

        // Scanning from the highest bound down means the first match is the highest bound not
        // above the latency, e.g. 250 lands at index 2 (bound 200).
        for (int i = LATENCY_LEVELS.length - 1; i >= 0; i--) {
            if (latency >= LATENCY_LEVELS[i]) {
                item.onCount(i);
                long now = SystemClock.elapsedRealtime();
                // The time since the previous sample is credited to the previous latency and
                // level, not to the current ones. For example, 120 at t=0 followed by 350 at
                // t=2000 adds 2000 ms to level 1.
                if (lastSample != null) {
                    long duration = now - lastSample.second;
                    item.onAvgLatency(lastLatency, duration);
                    item.onDuration(lastSample.first, duration);
                } else {
                    // For the first sample, a zero duration makes it seed the average.
                    item.onAvgLatency(latency, 0);
                }

                this.lastLatency = latency;
                this.lastSample = new Pair<>(i, now);
                break;
            }
        }
    }

    @Override
    public void onStart() {
        StatLog.logInfoFormatted("network", "onStart");
        item = new NetworkDataItem();
        Listeners.addNetworkListener(this);
    }

    @Override
    public void onStop() {
        StatLog.logInfoFormatted("network", "onStop");
        Listeners.removeNetworkListener(this);
        int netClass = NetworkUtil.getNetworkClass(BaseApplication.getContext());
        item.setType(netClass);
        StatLog.logVerbose("network item : " + item);
        addItem(item);
        // Nulling item makes the next onStart build a fresh one.
        reset();
    }

}
