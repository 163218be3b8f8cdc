// Host stand-in (Robolectric shadow) for the part of android.app.Application that the device's
// system server plays: before the program's onCreate body runs, the services it binds are there
// and the built-in display offers the refresh rates of a 120 Hz phone panel.
package host;

import android.app.Application;
import android.view.Display;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplayManager;

@Implements(Application.class)
public class ShadowHostApplication extends ShadowApplication {

    @Implementation
    protected void onCreate() {
        HostServices.bindServices(RuntimeEnvironment.getApplication());
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1080, 2400, 60f),
                new Display.Mode(2, 1080, 2400, 90f),
                new Display.Mode(3, 1080, 2400, 120f));
    }
}
