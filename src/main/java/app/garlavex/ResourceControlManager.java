/*
 * Keeps a per-package performance scene configuration for games and applies matching scheduler
 * settings as game processes come and go and report scene changes. Callbacks from process, screen,
 * config, freeform, frame-rate and polling listeners only post messages to a private handler on
 * one background looper. All state changes and policy calls run there one after another. Two locks
 * guard state that other threads also read: fgLock covers the game process map and the foreground
 * game pids, and configLock covers the configured package list and the foreground config pids.
 * onCreate must run first, because it assigns the controller fields the handler methods use.
 */
package app.garlavex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import app.base.BaseApplication;
import app.config.CommonGameManager;
import app.config2.ConfigManager;
import app.fps.UserFpsSetting;
import app.hang.HangMonitor;
import app.listener.Listeners;
import app.listener.ProcessListener;
import app.listener.ScreenListener;
import app.listener.UserPresentListener;
import app.network.NetworkMonitor;
import app.perf.GameBoostPolicy;
import app.perf.SchedController;
import app.reflect.VersionCompat;
import app.thread.ZalriNixManager;
import app.device.DeviceInfo;
import display.MessageDisplayManager;
import freeform.FreeformStatusManager;
import game.perf.GameSdkLog;
import game.perf.ThreadIdUtils;
import net.NetworkEvents;
import net.NetworkStats;
import pem.PemNotifier;
import polling.SysPollingManager;
import polling.SysStatus;
import scene.SceneBean;
import scene.SceneListenerManager;
import socket.ClientHandler;
import socket.NetOptServer;
import socket.ReceiverServer;
import stats.GameProcessInfo;
import stats.PerfStats;
import task.BackgroundThread;

