/*
 * Base for stores of key/value pairs, each tied to a policy group, plus a default group; adding
 * and clearing both lock on a shared object.
 */
package app.policy;

import com.vivo.garlavex.modules.sched.config.GameMultiWinConfigBean.Configs.PolicyDefine.PolicyGroup;

import java.util.ArrayList;

public abstract class PolicyGroupStore {
    public static class PolicyEntry {
        public String key;
        public String value;
        public PolicyGroup group;
    }

    protected ArrayList<PolicyEntry> entries = new ArrayList<>();
    protected PolicyGroup defaultGroup = null;
    protected final Object lock = new Object();

    /**
     * Entries with any null argument are dropped silently, and duplicate keys are not checked.
     */
    public void addEntry(String key, String value, PolicyGroup grp) {
        synchronized (lock) {
            if (key != null && value != null && grp != null) {
                PolicyEntry entry = new PolicyEntry();
                entry.key = key;
                entry.value = value;
                entry.group = grp;
                entries.add(entry);
            }
        }
    }

    public void clearEntries() {
        synchronized (lock) {
            entries.clear();
        }
    }
}
