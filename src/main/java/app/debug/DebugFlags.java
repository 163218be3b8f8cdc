package app.debug;

import android.os.SystemProperties;

/**
 * Read once when the class loads; later property changes need a restart.
 */
public abstract class DebugFlags {
    /**
     * add for debug:get if need display toast
     * toggle by 'adb shell setprop persist.garlavex.debug.display.toast true' and reboot.
     */
    public static final boolean debugToast = SystemProperties.getBoolean("persist.garlavex.debug.display.toast", false);
}
