/*
 * Holds a pair of interpolated fps values, fixed at construction because there are no setters.
 */
package meltelio;

/**
 * The current and alternate interpolated fps, as read from MemcManager.
 */
public class InterpolationState {
    private int currentFps;
    private int alternateFps;

    /**
     * There is no range check: any values passed, including zero or negative ones, are kept as
     * given.
     */
    public InterpolationState(int currentFps, int alternateFps) {
        this.currentFps = currentFps;
        this.alternateFps = alternateFps;
    }

    public int getCurrentFps() {
        return this.currentFps;
    }

    public int getAlternateFps() {
        return this.alternateFps;
    }

    @Override
    public String toString() {
        return "InterpolationState{" + "currentFps=" + this.currentFps + ", alternateFps=" + this.alternateFps + '}';
    }
}
