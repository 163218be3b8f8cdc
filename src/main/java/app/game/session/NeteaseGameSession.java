/*
 * Session whose game start is a two-step move: scene "6" right after "5" starts a game and is
 * announced as scene "7", and scene "4" ends it. Construction registers the pid with the scene
 * manager before any message arrives. onMessage runs the base handling, then scene, fps, latency
 * and vibration keys, and applies frame and thread settings last.
 */
package app.game.session;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.BaseApplication;
import app.game.GameSceneManager;
import app.tormero.NetFacade;
import perf.metrics.PerfStats;
import perf.metrics.ProcessInfo;

public class NeteaseGameSession extends GameSessionBase
{
    private GameSceneManager sceneManager2 = GameSceneManager.getInstance();
    public NeteaseGameSession(int pid, String packageName, OutputStream outputStream)
    {
        super(pid, packageName, outputStream);
        initSession();
    }

    private void handleSceneData(String sceneData)
    {
        handleSceneChange(sceneData);
        if ("6".equals(sceneData) && "5".equals(currentScene))
        {
            // The start is dispatched as scene "7" instead of "6"; every other scene message
            // reports its own code in the else branch.
            updateSceneState("7",perfStats.dstFps);
            reportSceneEvent(1, packageName, pid, null);
            NetFacade.setLowLatency(BaseApplication.getContext(),true, true);
            notifyGameState("begin", pid, packageName);
            perfStats.tag = "";
            perfStats.reset();
            inGame = true;
        } else {
            updateSceneState(sceneData, perfStats.dstFps);
        }
        if (inGame && "4".equals(sceneData))
        {
            NetFacade.setLowLatency(BaseApplication.getContext(),false, true);
            notifyGameState("end", pid, packageName);
            inGame = false;
            reportSceneEvent(3, packageName, pid, PerfStats.buildReport(packageName, perfStats,0));
        }
        // inGame may have been set directly above; this call pushes the final value to the process
        // record and runs on every scene message even when nothing changed.
        setInGame(inGame);
        previousScene = currentScene;
        currentScene = sceneData;
    }

    private void initSession()
    {
        ProcessInfo processInfo = sceneManager2.getGameProcess(pid);
        if (processInfo == null)
        {
            processInfo = new ProcessInfo();
            processInfo.setPid(pid);
        }
        // The user id is set to the pid itself before the record is sent with event 2.
        processInfo.setUserId(pid);

        saveServerConfig(2, pid, processInfo);
    }

    @Override
    public void onMessage(JSONObject payload) throws JSONException
    {
        long time = System.currentTimeMillis();
        super.onMessage(payload);
        if (payload.has("2"))
        {
            String s = (String) payload.get("2");
            notifyVibrateInfo(s);
            handleSceneData(s);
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
            notifyVibrateInfo(payload.getString("17"));
        }

        if (payload.has("9"))
        {
            notifyVibrateInfo(payload.getString("9"));
        }

        handleFrameConfig(payload);
        handleHeightThreadConfig(payload);
    }
}
