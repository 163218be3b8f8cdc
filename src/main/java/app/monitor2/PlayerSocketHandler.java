/*
 * Handles messages for one game process whose battle scene is "7". Unlike the other handlers it
 * does not call the base handleMessage. Construction first records thread, priority and process
 * info, then calls initMonitor. Each message is checked key by key in a fixed order. Scene changes
 * start or end a battle with notifications and a report, and frame counts apply only in scene "7".
 * Other keys update statData fields, the target rate and death counts, and player counts can
 * switch the scene to "melee".
 */
package app.monitor2;

import app.base.BaseApplication;
import app.config.CommonGameManager;
import app.garlavex.PidIntMap;
import app.garlavex.ResourceControlManager;
import app.perf.SchedController;
import app.remote.PemRemote;
import game.perf.GameSdkLog;
import game.perf.ThreadIdUtils;
import network.NetworkEvents;
import network.NetworkStats;
import stats.GameProcessInfo;
import stats.PerfStats;
import stats.RunningProcess;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerSocketHandler extends GameMonitor {

    /**
     * Singletons captured per handler; field initializers run before the constructor body, so
     * initPlatform can use them.
     */
    private PemRemote cacheStore = PemRemote.getInstance();
    private PidIntMap deviceStore = PidIntMap.getInstance();
    private ResourceControlManager gameStore = ResourceControlManager.getInstance();
    private CommonGameManager statusStore = CommonGameManager.getInstance();
    private SchedController sceneStore = SchedController.getInstance();

    public PlayerSocketHandler(int pid, String packageName, OutputStream out) {
        super(pid, packageName, out);
        initPlatform();
        initMonitor();
    }

    /**
     * Acts only in scene "7". A count above 4 sets isKilled and one of 4 or below clears it, and
     * only a flip resends the scene ("melee" while isKilled) and notifies the remote. E.g. 5 then
     * 6 flips once, and a later 3 flips back.
     */
    private void handlePlayerUpdate(int alterCount){
        if("7".equals(scene)){
            boolean regionChanged = false;
            if(alterCount > 4 && !statData.isKilled){
                statData.isKilled = true;
                regionChanged = true;
            }else if(alterCount <= 4 && statData.isKilled){
                statData.isKilled = false;
                regionChanged = true;
            }
            if(regionChanged){
                updateScene((statData.isKilled ? "melee" : scene), statData.dstFps);
                cacheStore.notifyTeamFlightState(statData.isKilled, packageName);
            }
        }
    }

    private void handleSceneData(String sceneVal, long currentTime) {
        GameSdkLog.logInfo("handleSceneData mScene = " + scene);
        // A null value skips all handling but is still stored as the scene below.
        if (sceneVal != null) {
            handleSceneFlag(sceneVal);
            if (sceneVal.equals("5")) {
                reportSceneResult(6, packageName, pid, null);
            }
            // Each "7" starts a battle and resets stats, even when scene is already "7".
            if (sceneVal.equals("7")) {
                reportSceneResult(1, packageName, pid, null);
                statData.reset();
                setActive(true);
                notifyGameState("begin", pid, packageName);
                notifyVibrateInfo(Integer.toString(101));
                NetworkStats.setBattleState(BaseApplication.getContext(), true, statData.hasPackage);
                NetworkEvents.reportBattleEvent(1, packageName);
            } else if ("7".equals(scene)) {
                computeFps( Integer.toString(statData.dstFps), currentTime);
                notifyGameState("end", pid, packageName);
                notifyVibrateInfo(Integer.toString(103));
                NetworkStats.setBattleState(BaseApplication.getContext(), false, statData.hasPackage);
                NetworkEvents.reportBattleEvent(0, packageName);
                setActive(false);
                reportSceneResult(3, packageName, pid, PerfStats.buildReport(packageName, statData, 0));
            }
            updateScene(sceneVal, statData.dstFps);
        }
        previousScene = scene;
        scene = sceneVal;
    }

    /**
     * Reuses the stored process info for pid or creates one with pid as uid, sets the slot to the
     * thread id found by the name "UnityMain", and takes the priority from PidIntMap or else from
     * the running-game record. It then saves the info and binds the thread.
     */
    private void initPlatform() {
        GameProcessInfo gpi = gameStore.getGameProcess(pid);
        if (gpi == null) {
            gpi = new GameProcessInfo();
            gpi.setUid(pid);
        }
        int tid = ThreadIdUtils.getThreadId(pid, "UnityMain");
        gpi.setSlot(tid);
        int priority = deviceStore.get(pid);
        // -1 from the map is treated as missing, and -1 from both sources leaves hasPriority
        // unset.
        if (-1 == priority) {
            RunningProcess runningProcess = statusStore.getRunningGame(pid);
            if (runningProcess != null) {
                priority = runningProcess.getPriority();
            }
        }
        if (priority != -1) {
            statData.hasPriority = true;
            gpi.setPidNum(priority);
        }
        saveStats(2, pid, gpi);
        sceneStore.bindThread(tid);
    }

    @Override
    public void handleMessage(JSONObject data) throws JSONException {
        long currentTime = System.currentTimeMillis();
        if (data.has("4")) {
            String sceneVal = (String) data.get("4");
            handleSceneData(sceneVal, currentTime);
        }
        // Within one message "6" and "12" exclude each other: a frame-loss key suppresses the
        // latency value.
        if (data.has("6")) {
            statData.frameLossCnt++;
        } else if (data.has("12")) {
            recordLatency(Integer.parseInt(data.getString("12")), currentTime);
        }
        if (data.has("5")) {
            String countStr = (String) data.get("5");
            if ("7".equals(scene)) {
                computeFps( countStr, currentTime);
            }
        }
        if (data.has("11")) {
            String numData = (String) data.get("11");
            GameSdkLog.logInfo("wangzhe socket read player = " + numData);
            int alterCount = Integer.parseInt(numData);
            handlePlayerUpdate(alterCount);
        }
        if (data.has("16")) {
            String deadStr = (String) data.get("16");
            GameSdkLog.logInfo("wangzhe socket read dead status = " + deadStr);
            int deadVal = Integer.parseInt(deadStr);
            // Only 0 counts as a death, but every value is reported and forwarded.
            if (deadVal == 0) {
                statData.dieCnt++;
                // Subtracts statData.frameCnt from the current time in milliseconds; under 200
                // also counts the death in dieOfNetCnt.
                long interval = currentTime - statData.frameCnt;
                if (interval < 200) {
                    statData.dieOfNetCnt++;
                }
            }
            reportFpsLevel(deadVal, packageName, pid);
            notifyCubeInfo(deadStr);
        }
        if (data.has("7")) {
            String numData = (String) data.get("7");
            GameSdkLog.logInfo("socket read refresh rate = " + numData);
            int newRate = Integer.parseInt(numData);
            // Same rule as the other handlers: the scene is resent only in battle and only on a
            // real change, while the rate is always stored.
            if ("7".equals(scene) && newRate != statData.dstFps) {
                statData.fpsChanged = true;
                updateScene(scene, newRate);
            }
            statData.dstFps = newRate;
            // Needs statData.hd to parse as an integer; hd comes from key "10", which is checked
            // later, so the previous message's value is used.
            reportLimitedStats(newRate, Integer.parseInt(statData.hd), pid, this.packageName);
        }
        if (data.has("8")) {
            statData.picture = (String) data.get("8");
            // statData.picture must hold an integer string or parseInt throws.
            reportPerf(Integer.parseInt(statData.picture), statData.dstFps, pid, packageName);
        }
        if (data.has("9")) {
            statData.particle = (String) data.get("9");
        }
        if (data.has("10")) {
            statData.hd = (String) data.get("10");
        }
        if (data.has("13")) {
            statData.extraInfo = (String) data.get("13");
        }
        if (data.has("1")) {
            statData.picturePath = (String) data.get("1");
            sendConfig();
        }
        if (data.has("40")) {
            statData.type = (String) data.get("40");
            notifyApmInfo(statData.type);
        }
        if(data.has("52")){
            statData.contour = (String) data.get("52");
        }
        if (data.has("15")) {
            statData.processName = (String) data.get("15");
            // During scene "7" the process name is stored without replacing packageName.
            if (!"7".equals(scene)) {
                statData.packageName = statData.processName;
            }
        }
        if(data.has("44")){
            String vibrateLevel = (String) data.get("44");
            notifyVibrateInfo(vibrateLevel);
            notifyLightInfo(vibrateLevel);
        }
    }

}
