/*
 * Runs on the executor after each init to detect that the app's version code has risen since the
 * last one recorded. On a rise it reports event 14, noting whether the new version equals the
 * target saved by saveUpgradeVersion. It then deletes leftover apk files from three download
 * locations, stores the current version and resets the install error counter that
 * checkInstallErrorTimes uses.
 */
package app.upgrade3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;

import app.install.ExtendUtil;
import app.install.FileUtils;
import app.logging.UpgradeLog;

final class PackageCheckTask implements Runnable {

    private static final String TAG = "UpgradeManager";

    final UpgradeManager manager;

    PackageCheckTask(UpgradeManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        final Context context = manager.context;

        // Without a context nothing can be read or deleted, so the task logs and stops.
        if (context == null) {
            UpgradeLog.debugIcu(TAG, "tryReportUpgrade error. mContext is null !");
            return;
        }
        String packageName = context.getPackageName();

        if (context.getPackageName().equals(packageName)) {
            final SharedPreferences sp = context.getSharedPreferences("vivo_upgrade_prefs",
                    Context.MODE_PRIVATE);
            String keyVersionCode = "vivo_upgrade_version_code_" + packageName;
            String keyTargetVersionCode = "vivo_upgrade_target_version_code_" + packageName;
            // Both default to -1 when never written, so on a first run any installed version
            // counts as a rise and is reported.
            int lastVersionCode = sp.getInt(keyVersionCode, -1);
            int targetVersionCode = sp.getInt(keyTargetVersionCode, -1);
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                int curVersionCode = info.versionCode;
                UpgradeLog.warnIcu(TAG, "curVersionCode:" + curVersionCode + ",lastVersionCode:" + lastVersionCode + ",targetVersionCode:" + targetVersionCode);
                if (lastVersionCode < curVersionCode) {
                    // Equality with the saved target marks the update as installed through this
                    // library; e.g. last 5, target 6 and current 6 reports true, while current 7
                    // reports false.
                    boolean installedBySdk = false;
                    //版本号发生了变化
                    if (curVersionCode == targetVersionCode) {
                        installedBySdk = true;
                        UpgradeLog.warnIcu(TAG, "install success from SDK");
                    }
                    UpgradeManager.reportInternal(context, packageName, -1, 14, curVersionCode, installedBySdk, 0);
                    // 删除老版本残留的包名安装包
                    app.install.FileUtils.deleteFile((app.install.ExtendUtil.getApkPath(context, packageName)));
                    if (context != null) {
                        String savePath = context.getFilesDir() + "/Download/upgrade/" + packageName;
                        String saveFileName = savePath + ".apk";
                        app.install.FileUtils.deleteFile(saveFileName);
                    }
                    String path = Environment.getExternalStorageDirectory().getPath() + "/Download/upgrade/" + packageName;
                    String fileName = path + ".apk";
                    app.install.FileUtils.deleteFile(fileName);

                    // Storing the current version keeps the same update from being reported again
                    // on the next init.
                    sp.edit().putInt(keyVersionCode, curVersionCode).apply();
                    sp.edit().putInt("vivo_upgrade_install_error_times", 0).apply();
                }
                return;
            } catch (Exception e) {
                UpgradeLog.debugIcu(TAG, "tryReportUpgrade error. " + e.getMessage());
            }
        }
    }
}
