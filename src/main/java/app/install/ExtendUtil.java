/*
 * Holds static device and storage helpers for the upgrade flow: APK paths under the configured
 * download directory, system properties read by reflection, install permission checks, package and
 * MD5 checks on downloaded files, region and mode checks, and a probe that tests whether external
 * storage can be written. The probe caches its answer in storageOk, and isStorageOk only reads
 * that cache. checkExternalStorageWritable therefore has to run before anything relies on
 * isStorageOk.
 */
package app.install;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import app.logging.UpgradeLog;
import app.upgrade3.UpgradeManager;
import java.io.File;
import upgrade.Region;
import upgrade.UpgradeConfig;

/**
 * 设备工具类
 */
public final class ExtendUtil {


    /**
     * Loaded once in the static block at the end of the class; it stays null if the class cannot
     * be found.
     */
    private static Class systemPropertiesClass;

    /**
     * 获取对应packageName的apk路径
     */
    public static String getApkPath(Context context, String packageName) {
        // With no download directory configured there is no path to build, so callers get an empty
        // string instead.
        if (TextUtils.isEmpty(UpgradeConfig.getDownloadPath())) {
            return "";
        }
        StringBuilder sb = new StringBuilder(UpgradeConfig.getDownloadPath());
        sb.append(File.separator);
        // The APK for the app's own package is named after it alone; any other package is prefixed
        // with the app's name. Example: download path "/d", own package "a.b", target "c.d" gives
        // "/d/a.b_c.d.apk".
        if (context.getPackageName().equals(packageName)) {
            sb.append(context.getPackageName());
        } else {
            sb.append(context.getPackageName());
            sb.append("_");
            sb.append(packageName);
        }
        sb.append(".apk");
        return sb.toString();
    }

    public static String getSystemProperty(String name,String defaultValue) {
        // Calls the static get(String, String) by reflection. Any failure returns defaultValue,
        // including a null class, which throws inside the try.
        try {
            return (String) systemPropertiesClass.getMethod("get", new Class[]{String.class,String.class})
                    .invoke(null, new Object[]{name,defaultValue});
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Cached result of the last checkExternalStorageWritable run; it stays false until that method
     * succeeds.
     */
    private static boolean storageOk = false;

    public static boolean isStorageOk() {
        return storageOk;
    }
    /**
     * 判断是否有安装权限
     *
     * @param context 上下文对象
     * @return 是否有安装权限
     */
    public static boolean hasInstallPermission(final Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            // Either of the two install permissions is enough; any exception from the package
            // manager counts as not granted.
            if (pm.checkPermission("android.permission.INSTALL_PACKAGES", context.getPackageName()) == PackageManager.PERMISSION_GRANTED
                    || pm.checkPermission("android.permission.INSTALL_SELF_UPDATES", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    public static boolean isAllowedKey(String key) {
        // Whitelist of the seven parameter keys that are accepted. A null key throws
        // NullPointerException, because a switch on a String dereferences it.
        switch (key) {
            case "imei":
            case "oaid":
            case "vaid":
            case "aaid":
            case "guid":
            case "download_url":
            case "request_url":
                return true;
            default:
                return false;
        }
    }

    public static boolean isOverseas() {
        // Only the exact value "yes" counts as overseas; an absent property reads as "" and gives
        // false.
        boolean result = "yes".equals(getSystemProperty("ro.vivo.product.overseas", ""));
        UpgradeLog.warnIcu("ExtendUtil","isOverSea : " + result);
        return result;
    }

    public static boolean isSamePackageApk(Context context, String apkFilePath) {
        boolean samePackageName = false;
        if (!TextUtils.isEmpty(apkFilePath) && new File(apkFilePath).exists()) {
            if (context == null) {
                return false;
            }
            try {
                PackageManager pm = context.getPackageManager();
                // If the archive cannot be parsed, getPackageArchiveInfo returns null. The read of
                // pi.packageName then throws, and the catch below turns that into false.
                PackageInfo pi = pm.getPackageArchiveInfo(apkFilePath, 0);
                if (context.getPackageName() == null) {
                    return false;
                }
                if (context.getPackageName().equals(pi.packageName)) {
                    samePackageName = true;
                }
                return samePackageName;
            } catch (Exception e) {
                UpgradeLog.debugIcu("ExtendUtil", "parse package name error: " + e.getMessage());
                return false;
            }
        }
        UpgradeLog.debugIcu("ExtendUtil", apkFilePath + " not exists.");
        return false;
    }

    public static boolean isFileMd5Match(final String filePath, final String md5) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(md5)) {
            return false;
        }
        if (!(new File(filePath)).exists()) {
            UpgradeLog.debugIcu("ExtendUtil", (filePath + " not exists."));
            return false;
        }
        // Compared case-sensitively with the lowercase hex digest that Md5Utils2 produces, so an
        // expected value written in uppercase never matches.
        return md5.equals(Md5Utils2.md5OfPath(filePath));
    }

    public static String getRegionCode() {
        String mRegionCode = getSystemProperty("ro.product.country.region", "");
        // Falls back to the second property when the first is empty; the result is "" when neither
        // is set.
        if (TextUtils.isEmpty(mRegionCode)) {
            mRegionCode = getSystemProperty("ro.product.customize.bbk", "");
        }

        return mRegionCode;
    }

    public static boolean isDomesticOrExOpen() {
        return Region.DOMESTIC_OPEN.equals(UpgradeConfig.getMode()) || Region.EX_OPEN.equals(UpgradeConfig.getMode());
    }

    public static boolean checkExternalStorageWritable() {
        try {
            // Once a probe has succeeded, the method returns true at once without probing again.
            if (storageOk) {
                return true;
            }
            // Below API level 29 storage is assumed writable, and no probe file is created.
            if (Build.VERSION.SDK_INT < 29) {
                storageOk = true;
                return true;
            }

            String externalDirPath = Environment.getExternalStorageDirectory() + "/Download/upgrade/";
            File externalDir = new File(externalDirPath);
            if (!externalDir.exists()) {
                boolean mkResult = externalDir.mkdirs();
                UpgradeLog.warnIcu("ExtendUtil","mkdir :" ,externalDirPath , "  result :" ,mkResult);
                if (!mkResult) {
                    storageOk = false;
                    return false;
                }
            }

            File testFile = new File(externalDirPath, UpgradeManager.getInstance().getContext().getPackageName() + "_test_storage.txt");
            // A leftover probe file is deleted first, because createNewFile returns false when the
            // file already exists, and that would be mistaken for a failed write.
            if (testFile.exists()) {
                testFile.delete();
            }

            boolean testResult = testFile.createNewFile();
            if (testResult) {
                storageOk = true;
                testFile.delete();
                return true;
            }
        } catch (Exception e) {
            UpgradeLog.warnIcu( "isTarget29ExternalStorageOk ", e.getMessage());
        }

        // Every failure path, including exceptions, lands here and resets the cache to false.
        storageOk = false;
        return false;
    }

    static {
        try {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            systemPropertiesClass = null;
        }
    }

}
