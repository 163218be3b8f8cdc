/*
 * Installs a downloaded apk by the route chosen by installCode and reports the outcome through
 * manager.notifyInstallResult, together with the package name. Code 0 tries a silent install and
 * code 1 calls PackageInstallUtils.installNormal. Code 2 opens the system installer screen for the
 * file, and any other code reports failure. Before that, when the target is the host app's own
 * package, its current versionCode is recorded on the manager.
 */
package app.upgrade3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.vivo.upgrade.library.provider.FileProvider;

import app.install.ApkSignatureUtils;
import app.install.ExtendUtil;
import app.install.PackageInstallManager;
import app.install.PackageInstallUtils;
import app.install.SilentInstaller;
import app.logging.UpgradeLog;
import callback.FlagListener;
import update.AppUpdateInfo;

import java.io.File;

final class InstallTask implements Runnable {
    final UpgradeManager manager;
    final String packageName;
    final int installCode;
    final FlagListener callback;
    final String apkPath;
    final AppUpdateInfo apkInfo;

    InstallTask(UpgradeManager manager, String packageName, int installCode, FlagListener callback, String apkPath, AppUpdateInfo apkInfo) {
        this.manager = manager;
        this.packageName = packageName;
        this.installCode = installCode;
        this.callback = callback;
        this.apkPath = apkPath;
        this.apkInfo = apkInfo;
    }

    @Override
    public final void run() {
        // This is done only for the host app's own package; a lookup failure is logged and
        // installation goes ahead.
        if (this.manager.context.getPackageName().equals(this.packageName)) {
            try {
                PackageInfo info = this.manager.context.getPackageManager().getPackageInfo(this.manager.context.getPackageName(), 0);
                if (info != null) {
                    UpgradeManager.recordInstalledVersion(this.manager, this.packageName, info.versionCode);
                }
            } catch (Exception e) {
                UpgradeLog.debugIcu("VivoUpgradeManager", "parse apk before install failed. " + e.getMessage());
            }
        }

        switch (this.installCode) {
            case 0:
                // Records in the prefs that an install was clicked; apply() writes asynchronously.
                SharedPreferences sp = this.manager.context.getSharedPreferences("vivo_upgrade_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("vivo_upgrade_have_click_installed", true).apply();

                boolean success;
                // Overseas builds without install permission can only update the host app, and
                // only through SilentInstaller when it reports itself available; every other case
                // in this branch reports false.
                if (ExtendUtil.isOverseas() && !ExtendUtil.hasInstallPermission(this.manager.context)) {
                    if (this.packageName.equals( this.manager.context.getPackageName() )) {
                        if (SilentInstaller.getInstance().getStatus().isAvailable()) {
                            try {
                                // Any exception from bind is reported as a failure instead of
                                // escaping run.
                                success = SilentInstaller.getInstance().bind(this.apkPath, true, this.apkInfo);
                                this.manager.notifyInstallResult( this.callback, this.packageName, success);
                                return;
                            } catch (Exception e) {
                                UpgradeLog.warnIcu("VivoUpgradeManager", e.getMessage());
                                this.manager.notifyInstallResult( this.callback, this.packageName, false);
                                return;
                            }
                        } else {
                            this.manager.notifyInstallResult( this.callback, this.packageName, false);
                            return;
                        }
                    } else {
                        this.manager.notifyInstallResult( this.callback, this.packageName, false);
                        return;
                    }
                } else {
                    // From Android P the PackageInstallManager route is used, and below it
                    // PackageInstallUtils; in both, a return value of 1 counts as success.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        boolean result = PackageInstallManager
                            .installSilent(this.manager.context, this.apkPath, this.packageName, this.apkInfo) == 1;
                        this.manager.notifyInstallResult( this.callback, this.packageName, result);
                    } else {
                        boolean result = PackageInstallUtils
                            .installSilent(this.manager.context, this.apkPath, this.apkInfo) == 1;
                        this.manager.notifyInstallResult( this.callback, this.packageName, result);
                    }
                    return;
                }
            case 1:
                // This reuses the success variable declared under case 0, since all switch cases
                // share one scope.
                success = PackageInstallUtils.installNormal(this.manager.context, this.apkPath, this.apkInfo);
                this.manager.notifyInstallResult( this.callback, this.packageName, success);
                return;
            case 2: {
                Context context = this.manager.context;
                boolean installed = false;
                PackageInstallUtils.prepareInstall();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File file = new File(this.apkPath);
                // The file must exist, be a regular non-empty file and pass
                // ApkSignatureUtils.isSafeApk; otherwise no installer is started and false is
                // reported.
                if (file.exists() && file.isFile() && file.length() > 0L) {
                    if (!ApkSignatureUtils.isSafeApk(context, this.apkPath)) {
                        UpgradeLog.warnIcu("Upgrade.PackageUtils", "installSystemUidApk", "apk is not safe !");
                    } else {
                        if (UpgradeManager.Holder.INSTANCE.getInstallCallback() != null) {
                        }
                        // Reports event 116 with the apk's version before handing the file to the
                        // installer.
                        UpgradeManager.report(context, context.getPackageName(), this.apkInfo.versionCode, 116, this.apkInfo.versionName, false, 3);
                        // 以系统安装界面安装 apk 文件
                        Uri uri = Uri.parse("file://" + this.apkPath);
                        // From N on a file URI handed to another app throws; the installer reads
                        // the apk through the upgrade provider, as in installNormal.
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".upgrade", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // NEW_TASK is required when starting an activity from a context that is
                        // not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("installDir", true);
                        context.startActivity(intent);
                        // true here means only that the installer screen was launched, not that
                        // the installation finished.
                        installed = true;
                    }
                }
                this.manager.notifyInstallResult( this.callback, this.packageName, installed);
                return;
            }
            default:
                // Unknown codes are logged and reported as failure, so the callback still receives
                // a result.
                UpgradeLog.debugIcu("VivoUpgradeManager", "error installCode: " + this.installCode);
                this.manager.notifyInstallResult( this.callback, this.packageName, false);
        }
    }
}
