/*
 * Memoizes ThreadIdUtils.getThreadId per pid and key so each lookup runs once per process. Once
 * register has subscribed it, it clears a pid's entries when that pid's process state changes.
 */
package app.garlavex;

import android.util.SparseArray;

import java.util.HashMap;

import app.listener.Listeners;
import app.listener.ProcessListener;
import game.perf.ThreadIdUtils;

/**
 * Caches looked-up values per pid and key until the process goes away.
 */
public class PidPackageValueCache implements ProcessListener {

    private static PidPackageValueCache instance = new PidPackageValueCache();

    private final SparseArray<HashMap<String, Integer>> cache = new SparseArray<>();

    private PidPackageValueCache() {
    }

    public static PidPackageValueCache getInstance() {
        return instance;
    }

    public int getValue(int pid, String key) {
        synchronized (cache) {
            // A fresh empty map is built on every call as the default, but it is only stored on a
            // miss, by the put below.
            HashMap<String, Integer> values = cache.get(pid, new HashMap<String, Integer>());
            Integer id = values.get(key);
            if (id != null) {
                return id;
            } else {
                // The lookup runs while holding the cache lock, so other pids wait for it.
                // Whatever value it returns is cached, so it is not repeated for that pid and key.
                id = ThreadIdUtils.getThreadId(pid, key);
                values.put(key, id);
                cache.put(pid, values);
                return id;
            }
        }
    }


    @Override
    public void onForegroundChanged(int uid, boolean isForeground, int pid, String pkgName) {
    }

    public void register() {
        Listeners.addWindowListener(this);
    }

    @Override
    public void onProcessStateChanged(int uid, int pid, String pkgName) {
        synchronized (cache) {
            int index = cache.indexOfKey(pid);
            if (index >= 0) {
                cache.delete(pid);
            }
        }
    }
}
