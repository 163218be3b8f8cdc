/*
 * Shared machinery for game sessions: parses common payload keys, keeps per-session scene and
 * in-game flags, and turns updates into SceneBean dispatches, scene-manager messages and replies
 * on the output stream. Subclasses call processFps, handleNetLatency and the scene helpers, which
 * all read and write the same perfStats object, so the order in which a subclass changes inGame or
 * currentScene decides what these helpers see. Each reply to the game is one JSON object written
 * as bytes and flushed, and is skipped when there is no output stream. Collaborators are
 * singletons fetched once when the session is built.
 */
package app.game.session;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.SystemProperties;

import java.io.OutputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vivo.app.epm.ExceptionPolicyManager;

import app.BaseApplication;
import app.device.DeviceInfo;
import meltelio.MelteLioInterManager;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.game.GameSceneManager;
import app.tormero.NetFacade;
import app.gamesdk.GameSdkLog;
import app.gpu.InterpolatedFpsAdjuster;
import app.light.LightManager;
import app.report.VaptConfigBean;
import app.report.VaptDataManager;
import app.shell.RscBooster;
import app.ixdarel.IxdaRelManager;
import app.touch.TouchOptimizeManager;
import app.util.LogUtils;
import app.util.SdkChecks;
import cpu.monitor.CpuCapLevel;
import filter.StringFilter;
import perf.metrics.ProcessInfo;
import remote.PemRemote;
import thermal.ThermalFpsAdjuster2;
import vibrate.VibrateManager;

public abstract class GameSessionBase extends BaseSession implements SdkChecks
{
    /**
     * Subclasses copy the old currentScene here on every scene message, so it lags exactly one
     * message behind.
     */
    String previousScene = "0";
    /**
     * Package-visible, and some subclasses assign it directly; only setInGame also updates the
     * scene manager's process record.
     */
    boolean inGame = false;
    /**
     * Set when scene "5" is entered and read when it is left; see recordLatencyMark.
     */
    long sceneStartTime = 0L;
    private GameSceneManager sceneManager = GameSceneManager.getInstance();
    private SceneListenerManager statsReporter = SceneListenerManager.getInstance();
    private PemRemote frameMonitor = PemRemote.getInstance();
    private VibrateManager cubeNotifier = VibrateManager.getInstance();
    private LightManager lightNotifier = LightManager.getInstance();
    protected TouchOptimizeManager messageSender = TouchOptimizeManager.getInstance();

    public GameSessionBase(int pid, String packageName, OutputStream outputStream)
    {
        super(pid, packageName, outputStream);
    }

    /**
     * Dispatches the refresh rate as interval and the level as target level; packages found by the
     * StringFilter singleton get no dispatch.
     */
    void reportRefreshRate(int refreshRate, int targetLevel, int pid, String packageName)
    {
        if (StringFilter.getInstance().contains(packageName))
            return;
        SceneBean sceneBean = new SceneBean();
        sceneBean.setInterval(refreshRate, true);
        sceneBean.setTargetLevel(targetLevel, false);
        statsReporter.dispatchSceneChanged(packageName, pid, sceneBean);
    }

    void reportTargetFps(int targetFps, String packageName,int pid)
    {
        SceneBean sceneBean = new SceneBean();
        sceneBean.setExtraValue(targetFps);
        statsReporter.dispatchSceneChanged(packageName, pid, sceneBean);
    }

    void handleHeightThreadConfig(JSONObject payload)
    {
        // A missing key gives -1, and optInt also returns -1 for a value it cannot convert, so
        // both end here.
        int heightThread = payload.optInt("14", -1);
        if (heightThread == -1)
            return;

        ProcessInfo processInfo = sceneManager.getGameProcess(pid);
        if (processInfo == null)
        {
            processInfo = new ProcessInfo();
            processInfo.setPid(pid);
        }
        // If the record's level is still -1 the value becomes the level, otherwise it becomes the
        // user id; example: a record with level 4 receiving 3 keeps level 4 and gets user id 3.
        if (processInfo.getLevel() != -1)
            processInfo.setUserId(heightThread);
        else
            processInfo.setLevel(heightThread);

        // Event 2 sends the record, new or updated, to the scene manager under this session's pid.
        saveServerConfig(2, pid, processInfo);

        GameSdkLog.logDebug("ADD_SERVER  setHeightThread =" + heightThread + ", mPid = " + pid);
    }

