/*
 * Tracks listed game packages as they enter and leave the foreground, and boosts or resets their
 * Unity threads through SchedController. The listener callbacks run on their callers' threads and
 * only post Bundle messages. CommonGameHandler then runs every tuning step, in order, on one
 * background looper. A pid first seen in the foreground gets a cold-boot message 6000 ms later,
 * which looks up its UnityMain, UnityGfx and AsyncReadManage thread ids and records them in
 * runningGames. Later foreground, screen and exit events tune only the pids recorded there.
 */
package app.config;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import app.base.BaseApplication;
import app.device.DeviceInfo;
import app.fps.RefreshRatePolicy;
import app.garlavex.ProcessRegistry;
import app.garlavex.ResourceControlManager;
import app.listener.Listeners;
import app.listener.ProcessListener;
import app.listener.ScreenListener;
import app.perf.MtkPerfHelper;
import app.perf.SchedController;
import app.reflect.VersionCompat;
import game.perf.GameSdkLog;
import scene.SceneBean;
import scene.SceneListenerManager;
import stats.PerfStats;
import stats.RunningProcess;
import sysinfo.SystemInfoPreserver;
import task.BackgroundThread;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Boosts the Unity threads of known game packages while they are in the foreground.
 */
public class CommonGameManager implements ProcessListener
        , VersionCompat
        , ScreenListener
{

    /**
     * Eager singleton. Building it also reads BaseApplication.getContext() for the resolver field,
     * so the application context must exist when this class is first used.
     */
    private static CommonGameManager instance = new CommonGameManager();

    public static CommonGameManager getInstance() {
        return instance;
    }

    private CommonGameManager() {
    }

    private ResourceControlManager gameListProvider = ResourceControlManager.getInstance();
    private SchedController sysTuner = SchedController.getInstance();
    /**
     * Provider rows plus two fixed packages. It is guarded by its own monitor because callbacks
     * read it on their own threads while loadGameList rewrites it.
     */
    private final ArrayList<String> gameList = new ArrayList<String>();
    /**
     * Pids whose cold boot has been scheduled. A pid stays here until onProcessStateChanged
     * removes it, so going to the background and coming back does not schedule a second cold boot.
     */
    private final ArrayList<Integer> foregroundPids = new ArrayList<>();
    /**
     * Keyed by pid and filled only by handleGameColdBoot. The boost, reset and exit steps look the
     * pid up here first and skip any pid absent from it.
     */
    private SparseArray<RunningProcess> runningGames = new SparseArray<RunningProcess>();
    /**
     * Package last reported in front, or empty after a background event. handleGameColdBoot
     * compares against it so that it boosts only a game still in front.
     */
    private String foregroundPkg = "";
    private CommonGameHandler handler;
    private Uri contentUri;
    private ContentResolver resolver = BaseApplication
            .getContext().getContentResolver();
    /**
     * Delay in milliseconds between a pid first appearing in the foreground and its cold-boot
     * handling.
     */
    private final int maxTimeout = 6000;

    /**
     * Dispatches the four message codes posted by the callbacks and by the foreground handler. Any
     * other code is ignored.
     */
    private final class CommonGameHandler extends Handler {

        CommonGameHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1000:
                    handleForegroundChanged(msg);
                    break;
                case 1001:
                    handleGameExit(msg);
                    break;
                case 1002:
                    handleGameColdBoot(msg);
                    break;
                case 1003:
                    handleSetPriority(msg);
                    break;
            }
        }
    };

    /**
     * Handles code 1000. In front, it records the package, schedules one cold boot per new pid and
     * boosts a pid that already has recorded threads. Otherwise it resets that pid's threads.
     */
    private void handleForegroundChanged(Message msg) {
        final String pkgName;
        final int pid;
        final boolean foregroundActivities;
        if (msg.getData() != null) {
            pkgName = msg.getData().getString("package");
            pid = msg.getData().getInt("pid");
            foregroundActivities = msg.getData().getBoolean("foregroundActivities");
        } else {
            pkgName = null;
            pid = 0;
            foregroundActivities = false;
        }
        if (foregroundActivities) {
            this.foregroundPkg = pkgName;
            // The contains-then-add here and the contains-then-remove in onProcessStateChanged use
            // the same lock, so each pair is atomic across threads.
            synchronized (foregroundPids) {
                if (!foregroundPids.contains(pid)) {
                    foregroundPids.add(pid);
                    Message delayMsg = handler.obtainMessage(1002);
                    Bundle data = new Bundle();
                    data.putString("package", pkgName);
                    data.putInt("pid", pid);
                    data.putBoolean("foregroundActivities", foregroundActivities);
                    delayMsg.setData(data);
                    // Until this delayed message runs, the runningGames lookup below finds nothing
                    // for a new pid. A first launch is therefore boosted only by
                    // handleGameColdBoot.
                    handler.sendMessageDelayed(delayMsg,maxTimeout);
                }
            }

            RunningProcess process = this.runningGames.get(pid);
            if (process != null) {
                // getStat() returns the value passed to setPidValue, which handleGameColdBoot
                // fills with the AsyncReadManage thread id. That thread is boosted with argument
                // "4".
                sysTuner.boostThread(process.getStat(), "4");

                // For names containing the checked prefix, writes "a b" to the sysfs node. Here a
                // is getAffinity() (the UnityMain id) and b is getPriority() (the UnityGfx id);
                // main 1234 and gfx 1240 give "1234 1240".
                if (pkgName != null && pkgName.contains("com.miHoYo") && pid != 0) {
                    if (pkgName.equals("com.miHoYo.hkrpg")){
                        String build_model = DeviceInfo.productModel;
                        // For the one exact package on the two listed product models, the second
                        // value is -1 instead of the UnityGfx id, e.g. "1234 -1".
                        if ("PD2241".equals(build_model) || "PD2302".equals(build_model)) {
                            sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", "" + process.getAffinity() + " -1");
                        } else {
                            sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", "" + process.getAffinity() + " " + process.getPriority());
                        }
                    } else {
                        sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", "" + process.getAffinity() + " " + process.getPriority());
                    }
                    // SystemInfoPreserver is started alongside each boost write and stopped
                    // alongside each "-1 -1" write in this class.
                    SystemInfoPreserver.getInstance().start();
                }

                // Scene 2 is sent on a return to the foreground. For the same package, cold boot
                // sends 1, background sends 4 and exit sends 5.
                if("com.miHoYo.Yuanshen".equals(pkgName) && pid != 0){
                    SceneBean scene = new SceneBean();
                    scene.setScene(2);
                    SceneListenerManager.getInstance().notifyScene(pkgName, pid , scene);
                }
            }
            // Runs even when the pid has no recorded threads, so game mode follows every
            // foreground event of a listed package.
            if (DeviceInfo.isMediaTek) {
                MtkPerfHelper.setGameMode(1, pid);
            }
        } else {
            // Clearing the package here makes a still-pending cold boot for this game record its
            // threads without boosting them.
            this.foregroundPkg = "";
            RunningProcess process = this.runningGames.get(pid);
            if (process != null) {
                // Undoes the boost on the same AsyncReadManage thread id. The sysfs pair is then
                // cleared to "-1 -1".
                sysTuner.resetBoost(process.getStat());

                if (pkgName != null && pkgName.contains("com.miHoYo") && pid != 0) {
                    sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", "-1 -1");
                    SystemInfoPreserver.getInstance().stop();
                }

                if("com.miHoYo.Yuanshen".equals(pkgName) && pid != 0){
                    SceneBean scene = new SceneBean();
                    scene.setScene(4);
                    SceneListenerManager.getInstance().notifyScene(pkgName, pid , scene);
                }
            }
            if (DeviceInfo.isMediaTek) {
                MtkPerfHelper.setGameMode(0, pid);
            }
        }
    }

    /**
     * Handles the delayed code 1002. Thread names are looked up only now, 6000 ms after the pid
     * reached the foreground. A pid whose UnityMain lookup returns -1 is never recorded, so later
     * events for it skip all thread tuning.
     */
    private void handleGameColdBoot(Message msg) {
        String processName = null;
        int pid = 0;
        if (msg.getData() != null) {
            processName = msg.getData().getString("package");
            pid = msg.getData().getInt("pid");
        }
        int mainId = UnityThreadTuner.getMainPid(pid);
        if (mainId != -1) {
            GameSdkLog.logInfo("mRunningGameList UnityGame pid  " + pid);
            RunningProcess process = new RunningProcess();
            process.setStat(processName);
            process.setAffinity(mainId);
            // setAffinity holds the UnityMain id, read back by getAffinity. setPriority holds the
            // UnityGfx id, and setPidValue holds the AsyncReadManage id, read back by getStat.
            process.setPriority(UnityThreadTuner.getGfxPid(pid));
            process.setPidValue(UnityThreadTuner.getReadManagePid(pid));
            runningGames.put(pid, process);
            GameSdkLog.logInfo("handleGameColdBoot processName = " + processName + ", mFgProcess = " + foregroundPkg);

            // A null name also passes this check. In that case only the thread boost runs, because
            // each package-specific branch needs a non-null name.
            if (processName == null || processName.equals(foregroundPkg)) {
                sysTuner.boostThread(process.getStat(), "4");

                if (processName != null && processName.contains("com.miHoYo") && pid != 0) {
                    if (processName.equals("com.miHoYo.hkrpg")){
                        String build_model = DeviceInfo.productModel;
                        if ("PD2241".equals(build_model) || "PD2302".equals(build_model)) {
                            // Locale.US keeps the digits ASCII on any device locale, giving the
                            // same text as the concatenation used elsewhere.
                            sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", String.format(Locale.US, "%d %d",
                                    process.getAffinity(), -1));
                        } else {
                            sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", String.format(Locale.US, "%d %d",
                                    process.getAffinity(), process.getPriority()));
                        }
                    } else {
                        sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", String.format(Locale.US, "%d %d",
                                process.getAffinity(), process.getPriority()));
                    }
                    SystemInfoPreserver.getInstance().start();
                }

                if("com.miHoYo.Yuanshen".equals(processName) && pid != 0){
                    SceneBean scene = new SceneBean();
                    scene.setScene(1);
                    SceneListenerManager.getInstance().notifyScene(processName, pid , scene);
                }

                // For the one listed package on the listed platform, runs taskset with mask ff on
                // all threads (-a) of the pid and discards its output.
                if ("com.tencent.tmgp.cf".equals(processName) && pid != 0 && DeviceInfo.platformName.equals("ERD9815")) {
                    String cmd = String.format(Locale.US, "%s %d %s", "taskset -ap ff", pid, "> /dev/null");
                    sysTuner.runCommand(cmd);
                }
            }
        }
    }

    /**
     * Handles code 1001. Only a pid recorded in runningGames is dropped and reset, so a pid that
     * never got thread ids causes no sysfs write.
     */
    private void handleGameExit(Message msg) {
        int pid = 0;
        if (msg.getData() != null) {
            pid = msg.getData().getInt("pid");
        }
        if (runningGames.get(pid) != null) {
            runningGames.remove(pid);

            String processName = msg.getData().getString("package");
            if (processName != null && processName.contains("com.miHoYo")) {
                sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", "-1 -1");
                SystemInfoPreserver.getInstance().stop();
            }

            if("com.miHoYo.Yuanshen".equals(processName)){
                SceneBean scene = new SceneBean();
                scene.setScene(5);
                scene.setGaming(true);
                // The report is built from a fresh PerfStats, so it carries defaults: avgFps 0,
                // dstFps 60 and picture "-1". pRate is 20 because calcPRate finds neither lastFps
                // nor avgFps above 20, and procDied is "1".
                scene.setExtra(PerfStats.buildReport(msg.getData().getString("package"), new PerfStats(), 1));
                SceneListenerManager.getInstance().notifyScene(msg.getData().getString("package"), pid , scene);
            }
        }
    }

    /**
     * Handles code 1003. Game mode follows onoff for any pid above zero. The boost or reset runs
     * only when ProcessRegistry knows the pid's package and runningGames holds its threads.
     */
    private void handleSetPriority(Message msg) {
        final boolean onoff;
        final int pid;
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
        this.nativeNotify(onoff, pid);

        ProcessRegistry.ProcessEntry entry = ProcessRegistry.getInstance().getProcesses().get(pid);
        String pkgName = (entry != null) ? entry.pkgName : null;
        if (pkgName != null) {
            nativeSetPriority(onoff, pid, pkgName);
        }
    }

    /**
     * Runs at init and on every provider change, taking column 0 of each row. A null cursor
     * returns early and keeps the old list. An exception is logged and keeps any rows already
     * added.
     */
    private void loadGameList() {
        if (resolver != null && contentUri != null) {
            try (Cursor query = resolver.query(contentUri, null, null, null, null)) {
                if (query == null) {
                    return;
                }

                // The count and column names are only logged. Rows are read by position 0,
                // whatever the column is called.
                int count = query.getCount();
                String[] columnNames = query.getColumnNames();
                GameSdkLog.logInfo("count = " + count);
                for (int i = 0; i < columnNames.length; i++) {
                    GameSdkLog.logInfo("ColumnNames = " + columnNames[i]);
                }

                synchronized (gameList) {
                    gameList.clear();
                    while (query.moveToNext()) {
                        String name = query.getString(0);
                        gameList.add(name);
                        GameSdkLog.logInfo("name = " + name);
                    }
                    // The two fixed packages are appended on every reload, so they stay listed
                    // even when the provider returns no rows.
                    gameList.add("com.tencent.tmgp.sgamece");
                    gameList.add("com.miHoYo.hkrpg");
                }
            } catch (Exception e) {
                GameSdkLog.logException(e);
            }
        }
    }

    @Override
    public void onScreenChanged(boolean localboolean) {
        // Acts on the pid picked by findForegroundPid. When no entry matches it gets -1, and
        // nothing is sent for -1 or 0.
        int i = findForegroundPid();
        if (i <= 0) return;

        Message localMessage = handler.obtainMessage(1003);
        Bundle localbundle = new Bundle();
        localbundle.putBoolean("onoff", localboolean);
        localbundle.putInt("pid", i);
        localMessage.setData(localbundle);
        handler.sendMessage(localMessage);
    }

    @Override
    public void onForegroundChanged(int uid, boolean foregroundActivities, int pid, String pkgName) {
        // Only packages in gameList are forwarded here. The prefix rules of isGamePackage do not
        // apply.
        synchronized (gameList) {
            if (gameList.contains(pkgName)) {
                GameSdkLog.logInfo("CommonGameManager  ForegroundChanged  = " + pkgName);
                Message msg = handler.obtainMessage(1000);
                Bundle data = new Bundle();
                data.putString("package", pkgName);
                data.putInt("pid", pid);
                data.putBoolean("foregroundActivities", foregroundActivities);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Any state change of a tracked pid counts as the game leaving. The pid is removed, so a later
     * foreground event schedules a new cold boot.
     */
    @Override
    public void onProcessStateChanged(int uid, int pid, String pkgName) {
        synchronized (foregroundPids){
            if (foregroundPids.contains(pid)){
                foregroundPids.remove(Integer.valueOf(pid));
                Message msg = handler.obtainMessage(1001);
                Bundle data = new Bundle();
                data.putString("package", pkgName);
                data.putInt("pid", pid);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Returns null until a cold boot has recorded threads for the pid.
     */
    public RunningProcess getRunningProcess(int pid) {
        synchronized (foregroundPids) {
            return runningGames.get(pid);
        }
    }

    /**
     * Passes 1 for on and 0 for off. It does nothing unless DeviceInfo.isMediaTek is set.
     */
    public void nativeNotify(boolean onoff, int pid) {
        if (DeviceInfo.isMediaTek) {
            MtkPerfHelper.setGameMode(onoff ? 1 : 0, pid);
        }
    }

    /**
     * Repeats the foreground boost and background reset steps, including scenes 2 and 4, without
     * touching foregroundPkg or foregroundPids.
     */
    public void nativeSetPriority(boolean onoff, int pid, String pkgName) {
        RunningProcess process = runningGames.get(pid);
        if (process == null) {
            return;
        }
        if (onoff) {
            sysTuner.boostThread(process.getStat(), "4");

            if (pkgName != null && pkgName.contains("com.miHoYo") && pid != 0) {
                if (pkgName.equals("com.miHoYo.hkrpg")){
                    String build_model = DeviceInfo.productModel;
                    if ("PD2241".equals(build_model) || "PD2302".equals(build_model)) {
                        sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", "" + process.getAffinity() + " -1");
                    } else {
                        sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", "" + process.getAffinity() + " " + process.getPriority());
                    }
                } else {
                    sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", "" + process.getAffinity() + " " + process.getPriority());
                }
                SystemInfoPreserver.getInstance().start();
            }

            if("com.miHoYo.Yuanshen".equals(pkgName) && pid != 0){
                SceneBean scene = new SceneBean();
                scene.setScene(2);
                SceneListenerManager.getInstance().notifyScene(pkgName, pid , scene);
            }
        } else {
            sysTuner.resetBoost(process.getStat());

            if (pkgName != null && pkgName.contains("com.miHoYo") && pid != 0) {
                sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", "-1 -1");
                SystemInfoPreserver.getInstance().stop();
            }

            if("com.miHoYo.Yuanshen".equals(pkgName) && pid != 0){
                SceneBean scene = new SceneBean();
                scene.setScene(4);
                SceneListenerManager.getInstance().notifyScene(pkgName, pid , scene);
            }
        }
    }

    /**
     * The handler is created first because the callbacks and the ContentObserver post to it or run
     * on it. The list is loaded before the listeners are registered, so the first foreground event
     * is matched against it.
     */
    public void init() {
        handler = new CommonGameHandler(BackgroundThread.looperFor("CommonGameManager"));
        contentUri = Uri.parse("content://com.vivo.pem.provider/installedgames");

        loadGameList();

        Listeners.addWindowListener(this);
        Listeners.addScreenListener(this);

        if (resolver != null && contentUri != null) {
            // Because it is given the handler, onChange runs on the background looper. The true
            // flag also reports changes to descendant URIs.
            ContentObserver listener = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    loadGameList();
                }
            };
            try {
                resolver.registerContentObserver(contentUri, true, listener);
            } catch (Exception e) {
                GameSdkLog.logError("register GameList Listener error ");
            }
        }

        // Starts the sysfs node at "-1 -1", the same value written when a game leaves.
        sysTuner.writeSysfs("/sys/rsc/svp/imp_pid", "-1 -1");
    }

    /**
     * True for the two fixed prefixes or any gameList entry; a null name gives false.
     */
    public boolean isGamePackage(String pkgName) {
        boolean ret = false;
        if (pkgName != null) {
            if (pkgName.startsWith("com.tencent.tmgp")) {
                ret = true;
            } else if(pkgName.startsWith("com.miHoYo")){
                ret = true;
            } else {
                synchronized (gameList) {
                    ret = gameList.contains(pkgName);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the pid of the first registry entry, in ascending key order, that has a package name
     * and either a reported fps above 0 or a game package. Returns -1 when none matches, and does
     * not check foreground state.
     */
    private int findForegroundPid() {
        int targetPid = -1;
        SparseArray<ProcessRegistry.ProcessEntry> localSparseArray = ProcessRegistry.getInstance().getProcesses();
        int size = localSparseArray.size();
        for (int i=0; i < size; i++) {
            ProcessRegistry.ProcessEntry libProcessEntry = localSparseArray.valueAt(i);
            if ((libProcessEntry.pkgName != null) && ((RefreshRatePolicy.getPidFps(libProcessEntry.pid) > 0)
                    || (getInstance().isGamePackage(libProcessEntry.pkgName))))
                return libProcessEntry.pid;
        }
        return targetPid;
    }
}
