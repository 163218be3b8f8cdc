/*
 * Tracks foreground game processes by pid and asks RefreshRateRequester for a display refresh rate
 * for each one. Foreground, scene, setting and camera callbacks become handler messages keyed by
 * pid. handleMessage runs them on the looper borrowed from FpsAdjuster, under the instance lock.
 * It re-derives each monitor's source fps, device state, camera and vsync-immediate state, and on
 * any change acquires a new request before releasing the old one. The resulting display fps is
 * published as a system setting, and the thermal adjuster is told to refresh that pid. register()
 * must run before messages are handled, because it creates the settings observer that
 * handleMessage reads.
 */
package app.fps;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.vivo.garlavex.common.RefreshRateRequester;

import app.base.BaseApplication;
import app.config.CommonGameManager;
import app.listener.CameraListener;
import app.listener.Listeners;
import app.listener.ProcessListener;
import app.log.Logger;
import app.reflect.VersionCompat;
import app.thermal.ThermalFpsAdjuster2;
import scene.SceneBean;
import scene.SceneListenerManager;
import task.BackgroundThread;

/**
 * 游戏显示帧率的控制管理。根据当前游戏信息，通过RefreshRateRequester申请合适的显示帧率。
 */
public class FpsAdjuster2 implements SceneListenerManager.SceneListener, ProcessListener, Handler.Callback, UserFpsSetting.Listener, VersionCompat, CameraListener{
    /**
     * Per-process state keyed by pid. startMonitor adds entries and stopMonitor removes them, and
     * all access is under the instance lock.
     */
    private SparseArray<MonitorState> monitors = new SparseArray();
    /**
     * 1 makes isPackageAllowed apply the close list and 2 allows every package. Any other value,
     * including the default 0, makes it return false. Mode 1 also forces a reset in
     * onGameSdkFpsChanged.
     */
    private int fpsSettingMode = 0;
    /**
     * Holds the minimum level parsed in setFpsSettings, which savePrivateFpsMinLevel persists. It
     * falls back to 0 when parsing fails.
     */
    private float onMonitorChanged = 0f;
    /**
     * Toggled by setPrivateMode. When true, cancelSetting caps the published fps at the user
     * refresh mode.
     */
    private boolean fpsLimitEnabled = false;
    /**
     * Checked with String.contains, so a list holding "com.a.game2" also matches package
     * "com.a.game".
     */
    private String closeListPackages = "";
    private boolean cameraOn = false;
    /**
     * Kept after the camera turns off, so onProcessDied can still clear cameraOn when that process
     * dies.
     */
    private String cameraPackage = "";

    // vsync imd 帧率调整
    private VsyncImdAdjuster displayPolicy = VsyncImdAdjuster.getInstance();

    /**
     * Read once from a system property, default false. While it is false, onCameraEvent keeps
     * cameraOn false and the camera never caps fps.
     */
    private static boolean cameraRateLimit = SystemProperties.getBoolean("persist.debug.rms.camera_game_refresh_rate_limit", false);

    /**
     * Only updates the static value and triggers no refresh, so it takes effect at the next
     * refresh of each monitor.
     */
    public static void setCameraRateLimit(boolean on) {
        if (cameraRateLimit != on) {
            cameraRateLimit = on;
        }
    }
    private void savePrivateFpsMinLevel(float level){
        Logger.debug("GameFpsAdjuster", "setPrivateFpsMinBrightness:" + level);

        BaseApplication.putSystemFloat("garlavex_private_fps_light_min_level", level);
    }

    // 监听设置值
    private class SettingObserver extends ContentObserver {
        /**
         * Mirrors the crack state setting, where the value 1 means enabled.
         */
        boolean enabled = false;

        /**
         * Registers for both URIs, then loads once, so the values are current before any change
         * arrives.
         */
        public SettingObserver(Handler handler){
            super(handler);
            BaseApplication.addObserver(crackStateUri, this);
            BaseApplication.addObserver(closeListUri, this);
            loadSettings();
        }
        private void loadSettings(){
            enabled = BaseApplication.getSystemInt("gamecube_vivo_crack_90_state", 0) == 1;
            closeListPackages = BaseApplication.getSystemString("frame_rate_optimization_close_list");
        }

