/*
 * Polls a per-pid report file once a second for every pid that has a listener, and delivers the
 * parsed figures to that listener. Each tick first rereads and parses every file into reportsByPid
 * under the lock. It then snapshots both maps and calls each listener with a copy of its pid's
 * report. The first registration starts the job on ThreadPools.vaptExecutor and removing the last
 * listener cancels it; lock guards both maps and the task handle.
 */
package performance.monitor;

import android.text.TextUtils;

import app.fileio.FileUtils;
import app.gpu2.GpuLoadParser;
import app.gpu2.GpuParserFactory;
import app.thread.ThreadPools;
import app.util.LogUtils;

import com.vivo.garlavex.gamesdk.vapt.VaptPolicy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PerformanceMonitor {
    private static final String TAG = "PerformanceMonitor";
    private final Object lock = new Object();
    /**
     * Maps pid to the ReportListener that receives its reports, at most one listener per pid.
     */
    private final Map beansByPid = new HashMap();
    private GpuLoadParser cpuInfoProvider = GpuParserFactory.getParser();
    /**
     * Maps pid to its latest PerformanceBean. Entries are rewritten each tick and removed together
     * with their listener.
     */
    private final Map reportsByPid = new HashMap();
    private PerformanceStrategy strategy = new DefaultStrategy();
    private ScheduledFuture scheduledTask;
    /**
     * Update runs before dispatch, so each tick delivers the reports read in that same tick.
     */
    private Runnable periodJob = new Runnable() {
        @Override
        public void run() {
            LogUtils.logDebug(TAG, "mPeriodJob do");
            PerformanceMonitor.runUpdateReports(PerformanceMonitor.this);
            PerformanceMonitor.runDispatchReports(PerformanceMonitor.this);
        }
    };

    private PerformanceMonitor() {
        // Gives the default strategy a hint of 200 ms, which DefaultStrategy turns into a count of
        // 5.
        if (this.strategy instanceof DefaultStrategy) {
            ((DefaultStrategy) this.strategy).setSampleInterval(200);
        }
    }

    static void runDispatchReports(PerformanceMonitor performanceMonitor) {
        performanceMonitor.dispatchReports();
    }

    static void runUpdateReports(PerformanceMonitor performanceMonitor) {
        performanceMonitor.updateReports();
    }

    private String reportFilePath(int foregroundPid) {
        return "proc/vapt/" + foregroundPid + "/info2";
    }

    public boolean isVaptEnabled() {
        return VaptPolicy.get().hasTarget();
    }

    /**
     * Scales the load by the last entry of getFreqLevels and caps the result at 100: load 450 with
     * a top level of 600 gives round(75.0) = 75. Returns 0 when the provider is null or the array
     * is null or empty.
     */
    private int cpuPercent() {
        int res = 0;
        if (this.cpuInfoProvider != null) {
            int cpuLoad = this.cpuInfoProvider.getLoad();
            int[] cpuFreqs = this.cpuInfoProvider.getFreqLevels();
            if (cpuFreqs != null && cpuFreqs.length > 0) {
                res = Math.round((((float) cpuLoad) / ((float) cpuFreqs[cpuFreqs.length - 1])) * 100.0f);
            }
        }
        return Math.min(res, 100);
    }

    /**
     * The same pid replaces its earlier listener. Polling (5 samples of 200 ms, one report a
     * second) starts on the change from zero to one listener.
     */
    public void onPerformance(ReportListener listener, int pid) {
        if (listener == null) {
            return;
        }
        synchronized (this.lock) {
            this.beansByPid.put(pid, listener);
            // Replacing the listener of a pid that is already registered leaves the size
            // unchanged, so the job is never scheduled twice.
            if (this.beansByPid.size() == 1 && this.scheduledTask == null) {
                LogUtils.logDebug(TAG, "PerformanceMonitor start");
                this.scheduledTask = ThreadPools.vaptExecutor.scheduleAtFixedRate(this.periodJob, 0, 1000, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Drops every pid of this listener with its last report; polling stops with the last one.
     */
    public void onPerformanceReport(ReportListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (this.lock) {
            Iterator iterator = this.beansByPid.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Listeners are compared by identity, so a listener registered for several pids
                // loses all of them in one call.
                if (entry.getValue() == listener) {
                    this.reportsByPid.remove(entry.getKey());
                    iterator.remove();
                }
            }
            if (this.beansByPid.isEmpty() && this.scheduledTask != null) {
                LogUtils.logDebug(TAG, "PerformanceMonitor stop");
                // cancel(true) may interrupt a tick that is running at that moment.
                this.scheduledTask.cancel(true);
                this.scheduledTask = null;
            }
        }
    }

    public static PerformanceMonitor getInstance() {
        return InstanceHolder.sPerformanceMonitor;
    }

    private void dispatchReports() {
        Map<Integer, PerformanceMonitor.ReportListener> beansSnapshot;
        Map<Integer, PerformanceBean> reportsSnapshot;
        synchronized (this.lock) {
            // Copies are taken under the lock and listeners run after it is released, so onReport
            // executes without this lock held. A pid with no report yet is skipped.
            beansSnapshot = new HashMap<>(this.beansByPid);
            reportsSnapshot = new HashMap<>(this.reportsByPid);
        }
        Iterator iterator = beansSnapshot.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Integer, PerformanceMonitor.ReportListener> entry = (Map.Entry)iterator.next();
            int pid = ((Integer)entry.getKey()).intValue();
            PerformanceMonitor.ReportListener listener = (PerformanceMonitor.ReportListener)entry.getValue();
            PerformanceBean targetReport = (PerformanceBean)reportsSnapshot.get(pid);
            if(targetReport != null) {
                // Each listener gets its own copy, so changes it makes never reach the stored
                // report.
                PerformanceBean copy = targetReport.copy();
                listener.onReport(copy);
            }
        }
    }

    private PerformanceBean parseReport(String reportInfoStr) {
        LogUtils.logDebug(TAG, "parseReport2 reportInfoStr = " + reportInfoStr);
        PerformanceBean bean = new PerformanceBean();
        // A null or empty line returns a bean with every field 0, and its levels are not computed.
        if(TextUtils.isEmpty(reportInfoStr)) {
            return bean;
        } else {
            try {
                // Fields are split on single spaces in fixed order: period, target fps and current
                // fps, then time, load and perf for the CPU and then for the GPU; fields past the
                // ninth are ignored. A line starting "16 60 55" gives targetFps 60, nowFps 55 and
                // fpsJankLevel 2.
                String[] fromStr = reportInfoStr.split(" ");
                if(fromStr.length >= 9) {
                    bean.simplePeriod = Integer.parseInt(fromStr[0].trim());
                    bean.targetFps = Integer.parseInt(fromStr[1].trim());
                    bean.nowFps = (float)Integer.parseInt(fromStr[2].trim());
                    bean.cpuTime = Integer.parseInt(fromStr[3].trim());
                    bean.cpuLoad = Integer.parseInt(fromStr[4].trim());
                    bean.cpuPerf = Integer.parseInt(fromStr[5].trim());
                    bean.gpuTime = Integer.parseInt(fromStr[6].trim());
                    bean.gpuLoad = Integer.parseInt(fromStr[7].trim());
                    bean.gpuPerf = Integer.parseInt(fromStr[8].trim());
                    // A non-positive GPU perf figure is replaced by cpuPercent.
                    if(bean.gpuPerf <= 0) {
                        bean.gpuPerf = this.cpuPercent();
                    }
                }

                // Also runs when there are fewer than nine fields, giving levels computed from
                // zeros.
                bean.computeLevels();
            } catch (Exception e) {
                // Any parse failure, such as a non-numeric field or an empty one left by two
                // adjacent spaces, marks every field -1.
                bean.reset();
            }

            return bean;
        }
    }

    private void updateReports() {
        LogUtils.logDebug(TAG, "updateReport2 do");
        synchronized (this.lock) {
            Iterator iterator = this.beansByPid.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<Integer, PerformanceMonitor.ReportListener> entry = (Map.Entry)iterator.next();
                int pid = ((Integer)entry.getKey()).intValue();
                // The file is read while the lock is held, so registration calls wait for the
                // whole read pass.
                String rawData = FileUtils.readFirstLine(reportFilePath(pid));
                PerformanceBean tempReport = this.parseReport(rawData);
                this.reportsByPid.put(pid, tempReport);
            }

        }
    }

    public interface ReportListener {
        void onReport(PerformanceBean bean);
    }

    private abstract static class InstanceHolder {
        private static final PerformanceMonitor sPerformanceMonitor = new PerformanceMonitor();
    }
}
