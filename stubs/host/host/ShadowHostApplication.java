// Host stand-in (Robolectric shadow) for the part of android.app.Application that the device's
// system server plays: before the program's onCreate body runs, the services it binds are there.
package host;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(Application.class)
public class ShadowHostApplication extends ShadowApplication {

    @Implementation
    protected void onCreate() {
        HostServices.bindServices(RuntimeEnvironment.getApplication());
    }
}
