/*
 * Drives display frame interpolation for a game from a settings string and from scene events. A
 * settings observer parses the colon-separated string into a GameInfo, and scene callbacks update
 * fpsState; the work on both paths is posted to BackgroundThread's handler and ends in
 * updateGameState. That method tears down the previous request by clearing display config 258,
 * cancelling pending delayed work and releasing the rate. Then, if shouldAdjust allows, it
 * acquires a new rate and pushes the interpolation config either at once or 300 ms later. On chips
 * flagged by isNewChip the request is only kept in a FramePacingConfig sent through
 * DisplayEnhanceManager; other chips hold a RefreshRateRequester handle that releaseRate must
 * return.
 */
package app.display;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;

import com.vivo.garlavex.common.RefreshRateRequester;
import com.vivo.garlavex.core.service.FpsTracker;

import app.base.BaseApplication;
import app.fps.RefreshRatePolicy;
import app.io.FileUtils;
import app.listener.ProcessListener;
import app.log.Logger;
import app.reflect.ArrayUtils;
import scene.SceneBean;
import scene.SceneListenerManager;
import task.BackgroundThread;

import java.io.File;
import java.util.Locale;

public class InterpolatedFpsAdjuster implements SceneListenerManager.SceneListener, ProcessListener {
    private static InterpolatedFpsAdjuster instance;
    private static String displayIcVersion;
    private static boolean isNewChip;
    private boolean enabled;
    /**
     * Handle from RefreshRateRequester.acquire, 0 when none is held; only the older-chip path sets
     * it, and releaseRate sets it back to 0.
     */
    private long acquiredHandle = 0;
    /**
     * True after acquireRate pushed a nonzero dfps through FpsTracker, so releaseRate knows to set
     * it back to 0.
     */
    private boolean dfpsSet = false;
    private boolean supportsRateControl;
    /**
     * -1 until updateGameState stores info.sceneType here; foreground scene state 1 resets it to
     * -1.
     */
    private int targetRate;
    /**
     * -1 at start; onForegroundStateChanged sets 1 for scene states 1 and 2 and 0 for states 3 to
     * 5, and shouldAdjust tests it against 1.
     */
    private int fpsState;
    final String settingKey;
    /**
     * Token attached to delayed posts so that removeCallbacksAndMessages(lock) cancels only this
     * class's pending interpolation work.
     */
    private final Object lock;
    private final Uri settingUri;
    /**
     * Last nonzero fps field from the settings string; releaseRate writes it with -1 to the sysfs
     * node.
     */
    private int lastTargetFps;
    private final String fpsTargetPath;
    /**
     * Built by acquireRate on new chips and read by applyInterpolation, so it must be set before
     * that runs.
     */
    FramePacingConfig pacingConfig;
    GameInfo gameInfo;
    private String chipName;
    private SettingObserver settingObserver;


    static {
        isNewChip = true;
        // 获取系统属性 "persist.vivo.displayic.ver"，默认为 "NT72325_IC1.0_V2.0"
        displayIcVersion = SystemProperties.get("persist.vivo.displayic.ver", "NT72325_IC1.0_V2.0");

        // 检查芯片版本
        if (displayIcVersion.length() >= 7) {
            final String chipVersion = displayIcVersion.substring(0, 7);
            // isNewChip stays true unless the property's first seven characters equal one of the
            // two compared prefixes, and a value shorter than seven characters also keeps it true.
            // The default value begins with the first prefix, so an unset property gives false.
            isNewChip = !chipVersion.equals("NT72325") && !chipVersion.equals("NT72326");
        }

        // Created eagerly after the static fields, so getInstance never returns null.
        instance = new InterpolatedFpsAdjuster();
    }

    /**
     * Holds the five fields of the settings string in their order: active, category, fps,
     * targetRate, sceneType.
     */
    static class GameInfo {
        int active = 0;
        int category = 0;
        int fps = 0;
        int targetRate = 0;
        int sceneType = 0;

        GameInfo(int active, int category, int fps, int targetRate, int sceneType) {
            this.active = active;
            this.category = category;
            this.fps = fps;
            this.targetRate = targetRate;
            this.sceneType = sceneType;
        }
    }

    private class SettingObserver extends ContentObserver {
        public SettingObserver(Handler handler) {
            super(handler);
        }

