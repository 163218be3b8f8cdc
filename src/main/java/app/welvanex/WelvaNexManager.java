/*
 * Watches game hangs and applies per-game responses loaded from config. notifyWelvaNex receives a
 * package, layer and count, then resolves the pid and current scene. If the screen is on and the
 * CPU cap level is 0, handleWelvaNex posts work to the background handler; that work reports the
 * event and runs each configured policy whose times and scene match. Foreground changes track the
 * focused game and start or stop the GarlaVexManager listener for that game's layer. init must run
 * first, because the collaborators it fills are null until then.
 */
package app.welvanex;

import android.content.ContentValues;
import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.widget.Toast;

import app.BaseApplication;
import app.config.ConfigManager;
import app.config.ConfigManager.ConfigListener;
import app.game.GameSceneManager;
import app.tormero.NetFacade;
import app.gamesdk.GameSdkLog;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.listener.ScreenListener;
import app.notify.CommonNotifier;
import app.pkg.AppInfo;
import app.pkg.PackageRegistry;
import app.pkg.PackageUtils;
import app.shell.RscBooster;
import app.thread.BackgroundThread;
import com.vivo.garlavex.core.service.GarlaVexManager;
import com.vivo.garlavex.usercare.config.WelvaNexBean;
import com.vivo.garlavex.usercare.config.WelvaNexParser;
import cpu.monitor.CpuCapLevel;
import app.fileio.IoUtils;
import perf.metrics.ProcessInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import vivo.app.epm.ExceptionPolicyManager;

public class WelvaNexManager implements ProcessEventListener, ScreenListener, ConfigListener {
    private static WelvaNexManager instance = new WelvaNexManager();
    private Handler handler = BackgroundThread.getHandler();
    private ExceptionPolicyManager exceptionManager;
    private CommonNotifier appInfo;
    private RscBooster hangPolicy;
    private GarlaVexManager gameService;
    private PackageRegistry packageInfos;
    private GameSceneManager settings;
    /**
     * pid of the process currently in front while a game is focused. It equals focusedPid when the
     * game itself is in front, and is -1 when no game is focused.
     */
    private int pendingPid = -1;
    /**
     * pid of the focused game, or -1. It is set when a game comes to the foreground or by
     * setFocusedGame, and cleared when the game leaves the foreground.
     */
    private int focusedPid = -1;
    /**
     * Name of the focused game, used as the key into gameActivities; null when no game is focused.
     */
    private String focusedGame = null;

    boolean hangEnabled = false;// hang handling is skipped while false

    /**
     * Maps a game name to its ArrayList of policies. onConfigLoaded fills it and handleWelvaNex
     * reads it; values are untyped and cast back when used.
     */
    private final ConcurrentHashMap hangPolicies = new ConcurrentHashMap();
    /**
     * Maps a game package to the layer name passed to beginListener. The constructor presets a few
     * games, and setFocusedGame adds more once a surface name is found.
     */
    private ConcurrentHashMap gameActivities = new ConcurrentHashMap();

    private WelvaNexManager() {
        gameActivities.put("com.tencent.tmgp.sgame", "SurfaceView - com.tencent.tmgp.sgame/com.tencent.tmgp.sgame.SGameActivity");
        gameActivities.put("com.tencent.tmgp.pubgmhd", "SurfaceView - com.tencent.tmgp.pubgmhd/com.epicgames.ue4.GameActivity");
        gameActivities.put("com.tencent.tmgp.speedmobile", "SurfaceView - com.tencent.tmgp.speedmobile/com.tencent.tmgp.speedmobile.speedmobile");
        gameActivities.put("com.tencent.tmgp.cf", "SurfaceView - com.tencent.tmgp.cf/com.tencent.tmgp.cf.AFMainActivity");
        gameActivities.put("com.netease.hyxd.vivo", "com.netease.hyxd.vivo/com.netease.game.MessiahNativeActivity");
        gameActivities.put("com.miHoYo.bh3.vivo", "SurfaceView - com.miHoYo.bh3.vivo/com.miHoYo.overridenativeactivity.OverrideNativeActivity");
    }

    public static WelvaNexManager getInstance() {
        return instance;
    }

