/*
 * Static helpers that pass messages to LogUtils under the tag "gamesdk"; exceptions are logged at
 * warning level with their throwable.
 */
package app.gamesdk;

import app.util.LogUtils;

public abstract class GameSdkLog {
    public static void logDebug(String msg) {
        LogUtils.logDebug("gamesdk", msg);
    }

    public static void logWarning(String msg) {
        LogUtils.logWarn("gamesdk", msg);
    }

    public static void logException(Throwable e) {
        LogUtils.logWarnWithThrowable("gamesdk", e);
    }

    public static void logInfo(String msg) {
        LogUtils.logInfo("gamesdk", msg);
    }
}
