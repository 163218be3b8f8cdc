/*
 * Keeps one Entry per int key, filled from scene-change callbacks and removed when a process-gone
 * callback names that key, so the getters answer without asking the scene source again.
 * onSceneChanged updates only the fields whose flag bits are set in the SceneBean, while
 * onProcessGone drops the whole entry. Every read and write locks on the entries array, so
 * callbacks and getters may run on different threads. Nothing is cached or cleared until register
 * has been called.
 */
package app.game;

import android.util.SparseArray;

import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;

public class ProcessStateCache implements ProcessEventListener, SceneListenerManager.SceneListener {
    private final SparseArray entries = new SparseArray();
    private static ProcessStateCache instance = new ProcessStateCache();

    public static ProcessStateCache getInstance() {
        return instance;
    }

    /**
     * Returns -1 only when no entry exists for the key; a field whose bit was never set holds the
     * int default 0. For example, a first scene change with flags 24 (8|16) creates the entry, so
     * getCount then returns 0, not -1.
     */
    public int getLevel(int i) {
        synchronized (this.entries) {
            Entry entry = (Entry) this.entries.get(i);
            if (entry != null) {
                return entry.level;
            }
            return -1;
        }
    }

    public int getFlag(int i) {
        synchronized (this.entries) {
            Entry entry = (Entry) this.entries.get(i);
            if (entry != null) {
                return entry.flag;
            }
            return -1;
        }
    }

    public int getCount(int i) {
        synchronized (this.entries) {
            Entry entry = (Entry) this.entries.get(i);
            if (entry != null) {
                return entry.count;
            }
            return -1;
        }
    }

    @Override // app.event.SceneListenerManager.SceneListener
    public void onSceneChanged(String str, int i, SceneBean sceneBean) {
        // The bean is read before the lock is taken, so a null sceneBean throws
        // NullPointerException and caches nothing.
        int flags = sceneBean.getFlags();
        synchronized (this.entries) {
            Entry entry = (Entry) this.entries.get(i);
            // key and tag are set only when the entry is first created; later calls with another
            // str keep the first tag.
            if (entry == null) {
                entry = new Entry();
                entry.key = i;
                entry.tag = str;
            }
            if ((flags & 64) != 0) {
                entry.message = sceneBean.getName();
            }
            if ((flags & 8) != 0) {
                entry.level = sceneBean.getInterval();
            }
            if ((flags & 16) != 0) {
                entry.flag = sceneBean.getTargetLevel();
            }
            if ((flags & 128) != 0) {
                entry.count = sceneBean.getExtraValue();
            }
            this.entries.put(i, entry);
        }
    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
        ListenerRegistry.addCustomListener(this);
    }

    @Override // app.listener.ProcessEventListener
    public void onProcessGone(int i, int i2, String str) {
        synchronized (this.entries) {
            if (this.entries.get(i2) != null) {
                this.entries.remove(i2);
            }
        }
    }

    @Override // app.listener.ProcessEventListener
    public void onProcessForegroundChanged(int i, boolean z, int i2, String str) {
    }

  static  public class Entry {
        public int count;
        public int flag;
        public int key;
        public int level;
        public String message;
        public String tag;
    }
}
