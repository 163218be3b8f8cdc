/*
 * Answers game applications' JSON queries about frame interpolation and relays their switch
 * requests. It combines configured gears from MelteLioInterConfigManager, per-package switch
 * settings from FrameInterSwitchManager and frame rates from MemcManager. Running games are
 * tracked per pid in gamesByPid, created lazily when a configured package is queried and dropped
 * when the process is gone. Queries arrive through handleAppInfo, which pushes replies via
 * NotifyTool, or through getPhoneInfo, which returns the reply string. Once configuration has
 * loaded, setting changes recompute every tracked game and push the switch state only where it
 * flipped. Frame-rate changes are broadcast to every process in GamePidTracker's snapshot.
 */
package meltelio;

import android.text.TextUtils;
import android.util.SparseArray;

import app.BaseApplication;
import app.game.GamePidTracker;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.pkg.PackageUtils;
import app.util.LogUtils;

import com.vivo.garlavex.gamesdk.notify.NotifyTool;
import com.vivo.garlavex.modules.namelist.NameList;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import memc.MemcManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MelteLioInterManager implements FrameInterSwitchManager.SettingsListener, MemcManager.FpsListener, ProcessEventListener {
    private MelteLioInterManager() {
    }

    private void registerListeners() {
        synchronized (this) {
            // Registration needs loaded configuration, and initialized makes repeated
            // applySettings or reloadSettings calls register only once.
            if (!MelteLioInterConfigManager.getInstance().isLoaded() || this.initialized) {
                return;
            }
            ListenerRegistry.addCustomListener(this);
            FrameInterSwitchManager.getInstance().addListener(this);
            MemcManager.getInstance().addListener(this);
            this.initialized = true;
        }
    }

    private String stateToString(InterpolationState interpolationState) {
        // Formats as current:alternate, e.g. 60 and 120 give "60:120"; null gives an empty string.
        return interpolationState == null ? "" : interpolationState.getCurrentFps() + ":" + interpolationState.getAlternateFps();
    }

    private void requestSwitch(int pid, String pkg, boolean open) {
        LogUtils.logDebug("MelteLioInterManager", "dealRequestOpenClose " + pkg + " " + (open ? "open" : "close"));
        int gear = MelteLioInterConfigManager.getInstance().getGear(pkg);
        // A gear of 0 or less means the package has no configuration, so neither opening nor
        // closing sends anything.
        if (gear <= 0) {
            LogUtils.logInfo("MelteLioInterManager", "requestSwitchState no suitable configGear");
            return;
        }
        if (open) {
            // Opening requests the configured gear without checking whether it is already on.
            FrameInterSwitchManager.getInstance().requestSwitchState(pkg, gear);
        } else {
            // Closing requires a tracked game that is currently enabled; only then is gear 0
            // requested.
            if (!isSwitchOn(pid)) {
                LogUtils.logWtf("MelteLioInterManager", "Illegal request:MelteLioSwitch already closed");
                return;
            }
            FrameInterSwitchManager.getInstance().requestSwitchState(pkg, 0);
        }
    }

    /**
     * Creates a record only for a package with a positive configured gear, seeding its current
     * gear from the switch settings; unconfigured packages get null and nothing is cached, so each
     * later query checks configuration again.
     */
    private RunningGame getOrCreateGame(int pid, String pkg) {
        RunningGame game;
        // Lock order is gamesByPid, then the settings map inside getGameSwitchState, the same
        // order refreshGame follows under onSettingsChanged.
        synchronized (this.gamesByPid) {
            game = (RunningGame) this.gamesByPid.get(pid);
            if (game == null) {
                int gear = MelteLioInterConfigManager.getInstance().getGear(pkg);
                if (gear > 0) {
                    game = new RunningGame(pkg, pid, gear, FrameInterSwitchManager.getInstance().getGameSwitchState(pkg));
                    this.gamesByPid.put(pid, game);
                }
            }
        }
        return game;
    }

    public static MelteLioInterManager getInstance() {
        return InstanceHolder.get();
    }

    private boolean getInterpolatedSwitchState(String pkg, int uid, int pid) {
        RunningGame game = getOrCreateGame(pid, pkg);
        LogUtils.logDebug("MelteLioInterManager", "getInterpolatedSwitchState " + pkg + " melteLioInterRunningGame " + game);
        // True only when a game is tracked and its current gear equals its positive configured
        // gear.
        return game == null ? false : game.isEnabled();
    }

    /**
     * Builds the reply for getPhoneInfo; values are strings such as "true", and an unknown action,
     * a missing action key or unparsable JSON all give an empty string.
     */
    private String buildResponse(int pid, int uid, String pkg, String raw) {
        try {
            String action = new JSONObject(raw).getString("action");
            if ("isSupport".equals(action)) {
                return new JSONObject().put("isSupport", "" + isSupportInterpolated(pkg, uid, pid)).toString();
            }
            if ("getSwitchState".equals(action)) {
                return new JSONObject().put("switchState", "" + getInterpolatedSwitchState(pkg, uid, pid)).toString();
            }
            if ("getState".equals(action)) {
                return new JSONObject().put("state", stateToString(getInterpolatedState(pkg, uid, pid))).toString();
            }
            return "";
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Re-reads the package's current gear and notifies the game only when enabled flips; e.g.
     * target 2 with the setting moving from 0 to 2 turns false into true and pushes "true".
     */
    private void refreshGame(Integer num, RunningGame runningGame) {
        boolean wasEnabled = runningGame.isEnabled();
        runningGame.setCurrentGear(FrameInterSwitchManager.getInstance().getGameSwitchState(runningGame.getPkg()));
        if (wasEnabled != runningGame.isEnabled()) {
            notifySwitchChange(runningGame.getPkg(), runningGame.getPid(), runningGame.isEnabled());
        }
    }

    private boolean isSupportInterpolated(String pkg, int uid, int pid) {
        LogUtils.logDebug("MelteLioInterManager", "isSupportInterpolated " + pkg);
        return MelteLioInterConfigManager.getInstance().isInterpolationSupported(pkg);
    }

    /**
     * This and the push methods below wrap the reply JSON as a string under both keys "201" and
     * "107", the two types getPhoneInfo accepts, and dispatch it to the pid with type 32.
     */
    private void notifyState(String pkg, int uid, int pid) {
        try {
            JSONObject objectState = new JSONObject();
            objectState.put("state", stateToString(getInterpolatedState(pkg, uid, pid)));
            JSONObject objectData = new JSONObject();
            objectData.put("201", objectState.toString());
            objectData.put("107", objectState.toString());
            NotifyTool.dispatchJsonCallback(pid, objectData, 32);
        } catch (JSONException e) {
            LogUtils.logError("MelteLioInterManager", "onAppRequestSupport failed", e);
        }
    }

    private void notifySupport(String pkg, int uid, int pid) {
        String supportString = "" + isSupportInterpolated(pkg, uid, pid);
        JSONObject objectIS = new JSONObject();
        try {
            objectIS.put("isSupport", supportString);
            JSONObject objectData = new JSONObject();
            objectData.put("201", objectIS.toString());
            objectData.put("107", objectIS.toString());
            NotifyTool.dispatchJsonCallback(pid, objectData, 32);
        } catch (JSONException e) {
            LogUtils.logError("MelteLioInterManager", "onAppRequestSupport failed", e);
        }
    }

    private void notifySwitchState(String pkg, int uid, int pid) {
        // Looking up the switch state also creates and caches the game record when the package is
        // configured.
        String switchBool = "" + getInterpolatedSwitchState(pkg, uid, pid);
        try {
            JSONObject objectSw = new JSONObject();
            objectSw.put("switchState", switchBool);
            JSONObject objectData = new JSONObject();
            objectData.put("201", objectSw.toString());
            objectData.put("107", objectSw.toString());
            NotifyTool.dispatchJsonCallback(pid, objectData, 32);
        } catch (JSONException e) {
            LogUtils.logError("MelteLioInterManager", "onAppRequestSupport failed", e);
        }
    }

    private boolean isSwitchOn(int pid) {
        synchronized (this.gamesByPid) {
            RunningGame runningGame = (RunningGame) this.gamesByPid.get(pid);
            // Untracked pids count as off.
            if (runningGame == null) {
                return false;
            }
            return runningGame.isEnabled();
        }
    }

    @Override // meltelio.FrameInterSwitchManager.SettingsListener
    public void onSettingsChanged() {
        // Runs on FrameInterSwitchManager's worker thread; the lock is held across every refresh
        // and push, so games cannot be added or removed mid-iteration.
        synchronized (this.gamesByPid) {
            this.gamesByPid.forEach((BiConsumer<Integer, RunningGame>) (n, r) -> refreshGame(n, r));
        }
    }

    @Override // memc.MemcManager.FpsListener
    public void onFpsChanged(int dfps) {
        int dfpsEnh = MemcManager.getInstance().getAlternateFps();
        LogUtils.logDebug("MelteLioInterManager", "onInterpolatedFPSChanged dfpsInterpol " + dfps + " valFpsInterpol " + dfpsEnh);

        SparseArray runningGames = GamePidTracker.getInstance().snapshot();
        JSONObject objectState = new JSONObject();
        JSONObject objectData = new JSONObject();
        // A non-positive rate reports "0:0" whatever the alternate rate is; otherwise e.g. 60 and
        // 120 give "60:120".
        String stateEcoFps = dfps <= 0 ? "0:0" : dfps + ":" + dfpsEnh;
        // The payload is built once before the loop, so a JSON failure returns before anything is
        // dispatched.
        try {
            objectState.put("state", stateEcoFps);
            objectData.put("201", objectState.toString());
            objectData.put("107", objectState.toString());
        } catch (JSONException e) {
            LogUtils.logError("MelteLioInterManager", "onInterpolatedFPSChanged notify failed", e);
            return;
        }
        for (int i = 0; i < runningGames.size(); i++) {
            // Snapshot keys are used as pids, so every process in it gets the same payload,
            // whether or not gamesByPid tracks it.
            NotifyTool.dispatchJsonCallback(runningGames.keyAt(i), objectData, 32);
        }
    }

    public void handleAppInfo(int pid, int uid, String pkg, String info) {
        LogUtils.logDebug("MelteLioInterManager", "dealWithAppInfo " + pkg + " " + uid + " " + pid + " info " + info);
        if (TextUtils.isEmpty(info)) {
            return;
        }
        try {
            JSONObject objectData = new JSONObject(info);
            String action = objectData.getString("action");

            // The checks are separate ifs, but action holds one value, so at most one branch runs.
            if ("isSupport".equals(action)) {
                notifySupport(pkg, uid, pid);
            }
            if ("getState".equals(action)) {
                notifyState(pkg, uid, pid);
            }
            if ("getSwitchState".equals(action)) {
                notifySwitchState(pkg, uid, pid);
            }
            if ("setSwitchState".equals(action) && objectData.has("switchState")) {
                // Only the exact string "true" opens; any other value, including "TRUE", requests
                // closing.
                requestSwitch(pid, pkg, "true".equals(objectData.getString("switchState")));
            }
        } catch (JSONException e) {
            LogUtils.logError("MelteLioInterManager", "dealWithAppInfoFailed", e);
        }
    }

    /**
     * Reads the global rates from MemcManager; the arguments only appear in the log, so every
     * caller gets the same values.
     */
    public InterpolationState getInterpolatedState(String pkg, int uid, int pid) {
        int dfpsInterpol = MemcManager.getInstance().getCurrentFps();
        int valFpsInterpol = MemcManager.getInstance().getAlternateFps();
        InterpolationState interpolationState = new InterpolationState(dfpsInterpol, valFpsInterpol);
        LogUtils.logDebug("MelteLioInterManager", "getInterpolatedState " + pkg + " " + interpolationState);
        return interpolationState;
    }

    @Override
    public void onProcessGone(int uid, int pid, String pkg) {
        synchronized (this.gamesByPid) {
            // Removing the record means a later process reusing the pid starts again from the
            // current settings.
            this.gamesByPid.remove(pid);
        }
    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean foreground, int pid, String pkg) {
    }

    public String getPhoneInfo(int type, int uid, int pid, String extraInfo) {
        // The package is resolved from uid and pid rather than passed in by the caller.
        String pkg = PackageUtils.getPackageNameByUid(BaseApplication.getContext(), uid, pid);
        LogUtils.logDebug("MelteLioInterManager", pkg + " getPhoneInfo type " + type + " extraInfo " + extraInfo);
        // Only types 107 and 201 are answered; any other type gets an empty string.
        if (type != 107 && type != 201) {
            return "";
        }
        return buildResponse(pid, uid, pkg, extraInfo);
    }

    public void notifySwitchChange(String pkg, int pid, boolean enabled) {
        // An empty package or a non-positive pid sends nothing.
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        String switchBool = "" + enabled;
        if (pid <= 0) {
            return;
        }
        JSONObject objectSw = new JSONObject();
        try {
            objectSw.put("switchState", switchBool);
            JSONObject objectData = new JSONObject();
            objectData.put("201", objectSw.toString());
            objectData.put("107", objectSw.toString());
            NotifyTool.dispatchJsonCallback(pid, objectData, 32);
        } catch (JSONException e) {
            LogUtils.logError("MelteLioInterManager", "onFrameInterpolationSwitchChange notify failed", e);
        }
    }

    /**
     * Maps pid to RunningGame; every access synchronizes on the map itself.
     */
    private final Map gamesByPid;
    /**
     * Read and set only inside registerListeners under the instance's own monitor.
     */
    private boolean initialized;

    private abstract static class InstanceHolder {
        /**
         * Built on first getInstance; class initialization guarantees a single instance across
         * threads.
         */
        private static final MelteLioInterManager instance = new MelteLioInterManager();
        static MelteLioInterManager get() {
            return instance;
        }
    }
    /**
     * Creates the record ahead of any query so later setting changes are tracked and pushed for
     * this pid; does nothing for an unconfigured package.
     */
    public void preloadGame(String pkg, int pid) {
        getOrCreateGame(pid, pkg);
    }
    {
        // The instance initializer runs before the private constructor body, so the map exists
        // before anything can use the instance.
        this.gamesByPid = new HashMap();
        this.initialized = false;
    }

    public void applySettings(NameList.Configs.MelteLioInterSettings.List settings) {
        // Parsing must come first because registerListeners does nothing until configuration
        // reports loaded.
        MelteLioInterConfigManager.getInstance().parseSettings(settings);
        registerListeners();
    }

    public void reloadSettings() {
        // Re-initializing configuration first lets registration proceed if it had not happened
        // yet.
        MelteLioInterConfigManager.getInstance().init();
        registerListeners();
    }
}
