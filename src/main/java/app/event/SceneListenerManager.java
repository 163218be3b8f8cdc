/*
 * Process-wide registry that passes scene changes on to listeners, running both registration and
 * dispatch as tasks on one named background handler. Because both go through the same handler, the
 * listener list is touched only on that thread and tasks run in the order they were posted. A
 * listener registered after a dispatch was posted does not see that change.
 */
package app.event;

import android.os.Handler;

import java.util.ArrayList;

import app.thread.BackgroundThread;
import app.util.LogUtils;

public class SceneListenerManager {
    private static SceneListenerManager instance = new SceneListenerManager();

    private final ArrayList<SceneListener> listeners = new ArrayList<>();
    private Handler handler = BackgroundThread.getNamedHandler("scene");

    private SceneListenerManager() {
    }

    public static SceneListenerManager getInstance() {
        return instance;
    }

    /**
     * Duplicates are skipped by equals, so each listener is called once per change, in
     * registration order.
     */
    private void addListener(SceneListener sceneListener) {
        if (!listeners.contains(sceneListener)) {
            listeners.add(sceneListener);
        }
    }

    private void notifySceneChanged(String packageName, int pid, SceneBean bean) {
        LogUtils.logDebug("SceneListenerManager", "onSceneChanged " + packageName + "_" + pid + " " + bean);
        if (listeners.isEmpty()) {
            LogUtils.logDebug("SceneListenerManager", "No scene listener.");
            return;
        }
        for (SceneListener item : listeners) {
            item.onSceneChanged(packageName, pid, bean);
        }
    }

    public void registerListener(SceneListener sceneListener) {
        handler.post(() -> addListener(sceneListener));
    }

    public void dispatchSceneChanged(String packageName, int pid, SceneBean bean) {
        handler.post(() -> notifySceneChanged(packageName, pid, bean));
    }

    public interface SceneListener {
        void onSceneChanged(String packageName, int pid, SceneBean sceneBean);
    }
}
