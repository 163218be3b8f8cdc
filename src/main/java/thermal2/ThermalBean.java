/*
 * Carries one poll result for a ThermalMonitor listener: the reading, its level, the three
 * thresholds in force, CPU figures and two warning states. ThermalMonitor hands out copies made by
 * copy(), so each listener works on its own instance.
 */
package thermal2;

public class ThermalBean {

    /**
     * The raw temperature as read. tempDefLight, tempDefMid and tempDefHeavy hold thresholds in
     * units 1000 times those of temp.
     */
    private double temp;
    private int tempDefLight;
    private int tempDefMid;
    private int tempDefHeavy;
    private int tempLevel;
    /**
     * Per-listener state from ThermalFpsAdjuster2, keyed by the listener's id.
     */
    private int fpsLimitWarn;
    private int freqLimit;
    private int cpuUsage;
    private int fpsLimit;
    /**
     * 0, 1 or 2 from ThermalMonitor.getWarnLevel: 2 when a CPU is offline, 1 when the reading is
     * near the close point.
     */
    private int cpuOfflineWarn;

    public ThermalBean() {
    }

    /**
     * Copies every field, so changes to the copy do not reach the stored result.
     */
    public ThermalBean copy() {
        ThermalBean bean = new ThermalBean();
        bean.tempLevel = this.tempLevel;
        bean.temp = this.temp;
        bean.fpsLimit = this.fpsLimit;
        bean.fpsLimitWarn = this.fpsLimitWarn;
        bean.freqLimit = this.freqLimit;
        bean.cpuUsage = this.cpuUsage;
        bean.cpuOfflineWarn = this.cpuOfflineWarn;
        bean.tempDefLight = this.tempDefLight;
        bean.tempDefMid = this.tempDefMid;
        bean.tempDefHeavy = this.tempDefHeavy;
        return bean;
    }

    public int getCpuOfflineWarn() {
        return this.cpuOfflineWarn;
    }

    public int getFpsLimitWarn() {
        return this.fpsLimitWarn;
    }

    public double getTemp() {
        return this.temp;
    }

    public int getTempDefHeavy() {
        return this.tempDefHeavy;
    }

    public int getTempDefLight() {
        return this.tempDefLight;
    }

    public int getTempDefMid() {
        return this.tempDefMid;
    }

    public int getTempLevel() {
        return this.tempLevel;
    }

    /**
     * Sets every field to -1 to mark values not yet filled in; temp becomes -1.0.
     */
    public void reset() {
        this.temp = -1;
        this.tempLevel = -1;
        this.freqLimit = -1;
        this.cpuUsage = -1;
        this.fpsLimitWarn = -1;
        this.fpsLimit = -1;
        this.cpuOfflineWarn = -1;
        this.tempDefLight = -1;
        this.tempDefMid = -1;
        this.tempDefHeavy = -1;
    }

    public void setCpuOfflineWarn(int cpuOfflineWarn) {
        this.cpuOfflineWarn = cpuOfflineWarn;
    }

    public void setFreqLimit(int freqLimit) {
        this.freqLimit = freqLimit;
    }

    public void setCpuUsage(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public void setFpsLimitWarn(int fpsLimitWarn) {
        this.fpsLimitWarn = fpsLimitWarn;
    }

    public void setTemp(double temp) {
        this.temp = temp;
    }

    public void setTempDefHeavy(int tempDefHeavy) {
        this.tempDefHeavy = tempDefHeavy;
    }

    public void setTempDefLight(int tempDefLight) {
        this.tempDefLight = tempDefLight;
    }

    public void setTempDefMid(int tempDefMid) {
        this.tempDefMid = tempDefMid;
    }

    public void setTempLevel(int level) {
        this.tempLevel = level;
    }

    /**
     * freqLimit and cpuUsage have setters but are not included in this text.
     */
    @Override
    public String toString() {
        return "ThermalBean{mTemp=" + temp + ", mTempDefLight="
                + tempDefLight + ", mTempDefMid=" + tempDefMid + ", mTempDefHeavy="
                + tempDefHeavy + ", mTempLevel=" + tempLevel + ", mFpsLimitWarn="
                + fpsLimitWarn + ", mFpsLimit=" + fpsLimit + ", mCpuOfflineWarn="
                + cpuOfflineWarn + "}";
    }
}