import com.vivo.garlavex.common.RmsGatherManager;
import com.vivo.garlavex.gamesdk.config.GameSceneBean;
import com.vivo.garlavex.gamesdk.config.NormalConfigManager;
import com.vivo.garlavex.gamesdk.config.SceneConfigParser;
import com.vivo.garlavex.gamesdk.pem.DfpsManager;
import com.vivo.garlavex.modules.apppreview.AppPreviewManager;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceControlManager implements ProcessListener, ScreenListener, ConfigManager.ConfigListener,
        VersionCompat, FreeformStatusManager.SceneListener, UserFpsSetting.Listener,
        SysPollingManager.StatusListener, UserPresentListener {
    /**
     * Built when the class is first loaded, so BaseApplication must already be able to return a
     * context and activity manager at that point.
     */
    private static ResourceControlManager instance = new ResourceControlManager();// 单例对象
    /**
     * Every handle* method runs on this handler's looper thread, so those methods never run at the
     * same time as each other.
     */
    private SceneHandler handler;// 处理消息的handler
    private Context context;
    private ActivityManager activityManager;
    /**
     * Replaced as a whole on each config change message; it is only read on the handler thread
     * apart from dump.
     */
    private ArrayList<GameSceneBean.Performance.Model.Scene> sceneList = new ArrayList<>();// 配置信息
    /**
     * Package names of every config entry that has at least one subscene, the "common" entry
     * included; guarded by configLock.
     */
    private ArrayList<String> gamePackages = new ArrayList<>();// 游戏包名
    /**
     * Pids of connected game processes currently in the foreground; guarded by fgLock and handed
     * out as the live list by getFgGamePids.
     */
    private ArrayList<Integer> fgGamePids = new ArrayList<>();// 前台游戏pid列表
    /**
     * Pid most recently reported with real-foreground status 1, or -1 once it is cleared.
     */
    private int boostPid = -1;// 需要boost的游戏
    /**
     * Foreground pids whose package is in gamePackages; when this becomes empty, the default
     * subscene is applied again.
     */
    private ArrayList<Integer> fgConfigPids = new ArrayList<>();//需要场景处理的游戏
    /**
     * Connected game processes keyed by pid and filled by MSG_PROCESS_UPDATE; guarded by fgLock.
     */
    private SparseArray<GameProcessInfo> gameProcesses = new SparseArray<>();// 游戏信息对象列表
    /**
     * Maps a package name to its subscene names joined by commas, for example "1,1_60";
     * getSceneCmdList reads it from other threads, so it is a concurrent map.
     */
    private ConcurrentHashMap<String, String> sceneSubscenes = new ConcurrentHashMap<>();
    /**
     * Every configured pid that has reached the foreground at least once; a pid that is not in
     * this list counts as a cold start when it comes to the foreground.
     */
    private ArrayList<Integer> configPids = new ArrayList<>();
    /**
     * Only scene messages for this package are handled; it is set to "common" when no configured
     * pid remains in the foreground.
     */
    private String foregroundPackage = "";
    /**
     * The first subscene of the "common" config entry; it is applied at startup, at screen off and
     * whenever no configured game is in the foreground.
     */
    private GameSceneBean.Performance.Model.Scene.Subscene defaultSubscene;
    /**
     * Scene delay in milliseconds that is used when a subscene gives no positive cold or hot
     * delay.
     */
    private final int defaultDelay = 1 * 1000;
    private SchedController perfController;// 配置控制类
    private HangMonitor gameStateTracker;//游戏状态监控
    private ConfigManager configManager;// 配置信息管理类
    private PemNotifier boostController;
    private SceneListenerManager dataCollector;
    /**
     * Holds the subscene that was active at screen off, so the same one can be applied again on
     * user present; process removal sets it to the default.
     */
    private GameSceneBean.Performance.Model.Scene.Subscene lastSubscene;
    /**
     * The most recent scene request that reached handleGameSceneChange; freeform, power-save and
     * CPU-level changes replay it.
     */
    private GameSceneMessage lastGameMessage = null;
    /**
     * CPU load from the last poll that changed; it is written only from onStatus.
     */
    int lastLevel = 0;
    /** 性能数据接收处理线程 */
    private ReceiverServer resMonitor = null;
    /** 性能数据接收处理线程（PerfSdk） */
    private ReceiverServer perfSdkMonitor = null;
    /** 联网优化接收处理线程 */
    private NetOptServer netOptMonitor = null;
    /**
     * Whenever both locks are held at once, fgLock is taken first and configLock second, as in
     * onForegroundChanged and onProcessStateChanged; keeping this order avoids a deadlock.
     */
    private final Object fgLock = new Object();
    private final Object configLock = new Object();
    /**
     * Uses a dedicated looper, so the slow work done by the handler stays off the caller's thread.
     */
    private ResourceControlManager() {
        context = BaseApplication.getContext();
        activityManager = BaseApplication.getActivityManager();
        handler = new SceneHandler(BackgroundThread.looperFor("ResourceControlService"));
    }

    /**
     * Linear search that returns the first config entry whose packageName equals the argument, or
     * null when none matches or the list is empty; packageName must not be null.
     */
    private GameSceneBean.Performance.Model.Scene findScene(String packageName) {
        GameSceneBean.Performance.Model.Scene sceneModel = null;
        if (sceneList != null && sceneList.size() > 0) {
            int sceneSize = sceneList.size();
            for (int i = 0; i < sceneSize; i++) {
                GameSceneBean.Performance.Model.Scene tmpModel = sceneList.get(i);
                if (packageName.equals(tmpModel.packageName)) {
                    sceneModel = tmpModel;
                    break;
                }
            }
        }
        return sceneModel;
    }

    /**
     * Picks a subscene in two tiers. Entries named "<gameScene>_<refreshRate>" come first, and
     * entries named just gameScene are the fallback. Within a tier an entry qualifies when its
     * mode equals the current fps mode or is "-1", its quality equals the given quality or is -1,
     * and the current temperature is at or above its temp. A later qualifying entry replaces the
     * earlier one only if its temp is strictly higher. For example, scene "1", rate 60 and
     * temperature 40 with qualifying "1_60" entries at temp 0 and 35 gives the temp 35 entry. The
     * result is null when neither tier has a qualifying entry.
     */
    private GameSceneBean.Performance.Model.Scene.Subscene findSubscene(GameSceneBean.Performance.Model.Scene sceneModel, String gameScene, int refreshRate, int quality) {
        GameSceneBean.Performance.Model.Scene.Subscene subscene = null;
        // A local variable, separate from the field of the same name; it only holds the
        // fallback-tier candidate.
        GameSceneBean.Performance.Model.Scene.Subscene defaultSubscene = null;
        // Temperature and fps mode are read once per lookup, so every entry is compared against
        // the same readings.
        int curTemperature = DeviceInfo.getTemperatureInt();
        String curFpsMode = UserFpsSetting.getInstance().computeFpsMode();
        if (sceneModel != null && sceneModel.subscene != null) {
            StringBuilder subSceneBuilder = new StringBuilder(gameScene);
            subSceneBuilder.append("_");
            subSceneBuilder.append(refreshRate);
            for ( GameSceneBean.Performance.Model.Scene.Subscene perSubscene:
            sceneModel.subscene) {
                if (subSceneBuilder.toString().equals(perSubscene.sceneName)) {
                    // The null-candidate branch accepts the first entry that qualifies. The other
                    // branch accepts a later one only at a higher temp, so ties keep the earliest
                    // entry in list order.
                    if ((subscene == null
                                    && (curFpsMode.equals(perSubscene.mode) || "-1".equals(perSubscene.mode))
                                    && (quality == perSubscene.quality || perSubscene.quality == -1)
                                    && curTemperature >= perSubscene.temp)
                    || (subscene != null
                            && ("-1".equals(perSubscene.mode) || curFpsMode.equals(perSubscene.mode))
                            && ((quality == perSubscene.quality) || perSubscene.quality == -1)
                            && curTemperature >= perSubscene.temp && perSubscene.temp > subscene.temp)) {
                            subscene = perSubscene;
                    }
                } else if (gameScene.equals(perSubscene.sceneName)) {
                    if ((defaultSubscene == null
                            && (curFpsMode.equals(perSubscene.mode) || "-1".equals(perSubscene.mode))
                            && (quality == perSubscene.quality || perSubscene.quality == -1)
                            && curTemperature >= perSubscene.temp)
                            || (defaultSubscene != null
                            && ("-1".equals(perSubscene.mode) || curFpsMode.equals(perSubscene.mode))
                            && ((quality == perSubscene.quality) || perSubscene.quality == -1)
                            && curTemperature >= perSubscene.temp && perSubscene.temp > defaultSubscene.temp)) {
                        defaultSubscene = perSubscene;
                    }
                }
            }
        }
        // The exact name-with-rate match always wins over the plain scene-name match, whatever
        // their temps.
        if(subscene == null) {
            subscene = defaultSubscene;
        }
        return subscene;
    }
    public static ResourceControlManager getInstance() {
        return instance;
    }
    /**
     * Scans all subscenes named gameScene, and the last one with a positive delay for the kind of
     * start wins. Example: a cold start whose entry has colddelay 3000 gives 3000, and with
     * colddelay 0 it stays at 1000.
     */
    private int getSceneDelay(ArrayList<GameSceneBean.Performance.Model.Scene.Subscene> subscenes, String gameScene,boolean isCold) {
        int delay = defaultDelay;
        for (GameSceneBean.Performance.Model.Scene.Subscene perSubscene:
                subscenes) {
            if (gameScene.equals(perSubscene.sceneName)) {
                if(isCold && perSubscene.colddelay > 0) {
                    delay = perSubscene.colddelay;
                } else if(isCold == false && perSubscene.hotdelay > 0) {
                    delay = perSubscene.hotdelay;
                }

                GameSdkLog.logInfo("getSceneDelay isCold= " + isCold + ",colddelay = " + perSubscene.colddelay + ",hotdelay = " + perSubscene.hotdelay + ", delay=" + delay);
            }
        }
        return delay;
    }
    /**
     * Runs when the delayed retry from boostSurfaceFlinger fires; the thread lookup and boost are
     * posted to the shared background handler rather than done on the scene looper.
     */
    private void handleBoostHwBinder(Message msg) {
        int pid = msg.arg1;
        if (pid == -1) {
            return;
        }
        BackgroundThread.getHandler().post(() -> boostHwBinderThreads(pid));
    }
    /**
     * Sets lastGameMessage before any other check, so a later replay still works even if this pid
     * has left the foreground by then.
     */
    private void handleGameSceneChange(GameSceneMessage message) {
        if(message == null) {
            return;
        }
        lastGameMessage = message;
        String gameScene = message.sceneCmd;
        if (gameScene == null) {
            return;
        }
        int pid = message.pid;
        String packageName = message.packageName;
        int refreshRate = message.refreshRate;
        // Quality comes from the frame-rate tracker for this pid and is not part of the message.
        int quality = FrameRateTracker.getInstance().getQuality(pid);
        // Scene changes are applied only for pids that are in the foreground as connected games or
        // as configured packages.
        if (!(fgGamePids.contains(pid) || fgConfigPids.contains(pid))) {
            return;
        }
        GameSdkLog.logInfo("handleGameSceneChange pid = " + pid + ", packageName  = " + packageName
                + ",gameScene = " + gameScene);
        GameSceneBean.Performance.Model.Scene sceneModel = findScene(packageName);
        // Scene codes "5", "3" and "2" skip the subscene lookup; they drop the current boost and
        // start a new one.
        if ("5".equals(gameScene) || "3".equals(gameScene) || "2".equals(gameScene)) {
            perfController.releaseBoost();
            perfController.boost();
        } else {
            // A null result still goes to applySubscene when no subscene qualifies.
            GameSceneBean.Performance.Model.Scene.Subscene subscene = findSubscene(sceneModel, gameScene, refreshRate, quality);
            perfController.applySubscene(subscene);
        }
        // Process and thread commands from the package's config run for every scene code, the
        // boost codes included, but only when the package has a config entry.
        if (sceneModel != null) {
            perfController.runProcessCmd(pid, gameScene, sceneModel.processcmd);
            perfController.runThreadCmd(pid, gameScene, sceneModel.threadcmd);
        }
    }
    /**
     * msg.obj holds the status string, and "1" means on while anything else means off. The package
     * comes from the bundle and stays "" when there is no bundle. The network setting result is
     * sent to the net-opt server under key "1" as "1" or "0".
     */
    private void handleGameModeToggle(Message msg) {
        String status = (String)msg.obj;
        if (status == null) {
            return;
        }
        Bundle bundle = msg.getData();
        String packageName = "";
        if(bundle != null) {
            packageName = bundle.getString("package");
        }
        NetworkEvents.reportGameMode("1".equals(status) ? 1 : 0, packageName);
        boolean result = NetworkStats.updateTormeRo(context, packageName, "1".equals(status));
        if (netOptMonitor != null) {
            netOptMonitor.sendKeyValue("1", result ? "1" : "0");
        }
    }
    /**
     * Rebuilds gamePackages and sceneSubscenes from sceneList. If the list is empty,
     * sceneSubscenes is still cleared, but gamePackages and the system string keep their old
     * values.
     */
    private void refreshSceneConfig(boolean force) {
        sceneSubscenes.clear();
        if (sceneList != null && sceneList.size() > 0) {
            int sceneSize = sceneList.size();
            StringBuilder gamePackageNames = new StringBuilder();
            synchronized (configLock) {
                // gamePackages is cleared under configLock because process callbacks on other
                // threads read it under the same lock.
                gamePackages.clear();
            }
            for(int i = 0; i < sceneSize; i++) {
                GameSceneBean.Performance.Model.Scene perModel = sceneList.get(i);
                // An entry without subscenes is left out of gamePackages, so its package never
                // triggers the config path in handleProcessChange.
                if(perModel.subscene == null || perModel.subscene.size() == 0) {
                    continue;
                }
                // If more than one "common" entry exists, the last one decides the default
                // subscene.
                if ("common".equals(perModel.packageName)) {
                    defaultSubscene = perModel.subscene.get(0);
                } else if(perModel.isGame){
                    // Only entries marked as games are written to the system string, each followed
                    // by ":"; for example, packages a and b give "a:b:".
                    gamePackageNames.append(perModel.packageName);
                    gamePackageNames.append(":");
                }

                synchronized (configLock) {
                    gamePackages.add(perModel.packageName);
                }
                StringBuilder tmpScene = new StringBuilder();

                for(int j = 0; j < perModel.subscene.size(); j++) {
                    if (j > 0) {
                        tmpScene.append(",");
                    }
                    tmpScene.append(perModel.subscene.get(j).sceneName);
                }
                sceneSubscenes.put(perModel.packageName, tmpScene.toString());
            }
            // Only the first config load passes force, so a later reload does not override a
            // subscene that is already active.
            if(force) {
                perfController.applySubscene(defaultSubscene);
            }
            BaseApplication.putSystemString("perf_game_list", gamePackageNames.toString());
        }
    }
    /**
     * Handles a foreground or background change in two stages. The first stage, under fgLock,
     * updates fgGamePids for connected game processes and notifies scene 2 or 4 listeners for
     * visible ones. The second stage, under configLock, handles configured packages: it records
     * the foreground package and schedules a delayed scene message.
     */
    private void handleProcessChange(Message msg) {
        String packageName = null;
        int pid = 0;
        boolean foregroundActivities = false;
        Bundle bundle = msg.getData();
        if(bundle != null) {
            packageName = bundle.getString("package");
            pid = bundle.getInt("pid");
            foregroundActivities = bundle.getBoolean("foregroundActivities");
        }
        GameSdkLog.logInfo("handleProcessChange processName = " + packageName + ",foregroundActivities = " + foregroundActivities);
        if (packageName == null) {
            return;
        }
        // newGame is set only when a visible connected game comes to the foreground. It selects
        // the start scene code "7" instead of "0" below. stats carries the game's refresh rate
        // into the second stage.
        boolean newGame = false;
        PerfStats stats = null;
        synchronized (fgLock) {
            GameProcessInfo info = gameProcesses.get(pid);
            if (info != null) {
                if (foregroundActivities) {
                    if (!fgGamePids.contains(pid)) {
                        fgGamePids.add(pid);
                    }
                    GameSdkLog.logInfo("handleProcessChange mFgGameList.size =  " + fgGamePids.size());
                    if (info.isVisible()) {
                        newGame = true;
                        ClientHandler limiter = info.getLimiter();
                        if (limiter != null && limiter.processor != null) {
                            stats = limiter.processor.statData;
                        }
                        // The second argument passes false when the limiter has no processor
                        // stats.
                        NetworkStats.setGameState(context, true, stats == null ? false : stats.hasPackage);
                        GameSdkLog.logInfo("mNormalGameList onGameStarted collectNormalGameData " + packageName);
                        SceneBean sceneBean = new SceneBean();
                        sceneBean.setScene(2);
                        dataCollector.notifyScene(packageName, pid, sceneBean);
                    }
                } else {
                    fgGamePids.remove(Integer.valueOf(pid));
                    GameSdkLog.logInfo("mFgGameList.size() = " + fgGamePids.size());
                    if (info.isVisible()) {
                        SceneBean sceneBean = new SceneBean();
                        sceneBean.setScene(4);
                        dataCollector.notifyScene(packageName, pid, sceneBean);
                        NetworkStats.setGameState(context, false, false);
                    }
                }
            }
        }
        synchronized (configLock) {
            if (gamePackages.contains(packageName)) {

                if (foregroundActivities) {
                    foregroundPackage = packageName;
                    if (!fgConfigPids.contains(pid)) {
                        fgConfigPids.add(pid);
                    }
                    GameSdkLog.logInfo("mFgConfigList.size = " + fgConfigPids.size());
                    boolean isCold = false;
                    // The first foreground appearance of a pid since it was last removed counts as
                    // a cold start and may get a different delay from getSceneDelay.
                    if (!configPids.contains(pid)) {
                        isCold = true;
                        configPids.add(pid);
                    }
                    if (sceneList != null && sceneList.size() > 0) {
                        int sceneSize = sceneList.size();
                        GameSdkLog.logInfo("mSceneList.size = " + sceneSize);
                        for (int i = 0; i < sceneSize; i++) {
                            GameSceneBean.Performance.Model.Scene perModel = sceneList.get(i);
                            if (packageName.equals(perModel.packageName)) {
                                if(perModel.subscene != null && perModel.subscene.size() > 0) {
                                    // The scene message is delayed, so applying it is put off, and
                                    // it is handled only if the package is still foregroundPackage
                                    // when it fires.
                                    String gameScene = newGame ? "7" : "0";
                                    Message delayMsg = handler.obtainMessage(SceneHandler.COMM_GAME_FRAME_SCENE_CHANGE);
                                    Bundle delayBundle = new Bundle();
                                    delayBundle.putString("package", packageName);
                                    // Refresh rate 30 is used when there are no frame stats for
                                    // this pid.
                                    delayBundle.putInt("refreshRate", stats == null ? 30 : stats.refreshRate);
                                    delayMsg.obj = gameScene;
                                    delayMsg.arg1 = pid;
                                    delayMsg.setData(delayBundle);
                                    handler.sendMessageDelayed(delayMsg,getSceneDelay(perModel.subscene, gameScene,isCold));
                                }
                                // The game-mode broadcast goes out only when the value changes, so
                                // this call is a no-op when the state is the same.
                                sendGameModeStatus(perModel.isGame);
                                break;
                            }
                        }
                    }
                } else {
                    fgConfigPids.remove(Integer.valueOf(pid));
                    // The default subscene is restored only after the last configured pid leaves
                    // the foreground; other configured pids keep the current one.
                    if (fgConfigPids.size() == 0) {
                        foregroundPackage = "common";
                        perfController.applySubscene(defaultSubscene);
                        sendGameModeStatus(false);
                    }
                }
            }
        }
    }
    /**
     * Sends a broadcast limited to one app package, carrying the new boolean under "status", but
     * only when the value differs from gameModeActive.
     */
    private void sendGameModeStatus(boolean status) {
        if(gameModeActive != status) {
            gameModeActive = status;
            Intent intent = new Intent("com.vivo.abe.gamemode.status");
            intent.setPackage("com.bbk.appstore");
            intent.putExtra("status", gameModeActive);
            context.sendBroadcast(intent);
        }
    }
    /**
     * Cleans up after a process is gone. A known game process gets a scene 5 notification, with a
     * stats report attached if it was visible and has stats. The pid is then dropped from every
     * pid list, and game state and the default subscene are reset when the foreground lists become
     * empty.
     */
    private void handleProcessRemoved(Message message) {
        int pid = message.arg1;
        synchronized (fgLock) {
            if (gameProcesses.get(pid) != null) {
                GameProcessInfo process = gameProcesses.get(pid);
                SceneBean sceneBean = new SceneBean();
                sceneBean.setScene(5);
                if (process.isVisible()) {
                    sceneBean.setGaming(true);
                    ClientHandler limiter = process.getLimiter();
                    if (limiter != null) {
                        ClientHandler processor = limiter;
                        if (processor.processor != null) {
                            sceneBean.setExtra(
                                    PerfStats.buildReport(process.getPackageName(), processor.processor.statData, 1));
                        }
                    }
                }
                // The process uid is passed here, whereas handleProcessChange passes the pid in
                // the same position.
                dataCollector.notifyScene(process.getPackageName(), process.getUid(), sceneBean);
                gameProcesses.remove(pid);
            }
            if (fgGamePids.contains(pid)) {
                fgGamePids.remove(Integer.valueOf(pid));
                if (fgGamePids.size() == 0) {
                    NetworkStats.setGameState(context, false, false);
                }
            }
        }
        synchronized (configLock) {
            if (fgConfigPids.contains(pid)) {
                fgConfigPids.remove(Integer.valueOf(pid));
                if (fgConfigPids.size() == 0) {
                    foregroundPackage = "common";
                    perfController.applySubscene(defaultSubscene);
                    lastSubscene = defaultSubscene;
                    sendGameModeStatus(false);
                }
            }
            // Removing the pid from configPids makes a later process that gets the same pid count
            // as a cold start again.
            if (configPids.contains(pid)) {
                configPids.remove(Integer.valueOf(pid));
            }
        }
    }

    /**
     * Saves the active subscene before switching to the default, so handleUserPresent can apply it
     * again; visible foreground games receive scene 4.
     */
    private void handleScreenOff() {
        lastSubscene = SchedController.currentSubscene;
        perfController.applySubscene(defaultSubscene);
        synchronized (fgLock) {
            GameProcessInfo process;
            for (int i = 0; i < fgGamePids.size(); i++) {
                process = gameProcesses.get(fgGamePids.get(i));
                if (process == null) {
                    continue;
                }
                GameSdkLog.logInfo("handleScreenOff mFgGameList.size =  " + fgGamePids.size());
                if (process.isVisible()) {
                    SceneBean sceneBean = new SceneBean();
                    sceneBean.setScene(4);
                    dataCollector.notifyScene(process.getPackageName(), process.getUid(), sceneBean);
                }
            }
        }
    }
    /**
     * Applies the subscene that was saved at screen off or on process removal; visible foreground
     * games receive scene 2. Screen on alone does nothing, and only user present restores.
     */
    private void handleUserPresent() {
        perfController.applySubscene(lastSubscene);
        synchronized (fgLock) {
            GameProcessInfo process;
            for (int i = 0; i < fgGamePids.size(); i++) {
                process = gameProcesses.get(fgGamePids.get(i));
                if (process == null) {
                    continue;
                }
                GameSdkLog.logInfo("handleUserPresent mFgGameList.size =  " + fgGamePids.size());
                if (process.isVisible()) {
                    SceneBean sceneBean = new SceneBean();
                    sceneBean.setScene(2);
                    dataCollector.notifyScene(process.getPackageName(), process.getUid(), sceneBean);
                }
            }
        }
    }

    /**
     * Each server is created and started once; a second call leaves servers that already exist
     * alone.
     */
    private void startMonitors() {
        if (resMonitor == null) {
            resMonitor = new ReceiverServer(context, "resmon", 4);
            resMonitor.start();
        }
        if (perfSdkMonitor == null) {
            perfSdkMonitor = new ReceiverServer(context, "perfsdkmon", 25);
            perfSdkMonitor.start();
        }
        if (netOptMonitor == null) {
            GameSdkLog.logInfo("NetOptListen == null");
            netOptMonitor = new NetOptServer(context, "netopt", 1);
            netOptMonitor.start();
        }
    }
    /**
     * Looks for up to 3 threads of the given pid named "HwBinder:<pid>" and boosts each one with
     * the value "40".
     */
    private static void boostHwBinderThreads(int pid) {
        ArrayList<Integer> threadIds = ThreadIdUtils.getThreadIds(pid, String.format(Locale.US, "HwBinder:%d", pid), 3);
        if (threadIds != null) {
            for (int i = 0; i < threadIds.size(); i++ ) {
                SchedController.getInstance().boostThread(threadIds.get(i), "40");
            }
        }
    }
    /**
     * Boosts the main threads of surfaceflinger and of the composer service, the RenderEngine
     * thread of surfaceflinger, and the composer's HwBinder threads. A pid of -1 means the lookup
     * failed, and the per-thread lookups are skipped for it.
     */
    private void boostSurfaceFlinger() {
        int surfacePid = ThreadIdUtils.getMainThreadId("surfaceflinger");
        int composerPid = ThreadIdUtils.getMainThreadId(ThreadIdUtils.getComposerServiceName());
        SchedController.getInstance().boostThread(surfacePid, "40");
        SchedController.getInstance().boostThread(composerPid, "40");
        if (surfacePid != -1) {
            int id = ThreadIdUtils.getThreadId(surfacePid, "RenderEngine");
            if (id != -1) {
                SchedController.getInstance().boostThread(id, "40");
            }
        }
        if (composerPid != -1) {
            ArrayList<Integer> threadIds = ThreadIdUtils.getThreadIds(composerPid, String.format(Locale.US, "HwBinder:%d", composerPid), 3);
            if (threadIds != null) {
                for (int i = 0; i < threadIds.size(); i++) {
                    SchedController.getInstance().boostThread(threadIds.get(i), "40");
                }
            }
            // 未找到全部HwBinder线程时稍后重试
            if (threadIds != null && threadIds.size() != 3) {
                // The retry is posted once, 30 minutes later, with the composer pid; when the
                // lookup returned null there is no retry.
                Message msg = handler.obtainMessage(SceneHandler.BOOST_HWBINDER_THREADS);
                msg.arg1 = composerPid;
                handler.sendMessageDelayed(msg, 30 * 60 * 1000);
            }
        }
    }
    /**
     * Among game processes that are not visible, excluding the pid just added, the one with the
     * lowest pid is chosen. If there are none, backPid stays -1, the lookup returns null and
     * nothing is killed.
     */
    private void killBackgroundGame(int pid) {
        synchronized (fgLock) {
            int backPid = -1;
            for (int i = 0; i < gameProcesses.size(); i++) {
                int tmpPid = gameProcesses.keyAt(i);
                if (tmpPid != pid && !gameProcesses.get(tmpPid).isVisible()) {
                    if (backPid < 0 || backPid > tmpPid) {
                        backPid = tmpPid;
                    }
                }
            }
            if (activityManager != null && gameProcesses.get(backPid) != null) {
                activityManager.killBackgroundProcesses(gameProcesses.get(backPid).getPackageName());
            }
        }
    }
    /**
     * Writes every config entry, its subscenes with their fields, perfConfig and miniConfig arrays
     * separated by spaces, and the process and thread command items, one per line.
     */
    public void dump(PrintWriter writer) {
        for (GameSceneBean.Performance.Model.Scene per:
        sceneList) {
            String packageNmae = per.packageName;
            writer.append("#");
            writer.append(String.format("pkg=%s, isGame=%s, cmd=%s", packageNmae, per.isGame, per.cmd));
            writer.append(":\n");
            // A null subscene list is treated as empty, so entries without subscenes still print
            // their header and commands.
            for (GameSceneBean.Performance.Model.Scene.Subscene subscene :
                    per.subscene != null ? per.subscene
                            : new ArrayList<GameSceneBean.Performance.Model.Scene.Subscene>()) {


                writer.append(String.format("  subscene sceneName =%s, mCmd=%s,  quality =%d, mode=%s , temp =%d, colddelay=%d, hotdelay=%d", subscene.sceneName,subscene.mCmd, subscene.quality, subscene.mode, subscene.temp,subscene.colddelay,subscene.hotdelay));

                writer.append(":\n");
                writer.append("  perfConfig=[");

                if(subscene.perfConfig != null && subscene.perfConfig.length > 0) {
                    for(int z = 0;z < subscene.perfConfig.length ; z++) {
                        writer.print(subscene.perfConfig[z]);

                        if(z != subscene.perfConfig.length -1) {
                            writer.print(" ");
                        }
                    }

                }
                writer.print("]");
                writer.print("\n");

                writer.append("  miniConfig=[");

                if(subscene.miniConfig != null && subscene.miniConfig.length > 0) {
                    for(int z = 0;z < subscene.miniConfig.length ; z++) {
                        writer.print(subscene.miniConfig[z]);
                        if(z != subscene.miniConfig.length -1) {
                            writer.print(" ");
                        }

                    }

                }
                writer.print("]");
                writer.print("\n");
                if(subscene.item != null &&  subscene.item.size() > 0) {
                    int itemSize = subscene.item.size();
                    for(int j = 0; j < itemSize; j++) {
                        writer.print(subscene.item.get(j).toString());
                        writer.print("\n");
                    }
                }
            }
            if(per.processcmd != null &&per.processcmd.item != null && per.processcmd.item.size() > 0) {
                int itemSize = per.processcmd.item.size();
                for(int j = 0; j < itemSize; j++) {
                    writer.print(per.processcmd.item.get(j).toString());
                    writer.print("\n");
                }
            }

            if(per.threadcmd != null &&per.threadcmd.item != null && per.threadcmd.item.size() > 0) {
                int itemSize = per.threadcmd.item.size();
                for(int j = 0; j < itemSize; j++) {
                    writer.print(per.threadcmd.item.get(j).toString());
                    writer.print("\n");
                }
            }

        }
    }
    /**
     * The lock only guards reading the field; the caller gets the same list object that the
     * handler thread keeps changing, not a copy.
     */
    public ArrayList<Integer> getFgGamePids() {
        ArrayList<Integer> list;
        synchronized (fgLock) {
            list = fgGamePids;
        }
        return list;
    }
    /**
     * Always starts with the fixed codes "2,3,5,7" and then adds the package's configured subscene
     * names, for example "2,3,5,7,1,1_60"; an unknown package gets only the fixed codes.
     */
    public String getSceneCmdList(String packageName) {
        StringBuilder builder = new StringBuilder();
        builder.append("2,3,5,7");
        String values = sceneSubscenes.get(packageName);
        if (values != null) {
            builder.append(",");
            builder.append(values);
        }
        return builder.toString();
    }
    public GameProcessInfo getGameProcess(int pid) {
        synchronized (fgLock) {
            return gameProcesses.get(pid);
        }
    }
    /**
     * SparseArray keeps its keys in ascending order, so when several processes share a package the
     * lowest pid is returned; -1 means none was found.
     */
    public int getPidByPackage(String packageName) {
        if (packageName == null) {
            return -1;
        }
        synchronized (fgLock) {
            for (int i = 0; i < gameProcesses.size(); i++) {
                if (packageName.equals(gameProcesses.valueAt(i).getPackageName())) {
                    return gameProcesses.keyAt(i);
                }
            }
            return -1;
        }
    }
    public String isPackageConfigured(String packageName) {
        String res;
        synchronized (configLock) {
            res = Boolean.toString(gamePackages.contains(packageName));
        }
        return res;
    }
    /**
     * Order matters here: the controller fields are set before the monitors and listeners start,
     * because the first callbacks may already reach handler code that uses them. The persistent
     * property that marks the boosted game is cleared at startup.
     */
    public void onCreate() {

        GameSdkLog.logInfo("onCreate");
        GameBoostPolicy.getInstance().release();
        CommonGameManager.getInstance().init();
        NormalConfigManager.getInstance().register();
        MessageDisplayManager.getInstance().stop();
        configManager = ConfigManager.getInstance();
        perfController = SchedController.getInstance();
        gameStateTracker = HangMonitor.getInstance();
        boostController = PemNotifier.getInstance();
        dataCollector = SceneListenerManager.getInstance();
        gameStateTracker.init();
        startMonitors();
        SystemProperties.set("persist.vivo.huname", "");
        DfpsManager.getInstance().init();
        ProcessRegistry.getInstance().register();
        NetworkMonitor.getInstance().startListening();
        MtStateReporter.getInstance().register();
        Listeners.addWindowListener(this);
        Listeners.addScreenListener(this);
        Listeners.addUserPresentListener(this);
        // Config for this file name arrives through onConfigChanged and is parsed on the handler
        // thread; the first parsed load also applies the default subscene.
        configManager.registerListener("com_vivo_gw_control.xml", this);
        scheduleSurfaceBoost();
        AppPreviewManager.getInstance().init();
        PidPackageValueCache.getInstance().register();
        ZalriNixManager.getInstance().init();
        FreeformStatusManager.getInstance().register();
        FreeformStatusManager.getInstance().addListener(this);
        FrameRateTracker.getInstance().register();
        UserFpsSetting.getInstance().addListener(this);
        SysPollingManager.getInstance().register(this);
    }
    public boolean hasGameProcess(int pid) {
        boolean has;
        synchronized (fgLock) {
            has = gameProcesses.get(pid) != null;
        }
        return has;
    }
    /**
     * Last game-mode state that was broadcast; starting at false means the first broadcast happens
     * only when a game mode turns on.
     */
    private boolean gameModeActive = false;
    @Override
    public void onScreenChanged(boolean isOn) {
        GameSdkLog.logInfo("onScreenOnOff = " + isOn);
        handler.sendEmptyMessage(isOn ? SceneHandler.ON_SCREEN_ON : SceneHandler.ON_SCREEN_OFF);
    }


    /**
     * Only connected game pids and configured packages are forwarded; both locks are held so the
     * two lookups see one consistent state.
     */
    @Override
    public void onForegroundChanged(int uid, boolean foreground, int pid, String packageName) {
        synchronized (fgLock) {
            synchronized (configLock) {
                if (gameProcesses.get(pid) != null || gamePackages.contains(packageName)) {
                    sendProcessState(pid, packageName, foreground);
                }
            }
        }
    }
    /**
     * CPU load is compared as an int, so any change of one or more triggers a replay of the last
     * scene message.
     */
    @Override
    public void onStatus(@NonNull SysStatus newStatus) {
        int tmpLoad = newStatus.getCpuLoad();
        if (Math.abs(tmpLoad - lastLevel) >= 1) {
            lastLevel = tmpLoad;
            Message msg = handler.obtainMessage(SceneHandler.COMM_CPU_LEVEL_CHANGE);
            handler.sendMessage(msg);
        }
    }
    /**
     * Install status 1 is treated as the process leaving the foreground.
     */
    public void onPidPackageStatus(int pid, String packageName, int installStatus) {
        if (installStatus == 1) {
            sendProcessState(pid, packageName, false);
        }
    }
    /**
     * Only a non-null stream for the watched config file is forwarded; the handler parses it later
     * on its own thread.
     */
    @Override
    public void onConfigChanged(String filename, int status, InputStream input) {
        if (!(!"com_vivo_gw_control.xml".equals(filename) || input == null)) {
            Message message = handler.obtainMessage(SceneHandler.COMM_CONFIG_CHANGE);
            message.obj = input;
            handler.sendMessage(message);
        }
    }
    /**
     * The return value comes from the map as it is now, before the handler has processed the
     * message: 1 if the pid is a known game process and 0 if not.
     */
    public int sendRealFgState(int pid, int status) {
        Message msg = handler.obtainMessage(SceneHandler.MSG_GAME_REAL_FG);
        msg.arg1 = pid;
        // The status is boxed as an Integer; the MSG_GAME_REAL_FG case casts it back.
        msg.obj = status;
        handler.sendMessage(msg);
        synchronized (fgLock) {
            return gameProcesses.get(pid) != null ? 1 : 0;
        }
    }
    public void sendSceneChange(String gameScene, int refreshRate, int pid, String packageName) {
        Message msg = handler.obtainMessage(SceneHandler.COMM_GAME_SCENE_CHANGE);
        Bundle bundle = new Bundle();
        bundle.putString("package", packageName);
        bundle.putInt("refreshRate", refreshRate);
        msg.obj = gameScene;
        msg.arg1 = pid;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    /**
     * type 0 adds a process, 1 removes it and 2 adds it and starts a check; process may be null
     * only for type 1, since other types with null are dropped by the handler.
     */
    public void sendProcessUpdate(int type, int pid, GameProcessInfo process) {
        Message message = handler.obtainMessage(SceneHandler.MSG_PROCESS_UPDATE);
        message.obj = process;
        message.arg1 = pid;
        message.arg2 = type;
        handler.sendMessage(message);
    }
    public void onNetInfoReceive(String key, String value) {
        Message message = handler.obtainMessage(SceneHandler.MSG_NETINFO_RECEIVE);
        Bundle data = new Bundle();
        data.putString("key", key);
        data.putString("value", value);
        message.setData(data);
        GameSdkLog.logInfo("onNetInfoReceive  , key  = " + key + ",value = " + value);
        handler.sendMessage(message);
    }
    public void sendNetOpt(String status, int pid, String packageName) {
        Message msg = handler.obtainMessage(SceneHandler.MSG_NETOPT_REPORT);
        Bundle data = new Bundle();
        data.putString("package", packageName);
        msg.obj = status;
        msg.arg1 = pid;
        msg.setData(data);
        handler.sendMessage(msg);
    }
    /**
     * Despite its name, this callback queues a process-removed message for known or configured
     * pids. A specific daemon package clears the real-foreground boost of boostPid with status 0.
     * If the affected pid is the boosted one, the property is cleared.
     */
    @Override
    public void onProcessStateChanged(int uid, int pid, String packageName) {
        synchronized (fgLock) {
            synchronized (configLock) {
                if (gameProcesses.get(pid) != null || gamePackages.contains(packageName)) {
                    Message message = handler.obtainMessage(SceneHandler.COMM_PROCESS_REMOVED);
                    message.arg1 = pid;
                    message.obj = packageName;
                    handler.sendMessage(message);
                }
            }
        }
        if ("com.vivo.daemonService".equals(packageName) && boostPid > 0) {
            Message msg = handler.obtainMessage(SceneHandler.MSG_GAME_REAL_FG);
            msg.arg1 = boostPid;
            msg.obj = 0;
            handler.sendMessage(msg);
        } else if (boostPid == pid) {
            SystemProperties.set("persist.vivo.huname", "");
        }
        // A process change of the net-opt client's pid is reported as status "2", which
        // handleGameModeToggle treats as off.
        if (netOptMonitor != null && pid == netOptMonitor.pid) {
            sendNetOpt("2", pid, packageName);
        }
    }
    @Override
    public void onUserPresent() {
        handler.sendEmptyMessage(SceneHandler.USER_PRESENT);
    }
    @Override
    public void onFreeformChanged(boolean isFreeform) {
        Message message = handler.obtainMessage(SceneHandler.MSG_FREEFORM_CHANGED);
        message.obj = isFreeform;
        GameSdkLog.logInfo("onFreeformChanged  mLastGameMessage=" + lastGameMessage);
        handler.sendMessage(message);
    }
    @Override
    public void onPowerSaveTypeChanged() {
        Message msg = handler.obtainMessage(SceneHandler.MSG_POWER_SAVE_TYPE_CHANGED);
        handler.sendMessage(msg);
    }
    /**
     * Only queues type 1 updates, so the map is not changed while this loop walks it;
     * getGameProcess takes fgLock again, which Java allows because the lock is already held.
     */
    public void removeProcessesForPackage(int pid, String packageName) {
        synchronized (fgLock) {
            for (int i = 0; i < gameProcesses.size(); i++) {
                int tmpPid = gameProcesses.keyAt(i);
                if (tmpPid == pid || (getGameProcess(tmpPid) != null
                        && packageName.equals(getGameProcess(tmpPid).getPackageName()))) {
                    sendProcessUpdate(1, tmpPid, null);
                }
            }
        }
    }
    public void scheduleSurfaceBoost() {
        BackgroundThread.getHandler().post(() -> {
            boostSurfaceFlinger();
        });
    }
    /**
     * Calls from any thread end up in handleProcessChange on the handler thread.
     */
    public void sendProcessState(int pid, String packageName, boolean foregroundActivities) {
        Message message = handler.obtainMessage(SceneHandler.COMM_PROCESS_START);
        Bundle bundle = new Bundle();
        bundle.putString("package", packageName);
        bundle.putInt("pid", pid);
        bundle.putBoolean("foregroundActivities", foregroundActivities);
        message.setData(bundle);
        handler.sendMessage(message);
    }
    /**
     * Snapshot of one scene request; it is kept as lastGameMessage so it can be re-evaluated later
     * with fresh temperature, fps mode and quality.
     */
    public static class GameSceneMessage {
        public String sceneCmd;
        public int pid;
        public String packageName;
        public int refreshRate;

        public GameSceneMessage(int refreshRate, String packageName, String gameScene, int pid) {
            this.refreshRate = refreshRate;
            this.packageName = packageName;
            this.sceneCmd = gameScene;
            this.pid = pid;
        }
    }
    /**
     * Dispatches every queued message on the background looper; message codes run from 1000 to
     * 1015, with no 1016 or above in use.
     */
    private final class SceneHandler extends Handler {
        static final int USER_PRESENT = 1015;
        static final int ON_SCREEN_ON = 1003;
        static final int ON_SCREEN_OFF = 1002;
        static final int COMM_PROCESS_START = 1000;
        // 进程移除
        static final int COMM_PROCESS_REMOVED = 1001;
        // 场景更改
        static final int COMM_GAME_SCENE_CHANGE = 1004;
        // 配置文件更新
        static final int COMM_CONFIG_CHANGE = 1005;
        // 游戏进程列表更新
        static final int MSG_PROCESS_UPDATE = 1006;
        // 真实游戏前台切换
        static final int MSG_GAME_REAL_FG = 1008;
        // 网络信息更新消息
        static final int MSG_NETINFO_RECEIVE = 1009;
        // 游戏模式启动上报
        static final int MSG_NETOPT_REPORT = 1010;
        static final int BOOST_HWBINDER_THREADS = 1011;
        static final int COMM_GAME_FRAME_SCENE_CHANGE = 1007;
        static final int MSG_FREEFORM_CHANGED = 1012;
        static final int MSG_POWER_SAVE_TYPE_CHANGED = 1013;
        static final int COMM_CPU_LEVEL_CHANGE = 1014;

        /**
         * True only until the first config message is handled, which is when the default subscene
         * gets applied.
         */
        private boolean firstLoad = true;
        SceneHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // These three events all re-run the last scene request, because temperature, fps
                // mode or quality may now select a different subscene.
                case MSG_POWER_SAVE_TYPE_CHANGED:
                case COMM_CPU_LEVEL_CHANGE:
                case MSG_FREEFORM_CHANGED:
                    GameSdkLog.logInfo("MSG_FREEFORM_CHANGED  mLastGameMessage=" + lastGameMessage);
                    handleGameSceneChange(lastGameMessage);
                    break;
                case BOOST_HWBINDER_THREADS:
                    handleBoostHwBinder(msg);
                    break;
                case MSG_NETOPT_REPORT:
                    handleGameModeToggle(msg);
                    break;
                case MSG_NETINFO_RECEIVE:
                    Bundle data = msg.getData();
                    if(data == null) {
                        break;
                    }
                  String key = data.getString("key");
                  String value = data.getString("value");
                    GameSdkLog.logInfo("MSG_NETINFO_RECEIVE  , key  = " + key + ",value = " + value);
                  if (netOptMonitor != null) {
                    GameSdkLog.logInfo("MSG_NETINFO_RECEIVE  mNetOptListen != null");
                    netOptMonitor.sendKeyValue(key, value);
                  }
                    break;
                case MSG_GAME_REAL_FG:
                    int pid = msg.arg1;
                    int status;
                    GameSdkLog.logInfo("MSG_GAME_REAL_FG ");
                    // Unboxing assumes obj is an Integer, as set by sendRealFgState and
                    // onProcessStateChanged.
                    status = (Integer) msg.obj;
                    synchronized (fgLock) {
                        GameProcessInfo info = gameProcesses.get(pid);
                        if (info != null) {
                            ClientHandler limiter = info.getLimiter();
                            // Without a connected limiter the status is ignored, and boostPid and
                            // the property stay as they were.
                            if (limiter != null) {
                                limiter.sendKeyValue("3", Integer.toString(status));
                                boostController.report(info.getThreadCount(), status, info.getPackageName());
                                if (status == 1) {
                                    boostPid = pid;
                                    SystemProperties.set("persist.vivo.huname", info.getPackageName());
                                } else {
                                    boostPid = -1;
                                    SystemProperties.set("persist.vivo.huname", "");
                                }
                            }
                        }
                    }
                    break;
                case MSG_PROCESS_UPDATE:
                    GameProcessInfo proc = (GameProcessInfo)msg.obj;
                    // This return leaves handleMessage straight away; a null process is accepted
                    // only for type 1 removals.
                    if (proc == null && msg.arg2 != 1) {
                        return ;
                    }
                    pid = msg.arg1;

                    int type = msg.arg2;
                    synchronized (fgLock) {
                        if (type == 0) {
                            gameProcesses.put(pid, proc);
                            RmsGatherManager.getInstance().gather("connected_game", proc.getPackageName(), pid);
                            // Monitoring starts only the first time the pid enters fgGamePids, so
                            // repeated type 0 updates do not start it twice.
                            if(!fgGamePids.contains(pid)) {
                                fgGamePids.add(pid);
                                gameStateTracker.startMonitoring(proc.getPackageName(), pid);
                            }
                            GameSdkLog.logInfo("ADD_SERVER pid = " + pid + ", mNormalGameList  = " + gameProcesses.size());
                            // Once there are more than 25 entries, one background game is killed
                            // per add; the map entry itself goes away later through process
                            // removal.
                            if (gameProcesses.size() > 25) {
                                killBackgroundGame(pid);
                            }
                        } else if (type == 1) {
                            gameProcesses.remove(pid);
                            GameSdkLog.logInfo("REMOVE_SERVER pid = " + pid + ", mNormalGameList  = " + gameProcesses.size());
                        } else if (type == 2) {
                            gameProcesses.put(pid, proc);
                            ArrayList<Integer> extraInfo = new ArrayList<>();
                            extraInfo.add(proc.getSlot());
                            extraInfo.add(proc.getPidNum());
                            ZalriNixManager.getInstance().startCheckFor(pid, proc.getPackageName(),
                                    extraInfo);
                        }
                    }
                    break;
                case COMM_CONFIG_CHANGE:
                    InputStream input = (InputStream)msg.obj;
                    // The parsed list fully replaces the old config before refreshSceneConfig
                    // rebuilds the derived lists.
                    sceneList = SceneConfigParser.parseScenes(input);
                    refreshSceneConfig(firstLoad);
                    firstLoad = false;
                    break;
                case COMM_GAME_FRAME_SCENE_CHANGE:
                case COMM_GAME_SCENE_CHANGE:
                    String gameScene = (String)msg.obj;
                    int gamePid = msg.arg1;
                    // The default of 30 is used only when there is no bundle; a bundle without the
                    // key yields 0 from getInt.
                    int refreshRate = 30;
                    String packageName = null;
                    Bundle sceneBundle = msg.getData();
                    if(sceneBundle != null) {
                        packageName = sceneBundle.getString("package");
                        refreshRate = sceneBundle.getInt("refreshRate");
                    }
                    // Messages for a package other than the current foreground one are dropped,
                    // including delayed start messages that arrive after the user has switched
                    // away.
                    if(foregroundPackage.equals(packageName)) {

                        handleGameSceneChange(new GameSceneMessage(refreshRate,packageName,gameScene,gamePid));
                    }
                    break;
                case COMM_PROCESS_REMOVED:
                    handleProcessRemoved(msg);
                    break;
                case COMM_PROCESS_START:
                    handleProcessChange(msg);
                    break;
                case ON_SCREEN_OFF:
                    handleScreenOff();
                    break;
                // Screen on is only logged; restoring waits for USER_PRESENT.
                case ON_SCREEN_ON:
                    break;
                case USER_PRESENT:
                    handleUserPresent();
                    break;
                default:
                    break;
            }
        }
    }

}
