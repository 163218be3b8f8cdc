/*
 * Shared base for the per-game monitors: it keeps the session flag, load timer and previous scene,
 * turns raw values from the game into statData figures, and forwards scene, latency and stats to
 * process-wide singletons. Subclasses decode each message and call computeFps, recordLatency,
 * updateScene and the report methods before assigning the new scene, so scene inside those calls
 * is still the outgoing one. The send methods each write one JSON object to the game's stream and
 * flush it, and the base handleMessage only serves key "10" requests.
 */
package app.monitor2;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.SystemProperties;

import java.io.OutputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.BaseApplication;
import app.device.DeviceInfo;
import device2.DeviceIdentifier;
import app.light.LightManager;
import app.network.NetworkStats;
import app.perf.SchedController;
import app.reflect.LogUtils;
import app.reflect.VersionCompat;
import app.remote.PemRemote;
import app.thermal.ThermalFpsAdjuster2;
import app.display.InterpolatedFpsAdjuster;
import app.garlavex.ResourceControlManager;
import cpu.monitor.CpuCapacityMonitor;
import game.perf.GameSdkLog;
import keyword.KeywordFilter;
import scene.SceneBean;
import scene.SceneListenerManager;
import stats.GameProcessInfo;
import vibrator.VibrateManager;
import vivo.app.epm.ExceptionPolicyManager;

public abstract class GameMonitor extends MonitorBase implements VersionCompat {
    /**
     * Receives the outgoing scene each time a subclass stores a new one.
     */
    String previousScene = "0";
    /**
     * True between a session start and end; setActive mirrors it into the process entry's
     * visibility.
     */
    boolean active = false;
    /**
     * Elapsed-realtime mark taken when scene "5" is entered and read back when it is left.
     */
    long startTime = 0;
    private ResourceControlManager dataStore = ResourceControlManager.getInstance();
    private SceneListenerManager reporter = SceneListenerManager.getInstance();
    private PemRemote cache = PemRemote.getInstance();
    private VibrateManager notifier = VibrateManager.getInstance();
    private LightManager lightController = LightManager.getInstance();

    public GameMonitor(int pid, String packageName, OutputStream outputStream) {
        super(pid, packageName, outputStream);
    }

    /**
     * Pushes the scene command list for this package plus a fixed list under key "5". Any failure,
     * such as a write on a closed stream, is only logged, and a null stream makes this and the
     * other send methods do nothing.
     */
    public void sendConfig() {
        try {
            if (null != outputStream) {
                JSONObject jsonData = new JSONObject();
                jsonData.put("6", dataStore.getSceneCmdList(packageName));
                jsonData.put("5", "1,2,3");
                outputStream.write(jsonData.toString().getBytes());
                outputStream.flush();
            }
        } catch (Exception e) {
            GameSdkLog.logError("config catch Exception");
        }
    }

    public void sendCpuCap() {
        try {
            if (null != outputStream) {
                JSONObject jsonData = new JSONObject();
                int cpuCapLevel = CpuCapacityMonitor.getCpuCapacityLevel();
                jsonData.put("2", Integer.toString(cpuCapLevel));
                outputStream.write(jsonData.toString().getBytes());
                outputStream.flush();
            }
        } catch (Exception e) {
            GameSdkLog.logError("System catch Exception");
        }
    }

    public void sendDeviceId() {
        try {
            if (null != outputStream) {
                JSONObject jsonData = new JSONObject();
                jsonData.put("11", DeviceIdentifier.getHashedId(BaseApplication.getContext()));
                outputStream.write(jsonData.toString().getBytes());
                outputStream.flush();
            }
        } catch (Exception e) {
            GameSdkLog.logError("id catch Exception");
        }
    }

    /**
     * Besides replying with the current temperature, it keeps statData.pid as the highest
     * temperature seen, so that value only grows.
     */
    public void sendTemperature() {
        try {
            if (null != outputStream) {
                JSONObject jsonData = new JSONObject();
                int temperature = DeviceInfo.getTemperatureInt();
                if (temperature > statData.pid) {
                    statData.pid = temperature;
                }
                jsonData.put("1", Integer.toString(temperature));
                outputStream.write(jsonData.toString().getBytes());
                outputStream.flush();
            }
        } catch (Exception e) {
            GameSdkLog.logError("System catch Exception");
        }
    }

    /**
     * When the process entry is absent, only the local flag changes.
     */
    void setActive(boolean active) {
        GameProcessInfo processInfo = dataStore.getGameProcess(pid);
        if (processInfo != null) {
            processInfo.setVisible(active);
        }
        this.active = active;
    }

