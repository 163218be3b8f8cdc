/*
 * Runs one apk download on the executing thread through DownloadManager. The file is saved at the
 * path ExtendUtil derives from path, which is also passed to the manager as its name.
 * DownloadManager reports progress and finished attempts to callback. When download() throws, this
 * task marks path as DOWNLOAD_FAILED and passes the error code to listener with null data.
 */
package app.upgrade3;

import app.download.DownloadCallback;
import app.download.DownloadManager;
import app.install.ExtendUtil;
import app.logging.UpgradeLog;
import callback.ProgressListener;
import update.AppUpdateInfo;
import upgrade.UpgradeException;
import upgrade.UpgradeState;

final class DownloadTask implements Runnable {
    final UpgradeManager manager;
    final AppUpdateInfo apkInfo;
    final String path;
    final DownloadCallback callback;
    final ProgressListener listener;

    DownloadTask(UpgradeManager manager, AppUpdateInfo apkInfo, String path, DownloadCallback callback, ProgressListener listener) {
        this.manager = manager;
        this.apkInfo = apkInfo;
        this.path = path;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public final void run() {
        DownloadManager downloadManager = new DownloadManager.DownloadManagerBuilder(this.manager.context)
            .apkInfo(this.apkInfo)
            .name(this.path)
            .targetPath(ExtendUtil.getApkPath(this.manager.context, this.path))
            .callback(this.callback)
            .build();
        UpgradeLog.warnIcu("VivoUpgradeManager", "download thread: " + Thread.currentThread().getId());
        try {
            // Blocks until an attempt finishes or the retries run out; the end is logged in every
            // case, including success.
            downloadManager.download();
        } catch (UpgradeException e) {
            UpgradeLog.debugIcu("VivoUpgradeManager", "download failed. " + e);
            this.manager.updateState( this.path, UpgradeState.DOWNLOAD_FAILED);
            this.manager.notifyDownloadResult(this.listener, e.getErrorCode(), null);
            return;
        } finally {
            UpgradeLog.warnIcu("VivoUpgradeManager", "download end");
        }
    }
}
