/*
 * Turns game event notifications into vibration effects, light-scene broadcasts and scene messages
 * for other system components. A single instance reads five Settings.System keys on a background
 * Handler and reads them again whenever a settings observer fires. vibrateNotify checks those
 * values, maps the package's event string to an effect id through convertEffectId, and then either
 * vibrates once or starts scheduleVibrate, which replays the effect every 200 ms while vibrating
 * stays true. Screen and process callbacks update screenOn and killedPid, which scheduleVibrate
 * checks to skip or stop the effect.
 */
package vibrator;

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

import app.base.BaseApplication;
import app.garlavex.ResourceControlManager;
import app.info.PackageUtils;
import app.listener.Listeners;
import app.listener.ProcessListener;
import app.listener.ScreenListener;
import app.reflect.LogUtils;
import app.reflect.VersionCompat;
import game.perf.GameSdkLog;
import task.BackgroundThread;

public class VibrateManager implements ScreenListener,VersionCompat, ProcessListener {

    /**
     * Read once at class load. When it is 0, vibrateNotify only plays fixed one-shot vibrations
     * for one package, and only if vibrate4dEnabled is 11. Otherwise it posts a scene message and
     * calls gameVibrate.
     */
    private static final int lraSupported = SystemProperties.getInt("persist.vivo.support.lra", 0);
    private static final int vibrate4dEnabled = SystemProperties.getInt("persist.vivo.vivo4dgamevib.enable", 1);
    private static final String TAG = "VibrateManager";
    /**
     * Created eagerly at class load, so the constructor runs on first use of the class and needs
     * BaseApplication's context to be available by then.
     */
    private static VibrateManager mInstance = new VibrateManager();
    /**
     * Set by onProcessStateChanged when the pid that is vibrating changes state; scheduleVibrate
     * ends the loop when it sees this pid.
     */
    private int killedPid;
    private int vibratingPid;

    /**
     * Filled by updateSettings. convertEffectId splits the kill and start/end lists on ':', while
     * the enable and transport lists are matched with contains on the whole string.
     */
    private String enableShockPkgs;
    private String transportShockPkgs;
    private String killShockPkgs;
    private String startEndPkgs;
    /**
     * Only the value 1 lets vibrateNotify convert and play effects; it is read with a fallback of
     * 1.
     */
    private int gameMode;

    /**
     * Scene ids that make handlePubgScene post a VIBRATE_APP_FUNC message.
     */
    private static final String[] killInfos = new String[]{"900", "3", "4", "5", "100", "101", "103"};
    /**
     * Scene ids forwarded as a game event when the transport list names the package.
     */
    private static final String[] startEndInfos = new String[]{"4", "5", "101", "102", "103", "110", "902", "903"};

    private ResourceControlManager gameInfo = ResourceControlManager.getInstance();

    private Context mContext;
    private KeyguardManager mKeyguardManager;
    private Vibrator mVibrator;

    private static final boolean supportAmplitudeControl = VivoVibrator.isSupportAmplitudeControl(BaseApplication.getContext());
    /**
     * Keeps the 200 ms replay loop alive. The stop paths in vibrateNotify and scheduleVibrate
     * clear it, and the handler checks it before each replay.
     */
    private boolean vibrating = false;
    private boolean screenOn = true;
    /**
     * Version code of the companion package looked up in the constructor. It stays -1 when the
     * lookup returns null, and any value below 7100 sends light broadcasts to the fallback
     * receiver package.
     */
    private int mGamecubeVersionCode = -1;
    /**
     * Field initializers run before the constructor body, so the handler exists when the
     * constructor posts the first settings load.
     */
    private VibrateHandler mHandler = new VibrateHandler();

