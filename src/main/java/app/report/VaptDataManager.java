/*
 * Coordinates VaPT sessions for game processes. VaptAllowList decides which packages take part,
 * and each started game pid gets a RunningGameBean held in gameBeans under lock. initialize parses
 * the allow-list config; the first time any package is allowed, it registers this object for
 * scene, process and fps callbacks. After that, fps changes reach the bean for that pid.
 * Foreground changes and process deaths are posted as messages 5 and 6 to a private handler
 * thread, which updates or removes the bean. Public entry points return 1 for success and -2 for a
 * rejected package, pid or channel.
 */
package app.report;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.vivo.garlavex.gamesdk.vapt.MemoryShareHelper;
import com.vivo.garlavex.gamesdk.vapt.VaptPolicy;

import app.BaseApplication;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.game.AppFpsStatusManager;
import app.game.GamePidTracker;
import app.game.GameSceneManager;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.pkg.PackageUtils;
import app.util.LogUtils;
import memory.MemoryDataConfigHelper;
import perf.metrics.ProcessInfo;
import performance.monitor.PerformanceMonitor;
import power.monitor.PowerMonitor;
import thermal2.ThermalMonitor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VaptDataManager implements Handler.Callback, SceneListenerManager.SceneListener, ProcessEventListener, AppFpsStatusManager.FpsListener {
    private final int defaultId;
    /**
     * Maps a pid, boxed to Integer, to its RunningGameBean. It is read and written only while
     * holding lock.
     */
    private final Map gameBeans;
    private Object lock;
    private Handler handler;
    private Looper looper;
    /**
     * Set to true once by initialize and never cleared. onStatusChanged and applyFrameRate drop
     * their input until it is true.
     */
    public boolean initialized;
    /**
     * Last fps reported per pid by onStatusChanged. It has its own monitor, apart from lock,
     * and initVapt later reads it back as the starting frame rate.
     */
    private SparseIntArray pidFps;


    /**
     * Starts with VaptPolicy disabled. HandlerThread.getLooper waits until the new thread's looper
     * exists, so the handler is bound to that thread and delivers messages to handleMessage there.
     */
    private VaptDataManager() {
        defaultId = -1;
        gameBeans = new HashMap();
        lock = new Object();
        initialized = false;
        pidFps = new SparseIntArray();
        VaptPolicy.get().disable();
        HandlerThread handlerThread = new HandlerThread("VaptDataManager");
        handlerThread.start();
        this.looper = handlerThread.getLooper();
        this.handler = new Handler(this.looper, this);
    }

    /**
     * Wraps the config from buildVaptConfigJson under key "110" and sends it to the game process
     * that GameSceneManager knows for pid. Nothing is sent if that process or its record is
     * missing, and no bean is needed.
     */
    private void replyVaptSysConfig(String pkgName, int pid) {
        JSONObject replyInfoObject = new JSONObject();
        JSONObject vaptInfoObj = buildVaptConfigJson(pkgName);
        try {
            replyInfoObject.put("110", vaptInfoObj);
            ProcessInfo innerProcessGame = GameSceneManager.getInstance().getGameProcess(pid);
            if (innerProcessGame != null &&
                    innerProcessGame.getRecord() != null) {
                innerProcessGame.getRecord().sendJson(replyInfoObject);
            }
        } catch (JSONException jsonException) {
            LogUtils.logDebug("VaptDataManager", "onRequestVaptSysConfig e = " + jsonException.getMessage());
        }
    }

    /**
     * Returns -2 unless the pid has a bean whose VaPT session is initialized. The level is scaled
     * by 1000, so a status of 60 becomes 60000.
     */
    private int setFrameRate(int pid, int level) {
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            if (runningGameBean == null || !runningGameBean.isVaptInitialized()) {
                return -2;
            }
            runningGameBean.setVaptLevel(level * 1000);
        }
        return 1;
    }

    private int setPowerMode(String pkgName, int pid, boolean enable) {
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            if (runningGameBean == null || !runningGameBean.isVaptInitialized()) {
                return -2;
            }
            // A fresh bean with only the power bit set (flags 16) carries this single change to
            // the running game.
            VaptConfigBean vaptConfigBean = new VaptConfigBean();
            vaptConfigBean.setPowerMode(enable ? 1 : 0, true);
            runningGameBean.onPolicyStateChanged(vaptConfigBean);
        }
        return 1;
    }

    private int setPerfMode(String pkgName, int pid, boolean enable) {
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            if (runningGameBean == null || !runningGameBean.isVaptInitialized()) {
                return -2;
            }
            // Same pattern as setPowerMode, but the performance bit (flags 32) is the one set.
            VaptConfigBean vaptConfigBean = new VaptConfigBean();
            vaptConfigBean.setPerfMode(enable ? 1 : 0, true);
            runningGameBean.onPolicyStateChanged(vaptConfigBean);
        }
        return 1;
    }

    private int setThermalMode(String pkgName, int pid, boolean enable) {
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            if (runningGameBean == null || !runningGameBean.isVaptInitialized()) {
                return -2;
            }
            // Same pattern again, with the thermal bit (flags 8) set.
            VaptConfigBean vaptConfigBean = new VaptConfigBean();
            vaptConfigBean.setThermalMode(enable ? 1 : 0, true);
            runningGameBean.onPolicyStateChanged(vaptConfigBean);
        }
        return 1;
    }

    /**
     * Each feature is "1" only when the package is allowed and its monitor reports support. Key
     * "1" is "1" when any feature is. Example: an allowed package with performance and power
     * support but no thermal yields {"1":"1","10":"0","11":"1","12":"1"}. A package that is not
     * allowed gets "0" everywhere.
     */
    private JSONObject buildVaptConfigJson(String pkgName) {
        boolean isPkgAllow = VaptAllowList.getInstance().isPackageAllowed(pkgName);
        JSONObject object = new JSONObject();
        int perfSupported = (isPkgAllow && PerformanceMonitor.getInstance().isVaptEnabled()) ? 1 : 0;
        int thermalSupported = (isPkgAllow && ThermalMonitor.getInstance().isEnabled()) ? 1 : 0;
        int powerSupported = (isPkgAllow && PowerMonitor.getInstance().isSupported()) ? 1 : 0;
        boolean allValueEnable = ((isPkgAllow) && ((perfSupported != 0) || (thermalSupported != 0) || (powerSupported != 0)));

        String isVaptEnable = allValueEnable ? "1" : "0";
        String isThermalSupported = thermalSupported != 0 ? "1" : "0";
        String isPowerSupported = powerSupported != 0 ? "1" : "0";
        String isPerfSupported = perfSupported != 0 ? "1" : "0";
        try {
            object.put("1", isVaptEnable);
            object.put("10", isThermalSupported);
            object.put("11", isPowerSupported);
            object.put("12", isPerfSupported);
        } catch (JSONException e) {
            LogUtils.logError("VaptDataManager", "createVpatConfigJsonObj error", e);
        }
        return object;
    }
    /**
     * The pid is looked up from the package name rather than passed in. All three modes are marked
     * as updates (flags 56), and onConfigChanged still requires an allowed package and an
     * initialized bean.
     */
    private void applyVaptConfig(String pkgName, boolean isThermal,boolean isPower,boolean isPerf){
        int pid = PackageUtils.getProcessPid(BaseApplication.getContext(), pkgName);
        VaptConfigBean vaptConfigBean = new VaptConfigBean();
        vaptConfigBean.setThermalMode(isThermal? 1: 0, true);
        vaptConfigBean.setPowerMode(isPower? 1: 0, true);
        vaptConfigBean.setPerfMode(isPerf? 1: 0, true);
        onConfigChanged(pkgName, pid, vaptConfigBean);
    }

    private static abstract class SingletonHolder {
        private static final VaptDataManager INSTANCE = new VaptDataManager();

        static VaptDataManager getInstance() {
            return SingletonHolder.INSTANCE;
        }
    }

    public static VaptDataManager getInstance() {
        return SingletonHolder.getInstance();
    }

    public void reset() {
    }

    /**
     * Runs on the handler thread after onProcessGone. If stopVapt already removed the bean, this
     * does nothing.
     */
    private void handleGameRemoved(Message message) {
        int pid = message.arg1;
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            if (runningGameBean != null) {
                runningGameBean.reset();
                this.gameBeans.remove(pid);
            }
        }
    }

    private void handleForegroundChanged(Message message) {
        int pid = message.arg1;
        // onProcessForegroundChanged encodes foreground as arg2 1 and background as 0.
        boolean isForeground = message.arg2 == 1;
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            if (runningGameBean != null) {
                if (isForeground) {
                    runningGameBean.onGameForeground();
                } else {
                    runningGameBean.onGameBackground();
                }
            }
        }
    }

    /**
     * True when the GamePidTracker snapshot has an entry for this pid.
     */
    private boolean isPidRegistered(int pid) {
        return GamePidTracker.getInstance().snapshot().get(pid) != null;
    }

    /**
     * Type 100 gives thermal data, 101 battery data and 102 performance data. An unknown pid or
     * type returns an empty string.
     */
    public String queryVaptInfo(int pid, int type) {
        String res = "";
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            if (runningGameBean != null) {
                switch (type) {
                    case 100:
                        res = runningGameBean.getThermalJson("1");
                        break;
                    case 101:
                        res = runningGameBean.getBatteryJson("1");
                        break;
                    case 102:
                        res = runningGameBean.getPerformanceJson("1");
                        break;
                    default:
                        res = "";
                        break;
                }
                LogUtils.logDebug("VaptDataManager", "queryVaptInfo " + type + " ;result = " + res);
                return res;
            }
            return res;
        }
    }

    /**
     * Only type 110 is answered, using the package resolved from uid and pid. Any other type
     * returns an empty string.
     */
    public String getVaptConfigJson(int uid, int pid,int type) {
        String result = "";
        switch (type) {
            case 110:
                result = buildVaptConfigJson(PackageUtils.getPackageNameByUid(BaseApplication.getContext(), uid, pid)).toString();
                break;
        }
        return result;
    }

    /**
     * Ignored until initialize has registered this object. Only a changed fps per pid is forwarded
     * to applyFrameRate.
     */
    @Override
    public void onStatusChanged(String pkgName, int pid, int fps, int isBackground, int frequencyThrottleCount,
                                int deviceTemperatureThrottleCount,int memoryLimitReachedThrottleCount, int cpuCycleBudgetThrottleCount) {
        if (!this.initialized) {
            return;
        }
        boolean isFpsUpdate;
        synchronized (this.pidFps) {
            int originalFps = this.pidFps.get(pid, -1);
            // Only a change in fps is forwarded. The first report always passes, because the
            // default is -1, unless the fps itself is -1.
            if (originalFps != fps) {
                this.pidFps.put(pid, fps);
                isFpsUpdate = true;
            } else {
                isFpsUpdate = false;
            }
        }
        // The stored value is kept even when the pid has no bean yet, so a later initVapt starts
        // from it.
        if (isFpsUpdate) {
            applyFrameRate(pkgName, pid, fps);
        }
    }

    /**
     * Thermal and power follow the switch, and performance is forced off. All three are marked as
     * updates, so the game receives all three values.
     */
    public void adbSwitchVapt(String pkgName, boolean isEnable) {
        LogUtils.logDebug("VaptDataManager", "adbSwitchVapt1_0 pkg:" + pkgName + ";isEnable" + isEnable);
        applyVaptConfig(pkgName, isEnable, isEnable, false);
    }

    /**
     * Only the allow list is cleared. Listeners stay registered and initialized stays true, but
     * every allow check fails until initialize adds entries again.
     */
    public void resetConfig() {
        VaptAllowList.getInstance().clear();
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean bean) {
    }

    /**
     * The "110" config query is answered before the allow check, so a package that is not allowed
     * still gets a reply, with every flag "0". Codes 100 to 102 need an allowed package and an
     * existing bean, and other codes are ignored.
     */
    public void dealWithGameRequest(String pkgName, int pid, String requestInfo) {
        if (TextUtils.isEmpty(requestInfo)) {
            return;
        }
        if (TextUtils.equals("110", requestInfo)) {
            replyVaptSysConfig(pkgName, pid);
            return;
        }
        boolean isWhiteListApp = VaptAllowList.getInstance().isPackageAllowed(pkgName);
        if (!isWhiteListApp) {
            return;
        }
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            LogUtils.logDebug("VaptDataManager", "dealWithGameRequest requestInfo = "
                    + requestInfo + ";runningGameBean = " + runningGameBean);
            if (runningGameBean != null) {
                switch (requestInfo) {
                    case "100":
                        runningGameBean.onRequestThermalInfo();
                        break;
                    case "101":
                        runningGameBean.onRequestPowerInfo();
                        break;
                    case "102":
                        runningGameBean.onRequestPerfReport();
                        break;
                }
            }
        }
    }

    /**
     * Message 5 updates the foreground state and message 6 removes a dead game. Other codes are
     * ignored, and false is always returned.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 5:
                handleForegroundChanged(message);
                break;
            case 6:
                handleGameRemoved(message);
                break;
        }
        return false;
    }

    /**
     * Delegates to MemoryDataConfigHelper without taking lock.
     */
    public String getShareMemConfig(int[] cmds, boolean isCmd) {
        String configResult = MemoryDataConfigHelper.getInstance().getDataInfo(cmds, isCmd);
        LogUtils.logDebug("VaptDataManager", "getShareMemConfig " + configResult);
        return configResult;
    }

    /**
     * Wraps the shared-memory fd for mapId in a ParcelFileDescriptor. The result is null when
     * fromFd throws.
     */
    public ParcelFileDescriptor getShareMemParcelFileDescriptor(int mapId) {
        ParcelFileDescriptor fileDescriptor;
        synchronized (this.lock) {
            int nativeFd = MemoryShareHelper.get().getSharedMemoryFd(mapId);
            fileDescriptor = null;
            try {
                fileDescriptor = ParcelFileDescriptor.fromFd(nativeFd);
            } catch (IOException exception) {
                LogUtils.logDebug("VaptDataManager", "getShareMemParcelFileDescriptor failed e = " + exception.getMessage());
            }
            LogUtils.logDebug("VaptDataManager", "getShareMemParcelFileDescriptor nativeFd = "
                    + nativeFd + ";parcelFileDescriptor = " + fileDescriptor);
        }
        return fileDescriptor;
    }

    /**
     * Dropping the stored fps means a new process that reuses this pid starts again from the
     * default. Removal is posted only if a bean exists, and it runs later on the handler thread.
     */
    @Override
    public void onProcessGone(int uid, int pid, String packageName) {
        synchronized (this.pidFps) {
            this.pidFps.delete(pid);
        }
        synchronized (this.lock) {
            if (this.gameBeans.get(pid) != null) {
                Message message = this.handler.obtainMessage(6);
                message.arg1 = pid;
                this.handler.sendMessage(message);
            }
        }
    }

    /**
     * The allow check comes first. For channels 1, 7 and 8, a status of 1 enables the mode and any
     * other value disables it. For 130 the status is the frame-rate level. Unknown channels return
     * -2.
     */
    public int dispatchVaptSetting(String pkgName, int pid, int channelType, int status) {
        if (!VaptAllowList.getInstance().isPackageAllowed(pkgName)) {
            return -2;
        }
        // channel types: 130 frame rate, 1 performance, 7 power, 8 thermal
        switch (channelType) {
            case 130:
                return setFrameRate(pid, status);
            case 1:
                return setPerfMode(pkgName, pid, status == 1);
            case 7:
                return setPowerMode(pkgName, pid, status == 1);
            case 8:
                return setThermalMode(pkgName, pid, status == 1);
        }
        return -2;
    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean isForeground, int pid, String packageName) {
        LogUtils.logDebug("VaptDataManager", "onForegroundActivitiesChanged isForeground " + isForeground + ";pkgName = " + packageName + ";pid = " + pid);
        if (!VaptAllowList.getInstance().isPackageAllowed(packageName)) {
            return;
        }
        synchronized (this.lock) {
            if (this.gameBeans.get(pid) != null) {
                Message message = this.handler.obtainMessage(5);
                message.arg1 = pid;
                message.arg2 = isForeground ? 1 : 0;
                this.handler.sendMessage(message);
            }
        }
    }

    /**
     * Dropped before initialize or when the pid has no bean. This is the path that onStatusChanged
     * uses to forward fps.
     */
    public void applyFrameRate(String pkg, int pid, int frameRate) {
        if (!this.initialized) {
            return;
        }
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            if (runningGameBean != null) {
                runningGameBean.setAppFps(frameRate);
            }
        }
    }

    /**
     * Returns -2 for a package that is not allowed and 1 otherwise, even on repeated calls. An
     * existing bean for the pid is reused, so initParam runs once per bean while initVapt(version)
     * runs on every call.
     */
    public int initVapt(String pkgName, int pid, int version) {
        LogUtils.logDebug("VaptDataManager", "handleVaptInit pkgName " + pkgName + ", pid" + pid);
        boolean isWhiteListApp = VaptAllowList.getInstance().isPackageAllowed(pkgName);
        if (!isWhiteListApp) {
            return -2;
        }
        // Seeds the bean with the last reported fps, or 60 when none was reported (-1) or the
        // value is not positive.
        int frameRate = 0;
        synchronized (this.pidFps) {
            frameRate = this.pidFps.get(pid, -1);
            if (frameRate <= 0) {
                frameRate = 60;
            }
        }
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            // Example: with no fps reported yet, the new bean starts at 60. Registration in
            // GamePidTracker is captured only at this moment.
            if (runningGameBean == null) {
                runningGameBean = new RunningGameBean(pkgName, pid);
                runningGameBean.initParam(isPidRegistered(pid), frameRate);
                this.gameBeans.put(pid, runningGameBean);
            }
            runningGameBean.initVapt(version);
        }
        return 1;
    }

    /**
     * Unlike the handler path, removal happens at once under lock. The result is 1 even when the
     * pid had no bean.
     */
    public int stopVapt(String pkgName, int pid) {
        if (!VaptAllowList.getInstance().isPackageAllowed(pkgName)) {
            return -2;
        }
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            if (runningGameBean != null) {
                runningGameBean.reset();
                this.gameBeans.remove(pid);
            }
        }
        return 1;
    }

    /**
     * Applies only to an allowed package whose bean has an initialized VaPT session. Otherwise it
     * logs and returns.
     */
    public void onConfigChanged(String pkgName, int pid, VaptConfigBean vaptConfigBean) {
        LogUtils.logDebug("VaptDataManager", "onChanged VaptConfigBean = " + vaptConfigBean);
        if (!VaptAllowList.getInstance().isPackageAllowed(pkgName)) {
            return;
        }
        synchronized (this.lock) {
            RunningGameBean runningGameBean = (RunningGameBean) this.gameBeans.get(pid);
            if (runningGameBean == null || !runningGameBean.isVaptInitialized()) {
                LogUtils.logWtf("VaptDataManager", "handleVaptStateChange but notInit");
                return;
            }
            runningGameBean.onPolicyStateChanged(vaptConfigBean);
        }
    }

    /**
     * parseConfig runs on every call, so entries accumulate. Listeners are registered only on the
     * first call after which some package is allowed. Example: a first call with value "0" parses
     * nothing and leaves this uninitialized, and a later call with "1" registers the listeners.
     */
    public void initialize(String initConfig, String switchInfo) {
        LogUtils.logDebug("VaptDataManager", "initialize name " + initConfig + ", value " + switchInfo);
        boolean isAnyAppAllow = VaptAllowList.getInstance().parseConfig(initConfig, switchInfo);
        if (!this.initialized) {
            LogUtils.logDebug("VaptDataManager", "isAnyAppAllow " + isAnyAppAllow + ";IS_ADD_DEBUG_CONFIG = false");
            if (isAnyAppAllow) {
                SceneListenerManager.getInstance().registerListener(this);
                ListenerRegistry.addCustomListener(this);
                AppFpsStatusManager.getInstance().addListener(this);
                LogUtils.logDebug("VaptDataManager", "initialize done");
                this.initialized = true;
            }
        }
    }


    /**
     * 判断 VaPT 功能是否可用（只要三项中任意一个子功能开启）。
     */
    public boolean isVaptEnabled() {
        boolean perfEnabled = PerformanceMonitor.getInstance().isVaptEnabled();
        boolean thermalEnabled = ThermalMonitor.getInstance().isEnabled();
        boolean powerSupported = PowerMonitor.getInstance().isSupported();
        // This does not consult the allow list, so it can be true while no package is allowed.
        return perfEnabled || thermalEnabled || powerSupported;
    }

    /**
     * 判断指定包名是否在游戏白名单中。
     */
    public boolean isGameWhitelisted(String packageName) {
        return PackageWhitelist.isGameAllowed(packageName);
    }

    /**
     * 判断指定应用（包名+UID）是否允许使用 VaPT 调节功能。
     * 需同时满足：
     * 1. VaPT 主开关开启（isVaptEnabled）
     * 2. 包名在 VaptAllowList 白名单中（isPackageAllowed）
     */
    public boolean isVaptEnabledFor(int uid, int pid) {
        // The package comes from uid and pid. The allow list is checked before the monitors are
        // queried.
        String pkg = PackageUtils.getPackageNameByUid(BaseApplication.getContext(), uid, pid);
        VaptAllowList allowList = VaptAllowList.getInstance();
        boolean appAllowed = allowList.isPackageAllowed(pkg);
        return appAllowed && isVaptEnabled();
    }

    /**
     * The package must pass PackageWhitelist's game check here. initVapt then still requires
     * VaptAllowList, so both lists must accept it before a bean is created.
     */
    public void notifyGameConnect(String packageName, int pid) {
        LogUtils.logDebug("VaptDataManager", "notifyGameConnect pkgName " + packageName + ";pid" + pid);
        if (isGameWhitelisted(packageName)) {
            initVapt(packageName, pid, 1);
        }
    }
}
