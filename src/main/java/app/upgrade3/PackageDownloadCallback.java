/*
 * Receives download events for one package and forwards them to whichever ProgressListener the
 * manager's weak listenerRef holds at that moment. A listener registered later for a running
 * download therefore receives the rest. Error code 0 counts as success: state DOWNLOAD_SUCCESS,
 * result code 0 and report event 13. Any other code sets DOWNLOAD_FAILED and is passed on.
 */
package app.upgrade3;

import app.download.DownloadCallback;
import app.logging.UpgradeLog;

import callback.ProgressListener;

import update.AppUpdateInfo;

import upgrade.UpgradeState;

final class PackageDownloadCallback implements DownloadCallback {

    private static final String TAG = "UpgradeManager";

    final UpgradeManager manager;
    final String packageName;
    final AppUpdateInfo info;

    PackageDownloadCallback(UpgradeManager manager, String packageName, AppUpdateInfo info) {
        this.manager = manager;
        this.packageName = packageName;
        this.info = info;
    }

    @Override
    public final void onProgress(float progress) {
        ProgressListener listener = (ProgressListener) manager.listenerRef.get();
        UpgradeLog.warnAll(TAG, "download progress: " + progress);
        // The progress is logged even when the listener is gone or was collected; only the
        // main-thread post is skipped.
        if (listener == null)
            return;

        manager.mainHandler.post(new ProgressNotifier(manager, listener, progress));
    }

    @Override
    public final void onError(int errorCode, String filePath) {
        if (errorCode == 0) {
            manager.updateState(packageName, UpgradeState.DOWNLOAD_SUCCESS);
            manager.notifyDownloadResult((ProgressListener) manager.listenerRef.get(), 0, filePath);
            UpgradeManager.report(manager.context, packageName, info.level, 13, info.versionCode);
        } else {
            manager.updateState(packageName, UpgradeState.DOWNLOAD_FAILED);
            manager.notifyDownloadResult((ProgressListener) manager.listenerRef.get(), errorCode, filePath);
        }
    }
}
