/*
 * Maps two named keys onto the scene model: G_TargetFrame updates the target fps, and
 * E_PlayerEnterLoading is turned into scene "5" for value "1" and scene "0" for anything else.
 * handleSceneData treats "0" as the start of a round and resets the stats. It treats "5" as the
 * end, flushing the target fps and sending a report built from perfStats. The target fps key is
 * handled first, so a message carrying both reports with the new value.
 */
package app.game.session;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.SceneListenerManager;
import app.gamesdk.GameSdkLog;
import perf.metrics.PerfStats;

// G_TargetFrame-目标帧率；E_PlayerEnterLoading-加载状态（1 -> 场景5，其他 -> 场景0）
public class LoadingMessageHandler extends GameSessionBase {
    private SceneListenerManager settings;
    private String sceneLabel = "UnDefine";
    private long lastReportTime = 0L;

    public LoadingMessageHandler(int pid, String packageName, OutputStream out) {
        super(pid, packageName, out);
        settings = SceneListenerManager.getInstance();
    }

    /**
     * The old scene is not checked. Each "0" resets the stats, and each "5" sends event 6 and then
     * event 3 with a report, even when repeated.
     */
    private void handleSceneData(String scene, long timestamp) {
        GameSdkLog.logDebug("handleSceneData mScene = " + currentScene);
        if (scene != null) {
            handleSceneChange(scene);
            if (scene.equals("5")) {
                reportSceneEvent(6, packageName,
                                 pid, null);
            }
            if (scene.equals("0")) {
                reportSceneEvent(1, packageName,
                                 pid, null);
                perfStats.reset();
            } else if ("5".equals(scene)) {
                processFps(Integer.toString(perfStats.dstFps), timestamp);
                reportSceneEvent(3, packageName,
                                 pid, PerfStats.buildReport(packageName, perfStats, 0));
            }
            updateSceneState(scene, perfStats.dstFps);
        }
        previousScene = currentScene;
        currentScene = scene;
    }

    @Override
    public void onMessage(JSONObject message) throws JSONException {
        long now = System.currentTimeMillis();
        if (message.has("G_TargetFrame")) {
            String fps = (String) message.get("G_TargetFrame");
            GameSdkLog.logDebug("socket read refresh rate = " + fps);
            int targetFps = Integer.parseInt(fps);
            // Here the scene state is resent on any change, with no round check.
            if (targetFps != perfStats.dstFps) {
                perfStats.fpsChanged = true;
                updateSceneState(currentScene, targetFps);
            }
            perfStats.dstFps = targetFps;
            // perfStats.hd must be an integer string, or parseInt throws.
            reportRefreshRate(targetFps, Integer.parseInt(perfStats.hd), pid, packageName);
        }
        if (message.has("E_PlayerEnterLoading")) {
            String scene = (String) message.get("E_PlayerEnterLoading");
            // Any value other than "1", including an empty string, maps to scene "0".
            if ("1".equals(scene)) {
                handleSceneData("5", now);
            } else  {
                handleSceneData("0", now);
            }
        }
    }
}
