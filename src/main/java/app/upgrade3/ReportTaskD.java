/*
 * Executor job created by reportClickEvent that logs its thread id and sends the click-event
 * ReportRequest off the calling thread.
 */
package app.upgrade3;

import app.logging.UpgradeLog;
import app.upgrade.ReportRequest;

final class ReportTaskD implements Runnable {

    private static final String TAG = "UpgradeManager";

    final UpgradeManager manager;
    final ReportRequest op;

    ReportTaskD(UpgradeManager manager, ReportRequest op) {
        this.manager = manager;
        this.op = op;
    }

    @Override
    public final void run() {
        UpgradeLog.warnIcu(TAG, "report thread: " + Thread.currentThread().getId());
        op.execute();
    }
}
