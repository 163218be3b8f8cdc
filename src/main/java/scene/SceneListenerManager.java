/*
 * Singleton that delivers scene changes to registered listeners on the background handler named
 * "scene". Both registration and notification are posted to that handler, so the listener list is
 * only read and written on its thread and calls are handled in posting order. A listener
 * registered before notifyScene is called therefore receives that notification. Listeners are
 * called one after another in registration order, and duplicates are ignored.
 */
package scene;

import android.os.Handler;

import app.reflect.LogUtils;
import task.BackgroundThread;

import java.util.ArrayList;

public class SceneListenerManager {
    private static SceneListenerManager instance = new SceneListenerManager();

    private final ArrayList<SceneListener> mListeners = new ArrayList<>();

    private Handler mHandler;

    private SceneListenerManager() {
        mHandler = BackgroundThread.handlerFor("scene");
    }

    public static SceneListenerManager getInstance() {
        return instance;
    }

    private void addListener(SceneListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    private void notifyListeners(String packageName, int scene, SceneBean bean) {
        // With no listeners, the notification is dropped after a debug log.
        if (mListeners.isEmpty()) {
            LogUtils.logDebug("SceneListenerManager", "No scene listener.");
            return;
        }
        for (SceneListener listener : mListeners) {
            listener.onSceneChanged(packageName, scene, bean);
        }
    }

    public void registerListener(SceneListener listener) {
        final SceneListenerManager manager = this;
        final SceneListener sceneListener = listener;
        mHandler.post(() -> manager.addListener(sceneListener));
    }

    public void notifyScene(String packageName, int scene, SceneBean bean) {
        final SceneListenerManager manager = this;
        final String pn = packageName;
        final int s = scene;
        final SceneBean b = bean;
        mHandler.post(() -> manager.notifyListeners(pn, s, b));
    }

    public interface SceneListener {
        void onSceneChanged(String packageName, int scene, SceneBean bean);
    }
}
