/*
 * Keeps process-wide refresh-rate policy as static state: the display's supported rates, read once
 * at class load, plus package lists and rule maps filled from '|'-separated strings, and per-pid
 * overrides. The put, add and set methods load configuration, and the get and is methods answer
 * lookups by exact or prefix package match. chooseRefreshRate and findClosestRate map a requested
 * rate onto the supported set. Each collection is locked on itself while used, and override writes
 * notify registered RateChangeListeners with the pid. Supported rates listed in
 * persist.sys.private_fps count as private and are skipped by several of the selection methods.
 */
package app.fps;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import app.BaseApplication;
import app.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public abstract class RefreshRateManager {
  /**
   * Read from a system property at class load and changed only through setDynamicFpsEnabled.
   */
  private static boolean dynamicFpsEnabled;
  private static final ArrayList<RateChangeListener> rateListeners =
      new ArrayList<RateChangeListener>();
  private static final ArrayMap<String, String> pkgConfigs =
      new ArrayMap<String, String>();
  private static final ArrayList<String> dynamicPkgs = new ArrayList<String>();
  private static final ArrayList<String> highRatePkgs = new ArrayList<String>();
  private static final HashMap<String, String> pkgValues =
      new HashMap<String, String>();
  private static final ArrayList<String> blockedPkgs = new ArrayList<String>();
  /**
   * Keyed by the rate string passed to putRateGroup, each value holding the package prefixes for
   * that private rate.
   */
  public static final HashMap<String, ArrayList<String>> rateGroups =
      new HashMap<String, ArrayList<String>>();
  private static final SparseArray<Integer> fpsOverrides =
      new SparseArray<Integer>();
  private static final SparseArray<Integer> secondaryFpsOverrides =
      new SparseArray<Integer>();
  private static final ArrayMap<String, Integer> pkgRateLimits =
      new ArrayMap<String, Integer>();
  /**
   * Both stay -1 when no display modes can be read, so resolveRate then yields -1 for the 1000 and
   * -1000 markers.
   */
  private static int minRate = -1;
  private static int maxRate = -1;
  private static final ArrayList<Integer> supportedRates =
      new ArrayList<Integer>();
  private static final ArrayList<Integer> privateFps =
      new ArrayList<Integer>();
  private static final HashMap<String, HashMap<String, Integer>> appFpsMap =
      new HashMap<String, HashMap<String, Integer>>();
  /**
   * Computed once at class load, so later property changes have no effect until the process
   * restarts.
   */
  private static final boolean ltpoEnabled;

  static {
    var service = BaseApplication.getDisplayManager();
    if (service != null) {
      final var disp = service.getDisplay(0);
      if (disp != null) {
        var modes = disp.getSupportedModes();
        if (modes != null) {
          // Each mode's rounded rate is added, so modes that differ only in resolution add the
          // same rate more than once.
          int max = Integer.MIN_VALUE;
          int min = Integer.MAX_VALUE;
          for (var mode : modes) {
            var i = roundRefreshRate(mode.getRefreshRate());
            supportedRates.add(i);
            if (i > max) {
              max = i;
            }
            if (i < min) {
              min = i;
            }
          }
          maxRate = max;
          // The lowest reported rate is raised to 60, so a display offering 30, 60 and 120 gets
          // minRate 60 and maxRate 120.
          minRate = Math.max(min, 60);
        }
        // Ascending order matters: findClosestRate and findHighMultipleRate return the first match
        // they meet, which is then the lowest.
        Collections.sort(supportedRates, new Comparator<Integer>() {
          @Override
          public int compare(Integer id1, Integer id2) {
            return id1 - id2;
          }
        });
      }
    }

    // Private rates are '_'-separated and kept only when the display supports them
    String prop = SystemProperties.get("persist.sys.private_fps", "");
    if (!TextUtils.isEmpty(prop)) {
      var splitter =
          new TextUtils.SimpleStringSplitter('_');
      splitter.setString(prop);
      // One unparsable entry ends the loop, but rates added before it are kept; with "144_abc_165"
      // and 144 supported, only 144 is stored.
      try {
        for (var ss : splitter) {
          var i = Integer.valueOf(ss);
          if (supportedRates.contains(i)) {
            privateFps.add(i);
          }
        }
      } catch (Exception ignored) {
      }
    }

    dynamicFpsEnabled = SystemProperties.getBoolean("persist.debug.rms.game_use_dynamic_fps", false);
    // LTPO handling needs both the device flag and the property, which defaults to true.
    ltpoEnabled =
        DeviceInfo.promotionEnabled
            && SystemProperties.getBoolean("persist.debug.rms.game_enable_ltpo", true);
  }

  /**
   * Each '|'-separated package, trimmed, gets the same limit. An empty rate string stores 0, and a
   * non-numeric one throws NumberFormatException before anything is stored.
   */
  public static void putPkgRate(String pkgs, String rateStr) {
    synchronized (pkgRateLimits) {
      var fps = !TextUtils.isEmpty(rateStr) ? Integer.parseInt(rateStr) : 0;
      var splitter = new TextUtils.SimpleStringSplitter('|');
      splitter.setString(pkgs);
      for (var ss : splitter) {
        pkgRateLimits.put(ss.trim(), fps);
      }
    }
  }

  /**
   * True only when the given rate is private and the exact package name has an entry from
   * putPkgConfig.
   */
  public static boolean isPkgConfigured(String pkgName, int privateFps) {
    if (isPrivateRate(privateFps)) {
      synchronized (pkgConfigs) {
        if (pkgConfigs.containsKey(pkgName)) {
          return true;
        }
      }
    }
    return false;
  }

  // Flattened key/value pairs, or null when empty
  public static Object getPkgConfigs() {
    // The array is built while the lock is held, so callers get a snapshot with keys at even
    // indexes and values at odd ones.
    synchronized (pkgConfigs) {
      int i = 0;
      final String[] strings = new String[pkgConfigs.size() * 2];
      if (strings.length <= 0) {
        return null;
      }
      for (var entry : pkgConfigs.entrySet()) {
        strings[i++] = entry.getKey();
        strings[i++] = entry.getValue();
      }
      return strings;
    }
  }

  public static String getPkgValue(String mPkg) {
    synchronized (pkgValues) {
      return pkgValues.get(mPkg);
    }
  }

  /**
   * Returns the live sorted list itself, not a copy.
   */
  public static ArrayList getSupportedRates() {
    return supportedRates;
  }

  // 1000 stands for the highest supported rate, -1000 for the lowest
  public static int resolveRate(int fps) {
    if (fps == 1000) {
      fps = maxRate;
    }
    return (fps == -1000) ? minRate : fps;
  }

  /**
   * Listeners are notified after the lock is released. The matching remove methods notify no one.
   */
  public static void putFpsOverride(int pid, int rate) {
    synchronized (fpsOverrides) {
      fpsOverrides.put(pid, rate);
    }
    notifyListeners(pid);
  }

  public static void putSecondaryOverride(int pid, int rate) {
    synchronized (secondaryFpsOverrides) {
      secondaryFpsOverrides.put(pid, rate);
    }
    notifyListeners(pid);
  }

  public static void removeFpsOverride(int pid) {
    synchronized (fpsOverrides) {
      fpsOverrides.remove(pid);
    }
  }

  public static void removeSecondaryOverride(int pid) {
    synchronized (secondaryFpsOverrides) {
      secondaryFpsOverrides.remove(pid);
    }
  }

  /**
   * Listeners are copied under the lock and called outside it, so a callback can register another
   * listener without blocking on rateListeners or changing the list mid-iteration.
   */
  private static void notifyListeners(int pid) {
    ArrayList<RateChangeListener> listenersCopy;
    synchronized (rateListeners) {
      listenersCopy = new ArrayList<RateChangeListener>(rateListeners);
    }
    for (var listener : listenersCopy) {
      listener.onRateChanged(pid);
    }
  }

  /**
   * Every listed package, trimmed, maps to the same value, and a later call overwrites earlier
   * entries for the same names.
   */
  public static void putPkgValue(String pkgs, String rateType) {
    synchronized (pkgValues) {
      var splitter =
          new TextUtils.SimpleStringSplitter('|');
      splitter.setString(pkgs);
      for (var ss : splitter) {
        pkgValues.put(ss.trim(), rateType);
      }
    }
  }

  /**
   * Groups are kept only for private rates, and an empty package string stores nothing. A second
   * call for the same rate string replaces the earlier group.
   */
  public static void putRateGroup(String pkgs, String rate) {
    var fps = Integer.parseInt(rate);
    if (isPrivateRate(fps)) {
      var plist = new ArrayList<String>();
      var splitter =
          new TextUtils.SimpleStringSplitter('|');
      splitter.setString(pkgs);
      for (var ss : splitter) {
        plist.add(ss.trim());
      }
      if (!plist.isEmpty()) {
        synchronized (rateGroups) {
          rateGroups.put(rate, plist);
        }
      }
    }
  }

  /**
   * Matches by prefix, looking up the group by the rate's decimal string, so rate 144 finds the
   * group stored under "144".
   */
  public static boolean matchesRateGroup(String pkg, int rate) {
    synchronized (rateGroups) {
      if (isPrivateRate(rate) && !rateGroups.isEmpty()) {
        var groupRate = Integer.toString(rate);
        if (rateGroups.containsKey(groupRate)) {
          for (var pn : rateGroups.get(groupRate)) {
            if (pkg.startsWith(pn)) {
              return true;
            }
          }
        }
      }
      return false;
    }
  }

  /**
   * Rules are skipped unless rateStr is "*" or near a supported rate. The stored value is
   * resolveRate(rate), so passing 1000 stores maxRate under rateStr for each package.
   */
  public static void putRateRules(
      ArrayList<String> pkgs, String rateStr, int rate) {
    var fps = resolveRate(rate);
    var isSupported = isSupportedRateString(rateStr);
    if (isSupported) {
      synchronized (appFpsMap) {
        for (var pkg : pkgs) {
          var rateMap = appFpsMap.get(pkg);
          if (rateMap == null) {
            rateMap = new HashMap<String, Integer>();
            appFpsMap.put(pkg, rateMap);
          }
          rateMap.put(rateStr, fps);
        }
      }
    }
  }

  /**
   * Entries are stored untrimmed, and repeats are kept.
   */
  public static void addDynamicPkgs(String pkgs) {
    if (!TextUtils.isEmpty(pkgs)) {
      var splitter =
          new TextUtils.SimpleStringSplitter('|');
      splitter.setString(pkgs);
      synchronized (dynamicPkgs) {
        for (var ss : splitter) {
          dynamicPkgs.add(ss);
        }
      }
    }
  }

  /**
   * Answers true only on LTPO-enabled devices whose fold state counts as folded, and then only by
   * prefix match against the dynamic list.
   */
  public static boolean isDynamicPkg(String pkg, int foldState) {
    if (ltpoEnabled && DeviceStateTracker.isFolded(foldState)) {
      synchronized (dynamicPkgs) {
        for (var pkgName : dynamicPkgs) {
          if (pkg.startsWith(pkgName)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static boolean isDynamicFpsEnabled() {
    return dynamicFpsEnabled;
  }

  public static void setDynamicFpsEnabled(boolean enabled) {
    if (dynamicFpsEnabled != enabled) {
      dynamicFpsEnabled = enabled;
    }
  }

  /**
   * A listener already present by equals is not added again.
   */
  public static void addRateListener(RateChangeListener listener) {
    synchronized (rateListeners) {
      if (!rateListeners.contains(listener)) {
        rateListeners.add(listener);
      }
    }
  }

  /**
   * As with the dynamic list, entries are not trimmed and duplicates stay.
   */
  public static void addHighRatePkgs(String pkgs) {
    if (!TextUtils.isEmpty(pkgs)) {
      var splitter =
          new TextUtils.SimpleStringSplitter('|');
      splitter.setString(pkgs);
      synchronized (highRatePkgs) {
        for (var ss : splitter) {
          highRatePkgs.add(ss);
        }
      }
    }
  }

  public static boolean isHighRatePkg(String pkg) {
    synchronized (highRatePkgs) {
      for (var pn : highRatePkgs) {
        if (pkg.startsWith(pn)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Unlike the other package checks, this needs an exact name match.
   */
  public static boolean isBlockedPkg(String pkg) {
    synchronized (blockedPkgs) {
      return blockedPkgs.contains(pkg);
    }
  }

  /**
   * Replaces the whole list instead of appending to it.
   */
  public static void setBlockedPkgs(String pkgs) {
    synchronized (blockedPkgs) {
      blockedPkgs.clear();
      var splitter =
          new TextUtils.SimpleStringSplitter('|');
      splitter.setString(pkgs);
      for (var ss : splitter) {
        blockedPkgs.add(ss.trim());
      }
    }
  }

  /**
   * privateFps is filled only during class initialisation, so it is read here without a lock.
   */
  public static boolean isPrivateRate(int fps) {
    if (privateFps.isEmpty()) {
      return false;
    }
    return privateFps.contains(fps);
  }

  /**
   * Tolerance is 1 below 60 and 4 from 60 up, based on the first argument: (120, 117) is close,
   * while (30, 32) is not.
   */
  public static boolean isRateClose(int refreshRate, int targetRate) {
    return Math.abs(refreshRate - targetRate) <= ((refreshRate < 60) ? 1 : 4);
  }

  public static void putPkgConfig(String pkgName, String value) {
    synchronized (pkgConfigs) {
      pkgConfigs.put(pkgName, value);
    }
  }

  public static void clearPkgRates() {
    synchronized (pkgRateLimits) {
      pkgRateLimits.clear();
    }
  }

  public static void clearPkgValues() {
    synchronized (pkgValues) {
      pkgValues.clear();
    }
  }

  public static void clearRateGroups() {
    synchronized (rateGroups) {
      rateGroups.clear();
    }
  }

  public static void clearDynamicPkgs() {
    synchronized (dynamicPkgs) {
      dynamicPkgs.clear();
    }
  }

  public static void clearHighRatePkgs() {
    synchronized (highRatePkgs) {
      highRatePkgs.clear();
    }
  }

  public static void clearPkgConfigs() {
    synchronized (pkgConfigs) {
      pkgConfigs.clear();
    }
  }

  public static void clearAppRules() {
    synchronized (appFpsMap) {
      appFpsMap.clear();
    }
  }

  public static int findClosestRateDefault(int rate) {
    return findClosestRate(rate, false);
  }

  /**
   * "*" is accepted as a wildcard. A null or non-numeric string makes parseInt throw, which is
   * caught and yields false.
   */
  public static boolean isSupportedRateString(String rateStr) {
    if ("*".equals(rateStr)) {
      return true;
    }
    try {
      var fps = Integer.parseInt(rateStr);
      return isSupportedRate(fps);
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  // Rate limit for a package: exact match, then prefix match, then the "*" entry
  public static int getPkgRate(String pkg) {
    // Returns -1 when there is no exact, prefix or "*" entry. Among several prefix matches, the
    // first in the map's iteration order wins; for example, {"com.game": 90} gives 90 for
    // "com.game.lite".
    synchronized (pkgRateLimits) {
      Integer rate = pkgRateLimits.get(pkg);
      if (rate == null) {
        for (var entry : pkgRateLimits.entrySet()) {
          if (pkg.startsWith(entry.getKey())) {
            rate = entry.getValue();
            break;
          }
        }
        if (rate != null) {
          return rate;
        }
        rate = pkgRateLimits.get("*");
        return rate != null ? rate : -1;
      }
      return rate;
    }
  }

  /**
   * -1 means no override has been stored for the pid.
   */
  public static int getFpsOverride(int pid) {
    synchronized (fpsOverrides) {
      final var rate = fpsOverrides.get(pid);
      return (rate != null ? rate : -1);
    }
  }

  public static int getSecondaryOverride(int pid) {
    synchronized (secondaryFpsOverrides) {
      final var rate = secondaryFpsOverrides.get(pid);
      return (rate != null ? rate : -1);
    }
  }

  // Rate of a package's rule for the given key, falling back to its "*" rule
  public static int getAppRule(
      String targetPkg, String subpkg) {
    // The lock is held across findAppRules, which reads appFpsMap without locking. For rules
    // {"90": 90, "*": 60}, key "120" yields 60, and a package without rules yields -1.
    synchronized (appFpsMap) {
      var pkgRules = findAppRules(targetPkg);
      if (pkgRules != null) {
        var result = pkgRules.get(subpkg);
        if (result != null) {
          return result;
        }
        result = pkgRules.get("*");
        if (result != null) {
          return result;
        }
      }
      return -1;
    }
  }

  public static boolean hasPkgRates() {
    synchronized (pkgRateLimits) {
      return !pkgRateLimits.isEmpty();
    }
  }

  /**
   * Rate 1 is always accepted. Otherwise 118 passes with 120 supported, because isRateClose allows
   * a gap of 4.
   */
  public static boolean isSupportedRate(int rate) {
    if (rate == 1) {
      return true;
    }
    if (supportedRates.contains(rate)) {
      return true;
    }
    for (var supportedRate : supportedRates) {
      if (isRateClose(supportedRate, rate)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasPkgValue(String pkg) {
    synchronized (pkgValues) {
      return pkgValues.containsKey(pkg);
    }
  }

  // Nearest supported rate at or above the given one, or the highest rate
  public static int findClosestRate(int rate,
      boolean includePrivate) {
    // With rates [60, 90, 120], a request of 100 gives 120, the smallest rate above it. A request
    // of 118 returns 120 at once as close. A request of 130 finds nothing and falls back to
    // maxRate.
    int closestRate = -1;
    int minDiff = Integer.MAX_VALUE;
    for (var supportedRate : supportedRates) {
      if (!includePrivate && isPrivateRate(supportedRate)) {
        continue;
      }
      if (isRateClose(supportedRate, rate)) {
        return supportedRate;
      }
      if (supportedRate > rate) {
        var diff = supportedRate - rate;
        if (diff < minDiff) {
          minDiff = diff;
          closestRate = supportedRate;
        }
      }
    }
    return (closestRate == -1) ? maxRate : closestRate;
  }

  public static int getMaxRate() {
    return maxRate;
  }

  /**
   * Returns the first non-private rate of at least 60 and minFps that is close to multiple or
   * leaves a remainder of at most 3 when divided by it, or 0 if none does. For minFps 100,
   * multiple 30 and rates [60, 90, 120], it returns 120.
   */
  private static int findHighMultipleRate(
      int minFps, int multiple) {
    for (var supportedRate : supportedRates) {
      if (supportedRate < 60 || supportedRate < minFps ||
          isPrivateRate(supportedRate)) {
        continue;
      }
      if (isRateClose(multiple, supportedRate)) {
        return supportedRate;
      }
      var remainder = supportedRate % multiple;
      if (remainder <= 3) {
        return supportedRate;
      }
    }
    return 0;
  }

  public static int roundRefreshRate(float refreshRate) {
    // Adding 0.2 before truncating turns 59.94 into 60 and 119.8 into 120, but leaves 90.1 at 90.
    return (int) (refreshRate + 0.2f);
  }

  private static HashMap<String, Integer> findAppRules(
      String pkg) {
    // The prefix scan walks a HashMap, so when several keys prefix the package, which rule set is
    // returned is not fixed.
    var exactMatch = appFpsMap.get(pkg);
    if (exactMatch != null) {
      return exactMatch;
    }
    for (var entry : appFpsMap.entrySet()) {
      if (pkg.startsWith(entry.getKey())) {
        return entry.getValue();
      }
    }
    return null;
  }

  /**
   * Keeps defaultRate when it is at least 60, a multiple of sourceRate and, unless allowOther, a
   * supported non-private rate. Otherwise it tries a multiple at or above defaultRate, then one at
   * or above sourceRate, then a fixed fallback. For example, (100, 30) with rates [60, 90, 120]
   * gives 120.
   */
  public static int chooseRefreshRate(int defaultRate,
      int sourceRate, boolean allowOther) {
    if ((defaultRate >= 60) && ((defaultRate % sourceRate) == 0)
        && (allowOther || (!isPrivateRate(defaultRate) && isSupportedRate(defaultRate)))) {
      return defaultRate;
    }
    int result = findHighMultipleRate(defaultRate, sourceRate);
    if (result == 0) {
      if (defaultRate > sourceRate) {
        result = findHighMultipleRate(sourceRate, sourceRate);
      }
      if (result == 0) {
        // The last fallback is 120 if supported, else the maximum, when the source exceeds 60, and
        // 60 otherwise.
        if (sourceRate > 60) {
          if (isSupportedRate(120)) {
            result = 120;
          } else {
            result = getMaxRate();
          }
        } else {
          result = 60;
        }
      }
    }
    return result;
  }

  /**
   * Called with the pid whose primary or secondary override was just written.
   */
  public interface RateChangeListener {
    void onRateChanged(int pid);
  }
}
