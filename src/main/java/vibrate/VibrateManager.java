/*
 * Turns game vibration events into device vibration and broadcasts game scene events to a
 * companion package. vibrateNotify is the main entry: it sends nothing unless the enable setting
 * names the package and game mode is 1, maps the raw info string to an effect id with convertInfo,
 * and then either plays the effect once, starts a repeating drive loop, cancels, or posts a scene
 * message. Settings strings, screen state and process deaths are tracked in fields that listeners
 * and a background Handler update. The Handler serialises settings refreshes, drive-loop ticks and
 * scene-service calls on one background looper.
 */
package vibrate;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.provider.Settings;

import app.BaseApplication;
import app.device.DeviceInfo;
import app.game.GameSceneManager;
import app.gamesdk.GameSdkLog;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.listener.ScreenListener;
import app.pkg.PackageUtils;
import app.thread.BackgroundThread;
import app.util.LogUtils;
import app.util.SdkChecks;
import freeform.FreeformStatusManager;

/**
 * Vibrate Manager
 * We provide
 * 1.listeners from frameworks,such as screen listener,process listener.
 * 2.receive vibrate events from sgm and other sdk.
 * @hide
 */
public class VibrateManager implements ScreenListener, ProcessEventListener,SdkChecks {
    /**
     * Built eagerly when the class loads, so BaseApplication.getContext() must already return a
     * usable context at that point.
     */
    private static VibrateManager instance = new VibrateManager();
    private Context context;
    //has_LRA device flag
    private static final int supportLra = SystemProperties.getInt("persist.vivo.support.lra", 0);
    /**
     * Defaults to 1; vibrateNotify copies it into type, and the one-shot fallback for devices
     * without the LRA flag runs only when it equals 11.
     */
    private static final int vivo4dEnable = SystemProperties.getInt("persist.vivo.vivo4dgamevib.enable", 1);

    private Vibrator vibrator;
    /**
     * Each package field holds the raw string of its system setting, refreshed by updateSettings;
     * code reads null as that feature being off and matches packages by substring or by splitting
     * on ':'.
     */
    private String enableShockPkgs;
    private String transportShockPkgs;
    private String killShockPkgs;
    private String startEndShockPkgs;
    private String shakeKnifePkgs;

    private String shrinkCirclePkgs;
    private String gameStartPkgs;

    // whether a blocking vibration is pending
    private  boolean vibPending = false;
    // Game Mode,0-off,1-on
    private int gameMode;
    // pid of the game currently driving vibration
    private int currentPid;

    private KeyguardManager keyguardManager;
    // when process is dead.
    private int deadPid;
    /**
     * Event ids that handlePubgScene forwards as scene messages; "4", "5", "101" and "103" also
     * appear in otherCodes, so those ids take both paths.
     */
    private final static String[] vibrateCodes = new String[]{"900", "3", "4", "5", "100", "101", "103"};
    private final static String[] otherCodes = new String[]{"4", "5", "101", "102", "103", "110", "902", "903"};

    private GameSceneManager settingsHelper = GameSceneManager.getInstance();
    /**
     * Runs on the shared background looper, so every message and settings refresh is handled one
     * at a time on that thread.
     */
    private SceneHandler handler = new SceneHandler();

    private boolean screenOn = true;
    /**
     * Stays -1 when the companion package is not installed, which routes broadcasts as an older
     * version would (below 7100).
     */
    private int gameCubeVersion = -1;

    /**
     * Evaluated once during class initialisation by a reflective query; any failure yields false.
     */
    private final static boolean amplitudeSupported = VibrateCompat.isSupportAmplitudeControl(BaseApplication.getContext());

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver() {
            super(VibrateManager.this.handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Dropping any queued refresh before posting a new one merges a burst of setting
            // changes into a single updateSettings call.
            handler.removeMessages(2);
            handler.sendEmptyMessage(2);
        }
    }

