/*
 * Holds a package name and the integer switch state read for it from the setting JSON.
 */
package meltelio;

public class FrameInterSwitchState {
    public FrameInterSwitchState(String pkg, int switchState) {
        this.pkg = pkg;
        this.switchState = switchState;
    }

    public int getSwitchState() {
        return this.switchState;
    }

    @Override
    public String toString() {
        return "FrameInterSwitchState{" + "pkg='" + this.pkg + '\'' + ", switchState=" + this.switchState + '}';
    }

    public String pkg;
    private int switchState;
}
