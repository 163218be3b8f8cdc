/*
 * Executor job created by reportInstallAction, either submitted at once or scheduled later when
 * offline, that logs its thread and sends the report.
 */
package app.upgrade3;

import app.logging.UpgradeLog;
import app.upgrade.ReportRequest;

final class ReportTaskB implements Runnable {

    private static final String TAG = "UpgradeManager";

    final UpgradeManager manager;
    final ReportRequest op;

    ReportTaskB(UpgradeManager manager, ReportRequest op) {
        this.manager = manager;
        this.op = op;
    }

    @Override
    public final void run() {
        UpgradeLog.warnIcu(TAG, "report thread: " + Thread.currentThread().getId());
        op.execute();
    }
}
