/*
 * Static checks of the running SDK level: strictly below a given level, at least a given level,
 * and below Oreo.
 */
package app.reflect;

import android.os.Build;

public interface VersionCompat {
    public static boolean isBelowSdk(int v){
        return Build.VERSION.SDK_INT<v;
    }
    public static boolean isAtLeastSdk(int v){
        return Build.VERSION.SDK_INT>=v;
    }
    public static boolean isPreOreo(){
        return Build.VERSION.SDK_INT<Build.VERSION_CODES.O;
    }
}
