/*
 * Asks the "rms" system service for display refresh rates over raw Binder transactions, and
 * defines the priorities, scene names and bit layouts those requests carry. Public static methods
 * forward to the nested RmsManager, which caches the service binder, fills a Parcel in a fixed
 * field order and sends one transaction per call. acquire probes once whether the service handles
 * the V2 code, then sends every field as is or packs rates and flags into the older V1 extra-flags
 * word. Each request gets a handle from a shared counter, and release returns that handle with
 * this process's pid.
 */
package com.vivo.garlavex.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

public class RefreshRateRequester {
    // For display
    public static final int DISPLAY_MIN_FPS = -1000;
    public static final int DISPLAY_MAX_FPS = 1000;

    // For RefreshRateAdjuser.
    public static final int MIN_ADJUSTER_PRIORITY = -100;
    public static final int MAX_ADJUSTER_PRIORITY = 100;

    // For APP.
    public static final int SETTING_MIN_FPS = DISPLAY_MIN_FPS / 2;
    /**
     * Integer division of the display bounds gives -500 and 500.
     */
    public static final int SETTING_MAX_FPS = DISPLAY_MAX_FPS / 2;
    public static final int PRIORITY_APP_REQUEST_FOR_WINDOW_PREFERRED = 0 + 10;
    public static final int PRIORITY_APP_REQUEST_FOR_APP_SET_FRAMERATE = 0 + 20;
    public static final int PRIORITY_APP_REQUEST_FOR_VIDEO_PLAY = 0 + 30;
    public static final int PRIORITY_POWER_FOR_THERMAL = 0 + 50;
    public static final int PRIORITY_APP_REQUEST_DEFAULT = 0;
    public static final int PRIORITY_APP_REQUEST_FOR_VIDEO_CALL = 0 + 50;

    public static final int PRIORITY_APP_REQUEST_FOR_GAME_SDK = 0 + 40;
    public static final int PRIORITY_APP_REQUEST_FOR_BENCH_MARK = 0 + 5;

    // For ScreenRecorder.
    public static final int PRIORITY_FIX_RATE_FOR_SCREEN_RECORDER = 0;

    // For scene priority.
    public static final int APP_REQUEST_PRIORITY = 80000;
    /**
     * By value the scene priorities run APP_REQUEST 80000, POWER 90000, ANIMATION 100000, FIX_RATE
     * 105000 and ENGINEER_MODE 110000; each pairs by name with a scene string below.
     */
    public static final int ANIMATION_PRIORITY = 100000;
    public static final int POWER_PRIORITY = 90000;
    public static final int FIX_RATE_PRIORITY = 105000;
    public static final int ENGINEER_MODE_PRIORITY = 110000;

    public static final String APP_REQUEST_SCENE = "AppRequest";
    public static final String ANIMATION_SCENE = "Animation";
    public static final String POWER_SCENE = "Power";
    public static final String FIX_RATE_SCENE = "FixRate";
    public static final String ENGINEER_MODE_SCENE = "EngineerMode";

    public static final int STATE_NONE = 0;
    public static final int STATE_FGACTIVITY = 1 << 0;
    public static final int STATE_VISIBLE = 1 << 3;
    public static final int STATE_FOCUS = 1 << 10;

    /**
     * Bits of the flags argument of acquire, each FLAG_ constant on its own bit from 0 to 10.
     * Under V1 only bits 0 to 3 are read and translated into extra flags; the rest are not
     * forwarded.
     */
    public static final int FLAG_USE_OWN_CONFIG_BITS = 1 << 0;
    public static final int FLAG_USE_PRIVATE_FPS = 1 << 1;
    @Deprecated
    public static final int FLAG_USE_APP_DFPS = 1 << 5;
    public static final int FLAG_IGNORE_CLIENT_DEATH = 1 << 4;
    public static final int FLAG_USE_VSYNC_DFPS = 1 << 2;

    public static final int FLAG_IGNORE_FOCUS_STATE_IN_MAIN_SCREEN = 1 << 10;
    public static final int FLAG_IGNORE_BRIGHTNESS = 1 << 3;

