/*
 * Static entry points that route each network request by connection type. Mobile-data requests go
 * to TormeRoHelper and other connections go to WifiGameHelper. Mobile latency reports are posted
 * to the background handler, and low-latency mode is always sent to both helpers, whose own checks
 * decide whether anything happens.
 */
package app.tormero;

import android.content.Context;

import app.thread.BackgroundThread;

import app.network2.NetworkUtil;

public abstract class NetFacade {
    public static String queryNetInfo(final Context context, String appId) {
        // On mobile data the diagnosis comes from the telephony side; otherwise the Wi-Fi gaming
        // info is returned, using the app id as the query key.
        if (NetworkUtil.isMobileConnected(context)) {
            return TormeRoHelper.getNetDiagnose(context);
        }
        return WifiGameHelper.getGamingInfo(appId);
    }

    private static void reportLatencyAsync(int delay, String ip, String port, String appId) {
        TormeRoHelper.reportLatency(delay, ip, port, appId);
    }

    public static boolean reportLatency(final Context context, final String ip, final int delay, final String port, final String appId) {
        if (!NetworkUtil.isMobileConnected(context)) {
            return WifiGameHelper.setGameData(context, ip, delay, port, appId);
        }
        // The report runs later on the background thread, so the true returned here does not
        // reflect whether the reflective call succeeded.
        BackgroundThread.getHandler().post(() -> reportLatencyAsync(delay, ip, port, appId));
        return true;
    }

    public static boolean setPowerSave(Context context, String ip, boolean enable) {
        return WifiGameHelper.setPowerSave(context, ip, enable);
    }

    public static void resetNetwork(Context context) {
        // Anything other than Wi-Fi, including no connection at all, toggles mobile data instead.
        if (NetworkUtil.isWifiConnected(context)) {
            WifiGameHelper.resetWifi();
        } else {
            TormeRoHelper.resetTelephony();
        }
    }

    public static void setLowLatency(Context context, boolean isOpen, boolean isNetPlay) {
        WifiGameHelper.setWifiGameMode(context, isOpen, isNetPlay);
        TormeRoHelper.setLowLatency(context, isOpen, isNetPlay);
    }

    public static boolean reportNetTriple(Context context, String appId) {
        // Returns true without reporting when not on mobile data; on mobile it returns the
        // helper's result.
        return !NetworkUtil.isMobileConnected(context) || TormeRoHelper.reportNetTriple(context, appId);
    }
}