        /**
         * Example: mode 1, enabled, list "a.b,c.d" and package "c.d" gives false. In mode 2 the
         * same package gives true because the list is ignored.
         */
        public boolean isPackageAllowed(String packageName){
            boolean allowed;
            switch (fpsSettingMode){
                case 1:
                    allowed = enabled && ! (!TextUtils.isEmpty(closeListPackages) && closeListPackages.contains(packageName));
                    break;
                case 2:
                    allowed = enabled;
                    break;
                default:
                    allowed = false;
                    break;
            }
            return allowed;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri){
            // A change to either URI reloads both values.
            loadSettings();
        }
    }

    private static final Uri crackStateUri = Settings.System.getUriFor("gamecube_vivo_crack_90_state");
    private static final Uri closeListUri = Settings.System.getUriFor("frame_rate_optimization_close_list");


    private static class MonitorState {
        @NonNull
        String packageName;
        int pid;
        /**
         * Snapshot of DeviceStateMonitor's mapped state. handleMessage compares it with the live
         * value to detect a device change.
         */
        int displayId;    /** 随设备状态变化更新 */

        // 当前帧率来源/数值
        int fpsSource;  /** 0: gameSdk, 1: setting */
        /**
         * Taken from the SDK per-pid report when that is positive (source 0), otherwise from the
         * user setting and app policy (source 1).
         */
        int fps = 0;         /** 请求的帧率 */

        // 下发的请求句柄及标志
        long acquireHandle;
        int flags;

        // 计算得到的显示帧率
        int displayFps = -1; /** 默认 = -1 */
        boolean vsyncImmediate = false;
        // camera 是否开启
        boolean cameraActive = false;
        /**
         * The device state is captured at creation, so the first handleMessage only sees a device
         * change if the state moves afterwards.
         */
        MonitorState(String packageName, int pid) {
            this.packageName = packageName;
            this.pid = pid;
            this.displayId = DeviceStateMonitor.getInstance().getMappedState();
        }
    }


    public static FpsAdjuster2 getInstance() {
        return instance;
    }
    private static FpsAdjuster2 instance = new FpsAdjuster2();

    private SettingObserver settingObserver;
    private Handler handler;
    /**
     * Messages run serially on the FpsAdjuster looper, so refreshes for different pids never
     * overlap.
     */
    private FpsAdjuster2() {
        handler = new Handler(FpsAdjuster.getInstance().getLooper(), this);
    }

    // 设置帧率模式（1：检查关闭列表 2：全部开启）及最低亮度
    public void setFpsSettings(String fpsSettings, String fpsMinLevel){
        if(TextUtils.isEmpty(fpsMinLevel)){
            return;
        }
        try {
            this.fpsSettingMode = Integer.parseInt(fpsSettings);
            this.onMonitorChanged = Float.parseFloat(fpsMinLevel);

            savePrivateFpsMinLevel(this.onMonitorChanged);
        } catch (Exception e){
            this.onMonitorChanged = 0f;
        }
    }



