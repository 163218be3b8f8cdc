/*
 * Tracks which running processes are games and, for those processes, applies per-thread boosts and
 * scene notifications when they start, enter or leave the foreground, exit, or when the screen
 * turns on or off. The game set is the deduplicated union of three sources: names from an
 * installed-games provider, names from an app-category provider, and a built-in default list. It
 * is rebuilt whenever a source changes. Listener callbacks only enqueue messages, and all
 * boosting, file writes and list reloads run on one named looper through MessageHandler. For that
 * reason init() must run before any callback or public enqueuing method. Process state is shared
 * through runningGames (pid to thread ids) and foregroundPids.
 */
package app.gamelist;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import app.BaseApplication;
import app.device.DeviceInfo;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.fps.RefreshRateManager;
import app.fps.VsyncImdAdjuster;
import app.game.GamePidTracker;
import app.gamesdk.GameSdkLog;
import app.gameservice.MiHoYoGameServiceManager;
import app.listener.ListenerRegistry;
import app.listener.PackageChangeListener;
import app.listener.ProcessEventListener;
import app.listener.ScreenListener;
import app.report.PackageWhitelist;
import app.shell.MtkPerfHelper;
import app.shell.RscBooster;
import app.thread.BackgroundThread;
import app.util.SdkChecks;
import app.util.VivoPerfHelper;
import perf.metrics.CpuInfo;
import perf.metrics.PerfStats;
import sysinfo.SystemInfoMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class CommonGameManager implements ProcessEventListener, SdkChecks, ScreenListener, PackageChangeListener {
    /**
     * Each code goes to one handler in MessageHandler. PROCESS_START goes to handleGameColdBoot,
     * SCREEN_CHANGED to handleGameOnOff, and RELOAD_GAMES to handleBoostPackages.
     */
    private static final int MSG_FOREGROUND_CHANGED = 1000;
    private static final int MSG_PROCESS_GONE = 1001;
    private static final int MSG_PROCESS_START = 1002;
    private static final int MSG_SCREEN_CHANGED = 1003;
    /**
     * Evaluated once at class load. When true, category broadcasts are ignored and isGamePackage
     * classifies unlisted packages itself, caching each result in forcedGames or excludedGames.
     */
    public static boolean isSm8750 = "SM8750".equals(DeviceInfo.platform);
    private static final int MSG_RELOAD_GAMES = 1004;
    /**
     * Eager singleton: the constructor runs at class load, so BaseApplication's context must
     * already be available then.
     */
    private static CommonGameManager instance = new CommonGameManager();
    /**
     * Static set of packages that get scene notifications. It is filled from '|'-separated strings
     * by handleBoostPackages and may hold duplicates.
     */
    private static final ArrayList boostPackages = new ArrayList();
    /**
     * Delay before cold-boot handling of a newly foregrounded pid. The named threads are looked up
     * only then, and if UnityMain is missing at that moment, the pid is not recorded for the rest
     * of its life. No second start message is sent while the pid stays in foregroundPids.
     */
    private final int messageDelayMs = 6000;
    /**
     * Merged game list. It is swapped wholesale under lock by updateGameList and read under lock,
     * so readers never see a half-built list.
     */
    private ArrayList gameList = new ArrayList();
    private Uri appCategoryUri;
    private String newInstallPkgName;
    /**
     * Wall-clock millis from setNewInstallPkg; isNewInstall compares against it.
     */
    private long newInstallTime;
    private ContentResolver contentResolver;
    private Uri installedGamesUri;
    private MessageHandler handler;
    private List installedGameNames = new ArrayList();
    private List defaultGameList = new ArrayList();
    /**
     * Pids already seen in the foreground. Membership means a start message was scheduled, and
     * only onProcessGone removes a pid. The list's monitor also guards the read in getProcessInfo.
     */
    private final ArrayList foregroundPids = new ArrayList();
    /**
     * pid to CpuInfo, whose three fields hold thread ids rather than frequencies: minFreq is the
     * UnityMain id, curFreq the UnityGfx id and maxFreq the AsyncReadManage id.
     */
    private SparseArray runningGames = new SparseArray();
    private final List appCategoryGames = new ArrayList();
    private String foregroundProcess = "";
    private final Object lock = new Object();
    private VivoPerfHelper gameTypeReader = VivoPerfHelper.getInstance("game_type");
    /**
     * Per-package classification caches used only on the isSm8750 path. updateForcedOrExcluded
     * replaces them wholesale.
     */
    private ArrayList forcedGames = new ArrayList();
    private ArrayList excludedGames = new ArrayList();
    private RscBooster configManager = RscBooster.getInstance();

    private CommonGameManager() {
        this.contentResolver = BaseApplication.getContext().getContentResolver();
        initDefaultGames();
    }

    /**
     * Both branches read package, pid and flag from the bundle, defaulting to null, 0 and false
     * when there is none. Gaining the foreground may schedule cold-boot handling and re-applies
     * boosts for a recorded pid. Losing it undoes them.
     */
    private void handleForeground(Message msg) {
        boolean foregroundActivities;
        String packageName;
        int pid;
        if (msg.getData() != null) {
            packageName = msg.getData().getString("package");
            pid = msg.getData().getInt("pid");
            foregroundActivities = msg.getData().getBoolean("foregroundActivities");
        } else {
            foregroundActivities = false;
            packageName = null;
            pid = 0;
        }
        if (foregroundActivities) {
            this.foregroundProcess = packageName;
            // Autoboxed pid: contains and add compare by value.
            synchronized (this.foregroundPids) {
                if (!this.foregroundPids.contains(pid)) {
                    this.foregroundPids.add(pid);
                    Message message = this.handler.obtainMessage(MSG_PROCESS_START);
                    Bundle bundle = new Bundle();
                    bundle.putString("package", packageName);
                    bundle.putInt("pid", pid);
                    bundle.putBoolean("foregroundActivities", foregroundActivities);
                    message.setData(bundle);
                    this.handler.sendMessageDelayed(message, this.messageDelayMs);
                }
            }
            // On a pid's first foreground event there is no entry yet, so nothing is boosted here.
            // The delayed cold-boot message applies the boost instead.
            CpuInfo cpuInfo = (CpuInfo) this.runningGames.get(pid);
            if (cpuInfo != null) {
                // The argument is the AsyncReadManage thread id.
                this.configManager.boostPid(cpuInfo.getMaxFreq(), "4");
                if (packageName != null && packageName.contains("com.miHoYo") && pid != 0) {
                    boolean secondSlotCleared = false;
                    if (packageName.equals("com.miHoYo.hkrpg")) {
                        String model = DeviceInfo.productModel;
                        // On these models only the first id is written, the second slot stays -1
                        if ("PD2241".equals(model) || "PD2302".equals(model)) {
                            this.configManager.echoToFile("/sys/rsc/svp/imp_pid", "" + cpuInfo.getMinFreq() + " -1");
                            secondSlotCleared = true;
                        }
                    }
                    if (!secondSlotCleared) {
                        this.configManager.echoToFile("/sys/rsc/svp/imp_pid", "" + cpuInfo.getMinFreq() + " " + cpuInfo.getCurFreq());
                    }
                    SystemInfoMonitor.getInstance().start();
                }
                if (boostPackages.contains(packageName) && pid != 0) {
                    SceneBean sceneBean = new SceneBean();
                    sceneBean.setScene(2);
                    SceneListenerManager.getInstance().dispatchSceneChanged(packageName, pid, sceneBean);
                }
            }
            if (DeviceInfo.isMtk) {
                MtkPerfHelper.setGameMode(1, pid);
            }
            return;
        }
        // Background path: clears the recorded package and, for a recorded pid, reverses each
        // foreground action, writing "-1 -1" to both slots.
        this.foregroundProcess = "";
        CpuInfo cpuInfo2 = (CpuInfo) this.runningGames.get(pid);
        if (cpuInfo2 != null) {
            this.configManager.resetBoost(cpuInfo2.getMaxFreq());
            if (packageName != null && packageName.contains("com.miHoYo") && pid != 0) {
                this.configManager.echoToFile("/sys/rsc/svp/imp_pid", "-1 -1");
                SystemInfoMonitor.getInstance().stop();
            }
            if (boostPackages.contains(packageName) && pid != 0) {
                SceneBean sceneBean2 = new SceneBean();
                sceneBean2.setScene(4);
                SceneListenerManager.getInstance().dispatchSceneChanged(packageName, pid, sceneBean2);
            }
        }
        if (DeviceInfo.isMtk) {
            MtkPerfHelper.setGameMode(0, pid);
        }
    }

    /**
     * Records the pid only when a UnityMain thread is found. Boosts are applied only if the
     * package is still the foreground one when this runs.
     */
    private void handleGameColdBoot(Message msg) {
        int pid;
        String packageName;
        if (msg.getData() != null) {
            packageName = msg.getData().getString("package");
            pid = msg.getData().getInt("pid");
        } else {
            packageName = null;
            pid = 0;
        }
        int threadMainId = GameThreadUtils.getUnityMainThreadId(pid);
        if (threadMainId != -1) {
            GameSdkLog.logDebug("mRunningGameList UnityGame pid  " + pid);
            CpuInfo cpuInfo = new CpuInfo();
            cpuInfo.setName(packageName);
            cpuInfo.setMinFreq(threadMainId);
            cpuInfo.setCurFreq(GameThreadUtils.getUnityGfxThreadId(pid));
            cpuInfo.setMaxFreq(GameThreadUtils.getAsyncReadThreadId(pid));
            this.runningGames.put(pid, cpuInfo);
            GameSdkLog.logDebug("handleGameColdBoot processName = " + packageName + ", mFgProcess = " + this.foregroundProcess);
            // A package that left the foreground during the delay keeps its record but gets no
            // boost until its next foreground event. A null package passes this check.
            if (packageName != null && !packageName.equals(this.foregroundProcess)) {
                return;
            }
            this.configManager.boostPid(cpuInfo.getMaxFreq(), "4");
            if (packageName != null && packageName.contains("com.miHoYo") && pid != 0) {
                int minFreq = cpuInfo.getMinFreq();
                int curFreq = cpuInfo.getCurFreq();
                if (packageName.equals("com.miHoYo.hkrpg")) {
                    String model = DeviceInfo.productModel;
                    if ("PD2241".equals(model) || "PD2302".equals(model)) {
                        // -1 empties the second slot, giving the same file content
                        // handleForeground writes for these models.
                        curFreq = -1;
                    }
                }
                // Locale.US keeps the ids in ASCII digits whatever the device locale.
                this.configManager.echoToFile("/sys/rsc/svp/imp_pid", String.format(Locale.US, "%d %d", Integer.valueOf(minFreq), Integer.valueOf(curFreq)));
                SystemInfoMonitor.getInstance().start();
                MiHoYoGameServiceManager.getInstance().onGameLaunched(pid, packageName);
            }
            if (boostPackages.contains(packageName) && pid != 0) {
                SceneBean sceneBean = new SceneBean();
                sceneBean.setScene(1);
                SceneListenerManager.getInstance().dispatchSceneChanged(packageName, pid, sceneBean);
            }
            if ("com.tencent.tmgp.cf".equals(packageName) && pid != 0 && DeviceInfo.platform.equals("ERD9815")) {
                // taskset -ap sets the CPU affinity of every thread of the pid to mask ff, i.e.
                // CPUs 0 to 7.
                this.configManager.runCommand(String.format(Locale.US, "%s %d %s", "taskset -ap ff", Integer.valueOf(pid), "> /dev/null"));
            }
        }
    }

    /**
     * Acts only for pids that handleGameColdBoot recorded. Removing the entry first means a later
     * foreground event for the same pid finds nothing to boost.
     */
    private void handleGameExit(Message msg) {
        int pid;
        if (msg.getData() != null) {
            pid = msg.getData().getInt("pid");
        } else {
            pid = 0;
        }
        if (this.runningGames.get(pid) != null) {
            this.runningGames.remove(pid);
            String packageName = msg.getData().getString("package");
            if (packageName != null && packageName.contains("com.miHoYo")) {
                this.configManager.echoToFile("/sys/rsc/svp/imp_pid", "-1 -1");
                SystemInfoMonitor.getInstance().stop();
            }
            if (boostPackages.contains(packageName)) {
                SceneBean sceneBean = new SceneBean();
                sceneBean.setScene(5);
                sceneBean.setGaming(true);
                // The report is built from a freshly constructed PerfStats for this package.
                sceneBean.setExtra(PerfStats.buildReport(msg.getData().getString("package"), new PerfStats(), 1));
                SceneListenerManager.getInstance().dispatchSceneChanged(msg.getData().getString("package"), pid, sceneBean);
                MiHoYoGameServiceManager.getInstance().unregisterGame(pid);
            }
        }
    }

    /**
     * Handles screen changes for the pid chosen by onScreenChanged. MTK game mode is set for any
     * positive pid, while the boost steps need a package from the tracker snapshot and a recorded
     * entry.
     */
    private void handleGameOnOff(Message msg) {
        boolean onoff;
        int pid;
        if (msg.getData() != null) {
            onoff = msg.getData().getBoolean("onoff");
            pid = msg.getData().getInt("pid");
        } else {
            onoff = false;
            pid = 0;
        }
        if (pid <= 0) {
            return;
        }
        setGameModeForPid(onoff, pid);
        GamePidTracker.AppProcessInfo appInfo = (GamePidTracker.AppProcessInfo) GamePidTracker.getInstance().snapshot().get(pid);
        String packageName = appInfo != null ? appInfo.packageName : null;
        if (packageName != null) {
            handleGameOnOffForPid(onoff, pid, packageName);
        }
    }

    /**
     * Built-in names, merged into every rebuild of gameList even when both providers return
     * nothing.
     */
    private void initDefaultGames() {
        this.defaultGameList.add("com.tencent.tmgp.sgamece");
        this.defaultGameList.add("com.miHoYo.hkrpg");
        this.defaultGameList.add("com.vivo.vaptdemo");
        this.defaultGameList.add("com.netease.race");
        this.defaultGameList.add("com.netease.race.vivo");
        this.defaultGameList.add("com.miHoYo.yuanshencb");
        this.defaultGameList.add("com.miHoYo.Yuanshen");
        this.defaultGameList.add("com.tencent.tmgp.sgame");
        this.defaultGameList.add("com.tencent.tmgp.pubgm");
        this.defaultGameList.add("com.tencent.tmgp.pubgmhd");
        this.defaultGameList.add("com.tencent.ig");
        this.defaultGameList.add("com.pubg.imobile");
        this.defaultGameList.add("com.rekoo.pubgm");
        this.defaultGameList.add("com.vng.pubgmobile");
        this.defaultGameList.add("com.pubg.krmobile");
        this.defaultGameList.add("com.tencent.igce");
        this.defaultGameList.add("com.tencent.tmgp.projectg");
        this.defaultGameList.add("com.dfjz.moba");
        this.defaultGameList.add("com.tencent.lolm");
        this.defaultGameList.add("com.tencent.mf.uamty");
        this.defaultGameList.add("com.nexon.bluearchive");
        this.defaultGameList.add("com.shenlan.m.reverse1999");
    }

    /**
     * Reads column 0 of each row as a package name. The old names are cleared only once a non-null
     * cursor arrives, so a null cursor or a missing URI keeps the previous list. Exceptions are
     * logged and try-with-resources closes the cursor.
     */
    private void queryInstalledGames() {
        ContentResolver contentResolver = this.contentResolver;
        Uri installedGamesUri = this.installedGamesUri;
        if (contentResolver == null || installedGamesUri == null) {
            return;
        }
        try (Cursor cursor = contentResolver.query(installedGamesUri, null, null, null, null)) {
            if (cursor == null) {
                return;
            }
            this.installedGameNames.clear();
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                this.installedGameNames.add(name);
                GameSdkLog.logDebug("name = " + name);
            }
            updateGameList();
        } catch (Exception e) {
            GameSdkLog.logException(e);
        }
    }

    /**
     * True for 1000 ms after setNewInstallPkg. For example, a call at t=5000 makes this true for
     * times up to 5999.
     */
    private boolean isNewInstall() {
        return System.currentTimeMillis() < this.newInstallTime + 1000;
    }

    /**
     * Loads both providers. Each rebuild includes the other source's current contents, so the
     * final list reflects both.
     */
    private void refreshAllGames() {
        queryInstalledGames();
        updateCategoryGames("1", null);
    }

    private void removeCategoryGame(String packageName) {
        updateCategoryGames("5", packageName);
    }

    private void reloadInstalledGames() {
        queryInstalledGames();
    }

    /**
     * isGamePackage treats 2 as a game and -1 as unknown. Any other value excludes the package.
     */
    private int getAppCategory(String pkgName) {
        return this.gameTypeReader.getGameType(5633, pkgName);
    }

    /**
     * Concatenates installed, category and default names, drops the excluded benchmark package,
     * and deduplicates while keeping first-seen order. For example, installed [a,b], category
     * [b,c] and defaults [a,d] give [a,b,c,d]. Building happens outside the lock, and only the
     * swap is locked.
     */
    private void updateGameList() {
        ArrayList names = new ArrayList(this.installedGameNames);
        names.addAll(this.appCategoryGames);
        names.addAll(this.defaultGameList);
        names.removeAll(Collections.singleton("com.antutu.benchmark.full"));
        synchronized (this.lock) {
            ArrayList list = new ArrayList(new LinkedHashSet(names));
            this.gameList = list;
            GameSdkLog.logDebug(String.format(Locale.US, "updateGameList %d", Integer.valueOf(list.size())));
        }
    }

    /**
     * Type "5" removes one package, "1" reloads the whole category list, and "4" appends one
     * package. Other types do nothing, and all types are ignored when isSm8750. Duplicates
     * appended by "4" are removed in the rebuild.
     */
    private void updateCategoryGames(String type, String packageName) {
        if (isSm8750) {
            return;
        }
        switch (type) {
            case "5":
                if (this.appCategoryGames.contains(packageName)) {
                    this.appCategoryGames.remove(packageName);
                    updateGameList();
                    break;
                }
                break;
            case "1":
                if (this.contentResolver != null && this.appCategoryUri != null) {
                    Cursor cursor = null;
                    try {
                        cursor = this.contentResolver.query(this.appCategoryUri, null, "category", new String[]{"1", "2"}, null);
                        if (cursor != null) {
                            // An empty cursor leaves the list empty: moveToFirst fails, so
                            // isAfterLast is already true.
                            this.appCategoryGames.clear();
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                String name = cursor.getString(cursor.getColumnIndexOrThrow("packageName"));
                                this.appCategoryGames.add(name);
                                cursor.moveToNext();
                            }
                            updateGameList();
                        }
                    } catch (Exception e) {
                        GameSdkLog.logException(e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                break;
            case "4":
                if (packageName != null) {
                    this.appCategoryGames.add(packageName);
                    updateGameList();
                    break;
                }
                break;
        }
    }

    /**
     * Returns the first process, in snapshot order, whose package has a positive fps override or
     * passes isGamePackage, or -1 if none does. This runs on the caller's thread, so isGamePackage
     * may run off the handler thread too.
     */
    private int getForegroundPid() {
        SparseArray<GamePidTracker.AppProcessInfo> snapshot = GamePidTracker.getInstance().snapshot();
        int size = snapshot.size();
        for (int i = 0; i < size; i++) {
            GamePidTracker.AppProcessInfo info = snapshot.valueAt(i);
            String pkgName = info.packageName;
            if (pkgName != null && (RefreshRateManager.getFpsOverride(info.pid) > 0 || getInstance().isGamePackage(pkgName))) {
                return info.pid;
            }
        }
        return -1;
    }

    public static CommonGameManager getInstance() {
        return instance;
    }

    /**
     * With "isadd" set, splits the string on '|' and appends each part. An empty or null string
     * adds nothing. With "isadd" false, clears every package. A message without a bundle counts as
     * an add of nothing.
     */
    private void handleBoostPackages(Message msg) {
        boolean isadd;
        String listStr;
        if (msg.getData() != null) {
            listStr = msg.getData().getString("packages");
            isadd = msg.getData().getBoolean("isadd");
        } else {
            isadd = true;
            listStr = null;
        }
        if (isadd) {
            if (!TextUtils.isEmpty(listStr)) {
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
                splitter.setString(listStr);
                synchronized (boostPackages) {
                    for (String pkg : splitter) {
                        boostPackages.add(pkg);
                    }
                }
                return;
            }
            return;
        }
        boostPackages.clear();
    }

    /**
     * Only MTK devices have a game mode to set; elsewhere this does nothing.
     */
    public void setGameModeForPid(boolean onoff, int pid) {
        if (DeviceInfo.isMtk) {
            MtkPerfHelper.setGameMode(onoff ? 1 : 0, pid);
        }
    }

    /**
     * Same boost and undo steps as handleForeground, driven by screen state. Pids without a
     * recorded entry are ignored.
     */
    public void handleGameOnOffForPid(boolean onoff, int pid, String packageName) {
        CpuInfo cpuInfo = (CpuInfo) this.runningGames.get(pid);
        if (cpuInfo == null) {
            return;
        }
        // Computed once, so both branches use the same decision.
        boolean isBoostPackage = boostPackages.contains(packageName) && pid != 0;
        if (onoff) {
            this.configManager.boostPid(cpuInfo.getMaxFreq(), "4");
            if (packageName != null && packageName.contains("com.miHoYo") && pid != 0) {
                boolean secondSlotCleared = false;
                if (packageName.equals("com.miHoYo.hkrpg")) {
                    String model = DeviceInfo.productModel;
                    // On these models only the first id is written, the second slot stays -1
                    if ("PD2241".equals(model) || "PD2302".equals(model)) {
                        this.configManager.echoToFile("/sys/rsc/svp/imp_pid", "" + cpuInfo.getMinFreq() + " -1");
                        secondSlotCleared = true;
                    }
                }
                if (!secondSlotCleared) {
                    this.configManager.echoToFile("/sys/rsc/svp/imp_pid", "" + cpuInfo.getMinFreq() + " " + cpuInfo.getCurFreq());
                }
                SystemInfoMonitor.getInstance().start();
            }
            if (isBoostPackage) {
                SceneBean sceneBean = new SceneBean();
                sceneBean.setScene(2);
                SceneListenerManager.getInstance().dispatchSceneChanged(packageName, pid, sceneBean);
                return;
            }
            return;
        }
        this.configManager.resetBoost(cpuInfo.getMaxFreq());
        if (packageName != null && packageName.contains("com.miHoYo") && pid != 0) {
            this.configManager.echoToFile("/sys/rsc/svp/imp_pid", "-1 -1");
            SystemInfoMonitor.getInstance().stop();
        }
        if (isBoostPackage) {
            SceneBean sceneBean2 = new SceneBean();
            sceneBean2.setScene(4);
            SceneListenerManager.getInstance().dispatchSceneChanged(packageName, pid, sceneBean2);
        }
    }

    /**
     * The handler must exist first, because the initial refresh, the observer and every callback
     * post to its looper.
     */
    public void init() {
        this.handler = new MessageHandler(BackgroundThread.getNamedLooper("CommonGameManager"));
        this.installedGamesUri = Uri.parse("content://com.vivo.pem.provider/installedgames");
        this.appCategoryUri = Uri.parse("content://com.vivo.abe.configlist.provider/appcategoryinfo");
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                CommonGameManager.this.refreshAllGames();
            }
        });
        ListenerRegistry.addCustomListener(this);
        ListenerRegistry.addScreenListener(this);
        ListenerRegistry.addPackageListener(this);
        if (this.contentResolver != null && this.installedGamesUri != null) {
            ContentObserver contentObserver = new ContentObserver(this.handler) {
                @Override
                public void onChange(boolean selfChange) {
                    CommonGameManager.this.queryInstalledGames();
                }
            };
            try {
                // true also reports changes on URIs below installedGamesUri. onChange runs on the
                // handler thread because the observer was given this handler.
                this.contentResolver.registerContentObserver(this.installedGamesUri, true, contentObserver);
            } catch (Exception e) {
                GameSdkLog.logWarning("register GameList Listener error ");
            }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.vivo.abe.update.appcategory");
            // 2 = Context.RECEIVER_EXPORTED
            BaseApplication.getContext().registerReceiver(new AppCategoryReceiver(), intentFilter, 2);
        }
        // Starts with both slots cleared so no boost from an earlier run stays in effect.
        this.configManager.echoToFile("/sys/rsc/svp/imp_pid", "-1 -1");
    }

    public boolean isForcedGame(String pkgName) {
        return this.forcedGames.contains(pkgName);
    }

    /**
     * Checks run cheapest first: package prefixes, then the exact name, the whitelist, vsync
     * config, and finally the merged list.
     */
    public boolean isGamePackage(String pkgName) {
        boolean contains;
        if (pkgName == null) {
            return false;
        }
        if (pkgName.startsWith("com.tencent.tmgp")) {
            return true;
        }
        if (pkgName.startsWith("com.miHoYo")) {
            return true;
        }
        if (pkgName.equals("com.netease.x19") && !isSm8750) {
            return true;
        }
        if (PackageWhitelist.isVaptAllowed(pkgName)) {
            return true;
        }
        if (VsyncImdAdjuster.getInstance().hasConfig(pkgName)) {
            return true;
        }
        synchronized (this.lock) {
            contains = this.gameList.contains(pkgName);
        }
        // On isSm8750 a package missing from the list is classified once by category, and the
        // result is cached in forcedGames or excludedGames.
        if (isSm8750 && !contains) {
            if (this.excludedGames.contains(pkgName)) {
                return false;
            }
            if (this.forcedGames.contains(pkgName)) {
                return true;
            }
            int appCategory = getAppCategory(pkgName);
            if (appCategory == 2) {
                this.forcedGames.add(pkgName);
                return true;
            }
            // An unknown category (-1) on the package installed in the last 1000 ms is not cached.
            // It still returns false, and a later call asks again once the category may be known.
            if (appCategory != -1 || !pkgName.equals(this.newInstallPkgName) || !isNewInstall()) {
                this.excludedGames.add(pkgName);
                return false;
            }
            GameSdkLog.logDebug("classGame mNewInstallTime:" + this.newInstallTime + " pkgName:" + pkgName);
        }
        return contains;
    }

    /**
     * Starts the 1000 ms window that isNewInstall checks.
     */
    public void setNewInstallPkg(String packageName) {
        this.newInstallPkgName = packageName;
        this.newInstallTime = System.currentTimeMillis();
    }

    @Override
    public void onPackageChanged(final String packageName, int op) {
        // op 1 drops the package from the category list. op 0 reloads the installed list 1000 ms
        // later. Other values are ignored.
        if (op == 1) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CommonGameManager.this.removeCategoryGame(packageName);
                }
            });
        } else if (op == 0) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGameManager.this.reloadInstalledGames();
                }
            }, 1000L);
        }
    }

    @Override
    public void onScreenChanged(boolean onoff) {
        int foregroundPid = getForegroundPid();
        // Nothing is sent when no tracked process qualifies (-1).
        if (foregroundPid <= 0) {
            return;
        }
        Message message = this.handler.obtainMessage(MSG_SCREEN_CHANGED);
        Bundle bundle = new Bundle();
        bundle.putBoolean("onoff", onoff);
        bundle.putInt("pid", foregroundPid);
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    @Override
    public void onProcessGone(int uid, int pid, String packages) {
        // Only pids previously seen in the foreground produce an exit message, so other processes
        // never reach handleGameExit.
        synchronized (this.foregroundPids) {
            if (this.foregroundPids.contains(pid)) {
                // Boxing makes remove act on the value; a plain int would be taken as an index.
                this.foregroundPids.remove(Integer.valueOf(pid));
                Message message = this.handler.obtainMessage(MSG_PROCESS_GONE);
                Bundle bundle = new Bundle();
                bundle.putString("package", packages);
                bundle.putInt("pid", pid);
                message.setData(bundle);
                this.handler.sendMessage(message);
            }
        }
    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean foreground, int pid, String packages) {
        synchronized (this.lock) {
            // Only names in the merged list are forwarded. The prefix and provider rules of
            // isGamePackage don't apply here.
            if (this.gameList.contains(packages)) {
                GameSdkLog.logDebug("CommonGameManager  ForegroundChanged  = " + packages);
                Message message = this.handler.obtainMessage(MSG_FOREGROUND_CHANGED);
                Bundle bundle = new Bundle();
                bundle.putString("package", packages);
                bundle.putInt("pid", pid);
                bundle.putBoolean("foregroundActivities", foreground);
                message.setData(bundle);
                this.handler.sendMessage(message);
            }
        }
    }

    /**
     * Enqueued so boostPackages is changed on the handler thread, after any messages already
     * queued.
     */
    public void addBoostPackages(String packages) {
        Message message = this.handler.obtainMessage(MSG_RELOAD_GAMES);
        Bundle bundle = new Bundle();
        bundle.putString("packages", packages);
        bundle.putBoolean("isadd", true);
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    public void clearBoostPackages() {
        Message message = this.handler.obtainMessage(MSG_RELOAD_GAMES);
        Bundle bundle = new Bundle();
        bundle.putString("packages", "");
        bundle.putBoolean("isadd", false);
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    /**
     * A flag of "false" replaces excludedGames with the trimmed names and drops them from
     * forcedGames. "true" does the reverse, and any other flag changes nothing. For example, "a|
     * b" becomes [a, b]. This runs on the caller's thread.
     */
    public void updateForcedOrExcluded(String list, String flag) {
        ArrayList<String> packages = new ArrayList<>();
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
        splitter.setString(list);
        for (String pkg : splitter) {
            packages.add(pkg.trim());
        }
        if ("false".equals(flag)) {
            ArrayList excluded = this.excludedGames;
            excluded.clear();
            for (String pkg : packages) {
                if (!excluded.contains(pkg)) {
                    excluded.add(pkg);
                }
                if (this.forcedGames.contains(pkg)) {
                    this.forcedGames.remove(pkg);
                }
            }
            return;
        }
        if ("true".equals(flag)) {
            ArrayList forced = this.forcedGames;
            forced.clear();
            for (String pkg : packages) {
                if (!forced.contains(pkg)) {
                    forced.add(pkg);
                }
                if (this.excludedGames.contains(pkg)) {
                    this.excludedGames.remove(pkg);
                }
            }
        }
    }

    /**
     * Returns null for pids that were never recorded or have already exited.
     */
    public CpuInfo getProcessInfo(int pid) {
        CpuInfo cpuInfo;
        synchronized (this.foregroundPids) {
            cpuInfo = (CpuInfo) this.runningGames.get(pid);
        }
        return cpuInfo;
    }

    /**
     * Runs on the named background looper, so runningGames, appCategoryGames and list rebuilds are
     * touched from one thread. Unknown codes are ignored.
     */
    private final class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FOREGROUND_CHANGED:
                    CommonGameManager.this.handleForeground(msg);
                    break;
                case MSG_PROCESS_GONE:
                    CommonGameManager.this.handleGameExit(msg);
                    break;
                case MSG_PROCESS_START:
                    CommonGameManager.this.handleGameColdBoot(msg);
                    break;
                case MSG_SCREEN_CHANGED:
                    CommonGameManager.this.handleGameOnOff(msg);
                    break;
                case MSG_RELOAD_GAMES:
                    CommonGameManager.this.handleBoostPackages(msg);
                    break;
            }
        }
    }

    private class AppCategoryReceiver extends BroadcastReceiver {
        private void updateCategory(String type, String packageName) {
            CommonGameManager.this.updateCategoryGames(type, packageName);
        }

        /**
         * Reads the update from the bundle under key "0" inside the "value" extra and posts it to
         * the handler. It drops updates without a flag and "4" updates whose category is below 1.
         * A missing category defaults to -1, so an add without one is dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("com.vivo.abe.update.appcategory".equals(intent.getAction())) {
                Bundle bundleExtra = intent.getBundleExtra("value");
                if (bundleExtra == null) {
                    return;
                }
                Bundle bundle = bundleExtra.getBundle(String.valueOf(0));
                if (bundle == null) {
                    return;
                }
                final String flag = bundle.getString("flag");
                final String packageName = bundle.getString("packageName");
                short category = bundle.getShort("category", (short)-1);
                if (flag == null || ("4".equals(flag) && category < 1)) {
                    return;
                }
                CommonGameManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppCategoryReceiver.this.updateCategory(flag, packageName);
                    }
                });
            }
        }
    }
}