    private VibrateManager() {
        mContext = BaseApplication.getContext();
        // Loads settings asynchronously on the background looper, so the package lists stay null
        // until that message runs.
        mHandler.sendEmptyMessage(VibrateHandler.SET_VALUES_FROM_SETTINGS);
        mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        PackageInfo gamecubePackageInfo = PackageUtils.getPackageInfo2(mContext, "com.vivo.gamecube");
        if (gamecubePackageInfo != null) {
            mGamecubeVersionCode = gamecubePackageInfo.versionCode;
        }

        // 监听设置改变
        SettingsObserver observer = new SettingsObserver();
        ContentResolver resolver = mContext.getContentResolver();

        if (resolver != null) {
            // One observer covers all five keys, and any change leads to a single reload of every
            // value.
            resolver.registerContentObserver(Settings.System
                            .getUriFor("game_4d_shock_enabled"),
                    true, observer);
            resolver.registerContentObserver(Settings.System
                            .getUriFor("transport_shock_state"),
                    true, observer);
            resolver.registerContentObserver(Settings.System
                            .getUriFor("kill_shock_state"),
                    true, observer);
            resolver.registerContentObserver(Settings.System
                            .getUriFor("start_end_shock_state"),
                    true, observer);
            resolver.registerContentObserver(Settings.System
                            .getUriFor("game_do_not_disturb"),
                    true, observer);
        }
        // Screen changes feed screenOn, which scheduleVibrate checks.
        Listeners.addScreenListener(this);
        Listeners.addWindowListener(this);
    }

    public static VibrateManager getInstance() {
        return mInstance;
    }

