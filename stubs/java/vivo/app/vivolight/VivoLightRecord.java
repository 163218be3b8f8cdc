// Stand-in for the vendor framework's light record vivo.app.vivolight.VivoLightRecord (built by
// reflection in app.light.VivoLightBridge): holds what one light is to show.
package vivo.app.vivolight;

public class VivoLightRecord {
    private int lightType;
    private int lightBrightness;
    private int priority;
    private int duration;
    private int offFlag;
    private String packageName;

    public VivoLightRecord() {
    }

    public void setLightType(int lightType) {
        this.lightType = lightType;
    }

    public void setLightBrightness(int lightBrightness) {
        this.lightBrightness = lightBrightness;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOffFlag(int offFlag) {
        this.offFlag = offFlag;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /** E.g. "type 24 brightness 7 priority 1115 duration 4000 off 0 com.vivo.garlavex". */
    @Override
    public String toString() {
        return "type " + lightType + " brightness " + lightBrightness + " priority " + priority
                + " duration " + duration + " off " + offFlag + " " + packageName;
    }
}
