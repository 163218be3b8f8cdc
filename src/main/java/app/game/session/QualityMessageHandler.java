/*
 * Handles named keys from one game process. Target fps and latency are handled first, then two
 * loading flags mapped to scenes, then graphics settings and a scene label. Home loading maps to
 * scene "3" for "1" and "4" otherwise, and game loading maps to "5" or "0" in the same way.
 * handleSceneData starts a round on "0" and ends it with a report on "5". Each graphics setting is
 * cut to its first comma-separated field and stored on perfStats.
 */
package app.game.session;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.SceneListenerManager;
import app.gamesdk.GameSdkLog;
import perf.metrics.PerfStats;

// I_TargetFrame-目标帧率；I_RoundTripTime/I_RoundTripTimeTooBig-延迟
// E_PlayerHomeSceneLoading（1 -> 场景3，其他 -> 场景4）
// E_PlayerGameSceneLoading（1 -> 场景5，其他 -> 场景0）
// G_*-画质设置，取逗号前的第一项
public class QualityMessageHandler extends GameSessionBase {
    private SceneListenerManager settings;
    private String sceneLabel = "UnDefine";
    private long lastReportTime = 0L;

    public QualityMessageHandler(int pid, String packageName, OutputStream out) {
        super(pid, packageName, out);
        settings = SceneListenerManager.getInstance();
    }

    /**
     * Returns "-1" for null or empty input, otherwise the text before the first comma. Examples:
     * "2,Medium" gives "2", "High" gives "High", and ",x" gives "". A lone "," gives an empty
     * array because split drops trailing empty strings, so it falls through to "-1".
     */
    private String extractFirstString(String input) {
        String realResult = "-1";
        if (input != null && !input.isEmpty()) {
            try {
                String[] sentences = input.split(",");
                if (sentences != null && sentences.length > 0) {
                    return sentences[0];
                }
            } catch (Exception e) {
                GameSdkLog.logWarning("extractFirstString error!");
            }
        }
        return realResult;
    }

    /**
     * Scenes "3" and "4" take neither branch, but they are still sent through updateSceneState and
     * stored.
     */
    private void handleSceneData(String scene, long timestamp) {
        GameSdkLog.logDebug("handleSceneData mScene = " + currentScene);
        if (scene != null) {
            handleSceneChange(scene);
            if (scene.equals("5")) {
                reportSceneEvent(6, packageName,
                                 pid, null);
            }
            if (scene.equals("0")) {
                reportSceneEvent(1, packageName,
                                 pid, null);
                perfStats.reset();
            } else if ("5".equals(scene)) {
                processFps(Integer.toString(perfStats.dstFps), timestamp);
                reportSceneEvent(3, packageName,
                                 pid, PerfStats.buildReport(packageName, perfStats, 0));
            }
            updateSceneState(scene, perfStats.dstFps);
        }
        previousScene = currentScene;
        currentScene = scene;
    }

    @Override
    public void onMessage(JSONObject message) throws JSONException {
        long now = System.currentTimeMillis();
        if (message.has("I_TargetFrame")) {
            String fps = (String) message.get("I_TargetFrame");
            GameSdkLog.logDebug("socket read refresh rate = " + fps);
            int targetFps = Integer.parseInt(fps);
            // A changed target fps resends the scene state whatever the current scene is.
            if (targetFps != perfStats.dstFps) {
                perfStats.fpsChanged = true;
                updateSceneState(currentScene, targetFps);
            }
            perfStats.dstFps = targetFps;
            reportRefreshRate(targetFps, Integer.parseInt(perfStats.hd), pid, packageName);
        }
        if (message.has("I_RoundTripTime")) {
            handleNetLatency(Integer.parseInt(message.getString("I_RoundTripTime")), now);
        } else if (message.has("I_RoundTripTimeTooBig")) {
            handleNetLatency(Integer.parseInt(message.getString("I_RoundTripTimeTooBig")), now);
        }
        if (message.has("E_PlayerHomeSceneLoading")) {
            String scene = (String) message.get("E_PlayerHomeSceneLoading");
            if ("1".equals(scene)) {
                handleSceneData("3", now);
            } else  {
                handleSceneData("4", now);
            }
        } else if (message.has("E_PlayerGameSceneLoading")) {
            String scene = (String) message.get("E_PlayerGameSceneLoading");
            if ("1".equals(scene)) {
                handleSceneData("5", now);
            }  else  {
                handleSceneData("0", now);
            }
        }
        if (message.has("G_RenderResolution")) {
            perfStats.renderResolution = extractFirstString((String) message.get("G_RenderResolution"));
        }
        if (message.has("G_ShadowQuality")) {
            perfStats.shadowQuality = extractFirstString((String) message.get("G_ShadowQuality"));
        }
        if (message.has("G_PostProcessEffect")) {
            perfStats.postprocessEffect = extractFirstString((String) message.get("G_PostProcessEffect"));
        }
        if (message.has("G_ParticleEffect")) {
            perfStats.particleEffect = extractFirstString((String) message.get("G_ParticleEffect"));
        }
        if (message.has("G_ComprehensiveQuality")) {
            perfStats.comprehensiveQuality = extractFirstString((String) message.get("G_ComprehensiveQuality"));
        }
        if (message.has("G_AntiAliasing")) {
            perfStats.antialiasing = extractFirstString((String) message.get("G_AntiAliasing"));
        }
        if (message.has("G_MotionBlur")) {
            perfStats.motionblur = extractFirstString((String) message.get("G_MotionBlur"));
        }
        if (message.has("G_Bloom")) {
            perfStats.bloom = extractFirstString((String) message.get("G_Bloom"));
        }
        if (message.has("G_CrowdDensity")) {
            perfStats.crowdDensity = extractFirstString((String) message.get("G_CrowdDensity"));
        }
        if (message.has("E_PlayerSceneInfo")) {
            // Every comma becomes an underscore, for example "a,b,c" becomes "a_b_c".
            sceneLabel = ((String) message.get("E_PlayerSceneInfo")).replaceAll(",", "_");
        }
    }
}
