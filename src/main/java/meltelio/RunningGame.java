/*
 * Records one game process with its configured target gear and the current gear taken from the
 * switch setting, and derives from them whether interpolation is on.
 */
package meltelio;

public class RunningGame {
    public RunningGame(String pkg, int pid, int targetGear, int currentGear) {
        this.pkg = pkg;
        this.pid = pid;
        this.targetGear = targetGear;
        this.currentGear = currentGear;
        this.updateEnabled();
    }

    private void updateEnabled() {
        // On only when the target is positive and equals the current gear; e.g. target 2 with
        // current 2 is on, current 0 is off, and target 0 is never on.
        this.enabled = this.targetGear > 0 && this.currentGear == this.targetGear;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getPid() {
        return this.pid;
    }

    public String getPkg() {
        return this.pkg;
    }

    public void setCurrentGear(int currentGear) {
        this.currentGear = currentGear;
        this.updateEnabled();
    }

    @Override
    public String toString() {
        return "MelteLioInterRunningGame{" + "pid=" + this.pid + ", pkg='" + this.pkg + '\'' + ", targetMelteLioInterGear=" + this.targetGear + ", currentFrameInterGear=" + this.currentGear + ", melteLioInterSwitch=" + this.enabled + '}';
    }

    private int pid;
    private String pkg;
    private int targetGear;
    private boolean enabled;
    private int currentGear;
}
