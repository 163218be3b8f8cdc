/*
 * onGather reads four arguments (scene type, enter flag, level, package name) and handles scene
 * types 6, 7, 8, 22 and 24, ignoring all others. App lists and the count map are updated at once
 * on the calling thread, and the scene-7 and scene-8 lists are handed straight to
 * FreeformStatusManager. Listener callbacks are instead posted to a named background handler and
 * run later. The hasOther queries take the same list locks as the updates, so they see each change
 * before its callbacks run.
 */
package app.sytaro;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.core.service.GarlaVexServer;
import app.thread.BackgroundThread;
import app.util.LogUtils;
import freeform.FreeformStatusManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that turns "sytaro" server events into per-app lists, a per-package reference count
 * and four kinds of listener callbacks. Each listener list is guarded by locking that list itself.
 */
public class SytaRoStatusManager implements GarlaVexServer.GatherListener {
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static SytaRoStatusManager instance = new SytaRoStatusManager();
    /**
     * Maps a package name to its net count of scene-22 enter events minus leave events, so a leave
     * with no earlier enter stores -1. As a ConcurrentHashMap, it throws NullPointerException for
     * a null package name.
     */
    private ConcurrentHashMap sceneRefCounts = new ConcurrentHashMap();
    private final ArrayList sceneListeners = new ArrayList();
    private final ArrayList sceneStateListeners = new ArrayList();
    private final ArrayList foregroundListeners = new ArrayList();
    private final ArrayList performanceListeners = new ArrayList();
    /**
     * Holds the package names in scene 6. An enter always adds, so duplicates are kept, and a
     * leave removes only the first matching entry.
     */
    private final ArrayList foregroundApps = new ArrayList();
    /**
     * This same list object is passed to FreeformStatusManager on every scene-7 event.
     */
    private ArrayList gameModeApps = new ArrayList();
    private ArrayList gameAssistApps = new ArrayList();
    /**
     * Holds the last enter flag delivered to scene-state listeners and is cleared when one is
     * removed. It stays unchanged for events delivered while no scene-state listener is
     * registered.
     */
    private boolean active = false;

    private SytaRoStatusManager() {

    }

    public static SytaRoStatusManager getInstance() {
        return instance;
    }

    /**
     * Runs on the handler thread while holding the list's lock, so add and remove calls from other
     * threads wait until delivery ends. A listener must not add or remove listeners of its own
     * kind inside its callback, since changing the list mid-iteration can make the ArrayList
     * iterator throw ConcurrentModificationException.
     */
    private void notifySceneListeners(boolean isEnter, int level, String packageName) {
        synchronized (sceneListeners) {
            if (!sceneListeners.isEmpty()) {
                Iterator it = sceneListeners.iterator();
                while (it.hasNext()) {
                    ((SceneChangeListener) it.next()).onSceneChange(isEnter, level, packageName);
                }
            } else {
                LogUtils.logDebug("SytaRoStatusManager", "No scene listener.");
            }
        }
    }

    private void notifyForegroundListeners(boolean isEnter, int level, String packageName) {
        synchronized (foregroundListeners) {
            if (!foregroundListeners.isEmpty()) {
                Iterator it = foregroundListeners.iterator();
                while (it.hasNext()) {
                    ((ForegroundListener) it.next()).onForeground(isEnter, level, packageName);
                }
            } else {
                LogUtils.logDebug("SytaRoStatusManager", "No scene listener.");
            }
        }
    }

    private void notifySceneState(boolean isEnter, int level, String packageName) {
        synchronized (sceneStateListeners) {
            if (!sceneStateListeners.isEmpty()) {
                // Set only when at least one listener hears the change, so isSceneActive matches
                // what listeners were told.
                active = isEnter;
                Iterator it = sceneStateListeners.iterator();
                while (it.hasNext()) {
                    ((SceneStateListener) it.next()).onSceneState(isEnter, level, packageName);
                }
            } else {
                LogUtils.logDebug("SytaRoStatusManager", "No scene listener.");
            }
        }
    }

