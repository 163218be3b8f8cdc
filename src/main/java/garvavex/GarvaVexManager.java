/*
 * Applies a policy group when a rule's value covers a package in an active scene and its key
 * covers a process from the GamePidTracker snapshot that FreeformStatusManager says it cannot
 * show. Scene callbacks keep a pid-to-package SparseArray under the inherited lock. Both scene and
 * freeform callbacks rerun refreshMatchState, which scans rules in order and stops at the first
 * that passes both tests. PolicyGroupManager hears only when the overall result flips. register
 * must be called before any events arrive.
 */
package garvavex;

import android.util.SparseArray;

import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.game.GamePidTracker;
import app.policy.PolicyGroupManager;
import app.policy.PolicyGroupStore;
import app.util.LogUtils;
import freeform.FreeformStatusManager;

import java.util.Iterator;

public class GarvaVexManager extends PolicyGroupStore implements SceneListenerManager.SceneListener, FreeformStatusManager.FreeformListener {

    /**
     * Pid sent with applyPolicyGroup; stays 0 until a freeform test first passes.
     */
    private int currentPid;
    /**
     * Pid to package for scenes of types 1 and 2, removed on types 3 to 5.
     */
    private SparseArray pidPackages = new SparseArray();

    private GarvaVexManager() {
    }

    public static GarvaVexManager getInstance() {
        return GarvaVexHolder.getInstance();
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean bean) {

        // Only bit 0 of the flags is tested; scenes outside 1 to 5 return without refreshing.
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

            if (type == -1) {
                return;
            }

            synchronized (lock) {
                if (type == 1) {
                    pidPackages.put(pid, pkgName);
                } else {
                    pidPackages.remove(pid);
                }
            }
            refreshMatchState();
        }
    }

    protected void refreshMatchState() {
        boolean gameMatch = false;
        // Read once per refresh, before the lock is taken, and shared by every rule.
        SparseArray fgAppList = GamePidTracker.getInstance().snapshot();
        LogUtils.logDebug("GarvaVexManager", "handleEventChanged fgAppList.size=" + fgAppList.size()
                + ",mConfigRuleList=" + entries);
        boolean currentMatch = false;
        synchronized (lock) {
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                PolicyEntry config = (PolicyEntry) iterator.next();
                // Reset for each rule so an earlier rule's result cannot carry over.
                gameMatch = false;
                for (int i = 0; i < pidPackages.size(); i++) {
                    String pidPackage = (String) pidPackages.valueAt(i);
                    // "*" matches any package; otherwise the package name must appear as a
                    // substring of the value string.
                    if (config.value != null && pidPackage != null
                            && (config.value.equals("*") || config.value.contains(pidPackage))) {
                        gameMatch = true;
                        break;
                    }
                }
                boolean freeformMatch = false;
                for (int i = 0; i < fgAppList.size(); i++) {
                    GamePidTracker.AppProcessInfo appProcessInfo = (GamePidTracker.AppProcessInfo) fgAppList.valueAt(i);
                    if (config.key != null && appProcessInfo != null && appProcessInfo.packageName != null
                            && (config.key.equals("*") || config.key.contains(appProcessInfo.packageName))) {
                        // Requires canShow to be false: with key "*" and two processes, one that
                        // can be shown is skipped, and the other one's pid is recorded and the
                        // loop stops.
                        if (!FreeformStatusManager.getInstance().canShow(appProcessInfo.packageName)) {
                            freeformMatch = true;
                            currentPid = appProcessInfo.pid;
                            break;
                        }
                    }
                }
                LogUtils.logDebug("GarvaVexManager", "gameMatch= " + gameMatch + ",videoMatch=" + freeformMatch);
                if (gameMatch && freeformMatch) {
                    // defaultGroup changes only on a match, so a later false result is sent with
                    // the last matched group.
                    defaultGroup = config.group;
                    currentMatch = true;
                    break;
                }
            }
        }

        // Edge-triggered: PolicyGroupManager is called only when the result differs from the last
        // one sent.
        if (currentMatch != lastMatchState) {
            lastMatchState = currentMatch;
            PolicyGroupManager.getInstance()
                    .applyPolicyGroup("GarvaVexManager", defaultGroup, lastMatchState, currentPid);
        }
    }

    /**
     * Starts false, so the first match triggers an apply.
     */
    private boolean lastMatchState = false;

    private abstract static class GarvaVexHolder {
        private static final GarvaVexManager INSTANCE = new GarvaVexManager();

        static GarvaVexManager getInstance() {
            return INSTANCE;
        }
    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
        FreeformStatusManager.getInstance().addListener(this);
    }

    /**
     * The flag is ignored; a full re-evaluation rereads canShow for each candidate process.
     */
    @Override
    public void onFreeformChanged(boolean available) {
        refreshMatchState();
    }
}
