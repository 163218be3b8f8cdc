/*
 * Moves the media provider process onto a CPU core mask while a registered app is in the
 * foreground, and moves it back when another app comes forward. Foreground events arrive through
 * onForegroundChanged and are posted to a handler on the background thread looper. There
 * findFuseAppBoost keeps the acquire/release state. The provider pid is cached in pidMap, looked
 * up from running processes when missing, and reset by onProcessStateChanged. Each change is
 * applied by handing a built shell command to the shared executor, and register must be called
 * before any events arrive.
 */
package app.boost;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;

import app.base.BaseApplication;
import app.device.DeviceInfo;
import app.device.GamePlatform;
import app.listener.Listeners;
import app.listener.ProcessListener;
import app.reflect.LogUtils;
import app.reflect.PackageUtil2;
import app.reflect.VersionCompat;
import app.shell.ShellExecutor;

import java.util.ArrayList;
import java.util.List;

import task.BackgroundThread;

public class FuseBoostManager implements ProcessListener, VersionCompat {

    private final Context context;
    private final int version = 1;
    /**
     * Apps whose foreground state triggers the boost. The list is guarded by the instance lock and
     * copied before iteration.
     */
    private final ArrayList<String> fuseApps = new ArrayList<>();
    private String mediaPackage;
    /**
     * Maps a package name to its cached pid string, where a key with a null value means the pid
     * must be looked up again. Guarded by its own lock.
     */
    private final ArrayMap<String, String> pidMap = new ArrayMap<>();
    /**
     * Evaluated once at class load; below API 30, handled messages do nothing.
     */
    private static final boolean supportsFuseBoost = VersionCompat.isApiAtLeast(30);

    /**
     * Built at class load, so the application context, the background thread looper and the shell
     * executor are all requested at that point.
     */
    private static FuseBoostManager INSTANCE = new FuseBoostManager();
    /**
     * Read and written only in findFuseAppBoost, which runs only on the handler thread, so no lock
     * is taken for it.
     */
    private boolean boostActive = false;
    private int boostCount = 0;
    private ShellExecutor perfClient = ShellExecutor.getInstance();

    private class AppFuseHandler extends Handler {