    @Override
    public void handleMessage(JSONObject data) throws JSONException {
        if (data.has("10")) {
            String value = (String) data.get("10");
            if (value.equals("1")) {
                GameSdkLog.logInfo("request temp ");
                sendTemperature();
            }
            if (value.equals("2")) {
                GameSdkLog.logInfo("request cpucap ");
                sendCpuCap();
            }
        }
    }

    /**
     * Entering "5" starts the timer and leaving it stores the load time, so it must run before
     * scene is replaced. A "5" to "5" change restarts and then reads the timer, giving a load time
     * near zero.
     */
    void handleSceneFlag(String type) {
        if (type.equals("5")) {
            recordTime(1);
        }
        if (scene.equals("5")) {
            recordTime(0);
        }
    }

    /**
     * Keeps a running sum with one value per second since statData.startTime, so avgFps is that
     * sum over the elapsed seconds. fpsMax holds the second of the previous sample and fpsDelta
     * its value; a zero fpsMax marks a session's first sample.
     */
    void computeFps(String fpsValue, long eventTime) {
        long fpsTimeStamp = eventTime / 1000;
        long fps = Float.valueOf(fpsValue).intValue();
        // On the first sample, seconds that passed before it are filled at the target rate: with 5
        // elapsed seconds, dstFps 60 and fps 50, fpsSum is 4 × 60 + 50 = 290 and avgFps 290 / 5 =
        // 58.
        if (0 == statData.fpsMax) {
            if ((fpsTimeStamp - statData.startTime / 1000) == 0) {
                statData.fpsSum = fps;
                statData.avgFps = fpsTimeStamp - statData.startTime / 1000 > 0 ? (statData.fpsSum / (fpsTimeStamp - statData.startTime / 1000)) : fps;
                statData.minFps = statData.dstFps;
                // When the first sample lands in the start second, moving startTime back one
                // second keeps later divisions from being by zero.
                statData.startTime -= 1000;
            } else if ((fpsTimeStamp - statData.startTime / 1000) > 1) {
                statData.fpsSum = ((fpsTimeStamp - statData.startTime / 1000 - 1) * statData.dstFps) + fps;
                statData.avgFps = statData.fpsSum / (fpsTimeStamp - statData.startTime / 1000);
                statData.minFps = fps;
            } else {
                statData.fpsSum = fps;
                statData.avgFps = fpsTimeStamp - statData.startTime / 1000 > 0 ? (statData.fpsSum / (fpsTimeStamp - statData.startTime / 1000)) : fps;
                statData.minFps = statData.dstFps;
            }
        } else {
            if (fps < statData.minFps) {
                statData.minFps = fps;
            }
            if (fpsTimeStamp != statData.fpsMax) {
                // Seconds skipped since the previous sample are filled with its value: 55 at
                // second 100, then 40 at second 103, adds 2 × 55 + 40 = 150. A second sample
                // within the same second adds nothing.
                statData.fpsSum += (fpsTimeStamp - statData.fpsMax - 1) * statData.fpsDelta + fps;
                if (fpsTimeStamp - statData.startTime / 1000 > 0) {
                    statData.avgFps = statData.fpsSum / (fpsTimeStamp - statData.startTime / 1000);
                }
            }
            int fpsThreshold = ThermalFpsAdjuster2.getInstance().getMinFps();
            int targetFps = InterpolatedFpsAdjuster.getInstance().getTargetRate();
            // The jank threshold is half the interpolation target when one is set; otherwise the
            // thermal minimum, replaced by dstFps when it is unset or not below it.
            if (targetFps > 0)
                fpsThreshold = targetFps / 2;
            else if (fpsThreshold <= 0 || fpsThreshold >= statData.dstFps)
                fpsThreshold = statData.dstFps;
            // Reports a jank only if more than ten seconds passed since the last one, fps is under
            // five sixths of the threshold, and debug logging and the trace property are both on;
            // with threshold 60 the cutoff is 50, so 49 reports.
            if ((fpsTimeStamp - statData.fpsSpan > 10) && (fps < 5 * fpsThreshold / 6)
                    && LogUtils.isDebugEnabled() && isTraceEnabled()) {
                statData.fpsSpan = fpsTimeStamp;
                GameSdkLog.logInfo("notifyGameJankToEpm fps = " + fps);
                reportJank(eventTime);
            }
        }
        GameSdkLog.logInfo("mOverallFps = " + statData.fpsSum + "; mOverallAvgFps = " + statData.avgFps + "; mMinFps = " + statData.minFps);
        // lastFps holds the highest sample seen, not the most recent.
        if (fps > statData.lastFps) {
            statData.lastFps = fps;
        }
        statData.fpsMax = fpsTimeStamp;
        statData.fpsDelta = fps;
    }

