/*
 * Keeps one refresh rate request per foreground game process and rebuilds it whenever something
 * that shapes it changes: a game SDK frame rate, the user's refresh mode, camera use, fold state,
 * freeform state, power mode or the observed settings. Callbacks only record state and post a
 * message whose what is the pid, so a newer post for the same process replaces a pending one.
 * handleMessage runs on the adjuster thread under the object lock and compares the entry's
 * snapshots with current state. If anything relevant differs, applyLocked2 acquires a new request
 * before cancelLocked2 releases the old one and publishes the display rate to a system setting.
 */
package app.fps;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import app.BaseApplication;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.gamelist.CommonGameManager;
import app.listener.CameraListener;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.log.TaggedLog;
import app.thread.BackgroundThread;
import app.util.SdkChecks;
import com.vivo.garlavex.common.RefreshRateRequester;
import freeform.FreeformStatusManager;
import thermal.ThermalFpsAdjuster2;

import java.util.HashSet;

public class FpsAdjuster implements SceneListenerManager.SceneListener, ProcessEventListener,
        Handler.Callback, UserFpsSetting.FpsListener, SdkChecks, CameraListener, FreeformStatusManager.FreeformListener {
    /**
     * Read once when the class loads and changeable later through setDebugCameraLimit. While
     * false, camera events clear cameraOn and overrideDisplayFps never applies the 60 Hz camera
     * cap.
     */
    private static boolean debugCameraLimit = SystemProperties.getBoolean(
            "persist.debug.rms.camera_game_refresh_rate_limit", false);
    private static final Uri crack90StateUri = Settings.System.getUriFor("gamecube_vivo_crack_90_state");
    private static final Uri closeListUri = Settings.System.getUriFor("frame_rate_optimization_close_list");
    private static final Uri disablePromotionUri = Settings.Secure.getUriFor("vivo_disable_promotion_state");
    /**
     * Built eagerly; the constructor binds the handler to the FpsAdjusterThread looper, so every
     * update message is handled on that thread.
     */
    private static FpsAdjuster instance = new FpsAdjuster();
    /**
     * Packages that reported the camera as on; cameraOn is recomputed as "set not empty" after
     * every add or remove.
     */
    private static HashSet cameraPackages = new HashSet();
    /**
     * Used only when non-empty, and then parsed with Integer.parseInt as the fallback value of the
     * secure setting.
     */
    private static final String defaultPromotionDisableState = SystemProperties.get("ro.vivo.promotion_disable_default_state");
    public static boolean promotionSupported = SystemProperties.getBoolean("persist.sys.promotion_supported", false);
    private Handler handler;
    private boolean monsterPlusMode = false;
    private boolean limitByDisplayFps;
    /**
     * Entries keyed by pid; reads and writes happen under the FpsAdjuster lock.
     */
    private SparseArray monitors;
    /**
     * Chooses the shouldBoostFor policy. It stays 0, which never boosts, unless applyDebugSettings
     * sets it.
     */
    private int settingMode = 0;
    private VsyncImdAdjuster imdManager;
    private float privateFpsMinLevel = 0.0f;
    private String closeListPackages = "";
    private boolean cameraOn = false;
    private boolean promotionDisabled = false;
    private SettingsObserver observer;
    private boolean freeformStatus = false;
    /**
     * Per-process state. cameraOn, monsterPlusActive, freeformActive and displayId are snapshots
     * of global state taken at the last evaluation, so handleMessage can tell what changed.
     * fromSource is 0 for a game SDK rate and 1 for a setting-derived rate. requestHandle is
     * positive only while a request is held.
     */
    private static class MonitorEntry {
        String packageName;
        int pid;
        long requestHandle;
        boolean imdActive = false;
        boolean cameraOn = false;
        boolean monsterPlusActive = false;
        boolean freeformActive = false;
        int requestedFps;
        int fromSource;
        int requestFlags;
        int displayFps;
        int displayId;

        MonitorEntry(String packageName, int pid) {
            // Starting at -1 means the first applied rate always differs from the old one, so
            // cancelLocked2 is told to publish it.
            this.displayFps = -1;
            this.packageName = packageName;
            this.pid = pid;
            this.displayId = DeviceStateTracker.getInstance().getFoldState();
        }
    }

    /**
     * Its callbacks run on the handler passed in, not on the adjuster thread. Any change to any of
     * the three URIs reloads all values.
     */
    private class SettingsObserver extends ContentObserver {
        boolean crack90Enabled = false;

        public SettingsObserver(Handler handler) {
            super(handler);
            BaseApplication.registerObserver(crack90StateUri, this);
            BaseApplication.registerObserver(closeListUri, this);
            BaseApplication.registerObserver(disablePromotionUri, this);
            loadSettings();
        }

        /**
         * promotionDisabled is rewritten only when promotion is supported and the default property
         * is non-empty; otherwise it keeps its previous value. For example, a default of "1" with
         * the secure setting absent yields 1 > 0, so promotion is disabled.
         */
        private void loadSettings() {
            boolean disabled = false;
            this.crack90Enabled = BaseApplication.getSystemInt("gamecube_vivo_crack_90_state", 0) == 1;
            FpsAdjuster.this.closeListPackages = BaseApplication.getSystemString("frame_rate_optimization_close_list");
            if (FpsAdjuster.promotionSupported && !TextUtils.isEmpty(FpsAdjuster.defaultPromotionDisableState)) {
                if (Settings.Secure.getInt(BaseApplication.getContentResolver2(), "vivo_disable_promotion_state", Integer.parseInt(FpsAdjuster.defaultPromotionDisableState)) > 0) {
                    disabled = true;
                }
                FpsAdjuster.this.promotionDisabled = disabled;
            }
        }

        /**
         * Mode 1 boosts only when the crack setting equals 1 and the package does not occur in the
         * close list string. The test is String.contains on the whole string, not a list lookup.
         * Mode 2 follows the crack setting alone, and every other mode returns false.
         */
        public boolean shouldBoostFor(String packageName) {
            boolean boost = true;
            switch (FpsAdjuster.this.settingMode) {
                case 1:
                    boolean notInCloseList;
                    if (TextUtils.isEmpty(FpsAdjuster.this.closeListPackages) || !FpsAdjuster.this.closeListPackages.contains(packageName)) {
                        notInCloseList = true;
                    } else {
                        notInCloseList = false;
                    }
                    if (!this.crack90Enabled || !notInCloseList) {
                        boost = false;
                    }
                    return boost;
                case 2:
                    return this.crack90Enabled;
                default:
                    return false;
            }
        }

        @Override
        public void onChange(boolean changed, Uri uri) {
            loadSettings();
        }
    }

    /**
     * Publishes the target rate through a system setting. register writes -1 to clear any stale
     * value.
     */
    private void notifyDisplayFps(int fps) {
        TaggedLog.debug("GameFpsAdjuster", "notifyDisplayFps:" + fps);
        BaseApplication.putSystemInt("garlavex_game_target_fps", fps);
    }

    /**
     * The override is stored and an update scheduled only when the reported rate differs from the
     * stored one. A first report, when nothing is stored, always allows IMD; later changes allow
     * it only in settingMode 1. The 1000 ms delay merges bursts, because postUpdate drops the
     * pending message for the pid.
     */
    private void onGameSdkFpsChanged(String packageName, int pid, int requestHz) {
        synchronized(this) {
            int currentFps = RefreshRateManager.getFpsOverride(pid);
            if (currentFps == -1 || currentFps != requestHz) {
                RefreshRateManager.putFpsOverride(pid, requestHz);
                boolean allowImd = true;
                if (settingMode != 1 && currentFps != -1) {
                    allowImd = false;
                }
                scheduleUpdate(pid, allowImd, 1000);
            }
            TaggedLog.debug("GameFpsAdjuster", String.format("onGameSdkFpsChanged %s pid=%d fps=%d", packageName, Integer.valueOf(pid), Integer.valueOf(requestHz)));
        }
    }

    /**
     * Takes effect at the next evaluation; no monitors are refreshed here.
     */
    public static void setDebugCameraLimit(boolean enabled) {
        if (debugCameraLimit != enabled) {
            debugCameraLimit = enabled;
        }
    }

    private void setPrivateFpsMinBrightness(float minBrightness) {
        TaggedLog.debug("GameFpsAdjuster", "setPrivateFpsMinBrightness:" + minBrightness);
        BaseApplication.putSystemFloat("garlavex_private_fps_light_min_level", minBrightness);
    }

    // A game SDK request wins over the user's setting; returns true if the request changed.
    private boolean resolveRequestFps(MonitorEntry entry) {
        int modeFps = 60;
        int sdkFps = RefreshRateManager.getFpsOverride(entry.pid);
        int settingFps;
        int refreshRateMode;
        if (sdkFps > 0) {
            if (entry.requestedFps == sdkFps && entry.fromSource == 0) {
                return false;
            }
            entry.requestedFps = sdkFps;
            entry.fromSource = 0;
            return true;
        }
        // Without an SDK rate, a per-app rule for the current mode wins. Next come the package
        // rates; last is the mode itself, with mode 1 mapped to 60. For example, with no rule and
        // no package rates, mode 120 gives 120 and mode 1 gives 60.
        refreshRateMode = UserFpsSetting.getInstance().getRefreshRateMode();
        settingFps = RefreshRateManager.getAppRule(entry.packageName, Integer.toString(refreshRateMode));
        if (settingFps <= 0) {
            if (RefreshRateManager.hasPkgRates()) {
                settingFps = resolveFpsForPackage(entry.packageName, refreshRateMode);
            } else {
                if (refreshRateMode != 1) {
                    modeFps = refreshRateMode;
                }
                settingFps = modeFps;
            }
        }
        // Nothing counts as changed only when both the rate and the source match, so a switch from
        // SDK to setting at the same rate still forces a rebuild.
        if (entry.requestedFps == settingFps && entry.fromSource == 1) {
            return false;
        }
        entry.requestedFps = settingFps;
        entry.fromSource = 1;
        return true;
    }

    /**
     * Mode 1 always yields 60; a package rate of 0 defers to the mode; -1 yields 60; otherwise the
     * lower of the two wins, e.g. package 90 with mode 120 gives 90.
     */
    private int resolveFpsForPackage(String packageName, int mode) {
        if (mode == 1) {
            return 60;
        }
        int pkgRate = RefreshRateManager.getPkgRate(packageName);
        if (pkgRate == 0) {
            return mode;
        }
        return pkgRate == -1 ? 60 : Math.min(pkgRate, mode);
    }

    public static FpsAdjuster getInstance() {
        return instance;
    }

    private FpsAdjuster() {
        // Messages posted here run on the FpsAdjusterThread looper, and handleMessage is the
        // callback.
        this.handler = new Handler(FpsAdjusterThread.getInstance().getLooper(), this);
        this.limitByDisplayFps = false;
        this.monitors = new SparseArray();
        this.imdManager = VsyncImdAdjuster.getInstance();
    }

    private boolean isMonsterPlusMode() {
        UserFpsSetting.getInstance();
        return UserFpsSetting.isMonsterPlusMode();
    }

    public void refreshAllMonitors() {
        refreshMonitors(null);
    }

    // Re-evaluates every monitor; a matching package is updated with its flags forced and ends the pass.
    public void refreshMonitors(String packageName) {
        // Only runs when the refresh rate requester feature is supported.
        if (RefreshRateRequester.isFeatureSupported()) {
            synchronized(this) {
                for (int i = 0; i < this.monitors.size(); i++) {
                    MonitorEntry monitorEntry = (MonitorEntry) this.monitors.valueAt(i);
                    // Bit 2 is set in the last acquired flags when IMD was active, so a refresh
                    // carries that allowance into the new evaluation.
                    boolean imdRequested = (monitorEntry.requestFlags & 2) != 0;
                    if (packageName != null && packageName.equals(monitorEntry.packageName)) {
                        postUpdate(monitorEntry.pid, imdRequested, 1000, true);
                        return;
                    }
                    scheduleUpdate(monitorEntry.pid, imdRequested, 1000);
                }
            }
        }
    }

    /**
     * Checks run in order and the first match wins. Mode 60 leaves the rate unchanged; an active
     * camera caps rates above 60 at 60 unless monster plus mode is on; a valid IMD request uses
     * the IMD adjuster's rate; otherwise dynamic packages in low latency use get an LTPO rate.
     */
    public int overrideDisplayFps(MonitorEntry monitorEntry, int displayFps, int fps, boolean lowLatencyOnly) {
        int refreshRateMode = UserFpsSetting.getInstance().getRefreshRateMode();
        int ltpoFps = 60;
        if (refreshRateMode == 60) {
            return displayFps;
        }
        if (displayFps > 60 && debugCameraLimit && monitorEntry.cameraOn && !isMonsterPlusMode()) {
            TaggedLog.debug("GameFpsAdjuster", String.format("Override displayFps=%d to 60 for camera is on", Integer.valueOf(displayFps)));
            return 60;
        }
        if (this.imdManager.checkRequestValid(monitorEntry.packageName)) {
            int fpsOverride = RefreshRateManager.getFpsOverride(monitorEntry.pid);
            int imdDisplayFps = this.imdManager.adjustFps(displayFps);
            // At 60 Hz, freeform mode or an SDK override between 1 and 49 keeps 60 rather than the
            // IMD-adjusted rate.
            if (displayFps == 60 && (this.freeformStatus || fpsOverride < 50 && fpsOverride > 0)) {
                imdDisplayFps = displayFps;
            }
            TaggedLog.debug("GameFpsAdjuster", String.format("Override imdDisplay displayFps=%d to vsyncImd for %s, fps=%d, imdDisplayFps=%d FreeformStatus=%s", new Object[]{Integer.valueOf(displayFps), monitorEntry.packageName, Integer.valueOf(fpsOverride), Integer.valueOf(imdDisplayFps), Boolean.valueOf(this.freeformStatus)}));
            return imdDisplayFps;
        }
        // Applies only below 90 Hz when the rate divides 120. For example, display 60 with request
        // 30 stays 60, display 60 with request 60 becomes 120, and display 40 becomes 120.
        if (displayFps < 90 && lowLatencyOnly && RefreshRateManager.isDynamicPkg(monitorEntry.packageName, monitorEntry.displayId) && 120 % displayFps == 0) {
            if (fps >= 60 || displayFps != 60) {
                ltpoFps = 120;
            }
            TaggedLog.debug("GameFpsAdjuster", String.format("Override displayFps=%d reqfps=%d displayId=%d to %d for LTPO", new Object[]{Integer.valueOf(displayFps), Integer.valueOf(fps), Integer.valueOf(monitorEntry.displayId), Integer.valueOf(ltpoFps)}));
            return ltpoFps;
        }
        return displayFps;
    }

    /**
     * An empty level changes nothing. The mode is parsed first, so if the level then fails to
     * parse, the new mode stays and only the level falls back to 0.
     */
    public void applyDebugSettings(String mode, String level) {
        if (!TextUtils.isEmpty(level)) {
            try {
                this.settingMode = Integer.parseInt(mode);
                this.privateFpsMinLevel = Float.parseFloat(level);
                setPrivateFpsMinBrightness(this.privateFpsMinLevel);
            } catch (Exception e) {
                this.privateFpsMinLevel = 0.0f;
            }
        }
    }

    public void scheduleUpdate(int pid, boolean allowImd, int delay) {
        postUpdate(pid, allowImd, delay, false);
    }

    /**
     * what carries the pid, arg1 the IMD allowance and arg2 the forced flag. Removing pending
     * messages first keeps at most one queued update per pid, so a later non-forced post replaces
     * an earlier forced one. A delay of zero or less sends at once.
     */
    public void postUpdate(int pid, boolean allowImd, int delay, boolean forced) {
        this.handler.removeMessages(pid);
        Message msg = this.handler.obtainMessage(pid, allowImd ? 1 : 0, forced ? 1 : 0);
        if (delay <= 0) {
            msg.sendToTarget();
        } else {
            this.handler.sendMessageDelayed(msg, (long) delay);
        }
    }

    /**
     * Read by cancelLocked2 to decide whether the published rate is capped by the user's mode.
     */
    public void setLimitByDisplayFps(boolean limit) {
        if (this.limitByDisplayFps != limit) {
            this.limitByDisplayFps = limit;
        }
    }

    /**
     * A duplicate start keeps the existing entry and only logs. The return value is that existing
     * entry, or null when a new one was created. The first update is scheduled after 500 ms with
     * IMD allowed.
     */
    public MonitorEntry startMonitor(String packageName, int pid) {
        MonitorEntry monitorEntry = (MonitorEntry) this.monitors.get(pid);
        if (monitorEntry == null) {
            this.monitors.put(pid, new MonitorEntry(packageName, pid));
        } else {
            TaggedLog.error("GameFpsAdjuster", "Starting monitor may have encountered a fatal problem, normally it should stop last monitor before.");
        }
        scheduleUpdate(pid, true, 500);
        return monitorEntry;
    }

    public MonitorEntry stopMonitor(int pid) {
        MonitorEntry monitorEntry = (MonitorEntry) this.monitors.get(pid);
        if (monitorEntry != null) {
            // Pending updates are dropped first so handleMessage cannot re-acquire a request for a
            // process that is leaving.
            this.handler.removeMessages(pid);
            this.monitors.remove(pid);
            long requestHandle = monitorEntry.requestHandle;
            if (requestHandle > 0) {
                monitorEntry.requestHandle = -1;
                // displayFps is reset before cancelling so the notification publishes -1, clearing
                // the target rate.
                monitorEntry.displayFps = -1;
                cancelLocked2(requestHandle, monitorEntry, true);
            }
        }
        return monitorEntry;
    }

    @Override
    public void onCameraEvent(boolean cameraOn, String packageName) {
        // When the debug limit is off, or no package is given, the flag is cleared but the package
        // set is left as is.
        if (!debugCameraLimit || packageName == null) {
            this.cameraOn = false;
            return;
        }
        synchronized(this) {
            if (cameraOn) {
                cameraPackages.add(packageName);
            } else if (cameraPackages.contains(packageName)) {
                cameraPackages.remove(packageName);
            }
            this.cameraOn = !cameraPackages.isEmpty();
            TaggedLog.debug("GameFpsAdjuster", "Camera[" + cameraOn + "], packageName[" + packageName + "], mIsCameraOn[" + this.cameraOn + "]");
        }
        // Called outside the synchronized block; refreshAllMonitors takes the lock itself and only
        // posts delayed updates.
        refreshAllMonitors();
    }

    @Override
    public void onSceneChanged(String packageName, int pid, SceneBean sceneBean) {
        // Bit 8 of the scene flags marks an SDK rate report. The interval is raised to at least
        // 30, e.g. 24 becomes 30.
        if ((sceneBean.getFlags() & 8) != 0) {
            onGameSdkFpsChanged(packageName, pid, Math.max(30, sceneBean.getInterval()));
        }
    }

    @Override
    public void onRefreshRateModeChanged(int mode) {
        if (RefreshRateRequester.isFeatureSupported()) {
            TaggedLog.debug("GameFpsAdjuster", "onSettingFpsChanged mode=" + mode);
            refreshAllMonitors();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        synchronized(this) {
            // newFold starts as the forced flag from arg2 and collects every reason to rebuild the
            // request.
            int pid = msg.what;
            MonitorEntry monitorEntry = (MonitorEntry) this.monitors.get(pid);
            if (monitorEntry != null) {
                boolean newFold = (msg.arg2 == 1);
                // An entry whose rate has never been resolved (0) always allows IMD.
                boolean allowImd = msg.arg1 == 1 || monitorEntry.requestedFps == 0;
                int foldState = DeviceStateTracker.getInstance().getFoldState();
                if (foldState != monitorEntry.displayId) {
                    monitorEntry.displayId = foldState;
                    newFold = true;
                }
                if (this.cameraOn != monitorEntry.cameraOn) {
                    monitorEntry.cameraOn = this.cameraOn;
                    // A camera change only forces a rebuild when the requested rate is above 60,
                    // since the camera cap only lowers rates above 60.
                    newFold |= monitorEntry.requestedFps > 60;
                }
                if (this.monsterPlusMode != monitorEntry.monsterPlusActive) {
                    monitorEntry.monsterPlusActive = this.monsterPlusMode;
                    newFold = true;
                }
                if (this.freeformStatus != monitorEntry.freeformActive) {
                    monitorEntry.freeformActive = this.freeformStatus;
                    newFold = true;
                }
                if (resolveRequestFps(monitorEntry)) {
                    newFold = true;
                }
                // IMD is on for SDK-sourced rates that the package configuration accepts and the
                // settings policy allows, or for any rate that matches the package's rate group.
                boolean imdActive = allowImd && monitorEntry.fromSource == 0
                        && RefreshRateManager.isPkgConfigured(monitorEntry.packageName, monitorEntry.requestedFps)
                        && this.observer.shouldBoostFor(monitorEntry.packageName);
                if (!imdActive && RefreshRateManager.matchesRateGroup(monitorEntry.packageName, monitorEntry.requestedFps)) {
                    imdActive = true;
                }
                if (imdActive != monitorEntry.imdActive) {
                    monitorEntry.imdActive = imdActive;
                } else if (!newFold) {
                    return true;
                }
                int oldDisplayFps = monitorEntry.displayFps;
                long requestHandle = monitorEntry.requestHandle;
                // Clearing the handle lets applyLocked2 pass its guard; the old handle is kept
                // locally and released only after the new request is acquired.
                monitorEntry.requestHandle = -1;
                applyLocked2(monitorEntry);
                // The new rate is published only when the display rate actually changed. If
                // applyLocked2 skipped, for example because the rate is not positive, the old
                // request is still released.
                cancelLocked2(requestHandle, monitorEntry, oldDisplayFps != monitorEntry.displayFps);
                // The thermal adjuster re-evaluates this pid after every rebuilt request.
                ThermalFpsAdjuster2.getInstance().refreshMonitors(monitorEntry.pid);
                return true;
            }
        }
        return true;
    }

    @Override
    public void onProcessGone(int uid, int processId, String packageName) {
        onProcessDied(uid, processId, packageName, null);
    }

    @Override
    public void onPowerStateChanged() {
        // The mode is cached so that monitors are refreshed only on an actual change.
        boolean monsterPlus = isMonsterPlusMode();
        if (this.monsterPlusMode != monsterPlus) {
            this.monsterPlusMode = monsterPlus;
            TaggedLog.debug("GameFpsAdjuster", " onMonsterPlusModeChanged mode=" + monsterPlus);
            refreshAllMonitors();
        }
    }

    @Override
    public void onProcessDied(int uid, int processId, String packageName, String extra) {
        synchronized(this) {
            stopMonitor(processId);
            RefreshRateManager.removeFpsOverride(processId);
            // extra names a package to remove from the camera set; only then is cameraOn
            // recomputed and every monitor refreshed.
            if (extra != null && cameraPackages.contains(extra)) {
                cameraPackages.remove(extra);
                this.cameraOn = !cameraPackages.isEmpty();
                TaggedLog.debug("GameFpsAdjuster", "onProcessDied packageName[" + extra + "], mIsCameraOn[" + this.cameraOn + "]");
                refreshAllMonitors();
            }
        }
    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean foreground, int processId, String packageName) {
        // Only game packages that are not listed as high-rate packages are monitored.
        if (CommonGameManager.getInstance().isGamePackage(packageName) && !RefreshRateManager.isHighRatePkg(packageName)) {
            synchronized(this) {
                if (foreground) {
                    startMonitor(packageName, processId);
                } else {
                    stopMonitor(processId);
                }
            }
        }
    }

    @Override
    public void onFreeformChanged(boolean isFreeform) {
        if (this.freeformStatus != isFreeform) {
            TaggedLog.debug("GameFpsAdjuster", "Freeform status = " + isFreeform);
            // The refresh posts updates delayed by 1000 ms, so by the time they run the new status
            // is stored.
            refreshAllMonitors();
            this.freeformStatus = isFreeform;
        }
    }

    /**
     * Only when the feature is supported. This hooks every event source, creates the settings
     * observer that handleMessage consults, clears the published rate and starts the IMD adjuster.
     */
    public void register() {
        if (RefreshRateRequester.isFeatureSupported()) {
            SceneListenerManager.getInstance().registerListener(this);
            ListenerRegistry.addCustomListener(this);
            ListenerRegistry.addCameraListener(this);
            UserFpsSetting.getInstance().addListener(this);
            FreeformStatusManager.getInstance().addListener(this);
            this.observer = new SettingsObserver(BackgroundThread.getHandler());
            notifyDisplayFps(-1);
            this.imdManager.start();
        }
    }

    public boolean isHighRefreshLocked(int pid) {
        synchronized(this) {
            MonitorEntry monitorEntry = (MonitorEntry) this.monitors.get(pid);
            if (monitorEntry != null) {
                // Reports bit 2 of the last acquired flags, which applyLocked2 sets while IMD is
                // active.
                return (monitorEntry.requestFlags & 2) != 0;
            }
            return false;
        }
    }

    // Computes display and pacing parameters for the entry and acquires a new refresh rate request.
    private void applyLocked2(MonitorEntry monitorEntry) {
        // Runs only when no request is held and a positive rate was resolved; callers clear
        // requestHandle first. Example without frame pacing: request 90 with a closest rate of 90
        // gives request and display 90 and, since both are at least 90, adds flag 0x400. Request
        // 30 with a closest rate below 60 gives request 60 and display 60.
        if (monitorEntry.requestHandle <= 0 && monitorEntry.requestedFps > 0) {
            boolean isDynamicFpsEnabled = RefreshRateManager.isDynamicFpsEnabled();
            int displayFps = 60;
            boolean dynamicHighFps = isDynamicFpsEnabled && monitorEntry.requestedFps > 60;
            int flags = dynamicHighFps ? 4 : 0;
            int pacingValue = FramePacingRegistry.getPacingValue(monitorEntry.packageName, monitorEntry.requestedFps);
            // Frame pacing is on when the low bit of the registry value is set.
            boolean framePacing = pacingValue != 0 && (pacingValue & 1) != 0;
            boolean imdActive = monitorEntry.imdActive;
            if (imdActive) {
                flags |= 2;
            }
            int requestFps;
            if (framePacing) {
                // With frame pacing the display rate comes from chooseRefreshRate, and the request
                // rate is set from the display rate further down.
                displayFps = RefreshRateManager.chooseRefreshRate(monitorEntry.requestedFps, monitorEntry.requestedFps, imdActive);
                requestFps = 0;
            } else {
                int closestRate = RefreshRateManager.findClosestRateDefault(monitorEntry.requestedFps);
                if (closestRate < 60) {
                    requestFps = 60;
                } else {
                    requestFps = monitorEntry.requestedFps;
                    displayFps = closestRate;
                }
            }
            int overriddenFps = overrideDisplayFps(monitorEntry, displayFps, monitorEntry.requestedFps, framePacing);
            // An override replaces both the display rate and the requested rate.
            boolean overridden = displayFps != overriddenFps;
            if (overridden) {
                displayFps = overriddenFps;
                requestFps = displayFps;
            }
            boolean vsyncImd;
            if (this.imdManager.isRequestValid(displayFps, monitorEntry.packageName)) {
                // Vsync IMD flags are merged into the pacing value, but the non-pacing branch
                // below clears that value again.
                pacingValue |= VsyncImdAdjuster.getVsyncFlags(monitorEntry.packageName);
                vsyncImd = true;
            } else {
                vsyncImd = false;
            }
            int dFps;
            int pacingArg;
            if (framePacing) {
                if (monitorEntry.fromSource == 0) {
                    // SDK-sourced pacing passes the requested rate as dFps only when dynamic high
                    // rates are on and the display exceeds the request, e.g. request 90 on a 120
                    // Hz display gives dFps 90; otherwise dFps is 0.
                    dFps = dynamicHighFps && displayFps > monitorEntry.requestedFps ? monitorEntry.requestedFps : 0;
                    flags |= 0x280;
                    pacingArg = RefreshRateRequester.buildFramePacingFpsArg(monitorEntry.requestedFps, 0);
                } else {
                    dFps = 0;
                    flags |= 0x200;
                    pacingArg = 0;
                }
                requestFps = displayFps;
            } else {
                dFps = 0;
                pacingValue = 0;
                pacingArg = 0;
            }
            if (displayFps >= 90 && requestFps >= 90) {
                flags |= 0x400;
            }
            // Mode 1 gives priority 1 and any other mode -10, and a disabled promotion forces -10.
            // SDK-sourced, overridden or vsync IMD requests use 40 instead.
            int settingPriority = UserFpsSetting.getInstance().getRefreshRateMode() == 1 ? 1 : -10;
            if (this.promotionDisabled) {
                settingPriority = -10;
            }
            int fromSource = monitorEntry.fromSource;
            int priority = fromSource == 0 || overridden || vsyncImd ? 40 : settingPriority;
            // For example, an overridden SDK request yields "gameSdk_override:" followed by the
            // package name.
            String tag = String.format("%s%s%s:%s", new Object[]{fromSource == 0 ? "gameSdk" : "setting", overridden ? "_override" : "", vsyncImd ? "_vsyncImd" : "", monitorEntry.packageName});
            // Stored before acquiring so that isHighRefreshLocked and a later cancelLocked2
            // notification see the values of this request.
            monitorEntry.requestFlags = flags;
            monitorEntry.displayFps = displayFps;
            monitorEntry.requestHandle = RefreshRateRequester.acquire("AppRequest", tag, -1, 0, requestFps, dFps, 0, 1032, priority, 0, monitorEntry.pid, flags, pacingArg, pacingValue);
            Object[] objArr = new Object[12];
            objArr[0] = Long.valueOf(monitorEntry.requestHandle);
            objArr[1] = tag;
            objArr[2] = Integer.valueOf(monitorEntry.pid);
            objArr[3] = Integer.valueOf(displayFps);
            objArr[4] = Integer.valueOf(monitorEntry.requestedFps);
            objArr[5] = Integer.valueOf(dFps);
            objArr[6] = Integer.valueOf(UserFpsSetting.getInstance().getRefreshRateMode());
            objArr[7] = Integer.valueOf(fromSource);
            objArr[8] = Integer.valueOf(monitorEntry.displayId);
            objArr[9] = Integer.valueOf(flags);
            objArr[10] = Integer.valueOf(pacingArg);
            objArr[11] = Integer.valueOf(pacingValue);
            TaggedLog.debug("GameFpsAdjuster", String.format("applyLocked(%d) %s pid=%d displayFps=%d fps=%d dFps=%d mode=%d from=%d display=%d flags=0x%x arg1=%d arg2=%d", objArr));
        }
    }

    /**
     * Only positive handles are released, so -1 and 0 skip the release but can still publish. When
     * limiting is on and the mode is not 1, the published rate is the lower of the display rate
     * and the mode: display 120 with mode 90 publishes 90, and -1 from stopMonitor stays -1.
     */
    private void cancelLocked2(long requestHandle, MonitorEntry monitorEntry, boolean notify) {
        if (requestHandle > 0) {
            RefreshRateRequester.release(requestHandle);
            TaggedLog.debug("GameFpsAdjuster", String.format("cancelLocked(%d) %s pid=%d reqFps=%d notify=%s", new Object[]{Long.valueOf(requestHandle), monitorEntry.packageName, Integer.valueOf(monitorEntry.pid), Integer.valueOf(monitorEntry.requestedFps), Boolean.valueOf(notify)}));
        }
        if (notify) {
            if (this.limitByDisplayFps) {
                int refreshRateMode = UserFpsSetting.getInstance().getRefreshRateMode();
                notifyDisplayFps(refreshRateMode == 1 ? monitorEntry.displayFps : Math.min(monitorEntry.displayFps, refreshRateMode));
                return;
            }
            notifyDisplayFps(monitorEntry.displayFps);
        }
    }
}
