// Stand-in for MediaTek's power HAL manager com.mediatek.powerhalmgr.PowerHalMgr (found by
// reflection in app.shell.MtkPerfHelper): keeps the configs of each registered handle and whether
// the handle is enabled.
package com.mediatek.powerhalmgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerHalMgr {
    private final Map<Integer, List<String>> configs = new HashMap<>();
    private final Map<Integer, Integer> enabled = new HashMap<>();
    private int nextHandle = 1;

    public synchronized int scnReg() {
        configs.put(nextHandle, new ArrayList<>());
        return nextHandle++;
    }

    public synchronized void scnConfig(int handle, int cmd, int param1, int param2, int param3, int param4) {
        configs.get(handle).add(Arrays.toString(new int[] {cmd, param1, param2, param3, param4}));
    }

    public synchronized void scnEnable(int handle, int timeout) {
        enabled.put(handle, timeout);
    }

    public synchronized void scnDisable(int handle) {
        enabled.remove(handle);
    }

    /** The handles registered so far. */
    public synchronized List<Integer> handles() {
        return new ArrayList<>(configs.keySet());
    }

    /** The configs given to the handle, each as "[cmd, param1, param2, param3, param4]". */
    public synchronized List<String> configs(int handle) {
        return new ArrayList<>(configs.get(handle));
    }

    /** Whether the handle is enabled (scnEnable without a later scnDisable). */
    public synchronized boolean isEnabled(int handle) {
        return enabled.containsKey(handle);
    }
}
