/*
 * Holds a process-wide list of substrings, and contains reports whether a target includes any of
 * them. Every access to the list synchronizes on the singleton, so add, clear and contains may be
 * called from different threads.
 */
package filter;

import java.util.ArrayList;

import app.util.StringUtils;

public class StringFilter {
    private static final StringFilter instance = new StringFilter();

    private final ArrayList items = new ArrayList();

    private StringFilter() { }

    public static StringFilter getInstance() { return instance; }

    public void clear() {
        synchronized (this) {
            items.clear();
        }
    }

    /**
     * This is a linear scan where the first hit wins: the item "game" matches the target
     * "com.example.game.play". A null or empty target returns false. Because add rejects empty
     * items, no stored item can match every target.
     */
    public boolean contains(String target) {
        if (StringUtils.isEmpty(target)) return false;
        synchronized (this) {
            for (int i = 0; i < items.size(); i++) {
                if (target.contains((String) items.get(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    public void add(String item) {
        if (!StringUtils.isEmpty(item)) {
            synchronized (this) {
                items.add(item);
            }
        }
    }
}
