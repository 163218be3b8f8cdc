/*
 * Forwards game-related events to other system components. Scene changes from SceneListenerManager
 * become broadcasts, RmsManager bundles and settings strings, chosen by flag bits. Connect and
 * disconnect events become bundles. A game's config JSON is relayed only if its package, or the
 * "*" entry, lists one of its keys. Those key lists live in a shared static map that
 * clearShareConfig empties and parseShareConfig refills from name-list items filtered by device
 * model and platform.
 */
package app.game;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.garlavex.common.RmsGatherManager;
import com.vivo.garlavex.common.RmsManager;
import com.vivo.garlavex.modules.namelist.NameList;

import app.BaseApplication;
import app.device.DeviceInfo;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.tormero.GameStateListener;
import app.thread.BackgroundThread;
import app.util.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GameInfoNotifier implements SceneListenerManager.SceneListener {

    public static GameInfoNotifier getInstance() {
        return SingletonHolder.get();
    }

    /**
     * Maps a package name, or "*" for every package, to the set of config keys whose presence lets
     * that package's config through. Access is guarded by synchronizing on the map itself.
     */
    private static final Map carekeysByApp = new HashMap();
    /**
     * One '-' splitter shared by matchesModel and matchesPlatform; each use sets the string and
     * then resets it to "" afterwards.
     */
    private static final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('-');

    private void dumpConfig() {
        LogUtils.logDebug("GameInfoNotifier", "dumpConfigStart");
        synchronized (carekeysByApp) {
            for (Object o : carekeysByApp.entrySet()) {
                Map.Entry ent = (Map.Entry) o;
                LogUtils.logDebug("GameInfoNotifier", "key " + (String) ent.getKey() + " value " + (Set) ent.getValue());
            }
        }
        LogUtils.logDebug("GameInfoNotifier", "dumpConfigEnd");
    }

    /**
     * An empty model list matches every device. The contains check rejects quickly, then each '-'
     * piece is trimmed and compared exactly, so "A1-B2" matches model "B2" but a list "B22" does
     * not.
     */
    private boolean matchesModel(String model) {
        if (TextUtils.isEmpty(model)) {
            return true;
        }

        if (!model.contains(DeviceInfo.productModel)) {
            return false;
        }

        splitter.setString(model);
        for (String split : splitter) {
            if (DeviceInfo.productModel.equals(split.trim())) {
                splitter.setString("");
                return true;
            }
        }
        splitter.setString("");
        return false;
    }

    /**
     * Same rule as matchesModel, applied to DeviceInfo.platform.
     */
    private boolean matchesPlatform(String platform) {
        if (TextUtils.isEmpty(platform)) {
            return true;
        }

        if (!platform.contains(DeviceInfo.platform)) {
            return false;
        }

        splitter.setString(platform);
        for (String split : splitter) {
            if (DeviceInfo.platform.equals(split.trim())) {
                splitter.setString("");
                return true;
            }
        }
        splitter.setString("");

        return false;
    }

    private void sendQualityChange(String pkg, int pid, int quality) {
        Intent intent = new Intent("com.vivo.garlavex.game.quality");
        intent.setPackage("com.vivo.gamecube");
        intent.putExtra("pkgName", pkg);
        intent.putExtra("pid", pid);
        intent.putExtra("quality", quality);
        BaseApplication.getContext().sendBroadcast(intent, "com.vivo.gamecube.configchange.permission");
    }

    /**
     * For the one listed package, a target of 60 is sent as 1; every other value passes through
     * unchanged. Receivers must hold the fpschange permission.
     */
    private void sendTargetFpsChange(String pkg, int pid, int fps) {
        if ("com.tencent.af".equals(pkg)) {
            if (fps == 60) {
                fps = 1;
            }
        }
        Intent intent = new Intent("com.vivo.garlavex.game.targetfps");
        intent.setPackage("com.vivo.gamecube");
        intent.putExtra("pkgName", pkg);
        intent.putExtra("pid", pid);
        intent.putExtra("targetFps", fps);
        BaseApplication.getContext().sendBroadcast(intent, "com.vivo.gamecube.fpschange.permission");
    }

    /**
     * Scenes 1 and 2 map to 1, and scenes 3 to 5 map to 0. Any other scene is dropped with no
     * output at all.
     */
    private void sendSceneChange(String pkg, int pid, SceneBean scene) {
        int target;
        switch (scene.getScene()) {
            case 1:
            case 2:
                target = 1;
                break;
            case 3:
            case 4:
            case 5:
                target = 0;
                break;
            default:
                target = -1;
                break;
        }
        if (target == -1) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("pkg", pkg);
        data.putInt("pid", pid);
        data.putInt("scene", target);
        RmsManager.setBundle("com.vivo.garlavex.game_scene", data);
        RmsGatherManager.getInstance().gather("game_scene", pkg, pid, target);

        // The same "pkg_pid_target" text, e.g. "com.example.game_1234_1", is written to both
        // system and secure settings.
        BaseApplication.putSystemString("sdk_game_scene", String.format(Locale.US, "%s_%d_%d", pkg, pid, target));
        BaseApplication.putSecureString("sdk_game_scene", String.format(Locale.US, "%s_%d_%d", pkg, pid, target));
    }

    /**
     * Returns null for an empty string. Pieces are kept as split, without trimming, and duplicates
     * collapse into one.
     */
    private Set splitToSet(String str, char splitter) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        TextUtils.SimpleStringSplitter splitter1 = new TextUtils.SimpleStringSplitter(splitter);
        splitter1.setString(str);
        Set set = new HashSet();
        for (String app : splitter1) {
            set.add(app);
        }
        return set;
    }

    private void recordTargetFps(String pkg, int pid, int fps) {
        BaseApplication.putSystemString("sdk_game_target_fps", String.format(Locale.US, "%s_%d_%d", pkg, pid, fps));
    }

    private void onConfigUpdated() {

    }


    private GameInfoNotifier() {
    }


    /**
     * Ignores a null config, an empty package or a non-positive pid. Stops at the first key listed
     * for "*" or for this package, then posts sendGameSdkInfo to the background thread. The JSON
     * is turned into text only when that task runs, so it reflects the object's state at that
     * moment.
     */
    public void notifyConfigChanged(final String pkg, final int pid, final JSONObject config) {
        if (config == null) {
            return;
        }

        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        if (pid <= 0) {
            return;
        }

        Iterator<String> keys = config.keys();
        String k;
        boolean shouldSend = false;

        synchronized (carekeysByApp) {
            Set universalCarekeys = (Set) carekeysByApp.get("*");
            Set keys2 = (Set) carekeysByApp.get(pkg);

            while (keys.hasNext()) {
                k = keys.next();
                // A "*" inside either set matches any key; e.g. a set of just "*" for this package
                // sends every config that has at least one key.
                if ((universalCarekeys != null && (universalCarekeys.contains("*") || universalCarekeys.contains(k))) ||
                        (keys2 != null && (keys2.contains("*") || keys2.contains(k)))) {
                    shouldSend = true;
                    break;
                }
            }
        }

        if (shouldSend) {
            BackgroundThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    GameInfoNotifier.this.sendGameSdkInfo(pkg, pid, config.toString());
                }
            });
        }
    }

    /**
     * Event 2 marks a config payload, alongside 1 and 0, which onGameConnectChange uses for
     * connect and disconnect.
     */
    private void sendGameSdkInfo(String pkg, int pid, String config) {
        if (TextUtils.isEmpty(config)) {
            return;
        }

        LogUtils.logDebug("GameInfoNotifier", "dispatchGameSdkInfo " + pkg + "_" + pid + " value " + config);

        Bundle data = new Bundle();
        data.putString("pkg", pkg);
        data.putInt("pid", pid);
        data.putInt("event", 2);
        data.putString("value", config);

        RmsManager.setBundle("com.vivo.garlavex.game_sdk_info", data);
    }

    /**
     * Flag bit 1 sends a scene change, and bit 8 sends and records the target frame rate taken
     * from the interval. Bit 0x10 sends the quality level. Several bits may be set at once.
     */
    @Override
    public void onSceneChanged(String pkg, int pid, SceneBean scene) {
        int flag = scene.getFlags();
        if ((flag & 1) != 0) {
            sendSceneChange(pkg, pid, scene);
        }
        if ((flag & 8) != 0) {
            sendTargetFpsChange(pkg, pid, scene.getInterval());
            recordTargetFps(pkg, pid, scene.getInterval());
        }
        if ((flag & 0x10) != 0) {
            sendQualityChange(pkg, pid, scene.getTargetLevel());
        }
    }

    /**
     * Logs first, so calls rejected for an empty package or a non-positive pid still appear in the
     * log.
     */
    public void onGameConnectChange(String pkg, int pid, boolean status) {
        LogUtils.logDebug("GameInfoNotifier", "handleGameConnectChange " + pkg + "_" + pid + " " + (status ? "connect" : "disconnect"));

        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        if (pid <= 0) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("pkg", pkg);
        data.putInt("pid", pid);
        data.putInt("event", (status ? 1 : 0));
        RmsManager.setBundle("com.vivo.garlavex.game_sdk_info", data);
    }

    /**
     * Subscribes to scene events and registers the game state listener.
     */
    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
        GameStateListener.getInstance().register();
        onConfigUpdated();
    }

    /**
     * Called once per section, before its lists are parsed.
     */
    public void clearShareConfig() {
        synchronized (carekeysByApp) {
            carekeysByApp.clear();
        }
    }

    /**
     * Skips items whose model or platform does not match, or whose carekeys or apps list is empty.
     * Each listed app gets its own copy of the keys, and an app named in several items gets the
     * union; e.g. two items giving app X keys a and b leave it with {a, b}. The map is not cleared
     * here, so clearShareConfig must run first for a fresh result.
     */
    public void parseShareConfig(NameList.Configs.GameSdkInfoShareSettings.List list) {
        // The lock is released between each insert, so a concurrent lookup can see a partly
        // rebuilt map.
        for (NameList.Configs.GameSdkInfoShareSettings.List.Item item : list.item) {
            if (matchesModel(item.model) && matchesPlatform(item.platform)) {
                Set carekeys = splitToSet(item.carekeys, '|');
                Set apps = splitToSet(item.apps, '|');
                if (carekeys == null || carekeys.isEmpty()) {
                    continue;
                }
                if (apps == null || apps.isEmpty()) {
                    continue;
                }
                for (Object app_ : apps) {
                    String app = (String) app_;
                    synchronized (carekeysByApp) {
                        if (carekeysByApp.get(app) != null) {
                            ((Set) carekeysByApp.get(app)).addAll(carekeys);
                        } else {
                            carekeysByApp.put(app, new HashSet(carekeys));
                        }
                    }
                }
            }
        }
        onConfigUpdated();
        LogUtils.logDebug("GameInfoNotifier", "parseGameSdkInfoShareConfig done");
        dumpConfig();
    }

    private static abstract class SingletonHolder {
        private static final GameInfoNotifier INSTANCE = new GameInfoNotifier();

        static GameInfoNotifier get() {
            return INSTANCE;
        }
    }

}
