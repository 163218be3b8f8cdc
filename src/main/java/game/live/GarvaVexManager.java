/*
 * Keeps two pid-to-package maps: foreground apps come from scene events and live apps from
 * performance callbacks, and the inherited lock guards both. Each change reruns updateLiveState.
 * It takes the group of the first rule whose value matches a foreground app and whose key matches
 * a live app, and passes it to PolicyGroupManager only when the "both maps non-empty" state
 * differs from the last one it applied. register subscribes the instance to both event sources.
 */
package game.live;

import android.util.SparseArray;

import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.gamesdk.GameSdkLog;
import app.policy.PolicyGroupManager;
import app.policy.PolicyGroupStore;
import app.sytaro.SytaRoStatusManager;

/**
 * Tracks foreground apps and live apps by pid. It applies a policy group only when "both
 * sets non-empty" flips.
 */
public class GarvaVexManager extends PolicyGroupStore implements SceneListenerManager.SceneListener,
        SytaRoStatusManager.PerformanceListener {
    private static final String TAG = "GarvaVexManager";
    private SparseArray foregroundApps = new SparseArray();
    private SparseArray liveApps = new SparseArray();
    /**
     * Last state passed to applyPolicyGroup. It starts false, so nothing is applied until both
     * maps hold an entry at the same time.
     */
    private boolean lastLiveState = false;
    /**
     * Pid of the latest performance callback, set whether that callback added or removed. Scene
     * events leave it unchanged, so when a scene event causes the flip, the apply call still
     * reports the last live pid.
     */
    private int livePid;

    private GarvaVexManager() {
    }

    public static GarvaVexManager getInstance() {
        return InstanceHolder.sGarvaVexManager;
    }

    @Override
    public void onPerformance(boolean status, int pid, String pkgName) {
        synchronized (this.lock) {
            if (status) {
                this.liveApps.put(pid, pkgName);
            } else {
                this.liveApps.remove(pid);
            }
        }
        this.livePid = pid;
        GameSdkLog.logDebug(String.format("onLiveStatusChanged status=%b pid=%d pkgName=%s", new Object[]{Boolean.valueOf(status), Integer.valueOf(pid), pkgName}));
        updateLiveState();
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean scene) {
        int state = -1;
        // Flag bit 0 gates the event. Scenes 1 and 2 add the pid, scenes 3 to 5 remove it, and
        // other scenes return without an update.
        if ((scene.getFlags() & 1) != 0) {
            switch (scene.getScene()) {
                case 1:
                case 2:
                    state = 1;
                    break;
                case 3:
                case 4:
                case 5:
                    state = 0;
                    break;
            }
            if (state != -1) {
                synchronized (this.lock) {
                    if (state == 1) {
                        this.foregroundApps.put(pid, pkgName);
                    } else {
                        this.foregroundApps.remove(pid);
                    }
                }
                updateLiveState();
            }
        }
    }

    protected void updateLiveState() {
        boolean liveMatch;
        synchronized (this.lock) {
            // Computed from map sizes alone, before any rule is checked, so it can be true when no
            // rule matches; the previous defaultGroup is then applied.
            liveMatch = this.foregroundApps.size() > 0 && this.liveApps.size() > 0;
            for (PolicyEntry rule : this.entries) {
                boolean gameMatch = false;
                int i = 0;
                while (i < this.foregroundApps.size()) {
                    String fgAppName = (String) this.foregroundApps.valueAt(i);
                    // Matching is by substring: a value of "com.a,com.b" matches package "com.a",
                    // and "*" matches any non-null name. A null value or null name never matches.
                    if (rule.value == null || fgAppName == null || (!rule.value.equals("*") && !rule.value.contains(fgAppName))) {
                        i++;
                    } else {
                        gameMatch = true;
                        break;
                    }
                }
                boolean liveMatch2 = false;
                int i2 = 0;
                while (i2 < this.liveApps.size()) {
                    String liveAppName = (String) this.liveApps.valueAt(i2);
                    // Same test for the live side, against rule.key instead of rule.value.
                    if (rule.key == null || liveAppName == null || (!rule.key.equals("*") && !rule.key.contains(liveAppName))) {
                        i2++;
                    } else {
                        liveMatch2 = true;
                        break;
                    }
                }
                // Only a rule that matches on both sides wins. The first such rule in entries
                // order sets defaultGroup; with none, the group from an earlier call stays.
                if (gameMatch && liveMatch2) {
                    this.defaultGroup = rule.group;
                    break;
                }
            }
        }
        // Worked case: foreground {100} with no live apps gives false, equal to the stored false,
        // so no call. A live add of pid 200 makes it true and applies the group with true and 200.
        // Later events that keep it true apply nothing, even if the chosen group changed.
        if (liveMatch != this.lastLiveState) {
            this.lastLiveState = liveMatch;
            PolicyGroupManager.getInstance().applyPolicyGroup(TAG, this.defaultGroup, this.lastLiveState, this.livePid);
        }
    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
        SytaRoStatusManager.getInstance().addPerformanceListener(this);
    }

    private abstract static class InstanceHolder {
        private static final GarvaVexManager sGarvaVexManager = new GarvaVexManager();
    }
}
