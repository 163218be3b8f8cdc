/*
 * Reads an integer capacity value from a sysfs node and maps it to a level from 0 to 3. The result
 * is -1 when the value is unreadable, unparsable or not above zero.
 */
package cpu.monitor;

import app.reflect.VersionCompat;
import app.shell.FileUtils;

public class CpuCapacityMonitor implements VersionCompat {
    /**
     * Each row is {level, exclusive lower bound}. Rows are checked top-down and the first bound
     * exceeded wins, so 720 gives level 1 and 0 gives -1.
     */
    private static final int[][] FREQ_LEVELS = {{0, 850}, {1, 700}, {2, 600}, {3, 0}};

    public static int readCpuCapacity() {
        int ret = -1;
        String freq = FileUtils.readFile("/sys/rsc/cpucap_notif");
        if (freq == null) {
            return ret;
        }
        try {
            ret = Integer.parseInt(freq);
        } catch (Exception e) {
        }
        return ret;
    }

    public static int getCpuCapacityLevel() {
        int capacity = readCpuCapacity();
        if (capacity == -1) {
            return -1;
        }
        for (int[] levels : FREQ_LEVELS) {
            if (capacity > levels[1]) {
                return levels[0];
            }
        }
        return -1;
    }

}
