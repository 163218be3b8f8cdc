/*
 * Reads GPU load from a GED utilization node, which is chosen once when the class loads. Frequency
 * and frequency levels come from ProcGpuParser.
 */
package app.gpu2;

import app.fileio.FileUtils;
import app.util.LogUtils;

import java.io.File;

class MtkGedGpuParser extends ProcGpuParser {
    private static String utilPath;
    public static boolean unsupported;

    static {
        // The debugfs node is preferred. unsupported is set only when that node is absent and the
        // fallback node is not a file either.
        if (new File("/sys/kernel/debug/ged/hal/gpu_utilization").isFile()) {
            utilPath = "/sys/kernel/debug/ged/hal/gpu_utilization";
        } else {
            utilPath = "/sys/kernel/ged/hal/gpu_utilization";
            unsupported = !new File(utilPath).isFile();
        }
    }

    MtkGedGpuParser() {
        LogUtils.logInfo("GpuParserFactory", "Init mtk img gpu parser.");
    }

    @Override
    protected void updateLoad() {
        LogUtils.logDebug("GpuParserFactory", "Start update load from " + utilPath);
        String line = FileUtils.readFirstLine(utilPath);

        if (line == null) {
            return;
        }

        try {
            // Takes the first whitespace-separated token, so a line "37 ..." sets load to 37. A
            // non-numeric token is logged and leaves the previous load in place.
            this.load = Integer.parseInt(line.split("\\s+")[0]);
        } catch (NumberFormatException e) {
            LogUtils.logError("GpuParserFactory", "Can not parse gpu usage info.", e);
        }
    }

    @Override
    public boolean isUnavailable() {
        return unsupported;
    }
}
