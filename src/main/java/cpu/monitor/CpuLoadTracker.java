/*
 * Samples aggregate and per-core jiffy counters from proc/stat and turns consecutive samples into
 * load fractions. One shared instance holds the previous snapshot and the loads array. getCpuLoads
 * stores a baseline on its first call; after that, no more often than every 100 ms, it reads a new
 * snapshot, recomputes loads against the old one and keeps the new one. The aggregate total change
 * recorded there is also the divisor calcRatio applies to other jiffy differences, such as
 * per-thread times.
 */
package cpu.monitor;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.LogUtils;
import app.fileio.FileUtils;

public class CpuLoadTracker {
    /**
     * Group 1 is a whitespace character for the aggregate line or a single digit 0-7 for a core
     * line.
     */
    private static final Pattern CPU_LINE_PATTERN = Pattern.compile("cpu(\\s|[0-7])", Pattern.CASE_INSENSITIVE);
    private static CpuLoadTracker INSTANCE = new CpuLoadTracker();
    /**
     * Callers receive this same array, and it is overwritten in place on each recompute.
     */
    private final float[] loads = new float[9];
    // milliseconds since boot, including time spent in sleep
    private volatile long lastReadTime = 0;
    /**
     * Aggregate total jiffies between the last two snapshots. It stays 0 until the first
     * recompute, and calcRatio divides by it.
     */
    private volatile long totalDelta = 0;
    private CpuSnapshot lastSnapshot = null;

    private CpuLoadTracker() {
    }

    private void computeLoads(@NonNull CpuSnapshot last, @NonNull CpuSnapshot current) {
        totalDelta = current.total[8] - last.total[8];
        for (int i = 0; i < current.total.length; i++) {
            // A core whose idle count did not rise, or rose by at least its total, gets 0 instead
            // of a ratio.
            loads[i] = current.hasBusyChange(last, i) ? current.loadOf(last, i) : 0.0F;
        }
    }

    @Nullable
    private CpuSnapshot readSnapshot() {
        List<String> lines = FileUtils.readTrimmedLines("proc/stat");
        if (lines == null) {
            return null;
        }
        CpuSnapshot snapshot = new CpuSnapshot();
        // Only the first nine lines are scanned, enough for the aggregate line plus cores 0-7.
        // Cores not found keep zero counters.
        for (int i = 0; i < 9 && i < lines.size(); i++) {
            String line = lines.get(i);
            Matcher matcher = CPU_LINE_PATTERN.matcher(line);
            if (!matcher.find()) {
                continue;
            }
            if (" ".equals(matcher.group(1))) {
                parseCpuLine(snapshot, line, 8);
            } else {
                String cpuIndex = matcher.group(1);
                Objects.requireNonNull(cpuIndex);
                parseCpuLine(snapshot, line, Integer.parseInt(cpuIndex));
            }
        }
        return snapshot;
    }

    public static CpuLoadTracker getInstance() {
        return INSTANCE;
    }

    private void parseCpuLine(CpuSnapshot snapshot, String cpuLine, int order) {
        // Fields 1-7 after the label are summed as the total, and field 4 is taken as idle. For
        // "cpu 10 0 5 80 2 0 3" the total is 100 and idle is 80.
        String[] values = cpuLine.split("\\s+");
        if (values.length <= 7) {
            return;
        }
        try {
            for (int t = 1; t <= 7; t++) {
                snapshot.total[order] += Long.parseLong(values[t]);
            }
            snapshot.idle[order] = Long.parseLong(values[4]);
        } catch (NumberFormatException e) {
            LogUtils.logError("StatUtils", "Cpu time info is wrong", e);
        }
    }

    /**
     * The result is (numerator - denominator) / totalDelta, so the first argument is the newer
     * count and the second the older. When totalDelta is 0, float division yields infinity or NaN
     * rather than throwing.
     */
    float calcRatio(long numerator, long denominator) {
        return (numerator - denominator) * 1.0F / totalDelta;
    }

    public int getCpuLoadPercent() {
        float[] loads = getCpuLoads();
        int percent = (int) (loads[8] * 100f);
        // Out-of-range values, including 0 before a second sample exists, are reported as 5.
        if(percent > 100 || percent <= 0) {
            return 5;
        }
        return percent;
    }

    // per-core loads in [0-7], overall load in [8]
    @NonNull
    public synchronized float[] getCpuLoads() {
        long newTime = SystemClock.elapsedRealtime();
        if (isFirstRead()) {
            LogUtils.logDebug("StatUtils", "The first time read CPU information");
            lastReadTime = newTime;
            // On the first call there is no delta yet, so the zeroed loads come back. If this read
            // fails, lastSnapshot stays null and a later call only stores the next snapshot.
            lastSnapshot = readSnapshot();
            return loads;
        }
        // not change in 0.1s
        long delta = newTime - lastReadTime;
        if (delta < 100) {
            return loads;
        } else {
            // The timestamp advances even if the read below fails, so the next attempt also waits
            // 100 ms.
            lastReadTime = newTime;
        }
        CpuSnapshot newSnapshot = readSnapshot();
        if (newSnapshot == null) {
            LogUtils.logWtf("StatUtils", "Current information not obtained, return last info.");
            return loads;
        }
        if (this.lastSnapshot == null) {
            lastSnapshot = newSnapshot;
            return loads;
        }
        computeLoads(this.lastSnapshot, newSnapshot);
        // The new snapshot becomes the baseline only after loads were computed against the old
        // one.
        lastSnapshot = newSnapshot;
        return loads;
    }

    /**
     * True before any recompute and whenever aggregate jiffies did not move. In either case
     * calcRatio has no usable divisor.
     */
    boolean hasNoTotalDelta() {
        return totalDelta == 0;
    }

    public boolean isFirstRead() {
        return lastReadTime == 0;
    }

    private static class CpuSnapshot {
        final long[] total = new long[9];
        final long[] idle = new long[9];

        /**
         * The local named busy is actually the idle difference, so the result is 1 - idle/total:
         * idle 80 of total 100 gives 0.2. hasBusyChange guarantees total is positive first.
         */
        float loadOf(CpuSnapshot other, int cpuId) {
            long total = this.total[cpuId] - other.total[cpuId];
            long busy = this.idle[cpuId] - other.idle[cpuId];
            return (1.0f - busy * 1.0f / total);
        }

        boolean hasBusyChange(CpuSnapshot other, int cpuId) {
            long deltaTotal = this.total[cpuId] - other.total[cpuId];
            long deltaBusy = this.idle[cpuId] - other.idle[cpuId];
            return deltaBusy > 0 && deltaTotal > deltaBusy;
        }

        @Override
        @NonNull
        public String toString() {
            return "{total=" + Arrays.toString(total) + ", idle=" + Arrays.toString(idle) + '}';
        }
    }




}