    /**
     * Checks run in order. User mode 60 returns the rate as given, then the camera cap, then the
     * vsync-immediate adjuster, then LTPO promotion to 120. The flag passed here is
     * refreshMonitor's frame-pacing match, not the monitor's own vsync state.
     */
    public int overrideDisplayFps(MonitorState monitor, int displayFps , boolean vsyncImmediate){
        /** override fps to 60, it means that user force fps to 60*/
        if (UserFpsSetting.getInstance().getRefreshRateMode() == 60){
            return  displayFps;
        }
        // 当帧率大于60时并且开启该字段会降低至60
        if (displayFps > 60 && cameraRateLimit
                && monitor.cameraActive){
            Logger.debug("GameFpsAdjuster", String.format("Override displayFps" +
                    "=%d to 60 for camera is on", displayFps));
            return 60;
        }
        else if (displayPolicy.isVsyncImdValid(monitor.packageName))
            return displayPolicy.updateRequestFps(displayFps);

        // 在特定的游戏或场景下修改显示的帧率值为120
        if (displayFps < 90
                && vsyncImmediate
                && RefreshRatePolicy.isNamePrefixAllowed(monitor.packageName, monitor.displayId)
                && (120 % displayFps) == 0){
            Logger.debug("GameFpsAdjuster", String.format("Override displayFps=%d displayId=%d to 120 for LTPO", displayFps, monitor.displayId));
            return 120;
        }

        return displayFps;
    }
    /**
     *  通过MonitorState对象中存储的相关pid信息计算帧率
     *  最终调用acquire
     */
    private void refreshMonitor(MonitorState state) {
        // handleMessage, the only caller, sets the handle to -1 first, so in practice this only
        // stops monitors whose fps is still 0 or less.
        if (state.acquireHandle > 0 || state.fps <= 0) {
            return;
        }
        // The SDL flag (4) applies only above 60 fps.
        boolean enabledSdl = RefreshRatePolicy.isSdlEnabled() && state.fps > 60;
        int flags = enabledSdl ? 4 : 0;
        // 获取frame pacing标志
        int fpsMask = FramePacing.getPacingFlags(state.packageName);
        // Frame pacing applies when bit 1 of the package's pacing mask is set.
        boolean matchedPacing = (fpsMask != 0 && (fpsMask & 1) != 0);
        if (state.vsyncImmediate) flags |= 2;

        int desiredFps;
        int refreshFps;
        // With pacing, desiredFps starts at 0 and is set to refreshFps further down. Without
        // pacing, a rate below 60 from findRate raises both values to 60.
        if (matchedPacing) {
            refreshFps = RefreshRatePolicy.chooseRate(state.fps, state.fps, state.vsyncImmediate);
            desiredFps = 0;
        } else {
            refreshFps = RefreshRatePolicy.findRate(state.fps);
            if (refreshFps < 60) {
                desiredFps = 60;
                refreshFps = 60;
            } else {
                desiredFps = state.fps;
            }
        }

        int newRefreshFps = overrideDisplayFps(state, refreshFps, matchedPacing);
        boolean overridden = newRefreshFps != refreshFps;
        refreshFps = newRefreshFps;
        // When the override moves the rate, the requested fps follows it, so the request and the
        // display rate agree.
        if (overridden) desiredFps = refreshFps;

        // 可使用vsync imd时合并对应的标志
        boolean vsyncImmediate = displayPolicy.canRequestVsync(refreshFps, state.packageName);
        if (vsyncImmediate){
            fpsMask |= VsyncImdAdjuster.getFlagsForPackage(state.packageName);
        }

        int minorFps = 0, privateFps = 0;
        // Pacing adds 0x200. SDK-sourced fps also gets 0x80 and the pacing argument. With SDL on,
        // fps 90 and a rate of 120, minorFps becomes 90.
        if (matchedPacing) {
            flags |= 0x200;
            if (state.fpsSource == 0) {
                if (enabledSdl && refreshFps > state.fps) {
                    minorFps = state.fps;
                }
                flags |= 0x80;
                privateFps = RefreshRateRequester.buildFramePacingFpsArg(state.fps, 0);
            }
            desiredFps = refreshFps;
        } else {
            fpsMask = 0;
        }
        // 当显示帧率与请求帧率都大于等于90时，增加0x400标志
        if (refreshFps >= 90 && desiredFps >= 90) {
            flags |= 0x400;
        }

        int debugMode;
        // 40 is used for SDK-sourced, overridden or vsync-immediate requests, and -10 otherwise.
        if (state.fpsSource == 0 || overridden || vsyncImmediate) {
            debugMode = 40;
        } else {
            debugMode = -10;
        }
        // 游戏来源
        String fpsSource = state.fpsSource == 0 ? "gameSdk" : "setting";
        // For example "setting_override:pkg" or "gameSdk_vsyncImd:pkg".
        String category = String.format("%s%s%s:%s", fpsSource, overridden ? "_override" : "", vsyncImmediate? "_vsyncImd" : "", state.packageName);

        // Stored before acquiring, because cancelSetting later reads displayFps to decide what to
        // publish.
        state.flags = flags;
        state.displayFps = refreshFps;
        state.acquireHandle= RefreshRateRequester.acquire("AppRequest", category, -1, 0, desiredFps, minorFps, 0, 1032, debugMode, 0, state.pid, flags, privateFps, fpsMask);
        Logger.debug("GameFpsAdjuster", String.format("applyLocked(%d) %s pid=%d displayFps=%d fps=%d dFps=%d mode=%d from=%d display=%d flags=0x%x arg1=%d arg2=%d",
                state.acquireHandle, category, state.pid, refreshFps, state.fps, minorFps, UserFpsSetting.getInstance().getRefreshRateMode(), state.fpsSource, state.displayId, flags, privateFps, fpsMask));
    }

