/*
 * Reads MediaTek Mali GPU load, frequency and per-process memory. At class load it chooses between
 * a /proc/mali layout and a /proc/mtk_mali layout that pairs with /proc/gpufreqv2 nodes. The
 * useNewPath flag routes each update hook either to the parsers inherited from MtkGpuParser or to
 * the stack parsers here. On the newer layout some nodes are read through ShellManager via
 * readDaemonNode. There, load is rescaled by the current stack OPP value against the first working
 * OPP entry, which is fixed at construction. Memory readings are cached per pid in memCache under
 * its own lock.
 */
package app.gpu;

import android.os.SystemClock;

import app.fileio.FileUtils;
import app.fileio.ShellManager;
import app.reflect.FormatUtils;
import app.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MtkMaliGpuParser extends MtkGpuParser {

    static private String memPath;
    static private String utilPath;
    static private boolean useNewPath;
    static public boolean unsupported;

    static {
        // /proc/mali wins. Otherwise /proc/mtk_mali is used, preferring gpu_utilization over
        // utilization, and the class is unsupported only when neither directory exists.
        if (new File("/proc/mali").isDirectory()) {
            memPath = "/proc/mali" + "/memory_usage";
            utilPath = "/proc/mali" + "/utilization";
            useNewPath = false;
            unsupported = false;
        } else {
            memPath = "/proc/mtk_mali" + "/gpu_memory";
            utilPath = "/proc/mtk_mali" + (new File("/proc/mtk_mali/gpu_utilization").exists() ? "/gpu_utilization" : "/utilization");
            if (new File("/proc/mtk_mali").isDirectory()) {
                useNewPath = true;
                unsupported = false;
            } else {
                useNewPath = false;
                unsupported = true;
            }
        }
    }

    /**
     * The lookbehind takes the digits after " freq: " on each line of the stack OPP table.
     */
    final private Pattern stackFreqPattern = Pattern.compile("(?<= freq: )[0-9]+", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the Con1Freq number on the "[STACK-REALOPP]" entry.
     */
    final private Pattern realOppPattern = Pattern.compile("\\[STACK-REALOPP].*Con1Freq: ([0-9]+)", Pattern.CASE_INSENSITIVE);
    /*
     * Cache: support multithread modification
     */
    final private Map<Integer, CacheEntry> memCache = new HashMap<>();

    /**
     * Value after ':' in the first field of the [00] block of the working OPP table, or -1 when it
     * can't be read. It is read once, during construction, and reused by every load update.
     */
    final private double baseOppValue;

    MtkMaliGpuParser() {
        baseOppValue = parseGpuValue("/proc/gpufreqv2/gpu_working_opp_table", "\\[00\\]([\\s\\S]*?)\\[01\\]", 0);
        LogUtils.logInfo("GpuParserFactory", "Init mtk mali gpu parser.");
    }

    /*
     * Once the cache reaches 100 entries, keep only the 50 most recently updated ones.
     */
    private void trimCache() {
        synchronized (memCache) {
            final int size = memCache.size();
            // Below 100 entries nothing happens.
            if (size < 100) return;
            @SuppressWarnings("Convert2Diamond") final List<Map.Entry<Integer, CacheEntry>> tmp = new ArrayList<Map.Entry<Integer, CacheEntry>>(memCache.entrySet());
            memCache.clear();
            Collections.sort(tmp, new TimeComparator());
            // After the ascending sort the last 50 are the newest; e.g. with 120 entries, indices
            // 70 to 119 go back in and the rest are dropped. The whole rebuild holds the memCache
            // lock, so getOrCreateEntry never sees a half-filled map.
            for (Map.Entry<Integer, CacheEntry> entry : tmp.subList(size - 50, size)) {
                memCache.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public int getMemory(int pid) {
        // The newer layout falls back to the base method, which returns -1; the older one reads
        // through the per-pid cache.
        if (useNewPath) return super.getMemory(pid);
        return queryMemory(pid);
    }

    @Override
    public boolean isUnsupported() {
        return unsupported;
    }

    @Override
    protected void updateFreq() {
        if (useNewPath) {
            updateStackFreq();
        } else {
            super.updateFreq();
        }
    }

    @Override
    protected void updateFreqLevels() {
        if (useNewPath) {
            updateStackFreqLevels();
        } else {
            super.updateFreqLevels();
        }
    }

    @Override
    protected void updateLoad() {
        LogUtils.logDebug("GpuParserFactory", "Start update load from " + utilPath);
        if (useNewPath) {
            updateLoadStack();
        } else {
            updateLoadLegacy();
        }
    }

    private void updateLoadLegacy() {
        final String output = FileUtils.readFirstLine(utilPath);
        if (output == null) return;
        // Trace: "a=37/100,b=5" gives the first comma field "a=37/100", then "37/100" after '=',
        // then 37 before '/'. Any missing piece returns early and leaves load unchanged.
        final String[] split = output.split(",");
        if (split.length <= 0) return;
        final String[] usageSplit = split[0].split("=");
        if (usageSplit.length <= 1) return;
        final String[] busyTimeSplit = usageSplit[1].split("/");
        if (busyTimeSplit.length <= 0) return;
        try {
            load = Integer.parseInt(busyTimeSplit[0]);
        } catch (NumberFormatException e) {
            LogUtils.logError("GpuParserFactory", "Gpu load get failed.", e);
        }
    }

    private void updateLoadStack() {
        String output;
        final String path = utilPath;
        // Only gpu_utilization is read through ShellManager. The other node is read directly as a
        // file.
        if ("/proc/mtk_mali/gpu_utilization".equals(path)) {
            output = readDaemonNode("cat " + path,
                    "TJTMwUpnVDKHqpox2iUem9ozV5+8Nwrc0gwvFVBoiNxUw/+DA1S3MMuTPjlHgKq781kES1kBw+TXrc3gGSVRuBG0pfS9KIIXdeg8xIK47LdW7y4a7F0Tw7oC/BmLQjgnBKRr/GjI5Wrucb5LTw26bJzbeyRISVYQtU8VxzBXfqo57H8OJadhoZZnB1c913Ak6yijXsB45IPO3meJ7wws4P3CZ2kd7wk/sRY5bz6i9fCOTFfA+WaZ66SbOFplXfLDFjhs/Pxd6zpAafY3ZUm2zIVEfVMVhs4NpAYzlaWDVzIbChWPKAr/yGio218MlyXQuArhKbGhpFL9EDpCQMJf/Q==?"
                    + path);
        } else {
            output = FileUtils.readFirstLine(path);
        }
        if (output == null) return;
        // The first whitespace token must be name=value, and the value is the raw usage.
        final String[] split = output.split("\\s+");
        if (split.length <= 0) return;
        final String[] usageSplit = split[0].split("=");
        if (usageSplit.length <= 1) return;
        try {
            // Scale the load by the current stack OPP value relative to the first OPP table entry.
            double stackOpp = parseGpuValue("/proc/gpufreqv2/gpufreq_status", "\\[STACK OPP\\]([\\s\\S]*?)\\[GPU   REALOPP\\]", 1);
            // Scaling needs both OPP values; e.g. base 1000, stack 500 and usage 80 give round(0.5
            // × 80) = 40. A base of 0 or -1, or a stack value of -1, falls back to the raw usage,
            // which keeps the division away from zero.
            if (baseOppValue != 0 && stackOpp != -1 && baseOppValue != -1) {
                load = (int) Math.round((stackOpp / baseOppValue) * Integer.parseInt(usageSplit[1]));
            } else {
                load = Integer.parseInt(usageSplit[1]);
            }
        } catch (Exception e) {
            // Any failure, including a parse error, is logged, and load keeps its previous value.
            LogUtils.logError("GpuParserFactory", "Gpu load get failed.", e);
        }
    }

    /**
     * @param pid 目标进程id
     * @return 显存百分比
     */
    public int queryMemory(int pid) {
        final long now = SystemClock.elapsedRealtime();
        // Entries whose isNew is still set are read at once and then may trigger a trim. Other
        // entries are re-read at most once per 100 ms, and their stamp is set before the read.
        final CacheEntry entry = getOrCreateEntry(pid, now);
        if (entry.isNew) {
            LogUtils.logDebug("GpuParserFactory", "First time get mem!");
            updateMem(pid, entry);
            trimCache();
        } else if (now - entry.updateTime >= 100L) {
            LogUtils.logDebug("GpuParserFactory", "Strat update mem!");
            entry.markUpdated(now);
            updateMem(pid, entry);
        }
        // Gives 0 until a read stores a usage, since usage starts at 0.
        return entry.usage;
    }

    /**
     * Lookup and insert share the memCache lock; a new entry gets the current time as its stamp
     * and has isNew set.
     */
    private CacheEntry getOrCreateEntry(int pid, long now) {
        synchronized (memCache) {
            CacheEntry cacheSet = memCache.get(pid);
            if (cacheSet == null) {
                cacheSet = new CacheEntry();
                cacheSet.updateTime = now;
                memCache.put(pid, cacheSet);
            }
            return cacheSet;
        }
    }

    private void updateStackFreqLevels() {
        LogUtils.logDebug("GpuParserFactory", "Start update freq levels from " + "/proc/gpufreqv2/stack_working_opp_table");
        final ArrayList<String> output = FileUtils.readLines("/proc/gpufreqv2/stack_working_opp_table");
        if (output == null) return;
        @SuppressWarnings("Convert2Diamond") final ArrayList<Integer> tmp = new ArrayList<Integer>();
        for (String s : output) {
            final Matcher m = stackFreqPattern.matcher(s);
            if (!m.find()) continue;
            // Each line adds at most one value, passed through FormatUtils.shiftDecimal with 3.
            tmp.add(FormatUtils.shiftDecimal(Integer.parseInt(Objects.requireNonNull(m.group(0))), 3));
        }
        LogUtils.logDebug("GpuParserFactory", tmp.toString());
        setLevelsFromList(tmp);
    }

    private void updateStackFreq() {
        LogUtils.logDebug("GpuParserFactory", "Start update freq from " + "/proc/gpufreqv2/gpufreq_status");
        final ArrayList<String> output = FileUtils.readLines("/proc/gpufreqv2/gpufreq_status");
        if (output == null) return;
        // ArrayList.toString joins all lines into one string, so the pattern can match anywhere in
        // the dump. The first match wins, and a miss keeps freq.
        final Matcher matcher = realOppPattern.matcher(output.toString());
        if (matcher.find()) {
            freq = FormatUtils.shiftDecimal(Integer.parseInt(Objects.requireNonNull(matcher.group(1))), 3);
        }
    }

    private void updateMemFromFile(int pid, CacheEntry entry) {
        final String path = memPath;
        LogUtils.logDebug("GpuParserFactory", "Start update mem from " + path);
        final List<String> output = FileUtils.readTrimmedLines(path);
        if (output == null) return;
        int mem = -1;
        int totalMem = 0;
        // Scans trimmed lines. A line whose first token equals the pid gives mem from its second
        // token, and the first "Total" line gives the total from the text between "(" and "bytes)"
        // and ends the scan, so lines after it are not read.
        for (String next : output) {
            try {
                if (next.split("\\s+")[0].equals(Integer.toString(pid))) {
                    String[] vector = next.split("\\s+");
                    if (vector.length >= 2) {
                        mem = Integer.parseInt(vector[1].trim());
                    }
                } else if (next.startsWith("Total")) {
                    int start = next.indexOf("(") + 1;
                    int end = next.indexOf("bytes)");
                    if (start < 0 || end < 0 || start > end) {
                        LogUtils.logWarn("GpuParserFactory", "Total mem info is wrong");
                        continue;
                    }
                    totalMem = Integer.parseInt(next.substring(start, end).trim());
                    break;
                }
            } catch (NumberFormatException e) {
                // A bad number is logged, and the scan moves on to the next line.
                LogUtils.logError("GpuParserFactory", "Mem info is wrong", e);
            }
        }
        if (mem != -1 && totalMem > 0) {
            // Computed in long so the multiplication can't overflow int; e.g. mem 2048 and total
            // 20971520 give 2048×1024×100/20971520 = 10. Usage keeps its old value when mem or the
            // total is missing.
            entry.usage = (int) ((long) mem * 1024 * 100 / totalMem);
        }
    }

    private void logMemUpdate() {
        LogUtils.logDebug("GpuParserFactory", "Start update mem from " + memPath);
    }

    protected void updateMem(int pid, CacheEntry entry) {
        // On the newer layout nothing is read and only a log line is written.
        if (useNewPath) {
            logMemUpdate();
        } else {
            updateMemFromFile(pid, entry);
        }
    }

    /*
     * Reads a node through the daemon, with line separators replaced by commas.
     */
    private String readDaemonNode(String key, String catCmd) {
        // Any exception from ShellManager is logged and yields null; a null result is returned
        // unchanged.
        String ret = null;
        try {
            ret = ShellManager.getInstance().runCommandWithResult(key, catCmd);
            if (ret != null) ret = ret.replace(System.getProperty("line.separator"), ",");
        } catch (Exception e) {
            LogUtils.logError("GpuParserFactory", "getGpuNodeByAcmeDaemon: Error for " + key, e);
        }
        return ret;
    }

    /*
     * Returns the number after ':' in the comma separated entry at valIndex of the
     * block captured by blockRegex, or -1 if it can not be read.
     */
    private int parseGpuValue(String nodePath, String blockRegex, int valIndex) {
        // Example: a captured block " a: 5, b: 700 " with valIndex 1 splits on ',' to " b: 700",
        // and the trimmed text after ':' gives 700. The lazy [\s\S]*? in callers' regexes stops at
        // the first closing marker.
        int idleCount = -1;
        String nodeInfo = null;
        try {
            nodeInfo = readDaemonNode("cat " + nodePath,
                    "TJTMwUpnVDKHqpox2iUem9ozV5+8Nwrc0gwvFVBoiNxUw/+DA1S3MMuTPjlHgKq781kES1kBw+TXrc3gGSVRuBG0pfS9KIIXdeg8xIK47LdW7y4a7F0Tw7oC/BmLQjgnBKRr/GjI5Wrucb5LTw26bJzbeyRISVYQtU8VxzBXfqo57H8OJadhoZZnB1c913Ak6yijXsB45IPO3meJ7wws4P3CZ2kd7wk/sRY5bz6i9fCOTFfA+WaZ66SbOFplXfLDFjhs/Pxd6zpAafY3ZUm2zIVEfVMVhs4NpAYzlaWDVzIbChWPKAr/yGio218MlyXQuArhKbGhpFL9EDpCQMJf/Q==?"
                    + nodePath);
            if (nodeInfo == null) return -1;
            Pattern pIdle = Pattern.compile(blockRegex);
            Matcher mIdle = pIdle.matcher(nodeInfo);
            if (mIdle.find()) {
                String val = mIdle.group(1);
                if (val == null) return -1;
                String[] gpuInfo = val.trim().split(",");
                if (gpuInfo.length > valIndex &&
                        gpuInfo[valIndex].split(":").length > 1)
                    idleCount = Integer.parseInt(gpuInfo[valIndex].split(":")[1].trim());
            }
        } catch (Exception e) {
            LogUtils.logError("GpuParserFactory", "getGpuRelatedValue.", e);
        }
        return idleCount;
    }

}
