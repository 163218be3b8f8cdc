/*
 * Tracks battle begin and end for one game process from scene values, always sending scene updates
 * with a rate of 30. Key "2" with "101" starts a battle, and "4", "0" or "5" ends it when the
 * previous scene was "7" or longer than two characters. Other keys follow target-rate changes,
 * store hd, and count frames while active.
 */
package app.monitor2;

import app.base.BaseApplication;
import network.NetworkStats;
import stats.PerfStats;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStateHandler extends GameMonitor {

    public SessionStateHandler(int pid, String packageName, OutputStream out) {
        super(pid, packageName, out);
    }

    private void handleSessionState( String sceneVal) {
        // Uses 30 regardless of the stored target rate.
        updateScene(sceneVal, 30);
        handleSceneFlag(sceneVal);
        // "101" restarts even if already active; being three characters long, it lets a later "4",
        // "0" or "5" pass the length check and end the battle.
        if ("101".equals(sceneVal)) {
            reportSceneResult(1, packageName, pid, null);
            NetworkStats.setBattleState(BaseApplication.getContext(), true, true);
            notifyGameState("begin", pid, this.packageName);
            statData.packageName = "";
            statData.reset();
            active = true;
        }
        if (("4".equals(sceneVal) || "0".equals(sceneVal) || "5".equals(sceneVal)) && ("7".equals(scene)
                || scene.length() > 2)) {
            NetworkStats.setBattleState(BaseApplication.getContext(), false, true);
            notifyGameState("end", pid, this.packageName);
            active = false;
            // The report is sent even if active was already false.
            reportSceneResult(3, packageName, pid, PerfStats.buildReport(packageName, statData, 0));
        }
        setActive(active);
        previousScene = scene;
        scene = sceneVal;
    }

    @Override
    public void handleMessage(JSONObject data) throws JSONException {
        long currentTime = System.currentTimeMillis();
        super.handleMessage(data);
        if (data.has("1")) {
            statData.picturePath = (String) data.get("1");
            sendConfig();
        }
        if (data.has("2")) {
            String sceneVal = (String) data.get("2");
            handleSessionState(sceneVal);
        }
        if (data.has("11")) {
            // Reads hd before key "12" updates it, so a message carrying both uses the previous
            // hd.
            int newRate = Integer.parseInt((String) data.get("11"));
            if (active && newRate != statData.dstFps) {
                statData.fpsChanged = true;
                updateScene(scene, newRate);
            }
            statData.dstFps = newRate;
            reportLimitedStats(newRate, Integer.parseInt(statData.hd), pid, this.packageName);
        }
        if (data.has("12")) {
            statData.hd = (String) data.get("12");
        }
        if (data.has("3") && active) {
            computeFps( (String) data.get("3"), currentTime);
        }
        handleHeightInfo(data);

    }

}
