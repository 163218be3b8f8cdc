/*
 * Monitor for any package without its own handler. After the shared key "10" handling, it records
 * the foreground name and pushes config, tracks sessions from scene codes, and feeds frame rate
 * and latency only while a session is active, ending with handleConfig and handleHeightInfo.
 */
package app.monitor2;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import game.perf.GameSdkLog;
import stats.PerfStats;

public class DefaultMonitor extends GameMonitor {
    public DefaultMonitor(int pid, String packageName, OutputStream outputStream) {
        super(pid, packageName, outputStream);
    }

    /**
     * A session scene is "7", "8" or any code longer than two characters. Moving from one to a
     * non-session code ends the session, the reverse starts it, and a move between two session
     * codes changes nothing: "7" to "123" keeps the session, while "7" to "12" ends it.
     */
    private void handleScene(String type, long eventTime) {
        GameSdkLog.logInfo("handleSceneData mScene = " + scene);
        if (type != null) {
            handleSceneFlag(type);
            if (!active && type.equals("5")) {
                reportSceneResult(6, packageName, pid, null);
            }
            if (("7".equals(scene)) || ("8".equals(scene)) || (scene.length() > 2)) {
                if ((!type.equals("7")) && (!type.equals("8")) && (type.length() <= 2)) {
                    // One last sample at the target rate carries the averages up to the moment the
                    // session ends.
                    computeFps(Integer.toString(statData.dstFps), eventTime);
                    setActive(false);
                    reportSceneResult(3, packageName, pid, PerfStats.buildReport(packageName, statData, 0));
                }
            } else if (type.equals("7") || type.equals("8") || type.length() > 2) {
                reportSceneResult(1, packageName, pid, null);
                statData.reset();
                setActive(true);
            }
            updateScene(type, statData.dstFps);
        }
        previousScene = scene;
        scene = type;
    }

    @Override
    public void handleMessage(JSONObject data) throws JSONException {
        long eventTime = System.currentTimeMillis();
        super.handleMessage(data);

        if (data.has("1")) {
            String foregroundActivity = (String) data.get("1");
            statData.picturePath = foregroundActivity;
            sendConfig();
        }
        if (data.has("2")) {
            String sceneType = (String) data.get("2");
            handleScene(sceneType, eventTime);
            notifyVibrateInfo(sceneType);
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
            notifyLightInfo(vibrateType);
        }
        if (data.has("9")) {
            String gameState = data.getString("9");
            notifyVibrateInfo(gameState);
        }
        handleConfig(data);
        handleHeightInfo(data);
    }
}
