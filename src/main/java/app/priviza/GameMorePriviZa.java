/*
 * Keeps two system settings in line with which matching game processes are in the foreground, and
 * caches the value returned by queryFromSurfaceFlinger(120) for getFpsMode. Process callbacks are
 * posted to the background handler. There, each pid list records the foreground pids whose package
 * has a per-package fps value or is blocked, and the matching setting is reset to "0" once its
 * list becomes empty. Scene changes and one delayed call after register refresh the cached value,
 * at most once per minute while the value is positive.
 */
package app.priviza;

import java.util.ArrayList;

import app.BaseApplication;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.fps.RefreshRateManager;
import app.gamesdk.GameSdkLog;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.thread.BackgroundThread;
import com.vivo.garlavex.core.service.GarlaVexManager;

public class GameMorePriviZa implements ProcessEventListener, SceneListenerManager.SceneListener {
    /**
     * Both lists hold boxed Integer pids. Removal uses Integer.valueOf so that remove deletes by
     * value, not by index.
     */
    private final ArrayList foregroundFpsPids = new ArrayList<>();
    private final ArrayList standardPromotionPids = new ArrayList<>();

    /**
     * A lastRefreshTime of 0 makes the next refresh run. curAvgPeriod stays -1 until the first
     * query returns.
     */
    private volatile long lastRefreshTime = 0;
    private volatile long curAvgPeriod = -1;
    private GameMorePriviZa() {
    }
    private static abstract class InstanceHolder {
        private static final GameMorePriviZa instance = new GameMorePriviZa();

        static GameMorePriviZa get() {
            return instance;
        }
    }

    public static GameMorePriviZa getInstance() {
        return GameMorePriviZa.InstanceHolder.get();
    }
    public void register() {
        ListenerRegistry.addCustomListener(this);
        SceneListenerManager.getInstance().registerListener(this);
        BaseApplication.putSystemString("game_scene_more_fps", "0");
        // The first refresh runs 10 seconds after register.
        BackgroundThread.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAvgPeriod();
            }
        }, 10000);
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean sceneBean) {
        int flags = sceneBean.getFlags();
        boolean scene144GChanged = (0x40 & flags) != 0;
        // A refresh is requested when flag bit 1 reports scene 2, or whenever bit 0x40 is set.
        if (((1 & flags) != 0 && (sceneBean.getScene() == 2)) || scene144GChanged) {
            refreshAvgPeriod();
        }
    }

    public int getFpsMode(String pkgName) {
        // Values above 8347200 give 0. Anything else gives 1, including the initial -1.
        if (curAvgPeriod > 8347200) {
            return 0;
        }
        return 1;
    }

    public synchronized void refreshAvgPeriod() {
        // Example: after a refresh at time t that stored a positive value, a call at t plus 30 s
        // returns early. If the stored value is zero or negative, the next call queries again
        // regardless of time.
        if (System.currentTimeMillis() - lastRefreshTime < 60000 && curAvgPeriod > 0) {
            return;
        }
        lastRefreshTime = System.currentTimeMillis();
        curAvgPeriod = GarlaVexManager.getInstance().queryFromSurfaceFlinger(120);
        GameSdkLog.logDebug("mCurAvgPeriod=" + curAvgPeriod);
    }

    @Override
    public void onProcessGone(int userId, int pid, String packageName) {
        // Posted to the same handler as the foreground updates, so gone and foreground events for
        // a pid are applied in order.
        BackgroundThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (foregroundFpsPids) {
                    if (foregroundFpsPids.contains(pid)) {
                        foregroundFpsPids.remove(Integer.valueOf(pid));
                    }
                    // "0" is written whenever the list is empty, even if this pid was never in it.
                    if (foregroundFpsPids.size() == 0) {
                        BaseApplication.putSystemString("game_scene_more_fps", "0");
                    }
                }
                synchronized (standardPromotionPids) {
                    if (standardPromotionPids.contains(pid)) {
                        standardPromotionPids.remove(Integer.valueOf(pid));
                    }
                    if (standardPromotionPids.size() == 0) {
                        BaseApplication.putSystemString("game_standard_promotion_mode", "0");
                    }
                }
            }
        });
    }

    @Override
    public void onProcessForegroundChanged(int userId, boolean foregroundActivities, int pid, String packageName) {
        BackgroundThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (RefreshRateManager.hasPkgValue(packageName)) {
                    String fpsValue = RefreshRateManager.getPkgValue(packageName);
                    // A package whose stored value is null writes "0" when it comes to the
                    // foreground.
                    if (fpsValue == null) fpsValue = "0";
                    synchronized (foregroundFpsPids) {
                        if (foregroundActivities) {
                            if (!foregroundFpsPids.contains(pid)) {
                                foregroundFpsPids.add(pid);
                            }
                            // The most recent foreground pid's value is written, replacing any
                            // value written for an earlier one.
                            BaseApplication.putSystemString("game_scene_more_fps", fpsValue);
                        } else {
                            if (foregroundFpsPids.contains(pid)) {
                                foregroundFpsPids.remove(Integer.valueOf(pid));
                            }
                            if (foregroundFpsPids.size() == 0) {
                                BaseApplication.putSystemString("game_scene_more_fps", "0");
                            }
                        }
                    }
                    GameSdkLog.logDebug("GameMorePriviZa onForegroundActivitiesChanged game_scene_more_fps  = " + packageName + "foregroundActivities=" + foregroundActivities);
                }

                if (RefreshRateManager.isBlockedPkg(packageName)) {
                    synchronized (standardPromotionPids) {
                        if (foregroundActivities) {
                            if (!standardPromotionPids.contains(pid)) {
                                standardPromotionPids.add(pid);
                            }
                            // While any blocked package's pid is in the foreground this stays "1",
                            // and it returns to "0" only when the list empties.
                            BaseApplication.putSystemString("game_standard_promotion_mode", "1");
                        } else {
                            if (standardPromotionPids.contains(pid)) {
                                standardPromotionPids.remove(Integer.valueOf(pid));
                            }
                            if (standardPromotionPids.size() == 0) {
                                BaseApplication.putSystemString("game_standard_promotion_mode", "0");
                            }
                        }
                    }
                }
            }
        });
        if (foregroundActivities) {
            // This runs at once on the caller's thread, so the next refreshAvgPeriod call skips
            // the one-minute throttle.
            lastRefreshTime = 0;
        }
    }
}
