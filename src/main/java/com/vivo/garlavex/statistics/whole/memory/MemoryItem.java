/*
 * Carries one memory sample under the "mem" tag: the process PSS and the device's available
 * memory, both in MB.
 */
package com.vivo.garlavex.statistics.whole.memory;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.vivo.garlavex.statistics.whole.base.DataItem;

import app.util.SdkChecks;

@Keep
class MemoryItem extends DataItem implements SdkChecks {

    /**
     * -1 marks a value that was never set.
     */
    private int game = -1;
    private long avail = -1;

    MemoryItem() {
        super("mem");
    }

    @Override
    protected void merge(DataItem item) {
        MemoryItem itemMem = (MemoryItem) item;
        // The incoming sample is kept only when both values are positive, and then both are
        // replaced together. For example, an incoming game=0 with avail=900 leaves this item
        // unchanged, so an unread sample never overwrites an earlier one.
        if (itemMem.game > 0 && itemMem.avail > 0) {
            this.game = itemMem.game;
            this.avail = itemMem.avail;
        }
    }

    void setGame(int game) {
        this.game = game;
    }

    void setAvail(long avail) {
        this.avail = avail;
    }

    public long getAvail() {
        return avail;
    }

    public int getGame() {
        return game;
    }

    @Override
    public @NonNull String toString() {
        return "{"
                + "game=" + game
                + ", avail=" + avail
                + "}";
    }

}
