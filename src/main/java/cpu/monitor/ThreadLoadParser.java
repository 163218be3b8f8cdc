/*
 * Computes per-thread CPU load for one process from the stat file of each listed thread. The
 * caller sets the thread ids, calls refresh to take a baseline, then calls computeLoads
 * repeatedly. Each call reads fresh jiffy totals, divides every thread's change by the shared
 * CpuLoadTracker's latest aggregate change, and makes the fresh read the new baseline. reset drops
 * both the ids and the baseline.
 */
package cpu.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.reflect.ArrayUtils;
import app.reflect.LogUtils;
import app.shell.ProcessMemoryReader;

public class ThreadLoadParser {
    private final String statDir;
    /**
     * Shared singleton, so the divisor is whatever total change its most recent getCpuLoads
     * recompute produced.
     */
    private CpuLoadTracker cpuTracker = CpuLoadTracker.getInstance();
    /**
     * Keyed by tid and name together, so a reused tid with a different name counts as a different
     * thread.
     */
    private Map<String, ThreadLoad> lastThreads = null;
    private List<Integer> threadIds;

    public ThreadLoadParser(int pid) {
        statDir = String.format(Locale.US, "/proc/%d/task", pid);
    }

    // stat in /proc/%d/task/%d/stat
    private Map<String, ThreadLoad> readThreads() {
        if (hasNoThreads()) {
            LogUtils.logInfo("ThreadLoadParser", "Not any thread info");
            return null;
        }
        Map<String, ThreadLoad> threads = new HashMap<String, ThreadLoad>(threadIds.size(), 1.0F);
        for (int tid : threadIds) {
            String path = String.format(Locale.US, "%s/%d/stat", statDir, tid);
            /**
             * 读取每个线程的 stat 线程使用的总时间
             * 标识值    含义
               utime    直接翻译是：该任务在用户态运行的时间，单位为jiffies
               stime    该任务在内核态运行的时间，单位为jiffies
               cutime    所有已死线程在用户态运行的时间，单位为jiffies
               cstime    所有已死在core kernel中运行时间，单位为jiffies
             */
            String strLine = ProcessMemoryReader.readText(path);
            // An unreadable thread is skipped and a malformed one stops the scan; threads already
            // read are still returned.
            if (strLine == null) {
                continue;
            }
            String[] values = splitStat(strLine);
            // Indexes 13-16 hold the four times summed below, so at least 17 fields are required.
            if (values.length <= 16) {
                LogUtils.logInfo("ThreadLoadParser", "The thread time info is wrong");
                break;
            }
            // The name keeps its parentheses, so anything shorter than 3 characters, such as "()",
            // holds no name.
            if (values[1].length() < 3) {
                LogUtils.logInfo("ThreadLoadParser", "The thread name info is wrong");
                break;
            }
            String[] timeValues = new String[4];
            System.arraycopy(values, 13, timeValues, 0, 4);
            ThreadLoad threadLoad = new ThreadLoad(tid, values[1].substring(1, values[1].length() - 1));
            // jiffies
            threadLoad.duration = ArrayUtils.parseLongSum(timeValues);
            threads.put(threadLoad.getKey(), threadLoad);
        }
        return threads;
    }

    /**
     * The command name may contain spaces or parentheses, so it is cut out whole between the first
     * '(' and the last ')'. The rest is split on whitespace: "12 (my thread) S 1" gives ["12",
     * "(my thread)", "S", "1"]. Without such a pair after position 0, it falls back to a plain
     * whitespace split.
     */
    private static String[] splitStat(String line) {
        int open = line.indexOf('(');
        int close = line.lastIndexOf(')');
        if (open <= 0 || close < open) {
            return line.split("\\s+");
        }
        String[] rest = line.substring(close + 1).trim().split("\\s+");
        String[] values = new String[rest.length + 2];
        values[0] = line.substring(0, open).trim();
        values[1] = line.substring(open, close + 1);
        System.arraycopy(rest, 0, values, 2, rest.length);
        return values;
    }

    public List<ThreadLoad> computeLoads() {
        // Checked before reading, so the baseline is not replaced when there is no divisor.
        if (cpuTracker.hasNoTotalDelta()) {
            return null;
        }
        Map<String, ThreadLoad> newLoads = readThreads();
        // When either read is missing or empty, null is returned and the baseline is left as it
        // was.
        if (this.lastThreads == null || lastThreads.size() <= 0
                || newLoads == null || newLoads.size() <= 0) {
            return null;
        }
        int size = Math.min(lastThreads.size(), newLoads.size());
        List<ThreadLoad> threadLoads = new ArrayList<ThreadLoad>(size);
        // Only threads present in both reads are reported. New threads enter the baseline for next
        // time, and ended ones drop out.
        for (Map.Entry<String, ThreadLoad> entry : lastThreads.entrySet()) {
            ThreadLoad newTL = newLoads.get(entry.getKey());
            if (newTL == null) {
                continue;
            }
            // A thread that moved 30 jiffies while all cores together moved 400 gets 0.075.
            float load = cpuTracker.calcRatio(newTL.duration, entry.getValue().duration);
            threadLoads.add(new ThreadLoad(newTL.tid, newTL.name, load));
        }
        lastThreads = newLoads;
        return threadLoads;
    }

    public void reset() {
        this.lastThreads = null;
        this.threadIds = null;
    }

    public boolean hasNoThreads() {
        return threadIds == null || threadIds.size() <= 0;
    }

    public void setThreadIds(List<Integer> threadIds) {
        this.threadIds = threadIds;
    }

    public void refresh() {
        // Becomes null when no thread ids are set, which makes the next computeLoads return null.
        this.lastThreads = readThreads();
    }
}
