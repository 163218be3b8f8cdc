/*
 * Chooses frame-rate limit rules from device temperature, thermal mode, image quality, network and
 * display, and asks its listener to recompute limits whenever one of these inputs changes. Rule
 * tables are FpsConfig objects keyed by package name (or "*" for global); each maps a mode string
 * to a list of FpsEntry sorted by rising temperature. Tables are built in a caller's map with
 * addConfigs and then addRules, and are installed with mergeConfigs. findConfig resolves a
 * package's table, merging in global rules, and FpsConfig.findEntry narrows it to one entry.
 * Between start and stop a handler polls two temperatures every 5 seconds and calls
 * listener.refreshAll when they or the thermal mode change; network and power-save callbacks call
 * it too.
 */
package app.thermal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import app.config.CommonGameManager;
import app.device.DeviceInfo;
import app.fps.DeviceStateMonitor;
import app.fps.UserFpsSetting;
import app.listener.NetworkListener;
import app.log.Logger;

/**
 * 根据温度限定帧率生成器.
 */
public class ThermalFpsAdjuster implements android.os.Handler.Callback, UserFpsSetting.Listener, NetworkListener {
    private static final String TAG = "ThermalFpsAdjuster";

    /**
     * One package's rule table; fps is a per-package value printed as "source" by dump and
     * compared by mergeConfigs when choosing which table to keep.
     */
    public static class FpsConfig {
        public int fps;

        /**
         * Each list is kept in ascending temperature order by addEntry; findEntry depends on that
         * order.
         */
        ArrayMap<String/*mode*/, ArrayList<FpsEntry>/*temperature*/> rules = new ArrayMap<>();

