/*
 * Reports whether the device has an active network in the CONNECTED state, using
 * getActiveNetworkInfo2 for the lookup and treating a null context, missing info or any other
 * state as offline.
 */
package app.install;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.logging.UpgradeLog;

public final class NetworkUtils2 {
    /**
     * The network type works only as a flag: it is -1 in every offline case, so any other value
     * yields true.
     */
    public static boolean isNetworkConnected(Context context) {
        int networkType;
        NetworkInfo activeNetworkInfo;
        if (context != null) {
            activeNetworkInfo = getActiveNetworkInfo2(context);
            if (activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                networkType = activeNetworkInfo.getType();
            } else {
                networkType = -1;
            }
        } else {
            networkType = -1;
        }
        if (networkType != -1) {
            return true;
        }
        return false;
    }

    public static NetworkInfo getActiveNetworkInfo2(Context context) {
        if (context == null) {
            return null;
        }
        NetworkInfo activeNetworkInfo;
        try {
            // "connectivity" is the ConnectivityManager system service name; a failed lookup or
            // cast is logged and returns null, the same as having no network.
            activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        } catch (Exception e) {
            UpgradeLog.debugIcu("getConnectionInfo error. " + e.getMessage());
            activeNetworkInfo = null;
        }
        return activeNetworkInfo;
    }
}
