/*
 * Holds one brightness session's start level, final level and mode, each -1 when unknown, and
 * merges sessions under the tag brightness.
 */
package com.vivo.garlavex.statistics.whole.brightness;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.vivo.garlavex.statistics.whole.base.DataItem;

import app.util.SdkChecks;

@Keep
class BrightnessItem extends DataItem implements SdkChecks {

    private int mode = -1;
    private int level = -1;
    private int startLevel = -1;

    BrightnessItem() {
        super("brightness");
    }


    public int getLevel() {
        return level;
    }

    public int getMode() {
        return mode;
    }

    public int getStartLevel() {
        return startLevel;
    }

    @Override
    protected void merge(DataItem other) {
        // Expects other to be a BrightnessItem; the cast throws for any other type.
        BrightnessItem otherItem = (BrightnessItem) other;
        // The first known start level is kept, e.g. -1 merged with 120 becomes 120, and 120 merged
        // with 80 stays 120.
        if (this.startLevel == -1 && otherItem.startLevel != -1) {
            this.startLevel = otherItem.startLevel;
        }

        // Mode and level are replaced together and only when both are known, so a pair is never
        // mixed from two sessions.
        if (otherItem.mode != -1 && otherItem.level != -1) {
            this.mode = otherItem.mode;
            this.level = otherItem.level;
        }
    }

    void setLevel(int level) {
        this.level = level;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    void setStartLevel(int startLevel) {
        this.startLevel = startLevel;
    }

    @NonNull
    @Override
    public String toString() {
        return "{ mode: " + mode //
                + ",\n" + "\tlevel: " + level //
                + ",\n" + "\tstartLevel: " + startLevel + " }";
    }
}
