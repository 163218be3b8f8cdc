/*
 * Sends HTTP requests built from the parameter map of buildParam and hands the outcome to a
 * listener. request calls doRequest, which retries buildUrlConnection and reads the body of the
 * first 200 response with getResponseData. The text goes through mParser.parse to onSuccess, while
 * NetworkException codes go to onFailed. GET appends the parameters to the URL and POST writes
 * them URL-encoded as the body; both share timeout and header setup in buildConnectionProperty,
 * with method, URL and content type taken from mUrlConfig.
 */
package com.vivo.vcodecommon.net;

import com.vivo.vcode.tests.TestUtil;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

public abstract class BaseRequest<T> {
    private static final String TAG = RuleUtil.genTag(BaseRequest.class);
    protected UrlConfig mUrlConfig;
    /**
     * Not assigned in this class; request() calls mParser.parse whenever a listener is set, so it
     * must be assigned before request runs.
     */
    protected ResponseParser<T> mParser;
    protected NetListener<T> mNetListener; // 网络请求的监听器
    /**
     * Used as both connect and read timeout, in milliseconds; a constructor value of zero or less
     * keeps 10000.
     */
    private int mTimeout = 10000;
    /**
     * Number of retries after the first attempt, so the default of 1 allows two attempts in total.
     */
    private int mMaxRetryTimes = 1;

    public BaseRequest(UrlConfig config, NetListener<T> listener) {
        this(config, 10000, 1, listener);
    }

    public BaseRequest(UrlConfig config, int timeout, int maxRetryTimes,
                       NetListener<T> listener) {
        mUrlConfig = config;
        if (timeout > 0) {
            mTimeout = timeout;
        }
        if (maxRetryTimes > 0) {
            mMaxRetryTimes = maxRetryTimes;
        }
        mNetListener = listener;
    }

    protected abstract Map<String, String> buildParam();

    /**
     * 发起请求
     */
    public void request() {
        // Blocks the calling thread through every attempt, each bounded by the connect and read
        // timeouts.
        try {
            String response = doRequest();
            if (TestUtil.isLogSensitiveTestMode()) {
                LogUtil.d(TAG, " response = " + response);
            }
            if (response == null) {
                // 网络请求失败
                if (mNetListener != null) {
                    // Code 3 matches the one doRequest throws once its attempts run out.
                    mNetListener.onFailed(3);
                }
            } else {
                // 网络请求成功，错误码在里面
                if (mNetListener != null) {
                    mNetListener.onSuccess(mParser.parse(response));
                }
            }
        } catch (NetworkException e) {
            LogUtil.e(TAG, "request error: ", e);
            if (mNetListener != null) {
                // Codes come from doRequest: 1 when no connection was built, 2 for an SSL failure,
                // 3 when no attempt got a 200 response.
                mNetListener.onFailed(e.getErrorCode());
            }
        }
    }

