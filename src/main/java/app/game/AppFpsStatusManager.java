/*
 * Process-wide singleton that fans out per-process frame-rate and throttle-count reports to
 * registered listeners. Callers hand a report to postStatus, which queues it on a dedicated named
 * background handler. That thread then calls every listener in turn while holding the listener
 * set's lock, so addListener blocks until any dispatch in progress finishes.
 */
package app.game;

import android.os.Handler;
import android.util.ArraySet;

import app.thread.BackgroundThread;

public class AppFpsStatusManager {
    public static AppFpsStatusManager getInstance(){
        return SingletonHolder.get();
    }
    /**
     * Raw set of FpsListener objects; it is also the lock for both adding and dispatching.
     */
    private final ArraySet listeners = new ArraySet();

    public void addListener(FpsListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public interface FpsListener {
        void onStatusChanged(String pkg, int pid, int fps, int isBackground, int frequencyThrottleCount, int deviceTemperatureThrottleCount, int memoryLimitReachedThrottleCount, int cpuCycleBudgetThrottleCount);
    }

    private Handler handler = BackgroundThread.getNamedHandler("AppFpsStatusManager");

    private void dispatchStatus(String pkg, int pid, int fps, int isBackground, int frequencyThrottleCount, int deviceTemperatureThrottleCount, int memoryLimitReachedThrottleCount, int cpuCycleBudgetThrottleCount) {
        synchronized (listeners) {
            for (FpsListener listener : (ArraySet<FpsListener>) listeners) {
                listener.onStatusChanged(pkg, pid, fps, isBackground, frequencyThrottleCount, deviceTemperatureThrottleCount, memoryLimitReachedThrottleCount, cpuCycleBudgetThrottleCount);
            }
        }
    }

    /**
     * Returns at once; the lambda captures the values, and the handler thread delivers them later
     * in the order they were posted.
     */
    public void postStatus(String pkg, int pid, int fps, int isBackground, int frequencyThrottleCount, int deviceTemperatureThrottleCount, int memoryLimitReachedThrottleCount, int cpuCycleBudgetThrottleCount) {
        handler.post(() -> dispatchStatus(pkg, pid, fps, isBackground, frequencyThrottleCount, deviceTemperatureThrottleCount, memoryLimitReachedThrottleCount, cpuCycleBudgetThrottleCount));
    }

    private AppFpsStatusManager() {
    }

    private static abstract class SingletonHolder {
        private static final AppFpsStatusManager INSTANCE = new AppFpsStatusManager();

        static AppFpsStatusManager get() {
            return INSTANCE;
        }
    }
}
