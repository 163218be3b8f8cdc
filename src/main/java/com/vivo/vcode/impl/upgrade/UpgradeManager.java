/*
 * Checks a server for a newer build of an implementation package, downloads it over Wi-Fi,
 * verifies its signing certificate against an installed package, and copies it into a shared
 * directory. A connectivity receiver posts a check to a background handler thread at a random
 * delay whenever Wi-Fi comes up. checkUpgrade claims mState, locks the config file, and skips the
 * check if the stored check has not expired. Otherwise it records the check time and sends the
 * request, whose callback either finishes or moves on to downloadApk. Results go through
 * onUpgradeFinish, which reports the status code and, except for code 10, resets mState and
 * releases the config lock.
 */
package com.vivo.vcode.impl.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.vivo.vcode.TrackerConfig;
import com.vivo.vcode.bean.UpgradeConfig;
import com.vivo.vcode.bean.UpgradeInfo;
import com.vivo.vcode.fuse.FuseUtil;
import com.vivo.vcode.impl.upgrade.download.DownloadListener;
import com.vivo.vcode.impl.upgrade.download.Downloader;
import com.vivo.vcode.impl.upgrade.request.UpgradeRequest;
import com.vivo.vcode.impl.upgrade.request.UpgradeRequestParams;
import com.vivo.vcodecommon.DelayUtil;
import com.vivo.vcodecommon.Md5Utils;
import com.vivo.vcodecommon.PackageUtil;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.io.FileUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetListener;
import com.vivo.vcodecommon.net.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级管理类，用于检查升级和下载升级包。
 */
@Keep
public class UpgradeManager implements Handler.Callback {

    // 系统版本有写权限
    private static final int PERMISSION_SYSTEM = 1;

    /**
     * Cached when the probe write in checkWritePermission fails.
     */
    private static final int PERMISSION_OTHER = 2;


    static final String TAG = RuleUtil.genTag(UpgradeManager.class);

    private static final int MSG_CHECK_UPGRADE = 1;

    /**
     * Upper bound for the random scheduling delay: 20 * 60 * 1000 = 1,200,000 ms, or 20 minutes.
     */
    private static final int DELAY_CHECK_UPGRADE = 20 * 60 * 1000;

    private Context mContext;

    /**
     * -1 means the directory has not been probed yet; checkWritePermission sets it once and reuses
     * it afterwards.
     */
    private int mWritePermission = -1;

    /**
     * Locked in checkUpgrade and held through the request and download until onUpgradeFinish or an
     * early return releases it; readConfig and writeConfig do nothing without the lock.
     */
    private LockedFile mConfigFile;

    private LockedFile mImplFile;


    /**
     * getAndSet in checkUpgrade uses this to let only one upgrade run at a time; onUpgradeFinish
     * returns it to STATE_NONE.
     */
    private AtomicInteger mState = new AtomicInteger(STATE_NONE);

    private static final int STATE_NONE = 0;

    private static final int STATE_UPGRADING = 1;


    private HandlerThread mThread;

    private Handler mHandler;

    private ConnectivityReceiver mReceiver;


    /**
     * Last config read from or written to the config file; its timestamps decide whether a new
     * check is due.
     */
    UpgradeConfig mConfigInfo;

    /**
     * Server response kept for downloadApk, doDownloadApk and the download listener.
     */
    UpgradeInfo mUpgradeInfo;

    /**
     * Runs on mThread's looper; returning true marks the message as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK_UPGRADE:
                checkUpgrade();
                break;
        }
        return true;
    }

    /**
     * The holder class is loaded only on the first getInstance call, so the singleton is created
     * lazily and only once.
     */
    private static class InstanceHolder {
        private static UpgradeManager instance = new UpgradeManager();
    }

    public static UpgradeManager getInstance() {
        return InstanceHolder.instance;
    }

    private UpgradeManager() {
    }

