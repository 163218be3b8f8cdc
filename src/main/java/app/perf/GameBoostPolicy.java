/*
 * Raises or lowers CPU scheduling boosts for a game process when its scene changes, using
 * SchedController for per-thread sysfs writes and the "commonpolicy" perf helper for a timed perf
 * lock. onSceneChanged maps scene codes 1 and 2 to applyBoost(pid, true) and codes 3 to 5 to
 * applyBoost(pid, false), and ignores any other code. applyBoost looks up the process in
 * ResourceControlManager, picks one of two perf lock configs, and reads a thread count from
 * whichever stats source is present. In the shown code, release() is the only place this instance
 * is registered as a scene listener.
 */
package app.perf;

import com.vivo.garlavex.gamesdk.mtservice.MtManager;

import app.garlavex.ResourceControlManager;
import app.monitor2.MonitorBase;
import app.reflect.VersionCompat;
import app.reflect.VivoPerfHelper;
import scene.SceneBean;
import scene.SceneListenerManager;
import socket.ClientHandler;
import stats.GameProcessInfo;

public class GameBoostPolicy implements SceneListenerManager.SceneListener, VersionCompat {
    private static GameBoostPolicy instance = new GameBoostPolicy();
    private ResourceControlManager processManager;
    private SchedController schedController;
    private final int[] boostConfig;
    private final int[] fallbackConfig;

    private GameBoostPolicy() {
        this.boostConfig = new int[]{1086324736, 8};
        this.fallbackConfig = new int[]{1086324736, 7};
        this.processManager = ResourceControlManager.getInstance();
        this.schedController = SchedController.getInstance();
    }

    public static GameBoostPolicy getInstance() {
        return instance;
    }

    /**
     * When no process info exists, both ids stay -1, so the SchedController calls skip their
     * per-thread writes but still write their switch node. threadCount keeps its default of 30, so
     * a boost with unknown info never takes the perf lock, because 30 < 60.
     */
    private void applyBoost(int pid, boolean isCanceled) {
        int boostTid = -1;
        int boostPid = -1;
        int threadCount = 30;
        int[] boostValues = fallbackConfig;
        GameProcessInfo gameProcess = processManager.getGameProcess(pid);

        if (gameProcess != null) {
            boostTid = gameProcess.getSlot();
            boostPid = gameProcess.getPidNum();

            // The stronger config is used only when a slot is known and differs from the pid. For
            // example, slot 1234 with pid 1200 uses boostConfig, while slot -1 or slot 1200 keeps
            // fallbackConfig.
            if (boostTid != -1 && boostTid != pid) {
                boostValues = boostConfig;
            }

            ClientHandler monitorBase = gameProcess.getLimiter();
            MonitorBase gameInfoListener = MtManager.getInstance().getGameInfoListener(pid);

            // The limiter's processor stats take priority over the game info listener's stats. If
            // neither is present, the default of 30 remains.
            if (monitorBase != null && monitorBase.processor != null) {
                threadCount = monitorBase.processor.statData.threadCount;
            } else if (gameInfoListener != null) {
                threadCount = gameInfoListener.statData.threadCount;
            }
        }

        if (isCanceled) {
            schedController.enableBoost(boostTid);
            schedController.enableBoost(boostPid);

            // A lock of 2400000 is acquired only for processes reporting at least 60 threads. The
            // lowering branch below releases the lock unconditionally.
            if (threadCount >= 60) {
                VivoPerfHelper.getInstance("commonpolicy").perfLockAcquire(2400000, boostValues);
            }
        } else {
            schedController.unboost(boostTid);
            schedController.unboost(boostPid);
            VivoPerfHelper.getInstance("commonpolicy").perfLockRelease();
        }

        // The extra SVP boost is only for two fixed package names, and it reuses the same flag, so
        // it is turned on and off together with the main boost.
        if (gameProcess != null && ("com.tencent.tmgp.sgame".equals(gameProcess.getPackageName()) || "com.tencent.tmgp.sgamece".equals(gameProcess.getPackageName()))) {
            schedController.setSvpBoost(boostTid, isCanceled);
            schedController.setSvpBoost(boostPid, isCanceled);
        }
    }

    @Override
    public void onSceneChanged(String pkgname, int pid, SceneBean sceneData) {
        int scene = sceneData.getScene();

        if (scene != 1 && scene != 2) {
            if (scene == 3 || scene == 4 || scene == 5) {
                applyBoost(pid, false);
            }
        } else {
            applyBoost(pid, true);
        }
    }

    public void release() {
        SceneListenerManager.getInstance().registerListener(this);
        schedController.resetAfterBoot();
        schedController.limitSvpProcesses();
    }
}
