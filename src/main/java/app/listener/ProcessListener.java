/*
 * Declares callbacks for process state, foreground and activity changes and for process death,
 * with two defaults that fold activity changes into onForegroundChanged and deaths into
 * onProcessStateChanged. The nested registry is created eagerly and keeps the listener set. When
 * the first listener is added, it registers one system observer: the extended observer through
 * reflected IActivityManager methods when both methods were found, else the standard
 * IProcessObserver. Observer callbacks arrive on binder threads and are posted to the background
 * handler, where each is passed to every listener while the set's monitor is held.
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

import app.info.AppInfoManager;
import app.reflect.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public interface ProcessListener {
    void onProcessStateChanged(int pid, int uid, String packageName);

    /**
     * The component is dropped, so listeners that only implement onForegroundChanged still see
     * activity changes.
     */
    default void onActivityChanged(int pid, boolean foreground, int uid, String packageName, ComponentName component) {
        this.onForegroundChanged(pid, foreground, uid, packageName);
    }

    void onForegroundChanged(int pid, boolean foreground, int uid, String packageName);

    /**
     * The reason is dropped; InterpolatedFpsAdjuster relies on this and handles deaths in its
     * onProcessStateChanged.
     */
    default void onProcessDied(int pid, int uid, String packageName, String reason) {
        this.onProcessStateChanged(pid, uid, packageName);
    }

    class ProcessListenerRegistry {
        private static ProcessListenerRegistry instance;

        static {
            instance = new ProcessListenerRegistry();
        }

        private final ArraySet<ProcessListener> listeners;
        private Handler handler;
        private IVivoProcessObserver vivoObserver;
        private IProcessObserver processObserver;
        private AppInfoManager processInfo;
        private IActivityManager activityManager;
        private Method registerMethod;
        private Method unregisterMethod;
        /**
         * Set on the first successful add and cleared nowhere here, so only one observer
         * registration is ever attempted, even if it failed.
         */
        private boolean registered;

        private ProcessListenerRegistry() {
            this.listeners = new ArraySet<>();
            this.handler = Listeners.getBackgroundHandler();
            this.vivoObserver = new IVivoProcessObserver.Stub() {
                private void dispatchActivityChanged(int uid, boolean foreground, int pid, String packageName, ComponentName component) {
                    Iterator iterator2;
                    // Callbacks run with the set locked, so register waits for a dispatch in
                    // progress, and a slow listener delays all the others.
                    synchronized (ProcessListener.ProcessListenerRegistry.this.listeners) {
                        iterator2 = ProcessListenerRegistry.this.listeners.iterator();
                        ProcessListener listener;

                        while (iterator2.hasNext()) {
                            listener = (ProcessListener) iterator2.next();
                            // 调用监听器的onActivityChanged()方法
                            listener.onActivityChanged(uid, foreground, pid, packageName, component);
                        }
                    }
                }

                private void dispatchProcessDied(int uid, int pid, String packageName, String reason) {
                    synchronized (ProcessListenerRegistry.this.listeners) {
                        Iterator iterator = ProcessListenerRegistry.this.listeners.iterator();

                        while (iterator.hasNext()) {
                            ProcessListener listener = (ProcessListener) iterator.next();
                            // 调用监听器的onProcessDied()方法
                            listener.onProcessDied(uid, pid, packageName, reason);
                        }
                    }
                }

                @Override
                public void onForegroundActivitiesChanged(int uid, int pid, boolean mainForeground, String packageName, String genevaTag, ComponentName component) {
                    // Posting moves delivery off the binder thread onto the background handler,
                    // which keeps events in arrival order.
                    handler.post(() -> dispatchActivityChanged(pid, mainForeground, uid, packageName, component));
                }

                @Override
                public void onProcessCreated(int pid, int uid, String packageName, String processName) {}

                @Override
                public void onProcessDied(int uid, int pid, String packageName, String processName) {
                    handler.post(() -> dispatchProcessDied(pid, uid, packageName, processName));
                }

                @Override
                public void onForegroundServicesChanged(int pid, int uid, int serviceTypes, String packageName, String processName) {}
            };
            this.processObserver = new IProcessObserver.Stub() {
                private void dispatchForegroundChanged(int pid, int uid, boolean foreground) {
                    // The package lookup runs before the lock is taken, so it does not hold up
                    // register.
                    String packageName = processInfo.getPackageName(pid, uid);
                    synchronized (ProcessListener.ProcessListenerRegistry.this.listeners) {
                        Iterator iterator = listeners.iterator();

                        while (iterator.hasNext()) {
                            ProcessListener listener = (ProcessListener) iterator.next();
                            // 调用监听器的onForegroundChanged()方法
                            listener.onForegroundChanged(pid, foreground, uid, packageName);
                        }
                    }
                }

                private void dispatchProcessDied(int pid, int uid) {
                    synchronized (ProcessListenerRegistry.this.listeners) {
                        ArraySet<String> packageNames = processInfo.getPackagesByUid(pid);
                        String packageName = null;
                        // A package name is passed on only when the lookup returns exactly one
                        // package; null or shared results give null, and the reason is always null
                        // on this path.
                        if (packageNames != null && packageNames.size() == 1) {
                            packageName = packageNames.valueAt(0);
                        }

                        Iterator iterator2 = listeners.iterator();

                        while (iterator2.hasNext()) {
                            ProcessListener listener = (ProcessListener) iterator2.next();
                            // 调用监听器的onProcessDied()方法
                            listener.onProcessDied(pid, uid, packageName, (String) null);
                        }
                    }
                }
                @Override
                public void onForegroundActivitiesChanged(int pid, int uid, boolean foreground) {
                    handler.post(() -> dispatchForegroundChanged(uid, pid, foreground));
                }

                @Override
                public void onProcessDied(int pid, int uid) {
                    handler.post(() -> dispatchProcessDied(uid, pid));
                }

                @Override
                public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {}
            };
            this.processInfo = AppInfoManager.getInstance();
            this.activityManager = ActivityManagerNative.getDefault();
            try {
                // If either lookup throws, the message is logged and register falls back to the
                // standard observer, since hasReflectionMethods needs both methods.
                this.registerMethod = IActivityManager.class.getDeclaredMethod("registerVivoProcessObserver", IVivoProcessObserver.class, Integer.TYPE);
                this.unregisterMethod = IActivityManager.class.getDeclaredMethod("unregisterVivoProcessObserver", IVivoProcessObserver.class);
            } catch (Exception e) {
                LogUtils.logInfo("ProcessListenerImpl", e.getMessage());
            }

        }

        static ProcessListenerRegistry getInstance() {
            return instance;
        }

        private boolean hasReflectionMethods() {
            return this.registerMethod != null && this.unregisterMethod != null;
        }

        /**
         * Returns true only for a listener not already in the set; a duplicate returns false and
         * registers nothing. registered is set before the attempt, so a failed registration is
         * logged and not retried.
         */
        boolean register(ProcessListener listener) {
            synchronized (this.listeners) {
                boolean added = this.listeners.add(listener);
                if (added && !this.registered) {
                    this.registered = true;
                    if (this.hasReflectionMethods()) {
                        try {
                            this.registerMethod.invoke(this.activityManager, this.vivoObserver, 5);
                        } catch (InvocationTargetException | IllegalArgumentException | IllegalAccessException e) {
                            LogUtils.logInfo("ProcessListenerImpl", e.getMessage());
                        }
                    } else {
                        try {
                            // Used only when the reflected methods are missing.
                            this.activityManager.registerProcessObserver(this.processObserver);
                        } catch (RemoteException e) {
                            LogUtils.logInfo("ProcessListenerImpl", e.getMessage());
                        }
                    }
                }

                return added;
            }
        }
    }


}