    private VibrateManager() {
        this.context = BaseApplication.getContext();
        // The first settings load is queued before the observers are registered and runs on the
        // background thread, so the package fields can still be null right after construction.
        handler.sendEmptyMessage(2);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        PackageInfo packageInfo = PackageUtils.getPackageInfo2(context, "com.vivo.gamecube");
        if (packageInfo != null) {
            gameCubeVersion = packageInfo.versionCode;
        }

        VibrateManager.SettingsObserver settingsObserver = new VibrateManager.SettingsObserver();

        ContentResolver cr = context.getContentResolver();
        if (cr != null) {
            // notifyForDescendants is true, so changes under each setting URI also trigger a
            // refresh.
            cr.registerContentObserver(Settings.System.getUriFor("game_4d_shock_enabled"), true, settingsObserver);
            cr.registerContentObserver(Settings.System.getUriFor("transport_shock_state"), true, settingsObserver);
            cr.registerContentObserver(Settings.System.getUriFor("kill_shock_state"), true, settingsObserver);
            cr.registerContentObserver(Settings.System.getUriFor("start_end_shock_state"), true, settingsObserver);
            cr.registerContentObserver(Settings.System.getUriFor("game_do_not_disturb"), true, settingsObserver);

            cr.registerContentObserver(Settings.System.getUriFor("shake_knife_state"), true, settingsObserver);
            cr.registerContentObserver(Settings.System.getUriFor("shrink_circle_state"), true, settingsObserver);
            cr.registerContentObserver(Settings.System.getUriFor("game_start_state"), true, settingsObserver);
        }
        // Registers for screen on/off and process events; these feed screenOn and deadPid, which
        // the drive loop checks.
        ListenerRegistry.addScreenListener(this);
        ListenerRegistry.addCustomListener(this);
    }

    public static VibrateManager getInstance() {
        return instance;
    }

    private class SceneHandler extends Handler {

        private SceneHandler() {
            super(BackgroundThread.getInstance().getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes: 2 refreshes settings, 1 is a drive-loop tick, 3 forwards a scene to
            // the vibrator service.
            switch (msg.what) {
                case 2:
                    updateSettings();
                    break;
                case 1:
                    // vibPending is checked when the tick arrives, so clearing it in vibrateNotify
                    // stops the loop even if a tick is already queued; arg2 holds the pid and arg1
                    // the effect id.
                    if (vibPending){
                       vibrateDriveNow(msg.arg2, msg.arg1);
                    }
                    break;
                case 3:
                    String scene = (String) msg.obj;
                    int type = msg.arg1;
                    setVibratorAppScene(scene, type);
                    break;
                default:
                    break;
            }
        }
    }

    private void setVibratorAppScene(String scene, int type) {
        GameSdkLog.logDebug("setVibratorAppScene: " + scene + " type:" + type);
        Intent intent = new Intent();
        // An explicit component, so only that service is started; this runs on the handler thread
        // via message 3.
        intent.setComponent(new ComponentName("com.vivo.vibrator4d", "com.vivo.vibrator4d.Vibrator4DService"));

        intent.setAction("com.vivo.intent.action.GAME_SCENE");
        intent.putExtra("scene_value", scene);
        intent.putExtra("type_value", type);
        context.startService(intent);
    }