    /**
     * Releases only a positive handle. It publishes only when the display rate changed. Example:
     * limit on, mode 90 and displayFps 120 publishes 90, while mode 1 is not treated as a cap and
     * publishes 120.
     */
    private void cancelSetting(long acquireHandle, MonitorState monitor, boolean changed) {
        if (acquireHandle > 0) {
            RefreshRateRequester.release(acquireHandle);
            Logger.debug("GameFpsAdjuster", String.format("cancelLocked(%d) %s pid=%d reqFps=%d notify=%s",
                    acquireHandle, monitor.packageName, monitor.pid, monitor.fps, changed));
        }

        // 限制开启时，通知的帧率不超过当前设置的帧率
        if (changed) {
            if (fpsLimitEnabled) {
                final int rate = UserFpsSetting.getInstance().getRefreshRateMode();
                notifyDisplayFps(rate == 1 ? monitor.displayFps : Math.min(monitor.displayFps, rate));
            } else {
                notifyDisplayFps(monitor.displayFps);
            }
        }
    }
    private void notifyDisplayFps(int displayFps) {
        Logger.debug("GameFpsAdjuster", "notifyDisplayFps:" + displayFps);
        // Other components read this system setting. -1 means no game target.
        BaseApplication.putSystemInt("garlavex_game_target_fps", displayFps);
    }

    public void scheduleRefresh(int pid, boolean changed, int delayMillis) {
        sendRefreshMessage(pid, changed, delayMillis, false);
    }

    /**
     * The pid is used as the message id, and pending messages for it are removed first, so rapid
     * calls collapse into one. arg1 carries changed and arg2 carries pidChanged. handleMessage
     * reads arg1 as a reset request and arg2 as a forced change.
     */
    public void sendRefreshMessage(int pid, boolean changed, int delayMillis, boolean pidChanged) {
        handler.removeMessages(pid);
        Message message = handler.obtainMessage(pid, changed ? 1 : 0, pidChanged? 1 : 0);
        if (delayMillis <= 0) {
            message.sendToTarget();
        } else {
            handler.sendMessageDelayed(message, delayMillis);
        }
    }