    void recordTime(int flag) {
        if (1 == flag) {
            startTime = SystemClock.elapsedRealtime();
        } else {
            statData.loadTime = SystemClock.elapsedRealtime() - startTime;
        }
    }

    /**
     * Sorts each reading into bands and keeps open-period flags with start times: a run at or
     * above 460 ends only on a reading above 300 and below 460, and a run above 300 ends only on
     * one at or below 300. wifi460, wifi300 and wifi200 grow only when isLatencyOk returns true.
     * Every reading taken while active is passed on by reportLatency.
     */
    void recordLatency(int latency, long eventTime) {
        if (!active) return;
        boolean populateQos = NetworkStats.isLatencyOk(
                BaseApplication.getContext(),
                packageName,
                latency,
                statData.processName,
                "performance");
        if (latency >= 460) {
            statData.wifiSpikeCnt++;
            if (!statData.isLoading) {
                statData.wifiDropCnt = eventTime;
            }
            statData.isLoading = true;
            if (populateQos) {
                statData.wifi460++;
            }
        } else if (latency > 300) {
            statData.wifi100++;
            if (populateQos) {
                statData.wifi300++;
            }
            if (statData.isLoading) {
                statData.isLoading = false;
                statData.wifiBurstCnt += eventTime - statData.wifiDropCnt;
            }
            if (!statData.isPaused) {
                statData.isPaused = true;
                statData.wifiJitterCnt = eventTime;
                GameSdkLog.logInfo("wangzhe socket read mBadLastNetLatencyBeginTime = " + statData.wifiJitterCnt + "mBadNetLatencyDuration = " + statData.wifiDelayCnt);
            }
        } else {
            if (statData.isPaused) {
                statData.isPaused = false;
                statData.wifiDelayCnt += (eventTime - statData.wifiJitterCnt);
            }
            if (latency > 200) {
                statData.wifiLossCnt++;
                if (populateQos) {
                    statData.wifi200++;
                }
                // Opens a period above 200 that the next reading at or below 200 closes and adds
                // to wifiRetryCnt.
                if (!statData.isFirstFrame) {
                    statData.isFirstFrame = true;
                    statData.wifiTimeCnt = eventTime;
                }

            } else {
                if (statData.isFirstFrame) {
                    statData.isFirstFrame = false;
                    statData.frameCnt = eventTime;
                    statData.wifiRetryCnt += (eventTime - statData.wifiTimeCnt);
                }
            }
            GameSdkLog.logInfo("wangzhe socket read mNetLatencyDuration = " + statData.wifiRetryCnt / 1000 + ",big than 300 duration=" + statData.wifiDelayCnt / 1000 + ",460 duration = " + statData.wifiBurstCnt);
        }
        reportLatency(latency, packageName, pid);
    }

    boolean isTraceEnabled() {
        return SystemProperties.getBoolean("persist.sys.gw.tracectl", false);
    }

    /**
     * Starts a fixed service with the pid, package name and state in a bundle; any exception from
     * startService is logged, not rethrown.
     */
    void notifyGameState(String gameState, int pid1, String packageName1) {
        ComponentName cn = new ComponentName(
                "com.vivo.daemonService",
                "com.vivo.daemonService.battlemode.BattleModeService");
        Intent intent = new Intent();
        intent.setComponent(cn);
        Bundle bundle = new Bundle();
        bundle.putInt("pid", pid1);
        bundle.putString("name", packageName1);
        bundle.putString("gameState", gameState);
        intent.putExtra("data", bundle);
        intent.setComponent(cn);
        GameSdkLog.logInfo("notifyGameState state = " + gameState);
        try {
            BaseApplication.getContext().startService(intent);
        } catch (Exception e) {
            GameSdkLog.logError("Can't start BattleModeService:" + e.getMessage());
        }
    }

    void notifyApmInfo(String type) {
        GameSdkLog.logInfo("notifyGameCubeApmInfo info = " + type + " mPackageName = " + packageName);
        notifier.sendApmBattleType(packageName, type);
    }

    void reportJank(long eventTime) {
        ContentValues values = new ContentValues();
        values.put("jank_type", 20);
        values.put("pkgName", packageName);
        values.put("pid", pid);
        ExceptionPolicyManager.getInstance().
                reportEvent(2001, eventTime, values);
    }

    void notifyVibrateType(String type) {
        GameSdkLog.logInfo("notifyGameVibrateType info = " + type + " mPackageName = " + packageName);
        notifier.sendSceneMessage(type, 64);
    }

    void notifyLightInfo(String type) {
        GameSdkLog.logInfo("notifyLightInfo info = " + type + " mPackageName = " + packageName);
        lightController.lightNotify(pid, packageName, type);
    }

