/*
 * Holds sampling settings for PerformanceMonitor; setSampleInterval turns a period hint into a
 * count stored in samplingIntervalMs.
 */
package performance.monitor;

import android.os.IBinder;

import java.util.LinkedList;
import java.util.Queue;

class DefaultStrategy implements PerformanceStrategy {
    private static long samplingIntervalMs;
    private long lastTimestamp = -1;
    private static IBinder binder = null;
    private static Queue pendingQueue = new LinkedList();

    public void setSampleInterval(long userPeriodHint) {
        if (userPeriodHint <= 0) {
            userPeriodHint = 500;
        }
        // COUNT PERIODS UNTIL THEY PASS 990 MS OR THE COUNT PASSES 10
        int intervalCount;
        // Hint 200 stops at count 5 because 5 × 200 = 1000 > 990. A non-positive hint becomes 500
        // and gives 2, and any hint of 99 or less ends at 11.
        for (intervalCount = 1; intervalCount <= 10 && ((long) intervalCount) * userPeriodHint <= 990; intervalCount++) {
        }
        samplingIntervalMs = intervalCount;
    }

}
