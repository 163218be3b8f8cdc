/*
 * Times one session: onStart records the wall-clock start and an elapsed-realtime mark, and onStop
 * stores the end time and the whole-second duration, then passes the item to addItem.
 */
package com.vivo.garlavex.statistics.whole.date;

import android.os.SystemClock;

import app.statlog.StatLog;
import com.vivo.garlavex.statistics.whole.base.DataCollector;

public class DateCollector extends DataCollector {

    private long startElapsed;
    private DateItem item;

    public DateCollector() {

    }

    @Override
    protected void onStart() {
        StatLog.info("date", "onStart");
        item = new DateItem();
        startElapsed = SystemClock.elapsedRealtime();
        item.setStart(System.currentTimeMillis());
    }

    @Override
    protected void onStop() {
        StatLog.info("date", "onStop");
        // Elapsed realtime keeps wall-clock changes from skewing the duration; integer division
        // truncates, so 2999 ms gives 2.
        long endElapsed = SystemClock.elapsedRealtime();
        // Duration in seconds
        item.setDuration((endElapsed - startElapsed) / 1000L);
        item.setEnd(System.currentTimeMillis());
        addItem(item);
        item = null;
    }
}
