/*
 * Wraps Logger so that every tag carries a "gw_" prefix and debug output follows a runtime switch.
 * The debug methods log only while debugEnabled is set. It starts from the device's log setting
 * and, after init registers a receiver, follows the log-switch broadcast. Private messages depend
 * on a system property read once at class load, and the remaining methods always log.
 */
package app.reflect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;

import app.device.DeviceInfo;
import app.log.Logger;

import java.util.Locale;

public class LogUtils {
    /**
     * Read once when the class loads, so later changes to the property have no effect in this
     * process.
     */
    private static final boolean privLogEnabled = "yes".equals(SystemProperties.get("vivo.gw.privlog.ctrl"));
    /**
     * Volatile because the broadcast receiver writes it on its delivery thread while callers on
     * any thread read it.
     */
    private static volatile boolean debugEnabled = DeviceInfo.isLogEnabled();

    private static String tagWithPrefix(String tag) {
        // Example: tag "ArrayUtils" is logged as "gw_ArrayUtils".
        return "gw_" + tag;
    }

    public static void logDebug(String tag, String message) {
        if (debugEnabled) {
            Logger.debug(tagWithPrefix(tag), message);
        }
    }

    public static void logDebugFormat(String tag, String format, Object... args) {
        if (debugEnabled) {
            Logger.debug(tagWithPrefix(tag), String.format(Locale.US, format, args));
        }
    }

    public static void logException(String tag, Throwable e) {
        Logger.error(tagWithPrefix(tag), stackTraceToString(e));
    }

    public static String stackTraceToString(Throwable e) {
        return Logger.stackTraceOf(e);
    }

    public static void logError(String tag, String message, Throwable e) {
        Logger.error(tagWithPrefix(tag), message, e);
    }

    public static void logInfo(String tag, String message) {
        Logger.error(tagWithPrefix(tag), message);
    }

    public static void logInfoFormat(String tag, String format, Object... args) {
        Logger.error(tagWithPrefix(tag), String.format(Locale.US, format, args));
    }

    public static void logWarn(String tag, String message) {
        Logger.info(tagWithPrefix(tag), message);
    }

    public static void logWtf(String tag, String message) {
        Logger.warn(tagWithPrefix(tag), message);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void logPrivate(String tag, String message) {
        if (privLogEnabled) {
            Logger.info(tagWithPrefix(tag), message);
        }
    }

    public static void init(Context ctx) {
        logWarn("LogUtils", "platform = " + DeviceInfo.platformSolution);
        registerLogSwitchReceiver(ctx);
    }

    private static void registerLogSwitchReceiver(Context ctx) {
        IntentFilter ifl = new IntentFilter("android.vivo.bbklog.action.CHANGED");
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the exact extra value "on" enables debug output; any other value, or a
                // missing extra, turns it off.
                debugEnabled = "on".equals(intent.getStringExtra("adblog_status"));
                LogUtils.logWarn("LogUtils", "log onoff changed : " + debugEnabled);
            }
        }, ifl);
    }
}
