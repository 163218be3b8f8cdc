/*
 * Holds the bbkcore directory path under the Android data directory, with a trailing slash.
 */
package app.config2;

import android.os.Environment;

public abstract class CorePaths {
    public static final String bbkCoreDir = Environment.getDataDirectory().getPath() + "/bbkcore/";
}