    /**
     * The handler thread and receiver are created only when both permissions hold; otherwise
     * mHandler stays null and no checks are scheduled.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        mConfigFile = new LockedFile("/data/bbkcore/vcode/config");
        mImplFile = new LockedFile("/data/bbkcore/vcode/VCodeImpl.apk");
        boolean basicNetworkPermission = PackageUtil.checkBasicNetworkPermission(mContext);
        // Because of the short-circuit, the disk probe runs only when the network permission is
        // present.
        boolean hasWritePermission = basicNetworkPermission && checkWritePermission();
        if (basicNetworkPermission && hasWritePermission) {
            mThread = new HandlerThread("VCodeUpgradeThread");
            mThread.start();
            mHandler = new Handler(mThread.getLooper(), this);

            final IntentFilter filter = new IntentFilter();
            mReceiver = new ConnectivityReceiver();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mReceiver, filter);
            LogUtil.i(TAG, "registerReceiver");
        }
    }

    /**
     * The receiver is unregistered first so no new message can be posted, then pending checks are
     * cleared, then the looper thread is stopped.
     */
    public void deinit() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mThread != null) {
            mThread.quit();
            mThread = null;
        }
    }

    /**
     * Reports the status when the helper asks for it. Code 10 leaves state and lock alone because
     * another run, which owns them, is still active.
     */
    final void onUpgradeFinish(int statusCode) {
        LogUtil.i(TAG, "notify status code = " + statusCode);
        if (UpgradeCheckFailMsgHelper.shouldReport(statusCode)) {
            UpgradeStatusReporter.report(statusCode);
        }

        // 10 表示已有升级在进行中，不重置状态
        if (statusCode != 10) {
            updateState(STATE_NONE);
            mConfigFile.release();
        }
    }

    /**
     * Skipping an unchanged state avoids a redundant log line.
     */
    private void updateState(int state) {
        if (mState.get() == state) {
            return;
        }
        LogUtil.i(TAG, "update state from " + mState + " to " + state);
        mState.set(state);
    }

    /**
     * The order is fixed: the permission check, then claiming mState, then the file lock, then
     * reading config, then writing checkTime and requesting. Each early exit must undo what was
     * taken before it.
     */
    public synchronized void checkUpgrade() {
        if (!canUpgrade()) {
            return;
        }

        boolean basicNetworkPermission = PackageUtil.checkBasicNetworkPermission(mContext);
        boolean hasWritePermission = basicNetworkPermission && checkWritePermission();
        if (!basicNetworkPermission || !hasWritePermission) {
            onUpgradeFinish(1);
            return;
        }

        // 检查升级
        int state = mState.getAndSet(STATE_UPGRADING);
        // A non-idle previous value means another run holds the state. Code 10 keeps that run's
        // state and lock intact.
        if (state != STATE_NONE) {
            onUpgradeFinish(10);
            return;
        }
        mConfigFile.tryLock(false, true);
        // The lock could not be taken. Code 10 skips the reset in onUpgradeFinish, so the release
        // and reset are done here explicitly.
        if (mConfigFile.getLock() == null) {
            onUpgradeFinish(10);
            mConfigFile.release();
            updateState(STATE_NONE);
            return;
        }
        mConfigInfo = readConfig();
        LogUtil.d(TAG, "config = " + (mConfigInfo == null ? null : mConfigInfo.toJsonString()));

        // A stored config whose check window has not expired ends the run without a request,
        // releasing the lock directly.
        if (mConfigInfo != null && !mConfigInfo.isCheckExpired()) {
            LogUtil.d(TAG, "check upgrade not long ago, don't check again.");
            mConfigFile.release();
            updateState(STATE_NONE);
            return;
        }
        UpgradeRequest upgradeRequest =
                new UpgradeRequest(mContext, new UpgradeRequestParams(), new NetListener() {
                    @Override
                    public void onSuccess(Object result) {
                        handleUpgradeInfo((UpgradeInfo) result);
                    }

                    public void handleUpgradeInfo(UpgradeInfo info) {
                        UpgradeManager.this.mUpgradeInfo = info;
                        // A null response and code 300 both finish with status 5, the same status
                        // as a transport failure.
                        if (info == null || info.code == 300) {
                            LogUtil.i(TAG, "check upgrade server fail 300");
                            onUpgradeFinish(5);
                            return;
                        }

                        if (info.code == 301) {
                            LogUtil.i(TAG, "check upgrade server fail 301");
                            onUpgradeFinish(4);
                            return;
                        }
                        // A fallback for when no config object is held, so successTime has
                        // somewhere to go.
                        if (mConfigInfo == null) {
                            mConfigInfo = new UpgradeConfig();
                            mConfigInfo.checkTime = System.currentTimeMillis();
                        }
                        // successTime is persisted before the code is examined, so a "latest"
                        // reply (200) still counts as a successful check.
                        mConfigInfo.successTime = System.currentTimeMillis();
                        writeConfig();

                        // 200 means nothing newer exists (status 6); any other code leads to a
                        // download.
                        if (UpgradeManager.this.mUpgradeInfo.code == 200) {
                            LogUtil.i(TAG, "check upgrade already latest ");
                            onUpgradeFinish(6);
                            return;
                        }
                        downloadApk();
                    }

                    @Override
                    public void onFailed(int errorCode) {
                        LogUtil.i(TAG, "check upgrade fail " + errorCode);
                        onUpgradeFinish(5);
                    }
                });
        LogUtil.i(TAG, "check upgrade begin");
        // checkTime is written before the request is sent, so it is stored even if the request
        // later fails.
        if (mConfigInfo == null) {
            mConfigInfo = new UpgradeConfig();
        }
        mConfigInfo.checkTime = System.currentTimeMillis();
        writeConfig();
        upgradeRequest.request();
    }

    /**
     * For a missing file, File.length returns 0, so the size comparison in downloadApk fails and a
     * fresh download follows.
     */
    private long getDownloadedSize(String url) {
        if (url == null) {
            return 0;
        }
        File file = getDownloadTargetFile(url);
        return file.length();
    }

    private String getDownloadTargetFilePath(String url) {
        File file = getDownloadTargetFile(url);
        if (file == null) {
            return null;
        }
        return file.getPath();
    }

    /**
     * The cache name comes from the URL's hash. For example, a hash of -123 becomes
     * "vcode-123.dlfull", so a given URL always maps to the same file and a partial or finished
     * download can be found again.
     */
    private File getDownloadTargetFile(String url) {
        if (url == null) {
            return null;
        }
        int hashCode = url.hashCode();
        hashCode = Math.abs(hashCode);
        String s = "/data/bbkcore/vcode/vcode-" + String.valueOf(hashCode) + ".dlfull";
        return new File(s);
    }

    /**
     * Maps downloader codes to finish statuses: 3 to 2, 5 (the cancellation used by doDownloadApk)
     * to 7, and all others to 8.
     */
    final void onDownloadFail(int errCode) {
        switch (errCode) {
            case 3:
                // TODO 是否重试？如何重试？
                onUpgradeFinish(2);
                break;
            case 5:
                onUpgradeFinish(7);
                break;
            default:
                // TODO 这里需要区分开吧
                onUpgradeFinish(8);
                break;
        }
    }

    /**
     * status starts at 9, so if verify throws, the finally block still reports 9. A 9 deletes the
     * file so the next run downloads it again. A successful verify has already deleted it, and a
     * lock timeout (11) keeps it for reuse.
     */
    final void onDownloadSuccess(File file) {
        LogUtil.d(TAG, "onDownloadSuccess");
        int status = 9;
        try {
            status = verify(file);
            LogUtil.d(TAG, "verify code = " + status);
            if (status == 9) {
                file.delete();
            }
        } finally {
            onUpgradeFinish(status);
        }
    }

    /**
     * Aborts with code 5, reported as 7, when upgrading is disabled or the device is not on Wi-Fi.
     */
    private void doDownloadApk() {
        LogUtil.d(TAG, "doDownloadApk");
        if (!canUpgrade() ||
                !checkNetworkOk()) {
            onDownloadFail(5);
            return;
        }

        DownloadListener listener = new DownloadListener() {
            // Recomputed on every progress callback and handed back through isCancelled, so losing
            // Wi-Fi or being disabled mid-download stops it.
            boolean cancelled;

            @Override
            public void onResult(int code, String msg) {
                // Code 0 means success, and msg then carries the path of the downloaded file.
                if (code == 0)  {
                    File file = new File(msg);
                    onDownloadSuccess(file);
                } else {
                    onDownloadFail(code);
                }

            }

            @Override
            public void onProgress(long total, long current) {
                cancelled = !canUpgrade() ||
                        !checkNetworkOk();
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };

        // The outer catch covers failures outside download(), such as in the builder. Code 6 is
        // mapped to status 8 by onDownloadFail.
        try {
            Downloader downloader =
                    new Downloader.DownloadBuilder(mContext, mUpgradeInfo.downloadUrl)
                            .setUpgradeInfo(mUpgradeInfo)
                            .setTargetFilePath(getDownloadTargetFilePath(mUpgradeInfo.downloadUrl))
                            .setListener(listener)
                            .build();
            LogUtil.i(TAG, "start download");
            try {
                downloader.download();
            } catch (UpgradeException e) {
                LogUtil.e(TAG, "download failed. ", e);
                onDownloadFail(e.getErrorCode());
            } finally {
                LogUtil.i(TAG, "download end");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "download unexpected error .", e);
            onDownloadFail(6);
        }
    }

    /**
     * Reuses a cached file when both its MD5 and its length match the server values; otherwise
     * deletes it and downloads again.
     */
    final void downloadApk() {
        LogUtil.d(TAG, "downloadApk " +
                "app vercode = " + mUpgradeInfo.versionCode +
                ", app vername = " + mUpgradeInfo.versionName +
                ", download url = " + mUpgradeInfo.downloadUrl);

        File targetFile = getDownloadTargetFile(mUpgradeInfo.downloadUrl);
        // Null only when downloadUrl is null, which finishes with status 4.
        if (targetFile == null) {
            onUpgradeFinish(4);
            return;
        }

        if (targetFile.exists()) {
            LogUtil.d(TAG, "targetFile exist!");
            String md5 = Md5Utils.calculateMdFive(targetFile);
            LogUtil.d(TAG, "md5 = " + md5);
            if (!mUpgradeInfo.md5.equals(md5) ||
                    mUpgradeInfo.fileSize != getDownloadedSize(mUpgradeInfo.downloadUrl)) {
                targetFile.delete();
                doDownloadApk();
            } else {
                onDownloadSuccess(targetFile);
            }
        } else {
            doDownloadApk();
        }
    }

    /**
     * Compares the downloaded APK's signature MD5 with that of the installed package,
     * case-insensitively. A null installed value counts as a mismatch. Returns 0 on success, 9 on
     * mismatch or copy failure, and 11 when the install lock cannot be taken.
     */
    private int verify(File file) {
        LogUtil.d(TAG, "verify");
        String md5 = PackageUtil.getApkSignatureMd5(mContext, file.getPath());
        String selfMd5 = PackageUtil.getSignatureMd5(mContext, "com.vivo.daemonService");
        boolean result = selfMd5 != null && selfMd5.equalsIgnoreCase(md5);

        if (result) {
            // 校验成功后删除升级文件
            mImplFile.tryLock(false, true);
            // Retries the lock every 2 s. waitedMs must exceed 60,000, so the loop stops only
            // after it reaches 62,000: at most 31 waits, about 62 s.
            long waitedMs = 0;
            final long maxTimeOutMs = 60 * 1000;
            final int intervalMs = 2 * 1000;

            try {
                if (mImplFile.getLock() == null) {
                    while (true) {
                        if (mImplFile.getLock() != null) {
                            break;
                        }

                        if (waitedMs > maxTimeOutMs) {
                            break;
                        }

                        DelayUtil.delayMs(TAG, intervalMs);
                        mImplFile.tryLock(false, false);
                        waitedMs = (waitedMs + intervalMs);
                    }
                }

                if (mImplFile.getLock() == null) {
                    return 11;
                }

                File target = new File("/data/bbkcore/vcode/VCodeImpl.apk");
                boolean install = FileUtil.copyFileByChannel(file, target);
                if (!install) {
                    return 9;
                }
                // Made world-readable so other processes can load the installed copy.
                target.setReadable(true, false);
                file.delete();

            } finally {
                // Releases the install lock on every exit that took it, including the copy-failure
                // return.
                if (mImplFile.getLock() != null) {
                    mImplFile.release();
                }
            }
        }

        return result ? 0 : 9;
    }

    /**
     * Probes write access by creating a timestamped temp file in the shared directory. If the
     * directory is missing, the result of creating it stands in for the probe instead.
     */
    private boolean checkWritePermission() {
        if (mWritePermission != -1) {
            return mWritePermission == PERMISSION_SYSTEM;
        } else {
            boolean result;
            String path = "/data/bbkcore/vcode/temp" + System.currentTimeMillis();
            File file = new File(path);
            try {
                File parent = file.getParentFile();
                boolean isExist = parent.exists();
                if (!isExist) {
                    result = parent.mkdirs();
                    if (result) {
                        // Others may read the shared directory; only its owner writes in it.
                        parent.setReadable(true, false);
                        parent.setExecutable(true, false);
                    }
                } else {
                    result = file.createNewFile();
                }
            } catch (IOException e) {
                LogUtil.i(TAG, mContext.getPackageName() + " create file error " + e.getMessage());
                result = false;
            } finally {
                // The probe file is removed whatever the outcome, so no temp files are left
                // behind.
                if (file.exists()) {
                    file.delete();
                }
            }

            if (result) {
                mWritePermission = PERMISSION_SYSTEM;
            } else {
                mWritePermission = PERMISSION_OTHER;
            }
            return result;
        }
    }

    /**
     * Only Wi-Fi counts as an acceptable network; mobile data blocks checks and downloads.
     */
    final boolean checkNetworkOk() {
        return NetworkUtils.isWifi(mContext);
    }

    /**
     * Writes only while this process holds the config lock. Write errors are printed and otherwise
     * ignored.
     */
    final void writeConfig() {
        if (mConfigFile.getLock() == null ||
                mConfigFile.getChannel() == null) {
            return;
        }

        // A null config writes empty content, which readConfig treats as no config.
        String content = mConfigInfo == null ? "" : mConfigInfo.toJsonString();
        FileChannel channel = mConfigFile.getChannel();
        if (channel != null && channel.isOpen()) {
            try {
                byte[] bytes = content.getBytes("UTF-8");
                ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                LogUtil.d(TAG, "buf position" + byteBuffer.position() + ", limit = " + byteBuffer.limit() + ", size = " + bytes.length);
                // Rewinding is needed because a previous read leaves the position advanced.
                // Truncating to the new length drops stale tail bytes: for example, 120 old bytes
                // followed by 80 new ones leaves exactly 80.
                channel.position(0);
                // 先清空原内容再写
                channel.truncate(bytes.length);
                // 如果大于一个buf 应该要分多次写入
                channel.write(byteBuffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the lock is not held, the file is missing, the content is empty, or the
     * JSON fails to parse. checkUpgrade treats all of these as "no previous check".
     */
    private UpgradeConfig readConfig() {
        if (mConfigFile.getLock() == null ||
                mConfigFile.getChannel() == null) {
            return null;
        }

        if (!mConfigFile.getFile().exists()) {
            return null;
        }

        String result = read(mConfigFile.getChannel());
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        UpgradeConfig info = null;
        try {
            info = new UpgradeConfig(new JSONObject(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * A single read of up to 1024 bytes from the channel's current position; any content beyond
     * that is not read. Returns null on zero bytes, end of file, or an I/O error.
     */
    private String read(FileChannel channel) {
        if (channel != null && channel.isOpen()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 1);
            try {
                int read = channel.read(byteBuffer);

                if (read > 0) {
                    List<Byte> bytes = new ArrayList<>(read + 1);
                    // flip sets the limit to the number of bytes read, so only those bytes are
                    // copied.
                    byteBuffer.flip();
                    while (byteBuffer.hasRemaining()) {
                        byte b = byteBuffer.get();
                        bytes.add(b);
                    }

                    LogUtil.d(TAG, "read size = " + bytes.size());
                    byte[] temp = new byte[bytes.size()];
                    for (int i = 0; i < bytes.size(); i++) {
                        temp[i] = bytes.get(i);
                    }

                    // Decoded as UTF-8 to match the encoding used by writeConfig.
                    return new String(temp, "UTF-8");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Checked at the start of a check, before a download, and on each progress callback, so
     * disabling tracking or fusing stops a run at the next of these points.
     */
    final boolean canUpgrade() {
        if (!TrackerConfig.isTrackerEnabled()) {
            LogUtil.d(TAG, "can't upgrade tracker not enable");
            return false;
        }

        if (FuseUtil.isFused()) {
            LogUtil.d(TAG, "can't upgrade, is Fused!");
            return false;
        }

        return true;
    }

    /**
     * On a Wi-Fi connection, replaces any pending check with one due after a random 0 to 1,199,999
     * ms, which spreads checks from many devices. On any other change, it cancels the pending
     * check. It is registered only after mHandler exists.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION, intent.getAction())) {
                if (UpgradeManager.getInstance().checkNetworkOk()) {

                    Random random = new Random();
                    int delayMs = random.nextInt(DELAY_CHECK_UPGRADE);
                    LogUtil.i(TAG, "schedule upgrade task in " + delayMs);
                    // Removing before sending keeps at most one pending check in the queue.
                    if (UpgradeManager.getInstance().mHandler.hasMessages(MSG_CHECK_UPGRADE)) {
                        UpgradeManager.getInstance().mHandler.removeMessages(MSG_CHECK_UPGRADE);
                    }
                    UpgradeManager.getInstance().mHandler.sendEmptyMessageDelayed(MSG_CHECK_UPGRADE, delayMs);
                } else {
                    LogUtil.i(TAG, "cancel upgrade task");
                    if (UpgradeManager.getInstance().mHandler.hasMessages(MSG_CHECK_UPGRADE)) {
                        UpgradeManager.getInstance().mHandler.removeMessages(MSG_CHECK_UPGRADE);
                    }
                }
            }
        }
    }
}
