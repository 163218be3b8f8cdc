/*
 * Measures network bytes for one package over a session. onStart snapshots the device-wide and
 * per-uid receive and send counters from TrafficStats. onStop snapshots them again, splits the
 * growth into the package's share and everything else, stores both in a TrafficItem passed to
 * addItem, and clears every counter. Both steps do nothing when the uid lookup returned -1 or the
 * inherited running flag is off.
 */
package com.vivo.garlavex.statistics.whole.traffic;

import android.net.TrafficStats;

import app.info.AppInfoManager;
import com.vivo.garlavex.statistics.whole.base.DataCollector;

public class TrafficCollector extends DataCollector {

    private TrafficItem item;
    private String packageName;
    private int uid;
    private long startTotalReceive;
    private long startTotalSend;
    private long endTotalReceive;
    private long endTotalSend;
    private long totalReceiveDelta;
    private long totalSendDelta;
    private long startUidReceive;
    private long startUidSend;
    private long endUidReceive;
    private long endUidSend;
    private long gameReceiveDelta;
    private long gameSendDelta;
    private long otherReceiveDelta;
    private long otherSendDelta;

    public TrafficCollector(String packageName) {
        this.packageName = packageName;
        // The uid is resolved once at construction; -1 turns collection off for the collector's
        // whole lifetime.
        this.uid = AppInfoManager.getInstance().getUid(packageName);
    }

    /**
     * Clears the item and every snapshot after a completed session, so the next onStart begins
     * from zero.
     */
    private void reset() {
        item = null;
        startTotalReceive = 0;
        startTotalSend = 0;
        endTotalReceive = 0;
        endTotalSend = 0;
        totalReceiveDelta = 0;
        totalSendDelta = 0;
        startUidReceive = 0;
        startUidSend = 0;
        endUidReceive = 0;
        endUidSend = 0;
        gameReceiveDelta = 0;
        gameSendDelta = 0;
        otherReceiveDelta = 0;
        otherSendDelta = 0;
    }

    @Override
    protected void onStart() {
        if (uid != -1 && running) {
            item = new TrafficItem(packageName, uid);
            startTotalReceive = TrafficStats.getTotalRxBytes();
            startTotalSend = TrafficStats.getTotalTxBytes();
            startUidReceive = TrafficStats.getUidRxBytes(uid);
            startUidSend = TrafficStats.getUidTxBytes(uid);
        }
    }

    @Override
    protected void onStop() {
        // Relies on onStart having run under the same condition, so that item is set.
        if (uid != -1 && running) {
            endTotalReceive = TrafficStats.getTotalRxBytes();
            endTotalSend = TrafficStats.getTotalTxBytes();
            endUidReceive = TrafficStats.getUidRxBytes(uid);
            endUidSend = TrafficStats.getUidTxBytes(uid);
            // The counters are cumulative, so end minus start is the traffic during this session.
            totalReceiveDelta = endTotalReceive - startTotalReceive;
            totalSendDelta = endTotalSend - startTotalSend;
            gameReceiveDelta = endUidReceive - startUidReceive;
            gameSendDelta = endUidSend - startUidSend;
            // Other traffic is the device total minus the package's share. For example, total
            // receive growth of 5000 with uid growth of 3000 leaves 2000.
            otherReceiveDelta = totalReceiveDelta - gameReceiveDelta;
            otherSendDelta = totalSendDelta - gameSendDelta;
            // 记录流量的增量
            item.setOtherReceive(otherReceiveDelta);
            item.setOtherSend(otherSendDelta);
            item.setGameReceive(gameReceiveDelta);
            item.setGameSend(gameSendDelta);
            addItem(item);
            reset();
        }
    }

}
