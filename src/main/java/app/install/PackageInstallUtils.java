/*
 * Starts installs of a downloaded update APK for the calling app in one of two ways. installNormal
 * hands the file to the system installer UI through an ACTION_VIEW intent, choosing a file or
 * content URI by SDK level and test mode. installSilent runs pm install through
 * ShellPackageInstaller and turns the text pm prints into numeric codes. Both first check the file
 * and its signature with ApkSignatureUtils and report the attempt to UpgradeManager.
 */
package app.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.vivo.upgrade.library.provider.FileProvider;

import app.logging.UpgradeLog;
import app.upgrade3.UpgradeManager;
import update.AppUpdateInfo;
import upgrade.UpgradeConfig;

import java.io.File;

public final class PackageInstallUtils {

    public static void disableFileUriExposure() {
        try {
            Class.forName("android.os.StrictMode").getMethod("disableDeathOnFileUriExposure", new Class[0]).invoke(null, new Object[0]);
        } catch (Exception e) {
            UpgradeLog.debugIcu("Upgrade.PackageUtils", Log.getStackTraceString(e));
        }
    }

    /**
     * Returns false for a missing, non-regular or empty file or a rejected signature. It returns
     * true as soon as the installer activity has been started, which says nothing about whether
     * the install completes; exceptions from startActivity are not caught.
     */
    public static boolean installNormal(Context context, String filePath, AppUpdateInfo appUpdateInfo) {
        Intent intent = new Intent("android.intent.action.VIEW");
        File file = new File(filePath);
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            return false;
        }
        if (!ApkSignatureUtils.isApkSafe(context, filePath)) {
            UpgradeLog.warnIcu("Upgrade.PackageUtils", "installNormal", "apk is not safe !");
            return false;
        }
        UpgradeManager.getInstance();
        if (UpgradeManager.getInstance().getCallback() != null) {
            UpgradeManager.getInstance();
            UpgradeManager.getInstance();
        }
        UpgradeManager.reportInternal(context, context.getPackageName(), appUpdateInfo.level, 116, appUpdateInfo.versionCode, false, 3);
        Uri uri;
        // Below API 24 a plain file URI is allowed; in test mode one is also used on newer
        // versions, after the exposure check has been switched off.
        if (Build.VERSION.SDK_INT < 24 || UpgradeConfig.isTestMode()) {
            if (UpgradeConfig.isTestMode()) {
                disableFileUriExposure();
            }
            uri = Uri.parse("file://" + filePath);
        } else {
            try {
                // The authority is the package name plus ".upgrade" and has to match a
                // FileProvider declared for the app.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".upgrade", file);
            } catch (Exception e) {
                UpgradeLog.debugIcu("Upgrade.PackageUtils", "FileProvider.getUriForFile error, manual construct uri");
                uri = Uri.parse("content://" + context.getPackageName() + ".upgrade" + filePath);
            }
            // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the installer read the content
            // URI.
            intent.addFlags(1);
        }
        UpgradeLog.warnIcu("Upgrade.PackageUtils", "Uri: " + uri);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from a context that is not an
        // Activity.
        intent.addFlags(268435456);
        if (!ExtendUtil.isDomesticOrExOpen()) {
            intent.putExtra("installDir", true);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Returns -3 for a bad path or file and -2 for a rejected signature before pm runs. After pm
     * runs, it returns 1 on success or a code parsed from pm's error text.
     */
    public static int installSilent(Context context, String filePath, AppUpdateInfo appUpdateInfo) {
        if (filePath == null || filePath.length() == 0) {
            return -3;
        }
        File file = new File(filePath);
        // length() is 0 for a missing file, so the order of these checks does not change the
        // outcome.
        if (file.length() <= 0 || !file.exists() || !file.isFile()) {
            return -3;
        }
        if (!ApkSignatureUtils.isApkSafe(context, filePath)) {
            UpgradeLog.warnIcu("Upgrade.PackageUtils", "installSilent", "apk is not safe !");
            return -2;
        }
        UpgradeManager.getInstance();
        if (UpgradeManager.getInstance().getCallback() != null) {
            UpgradeManager.getInstance();
            UpgradeManager.getInstance();
        }
        try {
            // A reporting failure is logged and does not stop the install.
            UpgradeManager.reportInternal(context, context.getPackageName(), appUpdateInfo.level, 116, appUpdateInfo.versionCode, false, 1);
        } catch (Exception e) {
            UpgradeLog.warnIcu("Upgrade.PackageUtils", e.getMessage());
        }
        ShellPackageInstaller.CommandResult runPmInstall = ShellPackageInstaller.runPmInstall(context, filePath);
        String successMsg = runPmInstall.successMsg;
        // Success is judged only from pm's standard output, not from its exit code, and either
        // capitalisation of "Success" counts.
        if (successMsg != null && (successMsg.contains("Success") || runPmInstall.successMsg.contains("success"))) {
            return 1;
        }
        UpgradeLog.warnIcu("Upgrade.PackageUtils", "commandResult = " + runPmInstall);
        UpgradeLog.debugIcu("Upgrade.PackageUtils", "installSilent successMsg:" + runPmInstall.successMsg + ", ErrorMsg:" + runPmInstall.errorMsg);
        String errorMsg = runPmInstall.errorMsg;
        // runPmInstall builds both strings from StringBuilders, so neither is null there. An empty
        // error text falls through every check below to -1000000.
        if (errorMsg == null) {
            return -1000000;
        }
        // Checks run in order and the first substring found wins; e.g. "Failure
        // [INSTALL_FAILED_OLDER_SDK]" yields -12. Install failures map to -1 through -24, parse
        // failures to -100 through -109, and the internal error to -110.
        if (errorMsg.contains("INSTALL_FAILED_ALREADY_EXISTS")) {
            return -1;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_INVALID_APK")) {
            return -2;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_INVALID_URI")) {
            return -3;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE")) {
            return -4;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_DUPLICATE_PACKAGE")) {
            return -5;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_NO_SHARED_USER")) {
            return -6;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE")) {
            return -7;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_SHARED_USER_INCOMPATIBLE")) {
            return -8;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_MISSING_SHARED_LIBRARY")) {
            return -9;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_REPLACE_COULDNT_DELETE")) {
            return -10;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_DEXOPT")) {
            return -11;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_OLDER_SDK")) {
            return -12;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_CONFLICTING_PROVIDER")) {
            return -13;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_NEWER_SDK")) {
            return -14;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_TEST_ONLY")) {
            return -15;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_CPU_ABI_INCOMPATIBLE")) {
            return -16;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_MISSING_FEATURE")) {
            return -17;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_CONTAINER_ERROR")) {
            return -18;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_INVALID_INSTALL_LOCATION")) {
            return -19;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_MEDIA_UNAVAILABLE")) {
            return -20;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_VERIFICATION_TIMEOUT")) {
            return -21;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_VERIFICATION_FAILURE")) {
            return -22;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_PACKAGE_CHANGED")) {
            return -23;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_UID_CHANGED")) {
            return -24;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_PARSE_FAILED_NOT_APK")) {
            return -100;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_PARSE_FAILED_BAD_MANIFEST")) {
            return -101;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION")) {
            return -102;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_PARSE_FAILED_NO_CERTIFICATES")) {
            return -103;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES")) {
            return -104;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING")) {
            return -105;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME")) {
            return -106;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID")) {
            return -107;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_PARSE_FAILED_MANIFEST_MALFORMED")) {
            return -108;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_PARSE_FAILED_MANIFEST_EMPTY")) {
            return -109;
        }
        if (runPmInstall.errorMsg.contains("INSTALL_FAILED_INTERNAL_ERROR")) {
            return -110;
        }
        // Error text that matches none of the known failure names gets the generic -1000000.
        return -1000000;
    }
}
