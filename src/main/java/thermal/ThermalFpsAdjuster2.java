/*
 * Lowers an app's display refresh rate while the device is hot, with one Monitor per foreground
 * process. Foreground changes start or stop a monitor, and rate, scene and refresh calls queue a
 * Handler message whose what is the pid. handleMessage then runs on the adjuster thread, re-reads
 * app fps, display mode, network, fold state, board temperature and thermal mode, picks a rule
 * from the app's rules and swaps the refresh-rate request handle. Monitor state is guarded by
 * synchronizing on the singleton, and each apply or release is also queued for listener
 * notification on the same handler.
 */
package thermal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.ArrayMap;
import android.util.SparseArray;

import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.fps.DeviceStateTracker;
import app.fps.FpsAdjuster;
import app.fps.FpsAdjusterThread;
import app.fps.FramePacingRegistry;
import app.fps.RefreshRateManager;
import app.fps.RefreshRateManager.RateChangeListener;
import app.fps.UserFpsSetting;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.log.TaggedLog;
import app.sytaro.SytaRoStatusManager;
import app.util.LogUtils;

import com.vivo.garlavex.common.RefreshRateRequester;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import thermal.ThermalFpsAdjuster.AppFpsRules;
import thermal.ThermalFpsAdjuster.AppFpsRules.FpsRule;

