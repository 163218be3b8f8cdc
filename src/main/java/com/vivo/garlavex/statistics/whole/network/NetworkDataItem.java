/*
 * Accumulates a session's network statistics under the "network" tag: the network class, whether
 * the network changed, a time-weighted average latency, and per-level sample counts and durations
 * indexed like NetworkCollector.LATENCY_LEVELS. The collector feeds it through onCount,
 * onAvgLatency and onDuration. merge folds another item in, weighting each item's average by its
 * total duration.
 */
package com.vivo.garlavex.statistics.whole.network;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.vivo.garlavex.statistics.whole.base.DataItem;

import java.util.Arrays;

@Keep
class NetworkDataItem extends DataItem {

    /**
     * -1 until setType is called.
     */
    private int type = -1;
    private boolean changed = false;
    private int avgLatency;
    private long[] durationList;
    private int[] countList;

    NetworkDataItem() {
        super("network");
        durationList = new long[NetworkCollector.LATENCY_LEVELS.length];
        countList = new int[NetworkCollector.LATENCY_LEVELS.length];
    }

    void setType(int type) {
        this.type = type;
    }

    void setChanged(boolean changed) {
        this.changed = changed;
    }

    // Weights the average latency by the time spent at each sample
    void onAvgLatency(int latency, long duration) {
        // A zero duration replaces the average with this latency, which is how the first sample
        // seeds it.
        if (duration == 0) {
            avgLatency = latency;
            return;
        }
        // total is the time already weighted into avgLatency. The collector calls this before
        // onDuration, so total excludes the current interval. For example, an average of 100 over
        // 2000 ms plus 400 for 1000 ms gives (200000 + 400000) / 3000 = 200.
        long total = 0;
        for (long d : durationList) {
            total += d;
        }
        long last = avgLatency * total;
        long current = latency * duration;
        // The float arithmetic avoids integer division, and the cast back truncates toward zero.
        avgLatency = (int) ((last + current) * 1f / (total + duration));
    }

    void onDuration(int level, long dur) {
        durationList[level] += dur;
    }

    void onCount(int level) {
        countList[level]++;
    }

    @Override
    public void merge(DataItem item) {
        // Items of any other type are ignored.
        if (item instanceof NetworkDataItem) {
            NetworkDataItem itemNet = (NetworkDataItem) item;
            this.type = itemNet.type;
            // changed stays true once either side saw a change, while type takes the incoming
            // value.
            this.changed |= itemNet.changed;
            long before = 0;
            long cur = 0;
            for (int i = 0; i < NetworkCollector.LATENCY_LEVELS.length; i++) {
                cur += itemNet.durationList[i];
                before += this.durationList[i];
                this.durationList[i] += itemNet.durationList[i];
                this.countList[i] += itemNet.countList[i];
            }
            // Each average is weighted by its own total duration, and when both totals are zero
            // the existing average is kept. For example, 100 over 3000 ms and 300 over 1000 ms
            // give (300000 + 300000) / 4000 = 150.
            long total = before + cur;
            if (total > 0) {
                long lastLat = this.avgLatency * before;
                long cLat = itemNet.avgLatency * cur;
                this.avgLatency = (int) ((lastLat + cLat) * 1f / total);
            }
        }
    }

    public int getAvgLatency() {
        return avgLatency;
    }

    public long[] getDurationList() {
        return durationList;
    }

    public int[] getCountList() {
        return countList;
    }

    public boolean isChanged() {
        return changed;
    }

    public int getType() {
        return type;
    }

    @Override
    public @NonNull String toString() {
        return "{ type: " + type
                + ",\n\tchanged: " + changed
                + ",\n\tavgLatency: " + avgLatency
                + ",\n\tdurationList: " + Arrays.toString(durationList)
                + ",\n\tcountList: " + Arrays.toString(countList)
                + " }";
    }
}
