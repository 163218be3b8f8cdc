/*
 * Carries one touch session's data: the last three screenshot payloads and five controller flags,
 * each -1 until read. Merging replays the other item's payloads through the same three-entry limit
 * and takes the other item's flags as the latest values.
 */
package com.vivo.garlavex.statistics.whole.touch;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.vivo.garlavex.statistics.whole.base.DataItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.SdkChecks;

@Keep
class TouchItem extends DataItem implements SdkChecks {
    /**
     * Kept at no more than three entries by setThrFgrSht, with the oldest first.
     */
    private List<Object[]> thrFgrSht = new ArrayList<>(3);
    /**
     * -1 marks a flag that was never read; a value read from the state is 0 or 1.
     */
    private int water = -1;
    private int charge = -1;
    private int idle = -1;
    private int gesture = -1;
    private int active = -1;

    TouchItem() {
        super("touch");
    }

    public int getActive() {
        return active;
    }

    public int getCharge() {
        return charge;
    }

    public int getGesture() {
        return gesture;
    }

    public int getIdle() {
        return idle;
    }

    public List<Object[]> getThrFgrSht() {
        return thrFgrSht;
    }

    public int getWater() {
        return water;
    }

    @Override
    protected void merge(DataItem dataItem) {
        // Expects a TouchItem, because the cast is made without a type check.
        TouchItem touchItem = (TouchItem) dataItem;
        // Payloads are added in order through setThrFgrSht, so only the newest three survive: [a,
        // b] merged with [c, d] ends as [b, c, d].
        for (Object[] pss : touchItem.thrFgrSht) {
            setThrFgrSht(pss);
        }
        // Flags are overwritten, not combined, so an incoming -1 replaces a value that was read
        // earlier.
        water = touchItem.water;
        charge = touchItem.charge;
        idle = touchItem.idle;
        gesture = touchItem.gesture;
        active = touchItem.active;
    }

    void setActive(int active) {
        this.active = active;
    }

    void setCharge(int charge) {
        this.charge = charge;
    }

    void setGesture(int gesture) {
        this.gesture = gesture;
    }

    void setIdle(int idle) {
        this.idle = idle;
    }

    void setThrFgrSht(Object[] pss) {
        // Drops the oldest entry once three are held, so the list never grows past three.
        if (thrFgrSht.size() >= 3) {
            thrFgrSht.remove(0);
        }
        thrFgrSht.add(pss);
    }

    void setWater(int water) {
        this.water = water;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ water: ").append(water)
                .append(",\n\tcharge: ").append(charge)
                .append(",\n\tidle: ").append(idle)
                .append(",\n\tgesture: ").append(gesture)
                .append(",\n\tactive: ").append(active)
                .append(",\n\tthrFgrSht: ");
        for (Object[] pss : thrFgrSht) {
            builder.append("\n\t\t").append(Arrays.toString(pss));
        }
        builder.append(" }");
        return builder.toString();
    }
}
