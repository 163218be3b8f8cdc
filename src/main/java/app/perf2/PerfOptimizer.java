/*
 * Keeps a lock-guarded table that maps package names or package-name prefixes to integer levels,
 * and copies one bit of one fixed package's level into a system property. putLevels and clear edit
 * the table, and getLevel reads it. init creates a settings observer once the table holds entries,
 * then applies the current state. The observer's apply runs again whenever its settings entry
 * changes, so the property tracks both the table and that setting.
 */
package app.perf2;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.base.BaseApplication;

import com.vivo.garlavex.modules.namelist.NameListManager;

import java.util.Map;

import task.BackgroundThread;

public class PerfOptimizer {
    /**
     * Every method here locks on this map before touching it. Keys may be whole package names or
     * prefixes that getLevel matches against longer names.
     */
    private static final ArrayMap<String, Integer> levelMap = new ArrayMap<String, Integer>();
    private static SettingObserver observer;

    public static int getLevel(String pkg) {
        // When the feature property is false, every package reads as level 0 whatever the table
        // holds.
        if (!SystemProperties.getBoolean("persist.debug.vgt_feature_enabled", true)) {
            return 0;
        }
        synchronized (levelMap) {
            final Integer level = levelMap.get(pkg);
            if (level != null) {
                return level;
            }
            // With no exact key, the first key that is a prefix of pkg wins, in ArrayMap iteration
            // order rather than insertion order. Example: with only "com.a" mapped to 2,
            // "com.a.game" returns 2.
            for (Map.Entry<String, Integer> item : levelMap.entrySet()) {
                if (pkg.startsWith(item.getKey())) {
                    return item.getValue();
                }
            }
        }
        return 0;
    }

    public static void putLevels(String pkgList, String levels) {
        if (TextUtils.isEmpty(levels)) return;
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
        splitter.setString(pkgList);
        final ArrayMap<String, Integer> map = levelMap;
        synchronized (map) {
            for (String pkg : splitter) {
                // Every package in the '|'-separated list gets the same level, parsed from levels,
                // and an existing key is overwritten.
                map.put(pkg, NameListManager.parseIntOrHex(levels));
            }
        }
    }

    public static void clear() {
        synchronized (levelMap) {
            levelMap.clear();
        }
    }

    public static void init() {
        synchronized (levelMap) {
            // The observer is created only when the table has entries, and at most once. apply
            // still runs either way, so an empty table resets the property.
            if (!levelMap.isEmpty()) {
                if (observer == null) {
                    observer = new SettingObserver(BackgroundThread.getHandler());
                }
            }
            SettingObserver.apply();
        }
    }

    private static class SettingObserver extends ContentObserver {
        private static String settingKey = "enabled_performance_optimization";
        private static String propertyKey = "debug.rms.egl_vrs_enabled";
        private static final Uri settingUri = Settings.System.getUriFor(settingKey);

        public SettingObserver(Handler handler) {
            super(handler);
            BaseApplication.addObserver(settingUri, this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (settingUri.equals(uri)) {
                apply();
            }
        }

        public static void apply() {
            synchronized (levelMap) {
                // With no levels at all, the property is forced off without reading the setting.
                if (levelMap.isEmpty()) {
                    SystemProperties.set(propertyKey, "false");
                    return;
                }
            }
            final String allOpenAppList = BaseApplication.getSettingString(settingKey);
            boolean allOpen = false;
            if (allOpenAppList != null) {
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                splitter.setString(allOpenAppList);
                // If any ':'-separated entry of the setting starts with the fixed package name,
                // the property is forced to false.
                for (CharSequence item : splitter) {
                    if (item.toString().startsWith("com.miHoYo.Yuanshen")) {
                        allOpen = true;
                        break;
                    }
                }
            }
            if (allOpen) {
                SystemProperties.set(propertyKey, "false");
            } else {
                int level = getLevel("com.miHoYo.Yuanshen");
                // Only bit 0 of the level matters: level 3 gives "true", level 2 gives "false",
                // and a package missing from the table (level 0) gives "false".
                SystemProperties.set(propertyKey, (level & 1) != 0 ? "true" : "false");
            }
        }
    }
}