    /**
     * Applies the refresh rate and quality strings from keys "11", "5" and "6"; a JSONException is
     * printed and skips the remaining keys, while a NumberFormatException from parsing is not
     * caught and reaches the caller.
     */
    void handleFrameConfig(JSONObject payload)
    {
        try
        {
            if (payload.has("11"))
            {
                int dstFps = Integer.valueOf((String) payload.get("11"));
                // The new rate is compared before dstFps is overwritten and pushed to scene state
                // only while in game; updateSceneState gets it as an argument because perfStats
                // still holds the old rate at that point.
                if (inGame && dstFps != perfStats.dstFps)
                {
                    perfStats.fpsChanged = true;
                    updateSceneState(currentScene, dstFps);
                }
                perfStats.dstFps = dstFps;
                reportRefreshRate(perfStats.dstFps, Integer.valueOf(perfStats.hd), pid, packageName);
            }

            if (payload.has("5"))
            {
                perfStats.picture = (String) payload.get("5");
            }

            if (payload.has("6"))
            {
                perfStats.particle = (String) payload.get("6");
            }
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Maps key "198" (start with a level), keys "100", "101" and "102" (mode changes) and key
     * "199" (stop) onto VaptDataManager; each mode change sends its own config bean with only that
     * one mode set.
     */
    void handleCpuConfig(JSONObject payload)
    {
        try
        {
            if (payload.has("198"))
            {
                int level = Integer.parseInt((String) payload.get("198"));
                VaptDataManager.getInstance().initVapt(packageName, pid, level);
            }

            if (payload.has("100"))
            {
                int thermalMode = Integer.valueOf((String) payload.get("100"));
                VaptConfigBean configBean = new VaptConfigBean();
                configBean.setThermalMode(thermalMode, true);
                VaptDataManager.getInstance().onConfigChanged(packageName, pid, configBean);
            }

            if (payload.has("101"))
            {
                int powerMode = Integer.valueOf((String) payload.get("101"));
                VaptConfigBean configBean = new VaptConfigBean();
                configBean.setPowerMode(powerMode, true);
                VaptDataManager.getInstance().onConfigChanged(packageName, pid, configBean);
            }

            if (payload.has("102"))
            {
                int perfMode = Integer.valueOf((String) payload.get("102"));
                VaptConfigBean configBean = new VaptConfigBean();
                configBean.setPerfMode(perfMode, true);
                VaptDataManager.getInstance().onConfigChanged(packageName, pid, configBean);
            }

            if (payload.has("199"))
            {
                String releasePolicy = (String) payload.get("199");
                // Any value under "199" leads to stopVapt for this package and pid.
                VaptDataManager.getInstance().stopVapt(packageName, pid);
            }
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the subscene list under "6" and the fixed string "1,2,3" under "5"; getBytes uses the
     * platform default charset, and any failure, such as a closed stream, is logged as a warning
     * and swallowed.
     */
    public void sendTemperatureConfig()
    {
        try
        {
            if (outputStream != null)
            {
                JSONObject payload = new JSONObject();
                payload.put("6", sceneManager.buildSubsceneList(packageName));
                payload.put("5", "1,2,3");
                outputStream.write(payload.toString().getBytes());
                outputStream.flush();
            }

        } catch (Exception ex)
        {
            GameSdkLog.logWarning("config catch Exception");
        }
    }

    /**
     * Replies with the current CpuCapLevel as a string under key "2", using the same write, flush
     * and error handling as sendTemperatureConfig.
     */
    public void sendCpuCapRequest()
    {
        try
        {
            if (outputStream != null)
            {
                JSONObject payload = new JSONObject();
                String defaultLimitFreq = Integer.toString(CpuCapLevel.getCpuLevel());
                payload.put("2", defaultLimitFreq);
                outputStream.write(payload.toString().getBytes());
                outputStream.flush();
            }
        } catch (Exception ex)
        {
            GameSdkLog.logWarning("System catch Exception");
        }
    }

    public void sendTemperatureRequest()
    {
        try
        {
            if (outputStream != null)
            {
                JSONObject payload = new JSONObject();
                String defaultLimitFreq;
                int defaultLimit;
                defaultLimit = DeviceInfo.getTemperatureLevel();
                // perfStats.sceneId keeps the highest level seen while the reply carries the
                // current one; example: sceneId 2 and a reading of 3 stores 3, and a later reading
                // of 1 leaves 3 but sends "1".
                if (defaultLimit > perfStats.sceneId)
                {
                    perfStats.sceneId = defaultLimit;
                }
                defaultLimitFreq = Integer.toString(defaultLimit);
                payload.put("1", defaultLimitFreq);
                outputStream.write(payload.toString().getBytes());
                outputStream.flush();
            }
        } catch (Exception ex)
        {
            GameSdkLog.logWarning("System catch Exception");
        }
    }

    /**
     * With no process record in the scene manager only the local flag changes.
     */
    void setInGame(boolean inGame)
    {
        ProcessInfo processInfo = sceneManager.getGameProcess(pid);
        if (processInfo != null)
            processInfo.setForeground(inGame);
        this.inGame = inGame;
    }

    @Override
    public void onMessage(JSONObject payload) throws JSONException
    {
        handleCpuConfig(payload);
        if (payload.has("10"))
        {
            String request = (String) payload.get("10");
            // Request "1" sends a temperature reply and "2" a CPU cap reply; every request, known
            // or not, is also passed to VaptDataManager.
            if (request.equals("1"))
            {
                GameSdkLog.logDebug("request temp ");
                sendTemperatureRequest();
            }
            if (request.equals("2"))
            {
                GameSdkLog.logDebug("request cpucap ");
                sendCpuCapRequest();
            }
            VaptDataManager.getInstance().dealWithGameRequest(packageName, pid, request);
        }

        if (payload.has("45"))
        {
            String posInfo = payload.getString("45");
            // Parsing into a JSONArray and back throws JSONException to the caller for a value
            // that is not an array, and hands on a re-serialized string.
            messageSender.receiveTouchAreaChange(pid, packageName, new JSONArray(posInfo).toString());
        }

        if (payload.has("200"))
        {
            String lodMap = payload.getString("200");
            // Keys "200" and "108" reach the same handler, as do "201" and "107" below; a payload
            // holding both keys of a pair makes two calls.
            IxdaRelManager.getInstance().handleAppInfo(pid, -1, packageName, lodMap);
        }

        if (payload.has("108"))
        {
            String lodMap = payload.getString("108");
            IxdaRelManager.getInstance().handleAppInfo(pid, -1, packageName, lodMap);
        }

        if (payload.has("201"))
        {
            String melteLioMode = payload.getString("201");
            MelteLioInterManager.getInstance().handleAppInfo(pid, -1, packageName, melteLioMode);
        }

        if (payload.has("107"))
        {
            String melteLioMode = payload.getString("107");
            MelteLioInterManager.getInstance().handleAppInfo(pid, -1, packageName, melteLioMode);
        }
    }
    
    /**
     * Must run before currentScene is replaced: entering "5" starts the timer and leaving it
     * stores the load time. Example: "5" to "5" fires both, restarting the timer and then storing
     * a load time near zero.
     */
    void handleSceneChange(String sceneId)
    {
        if (sceneId.equals("5"))
            recordLatencyMark(1);
        if (currentScene.equals("5"))
            recordLatencyMark(0);
    }

    /**
     * Folds one sample into running stats bucketed by whole second: gpuBusy holds the second of
     * the previous sample and fpsDropCount its value, and a gpuBusy of zero is treated as no
     * earlier sample. The string may be fractional; Float.valueOf then intValue truncates it, so
     * "59.8" counts as 59.
     */
    void processFps(String fpsDropCount, long time)
    {
        long longTime = time / 1000L;
        int fpsDropTime = Float.valueOf(fpsDropCount).intValue();
        if (perfStats.gpuBusy == 0L)
        {
            // First sample in the same second as startTime: startTime moves back one second so
            // later divisions by elapsed seconds use at least 1.
            if ( longTime - (perfStats.startTime / 1000L) == 0L )
            {
                perfStats.fpsSampleSum = fpsDropTime;
                perfStats.avgFps = perfStats.fpsSampleSum;
                perfStats.minFps = perfStats.dstFps;
                perfStats.startTime -= 1000L;
            } else if ( (longTime - (perfStats.startTime / 1000L)) > 1L )
            {
                // Seconds before the first sample are assumed to run at dstFps; example: dstFps
                // 60, sample 50 and 4 seconds elapsed give sum 60*3+50 = 230 and average 230
                // divided by 4.
                perfStats.fpsSampleSum = perfStats.dstFps * (longTime - (perfStats.startTime / 1000L) - 1L) + fpsDropTime;
                perfStats.avgFps = perfStats.fpsSampleSum / (longTime - (perfStats.startTime / 1000L));
                perfStats.minFps = fpsDropTime;
            } else {
                perfStats.fpsSampleSum = fpsDropTime;
                perfStats.avgFps = perfStats.fpsSampleSum;
                perfStats.minFps = perfStats.dstFps;
            }
        } else
        {
            if (fpsDropTime < perfStats.minFps) {
                perfStats.minFps = fpsDropTime;
            }

            long currentSecond = (longTime);
            // Further samples within the same second leave sum and average alone and update only
            // min, currentFps and the stored last value.
            if (currentSecond != (perfStats.gpuBusy))
            {
                // Skipped seconds are filled with the previous sample value; example: previous
                // second 100 with value 55, now second 103 with value 40, so the sum grows by
                // 55*2+40 = 150.
                perfStats.fpsSampleSum = perfStats.fpsSampleSum + perfStats.fpsDropCount * (currentSecond - (perfStats.gpuBusy) -1L) + fpsDropTime;
                if ((currentSecond - (perfStats.startTime / 1000L)) > 0L)
                    perfStats.avgFps = perfStats.fpsSampleSum / (currentSecond - (perfStats.startTime / 1000L));
            }

            int gameState = ThermalFpsAdjuster2.getInstance().getMinFps();
            int interpolationAlg = InterpolatedFpsAdjuster.getInstance().getLastFps();
            int jankFps;

            // The jank base is half the interpolation rate when that is positive, else the thermal
            // minimum when it lies below dstFps, else dstFps; example: interpolation 120 gives
            // base 60 and threshold 60*5/6 = 50, so a sample of 49 qualifies.
            if (interpolationAlg > 0)
                jankFps = interpolationAlg / 2;
            else if (gameState > 0 && gameState < perfStats.dstFps)
                jankFps = gameState;
            else
                jankFps = perfStats.dstFps;

            // Report a jank at most once a minute when fps falls below 5/6 of the expected rate
            if (((longTime - (perfStats.netLossCount)) > 60L) && fpsDropTime < (jankFps * 5 / 6))
            {

                if (LogUtils.isLogEnabled() && isTraceEnabled())
                {
                    // netLossCount moves forward only when a report is sent, so with logging or
                    // tracing off the minute check passes again on every sample.
                    perfStats.netLossCount = longTime;
                    GameSdkLog.logDebug("notifyGameJankToEpm fps = " + fpsDropTime);
                    notifyGameJank(time);
                }
            }
        }
        GameSdkLog.logDebug("mOverallFps = " + perfStats.fpsSampleSum + "; mOverallAvgFps = " + perfStats.avgFps + "; mMinFps = " + perfStats.minFps);

        if (fpsDropTime > perfStats.currentFps)
            perfStats.currentFps = fpsDropTime;

        // Stored last because the next call reads them as the previous second and value.
        perfStats.gpuBusy = longTime;
        perfStats.fpsDropCount = fpsDropTime;
    }

    /**
     * Type 1 stores the start from SystemClock.elapsedRealtime; any other type stores the
     * milliseconds since that start as loadTime, and with no start recorded sceneStartTime is
     * still 0.
     */
    void recordLatencyMark(int type)
    {
        if (1 == type)
        {
            sceneStartTime = SystemClock.elapsedRealtime();
        } else
        {
            long sceneTime = SystemClock.elapsedRealtime() - sceneStartTime;
            perfStats.loadTime = sceneTime;
        }
    }

    /**
     * Sorts each in-game sample into bands of 460 or more, 301 to 459 and 300 or less, the last
     * split at 200; each band bumps its counter and a wifi counter when NetFacade reports a wifi
     * sample. Run lengths are measured with the caller's time argument.
     */
    void handleNetLatency(int latency, long elapsedRealtime)
    {
        if (!inGame)
            return;
        boolean wifiLatency = NetFacade.reportLatency(BaseApplication.getContext(), packageName, latency, perfStats.extra, "performance");
        if (latency >= 460)
        {
            perfStats.peakMemory += 1;
            // A run at 460 or more records its start only on its first sample; it stays open until
            // a sample in 301 to 459 closes it and adds its length to thermalLevel.
            if (!perfStats.crashed)
                perfStats.batteryLevelStart = elapsedRealtime;
            perfStats.crashed = true;
            if (wifiLatency)
                perfStats.wifi460 += 1L;
        }
        else if (latency <= 300)
        {
            // A sample of 300 or less closes an open 301 to 459 run, adding the time since its
            // start in lagTotal to lagCount.
            if (perfStats.paused)
            {
                perfStats.paused = false;
                perfStats.lagCount = (elapsedRealtime + (perfStats.lagCount) - (perfStats.lagTotal));
            }
            if (latency > 200)
            {
                perfStats.frameTimeSum += 1L;
                if (wifiLatency)
                    perfStats.wifi200 += 1L;
                // A 201 to 300 run opens at its first sample with its start in jankCount and
                // closes at the next sample of 200 or less, which adds its length to
                // fpsSampleCount; example: start 10000 and close 13500 add 3500.
                if (!perfStats.inGame)
                {
                    perfStats.inGame = true;
                    perfStats.jankCount = elapsedRealtime;
                }
            } else {
                if (perfStats.inGame)
                {
                    perfStats.inGame = false;
                    perfStats.stutterCount = elapsedRealtime;
                    perfStats.fpsSampleCount += elapsedRealtime - perfStats.jankCount;
                }
            }
            GameSdkLog.logDebug("wangzhe socket read mNetLatencyDuration = " + (perfStats.fpsSampleCount / 1000L) + ",big than 300 duration=" + (perfStats.lagCount / 1000L) + ",460 duration = " + perfStats.thermalLevel);
        } else
        {
            perfStats.totalFrames += 1;
            if (wifiLatency)
                perfStats.wifi300 += 1L;
            if (perfStats.crashed)
            {
                perfStats.crashed = false;
                perfStats.thermalLevel = (perfStats.thermalLevel + (elapsedRealtime) - (perfStats.batteryLevelStart));
            }
            // Opens a 301 to 459 run with its start in lagTotal unless one is already open.
            if (!perfStats.paused)
            {
                perfStats.paused = true;
                perfStats.lagTotal = elapsedRealtime;
                GameSdkLog.logDebug("wangzhe socket read mBadLastNetLatencyBeginTime = " + (perfStats.lagTotal) + "mBadNetLatencyDuration = " + (perfStats.lagCount));
            }
        }
        // Every in-game sample, whatever its band, is dispatched as latency.
        reportFps(latency, packageName, pid);
    }

    boolean isTraceEnabled()
    {
        // Read on every call; an unset property gives false.
        return SystemProperties.getBoolean("persist.sys.gw.tracectl", false);
    }

    /**
     * Starts a service in another package with pid, name and state packed in a Bundle under the
     * "data" extra; a failure to start is logged as a warning and ignored.
     */
    void notifyGameState(String state, int pid, String name)
    {

        ComponentName service = new ComponentName(
                "com.vivo.daemonService",
                "com.vivo.daemonService.battlemode.BattleModeService");

        Intent intent = new Intent();
        intent.setComponent(service);
        Bundle bundle = new Bundle();
        bundle.putInt("pid", pid);
        bundle.putString("name", name);
        bundle.putString("gameState", state);

        intent.putExtra("data", bundle);
        intent.setComponent(service);
        GameSdkLog.logDebug("notifyGameState state = " + state);
        try
        {
            BaseApplication.getContext().startService(intent);
        } catch (Exception ex)
        {
            GameSdkLog.logWarning("Can't start BattleModeService:" + ex.getMessage());
        }

    }

    void notifyCubeApmInfo(String info)
    {
        GameSdkLog.logDebug("notifyGameCubeApmInfo info = " + info + " mPackageName = " + packageName);
        cubeNotifier.notifyGameCubeLight(packageName, info);
    }

    void notifyCubeCountDown(long time, long min)
    {
        GameSdkLog.logDebug("notifyGameCubeCountDownInfo parseTime = " + time + " countDown = " + min + " mPackageName = " + packageName);
        cubeNotifier.notifyGameCubeCountDown(packageName, time, min);
    }

    void notifyCubeScene(long time, String name)
    {
        GameSdkLog.logDebug("notifyGameCubeSceneInfo sceneId =  sceneValue = " + packageName);
        notifyCubeSceneValue(time, name, null);
    }

    void notifyCubeSceneValue(long time, String state,String info)
    {
        GameSdkLog.logDebug("notifyGameCubeSceneInfo sceneId =  sceneValue = " + packageName);
        cubeNotifier.notifyGameCubeScene(time, packageName, state, info);
    }

    /**
     * Sends event 2001 with jank type 20, package and pid to ExceptionPolicyManager at the given
     * time.
     */
    void notifyGameJank(long time)
    {
        ContentValues cv = new ContentValues();
        cv.put("jank_type", 20);
        cv.put("pkgName", packageName);
        cv.put("pid", pid);
        ExceptionPolicyManager.getInstance().reportEvent(2001, time, cv);
    }

    void notifyVibrateType(String info)
    {
        GameSdkLog.logDebug("notifyGameVibrateType info = " + info + " mPackageName = " + packageName);
        cubeNotifier.sendVibrateMessage(info, 64);
    }

    void notifyLightInfo(String info)
    {
        GameSdkLog.logDebug("notifyLightInfo info = " + info + " mPackageName = " + packageName);
        lightNotifier.onLightNotify(pid, packageName, info);
    }

    void notifyCubeEvent(String params)
    {
        cubeNotifier.notifyGameSceneStatus(packageName, params);
    }

    /**
     * The dispatch uses the new sceneId, but the release check reads currentScene, which the
     * callers here still hold at the old value, so the policy is released on leaving "5", "3" or
     * "2".
     */
    void updateSceneState(String sceneId, int fps)
    {
        reportSceneState(sceneId, packageName, pid);
        cubeNotifier.handlePubgScene(sceneId, packageName);
        if ("5".equals(currentScene) || "3".equals(currentScene) || "2".equals(currentScene))
        {
            RscBooster.getInstance().releasePolicy();
        }
        sceneManager.sendSceneRefreshMessage(sceneId, fps, pid, packageName);
    }

    void notifyVibrateInfo(String params)
    {
        GameSdkLog.logDebug("notifyVibrateInfo info = " + params + " mPackageName = " + packageName);
        cubeNotifier.vibrateNotify(pid, packageName, params);
    }

    /**
     * Each report helper builds a new SceneBean with one or two fields set and dispatches it
     * through the SceneListenerManager singleton.
     */
    void reportSceneState(String state, String packageName, int pid)
    {
        SceneBean sceneBean  = new SceneBean();
        sceneBean.setName(state);
        statsReporter.dispatchSceneChanged(packageName, pid, sceneBean);
    }

    void reportSceneEvent(int event, String packageName, int pid, Map extra)
    {
        SceneBean sceneBean  = new SceneBean();
        sceneBean.setScene(event);
        sceneBean.setExtra(extra);
        statsReporter.dispatchSceneChanged(packageName, pid, sceneBean);
    }

    void saveServerConfig(int event, int pid, ProcessInfo stats)
    {
        sceneManager.sendProcessUpdateMessage(event, this.pid, stats);
    }

    void reportFps(int fps, String packageName, int pid)
    {
        SceneBean sceneBean  = new SceneBean();
        sceneBean.setLatency(fps);
        statsReporter.dispatchSceneChanged(packageName, pid, sceneBean);
    }

    /**
     * The minimum goes into target level and the maximum into interval, with the boolean flags the
     * reverse of reportRefreshRate.
     */
    void reportFrameRateRange(int minRate, int maxRate, int pid, String packageName)
    {
        SceneBean sceneBean = new SceneBean();
        sceneBean.setTargetLevel(minRate, true);
        sceneBean.setInterval(maxRate, false);
        statsReporter.dispatchSceneChanged(packageName, pid, sceneBean);
    }

    void reportSceneType(int sceneType, String packageName, int pid)
    {
        SceneBean sceneBean = new SceneBean();
        sceneBean.setFps(sceneType);
        statsReporter.dispatchSceneChanged(packageName, pid, sceneBean);
    }
}