    /**
     * Frame-pacing bits for fpFlags; the highest is 1 << 15, so all of them fit in the low 16 bits
     * that FP_ARG2_FLAGS_MASK keeps.
     */
    public static final int FP_FLAGS_ONLY_SURFACE_VIEW = 1 << 3;
    public static final int FP_FLAGS_OPT_BUFFER_JAM = 1 << 1;
    public static final int FP_FLAGS_OPT_SETTINGS_LIMIT = 1 << 2;
    public static final int FP_FLAGS_SMOOTH_FIRST = 1 << 6;
    public static final int FP_FLAGS_QUAD_BUFFER = 1 << 9;
    public static final int FP_FLAGS_ENABLED = 1 << 0;
    public static final int FP_FLAGS_ONLY_FOR_FEATURE = 1 << 4;
    public static final int FP_FLAGS_LIMIT_DEQUEUE_BUFFER = 1 << 5;
    public static final int FP_FLAGS_GAME_INTERPOLATE_ENABLE = 1 << 13;
    public static final int FP_FLAGS_TOUCH_SKIP_ENABLE = 1 << 12;

    public static final int FP_FLAGS_COMPOSE_PRIORITY = 1 << 15;
    public static final int FP_FLAGS_DEBUG = 1 << 8;
    public static final int FP_DYNAMIC_VSYNC_SF_NORMAL = 1 << 10;
    public static final int FP_DYNAMIC_VSYNC_SF_IMMEDIATELY = 1 << 11;
    public static final int FP_DYNAMIC_VSYNC_SF_IMMEDIATELY_ONLY = 1 << 12;
    public static final int FP_FLAGS_USE_APP_VSYNC = 1 << 7;

    public static final int FLAG_SKIP_SET_CONFIG = 1 << 6;

    public static final int FLAG_FP_SET_APP_FPS = 1 << 7;
    public static final int FLAG_FP_SET_LIMIT_FPS = 1 << 8;
    public static final int FLAG_FP_SET_FLAGS = 1 << 9;
    /**
     * Packed layouts: the fps argument holds the app rate in bits 0-7 and the limit rate from bit
     * 8, and the flags argument holds frame-pacing flags in bits 0-15 and a mask from bit 16.
     */
    public static final int FP_ARG1_LIMIT_FPS_SHIFT = 8;
    public static final int FP_ARG1_APP_FPS_MASK = 0xFF;
    public static final int FP_ARG2_MASK_SHIFT = 16;
    public static final int FP_ARG2_FLAGS_MASK = 0xFFFF;

    // Extra flags of the V1 interface.
    @Deprecated
    public static final int EXTRA_FLAG_USE_PRIVATE_FPS = 1 << 0;
    @Deprecated
    public static final int EXTRA_FLAG_REQ_DFPS = 1 << 1;
    @Deprecated
    public static final int EXTRA_FLAG_CONFIG_BITS = 1 << 2;
    @Deprecated
    public static final int EXTRA_FLAG_REJECT_OTHER_BITS = 1 << 3;
    @Deprecated
    public static final int EXTRA_FLAG_IGNORE_BRIGHTNESS = 1 << 4;
    /**
     * The V1 extra-flags word keeps these flags in its low byte; acquire ORs the limit rate in at
     * bit 8 and the app rate at bit 16, matching the two shifts below.
     */
    @Deprecated
    public static final int EXTRA_FLAG_MASK = 0xFF;
    @Deprecated
    public static final int EXTRA_CONFIG_BITS_SHIFT = 8;
    @Deprecated
    public static final int EXTRA_DFPS_SHIFT = 16;

    private static final int MY_PID = android.os.Process.myPid();
    // Generator the acquire requester's handle.
    private static final Object HANDLE_LOCK = new Object();
    /**
     * Last handle handed out; guarded by HANDLE_LOCK and only incremented, so handles start at 1.
     */
    private static long sNextHandle = 0;

    /**
     * Each method writes its arguments into a Parcel in a fixed order that forms the wire format,
     * so reordering or adding a write changes what the service receives.
     */
    private static class RmsManager {
        private static final String TAG = "RmsManager";

        private static final String SERVICE_NAME = "rms";

        private static final int GET_ACTIVE_REFRESH_RATE = 26;

        private static final int CREATE_REFRESH_RATE_SCENE = 25;
        private static final int ACQUIRE_REFRESH_RATE = 23;
        private static final int ACQUIRE_REFRESH_RATE_V2 = 31;
        private static final int RELEASE_REFRESH_RATE = 24;
        private static final int SET_DISPLAY_CONFIG_BITS = 30;

        private static final int FIX_REFRESH_RATE_CONFIG_BITS = 32;

        /**
         * Filled on the first lookup that finds the service; a null lookup is not stored, so later
         * calls retry it.
         */
        private static IBinder gRMS = null;

