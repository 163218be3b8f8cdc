/*
 * Tracks foreground processes whose package has a non-empty thermal FPS config, keeping one
 * Monitor per pid, and holds one refresh-rate request per process that fits the current
 * temperature, thermal scene, network group, display state and per-pid limits. Process and
 * foreground events start and stop monitors. Scene, rate and refresh calls post a message keyed by
 * pid to a handler on the FpsAdjuster looper. handleMessage gathers the inputs again, picks a
 * matching entry and swaps the held request. Monitor state is read and changed only while holding
 * this object's lock.
 */
package app.thermal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.support.annotation.NonNull;
import android.util.ArrayMap;
import android.util.SparseArray;

import app.fps.DeviceStateMonitor;
import app.fps.FpsAdjuster;
import app.fps.FpsAdjuster2;
import app.fps.FramePacing;
import app.fps.RefreshRatePolicy;
import app.fps.UserFpsSetting;
import app.listener.Listeners;
import app.listener.ProcessListener;
import app.log.Logger;
import app.thermal.ThermalFpsAdjuster.FpsConfig;
import app.thermal.ThermalFpsAdjuster.FpsConfig.FpsEntry;
import scene.SceneBean;
import scene.SceneListenerManager;

import com.vivo.garlavex.common.RefreshRateRequester;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Objects;

