/*
 * Reads MediaTek GPU load from a single utilization node chosen once at class load; frequency
 * comes from MtkGpuParser.
 */
package app.gpu;

import app.fileio.FileUtils;
import app.util.LogUtils;

import java.io.File;

class MtkImgGpuParser extends MtkGpuParser {

    private static String gpuUtilPath;
    static public boolean unsupported;

    static {
        // The debugfs node is preferred. Otherwise the sysfs node is used, and the class is
        // unsupported only if that node is missing too.
        if (new File("/sys/kernel/debug/ged/hal/gpu_utilization").isFile()) {
            gpuUtilPath = "/sys/kernel/debug/ged/hal/gpu_utilization";
            unsupported = false;
        } else {
            gpuUtilPath = "/sys/kernel/ged/hal/gpu_utilization";
            unsupported = !new File("/sys/kernel/ged/hal/gpu_utilization").isFile();
        }
    }

    MtkImgGpuParser() {
        LogUtils.logInfo("GpuParserFactory", "Init mtk img gpu parser.");
    }

    @Override
    public boolean isUnsupported() {
        return unsupported;
    }

    @Override
    protected void updateLoad() {
        final String path = gpuUtilPath;
        LogUtils.logDebug("GpuParserFactory", "Start update load from " + path);
        final String output = FileUtils.readFirstLine(path);
        if (output == null) return;
        try {
            // Only the first whitespace token counts, e.g. "37 0 0" gives 37. A leading space
            // yields an empty token, whose parse error is logged, and load keeps its old value.
            load = Integer.parseInt(output.split("\\s+")[0]);
        } catch (NumberFormatException e) {
            LogUtils.logError("GpuParserFactory", "Can not parse gpu usage info.", e);
        }
    }
}
