/*
 * Decides which performance subscene from a parsed scene configuration to apply for each game
 * process, and hands it to RscBooster together with the scene's per-process and per-thread
 * commands. Listener callbacks from process, screen, config, polling and scene-state sources
 * mostly just post a message. SceneHandler then does the work on one background looper, so scene
 * decisions happen one at a time. Connected game processes, foreground pids and configured pids
 * live in lists guarded by processLock and sceneLock, and lastGameMessage is re-applied whenever a
 * watched condition changes. initializeManagers must run first, because resourceController,
 * statsCollector and the other collaborators are only assigned there.
 */
package app.game;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.SparseArray;

import com.vivo.garlavex.common.RmsGatherManager;
import com.vivo.garlavex.gamesdk.config.GameSceneBean.Performance.Model.Scene;
import com.vivo.garlavex.gamesdk.config.GameSceneBean.Performance.Model.Scene.Subscene;
import com.vivo.garlavex.gamesdk.config.NormalConfigLoader;
import com.vivo.garlavex.gamesdk.config.SceneConfigParser;
import com.vivo.garlavex.gamesdk.pem.DfpsController;
import com.vivo.garlavex.modules.apppreview.AppPreviewLoader;
import com.vivo.garlavex.modules.sched.config.GameMultiWinConfigManager;

import app.BaseApplication;
import app.config.ConfigManager;
import app.device.DeviceInfo;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.zalrinix.ZalriNixManager;
import app.fps.UserFpsSetting;
import app.welvanex.WelvaNexManager;
import app.gamelist.CommonGameManager;
import app.tormero.NetFacade;
import app.tormero.WifiGameHelper;
import app.gamesdk.GameSdkLog;
import app.gamesdk.ProcessUtils;
import app.game.session.BaseSession;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.listener.ScreenListener;
import app.listener.UserPresentListener;
import app.sytaro.SytaRoStatusManager;
import app.sched.MonsterPlusSched;
import app.shell.PerfBoostManager;
import app.shell.RscBooster;
import app.signal.SignalMonitor;
import app.thread.BackgroundThread;
import app.util.SdkChecks;
import meltelio.MelteLioInterManager;
import freeform.FreeformStatusManager;
import memc.MemcManager;
import display.MessageDisplayManager;
import perf.metrics.PerfStats;
import perf.metrics.ProcessInfo;
import pem.PemClient;
import sys.polling.SysPollingManager;
import sys.polling.SysPollingSnapshot;
import thermal.ThermalFpsAdjuster2;
import socket.server.NetOptServer;
import socket.server.ReceiverSocketServer;
import socket.server.SocketJsonHandler;
import app.touch.TouchOptimizeManager;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callbacks that arrive from outside the handler only inspect shared state under the locks and
 * post to handler; the matching work runs in SceneHandler.handleMessage. The polling, SytaRo
 * scene, scene-state and foreground listeners are attached per game by registerFlaggedListeners.
 * They are detached again when no configured game remains in the foreground.
 */
