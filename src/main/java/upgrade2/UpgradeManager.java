/*
 * Runs this app's self-upgrade as three stages (check, download, install), each driven by delayed
 * messages on a background looper. init() must run before anything else, because it creates the
 * config store and the handler that every scheduling method uses, and it registers for network and
 * time changes. A check starts only when the time window, the once-per-day limit, battery, idle,
 * Wi-Fi and no-game conditions all hold. Otherwise it retries in 30 minutes; after a check starts,
 * the next one is due 24 hours later. Facade results in onResult and onMessage move the flow on to
 * download or install. Scene callbacks keep the set of active games that gates all three stages.
 */
package upgrade2;

import android.content.Context;
import android.icu.util.Calendar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.base.BaseApplication;

import app.device.DeviceInfo;

import app.listener.Listeners;
import app.listener.NetworkListener;
import app.listener.TimeChangeListener;

import app.network2.NetworkUtil;

import app.reflect.ArrayUtils;
import app.reflect.DateUtils;
import app.reflect.LogUtils;

import callback.FlagListener;
import callback.ProgressListener;
import callback.ResultCallback;

import app.upgrade3.UpgradeFacade;

import scene.SceneBean;
import scene.SceneListenerManager;

import config.ConfigStore;

import task.BackgroundThread;

import update.UpdateInfoBuilder;

import java.util.HashSet;
import java.util.Set;