        private void applySettings(final String info) {
            // Example: "1:8:60:90:120" gives active 1, category 8, fps 60, targetRate 90 and
            // sceneType 120, and sets lastTargetFps to 60. Any other field count keeps the
            // previous gameInfo, which is then applied again.
            final int[] values = ArrayUtils.parseIntArray(info.split(":"));
            if (values.length == 5) {
                gameInfo = new GameInfo(values[0], values[1], values[2], values[3], values[4]);
                if (values[2] != 0) {
                    lastTargetFps = values[2];
                }
            }
            if (gameInfo != null) {
                final int pid = RefreshRatePolicy.getPidFps(gameInfo.fps);
                updateGameState(pid, fpsState, gameInfo);
            }
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            // Changes to other URIs are ignored; the string is read on the observer's handler, and
            // parsing and applying are posted to the background handler.
            if (InterpolatedFpsAdjuster.this.settingUri.equals(uri)) {
                final String name = "gamecube_frame_interpolation";
                final String info = BaseApplication.getSystemString(name);
                if (info != null) {
                    Logger.debug("InterpolatedFpsAdjuster", "onChange  info = " + info);
                    BackgroundThread.getHandler().post((() -> InterpolatedFpsAdjuster.SettingObserver.this.applySettings(info)));
                }
            }
        }
    }

    private void applyInterpolation(final GameInfo info) {
        final int[] hdrValueumber = {0};
        // Reads display config 56 into element 0 and writes 0 only when it is not already 0;
        // resetBypass is where it is set to 1.
        DisplayEnhanceManager.getInstance().getDisplayConfigure(56, hdrValueumber);
        if (hdrValueumber[0] != 0) {
            DisplayEnhanceManager.getInstance().setDisplayConfigure(56, new int[]{0});
        }
        Logger.debug("InterpolatedFpsAdjuster", "mIsNewChip = " + isNewChip);
        if (isNewChip) {
            // The seven values go in FramePacingConfig constructor order; pacingConfig is non-null
            // here because updateGameState calls acquireRate, which sets it on new chips, before
            // this.
            DisplayEnhanceManager.getInstance().setDisplayConfigure(258, new int[]{
                    this.pacingConfig.frameMode, this.pacingConfig.pacingFlags, this.pacingConfig.fpsValue,
                    this.pacingConfig.targetFps, this.pacingConfig.renderFps, this.pacingConfig.pacingType,
                    this.pacingConfig.pacingExtra});
        } else {
            // Older chips send a fixed six-value array with the game's category and targetRate in
            // the last two slots; their rate request lives in the RefreshRateRequester handle
            // instead.
            DisplayEnhanceManager.getInstance().setDisplayConfigure(258, new int[]{10, -1, 2, -1, info.category, info.targetRate});
        }
    }

    private void updateGameState(final int fpsCurrent, final int fpsState, final GameInfo info) {
        if (info == null) {
            return;
        }
        // Clearing config 258 and cancelling the lock-tagged posts first means a delayed
        // applyInterpolationDelayed from an earlier state cannot fire after the game state has
        // changed.
        DisplayEnhanceManager.getInstance().setDisplayConfigure(258, new int[]{0});
        BackgroundThread.getHandler().removeCallbacksAndMessages(this.lock);
        // 如果游戏信息处于非激活状态，则重置播放状态（resetBypassStatus）
        if (info.active == 0) {
            this.resetBypass();
        }
        // Releasing before acquiring keeps at most one handle; otherwise acquireRate would
        // overwrite acquiredHandle and the old handle could no longer be released.
        this.releaseRate();
        if (this.shouldAdjust(fpsCurrent, fpsState, info)) {
            final boolean isNeedInterpolation = this.needsInterpolation(info);
            // The interpolated rate is the game's targetRate only when needsInterpolation says so,
            // else 0.
            final int interpolatedFps = isNeedInterpolation ? info.targetRate : 0;
            // 获取帧率信息
            this.acquireRate(info.fps, interpolatedFps, info.sceneType);
            this.targetRate = info.sceneType;
            // Example: at 120 Hz a sceneType of 118 differs by 2 and is applied at once; 90
            // differs by 30 and, on API 28 and above, waits 300 ms tagged with lock. Below API 28
            // a distant rate gets no interpolation config.
            if (this.isNearRefreshRate(this.targetRate)) {
                // 目标帧率靠近机型帧率
                this.applyInterpolation(info);
            } else if (Build.VERSION.SDK_INT >= 28) {
                // 手机系统API >= 28
                BackgroundThread.getHandler().postDelayed(() -> applyInterpolationDelayed(info), lock, 300L);
            }
        }
    }

