/*
 * Holds four temperature thresholds that split readings into levels, plus a CPU close point. All
 * are in the scaled units ThermalMonitor gets by multiplying a reading by 1000, and the defaults
 * apply until a parsed configuration replaces them.
 */
package thermal2;

class SysThermalConfig {

    /**
     * Defaults rise in steps of 3000 from light to very high, and cpuClosePoint starts equal to
     * the very high threshold.
     */
    private int lightThermal = 40000;
    private int midThermal = 43000;
    private int heightThermal = 46000;
    private int veryHeightThermal = 49000;
    private int cpuClosePoint = 49000;

    /**
     * Copies each field into a new instance instead of calling Object.clone, so the class needs no
     * Cloneable and callers get a snapshot that later setter calls on the original do not change.
     */
    @Override
    public SysThermalConfig clone() {
        SysThermalConfig config = new SysThermalConfig();
        config.lightThermal = lightThermal;
        config.heightThermal = heightThermal;
        config.midThermal = midThermal;
        config.veryHeightThermal = veryHeightThermal;
        config.cpuClosePoint = cpuClosePoint;
        return config;
    }

    public int getCpuClosePoint() {
        return cpuClosePoint;
    }

    public int getHeightThermal() {
        return heightThermal;
    }

    public int getLightThermal() {
        return lightThermal;
    }

    public int getMidThermal() {
        return midThermal;
    }

    public int getVeryHeightThermal() {
        return veryHeightThermal;
    }

    public void setCpuClosePoint(int cpuClosePoint) {
        this.cpuClosePoint = cpuClosePoint;
    }

    public void setHeightThermal(int heightThermal) {
        this.heightThermal = heightThermal;
    }

    public void setLightThermal(int lightThermal) {
        this.lightThermal = lightThermal;
    }

    public void setMidThermal(int midThermal) {
        this.midThermal = midThermal;
    }

    public void setVeryHeightThermal(int veryHeightThermal) {
        this.veryHeightThermal = veryHeightThermal;
    }

    @Override
    public String toString() {
        return "SysThermalConfigBean{mLightDefineThermal=" + lightThermal + ", mMidDefineThermal="
                + midThermal + ", mHeightDefineThermal=" + heightThermal
                + ", mVeryHeightDefineThermal=" + veryHeightThermal + ", mCpuClosePonit="
                + cpuClosePoint + "}";
    }
}
