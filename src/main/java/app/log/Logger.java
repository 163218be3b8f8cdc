/*
 * Thin static facade over android.util.Log: each level method passes its tag through prefixTag, so
 * every entry shares the "_V_" tag prefix, and returns Log's own int result unchanged.
 * stackTraceOf only formats a throwable as text and logs nothing.
 */
package app.log;

import android.util.Log;

public class Logger {
    public static int debug(String str, String str2) {
        return Log.d(prefixTag(str), str2);
    }

    public static int debug(String str, String str2, Throwable th) {
        return Log.d(prefixTag(str), str2, th);
    }

    public static int error(String str, String str2) {
        return Log.e(prefixTag(str), str2);
    }

    public static int error(String str, String str2, Throwable th) {
        return Log.e(prefixTag(str), str2, th);
    }

    public static String stackTraceOf(Throwable th) {
        return Log.getStackTraceString(th);
    }

    public static int info(String str, String str2) {
        return Log.i(prefixTag(str), str2);
    }

    public static int info(String str, String str2, Throwable th) {
        return Log.i(prefixTag(str), str2, th);
    }

    public static int verbose(String str, String str2) {
        return Log.v(prefixTag(str), str2);
    }

    public static int verbose(String str, String str2, Throwable th) {
        return Log.v(prefixTag(str), str2, th);
    }

    /**
     * Example: tag "Net" is logged as "_V_Net"; a null tag becomes "_V_null" through string
     * concatenation.
     */
    private static String prefixTag(String str) {
        return "_V_" + str;
    }

    public static int warn(String str, String str2) {
        return Log.w(prefixTag(str), str2);
    }

    public static int warn(String str, String str2, Throwable th) {
        return Log.w(prefixTag(str), str2, th);
    }

    public static int warn(String str, Throwable th) {
        return Log.w(prefixTag(str), th);
    }
}
