/*
 * Logs why CPU frequency may be limited, on one listed SoC model only. init scans sysfs for CPU
 * thermal zones and cpufreq policies, loads each policy's affected CPU ids and hardware maximum
 * frequency into two static maps, then registers a WatchService on the thermal zone directories,
 * the msm_performance parameters directory and every policy directory. A started thread runs
 * watchLoop, which reads whichever file changed and logs a thermal, cpu_max_freq or
 * scaling_max_freq reason. cpu_max_freq values go through handleCpuMaxFreq, which compares them
 * against the maps, so the maps must be loaded before watching begins, as init does.
 */
package cpu.monitor;

import app.device.DeviceInfo;
import app.fileio.FileUtils;
import app.util.LogUtils;
import app.util.SdkChecks;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class CpuFreqLimiter {

    private ArrayList<String> supportedSocs = new ArrayList<String>() {{
        add("SM8650");
    }};

    /**
     * Created in registerWatches and drained by watchLoop; while it is null, watchLoop returns at
     * once.
     */
    WatchService watchService = null;
    /**
     * Maps a thermal zone's type name (cpu0 to cpu7) to its absolute directory; null when the
     * thermal root is missing or has no subdirectories.
     */
    private HashMap thermalZones;
    /**
     * Policy directory names such as policy0, taken as the same set object CpuTopology holds
     * rather than rescanned here.
     */
    private HashSet policies;
    /**
     * Keyed by policy name; holds that policy's set of Integer CPU ids from affected_cpus.
     */
    private static final HashMap affectedCpusByPolicy = new HashMap();
    /**
     * Keyed by policy name; holds the Integer read from that policy's cpuinfo_max_freq.
     */
    private static final HashMap maxFreqByPolicy = new HashMap();

    /**
     * Eagerly created singleton; init must still be called for any monitoring to start.
     */
    private static CpuFreqLimiter instance = new CpuFreqLimiter();

    private CpuFreqLimiter() {
        // 构造函数，防止外部实例化， 这里不实现任何功能
    }

    public static CpuFreqLimiter getInstance() {
        return instance;
    }


    public void init() {
        // 检查当前SoC是否为支持的型号
        String socModel = DeviceInfo.platform;
        // On an unlisted SoC nothing is scanned and no watch thread starts, so the handlers never
        // run.
        if (!supportedSocs.contains(socModel)) {
            // 如果不支持，则直接返回，不执行任何初始化代码
            return;
        }
        // 检查设备是否为Qualcomm平台，并且SDK版本是否为26或更高
        if (DeviceInfo.isQcom && SdkChecks.isSdkAtLeast(26)) {
            // Order matters: policies must be set before the two loaders read them, and
            // registerWatches needs both collections filled to know which directories to watch.
            this.thermalZones = scanThermalZones();
            this.policies = CpuTopology.getPolicyDirs();
            loadAffectedCpus();
            loadMaxFreqs();
            registerWatches();
        }
    }

    /**
     * 初始化观察者模式，监听CPU温控和最大频率限制请求的变化
     */
    private void registerWatches() {
        try {
            this.watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 为每个CPU热区目录注册监听
        if (this.thermalZones != null && !this.thermalZones.isEmpty()) {
            for (Object key : this.thermalZones.keySet()) { // 遍历所有热区的Key
                String thanDir = (String) this.thermalZones.get(key); // 取出热区目录路径
                Path dir = Paths.get(thanDir, new String[0]);  // 将thanDir转化为Path类型的对象
                // A missing directory is only reported; registration is still attempted and its
                // own failure logged, so one bad path does not stop the rest.
                if (!Files.exists(dir, new LinkOption[0])) {  // 检查dir是否存在
                    try {
                        throw new NoSuchFileException(dir.toString()); // 抛出文件不存在异常
                    } catch (NoSuchFileException nse) {
                        nse.printStackTrace();
                    }
                }
                try {
                    dir.register(this.watchService, new WatchEvent.Kind[]{StandardWatchEventKinds.ENTRY_MODIFY});  // 注册监听事件,监听修改事件
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        // This directory holds cpu_max_freq, which watchLoop routes to handleCpuMaxFreq.
        Path dir = Paths.get("/sys/kernel/msm_performance/parameters/", new String[0]);
        if (!Files.exists(dir, new LinkOption[0])) {
            try {
                throw new NoSuchFileException(dir.toString());
            } catch (NoSuchFileException nse) {
                nse.printStackTrace();
            }
        }
        try {
            dir.register(this.watchService, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException ie) {
            ie.printStackTrace();
        }

        if (this.policies != null && !this.policies.isEmpty()) {
            for (Object policy : this.policies) {
                // Each policy directory holds scaling_max_freq, whose changes watchLoop logs
                // directly.
                String filePath = String.format(Locale.US, "/sys/devices/system/cpu/cpufreq/%s",
                        new Object[]{(String) policy});
                Path pathFile = Paths.get(filePath, new String[0]);
                if (!Files.exists(pathFile, new LinkOption[0])) {
                    try {
                        throw new NoSuchFileException(pathFile.toString());
                    } catch (NoSuchFileException nse) {
                        nse.printStackTrace();
                    }
                }
                try {
                    pathFile.register(this.watchService, StandardWatchEventKinds.ENTRY_MODIFY);
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        // The thread blocks in watchLoop for as long as keys keep arriving, so it outlives this
        // call.
        Thread thread = new Thread() {
            public void run() {
                CpuFreqLimiter.this.watchLoop();
            }
        };
        thread.start();
    }

    private HashMap scanThermalZones() {
        File rootDir = new File("/sys/class/thermal/");
        if (!rootDir.isDirectory()) {
            return null;
        }
        FileFilter dirFileter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        File[] thermalDirList = rootDir.listFiles(dirFileter);
        if (thermalDirList == null || thermalDirList.length == 0) {
            return null;
        }
        HashMap thermalZones = new HashMap();
        for (int i = 0; i < thermalDirList.length; i++) {
            String thermalDir = thermalDirList[i].getAbsolutePath();
            String filePath = String.format("%s/type", new Object[]{thermalDir});
            String tzName = FileUtils.readFirstLine(filePath);
            // Only zones whose type line is exactly cpu0 to cpu7 are kept; if two zones share a
            // type, the one listed later replaces the earlier entry.
            if (tzName != null &&
                    tzName.matches("cpu0|cpu1|cpu2|cpu3|cpu4|cpu5|cpu6|cpu7")) {
                thermalZones.put(tzName, thermalDir);
            }
        }
        return thermalZones;
    }

    public void handleCpuMaxFreq(String cpuMaxFreq) {
        if (cpuMaxFreq == null) {
            LogUtils.logVerbose("CpuFreqLimit", "reason:vperf, please check selinux!");
            return;
        }
        // Splits on single spaces; each token with a colon contributes its text after the colon,
        // in order, and tokens without one are dropped, so list positions match CPU ids only when
        // every CPU has a token starting from 0.
        String[] cpuFreqArrays = cpuMaxFreq.split(" ");
        if (cpuFreqArrays == null || cpuFreqArrays.length == 0) {
            return;
        }
        ArrayList cpuAndFreqs = new ArrayList();
        for (int i = 0; i < cpuFreqArrays.length; i++) {
            int beginIndex = cpuFreqArrays[i].indexOf(":");
            if (beginIndex != -1) {
                String strFreq = cpuFreqArrays[i].substring(beginIndex + 1);
                // Values longer than seven characters become Integer.MAX_VALUE instead of being
                // parsed, which keeps a ten-digit value from overflowing parseInt: 0:1200000 gives
                // 1200000, while 0:4294967295 gives MAX_VALUE.
                Integer freq = Integer.valueOf(strFreq.length() > 7 ? Integer.MAX_VALUE : Integer.parseInt(strFreq));
                cpuAndFreqs.add(freq);
            }
        }
        // Nothing is logged until both maps are loaded. With policy0 covering CPUs {0,1} and a max
        // of 2000000, tokens 0:1200000 1:4294967295 give 1200000 for CPU 0, which is at or below
        // 2000000, so one vperf line is logged and the method returns.
        if (this.policies != null && !this.policies.isEmpty() &&
                !affectedCpusByPolicy.isEmpty() && !maxFreqByPolicy.isEmpty()) {
            boolean needPrint = false;
            for (Object policyName : this.policies) {
                HashSet affectedCpus = (HashSet) affectedCpusByPolicy.get(policyName);
                // A policy whose files were not loaded is skipped.
                if (affectedCpus == null || maxFreqByPolicy.get(policyName) == null) {
                    continue;
                }
                for (Object cpuId : affectedCpus) {
                    // An affected CPU id indexes the list directly, which assumes the tokens list
                    // CPUs from 0 upward in order; an id beyond the list is skipped.
                    if (((Integer) cpuId).intValue() < cpuAndFreqs.size() && ((Integer) cpuAndFreqs.get(((Integer) cpuId).intValue())).intValue() <= ((Integer) maxFreqByPolicy.get(policyName)).intValue()) {
                        needPrint = true;
                        break;
                    }
                }
                // needPrint is set only just before leaving the inner loop, so at most one line is
                // logged per call.
                if (needPrint) {
                    LogUtils.logVerbose("CpuFreqLimit", "reason:vperf," + cpuMaxFreq);
                    return;
                }
            }
        }
    }

    public void watchLoop() {
        if (this.watchService != null) {
            while (true) {
                WatchKey key = null;
                try {
                    // take blocks until some registered directory has events; an interrupt ends
                    // the loop and with it the thread.
                    key = this.watchService.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                List<WatchEvent<?>> events = key.pollEvents();  // 找出所有事件
                for (Object rawEvent : events) {
                    WatchEvent<?> event = (WatchEvent) rawEvent;
                    // OVERFLOW means events were lost and carries no file name, so it is skipped.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    // The key's watchable is the registered directory and the event context is the
                    // file name relative to it, so resolving gives the changed file's full path.
                    Path parent = (Path) key.watchable();
                    Path changed = (Path) event.context();
                    Path eventFile = parent.resolve(changed);
                    if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                        if (changed.endsWith("cur_state")) {
                            // cur_state changes come from a thermal zone directory, so the zone's
                            // name is read from the sibling type file.
                            String name = FileUtils.readFirstLine(parent.toString() + "/type");
                            String level = FileUtils.readFirstLine(eventFile.toString());
                            LogUtils.logVerbose("CpuFreqLimit", "reason:thermal," + name + "  level:" + level);
                        } else if (changed.endsWith("cpu_max_freq")) {
                            String cpuMaxFreq = FileUtils.readFirstLine(eventFile.toString());
                            handleCpuMaxFreq(cpuMaxFreq);
                        } else if (changed.endsWith("scaling_max_freq")) {
                            String maxFreq = FileUtils.readFirstLine(eventFile.toString());
                            LogUtils.logVerbose("CpuFreqLimit", "reason:vivo_deamon/echo or smaller value(previous limit), policy:" + parent + "  value:" + maxFreq);
                        }
                    }
                }

                // reset re-arms the key for further events; it returns false once its directory
                // can no longer be watched, which ends the loop.
                if (!key.reset()) {
                    break;
                }
            }
        }
    }

    /**
     * Reads each policy's affected_cpus line and stores its space-separated ids as Integers; a
     * missing file stops the whole scan, so policies after it in set order get no entry and
     * handleCpuMaxFreq skips them.
     */
    public void loadAffectedCpus() {
        if (this.policies != null && !this.policies.isEmpty()) {
            for (Object policy : this.policies) {
                String deviceDir = String.format(Locale.US, "/sys/devices/system/cpu/cpufreq/%s", new Object[]{(String) policy});
                String deviceFile = deviceDir + "/affected_cpus";
                HashSet affectedCpus = new HashSet();
                String affectedline = FileUtils.readFirstLine(deviceFile);
                if (affectedline == null) {
                    LogUtils.logVerbose("CpuFreqLimit", "the affected_cpus file may not exist.");
                    return;
                }
                String[] affectedCpusId = affectedline.split(" ");
                if (affectedCpusId == null || affectedCpusId.length == 0) {
                    return;
                }
                for (String affectedCpu : affectedCpusId) {
                    affectedCpus.add(Integer.valueOf(Integer.parseInt(affectedCpu)));
                }
                affectedCpusByPolicy.put(policy, affectedCpus);
            }
        }
    }

    /**
     * Same pattern for cpuinfo_max_freq, one Integer per policy; a missing file stops the scan for
     * the remaining policies.
     */
    public void loadMaxFreqs() {
        if (this.policies != null && !this.policies.isEmpty()) {
            for (Object policy : this.policies) {
                String deviceDir = String.format(Locale.US, "/sys/devices/system/cpu/cpufreq/%s", new Object[]{(String) policy});
                String deviceFile = deviceDir + "/cpuinfo_max_freq";
                String maxFreqLine = FileUtils.readFirstLine(deviceFile);
                if (maxFreqLine == null) {
                    LogUtils.logVerbose("CpuFreqLimit", "the cpuinfo_max_freq file may not exist.");
                    return;
                }
                maxFreqByPolicy.put(policy, Integer.valueOf(Integer.parseInt(maxFreqLine)));
            }
        }
    }
}
