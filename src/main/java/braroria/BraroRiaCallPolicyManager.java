/*
 * Switches a policy group based on video-call reports and scene changes. A rule from the inherited
 * entries matches when one scene-tracked package fits its value and one reported call package fits
 * its key. onVideoCallStatus and onSceneChanged each update a pid-keyed SparseArray under the
 * inherited lock and then call refreshMatchState, which scans rules in order and stops at the
 * first match. PolicyGroupManager is called only when the overall match result flips. init must
 * run before either map can change.
 */
package braroria;

import android.util.SparseArray;

import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.game.GamePidTracker;
import app.policy.PolicyGroupManager;
import app.policy.PolicyGroupStore;
import app.util.LogUtils;

import java.util.Iterator;

/**
 * Singleton that applies a policy group while a package from a rule's value is in an active scene
 * and a package from the rule's key has a pending video call reported by BraroRiaCallMonitor.
 */
public class BraroRiaCallPolicyManager extends PolicyGroupStore implements BraroRiaCallMonitor.VideoCallListener, SceneListenerManager.SceneListener {

    /**
     * Pid passed to applyPolicyGroup; set by onVideoCallStatus and overwritten by the key of the
     * matching call entry.
     */
    private int currentPid = -1;
    /**
     * Last result sent to PolicyGroupManager; starts false, so the first match triggers an apply.
     */
    private boolean matched = false;

    /**
     * Pid to package for scenes of types 1 and 2; types 3 to 5 remove the pid.
     */
    private SparseArray foregroundPackages = new SparseArray();
    /**
     * Pid to package for active calls; with the monitor always passing -1, each new report
     * replaces the single entry, and any inactive report clears it.
     */
    private SparseArray videoCallPackages = new SparseArray();

    private BraroRiaCallPolicyManager() {
    }

    public static BraroRiaCallPolicyManager getInstance() {
        return PolicyHolder.getInstance();
    }

    @Override
    public void onVideoCallStatus(boolean active, int pid, String packageName) {
        LogUtils.logDebug("BraroRiaCallPolicyManager",
                "onVideoCallingBgStatusChanged " + packageName + " status  " + active + " pid " + pid);
        // Writes use the same inherited lock that refreshMatchState holds while reading.
        synchronized (lock) {
            if (active) {
                videoCallPackages.put(pid, packageName);
            } else {
                videoCallPackages.remove(pid);
            }
        }
        // Written outside the lock before the refresh, which may replace it.
        currentPid = pid;
        refreshMatchState();
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean bean) {
        // Only bit 0 of the flags is tested; events without it are ignored entirely.
        if ((bean.getFlags() & 1) != 0) {
            int type = -1;
            switch (bean.getScene()) {
                case 1:
                case 2:
                    type = 1;
                    break;
                case 3:
                case 4:
                case 5:
                    type = 0;
                    break;
            }

            // Scenes outside 1 to 5 return here without touching the map or refreshing.
            if (type == -1) {
                return;
            }

            synchronized (lock) {
                if (type == 1) {
                    foregroundPackages.put(pid, pkgName);
                } else {
                    foregroundPackages.remove(pid);
                }
            }
            refreshMatchState();
        }
    }

    protected void refreshMatchState() {
        // The snapshot is used here only for its size in the log line.
        SparseArray fgAppList = GamePidTracker.getInstance().snapshot();
        LogUtils.logDebug("BraroRiaCallPolicyManager", "handleEventChanged fgAppList.size=" + fgAppList.size()
                + ",mConfigRuleList=" + entries);
        boolean currentMatch = false;
        synchronized (lock) {
            // Rules are checked in stored order, and the first one that passes both tests wins.
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                PolicyEntry config = (PolicyEntry) iterator.next();

                boolean gameMatch = false ;
                for (int i = 0; i < foregroundPackages.size(); i++) {
                    String appProcessInfo = (String) foregroundPackages.valueAt(i);
                    // "*" matches any package; otherwise this is a substring test, so the value
                    // "a.b,c.d" matches the package "c.d".
                    if (config.value != null && appProcessInfo != null
                            && (config.value.equals("*") || config.value.contains(appProcessInfo))) {
                        gameMatch = true;
                        break;
                    }
                }

                boolean videoCallMatch = false;
                for (int i = 0; i < videoCallPackages.size(); i++) {
                    String videoPackageName = (String) videoCallPackages.valueAt(i);
                    if (config.key != null && videoPackageName != null
                            && (config.key.equals("*") || config.key.contains(videoPackageName))) {
                        // Assigned as soon as a call entry fits the key, even if this rule then
                        // fails the scene test.
                        currentPid = videoCallPackages.keyAt(i);
                        videoCallMatch = true;
                        break;
                    }
                }
                LogUtils.logDebug("BraroRiaCallPolicyManager", "gameMatch= " + gameMatch +
                        ",videoCallMatch=" + videoCallMatch);

                if (gameMatch && videoCallMatch) {
                    // defaultGroup is only overwritten on a match, so when the result turns false
                    // the previously matched group is sent with false.
                    defaultGroup = config.group;
                    currentMatch = true;
                    break;
                }
            }
        }
        // Edge-triggered: an unchanged result makes no call to PolicyGroupManager.
        if (currentMatch != matched) {
            matched = currentMatch;
            PolicyGroupManager.getInstance()
                    .applyPolicyGroup("BraroRiaCallPolicyManager", defaultGroup, matched, currentPid);
        }
    }

    private abstract static class PolicyHolder {
        private static final BraroRiaCallPolicyManager INSTANCE = new BraroRiaCallPolicyManager();

        static BraroRiaCallPolicyManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * The first call forces the monitor to be created and registered; then this instance
     * subscribes to scenes and to call reports, and a second init is rejected by addListener as a
     * duplicate.
     */
    public void init() {
        BraroRiaCallMonitor.getInstance();
        SceneListenerManager.getInstance().registerListener(this);
        BraroRiaCallMonitor.getInstance().addListener(this);
        LogUtils.logDebug("BraroRiaCallPolicyManager", "init done");
    }
}
