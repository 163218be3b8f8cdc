/*
 * Accumulates one session's CPU statistics and merges them across sessions. Per-core loads land in
 * CoreUsage entries keyed cpu0 to cpu7, where each sample bumps one load bucket and updates a
 * running average. Thread loads are kept per thread name, the level value keeps its maximum, and
 * per-frequency times are set once from outside. merge combines another item into this one, and
 * the public getters produce the reported views, with the thread map trimmed to its five heaviest
 * entries.
 */
package com.vivo.garlavex.statistics.whole.cpu;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.ArrayMap;

import app.reflect.ArrayUtils;
import app.reflect.FormatUtils;
import app.reflect.VersionCompat;
import com.alibaba.fastjson.annotation.JSONField;
import com.vivo.garlavex.statistics.whole.base.DataItem;
import cpu.monitor.ThreadLoad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Keep
class CpuItem extends DataItem implements VersionCompat {
    private static final int MAX_THREAD_SIZE = 5;
    private static final String CPU_FMT = "cpu%d";
    private static final int CPU_LOAD_SCALE = 2;

    static final int BIG_CORE_MARK = 4;
    static final float[] BIG_CPU_SCOPE = new float[]{0.30f, 0.50f, 0.70f, 0.90f, 1.00f};
    static final float[] SMALL_CPU_SCOPE = new float[]{0.50f, 0.75f, 1.00f};

    /**
     * Filled with the keys cpu0 to cpu7 by the mCpuUsageMap initializer, so its entries stay null
     * until the first CpuItem is built.
     */
    private static final String[] CORES = new String[8];

    CpuItem() {
        super("cpu");
    }

    // Weighted average of both loads, weighted by their sample counts.
    private void mergeAvgLoad(Map<String, CoreUsage> usage) {
        CoreUsage uA, uB;
        int sA, sB, sT;
        for (String core: CORES) {
            uA = mCpuUsageMap.get(core);
            uB = usage.get(core);
            if (uA == null || uB == null) {
                continue;
            }
            // Counts are read before mergeLoadScope adds them together; for example, loads of 0.50
            // over 2 samples and 0.80 over 1 sample give (1.00 + 0.80) / 3 = 0.60.
            sA = ArrayUtils.sum(uA.scope);
            sB = ArrayUtils.sum(uB.scope);
            sT = sA + sB;
            if (sT > 0) {
                uA.load = (uA.load * sA + uB.load * sB) / sT;
                uA.load = FormatUtils.roundFloat(uA.load, CPU_LOAD_SCALE);
            }
        }
    }

    private void mergeLoadScope(Map<String, CoreUsage> usage) {
        CoreUsage uA, uB; int[] sA, sB;
        for (String core: CORES) {
            uA = mCpuUsageMap.get(core);
            uB = usage.get(core);
            if (uA == null || uB == null) {
                continue;
            }
            sA = uA.scope; sB = uB.scope;
            // Arrays for the same core come from CoreUsage built with the same index, so both have
            // the same length.
            for (int i = 0; i < sB.length; i++) {
                sA[i] += sB[i];
            }
        }
    }

    private void mergePerFreqTime(@Nullable HashMap<String, HashMap<String, Integer>> perFreqTimeB) {
        // Nothing is adopted when this item has no times; only frequencies present in both maps
        // are summed, and keys found only in the other map are dropped.
        if (mPerFreqTime == null || perFreqTimeB == null) {
            return;
        }
        Integer whenB;
        for (Map.Entry<String, HashMap<String, Integer>> entry: mPerFreqTime.entrySet()) {
            HashMap<String, Integer> perFreqB = perFreqTimeB.get(entry.getKey());
            if (perFreqB == null) {
                continue;
            }
            HashMap<String, Integer> perFreq = entry.getValue();
            for (Map.Entry<String, Integer> iter: perFreq.entrySet()) {
                whenB = perFreqB.get(iter.getKey());
                if (whenB == null) {
                    continue;
                }
                perFreq.put(iter.getKey(), iter.getValue() + whenB);
            }
        }
    }

