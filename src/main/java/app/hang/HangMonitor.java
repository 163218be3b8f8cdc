/*
 * Watches a game in front for hangs and applies the responses set in the hang config. Foreground
 * and process callbacks decide which game pid is tracked and start or stop the FPS tracker on that
 * game's surface layer. notifyWelvaNex takes a hang for a package and finds its pid and scene.
 * handleWelvaNex then reports the hang and runs the policies loaded for that package, each matched
 * by duration and scene. Hang work and the delayed layer lookup run on the shared background
 * handler; init must run before any callback, as the collaborators stay null until then.
 */
package app.hang;

import android.content.ContentValues;
import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.widget.Toast;

import app.base.BaseApplication;
import app.config2.ConfigManager;
import app.garlavex.ResourceControlManager;
import app.info.AppInfo;
import app.info.AppInfoManager;
import app.info.PackageUtils;
import app.listener.ProcessListener;
import app.listener.ScreenListener;
import app.listener.Listeners;
import network.NetworkStats;
import app.perf.SchedController;
import cpu.monitor.CpuCapacityMonitor;
import com.vivo.garlavex.core.service.FpsTracker;
import com.vivo.garlavex.usercare.config.WelvaNexBean;
import com.vivo.garlavex.usercare.config.HangConfigParser;
import game.perf.GameSdkLog;
import notify.CommonNotifier;
import stream.StreamCloser;
import stats.GameProcessInfo;
import task.BackgroundThread;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import vivo.app.epm.ExceptionPolicyManager;

public class HangMonitor implements ProcessListener, ScreenListener, ConfigManager.ConfigListener {
    private ResourceControlManager resourceManager;
    private Handler handler = BackgroundThread.getHandler();
    private SchedController schedController;
    private ExceptionPolicyManager exceptionPolicyManager;
    private AppInfoManager appInfoManager;
    /**
     * Starts false, so hangs are dropped until a screen-on callback arrives.
     */
    boolean screenOn;
    /**
     * Hang policies keyed by package name; read on the background handler while config loads
     * replace them wholesale.
     */
    private final ConcurrentHashMap<String, ArrayList<WelvaNexBean.Hang.Model.Game.Policy>> policies = new ConcurrentHashMap<>();
    // Surface layer name per game package
    private ConcurrentHashMap<String, String> layerNames;
    private CommonNotifier notifier;
    private FpsTracker fpsTracker;
    /**
     * -1 means no pid; foregroundPid differs from gamePid while another app is in front of the
     * tracked game.
     */
    private int foregroundPid = -1;
    private int gamePid = -1;
    private String gamePackage = null;
    /**
     * Created eagerly; its collaborators remain null until init is called.
     */
    private static HangMonitor sInstance = new HangMonitor();

    /**
     * Seeds known surface layer names for six game packages; startMonitoring finds and caches the
     * name for any other package.
     */
    private HangMonitor() {
        ConcurrentHashMap<String, String> concurrentHashMap = new ConcurrentHashMap<>();
        this.layerNames = concurrentHashMap;
        concurrentHashMap.put(
            "com.tencent.tmgp.sgame",
            "SurfaceView - com.tencent.tmgp.sgame/com.tencent.tmgp.sgame.SGameActivity");
        this.layerNames.put(
            "com.tencent.tmgp.pubgmhd",
            "SurfaceView - com.tencent.tmgp.pubgmhd/com.epicgames.ue4.GameActivity");
        this.layerNames.put(
            "com.tencent.tmgp.speedmobile",
            "SurfaceView - com.tencent.tmgp.speedmobile/com.tencent.tmgp.speedmobile.speedmobile");
        this.layerNames.put(
            "com.tencent.tmgp.cf",
            "SurfaceView - com.tencent.tmgp.cf/com.tencent.tmgp.cf.AFMainActivity");
        this.layerNames.put(
            "com.netease.hyxd.vivo",
            "com.netease.hyxd.vivo/com.netease.game.MessiahNativeActivity");
            this.layerNames.put("com.miHoYo.bh3.vivo", 
            "SurfaceView - com.miHoYo.bh3.vivo/com.miHoYo.overridenativeactivity.OverrideNativeActivity");
    }

    public static HangMonitor getInstance() {
        return sInstance;
    }

