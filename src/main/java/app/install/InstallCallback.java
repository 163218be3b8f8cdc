/*
 * Receives install-service callbacks on behalf of a SilentInstaller, reading and updating that
 * installer's shared fields. When the start callback arrives, it checks the cached storage flag,
 * marks the installer as registered, reports an event and queues an InstallTask on the installer's
 * single-thread executor. Progress callbacks are only logged. The result callback gathers error
 * details from the remote service and then unbinds.
 */
package app.install;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import apk.install.ApkInfo;
import apk.install.ApkInstallCallback;
import app.logging.UpgradeLog;
import app.upgrade3.UpgradeManager;
import update.AppUpdateInfo;

/**
 * 静默升级
 */
final class InstallCallback extends ApkInstallCallback.ApkInstallCallbackStub {
    /**
     * The installer whose apkPath, needInstall, params, installService and executor this callback
     * reads and whose status it updates.
     */
    private final SilentInstaller installer;



    /**
     * 静默升级
     */
    @Override
    public final void onInstallStarted() {
        // Reads only the cached probe result. If checkExternalStorageWritable never succeeded,
        // this is false and the connection is dropped below.
        boolean isStorageReady = ExtendUtil.isStorageOk();
        if (isStorageReady) {
            this.installer.updateStatus(true);
            UpgradeLog.warnIcu( "接收到已经注册成功的回调，可以启动安装" , "needInstall :" , this.installer.needInstall);
            // Installation needs both the needInstall flag and a non-empty path set by bind;
            // otherwise the flow falls through to the unbind below.
            if (this.installer.needInstall && !TextUtils.isEmpty(this.installer.apkPath)) {
                SilentInstaller silentInstaller = this.installer;
                final String apkPath = silentInstaller.apkPath;
                final ApkInfo apkInfo = new ApkInfo();
                apkInfo.setApkPath(apkPath);
                // A null service here returns without unbinding, so the connection is left as it
                // is.
                if (silentInstaller.installService == null) {
                    UpgradeLog.warnIcu("商店可能因异常被杀，需要退出后再进入这个页面，与商店重新建立连接");
                    return;
                }
                UpgradeManager.getInstance();
                if (UpgradeManager.getInstance().getCallback() != null) {
                    UpgradeManager.getInstance();
                    UpgradeManager.getInstance();
                }
                Context context = UpgradeManager.getInstance().getContext();
                String pkgName = UpgradeManager.getInstance().getContext().getPackageName();
                AppUpdateInfo params = silentInstaller.params;
                UpgradeManager.reportInternal(context, pkgName, params.level, 116, params.versionCode, false, 2);
                // The copy, hashing and remote install run on the executor's thread. The service
                // stays bound until onInstallResult unbinds it.
                silentInstaller.executor.execute(new InstallTask(silentInstaller, apkPath, apkInfo));
                return;
            }
        }
        UpgradeLog.warnIcu("AppStoreSilentInstall", "isTarget29ExternalStorageOk:", isStorageReady, " needInstall:", this.installer.needInstall, " apkPath:", this.installer.apkPath);
        // Reached when storage is not ready, no install was requested, or the path is empty.
        this.installer.unbind();
    }

    @Override
    public final void onInstallProgress(String pkgName, int progress, int maxProgress) {
        String mProgress;
        // Maps the known stage codes to labels: 1000 is the pre-install check, 1001 is installing
        // and 1002 is success. Any other code is logged as "null".
        switch(progress) {
            case 1000:
                mProgress = "安装前校验";
                break;
            case 1001:
                mProgress = "安装中";
                break;
            case 1002:
                mProgress = "安装成功";
                break;
            default:
                mProgress = null;
        }

        UpgradeLog.warnIcu(pkgName, "source: " + maxProgress + "\n安装状态: " + mProgress);
    }


    /**
     * 静默升级
     */
    @Override
    public final void onInstallResult(String pkgName, int result, int maxProgress) {
        String errorInfo = null;
        boolean isNoPrepareError = false;
        boolean isNoInstallError = false;
        // A disconnected service leaves both flags false and puts a fixed "remote service may have
        // disconnected" message in place of the error text.
        if (this.installer.installService == null) {
            isNoPrepareError = false;
            isNoInstallError = false;
            errorInfo = "远程服务可能已经断开连接";


        } else {
            // Each remote query has its own try, so a failure in one still lets the others run.
            // Only a failed getInstallInfo sets fallback text; failed flag queries keep false.
            try {
                errorInfo = this.installer.installService.getInstallInfo(result);
            } catch (RemoteException e) {
                UpgradeLog.warnIcu("AppStoreSilentInstall", e.getMessage());
                errorInfo = "调用远程服务异常";
            }
            try {
                isNoPrepareError =  this.installer.installService.checkInstall(result);
            } catch (RemoteException e) {
                UpgradeLog.warnIcu("AppStoreSilentInstall", e.getMessage());
            }
            try {
                isNoInstallError = this.installer.installService.isCancelled(result);
            } catch (RemoteException e) {
                UpgradeLog.warnIcu("AppStoreSilentInstall", e.getMessage());
            }
        }

        UpgradeLog.warnIcu(pkgName,  "\n" +new StringBuilder()
                .append("source: ")
                .append(maxProgress)
                .append("\n错误码: ")
                .append(errorInfo)
                .append("\n校验阶段失败: ")
                .append(isNoPrepareError)
                .append("\n安装阶段失败: ")
                .append(isNoInstallError).toString());
        // Every result, success or failure, ends the binding.
        this.installer.unbind();
    }

    InstallCallback(SilentInstaller installer) {
        this.installer = installer;
    }
}