    // Maps a game's vibrate event info to an effect id; 10000 means no vibration.
    private int convertInfo(String packageName, String info) {
        LogUtils.logDebug("VibrateManager","convertInfo info = " + info);
        // Each game package has its own info format; a package with no branch here keeps 10000.
        int vibrationId = 10000;
        if ("com.tencent.tmgp.sgame".equals(packageName) || "com.tencent.tmgp.sgamece".equals(packageName)) {
            // Non-numeric info throws NumberFormatException out of this method and out of
            // vibrateNotify.
            int sgameViber = Integer.parseInt(info);
            LogUtils.logDebug("VibrateManager","sgame_vibrator = " + sgameViber + " mKillShockPkgs = " + killShockPkgs + " mStartEndPkgs = " + startEndShockPkgs);
            // With neither setting present, only info 4 to 6 map, e.g. "5" becomes 26005.
            if (killShockPkgs == null && startEndShockPkgs == null) {
                // sgame
                if (sgameViber >= 4 && sgameViber <= 6) {
                    vibrationId = sgameViber + 26000;
                }
            } else {
                if (killShockPkgs != null) {
                    String[] killpackages = killShockPkgs.split(":");
                    for (String pkg : killpackages) {
                        if (pkg.equals(packageName)) {
                            // With the kill list naming the package, "4" to "6" become 26004 to
                            // 26006 and "1" becomes 26003.
                            if (sgameViber >= 4 && sgameViber <= 6) {
                                vibrationId = sgameViber + 26000;
                            } else if (sgameViber == 1) {
                                vibrationId = sgameViber + 26002;
                            }
                            break;
                        }
                    }
                }
                // Checked after the kill list, so both can apply; it only writes for 101 (26001)
                // and 103 (26002), which never overlap the kill-list cases.
                if (startEndShockPkgs != null) {
                    String[] startEndpackages = startEndShockPkgs.split(":");
                    for (String pkg : startEndpackages) {
                        if (pkg.equals(packageName)) {
                            if (sgameViber == 101) {
                                vibrationId = 26001;
                            } else if (sgameViber == 103) {
                                vibrationId = 26002;
                            }
                            break;
                        }
                    }
                }
            }
        } else if ("com.wyd.hero.yqlfc.cb1.vivo".equals(packageName)) {
            // Expects "mode:condition:value"; e.g. "1:3:7" gives 7 + 18100 = 18107, any mode 2
            // gives 25001, and other field counts keep 10000.
            String[] vibrateinfos = info.split(":");
            if (vibrateinfos.length == 3) {
                int vibrateMode = Integer.parseInt(vibrateinfos[0]);
                int vibrateCondition = Integer.parseInt(vibrateinfos[1]);
                if (vibrateMode == 1) {
                    switch (vibrateCondition) {
                        case 4:
                            vibrationId = Integer.parseInt(vibrateinfos[2]) + 18200;
                            break;
                        case 3:
                            vibrationId = Integer.parseInt(vibrateinfos[2]) + 18100;
                            break;
                        case 2:
                            vibrationId = Integer.parseInt(vibrateinfos[2]) + 18000;
                            break;
                        case 1:
                            vibrationId = Integer.parseInt(vibrateinfos[2]) + 17000;
                            break;
                        default:
                            break;
                    }
                } else if (vibrateMode == 2) {
                    vibrationId = 25001;
                }
            }
        } else if ("com.tencent.tmgp.cf".equals(packageName)) {
            // The parsed value is used as the effect id unchanged; a negative value is rejected
            // later by vibrateNotify.
            vibrationId = Integer.parseInt(info);
        } else if ("com.netease.l22.vivo".equals(packageName) || "com.netease.l22".equals(packageName)) {
            int l22id = Integer.parseInt(info);
            // Each id maps only when its own setting string contains the package prefix: 1 becomes
            // 26011, 2 becomes 26012, 4 becomes 26014.
            if (shakeKnifePkgs != null && shakeKnifePkgs.contains("com.netease.l22") && l22id == 1) {
                vibrationId = 26010+l22id;
            } else if (shrinkCirclePkgs != null && shrinkCirclePkgs.contains("com.netease.l22") && l22id == 2) {
                vibrationId = 26010+l22id;
            } else if (gameStartPkgs != null && gameStartPkgs.contains("com.netease.l22") && l22id == 4) {
                vibrationId = 26010+l22id;
            }
        } else if ("com.netease.zjz.vivo".equals(packageName)) {
            String[] ans = info.split(":");
            // The multi-field form is "condition:id[:...]"; ans[1] is parsed for every condition,
            // so it must be numeric even when case 2 does not use it.
            if (ans.length > 1) {
                int condition = Integer.parseInt(ans[0]);
                int id = Integer.parseInt(ans[1]);
                switch (condition) {
                    case 1:
                        // Many source ids collapse onto a few canonical ones before 10000 is
                        // subtracted: 21005 becomes 21000 and then 11000, and 20044 becomes 20001
                        // and then 10001, while an unlisted id such as 30000 gives 20000, which
                        // vibrateNotify plays as a repeating drive loop.
                        switch (id) {
                            case 21000:
                            case 21001:
                            case 21002:
                            case 21003:
                            case 21004:
                            case 21005:
                            case 21006:
                            case 21007:
                            case 21008:
                                id = 21000;
                                break;
                            case 21101:
                            case 21102:
                            case 21103:
                                id = 21000;
                                break;
                            case 22000:
                            case 22001:
                            case 22002:
                            case 22003:
                            case 22004:
                            case 22005:
                            case 22006:
                                id = 21000;
                                break;
                            case 91009:
                                id = 21000;
                                break;
                            case 20008:
                                id = 20008;
                                break;
                            case 20001:
                                id = 20001;
                                break;
                            case 20002:
                                id = 20002;
                                break;
                            case 20013:
                                id = 20013;
                                break;
                            case 21050:
                                id = 20008;
                                break;
                            case 20044:
                                id = 20001;
                                break;
                            case 20045:
                                id = 20002;
                                break;
                            case 20068:
                                id = 20013;
                                break;
                            case 21012:
                                id = 21000;
                                break;
                            default:
                                break;
                        }
                        vibrationId = id - 10000;
                        break;
                    case 2:
                        // Needs at least five fields: "2:0:0:0:3" gives 15003, while a fifth field
                        // of 0 gives 15000, which vibrateNotify treats as cancel.
                        vibrationId = ans.length >= 5 ? (Integer.parseInt(ans[4]) + 15000) : 10000;
                        break;
                    case 3:
                        vibrationId = id + 30000;
                        break;
                    case 4:
                        vibrationId = id + 25000;
                        break;
                    default:
                        break;
                }
            } else {
                // Single-field form: 0, 1, 6 and 100 give 9999 (a plain 300 ms vibration) and 2
                // gives 10000 (cancel); other values also stay at 10000.
                int condition = Integer.parseInt(ans[0]);
                switch (condition) {
                    case 0:
                    case 1:
                        vibrationId = 9999;
                        break;
                    case 2:
                        vibrationId = 10000;
                        break;
                    case 6:
                    case 100:
                        vibrationId = 9999;
                        break;
                    default:
                        break;
                }
            }
        }
        LogUtils.logDebug("VibrateManager","convertInfo vabrateInfo = " + vibrationId);
        return vibrationId;
    }

