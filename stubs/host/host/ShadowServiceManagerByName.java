// Host stand-in (Robolectric shadow) for the device's service manager: keeps the services added by
// name, so callers find garlavex_server, and the program finds the other processes' services.
package host;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceManagerByName extends ShadowServiceManager {
    private static final Map<String, IBinder> services = new ConcurrentHashMap<>();

    static {
        HostServices.addSystemServices(services);
    }

    @Implementation
    protected static void addService(String name, IBinder service) {
        services.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = services.get(name);
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        IBinder binder = services.get(name);
        return binder != null ? binder : ShadowServiceManager.checkService(name);
    }
}
