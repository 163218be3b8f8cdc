/*
 * Keeps a map from game package to its subscene threshold list for this device's model, built from
 * an XML config that ConfigManager delivers, and holds back any new config while a game is
 * running. init registers for both scene and config events. onConfigChanged parses the stream and
 * passes the result to applyConfig, which either rebuilds the map at once or parks the config in
 * pendingThreshold. onSceneChanged tracks running packages and, when one leaves, calls
 * applyPendingConfig, which applies the parked config once none remain. All shared state is read
 * and written only under lock.
 */
package com.vivo.garlavex.statistics.exception.config;

import android.util.ArrayMap;

import app.config2.ConfigManager;
import app.device.DeviceInfo;
import app.file.StreamCloser;
import app.statlog.StatLog;
import app.xmlmap.XmlToObject;
import scene.SceneBean;
import scene.SceneListenerManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// 游戏运行期间不更新配置
// 1.某游戏在运行，此时收到配置更新，存储到 pendingThreshold 中
// 2.收到游戏结束消息，尝试更新配置；如果还有游戏在运行，不更新

public class FrameThresholdParser implements ConfigManager.ConfigListener, SceneListenerManager.SceneListener {
    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static FrameThresholdParser instance = new FrameThresholdParser();
    /**
     * Zero-length array used only as the monitor for runningGames, pendingThreshold and
     * packageSubscenes.
     */
    private final byte[] lock = new byte[0];
    /**
     * Packages last seen entering scene 1 and not yet seen leaving through scene 3 or 5; a package
     * that enters twice counts once.
     */
    private final Set<String> runningGames = new HashSet<>();
    /**
     * Only the newest deferred config is kept, so a second update while games run replaces the
     * first; null means nothing is waiting.
     */
    private GameFrameThreshold pendingThreshold;
    /**
     * Keyed by package name. Rebuilt in place under lock on every applied config, so
     * getPackageSubscenes hands out a copy taken under the same lock.
     */
    private final Map<String, ArrayList<GameFrameThreshold.ThresholdControl.PlatForm.Scene.Subscene>> packageSubscenes = new ArrayMap<>();

    private FrameThresholdParser() {
    }

    public static FrameThresholdParser getInstance() {
        return instance;
    }

    /**
     * The caller must pass a config whose thresholdcontrol.platform is non-null, as
     * onConfigChanged checks, because fillSceneMap dereferences it.
     */
    private void applyConfig(GameFrameThreshold config) {
        synchronized (lock) {
            if (runningGames.size() > 0) {
                StatLog.logInfo("There're some games running when config changed. Wait game over to try again.");
                pendingThreshold = config;
            } else {
                StatLog.logInfoFormatted("FrameThresholdParser", "No game running, start updating.");
                fillSceneMap(config);
            }
        }
    }

    /**
     * Must run under lock. Clearing first means a config with no platform matching this device
     * model leaves the map empty, and among matching entries a later scene with the same package
     * name overwrites an earlier one.
     */
    private void fillSceneMap(GameFrameThreshold config) {
        packageSubscenes.clear();
        for (int i = 0; i < config.thresholdcontrol.platform.size(); i++) {
            String modelName = config.thresholdcontrol.platform.get(i).modelName;
            if (DeviceInfo.productModel.equals(modelName)) {
                ArrayList<GameFrameThreshold.ThresholdControl.PlatForm.Scene> sceneItem = config.thresholdcontrol.platform.get(i).scene;
                if (sceneItem == null) {
                    continue;
                }
                for (int j = 0; j < sceneItem.size(); j++) {
                    String packageName = sceneItem.get(j).packageName;
                    ArrayList<GameFrameThreshold.ThresholdControl.PlatForm.Scene.Subscene> subscene = sceneItem.get(j).subscene;
                    if ((packageName != null) && (subscene != null)) {
                        packageSubscenes.put(packageName, subscene);
                    }
                }
            }
        }
    }

    /**
     * Does nothing while a game runs or when no config is pending; otherwise it applies the
     * pending config and clears it so it is not applied again.
     */
    private void applyPendingConfig() {
        synchronized (lock) {
            if (runningGames.size() > 0 || pendingThreshold == null) {
                StatLog.logInfo("There're some games running when scene changed. Wait game over to try again.");
            } else {
                StatLog.logInfoFormatted("FrameThresholdParser", "No game running when scene changed, start updating.");
                fillSceneMap(pendingThreshold);
                pendingThreshold = null;
            }
        }
    }

    /**
     * The copy is shallow: callers get their own map, but the subscene lists inside it are the
     * same objects.
     */
    public Map<String, ArrayList<GameFrameThreshold.ThresholdControl.PlatForm.Scene.Subscene>> getPackageSubscenes() {
        synchronized (lock) {
            return new HashMap<>(packageSubscenes);
        }
    }

    @Override
    public void onSceneChanged(String packageName, int oldScene, SceneBean newScene) {
        // scene 1 marks the game as running, scenes 3 and 5 as no longer running
        switch (newScene.getScene()) {
            case 1: {
                synchronized (lock) {
                    runningGames.add(packageName);
                }
            }
            break;
            case 3:
            case 5: {
                synchronized (lock) {
                    runningGames.remove(packageName);
                }
                // Runs after the lock is released and takes it again, re-checking runningGames, so
                // a game that starts in between still blocks the update. Other scene values match
                // neither case and change nothing.
                applyPendingConfig();
            }
            break;
        }
    }

    public void init() {
        StatLog.logInfoFormatted("FrameThresholdParser", "init()");

        SceneListenerManager.getInstance().registerListener(this);
        ConfigManager.getInstance().registerListener("com_vivo_gw_dropframe_threshold_control.xml", this);
    }

    @Override
    public void onConfigChanged(String path, int level, InputStream in) {
        if (!"com_vivo_gw_dropframe_threshold_control.xml".equals(path) || (in == null)) {
            StatLog.logInfoFormatted("FrameThresholdParser", path + " is not part of this module or file is null.");
            StreamCloser.close(in);
            return;
        }

        GameFrameThreshold gameConfig = null;

        // A result without a platform list is dropped below, and the map applied earlier stays as
        // it is.
        gameConfig = new XmlToObject.Builder(in).build().parseAs(GameFrameThreshold.class);

        if (gameConfig == null || gameConfig.thresholdcontrol == null || gameConfig.thresholdcontrol.platform == null) {
            StatLog.logInfoFormatted("FrameThresholdParser", "gameConfig is null, following the default configuration.");
            return;
        }

        applyConfig(gameConfig);
    }
}
