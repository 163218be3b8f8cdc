/*
 * Turns scene-change events into game-state updates for the telephony layer. It is a singleton,
 * and events only arrive after register() adds it to the scene listener manager. Each event's flag
 * bits decide whether state 0, 1 or 2 is forwarded with the package name to
 * TormeRoHelper.setGameState.
 */
package app.tormero;

import app.event.SceneBean;
import app.event.SceneListenerManager;

public class GameStateListener implements SceneListenerManager.SceneListener {
    private static GameStateListener instance = new GameStateListener();

    private GameStateListener(){ }

    public static GameStateListener getInstance() {
        return instance;
    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
    }

    @Override
    public void onSceneChanged(String packageName, int pid, SceneBean bean) {
        int changed = bean.getFlags();
        // Flag bit 0x01 gates the scene check: scene 6 sends state 0, scene 3 sends state 1, and
        // any other scene sends nothing.
        if (0 != (changed & 0x01)) {
            if (bean.getScene() == 6) {
                TormeRoHelper.setGameState(0, packageName);
            } else if (bean.getScene() == 3) {
                TormeRoHelper.setGameState(1, packageName);
            }
        }
        // Flag bit 0x20 gates the frame-rate check, and only a rate of 0 sends state 2. Both bits
        // can be set in one event, so one callback can send two states.
        if (0 != (changed & 0x20)) {
            if (bean.getFps() == 0) {
                TormeRoHelper.setGameState(2, packageName);
            }
        }
    }
}