    private void mergeThrLoad(@NonNull Map<String, ThreadLoad> loads) {
        Set<String> names = new HashSet<>();
        names.addAll(mThrInfoMap.keySet());
        names.addAll(loads.keySet());
        ThreadLoad loadA, loadB;
        // Walks the union of names: names only in the other map take its ThreadLoad object as is,
        // while shared names add the other's load and sample count.
        for (String name: names) {
            loadA = mThrInfoMap.get(name);
            loadB = loads.get(name);
            if (loadA == null) {
                if (loadB != null) {
                    mThrInfoMap.put(name, loadB);
                }
            } else if (loadB != null) {
                loadA.addSample(loadB.load, loadB.times);
            }
        }
    }

    // Running average; the scope count already includes the new sample.
    private void onAvgLoad(float load, CoreUsage usage) {
        // Example: after the third sample, a previous average of 0.40 and a new load of 0.70 give
        // (0.40 * 2 + 0.70) / 3 = 0.50, rounded to CPU_LOAD_SCALE places.
        int count = ArrayUtils.sum(usage.scope);
        usage.load = FormatUtils.roundFloat(count > 0 ?
                (usage.load * (count - 1) + load) / count : load, CPU_LOAD_SCALE);
    }

    private void onLoadScope(int index, float load, int[] scope) {
        // Each sample increments the first bucket whose upper bound is at least the load: on big
        // core 5, a load of 0.60 passes 0.30 and 0.50 and lands in bucket 2 (up to 0.70). A load
        // above 1.00 matches no bucket and is not counted.
        if (index < BIG_CORE_MARK) {
            for (int i = 0; i < SMALL_CPU_SCOPE.length; i++) {
                if (load <= SMALL_CPU_SCOPE[i]) {
                    if (scope.length > i) {
                        scope[i]++;
                    }
                    break;
                }
            }
        } else {
            for (int i = 0; i < BIG_CPU_SCOPE.length; i++) {
                if (load <= BIG_CPU_SCOPE[i]) {
                    if (scope.length > i) {
                        scope[i]++;
                    }
                    break;
                }
            }
        }
    }

    public float[] getAvgLoad() {
        // Entries for cores without usage stay 0.
        float[] loadMap = new float[8];
        CoreUsage usage;
        for (int i = 0; i < 8; i++) {
            usage = mCpuUsageMap.get(CORES[i]);
            if (usage != null) {
                loadMap[i] = usage.load;
            }
        }
        return loadMap;
    }

    public Map<String, int[]> getCpuLoad() {
        Map<String, int[]> map = new HashMap<>(8);
        for (Map.Entry<String, CoreUsage> usage: mCpuUsageMap.entrySet()) {
            // The map holds the live scope arrays, not copies.
            map.put(usage.getKey(), usage.getValue().scope);
        }
        return map;
    }

    public int getFls() {
        return foregroundLevel;
    }

    public HashMap<String, HashMap<String, Integer>> getPerFreqTime() {
        return mPerFreqTime;
    }

    public Map<String, Float> getThrLoad() {
        Map<String, Float> map = new HashMap<>();
        // With more than MAX_THREAD_SIZE threads, entries are sorted by load in descending order
        // and only the first five are reported.
        if (mThrInfoMap.size() <= MAX_THREAD_SIZE) {
            for (Map.Entry<String, ThreadLoad> entry : mThrInfoMap.entrySet()) {
                map.put(entry.getKey(), entry.getValue().load);
            }
        } else {
            List<Map.Entry<String, ThreadLoad>> list = new ArrayList<>(mThrInfoMap.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, ThreadLoad>>() {
                @Override
                public int compare(Map.Entry<String, ThreadLoad> o1, Map.Entry<String, ThreadLoad> o2) {
                    return Float.compare(o2.getValue().load, o1.getValue().load);
                }
            });
            for (Map.Entry<String, ThreadLoad> entry : list.subList(0, MAX_THREAD_SIZE)) {
                map.put(entry.getKey(), entry.getValue().load);
            }
        }
        return map;
    }

