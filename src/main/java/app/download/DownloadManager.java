/*
 * Downloads one apk described by an AppUpdateInfo. The manager is built through
 * DownloadManagerBuilder and started with download(), which blocks the calling thread. download()
 * first checks free space for the whole package and reports any length already on disk as
 * progress. It then builds a fresh DownloadTask for each attempt and retries some failures. A
 * ProgressReporter attached to each attempt forwards progress to the DownloadCallback, aborts when
 * the shared cancelled flag is set, and re-checks free space as bytes arrive. Failures become
 * UpgradeException codes, and a finished attempt is reported through callback.onError, where code
 * 0 carries the saved file path.
 */
package app.download;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.text.TextUtils;

import app.install.FileUtils;
import app.logging.UpgradeLog;
import update.AppUpdateInfo;
import upgrade.UpgradeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * 下载任务管理.
 */
public final class DownloadManager {
    private Context context;
    private AppUpdateInfo apkInfo;
    private long apkSize;   // apk包大小.
    private String name;
    /**
     * Number of bytes to read between free-space checks; it is copied from the builder's
     * bufferSize.
     */
    private int checkInterval;
    private String targetPath;
    private int retryCount;
    private DownloadCallback callback;
    /**
     * The cached StatFs and the block size read from it on first use; later space checks call
     * restat on this object instead of creating a new one.
     */
    private int blockSize = 0;
    private StatFs statFs = null;
    private int timeout;
    /**
     * Package-private. It is set on interruption and read by every ProgressReporter, so once it is
     * true every later progress call aborts with code 9.
     */
    boolean cancelled = false;  // 下载任务是否取消.

    public static final class DownloadManagerBuilder {
        private Context context;
        private AppUpdateInfo apkInfo;
        private String name;
        /**
         * Defaults to 1048576 bytes (1 MiB); the constructor copies it into checkInterval.
         */
        private int bufferSize = 1048576;
        private String targetPath;
        /**
         * The builder has no setter for this, so download() makes at most four attempts.
         */
        private int retryCount = 4;
        private DownloadCallback callback;
        private int timeout = 6000;

        public DownloadManagerBuilder(Context context) {
            this.context = context;
        }

        public final DownloadManagerBuilder apkInfo(AppUpdateInfo apkInfo) {
            this.apkInfo = apkInfo;
            return this;
        }

        /**
         * A null or empty path is ignored, so targetPath keeps its earlier value, which is null if
         * it was never set.
         */
        public final DownloadManagerBuilder targetPath(String path) {
            if (!TextUtils.isEmpty(path)) {
                this.targetPath = path;
            }
            return this;
        }

        public final DownloadManagerBuilder callback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public final DownloadManager build() {
            return new DownloadManager(this);
        }

        public final DownloadManagerBuilder name(String name) {
            this.name = name;
            return this;
        }
    }

    /**
     * Listener given to each attempt's task; it reports progress and runs the cancellation and
     * free-space checks during the transfer.
     */
    private final class ProgressReporter implements DownloadTask.DownloadListener {
        private int readSize = 0;

        private ProgressReporter() {}

        @Override
        public final boolean isCancelled() {
            return cancelled;
        }

        @Override
        public final void onProgress(long writtenSize, int readBytesSize) {
            UpgradeLog.warnIcu("DownloadManager", "writtenSize: " + writtenSize, "readBytesSize: " + readBytesSize);

            if (cancelled) {
                throw new UpgradeException(9,
                        "download task canceled.");
            }

            // readSize counts the bytes read since the last space check. Once it reaches
            // checkInterval, the remaining bytes (apkSize - writtenSize) must still fit, and the
            // counter resets. For example, with 64 KiB reads and the 1 MiB interval, space is
            // checked on every 16th call.
            if (readBytesSize > 0) {
                this.readSize += readBytesSize;

                if (this.readSize >= checkInterval) {
                    // 检测空间是否够，不够则终止下载任务。
                    if (!hasSpace(apkSize - writtenSize)) {
                        throw new UpgradeException(7,
                                "storage not enough.");
                    }

                    this.readSize = 0;
                }

                // Progress is the fraction written, e.g. 5242880 of 20971520 bytes gives 0.25; it
                // is only passed on when apkSize is non-zero.
                float progress = (float) (writtenSize) / apkSize;
                if (callback != null && apkSize != 0) {
                    callback.onProgress(progress);
                }
            }
        }
    }

    /**
     * apkInfo must have been set on the builder, because its apkSize and pkgName are read here.
     */
    private DownloadManager(DownloadManagerBuilder builder) {
        this.context = builder.context;
        this.apkInfo = builder.apkInfo;
        this.apkSize = this.apkInfo.apkSize;
        this.name = builder.name;
        this.checkInterval = builder.bufferSize;
        this.targetPath = builder.targetPath;
        this.retryCount = builder.retryCount;
        this.callback = builder.callback;
        this.timeout = builder.timeout;

        UpgradeLog.warnIcu("DownloadManager",
                "mTargetFilePath: " + this.targetPath + ", ApkName:" + this.apkInfo.pkgName + ", apk size:" + this.apkSize);
    }

