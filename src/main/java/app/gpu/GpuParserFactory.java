/*
 * Lazily picks one GpuParser by the lowercased DeviceInfo.platformSolution and returns that same
 * instance on every later call. For "mtk" the Mali parser wins over the Img parser, each judged by
 * its static unsupported flag. Any other platform gets NullGpuInfo.
 */
package app.gpu;

import android.support.annotation.NonNull;

import app.device.DeviceInfo;

@SuppressWarnings("WeakerAccess")
public class GpuParserFactory {
    private static GpuParser instance;

    @NonNull
    public static synchronized GpuParser getParser() {
        if (instance != null) return instance;
        final @NonNull String preffered = DeviceInfo.platformSolution.toLowerCase();
        switch (preffered) {
            case "samsung":
                return instance = new SamsungGpuParser();
            case "qcom":
                return instance = new QcomGpuParser();
            case "mtk":
                if (!MtkMaliGpuParser.unsupported) {
                    return instance = new MtkMaliGpuParser();
                } else if (!MtkImgGpuParser.unsupported) {
                    return instance = new MtkImgGpuParser();
                } else {
                    return instance = new NullGpuInfo();
                }
            default:
                return instance = new NullGpuInfo();
        }
    }
}
