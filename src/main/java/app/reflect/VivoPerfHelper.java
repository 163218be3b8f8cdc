/*
 * Binds by reflection to a vendor performance framework class and forwards lock, hint and common
 * commands to one instance of it. The constructor resolves the methods and creates the instance.
 * If a required step fails, the helper stays inert and each call returns without effect.
 * getInstance caches helpers per key, while the framework version is a static shared by all of
 * them and decides isAvailable.
 */
package app.reflect;

import android.util.ArrayMap;

import app.device.DeviceInfo;
import app.device.GamePlatform;

import java.lang.reflect.Method;
import java.util.Map;

public class VivoPerfHelper implements VersionCompat {
    /**
     * Shared across every helper: null means not yet loaded and "-1" means the version call
     * failed. Whichever helper loads it first sets it for all.
     */
    private static String version = null;

    private Method perfLockAcquireMethod;
    private Method perfLockReleaseMethod;
    private Method perfHintMethod;
    private Method versionMethod;
    private Method perfCommonMethod;
    private Object instance;


    /**
     * One helper per caller-chosen key, guarded by locking the map itself.
     */
    private static final Map<String, VivoPerfHelper> instances = new ArrayMap<String, VivoPerfHelper>();


    private VivoPerfHelper() {
        try {
            Class<?> clazz;
            // The framework class is chosen by SDK level 29 or higher, or by a device flag from
            // DeviceInfo; otherwise the other class name is used.
            if (VersionCompat.isAtLeastSdk(29) || DeviceInfo.isSamsung) {
                clazz = Class.forName("com.vivo.framework.vperf.VivoPerfManager");
            } else {
                clazz = Class.forName("android.util.BoostFramework");
            }
            perfLockAcquireMethod = clazz.getMethod("perfLockAcquire", new Class[]{Integer.TYPE, int[].class});
            perfLockReleaseMethod = clazz.getMethod("perfLockRelease", new Class[0]);
            perfHintMethod = clazz.getMethod("perfHint", new Class[]{Integer.TYPE, String.class, Integer.TYPE, Integer.TYPE});
            // The version and perfCommon methods are optional. A missing getVperfVersion also
            // skips the perfCommon lookup, leaving both null, but the lock and hint methods still
            // work.
            try {
                versionMethod = clazz.getMethod("getVperfVersion", new Class[0]);
                perfCommonMethod = clazz.getMethod("perfCommon", new Class[]{Integer.TYPE, int[].class});
            } catch (Exception e) {
                LogUtils.logInfo("VivoPerfHelper", "Get version method error!");
            }
            // A failure in any required lookup, or here, leaves instance null, and every
            // forwarding method checks for that first.
            instance = clazz.newInstance();
        } catch (Exception e) {

            LogUtils.logError("VivoPerfHelper", "Init failed!", e);
        }
    }

    public static VivoPerfHelper getInstance(String key) {
        synchronized (instances) {
            VivoPerfHelper helper = instances.get(key);
            if (helper == null) {
                helper = new VivoPerfHelper();
                instances.put(key, helper);
            }
            return helper;
        }
    }

    public static void initSfPid(int sfPid, int renderEngineTid, int composerPid) {
        // Uses a fresh helper that is not cached in instances, and sends the request only when a
        // version has been loaded.
        VivoPerfHelper helper = new VivoPerfHelper();
        if (helper.isAvailable()) {
            String val = helper.perfCommon(2, GamePlatform.getClusterCount(), sfPid, renderEngineTid, composerPid);
            LogUtils.logWarn("VivoPerfHelper", String.format("initSFPid perfCommon CpuCluster = %d ," +
                    "sfPid=%d,renderEngineTid=%d,composerPid=%d ,result =%s ", GamePlatform.getClusterCount(),
                    sfPid, renderEngineTid, composerPid, val));
        }
    }


    public void loadVersion(){
        // Without a version method, version stays null, so isAvailable retries this on every call.
        // A failed invoke instead fixes it at "-1".
        if (instance == null || versionMethod == null) {
            return;
        }
        try {
            version = (String) versionMethod.invoke(instance);

        } catch (Exception e) {
            version = "-1";
            LogUtils.logError("VivoPerfHelper", "getVperfVersion method invoke failed!", e);
        }
    }


    public boolean isAvailable() {
        if (version == null) {
            loadVersion();
        }
        return version != null && !"-1".equals(version);
    }

    public String perfCommon(int type, int... data) {
        String val = "-1";
        if (instance == null || perfCommonMethod == null) {
            return val;
        }
        try {
            // data goes into the Object array as one int[] argument, so invoke does not spread it.
            // "-1" is returned when the helper is inert or the call throws.
            val = (String) perfCommonMethod.invoke(instance, new Object[]{Integer.valueOf(type), data});
        } catch (Exception e) {

            LogUtils.logError("VivoPerfHelper", "perfCommon method invoke failed!", e);
        }
        return val;
    }

    public void perfLockAcquire(int timeout, int[] data) {
        if (instance == null || perfLockAcquireMethod == null) {
            return;
        }

        try {
            perfLockAcquireMethod.invoke(instance, new Object[]{Integer.valueOf(timeout), data});
        } catch (Exception e) {

            LogUtils.logError("VivoPerfHelper", "perfLockAcquire method invoke failed!", e);
        }
    }

    public void perfHint(int hintId, String userDataStr, int userData, int enabledVendorHints) {
        if (instance == null || perfHintMethod == null) {
            return;
        }

        try {
            perfHintMethod.invoke(instance,
                    new Object[]{Integer.valueOf(hintId),
                            userDataStr,
                            Integer.valueOf(userData),
                            Integer.valueOf(enabledVendorHints)});

        } catch (Exception e) {

            // A failure here goes through logInfo, with the exception appended to the message
            // text.
            LogUtils.logInfo("VivoPerfHelper", "perfLockHint method invoke failed!" + e);
        }
    }

    public void perfLockRelease() {
        if (instance == null || perfLockReleaseMethod == null) {
            return;
        }

        try {
            perfLockReleaseMethod.invoke(this.instance, new Object[0]);
        } catch (Exception e) {

            LogUtils.logError("VivoPerfHelper", "perfLockRelease method invoke failed!", e);

        }
    }
}
