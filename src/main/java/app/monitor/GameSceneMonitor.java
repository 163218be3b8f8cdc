/*
 * Receives scene changes from SceneListenerManager and routes each one to a GameSession kept per
 * process id. init sets up the tracker and config parsers and registers this singleton as the
 * listener last, so callbacks only arrive after that setup. onSceneChanged then looks up or
 * creates the session and passes it the SceneBean. Scene 5 ends a process's session and removes it
 * from the map.
 */
package app.monitor;

import android.app.Application;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.vivo.gamewatch.statistics.exception.config.FrameThresholdParser;
import com.vivo.gamewatch.statistics.whole.config.ConfigParser;
import com.vivo.vcode.TrackerConfig;

import scene.SceneBean;
import scene.SceneListenerManager;
import app.statlog.StatLog;

/**
 * 管理多个GameSession
 *
 */
public class GameSceneMonitor implements SceneListenerManager.SceneListener {
    private static GameSceneMonitor instance = new GameSceneMonitor();
    private SparseArray<GameSession> processors = new SparseArray<>();

    private GameSceneMonitor() {
    }

    /**
     * Scene 5 always removes the pid's session; it is still returned for one final update only
     * when the bean reports gaming, otherwise null comes back and the caller just logs. Any other
     * scene reuses or lazily creates the session, so a second callback for pid 1234 gets the same
     * object.
     */
    private GameSession obtainProcessor(@NonNull String target, int pid, SceneBean bean) {
        int scene = bean.getScene();
        GameSession processor = null;
        if (scene == 5) {
            if (bean.isGaming()) {
                StatLog.logInfo("When is gaming, game died, " + target + ", pid = " + pid);
                processor = processors.get(pid);
            }
            StatLog.logInfo("Game is died , remove processor : " + target +", pid = " + pid);
            processors.remove(pid);
        } else {
            StatLog.logInfo("When is gaming, scene changed to " + scene + ", " + target +", pid = " + pid);
            processor = processors.get(pid);
            if (processor == null) {
                StatLog.logInfo("First start this process, init processor.");
                processor = new GameSession(target, pid);// 此时初始化collector
                processors.put(pid, processor);
            }
        }

        return processor;
    }

    public static GameSceneMonitor getInstance() {
        return instance;
    }


    @Override
    public void onSceneChanged(String target, int pid, SceneBean bean) {
        StatLog.logInfo("onChanged : " + target +", " + bean);
        GameSession processor = obtainProcessor(target, pid, bean);

        if (processor != null) {
            processor.update(bean);
        } else {
            StatLog.logDebug("Target processor missed : " + target);
        }
    }

    public void init(Application application) {
        TrackerConfig.init(application, false);
        ConfigParser.getInstance().register();
        FrameThresholdParser.getInstance().init();
        SceneListenerManager.getInstance().registerListener(this);
    }
}
