/*
 * Takes one memory snapshot when collection stops. The PSS of the process whose id was given at
 * construction and the device's available memory go into a MemoryItem, which is handed to addItem.
 * Nothing is recorded at start.
 */
package com.vivo.garlavex.statistics.whole.memory;

import android.app.ActivityManager;

import app.base.BaseApplication;
import app.statlog.StatLog;
import app.memory.ProcessMemoryReader;
import com.vivo.garlavex.statistics.whole.base.DataCollector;

public class MemoryCollector extends DataCollector {

    private int pid;

    public MemoryCollector(int pid) {
        this.pid = pid;
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {
        StatLog.logInfoFormatted("mem", "onStop");
        ActivityManager am = BaseApplication.getActivityManager();

        // Without the ActivityManager, this stop adds no item.
        if (am == null) {
            StatLog.logDebugFormatted("mem", "ActivityManager is Null");
            return;
        }
        MemoryItem item = new MemoryItem();

        // The log labels the result MB, so the reader's value is treated as KB. Integer division
        // truncates, e.g. 1536 becomes 1.
        int pss = ProcessMemoryReader.getPss(BaseApplication.getContext(), pid) / 1024;
        StatLog.logInfoFormatted("mem", "Pid: " + pid + ", memory: " + pss + "MB");
        item.setGame(pss);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // availMem is in bytes, so two divisions give whole MB.
        item.setAvail(mi.availMem / 1024 / 1024);
        addItem(item);
    }
}
