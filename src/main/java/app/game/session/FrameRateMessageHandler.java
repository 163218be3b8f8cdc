/*
 * Turns numeric-keyed JSON messages from one game process into updates of the shared perfStats and
 * into scene, frame-rate and latency reports. onMessage passes each message to the base class
 * first, then handles its keys in a fixed order: version, scene, target fps, level, particle and
 * picture, vibration, fps samples, latency and thread config. handleSceneState tracks whether a
 * round is running by comparing each new scene with the stored currentScene. Entering "7", or any
 * scene code longer than two characters, begins a round, and moving from there to "4", "0" or "3"
 * ends it. Fps samples are only processed while inGame is set.
 */
package app.game.session;

import android.text.TextUtils;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.BaseApplication;
import app.event.SceneListenerManager;
import app.tormero.NetFacade;
import app.gamesdk.GameSdkLog;
import app.util.FormatUtils;
import perf.metrics.PerfStats;

// 1-版本；2-场景状态；11-目标帧率；5-帧率等级；53-粒子；54-画质；3-帧率；8-网络延迟
public class FrameRateMessageHandler extends GameSessionBase {
    private SceneListenerManager settings;

    public FrameRateMessageHandler(int pid, String packageName, OutputStream out) {
        super(pid, packageName, out);
        settings = SceneListenerManager.getInstance();
    }

    /**
     * Every begin and end test reads currentScene before it is overwritten at the end, so the
     * assignments must stay last. Example: currentScene "5" then scene "7" takes the begin branch,
     * and a later "0" while currentScene is "7" takes the end branch.
     */
    private void handleSceneState(String scene) {
        updateSceneState(scene, perfStats.dstFps);
        handleSceneChange(scene);
        // Event 6 for scene "5" is sent only while no round is running.
        if (!inGame && scene.equals("5")) {
            reportSceneEvent(6, packageName,
                             pid, null);
        }
        // The begin branch needs the old scene to be a non-round scene, so a repeated "7" or a
        // change between two long codes does not restart the round.
        if (("7".equals(scene) || (scene.length() > 2)) &&
            !"7".equals(currentScene) && (currentScene.length() <= 2)){
            reportSceneEvent(1, packageName,
                             pid, null);
            NetFacade.setLowLatency(BaseApplication.getContext(), true, true);
            notifyGameState("begin", pid, packageName);
            // Clearing tag and resetting stats makes the report built at the end cover only this
            // round.
            perfStats.tag = "";
            perfStats.reset();
            inGame = true;
        }
        if (("4".equals(scene) || "0".equals(scene) || "3".equals(scene)) &&
            ("7".equals(currentScene) || (currentScene.length() > 2))){
            NetFacade.setLowLatency(BaseApplication.getContext(), false, true);
            notifyGameState("end", pid, packageName);
            // The end report is sent only if inGame was set, so an end without a matching begin
            // sends no event 3.
            if (inGame) {
                reportSceneEvent(3, packageName,
                        pid, PerfStats.buildReport(packageName, perfStats, 0));
            }
            inGame = false;
        }
        setInGame(inGame);
        previousScene = currentScene;
        currentScene = scene;
    }

    /**
     * dstFps is always stored, but updateSceneState is resent only during a round and only on a
     * real change. Example: dstFps 60, fps 90 while in game sets fpsChanged, calls
     * updateSceneState(currentScene, 90), then stores 90.
     */
    private void updateTargetFps(int fps) {
        if (inGame) {
            if (fps != perfStats.dstFps) {
                perfStats.fpsChanged = true;
                updateSceneState(currentScene, fps);
            }
        }
        perfStats.dstFps = fps;
    }

    @Override
    public void onMessage(JSONObject message) throws JSONException {
        // One timestamp taken here is shared by every handler called for this message.
        long now = System.currentTimeMillis();
        super.onMessage(message);
        if (message.has("1")) {
            perfStats.gameVersion = message.getString("1");
            sendTemperatureConfig();
        }
        if (message.has("2")) {
            String tmpScene = message.getString("2");
            handleSceneState(tmpScene);
            notifyCubeScene(now, tmpScene);
        }
        if (message.has("11")) {
            String fps = message.getString("11");
            int targetFps = FormatUtils.parseIntOrDefault(fps, -1);
            // Any value that does not give a positive number, including zero, goes to the warning
            // branch and leaves dstFps as it was.
            if (targetFps > 0) {
                GameSdkLog.logInfo("receive targetFps " + targetFps);
                updateTargetFps(targetFps);
                // perfStats.hd must already hold an integer string, because Integer.parseInt
                // throws NumberFormatException otherwise.
                reportRefreshRate(targetFps, Integer.parseInt(perfStats.hd), pid, packageName);
            } else {
                GameSdkLog.logWarning("parse targetFps error from " + fps);
            }
        }
        if (message.has("5")) {
            perfStats.hd = message.getString("5"); //帧率等级
            // Key "11" is handled above, so a message carrying both keys reports the new dstFps
            // here.
            reportFrameRateRange(Integer.parseInt(perfStats.hd), perfStats.dstFps, pid, packageName);
        }
        if (message.has("53")) {
            perfStats.particle = message.getString("53");
        }
        if (message.has("54")) {
            perfStats.picture = message.getString("54");
        }
        // optString returns an empty string when the key is missing, so the isEmpty check also
        // covers absence.
        String vibrateType = message.optString("64");
        if (!TextUtils.isEmpty(vibrateType)) {
            notifyVibrateType(vibrateType);
        }
        if (message.has("3")) {
            String fps = message.getString("3");
            if (inGame) {
                processFps(fps, now);
            }
        }
        if (message.has("8")) {
            handleNetLatency(Integer.parseInt(message.getString("8")), now);
        }
        // Called for every message, whatever keys it holds.
        handleHeightThreadConfig(message);
    }
}
