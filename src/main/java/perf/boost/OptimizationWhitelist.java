/*
 * Keeps a map from package names or prefixes to integer flags and drives a system property from
 * it. registerPackages fills the map, getBatteryManager empties it, lookupBoost reads it, and
 * getContext creates the settings observer once the map has entries and then applies the current
 * state. Every access to the map synchronizes on the map itself.
 */
package perf.boost;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.BaseApplication;
import app.thread.BackgroundThread;
import com.vivo.garlavex.modules.namelist.NameListConfigApplier;

import java.util.Map;
import java.util.Set;

public abstract class OptimizationWhitelist {
    private static OptimizationSettingsObserver observer;
    /**
     * Keys are package names, used both for exact lookup and as prefixes; values are the parsed
     * flag integers.
     */
    private static final ArrayMap boostMap = new ArrayMap();

    static ArrayMap getBoostMap() {
        return boostMap;
    }

    // 查询包名对应的优化标志位，支持前缀匹配
    public static int lookupBoost(String pkg) {
        boolean featureEnabled = SystemProperties.getBoolean("persist.debug.vgt_feature_enabled", true);
        if (!featureEnabled) {
            return 0;
        }
        synchronized (boostMap) {
            // An exact match wins; otherwise the first key, in the map's iteration order, that
            // prefixes pkg is used, so registering com.a gives com.a.b the same flags.
            Integer val = (Integer) boostMap.get(pkg);
            if (val == null) {
                for (Map.Entry e : (Set<Map.Entry>) boostMap.entrySet()) {
                    if (pkg.startsWith((String) e.getKey())) {
                        return ((Integer) e.getValue()).intValue();
                    }
                }
                return 0;
            }
            return val.intValue();
        }
    }

    // 注册白名单包名及其优化标志位（支持 '|' 分隔多个包名）
    public static void registerPackages(String pkgs, String flags) {
        if (TextUtils.isEmpty(flags)) {
            return;
        }
        // Every '|' separated name gets the same flags, replacing any earlier value for that name.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
        splitter.setString(pkgs);
        synchronized (boostMap) {
            for (String pkg : splitter) {
                boostMap.put(pkg, NameListConfigApplier.parseIntOrHex(flags));
            }
        }
    }

    // 清空白名单包名
    public static void getBatteryManager() {
        synchronized (boostMap) {
            boostMap.clear();
        }
    }

    // 注册全局开关变化监听器并初始开关状态
    public static void getContext() {
        synchronized (boostMap) {
            // The observer is made at most once and only after some package is registered; the
            // state is applied on every call, including when the map is empty.
            if (!boostMap.isEmpty() && observer == null) {
                observer = new OptimizationSettingsObserver(BackgroundThread.getHandler());
            }
            OptimizationSettingsObserver.applyBoostState();
        }
    }

    // 内部类：监听 Settings.System 中 "enabled_performance_optimization" 的变化，
    // 同步更新系统属性 "debug.rms.egl_vrs_enabled"（VRS 功能开关）
    private static class OptimizationSettingsObserver extends ContentObserver {
        private static String settingKey = "enabled_performance_optimization";
        private static String vrsProperty = "debug.rms.egl_vrs_enabled";
        private static final Uri settingUri = Settings.System.getUriFor("enabled_performance_optimization");

        public OptimizationSettingsObserver(Handler handler) {
            super(handler);
            BaseApplication.registerObserver(settingUri, this);
        }

        public static void applyBoostState() {
            // An empty map turns the property off whatever the setting holds.
            synchronized (OptimizationWhitelist.getBoostMap()) {
                if (OptimizationWhitelist.getBoostMap().isEmpty()) {
                    SystemProperties.set(vrsProperty, "false");
                    return;
                }
            }
            String opt = BaseApplication.getSystemSettingString(settingKey);
            if (opt != null) {
                // The setting is read as ':' separated entries; any entry starting with the
                // hard-coded package name turns the property off.
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                splitter.setString(opt);
                for (String s : splitter) {
                    if (s.startsWith("com.miHoYo.Yuanshen")) {
                        // 如果包含原神，关闭 VRS 功能
                        SystemProperties.set(vrsProperty, "false");
                        return;
                    }
                }
            }

            // lookupBoost returns 0 when the debug feature property is false, which also turns the
            // property off.
            int flags = OptimizationWhitelist.lookupBoost("com.miHoYo.Yuanshen");
            // flags & 1 为开启 VRS
            SystemProperties.set(vrsProperty, (flags & 1) != 0 ? "true" : "false");
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Only changes to the watched setting re-apply the state.
            if (settingUri.equals(uri)) {
                applyBoostState();
            }
        }
    }
}
