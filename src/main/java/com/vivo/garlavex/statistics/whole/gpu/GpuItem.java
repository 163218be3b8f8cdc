/*
 * A data item tagged "gpu" holding frequency and load histograms plus average load, peak load and
 * memory, where -1 in a scalar field means no value yet. The frequency histogram length comes from
 * the caller, while the load histogram always matches the ten shared load buckets.
 */
package com.vivo.garlavex.statistics.whole.gpu;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.vivo.garlavex.statistics.whole.base.DataItem;

import java.util.Arrays;

import app.reflect.ArrayUtils;
import app.reflect.VersionCompat;

@Keep
class GpuItem extends DataItem implements VersionCompat {

    /**
     * Starts at -1, which the first load sample replaces and which merge treats as having no
     * average.
     */
    private int avgLoad = -1;
    private int[] freqHgm;
    private int[] loadHgm = new int[GpuCollector.loadLevels.length];
    private int maxLoad = -1;
    private int mem = -1;

    GpuItem(int maxFreqLevelCount) {
        super("gpu");
        freqHgm = new int[maxFreqLevelCount];
    }

    public int getAvgLoad() {
        return avgLoad;
    }

    public int[] getFreqHgm() {
        return freqHgm;
    }

    public int[] getLoadHgm() {
        return loadHgm;
    }

    public int getMaxLoad() {
        return maxLoad;
    }

    public int getMem() {
        return mem;
    }

    @Override
    protected void merge(DataItem item) {
        // The incoming item must be a GpuItem; any other type makes this cast throw.
        GpuItem gpuItem = (GpuItem) item;
        // Weighted by each side's load sample count, taken before the histograms are added. E.g.
        // 40 over 3 samples with 70 over 1 gives (120 + 70) / 4 = 47. An incoming average of
        // -1 is skipped.
        if (gpuItem.avgLoad >= 0) {
            if (avgLoad >= 0) {
                int total = ArrayUtils.sum(loadHgm);
                int other = ArrayUtils.sum(gpuItem.loadHgm);
                int sum = total + other;
                if (sum > 0) {
                    avgLoad = (avgLoad * total + gpuItem.avgLoad * other) / sum;
                }
            } else {
                avgLoad = gpuItem.avgLoad;
            }
        }
        // The histograms are added element by element over this item's lengths, only after the
        // average has been weighted.
        for (int i = 0; i < freqHgm.length; i++) {
            freqHgm[i] += gpuItem.freqHgm[i];
        }
        for (int i = 0; i < loadHgm.length; i++) {
            loadHgm[i] += gpuItem.loadHgm[i];
        }
        // The peak keeps the larger side; memory takes the incoming value when it is positive, so
        // a later item's reading replaces an earlier one.
        if (gpuItem.maxLoad > maxLoad) {
            setMaxLoad(gpuItem.maxLoad);
        }
        if (gpuItem.mem > 0) {
            mem = gpuItem.mem;
        }
    }

    void setAvgLoad(int avgLoad) {
        this.avgLoad = avgLoad;
    }

    void setMaxLoad(int maxLoad) {
        this.maxLoad = maxLoad;
    }

    void setMem(int mem) {
        this.mem = mem;
    }

    @NonNull
    @Override
    public String toString() {
        return "{ avgLoad: " + avgLoad
                + ",\n\tmaxLoad: " + maxLoad
                + ",\n\tmem: " + mem
                + ",\n\tfreqHgm: " + Arrays.toString(freqHgm)
                + ",\n\tloadHgm: " + Arrays.toString(loadHgm) + " }";
    }
}