    /**
     * Maps a package's event string to an effect id. 10000 means no effect, and packages not
     * listed here always get 10000. Fields are parsed with Integer.parseInt, so malformed input
     * throws NumberFormatException out through vibrateNotify.
     */
    private int convertEffectId(String packageName, String info) {
        LogUtils.logDebug(TAG, "convertInfo info = " + info);
        int effectId = 10000;
        if ("com.tencent.tmgp.sgame".equals(packageName) || "com.tencent.tmgp.sgamece".equals(packageName)) {
            int sgame_vibrator = Integer.parseInt(info);
            LogUtils.logDebug(TAG, "sgame_vibrator = " + sgame_vibrator
                    + " mKillShockPkgs = " + killShockPkgs
                    + " mStartEndPkgs = " + startEndPkgs);
            // With neither list set, events 4 to 6 map directly. For example, "5" gives 5 + 25000
            // + 1000 = 26005, and any other event stays 10000.
            if (killShockPkgs == null && startEndPkgs == null) {
                if (sgame_vibrator >= 4 && sgame_vibrator <= 6) {
                    effectId = sgame_vibrator + 25000 + 1000;
                }
            } else {
                // Once a list is set, the mapping applies only to a package named in it. Event 1
                // gives 1 + 25000 + 1000 + 2 = 26003.
                if (killShockPkgs != null) {
                    String[] pkgKillInfos = killShockPkgs.split(":");
                    for (String pkgKillInfo : pkgKillInfos) {
                        if (pkgKillInfo.equals(packageName)) {
                            if (sgame_vibrator >= 4 && sgame_vibrator <= 6) {
                                effectId = sgame_vibrator + 25000 + 1000;
                            } else if (sgame_vibrator == 1) {
                                effectId = sgame_vibrator + 25000 + 1000 + 2;
                            }
                            break;
                        }
                    }
                }

                // Event 101 gives 26001 and event 103 gives 26002; any other event keeps the
                // result from the kill list.
                if (startEndPkgs != null) {
                    String[] pkgStartEndInfos = startEndPkgs.split(":");
                    for (String pkgStartEndInfo : pkgStartEndInfos) {
                        if (pkgStartEndInfo.equals(packageName)) {
                            if (sgame_vibrator == 101) {
                                effectId = 26000 + 1;
                            } else if (sgame_vibrator == 103) {
                                effectId = 26000 + 2;
                            }
                            break;
                        }
                    }
                }
            }

        } else if ("com.tencent.tmgp.cf".equals(packageName)) {
            // For this package the info string already holds the effect id.
            effectId = Integer.parseInt(info);

        } else if ("com.wyd.hero.yqlfc.cb1.vivo".equals(packageName)) {
            // Expects exactly three ':' fields: effect type, action type and value. For example,
            // "1:2:7" gives 7 + 18000 = 18007, and effect type 2 always gives 25001. Any other
            // field count leaves 10000.
            String[] infos = info.split(":");
            if (infos.length == 3) {
                int effectType = Integer.parseInt(infos[0]);
                int actionType = Integer.parseInt(infos[1]);
                if (effectType == 1) {
                    switch (actionType) {
                        case 1:
                            effectId = Integer.parseInt(infos[2]) + 17000;
                            break;
                        case 2:
                            effectId = Integer.parseInt(infos[2]) + 18000;
                            break;
                        case 3:
                            effectId = Integer.parseInt(infos[2]) + 18000 + 100;
                            break;
                        case 4:
                            effectId = Integer.parseInt(infos[2]) + 18000 + 200;
                            break;
                    }
                } else if (effectType == 2) {
                    effectId = 25001;
                }
            }
        } else if ("com.netease.zjz.vivo".equals(packageName)) {
            // Two or more fields read as type:action. Type 1 folds alias actions onto one
            // canonical action and subtracts 10000, so "1:20044" gives 20001 - 10000 = 10001 and
            // "1:22003" gives 21000 - 10000 = 11000. Type 3 adds 30000 and type 4 adds 25000.
            int actionId = 0;
            String[] infos = info.split(":");
            if (infos.length > 1) {
                int effectType = Integer.parseInt(infos[0]);
                actionId = Integer.parseInt(infos[1]);
                switch (effectType) {
                    case 1:
                        switch (actionId) {
                            case 20001:
                            case 20044:
                                actionId = 20001;
                                break;
                            case 20002:
                            case 20045:
                                actionId = 20002;
                                break;
                            case 20008:
                            case 21050:
                                actionId = 20008;
                                break;
                            case 20013:
                            case 20068:
                                actionId = 20013;
                                break;
                            case 21012:
                                actionId = 21000;
                                break;
                            case 21000:
                            case 21001:
                            case 21002:
                            case 21003:
                            case 21004:
                            case 21005:
                            case 21006:
                            case 21007:
                            case 21008:
                            case 21101:
                            case 21102:
                            case 21103:
                            case 22000:
                            case 22001:
                            case 22002:
                            case 22003:
                            case 22004:
                            case 22005:
                            case 22006:
                            case 91009:
                                actionId = 21000;
                                break;
                        }
                        effectId = actionId - 10000;
                        break;
                    // Needs at least five fields, and the fifth plus 15000 is the effect. A fifth
                    // field of 3 gives 15003, and 0 gives 15000, which vibrateNotify treats as a
                    // stop.
                    case 2:
                        if (infos.length >= 5) {
                            effectId = Integer.parseInt(infos[4]) + 15000;
                        }
                        break;
                    case 3:
                        effectId = actionId + 30000;
                        break;
                    case 4:
                        effectId = actionId + 25000;
                        break;
                }
            } else {
                // A single field of 0, 1, 6 or 100 maps to 9999, which vibrateNotify plays as a
                // plain 300 ms vibration; 2 and any other value keep 10000.
                int type = Integer.parseInt(infos[0]);
                switch (type) {
                    case 0:
                    case 1:
                    case 6:
                    case 100:
                        effectId = 9999;
                        break;
                    case 2:
                        break;
                }
            }
        }
        LogUtils.logDebug(TAG, "convertInfo vabrateInfo = " + effectId);
        return effectId;
    }

