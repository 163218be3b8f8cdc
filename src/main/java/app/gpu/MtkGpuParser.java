/*
 * Shared MediaTek frequency readers over /proc/gpufreq. updateFreq takes the second freq value
 * from the first matching line of the var dump, and updateFreqLevels collects one " freq = "
 * number per line of the OPP dump and passes them to setLevelsFromList. Both pass values through
 * FormatUtils.shiftDecimal with 3, and a file that can't be read leaves the cached values as they
 * were. Subclasses supply load and the support check.
 */
package app.gpu;

import app.fileio.FileUtils;
import app.reflect.FormatUtils;
import app.util.LogUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class MtkGpuParser extends GpuParser {

    /**
     * Group 1 is the number after the second "freq:", e.g. "(Real) freq: 500, freq: 480" yields
     * 480.
     */
    private static final Pattern realFreqPattern = Pattern.compile("\\(real\\) freq: [0-9]+, freq: ([0-9]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern levelPattern = Pattern.compile("(?<= freq = )[0-9]+", Pattern.CASE_INSENSITIVE);

    @Override
    protected void updateFreq() {
        LogUtils.logDebug("GpuParserFactory", "Start update freq from /proc/gpufreq/gpufreq_var_dump");
        final ArrayList<String> output = FileUtils.readLines("/proc/gpufreq/gpufreq_var_dump");
        if (output == null) return;
        for (String s : output) {
            final Matcher matcher = realFreqPattern.matcher(s);
            if (!matcher.find()) continue;
            freq = FormatUtils.shiftDecimal(Integer.parseInt(Objects.requireNonNull(matcher.group(1))), 3);
            // Only the first matching line counts.
            break;
        }
    }

    @Override
    protected void updateFreqLevels() {
        LogUtils.logDebug("GpuParserFactory", "Start update freq levels from /proc/gpufreq/gpufreq_opp_dump");
        final ArrayList<String> output = FileUtils.readLines("/proc/gpufreq/gpufreq_opp_dump");
        if (output == null) return;
        @SuppressWarnings("Convert2Diamond") final ArrayList<Integer> tmp = new ArrayList<Integer>();
        for (String s : output) {
            final Matcher matcher = levelPattern.matcher(s);
            if (!matcher.find()) continue;
            tmp.add(FormatUtils.shiftDecimal(Integer.parseInt(Objects.requireNonNull(matcher.group(0))), 3));
        }
        LogUtils.logDebug("GpuParserFactory", tmp.toString());
        setLevelsFromList(tmp);
    }

}
