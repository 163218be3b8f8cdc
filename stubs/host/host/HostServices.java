// Host stand-ins for the other processes the program talks to: the system services it finds by
// name and the services it binds to. One instance of each lives as long as the JVM.
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.robolectric.shadows.ShadowApplication;

import java.util.Map;

public final class HostServices {
    public static final RmsService rms = new RmsService();
    public static final RmsStatisticsService rmsStatistics = new RmsStatisticsService();
    public static final SurfaceFlingerService surfaceFlinger = new SurfaceFlingerService(rms);
    /** The power and experience manager com.vivo.pem, bound by the program. */
    public static final RecordingService pem = new RecordingService("com.vivo.pem.IPemr");
    /** The resource dispatcher com.vivo.rms.dispatcher.RmsService, bound by the program. */
    public static final RecordingService rmsDispatcher = new RecordingService(null);
    /** The message display service of com.vivo.abe, bound by the program. */
    public static final RecordingService messageDisplay = new RecordingService(null);
    /** The privileged daemon: its stand-in proxy runs the commands on the host. */
    public static final IBinder daemon = new Binder();
    /** The 4D game vibrator service. */
    public static final GameVibratorService gameVibrator = new GameVibratorService();

    private HostServices() {
    }

    static void addSystemServices(Map<String, IBinder> services) {
        services.put("rms", rms);
        services.put("rms_statistics", rmsStatistics);
        services.put("SurfaceFlinger", surfaceFlinger);
        services.put("vivo_daemon.service", daemon);
        services.put("vivo_4d_game_vibrator_service", gameVibrator);
    }

    /** Lets the program's bindService calls reach the stand-ins, as the device's would. */
    static void bindServices(Application application) {
        ShadowApplication app = org.robolectric.Shadows.shadowOf(application);
        bind(app, new Intent("com.vivo.pem.PemService").setPackage("com.vivo.pem"),
                new ComponentName("com.vivo.pem", "com.vivo.pem.PemService"), pem);
        for (String pkg : new String[] {"com.vivo.abe", "com.vivo.sps"}) {
            ComponentName dispatcher = new ComponentName(pkg, "com.vivo.rms.dispatcher.RmsService");
            bind(app, new Intent().setComponent(dispatcher), dispatcher, rmsDispatcher);
        }
        bind(app, new Intent("com.vivo.abe.action.MESSAGE_DISPLAY_SERVICE").setPackage("com.vivo.abe"),
                new ComponentName("com.vivo.abe", "com.vivo.abe.MessageDisplayService"), messageDisplay);
    }

    private static void bind(ShadowApplication app, Intent intent, ComponentName name, IBinder binder) {
        app.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
    }
}