        /**
         * The fast path returns the cached binder without locking; otherwise the lookup runs under
         * the class lock, so once one caller stores a binder the others reuse it.
         */
        private static IBinder getDefault() {
            if (gRMS != null) return gRMS;

            synchronized (RmsManager.class) {
                if (gRMS == null) {
                    gRMS = ServiceManager.checkService(SERVICE_NAME);
                }
            }

            return gRMS;
        }

        /**
         * Sends the V2 code with an empty parcel and reads nothing back: a true return from
         * transact counts as support, while a false return or any exception counts as none.
         */
        public static boolean isV2Supported() {
            IBinder service = getDefault();
            if (service == null) return false;

            Parcel dataParcel = Parcel.obtain();
            Parcel replyParcel = Parcel.obtain();

            try {
                if (!gRMS.transact(ACQUIRE_REFRESH_RATE_V2, dataParcel, replyParcel, 0)) {
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "createRefreshRateScene failed: " + e);
                return false;
            } finally {
                dataParcel.recycle();
                replyParcel.recycle();
            }

            return true;
        }

        /**
         * Sends mode, checks the reply's exception header and reads one int; returns 0 with no
         * service or an unhandled code. Exceptions other than RemoteException propagate to the
         * caller.
         */
        public static int getFixedRefreshRateConfigBits(int mode) {
            IBinder service = getDefault();
            if (service == null) return 0;

            Parcel dataParcel = Parcel.obtain();
            Parcel replyParcel = Parcel.obtain();
            int value = 0;
            try {
                dataParcel.writeInt(mode);
                if (!gRMS.transact(FIX_REFRESH_RATE_CONFIG_BITS, dataParcel, replyParcel, 0)) {
                    return value;
                }

                replyParcel.readException();
                value = replyParcel.readInt();
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                dataParcel.recycle();
                replyParcel.recycle();
            }

            return value;
        }

        /**
         * Returns the active rate, or 0 with no service, an unhandled code or a thrown call, so 0
         * doubles as the failure value.
         */
        public static float getRefreshRate() {
            IBinder service = getDefault();
            if (service == null) return 0;

            Parcel dataParcel = Parcel.obtain();
            Parcel replyParcel = Parcel.obtain();

            float fps = 0;
            try {
                if (!gRMS.transact(GET_ACTIVE_REFRESH_RATE, dataParcel, replyParcel, 0)) {
                    return fps;
                }
                replyParcel.readException();
                fps = replyParcel.readFloat();
            } catch (Exception e) {
                Log.e(TAG, "createRefreshRateScene failed: " + e);
            } finally {
                dataParcel.recycle();
                replyParcel.recycle();
            }

            return fps;
        }

        /**
         * Writes the power flag as 1 or 0 and returns true only when the reply's int is 1; every
         * failure path ends in false.
         */
        public static boolean createRefreshRateScene(
                String name, int priority, boolean isPowerScene) {
            IBinder service = getDefault();
            if (service == null) return false;

            Parcel dataParcel = Parcel.obtain();
            Parcel replyParcel = Parcel.obtain();

            try {
                dataParcel.writeString(name);
                dataParcel.writeInt(priority);
                dataParcel.writeInt(isPowerScene ? 1 : 0);
                if (!gRMS.transact(CREATE_REFRESH_RATE_SCENE, dataParcel, replyParcel, 0)) {
                    return false;
                }

                replyParcel.readException();
                return replyParcel.readInt() == 1 ? true : false;
            } catch (Exception e) {
                Log.e(TAG, "createRefreshRateScene failed: " + e);
            } finally {
                dataParcel.recycle();
                replyParcel.recycle();
            }

            return false;
        }

        /**
         * One-way send, so no reply is read and success says nothing of whether the service
         * accepted the request; returns the caller's own token, or -1 with no service or a thrown
         * send.
         */
        public static long acquireRefreshRate(long token, String scene, String packageName,
                int fps, int minFps, int maxFps, int pid, int tid, int flags, boolean useVsyncDfps,
                int extraFlags) {
            IBinder service = getDefault();
            if (service == null) return -1;

            Parcel dataParcel = Parcel.obtain();

            try {
                dataParcel.writeLong(token);
                dataParcel.writeString(scene);
                dataParcel.writeString(packageName);
                dataParcel.writeInt(fps);
                dataParcel.writeInt(minFps);
                dataParcel.writeInt(maxFps);
                dataParcel.writeInt(pid);
                dataParcel.writeInt(tid);
                dataParcel.writeInt(flags);
                dataParcel.writeInt(useVsyncDfps ? 1 : 0);
                dataParcel.writeInt(extraFlags);
                gRMS.transact(ACQUIRE_REFRESH_RATE, dataParcel, null, IBinder.FLAG_ONEWAY);
            } catch (Exception e) {
                Log.e(TAG, "acquireRefreshRate failed: " + e);
                return -1;
            } finally {
                dataParcel.recycle();
            }
            return token;
        }

