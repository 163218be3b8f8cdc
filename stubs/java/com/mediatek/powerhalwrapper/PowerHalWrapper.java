// Stand-in for MediaTek's power HAL wrapper com.mediatek.powerhalwrapper.PowerHalWrapper (found by
// reflection in app.shell.MtkPerfHelper): keeps the game mode set for each pid.
package com.mediatek.powerhalwrapper;

import java.util.HashMap;
import java.util.Map;

public class PowerHalWrapper {
    private static final PowerHalWrapper instance = new PowerHalWrapper();
    private final Map<Integer, Integer> gameModes = new HashMap<>();

    public static PowerHalWrapper getInstance() {
        return instance;
    }

    public synchronized int mtkGameModeEnable(int mode, int pid) {
        gameModes.put(pid, mode);
        return 0;
    }

    /** The game mode last set for the pid, or -1 when none was. */
    public synchronized int gameMode(int pid) {
        return gameModes.getOrDefault(pid, -1);
    }
}
