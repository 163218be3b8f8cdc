/*
 * Wraps one app-private SharedPreferences file, opened by name when constructed, for reading and
 * writing long values.
 */
package app.fileio;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private SharedPreferences prefs;

    public PrefsStore(Context context, String pre_name) {
        prefs = context.getSharedPreferences(pre_name, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * With commitNow the edit is written synchronously through commit(), blocking the caller.
     * Otherwise apply() queues the disk write, and the new value is visible to getLong at once.
     */
    public void putLong2(String key, long value, boolean commitNow) {
        SharedPreferences.Editor edit = prefs.edit().putLong(key, value);
        if (commitNow) {
            edit.commit();
        } else {
            edit.apply();
        }
    }
}
