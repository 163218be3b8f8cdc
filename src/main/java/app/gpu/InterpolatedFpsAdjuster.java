/*
 * Drives frame interpolation for a game process from five-int requests read out of two system
 * settings, applying each one through either a refresh-rate acquire or a pacing config written to
 * the display enhancer. SettingsObserver parses the settings and picks mRequest.
 * applyRequestInternal then checks it with shouldApply and needsFpsApply, releases the previous
 * acquire, calls acquireFrameInterpolation and sendFpsConfig, and publishes primaryFps and
 * secondaryFps. Scene, target-fps, freeform, process-exit and GPU-command events re-run the same
 * path, and temperature readings can swap in a dFps-fps pair from sTempFpsInfo. Every delayed post
 * carries mCallbackToken, so resetBypassStatus can cancel all of them at once.
 */
package app.gpu;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.FtFeature;
import android.util.Pair;

import app.BaseApplication;
import app.device.DeviceInfo;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.fileio.FileUtils;
import app.fps.RefreshRateManager;
import app.fps.VivoDisplayEnhancer;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.log.TaggedLog;
import app.pkg.PackageUtils;
import app.thread.BackgroundThread;
import app.util.ArrayUtils;
import app.util.VivoPerfHelper;
import com.vivo.garlavex.common.RefreshRateRequester;
import com.vivo.garlavex.core.service.GarlaVexManager;
import freeform.FreeformStatusManager;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.IntStream;
import memc.FpsSource;
import memc.MemcManager;

/**
 * The single instance comes from getInstance. As an FpsSource it sets primaryFps and secondaryFps
 * and tells MemcManager when they change, and it listens for scene, process, freeform and
 * temperature events.
 */
