/*
 * Holds a session's byte counts for one package's uid and for all other traffic. merge sums
 * another item's counts into this one and marks this item as changed.
 */
package com.vivo.garlavex.statistics.whole.traffic;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.vivo.garlavex.statistics.whole.base.DataItem;

@Keep
public class TrafficItem extends DataItem {
    private long otherReceive;
    private long otherSend;
    private long gameReceive;
    private long gameSend;
    /**
     * Counts merges; it starts at 0, so the first merge already makes it positive.
     */
    private int mMergeCount = 0;
    private boolean changed = false;

    public TrafficItem(String packageName, int uid) {
        super("traffic");
    }

    public long getGameReceive() {
        return gameReceive;
    }

    public long getGameSend() {
        return gameSend;
    }

    public long getOtherReceive() {
        return otherReceive;
    }

    public long getOtherSend() {
        return otherSend;
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    protected void merge(DataItem dataItem) {
        // Items of any other type are ignored, leaving the counts and the changed flag as they
        // were.
        if (dataItem instanceof TrafficItem) {
            ++mMergeCount;
            // The counter is incremented just before this check, so it holds on every merge and
            // any item that has been merged into is marked changed.
            if (mMergeCount > 0) {
                setChanged(true);
            }
            TrafficItem trafficItem = (TrafficItem) dataItem;
            // Counts are summed as longs, so gameReceive 3000 merged with 1500 gives 4500.
            otherReceive += trafficItem.otherReceive;
            otherSend += trafficItem.otherSend;
            gameReceive += trafficItem.gameReceive;
            gameSend += trafficItem.gameSend;
        }
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setGameReceive(long gameReceive) {
        this.gameReceive = gameReceive;
    }

    public void setGameSend(long gameSend) {
        this.gameSend = gameSend;
    }

    public void setOtherReceive(long otherReceive) {
        this.otherReceive = otherReceive;
    }

    public void setOtherSend(long otherSend) {
        this.otherSend = otherSend;
    }

    @NonNull
    @Override
    public String toString() {
        // Kilobyte figures use integer division by 1024, so 3000 bytes gives 2.
        return "{ changed: " + changed +
                ",\n\totherReceive: " + otherReceive + (otherReceive / 1024) + "KB" +
                ",\n\totherSend: " + otherSend + (otherSend / 1024) + "KB" +
                ",\n\tgameReceive: " + gameReceive + (gameReceive / 1024) + "KB" +
                ",\n\tgameSend: " + gameSend + (gameSend / 1024) + "KB }";
    }

}
