/*
 * Session used for every package the factory does not list: it first runs the shared
 * GameSessionBase handling, then maps scene, fps, latency, vibration, light and cube keys onto the
 * base helpers. A scene counts as in game when its code is "7", "8" or longer than two characters,
 * and crossing into or out of that set starts or ends a game, resetting or reporting perfStats.
 * Frame and thread settings are applied last, after any scene change in the same payload.
 */
package app.game.session;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.gamesdk.GameSdkLog;
import perf.metrics.PerfStats;

public class DefaultGameSession extends GameSessionBase
{
    public DefaultGameSession(int pid, String packageName, OutputStream outputStream)
    {
        super(pid, packageName, outputStream);
    }

    private void handleSceneData(String sceneData, long timeNs)
    {
        GameSdkLog.logDebug("handleSceneData mScene = " + currentScene);
        if (sceneData != null)
        {
            handleSceneChange(sceneData);
            if (!inGame && sceneData.equals("5"))
            {
                reportSceneEvent(6, packageName, pid, null);
            }
            // Example: currentScene "3" and new scene "8" enters the game, as does "12" (two
            // characters) to "abc" (three); "8" to "7" stays inside the set and takes no branch.
            if (!("7".equals(currentScene)) && !("8".equals(currentScene)) && currentScene.length() <= 2)
            {
                if (sceneData.equals("7") || sceneData.equals("8") || sceneData.length() > 2)
                {
                    reportSceneEvent(1, packageName, pid, null);
                    perfStats.reset();
                    setInGame(true);
                }
            } else if (("7".equals(currentScene) || "8".equals(currentScene) || currentScene.length() > 2))
            {
                if (!sceneData.equals("7") && !sceneData.equals("8") && sceneData.length() <= 2)
                {
                    // A final sample at the target rate dstFps is folded in before the report is
                    // built, so the averages reach up to the second the game ended.
                    processFps(Integer.toString(perfStats.dstFps), timeNs);
                    setInGame(false);
                    reportSceneEvent(3, packageName, pid, PerfStats.buildReport(packageName, perfStats, 0));
                }
            }

            updateSceneState(sceneData, perfStats.dstFps);
        }
        previousScene = currentScene;
        currentScene = sceneData;
    }

    @Override
    public void onMessage(JSONObject payload) throws JSONException
    {
        long time = System.currentTimeMillis();
        super.onMessage(payload);
        if (payload.has("1"))
        {
            perfStats.gameVersion = (String) payload.get("1");
            // A version string triggers a reply on the output stream carrying the subscene list.
            sendTemperatureConfig();
        }
        if (payload.has("2"))
        {
            String sceneData = (String) payload.get("2");
            handleSceneData(sceneData, time);
            notifyVibrateInfo(sceneData);
        }

        if (payload.has("3") && inGame)
        {
            processFps((String) payload.get("3"), time);
        }

        if (payload.has("8"))
        {
            String latency = payload.getString("8");
            if (inGame)
            {
                handleNetLatency(Integer.parseInt(latency), time);
            }
        }

        if (payload.has("17"))
        {
            String s = payload.getString("17");
            notifyVibrateInfo(s);
            notifyLightInfo(s);
        }

        if (payload.has("44"))
        {
            notifyCubeScene(time, (String)payload.get("44"));
        }

        if (payload.has("9"))
        {
            notifyVibrateInfo(payload.getString("9"));
        }

        handleFrameConfig(payload);
        handleHeightThreadConfig(payload);
    }
}
