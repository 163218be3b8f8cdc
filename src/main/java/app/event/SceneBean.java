/*
 * Holds one scene snapshot filled in through setters, and each setter except setGaming also adds a
 * bit to flags to record that its field was supplied. Readers can test flags to see which values
 * were set. Bits are only ever added, never cleared.
 */
package app.event;

import java.util.Map;

public class SceneBean {
    private String name;
    private boolean isGaming = false;
    private int targetLevel = 0;
    private int fps;
    private int latency;
    private int extraValue;
    /**
     * Bit mask of supplied fields: scene 1, extra 2, latency 4, interval 8, target level 16, fps
     * 32, name 64, extra value 128. For example, setScene followed by setFps leaves 33.
     */
    private int flags;

    private int interval;
    private int scene;
    private Map extra;

    public String getName() {
        return this.name;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getTargetLevel() {
        return this.targetLevel;
    }

    public int getFps() {
        return this.fps;
    }

    public int getScene() {
        return this.scene;
    }

    public int getInterval() {
        return this.interval;
    }

    public int getExtraValue() {
        return this.extraValue;
    }

    public void setName(String str) {
        this.flags = 64 | this.flags;
        this.name = str;
    }

    public void setExtra(Map map) {
        this.flags = 2 | this.flags;
        this.extra = map;
    }

    public void setGaming(boolean gaming) {
        this.isGaming = gaming;
    }

    public void setLatency(int latency) {
        this.flags = 4 | this.flags;
        this.latency = latency;
    }

    /**
     * The level is stored on every call, but bit 16 is added only when ads is true, so a call with
     * false leaves that bit as it was; setInterval does the same with bit 8.
     */
    public void setTargetLevel(int level, boolean ads) {
        if (ads) {
            this.flags = 16 | this.flags;
        }
        this.targetLevel = level;
    }

    public void setFps(int fps) {
        this.flags = 32 | this.flags;
        this.fps = fps;
    }

    public void setScene(int scene) {
        this.flags = 1 | this.flags;
        this.scene = scene;
    }

    public void setInterval(int interval, boolean ads) {
        if (ads) {
            this.flags = 8 | this.flags;
        }
        this.interval = interval;
    }

    public void setExtraValue(int value) {
        this.flags = 128 | this.flags;
        this.extraValue = value;
    }

    @Override
    public String toString() {
        return "SceneBean{mScene=" + this.scene + ", mLatency=" + this.latency + ", mExtra=" + this.extra + ", mFlags=" + this.flags + ", isGaming=" + this.isGaming + '}';
    }
}
