/*
 * Reads load, current frequency and frequency levels for Mali GPUs, choosing its nodes once in a
 * static probe. When /proc/mali exists, load comes from its utilization line and frequency parsing
 * is left to ProcGpuParser. When only /proc/mtk_mali exists, isMtkMali switches to the gpufreqv2
 * nodes and scales the raw utilization by the ratio of the current stack OPP value to a base value
 * read at construction. Some nodes are read through ShellManager with a fixed payload instead of
 * directly. With neither directory present, the class marks itself unsupported.
 */
package app.gpu2;

import app.fileio.FileUtils;
import app.fileio.ShellManager;
import app.util.FormatUtils;
import app.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MtkMaliGpuParser extends ProcGpuParser {
    private static String utilPath;
    private static String memoryPath;
    /**
     * Selects the gpufreqv2 code path in each update method. It is true only when /proc/mali is
     * absent and /proc/mtk_mali is a directory.
     */
    private static boolean isMtkMali;
    public static boolean unsupported;

    static {
        if (new File("/proc/mali").isDirectory()) {
            memoryPath = "/proc/mali/memory_usage";
            utilPath = "/proc/mali/utilization";
            isMtkMali = false;
        } else {
            memoryPath = "/proc/mtk_mali/gpu_memory";
            // Prefers gpu_utilization when it exists. Only that path is later read through the
            // daemon in updateLoadScaled.
            utilPath = new File("/proc/mtk_mali/gpu_utilization").exists() ?
                    "/proc/mtk_mali/gpu_utilization" : "/proc/mtk_mali/utilization";
            if (new File("/proc/mtk_mali").isDirectory()) {
                isMtkMali = true;
            } else {
                isMtkMali = false;
                unsupported = true;
            }
        }
    }

    /**
     * Lookbehind match: in a line containing " freq: 850000", the match is 850000.
     */
    private final Pattern freqPattern2 = Pattern.compile("(?<= freq: )[0-9]+",
            Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the Con1Freq value after a [STACK-REALOPP] marker. The dot does not cross line
     * breaks, but updateStackFreq joins the lines before matching.
     */
    private final Pattern stackFreqPattern = Pattern.compile("\\[STACK-REALOPP].*Con1Freq: ([0-9]+)",
            Pattern.CASE_INSENSITIVE);

    private final Map cache = new HashMap();
    /**
     * Evaluated during construction, before the constructor body runs. It stays -1 when the table
     * cannot be read or parsed, which makes updateLoadScaled fall back to the raw utilization.
     */
    private final double baseOppValue = getGpuValue("/proc/gpufreqv2/gpu_working_opp_table",
            "\\[00\\]([\\s\\S]*?)\\[01\\]", 0);

    MtkMaliGpuParser() {
        LogUtils.logInfo("GpuParserFactory", "Init mtk mali gpu parser.");
    }

    // Reads a node through the system daemon, joining its lines with commas.
    private String getNodeByDaemon(String path, String payload) {
        String cat = null;
        try {
            cat = ShellManager.getInstance().runCommandWithResult(path,
                    payload);
            if (cat != null) {
                // Turning line breaks into commas lets getGpuValue split a multi-line block into
                // its entries.
                cat = cat.replace(System.getProperty("line.separator"), ",");
            }
        } catch (Exception e) {
            LogUtils.logError("GpuParserFactory", "getGpuNodeBySystemDaemon: Error for " + path, e);
        }
        return cat;
    }

    /**
     * Returns -1 on any failure. The first regex group is trimmed and split on commas into
     * entries; entry pos is split on ':' and the text after the first colon is parsed. For
     * example, an entry "x: 850" yields 850.
     */
    private int getGpuValue(String path, String regex, int pos) {
        int retVal = -1;
        String data = getNodeByDaemon("cat " + path, "TJTMwUpnVDKHqpox2iUem9ozV5+8Nwrc0gwvFVBoiNxUw/+DA1S3MMuTPjlHgKq781kES1kBw+TXrc3gGSVRuBG0pfS9KIIXdeg8xIK47LdW7y4a7F0Tw7oC/BmLQjgnBKRr/GjI5Wrucb5LTw26bJzbeyRISVYQtU8VxzBXfqo57H8OJadhoZZnB1c913Ak6yijXsB45IPO3meJ7wws4P3CZ2kd7wk/sRY5bz6i9fCOTFfA+WaZ66SbOFplXfLDFjhs/Pxd6zpAafY3ZUm2zIVEfVMVhs4NpAYzlaWDVzIbChWPKAr/yGio218MlyXQuArhKbGhpFL9EDpCQMJf/Q==?" + path);
        if (data == null) {
            return retVal;
        }
        try {
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(data);
            if (m.find()) {
                String text = m.group(1);
                if (text != null) {
                    String[] lines = text.trim().split(",");
                    if (lines.length <= pos) {
                        return retVal;
                    }
                    String[] nums = lines[pos].split(":");
                    if (nums.length <= 1) {
                        return retVal;
                    }
                    retVal = Integer.parseInt(nums[1].trim());
                }
            }
        } catch (Exception e) {
            LogUtils.logError("GpuParserFactory", "getGpuRelatedValue.", e);
        }
        return retVal;
    }

    private void updateStackFreqLevels() {
        LogUtils.logDebug("GpuParserFactory",
                "Start update freq levels from /proc/gpufreqv2/stack_working_opp_table");
        ArrayList<String> lines = FileUtils.readLines("/proc/gpufreqv2/stack_working_opp_table");

        if (lines == null) {
            return;
        }

        ArrayList freqLevelList = new ArrayList();
        for (String line : lines) {
            Matcher matcher = freqPattern2.matcher(line);
            if (!matcher.find()) {
                continue;
            }

            // Collects every matching line. A file with no matches passes an empty list on.
            freqLevelList.add(FormatUtils.scaleDown(Integer.parseInt(matcher.group(0)), 3));
        }

        LogUtils.logDebug("GpuParserFactory", freqLevelList.toString());
        applyFreqLevelList(freqLevelList);
    }

    private void updateStackFreq() {
        LogUtils.logDebug("GpuParserFactory",
                "Start update freq from /proc/gpufreqv2/gpufreq_status");
        ArrayList lines = FileUtils.readLines("/proc/gpufreqv2/gpufreq_status");

        if (lines == null) {
            return;
        }

        // ArrayList.toString joins the lines as "[a, b]", so the pattern can match a record that
        // spans lines. The first match wins, and no match leaves freq unchanged.
        Matcher matcher = stackFreqPattern.matcher(lines.toString());
        if (!matcher.find()) {
            return;
        }

        this.freq = FormatUtils.scaleDown(Integer.parseInt(matcher.group(1)), 3);
    }

    private void updateLoadMali() {
        String line = FileUtils.readFirstLine(utilPath);

        if (line == null) {
            return;
        }

        // Expects a line like "x=37/100,y=...". It takes the first comma field, then the text
        // after '=', then the part before '/', giving load 37.
        String[] splitLines = line.split(",");
        if (splitLines.length <= 0) {
            return;
        }

        String[] splits = splitLines[0].split("=");
        if (splits.length <= 1) {
            return;
        }

        String infoStr = splits[1];
        splitLines = infoStr.split("/");
        if (splitLines.length <= 0) {
            return;
        }

        infoStr = splitLines[0];
        try {
            this.load = Integer.parseInt(infoStr);
        } catch (NumberFormatException e) {
            LogUtils.logError("GpuParserFactory", "Gpu load get failed.", e);
        }
    }

    private void updateLoadScaled() {
        String utilLine = null;
        if ("/proc/mtk_mali/gpu_utilization".equals(utilPath)) {
            utilLine = getNodeByDaemon("cat " + utilPath, "TJTMwUpnVDKHqpox2iUem9ozV5+8Nwrc0gwvFVBoiNxUw/+DA1S3MMuTPjlHgKq781kES1kBw+TXrc3gGSVRuBG0pfS9KIIXdeg8xIK47LdW7y4a7F0Tw7oC/BmLQjgnBKRr/GjI5Wrucb5LTw26bJzbeyRISVYQtU8VxzBXfqo57H8OJadhoZZnB1c913Ak6yijXsB45IPO3meJ7wws4P3CZ2kd7wk/sRY5bz6i9fCOTFfA+WaZ66SbOFplXfLDFjhs/Pxd6zpAafY3ZUm2zIVEfVMVhs4NpAYzlaWDVzIbChWPKAr/yGio218MlyXQuArhKbGhpFL9EDpCQMJf/Q==?" + utilPath);
        } else {
            utilLine = FileUtils.readFirstLine(utilPath);
        }
        if (utilLine == null) {
            return;
        }

        String[] splitLines = utilLine.split("\\s+");
        if (splitLines.length <= 0) {
            return;
        }

        // The first whitespace token must contain '='. The text after it is the raw utilization,
        // so "u=80 ..." gives 80.
        String[] utilStrArray = splitLines[0].split("=");
        if (utilStrArray.length <= 1) {
            return;
        }

        try {
            // Scale the utilization by the current stack opp relative to the base opp.
            double stackOpp = getGpuValue("/proc/gpufreqv2/gpufreq_status",
                    "\\[STACK OPP\\]([\\s\\S]*?)\\[GPU   REALOPP\\]", 1);
            // Falls back to the raw value when the base is 0, which avoids dividing by it, or when
            // either OPP value is -1. Example: stackOpp 20, base 40 and raw 80 give round(0.5 *
            // 80) = 40.
            if (baseOppValue == 0 || stackOpp == -1 || baseOppValue == -1) {
                this.load = Integer.parseInt(utilStrArray[1]);
            } else {
                this.load = (int) Math.round((stackOpp / baseOppValue) * Integer.parseInt(utilStrArray[1]));
            }
        } catch (Exception e) {
            LogUtils.logError("GpuParserFactory", "Gpu load get failed.", e);
        }
    }

    /**
     * Devices outside the gpufreqv2 path keep ProcGpuParser's parsing of the gpufreq dump.
     */
    @Override
    protected void updateFreq() {
        if (isMtkMali) {
            updateStackFreq();
        } else {
            super.updateFreq();
        }
    }

    @Override
    protected void updateLoad() {
        LogUtils.logDebug("GpuParserFactory", "Start update load from " + utilPath);
        if (isMtkMali) {
            updateLoadScaled();
        } else {
            updateLoadMali();
        }
    }

    @Override
    protected void updateFreqLevels() {
        if (isMtkMali) {
            updateStackFreqLevels();
        } else {
            super.updateFreqLevels();
        }
    }

    @Override
    public boolean isUnavailable() {
        return unsupported;
    }
}
