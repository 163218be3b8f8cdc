/*
 * Handles numeric-keyed JSON messages from one game process, where scenes "7" and "8" mean a round
 * is running. The constructor calls initSession, which registers process info and sets thread
 * affinity before any message is handled. onMessage handles each key in a fixed order. Scene
 * values go through handleSceneData, which begins or ends a round by comparing them with the old
 * currentScene. Other keys update fields of the shared perfStats or forward values to reporters
 * and managers, and super.onMessage is not called. A parse or cast failure on any key throws out
 * of onMessage, so keys checked after it are skipped.
 */
package app.game.session;

import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.BaseApplication;
import app.device.DeviceInfo;
import app.game.GameSceneManager;
import app.game.PidValueStore;
import app.gamelist.CommonGameManager;
import app.tormero.NetFacade;
import app.tormero.WifiGameHelper;
import app.gamesdk.GameSdkLog;
import app.gamesdk.ProcessUtils;
import app.shell.RscBooster;
import app.ixdarel.IxdaRelManager;
import meltelio.MelteLioInterManager;
import perf.metrics.CpuInfo;
import perf.metrics.PerfStats;
import perf.metrics.ProcessInfo;
import remote.PemRemote;

// 4-场景状态（7、8=对局中）；5-帧率；7-目标帧率；8-画质；9-粒子；10-帧率等级；13-场景模式；1-版本
public class GameSceneMessageHandler extends GameSessionBase {

    /**
     * Field initializers run before the constructor body, so these singletons are already set when
     * the constructor calls initSession.
     */
    private PemRemote effectManager = PemRemote.getInstance();
    private PidValueStore deviceInfo = PidValueStore.getInstance();
    private GameSceneManager configStore = GameSceneManager.getInstance();
    private CommonGameManager dataCache = CommonGameManager.getInstance();
    private RscBooster networkConfig = RscBooster.getInstance();

    public GameSceneMessageHandler(int pid, String packageName, OutputStream out) {
        super(pid, packageName, out);
        initSession();
    }

    /**
     * Acts only while the scene is "7" or "8", and toggles inBackground on crossing 4. Example:
     * round 5 with the flag clear sets it, sends scene "melee" and notifies true. Another 6
     * returns early. A later 3 clears the flag and resends "7". Another 3 returns early.
     */
    private void handleRoundState(int round) {
        if ("7".equals(currentScene) || "8".equals(currentScene)) {
            if (round > 4 && !perfStats.inBackground) {
                perfStats.inBackground = true;
            } else if ((round > 4) || !perfStats.inBackground) {
                return;
            } else {
                perfStats.inBackground = false;
            }
            String scene = perfStats.inBackground ? "melee" : this.currentScene;
            updateSceneState(scene, perfStats.dstFps);
            effectManager.notifyTeamFlightState(perfStats.inBackground, packageName);
        }
    }

    /**
     * The begin branch runs for every "7" or "8" without checking the old scene, so a change from
     * "7" to "8" resets the stats and begins again. The end branch runs only when a non-round
     * scene follows a round scene.
     */
    private void handleSceneData(String scene, long timestamp) {
        GameSdkLog.logDebug("handleSceneData mScene = " + currentScene);
        if (scene != null) {
            handleSceneChange(scene);
            if (scene.equals("5")) {
                reportSceneEvent(6, packageName,
                                 pid, null);
            }
            if (scene.equals("7") || scene.equals("8")) {
                reportSceneEvent(1, packageName,
                                 pid, null);
                perfStats.reset();
                setInGame(true);
                notifyGameState("begin", pid, packageName);
                notifyVibrateInfo(Integer.toString(101));
                NetFacade.setLowLatency(BaseApplication.getContext(), true, perfStats.hasTag);
                WifiGameHelper.setGameState(1, packageName);
                // watchMode is 1 for a spectated round ("8") and 0 for "7".
                perfStats.watchMode = scene.equals("8") ? 1 : 0;
            } else if ("7".equals(currentScene) || "8".equals(currentScene)) {
                // The current target fps is fed through processFps before the end report is built.
                processFps(Integer.toString(perfStats.dstFps), timestamp);
                notifyGameState("end", pid, packageName);
                notifyVibrateInfo(Integer.toString(103));
                NetFacade.setLowLatency(BaseApplication.getContext(), false, perfStats.hasTag);
                WifiGameHelper.setGameState(0, packageName);
                setInGame(false);
                reportSceneEvent(3, packageName,
                                 pid, PerfStats.buildReport(packageName, perfStats, 0));
                perfStats.watchMode = 0;
            }
            // Sent for every non-null scene after the begin and end handling, using the current
            // dstFps.
            updateSceneState(scene, perfStats.dstFps);
        }
        // A null scene is still stored. Later comparisons put the literal first, so they do not
        // throw on it.
        previousScene = currentScene;
        currentScene = scene;
    }

