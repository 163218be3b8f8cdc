/*
 * Static helpers that compare Build.VERSION.SDK_INT with a given level; isUnsupported always
 * returns false.
 */
package app.util;

import android.os.Build;

public interface SdkChecks {
    static boolean isSdkAtLeast(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    static boolean isSdkBelow(int version) {
        return Build.VERSION.SDK_INT < version;
    }

    static boolean isUnsupported() {
        return false;
    }
}
