/*
 * Computes CPU usage by diffing two snapshots of the per-CPU time counters in the stat file.
 * getCpuUsage takes a baseline on its first call, then at most once per 100 ms reads a new
 * snapshot, turns the idle and total deltas into a busy fraction per slot and keeps the new
 * snapshot as the next baseline. Slots 0 to 7 are single cores and slot 8 is the aggregate cpu
 * line; results live in one array that is returned to callers and overwritten by later samples.
 */
package cpu.monitor;

import android.os.SystemClock;

import app.fileio.FileUtils;
import app.util.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuUsageSampler {

    private static class CpuTimeSnapshot {
        final long[] total;
        final long[] idle;

        private CpuTimeSnapshot() {
            total = new long[9];
            idle = new long[9];
        }

        /**
         * A slot counts only when idle time grew and total time grew by more; otherwise usageAt
         * would divide by zero or give a negative fraction.
         */
        boolean hasValidDelta(CpuTimeSnapshot previous, int index) {
            final long totalDelta = total[index] - previous.total[index];
            final long idleDelta = idle[index] - previous.idle[index];
            return idleDelta > 0 && totalDelta > idleDelta;
        }

        float usageAt(CpuTimeSnapshot previous, int index) {
            final long totalDelta = total[index] - previous.total[index];
            final long idleDelta = idle[index] - previous.idle[index];
            // Busy share of the interval: total delta 400 with idle delta 100 gives 1 - 0.25 =
            // 0.75.
            return 1.0f - idleDelta * 1f / totalDelta;
        }

        @Override
        public String toString() {
            return "{total=" + Arrays.toString(total) +
                    ", idle=" + Arrays.toString(idle) + '}';
        }
    }

    /**
     * Matches cpu followed by whitespace (the aggregate line) or a single digit 0 to 7.
     */
    private static final Pattern cpuLinePattern = Pattern.compile("cpu(\\s|[0-7])", Pattern.CASE_INSENSITIVE);
    private static CpuUsageSampler instance = new CpuUsageSampler();
    private volatile long lastSampleTime = 0L;
    private final float[] usage = new float[9];
    private volatile long totalDelta = 0L;
    private CpuTimeSnapshot previousSnapshot = null;

    private CpuUsageSampler() {}

    public static CpuUsageSampler getInstance() {
        return instance;
    }

    public boolean isFirstSample() {
        return this.lastSampleTime == 0L;
    }

    private CpuTimeSnapshot readSnapshot() {
        List<String> lines = FileUtils.readTrimmedLines("proc/stat");
        if (lines == null) {
            return null;
        }
        CpuTimeSnapshot s = new CpuTimeSnapshot();
        for (int i = 0; i < 9 && i < lines.size(); i++) {
            String line = lines.get(i);
            Matcher m = cpuLinePattern.matcher(line);
            if (m.find()) {
                // The aggregate line goes to slot 8; a digit line goes to the slot of that digit.
                if (" ".equals(m.group(1))) {
                    parseCpuLine(s, line, 8);
                } else {
                    parseCpuLine(s, line, Integer.parseInt(Objects.requireNonNull(m.group(1))));
                }
            }
        }
        return s;
    }

    private void computeUsage(CpuTimeSnapshot previous, CpuTimeSnapshot current) {
        this.totalDelta = current.total[8] - previous.total[8];
        for (int i = 0; i < current.total.length; i++) {
            if (current.hasValidDelta(previous, i)) {
                this.usage[i] = current.usageAt(previous, i);
            }
            else {
                this.usage[i] = 0.0F;
            }
        }
    }

    private void parseCpuLine(CpuTimeSnapshot dest, String line, int index) {
        String[] parts = line.split("\\s+");
        // Needs at least eight fields: the label plus seven counters.
        if (parts.length <= 7) {
            return;
        }
        try {
            // Total is the sum of the first seven counters and idle is the fourth; += is correct
            // because each snapshot starts at zero and each slot's line is parsed once.
            for (int i = 1; i <= 7; i++) {
                dest.total[index] += Long.parseLong(parts[i]);
            }
            dest.idle[index] = Long.parseLong(parts[4]);
        } catch (NumberFormatException numberFormatException) {
            LogUtils.logError("StatUtils", "Cpu time info is wrong", numberFormatException);
        }
    }

    public int getCpuLoadPercent() {
        // A result of 0 or below, or above 100, is reported as 5, so the very first call, which
        // only sets the baseline and leaves zeros, yields 5.
        int percent = (int) (100f * getCpuUsage()[8]);
        if (percent > 100 || percent <= 0) {
            percent = 5;
        }
        return percent;
    }

    public synchronized float[] getCpuUsage() {
        long timeInterval = 100L;

        long now = SystemClock.elapsedRealtime();

        CpuTimeSnapshot current;
        // A lastSampleTime of 0 means no baseline yet; this call stores one and returns the array
        // still holding its earlier values.
        if (isFirstSample()) {
            LogUtils.logDebug("StatUtils", "The first time read CPU information");
            lastSampleTime = now;
            previousSnapshot = readSnapshot();
            return this.usage;
        }
        // Calls within 100 ms of the last sample return the previous results without reading the
        // file.
        if (now - this.lastSampleTime < timeInterval) {
            return this.usage;
        }
        this.lastSampleTime = now;
        current = readSnapshot();
        // A failed read keeps the old baseline, so the next good read measures over the longer
        // interval.
        if (current == null) {
            LogUtils.logWtf("StatUtils", "Current information not obtained, return last info.");
            return usage;
        }
        // A failed first read left no baseline, so this read only becomes the baseline.
        if (this.previousSnapshot != null) {
            computeUsage(this.previousSnapshot, current);
        }
        this.previousSnapshot = current;
        return this.usage;
    }
}
