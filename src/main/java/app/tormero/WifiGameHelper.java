/*
 * Reaches WifiManager methods outside the public API through reflection to pass game data,
 * power-save and game-mode settings to the Wi-Fi system. The static block caches the WifiManager
 * and the method handles once. Each public method checks its handle and swallows failures,
 * returning false, true, "" or nothing. updateGamingState is the shared path for command-style
 * calls that carry a command type and a Bundle of parameters.
 */
package app.tormero;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import app.BaseApplication;
import app.gamesdk.GameSdkLog;

import app.network2.NetworkUtil;

import java.lang.reflect.Method;

public abstract class WifiGameHelper {
    private static Method getGamingInfoMethod;
    private static Method getWifiInfoMethod;
    private static Method notifySceneInfoMethod;
    private static Method setGameStateMethod;
    private static Method setKingGloryDataMethod;
    private static Method setVivoGameingModeMethod;
    private static Method updateGamingStateMethod;
    private static WifiManager wifiManager;

    static {
        try {
            wifiManager = BaseApplication.getWifiManager();
            // All lookups share one try, so the first missing method leaves every later handle
            // null. For example, if updateGamingState is missing, getGamingInfo, setGameState and
            // notifySceneInfo also stay disabled.
            setKingGloryDataMethod = WifiManager.class.getMethod("setKingGloryData", int.class, String.class);
            updateGamingStateMethod = WifiManager.class.getMethod("updateGamingState", String.class, int.class, Bundle.class);
            getGamingInfoMethod = WifiManager.class.getMethod("getGamingInfo", String.class, int.class);
            setVivoGameingModeMethod = WifiManager.class.getMethod("setVivoGameingMode", boolean.class);
            getWifiInfoMethod = WifiManager.class.getMethod("getWifiInfo");
            setGameStateMethod = WifiManager.class.getMethod("setGameState", int.class, String.class);
            notifySceneInfoMethod = WifiManager.class.getMethod("notifySceneInfoToSystem", int.class, String.class, String.class);
        } catch (Exception exception) {
        }
    }

    public static boolean setPowerSave(Context context, String ip, boolean isOpen) {
        // Returns false for a null context. Otherwise it sends command type 0 with "enable" set to
        // 1 or 0 and returns that call's result.
        if (context == null) {
            return false;
        }
        try {
            GameSdkLog.logDebug("power_save enable = " + isOpen);
            Bundle params = new Bundle();
            params.putInt("enable", isOpen ? 1 : 0);
            return updateGamingState(ip, 0, params);
        } catch (Exception e) {
            GameSdkLog.logWarning("setGaming  error ");
            return false;
        }
    }

    public static boolean setGameData(Context context, String ip, int delay, String port, String appId) {
        // A null context or manager, or a thrown exception, returns true, while a call that runs
        // but fails returns false.
        if (context == null || wifiManager == null) {
            return true;
        }
        try {
            boolean ret = false;
            // The app id "network" sends command type 3 with the sdk name, delay and port value in
            // a Bundle. Any other app id goes to setKingGloryData with the delay and port, or
            // returns false when that method is missing.
            if ("network".equals(appId)) {
                Bundle params = new Bundle();
                params.putString("sdk", appId);
                params.putInt("delay", delay);
                params.putString("ip", port);
                ret = updateGamingState(ip, 3, params);
            } else if (setKingGloryDataMethod != null) {
                ret = ((Boolean) setKingGloryDataMethod.invoke(wifiManager, new Object[]{Integer.valueOf(delay), port})).booleanValue();
            }
            return ret;
        } catch (Exception e) {
            GameSdkLog.logWarning("getWifiSignalStrength  error ");
            return true;
        }
    }

    public static void resetWifi() {
        if (wifiManager != null) {
            try {
                GameSdkLog.logDebug("wifi reset");
                // Wi-Fi is switched off and then on again; any exception from these calls is
                // printed and swallowed.
                wifiManager.setWifiEnabled(false);
                wifiManager.setWifiEnabled(true);
            } catch (Exception p) {
                p.printStackTrace();
            }
        }
    }

    public static String getGamingInfo(String port) {
        String info = "";
        if (getGamingInfoMethod != null) {
            try {
                // The query passes the given string and 0. The result is the "data" entry of the
                // returned Bundle, which is null when that entry is absent, and "" when no method
                // or Bundle is available or the call throws.
                Bundle params = (Bundle) getGamingInfoMethod.invoke(wifiManager, new Object[]{port, Integer.valueOf(0)});
                if (params != null) {
                    info = (String) params.getCharSequence("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    public static void setGameState(int status, String ip) {
        // Passes the status and string through unchanged and does nothing when the manager or
        // method is missing.
        if (wifiManager != null && setGameStateMethod != null) {
            try {
                setGameStateMethod.invoke(wifiManager, new Object[]{Integer.valueOf(status), ip});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void notifySceneInfo(int status, String ip, String port) {
        // Passes the status and both strings through unchanged and does nothing when the manager
        // or method is missing.
        if (wifiManager != null && notifySceneInfoMethod != null) {
            try {
                notifySceneInfoMethod.invoke(wifiManager, new Object[]{Integer.valueOf(status), ip, port});
            } catch (Exception p) {
                p.printStackTrace();
            }
        }
    }

    public static void setWifiGameMode(Context context, boolean isOpen, boolean isNetPlay) {
        if (context != null && wifiManager != null && setVivoGameingModeMethod != null) {
            try {
                // Disabling always goes through, but enabling needs both a Wi-Fi connection and
                // isNetPlay. For example, enabling while on mobile data sends nothing.
                if (!isOpen || (NetworkUtil.isWifiConnected(context) && isNetPlay)) {
                    GameSdkLog.logDebug("vivo_power_save enable = " + isOpen);
                    setVivoGameingModeMethod.invoke(wifiManager, new Object[]{Boolean.valueOf(isOpen)});
                }
            } catch (Exception e) {
                GameSdkLog.logWarning("setWifiGameMode  error ");
            }
        }
    }

    public static boolean updateGamingState(String ip, int cmdType, Bundle params) {
        // Returns false when the method is missing or the invocation throws; otherwise it unboxes
        // the Boolean the method returns.
        boolean ret = false;
        try {
            if (updateGamingStateMethod != null) {
                ret = ((Boolean) updateGamingStateMethod.invoke(wifiManager, new Object[]{ip, Integer.valueOf(cmdType), params})).booleanValue();
            }
        } catch (Exception p) {
            p.printStackTrace();
        }
        return ret;
    }
}
