/*
 * Probes graphics feature flags, system properties and the presence of kernel and system files,
 * then mirrors the results into sysfs control nodes. scheduleDetect posts detectFeatures to the
 * shared background handler, so the work always runs off the caller's thread and only after the
 * call returns. detectFeatures first fills every static field and then writes each node from those
 * values, using "1"/"0" for flags and raw text for the display IC version. Results live in static
 * fields behind one eagerly created instance.
 */
package app.fps;

import android.os.SystemProperties;
import android.util.FtFeature;

import app.fileio.FileUtils;
import app.thread.BackgroundThread;

import java.io.File;

public class GraphicsFeatures {
    private static boolean featureMemc;
    private static boolean featureAisr;
    private static boolean featureAsyncAnim;
    private static String displayIcVersion = "unknown";
    private static boolean supportVivoSync;
    /**
     * Created eagerly at class load; the constructor is private, so this is the only instance.
     */
    private static GraphicsFeatures instance = new GraphicsFeatures();
    private static boolean sysfsMemc = false;
    private static boolean sysfsSuperResolution = false;
    private static boolean sysfsFastAnimation = false;
    private static boolean sysfsIndependentGrap = false;
    private static boolean sysfsRayTracing = false;
    private static boolean sysfsVSyncOpt = false;

    private GraphicsFeatures() {
    }

    public static GraphicsFeatures getInstance() {
        return instance;
    }

    /**
     * All probes run before any write, so each node receives a value from the same detection pass;
     * nodes whose file was not found are skipped.
     */
    private void detectFeatures() {
        featureMemc = FtFeature.isFeatureSupport("vivo.hardware.game.memc");
        featureAisr = FtFeature.isFeatureSupport("vivo.hardware.game.aisr");
        featureAsyncAnim = FtFeature.isFeatureSupport("vivo.software.asyncanimboost");
        displayIcVersion = SystemProperties.get("persist.vivo.displayic.ver", "unknown");
        supportVivoSync = SystemProperties.getInt("persist.sys.supportvivosync", 0) == 1;
        sysfsMemc = new File("/sys/rsc/vgarph/MEMC").exists();
        sysfsSuperResolution = new File("/sys/rsc/vgarph/super_resolution").exists();
        sysfsFastAnimation = new File("/sys/rsc/vgarph/fast_animation_engine").exists();
        sysfsIndependentGrap = new File("/sys/rsc/vgarph/independent_grap").exists();
        // Ray tracing counts as available only when both files exist; either one missing makes it
        // false.
        sysfsRayTracing = new File("/system/etc/rt_vrf_param").exists() && new File("/system/etc/rt_vulkan_cache").exists();
        sysfsVSyncOpt = new File("/sys/rsc/vgarph/v_sync_opt").exists();
        if (sysfsMemc) {
            writeSysfsFlag("/sys/rsc/vgarph/MEMC", featureMemc);
        }
        if (sysfsSuperResolution) {
            writeSysfsFlag("/sys/rsc/vgarph/super_resolution", featureAisr);
        }
        if (sysfsFastAnimation) {
            writeSysfsFlag("/sys/rsc/vgarph/fast_animation_engine", featureAsyncAnim);
        }
        if (sysfsIndependentGrap) {
            writeSysfsString("/sys/rsc/vgarph/independent_grap", displayIcVersion);
        }
        if (sysfsVSyncOpt) {
            writeSysfsFlag("/sys/rsc/vgarph/v_sync_opt", supportVivoSync);
        }
        // Unlike the other nodes, this one is written without first checking that it exists.
        writeSysfsFlag("/sys/rsc/vgarph/ray_tracing", sysfsRayTracing);
    }

    private void writeSysfsString(String path, String content) {
        FileUtils.writeFile(path, content);
    }

    /**
     * Sysfs nodes take text, so the boolean becomes the single character "1" or "0".
     */
    private void writeSysfsFlag(String path, boolean flag) {
        if (flag) {
            FileUtils.writeFile(path, "1");
        } else {
            FileUtils.writeFile(path, "0");
        }
    }

    /**
     * Until the posted task runs, the fields keep their initial values: false for flags and
     * "unknown" for the IC version.
     */
    public void scheduleDetect() {
        BackgroundThread.getHandler().post(() -> {
            detectFeatures();
        });
    }
}
