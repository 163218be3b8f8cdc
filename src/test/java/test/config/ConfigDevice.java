package test.config;

import android.os.SystemProperties;

/** The device the config tests run as: set before the program first reads it at start. */
final class ConfigDevice {
    static final String MODEL = "PD2309";
    static final String PLATFORM = "SM8550";

    private ConfigDevice() {
    }

    static void set() {
        SystemProperties.set("ro.vivo.product.model", MODEL);
        SystemProperties.set("ro.vivo.product.platform", PLATFORM);
        SystemProperties.set("persist.sys.private_fps", "90");
    }
}
