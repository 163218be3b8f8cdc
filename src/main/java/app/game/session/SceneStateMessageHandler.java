/*
 * Handles numeric-keyed JSON messages after the base class has seen them. Scene "101" begins a
 * round. Scenes "4", "0" or "5" end one when they follow "7" or any scene code longer than two
 * characters. updateSceneState is always sent a fixed 30 for scene changes. Fps samples are
 * processed only while inGame is set.
 */
package app.game.session;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.BaseApplication;
import app.tormero.NetFacade;
import perf.metrics.PerfStats;

// 2-场景状态（101=进入）；11-目标帧率；12-帧率等级；3-帧率
public class SceneStateMessageHandler extends GameSessionBase {
    public SceneStateMessageHandler(int pid, String packageName, OutputStream out) {
        super(pid, packageName, out);
    }

    private void handleSceneState(String scene) {
        // The scene state goes out with 30 before the begin and end checks, whatever dstFps holds.
        updateSceneState(scene, 30);
        handleSceneChange(scene);
        // The old scene is not checked, so a repeated "101" resets the stats and begins again.
        if ("101".equals(scene)) {
            reportSceneEvent(1, packageName,
                             pid, null);
            NetFacade.setLowLatency(BaseApplication.getContext(), true, true);
            notifyGameState("begin", pid, packageName);
            perfStats.tag = "";
            perfStats.reset();
            inGame = true;
        }
        // "101" is longer than two characters, so a "0" right after it ends the round. The report
        // is sent whether or not inGame was set.
        if (("4".equals(scene) || "0".equals(scene) || "5".equals(scene)) &&
                ("7".equals(currentScene) || (currentScene.length() > 2))){
            NetFacade.setLowLatency(BaseApplication.getContext(), false, true);
            notifyGameState("end", pid, packageName);
            inGame = false;
            reportSceneEvent(3, packageName, pid,
                PerfStats.buildReport(packageName, perfStats, 0));
        }
        setInGame(inGame);
        previousScene = currentScene;
        currentScene = scene;
    }

    @Override
    public void onMessage(JSONObject message) throws JSONException {
        long now = System.currentTimeMillis();
        super.onMessage(message);
        if (message.has("1")) {
            perfStats.gameVersion = (String) message.get("1");
            sendTemperatureConfig();
        }
        if (message.has("2")) {
            String tmpScene = (String) message.get("2");
            handleSceneState(tmpScene);
            notifyCubeScene(now, tmpScene);
        }
        // Key "11" is handled before "12", so a message carrying both reports the old hd. That
        // value must parse as an integer.
        if (message.has("11")) {
            int targetFps = Integer.parseInt((String) message.get("11"));
            if (inGame) {
                if (targetFps != perfStats.dstFps) {
                    perfStats.fpsChanged = true;
                    updateSceneState(currentScene, targetFps);
                }
            }
            perfStats.dstFps = targetFps;
            reportRefreshRate(targetFps, Integer.parseInt(perfStats.hd), pid, packageName);
        }
        if (message.has("12")) {
            perfStats.hd = (String) message.get("12");
        }
        if (message.has("3") && inGame) {
            processFps((String) message.get("3"), now);
        }
        handleHeightThreadConfig(message);
    }
}
