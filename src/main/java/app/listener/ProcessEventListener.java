/*
 * Defines callbacks for process foreground and death events, plus a singleton manager that
 * forwards system process notifications to registered listeners. The first listener added makes
 * the manager register a single system observer. It uses the IVivoProcessObserver stub when both
 * reflective register and unregister methods were found at construction, and otherwise the
 * standard IProcessObserver stub. Binder callbacks only post work to the background handler, so
 * every dispatch runs there, holding the listener set's lock while iterating. The two default
 * methods let a listener implement just the two basic callbacks and still receive the richer
 * events.
 */
package app.listener;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.IProcessObserver;
import android.app.IVivoProcessObserver;
import android.content.ComponentName;
import android.os.Handler;
import android.os.RemoteException;
import android.util.ArraySet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.pkg.PackageRegistry;
import app.util.LogUtils;

/**
 * Listener that observes application process lifecycle events.
 */
public interface ProcessEventListener {

    /**
     * Called when a process dies.
     */
    void onProcessGone(int uid, int pid, String packageName);

    /**
     * Called when a process enters or exits the foreground.
     */
    void onProcessForegroundChanged(int uid, boolean isForeground, int pid, String processName);

    /**
     * Called when a process and its foreground activity change. Defaults to
     * {@link #onProcessForegroundChanged(int, boolean, int, String)}.
     */
    default void onActivitiesChanged(int uid, boolean isForeground, int pid, String processName, ComponentName activity) {
        // The top activity is dropped, so a listener that only tracks foreground state still gets
        // events from the observer path that reports activities.
        onProcessForegroundChanged(uid, isForeground, pid, processName);
    }

    /**
     * Called when a process is killed. Defaults to
     * {@link #onProcessGone(int, int, String)}.
     */
    default void onProcessDied(int uid, int pid, String packageName, String reason) {
        // The reason is discarded; the basic callback receives the same uid, pid and package name.
        onProcessGone(uid, pid, packageName);
    }

    /**
     * Owns the listener set and the one system observer registration; it is reached through
     * getInstance, and its constructor decides which observer path is available.
     */
    class ProcessListenerManager {
        /**
         * Created eagerly at class initialization, so the field initializers below, including the
         * handler, registry and activity service lookups, run once.
         */
        private static ProcessListenerManager singleton = new ProcessListenerManager();

        /**
         * Its own monitor guards it: addListener and every dispatch synchronize on it, so
         * listeners are never called while the set changes. ArraySet ignores a duplicate, so
         * adding the same listener again returns false.
         */
        private final ArraySet<ProcessEventListener> listeners = new ArraySet<>();
        /**
         * Set once under the listeners lock and never cleared here, so the system observer is
         * registered at most once for this manager.
         */
        private boolean started;
        private Handler workerHandler = ListenerRegistry.getBackgroundHandler();
        private PackageRegistry registry = PackageRegistry.getInstance();
        private IActivityManager activityService = ActivityManagerNative.getDefault();

        /**
         * Looked up reflectively in the constructor; a failed lookup leaves the field null, and
         * hasVivoApiSupport then rules out this path.
         */
        private Method setVivoProcessObserver;
        private Method unsetVivoProcessObserver;

        /**
         * Observer for the reflective path; it receives the package name and top activity
         * directly, so no registry lookup is needed. Only the foreground and death callbacks
         * forward anything.
         */
        private IVivoProcessObserver vivoObserver = new IVivoProcessObserver.Stub() {
            @Override
            public void onForegroundActivitiesChanged(int pid, int uid, boolean isForeground, String packageName,
                                                      String reason, ComponentName topActivity) {
                // Posting moves the work off the binder thread and serializes dispatch on the
                // worker handler; the listener loop runs later, not inside this call.
                workerHandler.post(() -> dispatchForegroundWithActivity(uid, isForeground, pid, packageName,
                        topActivity));
            }

            @Override
            public void onForegroundServicesChanged(int pid, int uid, int serviceType, String packageName,
                                                    String reason) {
                // no-op
            }

            @Override
            public void onProcessCreated(int pid, int uid, String packageName, String reason) {
                // no-op
            }

            @Override
            public void onProcessDied(int pid, int uid, String packageName, String reason) {
                workerHandler.post(() -> dispatchProcessDied(uid, pid, packageName, reason));
            }

            private void dispatchForegroundWithActivity(int uid, boolean isForeground, int pid, String packageName,
                                                        ComponentName topActivity) {
                synchronized (listeners) {
                    for (ProcessEventListener listener : listeners) {
                        listener.onActivitiesChanged(uid, isForeground, pid, packageName, topActivity);
                    }
                }
            }

            private void dispatchProcessDied(int uid, int pid, String packageName, String reason) {
                synchronized (listeners) {
                    for (ProcessEventListener listener : listeners) {
                        listener.onProcessDied(uid, pid, packageName, reason);
                    }
                }
            }
        };

