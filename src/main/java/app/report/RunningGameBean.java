/*
 * Tracks one running game process and relays its thermal, power and performance data.
 * onPolicyStateChanged and the foreground and background calls decide which monitors the bean is
 * registered with. Thermal and power register only at mode 1, performance and VAPT listening at
 * modes 1 to 3, and only while in the foreground. Each monitor update is stored under its own lock
 * and written to shared memory for the pid. Thermal and power updates also send a JSON report to
 * the game callback and the process record when something notable changed. initVapt with code 2
 * creates the shared memory, and release destroys it after unregistering everything.
 */
package app.report;

import android.os.Bundle;
import android.os.Trace;
import android.text.TextUtils;

import com.vivo.garlavex.gamesdk.mtservice.MtCallbackProxyManager;
import com.vivo.garlavex.gamesdk.vapt.MemoryShareHelper;
import com.vivo.garlavex.gamesdk.vapt.VaptPolicy;

import app.game.GameSceneManager;
import app.util.LogUtils;
import perf.metrics.ProcessInfo;
import performance.monitor.PerformanceBean;
import performance.monitor.PerformanceMonitor;
import power.monitor.PowerBean;
import power.monitor.PowerMonitor;
import thermal2.ThermalBean;
import thermal2.ThermalMonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class RunningGameBean implements
        ThermalMonitor.ThermalListener,
        PowerMonitor.PowerListener,
        PerformanceMonitor.ReportListener {
    private static final String TAG = "RunningGameBean";

    /**
     * Mode 1 is the only level that registers the thermal and power listeners, and it gates change
     * detection in onReport.
     */
    private static final int MODE_SIMPLE = 1;
    private static final int MODE_FULL = 2;

    /**
     * Repeated four times in the VAPT params string.
     */
    private static final int POLICY_SIMPLE_PERIOD = 5;

    private String packageName;
    private int gamePid;
    /**
     * -1 means not initialized; isVaptInitialized is true only for positive codes.
     */
    private int initCode = -1;
    private int appFps = -1;
    /**
     * Passed to VaptPolicy.startListen; setVaptLevel forwards changes through updatePeriod.
     */
    private int vaptLevel = 100000;
    /**
     * Separate locks let thermal, battery and performance updates proceed independently; each one
     * guards the matching data field and its last snapshot.
     */
    private final Object thermalLock = new Object();
    private final Object batteryLock = new Object();
    private final Object performanceLock = new Object();
    PerformanceBean performanceData;
    ThermalBean thermalData;
    /**
     * Snapshot from the last automatic thermal report, used as the base for the temperature change
     * check.
     */
    private ThermalBean lastThermalData;
    PowerBean batteryData;
    private PowerBean lastBatteryData;
    /**
     * Current modes, guarded by its own monitor.
     */
    final VaptConfigBean policyState = new VaptConfigBean();
    int vaptMode = -1;

    private boolean sharedMemoryEnabled = true;
    /**
     * Listeners are registered on a policy change only while this is true.
     */
    private boolean foreground = false;

    public RunningGameBean(String pkg, int pid) {
        packageName = pkg;
        gamePid = pid;
    }

    /**
     * Calls reset on each stored bean under its lock but keeps the references.
     */
    private void stopDataListeners() {
        synchronized (performanceLock) {
            if (performanceData != null) performanceData.reset();
        }
        synchronized (thermalLock) {
            if (thermalData != null) thermalData.reset();
        }
        synchronized (batteryLock) {
            if (batteryData != null) batteryData.reset();
        }
    }

    /**
     * Called from onReport right after performanceData is assigned; nowFps is rounded to the
     * nearest whole number.
     */
    private void writePerfData() {
        if (sharedMemoryEnabled) {
            MemoryShareHelper.get().writePerfDataSimple(gamePid,
                    performanceData.simplePeriod, performanceData.targetFps,
                    Math.round(performanceData.nowFps),
                    performanceData.cpuTime, performanceData.cpuLoad,
                    performanceData.cpuPerf, performanceData.gpuTime,
                    performanceData.gpuLoad, performanceData.gpuPerf);
        }
    }

    private void writeBatteryData() {
        if (sharedMemoryEnabled) {
            MemoryShareHelper.get().writeBatteryDataSimple(gamePid,
                    batteryData.getLastSampleCurrent(),batteryData.getVoltage(),
                    batteryData.getPower());
        }
    }

    /**
     * The temperature is scaled by 1000 and rounded, so 36.6 becomes 36600; the three integer
     * thresholds are also multiplied by 1000, so 45 becomes 45000.
     */
    private void writeThermalData() {
        if (sharedMemoryEnabled) {
            MemoryShareHelper.get().writeThermalDataSimple(gamePid,
                    toScaledInt(thermalData.getTemp()),
                    toScaledFromInt(thermalData.getTempDefLight()),
                    toScaledFromInt(thermalData.getTempDefMid()),
                    toScaledFromInt(thermalData.getTempDefHeavy()),
                    thermalData.getTempLevel());
        }
    }

    private int toScaledInt(double value) {
        return (int) Math.round(value * 1000);
    }

    private int toScaledFromInt(int value) {
        return value * 1000;
    }

    /**
     * Returns null before any data arrives. Otherwise key 1 carries the caller's flag ("0" for
     * automatic reports, "1" for requested ones), and keys 2-4, 10-13 and 20-23 hold the fps, cpu
     * and gpu fields as strings.
     */
    private JSONObject createPerformanceJson(String monitor_all) {
        synchronized (performanceLock) {
            if (performanceData == null) return null;
            JSONObject json = new JSONObject();
            try {
                json.put("1", monitor_all);
                json.put("2", "" + performanceData.targetFps);
                json.put("3", "" + performanceData.nowFps);
                json.put("4", "" + performanceData.fpsJankLevel);
                json.put("10", "" + performanceData.cpuBoundLevel);
                json.put("11", "" + performanceData.cpuTime);
                json.put("12", "" + performanceData.cpuLoad);
                json.put("13", "" + performanceData.cpuPerf);
                json.put("20", "" + performanceData.gpuBoundLevel);
                json.put("21", "" + performanceData.gpuTime);
                json.put("22", "" + performanceData.gpuLoad);
                json.put("23", "" + performanceData.gpuPerf);
            } catch (JSONException e) {
                LogUtils.logError(TAG, "createPowerJsonObj error", e);
            }
            return json;
        }
    }

    /**
     * Same null rule; holds the current, its level, the range times and the last sampled current.
     */
    private JSONObject createBatteryJson(String monitor_all) {
        synchronized (batteryLock) {
            if (batteryData == null) return null;
            JSONObject json = new JSONObject();
            try {
                json.put("1", monitor_all);
                json.put("2", "" + batteryData.getCurrent());
                json.put("3", "" + batteryData.getCurrentLevel());
                json.put("5", "" + batteryData.getAvgRangeTime());
                json.put("4", "" + batteryData.getMaxRangeTime());
                json.put("6", "" + batteryData.getLastSampleCurrent());
            } catch (JSONException e) {
                LogUtils.logError(TAG, "createPowerJsonObj error", e);
            }
            return json;
        }
    }

    /**
     * The temperature goes in unscaled as a double string, unlike the shared-memory copy.
     */
    private JSONObject createThermalJson(String monitor_all) {
        synchronized (thermalLock) {
            if (thermalData == null) return null;
            JSONObject json = new JSONObject();
            try {
                double data = thermalData.getTemp();
                json.put("1", monitor_all);
                json.put("2", "" + data);
                json.put("3", "" + thermalData.getTempLevel());
                json.put("4", "" + thermalData.getFpsLimitWarn());
                json.put("5", "" + thermalData.getCpuOfflineWarn());
            } catch (JSONException e) {
                LogUtils.logError(TAG, "createPowerJsonObj error", e);
            }
            return json;
        }
    }

    /**
     * Levels 1, 2 and 3 count as active; any other value, such as -1, turns performance listening
     * off.
     */
    private boolean isVaptLevelActive(int level) {
        return (level == MODE_SIMPLE) || (level == MODE_FULL) || (level == 3);
    }

    /**
     * Only mode 1 qualifies, so mode 2 keeps the power listener off.
     */
    private boolean isBatteryLevelOne(int level) {
        return level == MODE_SIMPLE;
    }

    private boolean isThermalLevelOne(int level) {
        return level == MODE_SIMPLE;
    }

    /**
     * Wraps the JSON under key "102" and sends it with code 8 to the callback proxy and to the
     * process record if one exists. The outer trace section is ended on the early return too,
     * keeping begin and end paired.
     */
    private void reportPerformance(String monitor_all) throws JSONException {
        Trace.beginSection("notifyPerfReportInfo");
        synchronized (performanceLock) {
            LogUtils.logDebug(TAG, "notifyPerfReportInfo mPerformanceBean = " + performanceData);
            if (performanceData == null) {
                Trace.endSection();
                return;
            }

            JSONObject json = new JSONObject();
            json.put("102", createPerformanceJson(monitor_all));
            Bundle bundle = new Bundle();
            bundle.putString("value", json.toString());
            Trace.beginSection("notifyPerfReportInfo_docallback");
            MtCallbackProxyManager.getInstance().dispatchNotify(gamePid, 8,
                    bundle);
            Trace.endSection();
            ProcessInfo processInfo = GameSceneManager.getInstance().getGameProcess(gamePid);
            if(processInfo != null && processInfo.getRecord() != null) {
                processInfo.getRecord().sendJson(json);
            }
            LogUtils.logDebug(TAG, "notifyPerfReportInfo done type = " + monitor_all);
        }
        Trace.endSection();
    }

    /**
     * Uses key "101". An automatic "0" report clones the data into lastBatteryData before
     * dispatching.
     */
    private void reportBattery(String monitor_all) throws JSONException {
        synchronized (batteryLock) {
            if (batteryData == null) return;
            JSONObject json = new JSONObject();
            json.put("101", createBatteryJson(monitor_all));
            Bundle bundle = new Bundle();
            bundle.putString("value", json.toString());
            if(TextUtils.equals(monitor_all, "0")) {
                lastBatteryData = batteryData.clone();
            }
            MtCallbackProxyManager.getInstance().dispatchNotify(gamePid, 8,
                    bundle);
            ProcessInfo processInfo = GameSceneManager.getInstance().getGameProcess(gamePid);
            if(processInfo != null && processInfo.getRecord() != null) {
                processInfo.getRecord().sendJson(json);
            }
        }
    }

    /**
     * Uses key "100". An automatic "0" report copies the data into lastThermalData, which becomes
     * the base for the next 0.5 change check.
     */
    private void reportThermal(String monitor_all) throws JSONException {
        synchronized (thermalLock) {
            if (thermalData == null) return;
            JSONObject json = new JSONObject();
            json.put("100", createThermalJson(monitor_all));
            Bundle bundle = new Bundle();
            bundle.putString("value", json.toString());
            if(TextUtils.equals(monitor_all, "0")) {
                lastThermalData = thermalData.copy();
            }
            MtCallbackProxyManager.getInstance().dispatchNotify(gamePid, 8,
                    bundle);
            ProcessInfo processInfo = GameSceneManager.getInstance().getGameProcess(gamePid);
            if(processInfo != null && processInfo.getRecord() != null) {
                processInfo.getRecord().sendJson(json);
            }
            LogUtils.logDebug(TAG, "notifyThermalInfo: " + json.toString());
        }
    }

    /**
     * On-demand report marked "1", so the saved snapshot is not updated.
     */
    public void onRequestPowerInfo() {
        LogUtils.logDebug(TAG, "onRequestPowerInfo...");
        try {
            reportBattery("1");
        } catch (JSONException e) {
            LogUtils.logDebug(TAG, "onRequestPowerInfo JSONException = " + e.getMessage());
        }
    }


    /**
     * On-demand thermal report marked "1", which leaves lastThermalData unchanged.
     */
    public void onRequestThermalInfo() {
        LogUtils.logDebug(TAG, "onRequestThermalInfo...");
        try {
            reportThermal("1");
        } catch (JSONException e) {
            LogUtils.logDebug(TAG, "onRequestThermalInfo JSONException = " + e.getMessage());
        }
    }

    /**
     * Only sections whose flag bit is set (0x8 thermal, 0x10 power, 0x20 perf) are examined, and
     * each acts only when its mode really changes. A changed mode registers the listener if the
     * game is in the foreground and the new mode qualifies, and unregisters it otherwise. For
     * example, thermal moving from 1 to 2 removes the thermal listener even in the foreground.
     */
    public void onPolicyStateChanged(VaptConfigBean policy) {
        int flags = policy.getFlags();
        synchronized (policyState) {
            if ((flags & 0x8) != 0) {
                int newMode = policy.getThermalMode();
                if (policyState.getThermalMode() != newMode) {
                    policyState.setThermalMode(policy.getThermalMode(), false);
                    if (foreground && isThermalLevelOne(policyState.getThermalMode())) {
                        ThermalMonitor.getInstance().addListener(this, getSharedPid());
                    } else {
                        ThermalMonitor.getInstance().removeListener(this);
                    }
                }
            }
            if ((flags & 0x10) != 0) {
                int newMode = policy.getPowerMode();
                if (policyState.getPowerMode() != newMode) {
                    policyState.setPowerMode(policy.getPowerMode(), false);
                    if (foreground && isBatteryLevelOne(policyState.getPowerMode())) {
                        PowerMonitor.getInstance().addListener(this);
                    } else {
                        PowerMonitor.getInstance().removeListener(this);
                    }
                }
            }

            if ((flags & 0x20) != 0) {
                int newMode = policy.getPerfMode();
                if (policyState.getPerfMode() != newMode) {
                    policyState.setPerfMode(policy.getPerfMode(), false);
                    // Modes 1 to 3 start VAPT listening with the current vaptLevel, appFps and
                    // fixed params, then hand this bean and the pid to
                    // PerformanceMonitor.onPerformance. The else branch makes the same calls
                    // onGameBackground uses.
                    if (foreground && isVaptLevelActive(policyState.getPerfMode())) {
                        VaptPolicy.get().startListen(gamePid, vaptLevel, getAppFps(),
                                getVaptPolicyParams());
                        PerformanceMonitor.getInstance().onPerformance(this, getSharedPid());
                    } else {
                        VaptPolicy.get().stopListen(gamePid);
                        PerformanceMonitor.getInstance().onPerformanceReport(this);
                    }
                }
            }
        }
    }

    public void reset() {
        release();
    }

    /**
     * Only a different value reaches VaptPolicy, so repeating the same level does nothing.
     */
    public void setVaptLevel(int waterLevel) {
        if (vaptLevel != waterLevel) {
            vaptLevel = waterLevel;
            VaptPolicy.get().updatePeriod(gamePid, waterLevel);
        }
    }

    /**
     * Only a changed fps is forwarded to VaptPolicy.
     */
    public void setAppFps(int fps) {
        if (appFps != fps) {
            appFps = fps;
            VaptPolicy.get().updateTargetFps(gamePid, fps);
        }
    }

    /**
     * A repeated code is ignored. Shared memory is created only when the code changes to 2;
     * another positive code marks VAPT initialized without creating memory.
     */
    public void initVapt(int code) {
        LogUtils.logDebug(TAG, "vaptInit initCode " + code);
        if (code != initCode) {
            initCode = code;
            if (code == 2) {
                MemoryShareHelper.get().createSharedMemory(packageName, gamePid);
            }
        }
    }

    /**
     * Order: mark uninitialized, reset the modes, unregister everything, reset stored data, then
     * destroy shared memory. An initCode of 0 or below is left as it is.
     */
    public void release() {
        if (initCode > 0) {
            initCode = -1;
        }
        synchronized (policyState) {
            policyState.reset();
        }
        onGameBackground();
        stopDataListeners();
        MemoryShareHelper.get().destroySharedMemory(gamePid);
    }

    /**
     * The game pid serves as this listener's id.
     */
    @Override
    public int getId() {
        return gamePid;
    }

    /**
     * The first update, while thermalData is null, always reports. Later updates report when the
     * temp level, the fps limit warning or the cpu offline warning changes, or when the
     * temperature differs by 0.5 or more from the last automatic report. With a last report of
     * 40.2, a new 40.6 does not report but 40.7 does. Shared memory is written on every update.
     */
    @Override
    public void onThermalUpdated(ThermalBean data) {
        LogUtils.logDebug(TAG, "onChanged data = " + data);
        if (data == null) {
            return;
        }
        synchronized (thermalLock) {
            boolean isNotify = thermalData == null;
            if (thermalData != null) {
                if (thermalData.getTempLevel() != data.getTempLevel() ||
                        data.getFpsLimitWarn() !=  thermalData.getFpsLimitWarn() ||
                        thermalData.getCpuOfflineWarn() != data.getCpuOfflineWarn()) {
                    isNotify = true;
                }
                if (lastThermalData != null &&
                        Math.abs(lastThermalData.getTemp()-data.getTemp()) >= 0.5) {
                    isNotify = true;
                }
            }
            thermalData = data;
            writeThermalData();
            if (isNotify) {
                try {
                    reportThermal("0");
                } catch (Exception e) {
                    LogUtils.logDebug(TAG, "notifyThermalInfo exception:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Reports on the first update and whenever the current level changes; shared memory is written
     * every time.
     */
    @Override
    public void onPowerUpdate(PowerBean data) {
        LogUtils.logDebug(TAG, "onChanged data = " + data);
        if (data == null) {
            return;
        }
        synchronized (batteryLock) {
            boolean isNotify = false;
            if (batteryData == null || batteryData.getCurrentLevel() != data.getCurrentLevel()) {
                isNotify = true;
            }
            batteryData = data;
            writeBatteryData();
            if (isNotify) {
                try {
                    reportBattery("0");
                } catch (Exception e) {
                    LogUtils.logDebug(TAG, "notifyThermalInfo exception:" + e.getMessage());
                }
            }
        }
    }

    /**
     * The policy monitor is released before the performance lock is taken, so the two are never
     * held together here. Every non-null report is stored and written to shared memory whatever
     * the mode.
     */
    @Override
    public void onReport(PerformanceBean data) {
        LogUtils.logDebug(TAG, "onChanged PerformanceBean:" + data);
        if (data == null) {
            return;
        }

        int perf_state;
        synchronized (policyState) {
            perf_state = policyState.getPerfMode();
        }
        synchronized (performanceLock) {
            boolean isNotify = false;
            if (perf_state == MODE_SIMPLE ) {
                if (performanceData == null
                        || performanceData.cpuBoundLevel != data.cpuBoundLevel
                        || performanceData.gpuBoundLevel != data.gpuBoundLevel
                        || performanceData.fpsJankLevel != data.fpsJankLevel) {
                    isNotify = true;
                }
                LogUtils.logDebug(TAG, "onChanged isNotify = " + isNotify + ";mPerformanceBean " + performanceData);
            }
            performanceData = data;
            writePerfData();
        }
    }

    /**
     * Returns an empty string before any data arrives; otherwise the flat JSON without the outer
     * key used by reports.
     */
    public String getPerformanceJson(String monitor_all) {
        JSONObject json = createPerformanceJson(monitor_all);
        return json == null ? "" : json.toString();
    }

    public String getBatteryJson(String monitor_all) {
        JSONObject json = createBatteryJson(monitor_all);
        return json == null ? "" : json.toString();
    }

    public String getThermalJson(String monitor_all) {
        JSONObject json = createThermalJson(monitor_all);
        return json == null ? "" : json.toString();
    }

    public int getSharedPid() {
        return gamePid;
    }

    public int getAppFps() {
        return appFps;
    }

    /**
     * Yields "1 5 5 5 5".
     */
    public String getVaptPolicyParams() {
        return "1 " + POLICY_SIMPLE_PERIOD + " " + POLICY_SIMPLE_PERIOD
                + " " + POLICY_SIMPLE_PERIOD + " " + POLICY_SIMPLE_PERIOD;
    }

    /**
     * Only stores the values. Listeners are not registered and VaptPolicy is not told about the
     * fps until a foreground call, or a later setAppFps with a different value.
     */
    public void initParam(boolean isFore, int fps) {
        LogUtils.logDebug(TAG, "initParam isFore " + isFore + ", appFps " + fps);
        foreground = isFore;
        appFps = fps;
    }

    public boolean isVaptInitialized() {
        return initCode > 0;
    }

    /**
     * Unregisters from all monitors and VAPT whatever the mode, then resets stored data. The
     * policy modes are kept so onGameForeground can register again from them.
     */
    public void onGameBackground() {
        Trace.beginSection("RunningGameBean.onGameBackground");

        foreground = false;

        VaptPolicy.get().stopListen(gamePid);
        ThermalMonitor.getInstance().removeListener(this);
        PowerMonitor.getInstance().removeListener(this);
        PerformanceMonitor.getInstance().onPerformanceReport(this);
        stopDataListeners();

        Trace.endSection();
    }


    /**
     * Registers according to the stored modes while holding their monitor, so a concurrent policy
     * change cannot interleave. Example: thermal 1, power 2 and perf 3 register thermal and perf
     * but not power.
     */
    public void onGameForeground() {
        Trace.beginSection("RunningGameBean.onGameForeground");

        foreground = true;
        synchronized (policyState) {
            if (isThermalLevelOne(policyState.getThermalMode())) {
                ThermalMonitor.getInstance().addListener(this, getSharedPid());
            }
            if (isBatteryLevelOne(policyState.getPowerMode())) {
                PowerMonitor.getInstance().addListener(this);
            }
            if (isVaptLevelActive(policyState.getPerfMode())) {
                VaptPolicy.get().startListen(gamePid, vaptLevel, getAppFps(),
                        getVaptPolicyParams());
                PerformanceMonitor.getInstance().onPerformance(this, getSharedPid());
            }
        }

        Trace.endSection();
    }

    /**
     * On-demand performance report marked "1".
     */
    public void onRequestPerfReport() {
        LogUtils.logDebug(TAG, "onRequestPerfReport...");
        try {
            reportPerformance("1");
        } catch (JSONException e) {
            LogUtils.logDebug(TAG, "onRequestPerfReport JSONException = " + e.getMessage());
        }
    }

}
