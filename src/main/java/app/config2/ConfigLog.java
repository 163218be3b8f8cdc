/*
 * Static helpers that pass debug, warn and info messages to LogUtils, always under the "configs"
 * tag.
 */
package app.config2;

import app.util.LogUtils;

public abstract class ConfigLog {
    public static void logDebug(String message) {
        LogUtils.logDebug("configs", message);
    }
    public static void logWarn(String message) {
        LogUtils.logWarn("configs", message);
    }
    public static void logInfo(String message) {
        LogUtils.logInfo("configs", message);
    }
}
