/*
 * Executor job created by reportInternal that logs its thread id and sends one operation-log
 * ReportRequest.
 */
package app.upgrade3;

import app.logging.UpgradeLog;
import app.upgrade.ReportRequest;

final class ReportTaskA implements Runnable {

    private static final String TAG = "UpgradeManager";

    final ReportRequest report;

    ReportTaskA(ReportRequest request) {
        report = request;
    }

    @Override
    public final void run() {
        UpgradeLog.warnIcu(TAG, "report thread: " + Thread.currentThread().getId());
        report.execute();
    }
}
