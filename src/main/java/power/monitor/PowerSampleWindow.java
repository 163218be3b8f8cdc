/*
 * Keeps current samples keyed by elapsedRealtime and reports their mean over roughly the last five
 * seconds. addSample stores the value, then pruneSamples drops stale entries and recomputes the
 * average that getAverage returns.
 */
package power.monitor;

import android.os.SystemClock;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

class PowerSampleWindow implements PowerSampler {
    /**
     * Static, so every instance shares one sample set. Two samples in the same millisecond keep
     * only the later value.
     */
    private static LongSparseArray samples = new LongSparseArray();
    private int currentSample = 0;
    private int averageCurrent = 0;

    private void pruneSamples() {
        long aliveThreshold = 0;
        List<Long> staleTimestamps = new ArrayList<>();
        int totalValid = 0;
        int count = 0;
        aliveThreshold = SystemClock.elapsedRealtime();
        for (int i = 0; i < samples.size(); i++) {
            long timestamp = samples.keyAt(i);
            // REMOVE STALE SAMPLE
            if ((aliveThreshold - timestamp) > (5000 - 10)) {
                staleTimestamps.add(timestamp);
            } else {
                int value = (int) samples.get(timestamp);
                totalValid += value;
                count += 1;
            }
        }
        if (count <= 0) {
            averageCurrent = 0;
        } else {
            // Integer mean of the samples kept, the new one included: 1000, 1200 and 1400 give
            // 1200.
            averageCurrent = totalValid / count;
        }
        // Deletion waits until after the scan so indexes stay valid while iterating; a sample is
        // stale when it is older than 4990 ms.
        for (Long timestamp : staleTimestamps) {
            samples.delete(timestamp);
        }
    }

    @Override
    public void addSample(int current) {
        long now = SystemClock.elapsedRealtime();
        samples.put(now, current);
        this.currentSample = current;
        pruneSamples();
    }

    @Override
    public int getAverage() {
        return averageCurrent;
    }

    @Override
    public int getWindowMs() {
        return 5000;
    }
}
