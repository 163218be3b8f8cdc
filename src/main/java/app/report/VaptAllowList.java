/*
 * Keeps the process-wide list of packages allowed to use VaPT. parseConfig builds it from a
 * '|'-separated config string, and isPackageAllowed queries it. Entries ending in '*' become
 * prefixes, and a lone '*' allows every package. Any other entry is an exact name. Two launcher
 * packages are excluded, and the exclusion wins over every other rule. All reads and writes of the
 * lists go through lock. enabled becomes true once any exact or prefix entry exists, and clear
 * turns it off again.
 */
package app.report;

import android.text.TextUtils;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class VaptAllowList {

    /**
     * Exact package names. Repeated parseConfig calls append, so duplicates are kept, and contains
     * is a linear scan.
     */
    private final ArrayList exactPackages;

    private final ArrayList excludedPackages;

    /**
     * Prefixes stored with their trailing '*' removed, or the single entry "*" meaning allow all.
     */
    private final Set wildcardPackages;

    private final Object lock;

    private static abstract class SingletonHolder {
        private static final VaptAllowList INSTANCE = new VaptAllowList();

        static VaptAllowList getInstance() {
            return SingletonHolder.INSTANCE;
        }
    }

    private VaptAllowList() {
        this.exactPackages = new ArrayList();
        this.wildcardPackages = new HashSet();
        this.excludedPackages = new ArrayList();
        this.lock = new Object();
        this.enabled = false;
        // Exclusions are added only here and clear leaves them in place, so they apply for the
        // life of the process.
        this.excludedPackages.add("com.bbk.launcher2");
        this.excludedPackages.add("com.android.launcher3");
    }

    public static VaptAllowList getInstance() {
        return SingletonHolder.getInstance();
    }


    /**
     * False until parseConfig has stored at least one entry. While it is false, isPackageAllowed
     * rejects every package.
     */
    private boolean enabled;

    public void clear() {
        synchronized (this.lock) {
            this.exactPackages.clear();
            this.wildcardPackages.clear();
            this.enabled = false;
        }
    }

    /**
     * Checks run in a fixed order: empty name, disabled list, exclusion, global "*", exact name,
     * then prefix. Example: after parsing "com.netease.dfjs.*", the prefix "com.netease.dfjs." is
     * stored, so "com.netease.dfjs.mi" returns true, while "com.bbk.launcher2" stays false even
     * under "*".
     */
    public boolean isPackageAllowed(String pkg) {
        if (StringUtils.isEmpty(pkg)) {
            return false;
        }
        if (!this.enabled) {
            return false;
        }
        synchronized (this.lock) {
            if (this.excludedPackages.contains(pkg)) {
                return false;
            }

            // A lone "*" admits every package not excluded above, without checking the exact or
            // prefix lists.
            if (this.wildcardPackages.contains("*")) {
                return true;
            }

            if (this.exactPackages.contains(pkg)) {
                return true;
            }

            Iterator iter = this.wildcardPackages.iterator();
            while (iter.hasNext()) {
                if (pkg.startsWith((String) iter.next())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Entries are added only when value is exactly "1". Each call adds to what earlier calls
     * stored. The return value reflects the whole list, so a call that adds nothing still returns
     * true once an earlier call enabled it.
     */
    public boolean parseConfig(String name, String value) {
        synchronized (this.lock) {
            if (!TextUtils.isEmpty(name)) {
                if (TextUtils.equals("1", value)) {
                    // Example: "a.b|c.*|*||" yields the exact entry "a.b", the prefix "c.", and
                    // the global "*". The empty segments are skipped by the isEmpty check.
                    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
                    splitter.setString(name);
                    Iterator iterator = splitter.iterator();
                    while (iterator.hasNext()) {
                        String pkg = (String) iterator.next();
                        if (!TextUtils.isEmpty(pkg)) {
                            if (pkg.endsWith("*")) {
                                if (pkg.length() > 1) {
                                    this.wildcardPackages.add(pkg.substring(0, pkg.length() - 1));
                                } else {
                                    this.wildcardPackages.add("*");
                                }
                            } else {
                                this.exactPackages.add(pkg);
                            }
                        }
                    }
                }
            }
            // This only ever switches enabled on. Only clear sets it back to false.
            if (this.exactPackages.size() > 0 || this.wildcardPackages.size() > 0) {
                this.enabled = true;
            }
            return this.enabled;
        }
    }
}