public class InterpolatedFpsAdjuster extends FpsSource
        implements SceneListenerManager.SceneListener, ProcessEventListener,
        FreeformStatusManager.FreeformListener,
        TemperatureMonitor.TemperatureListener {

    private static final String TAG = "InterpolatedFpsAdjuster";

    /**
     * Set when the perf-helper lock is taken in acquireFrameInterpolation and cleared on release,
     * so releaseLock runs only after a matching acquire.
     */
    private static boolean sQuotaClampAcquired;
    /**
     * Target fps and scene state from the last applied call, used with appliedRequest to skip
     * repeats. They are written only once appliedRequest already exists.
     */
    private static int sLastTargetFps;
    private static int sLastScene;

    // Key: "dfps-fps-type-model"; value: temperature threshold -> ("dfps-fps", hysteresis offset)
    private static final HashMap<String, TreeMap<Integer, Pair<String, Integer>>> sTempFpsInfo = new HashMap<>();

    /**
     * True when the display IC is outside the two listed prefixes or the feature places fps in the
     * frw path. In that case no refresh-rate handle is acquired, and PacingConfig is sent through
     * config 258 instead.
     */
    private static boolean sSupportFrwScheme = false;
    public static final boolean sIsSupportMonsterPlusCombine =
            SystemProperties.getBoolean("ro.vivo.support_monster_plus_combine", false);
    private static boolean sTouchRateAcquired = false;
    private static boolean nonNt72Chip = false;
    private static boolean latencyOptEnabled = false;
    private static boolean sFpsPlaceInFrw = false;
    private static boolean sMoreConfigParam = false;

    /**
     * Only the first seven characters are compared in the static block. A value shorter than seven
     * leaves nonNt72Chip false.
     */
    private static String displayIcVersion = SystemProperties.get("persist.vivo.displayic.ver", "NT72325_IC1.0_V2.0");

    private static volatile InterpolatedFpsAdjuster sInstance;

    static {

        // The four attributes are read only when the memc feature is present. Otherwise each flag
        // keeps its false default and sSupportFrwScheme stays false.
        if (FtFeature.isFeatureSupport("vivo.hardware.game.memc")) {

            String featureVersion = FtFeature.getFeatureAttribute("vivo.hardware.game.memc", "version", "");
            String latencyFeature = FtFeature.getFeatureAttribute("vivo.hardware.game.memc", "latency_opt", "");
            String fpsPlaceFeature = FtFeature.getFeatureAttribute("vivo.hardware.game.memc", "acquire_fps_place", "");
            String moreConfigFeature = FtFeature.getFeatureAttribute("vivo.hardware.game.memc", "nova_more_config_param", "");

            if ("nova".equals(featureVersion) && displayIcVersion.length() >= 7) {
                String icPrefix = displayIcVersion.substring(0, 7);
                nonNt72Chip = !"NT72325".equals(icPrefix) && !"NT72326".equals(icPrefix);
            }

            if ("true".equals(latencyFeature)) {
                latencyOptEnabled = true;

            }

            if ("frw_nova".equals(fpsPlaceFeature)) {
                sFpsPlaceInFrw = true;

            }

            if ("true".equals(moreConfigFeature)) {

                sMoreConfigParam = true;
            }
        }

        if (nonNt72Chip || sFpsPlaceInFrw) {

            sSupportFrwScheme = true;
        }

        // Created last, so the static flags above are already set before the singleton exists.
        sInstance = new InterpolatedFpsAdjuster();
    }

    /**
     * Latest request parsed from the interpolation setting; mRequestSr holds the one parsed from
     * the SR setting.
     */
    FpsRequest evdaRixRequest;
    FpsRequest mRequestSr;
    FpsRequest lobbyRequest;
    /**
     * Built by acquireFrameInterpolation only under sSupportFrwScheme. It is read by
     * resolveDisplayFps and sendFpsConfig, so those need an acquire to have run first.
     */
    PacingConfig mPacingConfig;
    private SettingsObserver mSettingsObserver;
    /**
     * Request chosen by SettingsObserver, or replaced by updateTempFps, that scene, temperature,
     * freeform and GPU events reapply. appliedRequest is the last request that passed the repeat
     * check, mPendingRequest is the base for temperature-key lookups, and mActiveRequest is the
     * one parsed from the setting that changed last.
     */
    FpsRequest mRequest;
    FpsRequest appliedRequest;
    FpsRequest mPendingRequest;
    FpsRequest mActiveRequest;

    /**
     * Handle from RefreshRateRequester.acquire; zero means none is held. Under sSupportFrwScheme
     * it stays zero, and releaseFpsAcquire chooses its cleanup based on it.
     */
    private long mFPSAcquireHandle = 0L;
    private boolean mDfpsSet = false;
    /**
     * 0 when mActiveRequest came from the interpolation setting, 1 when it came from the SR
     * setting. The value is passed to the GPU adjuster.
     */
    private int mRequestSource = 0;

    final String KEY_FRAME_INTERPOLATION = "gamecube_frame_interpolation";
    final String KEY_FRAME_INTERPOLATION_SR = "gamecube_frame_interpolation_for_sr";
    final String KEY_MONSTERPLUS_MODE = "game_plus_mode_key";
    /**
     * Sysfs node. acquireFrameInterpolation writes "scene dFps" and releaseFpsAcquire writes "pid
     * -1". Each write first checks that the node exists.
     */
    private final String mFpsNotifyPath = "/sys/kernel/fpsgo/fstb/notify_fstb_target_fps_by_pid";

    private VivoPerfHelper mPerfHelper = VivoPerfHelper.getInstance("cpu_sched_opt");
    private final Uri mFrameInterpolationUri = Settings.System.getUriFor("gamecube_frame_interpolation");
    private final Uri mFrameInterpolationSrUri = Settings.System.getUriFor("gamecube_frame_interpolation_for_sr");
    private final Uri mMonsterPlusModeUri = Settings.System.getUriFor("game_plus_mode_key");

    /**
     * Threshold chosen on the previous temperature pass for mLastTempKey, starting at 0. A drop
     * below it triggers the hysteresis recheck in updateTempFps.
     */
    private int lastTempIndex = 0;
    /**
     * Last reading passed to onTemperatureChanged. retryTemperature compares against it, so a
     * retry that a newer reading has replaced does nothing.
     */
    private double temperature = 0.0;
    private String mLastTempKey = "";
    /**
     * tempFpsApplied is true once a reading has reached updateTempFps. mTempFpsMatched records
     * whether the last lookup found a table and sets bit 4 of ftFlags.
     */
    private boolean tempFpsApplied = false;
    private boolean mTempFpsMatched = false;

    /**
     * 1 inside the game scene, 0 outside it, -1 before any event. mSgameState and mPubgState copy
     * it for specific packages and gate certain types in shouldApply.
     */
    int mSceneState = -1;
    int mSgameState = -1;
    int mPubgState = -1;
    private int mLastFps = -1;
    /**
     * Replaced by MemcManager's source in initSocType. It is compared with two known strings in
     * acquireFrameInterpolation, needsFpsApply and releaseFpsAcquire.
     */
    private String mSocType = "iris";
    private boolean mRefreshRateSupported = false;
    /**
     * Token on every delayed post, so resetBypassStatus can drop pending applies, config sends and
     * temperature retries together.
     */
    private final Object mCallbackToken = new Object();
    /**
     * Last nonzero request scene, used as the pid in the "-1" write that clears the notify node.
     */
    private int microTargetPid = 0;
    // Request types that get a doubled display refresh rate
    private final int[] mSpecialTypes = {29, 3};
    private boolean mFpsNotifyWritten = false;
    private boolean mIsFreeformActive = false;
    /**
     * Cleared by GPU command 0 and set by command 1. While it is false and the GPU flag is on,
     * disableSocMemc blocks every apply.
     */
    private boolean mUpdateSocMemcWhenVGPU = true;
    /**
     * -1 means no command has been seen, so the next command is not dropped as a repeat.
     */
    private int mLastVgpuWorkCmd = -1;

    private InterpolatedFpsAdjuster() {}

    /**
     * Takes the display resources for one request. It picks flags, dFps and scene, writes the
     * notify node, and then either stores a PacingConfig (frw scheme) or acquires a handle, adding
     * the perf clamp and touch rate where supported. applyRequestInternal calls releaseFpsAcquire
     * first, so the old handle is dropped before this replaces mFPSAcquireHandle.
     */
    private void acquireFrameInterpolation(int scene, int dFps, int fps) {
        int flags = 19;
        int requestDfps;
        if (mRefreshRateSupported) {
            if ("nova".equals(mSocType)) {
                flags = 51;
            }
            requestDfps = dFps;
        } else {
            // Without refresh-rate support, one source type sends dFps through setDfps and gets
            // requestDfps 0, and the scene is zeroed; mDfpsSet records this for release. Example:
            // dFps 60 gives setDfps(60) and requestDfps 0.
            requestDfps = "nova".equals(mSocType) ? 0 : dFps;
            if (dFps != 0 && "nova".equals(mSocType)) {
                GarlaVexManager.getInstance().setDfps(dFps);
                mDfpsSet = true;
            }
            scene = 0;
        }

        // Uses mRequest's scene and dFps rather than the parameters, so this records the stored
        // request even when dFps was passed as zero.
        if (new File(mFpsNotifyPath).exists()) {
            FileUtils.writeFile(mFpsNotifyPath, String.format(Locale.US, "%d %d",
                    Integer.valueOf(mRequest.scene), Integer.valueOf(mRequest.dFps)));
            mFpsNotifyWritten = true;
        }
        int pacingMode;
        // pacingMode is 1 unless the chip is outside the listed prefixes or latency opt is on. It
        // only reaches the request when frame pacing is supported.
        if (!nonNt72Chip && !latencyOptEnabled) {
            pacingMode = 1;
        } else if (MemcManager.fpComposePrioritySupported) {
            pacingMode = 47105;
        } else {
            pacingMode = 14337;
        }

        int mix;
        int mix3;
        // With frame pacing, dFps moves into the packed fps arg, so requestDfps is zeroed and
        // 0x300 is ORed into flags; for example, 19 becomes 787.
        if (RefreshRateRequester.FRAME_PACING_SUPPORTED) {
            mix = RefreshRateRequester.buildFramePacingFpsArg(0, dFps);
            mix3 = RefreshRateRequester.buildFramePacingFlagsArg(pacingMode, pacingMode);
            flags |= 0x300;
            requestDfps = 0;
        } else {
            mix = 0;
            mix3 = 0;
        }

        // The PacingConfig arguments are scene, flags, fpsArg and pacingFlags, then mRequest.dFps
        // as mode, requestDfps as fps, and the fps argument as refreshFps.
        if (sSupportFrwScheme) {

            mPacingConfig = new PacingConfig(scene, flags, mix, mix3, mRequest.dFps, requestDfps, fps);
        } else {
            int requestFps = fps;
            if (latencyOptEnabled) {
                // Example: dFps 30 with fps 60 on type 29 or 3 requests 120 instead of 60.
                if ((dFps == 30) & (fps == 60) && hasSpecialFps(mRequest)) {
                    requestFps = 120;
                }
                if (fps != requestFps) {
                    TaggedLog.debug(TAG, "Override reqFps");
                }
            }

            mFPSAcquireHandle = RefreshRateRequester.acquire("FixRate", "game_interpolated",
                    -1, 0, requestFps, requestDfps, RefreshRateRequester.getFixedRefreshRateConfigBits(requestFps), 0,
                    100, 0, scene, flags, mix, mix3);
            TaggedLog.debug(TAG, "acquire  fps ");
        }

        // The clamp lock is taken only on the chip family flagged by DeviceInfo with latency opt
        // on. The static flag pairs it with its release.
        if (DeviceInfo.isMtk && latencyOptEnabled) {
            mPerfHelper.acquireLock(0, new int[]{ 33555712, scene, 34004480, 5 });
            sQuotaClampAcquired = true;
            TaggedLog.debug(TAG, "acquire  QUOTA_DIFF_CLAMP ");
        }
        // The touch rate is 180 for every type except 10000, which gets 0.
        if (MemcManager.reqTouchRateSupported) {
            int touchRate = getTouchRate(mRequest.type);
            MemcManager.getInstance().updateTouchRate("SOCMEMC", touchRate);
            sTouchRateAcquired = true;
            TaggedLog.debug(TAG, "acquire ReqTouchRate " + touchRate);
        }
    }

    /**
     * Builds the cross product of the '|'-separated parts of types and the '-'-separated parts of
     * models. For example, "3|29" with "X-Y" gives four keys, fps-3-X, fps-3-Y, fps-29-X and
     * fps-29-Y. temp is the threshold and offset the offset stored beside fpsRange. A second call
     * with the same threshold replaces the earlier entry. The length check only catches inputs
     * made solely of separators.
     */
    public static void addTempFpsInfo(String fps, String types, String models, int offset, int temp, String fpsRange) {
        String[] typeParts = types.split("\\|");
        String[] modelParts = models.split("-");
        if (typeParts.length == 0 || modelParts.length == 0) {
            TaggedLog.debug(TAG, "Game tempFpsInfo error while addInfo");
            return;
        }
        // Writers hold the map's own lock, and clearTempFpsInfo takes the same one.
        synchronized (sTempFpsInfo) {
            for (String type : typeParts) {
                for (String model : modelParts) {
                    String key = fps + "-" + type + "-" + model;
                    TreeMap<Integer, Pair<String, Integer>> treeMap = sTempFpsInfo.get(key);
                    if (treeMap == null) {
                        treeMap = new TreeMap<>();
                        sTempFpsInfo.put(key, treeMap);
                    }
                    treeMap.put(Integer.valueOf(temp), Pair.create(fpsRange, Integer.valueOf(offset)));
                }
            }
        }
    }

    public static void clearTempFpsInfo() {
        synchronized (sTempFpsInfo) {
            sTempFpsInfo.clear();
        }
    }

    /**
     * Returns the largest threshold that is at or below temp, or -1 when temp is below every
     * threshold or the map is empty. addSmoothedFps adds the smoothed fps to temp. addOffset adds
     * the offset stored on the first entry only. Example: with thresholds 40, 45 and 50, a temp of
     * 47 gives 45 and a temp of 39 gives -1.
     */
    private int findTempFps(double temp, TreeMap<Integer, Pair<String, Integer>> treeMap, boolean addOffset, boolean addSmoothedFps) {
        if (treeMap.isEmpty()) {
            return -1;
        }
        if (addSmoothedFps) {
            temp += (double) FpsMonitor.getInstance().getSmoothedFps();
        }
        if (addOffset) {
            // The offset of the lowest threshold is used whatever the temperature. It raises temp,
            // so stepping down needs that much more of a drop.
            temp += (double) treeMap.get(treeMap.firstKey()).second.intValue();
        }
        int result = -1;
        // Entries come in ascending key order, so the first threshold above temp ends the scan and
        // returns the previous one.
        for (Map.Entry<Integer, Pair<String, Integer>> entry : treeMap.entrySet()) {
            int threshold = entry.getKey().intValue();
            if (temp >= threshold) {
                result = threshold;
            } else {
                return result;
            }
        }
        return result;
    }

    /**
     * Ignores inactive requests and repeats of the current state. Entering freeform applies a
     * status-0 placeholder that shouldApply rejects, so interpolation is reset; leaving freeform
     * reapplies the real request.
     */
    private void setFreeformActive(int fps, int scene, FpsRequest request, boolean active) {
        if (request == null || request.status == 0) {
            return;
        }
        if (mIsFreeformActive == active) {
            return;
        }
        mIsFreeformActive = active;
        if (active) {
            lobbyRequest = new FpsRequest(0, -1, 0, 0, 0);
            applyRequest(fps, scene, lobbyRequest);
        } else {
            applyRequest(fps, scene, request);
        }
    }

    /**
     * mode holds the request dFps and refreshFps holds the fps, as built in
     * acquireFrameInterpolation. Types 29 and 3 double the rate: dFps 30 with 60 gives 120, and
     * dFps 36 with 72 gives 144. Anything else returns refreshFps.
     */
    private int resolveDisplayFps(FpsRequest fpsRequest) {
        boolean halfRate = mPacingConfig.mode == 30;
        if (mPacingConfig.refreshFps == 60 & halfRate &
                IntStream.of(mSpecialTypes).anyMatch(type -> type == fpsRequest.type)) {
            return 120;
        }

        boolean highRate = mPacingConfig.mode == 36 & mPacingConfig.refreshFps == 72;
        if (IntStream.of(mSpecialTypes).anyMatch(type -> type == fpsRequest.type) & highRate) {
            return 144;
        }
        return mPacingConfig.refreshFps;
    }

    public static InterpolatedFpsAdjuster getInstance() {
        return sInstance;
    }

    private int getTouchRate(int type) {
        if (type != 10000) {
            return 180;
        }
        return 0;
    }

    /**
     * Types that still interpolate when the scene's fps override is within dFps; only
     * needsFpsApply uses this.
     */
    private boolean needsInterpolation(FpsRequest request) {
        if (request == null) {
            return false;
        }
        int type = request.type;
        return type == 9 || type == 13 || type == 16 || type == 21 || type == 25;
    }

    /**
     * True when the current refresh rate is within 5 of fps, for example 118 against 120, which
     * lets sendFpsConfig run immediately.
     */
    private boolean isRefreshRateNear(int fps) {
        return Math.abs(RefreshRateRequester.getRefreshRate() - fps) < 5.0f;
    }

    private boolean hasSpecialFps(FpsRequest request) {
        return IntStream.of(mSpecialTypes).anyMatch(type -> type == request.type);
    }

    private boolean isLobbyType(int type) {
        return type == 0 || type == 10;
    }

    /**
     * Handles scene-state events for the request whose scene equals the event pid. Inside the game
     * scene it reapplies mRequest at the override fps. Outside it, types 0 and 10 apply a status-0
     * placeholder so interpolation stops, and other types are left as they are.
     */
    private void onSceneChanged(int scene) {
        if (shouldUpdateOnScene(1, scene, mRequest)) {
            if (mSceneState == 1) {

                applyRequest(RefreshRateManager.getFpsOverride(scene), mSceneState, mRequest);
            } else if (mSceneState == 0 && isLobbyType(mRequest.type)) {
                TaggedLog.debug(TAG, "Back to game lobby.");
                lobbyRequest = new FpsRequest(0, -1, 0, 0, 0);

                applyRequest(RefreshRateManager.getFpsOverride(scene), mSceneState, lobbyRequest);
            }
        }
    }

    /**
     * Target-fps events reapply mRequest at the new fps, and shouldApply then rechecks that fps
     * against dFps.
     */
    private void onTargetFpsChanged(int scene, int targetFps) {
        if (shouldUpdateOnScene(0, scene, mRequest)) {
            applyRequest(targetFps, mSceneState, mRequest);
        }
    }

    /**
     * Called from the delayed post in updateTempFps. It passes fromTemperature through so
     * sendFpsConfig can flag the change.
     */
    private void applyRequestDelayed(FpsRequest request, boolean fromTemperature) {
        applyRequestInternal(RefreshRateManager.getFpsOverride(request.scene), mSceneState, request, fromTemperature);
    }

    /**
     * Scenes 1 and 2 mark the game scene, and scene 1 also clears mLastFps. Scenes 3 to 5 mark
     * leaving it, and any other value keeps the old state. The state is set on the caller's
     * thread, while the reapply is posted to the background handler with the pid as the scene.
     */
    private void onAppStateChanged(String pkgName, int pid, SceneBean sceneBean) {
        switch (sceneBean.getScene()) {
            case 1:
                mLastFps = -1;
                mSceneState = 1;
                break;
            case 2:
                mSceneState = 1;
                break;
            case 3:
            case 4:
            case 5:
                mSceneState = 0;
                break;
        }
        if ("com.tencent.tmgp.sgame".equals(pkgName) || "com.tencent.tmgp.sgamece".equals(pkgName)) {
            mSgameState = mSceneState;
        }
        if ("com.tencent.tmgp.pubgmhd".equals(pkgName)) {
            mPubgState = mSceneState;
        }

        BackgroundThread.getHandler().post(() -> onSceneChanged(pid));
    }

    private void postTargetFpsChanged(String pkgName, int pid, int targetFps) {
        BackgroundThread.getHandler().post(() -> onTargetFpsChanged(pid, targetFps));
    }

    /**
     * Runs from the 3 s retry. It does nothing if a later reading was already applied or the
     * temperature has changed since.
     */
    private void retryTemperature(double temp) {
        if (tempFpsApplied || temperature != temp) {
            return;
        }
        onTemperatureChanged(temp);
    }

    /**
     * Undoes acquireFrameInterpolation. With no handle it still resets setDfps and the notify node
     * if those were set. With a handle it resets both and releases it. The clamp lock and touch
     * rate are released only when their flags show they were taken, so repeat calls skip them.
     */
    private void releaseFpsAcquire() {
        if (mFPSAcquireHandle == 0L && mDfpsSet) {
            GarlaVexManager.getInstance().setDfps(0);
        }
        mDfpsSet = false;
        if (mFPSAcquireHandle == 0L && mFpsNotifyWritten && new File(mFpsNotifyPath).exists()) {
            FileUtils.writeFile(mFpsNotifyPath, String.format(Locale.US, "%d %d", Integer.valueOf(microTargetPid), -1));
            mFpsNotifyWritten = false;
        }

        if (mFPSAcquireHandle > 0L) {
            if ("nova".equals(mSocType)) {
                GarlaVexManager.getInstance().setDfps(0);
            }
            if (new File(mFpsNotifyPath).exists()) {
                FileUtils.writeFile(mFpsNotifyPath, String.format(Locale.US, "%d %d", Integer.valueOf(microTargetPid), -1));
                mFpsNotifyWritten = false;
            }
            RefreshRateRequester.release(mFPSAcquireHandle);
            mFPSAcquireHandle = 0L;
            TaggedLog.debug(TAG, "release  fps");
        }

        if (DeviceInfo.isMtk && latencyOptEnabled && sQuotaClampAcquired) {
            sQuotaClampAcquired = false;
            mPerfHelper.releaseLock();
            TaggedLog.debug(TAG, "release  QUOTA_DIFF_CLAMP ");
        }
        if (MemcManager.reqTouchRateSupported && sTouchRateAcquired) {
            MemcManager.getInstance().updateTouchRate("SOCMEMC", 0);
            sTouchRateAcquired = false;
            TaggedLog.debug(TAG, "release ReqTouchRate ");
        }
    }

    /**
     * Cancels every pending delayed task first, so a queued config send cannot restore what this
     * clears. Under sSupportFrwScheme it writes 0 to config 258; otherwise it writes 1 to config
     * 56, but only when config 267 reads 0.
     */
    private void resetBypassStatus() {
        int[] hdrType = new int[]{ 0 };
        BackgroundThread.getHandler().removeCallbacksAndMessages(mCallbackToken);
        VivoDisplayEnhancer.getInstance().getDisplayEnhanceConfigure(267, hdrType);
        TaggedLog.debug(TAG, "resetBypassStatus HDR_TYPE = " + hdrType[0]);
        if (sSupportFrwScheme) {
            VivoDisplayEnhancer.getInstance().setDisplayEnhanceConfigure(258, new int[]{ 0 });
        } else if (hdrType[0] == 0) {
            VivoDisplayEnhancer.getInstance().setDisplayEnhanceConfigure(56, new int[]{ 1 });
        }
    }

    /**
     * Runs whenever mRequest is inactive. It clears the temperature hysteresis so a later request
     * starts from threshold 0 with no key.
     */
    private void resetState() {
        lastTempIndex = 0;
        mLastTempKey = "";
        temperature = 0.0;
        tempFpsApplied = false;
        mTempFpsMatched = false;
        mPendingRequest = new FpsRequest(0, 0, 0, 0, 0);
    }

    /**
     * Clears config 56 if it is set, then writes config 258 in one of three shapes. Under
     * sSupportFrwScheme it is the seven PacingConfig values plus displayFps, with ftFlags as a
     * ninth when sMoreConfigParam is set. Under latency opt it is seven values ending in a display
     * fps; otherwise six values.
     */
    private void sendFpsConfig(FpsRequest request, boolean fromTemperature) {
        int ftFlags = 0;
        int[] current = new int[]{ 0 };
        VivoDisplayEnhancer.getInstance().getDisplayEnhanceConfigure(56, current);
        if (current[0] != 0) {
            VivoDisplayEnhancer.getInstance().setDisplayEnhanceConfigure(56, new int[]{ 0 });
        }
        TaggedLog.debug(TAG, "mSupportFrwScheme = " + sSupportFrwScheme + " mIsLatencyOpt = " + latencyOptEnabled);

        if (sSupportFrwScheme) {
            int displayFps = resolveDisplayFps(request);
            int[] config;

            // ftFlags bits: 1 for pass mode at 120 or 144, 2 when a temperature change caused this
            // call, 4 when a temperature table matched. All three together give 7.
            if (sMoreConfigParam) {
                if (MemcManager.passModeEnabled && isHighFpsRate(displayFps)) {
                    ftFlags = 1;
                }
                TaggedLog.debug(TAG, "FtFlags = " + ftFlags);
                if (fromTemperature) {
                    ftFlags |= 2;
                }

                if (mTempFpsMatched) {
                    ftFlags |= 4;
                }

                config = new int[9];
                config[0] = mPacingConfig.scene;
                config[1] = mPacingConfig.flags;
                config[2] = mPacingConfig.fpsArg;
                config[3] = mPacingConfig.pacingFlags;
                config[4] = mPacingConfig.mode;
                config[5] = mPacingConfig.fps;
                config[6] = mPacingConfig.refreshFps;
                config[7] = displayFps;
                config[8] = ftFlags;
            } else {
                config = new int[8];
                config[0] = mPacingConfig.scene;
                config[1] = mPacingConfig.flags;
                config[2] = mPacingConfig.fpsArg;
                config[3] = mPacingConfig.pacingFlags;
                config[4] = mPacingConfig.mode;
                config[5] = mPacingConfig.fps;
                config[6] = mPacingConfig.refreshFps;
                config[7] = displayFps;
            }

            VivoDisplayEnhancer.getInstance().setDisplayEnhanceConfigure(258, config);
        } else if (latencyOptEnabled) {
            // Same doubling as resolveDisplayFps: dFps 30, fps 60 and type 29 or 3 report 120.
            boolean isTargetFps = (request.dFps == 30) & (request.fps == 60) && hasSpecialFps(request);
            int displayFps = isTargetFps ? 120 : request.fps;
            TaggedLog.debug(TAG, "reqDFps = " + request.dFps + ", reqFps =" + request.fps + ", displayFps =" + displayFps);
            VivoDisplayEnhancer.getInstance().setDisplayEnhanceConfigure(258, new int[]{ 10, -1, 2, -1, request.type, request.dFps, displayFps });
        } else {
            VivoDisplayEnhancer.getInstance().setDisplayEnhanceConfigure(258, new int[]{ 10, -1, 2, -1, request.type, request.dFps });
        }
    }

    /**
     * Looks up the temperature table for mPendingRequest. When the range it picks changes
     * mRequest, it stores the new request and schedules its apply after 200 ms. It returns false
     * when no table matches, the range text lacks exactly one '-', or nothing changes, and the
     * caller then applies mRequest directly.
     */
    private boolean updateTempFps(double temp, boolean fromTemperature) {
        String prefix = Integer.toString(mPendingRequest.dFps) + "-" + Integer.toString(mPendingRequest.fps) + "-";
        String type = Integer.toString(mPendingRequest.type);
        String model = DeviceInfo.productModel;
        String key = prefix + type + "-" + model;
        // Lookup order is dfps-fps-type-model, then dfps-fps-*-model, then dfps-fps-type-*.
        // Example with 30, 60, type 3 and model M: 30-60-3-M, then 30-60-*-M, then 30-60-3-*.
        String matchedKey;
        if (!sTempFpsInfo.containsKey(key)) {
            String anyModelKey = prefix + Integer.toString(mPendingRequest.type) + "-*";
            if (sTempFpsInfo.containsKey(anyModelKey)) {
                key = anyModelKey;
            }
            matchedKey = prefix + "*-" + model;
            if (!sTempFpsInfo.containsKey(matchedKey)) {
                matchedKey = key;
            }
        } else {
            matchedKey = key;
        }
        TreeMap<Integer, Pair<String, Integer>> treeMap = sTempFpsInfo.get(matchedKey);
        if (treeMap == null) {
            mTempFpsMatched = false;
            return false;
        }
        mTempFpsMatched = true;
        // Thresholds are compared with temp plus the smoothed fps.
        int threshold = findTempFps(temp, treeMap, false, true);
        boolean offsetAdded;
        // Hysteresis: on the same table, a drop below the last threshold is rechecked with the
        // first entry's offset added. With thresholds 40 and 45, offset 2, last threshold 45 and a
        // sum of 44, the first pass finds 40 and the recheck at 46 keeps 45.
        if (matchedKey.equals(mLastTempKey) && threshold < lastTempIndex) {
            offsetAdded = true;
            threshold = findTempFps(temp, treeMap, true, true);
        } else {
            offsetAdded = false;
        }
        mLastTempKey = matchedKey;
        String tempFps;
        if (threshold != -1) {
            tempFps = treeMap.get(threshold).first;
        } else {
            tempFps = "";
        }
        // Updated before the change checks below, so even a rejected result moves the hysteresis
        // base.
        if (lastTempIndex != threshold) {
            lastTempIndex = threshold;
        }
        // A copy is edited, so mRequest changes only when the result differs from it.
        FpsRequest request = new FpsRequest(mRequest.status, mRequest.type, mRequest.scene, mRequest.dFps, mRequest.fps);
        if (!tempFps.isEmpty()) {
            // Range text has the form "dfps-fps"; parseInt throws on a non-numeric part.
            String[] fpsParts = tempFps.split("-");
            if (fpsParts.length != 2) {
                return false;
            }
            request.dFps = Integer.parseInt(fpsParts[0]);
            request.fps = Integer.parseInt(fpsParts[1]);
        }
        TaggedLog.debug(TAG, "onTemperatureChanged temperature= " + temp + " dfps= " + request.dFps + " fps= " + request.fps);
        if (mRequest != null && mRequest.status == request.status && mRequest.type == request.type && mRequest.scene == request.scene && mRequest.dFps == request.dFps && mRequest.fps == request.fps) {
            return false;
        }
        // Fast sampling turns on when the smoothed fps alone moves the result, that is, when the
        // threshold found without it differs.
        if (threshold != findTempFps(temp, treeMap, offsetAdded, false)) {
            FpsMonitor.getInstance().setFastSampling(true);
        } else {
            FpsMonitor.getInstance().setFastSampling(false);
        }
        mRequest = request;
        mPerfHelper.acquireLock(2000, new int[]{ 1082130432, 2000, 1082130688, 2000, 1082130944, 2000, 1115701248, 2 });
        // Posted with mCallbackToken, so a resetBypassStatus call within the 200 ms cancels it.
        BackgroundThread.getHandler().postDelayed(() -> {
            applyRequestDelayed(request, fromTemperature);
        }, mCallbackToken, 200L);
        return true;
    }

    private void applyRequest(int targetFps, int scene, FpsRequest request) {
        applyRequestInternal(targetFps, scene, request, false);
    }

    /**
     * Central apply path for every event, and its order matters. The GPU check can block
     * everything, monitoring follows mRequest's status, and repeats are dropped. Config 258 is
     * cleared and the old handle released before a new acquire, and primaryFps is published last.
     */
    private void applyRequestInternal(int fps, int scene, FpsRequest request, boolean fromTemperature) {
        if (request == null) {
            return;
        }

        if (disableSocMemc()) {
            TaggedLog.debug(TAG, "Disable Soc memc, mUpdateSocMemcWhenVGPU = " + mUpdateSocMemcWhenVGPU);
            return;
        }

        // Temperature and fps monitoring run only while mRequest is active; going inactive also
        // clears the hysteresis state.
        if (mRequest.status == 1) {
            TemperatureMonitor.getInstance().addListener(this);
            FpsMonitor.getInstance().start();
        } else {
            TemperatureMonitor.getInstance().removeListener(this);
            FpsMonitor.getInstance().stop();
            resetState();
        }

        // A repeat means the same five fields plus the same fps and scene state. The first call
        // only stores the request.
        if (appliedRequest == null) {
            appliedRequest = request;
        } else {
            if (request.equals(appliedRequest) && fps == sLastTargetFps && scene == sLastScene) {
                TaggedLog.debug(TAG, "same Request, don't need update");
                return;
            }
            appliedRequest = request;
            sLastTargetFps = fps;
            sLastScene = scene;
        }

        if (!sSupportFrwScheme) {
            VivoDisplayEnhancer.getInstance().setDisplayEnhanceConfigure(258, new int[]{ 0 });
        }

        if (request.status == 0) {
            resetBypassStatus();
        }

        releaseFpsAcquire();

        int interpolatedDfps = 0;

        // When shouldApply fails, the display is reset and secondaryFps is zeroed; primaryFps
        // below then changes only if it was not already 0.
        if (shouldApply(fps, scene, request)) {
            boolean isFpsNeeded = needsFpsApply(request);

            // If needsFpsApply is false the acquire gets dFps 0, though interpolatedDfps still
            // publishes request.dFps.
            acquireFrameInterpolation(request.scene, isFpsNeeded ? request.dFps : 0, request.fps);
            mLastFps = request.fps;
            interpolatedDfps = request.dFps;

            // The config is sent now only if the panel is already within 5 of the fps just
            // acquired.
            if (isRefreshRateNear(mLastFps)) {
                sendFpsConfig(request, fromTemperature);
            } else {
                // Wait for the display to switch refresh rate before configuring
                BackgroundThread.getHandler().postDelayed(() -> {

                    sendFpsConfig(request, fromTemperature);
                }, mCallbackToken, 300L);
            }

        } else {
            TaggedLog.debug(TAG, "reset IC, targetFps = " + fps + " scene = " + scene + " request.status = " + request.status);
            resetBypassStatus();
            secondaryFps = 0;
        }

        // Listeners are notified only when primaryFps changes. Going from 0 to 60 sets
        // secondaryFps to the request fps and notifies; a second apply at 60 with a new fps
        // updates nothing here.
        if (interpolatedDfps != primaryFps) {
            primaryFps = interpolatedDfps;
            secondaryFps = request.fps;
            MemcManager.getInstance().notifyFpsChanged();
        }
    }

    /**
     * True only while the GPU flag is on and command 0 has cleared mUpdateSocMemcWhenVGPU. It then
     * tears down the display config and the acquire and zeroes both fps values, notifying only if
     * primaryFps was nonzero.
     */
    private boolean disableSocMemc() {
        if (!MemcManager.vivogpuEnabled || mUpdateSocMemcWhenVGPU) {
            return false;
        }

        resetBypassStatus();
        releaseFpsAcquire();

        secondaryFps = 0;
        if (primaryFps != 0) {
            primaryFps = 0;
            MemcManager.getInstance().notifyFpsChanged();
        }

        return true;
    }

    /**
     * Runs only when the refresh-rate feature exists. Otherwise no events arrive and
     * mRefreshRateSupported stays false, which sends acquireFrameInterpolation down its
     * non-refresh branch.
     */
    public void registerListeners() {
        if (RefreshRateRequester.isFeatureSupported()) {
            SceneListenerManager.getInstance().registerListener(this);
            ListenerRegistry.addCustomListener(this);
            FreeformStatusManager.getInstance().addListener(this);
            mSettingsObserver = new SettingsObserver(BackgroundThread.getHandler());
            BaseApplication.registerObserver(mFrameInterpolationUri, mSettingsObserver);
            BaseApplication.registerObserver(mFrameInterpolationSrUri, mSettingsObserver);
            BaseApplication.registerObserver(mMonsterPlusModeUri, mSettingsObserver);
            mRefreshRateSupported = RefreshRateRequester.VERSION > 0;
        }
    }

    /**
     * Decides whether the acquire carries dFps. If the scene's positive fps override is at or
     * below dFps, only needsInterpolation types do; with override 60 and dFps 60, type 9 does and
     * type 3 does not. Otherwise unsupported types always do, and supported types do only for the
     * two known source types.
     */
    public boolean needsFpsApply(FpsRequest request) {
        if (request == null) {
            return false;
        }
        if (RefreshRateManager.getFpsOverride(request.scene) <= request.dFps &&
                RefreshRateManager.getFpsOverride(request.scene) > 0) {
            return needsInterpolation(request);
        }
        if (!isInterpolationSupported(request.type)) {
            return true;
        }
        if ("nova".equals(mSocType)) {
            return true;
        }
        return "iris".equals(mSocType);
    }

    public int getLastFps() {
        return mLastFps;
    }

    /**
     * Sets the source type before registering, so the first event already sees it.
     */
    public void initSocType() {
        mSocType = MemcManager.getInstance().getSource();
        TaggedLog.debug(TAG, "mSocType = " + mSocType);
        registerListeners();
    }

    /**
     * Only status 1 passes. Type 0 needs one tracked package's state and fps at least dFps. Types
     * 2 and 8 need fps at least dFps, and 10 and 101 also need the other package's state. Types
     * 104 and 113 need scene state 1 and fps at least dFps, 112 needs scene state 1, and 105 and
     * all other types pass.
     */
    public boolean shouldApply(int fps, int sceneState, FpsRequest request) {
        if (request == null) {
            return false;
        }
        if (request.status == 1) {
            int type = request.type;
            if (type != 0) {
                if (type == 2 || type == 8) {
                    return fps >= request.dFps;
                }
                if (type == 10 || type == 101) {
                    return mSgameState == 1 && fps >= request.dFps;
                }
                if (type != 104) {
                    if (type == 105) {
                        // Writes a looked-up pid into mRequest.scene rather than request.scene.
                        mRequest.scene = PackageUtils.getProcessPid(BaseApplication.getContext(), "com.mobile.legends:UnityKillsMe");
                        return true;
                    }
                    if (type == 112) {
                        return sceneState == 1;
                    }
                    if (type != 113) {
                        return true;
                    }
                }
                return sceneState == 1 && fps >= request.dFps;
            } else {
                return mPubgState == 1 && fps >= request.dFps;
            }
        }
        return false;
    }

    /**
     * The event scene must equal request.scene and mRequest must exist. Mode 0 (target fps) admits
     * types 2, 4, 8, 9 and 101. Mode 1 (scene state) admits every type except 2, 3, 8, 9 and 16.
     * Any other mode admits all.
     */
    public boolean shouldUpdateOnScene(int mode, int scene, FpsRequest request) {
        if (mRequest == null || scene != request.scene) {
            return false;
        }
        switch (mode) {
            case 0:
                switch (mRequest.type) {
                    case 2:
                    case 4:
                    case 8:
                    case 9:
                    case 101:
                        return true;
                    default:
                        return false;
                }
            case 1:
                switch (mRequest.type) {
                    case 2:
                    case 3:
                    case 8:
                    case 9:
                    case 16:
                        return false;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    /**
     * Supported types are 1, 3, 5, 17 to 28, 100, 102, 103 and 111.
     */
    public boolean isInterpolationSupported(int type) {
        if (type != 1 && type != 3 && type != 5 && type != 100 && type != 111 && type != 102 && type != 103) {
            switch (type) {
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    public boolean isHighFpsRate(int fps) {
        return fps == 144 || fps == 120;
    }

    /**
     * Ignored while mRequest is missing or inactive. When step changes are not allowed it retries
     * after 3 s, and retryTemperature drops that retry if a newer reading has come in. Otherwise
     * it runs updateTempFps flagged as temperature-driven.
     */
    @Override
    public void onTemperatureChanged(double temperature) {
        if (mRequest == null || mRequest.status == 0) {
            return;
        }
        this.temperature = temperature;
        if (VivoDisplayEnhancer.getInstance().getStepAllow() != 0) {
            tempFpsApplied = false;
            BackgroundThread.getHandler().postDelayed(() -> {
                this.retryTemperature(temperature);
            }, mCallbackToken, 3000L);
            return;
        }
        tempFpsApplied = true;
        updateTempFps(temperature, true);
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean sceneBean) {
        int eventFlags = sceneBean.getFlags();
        if ((eventFlags & 1) != 0) {
            onAppStateChanged(pkgName, pid, sceneBean);
        }
        if ((eventFlags & 8) != 0) {
            postTargetFpsChanged(pkgName, pid, sceneBean.getInterval());
        }
    }

    @Override
    public void onProcessGone(int uid, int pid, String processName) {
        if ("com.vivo.gamecube".equals(processName) && (mFPSAcquireHandle > 0L || sSupportFrwScheme)) {
            VivoDisplayEnhancer.getInstance().setDisplayEnhanceConfigure(258, new int[] { 0 });
            resetBypassStatus();
            releaseFpsAcquire();
        }
    }

    /**
     * Command 0 disables SoC memc updates and 1 enables them; other values leave the flag
     * unchanged. A repeat of the last command returns early. Only commands 0 or 1 with reason
     * "onchange" reapply mRequest, which then goes through disableSocMemc. Any exception is logged
     * and not rethrown.
     */
    public void onVgpuWorkCmdChanged(int cmd, String reason) {
        try {
            if (reason == null) {
                TaggedLog.error(TAG, "vGPUworkCmdChanged received null reason");
                return;
            }
            boolean isKnownCmd = false;
            if (cmd != 0) {
                if (cmd == 1) {
                    mUpdateSocMemcWhenVGPU = true;
                    isKnownCmd = true;
                }
            } else {
                mUpdateSocMemcWhenVGPU = false;
                isKnownCmd = true;
            }
            TaggedLog.debug(TAG, "vGPUworkCmd = " + cmd + ", mUpdateSocMemcWhenVGPU = " + mUpdateSocMemcWhenVGPU);
            if (cmd == mLastVgpuWorkCmd) {
                return;
            }
            mLastVgpuWorkCmd = cmd;
            if (isKnownCmd && "onchange".equals(reason)) {
                if (mRequest != null) {
                    applyRequest(RefreshRateManager.getFpsOverride(mRequest.scene), mSceneState, mRequest);
                } else {
                    TaggedLog.error(TAG, "mRequest is null");
                }
            }
        } catch (Exception e) {
            TaggedLog.error(TAG, "Exception in vGPUworkCmdChanged: " + e.getMessage());
        }
    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean isForeground, int pid, String processName) {
    }

    /**
     * Nothing happens before a request exists, and setFreeformActive ignores repeats.
     */
    @Override
    public void onFreeformChanged(boolean isActive) {
        TaggedLog.debug(TAG, "Freeform status = " + isActive);
        if (mRequest != null) {
            setFreeformActive(RefreshRateManager.getFpsOverride(mRequest.scene), mSceneState, mRequest, isActive);
        }
    }

    /**
     * Turns setting changes into a chosen mRequest. onChange reads both strings and the combine
     * mode, then posts applySettings to the background handler, so parsing and applying run there.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        private void applySettings(String setting, Uri uri, String srSetting, int monsterPlusMode) {
            if (setting != null) {
                // Five colon-separated ints in the order status:type:scene:dFps:fps;
                // "1:3:1234:60:120" becomes an active type-3 request for pid 1234 with dFps 60 and
                // fps 120. Other lengths are ignored, and only the setting whose uri changed is
                // stored.
                int[] values = ArrayUtils.parseIntArray(setting.split(":"));
                if (mFrameInterpolationUri.equals(uri) && values.length == 5) {
                    evdaRixRequest = new FpsRequest(values[0], values[1], values[2], values[3], values[4]);
                    mRequest = evdaRixRequest;
                    mActiveRequest = mRequest;
                    mRequestSource = 0;
                }
            }
            if (srSetting != null) {
                int[] srValues = ArrayUtils.parseIntArray(srSetting.split(":"));
                if (mFrameInterpolationSrUri.equals(uri) && srValues.length == 5) {
                    mRequestSr = new FpsRequest(srValues[0], srValues[1], srValues[2], srValues[3],
                            srValues[4]);
                    mRequest = mRequestSr;
                    mActiveRequest = mRequest;
                    mRequestSource = 1;
                }
            }
            // When both requests are known, an active SR request wins; otherwise the interpolation
            // request is used.
            if (evdaRixRequest != null && mRequestSr != null) {
                if (mRequestSr.status == 1) {
                    mRequest = mRequestSr;
                } else {
                    mRequest = evdaRixRequest;
                }
            }
            // Combine mode with an active SR request: the listed model keeps SR when the other
            // request is missing or inactive. Every other case falls back to the interpolation
            // request, created as an inactive placeholder if it is absent.
            if (sIsSupportMonsterPlusCombine && monsterPlusMode == 1 && mRequestSr != null && mRequestSr.status == 1) {
                String innerModel = DeviceInfo.productModel;
                if ("PD2329".equals(innerModel) && (evdaRixRequest == null || evdaRixRequest.status == 0)) {
                    TaggedLog.debug(TAG, "inner_model = " + innerModel);
                    mRequest = mRequestSr;
                } else {
                    if (evdaRixRequest == null) {
                        evdaRixRequest = new FpsRequest(0, -1, 0, 0, 0);
                    }
                    mRequest = evdaRixRequest;
                }
            }

            if (mRequest != null) {
                int pid = mRequest.scene;
                if (pid != 0) {
                    microTargetPid = pid;
                }

                // When the GPU adjuster takes mActiveRequest, the SoC path is skipped and
                // mLastVgpuWorkCmd is reset so the next command is handled.
                if (MemcManager.vivogpuEnabled && VivoGpuAdjuster.getInstance().isEnabledFor(mActiveRequest)) {

                    VivoGpuAdjuster.getInstance().updateVGPUConfig(mActiveRequest, mRequestSource);

                    mLastVgpuWorkCmd = -1;
                } else if (mRequest.status == 1) {
                    // Active requests first try the temperature table with a fresh reading;
                    // mRequest is applied directly only if that schedules nothing.
                    mPendingRequest = mRequest;
                    if (!updateTempFps(TemperatureMonitor.getInstance().readTemperature(), false)) {
                        applyRequest(RefreshRateManager.getFpsOverride(mRequest.scene), mSceneState, mRequest);
                    }
                } else {
                    applyRequest(RefreshRateManager.getFpsOverride(mRequest.scene), mSceneState, mRequest);
                }
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (mFrameInterpolationUri.equals(uri) || mFrameInterpolationSrUri.equals(uri) || mMonsterPlusModeUri.equals(uri)) {
                String systemString = BaseApplication.getSystemString(KEY_FRAME_INTERPOLATION);
                String systemString2 = BaseApplication.getSystemString(KEY_FRAME_INTERPOLATION_SR);
                int systemInt = BaseApplication.getSystemInt(KEY_MONSTERPLUS_MODE, -1);
                // Nothing is posted when both strings are missing.
                if (systemString != null || systemString2 != null) {
                    TaggedLog.debug(TAG, "onChange  info = " + systemString + ";info1 = " + systemString2 + ";monsterplusstatus = " + systemInt);
                    BackgroundThread.getHandler().post(() -> {
                        applySettings(systemString, uri, systemString2, systemInt);
                    });
                }
            }
        }
    }

    /**
     * Five mutable ints; scene holds a process id that is matched against event pids. equals and
     * hashCode compare all five, which the repeat check in applyRequestInternal relies on.
     */
    static final class FpsRequest {
        int status;
        int type;
        int scene;
        int dFps;
        int fps;

        FpsRequest(int status, int type, int scene, int dFps, int fps) {
            this.status = status;
            this.type = type;
            this.scene = scene;
            this.dFps = dFps;
            this.fps = fps;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            FpsRequest request = (FpsRequest) other;
            return status == request.status &&
                    type == request.type &&
                    scene == request.scene &&
                    dFps == request.dFps &&
                    fps == request.fps;
        }

        @Override
        public int hashCode() {
            return Objects.hash(status, type, scene, dFps, fps);
        }
    }

    /**
     * Values captured by acquireFrameInterpolation for sendFpsConfig. mode holds the request dFps,
     * fps holds the dFps sent to the refresh path, and refreshFps holds the request fps.
     */
    static final class PacingConfig {
        int scene;
        int flags;
        int fpsArg;
        int pacingFlags;
        int mode;
        int fps;
        int refreshFps;

        PacingConfig(int scene, int flags, int fpsArg,
                     int pacingFlags, int mode, int fps, int refreshFps) {
            this.scene = scene;
            this.flags = flags;
            this.fpsArg = fpsArg;
            this.pacingFlags = pacingFlags;
            this.mode = mode;
            this.fps = fps;
            this.refreshFps = refreshFps;
        }
    }
}
