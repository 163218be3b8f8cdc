/*
 * Tracks battle begin and end for one game process from scene values and follows target frame-rate
 * changes in its stats. A battle starts on "7", or on any value longer than two characters, when
 * the previous scene was neither. It ends on "4", "0" or "3" when the previous scene was one of
 * those. A refresh-rate key resends the current scene with the new rate while active; other keys
 * store quality fields, forward a vibration type, count frames while active and record latency.
 */
package app.monitor2;

import android.text.TextUtils;

import app.base.BaseApplication;
import network.NetworkStats;
import scene.SceneListenerManager;
import stats.PerfStats;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameRateHandler extends GameMonitor {
    private SceneListenerManager config = SceneListenerManager.getInstance();

    public FrameRateHandler(int pid, String packageName, OutputStream out) {
        super(pid, packageName, out);
    }

    private void handleFrameState( String sceneVal) {
        // Runs before the transition checks, using the stored target rate and the new scene value.
        updateScene(sceneVal, statData.dstFps);
        handleSceneFlag(sceneVal);
        if (!active && sceneVal.equals("5")) {
            reportSceneResult(6, packageName, pid, null);
        }
        // scene still holds the previous value here because it is updated last, so consecutive
        // battle values start only one battle; e.g. "7" then "1234" stays in the same battle.
        if (("7".equals(sceneVal) || sceneVal.length() > 2)
                && !"7".equals(scene) && scene.length() <= 2) {
            reportSceneResult(1, packageName, pid, null);
            NetworkStats.setBattleState(BaseApplication.getContext(), true, true);
            notifyGameState("begin", pid, this.packageName);
            statData.packageName = "";
            statData.reset();
            active = true;
        }
        if (("4".equals(sceneVal) || "0".equals(sceneVal) || "3".equals(sceneVal)) && ("7".equals(scene)
                || scene.length() > 2)) {
            NetworkStats.setBattleState(BaseApplication.getContext(), false, true);
            notifyGameState("end", pid, this.packageName);
            // The end notification goes out even when active was already false, but the report is
            // sent only for an active battle.
            if (active) {
                reportSceneResult(3, packageName, pid, PerfStats.buildReport(packageName, statData, 0));
            }
            active = false;
        }
        setActive(active);
        previousScene = scene;
        scene = sceneVal;
    }

    /**
     * When active and the rate differs, fpsChanged is set and the scene is resent with the new
     * rate; the rate itself is stored in every case.
     */
    private void applyRefreshRate(int newRateVal) {
        if (active && newRateVal != statData.dstFps) {
            statData.fpsChanged = true;
            updateScene(scene, newRateVal);
        }
        statData.dstFps = newRateVal;
    }

    @Override
    public void handleMessage(JSONObject data) throws JSONException {
        long currentTime = System.currentTimeMillis();
        super.handleMessage(data);
        if (data.has("1")) {
            statData.picturePath = data.getString("1");
            sendConfig();
        }
        if (data.has("2")) {
            String sceneVal = data.getString("2");
            handleFrameState(sceneVal);
        }
        if (data.has("11")) {
            int newRate = Integer.parseInt(data.getString("11"));
            applyRefreshRate(newRate);
            // Needs statData.hd to parse as an integer; it is set by key "5", which is handled
            // after this one, so a message carrying both uses the previous hd.
            reportLimitedStats(newRate, Integer.parseInt(statData.hd), pid, this.packageName);
        }
        if (data.has("5")) {
            statData.hd = data.getString("5");
            reportPerf(Integer.parseInt(statData.hd), statData.dstFps, pid, this.packageName);
        }
        if (data.has("53")) {
            statData.particle = data.getString("53");
        }
        if (data.has("54")) {
            statData.picture = data.getString("54");
        }
        // optString yields an empty string for a missing key, so nothing is sent then.
        String vibrateType = data.optString("64");
        if (!TextUtils.isEmpty(vibrateType)) {
            notifyVibrateType(vibrateType);
        }
        if (data.has("3")) {
            String countStr = data.getString("3");
            if (active) {
                computeFps( countStr, currentTime);
            }
        }
        if (data.has("8")) {
            recordLatency(Integer.parseInt(data.getString("8")), currentTime);
        }
        handleHeightInfo(data);

    }
}