    private void notifyPerformanceListeners(boolean isEnter, int level, String packageName) {
        synchronized (performanceListeners) {
            if (!performanceListeners.isEmpty()) {
                Iterator it = performanceListeners.iterator();
                while (it.hasNext()) {
                    ((PerformanceListener) it.next()).onPerformance(isEnter, level, packageName);
                }
            } else {
                LogUtils.logDebug("SytaRoStatusManager", "No scene listener.");
            }
        }
    }

    /**
     * Called directly on the onGather thread rather than posted, and it passes the list object
     * itself.
     */
    private void notifyAppList(int scene, List list) {
        FreeformStatusManager.getInstance().setPackageList(scene, list);
    }

    private void postSceneListeners(boolean isEnter, int level, String packageName) {
        // The arguments are captured when the task is posted, so listeners get this event's values
        // even if later events arrive before the task runs.
        BackgroundThread.getNamedHandler("SytaRoStatusManager").post(() -> notifySceneListeners(isEnter, level, packageName));
    }

    private void postForegroundListeners(boolean isEnter, int level, String packageName) {
        BackgroundThread.getNamedHandler("SytaRoStatusManager").post(() -> notifyForegroundListeners(isEnter, level, packageName));
    }

    private void postSceneState(boolean isEnter, int level, String packageName) {
        BackgroundThread.getNamedHandler("SytaRoStatusManager").post(() -> notifySceneState(isEnter, level, packageName));
    }

    private void postPerformanceListeners(boolean isEnter, int level, String packageName) {
        BackgroundThread.getNamedHandler("SytaRoStatusManager").post(() -> notifyPerformanceListeners(isEnter, level, packageName));
    }

