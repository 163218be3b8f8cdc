/*
 * Memoizes ProcessUtils.getFirstThreadId results per int key and string, and drops all results for
 * a key when onProcessGone reports that key as its second argument. That clearing only happens
 * after register has been called.
 */
package app.game;

import android.util.SparseArray;

import java.util.HashMap;

import app.gamesdk.ProcessUtils;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;

public class ResultCache implements ProcessEventListener {
    private final SparseArray cache = new SparseArray();
    private static ResultCache instance = new ResultCache();

    public static ResultCache getInstance() {
        return instance;
    }

    private ResultCache() {
    }

    /**
     * With z true the cache is bypassed and neither read nor written. Otherwise the first call for
     * a pair, say (1200, "a"), computes and stores the id, and later calls return the stored
     * Integer until key 1200 is dropped.
     */
    public int lookup(int i, String str, boolean z) {
        if (z) {
            return ProcessUtils.getFirstThreadId(i, str);
        }
        synchronized (this.cache) {
            HashMap hashMap = (HashMap) this.cache.get(i, new HashMap());
            Integer num = (Integer) hashMap.get(str);
            if (num == null) {
                int firstThreadId = ProcessUtils.getFirstThreadId(i, str);
                hashMap.put(str, Integer.valueOf(firstThreadId));
                this.cache.put(i, hashMap);
                return firstThreadId;
            }
            return num.intValue();
        }
    }

    public void register() {
        ListenerRegistry.addCustomListener(this);
    }

    @Override // app.listener.ProcessEventListener
    public void onProcessGone(int i, int i2, String str) {
        synchronized (this.cache) {
            if (this.cache.indexOfKey(i2) >= 0) {
                this.cache.delete(i2);
            }
        }
    }

    @Override // app.listener.ProcessEventListener
    public void onProcessForegroundChanged(int i, boolean z, int i2, String str) {
    }
}
