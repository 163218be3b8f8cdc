/*
 * Monitor whose session begins when scene "6" follows "5" and ends on scene "4". It stores its pid
 * in the process entry on construction, then for each message runs the key "10" handling, notifies
 * and applies a scene change, feeds frame rate and latency while active, and ends with
 * handleConfig and handleHeightInfo.
 */
package app.monitor2;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.BaseApplication;
import app.network.NetworkStats;
import app.garlavex.ResourceControlManager;
import stats.GameProcessInfo;
import stats.PerfStats;

public class NeteaseMonitor extends GameMonitor {
    private ResourceControlManager dataStore2 = ResourceControlManager.getInstance();

    public NeteaseMonitor(int pid, String packageName, OutputStream outputStream) {
        super(pid, packageName, outputStream);
        initMonitor();
    }

    /**
     * The "5" to "6" change is passed to updateScene as "7"; every other scene goes through as
     * received. active is assigned directly here, and setActive runs at the end of each call so
     * the process visibility matches it.
     */
    private void handleScene(String type) {
        handleSceneFlag(type);
        if ("6".equals(type) && "5".equals(scene)) {
            updateScene("7", statData.dstFps);
            reportSceneResult(1, packageName, pid, null);
            NetworkStats.setNetState(BaseApplication.getContext(), true, true);
            notifyGameState("begin", pid, packageName);
            statData.packageName = "";
            statData.reset();
            active = true;
        } else {
            updateScene(type, statData.dstFps);
        }
        if (active && "4".equals(type)) {
            NetworkStats.setNetState(BaseApplication.getContext(), false, true);
            notifyGameState("end", pid, packageName);
            active = false;
            reportSceneResult(3, packageName, pid, PerfStats.buildReport(packageName, statData, 0));
        }
        setActive(active);
        previousScene = scene;
        scene = type;
    }

    /**
     * Stores the pid as pidNum, creating the entry with uid equal to the pid when none exists.
     */
    private void initMonitor() {
        GameProcessInfo processInfo = dataStore2.getGameProcess(pid);
        if (processInfo == null) {
            processInfo = new GameProcessInfo();
            processInfo.setUid(pid);
        }
        processInfo.setPidNum(pid);
        saveStats(2, pid, processInfo);
    }

    @Override
    public void handleMessage(JSONObject data) throws JSONException {
        long eventTime = System.currentTimeMillis();
        super.handleMessage(data);
        if (data.has("2")) {
            String sceneType = (String) data.get("2");
            notifyVibrateInfo(sceneType);
            handleScene(sceneType);
        }
        if (data.has("3") && active) {
            String fpsValue = (String) data.get("3");
            computeFps(fpsValue, eventTime);
        }
        if (data.has("8")) {
            String latency = data.getString("8");
            if (active) {
                recordLatency(Integer.parseInt(latency), eventTime);
            }
        }

        if (data.has("17")) {
            String vibrateType = data.getString("17");
            notifyVibrateInfo(vibrateType);
        }
        if (data.has("9")) {
            String gameState = data.getString("9");
            notifyVibrateInfo(gameState);
        }
        handleConfig(data);
        handleHeightInfo(data);
    }
}
