// Host stand-in (Robolectric shadow) for the activity manager's process observers: keeps the
// IProcessObservers the program registers, so the host can send it process events as the device's
// activity manager does (Host.processForeground, Host.processDied). Other calls go to Robolectric's.
package host;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.IProcessObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManagerNative;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowActivityManagerHost extends ShadowActivityManagerNative {
    static final List<IProcessObserver> observers = new CopyOnWriteArrayList<>();
    private static IActivityManager service;

    @Implementation
    public static synchronized IActivityManager getDefault() {
        if (service == null) {
            IActivityManager robolectric = ShadowActivityManagerNative.getDefault();
            service = (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                        // registerProcessObserver only stores the observer in observers, with no
                        // permission check, unlike Android, where the activity manager checks the
                        // caller's permission and itself reports process changes to the observer.
                        if (method.getName().equals("registerProcessObserver")) {
                            observers.add((IProcessObserver) args[0]);
                            return null;
                        }
                        if (method.getName().equals("unregisterProcessObserver")) {
                            observers.remove(args[0]);
                            return null;
                        }
                        try {
                            return method.invoke(robolectric, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
        return service;
    }
}