public class ThermalFpsAdjuster2 implements ProcessListener, Handler.Callback,
        RefreshRatePolicy.RateListener, SceneListenerManager.SceneListener {
    /**
     * True only when the requester supports the feature and the system property is not set to
     * false; the property defaults to true.
     */
    public static final boolean thermalFpsEnabled = RefreshRateRequester.isFeatureSupported() &&
            SystemProperties.getBoolean("persist.debug.rms.thermal_fps_adjuster", true);
    /**
     * Built when the class loads, so the constructor's FpsAdjuster looper must be available by
     * then.
     */
    private static ThermalFpsAdjuster2 instance = new ThermalFpsAdjuster2();
    /**
     * Keyed by pid; touched only under synchronized(this).
     */
    private final SparseArray<Monitor> monitors = new SparseArray<>();
    private ThermalFpsAdjuster policy;
    private Handler handler;

    private ThermalFpsAdjuster2() {
        // The policy and the handler share this looper, so policy callbacks and monitor updates
        // run on one thread.
        Looper looper = FpsAdjuster.getInstance().getLooper();
        policy = new ThermalFpsAdjuster(this, looper);
        handler = new Handler(looper, this);
    }

    public static ThermalFpsAdjuster2 getInstance() {
        return instance;
    }

    public void register() {
        RefreshRatePolicy.addListener(this);
        Listeners.addWindowListener(this);
        SceneListenerManager.getInstance().registerListener(this);
        Listeners.addNetworkListener(policy);
    }

    @Override
    public void onProcessStateChanged(int uid, int pid, String pkg) {
        if (!RefreshRateRequester.isFeatureSupported())
            return;
        // The pid mode is cleared even when no monitor exists for this pid.
        RefreshRatePolicy.removePidMode(pid);
        synchronized (this) {
            stopMonitor(pid);
        }
    }

    @Override
    public void onForegroundChanged(int uid, boolean fg, int pid, String pkg) {
        if (!thermalFpsEnabled)
            return;
        synchronized (this) {
            if (fg)
                startMonitor(pkg, pid);
            else
                stopMonitor(pid);
        }
    }

    public void updateConfig(ArrayMap<String, FpsConfig> groups, ArrayList<String> orderedGroups, String group,
                             int temp, int delta, int fps, String scene,
                             int flags, int displayMode, int pidMode, int networkType) {
        // Scaled inputs are divided down, while small ones pass through unchanged: temp 4250
        // becomes 42.5 and temp 42 stays 42; delta 1500 becomes 1.5, delta 10 stays 10, and delta
        // 11 becomes 0.011.
        double fx = (temp > 100) ? (temp / 100.0) : temp;
        double fy = (delta > 10) ? (delta / 1000.0) : delta;
        policy.addRules(groups, orderedGroups, group, fx, fy, fps, scene, flags, displayMode, pidMode, networkType);
    }

    @Override
    public void onSceneChanged(String pkg, int pid, SceneBean bean) {
        // Only scenes with flag bit 0x10 are handled. The level's magnitude is capped at 10, so
        // level -15 gives 10. The pid mode is stored even without feature support, but an update
        // is posted only when a monitor's cached policyFps differs.
        if ((bean.getFlags() & 0x10) != 0) {
            int fps = Math.min(Math.abs(bean.getLevel()), 10);
            RefreshRatePolicy.putPidMode(pid, fps);
            if (!RefreshRateRequester.isFeatureSupported())
                return;
            synchronized (this) {
                Monitor m = monitors.get(pid);
                if (m != null && m.policyFps != fps)
                    postUpdate(pid);
            }
        }
    }

    @Override
    public void onRateChanged(int pid) {
        refreshMonitors(pid);
    }

    public void refreshAll() {
        refreshMonitors(-1);
    }

    public void refreshMonitors(int pid) {
        if (!RefreshRateRequester.isFeatureSupported())
            return;
        synchronized (this) {
            for (int i = 0; i < monitors.size(); i++) {
                Monitor m = monitors.valueAt(i);
                // A negative pid selects every monitor.
                if (pid < 0 || m.pid == pid)
                    postUpdate(m.pid);
            }
        }
    }

    /**
     * A monitor is created only for a package with a non-empty config. An existing monitor for the
     * same pid is kept and the event is logged. In both cases an update is posted and the policy
     * is started.
     */
    private void startMonitor(String pkg, int pid) {
        if (pkg == null)
            return;
        FpsConfig rule = policy.getConfig(pkg);
        if (rule == null || rule.isEmpty())
            return;
        Monitor m = monitors.get(pid);
        if (m == null) {
            m = new Monitor(pkg, pid, rule);
            monitors.put(pid, m);
        } else {
            Logger.error("ThermalFpsAdjuster", "Starting monitor may have encountered a fatal problem, normally it should stop last monitor before.");
        }
        postUpdate(pid);
        policy.start();
    }

    private void stopMonitor(int pid) {
        Monitor m = monitors.get(pid);
        if (m != null) {
            // Queued updates for this pid are dropped first. The held request is then released,
            // and the policy stops once no monitors remain.
            handler.removeMessages(pid);
            monitors.remove(pid);
            cancelLocked2(m.token, m);
            if (monitors.size() == 0)
                policy.stop();
        }
    }

    private void postUpdate(int pid) {
        // The message code is the pid. Removing before sending merges repeated requests into one
        // pending update per process.
        handler.removeMessages(pid);
        handler.sendEmptyMessage(pid);
    }

    @Override
    public boolean handleMessage(Message msg) {
        int pid = msg.what;
        FpsAdjuster2.getInstance().isFpsLocked(pid);
        synchronized (this) {
            Monitor m = monitors.get(pid);
            if (m == null)
                return true;
            // forceApply is set by a change in max fps or display state, and re-acquires the
            // request even when the same entry is found again; apply only asks for the entry to be
            // looked up again.
            boolean forceApply = false;
            boolean apply = false;
            int maxFps = RefreshRatePolicy.getPidFps(m.pid);
            if (maxFps != m.maxFps) {
                apply = true;
                forceApply = true;
                m.maxFps = maxFps;
            }
            int group = policy.networkType;
            if (group != m.group) {
                apply = true;
                m.group = group;
            }
            int policyFps = RefreshRatePolicy.getPidMode(m.pid);
            if (policyFps != m.policyFps) {
                apply = true;
                m.policyFps = policyFps;
            }
            if (DeviceStateMonitor.foldApiSupported) {
                int displayId = DeviceStateMonitor.getInstance().getMappedState();
                if (m.displayId != displayId) {
                    Logger.debug("ThermalFpsAdjuster", "update displayid " + m.displayId + " --> " + displayId);
                    m.displayId = displayId;
                    apply = forceApply = true;
                }
            }
            double temp = policy.getTemp(m.rule.fps);
            if (temp != m.temperature) {
                m.temperature = temp;
                // A new temperature triggers a new lookup only when there is no entry yet, the
                // reading reached the entry's temp, or it fell at least delta below it. With entry
                // temp 45 and delta 2: 44 does not, 43 does and 45 does.
                apply |= m.mode == null || temp >= m.mode.temp || m.mode.temp - temp >= m.mode.delta;
            }
            String scene = policy.getThermalMode();
            if (!Objects.equals(m.scene, scene)) {
                m.scene = scene;
                // A new scene triggers a new lookup only when the current entry's mode does not
                // contain it.
                apply |= m.mode == null || !m.mode.mode.contains(scene);
            }
            if (apply) {
                FpsEntry mode = m.rule.findEntry(Integer.toString(maxFps), temp, scene, m.policyFps, m.group, m.displayId);
                if (forceApply || !Objects.equals(mode, m.mode)) {
                    // The old token is saved and the field set to -1, because applyLocked2
                    // acquires only when the token is not positive. The new request is acquired
                    // before the old one is released.
                    long token = m.token;
                    m.mode = mode;
                    m.token = -1;
                    applyLocked2(m);
                    cancelLocked2(token, m);
                }
            }
        }
        return true;
    }

    public void reset() {
        synchronized (this) {
            policy.clear();
        }
    }

    private void applyLocked2(Monitor m) {
        // Acquires only with no held token, an entry whose reqFps is positive, and reqFps below
        // maxFps whenever maxFps is known. With maxFps 120, reqFps 90 acquires and reqFps 120 does
        // not.
        if (m.token <= 0 && m.mode != null && m.mode.reqFps > 0 && (m.maxFps <= 0 || m.mode.reqFps < m.maxFps)) {
            int flags = m.foreground ? 2 : 0;
            int pacingFlags = FramePacing.getPacingFlags(m.packageName);
            boolean dynamicFpsEnable = false;
            // Pacing bit 1 selects the dynamic frame-pacing path.
            if (pacingFlags != 0 && (pacingFlags & 1) != 0) {
                dynamicFpsEnable = true;
            }
            int arg4 = 0;
            int arg5 = 0;
            int displayFps = 0;
            int fps = 0;
            if (dynamicFpsEnable) {
                flags |= 0x300;
                // The closest rate is used when the app is capped at 60 or the user mode is 60;
                // otherwise chooseRate picks from maxFps. adjustFps may then raise the result to
                // 120.
                if ((m.maxFps <= 60) || (UserFpsSetting.getInstance().getRefreshRateMode() == 60)) {
                    displayFps = RefreshRatePolicy.findClosestRate(m.mode.reqFps, m.foreground);
                } else {
                    displayFps = RefreshRatePolicy.chooseRate(m.maxFps, m.mode.reqFps, m.foreground);
                }
                displayFps = adjustFps(m, displayFps);
                arg4 = RefreshRateRequester.buildFramePacingFpsArg(0, m.mode.reqFps);
                // The frame rate is passed as 0 when reqFps is below 60 or dynamic FPS is off
                // globally.
                fps = (m.mode.reqFps < 60 || !RefreshRatePolicy.isDynamicFpsEnabled()) ? 0 : m.mode.reqFps;
                arg5 = pacingFlags;
            } else {
                flags |= m.mode.flags;
                // Outside the dynamic path, chooseRate is used only when entry flag 0x20 is set,
                // maxFps exceeds 60 and the user mode is not 60.
                displayFps = (flags & 0x20) > 0 &&
                        m.maxFps > 60 && UserFpsSetting.getInstance().getRefreshRateMode() != 60 ?
                        RefreshRatePolicy.chooseRate(m.maxFps, m.mode.reqFps, m.foreground) :
                        RefreshRatePolicy.findClosestRate(m.mode.reqFps, m.foreground);
                fps = m.mode.reqFps;
            }
            // The returned token stays on the monitor until cancelLocked2 releases it.
            m.token = RefreshRateRequester.acquire("Power",
                    String.format("Thermal:%s/%f", m.packageName, m.temperature), m.mode.display, 0,
                    displayFps, fps, 0, dynamicFpsEnable ? 1032 :
                            (m.mode.reqFps >= 60 ? 8 : 1032),
                    50, 0, m.pid, flags, arg4, arg5);
            Logger.debug("ThermalFpsAdjuster", String.format("applyLocked(%d) %s pid=%d temp=%.2f displayFps=%d dFps=%d appFps=%d mode=%s reqFps=%d handle=%d flags=0x%x display=%d/%d mobile=%d",
                    m.token, m.packageName, m.pid, m.temperature, displayFps, fps, m.maxFps, m.scene, m.mode.reqFps, (int) m.token, flags, m.mode.display, DeviceStateMonitor.getInstance().getMappedState(), m.mode.network));
        }
    }

    // m.mode may be null
    private void cancelLocked2(long token, Monitor m) {
        // Only positive tokens are held requests, so 0 and the -1 reset value are ignored.
        if (token > 0) {
            RefreshRateRequester.release(token);
            Logger.debug("ThermalFpsAdjuster", String.format("cancelLocked(%d) %s pid=%d", token, m.packageName, m.pid));
        }
    }

    /**
     * 匹配规则: <br>
     * 1. 不是锁定60Hz刷新率 <br>
     * 2. 帧率小于90且能整除120 <br>
     * 3. App在当前显示屏上允许 <br>
     * 满足时将帧率Override为120 (LTPO)
     *
     * @param monitor 进程监控实体
     * @param fps     push下来的帧率设置值
     * @return Override-帧率
     */
    public int adjustFps(Monitor monitor, int fps) {
        if (UserFpsSetting.getInstance().getRefreshRateMode() == 60) {
            return fps;
        }

        // For example, 60 and 40 divide 120 and become 120 when allowed; 72 leaves a remainder of
        // 48 and is returned unchanged.
        if (fps < 90 && 120 % fps == 0 &&
                RefreshRatePolicy.isNamePrefixAllowed(monitor.packageName, monitor.displayId)) {
            Logger.debug("ThermalFpsAdjuster",
                    String.format("Override displayFps=%d displayId=%d to 120 for LTPO", fps, monitor.displayId));

            return 120;
        }

        return fps;
    }

    public void collectPolicy(ArrayMap<String, FpsConfig> groups, ArrayList<String> orderedGroups, int flags) {
        synchronized (this) {
            policy.addConfigs(groups, orderedGroups, flags);
        }
    }

    public void collectState(ArrayMap<String, FpsConfig> groups) {
        synchronized (this) {
            policy.mergeConfigs(groups);
        }
    }

    public void dump(PrintWriter pw) {
        synchronized (this) {
            policy.dump(pw);
        }
    }

    /**
     * Returns the smallest reqFps among monitors that have an entry, or 0 when none do.
     */
    public int getMinFps() {
        int minFps = 0;
        synchronized (this) {
            for (int i = 0; i < monitors.size(); i++) {
                Monitor m = monitors.valueAt(i);
                FpsEntry mode = m.mode;
                if (mode != null && (minFps == 0 || minFps > mode.reqFps))
                    minFps = mode.reqFps;
            }
        }
        return minFps;
    }

    /**
     * Caches the inputs last seen for one process, together with the chosen entry and the held
     * request token, which is 0 until a request is acquired.
     */
    private class Monitor {
        int maxFps;
        FpsEntry mode;
        long token;
        @NonNull
        FpsConfig rule;
        @NonNull
        String packageName;
        int pid;

        /**
         * Start values that handleMessage compares against and overwrites on each update.
         */
        int policyFps = -1;
        String scene = "*";
        int group = -1;
        boolean foreground = false;
        int displayId = -1;
        double temperature;

        Monitor(String pkg, int pid, FpsConfig rule) {
            packageName = pkg;
            this.rule = rule;
            this.pid = pid;
        }
    }
}
