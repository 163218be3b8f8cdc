/*
 * Holds the process-wide refresh-rate policy in static tables: the display's supported rates read
 * at class load, a private subset taken from a system property, list rates per package, per-name
 * rates per game, fps groups, aliases, name prefixes, and fps and mode values per pid.
 * Configuration code fills the tables with the add and put methods and empties them with the clear
 * methods. Package lookups try the exact name, then a stored prefix, then the "*" entry.
 * findClosestRate and chooseRate turn a wanted fps into a rate the panel supports, treating rates
 * within a tolerance as equal, and each stored pid value notifies the registered RateListeners.
 */
package app.fps;

import android.hardware.display.DisplayManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.view.Display;

import app.base.BaseApplication;
import app.config.CommonGameManager;
import app.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RefreshRatePolicy {

    /**
     * LTPO prefix matching is possible only on promotion devices, and there the property defaults
     * to on.
     */
    private static final boolean ltpoEnabled = DeviceInfo.isPromotion ? SystemProperties.getBoolean("persist.debug.rms.game_enable_ltpo", true) : false;
    /**
     * Stays -1 if no display modes can be read; otherwise it is the lowest supported rate, but at
     * least 60.
     */
    private static int defaultFps = -1;
    private static boolean dynamicFpsEnabled = SystemProperties.getBoolean("persist.debug.rms.game_use_dynamic_fps", false);
    /**
     * Rounded supported rates in ascending order; modes that share a rate add duplicates.
     */
    private static final ArrayList<Integer> supportedRates = new ArrayList<>();
    /**
     * Rates from persist.sys.private_fps that the display supports; findClosestRate and
     * findMultipleRate skip them unless asked not to.
     */
    private static final ArrayList<Integer> privateFps = new ArrayList<>();
    /**
     * Game package to a map from name to fps, filled by putAppRates.
     */
    private static final HashMap<String, HashMap<String, Integer>> appRateMap = new HashMap<>();
    /**
     * Package name or prefix to fps, filled by addListRates; an empty rate string stores 0.
     */
    private static final ArrayMap<String, Integer> listRates = new ArrayMap<>();
    /**
     * A pid with no entry reads back as -1 through getPidFps and getPidMode.
     */
    private static final SparseArray<Integer> pidFps = new SparseArray<>();
    private static final SparseArray<Integer> pidMode = new SparseArray<>();
    private static final ArrayList<RateListener> listeners = new ArrayList<>();
    private static final ArrayMap<String, String> aliasMap = new ArrayMap<>();
    private static final ArrayList<String> namePrefixes = new ArrayList<>();
    /**
     * Highest rounded rate, or -1 if the modes could not be read.
     */
    private static int maxFps = -1;
    /**
     * Keyed by the fps as a string; each list holds package prefixes.
     */
    public static final HashMap<String, ArrayList<String>> fpsGroups = new HashMap<>();

    static {
        DisplayManager mgr = BaseApplication.getDisplayManager();
        if (mgr != null) {
            Display dpy = mgr.getDisplay(Display.DEFAULT_DISPLAY);
            if (dpy != null) {
                Display.Mode[] modes = dpy.getSupportedModes();
                if (modes != null) {
                    int maxFps = Integer.MIN_VALUE;
                    int minFps = Integer.MAX_VALUE;
                    for (Display.Mode mode : modes) {
                        int hz = roundRefreshRate(mode.getRefreshRate());
                        supportedRates.add(hz);
                        if (hz > maxFps) {
                            maxFps = hz;
                        }
                        if (hz < minFps) {
                            minFps = hz;
                        }
                    }
                    RefreshRatePolicy.maxFps = maxFps;
                    defaultFps = Math.max(minFps, 60);
                }
                // Sorting ascending makes findClosestRate and findMultipleRate scan from the
                // lowest rate.
                Collections.sort(RefreshRatePolicy.supportedRates, new Comparator<Integer>() {
                    public int compare(Integer o1, Integer o2) {
                        return o1 - o2;
                    }
                });
            }
        }
        String fpsStr = SystemProperties.get("persist.sys.private_fps", "");
        if (!TextUtils.isEmpty(fpsStr)) {
            // Values are separated by '_', for example "90_144"; the first non-number stops
            // parsing and keeps the rates already added.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('_');
            splitter.setString(fpsStr);
            try {
                for (String s : splitter) {
                    int fps = Integer.valueOf(s);
                    if (supportedRates.contains(fps)) {
                        privateFps.add(fps);
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    public static int roundRefreshRate(float refreshRate) {
        // Adding 0.2 before truncating absorbs slightly low reported rates: 59.94 becomes 60,
        // 119.88 becomes 120, and 90.0 stays 90.
        return (int) (refreshRate + 0.2f);
    }

    // 1000 stands for the highest supported rate, -1000 for the lowest one
    public static int resolveRate(int flag) {
        // Other values pass through unchanged; both special values resolve to -1 if the display
        // modes could not be read.
        int res = flag;
        if (res == 1000) {
            res = getMaxFps();
        }
        if (res == -1000) {
            res = defaultFps;
        }
        return res;
    }

    public static void putPidFps(int pid, int fps) {
        synchronized (pidFps) {
            pidFps.put(pid, fps);
        }
        // Listeners are called after the pidFps lock is released.
        notifyListeners(pid);
    }

    public static boolean matchesFpsGroup(String pkg, int fps) {
        synchronized (fpsGroups) {
            // Only private rates can have groups; the package matches if it starts with any prefix
            // listed under the rate's string key.
            if (isPrivateFps(fps) && !fpsGroups.isEmpty() && fpsGroups.containsKey(Integer.toString(fps))) {
                for (String group : fpsGroups.get(Integer.toString(fps))) {
                    if (pkg.startsWith(group)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static boolean isNamePrefixAllowed(String pkg, int mode) {
        boolean z = false;
        // Prefixes are consulted only when LTPO is enabled and isOpenedState is true for the mode.
        if (ltpoEnabled && DeviceStateMonitor.isOpenedState(mode)) {
            synchronized (namePrefixes) {
                for (String prefix : namePrefixes) {
                    if (pkg.startsWith(prefix)) {
                        z = true;
                        break;
                    }
                }
            }
        }
        return z;
    }

    public static boolean isSupportedRate(int fps) {
        // 1 is always accepted; otherwise the rate must be supported exactly or closely, so 61
        // matches a supported 60 and 143 matches 144.
        if (fps == 1) {
            return true;
        }
        if (supportedRates.contains(fps)) {
            return true;
        }
        for (Integer rate : supportedRates) {
            if (isCloseRate(rate, fps)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRateStringSupported(String str) {
        boolean z = false;
        if ("*".equals(str)) {
            return true;
        }
        // Any non-numeric string other than "*" yields false.
        try {
            z = isSupportedRate(Integer.parseInt(str));
        } catch (NumberFormatException ignore) {
        }
        return z;
    }

    public static boolean isPrivateFps(int fps) {
        if (privateFps.isEmpty()) {
            return false;
        }
        return privateFps.contains(fps);
    }

    public static boolean isCloseRate(int lower, int higher) {
        // The tolerance is 1 Hz when the first argument is below 60 and 4 Hz otherwise, so
        // isCloseRate(48, 50) is false but isCloseRate(120, 124) is true.
        return Math.abs(lower - higher) <= (lower < 60 ? 1 : 4);
    }

    public static boolean isInAliasMap(String pkg, int tgt) {
        boolean ret = false;
        // Only the presence of the key matters, and only for a private target rate.
        if (isPrivateFps(tgt)) {
            synchronized (aliasMap) {
                if (aliasMap.containsKey(pkg)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    private static void notifyListeners(int pid) {
        ArrayList<RateListener> copy;
        synchronized (listeners) {
            // Listeners run on a snapshot taken under the lock, so one can register further
            // listeners without affecting the current round.
            copy = new ArrayList<>(listeners);
        }
        for (RateListener listener : copy) {
            listener.onRateChanged(pid);
        }
    }

    public static void removePidFps(int pid) {
        synchronized (pidFps) {
            pidFps.remove(pid);
        }
    }

    public static void removePidMode(int pid) {
        synchronized (pidMode) {
            pidMode.remove(pid);
        }
    }

    public static void setDynamicFps(boolean enable) {
        if (dynamicFpsEnabled != enable) {
            dynamicFpsEnabled = enable;
        }
    }

    public static boolean isDynamicFpsEnabled() {
        return dynamicFpsEnabled;
    }

    public static void putPidMode(int pid, int mode) {
        synchronized (pidMode) {
            pidMode.put(pid, mode);
        }
        notifyListeners(pid);
    }

    public static void addListRates(String pkg, String rateStr) {
        synchronized (listRates) {
            int fps = 0;
            if (!TextUtils.isEmpty(rateStr)) {
                // A non-numeric rate throws NumberFormatException before anything is stored; an
                // empty one stores 0 for every name.
                fps = Integer.parseInt(rateStr);
            }
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(pkg);
            for (String name : splitter) {
                listRates.put(name.trim(), fps);
            }
        }
    }

    public static void addFpsGroup(String pkg, String fps) {
        // The rate string must parse as an integer or parseInt throws; non-private rates are
        // ignored, and an existing list for the same key is replaced.
        if (isPrivateFps(Integer.parseInt(fps))) {
            ArrayList<String> groups = new ArrayList<>();
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(pkg);
            for (String name : splitter) {
                groups.add(name.trim());
            }
            if (!groups.isEmpty()) {
                synchronized (fpsGroups) {
                    fpsGroups.put(fps, groups);
                }
            }
        }
    }

    public static void putAppRates(ArrayList<String> pkgs, String name, int fps) {
        // The name must be "*" or a supported rate string; 1000 and -1000 in fps are resolved
        // before storing, and packages that are not games are skipped.
        if (isRateStringSupported(name)) {
            fps = resolveRate(fps);
            synchronized (appRateMap) {
                Iterator it = pkgs.iterator();
                while (it.hasNext()) {
                    String pkg = (String) it.next();
                    if (CommonGameManager.getInstance().isGamePackage(pkg)) {
                        HashMap<String, Integer> map = appRateMap.get(pkg);
                        if (map == null) {
                            map = new HashMap<>();
                            appRateMap.put(pkg, map);
                        }
                        map.put(name, fps);
                    }
                }
            }
        }
    }

    public static void addNamePrefixes(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(pkg);
            synchronized (namePrefixes) {
                for (String name : splitter) {
                    // Names are added untrimmed, and repeats are not filtered.
                    namePrefixes.add(name);
                }
            }
        }
    }

    public static void addListener(RateListener l) {
        synchronized (listeners) {
            // A listener that is already present, by equals, is not added again.
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public static void putAlias(String key, String value) {
        synchronized (aliasMap) {
            aliasMap.put(key, value);
        }
    }

    public static void clearRates() {
        synchronized (listRates) {
            listRates.clear();
        }
    }

    public static void clearFpsGroups() {
        synchronized (fpsGroups) {
            fpsGroups.clear();
        }
    }

    public static void clearNamePrefixes() {
        synchronized (namePrefixes) {
            namePrefixes.clear();
        }
    }

    public static void clearAliases() {
        synchronized (aliasMap) {
            aliasMap.clear();
        }
    }

    public static void clearAppRates() {
        synchronized (appRateMap) {
            appRateMap.clear();
        }
    }

    public static int findRate(int fps) {
        return findClosestRate(fps, false);
    }

    public static int findClosestRate(int fps, boolean isPrivate) {
        // Returns the first close rate in ascending order, else the nearest higher rate, else
        // getMaxFps, skipping private rates unless isPrivate is set. With rates 60, 90 and 120,
        // fps 100 matches none closely and gets the nearest higher rate, 120; fps 130 finds
        // nothing higher and gets the maximum.
        int maxGreater = Integer.MAX_VALUE;
        int greaterRateMin = -1;
        for (Integer r : supportedRates) {
            int rate = r;
            if (!isPrivateFps(rate) || isPrivate) {
                if (isCloseRate(rate, fps)) {
                    return rate;
                }
                if (rate > fps) {
                    rate -= fps;
                    if (rate < maxGreater) {
                        maxGreater = rate;
                        greaterRateMin = r;
                    }
                }
            }
        }
        if (greaterRateMin == -1) {
            return getMaxFps();
        }
        return greaterRateMin;
    }

    private static int findMultipleRate(int fps, int divider) {
        for (Integer r : supportedRates) {
            int rate = r;
            // Scans ascending rates that are at least 60 and at least fps, skipping private ones,
            // and returns the first that is close to divider or leaves a remainder of at most 3; 0
            // means none. With 60, 90 and 120, fps 70 and divider 30 give 90.
            if (rate >= 60 && rate >= fps && !isPrivateFps(rate)) {
                if (isCloseRate(divider, rate)) {
                    return rate;
                }
                if (rate % divider <= 3) {
                    return rate;
                }
            }
        }
        return 0;
    }

    public static int getListRate(String pkg) {
        // Lookup order is the exact package, then the first key the package starts with, then "*",
        // else -1.
        synchronized (listRates) {
            Integer fps = listRates.get(pkg);
            if (fps != null) {
                return fps;
            }
            Integer prefixFps = null;
            for (Map.Entry<String, Integer> e : listRates.entrySet()) {
                if (pkg.startsWith(e.getKey())) {
                    prefixFps = e.getValue();
                    break;
                }
            }
            if (prefixFps != null) {
                return prefixFps;
            }
            fps = listRates.get("*");
            if (fps != null) {
                return fps;
            }
            return -1;
        }
    }

    public static int getPidFps(int pid) {
        int i;
        synchronized (pidFps) {
            Integer fps = pidFps.get(pid);
            if (fps == null) {
                i = -1;
            } else {
                i = fps.intValue();
            }
        }
        return i;
    }

    public static int getPidMode(int pid) {
        int i;
        synchronized (pidMode) {
            Integer mode = pidMode.get(pid);
            if (mode == null) {
                i = -1;
            } else {
                i = mode.intValue();
            }
        }
        return i;
    }

    public static int chooseRate(int fps, int current, boolean includePrivate) {
        // fps is used as is only if it is at least 60, an exact multiple of current, and either
        // includePrivate is set or it is a supported non-private rate; current must be nonzero or
        // the modulo throws. Otherwise, with rates 60, 90 and 120 and current 30, fps 45 fails the
        // test and findMultipleRate(45, 30) returns 60.
        if (fps < 60 || fps % current != 0 || !(includePrivate || (!isPrivateFps(fps) && isSupportedRate(fps)))) {
            int ret;
            ret = findMultipleRate(fps, current);
            if (ret != 0) {
                return ret;
            }
            if (fps > current) {
                // ret stays 0 when fps does not exceed current, so control falls through to the
                // fixed defaults of 120 (or the maximum) for current above 60, else 60.
                ret = findMultipleRate(current, current);
            }
            if (ret != 0) {
                return ret;
            }
            if (current > 60) {
                return isSupportedRate(120) ? 120 : getMaxFps();
            } else {
                return 60;
            }
        } else {
            return fps;
        }
    }

    public static int getAppRate(String pkg, String name) {
        synchronized (appRateMap) {
            // An unknown name falls back to the map's "*" entry; the result is -1 when neither
            // exists or no map matches the package.
            HashMap<String, Integer> map = findAppRates(pkg);
            if (map != null) {
                Integer fps = map.get(name);
                if (fps != null) {
                    return fps;
                }
                fps = map.get("*");
                if (fps != null) {
                    return fps;
                }
                return -1;
            }
            return -1;
        }
    }

    private static HashMap<String, Integer> findAppRates(String name) {
        // The caller holds the appRateMap lock; the exact package is tried first, then the first
        // key the package starts with, in HashMap iteration order.
        HashMap<String, Integer> map = appRateMap.get(name);
        if (map != null) {
            return map;
        }
        for (Map.Entry<String, HashMap<String, Integer>> entry : appRateMap.entrySet()) {
            if (name.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static int getMaxFps() {
        return maxFps;
    }

    public static ArrayList<Integer> getSupportedRates() {
        // Returns the live list rather than a copy.
        return supportedRates;
    }

    public static Object getAliasArray() {
        synchronized (aliasMap) {
            // Flattens the map into alternating keys and values, so one alias a→b gives {"a",
            // "b"}; the result is null when the map is empty.
            int size = aliasMap.size() * 2;
            if (size <= 0) {
                return null;
            }
            String[] arr = new String[size];
            int index = 0;
            for (Map.Entry<String, String> en : aliasMap.entrySet()) {
                arr[index] = en.getKey();
                arr[index+1] = en.getValue();
                index += 2;
            }
            return arr;
        }
    }

    public static boolean hasListRates() {
        synchronized (listRates) {
            return !listRates.isEmpty();
        }
    }

    public interface RateListener {
        /**
         * Receives the pid whose fps or mode was just stored.
         */
        void onRateChanged(int i);
    }
}
