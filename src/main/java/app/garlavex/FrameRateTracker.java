/*
 * Keeps a per-pid record of the latest scene name, target frame rate and quality level reported
 * through scene-change callbacks, and drops a pid's record when its process state changes. Once
 * register hooks it into the scene and window listener sources, onSceneChanged creates or updates
 * records and the getters read them. All access to the map is synchronized on the map itself.
 */
package app.garlavex;

import android.util.SparseArray;

import app.listener.Listeners;
import app.listener.ProcessListener;
import scene.SceneBean;
import scene.SceneListenerManager;

public class FrameRateTracker implements ProcessListener, SceneListenerManager.SceneListener {

    private static FrameRateTracker instance = new FrameRateTracker();

    public static FrameRateTracker getInstance() {
        return instance;
    }
    
    private final SparseArray<FrameRecord> recordsByPid = new SparseArray<>();

    @Override
    public void onForegroundChanged(int uid, boolean foreground, int pid,
            String pkgName) {
    }

    /**
     * Returns -1 only when no record exists; a record created by a scene change without the 0x8
     * bit still returns the field's default of 0.
     */
    public int getTargetFps(int pid) {
        synchronized (recordsByPid) {
            FrameRecord r = recordsByPid.get(pid);
            return r == null ? -1 : r.targetFps;
        }
    }
    
    public int getQuality(int pid) {
        synchronized (recordsByPid) {
            FrameRecord r = recordsByPid.get(pid);
            return r == null ? -1 : r.quality;
        }
    }
    
    @Override
    public void onSceneChanged(String pkgName,
            int pid, SceneBean scene) {
        int code = scene.getFlags();
        synchronized (recordsByPid) {
            // A record is created on the first scene change for a pid, and only the flagged fields
            // are overwritten, so earlier values survive later partial updates.
            FrameRecord r = recordsByPid.get(pid);
            if (r == null) {
                r = new FrameRecord();
                r.pid = pid;
                r.pkgName = pkgName;
            }
            // bit 0x40: scene name, bit 0x8: target fps, bit 0x10: quality
            if ((code & 0x40) != 0) {
                r.sceneName = scene.getTag();
            }
            if ((code & 8) != 0) {
                r.targetFps = scene.getDuration();
            }
            if ((code & 0x10) != 0) {
                r.quality = scene.getLevel();
            }
            // The put also runs for an existing record, which changes nothing there; it is what
            // stores a newly created one.
            recordsByPid.put(pid, r);
        }
    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
        Listeners.addWindowListener(this);
    }

    @Override
    public void onProcessStateChanged(int uid, int pid, String pkgName) {
        synchronized (recordsByPid) {
            FrameRecord r = recordsByPid.get(pid);
            if (r != null) {
                recordsByPid.remove(pid);
            }
        }
    }

    public static class FrameRecord {
        public int targetFps;
        public String pkgName;
        public String sceneName;
        public int pid;
        public int quality;
    }
}
