package stats;

import app.garlavex.ResourceControlManager;
import game.perf.GameSdkLog;

import java.util.HashMap;

/**
 * Container for collecting gaming performance statistics.
 * Tracks FPS metrics, wifi counters, load time and death counts.
 */
public class PerfStats {

    // Network/wifi stats
    public long wifiLossCnt = 0;
    public long wifi200 = 0;
    public long wifiRetryCnt = 0;
    public long wifiTimeCnt = 0;
    public long frameCnt = 0;
    public boolean isFirstFrame = false;
    public long wifi100 = 0;
    public long wifi300 = 0;
    public long wifiDelayCnt = 0;
    public long wifiJitterCnt = 0;
    public long wifiStallCnt = 0;
    public boolean isPaused = false;
    public long wifiSpikeCnt = 0;
    public long wifi460 = 0;
    public long wifiBurstCnt = 0;
    public long wifiDropCnt = 0;

    // Game loading and FPS tracking
    public boolean isLoading = false;
    public long frameLossCnt = 0;
    public long startTime = 0;
    public long loadTime = 0;
    public long fpsSum = 0;
    public long avgFps = 0;
    public long minFps = 0;
    public long lastFps = 0;
    public long fpsDelta = 0;
    public long fpsMax = 0;

    // Death/exit statistics
    public long dieCnt = 0;
    public long dieOfNetCnt = 0;
    public long fpsSpan = 0;
    public boolean isKilled = false;
    /**
     * Defaults to 60; reset() leaves it unchanged.
     */
    public int dstFps = 60;
    public boolean fpsChanged = false;

    // Visual quality indicators
    public String picture = "-1";
    public String particle = "-1";
    public String record = "-1";
    public String hd = "-1";
    public String contour = "0";
    /**
     * The only quality string cleared by reading, through takeType().
     */
    public String type = "-1";

    // Package info
    public String packageName;
    public String processName;
    public boolean hasPackage = false;

    // Resource/process info
    public String picturePath = "-1";
    public int pid = -1;
    public boolean isMt = false;

    /**
     * Calculate performance tier rate based on FPS metrics
     * @return Performance tier (20, 25, 30, 40, or 60)
     */
    public int calcPRate() {
        // High FPS tier
        if (this.lastFps > 40 || this.avgFps > 40) {
            // Either value above a threshold picks the tier, and the comparisons are strict. E.g.
            // lastFps 35, avgFps 20 gives 40; both exactly 40 gives 40, not 60.
            return 60;
        }
        // Medium-high FPS tier
        else if (this.lastFps > 30 || this.avgFps > 30) {
            return 40;
        }
        // Medium FPS tier
        else if (this.lastFps > 25 || this.avgFps > 25) {
            return 30;
        }
        // Low FPS tier
        else if (this.lastFps > 20 || this.avgFps > 20) {
            return 25;
        }
        // Very low FPS tier
        else {
            return 20;
        }
    }

    /**
     * Build report map from PerfStats data
     * @param packageName Game package name
     * @param stats PerfStats object
     * @param exitCode value reported as procDied
     * @return HashMap with all statistics
     */
    public static HashMap<String, String> buildReport(String packageName, PerfStats stats, int exitCode) {
        GameSdkLog.logInfo("KilledInGame isKilled = " + exitCode +
                ",picture=" + stats.picture + ",hd=" + stats.hd);

        // A new map per call; every value is stored as a string.
        HashMap<String, String> report = new HashMap<>();

        // Performance stats
        report.put("avgFps", Long.toString(stats.avgFps));
        report.put("minFps", Long.toString(stats.minFps));
        report.put("frameLossCnt", Long.toString(stats.frameLossCnt));
        report.put("dstFps", Integer.toString(stats.dstFps));
        // Derived from lastFps and avgFps at build time, not stored.
        report.put("pRate", Integer.toString(stats.calcPRate()));
        report.put("fpsChanged", Boolean.toString(stats.fpsChanged));
        report.put("loadTime", Long.toString(stats.loadTime));

        // Graphics stats
        report.put("picture", stats.picture);
        report.put("particle", stats.particle);
        report.put("record", stats.record);
        report.put("hd", stats.hd);
        // takeType() resets type to "-1", so a second report from the same object carries "-1"
        // unless type is set again in between.
        report.put("type", stats.takeType());
        report.put("contour", stats.contour);

        // Death stats
        report.put("dieCnt", Long.toString(stats.dieCnt));
        report.put("dieOfNetCnt", Long.toString(stats.dieOfNetCnt));

        // Network stats
        report.put("wifi200", Long.toString(stats.wifi200));
        report.put("wifi300", Long.toString(stats.wifi300));
        report.put("wifi460", Long.toString(stats.wifi460));

        // System stats
        report.put("procDied", Integer.toString(exitCode));
        report.put("haspolicy", ResourceControlManager.getInstance()
                .isPackageConfigured(packageName));
        report.put("ismt", Boolean.toString(stats.isMt));

        return report;
    }

    /**
     * Get type value and reset to default
     */
    public String takeType() {
        String v = this.type;
        // Read-and-clear: the current value is handed out once.
        this.type = "-1";
        return v;
    }

    /**
     * Reset the per-session stats and record a new start time
     */
    public void reset() {
        // Must run before packageName is cleared below, so hasPackage records whether the ending
        // session had a package name.
        this.hasPackage = (this.packageName != null);

        // Network/wifi stats
        this.wifiLossCnt = 0;
        this.wifi200 = 0;
        this.wifiRetryCnt = 0;
        this.wifiTimeCnt = 0;
        this.frameCnt = 0;
        this.isFirstFrame = false;
        this.wifi100 = 0;
        this.wifi300 = 0;
        this.wifiDelayCnt = 0;
        this.wifiJitterCnt = 0;
        this.wifiStallCnt = 0;
        this.isPaused = false;
        this.wifiSpikeCnt = 0;
        this.wifi460 = 0;
        this.wifiBurstCnt = 0;
        this.wifiDropCnt = 0;

        // Game stats
        this.isLoading = false;
        this.frameLossCnt = 0;
        // Wall-clock time in ms at which this reset started the new session.
        this.startTime = System.currentTimeMillis();
        this.fpsSum = 0;
        this.avgFps = 0;
        this.minFps = 0;
        this.lastFps = 0;
        this.fpsDelta = 0;
        this.fpsMax = 0;
        this.dieCnt = 0;
        this.dieOfNetCnt = 0;
        this.fpsChanged = false;
        // Only packageName and pid are cleared; processName, isKilled, fpsSpan, dstFps, isMt,
        // picturePath and the quality strings carry over from the previous session.
        this.packageName = null;
        this.pid = -1;
    }
}
