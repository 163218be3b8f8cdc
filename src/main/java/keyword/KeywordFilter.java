/*
 * Holds a process-wide list of substrings and tells whether a text contains any of them; every
 * list access is synchronized on the singleton, and input that PackageUtil2.isEmpty rejects is
 * ignored by both add and lookup.
 */
package keyword;

import java.util.ArrayList;

import app.reflect.PackageUtil2;

public class KeywordFilter {

    private final ArrayList<String> keywords = new ArrayList<>();
    private static final KeywordFilter instance = new KeywordFilter();

    private KeywordFilter() {
    }

    public static KeywordFilter getInstance() {
        return instance;
    }

    public void clear() {
        synchronized (this) {
            keywords.clear();
        }
    }

    public boolean containsKeyword(String str) {
        if (PackageUtil2.isEmpty(str)) {
            return false;
        }
        synchronized (this) {
            for (int i = 0; i < keywords.size(); i++) {
                // Substring match, not whole-word: keyword "ad" matches "loading".
                if (str.contains(keywords.get(i))) {
                    return true;
                }
            }
            return false;
        }
    }

    public void addKeyword(String str) {
        if (PackageUtil2.isEmpty(str)) {
            return;
        }
        synchronized (this) {
            keywords.add(str);
        }
    }
}