    /**
     * Runs only on the handler thread; gameMode falls back to 1 when the setting is absent, so
     * vibration is enabled by default.
     */
    private void updateSettings() {
        enableShockPkgs = BaseApplication.getSystemString("game_4d_shock_enabled");
        transportShockPkgs = BaseApplication.getSystemString("transport_shock_state");
        killShockPkgs = BaseApplication.getSystemString("kill_shock_state");
        startEndShockPkgs = BaseApplication.getSystemString("start_end_shock_state");
        shakeKnifePkgs = BaseApplication.getSystemString("shake_knife_state");
        shrinkCirclePkgs = BaseApplication.getSystemString("shrink_circle_state");
        gameStartPkgs = BaseApplication.getSystemString("game_start_state");

        gameMode = BaseApplication.getSystemInt("game_do_not_disturb", 1);
        LogUtils.logDebug("VibrateManager","updateSettings mEnableShockPkgs = " + enableShockPkgs + " mGameMode = " + gameMode);
    }

    /**
     * One step of the repeating drive loop: it records the pid, stops for good if that pid has
     * died, plays the effect only while the game is in the foreground with the screen on and
     * unlocked (cancelling otherwise), then schedules the next step 200 ms later. The first step
     * runs on the thread that called vibrateNotify and later steps run on the handler thread; the
     * loop ends when vibPending is cleared or the pid dies.
     */
    private void vibrateDriveNow(int pid, int id) {
        currentPid = pid;
        boolean isLocked = keyguardManager.isKeyguardLocked();
        if (pid == deadPid) {
            LogUtils.logWarn("VibrateManager","isProcessExist pid = " + pid);
            // Cancelling together with clearing vibPending and dropping queued ticks makes sure no
            // further step replays the effect.
            VibrateCompat.cancelVibration(context);
            vibPending = false;
            //delete message
            handler.removeMessages(1);
            return;
        }
        if (settingsHelper.getForegroundGameList().contains(pid) && (screenOn) && (!isLocked)) {
            LogUtils.logWarn("VibrateManager","vibrateDrive cancelVibPro");
            // 停止上一个震动
            VibrateCompat.cancelVibration(context);
            VibrateCompat.gameVibrate(context, id);
        } else {
            VibrateCompat.cancelVibration(context);
        }
        // Removing pending ticks before posting leaves at most one tick queued, so a restart from
        // vibrateNotify does not start a second loop.
        handler.removeMessages(1);
        Message message = Message.obtain();
        message.what = 1;
        message.arg1 = id;
        message.arg2 = pid;
        handler.sendMessageDelayed(message, 200);
    }

