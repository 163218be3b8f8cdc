/*
 * Collects per-process touch-area data and publishes the enabled entries as a JSON array in a
 * system setting. Scene changes from SceneListenerManager set or remove each pid's state.
 * receiveTouchAreaChange supplies the area string and marks the entry enabled. Every write to the
 * setting is posted to one named background handler, and the map is guarded by its own lock.
 * Because of this, the reset posted during construction runs before any later update, and each
 * update writes a full snapshot taken when it runs.
 */
package app.touch;

import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.BaseApplication;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.thread.BackgroundThread;
import app.util.LogUtils;

public class TouchOptimizeManager implements SceneListenerManager.SceneListener {
    private static final String TAG = "TouchOptimizeManager";

    /**
     * A single looper runs resets and updates in the order they were posted.
     */
    private Handler handler;

    // keyed by pid
    private final Map<Integer, TouchAreaInfo> touchAreas = new HashMap<>();

    /**
     * equals compares pid, state and touchArea only, so two entries for different packages or
     * enabled flags can be equal.
     */
    public static class TouchAreaInfo {
        public TouchAreaInfo(int pid, String pkgName, String touchArea) {
            this.pid = pid;
            this.pkgName = pkgName;
            this.touchArea = touchArea;
        }

        public TouchAreaInfo(int pid, String pkgName, int state) {
            this.pid = pid;
            this.pkgName = pkgName;
            this.state = state;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TouchAreaInfo that = (TouchAreaInfo) o;
            return that.pid == pid && that.state == state && TextUtils.equals(that.touchArea, touchArea);
        }

        @Override
        public String toString() {
            return "TouchAreaInfo{" + "pkgName='" + pkgName + '\'' + ", pid=" + pid + ", touchArea='" + touchArea + '\'' + ", state=" + state + '}';
        }

        String pkgName;
        int pid;
        String touchArea;
        int state;
        /**
         * Set only by receiveTouchAreaChange and never cleared. Entries created from scene events
         * stay unpublished until an area arrives.
         */
        boolean enabled;
    }

    private TouchOptimizeManager() {
        init();
    }

    /**
     * The holder class loads on the first getInstance call, so construction and listener
     * registration happen lazily.
     */
    private abstract static class SingletonHolder {
        private static final TouchOptimizeManager instance = new TouchOptimizeManager();

        static TouchOptimizeManager getInstance() {
            return instance;
        }
    }

    public static TouchOptimizeManager getInstance() {
        return SingletonHolder.getInstance();
    }

    private void init() {
        handler = new Handler(BackgroundThread.getNamedLooper(TAG));
        SceneListenerManager.getInstance().registerListener(this);
        // Clears any value left in the setting from an earlier run. Later updates queue behind
        // this post on the same handler.
        resetTouchAreaSettings();
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean sceneBean) {
        int scene = sceneBean.getFlags();
        // Only events with bit 0 of the flags set are handled; all others are ignored.
        if ((scene & 1) != 0) {
            scene = sceneBean.getScene();
            int state = 0;
            boolean remove = false;
            switch (scene) {
                case 1:
                case 2:
                    // Scenes 1 and 2 map to state 1; scenes 3, 4 and any unknown scene map to
                    // state 0.
                    state = 1;
                    break;
                case 3:
                case 4:
                    break;
                case 5:
                    // the process entry is dropped for this scene
                    state = 0;
                    remove = true;
                    break;
                default:
                    break;
            }
            LogUtils.logDebug(TAG, "Scene onChanged " + pkgName + " pid " + pid + " Scene " + sceneBean.getScene());
            synchronized (touchAreas) {
                if (remove) {
                    // Republishes only if the removed entry was being published, since otherwise
                    // the setting's content is unchanged.
                    boolean needUpdate = touchAreas.get(pid) != null && touchAreas.get(pid).enabled;
                    touchAreas.remove(pid);
                    if (needUpdate) {
                        updateTouchAreaSettings();
                    }
                    return;
                }
                if (touchAreas.get(pid) == null) {
                    // A new entry gets the same state it is compared against next, so creating it
                    // never triggers an update.
                    touchAreas.put(pid, new TouchAreaInfo(pid, pkgName, state));
                }
                if (touchAreas.get(pid).state != state) {
                    touchAreas.get(pid).state = state;
                    if (touchAreas.get(pid).enabled) {
                        updateTouchAreaSettings();
                    }
                }
            }

        }
    }

    public void receiveTouchAreaChange(int pid, String pkgName, String areaInfo) {
        LogUtils.logDebug(TAG, "receiveTouchAreaChange areaInfo " + areaInfo);
        // Events without a positive pid or a package name are dropped before the lock is taken.
        if (pid <= 0 || TextUtils.isEmpty(pkgName)) {
            return;
        }
        synchronized (touchAreas) {
            boolean infoChanged = false;
            if (touchAreas.get(pid) == null) {
                touchAreas.put(pid, new TouchAreaInfo(pid, pkgName, areaInfo));
                infoChanged = true;
            }
            // Example: an entry created by a scene event, with a null area, receives area "a".
            // That area differs from null, so the entry is enabled and published in one step.
            touchAreas.get(pid).enabled = true;
            if (!TextUtils.equals(touchAreas.get(pid).touchArea, areaInfo)) {
                touchAreas.get(pid).touchArea = areaInfo;
                updateTouchAreaSettings();
            } else if (infoChanged) {
                updateTouchAreaSettings();
            }
        }
    }

    private void resetTouchAreaSettings() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Settings.System.putString(BaseApplication.getContentResolver2(), "com.vivo.garlavex.touch.game_touch_area", "");
                LogUtils.logDebug(TAG, "resetTouchAreaSettings done");
            }
        });
    }

    private void updateTouchAreaSettings() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = new JSONArray();
                // The snapshot is taken when the runnable runs, not when it was posted, so queued
                // updates each write the latest map.
                synchronized (touchAreas) {
                    Iterator it = touchAreas.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pairs = (Map.Entry) it.next();
                        TouchAreaInfo touchAreaInfo = (TouchAreaInfo) pairs.getValue();
                        if (!touchAreaInfo.enabled || TextUtils.isEmpty(touchAreaInfo.pkgName)) {
                            continue;
                        }
                        jsonArray.put(createAreaJson(touchAreaInfo));
                    }
                }
                // Writes the array's string form; an empty array is written when no entry is
                // enabled.
                Settings.System.putString(BaseApplication.getContentResolver2(), "com.vivo.garlavex.touch.game_touch_area", jsonArray + "");
                LogUtils.logDebug(TAG, "checkAndSelectTouchArea done " + jsonArray);
            }
        });
    }

    private JSONObject createAreaJson(TouchAreaInfo touchAreaInfo) {
        if (touchAreaInfo == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            // Every value is stored as a string, so a null area becomes the text "null" in the
            // setting.
            obj.put("pkgName", touchAreaInfo.pkgName + "");
            obj.put("pid", touchAreaInfo.pid + "");
            obj.put("state", touchAreaInfo.state + "");
            obj.put("touchArea", touchAreaInfo.touchArea + "");
        } catch (Exception e) {
            LogUtils.logError(TAG, "createAreaJsonStr failed ", e);
            // A failed entry comes back as null, and the caller still adds it to the array.
            return null;
        }
        return obj;
    }
}