    /**
     * Drops the hang unless the screen is on and the CPU capacity level is zero or below;
     * otherwise it reports the hang and runs matching policies, all on the background handler.
     */
    private void handleWelvaNex(final String packageName, final String layerName, final int pid, final String scene, final int duration) {
        GameSdkLog.error("handleWelvaNex");
        if (!this.screenOn) {
            return;
        }
        if (CpuCapacityMonitor.getCpuCapacityLevel() <= 0) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    HangMonitor.this.reportHang(packageName, layerName, pid, scene, duration);
                    // A debug toast shows only when the system property reads exactly "1".
                    if ("1".equals(SystemProperties.get("persist.sys.welvanex.toast"))) {
                         Toast.makeText(BaseApplication.getContext(),
                                                    packageName + " hang " + 4 + "s", Toast.LENGTH_LONG).show();
                    }
                    if (HangMonitor.this.policies == null) {
                       return;
                    }
                    ArrayList<WelvaNexBean.Hang.Model.Game.Policy> policyList = HangMonitor.this.policies.get(packageName);
                    if (policyList == null) {
                        return;
                    }
                    for (WelvaNexBean.Hang.Model.Game.Policy policy : policyList) {
                        // A policy fires only when its times equals this duration exactly and its
                        // scene list matches; e.g. times 4 with scenes "1-3" fires for duration 4
                        // in scene "3" but not in scene "0".
                        if (duration == policy.times &&
                             HangMonitor.this.handleHangLog(scene, policy.scene)) {
                             // Type picks the action; with cmd c and pid 1234: 1 runs "c 1234", 2
                             // runs c as is, 3 hands c to the notifier for the package, 4 sends
                             // "c?1234" to the sched controller, and 5 records network stats. Any
                             // other type is skipped.
                             int type = policy.type;
                             if (type != 1) {
                                 if (type != 2) {
                                     if (type != 3) {
                                         if (type != 4) {
                                             if (type != 5) {
                                                continue;
                                             }
                                             NetworkStats.record(BaseApplication.getContext());
                                             continue;
                                         }
                                         HangMonitor.this.schedController.sendCommand(String.format(Locale.US, "%s?%d", policy.cmd, Integer.valueOf(pid)));
                                         continue;
                                     }
                                     HangMonitor.this.notifier.execute(packageName, policy.cmd);
                                     continue;
                                 }
                                 HangMonitor.this.schedController.runCommand(policy.cmd);
                                 continue;
                             }
                             HangMonitor.this.schedController.runCommand(new StringBuilder(policy.cmd).append(" ").append(pid).toString());
                        }
                    }
                }
            });
        }
    }

    // True when the scene is "*" or one of the dash-separated entries in scenes
    private boolean handleHangLog(String scene, String scenes) {
        // A null or empty scene list matches no scene.
        if (TextUtils.isEmpty(scenes)) {
            return false;
        }
        if ("*".equals(scenes)) {
            return true;
        }
        // With "1-3-7", scene "3" matches and "0" does not; a list of only dashes splits to an
        // empty array and matches nothing.
        String[] splitStr = scenes.split("-");
        if (splitStr.length <= 0) {
            return false;
        }
        for (String candidate : splitStr) {
            if (candidate != null && candidate.equals(scene)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onScreenChanged(boolean screenOn) {
        this.screenOn = screenOn;
    }

    @Override
    public void onForegroundChanged(int uid, boolean foreground, int pid, String packageName) {
        // A game process coming to front sets both pids and the package; one leaving clears all
        // three.
        if (this.resourceManager.hasGameProcess(pid)) {
            int newGamePid = foreground ? pid : -1;
            this.gamePid = newGamePid;
            this.foregroundPid = newGamePid;
            if (!foreground) {
                packageName = null;
            }
            this.gamePackage = packageName;
        }
        int currentGamePid = this.gamePid;
        // While a game is tracked, foregroundPid follows another app that comes to front and falls
        // back to the game pid when that app leaves.
        if (!(currentGamePid == -1 || currentGamePid == pid)) {
            this.foregroundPid = foreground ? pid : currentGamePid;
        }
        // Tracking runs only while the tracked game is itself in front. For example, game 100 is
        // tracked and app 200 comes to front: foregroundPid becomes 200 and the listener ends.
        // When 200 leaves, it returns to 100 and the listener restarts.
        if (this.resourceManager.hasGameProcess(pid) || currentGamePid != -1) {
            int currentForegroundPid = this.foregroundPid;
            int trackedPid = this.gamePid;
            if (currentForegroundPid == trackedPid && trackedPid != -1) {
                String trackedPackage = this.gamePackage;
                if (trackedPackage != null) {
                    this.fpsTracker.beginListener(trackedPackage, this.layerNames.get(trackedPackage), currentGamePid);
                    return;
                }
            }
            this.fpsTracker.endListener();
        }
    }

    @Override
    public void onConfigChanged(String fileName, int version, InputStream inputStream) {
        // Only the hang config file with a non-null stream is parsed.
        if ("com_vivo_gw_hang.xml".equals(fileName) && inputStream != null) {
            ArrayList<WelvaNexBean.Hang.Model.Game> games = HangConfigParser.parse(inputStream);
            // Cleared before the result is checked, so a null or empty parse leaves no policies; a
            // later game with the same name replaces an earlier one.
            this.policies.clear();
            if (games != null && games.size() > 0) {
                for (Iterator<WelvaNexBean.Hang.Model.Game> it = games.iterator(); it.hasNext();) {
                    WelvaNexBean.Hang.Model.Game game = it.next();
                    this.policies.put(game.name, game.policy);
                    StringBuilder sb = new StringBuilder("HangConfigParser name = ");
                    sb.append(game.name);
                    sb.append(",policy=");
                    sb.append(game.policy);
                    GameSdkLog.info(sb.toString());
                }
                return;
            }
            return;
        }
        // Streams for other file names, or a null stream, go to StreamCloser.
        StreamCloser.close(inputStream);
    }

    @Override
    public void onProcessStateChanged(int uid, int pid, String packageName) {
        int currentGamePid = this.gamePid;
        // Any state change of the tracked game pid stops FPS tracking; gamePid is kept, so a later
        // foreground callback decides whether tracking resumes.
        if (currentGamePid != -1 && currentGamePid == pid) {
            this.fpsTracker.endListener();
        }
    }

    /**
     * Fetches the collaborator singletons, then registers for window, screen and hang-config
     * callbacks; it must run before any callback or monitoring call.
     */
    public void init() {
        this.resourceManager = ResourceControlManager.getInstance();
        this.notifier = CommonNotifier.getInstance();
        this.appInfoManager = AppInfoManager.getInstance();
        this.exceptionPolicyManager = ExceptionPolicyManager.getInstance();
        this.fpsTracker = FpsTracker.getInstance();
        this.schedController = SchedController.getInstance();
        Listeners.addWindowListener(this);
        Listeners.addScreenListener(this);
        ConfigManager.getInstance().registerListener("com_vivo_gw_hang.xml", this);
    }

    /**
     * Sets the tracked game directly without touching foregroundPid, and starts tracking at once
     * with the cached layer name, which may be null.
     */
    public void startMonitoring(final String packageName, int pid) {
        this.gamePid = pid;
        this.gamePackage = packageName;
        if (packageName != null) {
            this.fpsTracker.beginListener(packageName, this.layerNames.get(packageName), this.gamePid);
            // For an unknown layer, the tracker is asked for the package's surface name after 6000
            // ms. If one is found, it is cached and tracking restarts on it with the gamePid
            // current at that time.
            if (this.layerNames.get(packageName) == null) {
                this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String surfaceName = HangMonitor.this.fpsTracker.getSurfaceName(packageName);
                            if (!TextUtils.isEmpty(surfaceName)) {
                                HangMonitor.this.layerNames.put(packageName, surfaceName);
                                HangMonitor.this.fpsTracker.endListener();
                                HangMonitor.this.fpsTracker.beginListener(packageName, surfaceName, HangMonitor.this.gamePid);
                            }
                        }
                    },6000L);
            }
        }
    }

    /**
     * Builds a ContentValues record of the package, layer, pid, app identity, scene and duration
     * and hands it to the exception policy manager.
     */
    public void reportHang(String packageName, String layerName, int pid, String scene, int duration) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        int versionCode = -1;
        AppInfo appInfo = this.appInfoManager.getAppInfo(packageName);
        // uid and versionCode stay -1 and version stays empty when the package has no app info.
        int uid = versionCode;
        String version = "";
        if (appInfo != null) {
            uid = appInfo.getUid();
            String appVersion = appInfo.getVersion();
            version = appVersion;
            versionCode = appInfo.getVersionCode();
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("pkName", packageName);
        contentValues.put("layerName", layerName);
        contentValues.put("pid", Integer.valueOf(pid));
        contentValues.put("uid", Integer.valueOf(uid));
        contentValues.put("versionCode", Integer.valueOf(versionCode));
        contentValues.put("version", version);
        // policylist stores only the text "kill -3 <pid>", e.g. "kill -3 1234"; nothing is run
        // here.
        contentValues.put("policylist", "kill -3 " + pid);
        contentValues.put("result", Boolean.TRUE);
        contentValues.put("expectpolicy", Boolean.FALSE);
        contentValues.put("scene", scene);
        contentValues.put("duration", Integer.valueOf(duration));
        GameSdkLog.error("ExceptionPolicyManager reportWelvaNex cv = " + contentValues.toString());
        // Reported as event 2005, stamped with the elapsed realtime taken on entry.
        this.exceptionPolicyManager.reportEvent(2005, elapsedRealtime, contentValues);
    }

    /**
     * A null package is ignored; otherwise the pid and scene are resolved before handleWelvaNex.
     */
    public void notifyWelvaNex(String packageName, String layerName, int duration) {
        if (packageName == null) {
            return;
        }
        try {
            int pidByPackage = this.resourceManager.getPidByPackage(packageName);
            int pid = pidByPackage;
            // -1 from the resource manager falls back to a PackageUtils lookup.
            if (pidByPackage == -1) {
                pid = PackageUtils.getProcessPid(BaseApplication.getContext(), packageName);
            }
            GameProcessInfo gameProcess = this.resourceManager.getGameProcess(pid);
            // Scene stays "0" unless the game process has a limiter with a current entry.
            String scene = "0";
            if (gameProcess != null && gameProcess.getLimiter() != null && gameProcess.getLimiter().current != null) {
                scene = gameProcess.getLimiter().current.scene;
            }
            handleWelvaNex(packageName, layerName, pid, scene, duration);
        } catch (Exception e) {
            GameSdkLog.error("notityWelvaNex error");
        }
    }
}
