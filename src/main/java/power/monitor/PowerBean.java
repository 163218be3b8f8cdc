/*
 * Holds one power sample for listeners: the latest raw current, the windowed average current and
 * its level, voltage, power and the window length. PowerMonitor fills it through the setters and
 * hands each listener a clone.
 */
package power.monitor;

public class PowerBean {

    public int getMaxRangeTime() {
        return maxRangeTime;
    }

    /**
     * Defaults to 1200 and has no setter; only clone copies it.
     */
    private int maxRangeTime = 1200;

    public int getAvgRangeTime() {
        return avgRangeTime;
    }

    private int avgRangeTime;

    public int getPower() {
        return power;
    }

    private int power;

    public int getVoltage() {
        return voltage;
    }

    private int voltage;

    public int getCurrent() {
        return current;
    }

    private int current;
    /**
     * Level derived from the averaged current, or -1 after reset.
     */
    private int currentLevel;
    private int lastSampleCurrent;

    /**
     * Marks only the three current fields with -1; voltage, power and both range times keep their
     * values.
     */
    public void reset() {
        this.currentLevel = -1;
        this.current = -1;
        this.lastSampleCurrent = -1;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public int getLastSampleCurrent() {
        return lastSampleCurrent;
    }

    public void setAvgRangeTime(int avgRangeTime) {
        this.avgRangeTime = avgRangeTime;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public void setCurrentLevel(int currentLevel) {
        this.currentLevel = currentLevel;
    }

    public void setLastSampleCurrent(int lastSampleCurrent) {
        this.lastSampleCurrent = lastSampleCurrent;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    @Override
    public String toString() {
        return "PowerBean{mCurrent=" + this.current + ", mCurrentLevel=" + this.currentLevel + ", mLastSampleCurrent=" + this.lastSampleCurrent + ", mAvgRangeTime=" + this.avgRangeTime + '}';
    }

    @Override
    public PowerBean clone()  {
        PowerBean ret;
        ret = new PowerBean();
        ret.current = this.current;
        ret.currentLevel = this.currentLevel;
        ret.avgRangeTime = this.avgRangeTime;
        ret.lastSampleCurrent = this.lastSampleCurrent;
        ret.maxRangeTime = this.maxRangeTime;
        ret.voltage = this.voltage;
        ret.power = this.power;
        return ret;
    }
}
