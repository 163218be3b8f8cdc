/*
 * Turns scene values arriving in messages into battle begin and end notifications for one game
 * process. After the base class handles each message, keys drive the picture path and config send,
 * scene transitions, frame counting while a battle is active, and latency recording.
 */
package app.monitor2;

import app.base.BaseApplication;
import network.NetworkStats;
import stats.PerfStats;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BattleStateHandler extends GameMonitor {

    public BattleStateHandler(int pid, String packageName, OutputStream out) {
        super(pid, packageName, out);
    }


    /**
     * "101" starts a battle and resets stats. A "0" right after "101" is passed to updateScene as
     * "102". A second consecutive "0" ends the battle and sends the report, because previousScene
     * then holds "101"; so "101", "0", "0" ends on the third message.
     */
    private void handleBattleState( String sceneVal) {
        // Keeps the raw value because sceneVal may be rewritten below; scene stores this raw
        // value, never "102".
        String preScene = sceneVal;
        if ("101".equals(sceneVal)) {
            reportSceneResult(1, packageName, pid, null);
            NetworkStats.setBattleState(BaseApplication.getContext(), true, true);
            notifyGameState("begin", pid, this.packageName);
            statData.packageName = "";
            statData.reset();
            active = true;
        } else if ("0".equals(sceneVal) && "101".equals(scene)) {
            sceneVal = "102";
        } else if ("0".equals(sceneVal) && "0".equals(scene) && "101".equals(previousScene)) {
            NetworkStats.setBattleState(BaseApplication.getContext(), false, true);
            notifyGameState("end", pid, this.packageName);
            active = false;
            reportSceneResult(3, packageName, pid, PerfStats.buildReport(packageName, statData, 0));
        }
        // Called for every scene message, so an unchanged active flag is passed again.
        setActive(active);
        updateScene(sceneVal, 30);
        previousScene = scene;
        scene = preScene;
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
            handleBattleState(sceneVal);
        }
        // Frame counts are ignored unless a battle is active.
        if (data.has("3") && active) {
            computeFps( (String) data.get("3"), currentTime);
        }
        if (data.has("8")) {
            recordLatency(Integer.parseInt(data.getString("8")), currentTime);
        }
        handleHeightInfo(data);

    }

}
