/*
 * Reaches platform telephony classes that are not part of the public API through reflection. The
 * static block looks up each class and method once and leaves a handle null when its lookup fails.
 * Each public method first checks its handles, so a missing handle makes it do nothing and return
 * its default ("" or true), and failing invocations are caught and logged or dropped. Whether
 * isGameInfChangeMethod was found decides which path is live: reportLatency needs it, and
 * setLowLatency needs it absent.
 */
package app.tormero;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.BaseApplication;
import app.gamesdk.GameSdkLog;
import app.util.LogUtils;
import app.util.SdkChecks;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TormeRoHelper implements SdkChecks {
    /**
     * Maps the only three package names for which setGameState sends anything to the id passed as
     * its second argument.
     */
    private static ConcurrentHashMap gamePackageIds;
    private static Class lowLatencyClass = null;
    private static Method startLowLatencyMethod = null;
    private static Method reportBaseStationMethod = null;
    private static Method netDiagnoseMethod = null;
    private static Method reportNetTripleMethod = null;
    private static Class gameStateClass = null;
    private static Method setGameStateMethod = null;
    /**
     * Set only when the two-argument setGameState variant was found, and then that variant is
     * used.
     */
    private static boolean hasTwoArgGameState = false;
    private static Class telephonyParamsClass = null;
    private static Method paramsPutMethod = null;
    private static Method getITelephonyMethod = null;
    private static TelephonyManager telephonyManager = null;
    private static Method isGameInfChangeMethod = null;

    static {
        gamePackageIds = new ConcurrentHashMap();
        try {
            // On API 29 and above the class is loaded from a framework jar through its own
            // PathClassLoader; below that, the default class loader is used.
            if (SdkChecks.isSdkAtLeast(29)) {
                lowLatencyClass = Class.forName("com.vivo.internal.telephony.VivoNetLowlatency", true, new PathClassLoader("/system/framework/vivo-telephony-common.jar", ClassLoader.getSystemClassLoader()));
            } else {
                lowLatencyClass = Class.forName("com.android.internal.telephony.VivoNetLowlatency");
            }
            // The lookups run in order inside one try, so the first missing method leaves it and
            // every later handle null. For example, a missing netDiagnose also leaves
            // reportNetTriple unset.
            startLowLatencyMethod = lowLatencyClass.getDeclaredMethod("startLowLatency", Context.class, Boolean.TYPE);
            reportBaseStationMethod = lowLatencyClass.getDeclaredMethod("reportBaseStationReferInfo", String.class);
            netDiagnoseMethod = lowLatencyClass.getDeclaredMethod("netDiagnose", Context.class);
            reportNetTripleMethod = lowLatencyClass.getDeclaredMethod("reportNetTriple", Context.class, String.class);
        } catch (Exception e) {
            LogUtils.logError("MobileNetInterface", "Get class failed!", e);
        }
        try {
            // The package map is filled before the class lookup, so its entries exist even when
            // that lookup fails.
            gamePackageIds.put("com.tencent.tmgp.sgame", 0);
            gamePackageIds.put("com.tencent.tmgp.pubgmhd", 1);
            gamePackageIds.put("com.tencent.lolm", 2);
            gameStateClass = Class.forName("com.android.internal.telephony.FtTelephonyAdapterImpl");
            setGameStateMethod = gameStateClass.getDeclaredMethod("setGameState", Integer.TYPE, Integer.TYPE);
            hasTwoArgGameState = true;
        } catch (Exception e2) {
            // fall back to the single-argument variant
            try {
                // If FtTelephonyAdapterImpl itself was not found, gameStateClass is null and this
                // lookup throws too, so setGameState stays disabled.
                setGameStateMethod = gameStateClass.getDeclaredMethod("setGameState", Integer.TYPE);
            } catch (Exception e3) {
                LogUtils.logError("MobileNetInterface", "Get method failed!", e2);
            }
        }
        try {
            // A failure here is silent, and any handle left null disables reportLatency.
            telephonyParamsClass = Class.forName("com.android.internal.telephony.VivoTelephonyApiParams");
            paramsPutMethod = telephonyParamsClass.getDeclaredMethod("put", String.class, Object.class);
            getITelephonyMethod = TelephonyManager.class.getDeclaredMethod("getITelephony");
            telephonyManager = BaseApplication.getTelephonyManager();
        } catch (Exception e4) {
        }
        try {
            if (lowLatencyClass != null) {
                // isGameInfChange is only looked up when the low-latency class loaded, so a failed
                // class load also leaves it null.
                isGameInfChangeMethod = lowLatencyClass.getDeclaredMethod("isGameInfChange", new Class[0]);
            }
        } catch (Exception e5) {
            isGameInfChangeMethod = null;
        }
    }

    public static String getNetDiagnose(Context context) {
        // Returns "" when the handles are missing or the call throws.
        String ret = "";
        if (!(lowLatencyClass == null || netDiagnoseMethod == null)) {
            try {
                ret = (String) netDiagnoseMethod.invoke(lowLatencyClass, context);
            } catch (Exception e) {
                LogUtils.logError("MobileNetInterface", "Run method failed!", e);
            }
        }
        return ret;
    }

    public static void reportBaseStation(String json) {
        if (!(lowLatencyClass == null || reportBaseStationMethod == null)) {
            try {
                reportBaseStationMethod.invoke(lowLatencyClass, json);
            } catch (Exception e) {
                LogUtils.logError("MobileNetInterface", "Run method failed!", e);
            }
        }
    }

    public static boolean reportNetTriple(Context context, String sdk) {
        // Defaults to true, so a missing method or a failing call both count as success to callers
        // such as NetFacade.reportNetTriple.
        boolean ret = true;
        if (!(lowLatencyClass == null || reportNetTripleMethod == null)) {
            try {
                ret = ((Boolean) reportNetTripleMethod.invoke(lowLatencyClass, context, sdk)).booleanValue();
            } catch (Exception e) {
                LogUtils.logError("MobileNetInterface", "Run method failed!", e);
            }
        }
        return ret;
    }

    public static void resetTelephony() {
        try {
            TelephonyManager phoneManager = BaseApplication.getTelephonyManager();
            // Mobile data is switched off and then on again, and only on API 26 and above. Any
            // exception thrown by these calls is printed and swallowed.
            if (phoneManager != null && SdkChecks.isSdkAtLeast(26)) {
                GameSdkLog.logDebug("TelephonyManager reset");
                phoneManager.setDataEnabled(false);
                phoneManager.setDataEnabled(true);
            }
        } catch (Exception p) {
            p.printStackTrace();
        }
    }

    public static void reportLatency(int delay, String ip, String port, String appId) {
        try {
            // Builds a params object for the latency command, fills five entries and passes it to
            // a method on the object returned by getITelephony. Every exception, including a
            // missing method on that object, is dropped silently.
            if (telephonyParamsClass != null && paramsPutMethod != null && isGameInfChangeMethod != null) {
                Object params = telephonyParamsClass.getConstructor(new Class[]{String.class}).newInstance(new Object[]{"CMD_GAME_LATENCY_UPDATA"});
                paramsPutMethod.invoke(params, new Object[]{"reportType", "game latency"});
                paramsPutMethod.invoke(params, new Object[]{"latency", Integer.valueOf(delay)});
                paramsPutMethod.invoke(params, new Object[]{"packageName", ip});
                paramsPutMethod.invoke(params, new Object[]{"ip", port});
                paramsPutMethod.invoke(params, new Object[]{"sdk", appId});
                // getITelephony was found with getDeclaredMethod, so access checks are lifted
                // before it is invoked.
                getITelephonyMethod.setAccessible(true);
                Object iTelephony = getITelephonyMethod.invoke(telephonyManager, new Object[0]);
                // The target method is looked up on each call from the runtime class of the
                // returned object, not cached.
                Method vivoTelephonyApiMethod = iTelephony.getClass().getMethod("vivoTelephonyApi", telephonyParamsClass);
                vivoTelephonyApiMethod.invoke(iTelephony, new Object[]{params});
            }
        } catch (Exception e) {
        }
    }

    public static void setGameState(int state, String packageName) {
        // Packages missing from gamePackageIds are ignored, so a package outside the map sends
        // nothing for any state.
        if (gameStateClass != null && setGameStateMethod != null && gamePackageIds.get(packageName) != null) {
            try {
                // The two-argument variant also passes the package's mapped id; the one-argument
                // variant passes only the state.
                if (hasTwoArgGameState) {
                    setGameStateMethod.invoke(gameStateClass, new Object[]{Integer.valueOf(state), gamePackageIds.get(packageName)});
                } else {
                    setGameStateMethod.invoke(gameStateClass, new Object[]{Integer.valueOf(state)});
                }
            } catch (Exception e) {
                LogUtils.logError("MobileNetInterface", "Run method failed!", e);
            }
        }
    }

    public static void setLowLatency(Context context, boolean isOpen, boolean isNetPlay) {
        // Only active when isGameInfChange was not found, which is the opposite of the condition
        // reportLatency needs.
        if (lowLatencyClass != null && startLowLatencyMethod != null && isGameInfChangeMethod == null) {
            try {
                GameSdkLog.logDebug("setLowLatency enable = " + isOpen + ", isNetPlay = " + isNetPlay);
                // Disabling always goes through, but enabling needs isNetPlay. For example,
                // (isOpen=true, isNetPlay=false) sends nothing.
                if (!isOpen || isNetPlay) {
                    startLowLatencyMethod.invoke(lowLatencyClass, new Object[]{context, Boolean.valueOf(isOpen)});
                }
            } catch (Exception e) {
                LogUtils.logError("MobileNetInterface", "Run method failed!", e);
            }
        }
    }
}
