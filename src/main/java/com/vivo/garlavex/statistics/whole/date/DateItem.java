/*
 * Holds one session's start and end wall-clock times and its duration in seconds.
 */
package com.vivo.garlavex.statistics.whole.date;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.vivo.garlavex.statistics.whole.base.DataItem;

@Keep
public class DateItem extends DataItem {

    private long start;
    private long end;
    private long duration;

    DateItem() {
        super("date");
    }

    public long getDuration() {
        return duration;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    @Override
    protected void merge(DataItem other) {
        // Merging keeps this item's start, takes the other's end and sums the durations, so
        // merging in order spans first start to last end while duration counts only recorded
        // session time, not the gaps between sessions.
        DateItem iter = (DateItem) other;
        duration += iter.duration;
        end = iter.end;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    void setEnd(long end) {
        this.end = end;
    }

    void setStart(long start) {
        this.start = start;
    }

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "start=" + start +
                ", end=" + end +
                ", duration=" + duration + '}';
    }
}
