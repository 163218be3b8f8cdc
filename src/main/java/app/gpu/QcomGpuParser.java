/*
 * Reads Qualcomm GPU state from the kgsl-3d0 sysfs directory, whose presence is checked once per
 * instance and decides isUnsupported. Frequency and the available frequencies go through
 * FormatUtils with 6, and load needs a "number %" line. Memory is not reported.
 */
package app.gpu;

import app.fileio.FileUtils;
import app.reflect.FormatUtils;
import app.util.LogUtils;

import java.io.File;

class QcomGpuParser extends GpuParser {
    private final boolean unsupported = !new File("/sys/class/kgsl/kgsl-3d0/").isDirectory();

    QcomGpuParser() {
        LogUtils.logInfo("GpuParserFactory", "Init qcom gpu parser.");
    }

    @Override
    public boolean isUnsupported() {
        return unsupported;
    }

    @Override
    protected void updateFreq() {
        final String output = FileUtils.readFirstLine("/sys/class/kgsl/kgsl-3d0/gpuclk");
        if (output == null) return;
        try {
            // A line that is not a number is logged, and freq keeps its last value.
            freq = FormatUtils.shiftDecimal(Integer.parseInt(output), 6);
        } catch (NumberFormatException e) {
            LogUtils.logError("GpuParserFactory", "Get freq failed.", e);
        }
    }

    @Override
    protected void updateFreqLevels() {
        final String output = FileUtils.readFirstLine("/sys/class/kgsl/kgsl-3d0/gpu_available_frequencies");
        if (output == null) return;
        // Values split on whitespace go through splitToIntArray with 6, then setLevels sorts them
        // and reduces more than ten to ten.
        setLevels(FormatUtils.splitToIntArray(output, "\\s+", 6));
    }

    @Override
    protected void updateLoad() {
        final String output = FileUtils.readFirstLine("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage");
        if (output == null) return;
        String[] usageSplit = output.split("\\s+");
        // Only exactly two tokens with "%" last are accepted, e.g. "37 %" gives 37, while "37%" is
        // ignored.
        if (usageSplit.length == 2 && usageSplit[1].equals("%")) {
            try {
                load = Integer.parseInt(usageSplit[0]);
            } catch (NumberFormatException e) {
                LogUtils.logError("GpuParserFactory", "Get GPU load", e);
            }
        }
    }

    @Override
    public int getMemory(int pid) {
        // Returns -1 without the log line of the base method.
        return -1;
    }
}
