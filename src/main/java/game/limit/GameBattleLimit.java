package game.limit;

import android.util.SparseArray;

import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.game.GamePidTracker;
import app.policy.PolicyGroupManager;
import app.policy.PolicyGroupStore;
import app.util.LogUtils;

/**
 * Tracks foreground apps by pid from scene events and applies the group of the first rule whose
 * value matches one of them.
 */
public class GameBattleLimit extends PolicyGroupStore implements SceneListenerManager.SceneListener {
    private static final String TAG = "GameBattleLimit";
    private SparseArray foregroundApps = new SparseArray();
    private int lastChangedPid;

    private GameBattleLimit() {
    }

    public static GameBattleLimit getInstance() {
        return InstanceHolder.sGameBatteryLimit;
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean scene) {
        int state = -1;
        // Only scenes with flag bit 0 set count. Scenes 1 and 2 add the pid and scenes 3 to 5
        // remove it. Any other scene changes nothing and applies no policy.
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
                this.lastChangedPid = pid;
                updateLimitState();
            }
        }
    }

    protected void updateLimitState() {
        LogUtils.logDebug(TAG, "handleEventChanged fgAppList.size=" + GamePidTracker.getInstance().snapshot().size() + ",mLimitRuleList=" + this.entries);
        boolean gameMatch = false;
        synchronized (this.lock) {
            for (PolicyEntry rule : this.entries) {
                int i = 0;
                while (i < this.foregroundApps.size()) {
                    String fgAppName = (String) this.foregroundApps.valueAt(i);
                    // A rule matches when its value is "*" or contains the package name as a
                    // substring. A null value or null name never matches.
                    if (rule.value == null || fgAppName == null || (!rule.value.equals("*") && !rule.value.contains(fgAppName))) {
                        i++;
                    } else {
                        gameMatch = true;
                        break;
                    }
                }
                LogUtils.logDebug(TAG, "gameMatch= " + gameMatch);
                if (gameMatch) {
                    // defaultGroup is only replaced on a match, so with no match the group chosen
                    // by an earlier call is applied again.
                    this.defaultGroup = rule.group;
                    break;
                }
            }
        }
        // The flag is true while any app is in the foreground, whether or not a rule matched.
        PolicyGroupManager.getInstance().applyPolicyGroup(TAG, this.defaultGroup, this.foregroundApps.size() > 0, this.lastChangedPid);
    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
    }

    private abstract static class InstanceHolder {
        private static final GameBattleLimit sGameBatteryLimit = new GameBattleLimit();
    }
}
