/*
 * Caches GPU readings for a subclass that knows the device nodes. Each public getter first checks
 * isUnavailable, then calls the matching abstract update method at most once per 100 ms of elapsed
 * realtime, and returns the cached field. Subclasses write load and freq directly, and pass raw
 * frequency lists to applyFreqLevelList or applyFreqLevels, which sort them and cap them at ten
 * levels. The getters are synchronized, so updates run through them for one instance never
 * overlap.
 */
package app.gpu2;

import android.os.SystemClock;

import app.util.ArrayUtils;
import app.util.LogUtils;
import app.util.SdkChecks;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class GpuLoadParser implements SdkChecks {
    protected volatile int load = -1;
    protected volatile int freq = -1;
    private volatile int[] freqLevels = new int[0];
    private volatile long lastLoadTime = 0;
    private volatile long lastFreqTime = 0;
    private volatile long lastLevelsTime = 0;

    /**
     * Refreshes through updateFreq and returns the cached freq value, not load. The result is -1
     * when the node is unavailable, and also until a subclass has set freq.
     */
    public synchronized int getLoad() {
        if (isUnavailable()) {
            LogUtils.logWtf("GpuParserFactory", "Can not find gpu freq node.");
            return -1;
        }

        long time = SystemClock.elapsedRealtime();
        if (time - lastFreqTime >= 100L) {
            lastFreqTime = time;
            updateFreq();
        }
        return freq;
    }

    public synchronized int[] getFreqLevels() {
        if (isUnavailable()) {
            LogUtils.logWtf("GpuParserFactory", "Can not find gpu freq level node.");
            // Returns the current levels, which start as an empty array rather than null.
            return freqLevels;
        }

        long time = SystemClock.elapsedRealtime();
        // Levels are fetched only while the array is still empty. Once a non-empty set is applied
        // it stays fixed.
        if (freqLevels.length <= 0 && time - lastLevelsTime >= 100L) {
            lastLevelsTime = time;
            updateFreqLevels();
        }
        return freqLevels;
    }

    public synchronized int getFreq() {
        if (isUnavailable()) {
            LogUtils.logWtf("GpuParserFactory", "Can not find gpu load node.");
            return -1;
        }

        long time = SystemClock.elapsedRealtime();
        if (time - lastLoadTime >= 100L) {
            lastLoadTime = time;
            updateLoad();
        }
        // Any load outside 0..100, including the initial -1 before a successful read, is reported
        // as 2.
        return load <= 100 && load >= 0 ? load : 2;
    }

    protected abstract void updateLoad();

    protected abstract void updateFreq();

    protected abstract void updateFreqLevels();

    public abstract boolean isUnavailable();

    final void applyFreqLevelList(ArrayList freqLevelList) {
        applyFreqLevels(ArrayUtils.toIntArray(freqLevelList));
    }

    final void applyFreqLevels(int[] levelsIn) {
        if (ArrayUtils.isIntArrayEmpty(levelsIn)) return;

        // Sorts the caller's array in place. With ten or fewer entries that same array becomes
        // freqLevels.
        Arrays.sort(levelsIn); // lowest -> highest
        final int length = levelsIn.length;

        if (length <= 10) {
            freqLevels = levelsIn;
            return;
        }

        // Reduce to 10 evenly spaced levels.
        final int maxFreq = levelsIn[length - 1];
        final int minFreq = levelsIn[0];
        final int limitedLevelCount = 9;
        // Example: twelve levels from 100 to 1005 give step 900 / 9 = 100. That produces 100, 200,
        // ..., 900 and then 1005, so integer division can leave the last gap wider.
        final int step = (maxFreq - minFreq) / limitedLevelCount;

        freqLevels = new int[limitedLevelCount + 1];
        for (int i = 0; i < limitedLevelCount; ++i) {
            freqLevels[i] = minFreq + i * step;
        }
        freqLevels[limitedLevelCount] = maxFreq;
    }
}
