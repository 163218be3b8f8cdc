/*
 * Bridges the bind made by SilentInstaller to the remote install service. On connect it stores the
 * service interface in the installer's installService field, which InstallCallback and InstallTask
 * also read. It registers the installer's callback only if the service's isInstalling() call
 * returns true. On disconnect it clears that field, so later callbacks see a null service.
 */
package app.install;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import apk.install.ApkInstallInterface;
import app.logging.UpgradeLog;

/**
 * 静默升级
 */
final class InstallServiceConnection implements ServiceConnection {
    private final String TAG = "AppStoreSilentInstall";
    private final SilentInstaller installer;
    InstallServiceConnection(SilentInstaller installer) {
        this.installer = installer;
    }

    /**
     * 静默升级
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        UpgradeLog.warnIcu(TAG ,"onServiceConnected-----" + this.installer.needInstall);
        // Stored before any check, so the installer holds the interface even when registration
        // below is skipped.
        this.installer.installService = ApkInstallInterface.ApkInstallStub.asInterface(service);
        if (this.installer.installService == null) {
            UpgradeLog.warnIcu("mApkInstallInterface is null!!");
        } else {
            try {
                // Registration goes ahead only when isInstalling() returns true. A false result, a
                // RemoteException or any other exception returns without registering, and the
                // connection stays bound.
                boolean check = this.installer.installService.isInstalling();
                UpgradeLog.warnIcu("mApkInstallInterface.checkPermission:", check);
                if (!check) {
                    return;
                }
            } catch (RemoteException e) {
                UpgradeLog.warnIcu("调用权限检查时异常", e.getMessage());
                return;
            } catch (Exception e) {
                // A SecurityException gets its own message saying the app is not a system app or
                // not whitelisted; other exceptions are dropped without logging.
                if (e instanceof SecurityException) {
                    UpgradeLog.warnIcu("不是系统应用或没有加入白名单, SecurityException:", e.getMessage());
                }
                return;
            }
            try {
                // A failed registration is only logged; the installer's status is not changed
                // here.
                this.installer.installService.registerCallback(this.installer.callback);
                UpgradeLog.warnIcu( " 安装状态回调: 注册成功");
            } catch (RemoteException e) {
                UpgradeLog.warnIcu("安装状态回调: 注册异常", e.getMessage());
            }
        }
    }

    /**
     * 静默升级
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        UpgradeLog.warnIcu("ServiceConnection ", "onServiceDisconnected----------------------------");
        // Cleared so that onInstallStarted and onInstallResult take their null-service paths.
        this.installer.installService = null;
    }
}
