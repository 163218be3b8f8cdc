/*
 * Holds the latest readings, which SysPollingManager writes through package-private setters and
 * listeners read through the getters.
 */
package sys.polling;

import app.util.SdkChecks;

public class SysPollingSnapshot implements SdkChecks {
    private int policy;
    private int cpuFreq;
    private double loadRatio;
    private double temperature;
    private int gpuFreq;
    private int fps;

    public int getCpuFreq() {
        return cpuFreq;
    }

    public double getTemperature() {
        return temperature;
    }

    public int getGpuFreq() {
        return gpuFreq;
    }

    public int getFps() {
        return fps;
    }

    /**
     * Sets the four int readings to -1 when polling stops; loadRatio and temperature keep their
     * last values.
     */
    void reset() {
        this.policy = -1;
        this.cpuFreq = -1;
        this.gpuFreq = -1;
        this.fps = -1;
    }

    void setPolicy(int policy) {
        this.policy = policy;
    }

    void setCpuFreq(int cpuFreq) {
        this.cpuFreq = cpuFreq;
    }

    void setLoadRatio(double loadRatio) {
        this.loadRatio = loadRatio;
    }

    void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    void setGpuFreq(int gpuFreq) {
        this.gpuFreq = gpuFreq;
    }

    void setFps(int fps) {
        this.fps = fps;
    }

}
