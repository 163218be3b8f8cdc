// Stand-in for the vendor display-enhance framework vivo.common.AbsVivoDisplayEnhanceManager (found
// by reflection in app.fps.VivoDisplayEnhancer): keeps the last configuration set for each type and
// answers reads of it, so a run can read what the program configured.
package vivo.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AbsVivoDisplayEnhanceManager {
    private static final AbsVivoDisplayEnhanceManager instance = new AbsVivoDisplayEnhanceManager();
    private final Map<Integer, int[]> configs = new HashMap<>();

    public static AbsVivoDisplayEnhanceManager getInstance() {
        return instance;
    }

    /** The configuration last set for that type (by any of the set calls), or null. */
    public synchronized int[] configured(int type) {
        int[] data = configs.get(type);
        return data == null ? null : data.clone();
    }

    public synchronized void clear() {
        configs.clear();
    }

    private synchronized int set(int type, int[] data, int length) {
        configs.put(type, Arrays.copyOf(data, length));
        return 0;
    }

    public synchronized int getDisplayEnhanceConfigure(int type, int[] data, int length) {
        int[] stored = configs.get(type);
        if (stored == null) {
            return -1;
        }
        System.arraycopy(stored, 0, data, 0, Math.min(length, stored.length));
        return 0;
    }

    /** No step of a configuration change is pending here: changes apply at once. */
    public int getDisplayEnhanceStepAllow() {
        return 0;
    }

    public int setDisplayEnhanceConfigure(int type, int[] data, int length) {
        return set(type, data, length);
    }

    public int setDisplayEnhanceConfigureVGpu(int type, int[] data, int length) {
        return set(type, data, length);
    }

    public int setMTKMFRCConfigure(int type, int[] data, int length) {
        return set(type, data, length);
    }
}
