/*
 * Holds lttd, lgtd and addr for one item named "loc", where merge only fills an empty item from
 * another.
 */
package com.vivo.gamewatch.statistics.whole.location;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.vivo.gamewatch.statistics.whole.base.DataItem;

@Keep
class LocationItem extends DataItem {
    private double lttd ;
    private double lgtd ;
    private String addr ;

    LocationItem() {
        super("loc");
    }

    /**
     * Copies all three values only when this item has lttd and lgtd both 0 and addr null, and the
     * other has both nonzero and a non-empty addr; any other mix leaves this item unchanged. A
     * non-LocationItem argument throws ClassCastException.
     */
    @Override
    protected void merge(DataItem otherItem) {
        LocationItem otherLoc = (LocationItem)otherItem ;

        if (lttd == 0 && otherLoc.lttd != 0
        && lgtd == 0 && otherLoc.lgtd != 0
        && addr == null && !TextUtils.isEmpty(otherLoc.addr)) {
            lttd = otherLoc.lttd ;
            lgtd = otherLoc.lgtd ;
            addr = otherLoc.addr ;
        }
    }

    public String getAddr() {
        return addr;
    }

    void setAddr(String addr) {
        this.addr = addr;
    }

    public double getLttd() {
        return lttd;
    }

    void setLttd(double lttd) {
        this.lttd = lttd;
    }

    public double getLgtd() {
        return lgtd;
    }

    void setLgtd(double lgtd) {
        this.lgtd = lgtd;
    }

    @NonNull
    @Override
    public String toString() {
        return toJSONString();
    }
}