    /**
     * Only flips the flag. It takes effect at the next cancelSetting that publishes.
     */
    public void setPrivateMode(boolean enabled){
        if (fpsLimitEnabled != enabled) {
            fpsLimitEnabled = enabled;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        synchronized(this) {
            int pid = message.what;
            MonitorState monitor = monitors.get(pid);
            // Messages for a pid that was stopped after posting are dropped here.
            if (monitor == null) {
                return true;
            }

            boolean changed = message.arg2 == 1;
            // A first run, where fps is still 0, counts as a reset even without arg1.
            boolean reset = message.arg1 == 1? true : monitor.fps == 0;

            // 获取监测到的deviceState
            int deviceState = DeviceStateMonitor.getInstance().getMappedState();
            if (deviceState != monitor.displayId) {
                monitor.displayId = deviceState;
                changed = true;
            }
            // A camera change only matters above 60 fps, since the override's camera cap only
            // lowers rates above 60.
            if (cameraOn != monitor.cameraActive) {
                monitor.cameraActive = cameraOn;
                changed = changed || (monitor.fps > 60);
            }
            if (updateFpsSource(monitor)) {
                changed = true;
            }

            boolean vsyncImd = false;
            // The alias-map test runs only on a reset with an SDK-sourced fps and an allowed
            // package. Otherwise the fps-group test alone decides.
            if (reset && monitor.fpsSource == 0) {
                if (RefreshRatePolicy.isInAliasMap(monitor.packageName, monitor.fps)
                        && settingObserver.isPackageAllowed(monitor.packageName)) {
                    vsyncImd = true;
                }

            }
            if (!vsyncImd) {
                if (RefreshRatePolicy.matchesFpsGroup(monitor.packageName, monitor.fps)) {
                    vsyncImd = true;
                }
            }
            if (vsyncImd != monitor.vsyncImmediate) {
                monitor.vsyncImmediate = vsyncImd;
                changed = true;
            }

            // The new request is acquired before the old one is released, so there is no gap
            // without a request. The old displayFps decides whether cancelSetting publishes.
            if (changed) {
                int oldFps = monitor.displayFps;
                long acquireHandle = monitor.acquireHandle;
                monitor.acquireHandle = -1; // to make refreshMonitor run.
                refreshMonitor(monitor);
                cancelSetting(acquireHandle, monitor, oldFps != monitor.displayFps);
                // 通知温控刷新该进程
                ThermalFpsAdjuster2.getInstance().refreshMonitors(monitor.pid);

            }
            return true;
        }
    }

    /**
     * Returns the monitor already present, or null when a new one was created. A duplicate start
     * keeps the old entry. The 500 ms refresh is sent as a reset.
     */
    public MonitorState startMonitor(String packageName, int pid) {
        MonitorState monitor = monitors.get(pid);
        if (monitor == null) {// 以pid为键，根据游戏包名和pid创建监测对象
            monitors.put(pid, new MonitorState(packageName, pid));
        } else {
            Logger.error("GameFpsAdjuster", "Starting monitor may have encountered a fatal problem, normally it should stop last monitor before.");
        }
        // 延迟刷新该进程的帧率
        scheduleRefresh(pid, true, 500);
        return monitor;
    }

    /**
     * Removes pending messages so no refresh revives the pid. displayFps is set to -1 before
     * cancelling, so -1 is published when a request was held.
     */
    public MonitorState stopMonitor(int pid) {
        MonitorState monitor = monitors.get(pid);
        if (monitor != null) {
            handler.removeMessages(pid);
            monitors.remove(pid);
            final long handle = monitor.acquireHandle;
            if (handle > 0) {
                monitor.acquireHandle = -1;
                monitor.displayFps = -1;
                cancelSetting(handle, monitor, true);
            }
        }
        return monitor;
    }

    /**
     * Records the SDK fps per pid. The first report for a pid, or mode 1, requests a reset. An
     * unchanged value schedules nothing.
     */
    private void onGameSdkFpsChanged(String packageName, int pid, int changedFps) {
        synchronized (this) {
            int oldFps = RefreshRatePolicy.getPidFps(pid);
            if (oldFps == -1 || oldFps != changedFps) {
                RefreshRatePolicy.putPidFps(pid, changedFps);
                scheduleRefresh(pid, fpsSettingMode == 1
                        || oldFps == -1, 1000);
            }
            Logger.debug("GameFpsAdjuster", String.format("onGameSdkFpsChanged %s pid=%d fps=%d",
                    packageName, pid, changedFps));
        }
    }

    @Override
    public void onRefreshRateModeChanged(int fps){
        // A user refresh-mode change re-evaluates every monitored game after the usual one-second
        // delay.
        if (!RefreshRateRequester.isFeatureSupported()) {
            return;
        }
        Logger.debug("GameFpsAdjuster", "onSettingFpsChanged mode=" + fps);
        refreshAll();
    }

    @Override
    /** 场景上报帧率时更新该进程的帧率 */
    public void onSceneChanged(String packageName, int pid, SceneBean scene) {
        // Scenes with flag 8 carry the fps in their duration, floored at 30, so 24 becomes 30.
        if ((scene.getFlags() & 8) != 0) {
            onGameSdkFpsChanged(packageName, pid, Math.max(30, scene.getDuration()));
        }
    }

    @Override
    public void onForegroundChanged(int userId, boolean resumed, int pid, String packageName) {
        /** 只针对游戏进程进行处理 */
        if (! CommonGameManager.getInstance().isGamePackage(packageName)) {
            return;
        }
        synchronized(this) {
            /** 进入前台开始监测，退出前台停止监测 */
            if (resumed) {
                startMonitor(packageName, pid);
            } else {
                stopMonitor(pid);
            }
        }
    }

    @Override
    public void onProcessStateChanged(int userId, int pid, String packageName) {
        // Treated as a death with no process name, so the camera state is never cleared on this
        // path.
        onProcessDied(userId, pid, packageName, null);
    }

    @Override
    public void onProcessDied(int userId, int pid, String packageName, String processName) {
        synchronized(this) {
            stopMonitor(pid);
            RefreshRatePolicy.removePidFps(pid);
            // Camera state is only cleared when the dying process is the one that last turned the
            // camera on.
            if(processName != null && processName.equals(cameraPackage)){
                cameraOn = false;
                refreshAll();
            }
        }
    }

    public boolean isFpsLocked(int pid) {
        synchronized (this) {
            MonitorState monitor = monitors.get(pid);
            if (monitor != null) {
                // Bit 2 is the vsync-immediate flag set in refreshMonitor.
                return (monitor.flags & 2) != 0;
            }
            return false;
        }
    }

    public void refreshAll() {
        refreshApp(null);
    }

    /* packageName: if it is null, refresh all apps. if it is non-null, refresh apps until the matching one,
       which is refreshed with pidChanged set. */
    public void refreshApp(String packageName) {
        if (! RefreshRateRequester.isFeatureSupported()){
            return;
        }
        synchronized(this) {
            for (int i = 0; i < monitors.size(); i++) {
                MonitorState monitor = monitors.valueAt(i);
                // The loop runs in SparseArray order, which is ascending pid. The matching monitor
                // gets pidChanged and ends the loop, so monitors after it are not refreshed. Bit 2
                // of the last flags is passed as changed.
                if (packageName != null && packageName.equals(monitor.packageName)) {
                    sendRefreshMessage(monitor.pid, (monitor.flags & 2) != 0,
                            1000, true);
                    break;
                }
                scheduleRefresh(monitor.pid, (monitor.flags & 2) != 0,
                        1000);
            }
        }
    }

    /** 注册方法 */
    public void register() {
        if (! RefreshRateRequester.isFeatureSupported()){
            return;
        }
        // 注册当前场景的Listener
        SceneListenerManager.getInstance().registerListener(this);
        // 注册窗口的Listener
        Listeners.addWindowListener(this);
        Listeners.addCameraListener(this);
        // 注册帧率设置的监听
        UserFpsSetting.getInstance().addListener(this);
        // The observer's callbacks run on the background thread, not on this class's handler.
        settingObserver = new SettingObserver(BackgroundThread.getHandler());
        // 重置通知的显示帧率
        notifyDisplayFps(-1);

        displayPolicy.init();
    }

    /**
     * Example with setting 120: a list rate of 90 gives 90, 0 gives 120 and -1 gives 60. A setting
     * of 1 always gives 60.
     */
    private int getMaxFpsForApp(String packageName, int fpsSetting) {
        // 设置模式为1时直接返回60
        if(fpsSetting == 1){
            return 60;
        }
        //  拿到当前游戏允许的最大帧率
        int fps = RefreshRatePolicy.getListRate(packageName);
        if (fps == 0) {
            return fpsSetting;
        } else if (fps == -1) {
            return 60;
        }else{
            return Math.min(fps, fpsSetting);
        }
    }

    /**
     * Returns true when the fps or its source changed. A positive SDK report always beats the
     * setting path.
     */
    private boolean updateFpsSource(MonitorState monitor) {
        // 获取游戏SDK上报的该进程帧率
        int pidFps = RefreshRatePolicy.getPidFps(monitor.pid);
        if (pidFps > 0) {
            // 当前pidFps有值则替换
            if (monitor.fps != pidFps || monitor.fpsSource != 0) {
                monitor.fps = pidFps;
                monitor.fpsSource = 0;

                return true;
            }
        } else {
            // 获取上层设置的fps, 或实际控制的Fps值
            int settingFps = UserFpsSetting.getInstance().getRefreshRateMode();
            int maxAppFps = RefreshRatePolicy.getAppRate(monitor.packageName, Integer.toString(settingFps));
            // Without dynamic fps, setting 1 maps to 60 and any other setting is used as is.
            if (maxAppFps <= 0) { // 应用没有配置帧率时按设置模式取值，模式为1时取60
                if(RefreshRatePolicy.isDynamicFpsEnabled()) {
                    maxAppFps = getMaxFpsForApp(monitor.packageName, settingFps);
                }else{
                    maxAppFps = (settingFps == 1 ? 60 : settingFps);
                }
            }
            if (monitor.fps != maxAppFps || monitor.fpsSource != 1) {
                monitor.fps = maxAppFps;
                monitor.fpsSource = 1;

                return true;
            }
        }
        return false;
    }
    @Override
    public void onCameraEvent(boolean cameraOn, String cameraUsingPackage){
        // With the limit off or no package, the camera is marked off with no refresh, so existing
        // requests keep their old camera state until their next refresh.
        if (!cameraRateLimit || cameraUsingPackage == null) {
            this.cameraOn = false;
            return;
        }
        this.cameraOn = cameraOn;
        if (cameraOn) {
            this.cameraPackage = cameraUsingPackage;
        }
        refreshAll();
    }
}
