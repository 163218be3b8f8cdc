/*
 * Base for GPU readers that cache load, frequency and a frequency level table and refresh them
 * lazily through subclass hooks. Each public getter first checks isUnsupported, then runs the
 * matching update hook at most once per 100 ms of elapsedRealtime, and returns the cached field
 * that the hook writes. The getters are synchronized on the instance, so no two hooks of one
 * parser run at the same time through them. Subclasses feed raw level lists into the shared table
 * through setLevels.
 */
package app.gpu;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.util.ArrayUtils;
import app.util.LogUtils;
import app.util.SdkChecks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public abstract class GpuParser implements SdkChecks {

    /**
     * Written by updateLoad and -1 until a reading succeeds.
     */
    protected volatile int load = -1;
    protected volatile int freq = -1;

    /**
     * Sorted level table, empty until setLevels accepts a non-empty array.
     */
    private volatile int[] freqLevels = {};

    /*
     * update time
     */
    private volatile long loadTime = 0;
    /**
     * Time of the last refresh attempt for each value, in elapsedRealtime ms; starting at 0 lets
     * the first call refresh.
     */
    private volatile long freqTime = 0;
    private volatile long levelsTime = 0;

    public synchronized int getFreq() {
        if (isUnsupported()) {
            LogUtils.logWtf("GpuParserFactory", "Can not find gpu freq node.");
            return -1;
        }
        final long now = SystemClock.elapsedRealtime();
        // The stamp is set before updateFreq runs, so a failed read also waits 100 ms before the
        // next try, and freq keeps its last value.
        if (now - freqTime >= 100L) {
            freqTime = now;
            updateFreq();
        }
        return freq;
    }

    public synchronized int[] getFreqLevels() {
        if (isUnsupported()) {
            LogUtils.logWtf("GpuParserFactory", "Can not find gpu freq level node.");
            return freqLevels;
        }
        final long now = SystemClock.elapsedRealtime();
        // Levels are fetched only while the table is empty, and empty results are retried at most
        // every 100 ms. Once the table is filled it is never read again.
        if (freqLevels.length <= 0 && now - levelsTime >= 100L) {
            levelsTime = now;
            updateFreqLevels();
        }
        return freqLevels;
    }

    public synchronized int getLoad() {
        if (isUnsupported()) {
            LogUtils.logWtf("GpuParserFactory", "Can not find gpu load node.");
            return -1;
        }
        final long now = SystemClock.elapsedRealtime();
        // Any value outside 0..100, including the initial -1, is reported as 2; e.g. a load of 150
        // returns 2, and a load of 37 returns 37.
        if (now - loadTime >= 100L) {
            loadTime = now;
            updateLoad();
        }
        /*
         * 全部默认为2
         */
        return load <= 100 && load >= 0 ? load : 2;
    }

    /**
     * Ignores pid and returns -1; subclasses that have a memory source override it.
     */
    public synchronized int getMemory(int pid) {
        LogUtils.logWtf("GpuParserFactory", "Can not find gpu memory node.");
    	return -1;
    }   

    public abstract boolean isUnsupported();

    protected abstract void updateLoad();

    protected abstract void updateFreq();

    protected abstract void updateFreqLevels();

    final void setLevelsFromList(@NonNull ArrayList<Integer> tmp) {
        setLevels(ArrayUtils.toIntArray(tmp));
    }

    /**
     * Sorts the caller's array in place; null or empty input leaves the current table untouched.
     */
    final void setLevels(@Nullable int[] tmp) {
        if (ArrayUtils.isIntArrayEmpty(tmp)) return;
        Arrays.sort(tmp);
        final int length = tmp.length;
        if (length <= 10) {
            freqLevels = tmp;
        } else {
            final int min = tmp[0];
            final int iterate = tmp[length - 1];
            /*
             * 等间距分成9份
             */
            final int levelNumberMinusOne = 10 - 1;
            // More than ten values are cut to ten evenly spaced ones from min to max, and integer
            // division puts the remainder into the last gap. E.g. min 300 and max 905 give span
            // 67, so the levels are 300, 367, ..., 836, then 905.
            final int span = (iterate - min) / levelNumberMinusOne;
            freqLevels = new int[10];
            for (int index = 0; index < levelNumberMinusOne; index++) {
                freqLevels[index] = min + span * index;
            }
            freqLevels[levelNumberMinusOne] = iterate;
        }
    }

    /**
     * Sorts cache entries by ascending updateTime, so the newest end up last.
     */
    static class TimeComparator implements Comparator<Map.Entry<Integer, CacheEntry>> {
        @Override
        public int compare(Map.Entry<Integer, CacheEntry> lhs, Map.Entry<Integer, CacheEntry> rhs) {
            return Long.compare(lhs.getValue().updateTime, rhs.getValue().updateTime);
        }
    }

    /**
     * Per-process memory cache slot: usage is a percentage, and isNew stays set until markUpdated
     * runs.
     */
    @SuppressWarnings("WeakerAccess")
    static class CacheEntry {
        long updateTime;
        int usage;
        boolean isNew = true;

        void markUpdated(long now) {
            updateTime = now;
            isNew = false;
        }

        @NonNull
        @Override
        public String toString() {
            return "{" +
                    "updateTime=" + updateTime +
                    ", usage=" + usage +
                    ", isNew=" + isNew +
                    '}';
        }
    }
}
