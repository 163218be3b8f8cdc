/*
 * Watches device temperature and the target-fps mode, and chooses frame-rate rules per app. While
 * started, message 0 reads sensors 0 and 1 every five seconds and calls callback.refreshAll() when
 * a reading or the mode changes. Foreground changes (through message 1), network-type changes and
 * power-state changes also trigger refreshAll. Rule sets are built with initRules, filled with
 * addRules and published with mergeRules into appRules. findRule resolves the set for a package,
 * and AppFpsRules.findItem and filterItems then pick a single FpsRule by key, temperature, mode,
 * quality, network, display and overload.
 */
package thermal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.device.DeviceInfo;
import app.fps.DeviceStateTracker;
import app.fps.UserFpsSetting;
import app.gamelist.CommonGameManager;
import app.listener.NetworkListener;
import app.log.TaggedLog;
import app.sytaro.SytaRoStatusManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ThermalFpsAdjuster implements Handler.Callback, UserFpsSetting.FpsListener,
        NetworkListener, SytaRoStatusManager.ForegroundListener {
    private static final String TAG = "ThermalFpsAdjuster";

    private final ThermalFpsAdjuster2 callback;
    private final Handler handler;
    private volatile boolean thermalMonitoring;
    /**
     * Last readings of sensor 0 (board) and sensor 1 (shell). Each poll compares against these to
     * decide whether to refresh.
     */
    private double[] boardTemps;
    /**
     * Target-fps value seen at the last start, stop or poll. isThermalModeChanged compares against
     * it and updates it.
     */
    private String lastThermalMode;
    /**
     * Starts at -1, so the first network report with any other type triggers a refresh.
     */
    int networkType;
    /**
     * Keys are package names, package prefixes, or the special keys "*" (defaults for game
     * packages) and "***" (last-resort fallback) that findRule looks up.
     */
    private ArrayMap<String, AppFpsRules> appRules;

    public ThermalFpsAdjuster(ThermalFpsAdjuster2 callback, Looper looper) {
        appRules = new ArrayMap<>();
        thermalMonitoring = false;
        boardTemps = new double[] {-1d, -1d};
        lastThermalMode = "0";
        networkType = -1;
        this.callback = callback;
        // The handler routes messages to this object's handleMessage on the given looper.
        this.handler = new Handler(looper, this);
        this.boardTemps[0] = DeviceInfo.getTemperatureOfSensor(0);
        this.boardTemps[1] = DeviceInfo.getTemperatureOfSensor(1);
        UserFpsSetting.getInstance().addListener(this);
        SytaRoStatusManager.getInstance().addForegroundListener(this);
    }

    public void clearRules() {
        this.appRules.clear();
    }

    /**
     * Fills ruleMap, not appRules, with a fresh empty set at the given priority for each key. A
     * duplicate key is replaced, so any rules already added under it are lost.
     */
    public void initRules(ArrayMap ruleMap, ArrayList keys, int priority) {
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String appFpsRule =  iterator.next();
            ruleMap.put(appFpsRule, new AppFpsRules(priority));
        }
    }


    /**
     * Resolves every key with findRule(..., true), so a printed package can include a "*" item
     * merged in from the defaults. Packages that resolve to null or to an empty set are gathered
     * and printed together at the end.
     */
    public void dump(PrintWriter writer) {
        ArrayList<String> noThermalItems = new ArrayList<>();
        Iterator<Map.Entry<String, AppFpsRules>> iterator = this.appRules.entrySet().iterator();
        while (iterator.hasNext()) {
            String packageName = (String)iterator.next().getKey();
            AppFpsRules packageRules = this.findRule(packageName, true);
            if (packageRules == null) {
                noThermalItems.add(packageName);
            } else {
                Iterator<Map.Entry<String, ArrayList<AppFpsRules.FpsRule>>> item =
                        packageRules.rules.entrySet().iterator();
                if (!item.hasNext()) {
                    noThermalItems.add(packageName);
                } else {
                    writer.append("  #").append(packageName).append(":").append("\n");

                    while (item.hasNext()) {
                        Map.Entry next = item.next();
                        String fpsKeyRule = (String) next.getKey();
                        // A key whose list is null or empty prints nothing under its package
                        // header.
                        if (next.getValue() != null && ((ArrayList)next.getValue()).size() > 0) {
                            int itemSize = ((ArrayList)next.getValue()).size();
                            for (int j = 0; j < itemSize; j++) {
                                AppFpsRules.FpsRule fpsRule = (AppFpsRules.FpsRule)((ArrayList)next.getValue()).get(j);
                                // The source column is the priority of the whole set, not a
                                // per-rule value.
                                Object source = packageRules.priority;
                                Object temp = fpsRule.temp;
                                Object delta = fpsRule.delta;
                                Object reqFps = fpsRule.reqFps;
                                Object mode = fpsRule.mode;
                                Object flags = fpsRule.flags;
                                Object display = fpsRule.display;
                                Object qualityMode = fpsRule.qualityMode;
                                Object network = fpsRule.network;
                                String line = String.format("   appFps=%s, source=%d, temp=%.2f,delta=%.2f,reqFps=%d,mode=%s,flags=0x%x,display=%d,qualityMode=%d,network=%d", new Object[]{fpsKeyRule, source, temp, delta, reqFps, mode, flags, display, qualityMode, network});
                                writer.print(line);
                                writer.print("\n");
                            }
                        }
                    }
                }
            }
        }

        if (noThermalItems.size() > 0) {
            writer.append("  #");

            // Prints in reverse order joined by '|'. For example, [a, b] prints "  #b|a:" followed
            // by the no-config line.
            for(int index = noThermalItems.size() - 1; index >= 0; --index) {
                writer.append(noThermalItems.get(index));
                if (index == 0) {
                    writer.append(":").append("\n");
                } else {
                    writer.append("|");
                }
            }

            writer.append("    no thermal  config").append("\n");
        }

    }

    /**
     * Takes fresh snapshots so the first poll, five seconds later, compares against current values
     * and does not refresh on stale ones.
     */
    public void start() {
        if (!thermalMonitoring) {
            thermalMonitoring = true;
            boardTemps[0] = DeviceInfo.getTemperatureOfSensor(0);
            boardTemps[1] = DeviceInfo.getTemperatureOfSensor(1);
            lastThermalMode = getThermalMode();
            handler.sendEmptyMessageDelayed(0, 5000L);
        }
    }

    public void stop() {
        if (thermalMonitoring) {
            thermalMonitoring = false;
            boardTemps[0] = DeviceInfo.getTemperatureOfSensor(0);
            boardTemps[1] = DeviceInfo.getTemperatureOfSensor(1);
            lastThermalMode = getThermalMode();
            // Drops the pending poll. A poll already running does not re-post because
            // thermalMonitoring is now false.
            handler.removeMessages(0);
        }
    }

    /**
     * Every key in pkgList must already have an entry in appFpsRules, such as one made by initRules.
     * appFps is '|'-separated, and each value is trimmed.
     */
    public void addRules(ArrayMap<String, AppFpsRules> appFpsRules, ArrayList<String> pkgList,
            String appFps, double temp, double t, int reqFps, String mode,
            int flags, int display, int qualityMode, int network, int overload) {
        // A non-positive t falls back to a delta of 2.0. For example, t = 0 gives 2.0 and t = 3.5
        // stays 3.5.
        double delta = t <= 0.0D ? 2.0D : t;
        TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter('|');

        for (String ruleKey : pkgList) {
            AppFpsRules appFpsRule = appFpsRules.get(ruleKey);
            // The splitter is reset for each package because iterating it consumes the string.
            simpleStringSplitter.setString(appFps);

            for (String fpsKey : simpleStringSplitter) {
                // Keys are trimmed, so "a | b" adds items under "a" and "b".
                appFpsRule.addItem(fpsKey.trim(), temp, delta, reqFps, mode, flags, display, qualityMode, network, overload);
            }
        }
    }

    /**
     * Stores the incoming object itself, not a copy.
     */
    public void mergeRules(ArrayMap<String, AppFpsRules> newRules) {
        Iterator<String> iterator = newRules.keySet().iterator();

        while (iterator.hasNext()) {
            String next = iterator.next();
            AppFpsRules new_appFpsRules = newRules.get(next);
            AppFpsRules old_appFpsRules = this.appRules.get(next);
            // An existing non-empty set is kept when the new set is empty or has a lower priority.
            // Equal priority lets the new set win. For example, old 2 and new 1 keeps old, while
            // old 2 and new 2 replaces it. When the old set is missing or empty, the new set is
            // stored even if it is empty.
            if (old_appFpsRules != null && !old_appFpsRules.isEmpty() && (new_appFpsRules.isEmpty() || new_appFpsRules.priority < old_appFpsRules.priority)) {
                continue;
            }

            this.appRules.put(next, new_appFpsRules);
        }

    }

    public AppFpsRules getRule(String packageName) {
        return this.findRule(packageName, false);
    }

    /**
     * forDump also applies the "*" defaults to non-game packages, and returns null instead of the
     * bare defaults, so dump reports such packages as having no config.
     */
    public AppFpsRules findRule(String packageName, boolean forDump) {
        // 只有游戏包（或 dump 时）才使用通用的 * 配置
        AppFpsRules appFpsRules = !forDump && !CommonGameManager.getInstance().isGamePackage(packageName) ? null : this.appRules.get("*");
        AppFpsRules rules = this.appRules.get(packageName);
        // 没有完全匹配时按前缀匹配，取最后一个匹配项
        if (rules == null) {
            // Any key that is a prefix of the name matches. The winner is the last match in the
            // map's iteration order, not the longest prefix.
            for (Map.Entry<String, AppFpsRules> stringAppFpsRulesEntry : this.appRules.entrySet()) {
                if (packageName.startsWith(stringAppFpsRulesEntry.getKey())) {
                    rules = stringAppFpsRulesEntry.getValue();
                }
            }
        }
        // "***" is consulted only when there is no package match and no applicable "*" set, for
        // example a non-game package.
        if (rules == null && appFpsRules == null) {
            rules = this.appRules.get("***");
        }
        if (appFpsRules == null) {
            return rules;
        } else if (rules != null && !rules.isEmpty()) {
            // The copy keeps the package priority and leaves the stored set unchanged. Only its
            // "*" entry may differ from the package's own set. For example, package keys {"60"}
            // plus defaults holding "*" give {"60", "*"}.
            AppFpsRules merged = new AppFpsRules(rules.priority);
            merged.rules.putAll(rules.rules);
            if (!merged.rules.containsKey("*") && appFpsRules.rules.containsKey("*")) {
                // 缺少 * 项时补上通用配置中的 * 项
                merged.rules.put("*", appFpsRules.rules.get("*"));
            }
            return merged;
        } else {
            return forDump ? null : appFpsRules;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        if (what == 0) {
            double boardTemperature = DeviceInfo.getTemperatureOfSensor(0);
            double shellTemperature = DeviceInfo.getTemperatureOfSensor(1);
            if (!DeviceStateTracker.isDeviceStateSupported) {
                TaggedLog.debug(TAG, "Device boardTemp " + boardTemperature + ",shellTemp " + shellTemperature
                        + " , thermalmode=" + UserFpsSetting.getInstance().getTargetFps());
            } else {
                TaggedLog.debug(TAG, "Device boardTemp " + boardTemperature + ",shellTemp " + shellTemperature 
                        + " , thermalmode=" + UserFpsSetting.getInstance().getTargetFps()
                        + " deviceState=" + DeviceStateTracker.getInstance().getRawState()
                        + " id=" + DeviceStateTracker.getInstance().getFoldState());
            }

            // Called before the temperature test so lastThermalMode is updated even when a
            // temperature change does the refresh. Otherwise the next poll would refresh again for
            // the same mode change.
            boolean isThermalModeChanged = isThermalModeChanged();
            // Exact comparison, so any difference in either reading causes one refresh, even a
            // small one.
            if (boardTemps[0] != boardTemperature || boardTemps[1] != shellTemperature) {
                boardTemps[0] = boardTemperature;
                boardTemps[1] = shellTemperature;
                callback.refreshAll();
            } else {
                if (isThermalModeChanged) {
                    callback.refreshAll();
                }
            }
            // The chain continues only while started.
            if (thermalMonitoring) {
                handler.sendEmptyMessageDelayed(0, 5000L);
            }
        } else if (what == 1) {
            // Message 1 comes from onForeground, so this refresh runs on the handler's looper.
            callback.refreshAll();
        }
        return true;
    }

    /**
     * Ids 0 and 1 return the stored reading. Any larger id falls back to sensor 0.
     */
    public double getBoardTemp(int sendorId) {
        if (sendorId < boardTemps.length) {
            return boardTemps[sendorId];
        }
        return boardTemps[0];
    }

    public String getThermalMode() {
        return UserFpsSetting.getInstance().getTargetFps();
    }

    /**
     * Has a side effect: a detected change becomes the new baseline, so an immediate second call
     * returns false.
     */
    public boolean isThermalModeChanged() {
        boolean mode_changed = false;
        String mode_new = getThermalMode();
        if (!mode_new.equals(lastThermalMode)) {
            mode_changed = true;
            TaggedLog.debug(TAG, String.format("Device isThermalModeChanged : mLastMode=%s newMode =%s",
                    lastThermalMode, mode_new));
            lastThermalMode = mode_new;
        }
        return mode_changed;
    }

    @Override
    public void onForeground(boolean changed, int value, String key) {
        // The arguments are ignored. Only a refresh on the handler's looper is queued.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onNetworkChanged(Bundle bundle) {
        // Bundle.getInt returns 0 when the key is absent.
        int type = bundle.getInt("network_type");
        // Refreshes only on an actual change of type, directly on the caller's thread.
        if (type != networkType) {
            networkType = type;
            callback.refreshAll();
            TaggedLog.debug(TAG, "onConnectivityChange mNetwork to " + networkType);
        }
    }

    @Override
    public void onPowerStateChanged() {
        TaggedLog.debug(TAG, "onThermalModeChanged");
        // Refreshes directly on the caller's thread, with no change check.
        callback.refreshAll();
    }

    @Override
    public void onRefreshRateModeChanged(int mode) {}


    /**
     * One rule set. priority decides replacement in mergeRules, and each list in rules is kept
     * sorted by ascending temp by addItem.
     */
    public static class AppFpsRules {
        public int priority;
        ArrayMap<String, ArrayList<FpsRule>> rules;

        public AppFpsRules(int priority) {
            this.rules = new ArrayMap<>();
            this.priority = priority;
        }

        public boolean isEmpty() {
            return this.rules.isEmpty();
        }

        /**
         * First removes an item equal in all fields, so re-adding the same config does not
         * duplicate it. The item is then placed before the first item with a higher temp, and
         * items with equal temps keep their insertion order. For example, temps [40, 45, 50] plus
         * 45 gives [40, 45, 45new, 50], and adding 55 appends it.
         */
        public void addItem(String key, double temp, double delta, int reqFps, String mode,
                int flags, int display, int qualityMode, int network, int overload) {
            ArrayList/* <AppFpsRules.FpsRule> */ rule = this.rules.get(key);
            if (rule == null) {
                rule = new ArrayList();
                this.rules.put(key, rule);
            }

            AppFpsRules.FpsRule item = new AppFpsRules.FpsRule(temp, reqFps, delta, mode, flags, display, qualityMode, network, overload);
            rule.remove(item);
            int matched = -1;

            // 按温度升序插入
            for (int index = 0; index < rule.size(); ++index) {
                if (((AppFpsRules.FpsRule) rule.get(index)).temp > temp) {
                    matched = index;
                    break;
                }
            }

            if (matched >= 0 && matched < rule.size()) {
                rule.add(matched, item);
            } else {
                rule.add(item);
            }

        }

        /**
         * Uses the ascending order that filterItems preserves. A temperature below the lowest
         * candidate returns null. Otherwise the scan runs from the top down and returns the
         * highest-temp rule at or below temp that matches the display. For example, candidates
         * [40, 45, 50] with temp 47 try 45, then 40 if 45's display does not match. delta is not
         * used here.
         */
        public AppFpsRules.FpsRule findItem(String key, double temp, String mode, int qualityMode,
                int network, int display, int overload) {
            AppFpsRules.FpsRule resultFlps = null;
            ArrayList/* <AppFpsRules.FpsRule> */ filterItemsList =
                    this.filterItems(key, mode, qualityMode, network, overload);
            if (filterItemsList != null && !filterItemsList.isEmpty()) {
                if (temp < ((AppFpsRules.FpsRule) filterItemsList.get(0)).temp) {
                    return resultFlps;
                } else {
                    for (int index = filterItemsList.size() - 1; index >= 0; --index) {
                        if (temp >= ((AppFpsRules.FpsRule) filterItemsList.get(index)).temp) {
                            if (((AppFpsRules.FpsRule) filterItemsList.get(index)).matchesDisplay(display)) {
                                resultFlps = (AppFpsRules.FpsRule) filterItemsList.get(index);
                                break;
                            }
                        }
                    }
                    return resultFlps;
                }
            } else {
                return resultFlps;
            }
        }

        /**
         * Narrows the list in stages, each keeping list order: key, then mode, then overload, then
         * quality level, then network. The result may be empty, and it is null only when neither
         * the key nor "*" has rules.
         */
        public ArrayList filterItems(String key, String mode, int qualityMode, int network, int overload) {
            ArrayList fpsRule = this.rules.get(key);
            if (fpsRule == null || fpsRule.isEmpty()) {
                fpsRule = this.rules.get("*");
            }

            if (fpsRule == null || fpsRule.isEmpty()) {
                return null;
            }
            ArrayList<AppFpsRules.FpsRule> matchList = new ArrayList<>();
            ArrayList<AppFpsRules.FpsRule> starList = new ArrayList<>();
            ArrayList<AppFpsRules.FpsRule> powerModeList = new ArrayList<>();

            boolean contains = UserFpsSetting.powerModeValues.contains(mode);
            int index;
            for (index = 0; index < fpsRule.size(); ++index) {
                // A substring test: a rule matches when its mode string contains the requested
                // mode.
                if (((AppFpsRules.FpsRule) fpsRule.get(index)).mode.contains(mode)) {
                    matchList.add((AppFpsRules.FpsRule) fpsRule.get(index));
                } else if (contains && "1".equals(((AppFpsRules.FpsRule) fpsRule.get(index)).mode)) {
                    powerModeList.add((AppFpsRules.FpsRule) fpsRule.get(index));
                } else {
                    if (((AppFpsRules.FpsRule) fpsRule.get(index)).mode.equals("*")) {
                        starList.add((AppFpsRules.FpsRule) fpsRule.get(index));
                    }
                }
            }

            // Fallback order when nothing matches the mode: rules with mode "1" if the requested
            // mode is a power mode, otherwise rules with mode "*".
            if (matchList.isEmpty()) {
                if (!powerModeList.isEmpty()) {
                    matchList = powerModeList;
                } else {
                    matchList = starList;
                }
            }

            ArrayList<AppFpsRules.FpsRule> overloadList = new ArrayList<>();
            ArrayList<AppFpsRules.FpsRule> filterlist = new ArrayList<>();

            // A request with overload 1 keeps only rules with overload 1. A request below 1 keeps
            // only rules below 1. Any other request, or overload 1 with no overload-1 rules,
            // leaves the list empty.
            for (index = 0; index < matchList.size(); ++index) {
                if (((AppFpsRules.FpsRule) matchList.get(index)).overload == overload && overload == 1) {
                    overloadList.add((AppFpsRules.FpsRule) matchList.get(index));
                } else {
                    if (overload < 1 && ((AppFpsRules.FpsRule) matchList.get(index)).overload < 1) {
                        filterlist.add((AppFpsRules.FpsRule) matchList.get(index));
                    }
                }
            }

            if (!overloadList.isEmpty()) {
                matchList = overloadList;
            } else {
                matchList = filterlist;
            }

            ArrayList<AppFpsRules.FpsRule> filtered = new ArrayList<>();
            int qeIndex = -2;

            // 取不大于 qualityMode 的最大已配置画质档位
            int j = qualityMode;
            // Scans downward from qualityMode to -1, and the first level found is the highest. For
            // example, rule levels {0, 2, 5} with a request of 3 select 2.
            while (j >= -1) {
                for (AppFpsRules.FpsRule rule : matchList) {
                    if (j == rule.qualityMode && qeIndex == -2) {
                        qeIndex = j;
                    }
                }
                --j;
            }

            for (AppFpsRules.FpsRule rule : matchList) {
                if (rule.qualityMode == qeIndex) {
                    filtered.add(rule);
                }
            }

            // When no level in range was found, qeIndex stays -2 and, unless some rule has
            // qualityMode -2, every rule passes on unfiltered.
            if (!filtered.isEmpty()) {
                matchList = filtered;
            }

            int maxnetwork = -1;

            // Picks the highest rule network not above the request. For example, {0, 1, 3} with a
            // request of 2 keeps the network-1 rules. If none qualifies, only rules with network
            // -1 survive.
            for (AppFpsRules.FpsRule rule : matchList) {
                int intNet = rule.network;
                if (intNet <= network && intNet > maxnetwork) {
                    maxnetwork = intNet;
                }
            }

            filtered = new ArrayList<>();

            for (AppFpsRules.FpsRule rule : matchList) {
                if (rule.network == maxnetwork) {
                    filtered.add(rule);
                }
            }

            return filtered;
        }


        /**
         * One threshold row. findItem reads temp and display, while reqFps, delta and flags are
         * passed through to callers and dump.
         */
        public static class FpsRule {
            public double temp;
            public double delta;
            public int reqFps;
            public String mode;
            public int flags;
            public int display;
            public int qualityMode;
            public int network;
            public int overload;

            public FpsRule(double temp, int reqFps, double delta, String mode, int flags,
                    int display, int qualityMode, int network, int overload) {
                this.temp = temp;
                this.reqFps = reqFps;
                this.delta = delta;
                this.mode = mode;
                this.flags = flags;
                this.display = display;
                this.qualityMode = qualityMode;
                this.network = network;
                this.overload = overload;
            }

            public boolean matchesDisplay(int display) {
                // A rule display of -1 matches any display.
                return this.display == -1 || this.display == display;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                } else if (o != null && this.getClass() == o.getClass()) {
                    AppFpsRules.FpsRule Item = (AppFpsRules.FpsRule) o;
                    return this.temp != Item.temp ?
                        false : (this.delta != Item.delta ?
                        false : (this.reqFps != Item.reqFps ? false : (!this.mode.equals(Item.mode) ?
                        false : (this.flags != Item.flags ? false : (this.display != Item.display ?
                        false : (this.qualityMode != Item.qualityMode ? false :
                                (this.network != Item.network ? false : this.overload == Item.overload)))))));
                } else {
                    return false;
                }
            }

            @Override
            public String toString() {
                return "Item{temp=" + this.temp + ", delta=" + this.delta + ", reqFps=" + this.reqFps
                     + ", mode=\'" + this.mode + '\'' + ", flags=" + this.flags + ", display="
                     + this.display + ", qualityMode=" + this.qualityMode + ", network="
                     + this.network + ", overload=" + this.overload + '}';
            }
        }
    }
}
