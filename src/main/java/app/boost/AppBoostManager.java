/*
 * Adjusts CPU, GPU, thermal and memory settings as apps come to the foreground, mostly by taking
 * and releasing locks on named perf helper handles. Process and activity callbacks keep a shared
 * list of running packages and post a message. The single background-thread handler then checks
 * the package against the benchmark list and the launch-timeout table, and applies or releases the
 * matching boosts. Public request methods only post message codes, so most state changes run in
 * order on that one thread. A benchmark start also starts a memory-clean chain (codeTwo,
 * codeThree, codeFour, 2000 ms apart) and a 185000 ms fallback end. Events arrive only after
 * initPlatformState2 registers the listeners.
 */
package app.boost;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.Trace;

import com.vivo.garlavex.common.RmsGatherManager;

import app.BaseApplication;
import app.device.GamePlatform;
import app.device.DeviceInfo;
import app.fileio.FileUtils;
import app.fileio.ShellManager;
import app.gamesdk.ProcessUtils;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.log.TaggedLog;
import app.pkg.AppInfo;
import app.pkg.PackageRegistry;
import app.thread.BackgroundThread;
import app.util.LogUtils;
import app.util.SdkChecks;
import app.util.StringUtils;
import app.util.VivoPerfHelper;
import freeform.FreeformStatusManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppBoostManager implements ProcessEventListener, SdkChecks, FreeformStatusManager.FreeformListener {
    private static final String TAG = "AppBoostManager";

    /**
     * Most lock paths below check this flag, so on older SDKs many boost and release steps do
     * nothing.
     */
    private static final boolean sdkAtLeast29 = SdkChecks.isSdkAtLeast(29);
    /**
     * These platform flags read the product platform property once, at class load;
     * isSupportedPlatform gates the single-CPU locks and the gpu_reserve writes.
     */
    private static final boolean isSm8350 = "SM8350".equals(SystemProperties.get("ro.vivo.product.platform"));
    private static boolean isSupportedPlatform = "SM8550".equals(SystemProperties.get("ro.vivo.product.platform")) ||
            "SM8650".equals(SystemProperties.get("ro.vivo.product.platform"))   ||
            "SM8635".equals(SystemProperties.get("ro.vivo.product.platform"))   ||
            "SM8750".equals(SystemProperties.get("ro.vivo.product.platform"))   ||
            "MTK6991".equals(SystemProperties.get("ro.vivo.product.platform"));
    private static boolean isSm8635  = "SM8635".equals(SystemProperties.get("ro.vivo.product.platform"));
    private static boolean isSm8750  = "SM8750".equals(SystemProperties.get("ro.vivo.product.platform"));

    private static String platform = SystemProperties.get("ro.vivo.product.platform");

    /**
     * Public and mutable: findBenchPackageAndBoost reads the property again on each benchmark
     * match, so a changed property takes effect at the next benchmark launch.
     */
    public static boolean benchmarkThermalEnabled = SystemProperties.get("persist.vivo.benchmark_thermal.enable", "0").equals("1");

    /**
     * Set only by codeThirty; resetCoolingDevices does nothing while benchmarkThermalEnabled is
     * set and this is false.
     */
    private static boolean benchmarkActive = false;
    /**
     * Lets onFreeformChanged act only when the reported freeform state really changes.
     */
    private static boolean lastFreeformState = false;
    /**
     * When true, thermal policies are not applied while a freeform window is active, and
     * initPlatformState2 registers for freeform changes.
     */
    private static boolean freeformBenchThermal = SystemProperties.getBoolean("persist.vendor.freeform_bench_thermal",false);
    
    /**
     * isCoolingDeviceMatch compares these with startsWith, so "cpu-" also accepts any type that
     * begins with it, such as "cpu-isolate".
     */
    private static final String[] thermalDeviceTypes = new String[] {
        "thermal-cpufreq",
        "cpu-isolate",
        "thermal-devfreq",
        "cpu0",
        "cpu4",
        "cpu7",
        "cpu2",
        "cpu5",
        "cpu-hotplug",
        "gpu",
        "cpu-",
        "gpuss-"
    };

    /**
     * Static fields initialise in textual order, so this constructor runs before the profile
     * arrays below are assigned; initPlatformState must not read them.
     */
    private static AppBoostManager instance = new AppBoostManager();

    /**
     * A null profile means that feature is not set up on this device; every method that uses one
     * of these arrays checks it for null first.
     */
    private static int[] cpuBoostParams = DeviceProfileTable.getInstance().getProfileD();
    private static int[] gpuParams = DeviceProfileTable.getInstance().getProfileC();
    private static int[] cpuSingleParams = DeviceProfileTable.getInstance().getProfileA();
    private static int[] uxParams = DeviceProfileTable.getInstance().getProfileE();
    private static int[] gpuSchedParams = DeviceProfileTable.getInstance().getProfileB();

    private Context context;

    private String currentPackage;

    /**
     * Launch-boost duration in milliseconds for each listed package; boostLaunchedPackage boosts
     * only packages found here.
     */
    private final HashMap packageBoostTimes = new HashMap() {
        {
            put("com.tencent.tmgp.sgame", 13000);
            Integer timeout6000 = 6000;
            put("com.happyelements.AndroidAnimal", timeout6000);
            put("com.kiloo.subwaysurf", 11000);
            Integer timeout25000 = 25000;
            put("com.tencent.tmgp.cf", timeout25000);
            Integer timeout8000 = 8000;
            put("com.qqgame.hlddz", timeout8000);
            put("com.ztgame.bob", 5000);
            put("com.tencent.ig", 35000);
            Integer timeout20000 = 20000;
            put("com.tencent.tmgp.speedmobile", timeout20000);
            put("com.tencent.tmgp.pubgmhd", timeout25000);
            put("com.nekki.shadowfight3", timeout8000);
            put("com.supercell.clashofclans", timeout6000);
            Integer timeout15000 = 15000;
            put("sa.gov.nic.tawakkalna", timeout15000);
            put("sa.gov.nic.twkhayat", timeout15000);
            put("com.mobile.legends", 22000);
            put("com.miHoYo.GenshinImpact", 45000);
            put("com.miHoYo.Yuanshen", timeout20000);
        }
    };

    /**
     * Message what-values for eventHandler; each public request method posts exactly one of them.
     */
    private final int codeOne = 1;
    private final int codeTwo = 2;
    private final int codeThree = 3;
    private final int codeFour = 4;
    private final int codeFive = 5;
    private final int codeSix = 6;
    private final int codeSeven = 7;
    private final int codeEight = 8;
    private final int codeNine = 9;
    private final int codeTen = 10;
    private final int codeEleven = 11;
    private final int codeTwelve = 12;
    private final int codeThirteen = 13;
    private final int codeFourteen = 14;
    private final int codeFifteen = 15;
    private final int codeSixteen = 16;

    private final int codeTwenty = 20;
    private final int codeTwentyOne = 21;
    private final int codeTwentyTwo = 22;
    private final int codeTwentyThree = 23;
    private final int codeTwentyFour = 24;

    private final int codeThirty = 30;
    private final int codeThirtyOne = 31;

    private final int codeForty = 40;
    private final int codeFortyOne = 41;

    /**
     * Matched by prefix against the foreground package in findBenchPackageAndBoost and by exact
     * name in findRunningBenchmark; cleanMemory also passes these to the kill service as packages
     * to keep. The conditional entries depend on DeviceInfo flags read at construction.
     */
    private final ArrayList benchmarkPackages = new ArrayList() {
        {
            add("com.antutu.benchmark.full");
            add("com.antutu.ABenchMark");
            add("net.kishonti.gfxbench");
            add("com.ludashi.benchmark");
            add("com.glbenchmark.glbenchmark27");
            add("com.primatelabs.geekbench");
            add("com.andromeda.androbench2");
            add("skynet.cputhrottlingtest");
            add("io.github.devriesl.raptormark");
            if (!DeviceInfo.overseas) {
                add("com.futuremark.dmandroid.application");
            }
            if(DeviceInfo.isUnisoc){
                add("com.google.android.exoplayer.gts");
                add("com.google.android.media.gts");
                add("com.google.android.wvts");
                add("android.jank.cts");
                add("com.google.android.youtube.gts");
                add("android.openglperf.cts");
                add("android.media.cts");
                add("android.autofillservice.cts");
            }
            
        }
    };

    /**
     * Bringing one of these packages to the foreground ends neither the bench boost nor the launch
     * boost, so a short overlay on top of a benchmark or game keeps its locks.
     */
    private final ArrayList hiddenActivityPackages = new ArrayList() {
        {
            add("eu.chainfire.perfmon");
            add("com.android.permissioncontroller");
            add("com.vivo.sdkplugin");
            add("com.vivo.fliplauncher");
        }
    };
    
    private final ArrayList benchmarkPlatforms = new ArrayList() {
        {
            add("SM8635");
            add("SM8650");
            add("MTK6991");
            add("SM8750");
        }
    };
    /**
     * elapsedRealtime of the last memory-clean chain; 0 means none has run yet. checkCleanTimeout
     * uses it to keep runs at least 300000 ms apart.
     */
    private long lastCleanTime = 0;

    /**
     * Filled on demand by isSm8635Platform the first time it is needed and never cleared, so
     * thermal zones are scanned only once if that scan finds any.
     */
    private ArrayList coolingDevices = new ArrayList();
    
    /**
     * Written from listener callbacks and read on the handler thread, so every access locks on
     * this list.
     */
    private ArrayList runningPackages = new ArrayList();

    /**
     * scheduleCompactMemory picks one of these two arrays depending on whether compactMemoryHandle
     * reports it is available.
     */
    private int[] compactMemoryParams = {0x408AC000, 0x00000001};
    private int[] compactMemoryFallbackParams = {0xF00C0400, 0x00000001};
    private VivoPerfHelper compactMemoryHandle = VivoPerfHelper.getInstance("compact_memory");

    /**
     * gpuOverclockParams is used only while gpuBoostEnabled is true; gpuBoostParams is held on
     * cpuSchedHandle by enableCpuOptimization.
     */
    private int[] gpuOverclockParams = {0x40800100, 0x00000FFF, 0xF0080400, 0x000E7EF0};
    private VivoPerfHelper gpuOverclockHandle = VivoPerfHelper.getInstance("gpu_overclock");

    private boolean gpuBoostEnabled = false;
    private int[] gpuBoostParams = {0x40800100, 0x00000FFF, 0xF0040000, 0x39387000};

    private int[] jpgParams = {0x40C00000, 0x00000001};

    /**
     * Read from DeviceInfo.platform, not from the system property the static platform flags use.
     */
    private boolean notSm8250 = !"SM8250".equals(DeviceInfo.platform);

    /**
     * Chooses which of two signed thermal commands applyBenchPolicy runs on the isQcom branch.
     */
    private boolean isProfileEnabled = false;

    /**
     * Stays 0 in this class and goes in the first acquireLock argument, the slot other calls fill
     * with millisecond durations.
     */
    private int boostPriority = 0;
    /**
     * initPlatformState may replace this with the platform's entry from the primary parameter
     * table.
     */
    private int[] defaultBenchParams = {0x40804000, 0x00000FFF, 0x40804100, 0x00000FFF, 0x40804200, 0x00000FFF, 0x40800000, 0x00000FFF, 0x40800100, 0x00000FFF, 0x40800200, 0x00000FFF, 0x40400000, 0x00000001};
    /**
     * benchBoostActive means a benchmark boost has been applied and not yet fully retired;
     * cpuLimitApplied tracks the monster-handle hint on the isMtk and isUnisoc branch.
     */
    private boolean benchBoostActive = false;
    private boolean cpuLimitApplied = false;
    /**
     * Goes down by one on each benchmark foreground and up by one on each other foreground while
     * the boost is active; above 5 the active flag clears. For example, one benchmark foreground
     * gives -1, and seven later foregrounds of other apps reach 6, which resets it to 0.
     */
    private int benchCounter = 0;
    //Start App Boost
    private int[] launchBoostParams = {0x40C00000, 0x00000002, 0x40804000, 0x00000FFF, 0x40804100, 0x00000FFF, 0x40800000, 0x00000FFF, 0x40800100, 0x00000FFF};
    /**
     * Used instead of launchBoostParams only when the CPU limit hint is active on the single
     * platform checked in boostLaunchedPackage.
     */
    private int[] launchBoostParamsMtk = {0x40C00000, 0x00000002, 0x40804000, 0x00000FFF, 0x40804100, 0x00000FFF, 0x40800000, 0x00000FFF, 0x40800100, 0x00000FFF, 0x40800200, 0x00000FFF};
    private int[] cpuGemmParams = {0x40804000, 0x00000FFF, 0x40804100, 0x00000973, 0x40804200, 0x00000B66, 0x40800000, 0x00000FFF, 0x40800100, 0x00000973, 0x40800200, 0x00000B66};
    private boolean launchBoostActive = false;

    /**
     * Package to last boosted pid: a package that comes back to the foreground in the same process
     * is not boosted again, but a new pid, as after a restart, is.
     */
    private HashMap launchPidMap = new HashMap();

    /**
     * Each named helper holds one lock at a time; callers release before acquiring so that new
     * parameters replace the old ones.
     */
    private VivoPerfHelper benchHandle = VivoPerfHelper.getInstance("bench");
    private VivoPerfHelper cpuSchedHandle = VivoPerfHelper.getInstance("cpu_sched");

    private VivoPerfHelper gpuSchedHandle = VivoPerfHelper.getInstance("gpu_sched");
    private VivoPerfHelper monsterHandle = VivoPerfHelper.getInstance("monster");


    private VivoPerfHelper jpgHandle = VivoPerfHelper.getInstance("jpg");
    private VivoPerfHelper uxHandle = VivoPerfHelper.getInstance("ux");

    private VivoPerfHelper cpuSingleHandle = VivoPerfHelper.getInstance("cpu_single");
    private VivoPerfHelper thermalHandle = VivoPerfHelper.getInstance("thermal");
    private VivoPerfHelper launchHandle = VivoPerfHelper.getInstance("launch");

    /**
     * Holds the pid passed with the first launcher foreground event and only marks that the
     * surfaceflinger binder parameters have been built; -1 means not yet.
     */
    private int surfaceFlingerPid = -1;

    /**
     * Built once from the surfaceflinger binder thread ids; stays null if no thread ids were
     * found.
     */
    private int[] sfBinderParams = null;

    private VivoPerfHelper sfBinderHandle = VivoPerfHelper.getInstance("sfBinder");
    boolean sfBinderBoosted = false;
    
    private ArrayList launcherPackages = new ArrayList() {
        {
            add("com.bbk.launcher2");
            add("com.android.launcher3");
        }
    };
    /**
     * boostSfBinder runs only when DeviceInfo.platform is in this list.
     */
    private ArrayList sfBinderPlatforms = new ArrayList() {
        {
            add("SM7325");
            add("SM8350");
        }
    };

    private ShellManager shellManager = ShellManager.getInstance();

    // 异步处理事件消息的Handler
    private Handler eventHandler = new Handler( BackgroundThread.getInstance().getLooper()) {
        @Override
        public void handleMessage(Message msg) {            
            // Every case runs on the BackgroundThread looper, one message at a time, so the boost
            // flags and handles below are not touched at the same time by two cases.
            int what = msg.what;
            switch (what) {                
                // codeSixteen fires when no benchmark end came within 185000 ms of the start, and
                // ends the GPU phase as onBenchmarkEnd would.
                case codeSixteen:
                case codeSix:
                    // Ends the GPU phase that codeFive started and puts the bench lock back to the
                    // cpuBoostParams profile.
                    releaseCpuSched();
                    restoreCpuParams();

                    break;
                case codeSeven:
                    // Sent by requestResetBoost; this puts the bench lock back to the default
                    // params and then adds the CPU and single-CPU locks.
                    enableCpuSched();
                    enableCpuOptimization();
                    enableSingleCpuBoost();

                    break;
                case codeEight:
                    // Drops the single-CPU lock and then takes it again through
                    // enableCpuGemmOptimization for 60000 ms, after moving the bench lock to
                    // cpuGemmParams on the SM8350 flag platform.
                    disableSingleCpuTestOptimization();
                    enableUxBoost();
                    enableCpuGemmOptimization(60000);

                    break;
                case codeNine:
                    // Sent by requestCleanMemory: it does no memory work but moves to the UX lock
                    // set, releasing the CPU optimization and single-CPU locks.
                    enableUxOptimization();
                    disableCpuOptimization();
                    disableCpuGemmTestOptimization();
                    enableUxParams();

                    break;
                case codeOne:
                    // Posted by onActivitiesChanged for each foreground event; the benchmark check
                    // runs first, then the launch boost, then the surfaceflinger binder boost.
                    Bundle data = msg.getData();
                    if (data != null) {
                        int pid = data.getInt("pid");
                        String pkgName = data.getString("pkgName");
                        String componentName = data.getString("componentName");
                        findBenchPackageAndBoost(pkgName, componentName);

                        if (sdkAtLeast29) {
                            boostLaunchedPackage(pkgName, pid);
                        }
                        boostSfBinder(pkgName, pid);
                    }
                    break;
                case codeTwo:
                    // First step of the clean chain: kill background apps, drop caches 2000 ms
                    // later, then compact memory 2000 ms after that; removeBenchMessages cancels
                    // any steps still pending.
                    cleanMemoryTask();
                    eventHandler.sendEmptyMessageDelayed(codeThree, 2000);                    
                    break;
                case codeThree:
                    dropCaches();
                    eventHandler.sendEmptyMessageDelayed(codeFour, 2000);
                    break;
                case codeFour:
                    scheduleCompactMemory();
                    break;
                case codeFive:
                    // GPU phase of a benchmark start: the GPU sched lock is renewed for 90000 ms
                    // at once, the bench lock is released 5000 ms later, and then the GPU boost is
                    // turned on.
                    if (isSm8635) {
                        shellManager.runCommand("echo 1100000000 > sys/class/kgsl/kgsl-3d0/devfreq/max_freq", "czRxo8Lf0Zj6l9pJZi2HeXZSBc1m/ZNTkYGCytFoWC/r7yNxoylcaD9l3Q5P0BWmiyN9Ji3DWnIqBk5Ul7ezZbXAOYT6ionEAfD9BS3TLIi2dfTwlB/Ohdhz4Tlg92veUcvFR55bGQXszdWNAe0XcZATdT/O+FHY8A950a0fdwV6jM1nUYWj+SSVu9KMsmbib8rvLPZDhU66i09K4F4YvwUITuPsuBPpxSUGJHhJMxMmkQ7pjqunDF1lBNFeHX18RmrgOfeltXraVGFr2qMd+IwWiQfMyUT+VdTy2w9IeaSM1rzZq30qngvbG88VnTfptJwmT0CnMJc0PMEkRnUOvA==");
                    }
                    if (gpuSchedParams != null) {
                        // postDelayed on this handler runs the release on the same looper, so it
                        // is ordered after any message already in the queue.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                benchHandle.releaseLock();
                            }
                        }, 5000);
                        gpuSchedHandle.releaseLock();
                        gpuSchedHandle.acquireLock(90000, gpuSchedParams);
                    }

                    enableGpuBoost();
                    break;                
                case codeTen:
                    enableSingleCpuGemm();
                    break;
                case codeEleven:
                    releaseUx();
                    releaseUxBoost();
                    break;
                case codeTwelve:
                    // do nothing 
                    break;

                case codeTwenty: 
                    // Normal finish ends the gather with 1 and a forced stop with 0; both clear
                    // the test code to -1.
                    RmsGatherManager.getInstance().endGather("bench_mark_collect", "antutu", currentPackage, 1);
                    setTestCode(-1);
                    LogUtils.logDebug(TAG, "MSG_ANTUTU_FINISH_TEST ");
                    break;
                case codeTwentyOne:
                    setTestCode(-1);
                    RmsGatherManager.getInstance().endGather("bench_mark_collect", "antutu", currentPackage, 0);
                    LogUtils.logDebug(TAG, "MSG_ANTUTU_FORCE_STOP_TEST ");
                    break;
                case codeTwentyTwo:
                    // Takes a 40000 ms single-CPU lock under the same conditions as the other
                    // single-CPU paths.
                    if (isSupportedPlatform && sdkAtLeast29 && cpuSchedHandle.isAvailable()) {
                        cpuSingleHandle.acquireLock(40000, new int[] {0xF0100400, 0x00000001, 0xF0040400, 0x00000001});
                    }
                    break;
                case codeTwentyThree:
                    setTestCode(27);
                    break;
                case codeThirteen:
                    disableSingleCpuTestOptimization();
                    break;
                case codeFifteen:
                    enableSingleCpuBoost();
                    break;
                case codeThirty:
                    // msg.obj is the Integer boxed by setBenchmarkActive; 1 means a benchmark is
                    // in the foreground, so applyCpuLimit gets condition false and applies the
                    // limit, while any other value restores it.
                    benchmarkActive = (int)msg.obj == 1;
                    applyCpuLimit(true, !benchmarkActive);
                    break;
                case codeThirtyOne:
                    releaseSfBinder();
                    break;
                case codeForty:
                    setTestCode(msg.arg1);
                    break;
                case codeFortyOne:
                    // Runs 500 ms after freeform ends: a benchmark still in the running list gets
                    // its boost again, otherwise a name that matches no benchmark prefix is passed
                    // to take the release path, but only if something is still applied.
                    String pkg = findRunningBenchmark();
                    if (!StringUtils.isEmpty(pkg)) {
                        LogUtils.logDebug(TAG, "freeform force enter  benchmark app " + pkg);
                        findBenchPackageAndBoost(pkg,null);
                    } else {
                        LogUtils.logDebug(TAG, "freeform force exit benchmark com.bbk.testapp ");
                        if(benchBoostActive||cpuLimitApplied){
                            findBenchPackageAndBoost("com.bbk.testapp",null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * True only when the benchmark package is installed with a version code below 90000000; for
     * example 89999999 gives true and 90000000 or a missing package gives false.
     */
    private boolean checkCpuOptimization() {
        PackageRegistry packageRegistry = PackageRegistry.getInstance();
        AppInfo appInfo = packageRegistry.getAppInfo("com.antutu.ABenchMark");
        int versionCode = 1;
        if (appInfo != null) {
            versionCode = appInfo.getVersionCode();
        } else {
            return false;
        }
        if (versionCode < 90000000) {
            LogUtils.logDebug(TAG, "support cpu optimization." + versionCode);
            return true;
        }
        LogUtils.logDebug(TAG, "Not  support cpu optimization." + versionCode);
        return false;
    }

    /**
     * A cooling device counts as active when its cur_state file holds exactly one line and that
     * line is not "0"; a missing or multi-line file counts as inactive.
     */
    private boolean isThermalCoolingActive(String device) {
        String path = String.format(Locale.US, "sys/class/thermal/%s/cur_state", device);
        List contentPwr = FileUtils.readTrimmedLines(path);
        return contentPwr != null && contentPwr.size() == 1 && !"0".equals(contentPwr.get(0));
    }

    /**
     * Only a readable single-line number below thresh gives false: a missing or multi-line file
     * keeps sysValue at thresh and a non-number becomes Integer.MAX_VALUE, and both give true. For
     * example "850" against 1000 gives false.
     */
    private boolean isSysValueAtLeast(String path, int thresh) {
        List pwrPoint = FileUtils.readTrimmedLines(path);
        int sysValue = thresh;
        if (pwrPoint != null && pwrPoint.size() == 1) {
            try {
                sysValue = Integer.parseInt((String) pwrPoint.get(0));
            } catch (NumberFormatException e) {
                sysValue = Integer.MAX_VALUE;
            }
        }
        return sysValue >= thresh;
    }

    /**
     * True when the device's one-line type file starts with any prefix in thermalDeviceTypes; a
     * null name or an unreadable type gives false.
     */
    private boolean isCoolingDeviceMatch(String device) {
        if (device == null) {
            return false;
        }
        String path = String.format(Locale.US, "sys/class/thermal/%s/type", device);
        List contentType = FileUtils.readTrimmedLines(path);
        if (contentType != null && contentType.size() == 1){
            String type = (String) contentType.get(0);
            for (String prefix: thermalDeviceTypes) {
                if (type.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }    

    /**
     * False only when the freeform thermal property is set and a freeform window is active, so
     * only then are the thermal-apply branches skipped.
     */
    private static boolean shouldRunThermal() {
        return !freeformBenchThermal || !FreeformStatusManager.getInstance().isFreeformActive();
    }

    /**
     * Keeps every benchmark package, every running package and the own package, then asks an
     * external service to kill the other background apps; any exception, including from
     * startService, is only logged.
     */
    private void cleanMemory() {
        try {
            ArrayList reservePkgs = new ArrayList();
            Collections.addAll(reservePkgs, (String[])benchmarkPackages.toArray(new String[benchmarkPackages.size()]));
            // Copies under the list lock so callbacks cannot change runningPackages during the
            // loop.
            synchronized (runningPackages) {
            for (String pkg: (ArrayList<String>)runningPackages) {
                if (!reservePkgs.contains(pkg)){
                    reservePkgs.add(pkg);
                }  
            }
            }
            if (!reservePkgs.contains("com.vivo.garlavex")){
                reservePkgs.add("com.vivo.garlavex");
            }
            Intent intent = new Intent("com.android.KILL_BG_APPS_SERVICE");
            intent.setPackage("com.vivo.upslide");
            intent.putExtra("PKGNAME", "com.vivo.garlavex");
            intent.putExtra("INCLUDEWHITE", false);
            intent.putStringArrayListExtra("reserve_pkgs", reservePkgs);
            context.startService(intent);
            LogUtils.logDebug(TAG, "start to kill all bg apps, benchmark pkg = " + "com.vivo.garlavex");
        }
        catch (Exception e) {
            LogUtils.logDebug(TAG, "start kill bg apps service, error : " + e);
        }
    }

    /**
     * Returns -1 when a clean ran within the last 300000 ms, otherwise the current time for the
     * caller to store. For example a last time of 1000000 and now of 1200000 differ by 200000, so
     * it returns -1; a last time of 0 always lets the clean run.
     */
    private long checkCleanTimeout(long lastTime) {
        long nowTime = SystemClock.elapsedRealtime();
        if (lastTime > 0 && nowTime - lastTime < 300000L) {
            LogUtils.logDebug(TAG, "clean skip when time is not enough.");
            return -1;
        }
        return nowTime;
    }

    /**
     * condition true restores and condition false applies. On the isMtk and isUnisoc branch it
     * only toggles the monster hint, which cpuLimitApplied makes safe to repeat, and returns
     * without calling applyBenchPolicy; elsewhere it writes the cpulimit nodes and then runs
     * applyBenchPolicy.
     */
    private void applyCpuLimit(boolean feature, boolean condition) {
        if (DeviceInfo.isMtk || DeviceInfo.isUnisoc) {
            if (condition) {
                if (cpuLimitApplied) {
                    monsterHandle.releaseLock();
                    cpuLimitApplied = false;
                }
            } else if (!cpuLimitApplied) {
                monsterHandle.perfHint(4241, "com.vivo.garlavex.benchmark_policy", 0, 20);
                cpuLimitApplied = true;
            }
            return;
        }

        if (condition) {
            LogUtils.logDebug(TAG, "cpulimt end");
            // Each runCommand here gets a plain command and an encoded form of it as its two
            // arguments.
            shellManager.runCommand("echo 2 0 3 1 3 1 20 4 > /sys/rsc/svp/cpulimit ; echo 2 1 3 1 3 1 20 4 > /sys/rsc/svp/cpulimit",
                    "P0eZixmXa2d/8aJhBvO4q7nlRXOUtfufV2BGLTe5wxFpKRkFs+Qa8e/GMMVMcfj9EHEaepucrUVXHjwIoh6fy54mLIjb/mSOHk3JPQ9dVhz/fxi6ag6J7hWzDdOOFqyJ5ervQ/sdfWYopyjyAe9AHnn1Uee2UGLJqVA4xZeP83d0JA0lzNAyjfqX7myDxdxTcidsmAgXOoi3sGxOGJhCCCMqhQq2aRdarppbCiLclcM6KSqMQ6L2AhhrcKa3iRHugu65k+9KIPq04omnE3zmnEfUxjDe2VdeolggKDKNqz7PkyvUqTks3Nrsi6FuaRbevygzsafwlwtLF+PizMhwww==");
        } else {
            LogUtils.logDebug(TAG, "cpulimit begnin");
            shellManager.runCommand("echo 2 0 3 1 3 1 16 0 > /sys/rsc/svp/cpulimit ; echo 2 1 3 1 3 1 16 0 > /sys/rsc/svp/cpulimit",
                    "FWRHnVT+8G84Adq7U/0ljipiOaWCbkUzJPjn//MpBlsFAiln7XRf+Box9zg2/EWUbc4gMdecYd2fklynmJzNFa2yFV+3hHOGSf7gpTTPQIwo6+yTg7w83aFDFYzbSDIyOFfJxzuYZNG4nCbKCCoceyChNPGW2u8myqtGat5Rgc/9PDp0EcUe5jHpcGnKQYc4IUz3UbN2huQHUABe6EZuqEc3eUdSjgIROjt+W32YhFxBPmMoi+MO+FluMsVN9KAUYwtO+LtT0trAK+qHa74jNyyAx/1xQnj1jl4lpIfMpb+NNn1qH2esU+1FDujGtuOzsojNthCqwMcK5DllwC1FPg==");
        }

        applyBenchPolicy(feature, condition);
    }

    /**
     * condition true restores and false applies; feature true skips the thermalHandle path on the
     * isQcom branch even when benchmark thermal is enabled. Restores always run, but applies are
     * skipped whenever shouldRunThermal is false.
     */
    private void applyBenchPolicy(boolean feature, boolean condition) {
        if (sdkAtLeast29) {
            try {
                if (condition) {
                    // An empty value clears the SQLite journal and sync overrides that the apply
                    // branch sets.
                    SystemProperties.set("debug.sqlite.journalmode", "");
                    SystemProperties.set("debug.sqlite.syncmode", "");
                } else {
                    SystemProperties.set("debug.sqlite.journalmode", "PERSIST");
                    SystemProperties.set("debug.sqlite.syncmode", "OFF");
                }
            } catch (Exception e) {
                TaggedLog.debug(TAG, "benchPackageThermalHandle:" + e);
            }
        }

        if (DeviceInfo.isQcom) {
            // With benchmark thermal enabled, a thermalHandle lock replaces the signed shell
            // commands of the else branch.
            if (benchmarkThermalEnabled && !feature) {
                if (condition) {
                    thermalHandle.releaseLock();
                } else if (shouldRunThermal()) {
                    thermalHandle.acquireLock(0, new int[] {0xF0100000, 100});
                }
            } else {
                if (condition) {
                    if (isProfileEnabled) {
                        runSignedCommand("VKsSIBfB3WOiaAULhxIzjpSiw+wmCq73hH9TdSqY7Le+3jNX8hgupuaWEJ/Hn4DxFoT8KpAk8/Lf2J2siVR+RoHdVpySIjJjUDr4b/BUz2q2JJZ/vncKtLpgtEjGhlGqcbrlIdTWiCIqOS2xZITYhbYGrxIHcyxOrJ7CodmT/7qtu/fgEA1wMfCaC/LGDFZFTAAZ/CkeBzKGjV/qh5feCTjbRSJT74eEap4m9H2zZg7Y9M73BoVRlb9HzXp+40eIzJqW0iuaR9HFh1ULuGFtkOUVHiW4z2/aBiM6SVjeyYJ9ndp/jTPVsRyycG5nPTC2Dciiy/V4r/ZtpPDJ0MPV4g==");
                    } else {
                        runSignedCommand("OZ+khd1pkRXjHA1+oeja2NGEo+Z8hnYv0biT07EmTwVxyLR+yY8QYCyyV4N024MFBCGkhc44pJ8HGggZdKXYWsQBaLjB1zelk3/fTtn4ry6/gfMFiprJk8dF0MGzJOErV5zHgbcoLtY67TzuhayqWGobNMoeXZu5xBrvChdtWKB44qJ6xiIE20z3fkPy+hEVBEsVvEZZ7b4qiVdG0bcx1MpCjis8oMnM3OS1xXWXs3JrLlPoqD5KEX6nOtR2Cxkf8hJvdEstDTML8NR2KYloH259oUePNWXuxkX3WmCLP58VRAEgPXgoLF/6yEEm76Z5b4iOIgarjcb/t/EEazS9cg==");
                    }
                } else if (shouldRunThermal()) {
                    if (isProfileEnabled) {
                        runSignedCommand("AxnUdWiF7fzmEbrDuhhRqetmwrbKEd+PuC97ImKVeHwAXFFk9QvfSA3AZMGzRkcxJmELumuVrdL7ylQGYz1uDwLxlI5e603JUHKUA5WrycmiT9ezC4+J760j1wDV9nj5sruE+XUMyyOXAdmgQN65O3mJ/PmtPVEzaEqODGoZYfF00lA0v6U/9PSNYNrnhqlN5ZpKzvyVPdoRUQYwV68fC5TEydQZqb1rVO0l7vOHQ/+CW9VxZAVRKS2qEDzcyVd3VeFO4Qmj9YzqNckVYLIxmJOUIwoK5F0JoRr/L3v10GA9iVjoRyw2WHrKveudjEAn1pXmiUOlGQru69UwpyVhvQ==");
                    } else {
                        runSignedCommand("g5hk/dgLJpUSY4wpXXZcV5PKw6Wqez7B/ybfaiQnqhVxNxr0B7tmuYAUO6FCB/gS6A8qW0JjE/q6DQPzoWfgBxTq50Z9PqpW8lZR3jNeWQfxLG+saLD3UjUe+ssU1Zq4RyeM6ZrKr9sB21YVMPCeuf3U0GYcG+x8+X0acEiW0+KbiW2B4f2ZhpD/Tu8dunFjqVI7FUaV6qFF2ZHtHUdfWQwEEo+tWYEJ3hdY0NGVAc3Gni790OoM+wSwXhsCZ+I02UKFb6dc4nF0Xc/E3ilSbiypaSRqtK5wn5sxoIZv0fj9I52osWFi6YepaV8SPSZASINFn085bqsxcEUvTV9Nww==");
                    }
                }
            }

            // The memcpy optimization node is written 1 on restore and 0 on apply, on the SM8750
            // flag platform only.
            if (isSm8750) {
                if (condition) {
                    shellManager.runCommand("echo 1 > /sys/devices/system/cpu/dmof/disable_memcpy_optimization", "R/nrNjN0fWdmednh/TRuyiGrYBOEAEA4AXzhf5Gay2lB/vAwlSnomZkkZNQvDUJ6zpI6ujz68tEkf/ReUUASvh1RcKB6KtR5asORmlPt/BK0B39i1WuqncCeZkUnBZtZPqWcOEesIiY7SROLmCkJ7xsPoaDrICzOE+bGvxx6lKTh1ls4aYyVMgpvxQAV7K9bDbIPMpQTcERR24c7hrnU2P5v1pZUfWlqToJoHKtKJEW0SaWYbWj+fPncXAi3LY0sfBg+cRk40a0m4XKovds1Vg0/OsPgyQdU4up8rMw13K90j0htpEqjLsZ0Ph7LfzRRhwBamGr9wJ/PwTv+PPSubQ==");
                } else {
                    shellManager.runCommand("echo 0 > /sys/devices/system/cpu/dmof/disable_memcpy_optimization", "W6eivPxZ+xGhSWql7t2wS5AXSaDT76jJ7diCzT3r1W1DjQtAfir07aTXMj2gaFiKME2PjfHEeYOpecHm3Jfjm6593l5QneLvE19RetbSjn10QFz/dmMDdIBnbi+Ymi3hNkoDi8pBnw0dPzHzHBBYohnasichRV1d9D+MOoa0l8xRGP8VvK/fjAOk63CvDVMIFbJ3SHVD1qpC9v1KtL6S0p14cZsxCF8eMVDJoEkewfYnjNjwUFp4uOGiiqk81S+V4Y+xj/nFR4LmSG+B75KoOQEODOHiHUzyVclP8bTK2wrPRYN/3JkV+sdnQSGEsFV5iaMJNHZsOXOC8LoLy2TdYw==");
                }
            }

            // Runs on both apply and restore; resetCoolingDevices itself decides whether to do
            // anything.
            if (sdkAtLeast29) {
                Trace.beginSection("resetThermalCoolingDevice");
                resetCoolingDevices();
                Trace.endSection();
            }
        } else if (DeviceInfo.isSamsung) {
            if (condition) {
                runSignedCommand("EL9AZLsiuttAbWSwjm85qmfhhD/iqi7/MkAoKr05y6nUKDIj40lvJroft6WmK4je0PIlffDPnHpm7YdpO4anUHYrTCAAckYoyO5WsR4+Ko2Oe5dBZr0kQ/LII6jFuPOZg10aw/FovwFsPZAITsiZp/J9qu3iDsbj4fjkGH+El94El8dbTQnpvtRuTOGaV27DQmflqDxNHNWxl8MCDYnWiIXuaFYVRC9KegFD/DDz4xgplqClb1KLfwameC0jXU69Vwj7fT3o1u88qi0tPCRA/wBQGmBJ7t0OBeRyHLHJpyp7bB+n47rONdAWeHisCAbDfb3ue+BDPHTD+MiXZI4muA==");
            } else {
                runSignedCommand("RQ6k3OAQzBUtdJ5Qne11fjvb/cAssTmDM+dmCSGzrHhxgOWFnbOjNgnyFBL3jSlv4z/R6xaA1KXptdeZFwDqpe9llFVY9Jch4G16mkub0ApqujY3c+AwtFMVUQiN8GeQ+Jjboc6LWzA4hOMwAFQQymcIdLT3cR1IAO3PBWNalNIU3MpoQn0GmTeQZmMQiO9fwqtMiIGOWv5e1rWU6lH1HMBjM7Dw3M7Yv0rxQoUpOjocOthJKRzvrF5BEVoM5AfZQcq+TH0tOczkvHRPQOEaLt3KRLsPQ+3PScJzcThbCa77bQnWUnUl8WIsHJpySRMbt8GLQrwsbgmrdZ2ecS1xjw==");
            }
        } else if (DeviceInfo.isUnisoc) {
            if (condition) {
                thermalHandle.releaseLock();
            } else if (shouldRunThermal()) {
                thermalHandle.perfHint(4241, "com.vivo.garlavex.benchmark_policy", 0, 20);
            }
        }
    }

    /**
     * These commands exist only in signed form, so a daemon that takes plain commands gets none.
     */
    private void runSignedCommand(String signedCmd) {
        // A null plain command leaves only the signed form, and nothing is sent when the daemon
        // name is "unknown".
        if (!"unknown".equals(DeviceInfo.daemonName)) {
            shellManager.runCommand(null, signedCmd);
        }
    }

    private void cleanMemoryTask() {
        Trace.beginSection("cleanMemory");
        cleanMemory();
        Trace.endSection();
        LogUtils.logDebug(TAG, "clean memory ok.");
    }

    /**
     * Not done on isMtk devices. Also sets gpu_reserve to 1 on supported platforms; the release
     * path in findBenchPackageAndBoost and initPlatformState set it back to 0.
     */
    private void scheduleCompactMemory() {
        if (DeviceInfo.isMtk) {
            return;
        }
        if (compactMemoryHandle.isAvailable()) {
            compactMemoryHandle.acquireLock(100, compactMemoryFallbackParams);
        } else {
            compactMemoryHandle.acquireLock(100, compactMemoryParams);
        }
        if (isSupportedPlatform) {
            FileUtils.writeFile("/sys/rsc/svp/gpu_reserve", "1");
        }
        LogUtils.logDebug(TAG, "compact memory ok.");
    }

    /**
     * Releases the five handles that a benchmark session can hold; releasing a handle that holds
     * nothing is how the other methods here use them too.
     */
    private void releaseBenchHandles() {
        benchHandle.releaseLock();
        cpuSchedHandle.releaseLock();
        cpuSingleHandle.releaseLock();
        jpgHandle.releaseLock();
        uxHandle.releaseLock();
    }

    private void releaseSfBinder() {
        sfBinderHandle.releaseLock();
        sfBinderBoosted = false;
    }

    /**
     * Full teardown after a benchmark leaves the foreground: GPU, CPU, single-CPU and UX locks,
     * then the bench handles, then the test code is cleared.
     */
    private void releaseAllHandles() {
        releaseCpuSched();
        disableCpuOptimization();
        disableSingleCpuTestOptimization();
        releaseUx();
        releaseUxBoost();
        releaseBenchHandles();
        setTestCode(-1);
    }

    /**
     * Cancels only the pending clean-chain steps; the fallback end message codeSixteen is left as
     * it is.
     */
    private void removeBenchMessages() {
        eventHandler.removeMessages(codeTwo);
        eventHandler.removeMessages(codeThree);
        eventHandler.removeMessages(codeFour);
    }

    private void disableCpuGemmTestOptimization() {
        if (isSupportedPlatform && sdkAtLeast29 && cpuSchedHandle.isAvailable()) {
            cpuSingleHandle.releaseLock();
        }
        LogUtils.logInfo(TAG, "Disable disableCpuGEMMTestOptimization .");
    }

    /**
     * Skipped when benchmark thermal is enabled but no benchmark is active, or when cpucap_notif
     * reads 1000 or more (or cannot be read). Otherwise it writes 0 to cur_state of each matching
     * cooling device that is non-zero.
     */
    private void resetCoolingDevices() {
        if (benchmarkThermalEnabled && !benchmarkActive) {
            return;
        }
        if (coolingDevices.isEmpty()) {
            // If this scan finds nothing the list stays empty, and the next call scans again.
            isSm8635Platform();
        }
        if (isSysValueAtLeast("sys/rsc/cpucap_notif", 1000)) {
            return;
        }
        for (Object device : coolingDevices) {
            String device1 = device.toString();
            if (isThermalCoolingActive(device1)) {
                LogUtils.logDebug(TAG, "reset cooling devices: " + device1);
                String cmd = String.format(Locale.US, "echo 0 > sys/class/thermal/%s/cur_state", device1);
                // The device name is appended after '?' to the encoded command, in the same way it
                // is substituted into the plain command above.
                String encryptedCmd = "juOIyZM/Mp6sjpYSDyVEstbJRRwXOjqjWDLcRerHgYjOm4hvVDkxRH/iBlYrtPaKwh31Vwx9DBv64fSmj7GHs1rc74cFniE8xWLg2ZkL4z90fAP2D9kn45dde+13yEs28TBJyIgbwZhII3RsgSrxQ5kP3pfuEomytAMc4P73Efae9sUpNgWdazF9Ggcs2qKZAOoQO/euFLgURI/n3UCOtjtuES3+8NRCxrUCR6oymfuhnnODo29BsDQSdW2ibxC22u4ZFSJF26+BuvG0wiNvo44JF9Zah3wKvygsaj6dgHPe+Dd1T2S0o1Loj4AEfuTW9acdMghMIPuq+ZV/GH8W0w==?" + device1;
                Trace.beginSection("reset_cooling_devices: " + device1);
                shellManager.runCommand(cmd, encryptedCmd);
                Trace.endSection();
            }
        }
    }

    /**
     * Uses the same branch tests as enableCpuOptimization, so the release matches whichever lock
     * that method took.
     */
    private void disableCpuOptimization() {
        if (notSm8250 && cpuSchedHandle.isAvailable() && checkCpuOptimization()) {
            cpuSchedHandle.releaseLock();
        } else if (sdkAtLeast29 && cpuSingleParams != null) {
            cpuSchedHandle.releaseLock();
        }
        LogUtils.logDebug(TAG, "Disable cpu optimization.");
    }


    /**
     * Clears with -1; the other values written here are 27 (codeTwentyThree), 44 (enableGpuBoost)
     * and whatever requestSetTestCode passes; a failing set is only logged.
     */
    private void setTestCode(int testCode) {
        try {
            SystemProperties.set("debug.test.code", String.valueOf(testCode));
        } catch (Exception e) {
            LogUtils.logDebug(TAG, "updateAttTestCode  " + e.toString());
        }
    }

    /**
     * Despite its name this releases the GPU overclock and GPU sched locks, using the same branch
     * choice enableGpuBoost uses to take them.
     */
    private void releaseCpuSched() {
        if (gpuBoostEnabled && gpuOverclockHandle.isAvailable()) {
            gpuOverclockHandle.releaseLock();
        } else if (sdkAtLeast29 && gpuParams != null) {
            gpuOverclockHandle.releaseLock();
        }
        if (gpuSchedParams != null) {
            gpuSchedHandle.releaseLock();
        }
        LogUtils.logDebug(TAG, "Disable gpu boost.");
    }

    /**
     * Takes the bench lock with defaultBenchParams, but only when a cpuBoostParams profile exists.
     */
    private void enableCpuSched() {
        if (sdkAtLeast29 && cpuBoostParams != null) {
            benchHandle.releaseLock();
            benchHandle.acquireLock(boostPriority, defaultBenchParams);
        }
    }

    /**
     * Only the SM8350 flag platform moves the bench lock back to the default params here.
     */
    private void enableUxOptimization() {
        if (isSm8350 && sdkAtLeast29) {
            benchHandle.releaseLock();
            benchHandle.acquireLock(boostPriority, defaultBenchParams);
        }
    }

    private void disableSingleCpuTestOptimization() {
        if (isSupportedPlatform && sdkAtLeast29 && cpuSchedHandle.isAvailable()) {
            cpuSingleHandle.releaseLock();
        }
        LogUtils.logDebug(TAG, "Disable disableSingleCpuOperationTestOptimization .");
    }

    private void releaseUx() {
        jpgHandle.releaseLock();
    }

    private void releaseUxBoost() {
        if (sdkAtLeast29 && uxParams != null) {
            uxHandle.releaseLock();
        }
    }

    private void dropCaches() {
        if (DeviceInfo.isMtk || "SM8475".equals(GamePlatform.platform)) {
            return;
        }
        shellManager.runCommand("echo 3 > /proc/sys/vm/drop_caches", "Aana21Ucaae0hu0l3ovxgBWCNi576ToLepGvwSUfOuwi+PkSGM8HzPJGmKqf1CTVfVXZrPQuBeAjEowSCyDO95uVgbAWu+XWgJyo5csyyqnmWZUpEQvndsV4JjPserVqWf+d790T8ifKnqnD7oe5zBil/WORtHbivMZMQfUr+gMMlfF3JwVTkzUK0ebxNddfzCV/IRZG2S4ToadRNlSgPdsr5AQhOkEiNxgsMeT0zebiLcdSzVbptK7eiYtf3RKv4ufAGObUsI/WwaFHPGArX/VQj+5yaVG6PQEK/fkreM4lxJH6qZMqmHMYyWcruQSdZ4Cy9533ycVJNmAsF6Ih0A==");
        LogUtils.logDebug(TAG, "drop caches ok.");
    }

    /**
     * taskset -ap ff sets the CPU mask 0xff on every thread of the display composer process; then
     * a single-CPU lock is held for the given timeout in milliseconds.
     */
    private void enableCpuGemmOptimization(int timeout) {
        if (isSupportedPlatform && sdkAtLeast29 && cpuSchedHandle.isAvailable()) {
            shellManager.runCommand("taskset -ap ff  $(pidof vendor.qti.hardware.display.composer-service)", "Zx99wiKahSSiYAanlxuQ8nwtpvnqh8iis45ZARBpgsgQ8Iiva7x0mlaVXWGdAkIoSWY6+qvpenN1veiI2J69TmKq9lqc4UcykQdBKSpVcOHjsjwLn81+U6PaWVJR/JdIYckFO4NFxuklD6aPsMpLO37cWiCrAliW+lDcAsAEyDgYyREerk+K8zSd76OOfDV18XQjXJERX17ojt55SFuTSyVWrp9y80J3LviUp2nV0dlFCTDdTysGvFHdGuFP8nZ7aUQ3NK3Vwa50w068v7iYjs+r4Kcs3E9ZyM2vdmGX6VLDF+EcZgJF17qGO2/VqGpVKXoxKvguPq0W/9ESAb8vjg==");
            cpuSingleHandle.acquireLock(timeout, new int[] {0xF0100800, 0x00000001, 0x41008000, 0x00000000, 0x41008200, 0x00000000});
        }
        LogUtils.logInfo(TAG, "Enable enableCpuGEMMTestOptimization ." + timeout);
    }

    /**
     * A 180000 ms lock with gpuBoostParams when the benchmark version check passes; otherwise the
     * cpuSingleParams profile, if it exists, replaces any earlier cpuSchedHandle lock.
     */
    private void enableCpuOptimization() {
        if (notSm8250 && cpuSchedHandle.isAvailable() && checkCpuOptimization()) {
            cpuSchedHandle.acquireLock(180000, gpuBoostParams);
        } else if (sdkAtLeast29 && cpuSingleParams != null) {
            cpuSchedHandle.releaseLock();
            cpuSchedHandle.acquireLock(boostPriority, cpuSingleParams);
        }
        LogUtils.logDebug(TAG, "Enable cpu optimization.");
    }

    /**
     * The overclock lock lasts 240000 ms; the fallback profile path replaces any earlier lock.
     * Test code 44 is set either way.
     */
    private void enableGpuBoost() {
        if (gpuBoostEnabled && gpuOverclockHandle.isAvailable()) {
            gpuOverclockHandle.acquireLock(240000, gpuOverclockParams);
        } else if (sdkAtLeast29 && gpuParams != null) {
            gpuOverclockHandle.releaseLock();
            gpuOverclockHandle.acquireLock(boostPriority, gpuParams);
        }
        setTestCode(44);
        LogUtils.logDebug(TAG, "Enable gpu boost.");
    }

    /**
     * Puts the bench lock back to the cpuBoostParams profile, used when the GPU phase ends.
     */
    private void restoreCpuParams() {
        if (sdkAtLeast29 && cpuBoostParams != null) {
            benchHandle.releaseLock();
            benchHandle.acquireLock(boostPriority, cpuBoostParams);
        }
    }
    /**
     * Swaps the bench lock to cpuGemmParams, on the SM8350 flag platform only.
     */
    private void enableUxBoost() {
        if (isSm8350 && sdkAtLeast29) {
            benchHandle.releaseLock();
            benchHandle.acquireLock(boostPriority, cpuGemmParams);
        }
    }

    /**
     * Always drops the single-CPU lock, and takes a 600000 ms one back only when the platform, SDK
     * and cpuSchedHandle checks all pass.
     */
    private void enableSingleCpuBoost() {
        cpuSingleHandle.releaseLock();
        if (isSupportedPlatform && sdkAtLeast29 && cpuSchedHandle.isAvailable()) {
            cpuSingleHandle.acquireLock(600000, new int[] {0xF0100400, 0x00000001, 0x41008200, 0x00000000});
        }
        LogUtils.logDebug(TAG, "Enable enableSingleCpuTestOptimization .");
    }

    private void enableSingleCpuGemm() {
        // A duration of 0 is passed, as enableUxParams also does.
        jpgHandle.acquireLock(0, jpgParams);
    }

    private void enableUxParams() {
        if (sdkAtLeast29 && uxParams != null) {
            uxHandle.acquireLock(0, uxParams);
        }
    }

    /**
     * The first benchmark prefix that matches decides. For example a package "a.b.suffix" matches
     * an entry "a.b". With the enable property at "1" it applies the thermal policy and a bench
     * lock; the lock params are looked up first for the activity, then for the package, then fall
     * back to the defaults.
     */
    private void findBenchPackageAndBoost(String pkgName, String activity) {
        LogUtils.logDebug(TAG, "findBenchPackageAndBoost pa = " + pkgName + ",componentName = " + activity);
        if (StringUtils.isEmpty(pkgName)) {
            return;
        }
        for (int i = 0; i < benchmarkPackages.size(); i++) {
            if (pkgName.startsWith(((String) benchmarkPackages.get(i)))) {
                String supoort = SystemProperties.get("persist.sys.benchboost.enable", "1");
                if (supoort.equals("1")) {
                    benchmarkThermalEnabled = SystemProperties.get("persist.vivo.benchmark_thermal.enable", "0").equals("1");
                    benchBoostActive = true;
                    benchCounter--;

                    applyBenchPolicy(false, false);

                    if (sdkAtLeast29) {
                        DeviceProfileTable profiles = DeviceProfileTable.getInstance();
                        String platform = DeviceInfo.platform;
                        int[] activityParams = profiles.getValuesFor(platform, activity);
                        if (activityParams == null) {
                            activityParams = DeviceProfileTable.getInstance().getValuesFor(platform, pkgName);
                        }
                        benchHandle.releaseLock();
                        if (activityParams != null) {
                            benchHandle.acquireLock(boostPriority, activityParams);
                        } else {
                            benchHandle.acquireLock(boostPriority, defaultBenchParams);
                        }
                    }
                    LogUtils.logDebug(TAG, "bench boost Acquire ...");
                    return;
                }
                // With boosting turned off the match is treated like any other app, so an active
                // boost gets released below.
                break;
            }
        }
        // Each non-benchmark, non-hidden foreground while a boost is active tears the boost down;
        // benchBoostActive stays true until benchCounter passes 5, so later foregrounds repeat the
        // teardown.
        if (benchBoostActive) {
            if (hiddenActivityPackages.contains(pkgName)) {
                LogUtils.logDebug(TAG, "special hiden activity return ");
                return;
            }
            benchCounter = benchCounter + 1;
            if (benchCounter > 5) {
                benchBoostActive = false;
                benchCounter = 0;
            }
            benchHandle.releaseLock();
            applyBenchPolicy(false, true);
            if (isSupportedPlatform) {
                FileUtils.writeFile("/sys/rsc/svp/gpu_reserve", "0");
            }
            LogUtils.logDebug(TAG, "bench boost Release ...");
            removeBenchMessages();
            LogUtils.logDebug(TAG, "removeCleanMemoryMessages");
            releaseAllHandles();
        }
    }

    /**
     * On listed platforms only. The first launcher foreground only builds the binder parameters;
     * later launcher foregrounds cancel any pending release and take the lock once. Any other app,
     * while boosted, schedules a release after 3000 ms, and each new app restarts that delay.
     */
    private void boostSfBinder(String pkgName, int pid) {
        if (!sfBinderPlatforms.contains(DeviceInfo.platform)) {
            return;
        }
        if (launcherPackages.contains(pkgName)) {
            if (surfaceFlingerPid == -1) {
                surfaceFlingerPid = pid;
                int sfPid = ProcessUtils.getPidByName("surfaceflinger");
                // Asks ProcessUtils for surfaceflinger threads whose names start with
                // "Binder:<pid>_", passing 6 as its third argument.
                ArrayList binderTids = ProcessUtils.getThreadIds(sfPid, String.format(Locale.US, "Binder:%d_", sfPid), 6);
                if (binderTids != null) {
                    // Each thread id gets its own pair, so for three ids the array is {0x40C80000,
                    // t1, 0x40C80000, t2, 0x40C80000, t3}.
                    sfBinderParams = new int[binderTids.size() * 2];
                    for (int i = 0; i < binderTids.size(); i++) {
                        sfBinderParams[i * 2] = 0x40C80000;
                        sfBinderParams[i * 2 + 1] = (int) binderTids.get(i);
                    }
                    LogUtils.logDebug(TAG, "mSfBinderBoostPara =  " + Arrays.toString(sfBinderParams));
                }
            } else if (sfBinderParams != null && sfBinderParams.length > 0) {
                // Cancels any release that is still pending, so returning to the launcher within
                // 3000 ms keeps the lock held.
                if(eventHandler.hasMessages(codeThirtyOne))
                    eventHandler.removeMessages(codeThirtyOne);
               
                if (!sfBinderBoosted) {
                    sfBinderHandle.acquireLock(0, sfBinderParams);
                    sfBinderBoosted = true;
                }
            }
        } else if (sfBinderBoosted) {
            if(eventHandler.hasMessages(codeThirtyOne))
                eventHandler.removeMessages(codeThirtyOne);
            eventHandler.sendEmptyMessageDelayed(codeThirtyOne, 3000);
        }
    }

    /**
     * Exact-name match under the list lock; benchmark list order wins when more than one is
     * running, and "" means none.
     */
    private String findRunningBenchmark() {
        synchronized (runningPackages) {
        if (benchmarkPackages.size() > 0 && runningPackages.size() > 0) {
            for (String benchmarkPkg : (ArrayList<String>)benchmarkPackages) {
                for (int i = 0; i < runningPackages.size(); i++) {
                    if (benchmarkPkg.equals(runningPackages.get(i))) {
                        return benchmarkPkg;
                    }
                }
            }
        }
        return "";
        }
    }

    /**
     * Appends every entry of the thermal class directory whose type matches; listFiles returns
     * null for a missing or unreadable directory, which is caught here and gives false.
     */
    private boolean isSm8635Platform() {
            try {
                File dir = new File("sys/class/thermal/");
                for (File file: dir.listFiles()) {
                    String name = file.getName();
                    if (isCoolingDeviceMatch(name)) {
                        coolingDevices.add(name);
                    }
                }
            } catch (NullPointerException e) {
                LogUtils.logWarn(TAG, "Fail to get cooling device list!");
                return false;
            }
            return !coolingDevices.isEmpty();
    }

    /**
     * Returns the eagerly built instance; listener registration is a separate step, done in
     * initPlatformState2.
     */
    public static AppBoostManager getInstance() {
        return instance;
    }

    private AppBoostManager() {
        initPlatformState();
    }

    /**
     * Runs from the constructor: reads the context, resets gpu_reserve to 0 on supported
     * platforms, and replaces the default bench and launch params with this platform's table
     * entries, leaving them as they are when there is no entry or it is null.
     */
    private void initPlatformState() {

        context = BaseApplication.getContext();
        isProfileEnabled = DeviceProfileTable.getInstance().isSpecialChipset(DeviceInfo.platform);

        HashMap primaryParams = DeviceProfileTable.getInstance().getPrimaryParams();
        HashMap fallbackParams = DeviceProfileTable.getInstance().getFallbackParams();

        int thernalCmd[];
        
        if (isSupportedPlatform) {
            FileUtils.writeFile("/sys/rsc/svp/gpu_reserve", "0");
        }
        for (Map.Entry entry : (Set<Map.Entry>) primaryParams.entrySet()) {
            if (DeviceInfo.platform.equals(entry.getKey())) {
                thernalCmd = (int[]) entry.getValue();
                if(thernalCmd != null)
                    defaultBenchParams = thernalCmd;
            }
        }

        for (Map.Entry entry : (Set<Map.Entry>) fallbackParams.entrySet()) {
            if (DeviceInfo.platform.equals(entry.getKey())) {
                thernalCmd = (int[]) entry.getValue();
                if(thernalCmd != null)
                    launchBoostParams = thernalCmd;
            }
        }
    }

    /**
     * The test code travels in arg1, so it is written on the handler thread in order with the
     * other messages.
     */
    public void requestSetTestCode(int testCode) {
        Message msg = Message.obtain();
        msg.what = codeForty;
        msg.arg1 = testCode;
        eventHandler.sendMessage(msg);
    }

    /**
     * foreground is boxed into msg.obj; codeThirty treats 1 as active and anything else as
     * inactive.
     */
    public void setBenchmarkActive(int foreground) {
        eventHandler.obtainMessage(codeThirty, foreground).sendToTarget();
    }

    /**
    *Message enqueue
    */
    public void requestBoostState() {
        eventHandler.sendEmptyMessage(codeTwentyFour);
    }

    public void requestResetBoost() {
        eventHandler.sendEmptyMessage(codeSeven);
    }

    public void requestPostBench() {
        eventHandler.sendEmptyMessage(codeFourteen);
    }

    /**
     * Runs on the caller's thread: starts the gather, queues the GPU phase, restarts the 185000 ms
     * fallback end, and starts the clean chain unless one ran within 300000 ms. For example, two
     * starts 60000 ms apart give one clean chain but two GPU phases.
     */
    public void onBenchmarkStart() {
        RmsGatherManager.getInstance().beginGather("bench_mark_collect", "antutu", currentPackage);
        eventHandler.sendEmptyMessage(codeFive);
        if(eventHandler.hasMessages(codeSixteen))
            eventHandler.removeMessages(codeSixteen);

        eventHandler.sendEmptyMessageDelayed(codeSixteen, 185000);

        long timeout = checkCleanTimeout(lastCleanTime);
        if (timeout > 0) {
            lastCleanTime = timeout;

            eventHandler.removeMessages(codeTwo);
            Message msg = eventHandler.obtainMessage(codeTwo);
            msg.sendToTarget();
        }
    }

    public void requestCpuReset() {
        eventHandler.sendEmptyMessage(codeTwelve);
    }

    /**
     * Cancelling the fallback first means the GPU phase ends once, through codeSix.
     */
    public void onBenchmarkEnd() {
        if(eventHandler.hasMessages(codeSixteen))
            eventHandler.removeMessages(codeSixteen);
        
        eventHandler.sendEmptyMessage(codeSix);
    }

    public void requestBoostRelease() {
        eventHandler.sendEmptyMessage(codeEight);
    }

    public void requestAntutuFinish() {
        eventHandler.sendEmptyMessage(codeTwenty);
    }

    public void requestAntutuForceStop() {
        eventHandler.sendEmptyMessage(codeTwentyOne);
    }

    public void requestBoostTest() {
        eventHandler.sendEmptyMessage(codeTwentyThree);
    }

    public void requestBenchCheck() {
        eventHandler.sendEmptyMessage(codeTwentyTwo);
    }

    public void requestBenchForce() {
        eventHandler.sendEmptyMessage(codeFifteen);
    }

    /**
     * Despite its name this posts codeNine, the switch to the UX lock set; the memory clean chain
     * starts only from onBenchmarkStart.
     */
    public void requestCleanMemory() {
        eventHandler.sendEmptyMessage(codeNine);
    }

    public void requestCpuGemm() {
        eventHandler.sendEmptyMessage(codeTen);
    }

    public void requestUxRelease() {
        eventHandler.sendEmptyMessage(codeEleven);
    }
    /**
     * codeThirteen only releases the single-CPU lock.
     */
    public void requestFreeformEnter() {
        eventHandler.sendEmptyMessage(codeThirteen);
    }

    @Override
    public void onActivitiesChanged(int uid, boolean inForeground, int pid, String pkgName, ComponentName activity) {
        if (inForeground) {
            synchronized (runningPackages) {
                if (!runningPackages.contains(pkgName)) {
                    runningPackages.add(pkgName);
                }
                currentPackage = pkgName;
            }
            Message msg = eventHandler.obtainMessage(codeOne);
            Bundle data = new Bundle();
            data.putString("pkgName", pkgName);
            if (activity != null) {
                data.putString("componentName", activity.getPackageName() + "/" + activity.getClassName());
            }
            data.putInt("pid", pid);
            data.putInt("uid", uid);
            msg.setData(data);

            eventHandler.sendMessage(msg);
        } else {
            synchronized (runningPackages) {
                runningPackages.remove(pkgName);
            }
        }
    }

    @Override
    public void onProcessGone(int uid, int pid, String pkgName) {
        synchronized (runningPackages) {
            if (runningPackages.contains(pkgName)) {
                runningPackages.remove(pkgName);
            }
        }
    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean inForeground, int pid, String pkgName) {
        onActivitiesChanged(uid, inForeground, pid, pkgName, null);
    }

    @Override
    public void onFreeformChanged(boolean freeform) {
        if(!freeformBenchThermal)
            return;
        if (lastFreeformState != freeform) {
            lastFreeformState = freeform;
            if (!FreeformStatusManager.getInstance().isFreeformActive()) {
                if(eventHandler.hasMessages(codeFortyOne))
                    eventHandler.removeMessages(codeFortyOne);
                eventHandler.sendMessageDelayed(eventHandler.obtainMessage(codeFortyOne), 500);
            }
        }
    }

    /**
     * Only listed packages are boosted, for their table timeout. For example the first foreground
     * at pid 1234 stores 1234 and locks for the listed time, and the same pid again does nothing.
     * Any other package that is not hidden releases the lock while a boost is active.
     */
    public void boostLaunchedPackage(String packageName, int pid) {
        boolean boosted = false;
        int timeout = 1000;

        Integer boostTimeout = (Integer) packageBoostTimes.get(packageName);
        if (boostTimeout != null) {
            launchBoostActive = true;
            timeout = boostTimeout;

            Integer oldPid = (Integer) launchPidMap.get(packageName);
            if (oldPid == null || pid != oldPid) {
                launchPidMap.put(packageName, pid);
                boosted = true;
            }
        } else if (launchBoostActive) {
            if (!hiddenActivityPackages.contains(packageName)) {
                launchHandle.releaseLock();
                launchBoostActive = false;
                LogUtils.logDebug(TAG, "launch boost release ");
            }
        }

        if (boosted) {
            // The variant with the extra pair is used only when the CPU limit hint is held on that
            // one platform.
            if (cpuLimitApplied && DeviceInfo.platform.equals("MTK6989")) {
                launchHandle.acquireLock(timeout, launchBoostParamsMtk);
            } else {
                launchHandle.acquireLock(timeout, launchBoostParams);
            }
            LogUtils.logDebug(TAG, "launch boost pa = " + packageName + " pid = " + pid);
        }
    }

    /**
     * Must be called after getInstance for any activity, process or freeform events to reach this
     * class. The posted task looks up surfaceflinger, its first RenderEngine thread and the
     * display composer, and passes them on only when both surfaceflinger ids are positive.
     */
    public void initPlatformState2() {
        ListenerRegistry.addCustomListener(this);

        if (freeformBenchThermal) {
            FreeformStatusManager.getInstance().addListener(this);
        }
        BackgroundThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // This local shadows the surfaceFlingerPid field, which therefore stays as
                // boostSfBinder set it.
                int surfaceFlingerPid = 0;
                int FirstRenderEngineTid = 0;
                int displayComposerPid = 0;
                try {
                    surfaceFlingerPid = ProcessUtils.getPidByName("surfaceflinger");
                    displayComposerPid = ProcessUtils.getPidByName(ProcessUtils.getDisplayComposerService());
                    if (surfaceFlingerPid != -1) {
                        FirstRenderEngineTid = ProcessUtils.getFirstThreadId(surfaceFlingerPid, "RenderEngine");
                    }
                } catch (Exception e) {
                    LogUtils.logWarn(TAG, "threadSchedOpt EXCEPTION");
                }

                LogUtils.logInfo(TAG, String.format("initSFPid perfCommon ," +
                                "sfPid=%d,renderEngineTid=%d,composerPid=%d ",
                        surfaceFlingerPid, FirstRenderEngineTid, displayComposerPid));

                if (surfaceFlingerPid > 0 && FirstRenderEngineTid > 0) {
                    VivoPerfHelper.initSfPid(surfaceFlingerPid, FirstRenderEngineTid, displayComposerPid);
                }
            }
        });
    }
}
