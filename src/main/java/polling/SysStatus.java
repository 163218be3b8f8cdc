/*
 * Holds the latest four readings, which SysPollingManager writes through package-private setters
 * and hands to listeners as one shared instance. The fields start at 0 and are set to -1 by reset
 * when polling stops.
 */
package polling;

import app.reflect.VersionCompat;

public class SysStatus implements VersionCompat {
    private int cpuFreq;
    private int gpuFreq;
    private int cpuLoad;
    private int gpuLoad;

    public int getGpuFreq() {
        return gpuFreq;
    }

    public int getCpuLoad() {
        return cpuLoad;
    }

    public int getGpuLoad() {
        return gpuLoad;
    }

    /**
     * Called from stopPolling; -1 marks values as not collected, unlike a fresh instance where
     * they start at 0.
     */
    void reset() {
        this.cpuFreq = -1;
        this.gpuFreq = -1;
        this.cpuLoad = -1;
        this.gpuLoad = -1;
    }

    void setCpuFreq(int cpuFreq) {
        this.cpuFreq = cpuFreq;
    }

    void setGpuFreq(int gpuFreq) {
        this.gpuFreq = gpuFreq;
    }

    void setCpuLoad(int cpuLoad) {
        this.cpuLoad = cpuLoad;
    }

    void setGpuLoad(int gpuLoad) {
        this.gpuLoad = gpuLoad;
    }
}
