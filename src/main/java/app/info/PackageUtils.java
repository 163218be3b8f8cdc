/*
 * Static helpers that look up package and process information through the platform package and
 * activity managers.
 */
package app.info;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.ArraySet;

import com.vivo.garlavex.common.RmsManager;

import java.util.List;

import app.reflect.LogUtils;

public class PackageUtils {

    public static PackageInfo getPackageInfo2(Context context, String packageName) {
        try {
            // Any failure, including an unknown package name, is logged and turned into null.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception ex) {
            LogUtils.logInfo("PackageUtils", LogUtils.stackTraceToString(ex));
            return null;
        }
    }

    public static String[] getRunningPackages(final Context context, final int pid) {
        if (context == null) {
            return null;
        }
        // Returns the package list of the process RmsManager reports for pid, or null when it
        // reports none.
        ActivityManager.RunningAppProcessInfo processInfo = RmsManager.getRunningAppProcesses(context, pid);
        if (processInfo != null) {
            return processInfo.pkgList;
        }
        return null;
    }

    /**
     * Follows the same uid-then-pid rule as AppInfoManager.getPackageName, but a non-positive uid
     * gives a null set here and still falls through to the pid lookup.
     */
    public static String getPackageName(final Context context, final int uid, final int pid) {
        ArraySet<String> packages = AppInfoManager.getInstance().getPackagesByUid(uid);
        if (packages != null && packages.size() == 1) {
            return packages.valueAt(0);
        }
        String[] packageNames = getRunningPackages(context, pid);
        if (packageNames != null) {
            return packageNames[0];
        }
        return null;
    }

    public static int getProcessPid(Context context, String pn) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return -1;
        }
        final List<ActivityManager.RunningAppProcessInfo>
                runningProcesses = activityManager.getRunningAppProcesses();
        if (runningProcesses == null) {
            return -1;
        }
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
            // Compares the process name exactly, not the package name; returns the first match's
            // pid, or -1 when nothing matches or a manager or list is unavailable.
            if (info.processName.equals(pn)) {
                return info.pid;
            }
        }
        return -1;
    }
}