    @Override
    public void onScreenChanged(boolean isOn) {
        // Read by the drive loop on its next tick; with the screen off it only cancels.
        screenOn = isOn;
        LogUtils.logDebug("VibrateManager","VibrateManager onScreenOnOff = " + screenOn);
    }

    /**
     * @param parameters:uid, pid, packageName
     */

    @Override
    public void onProcessGone(int uid, int pid, String packageName) {
        LogUtils.logDebug("VibrateManager","VibrateManager onProcessDied  uid = " + uid + " pid = " + pid + " pkgName = " + packageName);
        // Deaths of other processes are ignored, so only the pid driving vibration is ever marked
        // dead.
        if (currentPid == pid){
            deadPid = pid;
        }
    }


    /**
     * @param parseTime: event time
     * @param packageName: package name
     * @param info: vibrate event info
     */
    public void notifyGameCube(long parseTime, String packageName, String info) {
        // A parseTime of 0 makes notifyGameCubeScene stamp the current time.
        notifyGameCubeScene(parseTime, packageName, info, null);
    }

    /**
     * 接收sgm和其他游戏的震动并发送给cube
     *
     * @param parseTime: event time
     * @param packageName: package name
     * @param info: vibrate event info
     * @param sceneKey: scene key
     */
    public void notifyGameCubeScene(long parseTime, String packageName, String info, String sceneKey) {
        try {
            Intent intent = null;
            // The broadcast action depends on the game package; the global variants get an action
            // only when DeviceInfo.isOverseasAndOs6() is true, and any other package returns
            // without sending.
            if ("com.tencent.tmgp.sgame".equals(packageName) || "com.tencent.tmgp.sgamece".equals(packageName)) {
                intent = new Intent("com.vivo.gamemode.light");
            } else if ("com.tencent.tmgp.pubgmhd".equals(packageName)) {
                intent = new Intent("com.vivo.gamemode.pubg");
            } else if ("com.tencent.tmgp.speedmobile".equals(packageName)) {
                intent = new Intent("com.vivo.gamemode.car");
            } else if ("com.levelinfinite.sgameGlobal".equals(packageName) || "com.levelinfinite.sgameGlobal.vivo".equals(packageName) ||
                    "com.levelinfinite.sgameGlobal.midaspay".equals(packageName)) {
                if (DeviceInfo.isOverseasAndOs6()) {
                    intent = new Intent("com.vivo.gamemode.light");
                }
            } else if ("com.tencent.ig".equals(packageName)){
                if (DeviceInfo.isOverseasAndOs6()) {
                    intent = new Intent("com.vivo.gamemode.pubg");
                }
            }

            if (intent == null) {
                LogUtils.logWarn("VibrateManager","notifyGameCube unsupported game scene");
                return;
            }
            // info must be numeric; the parsed value goes under three extra keys, and a parse
            // failure is caught and logged below, so nothing is sent.
            int scene = Integer.parseInt(info);
            intent.putExtra("packageName", packageName);
            intent.putExtra("parseTime", parseTime > 0 ? parseTime : System.currentTimeMillis());
            intent.putExtra("sceneValue", scene);
            if (sceneKey != null) {
                intent.putExtra("sceneKey", sceneKey);
            }
            intent.putExtra("lightscene", scene);
            intent.putExtra("scene", scene);

            setGameCubePackage(intent);
            context.sendBroadcast(intent);
            LogUtils.logDebug("VibrateManager","notifyGameCube sendBroadcast mGameCubeVersion=" + gameCubeVersion);
        } catch (Exception e) {
            LogUtils.logError("VibrateManager","notifyGameCube  Exception=", e);
        }
    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean foreground, int pid, String packageName) {

    }

