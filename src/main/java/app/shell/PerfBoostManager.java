/*
 * Reacts to scene changes by switching kernel boost nodes on or off for the game process involved.
 * register subscribes this singleton to scene events and resets the nodes. On each event, the
 * scene number decides whether applyPidPolicy enables or disables boosting. applyPidPolicy looks
 * the pid up in GameSceneManager, then passes the process's level and its user id, one after the
 * other, to RscBooster, which performs the node writes.
 */
package app.shell;

import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.game.GameSceneManager;
import app.util.SdkChecks;
import perf.metrics.ProcessInfo;

public class PerfBoostManager implements SceneListenerManager.SceneListener, SdkChecks {

    private static PerfBoostManager INSTANCE = new PerfBoostManager();
    private GameSceneManager dataSource = GameSceneManager.getInstance();
    private RscBooster controller = RscBooster.getInstance();

    private PerfBoostManager() {
    }

    public static PerfBoostManager getInstance() {
        return INSTANCE;
    }

    private void applyPidPolicy(int pid, boolean enable) {
        // These stay -1 when the pid is unknown. RscBooster still writes its switch node for -1
        // but skips the per-id boost write.
        int level = -1;
        int userId = -1;
        ProcessInfo info = dataSource.getGameProcess(pid);
        if (info != null) {
            level = info.getLevel();
            userId = info.getUserId();
        }
        if (enable) {
            controller.setSwitchFlag(level);
            controller.setSwitchFlag(userId);
        } else {
            controller.disableBoost(level);
            controller.disableBoost(userId);
        }
        // The svp flag is set only for two fixed package names, with the same enable value used
        // for boosting. For an unknown pid this step is skipped entirely.
        if (info != null) {
            if ("com.tencent.tmgp.sgame".equals(info.getPackageName())
            ||"com.tencent.tmgp.sgamece".equals(info.getPackageName())) {
                controller.setSvpFlag(level, enable);
                controller.setSvpFlag(userId, enable);
            }
        }
    }

    /**
     * Listens for scene changes and resets the rsc nodes.
     */
    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
        // The listener is added before the resets. resetAfterBoot itself does nothing during the
        // first five minutes after boot.
        controller.resetAfterBoot();
        controller.resetLimits();
    }

    @Override
    public void onSceneChanged(String packageName, int pid, SceneBean sceneBean) {
        // Scenes 1 and 2 enable boosting and scenes 3 to 5 disable it. Any other scene value
        // leaves the nodes as they are.
        switch(sceneBean.getScene()) {
            case 1:
            case 2:
                applyPidPolicy(pid, true);
                break;
            case 3:
            case 4:
            case 5:
                applyPidPolicy(pid, false);
                break;
        default:
            break;
        }
    }
}
