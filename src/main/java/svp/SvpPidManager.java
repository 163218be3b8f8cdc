/*
 * Listens for scene changes, and for scenes with flag bit 1 set writes process ids for a matching
 * rule to /sys/rsc/svp/imp_pid through RscBooster. A rule matches on package name and on values
 * looked up in ProcessStateCache, with -1 in a rule acting as a wildcard. When a rule carries a
 * command name, candidate ids are checked by their shell output first. A hit is written in place
 * of the flag-derived pair. No events arrive until register adds this object to
 * SceneListenerManager.
 */
package svp;

import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.fileio.ShellManager;
import app.game.GameSceneManager;
import app.game.ProcessStateCache;
import app.shell.RscBooster;
import perf.metrics.ProcessInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class SvpPidManager implements SceneListenerManager.SceneListener {
    private static SvpPidManager instance = new SvpPidManager();

    private final RuleList rules = new RuleList();
    /**
     * Joined to a candidate id with "?" to form the command that is used when ShellManager's
     * isKnownPlatform is true.
     */
    private final String data = "jBBHm4IfcOCcUd2joIw6z8B/1K1TOex7kHxHVefLIyiqQsQzMe3WlI8aLuTjg4n+Rp1o5hEcVIDu9N9RVxDqUftlR7X9v7Z43ZuuXU2C5HAAJdJAdoMDmwyL+64kEt6gPdQ64cF+qPNeOFI0em7us+jKAQnLsfgmisbrQ+b5/0APhRKkDnHq549s9aPSWUs3NVe5IWFwWk4BNv5/7+nIAif3rSkwkBQ/rylIgkVRtEwg/XX1iWlFrdwtplJq+sOqCfU5sriEf4hq/JE/l3as/faKcHFG4YT94ls46P4kdEV4i+a1lDnjiWJsSGdFHj9X1b1/GeD/FWa1aMxxEmg7VQ==";

    public static SvpPidManager getInstance() {
        return instance;
    }

    /**
     * Tries process.getLevel() and then process.getUserId() as candidate ids, skipping -1. For
     * each, a command runs through runCommandWithResult, and the first id whose trimmed output
     * contains matchString is returned; otherwise the result is -1. Id 1234 gives "cat
     * /proc/1234/comm" on one platform branch, or data + "?1234" on the other.
     */
    private int findMatchingPid(ProcessInfo process, String matchString) {
        if (process == null || matchString == null) {
            return -1;
        }
        ArrayList ids = new ArrayList();
        ids.add(Integer.valueOf(process.getLevel()));
        ids.add(Integer.valueOf(process.getUserId()));
        Iterator iter = ids.iterator();
        while (iter.hasNext()) {
            int id = ((Integer) iter.next()).intValue();
            if (id != -1) {
                String pidScanCommand = String.format(Locale.US, "cat /proc/%s/comm", Integer.toString(id));
                String pidMatchCommand = String.format(Locale.US, "%s?%s", data, Integer.toString(id));
                String stdOut = ShellManager.getInstance().runCommandWithResult(pidScanCommand, pidMatchCommand);
                if (stdOut != null && stdOut.trim().contains(matchString)) {
                    return id;
                }
            }
        }
        return -1;
    }

    public RuleList getRules() {
        return rules;
    }
    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean scene) {
        // Only scenes with bit 1 set in their flags are handled; all others return without
        // writing.
        if ((scene.getFlags() & 1) != 0) {
            // 1: write the process ids, 0: reset, -1: ignore this scene
            int protect = -1;
            // Scenes 1 and 2 set protect to 1, and scenes 3, 4 and 5 set it to 0. Any other scene
            // leaves it at -1, so nothing is written.
            switch (scene.getScene()) {
                case 1:
                case 2:
                    protect = 1;
                    break;
                case 3:
                case 4:
                case 5:
                    protect = 0;
            }
            if (protect != -1) {
                // The lock is held for the whole scan, so addRule and clearRules can't change the
                // list mid-iteration. Shell commands run by findMatchingPid also execute under
                // this lock, so rule updates wait for them.
                synchronized (rules) {
                    for (RuleList.Rule rule : (ArrayList<RuleList.Rule>) rules.rules) {
                        // Only the first matching rule acts, because each branch below ends the
                        // loop and then returns.
                        if (rule.packageName.equals(pkgName) && (rule.uid == ProcessStateCache.getInstance().getLevel(pid) || rule.uid == -1) && (rule.pid == ProcessStateCache.getInstance().getFlag(pid) || rule.pid == -1)) {
                            ProcessInfo process = GameSceneManager.getInstance().getGameProcess(pid);
                            if (rule.cmdName != null && protect == 1 && process != null) {
                                int targetPid = findMatchingPid(process, rule.cmdName);
                                if (targetPid != -1) {
                                    // A targetPid of 4321 writes "4321 -1".
                                    RscBooster.getInstance().echoToFile("/sys/rsc/svp/imp_pid", String.format(Locale.US, "%d -1", Integer.valueOf(targetPid)));
                                    // The break leaves the loop and reaches the return after it,
                                    // so this is the only write for the event.
                                    break;
                                }
                            }
                            // "-1 -1" is written for protect 0, or when the game process is
                            // unknown. When a command name is set but no id matched, the code
                            // falls through to the flag-derived pair.
                            String newPid = "-1 -1";
                            if (protect == 1 && process != null) {
                                int pidRule = -1;
                                int uidRule = -1;
                                // Flags bit 1 puts the process level first and bit 2 puts the user
                                // id second. Flags 3 with level 100 and user id 200 write "100
                                // 200", and flags 2 writes "-1 200".
                                if ((rule.flags & 1) != 0) {
                                    pidRule = process.getLevel();
                                }
                                if ((rule.flags & 2) != 0) {
                                    uidRule = process.getUserId();
                                }
                                newPid = String.format(Locale.US, "%d %d", Integer.valueOf(pidRule), Integer.valueOf(uidRule));
                            }
                            RscBooster.getInstance().echoToFile("/sys/rsc/svp/imp_pid", newPid);
                            return;
                        }
                    }
                    // No rule matched, so nothing is written.
                    return;
                }
            }
        }
    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
    }

    /**
     * Its rules list is package-visible and read directly by onSceneChanged. Both sides lock on
     * this RuleList instance, which is what SvpPidManager.this.rules refers to.
     */
    public class RuleList {
        ArrayList rules = new ArrayList();

        public void addRule(String packageName, int uid, int pid, int flags, String cmdName) {
            synchronized (SvpPidManager.this.rules) {
                if (rules == null) {
                    rules = new ArrayList();
                }
                Rule rule = new Rule(packageName, uid, pid, flags, cmdName);
                rules.add(rule);
            }
        }

        public void clearRules() {
            synchronized (SvpPidManager.this.rules) {
                rules.clear();
            }
        }

        public class Rule {
            public String packageName;
            public int uid;
            public int pid;
            public int flags;
            public String cmdName;

            public Rule(String packageName, int uid, int pid, int flags, String cmdName) {
                this.packageName = packageName;
                this.uid = uid;
                this.pid = pid;
                this.flags = flags;
                this.cmdName = cmdName;
            }

            /**
             * Compares only uid, pid and packageName, ignoring flags and cmdName. addRule does not
             * consult it, so equal rules can both be stored, and the earlier one in list order
             * wins in onSceneChanged.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Rule rule = (Rule) o;
                return uid == rule.uid && pid == rule.pid && packageName.equals(rule.packageName);
            }
        }
    }
}