        private AppFuseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String pa = "";
                    // A missing or non-string obj leaves an empty name, which findFuseAppBoost
                    // ignores.
                    if (msg.obj instanceof String) {
                        pa = (String) msg.obj;
                    }
                    if (supportsFuseBoost) {
                        findFuseAppBoost(pa);
                    }
                    break;
            }
        }
    }

    private FuseBoostManager() {
        context = BaseApplication.getContext();
        // Picks one of two provider package names by the region flag; updateMediaBoost may switch
        // it later.
        mediaPackage = DeviceInfo.isOverseas ? "com.google.android.providers.media.module" : "com.android.providers.media.module";
        // Seeded with a null pid so onProcessStateChanged, which only resets keys already present,
        // tracks this package from the start.
        pidMap.put(mediaPackage, null);
    }

    private void updateMediaBoost(boolean active) {
        if (!GamePlatform.isKnownPlatform())
            return;

        String pid = findPid(mediaPackage);
        // Falls back to the other package name when the region-specific one has no running
        // process, and keeps the switch in mediaPackage for later calls.
        if (PackageUtil2.isEmpty(pid) && DeviceInfo.isOverseas) {
            mediaPackage = "com.android.providers.media.module";
            LogUtils.logDebug("AppFuseBoostManager", "overseas pid is null ,so update  media.provider pkg to  " + mediaPackage);
            pid = findPid(mediaPackage);
        }
        // An empty pid makes applyTaskSetPid return without running anything.
        applyTaskSetPid(pid, active);
    }

    private void findFuseAppBoost(String pa) {
        LogUtils.logDebug("AppFuseBoostManager", "findFuseAppBoost pa = " + pa);
        if (PackageUtil2.isEmpty(pa)) {
            return;
        }

        ArrayList<String> apps;
        synchronized (FuseBoostManager.this) {
            // Copies under the same lock used by addFuseApp and clearFuseApps, so the loop runs
            // without holding it.
            apps = new ArrayList<>(fuseApps);
        }
        for (int i = 0; i < apps.size(); i++) {
            final String fuesAppName = apps.get(i);
            if (!pa.equals(fuesAppName)) {
                continue;
            }
            // A match with the flag off breaks out to the release path instead of acquiring.
            if (DeviceInfo.isFuseBoostEnabled) {
                boostActive = true;
                boostCount--;
                updateMediaBoost(true);
                LogUtils.logDebug("AppFuseBoostManager", "fuse boost Acquire ...");
                return;
            } else {
                break;
            }
        }
        // A release is sent on each non-matching event while the boost is active, and the count
        // decides when to stop. After one acquire the count is -1; three releases then take it to
        // 0, 1 and 2, and the third clears the state. After two acquires (-2) it takes four
        // releases.
        if (boostActive) {
            boostCount++;
            if (boostCount > 1) {
                boostActive = false;
                boostCount = 0;
            }
            updateMediaBoost(false);
            LogUtils.logDebug("AppFuseBoostManager", "fuse  boost Release ...");
        }
    }

    public static FuseBoostManager getInstance() {
        return INSTANCE;
    }

    private String findPid(String pkg) {
        // Holding the map lock across the scan keeps onProcessStateChanged from resetting the
        // entry in the middle of a lookup.
        synchronized (pidMap) {
            String pid = this.pidMap.get(pkg);
            if (PackageUtil2.isEmpty(pid)) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo rai : runningApps) {
                    // only processes of user 0 (uid below 100000)
                    int uid1 = rai.uid / 100000;
                    // Only an exact process name match counts, and the first one found is cached
                    // as a decimal string.
                    if (uid1 == 0 && pkg.equals(rai.processName)) {
                        LogUtils.logInfo("AppFuseBoostManager", " find media.provider  pkg " + pkg + "pid = " + rai.pid + " uid = " + rai.uid);
                        this.pidMap.put(pkg, "" + rai.pid);
                        return "" + rai.pid;
                    }
                }
            }
            // Reached on a cache hit or when no process matched; in the second case the null or
            // empty cached value is returned.
            LogUtils.logDebug("AppFuseBoostManager", "get exist  media.provider pkg = " + pkg + "pid = " + pid);
            return pid;
        }
    }

    private boolean applyTaskSetPid(String pid, boolean stdba) {
        if (PackageUtil2.isEmpty(pid)) {
            return false;
        }
        // The mask depends on the boost direction. Both branches below build the same command
        // prefix and differ only in this mask and the log line.
        String cpu_allow_list = GamePlatform.getCoreMask(stdba);
        String cmd = "";
        if (stdba) {
            cmd = "F5m0EAh49v6ejvRAtT5bVh+bzXi7GnpJJVqj8x2ydHUJmZz7kN4ikXfQJNm7Oaco/k2H0ME7YUwk/nYMp7yE7+HIIwv4HJnJrKYuHOSy1/cCuzTtVOJfPw2Mn54+ItZP+q1VhJq+EYzFmwKa1XU36RYLI6kQPHs7p2FWle0Zqx1ntR+zxRQ5WROl8IObtmPNH67aIehqplgDpGKECOoRifOgm3C0Vjmq0vEC5rhixTAuht1Q/ICEnyLbogP5woJhOW3mNX2csGS9zd4BYxHNhUHAq0ajUNH/MiO7gIgGXeoR7e61KJNHoxIOR5/hj4bG0qfXleICmATntM5di2XljA==?" + cpu_allow_list + " " + pid;
            LogUtils.logDebug("AppFuseBoostManager", "taskSetPid fg ,cpuAllow_list =" + cpu_allow_list);
        } else {
            cmd = "F5m0EAh49v6ejvRAtT5bVh+bzXi7GnpJJVqj8x2ydHUJmZz7kN4ikXfQJNm7Oaco/k2H0ME7YUwk/nYMp7yE7+HIIwv4HJnJrKYuHOSy1/cCuzTtVOJfPw2Mn54+ItZP+q1VhJq+EYzFmwKa1XU36RYLI6kQPHs7p2FWle0Zqx1ntR+zxRQ5WROl8IObtmPNH67aIehqplgDpGKECOoRifOgm3C0Vjmq0vEC5rhixTAuht1Q/ICEnyLbogP5woJhOW3mNX2csGS9zd4BYxHNhUHAq0ajUNH/MiO7gIgGXeoR7e61KJNHoxIOR5/hj4bG0qfXleICmATntM5di2XljA==?" + cpu_allow_list + " " + pid;
            LogUtils.logDebug("AppFuseBoostManager", "taskSetPid bg ,cpuAllow_list =  " + cpu_allow_list);
        }
        // Returns true once the command is handed over; the outcome of running it is not checked
        // here.
        perfClient.execute(null, cmd);
        return true;
    }

    private Handler handler = new AppFuseHandler(BackgroundThread.getInstance().getLooper());

    @Override
    public void onForegroundChanged(int tid, boolean stdba, int pid, String pa) {
        if (stdba) {
            // The pid and tid go in arg1 and arg2 and the package in obj, but the handler reads
            // only obj. Events with stdba false are dropped.
            Message msg = handler.obtainMessage(1, pid, tid, pa);
            handler.sendMessage(msg);
        }
    }

    public void clearFuseApps() {
        synchronized (FuseBoostManager.this) {
            fuseApps.clear();
        }
    }

    @Override
    public void onProcessStateChanged(int uid, int pid, String pa) {
        synchronized (pidMap) {
            // Only packages already tracked are reset, so other processes never enter the map, and
            // the next findPid call rescans for the pid.
            if (pidMap.containsKey(pa)) {
                pidMap.put(pa, null);
                LogUtils.logInfo("AppFuseBoostManager", "onProcessDied find media.provider pkg :" + pa);
            }
        }
    }

    /**
     * Foreground events reach this object only after it is added here as a window listener.
     */
    public void register() {
        Listeners.addWindowListener(this);
    }

    public void addFuseApp(String pa) {
        if (PackageUtil2.isEmpty(pa)) {
            return;
        }
        synchronized (FuseBoostManager.this) {
            // There is no duplicate check, so the same name may be stored twice, which only
            // repeats a match.
            fuseApps.add(pa);
        }
    }
}