    void setFls(int fls) {
        // Keeps the largest value seen; starting from -1, any larger level replaces it, and
        // merging keeps the maximum across items.
        if (foregroundLevel < fls) {
            foregroundLevel = fls;
        }
    }

    public void setPerFreqTime(@Nullable HashMap<String, HashMap<String, Integer>> perFreqTime) {
        mPerFreqTime = perFreqTime;
    }

    @NonNull
    @Override
    public String toString() {
        return "{ fls: " + foregroundLevel + ",\n" +
                "\tmCpuUsageMap: " + mCpuUsageMap.toString() + ",\n" +
                "\tmPerFreqTime: " + mPerFreqTime + ",\n" +
                "\tmThrInfoMap: " + mThrInfoMap.toString() + " }";
    }

    void updateLoad(float[] loads) {
        for (int i = 0; i < loads.length; i++) {
            updateLoad(i, loads[i]);
        }
    }

    void updateThrInfo(List<ThreadLoad> threadLoads) {
        if (threadLoads != null) {
            for (final ThreadLoad load: threadLoads) {
                updateThrInfo(load.tid, load.name, load.load);
            }
        }
    }

    private void updateLoad(int index, float load) {
        // Only eight cores are tracked; loads for higher indices are dropped.
        if (index >= 8) {
            return;
        }
        String key = String.format(Locale.US, CPU_FMT, index);
        CoreUsage usage = mCpuUsageMap.get(key);
        if (usage != null) {
            // The bucket must be incremented before onAvgLoad, whose count assumes the new sample
            // is already included.
            onLoadScope(index, load, usage.scope);
            onAvgLoad(load, usage);
        }
    }

    private void updateThrInfo(int pid, String name, float load) {
        // Non-positive loads are ignored. Entries are keyed by name, so threads that share a name
        // share one entry, which keeps the first tid seen.
        if (load <= 0) {
            return;
        }
        ThreadLoad threadLoad = mThrInfoMap.get(name);
        if (threadLoad != null) {
            threadLoad.addSample(load, 1);
        } else {
            threadLoad = new ThreadLoad(pid, name, load);
            mThrInfoMap.put(name, threadLoad);
        }
    }

    /**
     * Anonymous HashMap whose initializer creates one CoreUsage per core index; it is kept out of
     * JSON output and exposed through getAvgLoad and getCpuLoad instead.
     */
    @JSONField(serialize = false)
    private
    Map<String, CoreUsage> mCpuUsageMap = new HashMap<String, CoreUsage>(8) {
        {
            for (int i = 0; i < 8; i++) {
                CORES[i] = String.format(Locale.US, CPU_FMT, i);
                put(CORES[i], new CoreUsage(i));
            }
        }
    };

    @Nullable
    private
    HashMap<String, HashMap<String, Integer>> mPerFreqTime = null;

    /**
     * Kept out of JSON output; getThrLoad reports it instead.
     */
    @JSONField(serialize = false)
    private Map<String, ThreadLoad> mThrInfoMap = new ArrayMap<>();

    private int foregroundLevel = -1;

    @Override
    protected void merge(DataItem other) {
        // The cast throws ClassCastException if other is not a CpuItem.
        CpuItem iter = (CpuItem) other;
        mergeThrLoad(iter.mThrInfoMap);
        // mergeAvgLoad has to run before mergeLoadScope, since it weights each average by that
        // item's own bucket counts; if the calls were swapped, this item's count would already
        // include the other's.
        mergeAvgLoad(iter.mCpuUsageMap);
        mergeLoadScope(iter.mCpuUsageMap);
        mergePerFreqTime(iter.mPerFreqTime);
        setFls(iter.foregroundLevel);
    }
}
