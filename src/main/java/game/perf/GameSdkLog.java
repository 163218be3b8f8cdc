/*
 * Sends SDK log calls to LogUtils under one fixed tag. logInfo goes out at debug level and
 * logError at info level.
 */
package game.perf;

import app.reflect.LogUtils;

public class GameSdkLog {
    public static void logInfo(String content) {
        LogUtils.logDebug("gamesdk",content);
    }

    public static void logError(String content) {
        LogUtils.logInfo("gamesdk", content);
    }

    public static void logException(Throwable tr) {
        LogUtils.logException("gamesdk", tr);
    }

    public static void logWarning(String content) {
        LogUtils.logWarn("gamesdk", content);
    }
}
