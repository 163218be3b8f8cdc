/*
 * Base for collectors that record one session between start and stop, queueing results through
 * addItem. Calling start while running runs onStop first, so the open session is queued before a
 * new one begins.
 */
package com.vivo.garlavex.statistics.whole.base;

import app.statlog.StatLog;

import java.util.ArrayList;

public abstract class DataCollector {
    private final ArrayList<DataItem> items = new ArrayList<>();
    protected volatile boolean running;

    protected void addItem(DataItem item) {
        if (item != null) {
            items.add(item);
        }
    }

    /**
     * Merges later items into the first queued one and returns it, e.g. A, B, C returns A with B
     * then C merged; the queue is then emptied, and null is returned when it is empty.
     */
    public DataItem takeMerged() {
        final DataItem result;
        if (!items.isEmpty()) {
            result = items.get(0);
            for (int i = 1; i < items.size(); i++) {
                result.merge(items.get(i));
            }
            items.clear();
        } else {
            result = null;
        }
        return result;
    }

    protected abstract void onStart();

    protected abstract void onStop();

    public void start() {
        if (running) {
            StatLog.logDebug("Listener is on");
            onStop();
        }
        running = true;
        onStart();
    }

    public void stop() {
        if (running) {
            onStop();
            running = false;
        } else {
            StatLog.logDebug("Listener is off");
        }
    }
}
