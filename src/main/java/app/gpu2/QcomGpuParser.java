/*
 * Reads the GPU clock, the available frequency levels and the busy percentage from the kgsl-3d0
 * sysfs directory into fields inherited from GpuLoadParser. Each update reads the first line of
 * one file. A missing or unparsable value leaves the previous field value in place, and a parse
 * failure is also logged.
 */
package app.gpu2;

import java.io.File;

import app.fileio.FileUtils;
import app.util.FormatUtils;
import app.util.LogUtils;

class QcomGpuParser extends GpuLoadParser {
    private static final String TAG = "GpuParserFactory";

    QcomGpuParser() {
        LogUtils.logInfo(TAG, "Init qcom gpu parser.");
    }

    /**
     * Evaluated once per instance and never rechecked. The parser reports unavailable when the
     * path is absent or is not a directory.
     */
    private final boolean kgslMissing = !(new File("/sys/class/kgsl/kgsl-3d0/")).isDirectory();

    @Override
    public boolean isUnavailable() { return kgslMissing; }

    @Override
    protected void updateFreq() {
        String string = FileUtils.readFirstLine("/sys/class/kgsl/kgsl-3d0/gpuclk");
        if (string == null) return;
        try {
            // The text is parsed as an int before scaling, so a value beyond int range fails the
            // parse and is logged, leaving freq unchanged.
            freq = FormatUtils.scaleDown(Integer.parseInt(string), 6);
        } catch (NumberFormatException e) {
            LogUtils.logError(TAG, "Get freq failed.", e);
        }
    }

    @Override
    protected void updateFreqLevels() {
        String string = FileUtils.readFirstLine("/sys/class/kgsl/kgsl-3d0/gpu_available_frequencies");
        if (string == null) return;
        // Unlike the Samsung parser, the levels are passed on in file order without sorting.
        int[] freqLevels = FormatUtils.splitToIntArray(string, "\\s+", 6);
        applyFreqLevels(freqLevels);
    }

    @Override
    protected void updateLoad() {
        String string = FileUtils.readFirstLine("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage");
        if (string == null) return;
        String[] split = string.split("\\s+");
        // expected format: "<load> %"
        if (split.length == 2 && split[1].equals("%")) {
            try {
                load = Integer.parseInt(split[0]);
            } catch (NumberFormatException e) {
                LogUtils.logError(TAG, "Get GPU load", e);
            }
        }
    }


}
