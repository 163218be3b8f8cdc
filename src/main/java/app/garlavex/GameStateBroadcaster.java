/*
 * Turns scene-change callbacks into outward reports. Scene codes go to RmsManager, the gather
 * manager and a system string, while target frame rates and quality levels go out as
 * permission-protected broadcasts to one fixed package. onSceneChanged reads the flags once and
 * runs each report whose bit is set, so one callback can trigger all three. register must run
 * first to subscribe it, and it also starts the network monitor.
 */
package app.garlavex;

import android.content.Intent;
import android.os.Bundle;

import com.vivo.garlavex.common.RmsGatherManager;
import com.vivo.garlavex.common.RmsManager;

import java.util.Locale;

import app.base.BaseApplication;
import net.NetOptMonitor;
import scene.SceneBean;
import scene.SceneListenerManager;

public class GameStateBroadcaster implements SceneListenerManager.SceneListener {

    private GameStateBroadcaster() {}

    /**
     * The holder builds the instance lazily on the first getInstance call, with thread safety
     * coming from class initialization.
     */
    private static class InstanceHolder {
        private static final GameStateBroadcaster instance = new GameStateBroadcaster();
    }

    public static GameStateBroadcaster getInstance() {
        return InstanceHolder.instance;
    }

    private void sendQualityBroadcast(String pkgName, int pid, int quality) {
        Intent intent = new Intent("com.vivo.garlavex.game.quality");
        intent.setPackage("com.vivo.gamecube");
        intent.putExtra("pkgName", pkgName);
        intent.putExtra("pid", pid);
        intent.putExtra("quality", quality);
        BaseApplication.getContext().sendBroadcast(intent, "com.vivo.gamecube.configchange.permission");
    }

    private void sendTargetFpsBroadcast(String pkgName, int pid, int fps) {
        // this package reports a target of 60 as 1
        if ("com.tencent.af".equals(pkgName) && fps == 60) {
            fps = 1;
        }
        Intent intent = new Intent("com.vivo.garlavex.game.targetfps");
        intent.setPackage("com.vivo.gamecube");
        intent.putExtra("pkgName", pkgName);
        intent.putExtra("pid", pid);
        intent.putExtra("targetFps", fps);
        BaseApplication.getContext().sendBroadcast(intent, "com.vivo.gamecube.fpschange.permission");
    }

    private void reportGameScene(String pkgName, int pid, SceneBean scene) {
        int value;
        int sceneId = scene.getScene();
        // Collapses scene ids into two states: 1 and 2 give 1, 3 to 5 give 0, and any other id
        // gives -1, which skips all three reports. For example, scene 4 for pid 1234 is published
        // as "pkg_1234_0".
        switch (sceneId) {
            case 1:
            case 2:
                value = 1;
                break;
            case 3:
            case 4:
            case 5:
                value = 0;
                break;
            default:
                value = -1;
                break;
        }
        if (value != -1) {
            Bundle bundle = new Bundle();
            bundle.putString("pkg", pkgName);
            bundle.putInt("pid", pid);
            bundle.putInt("scene", value);
            RmsManager.setBundle("com.vivo.garlavex.game_scene", bundle);
            RmsGatherManager.getInstance().gather("game_scene", pkgName, pid, value);
            // Locale.US keeps the digits ASCII whatever the device locale is.
            BaseApplication.putSystemString("sdk_game_scene", String.format(Locale.US, "%s_%d_%d", pkgName, pid, value));
        }
    }

    private void logTargetFps(String pkgName, int pid, int fps) {
        BaseApplication.putSystemString("sdk_game_target_fps", String.format(Locale.US, "%s_%d_%d", pkgName, pid, fps));
    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
        NetOptMonitor.getInstance().start();
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean scene) {
        int flags = scene.getFlags();
        // bit 0x1: scene, bit 0x8: target fps, bit 0x10: quality
        if ((flags & 1) != 0) {
            reportGameScene(pkgName, pid, scene);
        }
        if ((flags & 8) != 0) {
            sendTargetFpsBroadcast(pkgName, pid, scene.getDuration());
            logTargetFps(pkgName, pid, scene.getDuration());
        }
        if ((flags & 0x10) != 0) {
            sendQualityBroadcast(pkgName, pid, scene.getLevel());
        }
    }
}
