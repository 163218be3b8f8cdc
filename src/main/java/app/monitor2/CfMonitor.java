/*
 * Turns each JSON message from the game into monitor state: a scene code under key "2" opens or
 * closes a session, and the other keys feed frame rate, latency, picture settings and process
 * names into statData. It calls neither the base handleMessage nor handleConfig or
 * handleHeightInfo, so it answers no key "10" requests and reads keys "11", "5" and "6" itself.
 */
package app.monitor2;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.BaseApplication;
import app.network.NetworkStats;
import game.perf.GameSdkLog;
import stats.PerfStats;

public class CfMonitor extends GameMonitor {

    public CfMonitor(int pid, String packageName, OutputStream outputStream) {
        super(pid, packageName, outputStream);
    }

    /**
     * A type of "7", "8" or "9" starts a session even when the previous scene was also one of
     * them, so a move from "7" to "8" resets statData again. Leaving that set for another code
     * ends the session and reports the built stats. A null type only shifts scene into
     * previousScene and stores null.
     */
    private void handleScene(String type, long eventTime) {
        GameSdkLog.logInfo("handleSceneData mScene = " + scene);
        if (type != null) {
            handleSceneFlag(type);
            if (type.equals("7") || type.equals("8") || type.equals("9")) {
                reportSceneResult(1, packageName, pid, null);
                statData.reset();
                setActive(true);
                NetworkStats.setNetState(BaseApplication.getContext(), true, statData.hasPackage);
                notifyGameState("begin", pid, packageName);
            } else if (scene.equals("7") || scene.equals("8") || scene.equals("9")) {
                NetworkStats.setNetState(BaseApplication.getContext(), false, statData.hasPackage);
                notifyGameState("end", pid, packageName);
                setActive(false);
                reportSceneResult(3, packageName, pid, PerfStats.buildReport(packageName, statData, 0));
            }
            // Runs before scene is replaced, so updateScene still sees the outgoing scene.
            updateScene(type, statData.dstFps);
        }
        previousScene = scene;
        scene = type;
    }

    @Override
    public void handleMessage(JSONObject data) throws JSONException {
        long eventTime = System.currentTimeMillis();
        // The scene is handled first, so a frame rate in the same message is judged against the
        // new scene.
        if (data.has("2")) {
            String sceneType = (String) data.get("2");
            handleScene(sceneType, eventTime);
        }

        if (data.has("3")) {
            String fpsValue = (String) data.get("3");
            // Frame rates count only in scene "7", not in "8" or "9".
            if ("7".equals(scene)) {
                computeFps(fpsValue, eventTime);
            }
        }
        if (data.has("11")) {
            String fpsValue = (String) data.get("11");
            GameSdkLog.logInfo("CF socket read refresh rate = " + fpsValue);
            // The target rate is stored in any scene; in scene "7" updateScene is sent on every
            // such message, changed or not. A non-numeric value, here or in statData.hd, throws
            // NumberFormatException out of this method.
            statData.dstFps = Integer.parseInt(fpsValue);
            if ("7".equals(scene)) {
                statData.fpsChanged = true;
                updateScene(scene, statData.dstFps);

            }
            reportLimitedStats(statData.dstFps, Integer.parseInt(statData.hd), pid, packageName);
        }
        if (data.has("8")) {
            int latency = Integer.parseInt(data.getString("8"));
            recordLatency(latency, eventTime);
        }
        if (data.has("5")) {
            String particleLevel = (String) data.get("5");
            statData.picture = particleLevel;
        }
        if (data.has("6")) {
            String particleLevel = (String) data.get("6");
            statData.particle = particleLevel;
        }
        if (data.has("12")) {
            String hd = (String) data.get("12");
            statData.hd = hd;
        }
        if (data.has("13")) {
            String frameInfo = (String) data.get("13");
            statData.frameInfo = frameInfo;
        }
        if (data.has("1")) {
            String foregroundActivity = (String) data.get("1");
            statData.picturePath = foregroundActivity;
        }
        if (data.has("15")) {
            String packageName = (String) data.get("15");
            statData.processName = packageName;
            // The local packageName shadows the field; statData.packageName follows the process
            // name unless the previous scene was "7".
            if (!"7".equals(previousScene)) {
                statData.packageName = statData.processName;
            }
        }
        if (data.has("44")) {
            String vibrateType = data.getString("44");
            notifyVibrateInfo(vibrateType);
        }
    }
}
