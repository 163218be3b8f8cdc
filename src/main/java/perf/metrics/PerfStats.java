/*
 * Mutable per-session game performance record whose public fields callers write directly. reset
 * clears the counters and session flags at the start of a session, buildReport copies chosen
 * fields into a map for reporting, and takeType hands out the type once and then resets it.
 * Quality settings, dstFps, gameVersion, isMt, inBackground, extra and type are not touched by
 * reset, so they carry into the next session unless callers overwrite them.
 */
package perf.metrics;

import app.game.GameSceneManager;
import app.gamesdk.GameSdkLog;

import java.util.HashMap;

public class PerfStats {
    public long avgFps; // 平均帧率
    public long minFps; // 最小帧率

    public long frameLossCnt; // 掉帧次数
    public long loadTime; // 加载耗时
    public long jankCount;
    public long stutterCount;
    public long netLossCount;

    public long wifi200;
    public long wifi300;
    public long wifi460;

    public long gpuBusy;
    public long peakMemory;
    public long batteryLevelStart;
    public long totalFrames;

    public long startTime; // 数据收集开始时间

    public long frameTimeSum;
    public long fpsSampleSum;
    public long fpsSampleCount;

    public long lagCount;
    public long lagTotal;
    public long dieOfNetCnt;
    public long dieCnt;
    public long sceneSwitchCount;
    public long currentFps;
    public long fpsDropCount;
    public long thermalLevel;

    public boolean crashed;
    public boolean fpsChanged;
    public boolean inGame;
    public boolean paused;
    public boolean inBackground;
    public boolean hasTag;
    public boolean isMt; // 是否是MT

    public String tag;
    public String extra;
    public String gameVersion = "-1";

    /**
     * Defaults until callers set them: dstFps 60, quality strings "-1", contour "0", sceneId and
     * the watch modes -1, ultraload 0.
     */
    public int dstFps = 60; // 目标帧率
    public String picture = "-1"; // 画质
    public String particle = "-1"; // 粒子效果
    public String record = "-1";
    public String hd = "-1";
    public String contour = "0";
    public String type = "-1";
    public int sceneId = -1;
    public int ultraload = 0;
    public int lastWatchMode = -1;

    public int watchMode = -1;
    public String renderResolution = "-1";
    public String shadowQuality = "-1";
    public String postprocessEffect = "-1";
    public String particleEffect = "-1";
    public String comprehensiveQuality = "-1";
    public String antialiasing = "-1";
    public String motionblur = "-1";
    public String bloom = "-1";
    public String crowdDensity = "-1";


    /**
     * param is logged and stored as procDied; every value is converted to text except haspolicy,
     * which is stored exactly as GameSceneManager returns it.
     */
    public static HashMap buildReport(String packageName, PerfStats perfStats, int param) {
        GameSdkLog.logDebug("KilledInGame isKilled = " + param + ",picture=" + perfStats.picture + ",hd=" + perfStats.hd);
        HashMap report = new HashMap();
        report.put("avgFps", Long.toString(perfStats.avgFps));
        report.put("minFps", Long.toString(perfStats.minFps));
        report.put("frameLossCnt", Long.toString(perfStats.frameLossCnt));
        report.put("dstFps", Integer.toString(perfStats.dstFps));
        // pRate is computed from currentFps and avgFps at report time, not stored.
        report.put("pRate", Integer.toString(perfStats.computePRate()));
        report.put("fpsChanged", Boolean.toString(perfStats.fpsChanged));
        report.put("loadTime", Long.toString(perfStats.loadTime));
        report.put("picture", perfStats.picture);
        report.put("particle", perfStats.particle);
        report.put("record", perfStats.record);
        report.put("hd", perfStats.hd);
        // takeType resets type to "-1", so building a second report without setting type again
        // reports "-1".
        report.put("type", perfStats.takeType());
        report.put("contour", perfStats.contour);


        report.put("dieCnt", Long.toString(perfStats.dieCnt));
        report.put("dieOfNetCnt", Long.toString(perfStats.dieOfNetCnt));

        report.put("wifi200", Long.toString(perfStats.wifi200));
        report.put("wifi300", Long.toString(perfStats.wifi300));
        report.put("wifi460", Long.toString(perfStats.wifi460));

        report.put("procDied", Integer.toString(param));

        report.put("haspolicy", GameSceneManager.getInstance().isGamePackageListed(packageName));

        report.put("ismt", Boolean.toString(perfStats.isMt));
        report.put("ultraload", Integer.toString(perfStats.ultraload));
        report.put("watchMode", Integer.toString(perfStats.watchMode));

        report.put("renderResolution", perfStats.renderResolution);
        report.put("shadowQuality", perfStats.shadowQuality);
        report.put("postprocessEffect", perfStats.postprocessEffect);
        report.put("particleEffect", perfStats.particleEffect);
        report.put("comprehensiveQuality", perfStats.comprehensiveQuality);
        report.put("antialiasing", perfStats.antialiasing);
        report.put("motionblur", perfStats.motionblur);
        report.put("bloom", perfStats.bloom);
        report.put("crowdDensity", perfStats.crowdDensity);

        return report;
    }

    public String takeType() {
        String t = type; // 取出当前类型
        type = "-1";   // 重置状态
        return t;
    }

    public int computePRate() {
        // Each bucket needs both currentFps and avgFps at or under its bound: 28 and 35 fail the
        // 30 check and give 40, 18 and 22 give 25, and anything over 40 on either gives 60.
        if (currentFps <= 40L && avgFps <= 40L) {
            if (currentFps <= 30L && avgFps <= 30L) {
                if (currentFps <= 25L && avgFps <= 25L) {
                    if (currentFps <= 20L && avgFps <= 20L) {
                        return 20;
                    }
                    return 25;
                }
                return 30;
            }
            return 40;
        }
        return 60;
    }

    public void reset() {
        // hasTag records whether a tag was set before tag is cleared further down, so this must
        // run first.
        if (tag != null) {
            hasTag = true;
        } else {
            hasTag = false;
        }

        frameTimeSum = 0L;
        fpsSampleCount = 0L;
        fpsSampleSum = 0L;
        // The new session starts at the current wall-clock time in milliseconds.
        startTime = System.currentTimeMillis();

        inGame = false;
        crashed = false;
        paused = false;

        batteryLevelStart = 0L;
        sceneSwitchCount = 0L;
        totalFrames = 0L;
        peakMemory = 0L;
        lagCount = 0L;
        lagTotal = 0L;
        frameLossCnt = 0L;
        wifi200 = 0L;
        wifi300 = 0L;
        wifi460 = 0L;

        avgFps = 0L;
        minFps = 0L;
        currentFps = 0L;
        jankCount = 0L;
        stutterCount = 0L;
        dieCnt = 0L;
        dieOfNetCnt = 0L;
        fpsDropCount = 0L;
        thermalLevel = 0L;
        gpuBusy = 0L;

        fpsChanged = false;

        tag = null;

        sceneId = -1;
        ultraload = 0;
        lastWatchMode = -1;
        watchMode = -1;
    }
}