    private void setGameCubePackage(Intent intent) {
        // Overseas builds always target the newer package; otherwise versions below 7100,
        // including -1 when it is not installed, target the older receiver.
        if (DeviceInfo.overseas) {
            intent.setPackage("com.vivo.gamecube");
        } else if (gameCubeVersion < 7100) {
            intent.setPackage("com.vivo.daemonService");
        } else {
            intent.setPackage("com.vivo.gamecube");
        }
    }

    public void notifyGameCubeLight(String packageName, String info) {
        // Parsed before the package check, so non-numeric info throws for any package; contains
        // also matches package names that extend the checked prefix.
        int scene = Integer.parseInt(info);

        if (packageName.contains("com.tencent.tmgp.sgame")) {
            Intent intent = new Intent("com.vivo.gamemode.light");
            intent.putExtra("time", System.currentTimeMillis());
            intent.putExtra("apmBattleType", scene);
            setGameCubePackage(intent);
            context.sendBroadcast(intent);
        }
    }

    public void notifyGameCubeCountDown(String packageName, long parseTime, long countDown) {
        try {
            if (packageName.contains("com.tencent.tmgp.sgame")) {
                Intent intent = new Intent("com.vivo.gamemode.countdown");
                intent.putExtra("parseTime", parseTime);
                intent.putExtra("countDown", countDown);
                intent.putExtra("pkg", packageName);
                setGameCubePackage(intent);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            LogUtils.logError("VibrateManager","VibrateManager notifyGameCubeCountDown Exception=", e);
        }
    }

    public void notifyGameSceneStatus(String packageName, String status) {
        try {
            GameSdkLog.logDebug("notifyGameSceneStatus:packageName = " + packageName + " status = " + status);
            Intent intent = new Intent("com.vivo.game.scene.status");
            intent.putExtra("packageName", packageName);
            intent.putExtra("status", Integer.parseInt(status));
            // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime; a
            // non-numeric status is caught before anything is sent.
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intent.setPackage("com.vivo.gamecube");
            context.sendBroadcast(intent);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void sendVibrateMessage(String info, int type) {
        // The scene is handed to setVibratorAppScene on the handler thread, with info as the scene
        // value and type in arg1.
        Message message = Message.obtain();
        message.what = 3;
        message.obj = info;
        message.arg1 = type;
        handler.sendMessage(message);
    }

    public void handlePubgScene(String id, String packageName) {
        // Runs only for this one package, and only when the enable setting contains its name.
        if ("com.tencent.tmgp.pubgmhd".equals(packageName) && enableShockPkgs != null && enableShockPkgs.contains("com.tencent.tmgp.pubgmhd")) {
            try {
                for (String key : vibrateCodes) {
                    if (key.equals(id)) {
                        // arg1 is left at its Message.obtain default of 0, so setVibratorAppScene
                        // receives type 0 for these codes.
                        Message message = Message.obtain();
                        message.what = 3;
                        message.obj = id;
                        handler.sendMessage(message);
                        break;
                    }
                }
                // This second list needs the transport setting as well; each matching code is sent
                // to the system game-event service as an int.
                if (transportShockPkgs != null && transportShockPkgs.contains("com.tencent.tmgp.pubgmhd")) {
                    for (String key : otherCodes) {
                        if (key.equals(id)) {
                            VibrateCompat.gameEvent(packageName, Integer.parseInt(key));
                        }
                    }
                }

            } catch (NumberFormatException e) {
                LogUtils.logDebug("VibrateManager","NumberFormatException");
                e.printStackTrace();
            }
        }
    }

    public void vibrateNotify(int pid, String packageName, String info) {
        if ("com.tencent.tmgp.sgame".equals(packageName) || "com.tencent.tmgp.sgamece".equals(packageName)) {
            // This package's events always go to the broadcast path, even when the shock settings
            // below are off.
            notifyGameCube(0, packageName, info);
        }

        int type = vivo4dEnable;
        LogUtils.logDebug("VibrateManager","vibrateNotify mEnableShockPkgs = " + enableShockPkgs);
        // The package is matched by substring against the raw setting, and gameMode must be
        // exactly 1.
        if (enableShockPkgs != null && enableShockPkgs.contains(packageName) && gameMode == 1) {
            //is in vivo FreeForm
            if (FreeformStatusManager.getInstance().isFreeform(packageName)) {
                LogUtils.logDebug("VibrateManager","isInVivoFreeform");
                return;
            }
            int vibrateInfo = convertInfo(packageName, info);
            LogUtils.logDebug("VibrateManager","vibrateNotify effectId = " + vibrateInfo);
            if (vibrateInfo >= 0) {
                // For this package the effect id chooses an action: 15000 and 10000 cancel and
                // stop the drive loop, 15001 to 24999 start the repeating drive loop, 9999 plays a
                // plain 300 ms vibration, and anything else (e.g. 11000 or 25001) plays once
                // through gameVibrate.
                if ("com.netease.zjz.vivo".equals(packageName)) {
                    if (vibrateInfo == 15000) {
                        vibPending = false;
                        //delete message immediately
                        handler.removeMessages(1);
                        LogUtils.logWarn("VibrateManager","vibrateNotify cancelVibPro");
                        VibrateCompat.cancelVibration(context);
                    } else if (vibrateInfo > 15000 && vibrateInfo < 25000) {
                        vibPending = true;
                        vibrateDriveNow(pid, vibrateInfo);
                    } else if (vibrateInfo == 10000) {
                        LogUtils.logWarn("VibrateManager","vibrateNotify cancelVibPro 10000");
                        vibPending = false;
                        //delete message immediately
                        handler.removeMessages(1);
                        VibrateCompat.cancelVibration(context);
                    } else if (vibrateInfo == 9999) {
                        vibrator.vibrate(300L);
                    } else {
                        VibrateCompat.gameVibrate(context, vibrateInfo);
                    }
                } else if ((vibrateInfo) != 10000) {
                    // Without the LRA flag only one game gets vibration, and only when type is 11:
                    // ids 26004, 26005 and 26006 become one-shots of 300, 350 and 400 ms, and
                    // every other id is dropped.
                    if (supportLra == 0) {
                        LogUtils.logDebug("VibrateManager","type = " + type);
                        if ("com.tencent.tmgp.sgame".equals(packageName)) {
                            if (type == 11) {
                                if (vibrateInfo == 26004) {
                                    VibrateCompat.vibrateOneShot(context, 300);
                                } else if (vibrateInfo == 26005) {
                                    VibrateCompat.vibrateOneShot(context, 350);
                                } else if (vibrateInfo == 26006) {
                                    VibrateCompat.vibrateOneShot(context, 400);
                                }
                            }
                        }
                    } else {
                        // With the LRA flag the id goes both to the vibrator service as a scene
                        // (the same number as text and as type) and straight to gameVibrate.
                        sendVibrateMessage(String.valueOf(vibrateInfo), vibrateInfo);
                        VibrateCompat.gameVibrate(context, vibrateInfo);
                    }
                }
            } else {
                LogUtils.logWarn("VibrateManager","vibrateNotify effectId = " + vibrateInfo);
            }
        }
    }

}