        public static long acquireRefreshRateV2(
                long token, String scene, String packageName, int priority,
                int adjusterPriority, int fps, int appFps, int limitFps,
                int fpFlags, int minFps, int maxFps, int pid, int tid,
                int flags, int extraFlags, int configBits) {
            IBinder service = getDefault();
            if (service == null) return -1;

            Parcel dataParcel = Parcel.obtain();

            try {
                dataParcel.writeLong(token);
                dataParcel.writeString(scene);
                dataParcel.writeString(packageName);
                dataParcel.writeInt(priority);
                dataParcel.writeInt(adjusterPriority);
                dataParcel.writeInt(fps);
                dataParcel.writeInt(appFps);
                dataParcel.writeInt(limitFps);
                dataParcel.writeInt(fpFlags);
                dataParcel.writeInt(minFps);
                dataParcel.writeInt(maxFps);
                dataParcel.writeInt(pid);
                dataParcel.writeInt(tid);
                dataParcel.writeInt(flags);
                dataParcel.writeInt(extraFlags);
                dataParcel.writeInt(configBits);
                gRMS.transact(ACQUIRE_REFRESH_RATE_V2, dataParcel, null, IBinder.FLAG_ONEWAY);
            } catch (Exception e) {
                Log.e(TAG, "acquireRefreshRateV2 failed: " + e);
                return -1;
            } finally {
                dataParcel.recycle();
            }
            return token;
        }

        public static boolean releaseRefreshRate(int pid, long token) {
            IBinder service = getDefault();
            if (service == null) return false;

            Parcel dataParcel = Parcel.obtain();

            try {
                dataParcel.writeInt(pid);
                dataParcel.writeLong(token);
                gRMS.transact(RELEASE_REFRESH_RATE, dataParcel, null, IBinder.FLAG_ONEWAY);
            } catch (Exception e) {
                Log.e(TAG, "releaseRefreshRate failed: " + e);
                return false;
            } finally {
                dataParcel.recycle();
            }
            return true;
        }

        public static void setDisplayConfigBits(int token, int bits) {
            IBinder service = getDefault();
            if (service == null) return;

            Parcel dataParcel = Parcel.obtain();

            try {
                dataParcel.writeInt(MY_PID);
                dataParcel.writeInt(token);
                dataParcel.writeInt(bits);
                gRMS.transact(SET_DISPLAY_CONFIG_BITS, dataParcel, null, IBinder.FLAG_ONEWAY);
            } catch (Exception e) {
                Log.e(TAG, "createRefreshRateScene failed: " + e);
            } finally {
                dataParcel.recycle();
            }
        }
    }

    /**
     * Combines two system properties read once at class load, both defaulting to true; changing
     * them later does not change this value.
     */
    public static boolean isFeatureSupported() {
        return sSupported;
    }

    /**
     * Probes on first use and caches 1 or 0 in sIsV2; if the service is missing at that moment the
     * cached answer stays 0 for the life of the process.
     */
    public static boolean isV2Supported() {
        if (sIsV2 == -1) {
            sIsV2 = RmsManager.isV2Supported() ? 1 : 0;
        }

        return sIsV2 == 1;
    }

    public static boolean createScene(String scene, int priority, boolean isPowerScene) {
        return RmsManager.createRefreshRateScene(scene, priority, isPowerScene);
    }

    public static void setDisplayConfigBits(int id, int flags) {
        RmsManager.setDisplayConfigBits(id, flags);
    }

    public static final float getRefreshRate() {
        return RmsManager.getRefreshRate();
    }

    public static final int getFixedRefreshRateConfigBits(int id) {
        return RmsManager.getFixedRefreshRateConfigBits(id);
    }

    // ============================================================================
    // Acquire refresh rate.

    private static long nextHandle() {
        // Pre-increment under the lock gives each caller a distinct handle, 1, 2, 3 and so on, so
        // a valid handle is always positive.
        synchronized (HANDLE_LOCK) {
            return ++sNextHandle;
        }
    }