    private InterpolatedFpsAdjuster() {
        this.settingKey = "gamecube_frame_interpolation";
        this.lock = new Object();
        this.lastTargetFps = 0;
        this.fpsTargetPath = "/sys/kernel/fpsgo/fstb/notify_fstb_target_fps_by_pid";
        this.fpsState = -1;
        this.targetRate = -1;
        this.enabled = false;
        this.chipName = "iris";
        this.supportsRateControl = false;
        this.settingUri = Settings.System.getUriFor("gamecube_frame_interpolation");
    }

    /**
     * Chooses the pid, flags and target fps, then either stores them in pacingConfig on new chips
     * or acquires a handle. It reads this.gameInfo, which every caller has already checked for
     * null. Example without rate control and with a chip name other than the one compared: pid
     * becomes 0, targetFps equals fps and the flags are 0x13; with frame pacing supported the
     * flags become 0x313 and targetFps 0.
     */
    private void acquireRate(int pid, final int fps, final int targetRate) {

        int extraFlags = 0x13; // 19

        int targetFps;

        if (this.supportsRateControl) {
            if ("nova".equals(this.chipName)) {
                extraFlags = 0x33; // 51
            }
            targetFps = fps;
        } else {
            if ("nova".equals(this.chipName)) {
                targetFps = 0;
            } else {
                targetFps = fps;
            }

            // Without rate control, the compared chip name gets its fps through FpsTracker
            // instead, and dfpsSet records that releaseRate must undo it.
            if (fps != 0 && "nova".equals(this.chipName)) {
                FpsTracker.getInstance().setDfps(fps);
                this.dfpsSet = true;
            }
            pid = 0;
        }

        // When the sysfs node exists, the game's fps and targetRate are written as two
        // space-separated integers formatted in the US locale, e.g. "60 90".
        final boolean ss = new File("/sys/kernel/fpsgo/fstb/notify_fstb_target_fps_by_pid").exists();
        if (ss) {
            final String ss2 = String.format(Locale.US, "%d %d", this.gameInfo.fps, this.gameInfo.targetRate);
            FileUtils.writeFile("/sys/kernel/fpsgo/fstb/notify_fstb_target_fps_by_pid", ss2);
        }

        int framePacingFpsArg;
        int framePacingFlagsArg;
        // Frame pacing ORs 0x300 into the flags and forces targetFps to 0, so on a supported
        // device the earlier targetFps choice is dropped.
        if (RefreshRateRequester.FRAME_PACING_SUPPORTED) {
            framePacingFpsArg = RefreshRateRequester.buildFramePacingFpsArg(0, fps);
            framePacingFlagsArg = RefreshRateRequester.buildFramePacingFlagsArg(1, 1);
            extraFlags |= 0x300; // 768
            targetFps = 0;
        } else {
            framePacingFpsArg = 0;
            framePacingFlagsArg = 0;
        }
        if (isNewChip) {
            this.pacingConfig = (new FramePacingConfig(pid, extraFlags, framePacingFpsArg, framePacingFlagsArg, this.gameInfo.targetRate, targetFps, targetRate));
        } else {
            this.acquiredHandle = RefreshRateRequester.acquire("FixRate", "game_interpolated", -1, 0, targetRate, targetFps, 0, 0, 100, 0, pid, extraFlags, framePacingFpsArg, framePacingFlagsArg);
        }
        Logger.debug("InterpolatedFpsAdjuster", "acquire  fps ");
    }

    public static InterpolatedFpsAdjuster getInstance() {
        return instance;
    }

    @Override
    public void onSceneChanged(final String processName, final int processId, final SceneBean scene) {
        // Bit 0x1 routes to foreground handling and bit 0x8 to an fps request that uses the scene
        // duration as fps; both can run for one scene.
        final int flags = scene.getFlags();
        if ((flags & 0x1) != 0x0) {
            this.onForegroundStateChanged(processName, processId, scene);
        }
        if ((flags & 0x8) != 0x0) {
            this.onFpsRequest(processName, processId, scene.getDuration());
        }
    }

