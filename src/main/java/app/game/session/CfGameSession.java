/*
 * Session that turns JSON payload keys into scene transitions, fps sampling, latency tracking and
 * stored quality settings. onMessage handles keys in a fixed order, so a scene change under key
 * "2" takes effect before the fps under key "3" is checked against the new currentScene. Entering
 * one of the codes "7", "8" or "9" resets perfStats, marks the process in game and requests low
 * latency; leaving that set undoes both and reports a summary built from perfStats. It never calls
 * the superclass onMessage, so the CPU, request and touch keys handled in GameSessionBase get no
 * handling here.
 */
package app.game.session;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.BaseApplication;
import app.tormero.NetFacade;
import app.gamesdk.GameSdkLog;
import perf.metrics.PerfStats;

public class CfGameSession extends GameSessionBase
{
    public CfGameSession(int pid, String packageName, OutputStream outputStream)
    {
        super(pid, packageName, outputStream);
    }

    /**
     * Order matters. handleSceneChange and both branches read the old currentScene, which is
     * replaced only at the end. Moving between two in-game codes, such as "7" to "8", takes
     * neither branch and keeps the stats. A null sceneData skips every notification but is
     * still stored as currentScene.
     */
    private void handleSceneData(String sceneData, long timeNs)
    {
        GameSdkLog.logDebug("handleSceneData mScene = " + currentScene);
        if (sceneData != null)
        {
            handleSceneChange(sceneData);
            if ((sceneData.equals("7") || sceneData.equals("8") || sceneData.equals("9"))
                    && !("7".equals(currentScene) || "8".equals(currentScene) || "9".equals(currentScene)))
            {
                reportSceneEvent(1, packageName, pid, null);
                perfStats.reset();
                setInGame(true);
                NetFacade.setLowLatency(BaseApplication.getContext(), true, perfStats.hasTag);
                notifyGameState("begin", pid, packageName);
            } else if ( !(sceneData.equals("7") || sceneData.equals("8") || sceneData.equals("9"))
                    && (currentScene.equals("7") || currentScene.equals("8") || currentScene.equals("9")) )
            {
                NetFacade.setLowLatency(BaseApplication.getContext(), false, perfStats.hasTag);
                notifyGameState("end", pid, packageName);
                setInGame(false);
                reportSceneEvent(3, packageName, pid, PerfStats.buildReport(packageName, perfStats, 0));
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

        if (payload.has("2"))
        {
            handleSceneData((String) payload.get("2"), time);
        }

        if (payload.has("3"))
        {
            String fps = (String) payload.get("3");
            // Fps samples are taken only while currentScene is exactly "7"; the codes "8" and "9"
            // count as in game but get no fps sampling.
            if ("7".equals(currentScene))
            {
                processFps(fps, time);
            }
        }

        if (payload.has("11"))
        {
            String refreshRate =(String) payload.get("11");
            GameSdkLog.logDebug("CF socket read refresh rate = " + refreshRate);
            perfStats.dstFps = Integer.parseInt(refreshRate);
            if ("7".equals(currentScene))
            {
                perfStats.fpsChanged = true;
                updateSceneState(currentScene, perfStats.dstFps);
            }
            // perfStats.hd must already hold a numeric string because it is parsed here; key "12"
            // replaces it only later in this same call, so this report uses the value from an
            // earlier message.
            reportRefreshRate(perfStats.dstFps, Integer.parseInt(perfStats.hd), pid, packageName);
        }

        if (payload.has("8"))
        {
            // Latency is parsed even outside a game; handleNetLatency returns early unless inGame
            // is set.
            int latency = Integer.parseInt(payload.getString("8"));
            handleNetLatency(latency, time);
        }

        if (payload.has("5"))
        {
            perfStats.picture = (String) payload.get("5");
        }

        if (payload.has("6"))
        {
            perfStats.particle = (String) payload.get("6");
        }

        if (payload.has("12"))
        {
            perfStats.hd = (String) payload.get("12");
        }

        if (payload.has("13"))
        {
            perfStats.contour = (String) payload.get("13");
        }

        if (payload.has("1"))
        {
            perfStats.gameVersion = (String) payload.get("1");
        }

        if (payload.has("15"))
        {
            perfStats.extra = (String) payload.get("15");
            // perfStats.tag copies the new extra value except when previousScene is "7", in which
            // case the earlier tag is kept.
            if (!"7".equals(previousScene))
                perfStats.tag = perfStats.extra;
        }

        if (payload.has("44"))
        {
            notifyVibrateInfo(payload.getString("44"));
        }
    }
}
