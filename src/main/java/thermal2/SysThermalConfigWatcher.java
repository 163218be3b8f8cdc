/*
 * Turns the kernel thermal configuration into temperature thresholds and publishes them to
 * listeners. A watch thread waits on the /dev/thermal directory and, whenever thermal_configs
 * changes, schedules message 1 on a separate parse thread two seconds later, replacing any pending
 * one. handleMessage reads the file into CPU frequency-limit and hotplug entries, works out how
 * much CPU capacity would remain at each trigger level, maps the falling capacity onto four
 * thresholds and notifies listeners with a copy. Watching runs only while at least one listener is
 * registered.
 */
package thermal2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.log.TaggedLog;
import app.util.LogUtils;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SysThermalConfigWatcher implements Handler.Callback {

    /**
     * The second column holds capacity percentages: the first trigger whose remaining capacity
     * drops below 90, 80, 70 and 60 becomes the light, mid, high and very high threshold. Only the
     * second column of rows 0 to 3 is read.
     */
    private static final int[][] LEVEL_TABLE = {
            { 0, 90 },
            { 1, 80 },
            { 2, 70 },
            { 3, 60 },
            { 4, 0 },
  };
    private static final String TAG = "SysThermalConfigWatcher";
    /**
     * Filled by parseLine and read by computeThermalDefines, both only on the parse thread through
     * handleMessage. parseConfig clears them, so each parse reflects only the current file.
     */
    private HashSet cpuLimitSet = new HashSet();

    private HashSet hotplugSet = new HashSet();

    /**
     * Checked once in the constructor. When the config file is absent, startWatch and stopWatch do
     * nothing and the thresholds keep their defaults.
     */
    private boolean isExist = false;

    private Map levelFreqMap = new HashMap();

    private List listeners = new ArrayList();

    private Handler parseHandler;

    private final SysThermalConfig thermalConfig = new SysThermalConfig();
    /**
     * Guards thermalConfig and levelFreqMap between the parse thread that writes them and callers
     * of getSysThermalConfig.
     */
    private final Object lock = new Object();
    private CpuCapacityComputer cpuCapacityComputer;

    /**
     * Runs on the watch thread until interrupted. It schedules one parse right after registering,
     * so the initial file contents are read even if the file never changes.
     */
    private Runnable watchTask = new Runnable() {
        @Override
        public void run() {
            WatchService watchService = null;
            try {
                Path path = Paths.get("/dev/thermal");
                watchService = FileSystems.getDefault().newWatchService();
                path.register(watchService, new WatchEvent.Kind[] { StandardWatchEventKinds.ENTRY_MODIFY });
                SysThermalConfigWatcher.this.getParseHandler().removeMessages(1);
                SysThermalConfigWatcher.this.getParseHandler().sendEmptyMessageDelayed(1, 2000L);
                while (!Thread.interrupted()) {
                    // take() blocks until an event arrives. An interrupt from stopWatch makes it
                    // throw, which ends the loop through the catch and finally blocks.
                    WatchKey key = watchService.take();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind<?> watchEvent = event.kind();
                        if (watchEvent == StandardWatchEventKinds.ENTRY_MODIFY) {
                            String filename = ((Path) event.context()).getFileName().toString();
                            if (filename.equals("thermal_configs")) {
                                // Debounces bursts of writes: each modify cancels the pending
                                // parse and starts a new 2000 ms delay, so several writes close
                                // together cause one parse.
                                SysThermalConfigWatcher.this.getParseHandler().removeMessages(
                                        1);
                                SysThermalConfigWatcher.this.getParseHandler()
                                        .sendEmptyMessageDelayed(1, 2000L);
                            }
                        }
                    }
                    key.reset();
                }
            } catch (Exception e) {
                LogUtils.logDebug(SysThermalConfigWatcher.TAG,
                        "WatchRun exception:" + e.getMessage());
            } finally {
                LogUtils.logDebug(SysThermalConfigWatcher.TAG, "WatchRun finally");
                if (watchService != null) {
                    try {
                        watchService.close();
                    } catch (Exception e) {
                        LogUtils.logDebug(SysThermalConfigWatcher.TAG,
                                "watchService close exception:" + e.getMessage());
                    }
                }
                // Drops any parse still pending, so none runs after watching ends.
                SysThermalConfigWatcher.this.getParseHandler().removeMessages(1);
            }
        }
    };
    private Handler watchHandler;

    /**
     * Two HandlerThreads keep the blocking watch calls off the parse thread. The parse handler
     * uses this object as its callback, so message 1 reaches handleMessage.
     */
    private SysThermalConfigWatcher() {
        HandlerThread watchThread = new HandlerThread("sysThermalConfigWatch");
        watchThread.start();
        watchHandler = new Handler(watchThread.getLooper());
        HandlerThread parseThread = new HandlerThread("sysThermalConfigParse");
        parseThread.start();
        parseHandler = new Handler(parseThread.getLooper(), this);
        cpuCapacityComputer = new CpuCapacityComputer();
        cpuCapacityComputer.load();
        isExist = new File("/dev/thermal/thermal_configs").exists();
    }

    private Handler getParseHandler() {
        return parseHandler;
    }

    /**
     * Reads the file line by line and passes only lines holding a bracketed span to parseLine. Any
     * exception, including a bad number inside parseLine, stops reading and keeps the entries
     * parsed so far.
     */
    private void parseConfig(String path) {
        if (path == null)
            return;
        Pattern pattern = Pattern.compile("\\[(.*)\\]");
        cpuLimitSet.clear();
        hotplugSet.clear();
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = new FileInputStream(path);
            br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m != null && m.find()) {
                    parseLine(line);
                }
            }
        } catch (Exception e) {
            TaggedLog.error(TAG, "catNode error:" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtils.logDebug(TAG, "is.close exception1:" + e.getMessage());
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LogUtils.logDebug(TAG, "br.close exception1:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Gives the remaining capacity for one trigger level as a percent of the total loaded by
     * CpuCapacityComputer.
     */
    private int computeSysCapacity(int fre, Map cpuMaxFreq, HashSet cpuOffLineSet) {
        return toPercent(cpuCapacityComputer.computeCapacity(fre, cpuMaxFreq, cpuOffLineSet),
                cpuCapacityComputer.getSysCpuCapacityMax());
    }

    /**
     * First gathers every positive trigger level from both entry kinds into a sorted set. Then it
     * evaluates each level in ascending order as if all entries with that trigger or lower were
     * active; the trigger values themselves become the thresholds.
     */
    private void computeThermalDefines() {
        TreeSet<Integer> triggerSet = new TreeSet<Integer>();
        Iterator iter = hotplugSet.iterator();
        for (; iter.hasNext();) {
            HotplugEntry bean = (HotplugEntry) iter.next();
            if (bean.lvlTrig > 0) {
                triggerSet.add(bean.lvlTrig);
            }
        }
        iter = cpuLimitSet.iterator();
        for (; iter.hasNext();) {
            CpuLimitEntry bean = (CpuLimitEntry) iter.next();
            if (bean.lvlTrig > 0) {
                triggerSet.add(bean.lvlTrig);
            }
        }
        Map cpuMaxFreqs = new HashMap();
        HashSet cpuOffLineSet = new HashSet();
        TreeMap thermalPercents = new TreeMap();
        int minOffLineLvl = -1;
        for (Iterator<Integer> iter2 = triggerSet.iterator(); iter2.hasNext();) {
            int trigger = iter2.next().intValue();
            cpuMaxFreqs.clear();
            cpuOffLineSet.clear();
            iter = cpuLimitSet.iterator();
            for (; iter.hasNext();) {
                CpuLimitEntry bean = (CpuLimitEntry) iter.next();
                // Caps accumulate across entries. For a device named by several active entries the
                // lowest maxLimit wins, so limits of 1800000 and then 1200000 leave 1200000.
                if (trigger >= bean.lvlTrig) {
                    if (cpuMaxFreqs.containsKey(bean.device)) {
                        int minFreq = ((Integer) cpuMaxFreqs.get(bean.device)).intValue();
                        cpuMaxFreqs.put(bean.device, Integer.valueOf(Math.min(minFreq,
                                bean.maxLimit)));
                    } else if (bean.maxLimit > 0)
                        cpuMaxFreqs.put(bean.device, Integer.valueOf(bean.maxLimit));
                }
            }
            Iterator record;
            for (record = hotplugSet.iterator(); record.hasNext();) {
                HotplugEntry bean = (HotplugEntry) record.next();
                // Hotplug entries at or below the trigger mark their device offline. Because
                // triggers ascend, minOffLineLvl keeps the lowest trigger that takes any CPU
                // offline, and it stays -1 when none does.
                if (trigger >= bean.lvlTrig) {
                    cpuOffLineSet.add(bean.device);
                    if (minOffLineLvl < 0)
                        minOffLineLvl = trigger;
                }
            }
            thermalPercents.put(Integer.valueOf(trigger),
                    Integer.valueOf(computeSysCapacity(trigger, cpuMaxFreqs, cpuOffLineSet)));
        }
        applyThermalDefines(thermalPercents, minOffLineLvl);
    }

    /**
     * Runs under lock, so readers never see a half-updated config. The close point becomes 52000
     * only when no trigger takes a CPU offline; otherwise it keeps its current value. An empty map
     * returns before the four thresholds are touched.
     */
    private void applyThermalDefines(TreeMap percents, int minOffLineLvl) {
        synchronized(lock) {
            if (minOffLineLvl < 0) {
                thermalConfig.setCpuClosePoint(52000);
            }
            if (percents == null || percents.size() <= 0) {
                return;
            }
            TreeMap kvs = percents;
            Map.Entry tmp = null;
            int level0 = -1;
            int level1 = -1;
            int level2 = -1;
            int level3 = -1;
            // The map iterates by ascending trigger, and a level is taken only while still unset,
            // so each level holds the lowest trigger whose percent is below its table value.
            // Example: {45000=85, 50000=65} gives level0 45000, level1 and level2 50000, and
            // leaves level3 unset.
            for (Object kv : kvs.entrySet()) {
                tmp = (Map.Entry) kv;
                if ((((Integer) tmp.getValue()).intValue() < LEVEL_TABLE[0][1]) && (level0 <= 0)) {
                     level0 = ((Integer)tmp.getKey()).intValue();
                }
                if ((((Integer)tmp.getValue()).intValue() < LEVEL_TABLE[1][1]) && (level1 <= 0)) {
                     level1 = ((Integer)tmp.getKey()).intValue();
                }
                if ((((Integer)tmp.getValue()).intValue() < LEVEL_TABLE[2][1]) && (level2 <= 0)) {
                     level2 = ((Integer)tmp.getKey()).intValue();
                }
                if ((((Integer)tmp.getValue()).intValue() < LEVEL_TABLE[3][1]) && (level3 <= 0)) {
                    level3 = ((Integer)tmp.getKey()).intValue();
                }
            }
            // Unset levels (-1) and low triggers are raised to fixed floors, so level3 in the
            // example becomes 48000.
            level0 = level0 > 39000 ? level0 : 39000;
            level1 = level1 > 42000 ? level1 : 42000;
            level2 = level2 > 45000 ? level2 : 45000;
            level3 = level3 > 48000 ? level3 : 48000;

            levelFreqMap.put(Integer.valueOf(0), Integer.valueOf(0));
            levelFreqMap.put(Integer.valueOf(1), Integer.valueOf(level0));
            levelFreqMap.put(Integer.valueOf(2), Integer.valueOf(level1));
            levelFreqMap.put(Integer.valueOf(3), Integer.valueOf(level2));
            levelFreqMap.put(Integer.valueOf(4), Integer.valueOf(level3));

            thermalConfig.setLightThermal(Math.max(level0, 39000));
            thermalConfig.setMidThermal(Math.max(level1, 42000));
            thermalConfig.setHeightThermal(Math.max(level2, 45000));
            thermalConfig.setVeryHeightThermal(Math.max(level3, 48000));
            LogUtils.logDebug(TAG, "computeThermalDefine done mSysThermalConfigBean "
                                + thermalConfig);
        }
    }

    /**
     * Rounds to the nearest whole percent: 3072 of 4096 gives 75. With a max of 0, 0/0 in double
     * is NaN, which rounds to 0.
     */
    public static int toPercent(int value, int max) {
        return (int) Math.round((double) value / max * 100.0D);
    }

    public static SysThermalConfigWatcher getInstance(){
        return ConfigHolder.getInstance();
    }

    /**
     * Copies the list under its own monitor, so add and remove can proceed during delivery. It
     * then passes one clone of the config to every listener while holding lock.
     */
    private void notifyListeners() {
        List<ConfigListener> list = null;
        synchronized (listeners) {
            list = new ArrayList(listeners);
        }
        synchronized (lock) {
            SysThermalConfig config = thermalConfig.clone();
            for (int i = 0; i < list.size(); i++) {
                ConfigListener listener = list.get(i);
                listener.onConfigChanged(config);
            }
        }
    }

    /**
     * Splits a line on ';' into key:value segments. A segment that does not split into exactly two
     * parts, such as "a:b:c", is skipped. A non-numeric lvl_trig or limit throws
     * NumberFormatException up to parseConfig.
     */
    private void parseLine(String line) {
        if (StringUtils.isEmpty(line))
            return;
        if (line.contains("device:cpu")) {
            CpuLimitEntry bean = new CpuLimitEntry();
            String[] params = line.split(";");
            for (String param : params) {
                String[] kv = param.split(":");
                if (kv == null || kv.length != 2)
                    continue;
                if ("device".equals(kv[0]))
                    bean.device = kv[1];
                if ("lvl_trig".equals(kv[0]))
                    bean.lvlTrig = Integer.parseInt(kv[1]);
                if ("device_mtgn_max_limit".equals(kv[0]))
                    bean.maxLimit = Integer.parseInt(kv[1]);
            }
            if (bean.maxLimit > 0) {
                cpuLimitSet.add(bean);
            }
        }
        if (line.contains("device:hotplug")) {
            HotplugEntry bean = new HotplugEntry();
            String[] params = line.split(";");
            for (String param : params) {
                String[] kv = param.split(":");
                if (kv == null || kv.length != 2)
                    continue;
                if ("device".equals(kv[0]))
                    bean.device = kv[1];
                if ("lvl_trig".equals(kv[0]))
                    bean.lvlTrig = Integer.parseInt(kv[1]);
                if ("lvl_clr".equals(kv[0])) {
                    bean.lvlClr = Integer.parseInt(kv[1]);
                }
            }
            // Hotplug entries are kept whatever their values, while CPU entries above need a
            // positive max limit. The entry classes keep Object equality, so identical lines each
            // add a separate entry.
            hotplugSet.add(bean);
        }
    }

    /**
     * Removes all queued work first, then queues the interrupt-clearing task ahead of the delayed
     * watchTask. Because the Handler runs them in order, the new watch starts with a clear
     * interrupt flag.
     */
    private void startWatch() {
        if (!isExist)
            return;
        LogUtils.logDebug(TAG, "startWatch");
        watchHandler.removeCallbacksAndMessages(null);
        watchHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clears an interrupt left by stopWatch while the watch thread was idle.
                Thread.interrupted();
            }
        });
        watchHandler.postDelayed(watchTask, 1000L);
    }

    /**
     * Drops queued tasks and interrupts the watch thread to end a blocked take(). The thread
     * itself stays alive for a later startWatch.
     */
    private void stopWatch() {
        if (!isExist) {
            return;
        }
        LogUtils.logDebug(TAG, "stopWatch");
        watchHandler.removeCallbacksAndMessages(null);
        try {
            watchHandler.getLooper().getThread().interrupt();
        } catch (Exception e) {
            LogUtils.logDebug(TAG, "stopWatch exception e " + e.getMessage());
        }
    }

    /**
     * Only the change from zero to one listener starts watching, and removeListener stops it again
     * when the last one leaves.
     */
    public void addListener(ConfigListener listener) {
        if (listener == null) {
            return;
        }
        LogUtils.logDebug(TAG, "addListener before mListeners.size = " + listeners.size());
        synchronized(listeners) {
            listeners.add(listener);
            if (listeners.size() == 1) {
                startWatch();
            }
        }
    }

    /**
     * Runs on the parse thread. Returning false lets the Handler's own handleMessage also run, as
     * the Handler.Callback contract defines.
     */
    @Override
    public boolean handleMessage(Message msg) {
        LogUtils.logDebug(TAG, "handleMessage " + msg.what);
        switch (msg.what) {
        case 1:
            parseConfig("/dev/thermal/thermal_configs");
            computeThermalDefines();
            notifyListeners();
            break;
        }
        return false;
    }

    /**
     * Returns a copy taken under lock, so callers see a consistent set of thresholds.
     */
    public SysThermalConfig getSysThermalConfig() {
        synchronized (lock) {
            return thermalConfig.clone();
        }
    }

    public void removeListener(ConfigListener listener) {
        if (listener == null) {
            return;
        }
        LogUtils.logDebug(TAG, "removeListener before mListeners.size = " + listeners.size());

        synchronized(listeners) {
            if (listeners.size() > 0) {
                if (listeners.contains(listener)) {
                    listeners.remove(listener);
                }
                if (listeners.size() <= 0) {
                    stopWatch();
                }
            }
        }

    }
    /**
     * The holder class creates the single instance on the first getInstance call, which starts
     * both threads and loads CPU topology. Class initialization makes this happen once.
     */
    private static abstract class ConfigHolder {
        private final static SysThermalConfigWatcher INSTANCE = new SysThermalConfigWatcher();

        static SysThermalConfigWatcher getInstance() {
            return INSTANCE;
        }
    }

    public interface ConfigListener
    {
        public abstract void onConfigChanged(SysThermalConfig genericBeautyConfig);
    }

    static class HotplugEntry {
        String device;
        int lvlTrig;
        int lvlClr;
    }

    static class CpuLimitEntry {
        String device;
        int lvlTrig;
        int maxLimit;
    }
}