    /**
     * 下载任务.
     */
    public final void download() {
        // Fails at once with code 7 when the whole package does not fit, before any download
        // attempt.
        if (!hasSpace(this.apkSize)) {
            throw new UpgradeException(7);
        }

        // A length already present for this URL is reported as initial progress, e.g. 5 MB of a 20
        // MB package gives 0.25.
        long downloaded = DownloadTask.getFileLength( this.context, this.apkInfo.downloadUrl);
        if (downloaded > 0 && this.apkSize != 0) {
            float progress = (float) (downloaded) / this.apkSize;
            UpgradeLog.warnIcu("DownloadManager", "publishProgress: already download: " + progress);
            if (this.callback != null) {
                this.callback.onProgress(progress);
            }
        }

        // Each pass of the loop is one attempt with a new task and ProgressReporter; if building
        // the task throws, that counts as a failed attempt and execution is skipped.
        int retry = 0;
        while (true) {
            UpgradeException error = null;
            DownloadTask downloadTask = null; // 下载任务.
            try {
                UpgradeLog.warnIcu("DownloadManager", "download retry time: " + retry);

                downloadTask = new DownloadTask.DownloadTaskBuilder()
                        .setContext(this.context)
                        .setConfig(this.apkInfo)
                        .setChannel(this.name)
                        .setTimeout(this.timeout)
                        .setMd5(this.apkInfo.apkMd5)
                        .setApkPath(this.targetPath)
                        .setListener(new ProgressReporter())
                        .build();
            } catch (UpgradeException e) {
                error = e;
            }

            if (error == null) {
                try {
                    // A returned result, success or not, ends the loop without a retry; only
                    // thrown exceptions reach the retry logic below. With no callback, the outcome
                    // is not reported.
                    boolean success = downloadTask.execute2();
                    DownloadCallback downloadCallback = this.callback;
                    if (downloadCallback == null) {
                        return;
                    }

                    if (success) {
                        downloadCallback.onError(0, downloadTask.getFilePath());
                        return;
                    } else {
                        downloadCallback.onError(10, "download failed.");
                    }

                    return;
                } catch (FileNotFoundException e) {
                    // The narrower IOException subclasses are caught before the general
                    // IOException branch. SocketTimeoutException is also an
                    // InterruptedIOException, but it matches the socket branch first and gets code
                    // 2.
                    error = new UpgradeException(8, e.getMessage());
                } catch (SocketException | SocketTimeoutException e) {
                    UpgradeLog.debugIcu("DownloadManager", Process.myTid(), "DownloadTaskState", "exception: ", e);
                    // An ENOSPC message means storage filled up during the transfer, so it maps to
                    // code 7, which is not retried; other socket failures get code 2 and are
                    // retried.
                    if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("ENOSPC")) {
                        error = new UpgradeException(7, "storage not enough. " + e.getMessage());
                    } else {
                        error = new UpgradeException(2, "socket exception. " + e.getMessage());
                    }
                } catch (InterruptedIOException | InterruptedException e) {
                    // Interruption marks the manager cancelled so that its reporters abort too,
                    // and code 9 stops further retries.
                    cancelled = true;
                    error = new UpgradeException(9, "interrupt exception. " + e.getMessage());
                } catch (IOException e) {
                    error = new UpgradeException(8, "io exception. " + e.getMessage());
                } catch (UpgradeException e) {
                    error = e;
                } catch (Exception e) {
                    error = new UpgradeException(10, "unknown exception. " + e.getMessage());
                }
            }

            UpgradeLog.debugIcu("DownloadManager", "download failed, code:" + error.getErrorCode() + ", message:" + error.getMessage());
            // With retryCount 4, failures with codes such as 2 or 8 continue while retry is 1, 2
            // or 3. The fourth failure makes retry 4 and is thrown, and a failure with code 7, 9
            // or 10 is thrown immediately.
            retry++;
            if (retry < this.retryCount) {
                int errorCode = error.getErrorCode();
                // 空间不足、任务取消和未知错误不再重试
                if (errorCode != 7
                        && errorCode != 9
                        && errorCode != 10) {
                    continue;
                }
            }

            throw error;
        }
    }

    private boolean hasSpace(long limit) {
        // FileUtils decides which volume is measured; unmounted external storage counts as having
        // no space.
        if (FileUtils.isPathOnExternalStorage()) {
            return FileUtils.isExternalStorageMounted()
                    ? hasSpaceIn(Environment.getExternalStorageDirectory(), limit) : false;
        } else {
            return this.hasSpaceIn(this.context.getFilesDir(), limit);
        }
    }

    /**
     * Returns true only when the available bytes strictly exceed limit. A missing directory counts
     * as 0 available, and any StatFs exception gives false.
     */
    private boolean hasSpaceIn(File file, long limit) {
        try {
            String path = file.getPath();

            long availableBlocks = 0;
            if (new File(path).exists()) {
                // blockSize is read only when the StatFs is created and is reused after each
                // restat.
                if (statFs == null) {
                    statFs = new StatFs(path);
                    blockSize = statFs.getBlockSize();
                } else {
                        statFs.restat(path);
                }

                // The count is cast to long before multiplying, so large volumes do not overflow
                // int.
                availableBlocks =
                    (long)statFs.getAvailableBlocks() * blockSize;
            }

            return availableBlocks > limit;
        } catch (Exception e) {
            UpgradeLog.debugIcu(e);
            return false;
        }
    }
}