    /**
     * 执行网络请求操作，失败时重试
     */
    private String doRequest() {
        int tryTimes = 0;
        // The post-increment check runs after each attempt: with mMaxRetryTimes 1, attempt 0
        // passes 0 < 1 and attempt 1 fails 1 < 1, giving mMaxRetryTimes + 1 attempts.
        do {
            LogUtil.d(TAG, "request retry time: " + tryTimes);
            try {
                HttpURLConnection httpURLConnection = buildUrlConnection();
                if (httpURLConnection == null) {
                    // buildUrlConnection returns null for methods other than GET and POST; this
                    // exception is rethrown below, so it is not retried.
                    throw new NetworkException(1);
                }
                int statusCode = httpURLConnection.getResponseCode();
                LogUtil.i(TAG, "request statusCode = " + statusCode + " thread id:" + Thread
                        .currentThread().getId());
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String data = getResponseData(httpURLConnection);
                    if (TestUtil.isLogSensitiveTestMode()) {
                        LogUtil.d(TAG, "response: " + data);
                    }
                    return data;
                }
                // Any status other than 200 drops the connection and the loop tries again.
                httpURLConnection.disconnect();
            } catch (SSLException e) {
                // SSL errors end the request at once with code 2 instead of being retried.
                throw new NetworkException(2, e.getMessage());
            } catch (NetworkException e) {
                throw e;
            } catch (Exception e) {
                // Other failures, such as timeouts or I/O errors, are only logged and the loop
                // retries.
                LogUtil.e(TAG, "doRequest error.", e);
            }
        } while (tryTimes++ < mMaxRetryTimes);
        throw new NetworkException(3);
    }

    private HttpURLConnection buildUrlConnection() throws IOException {
        HttpURLConnection urlConnection = null;
        if (UrlConfig.HttpMethod.GET.equals(mUrlConfig.getMethod())) {
            String url = NetParams.combineUrl(mUrlConfig.build(), buildParam());
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Method, timeouts and headers must be set before the connection opens, which happens
            // at getOutputStream or getResponseCode.
            urlConnection.setRequestMethod("GET");
            buildConnectionProperty(urlConnection);
        } else if (UrlConfig.HttpMethod.POST.equals(mUrlConfig.getMethod())) {
            String url = mUrlConfig.build();
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            buildConnectionProperty(urlConnection);
            // setDoOutput must precede getOutputStream, which connects and sends the headers set
            // above.
            urlConnection.setDoOutput(true);
            OutputStream outputStream = null;
            try {
                outputStream = urlConnection.getOutputStream();
                String params = NetParams.map2String(buildParam());
                LogUtil.i(TAG, "post param: " + params);
                // getBytes uses the platform default charset; the text is already URL-encoded by
                // map2String.
                byte[] data = params.getBytes();
                outputStream.write(data);
                outputStream.flush();
            } finally {
                IoUtil.closeQuietly(outputStream);
            }
        }

        return urlConnection;
    }

    private void buildConnectionProperty(HttpURLConnection urlConnection) {
        urlConnection.setConnectTimeout(mTimeout);
        urlConnection.setReadTimeout(mTimeout);
        urlConnection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) " +
                        "Gecko/20100115 Firefox/3.6");
        urlConnection.setRequestProperty("Content-Type", mUrlConfig.getContentType());
        // 设置请求压缩，开启GZIP
        urlConnection.setRequestProperty("Accept-Encoding", "gzip");
        urlConnection.setUseCaches(false);
    }

    private String getResponseData(HttpURLConnection urlConnection) throws IOException {
        InputStream inputStream = null;
        InputStream gzipInputStream = null;
        InputStreamReader streamReader = null;
        BufferedReader reader = null;
        try {
            // -1 when the server sends no Content-Length; the value is only logged.
            int size = urlConnection.getContentLength();
            LogUtil.i(TAG, "getResponseData, size = " + size);
            inputStream = urlConnection.getInputStream();
            String contentEncoding = urlConnection.getContentEncoding();
            // A gzip Content-Encoding, in any letter case, is unwrapped with GZIPInputStream; any
            // other value is read as is.
            if (contentEncoding != null && contentEncoding.toLowerCase().equals("gzip")) {
                gzipInputStream = new GZIPInputStream(inputStream);
                streamReader = new InputStreamReader(gzipInputStream);
            } else {
                streamReader = new InputStreamReader(inputStream);
            }

            reader = new BufferedReader(streamReader);
            StringBuilder sb = new StringBuilder();
            // readLine strips line terminators, so a multi-line body is joined without newlines.
            String line = reader.readLine();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }
            LogUtil.i(TAG, "getResponseData, read size = " + sb.length());
            return sb.toString();
        } finally {
            // Closed from the outermost wrapper inward, also when reading throws.
            IoUtil.closeQuietly(reader);
            IoUtil.closeQuietly(streamReader);
            IoUtil.closeQuietly(gzipInputStream);
            IoUtil.closeQuietly(inputStream);
        }
    }
}
