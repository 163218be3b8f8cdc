/*
 * Static wrappers over android.util.Log that prefix every tag with "_V_" and return the Log call's
 * result; stackTrace only formats a throwable and logs nothing.
 */
package app.log;

import android.util.Log;

public abstract class TaggedLog {

    /**
     * Every level goes through this one prefix; a null tag becomes "_V_null" through string
     * concatenation.
     */
    private static String tag(String tag) {
        return "_V_" + tag;
    }

    public static int warn(String tag, String msg) {
        return Log.w(tag(tag), msg);
    }

    public static int warn(String tag, String msg, Throwable tr) {
        return Log.w(tag(tag), msg, tr);
    }

    public static int debug(String tag, String msg) {
        return Log.d(tag(tag), msg);
    }

    public static int debug(String tag, String msg, Throwable tr) {
        return Log.d(tag(tag), msg, tr);
    }

    public static int error(String tag, String msg) {
        return Log.e(tag(tag), msg);
    }

    public static int error(String tag, String msg, Throwable tr) {
        return Log.e(tag(tag), msg, tr);
    }

    public static String stackTrace(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static int info(String tag, String msg) {
        return Log.i(tag(tag), msg);
    }
}
