/*
 * Turns each non-null extras map delivered by the game session into one extra item queued through
 * addItem; start and stop do nothing because data arrives only through the listener callback.
 */
package com.vivo.garlavex.statistics.whole.extra;

import app.monitor.GameSession;
import com.vivo.garlavex.statistics.whole.base.DataCollector;

import java.util.Map;

public class ExtraCollector extends DataCollector implements GameSession.ExtraListener {

    @Override
    public void onExtra(Map<String, String> extras) {
        if (extras != null) {
            ExtraDataItem item = new ExtraDataItem();
            item.setExtras(extras);
            addItem(item);
        }
    }

    @Override
    protected void onStart() {
        // no op
    }

    @Override
    protected void onStop() {
        // no op
    }
}
