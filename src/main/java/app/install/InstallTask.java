/*
 * Runs on the installer's executor to hand one APK to the remote install service. An APK outside
 * the external storage root is first copied to a fixed folder there, unless a copy with the
 * expected MD5 is already present. The path and MD5 are then set on the ApkInfo before install is
 * called.
 */
package app.install;

import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;

import apk.install.ApkInfo;
import app.download.DownloadTask;
import app.logging.UpgradeLog;

import java.io.File;

/**
 * 静默升级
 */
final class InstallTask implements Runnable {
    private final SilentInstaller installer;

    /**
     * Path of the downloaded APK, as stored by SilentInstaller.bind.
     */
    final String apkPath;

    /**
     * The ApkInfo sent to the service; run overwrites its path and sets its MD5.
     */
    final ApkInfo apkFile;

    /**
     * 静默升级：升级包不在外置存储上时先拷贝到外置存储，再交给商店安装
     */
    @Override
    public final void run() {
        try {
            UpgradeLog.warnIcu("AppStoreSilentInstall","apkpath is :" , this.apkPath);
            // Hashed before any copy, so the MD5 sent to the service is always that of the source
            // file.
            String md5 = Md5Utils2.md5OfPath(this.apkPath);
            String externalPath = Environment.getExternalStorageDirectory().getPath();
            if (!this.apkPath.startsWith(externalPath)) {
                // Example: external root "/sdcard" and package "c.d" give
                // "/sdcard/Download/upgrade/c.d.apk", the same folder the storage probe creates.
                final String targetApkPath = Environment.getExternalStorageDirectory().getPath() + "/Download/upgrade/" + installer.params.pkgName + ".apk";
                File targetApk = new File(targetApkPath);
                boolean needCopy = true;
                String targetMd5 = Md5Utils2.md5OfPath(targetApkPath);
                // The copy is skipped only when a target already exists and its hash equals the
                // expected apkMd5 from params. A missing target hashes to null and forces a copy.
                if (targetApk.exists() && !TextUtils.isEmpty(targetMd5)) {
                    if (targetMd5.equals(installer.params.apkMd5)) {
                        needCopy = false;
                    }
                }
                if (needCopy) {
                    DownloadTask.copyFile(new File(apkPath), targetApk);
                }
                apkFile.setApkPath(targetApkPath);
            } else {
                apkFile.setApkPath(apkPath);
            }
            UpgradeLog.warnIcu("get file md5 :", md5);
            apkFile.setApkMd5(md5);
            // If the service was cleared after scheduling, this throws and the general catch only
            // logs it; this task never unbinds.
            installer.installService.install(this.apkFile, true, 0);
        } catch (RemoteException e) {
            UpgradeLog.warnIcu("AppStoreSilentInstall", e.getMessage());
        } catch (Exception e) {
            UpgradeLog.warnIcu("AppStoreSilentInstall", e.getMessage());
        }
    }

    InstallTask(SilentInstaller installer, String apkPath, ApkInfo apkInfo) {
        this.installer = installer;
        this.apkPath = apkPath;
        this.apkFile = apkInfo;
    }
}
