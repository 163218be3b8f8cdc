/*
 * Wraps TaggedLog with a "gw_" tag prefix and a switchable debug level. logEnabled starts from
 * DeviceInfo.isLogControlEnabled and then follows the broadcast receiver registered by
 * initLogging, which also mirrors the switch into a system property. Debug output checks that
 * flag, while warnings, errors and info are always written.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemProperties;

import app.device.DeviceInfo;
import app.log.TaggedLog;

import java.util.Locale;

public abstract class LogUtils {
	private static final boolean privLogEnabled = "yes".equals(SystemProperties.get("vivo.gw.privlog.ctrl"));
	static BroadcastReceiver logReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The flag is updated before the property write, so a failing setprop still leaves
			// logging switched.
			LogUtils.setLogEnabled("on".equals(intent.getStringExtra("adblog_status")));
			try {
				if (LogUtils.isLogOn()) {
					SystemProperties.set("persist.vendor.vivo.vperflog", "yes");
				} else {
					SystemProperties.set("persist.vendor.vivo.vperflog", "no");
				}
			} catch (Exception ex) {
				LogUtils.logWarn("LogUtils", "setprop error : " + ex.toString());
			}
			LogUtils.logInfo("LogUtils", "log onoff changed : " + LogUtils.isLogOn());
		}
	};
	/**
	 * Volatile because the receiver writes it while logging calls on any thread read it.
	 */
	private static volatile boolean logEnabled = DeviceInfo.isLogControlEnabled();

	static boolean isLogOn() {
		return logEnabled;
	}

	static void setLogEnabled(boolean isLogOn) {
		logEnabled = isLogOn;
	}

	public static void logDebug(String tag, String msg) {
		if (logEnabled) {
			TaggedLog.debug(buildTag(tag), msg);
		}
	}

	public static void logDebugFormat(String tag, String format, Object... args) {
		if (logEnabled) {
			TaggedLog.debug(buildTag(tag), String.format(Locale.US, format, args));
		}
	}

	public static void logVerbose(String tag, String msg) {
		// Unlike logDebug, this reads DeviceInfo on every call and ignores the broadcast switch.
		if (DeviceInfo.isLogControlEnabled()) {
			TaggedLog.debug(buildTag(tag), msg);
		}
	}

	public static void logWarn(String tag, String str) {
		// Warnings are written at error level through TaggedLog.error, whereas logWtf uses
		// TaggedLog.warn.
		TaggedLog.error(buildTag(tag), str);
	}

	public static void logError(String tag, String str, Throwable tr) {
		TaggedLog.error(buildTag(tag), str, tr);
	}

	public static void logWarnFormat(String tag, String format, Object... args) {
		TaggedLog.error(buildTag(tag), String.format(Locale.US, format, args));
	}

	public static void logWarnWithThrowable(String logTag, Throwable throwEx) {
		TaggedLog.error(buildTag(logTag), throwableToString(throwEx));
	}

	public static String throwableToString(Throwable throwable) {
		return TaggedLog.stackTrace(throwable);
	}

	public static void logInfo(String tag, String str) {
		TaggedLog.info(buildTag(tag), str);
	}

	public static void initLogging(Context context) {
		logInfo("LogUtils", "platform = " + DeviceInfo.solution);
		registerLogReceiver(context);
	}

	public static boolean isLogEnabled() {
		return logEnabled;
	}

	private static String buildTag(String tag) {
		// For example, the tag "ArrayUtils" becomes "gw_ArrayUtils".
		return new StringBuilder().append("gw_").append(tag).toString();
	}

	private static void registerLogReceiver(Context context) {
		IntentFilter filter = new IntentFilter("android.vivo.bbklog.action.CHANGED");
		// API 33 and later use the registerReceiver overload that takes a flags argument, here 2;
		// older releases use the two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(logReceiver, filter, 2);
		} else {
			context.registerReceiver(logReceiver, filter);
		}
	}

	public static void logWtf(String logTag, String logmsg) {
		TaggedLog.warn(buildTag(logTag), logmsg);
	}

}
