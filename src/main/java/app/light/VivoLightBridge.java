/*
 * Reaches the device's light manager through reflection, so this class loads even where that
 * manager is absent. The static initializer looks up the manager class and its singleton once.
 * startLight fills a light record through reflected setters and returns the id the manager
 * assigns, and stopLightById switches a light off by that id. Each reflected Class, Constructor
 * and Method is resolved on first use and cached in a static field. Lookup and invocation failures
 * are logged and turned into -1 or a plain return instead of being thrown.
 */
package app.light;

import app.BaseApplication;
import app.gamesdk.GameSdkLog;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class VivoLightBridge{
    private static Class mManagerClass;
    private static Class mLightRecordClass;
    private static Object mManagerInstance;
    private static Object mRecordInstance;
    private static Constructor mRecordConstructor;
    private static Method mSetLightTypeMethod;
    private static Method mSetLightBrightnessMethod;
    private static Method mSetPriorityMethod;
    private static Method mSetPackageNameMethod;
    private static Method mSetDurationMethod;
    private static Method mSetOffFlagMethod;
    private static Method mStartLightMethod;
    private static Method mStopLightByIdMethod;
    static {
        // The light manager is only present on vivo framework builds
        try {
            mManagerClass = Class.forName("com.vivo.framework.vivolight.VivoLightManager");
            // getInstance is static, so it is invoked with a null receiver.
            mManagerInstance = mManagerClass.getMethod("getInstance").invoke((Object)null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // When the class is missing, mManagerClass stays null, which makes both public methods
            // return at once.
            GameSdkLog.logWarning("VivoLightManager not find");
        }
    }

    /**
     * One record object is created once and reused. Every field is set again on each call, so no
     * value from an earlier light carries over.
     */
    private static Object buildLightRecord(Class recordClass, int type, int priority, int duration) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if(mRecordConstructor == null) {
            mRecordConstructor = recordClass.getConstructor();
        }

        if(mRecordInstance == null) {
            mRecordInstance = mRecordConstructor.newInstance();
        }

        if(mSetLightTypeMethod == null) {
            mSetLightTypeMethod = recordClass.getMethod("setLightType", Integer.TYPE);
        }

        mSetLightTypeMethod.invoke(mRecordInstance, type);
        if(mSetLightBrightnessMethod == null) {
            mSetLightBrightnessMethod = recordClass.getMethod("setLightBrightness", Integer.TYPE);
        }

        // Brightness is fixed at 7 and the off flag at 0 for every light; only type, priority and
        // duration vary by caller.
        mSetLightBrightnessMethod.invoke(mRecordInstance, Integer.valueOf(7));
        if(mSetPriorityMethod == null) {
            mSetPriorityMethod = recordClass.getMethod("setPriority", Integer.TYPE);
        }

        mSetPriorityMethod.invoke(mRecordInstance, Integer.valueOf(priority));
        if(mSetPackageNameMethod == null) {
            mSetPackageNameMethod = recordClass.getMethod("setPackageName", String.class);
        }

        // The record names this app's own package as the owner of the light.
        mSetPackageNameMethod.invoke(mRecordInstance, BaseApplication.getContext().getPackageName());
        if(mSetDurationMethod == null) {
            mSetDurationMethod = recordClass.getMethod("setDuration", Integer.TYPE);
        }

        mSetDurationMethod.invoke(mRecordInstance, Integer.valueOf(duration));
        if(mSetOffFlagMethod == null) {
            mSetOffFlagMethod = recordClass.getMethod("setOffFlag", Integer.TYPE);
        }

        mSetOffFlagMethod.invoke(mRecordInstance, Integer.valueOf(0));
        return mRecordInstance;
    }

    public static int startLight(int type, int priority, int duration) {
        if(mManagerClass == null) {
            GameSdkLog.logWarning("startLight failed VivoLightManager == null");
            return -1;
        } else {
            try {
                if(mLightRecordClass == null) {
                    // The record class lives in a different package from the manager and is loaded
                    // on the first start.
                    mLightRecordClass = Class.forName("vivo.app.vivolight.VivoLightRecord");
                }

                Object record = buildLightRecord(mLightRecordClass, type, priority, duration);
                if(mStartLightMethod == null) {
                    mStartLightMethod = mManagerClass.getMethod("startLight", mLightRecordClass);
                }

                Object result = mStartLightMethod.invoke(mManagerInstance, record);
                // A null result, or any exception during lookup or invocation, yields -1, and
                // callers then pass that on as the light id.
                return result != null?((Integer)result).intValue():-1;
            } catch (Exception e) {
                GameSdkLog.logWarning("startLight failed, reason:" + e.getMessage());
                return -1;
            }
        }
    }

    /**
     * Returns at once when the manager class is absent. Lookup and invocation errors are logged,
     * not thrown.
     */
    public static void stopLightById(int id) {
        if(mManagerClass == null) {
            return;
        }

        try {
            if(mStopLightByIdMethod == null) {
                mStopLightByIdMethod = mManagerClass.getMethod("stopLightById", Integer.TYPE);
            }

            // The int id is auto-boxed for the reflective call.
            mStopLightByIdMethod.invoke(mManagerInstance, id);
        } catch (NoSuchMethodException e) {
            GameSdkLog.logWarning("stopLightById not find");
        } catch (IllegalAccessException | InvocationTargetException e) {
            GameSdkLog.logWarning("stopLightById failed, reason:" + e.getMessage());
        }
    }
}