    void notifyCubeInfo(String type) {
        notifier.notifyGameSceneStatus(packageName, type);
    }

    /**
     * The boost release checks scene, which during subclass scene handling is still the outgoing
     * one, so it fires on leaving "5", "3" or "2"; when handleConfig calls this, scene is the
     * current one.
     */
    void updateScene(String type, int refreshRate) {
        reportScene(type, packageName, pid);
        notifier.handlePubgScene(type, packageName);
        if ("5".equals(scene) || "3".equals(scene) || "2".equals(scene)) {
            SchedController.getInstance().releaseBoost();
        }
        dataStore.sendSceneChange(type, refreshRate, pid, packageName);
    }

    void notifyVibrateInfo(String type) {
        GameSdkLog.logInfo("notifyVibrateInfo info = " + type + " mPackageName = " + packageName);
        notifier.vibrateNotify(pid, packageName, type);
    }

    void reportScene(String type, String packageName, int pid) {
        SceneBean sceneState = new SceneBean();
        sceneState.setTag(type);
        reporter.notifyScene(packageName, pid, sceneState);
    }

    void reportSceneResult(int scene, String packageName, int pid, Map<String, String> param) {
        SceneBean result = new SceneBean();
        result.setScene(scene);
        result.setExtra(param);
        reporter.notifyScene(packageName, pid, result);
    }

    /**
     * Files the update under this monitor's own pid field.
     */
    void saveStats(int type, int pid, GameProcessInfo info) {
        dataStore.sendProcessUpdate(type, this.pid, info);
    }

    void reportLatency(int latency, String packageName, int pid) {
        SceneBean sceneParam = new SceneBean();
        sceneParam.setLatency(latency);
        reporter.notifyScene(packageName, pid, sceneParam);
    }

    void reportPerf(int level, int duration, int pid, String packageName) {
        SceneBean sceneScore = new SceneBean();
        sceneScore.setLevel(level, true);
        sceneScore.setDuration(duration, false);
        reporter.notifyScene(packageName, pid, sceneScore);
    }

    void reportFpsLevel(int desireFps, String packageName, int pid) {
        SceneBean fpsLevel = new SceneBean();
        fpsLevel.setType(desireFps);
        reporter.notifyScene(packageName,pid, fpsLevel);
    }

    /**
     * Does nothing for packages KeywordFilter matches. Callers pass the refresh rate, the parsed
     * statData.hd and the monitor pid, so hd goes into the level and the notification is sent
     * under the monitor pid.
     */
    void reportLimitedStats(int threadNum, int pid, int fromService, String packageName) {
        if (!KeywordFilter.getInstance().containsKeyword(packageName)) {
            SceneBean limitRate = new SceneBean();
            limitRate.setDuration(threadNum, true);
            limitRate.setLevel(pid, false);
            reporter.notifyScene(packageName, fromService, limitRate);
        }
    }

    /**
     * A missing key "14", or a value of -1, changes nothing. The first value fills the slot and,
     * once a slot is set, later values go to pidNum instead; a missing process entry is created
     * with uid set to the pid before saving.
     */
    void handleHeightInfo(JSONObject data) {
        int setHeightThread = data.optInt("14", -1);
        if (-1 == setHeightThread)
            return;

        GameProcessInfo processInfo = dataStore.getGameProcess(pid);
        if (processInfo == null) {
            processInfo = new GameProcessInfo();
            processInfo.setUid(pid);
        }
        if (processInfo.getSlot() != -1) {
            processInfo.setPidNum(setHeightThread);
        } else {
            processInfo.setSlot(setHeightThread);
        }
        saveStats(2, pid, processInfo);
        GameSdkLog.logInfo("ADD_SERVER  setHeightThread =" + setHeightThread + ", mPid = " + pid);
    }

    /**
     * dstFps is stored only after the comparison, so fpsChanged and updateScene fire only when an
     * active session sees a new rate. Only JSONException is caught, so a non-numeric rate or
     * statData.hd throws NumberFormatException to the caller.
     */
    void handleConfig(JSONObject data) {
        try {
            if (data.has("11")) {
                String fpsValue = (String) data.get("11");
                int refreshRate = Integer.valueOf(fpsValue);
                if (active && refreshRate != statData.dstFps) {
                    statData.fpsChanged = true;
                    updateScene(scene, refreshRate);
                }
                statData.dstFps = refreshRate;
                reportLimitedStats(refreshRate, Integer.valueOf(statData.hd), pid, packageName);
            }
            if (data.has("5")) {
                String particleLevel = (String) data.get("5");
                statData.picture = particleLevel;
            }
            if (data.has("6")) {
                String particleLevel = (String) data.get("6");
                statData.particle = particleLevel;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