    @Override // com.vivo.garlavex.core.service.GarlaVexServer.GatherListener
    public void onGather(String event, ArgPack argPack) {
        // Events with another name or fewer than four arguments are ignored. The conversions below
        // throw if an argument has another type.
        if ("sytaro".equals(event) && argPack.size() >= 4) {
            int sceneType = (int) argPack.get(0);
            boolean isEnter = (boolean) argPack.get(1);
            int level = (int) argPack.get(2);
            String packageName = (String) argPack.get(3);

            switch (sceneType) {
                case 6:
                    // The list changes before the callbacks are posted, so a listener that calls
                    // hasOtherForegroundApp already sees this event.
                    synchronized (foregroundApps) {
                        if (isEnter) {
                            foregroundApps.add(packageName);
                        } else {
                            foregroundApps.remove(packageName);
                        }
                    }

                    postSceneListeners(isEnter, level, packageName);
                    break;
                case 7:
                    synchronized (gameModeApps) {
                        if (isEnter) {
                            gameModeApps.add(packageName);
                        } else {
                            gameModeApps.remove(packageName);
                        }
                    }

                    // Scene 7 has no listener callback; its list only goes to
                    // FreeformStatusManager.
                    notifyAppList(7, gameModeApps);
                    break;
                case 8:
                    synchronized (gameAssistApps) {
                        if (isEnter) {
                            gameAssistApps.add(packageName);
                        } else {
                            gameAssistApps.remove(packageName);
                        }
                    }

                    // Scene-8 events reach the foreground listeners, not the scene listeners, and
                    // the list is then passed on as for scene 7.
                    postForegroundListeners(isEnter, level, packageName);
                    notifyAppList(8, gameAssistApps);
                    break;
                case 22:
                    synchronized (sceneRefCounts) {
                        int oldCount = 0;

                        if (sceneRefCounts.containsKey(packageName)) {
                            oldCount = (int) sceneRefCounts.get(packageName);
                        }

                        int newCount = isEnter ? oldCount + 1 : oldCount - 1;
                        sceneRefCounts.put(packageName, newCount);

                        // For this package the count traces as follows: 0 to 1 posts nothing, 1 to
                        // 2 posts true, 2 to 3 nothing, 3 to 2 nothing, and 2 to 1 posts false.
                        // Every other package posts its enter flag on each event.
                        if ("com.vivo.gamecube".equals(packageName)) {
                            // only the transitions between one and two references change the state
                            if (oldCount == 1 && newCount == 2) {
                                postSceneState(true, level, packageName);
                            }

                            if (oldCount == 2 && newCount == 1) {
                                postSceneState(false, level, packageName);
                            }
                        } else {
                            postSceneState(isEnter, level, packageName);
                        }
                    }

                    break;
                case 24:
                    // Scene 24 keeps no state and only posts the performance callbacks.
                    postPerformanceListeners(isEnter, level, packageName);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when the list holds anything beyond one copy of foreApp. For "a": ["a","b"] gives 2 >
     * 1, true; ["a"] gives 1 > 1, false; a duplicated ["a","a"] gives true.
     */
    public boolean hasOtherForegroundApp(String foreApp) {
        int value = 0;

        synchronized (foregroundApps) {
            if (foregroundApps.contains(foreApp)) {
                value = 1;
            }

            return foregroundApps.size() > value;
        }
    }

    /**
     * Applies the same rule as hasOtherForegroundApp to the scene-8 list.
     */
    public boolean hasOtherAssistApp(String appName) {
        int value = 0;

        synchronized (gameAssistApps) {
            if (gameAssistApps.contains(appName)) {
                value = 1;
            }

            return gameAssistApps.size() > value;
        }
    }

    public boolean isSceneActive() {
        return active;
    }

    /**
     * Adds this instance to GarlaVexServer under the "sytaro" event name that onGather checks.
     */
    public void register() {
        GarlaVexServer.getInstance().addListener("sytaro", this);
    }

    /**
     * Listeners are compared with equals, so adding the same one again only logs a warning and it
     * is not called twice.
     */
    public void addSceneListener(SceneChangeListener listener) {
        synchronized (sceneListeners) {
            if (!sceneListeners.contains(listener)) {
                sceneListeners.add(listener);
            } else {
                LogUtils.logWarn("SytaRoStatusManager", "This listener has existed.");
            }
        }
    }

    public void addForegroundListener(ForegroundListener listener) {
        synchronized (foregroundListeners) {
            if (!foregroundListeners.contains(listener)) {
                foregroundListeners.add(listener);
            } else {
                LogUtils.logWarn("SytaRoStatusManager", "This listener has existed.");
            }
        }
    }

    public void addSceneStateListener(SceneStateListener listener) {
        synchronized (sceneStateListeners) {
            if (!sceneStateListeners.contains(listener)) {
                sceneStateListeners.add(listener);
            } else {
                LogUtils.logWarn("SytaRoStatusManager", "This listener has existed.");
            }
        }
    }

    public void addPerformanceListener(PerformanceListener listener) {
        synchronized (performanceListeners) {
            if (!performanceListeners.contains(listener)) {
                performanceListeners.add(listener);
            } else {
                LogUtils.logWarn("SytaRoStatusManager", "This listener has existed.");
            }
        }
    }

    public void removeSceneListener(SceneChangeListener listener) {
        synchronized (sceneListeners) {
            sceneListeners.remove(listener);
        }
    }

    public void removeForegroundListener(ForegroundListener listener) {
        synchronized (foregroundListeners) {
            foregroundListeners.remove(listener);
        }
    }

    /**
     * Clears active whether or not other scene-state listeners remain, and even if this one was
     * never registered.
     */
    public void removeSceneStateListener(SceneStateListener listener) {
        synchronized (sceneStateListeners) {
            sceneStateListeners.remove(listener);
            active = false;
        }
    }

    /**
     * All four callbacks share one shape and run on the background handler thread, not on the
     * thread that delivered the event.
     */
    public interface ForegroundListener {
        void onForeground(boolean isEnter, int level, String packageName);
    }

    public interface SceneChangeListener {
        void onSceneChange(boolean isEnter, int level, String packageName);
    }

    public interface SceneStateListener {
        void onSceneState(boolean isEnter, int level, String packageName);
    }

    public interface PerformanceListener {
        void onPerformance(boolean isEnter, int level, String packageName);
    }
}