    /**
     * Both gates are checked on the caller's thread before posting. The report and the policies
     * then run on the background handler instead of the caller's thread.
     */
    private void handleWelvaNex(final String packageName, final String layerName, final int pid, final String scene, final int times) {
        GameSdkLog.logWarning("handleWelvaNex");
        if (hangEnabled == false) return;
        // Any CPU cap level above 0 drops the hang entirely, including the report.
        if (CpuCapLevel.getCpuLevel() > 0) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportWelvaNex(packageName, layerName, pid, scene, times);
                // The debug toast shows only when the property is exactly "1", and its text is
                // fixed whatever the actual count.
                if ("1".equals(SystemProperties.get("persist.sys.welvanex.toast"))) {
                    Toast.makeText(BaseApplication.getContext(), packageName + " hang 4s", Toast.LENGTH_LONG).show();
                }

                if (hangPolicies == null) {
                    return;
                }

                // With no entry for this package, the event is still reported but no policy runs.
                ArrayList list = (ArrayList) hangPolicies.get(packageName);
                if (list == null) {
                    return;
                }

                for (WelvaNexBean.Hang.Model.Game.Policy policy : (ArrayList<WelvaNexBean.Hang.Model.Game.Policy>) list) {
                    // A policy fires only when its times equals this count exactly and its scene
                    // matches, so several policies may fire for one event, in list order. For
                    // example, times=2 with scene "3-5" fires for count 2 in scene "5" but not for
                    // count 3.
                    if (times != policy.times || isSceneMatched(scene, policy.scene) == false) {
                        continue;
                    }
                    switch (policy.type) {
                        case 1:
                            // Type 1 appends the pid to the command: cmd "x" with pid 1234 runs "x
                            // 1234". Type 2 runs cmd unchanged.
                            hangPolicy.runCommand(new StringBuilder(policy.cmd).append(" ").append(pid).toString());
                            break;
                        case 2:
                            hangPolicy.runCommand(policy.cmd);
                            break;
                        case 3:
                            // Type 3 sends cmd as the notification text, titled with the game's
                            // label.
                            appInfo.sendCommonNotify(packageName, policy.cmd);
                            break;
                        case 4:
                            // Type 4 logs instead of running, joined as cmd?pid, e.g. "x?1234".
                            hangPolicy.logCommand(String.format(Locale.US, "%s?%d", policy.cmd, pid));
                            break;
                        case 5:
                            // Type 5 uses neither cmd nor pid; any other type matches no case and
                            // does nothing.
                            NetFacade.resetNetwork(BaseApplication.getContext());
                            break;
                    }
                }
            }
        });
    }

    /**
     * An empty or null policy scene matches nothing and "*" matches any scene. Otherwise the
     * policy scene is a dash-separated list matched exactly, so "2-7" matches "2" or "7" but not
     * "27".
     */
    private boolean isSceneMatched(String scene, String policyScene) {
        if (TextUtils.isEmpty(policyScene)) {
            return false;
        }

        if ("*".equals(policyScene)) {
            return true;
        }

        String[] split = policyScene.split("-");
        if (split.length > 0) {
            for (String str : split) {
                if (str != null && str.equals(scene)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onScreenChanged(boolean isOn) {
        // Screen on enables hang handling and screen off disables it; init seeds the value from
        // the interactive state.
        hangEnabled = isOn;
    }

    @Override
    public void onConfigLoaded(String configName, int status, InputStream inputStream) {
        // Other config names are ignored, but their stream is still closed here; the matching
        // config's stream goes to the parser.
        if (! "com_vivo_gw_hang.xml".equals(configName) || inputStream == null) {
            IoUtils.closeQuietly(inputStream);
            return;
        }

        ArrayList list = WelvaNexParser.parse(inputStream);
        // Cleared even when parsing yields nothing, so an empty or unparsable config leaves no
        // policies; a repeated game name keeps the last entry, and a game without name or policy
        // is skipped.
        hangPolicies.clear();
        if (list != null && list.size() > 0) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                WelvaNexBean.Hang.Model.Game game = (WelvaNexBean.Hang.Model.Game) iterator.next();
                if (game.name == null || game.policy == null) {
                    continue;
                }
                hangPolicies.put(game.name, game.policy);
                GameSdkLog.logDebug("HangConfigParser name = " + game.name + ",policy=" + game.policy);
            }
        }
    }

    @Override
    public void onProcessGone(int uid, int pid, String processName) {
        // Only the exit of the focused game's pid stops the listener; focusedPid itself stays
        // unchanged.
        if (this.focusedPid == -1 || this.focusedPid != pid) {
            return;
        }
        this.gameService.endListener();
    }

    /**
     * Must run before any other entry point. It fetches collaborators, reads the initial screen
     * state, then registers for process, screen and config events, so callbacks may arrive as soon
     * as registration is done.
     */
    public void init() {
        settings = GameSceneManager.getInstance();
        appInfo = CommonNotifier.getInstance();
        packageInfos = PackageRegistry.getInstance();
        exceptionManager = ExceptionPolicyManager.getInstance();
        gameService = GarlaVexManager.getInstance();
        hangPolicy = RscBooster.getInstance();
        hangEnabled = BaseApplication.getPowerManager().isInteractive();
        ListenerRegistry.addCustomListener(this);
        ListenerRegistry.addScreenListener(this);
        ConfigManager.getInstance().register("com_vivo_gw_hang.xml", this);
    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean isFg, int pid, String processName) {
        // A foreground change of a game process sets or clears the focused game and resets
        // pendingPid to match it.
        if (settings.isGameProcessRunning(pid)) {
            this.focusedPid = isFg ? pid : -1;
            this.pendingPid = this.focusedPid;
            this.focusedGame = isFg ? processName : null;
        }

        // With a game focused, pendingPid follows another process in front of it and returns to
        // the game when that process leaves.
        if (this.focusedPid != -1 && this.focusedPid != pid) {
            this.pendingPid = isFg ? pid : this.focusedPid;
        }

        // Example: game 100 is focused and process 200 comes forward. pendingPid becomes 200,
        // which differs from 100, so the listener stops. When 200 leaves, pendingPid returns to
        // 100 and the listener starts again. When the game itself leaves, focusedPid is -1 and the
        // listener stops.
        if (settings.isGameProcessRunning(pid) || this.focusedPid != -1) {
            if (this.pendingPid != this.focusedPid || this.focusedPid == -1 || this.focusedGame == null) {
                this.gameService.endListener();
                return;
            }
            // A game with no known layer passes a null layer name here.
            this.gameService.beginListener(this.focusedGame, (String) this.gameActivities.get(this.focusedGame), this.focusedPid);
        }
    }

    /**
     * Sets focus directly without touching pendingPid. A null package only clears the fields and
     * starts nothing.
     */
    public void setFocusedGame(final String packageName, int pid) {
        this.focusedPid = pid;
        this.focusedGame = packageName;
        if (packageName != null) {
            gameService.beginListener(packageName, (String) gameActivities.get(packageName), focusedPid);
            if (gameActivities.get(packageName) == null) {
                // No known layer: after 6000 ms ask for the surface name and, if one is found,
                // cache it and restart the listener. focusedPid is read at that time.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String surfaceName = gameService.getSurfaceName(packageName);
                        if (!TextUtils.isEmpty(surfaceName)) {
                            gameActivities.put(packageName, surfaceName);
                            gameService.endListener();
                            gameService.beginListener(packageName, surfaceName, focusedPid);
                        }
                    }
                }, 6000L);
            }
        }
    }

    /**
     * Builds the event record from package metadata. Unknown packages fall back to uid and
     * versionCode -1 and an empty version name. The timestamp is elapsed time since boot, taken
     * before the lookup.
     */
    public void reportWelvaNex(String pkgName, String layerName, int processIndex, String scene, int causedTimes) {
        int uid = -1;
        int versionCode = -1;
        String versionName = "";
        long currentTime = SystemClock.elapsedRealtime();
        AppInfo app = packageInfos.getAppInfo(pkgName);
        if (app != null) {
            uid = app.getUid();
            versionCode = app.getVersionCode();
            versionName = app.getVersionName();
        }

        ContentValues values = new ContentValues();
        values.put("pkName", pkgName);
        values.put("layerName", layerName);
        values.put("pid", processIndex);
        values.put("uid", uid);
        values.put("versionCode", versionCode);
        values.put("version", versionName);
        // These three fields are the same in every report, whatever policies actually ran.
        values.put("policylist", "kill -3 " + processIndex);
        values.put("result", Boolean.valueOf(true));
        values.put("expectpolicy", Boolean.valueOf(false));
        values.put("scene", scene);
        // The hang count is stored under the duration key.
        values.put("duration", causedTimes);
        GameSdkLog.logWarning("ExceptionPolicyManager reportWelvaNex cv = " + values.toString());
        this.exceptionManager.reportEvent(2005, currentTime, values);
    }

    /**
     * A null package is ignored. Exceptions from lookup or dispatch are caught and only logged, so
     * that event is dropped.
     */
    public void notifyWelvaNex(String pkgName, String layerName, int causedTimes) {
        if (pkgName != null) {
            try {
                int pid = settings.findPidByPackage(pkgName);
                // Falls back to a lookup by package name when the game manager knows no pid for
                // it.
                if (pid == -1) {
                    pid = PackageUtils.getProcessPid(BaseApplication.getContext(), pkgName);
                }
                ProcessInfo info = settings.getGameProcess(pid);
                // The scene stays "0" when there is no process record or no scene data.
                String scene = "0";
                if (info != null && info.getRecord() != null && info.getRecord().jsonSink != null) {
                    scene = info.getRecord().jsonSink.currentScene;
                }
                handleWelvaNex(pkgName, layerName, pid, scene, causedTimes);
            } catch (Exception e) {
                GameSdkLog.logWarning("notityWelvaNex error");
            }
        }
    }
}
