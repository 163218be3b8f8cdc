/*
 * Thin wrappers that send every message to LogUtils under the "statistic" tag. The formatted
 * variants join their two strings with a single space, so ("a", "b") logs "a b", and the debug
 * variants go through logPrivate.
 */
package app.statlog;

import app.reflect.LogUtils;

public class StatLog {
    
    public static void logInfo(String text) {
        LogUtils.logInfo("statistic", text);
    }
    
    public static void logInfoFormatted(String fmta, String fmtb) {
        LogUtils.logInfo("statistic", String.format("%s %s", fmta, fmtb));
    }
    
    public static void logDebug(String text) {
        LogUtils.logPrivate("statistic", text);
    }
    
    public static void logDebugFormatted(String fmta, String fmtb) {
        logDebug(String.format("%s %s", fmta, fmtb));
    }
    
    public static void logError(String text, Throwable exception) {
        LogUtils.logError("statistic", text, exception);
    }
    
    public static void logWarn(String text) {
        LogUtils.logWarn("statistic", text);
    }
    
    public static void logVerbose(String text) {
        LogUtils.logVerbose("statistic", text);
    }
}
