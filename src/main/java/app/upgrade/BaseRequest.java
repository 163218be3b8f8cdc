/*
 * Sends a form-encoded POST and hands the reply to a parser and a callback. execute calls
 * requestWithRetry, which opens a connection through openConnection2. That method takes its URL
 * from params, its headers from applyHeaders, and its body from the subclass's getParams encoded
 * by NetParams.buildQuery. requestWithRetry then reads a 200 body through readResponse. Failures
 * become UpgradeException, which execute passes to the onError hook and then to the callback as an
 * error code. Subclasses must supply getParams and set responseHandler before execute runs.
 */
package app.upgrade;

import app.logging.UpgradeLog;
import app.upgrade2.ResponseParser;
import upgrade.UpgradeException;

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

public abstract class BaseRequest {
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        // The unchecked cast to the inferred type T lets a checked Throwable leave methods that
        // declare no throws clause. Callers write "throw sneakyThrow(t)" so the compiler sees a
        // terminating statement, though this method itself never returns.
        throw (T) e;
    }

    /**
     * May be null, in which case execute discards both results and errors; ReportRequest
     * subclasses always pass null.
     */
    protected RequestCallback callback;

    /**
     * Turns the raw response text into the object passed to onSuccess; nothing here assigns it, so
     * each subclass must set it in its constructor.
     */
    protected ResponseParser responseHandler;
    private int maxRetries;
    /**
     * Used for both the connect and the read timeout by applyHeaders.
     */
    private int timeoutMs = 10000;
    protected UpgradeUrl params;

    protected abstract Map getParams();

    public BaseRequest(UpgradeUrl params, RequestCallback callback) {
        this.params = params;
        this.timeoutMs = 10000;
        this.maxRetries = 1;
        this.callback = callback;
    }

    /**
     * Returns the body of the first 200 reply, or null when readResponse rejects it as too large.
     * With maxRetries at 1 it makes at most two attempts. A general exception, or a non-error
     * status such as 302, on attempt 0 bumps retry to 1; the same outcome on attempt 1 throws
     * UpgradeException(3). urlOut[0] records the URL actually connected so execute can report it
     * on failure.
     */
    private String requestWithRetry(String[] urlOut) {
        int retry = 0;
        while (true) {
            UpgradeLog.warnIcu("BaseRequest", "request retry time: " + retry);
            try {
                HttpURLConnection connection = openConnection2();
                if (connection == null) {
                    throw new UpgradeException(3);
                }
                urlOut[0] = connection.getURL().toString();
                int statusCode = connection.getResponseCode();
                UpgradeLog.warnIcu("BaseRequest", "request() statusCode =", statusCode, " thread id:", Thread.currentThread().getId());
                if (statusCode == 200) {
                    String responseStr = readResponse(connection);
                    UpgradeLog.warnIcu("BaseRequest", "response: " + responseStr);
                    return responseStr;
                }
                connection.disconnect();
                // 4xx and 5xx replies fail at once without a retry; other non-200 codes fall
                // through to the retry check below.
                if ((statusCode >= 400 && statusCode <= 499) || (statusCode >= 500 && statusCode <= 599)) {
                    throw new UpgradeException(3, "status code: " + statusCode);
                }
            } catch (SSLException e) {
                throw new UpgradeException(3, e.getMessage());
            } catch (UpgradeException e) {
                throw e;
            } catch (Exception e) {
                UpgradeLog.debugIcu("BaseRequest", "doRequest error.", e.getMessage());
                // On the last allowed attempt the exception's message is kept in the thrown error;
                // earlier attempts fall through and try again.
                if (retry == this.maxRetries) {
                    throw new UpgradeException(3, e.getMessage());
                }
            }
            if (retry >= this.maxRetries) {
                throw new UpgradeException(3);
            }
            retry++;
        }
    }

    /**
     * Rebuilds the URL from params on every call, so each retry evaluates buildUrl again. It
     * writes the encoded body before returning but reads no response. Any failure, checked or not,
     * is rethrown unchanged through sneakyThrow so that requestWithRetry's catch clauses can sort
     * it.
     */
    private HttpURLConnection openConnection2() {
        try {
            String real_url = this.params.buildUrl();
            URL url = new URL(real_url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            applyHeaders(connection);
            connection.setDoOutput(true);
            OutputStream out = null;
            try {
                out = connection.getOutputStream();
                // getBytes uses the platform default charset; URLEncoder output holds only ASCII
                // characters, so the bytes match the query text.
                out.write(NetParams.buildQuery(getParams()).getBytes());
                out.flush();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
            return connection;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sets one timeout for both connect and read, asks for gzip bodies (which readResponse
     * unwraps), and declares the body as form data.
     */
    private void applyHeaders(HttpURLConnection connection) {
        connection.setConnectTimeout(this.timeoutMs);
        connection.setReadTimeout(this.timeoutMs);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setUseCaches(false);
    }

    /**
     * Rejects a declared Content-Length of 1048576 bytes or more by returning null; an unknown
     * length, reported as -1, passes the check. Body lines are joined with their line breaks
     * dropped, so "a\nb" becomes "ab". The text is decoded with the platform default charset.
     */
    private static String readResponse(HttpURLConnection connection) {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        GZIPInputStream gzipInputStream = null;
        BufferedReader bufferedReader = null;
        try {
            int length = connection.getContentLength();
            UpgradeLog.warnIcu("BaseRequest", "getResponseData, size = ", Integer.valueOf(length));
            if (length >= 1048576) {
                UpgradeLog.warnIcu("BaseRequest", "getResponseData, content length =", Integer.valueOf(length), ", beyond max size", Integer.valueOf(1048576), ", illegal size, abort.");
                connection.disconnect();
                return null;
            }
            inputStream = connection.getInputStream();
            String encoding = connection.getContentEncoding();
            // Only a gzip encoding, matched ignoring case, is unwrapped; any other or missing
            // encoding is read as plain text.
            if (encoding == null || !encoding.toLowerCase().equals("gzip")) {
                inputStreamReader = new InputStreamReader(inputStream);
            } else {
                gzipInputStream = new GZIPInputStream(inputStream);
                inputStreamReader = new InputStreamReader(gzipInputStream);
            }
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
            }
            UpgradeLog.warnIcu("BaseRequest", "getResponseData, read size = ", Integer.valueOf(builder.length()));
            String responseStr = builder.toString();
            // Closes the outer reader first and then each wrapped stream. Close failures are
            // ignored, so the body already read is still returned.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e5) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e6) {
                }
            }
            if (gzipInputStream != null) {
                try {
                    gzipInputStream.close();
                } catch (IOException e7) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e8) {
                }
            }
            return responseStr;
        } catch (Throwable th) {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e9) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e10) {
                }
            }
            if (gzipInputStream != null) {
                try {
                    gzipInputStream.close();
                } catch (IOException e11) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e12) {
                }
            }
            throw sneakyThrow(th);
        }
    }

    /**
     * Works like openConnection2 but takes a caller-supplied URL and separate connect and read
     * timeouts, which overwrite the shared ones applyHeaders sets. It also sets Content-Length to
     * the encoded body's byte count. IOException and other errors reach the caller, and the output
     * stream is closed either way.
     */
    protected final HttpURLConnection openPost(URL url, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        OutputStream os = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            applyHeaders(connection);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            String queryString = NetParams.buildQuery(getParams());
            connection.setRequestProperty("Content-Length", String.valueOf(queryString.getBytes().length));
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            os = connection.getOutputStream();
            os.write(queryString.getBytes());
            os.flush();
            return connection;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Hook that execute calls with the failure and the last connected URL, which is null when no
     * connection was opened; the default does nothing.
     */
    protected void onError(UpgradeException e, String url) {
    }

    /**
     * Runs the request on the calling thread and reports at most one outcome to the callback. That
     * outcome is the parsed result, error code 3 when the body was rejected as too large, or the
     * UpgradeException's code. onError runs before the callback's error method.
     */
    public final void execute() {
        String[] realUrl = new String[1];
        try {
            String response = requestWithRetry(realUrl);
            if (response == null) {
                if (this.callback != null) {
                    this.callback.onErrorCode(3);
                    return;
                }
                return;
            }
            if (this.callback != null) {
                this.callback.onSuccess(this.responseHandler.onResult(response));
            }
        } catch (UpgradeException e) {
            onError(e, realUrl[0]);
            if (this.callback != null) {
                this.callback.onErrorCode(e.getErrorCode());
            }
        }
    }
}