public class ThermalFpsAdjuster2
        implements ProcessEventListener, Handler.Callback,
        RateChangeListener, SceneListenerManager.SceneListener {
    private static final String TAG = "ThermalFpsAdjuster";
    
    /**
     * Computed once in the static block; when false, foreground changes are ignored, so no monitor
     * is ever started.
     */
    public static final boolean enabled;
    
    /**
     * Keyed by pid and read or changed only while holding the lock on this; holds only foreground
     * processes whose rule set is non-empty.
     */
    private final SparseArray<Monitor> mMonitors = new SparseArray();
    private final ArrayList<EventDispatcher> listeners = new ArrayList();
    /**
     * Supplies rules, board temperature, thermal mode and network type; it is started when a
     * monitor is added and stopped when the last monitor is removed.
     */
    private ThermalFpsAdjuster mImpl;
    /**
     * Message what is a pid, so removeMessages(pid) cancels the pending update of one process
     * only.
     */
    private Handler mHandler;
    private static ThermalFpsAdjuster2 sInstance;
    
    static {
        // The property defaults to true, so when the requester feature is supported only an
        // explicit false disables the adjuster.
        enabled = RefreshRateRequester.isFeatureSupported()
                && SystemProperties.getBoolean("persist.debug.rms.thermal_fps_adjuster", true);
        // Created after enabled is assigned, because static initializers run in textual order.
        sInstance = new ThermalFpsAdjuster2();
    }
    
    private ThermalFpsAdjuster2() {
        // The impl and the handler share the adjuster thread's looper, so their work runs on one
        // thread.
        Looper looper = FpsAdjusterThread.getInstance().getLooper();
        mImpl = new ThermalFpsAdjuster(this, looper);
        mHandler = new Handler(looper, this);
    }
    
    /**
     * Callers hold the lock; pending updates for the pid are dropped before its request handle is
     * released.
     */
    private void stopMonitor(int pid) {
        Monitor monitor = mMonitors.get(pid);
        if (monitor != null) {
            mHandler.removeMessages(pid);
            mMonitors.remove(pid);
            cancelLocked3(monitor.handle, monitor);
            if (mMonitors.size() == 0) {
                mImpl.stop();
            }
        }
    }
    
    // Requests a reduced refresh rate when the current rule asks for less than the app's fps.
    private void applyLocked3(Monitor monitor) {
        // Acts only when no handle is held, the rule asks for a positive rate, and the app fps is
        // unknown (<= 0) or higher; e.g. reqFps 60 with appFps 120 requests, while appFps 60 does
        // nothing.
        if (monitor.handle <= 0 && monitor.item != null && monitor.item.reqFps > 0
                && (monitor.appFps <= 0 || monitor.item.reqFps < monitor.appFps)) {
            int reqFps = 0;
            int flags = monitor.flag ? 2 : 0;
            int pacingPolicy = FramePacingRegistry.getPacingValue(monitor.pkg, monitor.appFps);
            // Pacing is used only when the registry's policy has its lowest bit set.
            boolean enablePacing = pacingPolicy != 0 && (pacingPolicy & 1) != 0;
            int dValue2;
            int fpsFlags;
            int pacingArg;
            if (enablePacing) {
                flags |= 768;
                // Above 60 app fps with a display mode other than 60, the rate is chosen from both
                // the app and requested fps; otherwise the supported rate closest to reqFps is
                // used.
                if (monitor.appFps > 60 && monitor.displayFps != 60) {
                    dValue2 = RefreshRateManager.chooseRefreshRate(monitor.appFps, monitor.item.reqFps,
                            monitor.flag);
                } else {
                    dValue2 = RefreshRateManager.findClosestRate(monitor.item.reqFps,
                            monitor.flag);
                }
                // With pacing, the display rate may be raised to 120 by overrideFps.
                dValue2 = overrideFps(monitor, dValue2);
                pacingArg = RefreshRateRequester.buildFramePacingFpsArg(0, monitor.item.reqFps);
                // With pacing, reqFps is sent as 0 unless the rule asks for at least 60 and
                // dynamic fps is enabled.
                if (monitor.item.reqFps >= 60 && RefreshRateManager.isDynamicFpsEnabled()) {
                    reqFps = monitor.item.reqFps;
                }
                fpsFlags = 1032;
            } else {
                flags |= monitor.item.flags;
                fpsFlags = (monitor.item.reqFps >= 60) ? 8 : 1032;
                // Without pacing, bit 32 of the rule's flags enables the two-value rate choice,
                // and only when the user mode is not 60.
                if ((flags & 32) > 0 && monitor.appFps > 60
                        && UserFpsSetting.getInstance().getRefreshRateMode() != 60) {
                    dValue2 = RefreshRateManager.chooseRefreshRate(monitor.appFps,
                            monitor.item.reqFps, monitor.flag);
                } else {
                    dValue2 = RefreshRateManager.findClosestRate(monitor.item.reqFps,
                            monitor.flag);
                }
                reqFps = monitor.item.reqFps;
                pacingArg = 0;
                // pacingArg and pacingPolicy are zeroed so the request carries no pacing data.
                pacingPolicy = 0;
            }
            // The returned handle stays in the monitor until cancelLocked3 releases it; the label
            // carries the package and temperature.
            monitor.handle = RefreshRateRequester.acquire("Power",
                    String.format("Thermal:%s/%f", monitor.pkg, monitor.temp),
                    monitor.item.display, 0,
                    dValue2, reqFps, 0, fpsFlags,
                    50, 0,
                    monitor.pid, flags,
                    pacingArg, pacingPolicy);
            // Listener notification is queued on the handler instead of running inside this locked
            // section.
            postApply(monitor.pkg, monitor.temp, monitor.rules.priority, monitor.item.reqFps, monitor.handle);
            // Fourteen values, in the same order as the placeholders of the format string below.
            Object [] args = new Object[14];
            args[0] = monitor.handle;
            args[1] = monitor.pkg;
            args[2] = monitor.pid;
            args[3] = monitor.temp;
            args[4] = dValue2;
            args[5] = reqFps;
            args[6] = monitor.appFps;
            args[7] = monitor.mode;
            args[8] = monitor.item.reqFps;
            args[9] = (int) monitor.handle;
            args[10] = flags;
            args[11] = monitor.item.display;
            args[12] = DeviceStateTracker.getInstance().getFoldState();
            args[13] = monitor.item.network;
            TaggedLog.debug(TAG, String.format("applyLocked(%d) %s pid=%d temp=%.2f displayFps=%d dFps=%d appFps=%d mode=%s reqFps=%d handle=%d flags=0x%x display=%d/%d mobile=%d", args));
        }
    }
    
    /**
     * The handle is passed separately because handleMessage clears monitor.handle before acquiring
     * the new request; a handle of 0 or less is skipped.
     */
    private void cancelLocked3(long handle, Monitor monitor) {
        if (handle > 0) {
            RefreshRateRequester.release(handle);
            postRelease(monitor.pkg, handle);
            TaggedLog.debug(TAG, String.format("cancelLocked(%d) %s pid=%d", handle, monitor.pkg, monitor.pid));
        }
    }
    
    public static ThermalFpsAdjuster2 getInstance() {
        return sInstance;
    }
    
    /**
     * Runs on the handler thread through postRelease; returns after a log line when no listener is
     * registered.
     */
    private void notifyRelease(String pkg, long handle) {
        if (listeners.isEmpty()) {
            LogUtils.logDebug(TAG, "No scene listener.");
            return;
        }
        Iterator<EventDispatcher> iterator = listeners.iterator();
        if (iterator.hasNext()) {
            EventDispatcher.check(iterator.next());
            throw null;
        }
    }
    
    private void notifyApply(String pkg, double temp, int priority, int reqFps, long handle) {
        if (listeners.isEmpty()) {
            LogUtils.logDebug(TAG, "No scene listener.");
            return;
        }
        Iterator<EventDispatcher> iterator = listeners.iterator();
        if (iterator.hasNext()) {
            EventDispatcher.check(iterator.next());
            throw null;
        }
    }
    
    private void postRelease(String pkg, long handle) {
        mHandler.post(()-> {
            notifyRelease(pkg, handle);
        });
    }
    
    private void postApply(String pkg, double temp, int priority, int reqFps, long handle) {
        mHandler.post(() -> {
            notifyApply(pkg, temp, priority, reqFps, handle);
        });
    }
    
    /**
     * Removing the pending message first merges several triggers for one pid into a single update.
     */
    private void scheduleUpdate(int pid) {
        mHandler.removeMessages(pid);
        mHandler.sendEmptyMessage(pid);
    }
    
    /**
     * Callers hold the lock. Packages with no rules or an empty rule set get no monitor; if a
     * monitor already exists for the pid it is kept, and an update is still scheduled.
     */
    private void startMonitor(String pkg, int pid) {
        if (pkg == null) {
            return;
        }
        AppFpsRules rules = mImpl.getRule(pkg);
        if (rules == null || rules.isEmpty()) {
            return;
        }
        if (mMonitors.get(pid) == null) {
            Monitor monitor = new Monitor(pkg, pid, rules);
            mMonitors.put(pid, monitor);
        } else {
            TaggedLog.error(TAG,
                    "Starting monitor may have encountered a fatal problem, normally it should stop last monitor before.");
        }
        scheduleUpdate(pid);
        mImpl.start();
    }
    
    public void updateConfig(ArrayMap pkgSceneMap) {
        synchronized (this) {
            mImpl.mergeRules(pkgSceneMap);
        }
    }
    
    @Override
    public void onRateChanged(int pid) {
        // Only the monitor of the changed pid is refreshed.
        refreshMonitors(pid);
    }
    
    public void applyConfig(ArrayMap pkgScene2,
            ArrayList<String> pkgList, String appFps,
            int limitTemp, int deltaTemp,
            int limitFps, String mode,
            int flags, int displayId,
            int qualityMode, int network, int overload) {
        // Thresholds select the unit: a limitTemp above 100 is divided by 100 (4250 becomes 42.5),
        // and a deltaTemp above 10 is divided by 1000 (1500 becomes 1.5); smaller values pass
        // unchanged.
        mImpl.addRules(pkgScene2, pkgList,
                appFps, limitTemp > 100 ? ((double) limitTemp) / 100 : (double) limitTemp,
                deltaTemp > 10 ? ((double) deltaTemp) / 1000 : (double) deltaTemp,
                limitFps, mode, flags, displayId, qualityMode, network, overload);
    }
    
    @Override
    public void onSceneChanged(String pkg, int pid, SceneBean tag) {
        // Only scenes whose flags have bit 16 set matter; the level is the magnitude clamped to
        // 10, so a target of -15 gives 10.
        if ((tag.getFlags() & 16) != 0) {
            int level = Math.min(Math.abs(tag.getTargetLevel()), 10);
            // The override is stored before the feature check, so it is recorded even when the
            // requester is unsupported.
            RefreshRateManager.putSecondaryOverride(pid, level);
            if (!RefreshRateRequester.isFeatureSupported()) {
                return;
            }
            synchronized (this) {
                Monitor monitor = mMonitors.get(pid);
                // An update is scheduled only when the level differs from the one the monitor last
                // read; handleMessage reads it back through getSecondaryOverride.
                if (monitor != null && monitor.reqFps != level) {
                    scheduleUpdate(pid);
                    return;
                }
            }
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        int pid = msg.what;
        FpsAdjuster.getInstance().isHighRefreshLocked(pid);
        synchronized (this) {
            Monitor monitor = mMonitors.get(pid);
            if (monitor == null) {
                return true;
            }
            // flag means some input changed and the rule must be looked up again; cancelled forces
            // a new request even when the same rule is found, because app fps, display mode and
            // fold state feed the request arguments.
            boolean flag = false;
            boolean rebuild = false;
            boolean cancelled = false;
            int fpsOverride = RefreshRateManager.getFpsOverride(monitor.pid);
            if (fpsOverride != monitor.appFps) {
                monitor.appFps = fpsOverride;
                flag = true;
                cancelled = true;
            }
            
            int refreshRateMode = UserFpsSetting.getInstance().getRefreshRateMode();
            if (refreshRateMode != monitor.displayFps) {
                monitor.displayFps = refreshRateMode;
                flag = true;
                cancelled = true;
            }
            // Network, assist-app and secondary-level changes trigger a rule lookup but never
            // force a re-request on their own.
            int networkType = mImpl.networkType;
            if (networkType != monitor.networkType) {
                monitor.networkType = networkType;
                flag = true;
            }
            // The foreground field holds 1 when another assist app is present and 0 otherwise.
            int otherAssistApp = SytaRoStatusManager.getInstance()
                    .hasOtherAssistApp(monitor.pkg) ? 1 : 0;
            if (otherAssistApp != monitor.foreground) {
                monitor.foreground = otherAssistApp;
                flag = true;
            }
            int appLevel = RefreshRateManager.getSecondaryOverride(monitor.pid);
            if (appLevel != monitor.reqFps) {
                monitor.reqFps = appLevel;
                flag = true;
            }
            if (DeviceStateTracker.isDeviceStateSupported) {
                int foldState = DeviceStateTracker.getInstance().getFoldState();
                if (foldState != monitor.displayId) {
                    TaggedLog.debug(TAG, "update displayid " + monitor.displayId + " --> " + foldState);
                    monitor.displayId = foldState;
                    flag = true;
                    cancelled = true;
                }
            }
            // If another input changed, a temperature change always rebuilds. Otherwise, with a
            // rule held, it rebuilds when temperature reaches the rule's temp or drops at least
            // delta below it: with temp 42 and delta 1.5, 41 keeps the rule while 40.5 and 42.3
            // rebuild. With no rule held, any change rebuilds.
            double boardTemp = mImpl.getBoardTemp(monitor.rules.priority);
            if (boardTemp != monitor.temp) {
                monitor.temp = boardTemp;
                if (!flag) {
                    if (monitor.item != null) {
                        double d2 = monitor.item.temp;
                        if (boardTemp >= d2 || d2 - boardTemp >= monitor.item.delta) {
                            rebuild = true;
                        }
                    } else {
                        rebuild = true;
                    }
                } else {
                    rebuild = true;
                }
                flag = rebuild;
            }
            String thermalMode = mImpl.getThermalMode();
            // A mode change stops the update only when nothing else changed and the current rule's
            // mode text already contains the new mode; an unchanged mode with nothing else changed
            // also stops it.
            if (!Objects.equals(monitor.mode, thermalMode)) {
                monitor.mode = thermalMode;
                if (!flag && monitor.item != null && monitor.item.mode.contains(thermalMode)) {
                    return true;
                }
            } else if (!flag) {
                return true;
            }
            // warnItem is the rule that would match two degrees hotter; getRequesterState reports
            // it when no rule is active.
            monitor.warnItem = monitor.rules.findItem(Integer.toString(fpsOverride), boardTemp + 2,
                    thermalMode, monitor.reqFps, monitor.networkType, monitor.displayId,
                    monitor.foreground);
            FpsRule item = monitor.rules.findItem(Integer.toString(fpsOverride), boardTemp,
                    thermalMode, monitor.reqFps, monitor.networkType, monitor.displayId,
                    monitor.foreground);
            // The new request is acquired before the old handle is released, so the limit never
            // lapses during a switch; handle is set to -1 so applyLocked3 passes its handle check.
            // If no new request is made, the old handle is still released.
            if (cancelled || !Objects.equals(item, monitor.item)) {
                long oldHandle = monitor.handle;
                monitor.item = item;
                monitor.handle = -1;
                applyLocked3(monitor);
                cancelLocked3(oldHandle, monitor);
            }
        }
        return true;
    }
    
    public void reset() {
        synchronized (this) {
            mImpl.clearRules();
        }
    }
    
    public void dump(PrintWriter writer) {
        synchronized (this) {
            mImpl.dump(writer);
        }
    }
    
    /**
     * Returns 2 when the active rule asks for less than the app fps, 1 when only the warn rule
     * would, otherwise 0; a held rule is checked first even when it gives 0.
     */
    public int getRequesterState(int pid) {
        int reqFps = 0;
        synchronized (this) {
            Monitor monitor = mMonitors.get(pid);
            if (monitor != null) {
                TaggedLog.debug(TAG, "requester.appFps = " + monitor.appFps);
                if (monitor.item != null) {
                    TaggedLog.debug(TAG, "requester.item = " + monitor.item);
                    reqFps = (monitor.item.reqFps > 0
                            && monitor.item.reqFps < monitor.appFps) ? 2 : 0;
                } else if (monitor.warnItem != null) {
                    TaggedLog.debug(TAG, "requester.warnItem = " + monitor.warnItem);
                    reqFps = (monitor.warnItem.reqFps > 0
                            && monitor.warnItem.reqFps < monitor.appFps) ? 1 : 0;
                }
            } else {
                TaggedLog.debug(TAG, "requester = null");
            }
        }
        return reqFps;
    }
    
    @Override
    public void onProcessGone(int uid, int pid, String pkg) {
        // When the feature is unsupported, the secondary override is left in place.
        if (!RefreshRateRequester.isFeatureSupported()) {
            return;
        }
        RefreshRateManager.removeSecondaryOverride(pid);
        synchronized (this) {
            stopMonitor(pid);
        }
    }
    
    /**
     * Smallest reqFps among monitors holding a rule, or 0 if none; because 0 also means none so
     * far, a rule with reqFps 0 is replaced by the next rule found.
     */
    public int getMinFps() {
        int reqFps = 0;
        synchronized (this) {
            for (int i = 0; i < mMonitors.size(); i++) {
                FpsRule item = mMonitors.valueAt(i).item;
                if (item != null && (reqFps == 0 || reqFps > item.reqFps)) {
                    reqFps = item.reqFps;
                }
            }
        }
        return reqFps;
    }
    
    /**
     * Hooks into rate changes, process events, scene changes and, for the impl, network changes.
     */
    public void register() {
        RefreshRateManager.addRateListener(this);
        ListenerRegistry.addCustomListener(this);
        SceneListenerManager.getInstance().registerListener(this);
        ListenerRegistry.addNetworkListener(mImpl);
    }
    
    @Override
    public void onProcessForegroundChanged(int uid, boolean foreground, int pid, String pkg) {
        if (!enabled) {
            return;
        }
        synchronized (this) {
            if (foreground) {
                startMonitor(pkg, pid);
            } else {
                stopMonitor(pid);
            }
        }
    }
    
    /**
     * A pid of -1 matches every monitor in refreshMonitors.
     */
    public void refreshAll() {
        refreshMonitors(-1);
    }
    
    public void refreshMonitors(int pid) {
        if (!RefreshRateRequester.isFeatureSupported()) {
            return;
        }
        synchronized (this) {
            for (int i = 0; i < mMonitors.size(); i++) {
                Monitor monitor = mMonitors.valueAt(i);
                if (pid < 0 || monitor.pid == pid) {
                    scheduleUpdate(monitor.pid);
                }
            }
        }
    }
    
    /**
     * In 60 mode the rate is kept. Otherwise rates below 90 that divide 120 (30, 40, 60) become
     * 120 for dynamic packages, while 45 stays; a displayFps of 0 would throw ArithmeticException
     * from the modulo.
     */
    public int overrideFps(Monitor monitor, int displayFps) {
        int mode = UserFpsSetting.getInstance().getRefreshRateMode();
        if (mode == 60) {
            return displayFps;
        }
        if (displayFps < 90 && 120 % displayFps == 0
                && RefreshRateManager.isDynamicPkg(monitor.pkg, monitor.displayId)) {
            TaggedLog.debug(TAG,
                    String.format("Override displayFps=%d displayId=%d to 120 for LTPO",
                            displayFps, monitor.displayId));
            return 120;
        }
        return displayFps;
    }
    
    /**
     * Rules are replaced under the same lock that guards the monitors.
     */
    public void setRules(ArrayMap pkgSceneMap, ArrayList<String> pkgList, int priority) {
        synchronized (this) {
            mImpl.initRules(pkgSceneMap, pkgList, priority);
        }
    }
    
    /**
     * Per-pid record of the inputs last seen by handleMessage, which compares against them to
     * detect changes; a handle of 0 or less means no request is held.
     */
    private class Monitor {
        String pkg;
        AppFpsRules rules;
        int pid;
        int appFps;
        double temp;
        int reqFps = -1;
        String mode = "*";
        int networkType = -1;
        /**
         * The rule currently applied, or null when no rule matched.
         */
        FpsRule item;
        long handle;
        int foreground = -1;
        boolean flag = false;
        int displayFps = -1;
        FpsRule warnItem;
        int displayId = -1;
        
        Monitor(String pkg, int pid, AppFpsRules rules) {
            this.pkg = pkg;
            this.rules = rules;
            this.pid = pid;
        }
    }
}
