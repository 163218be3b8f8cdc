/*
 * Singleton that runs the check, download and install flow for an app package and sends
 * operation-log reports about it. Each public step validates input, network and permissions, reads
 * the per-package state in states, then hands the network or file work to UpgradeExecutor with a
 * callback object from this package. Results come back as numeric codes posted to the caller's
 * listener on the main thread. A successful check caches the AppUpdateInfo in upgradeInfos, and
 * download, install and the report helpers read level and versionCode from that cache. init must
 * run first because context is read throughout.
 */
package app.upgrade3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.configcenter.ConfigCenter;
import app.install.ExtendUtil;
import app.install.FileUtils;
import app.install.NetworkUtils2;
import app.logging.UpgradeLog;
import app.upgrade.CommonRequest;
import app.upgrade.ReportRequest;
import app.upgrade.UpgradeUrl;

import callback.FlagListener;
import callback.ProgressListener;
import callback.ResultCallback;

import update.AppUpdateInfo;
import update.UpdateInfoBuilder;
import update.UpdateInfoSource;

import upgrade.UpgradeConfig;
import upgrade.UpgradeExecutor;
import upgrade.UpgradeState;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public final class UpgradeManager {

    private static final String TAG = "UpgradeManager";

    /**
     * Copies each field of the server response into a new UpdateInfoBuilder; a null info yields
     * null, which codes 5 and 6 of checkUpgradeForPackage pass on when nothing is cached.
     */
    static UpdateInfoBuilder toUpgradeInfo(AppUpdateInfo info) {
        if (info == null) {
            return null;
        }
        UpdateInfoBuilder upgradeInfo = new UpdateInfoBuilder();

        upgradeInfo.setStat(info.stat);
        upgradeInfo.setMsg(info.msg);
        upgradeInfo.setVersionCode(info.versionCode);
        upgradeInfo.setVersionName(info.versionName);
        upgradeInfo.setLevel(info.level);
        upgradeInfo.setPkgName(info.pkgName);
        upgradeInfo.setApkSize(info.apkSize);
        upgradeInfo.setNotifyContent(info.notifyContent);
        upgradeInfo.setDownloadUrl(info.downloadUrl);
        upgradeInfo.setApkMd5(info.apkMd5);

        return upgradeInfo;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * guarantees a single instance across threads.
     */
    static final class ManagerHolder {
        static final UpgradeManager INSTANCE = new UpgradeManager();
    }

    private UpgradeManager() {}

    private UpgradeCallback callback = null;

    /**
     * 包名状态保存的集合
     */
    private Map states = new ConcurrentHashMap();

    /**
     * 下载任务
     */
    private Map downloadFutures = new ConcurrentHashMap();

    /**
     * 包名对应的升级信息
     */
    Map upgradeInfos = new ConcurrentHashMap<>();

    /**
     * Only init assigns it, and only on Android Q and later; below Q it keeps whatever value it
     * had.
     */
    public UpdateInfoSource infoProvider;

    /**
     * Application context taken in init; until then it is null, and the current-app entry points
     * fail when they read the package name.
     */
    Context context;
    /**
     * Held weakly so the manager never keeps a download listener alive; a caller that drops its
     * own reference stops getting progress and results.
     */
    WeakReference listenerRef; // 下载监听器的弱引用

    /**
     * Bound to the main looper, so every listener notification runs on the main thread whatever
     * executor thread produced it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public static UpgradeManager getInstance() {
        return ManagerHolder.INSTANCE;
    }

    /**
     * Any failure of the permission lookup counts as not granted.
     */
    private boolean hasStoragePermission() {
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int result;
        try {
            result = context.getPackageManager().checkPermission(permission, context.getPackageName());
        } catch (Exception e) {
            UpgradeLog.debugIcu(TAG, "check storage permission failed.");
            return false;
        }
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checking and downloading both need INTERNET and ACCESS_NETWORK_STATE; a lookup failure
     * counts as missing.
     */
    private boolean hasBasicPermissions() {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.checkPermission("android.permission.INTERNET", context.getPackageName()) == PackageManager.PERMISSION_GRANTED
                    && pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            UpgradeLog.debugIcu(TAG, "check basic permission failed.");
            return false;
        }
    }

    /**
     * Reports are blocked only when running overseas with UpgradeConfig.isEnabled false; every
     * other combination allows them.
     */
    private static boolean isReportAllowed() {
        boolean allowed = true;
        if (ExtendUtil.isOverseas() && !UpgradeConfig.isEnabled) {
            allowed = false;
        }
        if (!allowed) {
            UpgradeLog.warnIcu(TAG, "it's overSea environment and close report");
        }
        return allowed;
    }

    public static void report(Context context, String packageName, int level, int flag, int versionCode) {
        reportInternal(context, packageName, level, flag, versionCode, false, 0);
    }

    /**
     * Event 116 is sent only overseas. The WLAN marker is added only when isWlanUpgrade is true;
     * PackageCheckTask passes its installed-by-SDK result in that position.
     */
    public static void reportInternal(Context context, String packageName, int level, int flag, int versionCode, boolean isWlanUpgrade, int failedType) {
        if (!isReportAllowed()) {
            return;
        }

        if (flag == 116 && !ExtendUtil.isOverseas()) {
            return;
        }
        ReportRequest op = ReportRequest.create(context, packageName, UpgradeUrl.operationLog, level, flag, versionCode, failedType);
        if (isWlanUpgrade) {
            op.setWlanUpgrade("0");
        }
        UpgradeExecutor.submit(new ReportTaskA(op));
    }

    /**
     * 通知检查升级结果
     */
    final void notifyCheckResult(final ResultCallback listener, final int code, final UpdateInfoBuilder info) {
        // All three notify methods drop the result for a null listener, and otherwise post a task
        // to mainHandler, so listeners never run on the calling thread.
        UpgradeLog.warnAll(TAG, "check upgrade result: " + code);
        if (listener == null)
            return;

        mainHandler.post(new CallbackTask(this, listener, code, info));
    }

    final void notifyDownloadResult(final ProgressListener listener, final int code, final String path) {
        UpgradeLog.warnAll(TAG, "download result, code: " + code + ", filePath:" + path);
        if (listener == null)
            return;
        mainHandler.post(new ErrorCallbackTask(this, listener, code, path));
    }

    final void notifyInstallResult(final FlagListener listener, final String pkgName, final boolean result) {
        if (listener == null)
            return;

        mainHandler.post(new CompleteNotifier(this, listener, pkgName, result));
    }

    /**
     * failedType is logged and passed to InstallTask; isNotify turns on the check that the apk at
     * the package's download path belongs to the current app.
     */
    private void installPackage(String packageName, FlagListener listener, int failedType, boolean isNotify) {
        UpgradeLog.warnIcu(TAG, "install package name: " + packageName + ", installCode: " + failedType + ", verifyPackage: " + isNotify);

        // An empty package name reports failure at once, without touching any file.
        if (TextUtils.isEmpty(packageName)) {
            notifyInstallResult(listener, packageName, false);
            return;
        }

        String filePath = ExtendUtil.getApkPath(context, packageName);

        if (isNotify && !ExtendUtil.isSamePackageApk(context, filePath)) {
            UpgradeLog.debugIcu(TAG, filePath + " 's package not consistent with current app " + context.getPackageName());
            notifyInstallResult(listener, packageName, false);
            return;
        }

        // Event 134 is reported only when a check result is cached; the install is submitted
        // either way, possibly with a null info.
        AppUpdateInfo info = (AppUpdateInfo) upgradeInfos.get(packageName);
        if (info != null) {
            report(context, packageName, info.level, 134, info.versionCode);
        }

        UpgradeExecutor.submit(new InstallTask(this, packageName, failedType, listener, filePath, info));
    }


    /**
     * 更新持有的状态
     *
     * @param packageName  包名
     * @param targetState  目标状态
     */
    final void updateState(String packageName, UpgradeState targetState) {
        // An absent entry shows as INIT only in the log. The map takes the target state
        // unconditionally, with no check on which transitions are allowed.
        UpgradeState currentState = (UpgradeState) states.get(packageName);
        if (currentState == null) {
            currentState = UpgradeState.INIT;
        }
        UpgradeLog.warnIcu(TAG, "update state from", currentState.name(), "to", targetState.name());
        states.put(packageName, targetState);
    }

    /**
     * 保存当前版本号及升级目标版本号
     *
     * @param packageName 包名
     * @param versionCode 当前版本号
     */
    void saveUpgradeVersion(String packageName, int versionCode) {
        // Records the version before installing, and the target version from the cached check;
        // PackageCheckTask compares them on the next init. Without a cached check only the current
        // version is written.
        AppUpdateInfo info = (AppUpdateInfo) upgradeInfos.get(packageName);
        SharedPreferences sp = context.getSharedPreferences("vivo_upgrade_prefs", Context.MODE_PRIVATE);
        String keyVersionCode = "vivo_upgrade_version_code_" + packageName;
        String keyTargetVersionCode = "vivo_upgrade_target_version_code_" + packageName;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(keyVersionCode, versionCode);
        if (info != null) {
            editor.putInt(keyTargetVersionCode, info.versionCode);
        }
        editor.apply();
    }

    /**
     * 根据点击安装记录统计安装失败次数
     *
     * @param packageName 包名
     * @return 0 已删除错误安装包，1 未点击过安装，2 失败次数超过上限
     */
    int checkInstallErrorTimes(String packageName) {
        // With the flag unset, it clears the flag and returns 1. With the flag set and a stored
        // count of 0, it stores 1, deletes the apk, clears the flag and returns 0. A count of 3
        // stores 4 and returns 2 with the flag left set, so later calls keep returning 2 until
        // PackageCheckTask resets the count.
        SharedPreferences sp = context.getSharedPreferences("vivo_upgrade_prefs", Context.MODE_PRIVATE);
        if (sp.getBoolean("vivo_upgrade_have_click_installed", false)) {
            int total = sp.getInt("vivo_upgrade_install_error_times", 0);
            // The counter is raised before the limit test, so this call is counted too.
            sp.edit().putInt("vivo_upgrade_install_error_times", total + 1).apply();
            if (total >= 0 && total < 3) {
                FileUtils.deleteFile(ExtendUtil.getApkPath(context, packageName));
                UpgradeLog.warnIcu(TAG, "error apk delete success");
                sp.edit().putBoolean("vivo_upgrade_have_click_installed", false).apply();
                return 0;
            }
            return 2;
        }
        sp.edit().putBoolean("vivo_upgrade_have_click_installed", false).apply();
        return 1;
    }

    // Public Methods

    /**
     * APK 库初始化
     *
     * @param context  上下文
     * @param provider callback callback of current app package provider
     */
    public final void init(Context context, UpdateInfoSource provider) {
        // Keeping the application context stops the singleton from holding an Activity for its
        // whole life.
        this.context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (provider == null) {
                UpgradeLog.warnIcu(TAG, "your SDK_INT is upper than Q ," + "please set your " + "adapterAndroidQ interface !!");
                infoProvider = new EmptyInfoProvider(this);
            } else {
                infoProvider = provider;
            }
        }
        ConfigCenter.getInstance().init(this.context);
        UpgradeConfig.initDownloadPath(this.context);
        UpgradeConfig.setOpenMode(false);
        // The version-change check runs in the background on every init.
        UpgradeExecutor.submit(new PackageCheckTask(this));
    }

    /**
     * 升级上报
     *
     * @param context     上下文
     * @param packageName 应用包名
     * @param checkLog    日志内容
     * @param feedback    反馈内容
     */
    public final void reportClickEvent(Context context, String packageName, String checkLog, String feedback) {
        // Click events are event 107; level and version come from the cached check, or -1 when
        // none is cached.
        if (!isReportAllowed()) {
            return;
        }
        AppUpdateInfo info = (AppUpdateInfo) upgradeInfos.get(packageName);
        ReportRequest op = ReportRequest.create(context, packageName, UpgradeUrl.operationLog,
                info != null ? info.level : -1, 107, info != null ? info.versionCode : -1, 0)
                .setFailedType(checkLog).setReason(feedback);
        UpgradeExecutor.submit(new ReportTaskD(this, op));
    }

    /**
     * 升级上报
     *
     * @param context         上下文
     * @param packageName     包名
     * @param silentBasicLog  安装方式日志
     * @param silentAdvanceLog 深度日志
     * @param installCaller   调用来源
     */
    public final void reportInstallAction(Context context, String packageName, String silentBasicLog, String silentAdvanceLog, String installCaller) {
        if (!isReportAllowed()) {
            return;
        }
        AppUpdateInfo info = (AppUpdateInfo) upgradeInfos.get(packageName);
        // Install actions are event 105, and the caller travels in the request URL field.
        ReportRequest op = ReportRequest.create(context, packageName, UpgradeUrl.operationLog,
                info != null ? info.level : -1, 105, info != null ? info.versionCode : -1, 0)
                .setFailedType(silentBasicLog).setReason(silentAdvanceLog).setRequestUrl(installCaller);
        ReportTaskB op2 = new ReportTaskB(this, op);
        Context context1 = context;
        // When offline, the report goes to UpgradeExecutor.scheduleDelayed instead of running now;
        // when online it is submitted at once.
        if (!NetworkUtils2.isNetworkConnected(context1)) {
            UpgradeExecutor.scheduleDelayed(op2);
        } else {
            UpgradeExecutor.submit(op2);
        }
    }

    /**
     * 升级上报
     *
     * @param context              上下文
     * @param packageName          包名
     * @param checkUpgradeState    检测升级状态
     * @param checkUpgradeLog      检测升级日志
     * @param checkUpgradeCaller   检测升级来源
     */
    public final void requestUpgradeWithReport(Context context, String packageName, String checkUpgradeState, String checkUpgradeLog, String checkUpgradeCaller) {
        if (!isReportAllowed()) {
            return;
        }
        AppUpdateInfo info = (AppUpdateInfo) upgradeInfos.get(packageName);
        // Event 106, with the check caller carried in the download URL field.
        ReportRequest op = ReportRequest.create(context, packageName, UpgradeUrl.operationLog,
                info != null ? info.level : -1, 106, info != null ? info.versionCode : -1, 0)
                .setFailedType(checkUpgradeState).setReason(checkUpgradeLog).setDownloadUrl(checkUpgradeCaller);
        ReportTaskC op2 = new ReportTaskC(this, op);
        Context context1 = context;
        // Same offline deferral as reportInstallAction.
        if (!NetworkUtils2.isNetworkConnected(context1)) {
            UpgradeExecutor.scheduleDelayed(op2);
        } else {
            UpgradeExecutor.submit(op2);
        }
    }


    /**
     * 对当前的apk检测升级
     *
     * @param listener 回调
     */
    public final void checkUpgrade(ResultCallback listener) {
        // Each current-app entry point takes the package name from context, so init must already
        // have run.
        checkUpgradeForPackage(context.getPackageName(), listener);
    }

    /**
     * 对当前的应用下载升级
     *
     * @param listener 回调
     */
    public final void downloadApk(ProgressListener listener) {
        downloadApkForPackage(context.getPackageName(), listener);
    }

    /**
     * 对当前的应用安装升级
     *
     * @param listener 回调
     */
    public final void installCurrentApp(FlagListener listener) {
        installPackage(context.getPackageName(), listener, 0, true);
    }

    /**
     * 对当前的应用取消下载升级
     *
     * @return true if cancel
     */
    public final boolean cancelCurrentDownload() {
        return cancelDownloadFor(context.getPackageName());
    }

    /**
     * 获取当前应用的回调信息
     *
     * @return 当前应用的回调
     */
    public final UpgradeCallback getCallback() {
        return callback;
    }

    /**
     * 获取当前应用的上下文
     *
     * @return Context
     */
    public final Context getContext() {
        return context;
    }

    /**
     * 根据包名检测升级
     *
     * @param packageName  当前应用包名
     * @param listener 回调
     */
    public final synchronized void checkUpgradeForPackage(String packageName, ResultCallback listener) {
        UpgradeLog.warnIcu(TAG, "checkUpgrade, packageName: " + packageName + ", listener:" + listener);
        // Codes: 1 empty package, 3 no network, 4 missing permissions, 5 a check already running,
        // 6 a download running, where codes 5 and 6 carry any cached info. Because this method
        // shares a lock with downloadApkForPackage, the state test and the switch to
        // CHECK_UPGRADING cannot interleave with another check or download start.
        if (TextUtils.isEmpty(packageName)) {
            notifyCheckResult(listener, 1, null);
            return;
        }
        if (!NetworkUtils2.isNetworkConnected(context)) {
            notifyCheckResult(listener, 3, null);
            return;
        }
        if (!hasBasicPermissions()) {
            notifyCheckResult(listener, 4, null);
            return;
        }
        UpgradeState state = (UpgradeState) states.get(packageName);
        // 升级检测中或下载中
        if (state != null) {
            if (UpgradeState.CHECK_UPGRADING.equals(state)) {
                AppUpdateInfo upgradeInfo = (AppUpdateInfo) upgradeInfos.get(packageName);
                notifyCheckResult(listener, 5, toUpgradeInfo(upgradeInfo));
                return;
            } else if (UpgradeState.DOWNLOADING.equals(state)) {
                AppUpdateInfo upgradeInfo = (AppUpdateInfo) upgradeInfos.get(packageName);
                notifyCheckResult(listener, 6, toUpgradeInfo(upgradeInfo));
                return;
            }
        }
        // The state is set before the task is queued, so a second call arriving before the
        // response gets code 5; CheckCallback later moves it to CHECK_DONE or CHECK_FAILED.
        updateState(packageName, UpgradeState.CHECK_UPGRADING);
        CommonRequest op = new CommonRequest(context, packageName, UpgradeUrl.checkUpgrade, new CheckCallback(this, packageName, listener));
        UpgradeExecutor.submit(new CheckTask(this, op));
    }

    /**
     * 根据包名下载应用
     *
     * @param packageName 包名
     * @param listener    回调
     */
    public final synchronized void downloadApkForPackage(String packageName, ProgressListener listener) {
        UpgradeLog.warnIcu(TAG, "downloadApk, packageName: " + packageName + ", listener:" + listener);
        // 判空
        if (TextUtils.isEmpty(packageName)) {
            notifyDownloadResult(listener, 1, null);
            return;
        }
        if (!NetworkUtils2.isNetworkConnected(context)) {
            notifyDownloadResult(listener, 2, null);
            return;
        }
        // When downloads go to external storage, write permission is needed as well; both cases
        // share code 3.
        if (FileUtils.isPathOnExternalStorage()) {
            if (!hasBasicPermissions() || !hasStoragePermission()) {
                notifyDownloadResult(listener, 3, null);
                return;
            }
        } else {
            if (!hasBasicPermissions()) {
                notifyDownloadResult(listener, 3, null);
                return;
            }
        }

        // Code 10 means downloading is not ready; code 4 follows when no check has cached info for
        // the package.
        if (!UpgradeConfig.isDownloadReady()) {
            notifyDownloadResult(listener, 10, null);
            return;
        }

        AppUpdateInfo upgradeInfo = (AppUpdateInfo) upgradeInfos.get(packageName);
        // 判断是否有检测升级数据
        if (upgradeInfo == null) {
            notifyDownloadResult(listener, 4, null);
            return;
        }

        // 若正在检测中或已经开始下载，则不允许再次开启下载任务
        UpgradeState state = (UpgradeState) states.get(packageName);
        // A check in progress gives code 5. A running download gives code 6 but still swaps in the
        // new listener, which then receives that download's progress and result.
        if (state != null) {
            if (UpgradeState.CHECK_UPGRADING.equals(state)) {
                notifyDownloadResult(listener, 5, null);
                return;
            } else if (UpgradeState.DOWNLOADING.equals(state)) {
                notifyDownloadResult(listener, 6, null);
                listenerRef = new WeakReference(listener);
                return;
            }
        }

        updateState(packageName, UpgradeState.DOWNLOADING);
        // This replaces any earlier listener; only the most recent caller hears this download.
        listenerRef = new WeakReference(listener);

        PackageDownloadCallback callback = new PackageDownloadCallback(this, packageName, upgradeInfo);
        Future future = UpgradeExecutor.submit(new DownloadTask(this, upgradeInfo, packageName, callback, listener));
        // The future is held weakly, so cancelDownloadFor returns false once it has been
        // collected.
        downloadFutures.put(packageName, new WeakReference(future));

        // Event 11 marks the download start; PackageDownloadCallback reports 13 on success and
        // cancelDownloadFor reports 12.
        report(context, packageName, upgradeInfo.level, 11, upgradeInfo.versionCode);
    }

    /**
     * 取消下载
     *
     * @param packageName 包名
     * @return true if canceled
     */
    public final boolean cancelDownloadFor(String packageName) {
        WeakReference futureReference = (WeakReference) downloadFutures.get(packageName);
        if (futureReference != null && futureReference.get() != null) {
            // cancel(true) interrupts a running task and returns false if the task already
            // finished or was cancelled; only a true result changes the state and sends a report.
            boolean isCanceled = ((Future) futureReference.get()).cancel(true);
            if (isCanceled) {
                updateState(packageName, UpgradeState.DOWNLOAD_CANCELED);
                AppUpdateInfo upgradeInfo = (AppUpdateInfo) upgradeInfos.get(packageName);
                if (upgradeInfo != null) {
                    report(context, packageName, upgradeInfo.level, 12, upgradeInfo.versionCode);
                }
            }
            return isCanceled;
        }
        return false;
    }

    public interface UpgradeCallback {
    }
}
