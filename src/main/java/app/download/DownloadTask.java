/*
 * Downloads an update file over HTTP into a per-URL temp file under the app's files directory,
 * copies it to the target path and checks its MD5. execute2 is the entry point: it reuses an
 * existing target whose MD5 already matches, otherwise it calls downloadWithRedirects. That method
 * purges stale temp files and makes at most three requests, following redirects by hand and asking
 * for a byte range when resuming. transferData streams the body into the temp file, reporting
 * progress to the DownloadListener and stopping on cancellation, then copyFile moves the result to
 * the target. Failures are reported through UpgradeManager, and instances are built only through
 * DownloadTaskBuilder.
 */
package app.download;

import android.content.Context;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;

import app.install.Md5Utils2;
import app.logging.UpgradeLog;
import app.upgrade.BaseRequest;
import app.upgrade.NetParams;
import app.upgrade.UpgradeUrl;
import app.upgrade3.UpgradeManager;
import update.AppUpdateInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DownloadTask extends BaseRequest {
    private final Context context;
    private final String url; // 下载路径
    private String md5; // 文件的md5校验码
    private final File apkFile; // 要保存在本地的文件路径
    /**
     * Named from the hash of the full URL, so every task for the same URL shares this file, and a
     * partial download can be resumed by a later task.
     */
    private final File tempFile; // 临时使用的文件路径，下载完成后拷贝到要保存的apk文件路径
    /**
     * Used for both the connect and read timeouts of every request; the constructor replaces it
     * with the builder's value.
     */
    private int timeoutMillis = 45 * 1000; // 连接超时时间
    private String channel;
    /**
     * When false, the temp file is emptied before each request and deleted after execute2, and a
     * 206 response is refused.
     */
    private final boolean resumable; // 是否为断点续传
    private final DownloadListener listener; // 下载进度回调
    /**
     * A negative value makes execute2 fall back to background priority.
     */
    private int threadPriority = -1;
    /**
     * Supplies the download URL and the package name used in failure reports.
     */
    private AppUpdateInfo config;

    /**
     * Carries the HTTP status that ended a download; execute2 reports this code and turns the
     * exception into a false result.
     */
    static final class DownloadException extends Exception {
        private int code;

        public DownloadException(int code, String description) {
            super(description);
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }
    }

    /**
     * The byte argument is ignored; this only forwards to the private builder constructor.
     */
    DownloadTask(DownloadTaskBuilder builder, byte ignored) {
        this(builder);
    }

    // 删除超过一天的其他预下载临时文件
    private static void cleanPurgeableFiles(Context mContext, File tempFile) {
        String str = "DownloadTask";
        File cacheFile = new File(mContext.getFilesDir(), "downloadopt");
        // A missing directory, or a path that is not a directory, skips the cleanup.
        if (cacheFile.exists() && cacheFile.isDirectory() && cacheFile.listFiles() != null) {
            File[] lf = cacheFile.listFiles();
            if (lf != null) {
                StringBuilder sb;
                for (File file : lf) {
                    if (file != null) {
                        String fileName = file.getName();
                        // Only files with the temp-file prefix are candidates, and the current
                        // task's own temp file is always kept.
                        if (fileName.startsWith("uppre-") && !fileName.equals(tempFile.getName())) {
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append(file.getName()).append(": ").append(file.lastModified()).append(", current: ").append(System.currentTimeMillis());
                            UpgradeLog.warnIcu(str, sb2.toString());
                            // Math.abs also purges files whose timestamp is more than a day in the
                            // future. Example: a file modified 25 hours ago gives 90,000,000 ms,
                            // which exceeds 86,400,000, so it is deleted.
                            if (Math.abs(System.currentTimeMillis() - file.lastModified()) > TimeUnit.DAYS.toMillis(1)) {
                                file.delete();
                                sb = new StringBuilder();
                                sb.append("cleanPurgeableFiles ").append(fileName);
                                UpgradeLog.warnIcu(str, sb.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    // 下载文件并处理重定向，最多请求3次
    private boolean downloadWithRedirects() throws IOException, DownloadException {
        String str = "continue download ";
        String str2 = "DownloadTask";
        // Stale temp files are purged at the start of each download attempt.
        cleanPurgeableFiles(this.context, this.tempFile);
        // The query string is stripped here; getParams adds those query parameters back into the
        // request parameter map.
        URL tmpURL = new URL(getBaseUrl(this.url));
        HttpURLConnection connection = null;
        int redirectionCount = 0;
        boolean handled;

        while (true) {
            StringBuilder sb;
            // Three requests in total: the original, then at most two redirects. If the third
            // response is also a redirect, the loop ends and returns false.
            if (redirectionCount < 3) {
                redirectionCount++;
                try {
                    // Only the first request goes through the inherited openPost. Each redirect
                    // target is opened as a plain connection with the same timeouts.
                    if (redirectionCount == 1) {
                        connection = openPost(tmpURL, this.timeoutMillis, this.timeoutMillis);
                    } else {
                        connection = (HttpURLConnection) tmpURL.openConnection();
                        connection.setConnectTimeout(this.timeoutMillis);
                        connection.setReadTimeout(this.timeoutMillis);
                        // The Range header is only added to follow-up requests. Example: a
                        // 1,048,576-byte temp file asks for "bytes=1048576-".
                        if (this.resumable && this.tempFile.exists()) {
                            long currentLength = this.tempFile.length();
                            connection.addRequestProperty("Range", "bytes=" + currentLength + "-");
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append(str).append(this.tempFile).append(" current bytes is ").append(currentLength);
                            UpgradeLog.warnIcu("DownloadTask", sb2.toString());
                        }
                    }
                    // Redirects are followed by hand so that the request counter and the Range
                    // header apply to each hop.
                    connection.setInstanceFollowRedirects(false);
                    if (!this.resumable || this.tempFile.isDirectory()) {
                        this.tempFile.delete();
                    }
                    // The temp file must exist before transferData reads its length and opens it
                    // for writing.
                    if (!this.tempFile.exists()) {
                        if (this.tempFile.getParentFile() != null) {
                            this.tempFile.getParentFile().mkdirs();
                        }
                        this.tempFile.createNewFile();
                    }
                    int responseCode = connection.getResponseCode();
                    sb = new StringBuilder();
                    sb.append("get ResponseCode ").append(responseCode).append(" redirectionCount ").append(redirectionCount);
                    UpgradeLog.warnIcu(str2, sb.toString());
                    // 200 carries the full body, so the temp file is overwritten instead of
                    // appended to.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        handled = transferData(connection, false);
                        break;
                    } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        if (!this.resumable) {
                            UpgradeLog.warnIcu(str2, "Expected OK, but received partial");
                            handled = false;
                            break;
                        }
                        handled = transferData(connection, true);
                        break;
                    } else if (responseCode == 416) {
                        UpgradeLog.debugIcu(str2, connection.getResponseMessage(), ", delete temp file.");
                        this.tempFile.delete();
                        throwHttpError(responseCode);
                        handled = false;
                        break;
                    } else if (responseCode != HttpURLConnection.HTTP_MOVED_PERM && responseCode != HttpURLConnection.HTTP_MOVED_TEMP && responseCode != HttpURLConnection.HTTP_SEE_OTHER && responseCode != 307) {
                        throwHttpError(responseCode);
                        handled = false;
                        break;
                    } else {
                        // Location is resolved against the current URL, so a relative value such
                        // as "/files/app.apk" keeps the current scheme and host.
                        tmpURL = new URL(tmpURL, connection.getHeaderField("Location"));
                        sb = new StringBuilder();
                        sb.append("redirect url to ").append(tmpURL);
                        UpgradeLog.warnIcu(str2, sb.toString());
                    }
                } finally {
                    // Each connection is disconnected before the next hop or return, including
                    // after a redirect.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } else {
                handled = false;
                break;
            }
        }

        return handled;
    }

    /**
     * 下载完成并拷贝到目标文件时返回拷贝结果，中途被取消时返回false
     */
    private boolean transferData( HttpURLConnection conn, boolean mIsResume) throws IOException{
        UpgradeLog.warnIcu("DownloadTask", "start transferData " + mIsResume);
        InputStream input = null;
        OutputStream output = null;
        long bytesCopied = 0;
        try {
           input = conn.getInputStream();
           // In resume mode the stream appends after the existing partial bytes; otherwise it
           // truncates the temp file.
           output = new FileOutputStream(this.tempFile, mIsResume);
           // Read after the stream is opened, so this is 0 for a fresh download and the existing
           // length when resuming. Example: 500 bytes already present and an 8192-byte read give
           // onProgress(8692, 8192).
           bytesCopied = this.tempFile.length();
           byte[] buffer = new byte[8192];
           // Cancellation is polled before every read; with no listener, the loop runs to the end
           // of the stream.
           while (this.listener == null || !this.listener.isCancelled()) {
               int bytesRead = input.read(buffer);
               if (bytesRead == -1) {
                   // End of stream: the temp file is complete, and the result depends on copying
                   // it to the target file.
                   return copyFile(this.tempFile, this.apkFile);
               }
               output.write(buffer, 0, bytesRead);
               bytesCopied += (long) bytesRead;
               if (this.listener != null) {
                   this.listener.onProgress(bytesCopied, bytesRead);
               }
           }
           // Reached only on cancellation; the partial temp file is left for execute2's cleanup or
           // a later resume.
           return false;
        } finally {
            if (input != null) {
                closeQuietly(input);
            }
            if (output != null) {
                closeQuietly(output);
            }
        }

    }

    // 获取url对应的临时下载文件的长度
    public static long getFileLength(Context context, String url) {
        // File.length gives 0 when no temp file exists, so this is the byte offset a resume would
        // start from.
        return getTempFile(context, url).length();
    }

    // 获取去除了查询参数的url
    private static String getBaseUrl(String str) {
        try {
            int urlLoc = str.indexOf(':');
            int paramIndex = str.indexOf('?', urlLoc);
            if (paramIndex > 0) {
                return str.substring(0, paramIndex);
            }
            return str;
        } catch (Exception e) {
            UpgradeLog.debugIcu("DownloadTask", "get no params url parse error", e);
        }
        return "";
    }

    private static void throwHttpError(int code) throws DownloadException {
        // The exception message is just the status code as text.
        throw new DownloadException(code, String.valueOf(code));
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            // Close failures are swallowed, so cleanup in finally blocks never masks the original
            // result or exception.
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * 将源文件内容拷贝到目标文件，拷贝的长度与源文件长度一致时返回true
     */
    public static boolean copyFile(File sourceFile, File targetFile) throws IOException {
        boolean result;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            if (!targetFile.exists()) {
                if (targetFile.getParentFile() != null) {
                    targetFile.getParentFile().mkdirs();
                }
                targetFile.createNewFile();
            }
            inputChannel = new FileInputStream(sourceFile).getChannel();
            // Opening without append truncates any old content in the target.
            outputChannel = new FileOutputStream(targetFile).getChannel();
            // A single transferTo call is made, and it may move fewer bytes than requested; the
            // result is true only when that one call moved the source's whole length.
            result = inputChannel.transferTo(0, inputChannel.size(), outputChannel) == sourceFile.length();
        } finally {
            if (inputChannel != null) {
                closeQuietly(inputChannel);
            }
            if (outputChannel != null) {
                closeQuietly(outputChannel);
            }
        }
        return result;
    }

    private static File getTempFile(Context context, String url) {
        File cacheFile = new File(context.getFilesDir(), "downloadopt");
        // The same URL always maps to the same name, and the "uppre-" prefix is what
        // cleanPurgeableFiles matches on.
        return new File(cacheFile, "uppre-" + Math.abs(url.hashCode()));
    }

    public final String getFilePath() {
        return this.apkFile.getAbsolutePath();
    }

    private static Map parseQueryParams(String url) {
        // Returns null for an empty URL or on any parse error. Parameters with empty names are
        // skipped, and a repeated name keeps the first value that Uri returns.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Map params = new HashMap();
        try {
            Uri uri = Uri.parse(url);
            for (String queryName : uri.getQueryParameterNames()) {
                if (!TextUtils.isEmpty(queryName)) {
                    params.put(queryName, uri.getQueryParameter(queryName));
                }
            }
        } catch (Exception e) {
            UpgradeLog.debugIcu("DownloadTask", "uri parse error", e);
            return null;
        }
        return params;
    }

    @Override
    protected final Map getParams() {
        // Query parameters from the download URL overwrite base parameters of the same name. A
        // null base map is returned unchanged.
        NetParams netParams = new NetParams(this.context, this.channel);
        Map paramsMap = netParams.getParams();
        Map queryParamsMap = parseQueryParams(this.url);
        if (!(paramsMap == null || queryParamsMap == null || queryParamsMap.isEmpty())) {
            paramsMap.putAll(queryParamsMap);
        }
        return paramsMap;
    }

    public final boolean execute2() throws IOException, DownloadException {
        StringBuilder sb = new StringBuilder();
        sb.append("start download ").append(this.apkFile).append(" in thread ").append(Process.myTid());
        UpgradeLog.warnIcu("DownloadTask", sb.toString());
        // Priority is set on the calling thread, which stays lowered after this method returns.
        if (this.threadPriority >= 0) {
            Process.setThreadPriority(this.threadPriority);
        } else {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        try {
            // An existing target is reused only if its MD5 matches ignoring case; otherwise it is
            // deleted and downloaded again.
            if (this.apkFile.exists()) {
                String fileMd5 = Md5Utils2.md5OfFile(this.apkFile);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("file already exists in ").append(this.apkFile.getAbsolutePath()).append(", md5 ").append(fileMd5);
                UpgradeLog.warnIcu("DownloadTask", sb2.toString());
                if (fileMd5 != null && fileMd5.equalsIgnoreCase(this.md5)) {
                    UpgradeLog.warnIcu("DownloadTask", "md5 verify pass.");
                    return true;
                }
                UpgradeLog.debugIcu("DownloadTask", "md5 verify failed, delete download apk.");
                this.apkFile.delete();
            }
            // On success the temp file is no longer needed, because its contents now live in
            // apkFile.
            if (downloadWithRedirects()) {
                this.tempFile.delete();
                UpgradeLog.warnIcu("DownloadTask", "download success, delete temp file.");
                String fileMd52 = Md5Utils2.md5OfFile(this.apkFile);
                // A missing or different MD5 deletes the downloaded file and reports code "10000".
                if (fileMd52 == null || !fileMd52.equalsIgnoreCase(this.md5)) {
                    UpgradeLog.debugIcu("DownloadTask", "md5 verify failed, delete download apk.");
                    this.apkFile.delete();
                    UpgradeManager.getInstance().requestUpgradeWithReport(this.context, this.config.pkgName, "10000", "md5 verify failed", this.url);
                    return false;
                }
                return true;
            } else {
                UpgradeLog.debugIcu("DownloadTask", "download failed.");
                return false;
            }
        } catch (Exception e) {
            // Every failure is reported, with the HTTP status for a DownloadException or -1 for
            // any other exception. A DownloadException then becomes false, while other exceptions
            // are rethrown to the caller.
            UpgradeManager.getInstance().requestUpgradeWithReport(this.context, this.config.pkgName, String.valueOf(e instanceof DownloadException ? ((DownloadException) e).getCode() : -1), e.getMessage(), this.url);
            if (e instanceof DownloadException) {
                return false;
            }
            UpgradeLog.debugIcu("DownloadTask", "download failed of " + e, e);
            throw e;
        } finally {
            // Runs on every path: a non-resumable task never leaves a temp file behind, while a
            // resumable one keeps it for the next run.
            if (!this.resumable && this.tempFile.exists()) {
                this.tempFile.delete();
            }
        }
    }

    private DownloadTask(DownloadTaskBuilder builder) {
        // Every task uses UpgradeUrl.report as its base request target.
        this(UpgradeUrl.report, builder);
    }

    private DownloadTask(UpgradeUrl apkInfo, DownloadTaskBuilder builder) {
        super(apkInfo, null);
        this.context = builder.context;
        this.config = builder.config;
        // The builder must have a non-null config and apkPath, or construction throws.
        this.url = this.config.downloadUrl;
        this.md5 = builder.md5;
        this.timeoutMillis = builder.timeout;
        this.channel = builder.channel;
        this.apkFile = new File(builder.apkPath);
        // The temp file is keyed on the full URL, query included, even though requests use the
        // stripped URL.
        this.tempFile = getTempFile(this.context, this.url);
        this.listener = builder.listener;
        this.resumable = builder.resumable;
    }

    /**
     * Defaults are a 45-second timeout and a resumable download; there is no setter for resumable.
     */
    public static final class DownloadTaskBuilder {
        private Context context;
        private AppUpdateInfo config;
        private String channel;
        private String apkPath; // 要保存的文件路径
        private String md5;
        private DownloadListener listener;
        private int timeout = 45 * 1000;
        private boolean resumable = true;

        public final DownloadTaskBuilder setTimeout(int timeout) {
            // Zero or negative values are ignored. Example: setTimeout(0) keeps the current 45000.
            if (timeout > 0) {
                this.timeout = timeout;
            }
            return this;
        }

        public final DownloadTaskBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public final DownloadTaskBuilder setConfig(AppUpdateInfo config) {
            this.config = config;
            return this;
        }

        public final DownloadTaskBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public final DownloadTaskBuilder setListener(DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public final DownloadTaskBuilder setMd5(String md5) {
            this.md5 = md5;
            return this;
        }

        public final DownloadTaskBuilder setApkPath(String apkPath) {
            this.apkPath = apkPath;
            return this;
        }
    }

    /**
     * onProgress receives a running total that includes resumed bytes, plus the size of the latest
     * read. isCancelled is polled before every read.
     */
    public interface DownloadListener {
        void onProgress(long totalBytes, int currentBytes);

        boolean isCancelled();
    }
}
