/*
 * Collects one CPU statistics item per session. onStart builds a fresh CpuItem, registers for
 * polling, snapshots the per-frequency time counters and primes the thread load parser. Each
 * onStatus callback then folds a level value, per-core loads and thread loads into that item.
 * onStop stores the frequency-time difference since the snapshot, passes the item to addItem and
 * resets the parser. The item field is shared by the lifecycle methods and the polling callback.
 */
package com.vivo.garlavex.statistics.whole.cpu;

import android.support.annotation.NonNull;

import app.garlavex.ResourceControlManager;
import app.statlog.StatLog;
import com.vivo.garlavex.statistics.whole.base.DataCollector;
import cpu.monitor.CpuFreqStats;
import cpu.monitor.CpuLoadTracker;
import cpu.monitor.ThreadLoadParser;
import polling.SysPollingManager;
import polling.SysStatus;
import stats.GameProcessInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CpuCollector extends DataCollector implements SysPollingManager.StatusListener {

    private SysPollingManager pollingManager = SysPollingManager.getInstance();
    private ResourceControlManager resourceManager = ResourceControlManager.getInstance();
    private CpuLoadTracker cpuLoadTracker = CpuLoadTracker.getInstance();

    private int slot;
    private HashMap<String, HashMap<String, Integer>> startFreqTime = null;
    private CpuItem item = null;
    private ThreadLoadParser threadLoadParser;

    public CpuCollector(int slot) {
        this.slot = slot;
        this.threadLoadParser = new ThreadLoadParser(slot);
    }

    /**
     * Returns null when there is no process info for the slot or neither ID is positive; otherwise
     * a list of the positive IDs, with the getSlot value first.
     */
    private List<Integer> buildThreadIds() {
        List<Integer> threadIds = null;
        GameProcessInfo processInfo = resourceManager.getGameProcess(slot);
        if (processInfo != null) {
            int slotThrId = processInfo.getSlot();
            int pidNumThrId = processInfo.getPidNum();
            if (slotThrId > 0) {
                threadIds = new ArrayList<>(2);
                threadIds.add(slotThrId);
            }
            if (pidNumThrId> 0) {
                if (threadIds == null) {
                    threadIds = new ArrayList<>(1);
                }
                threadIds.add(pidNumThrId);
            }
        }
        return threadIds;
    }

    @Override
    public void onStatus(@NonNull SysStatus status) {
        item.setFls(status.getGpuFreq());
        item.updateLoad(cpuLoadTracker.getCpuLoads());
        item.updateThrInfo(threadLoadParser.computeLoads());
    }

    @Override
    protected void onStart() {
        StatLog.info("cpu", "onStart");
        item = new CpuItem();
        // Registration comes after item is created, since onStatus dereferences item without a
        // null check.
        pollingManager.register(this);
        startFreqTime = CpuFreqStats.readTimeInStateAll();
        threadLoadParser.setThreadIds(buildThreadIds());
        threadLoadParser.refresh();
    }

    @Override
    protected void onStop() {
        StatLog.info("cpu", "onStop");
        // Unregistering before item is cleared below keeps a late callback from reaching a null
        // item.
        pollingManager.unregister(this);
        item.setPerFreqTime(CpuFreqStats.diffTimeInState(
                startFreqTime, CpuFreqStats.readTimeInStateAll()));
        addItem(item);
        threadLoadParser.reset();
        item = null;
    }
}
