/*
 * Turns the outcome of an upgrade check request into a result code for the caller's
 * ResultCallback. On success it records CHECK_DONE and caches the AppUpdateInfo in the manager's
 * upgradeInfos, which later downloads, installs and reports read. On error it records CHECK_FAILED
 * and passes the error code through with no info.
 */
package app.upgrade3;

import app.install.ExtendUtil;
import app.logging.UpgradeLog;
import app.upgrade.RequestCallback;

import callback.ResultCallback;

import update.AppUpdateInfo;
import update.UpdateInfoBuilder;

import upgrade.UpgradeConfig;
import upgrade.UpgradeState;

final class CheckCallback implements RequestCallback {

    private static final String TAG = "UpgradeManager";

    final UpgradeManager manager;
    final String packageName;
    final ResultCallback listener;

    CheckCallback(UpgradeManager manager, String packageName, ResultCallback listener) {
        this.manager = manager;
        this.packageName = packageName;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object resp) {
        // resp must be a non-null AppUpdateInfo: any other type fails the cast, and a null fails
        // at the put into the ConcurrentHashMap.
        AppUpdateInfo info = (AppUpdateInfo) resp;
        UpgradeLog.warnIcu(TAG, "check upgrade success: " + info);

        UpdateInfoBuilder upgradeInfo = UpgradeManager.toUpgradeInfo(info);

        manager.updateState(packageName, UpgradeState.CHECK_DONE);
        manager.upgradeInfos.put(packageName, info);

        // Stat 200 maps to code 2 and stat 300 to code 3; both return before the report at the
        // end.
        if (info.stat == 200) {
            manager.notifyCheckResult(listener, 2, upgradeInfo);
            return;
        } else if (info.stat == 300) {
            manager.notifyCheckResult(listener, 3, upgradeInfo);
            return;
        } else {
            // Any other stat gives code 0 unless downloads are ready and the stored apk's MD5
            // matches. In that case checkInstallErrorTimes decides: 1 gives code 7, 2 gives code
            // 8, and 0 (stale apk deleted) gives code 0.
            if (!UpgradeConfig.isDownloadReady() || !ExtendUtil.isFileMd5Match(ExtendUtil.getApkPath(manager.context, packageName), info.apkMd5)) {
                manager.notifyCheckResult(listener, 0, upgradeInfo);
            } else {
                int installState = manager.checkInstallErrorTimes(packageName);
                if (installState != 0) {
                    if (1 == installState) {
                        UpgradeLog.warnIcu(TAG, "apk already downloaded, md5 match.");
                        manager.notifyCheckResult(listener, 7, upgradeInfo);
                    } else if (2 == installState) {
                        UpgradeLog.warnIcu(TAG, "silent install , delete error apk over max number.");
                        manager.notifyCheckResult(listener, 8, upgradeInfo);
                    }
                } else {
                    manager.notifyCheckResult(listener, 0, upgradeInfo);
                }
            }
        }
        // 上报检测结果
        UpgradeManager.report(manager.context, packageName, info.level, 10, info.versionCode);
    }

    @Override
    public final void onErrorCode(int errorCode) {
        UpgradeLog.warnIcu(TAG, "check upgrade failed: " + errorCode);
        manager.updateState(packageName, UpgradeState.CHECK_FAILED);
        manager.notifyCheckResult(listener, errorCode, null);
    }
}
