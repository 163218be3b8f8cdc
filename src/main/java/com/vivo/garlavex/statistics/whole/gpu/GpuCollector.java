/*
 * Samples GPU frequency and load on each poll into a histogram item and reads memory once at stop.
 * onStart creates a fresh item before registering with the polling manager, so the callbacks have
 * an item to fill. onStop unregisters, records memory, queues the item and drops the reference, so
 * each start and stop pair yields one item.
 */
package com.vivo.garlavex.statistics.whole.gpu;

import android.support.annotation.NonNull;

import app.gpu.GpuParser;
import app.reflect.ArrayUtils;
import app.reflect.VersionCompat;
import polling.SysPollingManager;
import polling.SysStatus;

import com.vivo.garlavex.statistics.whole.base.DataCollector;

import app.statlog.StatLog;

public class GpuCollector extends DataCollector
        implements SysPollingManager.StatusListener, VersionCompat {

    private static final int LOAD_LEVELS = 10;

    // load buckets: 10, 20, ..., 100
    static final int[] loadLevels = buildLoadLevels();

    private static int[] buildLoadLevels() {
        int[] levels = new int[LOAD_LEVELS];
        for (int i = 0; i < LOAD_LEVELS; i++) {
            levels[i] = (i + 1) * 10;
        }
        return levels;
    }

    private final int gpuIndex;
    private GpuItem gpuItem;
    private final int[] freqLevels;
    private GpuParser gpuSource;
    private SysPollingManager loadMonitor = SysPollingManager.getInstance();

    public GpuCollector(GpuParser source, int gpuIndex) {
        gpuSource = source;
        this.gpuIndex = gpuIndex;
        freqLevels = source.getFreqLevels();
    }

    private void sampleFreq() {
        int freq = gpuSource.getFreq();
        if (freq == -1) {
            return;
        }
        // Scanning from the top picks the highest level not above freq when the levels ascend;
        // e.g. levels 200, 400, 600 and freq 450 count in index 1. A freq below every level is not
        // counted.
        for (int i = freqLevels.length - 1; i >= 0; i--) {
            int level = freqLevels[i];
            if (freq >= level) {
                gpuItem.getFreqHgm()[i]++;
                break;
            }
        }
    }

    private void sampleLoad() {
        int load = gpuSource.getLoad();
        if (load == -1) {
            return;
        }
        // a load above the last bucket is ignored
        for (int i = 0; i < loadLevels.length; i++) {
            // Each load counts in the first bucket at or above it, e.g. 35 in index 3 (the 40
            // bucket).
            if (load <= loadLevels[i]) {
                gpuItem.getLoadHgm()[i]++;
                updateMaxLoad(load);
                updateAvgLoad(load);
                return;
            }
        }
    }

    private void sampleMem() {
        int mem = gpuSource.getMemory(gpuIndex);
        if (mem != -1) {
            gpuItem.setMem(mem);
        }
    }

    private void updateAvgLoad(int load) {
        // Runs after the histogram increment, so the count includes this sample; e.g. average 40
        // over 2 samples then 70 gives (80 + 70) / 3 = 50. The first sample replaces the initial
        // -1 because that value gets a weight of 0.
        int totalCount = ArrayUtils.sum(gpuItem.getLoadHgm());
        int avgLoad = load;
        if (totalCount > 0) {
            avgLoad = (gpuItem.getAvgLoad() * (totalCount - 1) + load) / totalCount;
        }
        gpuItem.setAvgLoad(avgLoad);
    }

    private void updateMaxLoad(int load) {
        if (load > gpuItem.getMaxLoad()) {
            gpuItem.setMaxLoad(load);
        }
    }

    @Override
    public void onStatus(@NonNull SysStatus status) {
        sampleFreq();
        sampleLoad();
    }

    @Override
    protected void onStart() {
        StatLog.logInfoFormatted("gpu", "onStart");
        gpuItem = new GpuItem(freqLevels.length);
        loadMonitor.registerWithInterval(this, 1);
    }

    @Override
    protected void onStop() {
        StatLog.logInfoFormatted("gpu", "onStop");
        loadMonitor.unregister(this);
        sampleMem();
        addItem(gpuItem);
        gpuItem = null;
    }
}