    /**
     * Parses scene before checking the package, so a non-numeric scene throws for any package. The
     * broadcast carries a timestamp and goes to the fallback receiver when the companion version
     * is below 7100.
     */
    private void sendLightScene(String packageName, String scene) {
        int lightscene = Integer.parseInt(scene);
        if (packageName.contains("com.tencent.tmgp.sgame")) {
            Intent intent = new Intent("com.vivo.gamemode.light");
            intent.putExtra("time", System.currentTimeMillis());
            intent.putExtra("lightscene", lightscene);
            if (mGamecubeVersionCode < 7100) {
                intent.setPackage("com.vivo.daemonService");
            } else {
                intent.setPackage("com.vivo.gamecube");
            }
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Starts a fixed service component with the tag and scene id; it runs on the handler thread
     * through VIBRATE_APP_FUNC.
     */
    private void setVibratorAppScene(String app, int scene) {
        GameSdkLog.logInfo("setVibratorAppScene: " + app + " type:" + scene);
        Intent intent = new Intent();
        ComponentName component = new ComponentName("com.vivo.vibrator4d", "com.vivo.vibrator4d.Vibrator4DService");
        intent.setComponent(component);
        intent.setAction("com.vivo.intent.action.GAME_SCENE");
        intent.putExtra("scene_value", app);
        intent.putExtra("type_value", scene);
        mContext.startService(intent);
    }

    /**
     * Runs only on the handler's looper, once at construction and again after each settings
     * change.
     */
    private void updateSettings() {
        enableShockPkgs = BaseApplication.getSystemString("game_4d_shock_enabled");
        transportShockPkgs = BaseApplication.getSystemString("transport_shock_state");
        killShockPkgs = BaseApplication.getSystemString("kill_shock_state");
        startEndPkgs = BaseApplication.getSystemString("start_end_shock_state");
        gameMode = BaseApplication.getSystemInt("game_do_not_disturb", 1);
        LogUtils.logDebug(TAG, "updateSettings mEnableShockPkgs = " + enableShockPkgs + " mGameMode = " + gameMode);
    }

    /**
     * Plays one step of the repeating effect and queues the next. It records pid as vibratingPid,
     * and it plays the effect only while that pid is a foreground game, the screen is on and the
     * keyguard is unlocked; otherwise it just cancels. Either way it replaces any pending replay
     * with a new one 200 ms later, which the handler runs only while vibrating is still true.
     */
    private void scheduleVibrate(int pid, int effectId) {
        vibratingPid = pid;
        boolean islocked = mKeyguardManager.isKeyguardLocked();
        // A pid reported by onProcessStateChanged ends the loop: it cancels, clears the flag and
        // drops the pending replay without posting another.
        if (pid == killedPid) {
            LogUtils.logInfo(TAG, "isProcessExist pid = " + pid);
            VivoVibrator.cancelVibPro(mContext);
            vibrating = false;
            mHandler.removeMessages(VibrateHandler.SCHEDULE_VIBRATE_FUNC);
            return;
        }
        if (gameInfo.getFgGamePids().contains(pid) && screenOn && !islocked) {
            LogUtils.logInfo(TAG, "vibrateDrive cancelVibPro");
            VivoVibrator.cancelVibPro(mContext);
            VivoVibrator.gameVibrate(mContext, effectId);
        } else {
            VivoVibrator.cancelVibPro(mContext);
        }
        // Removing the old replay first keeps at most one queued, so repeated calls do not stack
        // parallel loops.
        mHandler.removeMessages(VibrateHandler.SCHEDULE_VIBRATE_FUNC);

        Message msg = Message.obtain();
        msg.what = VibrateHandler.SCHEDULE_VIBRATE_FUNC;
        // arg1 and arg2 carry the effect and pid to the handler, which calls this method again.
        msg.arg1 = effectId;
        msg.arg2 = pid;
        mHandler.sendMessageDelayed(msg, 200);
    }

    @Override
    public void onForegroundChanged(int uid, boolean fg, int pid, String pkgName) {
    }

    @Override
    public void onScreenChanged(boolean screenOn) {
        // When false, the loop keeps running but each step only cancels.
        this.screenOn = screenOn;
        LogUtils.logDebug(TAG, "VibrateManager onScreenOnOff = " + this.screenOn);
    }

    @Override
    public void onProcessStateChanged(int uid, int pid, String pkgName) {
        LogUtils.logDebug(TAG, "VibrateManager onProcessDied  uid = " + uid
                + " pid = " + pid + " pkgName = " + pkgName);
        // Only the pid that scheduleVibrate last recorded is marked; the next replay sees the
        // match and stops.
        if (vibratingPid == pid) {
            killedPid = pid;
        }
    }

    /**
     * Routes the same way as sendLightScene, but sends the parsed battle type under its own extra.
     */
    public void sendApmBattleType(String packageName, String apmBattleType) {
        int battleType = Integer.parseInt(apmBattleType);
        if (packageName.contains("com.tencent.tmgp.sgame")) {
            Intent intent = new Intent("com.vivo.gamemode.light");
            intent.putExtra("time", System.currentTimeMillis());
            intent.putExtra("apmBattleType", battleType);
            if (mGamecubeVersionCode < 7100) {
                intent.setPackage("com.vivo.daemonService");
            } else {
                intent.setPackage("com.vivo.gamecube");
            }
            mContext.sendBroadcast(intent);
        }
    }

    public void notifyGameSceneStatus(String packageName, String status) {
        try {
            GameSdkLog.logInfo("notifyGameSceneStatus:" + "packageName = " + packageName + " status = " + status);
            Intent intent = new Intent("com.vivo.game.scene.status");
            intent.putExtra("packageName", packageName);
            intent.putExtra("status", Integer.parseInt(status));
            // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime in
            // the target package. A non-numeric status is caught and only printed.
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intent.setPackage("com.vivo.gamecube");
            mContext.sendBroadcast(intent);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the tag and scene to the handler so the service starts on the background looper
     * instead of the caller's thread.
     */
    public void sendSceneMessage(String tag, int sceneId) {
        Message msg = Message.obtain();
        msg.what = VibrateHandler.VIBRATE_APP_FUNC;
        msg.obj = tag;
        msg.arg1 = sceneId;
        mHandler.sendMessage(msg);
    }

    public void handlePubgScene(String sceneId, String packageName) {
        // Acts for one fixed package, and only when the enable list contains it. A kill-scene
        // match posts a message with arg1 left at 0, and transport scenes also need the package in
        // the transport list.
        if ("com.tencent.tmgp.pubgmhd".equals(packageName)) {
            if (enableShockPkgs != null
                    && enableShockPkgs.contains("com.tencent.tmgp.pubgmhd")) {
                try {
                    for (String killInfo : killInfos) {
                        if (killInfo.equals(sceneId)) {
                            Message msg = Message.obtain();
                            msg.what = VibrateHandler.VIBRATE_APP_FUNC;
                            msg.obj = sceneId;
                            mHandler.sendMessage(msg);
                            break;
                        }
                    }
                    if (transportShockPkgs != null
                            && transportShockPkgs
                            .contains("com.tencent.tmgp.pubgmhd")) {
                        // Ids 4, 5, 101 and 103 appear in both arrays, so such a scene both posts
                        // the message and raises a game event.
                        for (String startEndInfo : startEndInfos) {
                            if (startEndInfo.equals(sceneId)) {
                                VivoVibrator.gameEvent(packageName,
                                        Integer.parseInt(startEndInfo));
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    LogUtils.logDebug(TAG, "NumberFormatException");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles one game event. The light-scene broadcast goes out for the two matched packages
     * regardless of settings, while effects play only when the enable list contains the package
     * and gameMode is 1. Negative ids are only logged, and 10000 means no effect.
     */
    public void vibrateNotify(int pid, String packageName, String info) {
        if ("com.tencent.tmgp.sgame".equals(packageName) || "com.tencent.tmgp.sgamece".equals(packageName)) {
            sendLightScene(packageName, info);
        }
        LogUtils.logDebug(TAG, "vibrateNotify mEnableShockPkgs = " + enableShockPkgs);
        if (enableShockPkgs != null && enableShockPkgs.contains(packageName)) {
            if (gameMode == 1) {
                int effectId = convertEffectId(packageName, info);
                LogUtils.logDebug(TAG, "vibrateNotify effectId = " + effectId);
                if (effectId >= 0) {
                    // For this package the id range picks the action. 15000 and 10000 stop
                    // everything, 15001 to 24999 start the repeating loop, 9999 is a plain 300 ms
                    // vibration, and any other id plays once.
                    if ("com.netease.zjz.vivo".equals(packageName)) {
                        if (effectId == 15000) {
                            vibrating = false;
                            mHandler.removeMessages(VibrateHandler.SCHEDULE_VIBRATE_FUNC);
                            LogUtils.logInfo(TAG, "vibrateNotify cancelVibPro");
                            VivoVibrator.cancelVibPro(mContext);
                        } else if (effectId > 15000 && effectId < 25000) {
                            vibrating = true;
                            scheduleVibrate(pid, effectId);
                        } else if (effectId == 10000) {
                            LogUtils.logInfo(TAG, "vibrateNotify cancelVibPro 10000");
                            vibrating = false;
                            mHandler.removeMessages(VibrateHandler.SCHEDULE_VIBRATE_FUNC);
                            VivoVibrator.cancelVibPro(mContext);
                        } else if (effectId == 9999) {
                            mVibrator.vibrate(300);
                        } else {
                            VivoVibrator.gameVibrate(mContext, effectId);
                        }
                    } else if (effectId != 10000) {
                        // When lraSupported is 0, only the first of the two matched packages
                        // vibrates, and only if vibrate4dEnabled is 11: 26004 gives 300 ms, 26005
                        // gives 350 ms and 26006 gives 400 ms. Every other effect is dropped.
                        if (lraSupported == 0) {
                            int type = vibrate4dEnabled;
                            LogUtils.logDebug(TAG, "type = " + type);
                            if ("com.tencent.tmgp.sgame".equals(packageName) && type == 11) {
                                if (effectId == 26000 + 4) {
                                    VivoVibrator.vibrateOneShot(mContext, 300);
                                } else if (effectId == 26000 + 5) {
                                    VivoVibrator.vibrateOneShot(mContext, 350);
                                } else if (effectId == 26000 + 6) {
                                    VivoVibrator.vibrateOneShot(mContext, 400);
                                }
                            }
                        } else {
                            // The effect id also serves as the scene tag text; for example, 26005
                            // is sent as tag "26005" with scene 26005.
                            sendSceneMessage(String.valueOf(effectId), effectId);
                            VivoVibrator.gameVibrate(mContext, effectId);
                        }
                    }
                } else {
                    LogUtils.logInfo(TAG, "vibrateNotify effectId = " + effectId);
                }
            }
        }
    }

    /**
     * onChange runs on mHandler's looper. Removing the pending reload first means a burst of
     * changes leaves one queued reload.
     */
    private class SettingsObserver extends ContentObserver {
        SettingsObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            mHandler.removeMessages(VibrateHandler.SET_VALUES_FROM_SETTINGS);
            mHandler.sendEmptyMessage(VibrateHandler.SET_VALUES_FROM_SETTINGS);
        }
    }


    /**
     * Runs settings reloads, replay steps and service starts one at a time on the shared
     * background looper.
     */
    private class VibrateHandler extends Handler {
        private static final int SET_VALUES_FROM_SETTINGS = 2;
        private static final int SCHEDULE_VIBRATE_FUNC = 1;
        private static final int VIBRATE_APP_FUNC = 3;

        VibrateHandler() {
            super(BackgroundThread.getInstance().getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_VALUES_FROM_SETTINGS:
                    updateSettings();
                    break;
                case SCHEDULE_VIBRATE_FUNC:
                    // A replay that was queued before a stop can still arrive, and this check
                    // turns it into a no-op.
                    if (vibrating) {
                        int effectId = msg.arg1;
                        int pid = msg.arg2;
                        scheduleVibrate(pid, effectId);
                    }
                    break;
                case VIBRATE_APP_FUNC:
                    String tag = (String) msg.obj;
                    int sceneId = msg.arg1;
                    setVibratorAppScene(tag, sceneId);
                    break;
                default:
                    break;
            }
        }
    }

}