    /**
     * Returns the request's positive handle, or -1 with no service or a thrown send. With V2 every
     * argument goes through with this process's pid; with V1, priority, adjusterPriority,
     * extraFlags and configBits are not sent, and rates and selected flags are folded into one
     * extra-flags word.
     */
    public static long acquire(String scene, String packageName, int priority,
            int adjusterPriority, int fps, int appFps, int limitFps, int fpFlags, int minFps,
            int maxFps, int tid, int flags, int extraFlags, int configBits) {
        if (isV2Supported()) {
            return RmsManager.acquireRefreshRateV2(nextHandle(), scene, packageName, priority,
                    adjusterPriority, fps, appFps, limitFps, fpFlags, minFps, maxFps, MY_PID, tid,
                    flags, extraFlags, configBits);
        }

        // Convert the request into the extra flags of the V1 interface.
        appFps = appFps & FP_ARG1_APP_FPS_MASK;
        // Rates are cut to 8 bits before packing, e.g. 300 & 0xFF = 44, and fpFlags to 16 bits; in
        // V1 the masked fpFlags fill the flags slot of the request.
        limitFps = limitFps & FP_ARG1_APP_FPS_MASK;
        fpFlags = fpFlags & FP_ARG2_FLAGS_MASK;

        // The caller bits are read by value: 0x4 is FLAG_USE_VSYNC_DFPS, sent as its own boolean,
        // while 0x2, 0x1 and 0x8 map to EXTRA_FLAG_USE_PRIVATE_FPS (0x1),
        // EXTRA_FLAG_REJECT_OTHER_BITS (0x8) and EXTRA_FLAG_IGNORE_BRIGHTNESS (0x10).
        boolean useVsyncDfps = (flags & 0x4) != 0;
        int oldExtraFlags = (flags & 0x2) != 0 ? 0x1 : 0;
        if ((flags & 0x1) != 0) {
            oldExtraFlags |= 0x8;
        }
        if ((flags & 0x8) != 0) {
            oldExtraFlags |= 0x10;
        }

        // A positive limit rate goes in at bit 8 with EXTRA_FLAG_CONFIG_BITS, e.g. 90 gives 0x5A00
        // | 0x4.
        if (limitFps > 0) {
            oldExtraFlags |= (limitFps << FP_ARG1_LIMIT_FPS_SHIFT) | 0x4;
        }
        // An app rate at or above fps is dropped, so fps 60 with appFps 60 sends none; otherwise
        // it goes in at bit 16 with EXTRA_FLAG_REQ_DFPS. Example: fps 120, appFps 60, limitFps 90,
        // flags 0x2|0x8 give 0x1 | 0x10 | 0x5A04 | 0x3C0002 = 0x3C5A17.
        appFps = appFps >= fps ? 0 : appFps;
        if (appFps > 0) {
            oldExtraFlags |= (appFps << FP_ARG2_MASK_SHIFT) | 0x2;
        }

        return RmsManager.acquireRefreshRate(nextHandle(), scene, packageName, fps, minFps,
                maxFps, MY_PID, tid, fpFlags, useVsyncDfps, oldExtraFlags);
    }

    /**
     * Non-positive tokens, such as the -1 from a failed acquire, count as already released and
     * return true without a transaction.
     */
    public static boolean release(long token) {
        if (token <= 0) return true;
        return RmsManager.releaseRefreshRate(MY_PID, token);
    }

    private static int sIsV2 = -1;
    /**
     * Read once at class load with default 0, which makes FRAME_PACING_SUPPORTED false; 220903 or
     * above makes it true.
     */
    public static final int VERSION = SystemProperties.getInt(
            "debug.rms.refresh_rate_adjuster_version", 0);
    public static final boolean FRAME_PACING_SUPPORTED = (VERSION >= 220903);
    private static final boolean sSupported = SystemProperties.getBoolean(
            "persist.sys.vivo.refresh_rate_adjuster", true)
            && SystemProperties.getBoolean("persist.sys.vivo.refresh_rate_manager", true);

    /**
     * For example appFps 60 and limitFps 90 give 60 | 23040 = 23100; only appFps is masked, so a
     * limitFps above 255 reaches past bit 15.
     */
    public static int buildFramePacingFpsArg(int appFps, int limitFps) {
        return (appFps & 0xFF) | (limitFps << FP_ARG1_LIMIT_FPS_SHIFT);
    }

    /**
     * For example FP_FLAGS_ENABLED with mask 1 gives 0x10001; mask bits above 15 are lost in the
     * shift.
     */
    public static int buildFramePacingFlagsArg(int flags, int mask) {
        return (flags & 0xFFFF) | (mask << FP_ARG2_MASK_SHIFT);
    }
}
