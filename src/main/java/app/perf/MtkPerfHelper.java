/*
 * Calls vendor power HAL classes through reflection, with every class and method looked up once
 * when the class loads. Each public method first checks that the objects it needs were found, so
 * on devices without these classes the calls do nothing. All methods are synchronized on the class
 * and share scnHandle, a scenario handle that is registered lazily on the first boost or disable
 * call and reused afterwards.
 */
package app.perf;

import app.reflect.LogUtils;
import app.reflect.VersionCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MtkPerfHelper {
    /**
     * -1 means no scenario has been registered yet. The first boost or disable replaces it with
     * the value returned by scnReg.
     */
    private static int scnHandle;
    private static Object powerHalMgr;
    private static Object powerHalWrapper;
    private static Method scnRegMethod;
    private static Method scnConfigMethod;
    private static Method scnEnableMethod;
    private static Method scnDisableMethod;
    private static Method gameModeEnableMethod;

    static {
        scnHandle = -1;

        // The two lookups sit in separate try blocks, so a failure resolving the power manager
        // does not stop the game-mode wrapper from being resolved. Each catch only logs, which
        // leaves the fields that were not reached as null.
        try {
            Class<?> mTKPowerManagerClass = Class.forName("com.mediatek.powerhalmgr.PowerHalMgrFactory");
            Method getInstanceMethod = mTKPowerManagerClass.getMethod("getInstance");
            // The factory is fetched through a static getInstance call, and makePowerHalMgr is
            // then invoked on that factory to get the manager object.
            powerHalMgr = mTKPowerManagerClass.getMethod("makePowerHalMgr").invoke(getInstanceMethod.invoke(null));

            Class<?> mTKPowerHalMgrClass = Class.forName("com.mediatek.powerhalmgr.PowerHalMgr");
            scnRegMethod = mTKPowerHalMgrClass.getMethod("scnReg");
            scnConfigMethod = mTKPowerHalMgrClass.getMethod("scnConfig", int.class, int.class, int.class, int.class, int.class, int.class);
            scnEnableMethod = mTKPowerHalMgrClass.getMethod("scnEnable", int.class, int.class);
            scnDisableMethod = mTKPowerHalMgrClass.getMethod("scnDisable", int.class);
        } catch (ClassNotFoundException e1) {
            LogUtils.logError("MtkPerfHelper", "Get class failed!", e1);
        } catch (NoSuchMethodException | SecurityException e2) {
            LogUtils.logError("MtkPerfHelper", "Get method failed!", e2);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e3) {
            LogUtils.logError("MtkPerfHelper", "Get instance failed!", e3);
        }

        try {
            Class<?> powerHalWrapperClass = Class.forName("com.mediatek.powerhalwrapper.PowerHalWrapper");
            gameModeEnableMethod = powerHalWrapperClass.getMethod("mtkGameModeEnable", int.class, int.class);
            powerHalWrapper = powerHalWrapperClass.getMethod("getInstance").invoke(null);
        } catch (ClassNotFoundException e1) {
            LogUtils.logError("MtkPerfHelper", "Get mtk class failed!", e1);
        } catch (NoSuchMethodException | SecurityException e2) {
            LogUtils.logError("MtkPerfHelper", "Get mtk method failed!", e2);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e3) {
            LogUtils.logError("MtkPerfHelper", "Get mtk instance failed!", e3);
        }
    }

    /**
     * Registers the handle if needed, then sends the same six scnConfig entries on every call
     * before enabling the scenario for the given time. Reflection failures are logged and the
     * scenario stays as it was.
     */
    public static synchronized void boost(long time) {
        if (powerHalMgr != null && scnConfigMethod != null) {
            try {
                // The check is against the -1 sentinel, so a successful registration is done once
                // and then reused by later boost and disable calls.
                if (scnHandle == -1) {
                    scnHandle = ((Integer) scnRegMethod.invoke(powerHalMgr)).intValue();
                }
                scnConfigMethod.invoke(powerHalMgr, scnHandle, 1, 0, 4, 0, 0);
                scnConfigMethod.invoke(powerHalMgr, scnHandle, 1, 1, 4, 0, 0);
                scnConfigMethod.invoke(powerHalMgr, scnHandle, 3, 0, 3000000, 0, 0);
                scnConfigMethod.invoke(powerHalMgr, scnHandle, 3, 1, 3000000, 0, 0);
                scnConfigMethod.invoke(powerHalMgr, scnHandle, 35, 100, 0, 0, 0);
                scnConfigMethod.invoke(powerHalMgr, scnHandle, 45, 1, 0, 0, 0);
                // scnEnable takes an int duration
                scnEnableMethod.invoke(powerHalMgr, scnHandle, (int) time);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                LogUtils.logError("MtkPerfHelper", "run method failed.", e);
            }
        }
    }

    public static synchronized void disable() {
        if (powerHalMgr != null && scnDisableMethod != null) {
            try {
                // On a first call, disable only registers a handle and does not disable anything.
                // Only a handle that is already registered gets scnDisable.
                if (scnHandle == -1) {
                    scnHandle = ((Integer) scnRegMethod.invoke(powerHalMgr)).intValue();
                } else {
                    scnDisableMethod.invoke(powerHalMgr, scnHandle);
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                LogUtils.logError("MtkPerfHelper", "run method failed.", e);
            }
        }
    }

    public static synchronized void setGameMode(int level, int pid) {
        // Requires SDK 33 or later. The debug log line is written even when the invoke failed and
        // was caught.
        if (VersionCompat.isAtLeastSdk(33) && powerHalWrapper != null && gameModeEnableMethod != null) {
            try {
                gameModeEnableMethod.invoke(powerHalWrapper, level, pid);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NullPointerException e) {
                LogUtils.logError("MtkPerfHelper", "run method failed.", e);
            }

            LogUtils.logDebug("MtkPerfHelper", String.format("mtk setGameModeEnable  gameMode=%d,pid=%d", level, pid));
        }
    }
}
