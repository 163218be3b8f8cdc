/*
 * Runs an upgrade check request on an executor thread and unbinds SilentInstaller after the
 * request returns. First, if the app lacks install permission and external storage is writable, it
 * binds SilentInstaller when the installer's status timestamp falls on a different calendar day
 * from now.
 */
package app.upgrade3;

import android.text.format.Time;

import app.install.ExtendUtil;
import app.install.SilentInstaller;
import app.logging.UpgradeLog;
import app.upgrade.CommonRequest;

final class CheckTask implements Runnable {

    private static final String TAG = "UpgradeManager";

    final UpgradeManager manager;
    final CommonRequest report;

    CheckTask(UpgradeManager manager, CommonRequest report) {
        this.manager = manager;
        this.report = report;
    }

    @Override
    public final void run() {
		if (!ExtendUtil.hasInstallPermission(manager.context)){
		    if (!ExtendUtil.checkExternalStorageWritable()){
		        UpgradeLog.warnIcu(TAG, "isTarget29ExternalStorageOk :", "not ok");
		    } else {
		        UpgradeLog.warnIcu(TAG, "isTarget29ExternalStorageOk :", "ok");
		        long unBindTime = SilentInstaller.getInstance().getStatus().getTimestamp();
		        Time unBindTime2 = new Time();
		        unBindTime2.set(unBindTime);
		        int unBindYear = unBindTime2.year;
		        int unBindMonth = unBindTime2.month;
		        int unBindDay = unBindTime2.monthDay;
		        unBindTime2.set(System.currentTimeMillis());
                // Year, month and day are compared in the default time zone, so a timestamp from
                // today skips the bind and one from any other day binds again.
                boolean sameDay = unBindYear == unBindTime2.year && unBindMonth == unBindTime2.month && unBindDay == unBindTime2.monthDay;
		        if (!sameDay){
		            SilentInstaller.getInstance().bind(null, false,null);
                }
            }
        }
        UpgradeLog.warnIcu(TAG, "check upgrade thread: " + Thread.currentThread().getId());
        report.execute();
        // The unbind runs whether or not this run called bind.
        SilentInstaller.getInstance().unbind();
    }
}
