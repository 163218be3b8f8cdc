/*
 * Supplies frequency and frequency-level parsing from the /proc/gpufreq dump nodes, for subclasses
 * that provide only load and availability. Raw values pass through FormatUtils.scaleDown with 3
 * before they are stored.
 */
package app.gpu2;

import app.fileio.FileUtils;
import app.util.FormatUtils;
import app.util.LogUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class ProcGpuParser extends GpuLoadParser {
    /**
     * Group 1 is the second freq on a line such as "(real) freq: 500000, freq: 480000", which here
     * is 480000.
     */
    private static final Pattern freqPattern = Pattern.compile("\\(real\\) freq: [0-9]+, " +
            "freq: ([0-9]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern levelPattern = Pattern.compile("(?<= freq = )[0-9]+",
            Pattern.CASE_INSENSITIVE);

    @Override
    protected void updateFreq() {
        LogUtils.logDebug("GpuParserFactory",
                "Start update freq from /proc/gpufreq/gpufreq_var_dump");
        ArrayList<String> lines = FileUtils.readLines("/proc/gpufreq/gpufreq_var_dump");

        if (lines == null) {
            return;
        }

        // Only the first matching line is used. With no match, freq keeps its last value.
        for (String line : lines) {
            Matcher matcher = freqPattern.matcher(line);
            if (!matcher.find()) {
                continue;
            }

            this.freq = FormatUtils.scaleDown(Integer.parseInt(matcher.group(1)), 3);
            return;
        }
    }

    @Override
    protected void updateFreqLevels() {
        LogUtils.logDebug("GpuParserFactory",
                "Start update freq levels from /proc/gpufreq/gpufreq_opp_dump");
        ArrayList<String> lines = FileUtils.readLines("/proc/gpufreq/gpufreq_opp_dump");

        if (lines == null) {
            return;
        }

        ArrayList freqLevelList = new ArrayList();
        // Each line containing " freq = N" contributes one level in file order. applyFreqLevels
        // later sorts them and caps them at ten.
        for (String line : lines) {
            Matcher matcher = levelPattern.matcher(line);
            if (!matcher.find()) {
                continue;
            }

            freqLevelList.add(FormatUtils.scaleDown(Integer.parseInt(matcher.group(0)), 3));
        }

        LogUtils.logDebug("GpuParserFactory", freqLevelList.toString());
        applyFreqLevelList(freqLevelList);
    }
}