public class GameSceneManager implements ProcessEventListener, ScreenListener,
        ConfigManager.ConfigListener, SdkChecks, FreeformStatusManager.FreeformListener, UserFpsSetting.FpsListener,
        SysPollingManager.SysPollingListener, UserPresentListener, SytaRoStatusManager.SceneChangeListener,
        SytaRoStatusManager.SceneStateListener, SytaRoStatusManager.ForegroundListener, MemcManager.FpsListener {

    /**
     * Message codes dispatched by SceneHandler. Codes 1001, 1011 and 1015 are also handled there
     * but are written as bare literals, so a new constant must not reuse them.
     */
    private static final int MSG_PROCESS_CHANGE = 1000;
    private static final int MSG_SCREEN_OFF = 1002;
    private static final int MSG_SCREEN_ON = 1003;
    private static final int MSG_SCENE_REFRESH_RATE_CHANGED = 1004;
    private static final int MSG_CONFIG_FILE_CHANGED = 1005;
    private static final int MSG_PROCESS_LIST_CHANGED = 1006;
    private static final int MSG_PROCESS_DELAY_APPLY_SCENE = 1007;
    private static final int MSG_GAME_REAL_FG = 1008;
    private static final int MSG_NETINFO_RECEIVE = 1009;
    private static final int MSG_SEND_GAMEMODE_FLAG = 1010;
    private static final int MSG_FREEFORM_CHANGE = 1012;
    private static final int MSG_POWER_STATE_CHANGED = 1013;
    private static final int MSG_FPS_CHANGED = 1014;
    private static final int MSG_SCENE_CONDITION_CHANGED1 = 1016;
    private static final int MSG_SCENE_CONDITION_CHANGED2 = 1017;
    private static final int MSG_SCENE_CONDITION_CHANGED3 = 1018;
    private static final int MSG_SCENE_FOREGROUND_CHANGE = 1019;
    private static final int MSG_CLASS_EXCUTIVE_GAME = 1020;
    /**
     * Delay in milliseconds that getSceneDelay returns when no matching subscene gives a positive
     * cold or hot delay.
     */
    private static final int DEFAULT_SCENE_DELAY = 1000;
    /**
     * Built eagerly when the class is initialised. The constructor reads the application context
     * and obtains the named looper, so BaseApplication must be ready by then.
     */
    private static GameSceneManager INSTANCE = new GameSceneManager();
    /**
     * Parsed configuration, replaced as a whole on each MSG_CONFIG_FILE_CHANGED and searched
     * linearly by package name.
     */
    private ArrayList sceneList = new ArrayList();
    /**
     * Package names of scenes that have at least one subscene, including the special common and
     * commonGame entries. Guarded by sceneLock; onProcessGone and onProcessForegroundChanged read
     * it under that lock.
     */
    private ArrayList scenePackages = new ArrayList();
    /**
     * Boxed pids of connected game processes currently in the foreground, guarded by processLock.
     * Removals go through Integer.valueOf so that ArrayList.remove(Object) runs, not remove(int
     * index).
     */
    private ArrayList foregroundGames = new ArrayList();
    /**
     * Pid last reported with status 1 through MSG_GAME_REAL_FG, or -1 after a status other than 1.
     */
    private int realFgPid = -1;
    /**
     * Boxed pids of foreground processes whose package is configured or is a common game, guarded
     * by sceneLock. When it becomes empty, the common scene is reapplied and game mode is switched
     * off.
     */
    private ArrayList configPids = new ArrayList();
    /**
     * Connected game processes keyed by pid, guarded by processLock. Entries are added and removed
     * only on the handler thread, through MSG_PROCESS_LIST_CHANGED and process death.
     */
    private SparseArray gameProcesses = new SparseArray();
    /**
     * Maps a package to its subscene names joined with a leading comma, for example ",a,b". It is
     * a concurrent map, so buildSubsceneList reads it from any thread without sceneLock.
     */
    private ConcurrentHashMap pkgSubsceneNames = new ConcurrentHashMap();
    /**
     * Pids that have already had a foreground scene scheduled. A pid not yet in here counts as a
     * cold start when the delay is picked, and it is dropped again when the process dies.
     */
    private ArrayList configHandledPids = new ArrayList();
    /**
     * Package whose delayed scene message is still wanted: MSG_PROCESS_DELAY_APPLY_SCENE is
     * ignored unless its package equals this. Holds "commonGame" for the fallback scene and
     * "common" once no configured pid is in the foreground.
     */
    private String currentPkg = "";
    private final int defaultDelay = 1000;
    private Context context;
    private ActivityManager activityManager;
    private ConfigManager resourceCtrl;
    private SceneHandler handler;
    private RscBooster resourceController;
    private WelvaNexManager cpuMonitor;
    private PemClient powerManager;
    private SceneListenerManager statsCollector;
    /**
     * First subscene of the "common" scene, applied whenever no game scene should be active; null
     * until a config containing that scene is loaded.
     */
    private Subscene commonSubscene;
    /**
     * The "commonGame" scene used for packages without their own entry; isCommonGamePackage
     * returns false while it is null.
     */
    private Scene commonGameScene;
    /**
     * Last message given to applyGameScene, stored before its scene code is checked.
     * Condition-change messages and user presence re-apply it.
     */
    private SceneMessage lastGameMessage = null;
    /**
     * Subscene reapplied on user presence when no game message exists. It is saved on screen off
     * and reset to the common subscene when the last configured pid dies.
     */
    private Subscene lastSubscene;
    /**
     * Last GPU frequency seen by onSnapshot; a change of at least 1 posts MSG_FPS_CHANGED.
     */
    int lastFps = 0;
    /**
     * Socket servers created once by startMonitors. netOptListener also receives forwarded network
     * info and game-mode results.
     */
    private ReceiverSocketServer resMonitor = null;
    private ReceiverSocketServer perfSdkMonitor = null;
    private NetOptServer netOptListener = null;
    /**
     * Lock order is processLock then sceneLock wherever both are held, as in onProcessGone and
     * onProcessForegroundChanged; new code that nests them must keep that order.
     */
    private final Object processLock = new Object();
    private final Object sceneLock = new Object();
    /**
     * Last game-mode state broadcast; broadcastGameMode compares against it so that only changes
     * are sent.
     */
    private boolean gameModeActive;
    /**
     * Last temperature seen by onSnapshot while useShellTemp is set; a move of at least 0.1 posts
     * MSG_FPS_CHANGED.
     */
    double lastLoad = 0;
    /**
     * Set by selectSubscene from the scene in use; tells onSnapshot to watch temperature instead
     * of GPU frequency.
     */
    private boolean useShellTemp = false;
    /**
     * Set when a forced game comes to the foreground, and cleared when refreshMode returns 1.
     * While it is set, onProcessForegroundChanged forwards every foreground change to the
     * class-game handler.
     */
    private boolean thermalPolicyEnabled = false;

    /**
     * All handler work runs on the looper named ResourceControlService, so methods called only
     * from SceneHandler never run concurrently with each other.
     */
    private GameSceneManager() {
        this.context = BaseApplication.getContext();
        this.activityManager = BaseApplication.getActivityManager();
        this.handler = new SceneHandler(BackgroundThread.getNamedLooper("ResourceControlService"));
    }

    /**
     * Sends only on a state change: two configured games coming to the foreground back to back
     * with isGame true produce one broadcast. setPackage limits the intent to a single receiving
     * package.
     */
    private void broadcastGameMode(boolean isEnabled) {
        if (gameModeActive != isEnabled) {
            gameModeActive = isEnabled;
            Intent intent = new Intent("com.vivo.abe.gamemode.status");
            intent.setPackage("com.bbk.appstore");
            intent.putExtra("status", isEnabled);
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * Detaches every listener that registerFlaggedListeners can add, whichever flag bits were set,
     * so the next game starts from no subscriptions.
     */
    private void unregisterListeners() {
        SysPollingManager.getInstance().unregisterListener(this);
        SytaRoStatusManager.getInstance().removeSceneListener(this);
        SytaRoStatusManager.getInstance().removeSceneStateListener(this);
        SytaRoStatusManager.getInstance().removeForegroundListener(this);
    }

    /**
     * Swaps the game's scene code for the scene's adjustsubname unless the code is "5", "3" or
     * "2", or adjustsubname is "-1". Example: code "0" with adjustsubname "x" gives "x"; code "3"
     * stays "3"; a null scene leaves the code unchanged.
     */
    private String adjustGameScene(String gameScene, Scene scene) {
        if (scene != null && !"-1".equals(scene.adjustsubname)) {
            if (!"5".equals(gameScene) && !"3".equals(gameScene) && !"2".equals(gameScene)) {
                return scene.adjustsubname;
            } else {
                return gameScene;
            }
        } else {
            return gameScene;
        }
    }

    /**
     * Returns the first scene whose packageName equals pkg, or null for an empty list or no match.
     * pkg must be non-null, since equals is called on it.
     */
    private Scene findSceneByPackage(String pkg) {
        if (this.sceneList != null && !(this.sceneList.size() <= 0)) {
            int len = this.sceneList.size();
            for(int i = 0; i < len; ++i) {
                Scene tmp = (Scene)this.sceneList.get(i);
                if (pkg.equals(tmp.packageName)) {
                    return tmp;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Picks a subscene from three tracks: "complex" subscenes when shouldUseComplexScene holds,
     * subscenes named "<gameScene>_<refresh>", and subscenes named exactly gameScene. In the rate
     * and name tracks, a subscene qualifies only if the current temperature is at least its
     * threshold and its quality and ultraLoad match or are -1. A mode equal to the target fps
     * makes a primary choice; mode "-1" makes a fallback. The complex pick wins outright, then the
     * rate track, then the name track.
     */
    private Subscene selectSubscene(Scene scene, String gameScene, int refresh, int quality, int ultraLoad) {
        if (scene == null) {
            return null;
        } else {
            double temp;
            // The scene decides the temperature source, and the choice is kept in useShellTemp so
            // that onSnapshot watches the same source.
            if (scene.useShellTemp) {
                this.useShellTemp = true;
                temp = DeviceInfo.getGameTemperature();
            } else {
                this.useShellTemp = false;
                temp = DeviceInfo.getTemperatureLevel();
            }

            // Complex subscenes are considered only when freeform is active or one of the scene's
            // flag conditions holds.
            boolean flag = this.shouldUseComplexScene(scene.flag, scene.packageName);
            String mFps = UserFpsSetting.getInstance().getTargetFps();
            Subscene subscene = null;
            Subscene rateSubscene = null;
            Subscene rateFallback = null;
            Subscene nameSubscene = null;
            Subscene nameFallback = null;
            // fallbacks with mode "-1" are only taken until a mode-matching subscene has been chosen
            boolean isTemp = true;
            if (scene.subscene != null) {
                // Rate-track name: gameScene "0" with refresh 60 gives "0_60". When applyGameScene
                // has replaced refresh with 1000 plus the current fps, 90 fps gives "0_1090".
                StringBuilder ss = new StringBuilder(gameScene);
                ss.append("_");
                ss.append(refresh);

                double temp2;
                for(Iterator itr = scene.subscene.iterator(); itr.hasNext(); ) {
                    Subscene tmp = (Subscene)itr.next();
                    // Thresholds above 100 are stored scaled by 100: 4250 becomes 42.5, while 45
                    // stays 45 and exactly 100 is not scaled.
                    if (tmp.temp > 100.0) {
                        temp2 = tmp.temp / 100.0;
                    } else {
                        temp2 = tmp.temp;
                    }

                    // The complex track keeps the qualifying subscene with the lowest threshold,
                    // and lets an fps-matching mode replace one whose mode is "-1". Example: at
                    // temperature 40, thresholds 30 and 35 both qualify and 30 is kept.
                    if (flag && tmp.sceneName.equals("complex")) {
                        if (temp < temp2 || !"-1".equals(tmp.mode) && !mFps.equals(tmp.mode)) {
                            continue;
                        }
                        if (subscene == null || temp2 < (subscene.temp > 100.0 ? subscene.temp / 100.0 : subscene.temp) || mFps.equals(tmp.mode) && "-1".equals(subscene.mode)) {
                            subscene = tmp;
                        }
                    }

                    // Rate track. Because of the else-if, a subscene matched here is never also
                    // tested against the name track.
                    if (ss.toString().equals(tmp.sceneName)) {
                        rateCheck: {
                            // Only the first qualifying fps-mode subscene becomes the primary
                            // here; later ones go through the replacement test below.
                            if (rateSubscene == null && (quality == tmp.quality || -1 == tmp.quality) && (ultraLoad == tmp.ultraLoad || -1 == tmp.ultraLoad) && temp >= temp2) {
                                if (mFps.equals(tmp.mode)) {
                                    rateSubscene = tmp;
                                    break rateCheck;
                                }

                                // Fallback rule: mode "-1", and isTemp still set. A newer fallback
                                // replaces the one held when its threshold is higher, or when the
                                // held one has ultraLoad -1 and the new one matches ultraLoad
                                // exactly.
                                if (rateFallback == null && "-1".equals(tmp.mode) && isTemp || rateFallback != null && "-1".equals(tmp.mode) && isTemp && (temp2 > (rateFallback.temp > 100.0 ? rateFallback.temp / 100.0 : rateFallback.temp) || -1 == rateFallback.ultraLoad && tmp.ultraLoad == ultraLoad)) {
                                    rateFallback = tmp;
                                }
                                continue;
                            }

                            // With a primary held, a later qualifying fps-mode subscene replaces
                            // it only with a strictly higher threshold; at equal thresholds the
                            // earlier one stays. Example: at temperature 45, thresholds 30 then 40
                            // leave 40.
                            if (rateSubscene != null && (quality == tmp.quality || -1 == tmp.quality) && (ultraLoad == tmp.ultraLoad || -1 == tmp.ultraLoad) && temp >= temp2 && mFps.equals(tmp.mode) && temp2 > (rateSubscene.temp > 100.0 ? rateSubscene.temp / 100.0 : rateSubscene.temp)) {
                                rateSubscene = tmp;
                                break rateCheck;
                            }
                            continue;
                        }
                    } else if (gameScene.equals(tmp.sceneName)) {
                        nameCheck: {
                            if (nameSubscene == null && (quality == tmp.quality || -1 == tmp.quality) && (ultraLoad == tmp.ultraLoad || -1 == tmp.ultraLoad) && temp >= temp2) {
                                if (mFps.equals(tmp.mode)) {
                                    nameSubscene = tmp;
                                    break nameCheck;
                                }

                                if (nameFallback == null && "-1".equals(tmp.mode) && isTemp || nameFallback != null && "-1".equals(tmp.mode) && isTemp && (temp2 > (nameFallback.temp > 100.0 ? nameFallback.temp / 100.0 : nameFallback.temp) || -1 == nameFallback.ultraLoad && tmp.ultraLoad == ultraLoad)) {
                                    nameFallback = tmp;
                                }
                                continue;
                            }

                            if (nameSubscene != null && (quality == tmp.quality || -1 == tmp.quality) && (ultraLoad == tmp.ultraLoad || -1 == tmp.ultraLoad) && temp >= temp2 && mFps.equals(tmp.mode) && temp2 > (nameSubscene.temp > 100.0 ? nameSubscene.temp / 100.0 : nameSubscene.temp)) {
                                nameSubscene = tmp;
                                break nameCheck;
                            }
                            continue;
                        }
                    } else {
                        continue;
                    }
                    isTemp = false;
                }
            }

            // The rate track beats the name track even when it only has a fallback. With no
            // complex pick, a rate fallback and a name primary, the rate fallback is returned. The
            // result is null if nothing qualified.
            if (subscene != null) {
                return subscene;
            } else {
                if (nameSubscene == null && nameFallback != null) {
                    nameSubscene = nameFallback;
                }

                if (rateSubscene == null && rateFallback != null) {
                    rateSubscene = rateFallback;
                }

                return rateSubscene != null ? rateSubscene : nameSubscene;
            }
        }
    }

    /**
     * Returns the instance built at class initialisation; there is no lazy creation, so no locking
     * is needed.
     */
    public static GameSceneManager getInstance() {
        return INSTANCE;
    }

    /**
     * Scans every subscene named exactly gameScene. Each one with a positive delay for the current
     * start type overwrites the result, so the last such match wins. Example: a cold start with
     * colddelay 0 and hotdelay 500 leaves the 1000 default; a hot start with hotdelay 300 gives
     * 300.
     */
    private int getSceneDelay(ArrayList scenes, String gameScene, boolean isCold) {
        int result = DEFAULT_SCENE_DELAY;
        Iterator itr = scenes.iterator();

        while(true) {
            while(itr.hasNext()) {
                Subscene tmp = (Subscene)itr.next();
                if (gameScene.equals(tmp.sceneName)) {
                    if (tmp.colddelay <= 0 || !isCold) {
                        if (!isCold && tmp.hotdelay > 0) {
                            result = tmp.hotdelay;
                        }
                    } else {
                        result = tmp.colddelay;
                    }

                    GameSdkLog.logDebug("getSceneDelay isCold= " + isCold + ",colddelay = " + tmp.colddelay + ",hotdelay = " + tmp.hotdelay + ", delay=" + result);
                }
            }

            return result;
        }
    }

    /**
     * Runs only for MSG_CLASS_EXCUTIVE_GAME. A forced game entering the foreground queries the
     * mode and enables the thermal policy. A forced game leaving, or a non-forced one entering,
     * refreshes the mode and disables the policy only if refreshMode returns 1. A non-forced game
     * leaving changes nothing.
     */
    private void handleClassGameProcessChange(Message msg) {
        String pkg = null;
        boolean isFg = false;
        Bundle b = msg.getData();
        if (b != null) {
            pkg = b.getString("package");
            b.getInt("pid");
            isFg = b.getBoolean("foregroundActivities");
        }
        // Messages without a package, and changes from the platform permission-controller package,
        // are ignored.
        if (pkg == null || "com.android.permissioncontroller".equals(pkg)) {
            return;
        }
        boolean isForced = CommonGameManager.getInstance().isForcedGame(pkg);
        if (isFg && isForced) {
            resourceController.queryMode();
            thermalPolicyEnabled = true;
        }else {
            if ((!isFg && isForced) || (isFg && !isForced)) {
                int mode = resourceController.refreshMode();
                if (mode == 1) {
                    thermalPolicyEnabled = false;
                }
            }
        }
        GameSdkLog.logDebug("handleClassGameProcessChange processName = " + pkg + ",foregroundActivities = "
                    + isFg + ", mThermalPolicyEnabled = " + thermalPolicyEnabled);
    }

    /**
     * Applies the common subscene with pid -1, then the "common" scene's process and thread
     * commands with scene code "0". The subscene is passed even when the "common" scene is absent
     * from the config.
     */
    private void applyCommonScene() {
        Scene scene = this.findSceneByPackage("common");
        this.resourceController.applySubscene(this.commonSubscene, "common", -1);
        if (scene != null) {
            this.resourceController.applyProcessCmd(-1, "0", scene.processcmd);
            this.resourceController.applyThreadCmd(-1, "0", scene.threadcmd);
        }

    }

    /**
     * Handles the delayed 1011 retry posted by boostSystemThreads. The thread lookup runs on
     * BackgroundThread's handler rather than on the scene looper, and a pid of -1 is skipped.
     */
    private void handleBinderBoost(Message msg) {
        int mainPid = msg.arg1;
        if (mainPid != -1) {
            BackgroundThread.getHandler().post(() -> {
                boostHwBinder(mainPid);
            });
        }
    }

    /**
     * Applies one game message. Resources change only when the pid is a foreground game or a
     * configured pid; otherwise only lastGameMessage is updated. Quality and ultraLoad come from
     * ProcessStateCache. The thermal minimum and the current fps may rewrite the refresh value
     * before it reaches selectSubscene.
     */
    private void applyGameScene(SceneMessage gameMsg) {
        if (gameMsg == null) {
            return;
        }
        // Stored before the null-scene check, so a message whose scene is null still becomes the
        // one re-applied on later condition changes.
        this.lastGameMessage = gameMsg;
        String gameScene = gameMsg.scene;
        if (gameScene == null) {
            return;
        }
        int pid = gameMsg.pid;
        String packageName = gameMsg.pkgName;
        int refresh = gameMsg.refreshRate;
        int quality = ProcessStateCache.getInstance().getFlag(pid);
        int ultraLoad = ProcessStateCache.getInstance().getCount(pid);
        int minFps = ThermalFpsAdjuster2.getInstance().getMinFps();
        // A thermal minimum lowers refresh only when it is positive, a multiple of 30 and below
        // refresh. Example: refresh 60 with minimum 30 gives 30; a minimum of 45 is ignored.
        if (minFps < refresh && minFps > 0 && minFps % 30 == 0) {
            refresh = minFps;
        }

        int fps = MemcManager.getInstance().getCurrentFps();
        // A positive current fps replaces refresh with 1000 plus that fps, overriding the thermal
        // step. Example: fps 90 gives 1090, so the rate track looks for names such as "0_1090".
        if (fps + 1000 > 1000) {
            refresh = fps + 1000;
        }

        if (this.foregroundGames.contains(pid) || this.configPids.contains(pid)) {
            // Unlisted packages, and fallback messages carrying the literal "commonGame" package,
            // use the commonGame scene.
            boolean isCommonGame = !this.scenePackages.contains(packageName) || "commonGame".equals(packageName);
            Scene scene = this.findSceneByPackage(isCommonGame ? "commonGame" : packageName);
            String adjustGameScene = this.adjustGameScene(gameScene, scene);
            // With no scene, loading is allowed by default.
            boolean isAllow = scene != null ? scene.allowLoad : true;
            GameSdkLog.logDebug(String.format("handleGameSceneChange pid=%d,packageName=%s,gameScene=%s,adjustGameScene=%s,isCommonGame=%s", pid, packageName, gameScene, adjustGameScene, isCommonGame));
            // && binds tighter than ||. Codes "5" and "3" always take the launch-boost path when
            // allowed; code "2" takes it only for a listed package.
            if (isAllow && ("5".equals(gameScene) || "3".equals(gameScene) || "2".equals(gameScene) && !isCommonGame)) {
                this.resourceController.releasePolicy();
                this.resourceController.boostLaunch();
            } else {
                // Common games always look up subscene "0" whatever the scene code, so their
                // selection depends only on rate, quality, load and temperature.
                String subName = isCommonGame ? "0" : adjustGameScene;
                Subscene subscene = this.selectSubscene(scene, subName, refresh, quality, ultraLoad);
                this.resourceController.applySubscene(subscene, packageName, pid);
                if (subscene != null) {
                    // MonsterPlus suspension follows the chosen subscene; with no subscene, its
                    // state is left as it was.
                    MonsterPlusSched.getInstance().setSuspended(subscene.disableMonsterPlus);
                }
            }

            // Process and thread commands are applied on both paths, keyed by the adjusted scene
            // code.
            if (scene != null) {
                this.resourceController.applyProcessCmd(pid, adjustGameScene, scene.processcmd);
                this.resourceController.applyThreadCmd(pid, adjustGameScene, scene.threadcmd);
            }
        }
    }

    /**
     * Handles MSG_SEND_GAMEMODE_FLAG: "1" turns game state on and any other value turns it off.
     * onProcessGone sends "2" when the netopt receiver dies, which this treats as off. The
     * power-save result goes to the netopt server as "1" or "0" under key "1".
     */
    private void handleGameModeFlag(Message msg) {
        String flag = (String) msg.obj;
        if (flag == null) {
            return;
        }
        String pkgName = "";
        Bundle b = msg.getData();
        if (b != null) {
            pkgName = b.getString("package");
        }
        boolean isOpenGame = "1".equals(flag);
        WifiGameHelper.setGameState("1".equals(flag) ? 1 : 0, pkgName);
        boolean powerSave = NetFacade.setPowerSave(this.context, pkgName, isOpenGame);
        if (this.netOptListener != null) {
            this.netOptListener.sendInfo("1", powerSave ? "1" : "0");
        }
    }

    /**
     * Rebuilds the name index and the game list. The "common" scene's first subscene becomes the
     * common subscene. Only scenes with at least one subscene are registered.
     */
    private void reloadSceneList(boolean isAppStart) {
        // The name index is a concurrent map and is cleared outside sceneLock. scenePackages is a
        // plain list and is only touched under the lock.
        this.pkgSubsceneNames.clear();
        synchronized (this.sceneLock) {
            this.scenePackages.clear();
        }
        if (this.sceneList != null && this.sceneList.size() > 0) {
            int len = this.sceneList.size();
            StringBuilder gameList = new StringBuilder();

            for (int i = 0; i < len; ++i) {
                Scene tmp = (Scene) this.sceneList.get(i);
                if (tmp.subscene != null && tmp.subscene.size() != 0) {
                    // The special entries are still added to scenePackages and to the name index
                    // below; only entries with isGame set go into the published game list.
                    if ("common".equals(tmp.packageName)) {
                        this.commonSubscene = tmp.subscene.get(0);
                    } else if ("commonGame".equals(tmp.packageName)) {
                        this.commonGameScene = tmp;
                    } else if (tmp.isGame) {
                        // The published list ends with a trailing colon, for example "a.b:c.d:".
                        gameList.append(tmp.packageName).append(":");
                    }
                    synchronized (this.sceneLock) {
                        this.scenePackages.add(tmp.packageName);
                    }

                    StringBuilder subList = new StringBuilder();

                    for (int j = 0; j < tmp.subscene.size(); ++j) {
                        subList.append(",").append(tmp.subscene.get(j).sceneName);
                    }

                    // The leading comma in each value is stripped later by buildSubsceneList.
                    this.pkgSubsceneNames.put(tmp.packageName, subList.toString());
                }
            }

            // Applied only for the first parsed config; later reloads leave the current scene as
            // it is.
            if (isAppStart) {
                this.applyCommonScene();
            }

            // Written only when the config has scenes, so an empty config leaves the previous
            // system string in place.
            BaseApplication.putSystemString("perf_game_list", gameList.toString());
        }
    }

    /**
     * Works in two phases. Under processLock, connected game pids update foregroundGames and low
     * latency, and dispatch scene events 2 or 4. Under sceneLock, configured or common-game
     * packages coming to the foreground schedule a delayed MSG_PROCESS_DELAY_APPLY_SCENE, and
     * leaving the foreground may revert to the common scene.
     */
    private void handleProcessChange(Message msg) {
        String pkg = null;
        boolean isFg = false;
        int pid = 0;
        PerfStats perfStats = null;
        Bundle b = msg.getData();
        if (b != null) {
            pkg = b.getString("package");
            pid = b.getInt("pid");
            isFg = b.getBoolean("foregroundActivities");
        }

        GameSdkLog.logDebug("handleProcessChange processName = " + pkg + ",foregroundActivities = " + isFg);
        if (pkg != null) {
            boolean isSubSceneLaunchScene = false;
            synchronized (this.processLock) {
                ProcessInfo info = (ProcessInfo) this.gameProcesses.get(pid);
                if (info != null) {
                    if (isFg) {
                        if (!this.foregroundGames.contains(pid)) {
                            this.foregroundGames.add(pid);
                        }

                        GameSdkLog.logDebug("handleProcessChange mFgGameList.size =  " + foregroundGames.size());
                        // Only a connected process that reports itself foreground marks a launch.
                        // That turns the delayed scene code into "7" instead of "0".
                        if (info.isForeground()) {
                            SocketJsonHandler record = info.getRecord();
                            BaseSession session = record != null ? record.jsonSink : null;
                            perfStats = session != null ? session.perfStats : null;
                            // Low latency is requested with the session's tag when its perf stats
                            // exist; the same perfStats later supplies the refresh value for the
                            // delayed scene.
                            NetFacade.setLowLatency(this.context, true, perfStats != null && perfStats.hasTag);
                            GameSdkLog.logDebug("mNormalGameList onGameStarted collectNormalGameData " + pkg);
                            SceneBean bean = new SceneBean();
                            bean.setScene(2);
                            this.statsCollector.dispatchSceneChanged(pkg, pid, bean);
                            isSubSceneLaunchScene = true;
                        }
                    } else {
                        this.foregroundGames.remove(Integer.valueOf(pid));
                        GameSdkLog.logDebug("mFgGameList.size() = " + foregroundGames.size());
                        if (info.isForeground()) {
                            SceneBean bean = new SceneBean();
                            bean.setScene(4);
                            this.statsCollector.dispatchSceneChanged(pkg, pid, bean);
                            NetFacade.setLowLatency(this.context, false, false);
                        }
                    }
                }
            }

            synchronized (this.sceneLock) {
                if (this.scenePackages.contains(pkg) || this.isCommonGamePackage(pkg)) {
                    if (isFg) {
                        // Set before scheduling: if another package comes to the foreground before
                        // the delay expires, currentPkg changes and the earlier delayed message is
                        // discarded.
                        this.currentPkg = pkg;
                        if (!this.configPids.contains(pid)) {
                            this.configPids.add(pid);
                        }

                        GameSdkLog.logDebug("mFgConfigList.size = " + this.configPids.size());
                        boolean isCold = false;
                        // The first foreground for this pid since it was last seen counts as a
                        // cold start.
                        if (!this.configHandledPids.contains(pid)) {
                            isCold = true;
                            this.configHandledPids.add(pid);
                        }

                        if (this.sceneList != null && this.sceneList.size() > 0) {
                            int len = this.sceneList.size();
                            GameSdkLog.logDebug("mSceneList.size = " + len);

                            int i = 0;
                            for (; i < len; ++i) {
                                Scene tmp = (Scene) this.sceneList.get(i);
                                if (pkg.equals(tmp.packageName)) {
                                    if (tmp.subscene != null && tmp.subscene.size() > 0) {
                                        String scene = "0";
                                        if (isSubSceneLaunchScene) {
                                            scene = "7";
                                        }

                                        Message newMsg = this.handler.obtainMessage(MSG_PROCESS_DELAY_APPLY_SCENE);
                                        Bundle data = new Bundle();
                                        data.putString("package", pkg);
                                        // Refresh defaults to 30 when no perf stats were found.
                                        data.putInt("refreshRate", perfStats != null ? perfStats.dstFps : 30);
                                        data.putInt("flag", tmp.flag);
                                        newMsg.obj = scene;
                                        newMsg.arg1 = pid;
                                        newMsg.setData(data);
                                        int delay = this.getSceneDelay(tmp.subscene, scene, isCold);
                                        this.handler.sendMessageDelayed(newMsg, (long) delay);
                                    }
                                    // The broadcast happens even when the matching scene has no
                                    // subscenes. The loop stops at the first match, so the
                                    // common-game fallback below is not scheduled.
                                    this.broadcastGameMode(tmp.isGame);
                                    break;
                                }
                            }

                            // no scene configured for this package: fall back to the common game scene
                            if (i >= len && this.commonGameScene != null && this.commonGameScene.subscene != null && this.commonGameScene.subscene.size() > 0) {
                                Message newMsg = this.handler.obtainMessage(MSG_PROCESS_DELAY_APPLY_SCENE);
                                Bundle data = new Bundle();
                                this.currentPkg = "commonGame";
                                data.putString("package", "commonGame");
                                data.putInt("refreshRate", perfStats != null ? perfStats.dstFps : 30);
                                data.putInt("flag", this.commonGameScene.flag);
                                newMsg.obj = "0";
                                newMsg.arg1 = pid;
                                newMsg.setData(data);
                                int delay = this.getSceneDelay(this.commonGameScene.subscene, "0", isCold);
                                this.handler.sendMessageDelayed(newMsg, (long) delay);
                            }
                        }
                    } else {
                        // Leaving the foreground: when no configured pid is left, the common scene
                        // is applied, game mode goes off, listeners are removed and currentPkg
                        // becomes "common". If other pids remain but this pid was the last one
                        // applied, the same revert runs but currentPkg is kept.
                        this.configPids.remove(Integer.valueOf(pid));
                        if (this.configPids.size() == 0) {
                            this.currentPkg = "common";
                            this.applyCommonScene();
                            this.broadcastGameMode(false);
                            this.unregisterListeners();
                        } else if (this.lastGameMessage != null && this.lastGameMessage.pid == pid) {
                            this.applyCommonScene();
                            this.broadcastGameMode(false);
                            this.unregisterListeners();
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles message 1001 from onProcessGone. A connected process gets scene event 5, flagged as
     * gaming with a perf report when it was in the foreground, and is then disconnected. Low
     * latency goes off only when the last foreground game goes, and losing the last configured pid
     * reverts to the common scene.
     */
    private void handleProcessDeath(Message msg) {
        int pid = msg.arg1;
        synchronized (this.processLock) {
            if (this.gameProcesses.get(pid) != null) {
                ProcessInfo info = (ProcessInfo) this.gameProcesses.get(pid);
                SceneBean bean = new SceneBean();
                bean.setScene(5);
                if (info.isForeground()) {
                    bean.setGaming(true);
                    if ((info.getRecord() != null) && (info.getRecord().jsonSink != null)) {
                        bean.setExtra(PerfStats.buildReport(info.getPackageName(), info.getRecord().jsonSink.perfStats, 1));
                    }
                }
                this.statsCollector.dispatchSceneChanged(info.getPackageName(), info.getPid(), bean);
                this.gameProcesses.remove(pid);
                GameInfoNotifier.getInstance().onGameConnectChange(info.getPackageName(), info.getPid(), false);
            }

            if (this.foregroundGames.contains(pid)) {
                foregroundGames.remove(Integer.valueOf(pid));
                if (this.foregroundGames.size() == 0) {
                    NetFacade.setLowLatency(this.context, false, false);
                }
            }
        }

        synchronized (this.sceneLock) {
            if (this.configPids.contains(pid)) {
                this.configPids.remove(Integer.valueOf(pid));
                if (this.configPids.size() == 0) {
                    this.currentPkg = "common";
                    this.applyCommonScene();
                    // Lets a later user-present with no game message restore the common subscene
                    // instead of the dead game's.
                    this.lastSubscene = this.commonSubscene;
                    this.broadcastGameMode(false);
                    this.unregisterListeners();
                }
            }

            // A pid later reused by a new process will count as a cold start again.
            if (this.configHandledPids.contains(pid)) {
                this.configHandledPids.remove(Integer.valueOf(pid));
            }
        }
    }

    /**
     * Saves the subscene RscBooster holds before switching to common, so handleUserPresent can
     * restore it. Screen-on does nothing, and restoration waits for user presence. Connected
     * foreground games get scene event 4.
     */
    private void handleScreenOff() {
        this.lastSubscene = RscBooster.currentSubscene;
        this.applyCommonScene();
        synchronized (this.processLock) {
            for (int i = 0; i < foregroundGames.size(); ++i) {
                int pid = ((Integer) foregroundGames.get(i)).intValue();
                ProcessInfo info = (ProcessInfo) gameProcesses.get(pid);
                if (info != null) {
                    GameSdkLog.logDebug("handleScreenOff mFgGameList.size =  " + foregroundGames.size());
                    if (info.isForeground()) {
                        SceneBean bean = new SceneBean();
                        bean.setScene(4);
                        statsCollector.dispatchSceneChanged(info.getPackageName(), info.getPid(), bean);
                    }
                }
            }
        }
    }

    /**
     * Handles the user-present message 1015. It reapplies the last message, then one message per connected
     * foreground-listed game: code "7" if the process is foreground, else "0".
     */
    private void handleUserPresent() {
        if (this.lastGameMessage != null) {
            this.applyGameScene(this.lastGameMessage);
            // The thermal mode is queried again only while the policy is enabled.
            if (thermalPolicyEnabled) {
                this.resourceController.queryMode();
            }
        } else {
            this.resourceController.applySubscene(this.lastSubscene, this.currentPkg, -1);
        }

        synchronized (this.processLock) {
            for (int i = 0; i < foregroundGames.size(); ++i) {
                int pid = ((Integer) foregroundGames.get(i)).intValue();
                ProcessInfo info = (ProcessInfo) gameProcesses.get(pid);
                if (info != null) {
                    GameSdkLog.logDebug("handleUserPresent mFgGameList.size =  " + foregroundGames.size());
                    if (info.isForeground()) {
                        SceneBean bean = new SceneBean();
                        bean.setScene(2);
                        this.statsCollector.dispatchSceneChanged(info.getPackageName(), pid, bean);
                    }
                    // Refresh comes from the cached level for the pid. Each call overwrites
                    // lastGameMessage, so afterwards it holds the last connected game in list
                    // order.
                    SceneMessage gameMsg = new SceneMessage(ProcessStateCache.getInstance().getLevel(pid), info.getPackageName(), info.isForeground() ? "7" : "0", pid);
                    this.applyGameScene(gameMsg);
                }
            }
        }

    }

    /**
     * Each server is created and started once; later calls leave the existing servers alone.
     */
    private void startMonitors() {
        if (this.resMonitor == null) {
            this.resMonitor = new ReceiverSocketServer(this.context, "resmon", 4);
            this.resMonitor.start();
        }

        if (this.perfSdkMonitor == null) {
            this.perfSdkMonitor = new ReceiverSocketServer(this.context, "perfsdkmon", 25);
            this.perfSdkMonitor.start();
        }

        if (this.netOptListener == null) {
            GameSdkLog.logDebug("NetOptListen == null");
            this.netOptListener = new NetOptServer(this.context, "netopt", 1);
            this.netOptListener.start();
        }

    }

    /**
     * Returns false until a config with a commonGame scene is loaded, even for packages that
     * CommonGameManager knows.
     */
    private boolean isCommonGamePackage(String pkg) {
        if (this.commonGameScene == null) {
            return false;
        }
        return CommonGameManager.getInstance().isGamePackage(pkg);
    }

    /**
     * Boosts the HwBinder threads of mainPid with the same value used for the other system
     * threads. Locale.US keeps the formatted pid in ASCII digits whatever the default locale is.
     */
    private static void boostHwBinder(int mainPid) {
        String prefix = String.format(Locale.US, "HwBinder:%d", mainPid);
        ArrayList hwBinderTids = ProcessUtils.getThreadIds(mainPid, prefix, 3);
        if (hwBinderTids != null) {
            for (int j = 0; j < hwBinderTids.size(); ++j) {
                RscBooster.getInstance().boostPid(((Integer) hwBinderTids.get(j)).intValue(), "40");
            }
        }

    }

    /**
     * Boosts surfaceflinger, the display composer service, surfaceflinger's RenderEngine thread
     * and the composer's HwBinder threads, all with the same value.
     */
    private void boostSystemThreads() {
        int sfPid = ProcessUtils.getPidByName("surfaceflinger");
        int composerPid = ProcessUtils.getPidByName(ProcessUtils.getDisplayComposerService());
        RscBooster.getInstance().boostPid(sfPid, "40");
        RscBooster.getInstance().boostPid(composerPid, "40");
        ArrayList hwBinderTids;
        int tid;
        int j;
        if (sfPid != -1) {
            tid = ProcessUtils.getFirstThreadId(sfPid, "RenderEngine");
            if (tid != -1) {
                RscBooster.getInstance().boostPid(tid, "40");
            }
        }

        if (composerPid != -1) {
            String prefix = String.format(Locale.US, "HwBinder:%d", composerPid);
            hwBinderTids = ProcessUtils.getThreadIds(composerPid, prefix, 3);
            if (hwBinderTids != null) {
                for (j = 0; j < hwBinderTids.size(); ++j) {
                    RscBooster.getInstance().boostPid(((Integer) hwBinderTids.get(j)).intValue(), "40");
                }
            }

            // not all binder threads exist yet: retry later
            if (hwBinderTids != null && hwBinderTids.size() != 3) {
                // The retry fires after 1800000 ms, which is 30 minutes. Message 1011 runs
                // boostHwBinder once and does not post again.
                Message msg = this.handler.obtainMessage(1011);
                msg.arg1 = composerPid;
                this.handler.sendMessageDelayed(msg, 1800000L);
            }
        }
    }

    /**
     * Freeform always selects the complex track. Otherwise each flag bit enables one test: 2
     * hasOtherForegroundApp, 4 isSceneActive, 8 hasOtherAssistApp. Example: flag 6 is true when
     * either of the first two tests holds. Bit 1 is not tested here; registerFlaggedListeners uses
     * it for polling.
     */
    private boolean shouldUseComplexScene(int flag, String packageName) {
        if (FreeformStatusManager.getInstance().isFreeformActive()) {
            return true;
        } else if ((flag & 2) != 0 && SytaRoStatusManager.getInstance().hasOtherForegroundApp(packageName)) {
            return true;
        } else if ((flag & 4) != 0 && SytaRoStatusManager.getInstance().isSceneActive()) {
            return true;
        } else {
            return (flag & 8) != 0 && SytaRoStatusManager.getInstance().hasOtherAssistApp(packageName);
        }
    }

    /**
     * Uses the same bits as shouldUseComplexScene, so each enabled condition also subscribes to
     * events that re-run applyGameScene: bit 1 polling snapshots, 2 scene changes, 4 scene state,
     * 8 foreground. Zero or negative flags subscribe to nothing.
     */
    private void registerFlaggedListeners(int flags) {
        if (flags <= 0) {
            return;
        }
        if ((flags & 1) != 0) {
            SysPollingManager.getInstance().registerListener(this);
        }

        if ((flags & 2) != 0) {
            SytaRoStatusManager.getInstance().addSceneListener(this);
        }

        if ((flags & 4) != 0) {
            SytaRoStatusManager.getInstance().addSceneStateListener(this);
        }

        if ((flags & 8) != 0) {
            SytaRoStatusManager.getInstance().addForegroundListener(this);
        }

    }

    /**
     * Among connected processes other than currentPid that are not in the foreground, picks the
     * one with the smallest pid and kills its package's background processes. With no candidate,
     * beKilledPid stays -1, the lookup finds nothing and nothing is killed.
     */
    private void killBackgroundProcess(int currentPid) {
        synchronized (this.processLock) {
            int beKilledPid = -1;
            int key;
            for (int i = 0; i < this.gameProcesses.size(); ++i) {
                key = this.gameProcesses.keyAt(i);
                if (key != currentPid) {
                    if (!((ProcessInfo) this.gameProcesses.get(key)).isForeground()) {
                        if (beKilledPid < 0 || beKilledPid > key) {
                            beKilledPid = key;
                        }
                    }
                }
            }

            if (this.activityManager != null && this.gameProcesses.get(beKilledPid) != null) {
                this.activityManager.killBackgroundProcesses(((ProcessInfo) this.gameProcesses.get(beKilledPid)).getPackageName());
            }
        }
    }

    /**
     * Posts a disconnect (flag 1) for currentPid and for every connected pid of pkgName. The
     * removal happens later on the handler, so the array is not changed while this loop walks it.
     */
    public void stopGameProcesses(int currentPid, String pkgName) {
        synchronized (this.processLock) {
            for (int i = 0; i < this.gameProcesses.size(); ++i) {
                int key = this.gameProcesses.keyAt(i);
                if (key == currentPid || this.getGameProcess(key) != null && pkgName.equals(this.getGameProcess(key).getPackageName())) {
                    this.sendProcessUpdateMessage(1, key, this.getGameProcess(key));
                }
            }

        }
    }

    /**
     * Runs the system-thread boosting on BackgroundThread's handler rather than on the caller's
     * thread.
     */
    public void postBootTasks() {
        BackgroundThread.getHandler().post(() -> {
            this.boostSystemThreads();
        });
    }

    /**
     * Prints only scenes whose package contains pkgName, or every scene when pkgName is null.
     */
    public void dump(PrintWriter pw, String pkgName) {
        Iterator itr = this.sceneList != null ? this.sceneList.iterator() : null;

        while (itr != null && itr.hasNext()) {
            Scene scene = (Scene) itr.next();
            String pkg = scene.packageName;
            if (pkgName == null || pkg.contains(pkgName)) {
                pw.append("#").append(String.format("pkg=%s, isGame=%s, useShellTemp=%s, cmd=%s, flag=%d, adjustsubname=%s", pkg, scene.isGame, scene.useShellTemp, scene.cmd, scene.flag, scene.adjustsubname)).append(":\n");

                Iterator it;
                Subscene subscene;
                for (it = scene.subscene != null ? scene.subscene.iterator() : new ArrayList().iterator(); it.hasNext(); ) {
                    subscene = (Subscene) it.next();
                    if (subscene.temp > 100.0) {
                        subscene.temp = subscene.temp / 100.0;
                    }

                    pw.append(String.format("  subscene sceneName=%s,mCmd=%s,quality=%d,mode=%s,temp=%.2f,colddelay=%d,hotdelay=%d,disableMonsterPlus=%b,ultraLoad=%d", subscene.sceneName, subscene.mCmd, subscene.quality, subscene.mode, subscene.temp, subscene.colddelay, subscene.hotdelay, subscene.disableMonsterPlus, subscene.ultraLoad));
                    pw.append(":\n");
                    pw.append("  perfConfig=[");
                    if (subscene.perfConfig != null && subscene.perfConfig.length > 0) {
                        for (int i = 0; i < subscene.perfConfig.length; ++i) {
                            pw.print(subscene.perfConfig[i]);
                            if (i != subscene.perfConfig.length - 1) {
                                pw.print(" ");
                            }
                        }
                    }
                    pw.print("]");
                    pw.print("\n");
                    pw.append("  miniConfig=[");
                    if (subscene.miniConfig != null && subscene.miniConfig.length > 0) {
                        for (int i = 0; i < subscene.miniConfig.length; ++i) {
                            pw.print(subscene.miniConfig[i]);
                            if (i != subscene.miniConfig.length - 1) {
                                pw.print(" ");
                            }
                        }
                    }
                    pw.print("]");
                    pw.print("\n");
                    if (subscene.item != null && subscene.item.size() > 0) {
                        int len = subscene.item.size();

                        for (int i = 0; i < len; ++i) {
                            pw.print(subscene.item.get(i).toString());
                            pw.print("\n");
                        }
                    }
                }

                if (scene.processcmd != null && scene.processcmd.item != null && scene.processcmd.item.size() > 0) {
                    for (it = scene.processcmd.item.iterator(); it.hasNext(); pw.print("\n")) {
                        Scene.Processcmd.Item item = (Scene.Processcmd.Item) it.next();
                        pw.print(item.toString());
                    }
                }

                if (scene.threadcmd != null && scene.threadcmd.item != null && scene.threadcmd.item.size() > 0) {
                    for (it = scene.threadcmd.item.iterator(); it.hasNext(); pw.print("\n")) {
                        Scene.Threadcmd.Item item = (Scene.Threadcmd.Item) it.next();
                        pw.print(item.toString());
                    }
                }
            }
        }

    }

    public ArrayList getForegroundGameList() {
        synchronized (this.processLock) {
            return this.foregroundGames;
        }
    }

    /**
     * The fixed codes 2, 3, 5 and 7 come first, then the configured names. Example: a package
     * mapped to ",a,b" gives "2,3,5,7,a,b"; an unknown package gives "2,3,5,7".
     */
    public String buildSubsceneList(String pkg) {
        StringBuilder sb = new StringBuilder("2,3,5,7");
        String list = (String) this.pkgSubsceneNames.get(pkg);
        if (list != null) {
            sb.append(",");
            sb.append(list.substring(1));
        }

        return sb.toString();
    }

    public ProcessInfo getGameProcess(int pid) {
        synchronized (this.processLock) {
            return (ProcessInfo) this.gameProcesses.get(pid);
        }
    }

    /**
     * Returns the first connected pid with this package in SparseArray key order, which is
     * ascending pid. Returns -1 when there is none or when packageName is null.
     */
    public int findPidByPackage(String packageName) {
        if (packageName == null) {
            return -1;
        } else {
            synchronized (this.processLock) {
                int len = this.gameProcesses.size();
                for (int i = 0; i < len; ++i) {
                    ProcessInfo info = (ProcessInfo) this.gameProcesses.valueAt(i);
                    if (packageName.equals(info.getPackageName())) {
                        return this.gameProcesses.keyAt(i);
                    }
                }
            }
            return -1;
        }
    }

    /**
     * The arguments are not used. The handler re-applies lastGameMessage, and the foreground state
     * is read again during subscene selection.
     */
    @Override
    public void onForeground(boolean isForeground, int pid, String packageName) {
        Message msg = handler.obtainMessage(MSG_SCENE_FOREGROUND_CHANGE);
        handler.sendMessage(msg);
    }

    @Override
    public void onScreenChanged(boolean isScreenOn) {
        GameSdkLog.logDebug("onScreenOnOff = " + isScreenOn);
        handler.sendEmptyMessage(isScreenOn ? MSG_SCREEN_ON : MSG_SCREEN_OFF);
    }

    /**
     * Only the named control config with a non-null stream is handled; parsing happens on the
     * handler thread, and status is not used.
     */
    @Override
    public void onConfigLoaded(String configName, int status, InputStream inputStream) {
        if ("com_vivo_gw_control.xml".equals(configName) && inputStream != null) {
            Message msg = handler.obtainMessage(MSG_CONFIG_FILE_CHANGED);
            msg.obj = inputStream;
            handler.sendMessage(msg);
        }

    }

    /**
     * With useShellTemp set, a temperature move of at least 0.1 posts MSG_FPS_CHANGED. Otherwise,
     * including when the temperature barely moved, a GPU frequency change of at least 1 posts it.
     * Example: a steady temperature with frequency going from 500 to 600 still posts.
     */
    @Override
    public void onSnapshot(SysPollingSnapshot snapshot) {
        int freq = snapshot.getGpuFreq();
        double temp = snapshot.getTemperature();
        if (useShellTemp && Math.abs(temp - lastLoad) >= 0.1) {
            lastLoad = temp;
            Message msg = handler.obtainMessage(MSG_FPS_CHANGED);
            handler.sendMessage(msg);
        } else {
            if (Math.abs(freq - lastFps) >= 1) {
                lastFps = freq;
                Message msg = handler.obtainMessage(MSG_FPS_CHANGED);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * The value is not used; applyGameScene reads the current fps from MemcManager itself.
     */
    @Override
    public void onFpsChanged(int fps) {
        Message msg = handler.obtainMessage(MSG_SCENE_CONDITION_CHANGED3);
        handler.sendMessage(msg);
    }

    @Override
    public void onSceneChange(boolean enabled, int pid, String packageName) {
        Message msg = handler.obtainMessage(MSG_SCENE_CONDITION_CHANGED1);
        handler.sendMessage(msg);
    }

    /**
     * Returns "true" or "false" as text rather than a boolean.
     */
    public String isGamePackageListed(String pkgName) {
        synchronized (this.sceneLock) {
            return Boolean.toString(this.scenePackages.contains(pkgName));
        }
    }

    @Override
    public void onUserPresent() {
        handler.sendEmptyMessage(1015);
    }

    /**
     * Startup sequence. The collaborator fields are assigned before the monitors start and the
     * listeners register, because callbacks and handler messages use them.
     */
    public void initializeManagers() {
        GameSdkLog.logDebug("onCreate");
        PerfBoostManager.getInstance().register();
        CommonGameManager.getInstance().init();
        NormalConfigLoader.getInstance().loadConfig();
        MessageDisplayManager.getInstance().init();
        resourceCtrl = ConfigManager.getInstance();
        resourceController = RscBooster.getInstance();
        cpuMonitor = WelvaNexManager.getInstance();
        powerManager = PemClient.getInstance();
        statsCollector = SceneListenerManager.getInstance();
        cpuMonitor.init();
        startMonitors();
        // Clears the real-foreground package property at startup; MSG_GAME_REAL_FG sets it again
        // for a game reported with status 1.
        SystemProperties.set("persist.vivo.huname", "");
        DfpsController.getInstance().register();
        GamePidTracker.getInstance().register();
        SignalMonitor.getInstance().register();
        MonsterPlusSched.getInstance().start();
        ListenerRegistry.addCustomListener(this);
        ListenerRegistry.addScreenListener(this);
        ListenerRegistry.addUserPresentListener(this);
        resourceCtrl.register("com_vivo_gw_control.xml", this);

        postBootTasks();
        AppPreviewLoader.getInstance().load();
        ResultCache.getInstance().register();
        ZalriNixManager.getInstance().init();
        FreeformStatusManager.getInstance().register();
        FreeformStatusManager.getInstance().addListener(this);
        SytaRoStatusManager.getInstance().register();
        ProcessStateCache.getInstance().register();
        ScreenStateReporter.getInstance().register();
        ListenerRegistry.addCustomListener(PidValueStore.getInstance());
        UserFpsSetting.getInstance().addListener(this);
        MemcManager.getInstance().addListener(this);
        GameMultiWinConfigManager.getInstance().loadConfig();
        TouchOptimizeManager.getInstance();
    }

    /**
     * Posts message 1001 when the dead pid is connected or configured, or its package is listed.
     * The checks run under both locks in the fixed order.
     */
    @Override
    public void onProcessGone(int userId, int pid, String pkgName) {
        synchronized (this.processLock) {
            synchronized (this.sceneLock) {
                if (gameProcesses.get(pid) != null
                        || scenePackages.contains(pkgName)
                        || configPids.contains(pid)) {
                    Message message = handler.obtainMessage(1001);
                    message.arg1 = pid;
                    message.obj = pkgName;
                    handler.sendMessage(message);
                }
            }
        }
        // When the fixed daemon package dies while a real-foreground pid is recorded, a status-0
        // MSG_GAME_REAL_FG is posted for that pid. The handler then resets realFgPid and the
        // property if that pid is still connected.
        if ("com.vivo.daemonService".equals(pkgName) && realFgPid > 0) {
            Message message = handler.obtainMessage(MSG_GAME_REAL_FG);
            message.arg1 = realFgPid;
            message.obj = 0;
            handler.sendMessage(message);
        } else if (realFgPid == pid) {
            SystemProperties.set("persist.vivo.huname", "");
        }
        if (netOptListener != null) {
            // The death of the process connected to the netopt server is reported as flag "2".
            if (pid == netOptListener.receiverPid) {
                sendNetworkEventMessage("2", pid, pkgName);
            }
        }
    }

    @Override
    public void onSceneState(boolean isForeground, int pid, String packageName) {
        handler.sendEmptyMessage(MSG_SCENE_CONDITION_CHANGED2);
    }

    public boolean isGameProcessRunning(int pid) {
        boolean result;
        synchronized (processLock) {
            result = gameProcesses.get(pid) != null;
        }
        return result;
    }

    @Override
    public void onPowerStateChanged() {
        handler.sendEmptyMessage(MSG_POWER_STATE_CHANGED);
    }

    /**
     * While thermalPolicyEnabled is set, every foreground change goes to the class-game handler;
     * otherwise only changes for connected, listed or common-game packages do. Those changes also
     * post MSG_PROCESS_CHANGE in both cases.
     */
    @Override
    public void onProcessForegroundChanged(int userId, boolean isForeground, int pid, String packageName) {
        synchronized (this.processLock) {
            synchronized (this.sceneLock) {
                if (thermalPolicyEnabled) {
                    sendProcessForegroundMessage(pid, packageName, isForeground);
                }
                if (gameProcesses.get(pid) != null
                        || scenePackages.contains(packageName)
                        || isCommonGamePackage(packageName)) {
                    sendProcessChangeMessage(pid, packageName, isForeground);
                    if (!thermalPolicyEnabled) {
                        sendProcessForegroundMessage(pid, packageName, isForeground);
                    }
                }
            }
        }
    }

    /**
     * isFreeform is put in obj, but the handler only re-applies lastGameMessage;
     * shouldUseComplexScene reads the freeform state during selection.
     */
    @Override
    public void onFreeformChanged(boolean isFreeform) {
        Message msg = handler.obtainMessage(MSG_FREEFORM_CHANGE);
        msg.obj = isFreeform;
        GameSdkLog.logDebug("onFreeformChanged  mLastGameMessage=" + lastGameMessage);
        handler.sendMessage(msg);
    }

    /**
     * Event 1 is handled as the package leaving the foreground; other events are ignored.
     */
    public void onPackageEvent(int pid, String pkgName, int event) {
        if (event == 1) {
            sendProcessChangeMessage(pid, pkgName, false);
        }
    }

    /**
     * Posts the status change, then returns 1 if pid is connected now and 0 otherwise. slot is
     * carried as the status: 1 makes pid the real-foreground pid, and any other value clears it.
     */
    public int requestGameForeground(int pid, int slot) {
        Message message = handler.obtainMessage(MSG_GAME_REAL_FG);
        message.arg1 = pid;
        message.obj = slot;
        handler.sendMessage(message);
        synchronized (processLock) {
            if (gameProcesses.get(pid) != null) {
                return 1;
            } 
        }
        return 0;
    }

    /**
     * Does nothing unless CommonGameManager.isSm8750 is set.
     */
    public void sendProcessForegroundMessage(int pid, String pkgName, boolean isForeground) {
        if (!CommonGameManager.isSm8750) {
            return;
        }
        Message msg = handler.obtainMessage(MSG_CLASS_EXCUTIVE_GAME);
        Bundle bundle = new Bundle();
        bundle.putString("package", pkgName);
        bundle.putInt("pid", pid);
        bundle.putBoolean("foregroundActivities", isForeground);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Scene codes sent here go straight to applyGameScene: unlike the foreground path, there is no
     * delay, no currentPkg check and no listener registration.
     */
    public void sendSceneRefreshMessage(String scene, int freq, int pid, String pkgName) {
        Message msg = handler.obtainMessage(MSG_SCENE_REFRESH_RATE_CHANGED);
        Bundle bundle = new Bundle();
        bundle.putString("package", pkgName);
        bundle.putInt("refreshRate", freq);
        msg.obj = scene;
        msg.arg1 = pid;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * flag picks the MSG_PROCESS_LIST_CHANGED branch: 0 connects, 1 disconnects, and 2 updates
     * level and user id. info must be non-null, or the handler drops the message.
     */
    public void sendProcessUpdateMessage(int flag, int pid, ProcessInfo info) {
        Message msg = handler.obtainMessage(MSG_PROCESS_LIST_CHANGED);
        msg.obj = info;
        msg.arg1 = pid;
        msg.arg2 = flag;
        handler.sendMessage(msg);
    }

    /**
     * Forwarded to the netopt server on the handler thread, and dropped if that server was never
     * created.
     */
    public void onNetInfoReceive(String key, String value) {
        Message msg = handler.obtainMessage(MSG_NETINFO_RECEIVE);
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        bundle.putString("value", value);
        msg.setData(bundle);
        GameSdkLog.logDebug("onNetInfoReceive  , key  = " + key + ",value = " + value);
        handler.sendMessage(msg);
    }

    public void sendNetworkEventMessage(String flag, int pid, String pkgName) {
        Message msg = handler.obtainMessage(MSG_SEND_GAMEMODE_FLAG);
        Bundle bundle = new Bundle();
        bundle.putString("package", pkgName);
        msg.obj = flag;
        msg.arg1 = pid;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Common entry for foreground changes and package events; the bundle keys must match the ones
     * handleProcessChange reads.
     */
    public void sendProcessChangeMessage(int pid, String pkgName, boolean isForeground) {
        Message msg = handler.obtainMessage(MSG_PROCESS_CHANGE);
        Bundle bundle = new Bundle();
        bundle.putString("package", pkgName);
        bundle.putInt("pid", pid);
        bundle.putBoolean("foregroundActivities", isForeground);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Plain holder passed to applyGameScene. In handleUserPresent, refreshRate carries the
     * process's cached level.
     */
    public static class SceneMessage {
        public int refreshRate;
        public String pkgName;
        public String scene;
        public int pid;

        public SceneMessage(int refreshRate, String pkgName, String scene, int pid) {
            this.refreshRate = refreshRate;
            this.pkgName = pkgName;
            this.scene = scene;
            this.pid = pid;
        }

        @Override
        public String toString() {
            return "SceneItem{refresh='" + this.refreshRate + "', pkgName=" + this.pkgName + ", scene=" + this.scene + ", pid=" + this.pid + "}";
        }
    }

    private final class SceneHandler extends Handler {
        /**
         * True until the first config message, so the common scene is applied only after the first
         * parse.
         */
        private boolean isFirstLoad = true;

        SceneHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String processName;
            switch (msg.what) {
                case MSG_PROCESS_CHANGE:
                    handleProcessChange(msg);
                    break;
                case 1001:
                    handleProcessDeath(msg);
                    break;
                case MSG_SCREEN_OFF:
                    handleScreenOff();
                    break;
                // Nothing happens on screen on; handleUserPresent restores the scene when message
                // 1015 arrives.
                case MSG_SCREEN_ON:
                    break;
                case 1015:
                    handleUserPresent();
                    break;
                case MSG_SCENE_REFRESH_RATE_CHANGED:
                    String scene = (String) msg.obj;
                    int pid = msg.arg1;
                    processName = null;
                    // Defaults to 30 when the message has no bundle.
                    int refreshRate = 30;
                    Bundle b = msg.getData();
                    if (b != null) {
                        processName = b.getString("package");
                        refreshRate = b.getInt("refreshRate");
                    }

                    SceneMessage sm = new SceneMessage(refreshRate, processName, scene, pid);
                    applyGameScene(sm);
                    break;
                case MSG_CONFIG_FILE_CHANGED:
                    InputStream inputStream = (InputStream) msg.obj;
                    // Parsing happens here, on the handler thread, before the package lists and
                    // name index are rebuilt.
                    sceneList = SceneConfigParser.parseSceneConfig(inputStream);
                    reloadSceneList(this.isFirstLoad);
                    this.isFirstLoad = false;
                    break;
                case MSG_PROCESS_LIST_CHANGED:
                    ProcessInfo info = (ProcessInfo) msg.obj;
                    if (info == null) {
                        return;
                    }
                    pid = msg.arg1;
                    int flag = msg.arg2;
                    synchronized(processLock) {
                        // Flag 0 connects the process and marks it foreground. Flag 1 disconnects
                        // it. Flag 2 sets level and user id (on the connected info if any) and
                        // records them as a tid list.
                        if (flag == 0) {
                            gameProcesses.put(pid, info);
                            RmsGatherManager.getInstance().gather("connected_game", info.getPackageName(), pid);
                            GameInfoNotifier.getInstance().onGameConnectChange(info.getPackageName(), info.getPid(), true);
                            if (!foregroundGames.contains(pid)) {
                                foregroundGames.add(pid);
                                cpuMonitor.setFocusedGame(info.getPackageName(), pid);
                            }
                            MelteLioInterManager.getInstance().preloadGame(info.getPackageName(), pid);
                            GameSdkLog.logDebug("ADD_SERVER pid = " + pid + ", mNormalGameList  = " + gameProcesses.size());
                            // With more than 25 connected processes, one background game is killed
                            // for each new connection.
                            if (gameProcesses.size() > 25) {
                                killBackgroundProcess(pid);
                            }
                        } else if (flag == 1) {
                            gameProcesses.remove(pid);
                            GameInfoNotifier.getInstance().onGameConnectChange(info.getPackageName(), info.getPid(), false);
                            GameSdkLog.logDebug("REMOVE_SERVER pid = " + pid + ", mNormalGameList  = " + gameProcesses.size());
                        } else if (flag == 2) {
                            // A session may have built a fresh info before its connect was
                            // handled: the connected entry keeps its record and package.
                            ProcessInfo connected = (ProcessInfo) gameProcesses.get(pid);
                            if (connected != null && connected != info) {
                                connected.setLevel(info.getLevel());
                                connected.setUserId(info.getUserId());
                                info = connected;
                            } else {
                                gameProcesses.put(pid, info);
                            }
                            // Recorded as a two-item list: level first, then user id.
                            ArrayList tids = new ArrayList();
                            tids.add(Integer.valueOf(info.getLevel()));
                            tids.add(Integer.valueOf(info.getUserId()));
                            ZalriNixManager.getInstance().recordTids(pid, info.getPackageName(), tids);
                        }
                    }
                    break;
                case MSG_PROCESS_DELAY_APPLY_SCENE:
                    String subScene = (String) msg.obj;
                    pid = msg.arg1;
                    processName = null;
                    int freq = 30;
                    int refreshFlag = 0;
                    Bundle b2 = msg.getData();
                    if (b2 != null) {
                        processName = b2.getString("package");
                        freq = b2.getInt("refreshRate");
                        refreshFlag = b2.getInt("flag");
                    }

                    // A delayed scene whose package is no longer current is dropped. Only a scene
                    // that is applied subscribes the flagged listeners.
                    if (currentPkg.equals(processName)) {
                        registerFlaggedListeners(refreshFlag);
                        SceneMessage sm2 = new SceneMessage(freq, processName, subScene, pid);
                        applyGameScene(sm2);
                    }
                    break;
                case MSG_GAME_REAL_FG:
                    pid = msg.arg1;
                    GameSdkLog.logDebug("MSG_GAME_REAL_FG ");
                    int status = (Integer) msg.obj;
                    synchronized(processLock) {
                        ProcessInfo processInfo = (ProcessInfo) gameProcesses.get(pid);
                        // Without a record, nothing is sent, and realFgPid and the property are
                        // left unchanged.
                        if (processInfo != null && processInfo.getRecord() != null) {
                            processInfo.getRecord().sendKeyValue("3", Integer.toString(status));
                            powerManager.updateProcessState(processInfo.getTid(), status, processInfo.getPackageName());
                            if (status == 1) {
                                realFgPid = pid;
                                SystemProperties.set("persist.vivo.huname", processInfo.getPackageName());
                            } else {
                                realFgPid = -1;
                                SystemProperties.set("persist.vivo.huname", "");
                            }
                        }
                    }
                    break;
                case MSG_NETINFO_RECEIVE:
                    Bundle b3 = msg.getData();
                    if (b3 == null) {
                        break;
                    }
                    processName = b3.getString("key");
                    String value = b3.getString("value");
                    GameSdkLog.logDebug("MSG_NETINFO_RECEIVE  , key  = " + processName + ",value = " + value);
                    if (netOptListener != null) {
                        GameSdkLog.logDebug("MSG_NETINFO_RECEIVE  mNetOptListen != null");
                        netOptListener.sendInfo(processName, value);
                    }
                    break;
                case MSG_SEND_GAMEMODE_FLAG:
                    handleGameModeFlag(msg);
                    break;
                case 1011:
                    handleBinderBoost(msg);
                    break;
                case MSG_FREEFORM_CHANGE:
                case MSG_POWER_STATE_CHANGED:
                case MSG_SCENE_CONDITION_CHANGED1:
                case MSG_SCENE_CONDITION_CHANGED2:
                case MSG_SCENE_CONDITION_CHANGED3:
                case MSG_SCENE_FOREGROUND_CHANGE:
                    GameSdkLog.logDebug(String.format("MSG %d mLastGameMessage=%s", msg.what, lastGameMessage == null ? "null" : lastGameMessage.toString()));
                    // applyGameScene returns at once when no game message has been seen yet.
                    applyGameScene(lastGameMessage);
                    break;
                case MSG_FPS_CHANGED:
                    // Codes "5", "3" and "2" are skipped, so polling changes do not re-run the
                    // launch-boost path. Other codes are re-selected with the new temperature or
                    // frequency.
                    if (lastGameMessage == null || "5".equals(lastGameMessage.scene)
                            || "3".equals(lastGameMessage.scene)
                            || "2".equals(lastGameMessage.scene)) {
                        break;
                    }
                    GameSdkLog.logDebug(String.format("MSG %d mLastGameMessage=%s", msg.what, lastGameMessage == null ? "null" : lastGameMessage.toString()));
                    applyGameScene(lastGameMessage);
                    break;
                case MSG_CLASS_EXCUTIVE_GAME:
                    handleClassGameProcessChange(msg);
                    break;
                default:
                    break;
            }
        }
    }
}
