/*
 * Static helpers for package and process lookups: package info by name, the packages loaded in a
 * process, a uid-to-package resolution that goes through the registry, and a pid search by process
 * name.
 */
package app.pkg;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.ArraySet;

import com.vivo.garlavex.common.RmsManager;

import java.util.List;

import app.util.LogUtils;

public abstract class PackageUtils {
    /**
     * Any exception from the package manager, such as an unknown name, is logged and turned into
     * null, so callers only need to check for null.
     */
    public static PackageInfo getPackageInfo2(Context context, String str) {
        try {
            return context.getPackageManager().getPackageInfo(str, 0);
        } catch (Exception e) {
            LogUtils.logWarn("PackageUtils", LogUtils.throwableToString(e));
            return null;
        }
    }

    public static String[] getRunningPackages(Context context, int pid) {
        if (context == null) {
            return null;
        }
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = RmsManager.getRunningAppProcesses(context, pid);
        if (runningAppProcessInfo != null) {
            return runningAppProcessInfo.pkgList;
        }
        return null;
    }

    /**
     * Same choice as the registry's getPackageName: a uid with exactly one known package answers
     * directly, and otherwise the first package of the pid's process is used.
     */
    public static String getPackageNameByUid(Context context, int uid, int pid) {
        ArraySet packagesByUid = PackageRegistry.getInstance().getPackagesByUid(uid);
        if (packagesByUid != null && packagesByUid.size() == 1) {
            return (String) packagesByUid.valueAt(0);
        }            String[] runningPackages = getRunningPackages(context, pid);
            if (runningPackages != null) {
                return runningPackages[0];
            }

        return null;
    }

    public static int getProcessPid(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return -1;
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
        if (runningAppProcessInfos == null) {
            return -1;
        }
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcessInfos) {
            // Matches only a process whose name equals the package name exactly, so a secondary
            // process whose name carries a suffix is not found. A result of -1 means no match or
            // no activity service.
            if (info.processName.equals(packageName)) {
                return info.pid;
            }
        }
        return -1;
    }
}
