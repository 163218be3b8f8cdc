/*
 * Carries one requested change of the thermal, power and performance modes. A flags word records
 * which of the three were explicitly updated: bit 3 for thermal, bit 4 for power, bit 5 for
 * performance. Each setter always stores the mode but sets its bit only when isUpdate is true.
 * reset zeroes all four fields, and clone copies them into a new instance.
 */
package app.report;

public class VaptConfigBean {
    private int flags;
    private int thermalMode;
    private int powerMode;
    /**
     * Unlike the other modes, perfMode is public and can be written without touching flags.
     */
    public int perfMode = 0;
    @Override
    public VaptConfigBean clone() {
        VaptConfigBean copy = new VaptConfigBean();
        copy.flags = this.flags;
        copy.thermalMode = this.thermalMode;
        copy.powerMode = this.powerMode;
        copy.perfMode = this.perfMode;
        return copy;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getPerfMode() {
        return this.perfMode;
    }

    public int getPowerMode() {
        return this.powerMode;
    }

    public int getThermalMode() {
        return this.thermalMode;
    }

    public void reset() {
        this.flags = 0;
        this.powerMode = 0;
        this.perfMode = 0;
        this.thermalMode = 0;
    }

    public void setPerfMode(int mode, boolean isUpdate) {
        if (isUpdate) {
            // 1 << 5 is 32. A bean with all three modes set as updates ends with flags 8 + 16 + 32
            // = 56.
            this.flags |= 1 << 5;
        }
        this.perfMode = mode;
    }

    public void setPowerMode(int mode, boolean isUpdate) {
        if (isUpdate) {
            this.flags |= 1 << 4;
        }
        this.powerMode = mode;
    }

    public void setThermalMode(int mode, boolean isUpdate) {
        if (isUpdate) {
            this.flags |= 1 << 3;
        }
        this.thermalMode = mode;
    }

    @Override // java.lang.Object
    public String toString() {
        return "VaptConfigBean{" + "mFlags=" + this.flags + ", mThermalMode=" + this.thermalMode + ", mPowerMode=" + this.powerMode + ", mPerfMode=" + this.perfMode + '}';
    }
}
