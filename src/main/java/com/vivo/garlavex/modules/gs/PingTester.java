/*
 * Measures network latency by running a one-packet system ping against four fixed IPv4 addresses
 * and averaging the replies that succeed. Callers read the cached result through getLatency on the
 * shared instance, which also submits this object to the task executor as a new measurement when
 * more than 100 ms have passed since the last submission. run publishes the average through a
 * volatile field, so readers keep seeing the previous value, or -1 before any success, until a
 * round finishes.
 */
package com.vivo.garlavex.modules.gs;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stream.StreamCloser;
import task.Supplier;
import task.TaskExecutor;
import app.reflect.LogUtils;
import app.reflect.VersionCompat;

public class PingTester implements Supplier<Integer>, VersionCompat {
    /**
     * The top-level "|" splits the pattern into two alternatives, so a line also matches when it
     * merely contains digits, whitespace and "ms".
     */
    private static final Pattern pingPattern = Pattern.compile("^[0-9]+\\s+bytes\\s+from\\s+[0-9]{1,3}(.[0-9]{1,3}){3}:\\s+icmp_seq=[0-9]+\\s+ttl=[0-9]+\\s+time=([0-9]+.[0-9])|([0-9]+)\\s+ms", Pattern.CASE_INSENSITIVE);
    /**
     * Elapsed-realtime stamp of the last submission, read and written only inside the synchronized
     * block in getLatency.
     */
    private long lastUpdateTime;
    /**
     * -1 means no successful measurement yet.
     */
    private volatile int latency = -1;
    private static PingTester instance = new PingTester();

    public static PingTester getInstance() {
        return instance;
    }

    /**
     * 判断是否为合法IP
     *
     * @return true if the string is a dotted IPv4 address
     */
    private static boolean isIpAddress(String ipAddr) {
        if (ipAddr == null) {
            return false;
        }

        //判断是否由正好3个.组成
        int count = 0;
        try {
            int i = ipAddr.indexOf('.');
            if (ipAddr.startsWith(".") || ipAddr.endsWith(".")) {
                return false;
            }
            int start = 0;
            while (start < ipAddr.length()) {
                if (i == -1) {
                    i = ipAddr.length();
                }
                int temp;
                try {
                    temp = Integer.parseInt(ipAddr.substring(start, i));
                } catch (NumberFormatException e) {
                    LogUtils.logError("GameSpace", "parse ip error", e);
                    return false;
                }

                if (temp > 255 || temp < 0) {
                    return false;
                }

                count++;
                start = i + 1;
                i = ipAddr.indexOf('.', start);
            }
        } catch (Exception e) {
            LogUtils.logInfo("GameSpace", LogUtils.stackTraceToString(e));
        }
        // If an exception escapes the loop, the segments counted so far decide the result.
        return count == 4;
    }

    private static int ping(String serverIP) {
        int ping = -1;
        try {
            if (isIpAddress(serverIP)) {
                // "-c 1" sends one packet and "-W 1" caps the wait for a reply at one second.
                String cmd = "ping -c 1 -W 1 " + serverIP;
                ping = execPing(cmd);
            } else {
                LogUtils.logDebug("GameSpace", "not ip address");
            }
        } catch (Exception e) {
            LogUtils.logInfo("GameSpace", LogUtils.stackTraceToString(e));
        }
        return ping;
    }

    private static int execPing(String cmd) {
        int ping = -1;
        BufferedReader br = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            // A nonzero exit is only logged, and the output is still scanned; with no matching
            // line the result stays -1.
            if (process.waitFor() != 0) {
                LogUtils.logInfoFormat("GameSpace", "execCommand exit value = %d", process.exitValue());
            }
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String rawPing = null;
            while ((rawPing = br.readLine()) != null) {
                if (rawPing.equals("null")) {
                    break;
                }
                Matcher m = pingPattern.matcher(rawPing);
                if (m.find()) {
                    // a full reply line leaves the time in group 1, a bare "<n> ms" in group 2
                    String time = m.group(1) != null ? m.group(1) : m.group(2);
                    ping = Float.valueOf(Objects.requireNonNull(time)).intValue();
                    // The first matching line decides the result, and the rest of the output is
                    // not read.
                    break;
                }
            }
        } catch (Exception e) {
            LogUtils.logInfo("GameSpace", LogUtils.stackTraceToString(e));
        } finally {
            // Runs on every path, so the reader is closed and the process destroyed even after an
            // exception.
            StreamCloser.closeQuietly(br);
            if (process != null) {
                process.destroy();
            }
        }

        return ping;
    }

    /**
     * Failed pings (-1) are dropped and the rest averaged with truncating division: {10, -1, 21,
     * -1} gives 31 / 2 = 15, and an input with no successes gives -1.
     */
    private int average(int[] pings) {
        List<Integer> pingList = new ArrayList<>(pings.length);
        for (int p : pings) {
            if (p != -1) {
                pingList.add(p);
            }
        }
        int len = pingList.size();
        if (len <= 0) {
            return -1;
        }
        int avg = 0;
        for (int p : pingList) {
            avg += p;
        }
        avg /= len;
        return avg;
    }

    int getLatency() {
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            // Limits submissions to one per 100 ms window, and the cached value is returned at
            // once without waiting for the submitted task.
            if (now - lastUpdateTime > 100) {
                TaskExecutor.getInstance().submit(this);
                lastUpdateTime = now;
            }
        }
        return latency;
    }

    @Override
    public Integer run() {
        int avg = average(
                new int[]{
                        ping("183.232.231.173"),
                        ping("121.51.142.21"),
                        ping("120.198.203.208"),
                        ping("183.240.213.221"),
                });
        // A round where every ping failed keeps the previous latency instead of resetting it.
        if (avg != -1) {
            latency = avg;
        }
        // The returned value is constant, and the measurement reaches callers only through the
        // latency field.
        return 1;
    }
}
