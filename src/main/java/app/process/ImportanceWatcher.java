/*
 * Listens for scene changes from SceneListenerManager and writes a pair of process ids, or "-1
 * -1", to a sysfs node for the first rule that matches the scene's package and process. PidRuleSet
 * holds the rules, and they are matched against the target fps and quality that FrameRateTracker
 * reports for the pid. The ids come from ResourceControlManager's record for that game process.
 * The rule list and every scan of it share one lock, the PidRuleSet instance. Nothing is heard
 * until register() has been called.
 */
package app.process;

import scene.SceneBean;
import scene.SceneListenerManager;

import app.garlavex.FrameRateTracker;
import app.garlavex.ResourceControlManager;

import app.perf.SchedController;

import stats.GameProcessInfo;

import java.util.ArrayList;
import java.util.Locale;

public class ImportanceWatcher implements SceneListenerManager.SceneListener {
    private static ImportanceWatcher INSTANCE = new ImportanceWatcher();

    public static ImportanceWatcher getInstance() {
        return INSTANCE;
    }

    private final ImportanceWatcher.PidRuleSet pidRules = new ImportanceWatcher.PidRuleSet();

    public PidRuleSet getPidRules() {
        return pidRules;
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean sceneBean) {
        // Only scene updates with bit 0 of the flags set are acted on; all others leave the node
        // untouched.
        if ((sceneBean.getFlags() & 0x00000001) == 0) {
            return;
        }

        int scene = sceneBean.getScene();
        int action = -1;
        // Scenes 1 and 2 ask for the ids to be written (action 1), scenes 3 to 5 ask for a reset
        // (action 0), and any other scene returns without writing.
        switch (scene) {
            case 1:
            case 2:
                action = 1;
                break;

            case 3:
            case 4:
            case 5:
                action = 0;
                break;

            default:
                break;
        }
        if (action == -1)
            return;

        // This is the same monitor that addRule and clearRules take, so the list cannot change
        // during the scan.
        synchronized (pidRules) {
            for (PidRuleSet.PidRule r : pidRules.rules) {
                if (!r.packageName.equals(pkgName))
                    continue;

                // The rule's uid field holds the fps value given to addRule and is compared with
                // the pid's target fps; -1 matches any value.
                if (!(r.uid == FrameRateTracker.getInstance().getTargetFps(pid)) && !(r.uid == -1))
                    continue;

                // The pid field likewise holds the quality value and is compared with the pid's
                // quality; -1 matches any value.
                if (!(r.pid == FrameRateTracker.getInstance().getQuality(pid)) && !(r.pid == -1))
                    continue;

                GameProcessInfo info = ResourceControlManager.getInstance().getGameProcess(pid);
                String content;
                // A reset scene, or a process ResourceControlManager does not know, writes "-1
                // -1".
                if (action == 1 && info != null) {
                    // Flag bit 0 selects the slot and bit 1 the pid number, each replaced by -1
                    // when clear; e.g. flags 3 with slot 2 and pid number 4 writes "2 4", while
                    // flags 1 writes "2 -1".
                    int controllerId = (r.flags & (0x1 << 0)) != 0 ? info.getSlot() : -1;
                    int controlledId = (r.flags & (0x1 << 1)) != 0 ? info.getPidNum() : -1;
                    content = String.format(Locale.US, "%d %d", controllerId, controlledId);
                } else {
                    content = "-1 -1";
                }

                SchedController.getInstance().writeSysfs("/sys/rsc/svp/imp_pid", content);
                // Only the first matching rule takes effect; with no match nothing is written.
                break;
            }
        }
    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
    }

    public class PidRuleSet {
        ArrayList<PidRuleSet.PidRule> rules = new ArrayList<>();

        /**
         * Duplicates are appended rather than merged.
         */
        public void addRule(String pkgName, int fps, int quality, int flags) {
            synchronized (pidRules) {
                if (rules == null) {
                    rules = new ArrayList<>();
                }
                rules.add(new PidRuleSet.PidRule(pkgName, fps, quality, flags));
            }
        }

        public void clearRules() {
            synchronized (pidRules) {
                rules.clear();
            }
        }

        public class PidRule {
            public String packageName;
            public int uid;
            public int pid;
            public int flags;

            public PidRule(String packageName, int uid, int pid, int flags) {
                this.packageName = packageName;
                this.uid = uid;
                this.pid = pid;
                this.flags = flags;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                PidRule pidRule = (PidRule) o;

                // Flags take no part in equality, so two rules that differ only in flags compare
                // equal.
                return uid == pidRule.uid
                        && pid == pidRule.pid
                        && packageName.equals(pidRule.packageName);
            }
        }
    }
}
