/*
 * Drives a vendor power HAL entirely through reflection, so this class loads and runs even on
 * devices that lack those classes. The static initializer resolves the manager object and its
 * scenario methods, then, separately, the game-mode wrapper. Failures in either block are only
 * logged, so the affected fields stay null. requestBoost lazily registers one scenario handle,
 * configures it and enables it for a timeout, and releaseBoost disables that same handle.
 * setGameMode forwards a mode and pid to the wrapper. The three public methods are synchronized on
 * the class and check their fields for null first, so they do nothing where lookup failed.
 */
package app.shell;

import app.util.LogUtils;
import app.util.SdkChecks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class MtkPerfHelper {
    private static final String TAG = "MtkPerfHelper";
    private static Method scnRegMethod;
    private static Method scnConfigMethod;
    private static Method scnEnableMethod;
    private static Method scnDisableMethod;
    private static Object powerHalMgr;
    /**
     * A value of -1 means no scenario has been registered yet. Once scnReg sets it, every later
     * boost and release reuses it, and it is never reset.
     */
    private static int handle = -1;
    private static Object gameModeWrapper;
    private static Method gameModeMethod;

    static {
        // The factory instance is fetched first because makePowerHalMgr is called on it. If a step
        // throws, the fields assigned before it stay set and the later ones stay null.
        try {
            Class<?> PowerHalMgrFactoryCls= Class.forName("com.mediatek.powerhalmgr.PowerHalMgrFactory");
            Object PowerHalMgrFactoryObj= PowerHalMgrFactoryCls.getMethod("getInstance").invoke(null);
            powerHalMgr= PowerHalMgrFactoryCls.getMethod("makePowerHalMgr").invoke(PowerHalMgrFactoryObj);
            Class<?> PowerHalMgrCls= Class.forName("com.mediatek.powerhalmgr.PowerHalMgr");
            scnRegMethod= PowerHalMgrCls.getMethod("scnReg");
            scnConfigMethod= PowerHalMgrCls.getMethod("scnConfig",int.class,int.class,int.class,int.class,int.class, int.class);
            scnEnableMethod= PowerHalMgrCls.getMethod("scnEnable",int.class,int.class);
            scnDisableMethod= PowerHalMgrCls.getMethod("scnDisable",int.class);
        } catch (ClassNotFoundException e) {
            LogUtils.logError(TAG, "Get class failed!", e);
        } catch (NoSuchMethodException | SecurityException e) {
            LogUtils.logError(TAG, "Get method failed!", e);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            LogUtils.logError(TAG, "Get instance failed!", e);
        }
        // This is a separate try so the game-mode wrapper can still be resolved when the manager
        // lookup above failed, and the other way round.
        try {
            Class<?> mtkGameModeCls= Class.forName("com.mediatek.powerhalwrapper.PowerHalWrapper");
            gameModeMethod= mtkGameModeCls.getMethod("mtkGameModeEnable", int.class,int.class);
            gameModeWrapper= mtkGameModeCls.getMethod("getInstance").invoke(null);
        } catch (ClassNotFoundException e) {
            LogUtils.logError(TAG, "Get mtk class failed!", e);
        } catch (NoSuchMethodException | SecurityException e) {
            LogUtils.logError(TAG, "Get mtk method failed!", e);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            LogUtils.logError(TAG, "Get mtk instance failed!", e);
        }
    }

    public static synchronized void requestBoost(long time) {
        // scnRegMethod is resolved before scnConfigMethod in the initializer, so a non-null
        // scnConfigMethod implies scnRegMethod was found too.
        if (powerHalMgr != null && scnConfigMethod != null) {
            try {
                if (handle == -1) {
                    // The boxed Integer returned by scnReg is unboxed into the shared handle.
                    // Later calls skip registration.
                    handle = (Integer) scnRegMethod.invoke(powerHalMgr);
                }
                    // Each call adds one setting to the registered scenario, and all of them run
                    // before scnEnable. The numeric arguments are passed through unchanged.
                    scnConfigMethod.invoke(powerHalMgr, handle, 1, 0, 4, 0, 0);
                    scnConfigMethod.invoke(powerHalMgr, handle, 1, 1, 4, 0, 0);
                    scnConfigMethod.invoke(powerHalMgr, handle, 3, 0, 3000000, 0, 0);
                    scnConfigMethod.invoke(powerHalMgr, handle, 3, 1, 3000000, 0, 0);
                    scnConfigMethod.invoke(powerHalMgr, handle, 35, 100, 0, 0, 0);
                    scnConfigMethod.invoke(powerHalMgr, handle, 45, 1, 0, 0, 0);
                    // scnEnable takes an int timeout
                    scnEnableMethod.invoke(powerHalMgr, handle, (int) time);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e ) {
                LogUtils.logError(TAG, "run method failed.", e);
            }
        }
    }

    public static synchronized void releaseBoost() {
        if (powerHalMgr != null && scnDisableMethod != null) {
            try {
                // When no handle exists yet, this registers one and disables nothing. Otherwise it
                // disables the scenario that requestBoost enabled.
                if (handle == -1) {
                    handle = (Integer) scnRegMethod.invoke(powerHalMgr);
                } else {
                    scnDisableMethod.invoke(powerHalMgr, handle);
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                LogUtils.logError(TAG, "run method failed.", e);
            }
        }
    }

    public static synchronized void setGameMode(int gameMode, int pid) {
        // The game mode is forwarded only from API level 33 upward. Below that the call does
        // nothing, including the debug log.
        if (SdkChecks.isSdkAtLeast(33) && gameModeWrapper != null && gameModeMethod != null) {
            try {
                gameModeMethod.invoke(gameModeWrapper, gameMode,pid);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NullPointerException e) {
                LogUtils.logError(TAG, "run method failed.", e);
            }
            // This log sits after the try, so it is written even when the invoke failed and was
            // caught.
            LogUtils.logDebug(TAG, String.format("mtk setGameModeEnable  gameMode=%d,pid=%d",gameMode,pid));
        }
    }


}
