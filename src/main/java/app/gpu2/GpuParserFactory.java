/*
 * Picks one GpuLoadParser for the process on the first call, based on the lowercased
 * DeviceInfo.solution, and returns that same instance on every later call. Synchronization keeps
 * concurrent first calls from building two parsers.
 */
package app.gpu2;

import app.device.DeviceInfo;

public abstract class GpuParserFactory {
    private static GpuLoadParser instance;

    public static synchronized GpuLoadParser getParser() {
        if (instance != null) {
            return instance;
        }

        switch (DeviceInfo.solution.toLowerCase()) {
            case "qcom":
                instance = new QcomGpuParser();
                break;

            case "mtk":
                // Reading each unsupported flag loads that class and runs its static node probe.
                // Mali is tried first, then GED, then the default parser.
                if (!app.gpu2.MtkMaliGpuParser.unsupported) {
                    instance = new MtkMaliGpuParser();
                } else if (!MtkGedGpuParser.unsupported) {
                    instance = new MtkGedGpuParser();
                } else {
                    instance = new DefaultGpuParser();
                }
                break;

            case "samsung":
                instance = new SamsungGpuParser();
                break;

            default:
                instance = new DefaultGpuParser();
        }
        return instance;
    }
}
