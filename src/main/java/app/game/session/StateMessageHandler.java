/*
 * Handles numeric-keyed JSON messages after the base class has seen them, with "101" as the
 * round-start scene. A round ends only on the sequence "101", "0", "0". The scene state is always
 * sent with a fixed 30. Fps samples count only while inGame is set.
 */
package app.game.session;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.BaseApplication;
import app.tormero.NetFacade;
import perf.metrics.PerfStats;

// 1-版本；2-场景状态（101=进入）；3-帧率；8-网络延迟
public class StateMessageHandler extends GameSessionBase {
    public StateMessageHandler(int pid, String packageName, OutputStream out) {
        super(pid, packageName, out);
    }

    private void handleStateChange(String scene) {
        // "0" right after "101" is reported as "102", while the raw scene is still stored
        String reportedScene = scene;
        if ("101".equals(scene)) {
            reportSceneEvent(1, packageName, pid, null);
            NetFacade.setLowLatency(BaseApplication.getContext(), true, true);
            notifyGameState("begin", pid, packageName);
            perfStats.tag = "";
            perfStats.reset();
            inGame = true;
        } else if ("0".equals(scene) && "101".equals(currentScene)) {
            reportedScene = "102";
        } else if ("0".equals(scene) && "0".equals(currentScene) && "101".equals(previousScene)) {
            NetFacade.setLowLatency(BaseApplication.getContext(), false, true);
            notifyGameState("end", pid, packageName);
            inGame = false;
            reportSceneEvent(3, packageName,
                             pid, PerfStats.buildReport(packageName, perfStats, 0));
        }
        // Sent after the begin and end handling, so a "101" message reports with the stats already
        // reset.
        setInGame(inGame);
        updateSceneState(reportedScene, 30);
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
            handleStateChange((String) message.get("2"));
        }
        if (message.has("3") && inGame) {
            String fps = (String) message.get("3");
            processFps(fps, now);
        }
        if (message.has("8")) {
            // The value must be an integer string, or parseInt throws.
            handleNetLatency(Integer.parseInt(message.getString("8")), now);
        }
        handleHeightThreadConfig(message);
    }
}