    /**
     * Uses the stored ProcessInfo for pid or a new one. It records the UnityMain thread id, then a
     * value from PidValueStore, falling back to CommonGameManager's CPU frequency when that is -1.
     * If both give -1, userId and isMt are left untouched.
     */
    private void initSession() {
        ProcessInfo info = configStore.getGameProcess(pid);
        if (info == null) {
            info = new ProcessInfo();
            info.setPid(pid);
        }
        // The same thread id is used as the info level and for the affinity set at the end.
        int tid = ProcessUtils.getFirstThreadId(pid, "UnityMain");
        info.setLevel(tid);
        int curFreq = deviceInfo.getValue(pid);
        if (-1 == curFreq) {
            CpuInfo cpuInfo = dataCache.getProcessInfo(pid);
            if (cpuInfo != null) {
                curFreq = cpuInfo.getCurFreq();
            }
        }
        // isMt is only ever set to true here and is never cleared in this class.
        if (curFreq != -1) {
            perfStats.isMt = true;
            info.setUserId(curFreq);
        }
        // The info is saved whether it came from the store or was created above.
        saveServerConfig(2, pid, info);
        networkConfig.setAffinity(tid);
    }

    @Override
    public void onMessage(JSONObject message) throws JSONException {
        long now = System.currentTimeMillis();
        if (message.has("4")) {
            String scene = (String) message.get("4");
            handleSceneData(scene, now);
            // The cube value is sent only for scenes "6", "9" and "8" when the device is not
            // overseas and osVersion is 15 or higher. The scene has already been applied, so
            // currentScene equals scene here.
            if (!DeviceInfo.overseas && DeviceInfo.osVersion >= 15f &&
                ("6".equals(scene) || "9".equals(scene) || "8".equals(scene))) {
                notifyCubeSceneValue(now, scene, "4");
            }
        }
        // Each message with "6" counts one frame loss. Latency in "12" is only read when "6" is
        // absent.
        if (message.has("6")) {
            perfStats.frameLossCnt += 1;
        } else if (message.has("12")){
            handleNetLatency(Integer.parseInt(message.getString("12")), now);
        }
        if (message.has("5")) {
            String fps = (String) message.get("5");
            // Samples count only in scene "7", so samples sent during "8" are dropped. Because key
            // "4" is handled first, a message carrying both keys uses the new scene.
            if ("7".equals(currentScene)) {
                processFps(fps, now);
            }
        }
        if (message.has("11")) {
            String player = (String) message.get("11");
            GameSdkLog.logDebug("wangzhe socket read player = " + player);
            int team = Integer.parseInt(player);
            // only the first value received is kept
            if (perfStats.lastWatchMode <= 0) {
                perfStats.lastWatchMode = team;
                if (team == 10) {
                    perfStats.ultraload = 1;
                }
                reportTargetFps(perfStats.ultraload, this.packageName, pid);
            }
            // Runs for every received value, not only the first.
            handleRoundState(team);
        }
        if (message.has("16")) {
            String deadStatus = (String) message.get("16");
            GameSdkLog.logDebug("wangzhe socket read dead status = " + deadStatus);
            int isDead = Integer.parseInt(deadStatus);
            // A status of 0 counts a death. It also counts as a network death when it comes less
            // than 200 ms after perfStats.stutterCount, read as a millisecond time. Example: now
            // minus stutterCount of 150 counts it.
            if (isDead == 0) {
                perfStats.dieCnt += 1;
                if ((now -perfStats.stutterCount) < 200) {
                    perfStats.dieOfNetCnt += 1;
                }
            }
            reportSceneType(isDead, packageName, pid);
            notifyCubeEvent(deadStatus);
        }
        if (message.has("7")) {
            String fps = (String) message.get("7");
            GameSdkLog.logDebug("socket read refresh rate = " + fps);
            int targetFps = Integer.parseInt(fps);
            // Only in scene "7" does a changed target fps mark fpsChanged and resend the scene
            // state. dstFps is stored in every scene.
            if ("7".equals(currentScene)) {
                if (targetFps != perfStats.dstFps) {
                    perfStats.fpsChanged = true;
                    updateSceneState(currentScene, targetFps);
                }
            }
            perfStats.dstFps = targetFps;
            // perfStats.hd must be an integer string here, or parseInt throws.
            reportRefreshRate(targetFps, Integer.parseInt(perfStats.hd), pid, packageName);
        }
        if (message.has("8")) {
            perfStats.picture = (String) message.get("8"); //画质等级
            // The picture value sent in "8" is also parsed as an integer for reportFrameRateRange,
            // so it must be numeric.
            reportFrameRateRange(Integer.parseInt(perfStats.picture), perfStats.dstFps, pid, packageName);
        }
        if (message.has("9")) {
            perfStats.particle = (String) message.get("9");
        }
        if (message.has("10")) {
            perfStats.hd = (String) message.get("10");
        }
        if (message.has("13")) {
            perfStats.record = (String) message.get("13");
        }
        if (message.has("1")) {
            perfStats.gameVersion = (String) message.get("1");
            sendTemperatureConfig();
        }
        if (message.has("39")) {
            notifyCubeCountDown(now, Integer.parseInt((String) message.get("39")));
        }
        if (message.has("40")) {
            perfStats.type = (String) message.get("40");
            notifyCubeApmInfo(perfStats.type);
        }
        if (message.has("52")) {
            perfStats.contour = (String) message.get("52");
        }
        if (message.has("15")) {
            perfStats.extra = (String) message.get("15");
            // The tag follows extra only outside scene "7", so a value sent mid-round leaves the
            // tag unchanged.
            if (!"7".equals(currentScene)) {
                perfStats.tag = perfStats.extra;
            }
        }
        if (message.has("44")) {
            String seatType = (String) message.get("44");
            notifyVibrateInfo(seatType);
            notifyLightInfo(seatType);
        }
        if (message.has("45")) {
            String eventJson = message.getString("45");
            // The string is parsed as a JSONArray and serialized again. A value that is not an
            // array throws JSONException here.
            messageSender.receiveTouchAreaChange(pid, packageName, new JSONArray(eventJson).toString());
        }
        if (message.has("200")) {
            String appinfo = message.getString("200");
            // Keys "200" and "108" both go to IxdaRelManager, and "201" and "107" both go to
            // MelteLioInterManager. A message carrying both keys of a pair causes two calls.
            IxdaRelManager.getInstance().handleAppInfo(pid, -1, packageName, appinfo);
        }
        if (message.has("108")) {
            String appinfo = message.getString("108");
            IxdaRelManager.getInstance().handleAppInfo(pid, -1, packageName, appinfo);
        }
        if (message.has("201")) {
            String appinfo = message.getString("201");
            MelteLioInterManager.getInstance().handleAppInfo(pid, -1, packageName, appinfo);
        }
        if (message.has("107")) {
            String appinfo = message.getString("107");
            MelteLioInterManager.getInstance().handleAppInfo(pid, -1, packageName, appinfo);
        }
    }
}