        /**
         * Fallback observer from the standard API, which reports only pid and uid, so package
         * names are resolved through PackageRegistry at dispatch time.
         */
        private IProcessObserver processObserver = new IProcessObserver.Stub() {
            @Override
            public void onProcessStarted(int pid, int processUid, int packageUid, String packageName,
                                         String processName) {
                // no-op
            }

            @Override
            public void onForegroundActivitiesChanged(int pid, int uid, boolean isForeground) {
                workerHandler.post(() -> dispatchForeground(uid, pid, isForeground));
            }

            @Override
            public void onProcessDied(int pid, int uid) {
                workerHandler.post(() -> dispatchProcessDied(uid, pid));
            }

            @Override
            public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
                // no-op
            }

            private void dispatchForeground(int uid, int pid, boolean isForeground) {
                // Resolved before taking the listener lock, and passed unchanged as the
                // processName argument of each listener.
                String packageName = registry.getPackageName(uid, pid);
                synchronized (listeners) {
                    for (ProcessEventListener listener : listeners) {
                        listener.onProcessForegroundChanged(uid, isForeground, pid, packageName);
                    }
                }
            }

            private void dispatchProcessDied(int uid, int pid) {
                synchronized (listeners) {
                    // The package name is filled in only when the uid maps to exactly one package;
                    // with a null set, an empty set or several packages it stays null. For
                    // example, a uid shared by two packages yields null. This path always passes a
                    // null reason.
                    ArraySet<String> packages = registry.getPackagesByUid(uid);
                    String packageName = null;
                    if (packages != null && packages.size() == 1) {
                        packageName = packages.valueAt(0);
                    }
                    for (ProcessEventListener listener : listeners) {
                        listener.onProcessDied(uid, pid, packageName, null);
                    }
                }
            }
        };

        /**
         * Private so that the static instance is the only one. Reflection failures are only
         * logged, which leaves the standard observer path in use.
         */
        private ProcessListenerManager() {
            try {
                setVivoProcessObserver = IActivityManager.class.getDeclaredMethod(
                        "registerVivoProcessObserver", IVivoProcessObserver.class, int.class);
                unsetVivoProcessObserver = IActivityManager.class.getDeclaredMethod(
                        "unregisterVivoProcessObserver", IVivoProcessObserver.class);
            } catch (Exception e) {
                LogUtils.logWarn("ProcessListenerImpl", e.getMessage());
            }
        }

        private boolean hasVivoApiSupport() {
            // Both methods are required, so a partial lookup falls back to the standard observer.
            return setVivoProcessObserver != null && unsetVivoProcessObserver != null;
        }

        static ProcessListenerManager getInstance() {
            return singleton;
        }

        /**
         * Adds the listener; the first successful add registers the system
         * process observer.
         */
        boolean addListener(ProcessEventListener listener) {
            // Holding the lock across registration stops two concurrent first adds from
            // registering twice.
            synchronized (listeners) {
                boolean added = listeners.add(listener);
                // Only the first successful add registers; a duplicate listener returns false and
                // triggers nothing.
                if (added && !started) {
                    // started flips before the attempt, so a failed registration is only logged
                    // and never retried on later adds.
                    started = true;
                    if (hasVivoApiSupport()) {
                        try {
                            // Reflection errors are caught and logged; the listener stays in the
                            // set but receives no events if this call fails.
                            setVivoProcessObserver.invoke(activityService, vivoObserver, 5);
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            LogUtils.logWarn("ProcessListenerImpl", e.getMessage());
                        }
                    } else {
                        try {
                            activityService.registerProcessObserver(processObserver);
                        } catch (RemoteException e) {
                            LogUtils.logWarn("ProcessListenerImpl", e.getMessage());
                        }
                    }
                }
                // Reports whether the set changed, regardless of whether observer registration
                // succeeded.
                return added;
            }
        }

    }

}
