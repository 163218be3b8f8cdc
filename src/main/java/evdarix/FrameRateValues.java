package evdarix;

/**
 * One item of a frame-interpolation value list: the game's own fps, the depressed fps and the
 * interpolated fps.
 */
public class FrameRateValues {
    public int gameFps;
    public int depressValue;
    public int frameInterValue;

    public FrameRateValues(int gameFps, int depressValue, int frameInterValue) {
        this.gameFps = gameFps;
        this.depressValue = depressValue;
        this.frameInterValue = frameInterValue;
    }

    @Override
    public String toString() {
        return "FrameRateValues{" + "gameFps=" + this.gameFps + ", depressValue=" + this.depressValue + ", frameInterValue=" + this.frameInterValue + '}';
    }
}