    private boolean isNearRefreshRate(final int rate) {
        // A strict band of 5 either side of the current refresh rate.
        return Math.abs(RefreshRateRequester.getRefreshRate() - rate) < 5.0f;
    }

    private void applyInterpolationDelayed(final GameInfo info) {
        this.applyInterpolation(info);
    }

    public boolean needsInterpolation(final GameInfo info) {
        if (info == null) {
            return false;
        }
        // No interpolation when the fps that RefreshRatePolicy gives for info.fps is positive and
        // does not exceed targetRate, e.g. 60 against 90; 0 or below falls through to the category
        // check.
        if (RefreshRatePolicy.getPidFps(info.fps) <= info.targetRate && RefreshRatePolicy.getPidFps(info.fps) > 0) {
            return false;
        }
        // For the listed categories the result depends only on the chip name; every other category
        // needs interpolation.
        if (this.isSupportedRateType(info.category)) {
            return "nova".equals(this.chipName);
        }
        return true;
    }

    public int getTargetRate() {
        return this.targetRate;
    }

    /**
     * Runs once, and later calls do nothing even with another chip name. The chip name is stored
     * even when the feature is unsupported, but listeners and the settings observer are registered
     * only when RefreshRateRequester reports support.
     */
    public void init(final String chipName) {
        if (!this.enabled) {
            this.enabled = true;
            this.chipName = chipName;
            if (RefreshRateRequester.isFeatureSupported()) {
                SceneListenerManager.getInstance().addListener(this);
                this.settingObserver = new SettingObserver(BackgroundThread.getHandler());
                BaseApplication.registerSettingObserver(this.settingUri, this.settingObserver);
                this.supportsRateControl = RefreshRateRequester.VERSION > 0;
            }
        }
    }

    private void onForegroundStateChanged(final String processName, final int processId, final SceneBean scene) {
        final int state = scene.getScene();
        // State 1 also clears targetRate; states outside 1 to 5 leave fpsState unchanged, yet a
        // recheck is still posted.
        if (state != 1) {
            if (state != 2) {
                if (state == 3 || state == 4 || state == 5) {
                    this.fpsState = 0;
                }
            } else {
                this.fpsState = 1;
            }
        } else {
            this.targetRate = -1;
            this.fpsState = 1;
        }
        BackgroundThread.getHandler().post(() -> InterpolatedFpsAdjuster.this.onFrameRateChanged(processId));
    }

    private void onFrameRateChanged(final int uid) {
        // Foreground rechecks use type 1 and the fps that RefreshRatePolicy returns for the id.
        if (this.isMatchingState(1, uid, this.gameInfo)) {
            final int currentFps = RefreshRatePolicy.getPidFps(uid);
            this.updateGameState(currentFps, this.fpsState, this.gameInfo);
        }
    }

    private void onFpsRequest(final String pkg, final int uid, final int fps) {
        BackgroundThread.getHandler().post(() -> InterpolatedFpsAdjuster.this.onFpsEvent(uid, fps));
    }

    private void onFpsEvent(final int uid, final int fps) {
        // Fps requests use type 0 and pass the requested fps straight through.
        if (this.isMatchingState(0, uid, this.gameInfo)) {
            this.updateGameState(fps, this.fpsState, this.gameInfo);
        }
    }

    private void releaseRate() {
        // With no handle but a dfps set, only the dfps is cleared; dfpsSet is reset in either
        // case.
        if (this.acquiredHandle == 0L && this.dfpsSet) {
            FpsTracker.getInstance().setDfps(0);
        }
        this.dfpsSet = false;
        if (this.acquiredHandle > 0L) {
            if ("nova".equals(this.chipName)) {
                FpsTracker.getInstance().setDfps(0);
            }
            final boolean ss = new File("/sys/kernel/fpsgo/fstb/notify_fstb_target_fps_by_pid").exists();
            if (ss) {
                // Writes lastTargetFps with -1, e.g. "60 -1", before the handle is released.
                final String ss2 = String.format(Locale.US, "%d %d", this.lastTargetFps, -1);
                FileUtils.writeFile("/sys/kernel/fpsgo/fstb/notify_fstb_target_fps_by_pid", ss2);
            }
            RefreshRateRequester.release(this.acquiredHandle);
            this.acquiredHandle = 0L;
            Logger.debug("InterpolatedFpsAdjuster", "release  fps");
        }
    }

