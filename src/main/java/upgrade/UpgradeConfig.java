/*
 * Static upgrade settings: a region mode, a test flag and a lazily computed download directory.
 * The mode starts as DOMESTIC, and setOpenMode recomputes it from a system property that marks
 * overseas builds, combined with the open flag. The download path is fixed on the first successful
 * initDownloadPath, and getDownloadPath triggers that using the manager's context. isDownloadReady
 * does not initialise the path itself, so it reports false until some earlier call has set it.
 */
package upgrade;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import app.install.ExtendUtil;
import app.install.FileUtils;
import app.logging.UpgradeLog;
import app.upgrade3.UpgradeManager;

public class UpgradeConfig {
    public static boolean enabled = true;
    private static Region mode;
    private static String downloadPath = "";
    private static boolean testMode = false;

    static {
        mode = Region.DOMESTIC;
    }

    public static Region getMode() {
        return mode;
    }

    public static String getDownloadPath() {
        initDownloadPath(UpgradeManager.getInstance().getContext());
        if (TextUtils.isEmpty(downloadPath)) {
            downloadPath = "";
        }
        return downloadPath;
    }

    public static void setOpenMode(boolean openMode) {
        // Only the exact string "yes" counts as overseas; a missing property falls back to "" and
        // selects the domestic modes.
        boolean isOverseas = "yes".equals(ExtendUtil.getSystemProperty("ro.vivo.product.overseas", ""));
        if (openMode) {
            mode = isOverseas ? Region.EX_OPEN : Region.DOMESTIC_OPEN;
        } else {
            mode = isOverseas ? Region.EX : Region.DOMESTIC;
        }
    }

    public static void initDownloadPath(Context context) {
        String path = "";
        try {
            // Once a path is set it is never recomputed, so a later change to testMode or the
            // context has no effect.
            if (!TextUtils.isEmpty(downloadPath)) {
                return;
            }
            // SDK 23 and below, or test mode, use external storage; newer versions use the app's
            // private files directory, e.g. "<filesDir>/Download/upgrade/".
            if (Build.VERSION.SDK_INT <= 23 || testMode) {
                path = Environment.getExternalStorageDirectory().getPath() + "/Download/upgrade/";
            } else if (context != null) {
                path = context.getFilesDir() + "/Download/upgrade/";
            }
            downloadPath = path;
        } catch (Exception e) {
            // Failures are logged and leave downloadPath as it was, so a later call can retry.
            UpgradeLog.warnIcu("initDownloadPath", "initDownloadPath", e.getMessage());
        }
    }

    public static boolean isDownloadReady() {
        // Paths on external storage also require the storage to be mounted; otherwise a non-empty
        // path is enough.
        if (FileUtils.isPathOnExternalStorage()) {
            return FileUtils.isExternalStorageMounted() && !TextUtils.isEmpty(downloadPath);
        }
        return !TextUtils.isEmpty(downloadPath);
    }

    public static boolean isTestMode() {
        return testMode;
    }
}