public class UpgradeManager implements ResultCallback, ProgressListener, FlagListener,
        NetworkListener, TimeChangeListener, SceneListenerManager.SceneListener {
    private static final String TAG = "UpgradeManager";
    private static final String KEY_LAST_CHECK_TIME = "last_check_time";
    /**
     * 24 h in ms is 86,400,000, which fits in an int.
     */
    private static final int DURATION_FOR_SEEK_UPGRADE = 24 * 60 * 60 * 1000;
    /**
     * Retry delay when a condition fails: 30 min, or 1,800,000 ms.
     */
    private static final int DURATION_FOR_NEXT_SEEK = 30 * 60 * 1000;
    private static final int WHAT_INTERNAL_CHECK_UPGRADE = 1;
    private static final int WHAT_INTERNAL_DOWNLOAD = 2;
    private static final int WHAT_INTERNAL_INSTALL = 3;

    private Looper looper;
    private Handler handler;
    private ConfigStore store;
    private static UpgradeManager instance = new UpgradeManager();
    /**
     * Apps currently reported as running a game. Every read and write locks the set itself,
     * because scene callbacks update it while the handler reads it.
     */
    private final Set<String> activeGames = new HashSet<>();

    private class UpgradeHandler extends Handler {

        private UpgradeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_INTERNAL_CHECK_UPGRADE:
                    tryCheckUpgrade();
                    break;
                case WHAT_INTERNAL_DOWNLOAD:
                    tryDownload();
                    break;
                case WHAT_INTERNAL_INSTALL:
                    tryInstall();
                    break;
                default:
                    LogUtils.logInfo(TAG, "Unknown status.");
                    break;
            }
        }
    }

    /**
     * A started check pushes the next one a full day out. Even so, onResult only records the day's
     * check for some result codes.
     */
    private void tryCheckUpgrade() {
        if (canCheckUpgrade()) {
            LogUtils.logDebug(TAG, "Meet the condition and begin to check upgrade.");
            UpgradeFacade.checkUpgrade(this);
            scheduleCheck(DURATION_FOR_SEEK_UPGRADE);
        } else {
            LogUtils.logDebug(TAG, "The condition is not satisfied, check again after 30 minutes");
            scheduleCheck(DURATION_FOR_NEXT_SEEK);
        }
    }

    /**
     * Quitting the previous looper drops any messages still queued on it. The new handler then
     * gets its first check 30 minutes from now.
     */
    private void resetLooper() {
        if (looper != null) {
            looper.quit();
        }
        looper = BackgroundThread.looperFor("UpgradeManager");
        handler = new UpgradeHandler(looper);
        scheduleCheck(DURATION_FOR_NEXT_SEEK);
    }

    private void tryDownload() {
        // Downloading needs both Wi-Fi and no active game. If either fails, only the download is
        // retried in 30 minutes and the check schedule is left alone.
        if (isGamePlaying() || !NetworkUtil.isWifiConnected(BaseApplication.getContext())) {
            LogUtils.logDebug(TAG, "When download, condition is not satisfied, again after 30 m");
            scheduleDownload(DURATION_FOR_NEXT_SEEK);
        } else {
            LogUtils.logDebug(TAG, "Meet the condition and begin to download apk.");
            UpgradeFacade.downloadApk(this);
        }
    }

    public static UpgradeManager getInstance() {
        return instance;
    }

    private void tryInstall() {
        // Installing waits only on games; network state is not checked here.
        if (isGamePlaying()) {
            LogUtils.logDebug(TAG, "When install, condition is not satisfied, again after 30 m");
            scheduleInstall(DURATION_FOR_NEXT_SEEK);
        } else {
            LogUtils.logDebug(TAG, "Meet the condition and begin to install.");
            UpgradeFacade.installCurrentApp(this);
        }
    }

    private UpgradeManager() {

    }

    /**
     * Conditions are tested in order, and the first one that fails logs its reason and returns
     * false.
     */
    private boolean canCheckUpgrade() {
        if (!isRequestTimeOk()) {
            LogUtils.logDebug(TAG, "Specific time.");
            return false;
        }
        if (hasCheckedToday()) {
            LogUtils.logDebug(TAG, "Today has checked.");
            return false;
        }
        Context context = BaseApplication.getContext();
        // 电量大于30
        if (DeviceInfo.getBatteryLevel(context) <= 30) {
            LogUtils.logDebug(TAG, "Battery is too low.");
            return false;
        }
        // 静止时
        if (!DeviceInfo.isPowerSaveIdle(context)) {
            LogUtils.logDebug(TAG, "dev is not idle");
            return false;
        }
        // WIFI
        if (!NetworkUtil.isWifiConnected(context)) {
            LogUtils.logDebug(TAG, "Not wifi.");
            return false;
        }

        // 非游戏中
        if (isGamePlaying()) {
            LogUtils.logDebug(TAG, "Playing game.");
            return false;
        }
        return true;
    }

    private boolean hasCheckedToday() {
        long lastTimeInMillis = store.getLong(KEY_LAST_CHECK_TIME, 0);
        // A stored 0 is the default and means no check has been recorded yet.
        return lastTimeInMillis != 0 && DateUtils.isSameDay(lastTimeInMillis, System.currentTimeMillis());
    }

    private boolean isGamePlaying() {
        synchronized (activeGames) {
            return activeGames.size() > 0;
        }
    }

    private boolean isRequestTimeOk() {
        // 0, 4, 5, 6, 7 点过10分后再检查
        final int[] FILTERED_HOURS = {0, 4, 5, 6, 7};
        Calendar calendar = Calendar.getInstance();
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);
        LogUtils.logDebug(TAG, "isOkRequestTime: nowHour = " + nowHour + ", nowMinute = " + nowMinute);
        // For example, 05:07 gives false (hour listed, minute not above 10), 05:11 gives true and
        // 13:05 gives true because 13 is not listed.
        return !ArrayUtils.contains(FILTERED_HOURS, nowHour) || nowMinute > 10;
    }

    /**
     * Removing the pending check before posting keeps at most one check queued. A new delay
     * replaces the old one, so a 5 s request replaces a pending 24 h one.
     */
    private void scheduleCheck(long duration) {
        LogUtils.logDebug(TAG, "Send check cmd");
        handler.removeMessages(WHAT_INTERNAL_CHECK_UPGRADE);
        handler.sendEmptyMessageDelayed(WHAT_INTERNAL_CHECK_UPGRADE, duration);
    }

    private void scheduleDownload(long duration) {
        LogUtils.logDebug(TAG, "Send download cmd");
        handler.removeMessages(WHAT_INTERNAL_DOWNLOAD);
        handler.sendEmptyMessageDelayed(WHAT_INTERNAL_DOWNLOAD, duration);
    }

    private void scheduleInstall(long duration) {
        LogUtils.logDebug(TAG, "Send install cmd");
        handler.removeMessages(WHAT_INTERNAL_INSTALL);
        handler.sendEmptyMessageDelayed(WHAT_INTERNAL_INSTALL, duration);
    }

    @Override
    public void onResult(int code, UpdateInfoBuilder b) {
        // Only codes 0, 2 and 7 record today's check time, so after any other result a later check
        // on the same day can still pass hasCheckedToday. Code 0 starts the download at once and
        // code 7 starts the install at once.
        switch (code) {
            case 0:
                store.putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis(), true);
                scheduleDownload(0);
                break;
            case 1:
                LogUtils.logDebug(TAG, "The code is error");
                break;
            case 2:
                LogUtils.logDebug(TAG, "This is the newest version");
                store.putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis(), true);
                break;
            case 3:
                LogUtils.logDebug(TAG, "The network is error");
                break;
            case 4:
                LogUtils.logDebug(TAG, "There is no INTERNET or ACCESS_NETWORK_STATE permission");
                break;
            case 5:
                LogUtils.logDebug(TAG, "Checking upgrading");
                break;
            case 6:
                LogUtils.logDebug(TAG, "This is downloading the new apk");
                break;
            case 7:
                LogUtils.logDebug(TAG, "The new apk is already down");
                store.putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis(), true);
                scheduleInstall(0);
                break;
            default:
                LogUtils.logDebug(TAG, "Unknown state");
                break;
        }
    }

    @Override
    public void onNetworkChanged(Bundle value) {
        // Any type other than 0 cancels the running download. A missing key yields -1 and also
        // cancels.
        int index = value.getInt("network_type", -1);
        if (index != 0) {
            UpgradeFacade.cancelCurrentDownload();
        }
    }

    @Override
    public void onSceneChanged(String app, int scene, SceneBean bundle) {
        // Branches on the scene carried by the bean, not on the scene argument. Because the set
        // holds each app once, entering twice counts once and a single leave removes it. Other
        // types are ignored.
        final int type = bundle.getScene();
        // 1: game entered; 3 and 5: game left
        switch (type) {
            case 1: {
                synchronized (activeGames) {
                    activeGames.add(app);
                }
                break;
            }
            case 3:
            case 5: {
                synchronized (activeGames) {
                    activeGames.remove(app);
                }
                break;
            }
        }
    }

    @Override
    public void onTimeChanged(Bundle value) {
        // A clock change brings the next check to 5 s from now, replacing whatever check was
        // pending.
        scheduleCheck(5000);
    }

    @Override
    public void onProgress(float progress) {

    }

    @Override
    public void onMessage(int code, String apkFile) {
        // Only code 0 moves on, to an immediate install. Every other code is logged only and no
        // retry is scheduled here.
        switch (code) {
            case 0:
                scheduleInstall(0);
                break;
            case 1:
                LogUtils.logDebug(TAG, "Downloading  code error");
                break;
            case 2:
                LogUtils.logDebug(TAG, "Downloading network error");
                break;
            case 3:
                LogUtils.logDebug(TAG, "Downloading no INTERNET or ACCESS_NETWORK_STATE " +
                        "or WRITE_EXTERNAL_STORAGE permission");
                break;
            case 4:
                LogUtils.logDebug(TAG, "Downloading no upgrade info is empty");
                break;
            case 5:
                LogUtils.logDebug(TAG, "Downloading is checking update");
                break;
            case 6:
                LogUtils.logDebug(TAG, "New upgrade apk is downloading");
                break;
            case 7:
                LogUtils.logDebug(TAG, "Downloading there is no space");
                break;
            case 8:
                LogUtils.logDebug(TAG, "Downloading Io error");
                break;
            case 9:
                LogUtils.logDebug(TAG, "Downloading is cancel");
                break;
            case 10:
                LogUtils.logDebug(TAG, "Downloading occur unknown error");
                break;
            default:
                LogUtils.logDebug(TAG, "Unknown state");
                break;
        }
    }

    @Override
    public void onFlagChanged(String app, boolean state) {
        LogUtils.logDebug(TAG, app + ": Install " + state);
    }

    /**
     * The store must exist before the first check runs, and resetLooper must run before any
     * schedule call because it creates the handler. Listeners are added last, once both are ready.
     */
    public void init() {
        LogUtils.logWarn(TAG, "Start init");
        UpgradeFacade.init(BaseApplication.getContext());
        UpgradeFacade.setLogEnabled(DeviceInfo.isLogEnabled());
        store = new ConfigStore(BaseApplication.getContext(), "upgrade");
        resetLooper();
        Listeners.addNetworkListener(this);
        Listeners.addTimeListener(this);
    }
}