    private void resetBypass() {
        final int[] hdrValueumber = {0};
        // Cancels any delayed interpolation so it cannot undo the reset that follows.
        BackgroundThread.getHandler().removeCallbacksAndMessages(this.lock);
        DisplayEnhanceManager.getInstance().getDisplayConfigure(267, hdrValueumber);
        Logger.debug("InterpolatedFpsAdjuster", "resetBypassStatus HDR_TYPE = " + hdrValueumber[0]);
        // Sets config 56 to 1 only when config 267 reads 0; a failed read leaves element 0 at 0,
        // so it also sets it.
        if (hdrValueumber[0] == 0) {
            DisplayEnhanceManager.getInstance().setDisplayConfigure(56, new int[]{1});
        }
    }

    /**
     * Only games with active equal to 1 are adjusted. Categories 8 and 2 need the current fps to
     * reach targetRate; 9, 10, 113, 13, 16 and 101 also need fpsState 1; 0 and 112 need only
     * fpsState 1; all others pass. Example: category 9 with fps 60 and targetRate 90 gives false.
     */
    public boolean shouldAdjust(final int fpsCurrent, final int fpsState, final GameInfo info) {
        if (info == null) {
            return false;
        }
        if (info.active != 1) {
            return false;
        }
        final int category = info.category;
        switch (category) {
            default:
                return true;
            case 112:
                return fpsState == 1;
            case 8:
                return fpsCurrent >= info.targetRate;
            case 9:
            case 10:
            case 113:
                return fpsState == 1 && fpsCurrent >= info.targetRate;
            case 13:
            case 16:
            case 101:
                return fpsState == 1 && fpsCurrent >= info.targetRate;
            case 2:
                return fpsCurrent >= info.targetRate;
            case 0:
                return fpsState == 1;
        }
    }

    /**
     * Matches only when this.gameInfo is set and processId equals info.fps. Type 0 accepts
     * categories 2, 4, 8, 9 and 101, type 1 accepts every category except 2 and 8, and any other
     * type accepts all.
     */
    public boolean isMatchingState(final int type, final int processId, final GameInfo info) {
        if (this.gameInfo == null) {
            return false;
        }
        if (processId != info.fps) {
            return false;
        }
        if (type == 0) {
            final int category = this.gameInfo.category;
            switch (category) {
                case 2:
                case 4:
                case 8:
                case 9:
                case 101:
                    return true;
                default:
                    return false;
            }
        } else {
            if (type != 1) {
                return true;
            }
            final int category = this.gameInfo.category;
            return category != 2 && category != 8;
        }
    }

    /**
     * Categories for which needsInterpolation decides by chip name alone.
     */
    public boolean isSupportedRateType(final int category) {
        switch (category) {
            case 1:
            case 3:
            case 5:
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
            case 100:
            case 102:
            case 103:
            case 111:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onProcessStateChanged(int pid, int uid, String packageName) {
        // New chips hold no handle, so they are torn down on any state change of this package;
        // older chips are torn down only while a handle is held.
        if ("com.vivo.gamecube".equals(packageName) && (this.acquiredHandle > 0L || isNewChip)) {
            DisplayEnhanceManager.getInstance().setDisplayConfigure(258, new int[]{0});
            this.resetBypass();
            this.releaseRate();
        }
    }

    @Override
    public void onForegroundChanged(final int uid, final boolean foreground, final int processId, final String processName) {
    }

    /**
     * Constructor order is the order in which applyInterpolation sends the values; acquireRate
     * fills it with pid, flags, the frame-pacing fps and flags arguments, the game's targetRate,
     * targetFps and the requested rate.
     */
    static class FramePacingConfig {
        int frameMode;
        int pacingFlags;
        int targetFps;
        int renderFps;
        int pacingType;
        int pacingExtra;

        int fpsValue;

        FramePacingConfig(int frameMode, int pacingFlags, int fpsValue, int targetFps, int renderFps, int pacingType, int pacingExtra) {
            this.frameMode = frameMode;
            this.pacingFlags = pacingFlags;
            this.fpsValue = fpsValue;
            this.targetFps = targetFps;
            this.renderFps = renderFps;
            this.pacingType = pacingType;
            this.pacingExtra = pacingExtra;
        }
    }
}
