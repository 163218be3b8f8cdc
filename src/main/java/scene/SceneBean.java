/*
 * Describes a scene change and records which fields were explicitly set, as bits in mFlags. Bits
 * are scene 1, extra 2, latency 4, duration 8, level 0x10, type 0x20 and tag 0x40. Bits are only
 * ever added, never cleared, so later setters accumulate: for example, setScene then setLatency
 * gives mFlags 5. A consumer can read getFlags to tell a set field from one left at its default.
 */
package scene;

import java.util.Map;

public class SceneBean {

    private int mFlags;

    private int mScene;

    private int mDuration;

    private boolean isGaming = false;

    private int mLatency;

    private Map<String, String> mExtra;

    private int mLevel;

    private int mType;

    private String mTag;

    public String getTag() {
        return mTag;
    }

    public Map<String, String> getExtra() {
        return mExtra;
    }

    public int getFlags() {
        return mFlags;
    }

    public int getLatency() {
        return mLatency;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getType() {
        return mType;
    }

    public int getScene() {
        return mScene;
    }

    public int getDuration() {
        return mDuration;
    }

    public boolean isGaming() {
        return isGaming;
    }

    // Each setter marks its field as present in mFlags
    public void setTag(String tag) {
        this.mFlags |= 0x40;
        this.mTag = tag;
    }

    public void setExtra(Map<String, String> extra) {
        this.mFlags |= 2;
        this.mExtra = extra;
    }

    /**
     * Gaming has no flag bit, so isGaming is always reported whether or not it was set.
     */
    public void setGaming(boolean value) {
        this.isGaming = value;
    }

    public void setLatency(int value) {
        this.mFlags |= 4;
        this.mLatency = value;
    }

    /**
     * The value is stored in every case, but bit 0x10 is added only when isAdditional is true;
     * setLevel(3, false) changes mLevel while leaving mFlags as it was.
     */
    public void setLevel(int value, boolean isAdditional) {
        if (isAdditional) {
            this.mFlags |= 0x10;
        }
        this.mLevel = value;
    }

    public void setType(int value) {
        this.mFlags |= 0x20;
        this.mType = value;
    }

    public void setScene(int value) {
        this.mFlags |= 1;
        this.mScene = value;
    }

    /**
     * As with level, the value is always stored but bit 8 is added only for an additional
     * duration.
     */
    public void setDuration(int value, boolean isAdditional) {
        if (isAdditional) {
            this.mFlags |= 8;
        }
        this.mDuration = value;
    }

    @Override
    public String toString() {
        // Only scene, latency, extra, flags and gaming are printed; tag, type, level and duration
        // show up only through their flag bits.
        return "SceneBean{mScene=" + this.mScene + ", mLatency=" + this.mLatency + ", mExtra=" + this.mExtra + ", mFlags=" + this.mFlags + ", isGaming=" + this.isGaming + "}";
    }
}