        /**
         * Inserts the entry while keeping the list sorted by temp, after any entries that have the
         * same temp. For example, with temps [30, 40], adding 35 stops at index 1 and gives [30,
         * 35, 40], while adding 50 finds no higher temp and is appended.
         */
        public void addEntry(String mode, double temp, double temp_recover_diff,
                             int fps, String thermal, int opt, int display, int qualityMode, int network) {
            ArrayList<FpsEntry> entries = rules.get(mode);
            if (entries == null) {
                entries = new ArrayList<>();
                rules.put(mode, entries);
            }
            int index = -1;
            FpsEntry one = new FpsEntry(temp, fps, temp_recover_diff, thermal, opt, display, qualityMode, network);
            // An entry equal in every field is removed first, so adding the same rule twice leaves
            // only one copy.
            entries.remove(one);
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).temp > temp) {
                    index = i;
                    break;
                }
            }
            if (index < 0 || index >= entries.size()) {
                entries.add(one);
            } else {
                entries.add(index, one);
            }
        }

        /**
         * 选择所有匹配的FpsEntry
         * 1. 取mode对应的规则；若没有，取全局"*"的规则；若两者都没有，返回null
         * 2. 取thermal匹配的规则；若无，thermal为"3"或"4"时取thermal为"1"的规则；再无则取thermal为"*"的规则
         * 3. 取不大于qualityMode的最大匹配qualityMode的规则
         * 4. 取不大于netWork的最大network的规则
         */
        public ArrayList<FpsEntry> selectEntries(String mode, String thermal, int qualityMode, int netWork) {
            // A mode with no list or an empty list falls back to the global "*" mode; when neither
            // exists the result is null rather than an empty list.
            ArrayList<FpsEntry> entries = rules.get(mode);
            if (entries == null || entries.isEmpty()) {
                entries = rules.get("*");// global configs
            }
            if (entries == null || entries.isEmpty()) {
                return null;
            }

            ArrayList<FpsEntry> targetThermals = new ArrayList<>();
            ArrayList<FpsEntry> commonThermals = new ArrayList<>();
            ArrayList<FpsEntry> startThermals = new ArrayList<>();

            boolean is3 = "3".equals(thermal);
            boolean isCharger = "4".equals(thermal);

            for (int i = 0; i < entries.size(); i++) {
                // The match is a substring test, so an entry whose thermal field lists several
                // modes can match more than one thermal value; the else-if chain puts each entry
                // into at most one bucket.
                if (entries.get(i).thermal.contains(thermal)) {
                    targetThermals.add(entries.get(i));
                } else if ((is3 || isCharger) && "1".equals(entries.get(i).thermal)) {
                    startThermals.add(entries.get(i));
                } else if (entries.get(i).thermal.equals("*")) {
                    commonThermals.add(entries.get(i));
                }
            }
            // Exact matches win; entries for thermal "1" are used only when the thermal is "3" or
            // "4" and nothing matched exactly; "*" entries are the last resort.
            targetThermals = targetThermals.isEmpty() ? (startThermals.isEmpty() ? commonThermals : startThermals) : targetThermals;

            ArrayList<FpsEntry> qualityEntries = new ArrayList<>();
            int quality = -2; // 未找到
            // Steps down from the requested quality to -1 and stops at the first level any entry
            // has. For example, requested 2 with entries at 0, 1 and 3 selects 1; if no level is
            // found, quality stays -2 and normally nothing is filtered out.
            for (int q = qualityMode; q >= -1; q--) {
                for (FpsEntry entry : targetThermals) {
                    if (q == entry.qualityMode && quality == -2) {
                        quality = q;
                        break;
                    }
                }
            }
            for (FpsEntry entry : targetThermals) {
                if (entry.qualityMode == quality) {
                    qualityEntries.add(entry);
                }
            }
            targetThermals = qualityEntries.isEmpty() ? targetThermals : qualityEntries;

            // Picks the largest entry network that is not above the requested one. For example,
            // requested 3 with entries at -1, 0 and 5 selects 0; when nothing fits, network stays
            // -1 and only entries marked -1 remain, which can leave the list empty.
            int network = -1;
            for (FpsEntry entry : targetThermals) {
                int currentNetwork = entry.network;
                if (currentNetwork <= netWork && currentNetwork > network) {
                    network = currentNetwork;
                }
            }

            ArrayList<FpsEntry> networkEntries = new ArrayList<>();
            for (FpsEntry entry : targetThermals) {
                if (entry.network == network) {
                    networkEntries.add(entry);
                }
            }
            // Filtering keeps list order, so the result is still sorted by ascending temp.
            targetThermals = networkEntries;

            return targetThermals;
        }

        /**
         * 找生效的FpsEntry
         *
         * @param temp        目标温度
         * @return null 没有配置为此目标策略；否则返回不高于temp且匹配display的最高温度点
         */
        public FpsEntry findEntry(String packageName, double temp, String makeDefault, int qualityMode, int network, int display) {
            // The filters in selectEntries run before any temperature check, and an empty result
            // means no rule applies.
            final ArrayList<FpsEntry> entries = selectEntries(packageName, makeDefault, qualityMode, network);
            if (entries == null || entries.isEmpty()) {
                return null;
            }
            // Below the lowest threshold nothing applies, whatever the display.
            if (temp < entries.get(0).temp) {
                return null;
            }
            // Scans from the hottest entry downward and returns the first one at or under temp
            // that matches the display. For example, thresholds 40, 45 and 50 with temp 47 return
            // the 45 entry.
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (temp >= entries.get(i).temp && entries.get(i).matchesDisplay(display)) {
                    return entries.get(i);
                }
            }
            return null;
        }

        public FpsConfig(int fps) {
            this.fps = fps;
        }

        /**
         * One rule: at or above temp, the limit fps applies under the given thermal mode, flags,
         * display, quality and network; temp_recover_diff is kept with it and shown as "delta" by
         * dump.
         */
        public static class FpsEntry {
            public double temp;
            public int fps;
            public double temp_recover_diff;
            public String thermal;
            public int flags;
            public int display;
            public int qualityMode;
            public int network;

            public FpsEntry(double temp, int fps, double temp_recover_diff, String thermal, int flags, int display, int qualityMode, int network) {
                this.temp = temp;
                this.fps = fps;
                this.temp_recover_diff = temp_recover_diff;
                this.thermal = thermal;
                this.flags = flags;
                this.display = display;
                this.qualityMode = qualityMode;
                this.network = network;
            }

            /**
             * A display of -1 acts as a wildcard that matches every display.
             */
            public boolean matchesDisplay(int targetDisplay) {
                return this.display == -1 || this.display == targetDisplay;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                FpsEntry entry = (FpsEntry) o;
                // Every field takes part, so addEntry removes only exact duplicates; two entries
                // that differ only in fps are both kept.
                return temp == entry.temp
                        && temp_recover_diff == entry.temp_recover_diff
                        && fps == entry.fps
                        && thermal.equals(entry.thermal)
                        && flags == entry.flags
                        && display == entry.display
                        && qualityMode == entry.qualityMode
                        && network == entry.network;
            }

        }

        public boolean isEmpty() {
            return rules.isEmpty();
        }
    }

    /**
     * Installed tables, keyed by package name, by package prefix, or by "*" for the global table.
     */
    private ArrayMap<String/*packageName*/, FpsConfig> configs = new ArrayMap<>();

    @NonNull
    private final ThermalFpsAdjuster2 listener;

    /**
     * Volatile because start and stop can be called on a thread other than the handler's looper,
     * which reads it to decide whether to poll again.
     */
    private volatile boolean started = false;

    @NonNull
    private final Handler handler;

    /**
     * Last seen temperatures: index 0 is the board sensor and index 1 the shell sensor, as
     * labelled in the poll log; -1 until the constructor reads them.
     */
    private double[] boardTemps = new double[]{-1, -1};

    /**
     * Thermal mode seen at the last check, compared by isThermalModeChanged to detect a change.
     */
    private String lastThermalMode = "0";

    /**
     * Last network type reported by onNetworkChanged; -1 until the first report arrives.
     */
    int networkType = -1;

    public ThermalFpsAdjuster(ThermalFpsAdjuster2 listener, Looper looper) {
        this.listener = listener;
        // Messages run on the given looper's thread, so polling and refreshAll calls happen there.
        this.handler = new Handler(looper, this);
        boardTemps[0] = DeviceInfo.getTemperatureAt(0);
        boardTemps[1] = DeviceInfo.getTemperatureAt(1);
        // Registers with UserFpsSetting so that its mode changes reach this object's callbacks.
        UserFpsSetting.getInstance().addListener(this);
    }

    @Override
    public void onNetworkChanged(Bundle info) {
        int newwork = info.getInt("network_type");
        // Calls refreshAll only when the reported type really changes, so repeated reports of the
        // same network trigger no recomputation.
        if (newwork != networkType) {
            networkType = newwork;
            listener.refreshAll();
            Logger.debug(TAG, "onConnectivityChange mNetwork to " + networkType);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 0 is the temperature poll; other message codes are ignored but still reported as
        // handled.
        if (msg.what == 0) {
            double boardTemp = DeviceInfo.getTemperatureAt(0);
            double shellTemp = DeviceInfo.getTemperatureAt(1);
            if(!DeviceStateMonitor.foldApiSupported){
                Logger.debug(TAG, "Device boardTemp " + boardTemp + ",shellTemp " + shellTemp
                        + " , thermalmode=" + UserFpsSetting.getInstance().computeFpsMode());
            }else{
                Logger.debug(TAG, "Device boardTemp " + boardTemp + ",shellTemp " + shellTemp
                        + " , thermalmode=" + UserFpsSetting.getInstance().computeFpsMode()
                        + " deviceState=" + DeviceStateMonitor.getInstance().getState()
                        + " id="+DeviceStateMonitor.getInstance().getMappedState());
            }

            // Runs before the temperature check and updates lastThermalMode as a side effect, so a
            // mode change is reported only once.
            boolean shouldRefresh = isThermalModeChanged();

            // Any change in either sensor, up or down, triggers a refresh; the new readings become
            // the baseline for the next poll.
            if (boardTemps[0] != boardTemp || boardTemps[1] != shellTemp) {
                boardTemps[0] = boardTemp;
                boardTemps[1] = shellTemp;
                shouldRefresh = true;
            }
            if(shouldRefresh) {
                listener.refreshAll();
            }

            // Polling reschedules itself only while started, so stop also ends a poll chain that
            // is already running.
            if (started) {
                handler.sendEmptyMessageDelayed(0, 5000);
            }
        }
        return true;
    }

    public String getThermalMode() {
        String mode = UserFpsSetting.getInstance().computeFpsMode();

        return mode;
    }

    public boolean isThermalModeChanged() {
        String newMode = getThermalMode();

        // The first call after a change returns true and records the new mode; a second call with
        // the same mode returns false.
        if (!newMode.equals(lastThermalMode)) {
            Logger.debug(TAG, String.format("Device isThermalModeChanged : mLastMode=%s newMode =%s", lastThermalMode, newMode));
            lastThermalMode = newMode;
            return true;
        }
        return false;
    }

    public void addRules(ArrayMap<String, FpsConfig> configs,
                         ArrayList<String> packageNames,
                         String rules, double temp, double temp_recover_diff,
                         int fps, String thermal, int opt, int display, int qualityMode, int network) {
        // A recovery difference of zero or below is replaced by 2.
        if (temp_recover_diff <= 0) {
            temp_recover_diff = 2;
        }
        // Modes are separated by '|' and trimmed, so "a | b" adds the same entry under modes "a"
        // and "b".
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');

        // Works on the map passed in, not on the installed tables; each listed package must
        // already have a table from addConfigs, because the table is used without a null check.
        for (String p : packageNames) {
            FpsConfig config = configs.get(p);
            // The splitter is reset for each package, since each pass consumes the whole string.
            splitter.setString(rules);
            for (String o : splitter) {
                config.addEntry(o.trim(), temp, temp_recover_diff, fps, thermal, opt, display, qualityMode, network);
            }
        }
    }

    public void clear() {
        configs.clear();
    }

    /**
     * Creates an empty table for each package in the caller's map, replacing any table already
     * there; call it before addRules.
     */
    public void addConfigs(ArrayMap<String, FpsConfig> configs, ArrayList<String> packageNames, int fps) {
        for (String p : packageNames) {
            configs.put(p, new FpsConfig(fps));
        }
    }

    public void dump(PrintWriter pw) {
        // Prints each package with its merged rules, including global "*" ones; packages with no
        // table or no rules are collected and listed together at the end.
        Iterator<ArrayMap.Entry<String, FpsConfig>> iterator = configs.entrySet().iterator();
        ArrayList<String> noValues = new ArrayList<>();
        while (iterator.hasNext()) {
            ArrayMap.Entry<String, FpsConfig> appConfigEntry = iterator.next();
            String appName = appConfigEntry.getKey();
            FpsConfig value = findConfig(appName, true);
            if (value == null) {
                noValues.add(appName);
                continue;
            }
            Iterator<ArrayMap.Entry<String, ArrayList<FpsConfig.FpsEntry>>> valueIterator = value.rules.entrySet().iterator();
            if (!valueIterator.hasNext()) {
                noValues.add(appName);
                continue;
            }
            pw.append("  #").append(appName).append(":\n");
            while (valueIterator.hasNext()) {
                Map.Entry<String, ArrayList<FpsConfig.FpsEntry>> next = valueIterator.next();
                String mode = next.getKey();
                if (next.getValue() == null || next.getValue().size() <= 0)
                    continue;
                int size = next.getValue().size();
                for (int j = 0; j < size; j++) {
                    FpsConfig.FpsEntry entry = next.getValue().get(j);
                    pw.print(String.format("   appFps=%s, source=%d, temp=%.2f,delta=%.2f,reqFps=%d,mode=%s,flags=0x%x,display=%d,qualityMode=%d,network=%d",
                            mode, value.fps, entry.temp, entry.temp_recover_diff, entry.fps, entry.thermal,
                            entry.flags, entry.display, entry.qualityMode, entry.network));
                    pw.print("\n");
                }
            }
        }
        if (noValues.size() > 0) {
            pw.append("  #");
            // Names are printed in reverse order of collection and joined by '|'. For example,
            // collected [a, b] prints "  #b|a:" and then the no-config line.
            for (int k = noValues.size() - 1; k >= 0; k--) {
                pw.append(noValues.get(k));
                if (k == 0) {
                    pw.append(":\n");
                } else {
                    pw.append("|");
                }
            }
            pw.append("    no thermal  config\n");
        }
    }

    public FpsConfig getConfig(String packageName) {
        return findConfig(packageName, false);
    }

    /**
     * Global rules are merged only for game packages or when fpsAll is true; getConfig passes
     * false, while dump passes true.
     */
    public FpsConfig findConfig(String packageName, boolean fpsAll) {
        FpsConfig configAll = null;
        if (fpsAll || CommonGameManager.getInstance().isGamePackage(packageName)) {
            configAll = this.configs.get("*");
        }

        FpsConfig config = this.configs.get(packageName);
        // Without an exact key, any key that is a prefix of the package name matches; if several
        // do, the last one in the map's iteration order wins.
        if (config == null) {
            Iterator<ArrayMap.Entry<String, FpsConfig>> iterator = this.configs.entrySet().iterator();
            while (iterator.hasNext()) {
                ArrayMap.Entry<String, FpsConfig> next = iterator.next();
                String appName = next.getKey();
                if (packageName.startsWith(appName)) {
                    config = next.getValue();
                }
            }
        }

        // if don't merge to config
        if (configAll == null) {
            return config;
        }


        // merge global to app specific
        if (config == null || config.isEmpty()) {
            // A package with no rules of its own uses the whole global table, including its fps.
            return configAll;
        }

        // The merged table takes the package's fps and mode lists; the lists are the same objects
        // the package table holds, so changing them changes both tables.
        FpsConfig targetConfig = new FpsConfig(config.fps);
        targetConfig.rules.putAll(config.rules);

        // Only the global table's "*" mode is carried over, and only when the package has no "*"
        // mode of its own, so package rules always take priority.
        if (!targetConfig.rules.containsKey("*") && configAll.rules.containsKey("*")) {
            targetConfig.rules.put("*", configAll.rules.get("*"));
        }
        return targetConfig;
    }

    public double getTemp(int index) {
        // Any index past the two sensors falls back to the board temperature.
        if (index < boardTemps.length) {
            return boardTemps[index];
        } else {
            return boardTemps[0];
        }
    }

    @Override
    public void onPowerSaveTypeChanged() {
        Logger.debug(TAG, "onThermalModeChanged");
        listener.refreshAll();
    }

    public void start() {
        if (!started) {
            started = true;
            // Fresh readings and mode become the baseline, so the first poll 5 seconds later
            // refreshes only if something changed after start.
            this.boardTemps[0] = DeviceInfo.getTemperatureAt(0);
            this.boardTemps[1] = DeviceInfo.getTemperatureAt(1);
            lastThermalMode = getThermalMode();
            handler.sendEmptyMessageDelayed(0, 5000);
        }
    }

    /**
     * Merges into the installed tables by package key: an absent or empty table is always
     * replaced. For example, an old table with rules at fps 60 gives way to a new one with rules
     * at fps 90, but not to one at fps 30.
     */
    public void mergeConfigs(ArrayMap<String, FpsConfig> newValues) {
        Iterator<String> iterator = newValues.keySet().iterator();

        while (iterator.hasNext()) {
            String pkg = iterator.next();
            FpsConfig newCfg = newValues.get(pkg);
            FpsConfig oldCfg = this.configs.get(pkg);
            if (oldCfg == null || oldCfg.isEmpty()) {
                this.configs.put(pkg, newCfg);
            } else {
                // keep the existing config unless the new one has rules and an fps no lower
                if (!newCfg.isEmpty() && newCfg.fps >= oldCfg.fps) {
                    this.configs.put(pkg, newCfg);
                }
            }
        }
    }

    public void stop() {
        if (started) {
            started = false;
            this.boardTemps[0] = DeviceInfo.getTemperatureAt(0);
            this.boardTemps[1] = DeviceInfo.getTemperatureAt(1);
            lastThermalMode = getThermalMode();
            // Removing pending polls, together with clearing started, stops the 5-second cycle;
            // the baseline is refreshed in the same way as in start.
            handler.removeMessages(0);
        }

    }

    @Override
    public void onRefreshRateModeChanged(int value) {

    }
}
