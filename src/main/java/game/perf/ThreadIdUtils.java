/*
 * Looks up a process id and thread ids by name through shell commands, only on SDK 26 and later.
 * Each lookup pairs a readable command with an encoded string formatted from the same arguments
 * and passes both to ShellExecutor. The raw output is logged and integers are parsed from it, with
 * -1 or null marking failure. The display composer service name for the current platform is
 * resolved here as well.
 */
package game.perf;

import java.util.ArrayList;
import java.util.Locale;

import app.boost.ChipsetConfig;
import app.device.DeviceInfo;
import app.reflect.PackageUtil2;
import app.reflect.VersionCompat;
import app.shell.ShellExecutor;

public class ThreadIdUtils implements VersionCompat {

    /**
     * Display composer service name for the current platform, with a default when the platform is not listed.
     */
    public static String getComposerServiceName() {
        return ChipsetConfig.composerServices.getOrDefault(DeviceInfo.platform, "vendor.qti.hardware.display.composer-service");
    }

    public static int getMainThreadId(String packageName) {
        // Below SDK 26 no command runs and -1 is returned.
        if (VersionCompat.isAtLeastSdk(26)) {
            return findMainThreadId(packageName);
        }
        return -1;
    }

    private static int findMainThreadId(String packageName) {
        String plaintCmd = String.format(Locale.US, "pidof %s", packageName);

        final String cmd = String.format(Locale.US, "%s?%s",
                "UDd1LUFnWFlJ4LCicXLOqyKme1L/YbRIhKc1sP56MjQY9iFwB4qnP7gdyUURakDSEbAk3i9JPG123fr7SDVO/5mJ0/vUppr/5K8GjMGCAFzoeHC00R3oz3Y3xZGMQxg5fSK3I6GUhnaa6Pa0TTsTK3Qh0YqtebiY1phIXCS5SgtuZ5ZSHHqbKmUCsnIPYNTq0LlM0GUg3JEplQ31OB1D/EK5Fn9eF7eFM2qkW9B76Jhd21A2KP74LROScFcszHqedH+y/pyaV/wiJShA/tA33VI+bYeQeOhZWLiCQF1+lMu8KjyUdWXJxx/AUlU49/kJNFjdjoc2ERMfSMsXuCVT+Q==",
                packageName);

        String result = ShellExecutor.getInstance().execute(plaintCmd, cmd);
        GameSdkLog.logInfo("getMainThreadIdHighVer1 result = " + result + ", plaintCmd = " + plaintCmd);

        if (PackageUtil2.isNullOrEmpty(result)) {
            return -1;
        }

        // Output is split on whitespace and only the first token is parsed. "1234 5678" gives
        // 1234, and non-numeric output gives -1.
        String[] rets = result.split("\\s+");
        if (rets.length > 0) {
            try {
                return Integer.parseInt(rets[0]);
            } catch (NumberFormatException ex) {
                return -1;
            }
        }
        return -1;
    }

    public static int getThreadId(int mPid, String threadName) {
        ArrayList<Integer> threadPids = null;
        /**
         * min 26
         */
        if (VersionCompat.isAtLeastSdk(26)) {
            // Asks for a single matching line and returns the first id parsed, or -1.
            threadPids = findThreadIds(mPid, threadName, 1);
        }

        if (threadPids != null && threadPids.size() > 0) {
            return threadPids.get(0);
        }
        return -1;
    }

    /**
     * Null below SDK 26 or when the command returns nothing. Otherwise the result is a list that
     * may be empty.
     */
    public static ArrayList<Integer> getThreadIds(int mPid, String threadName, int tidSize) {
        ArrayList<Integer> threadPids = null;
        if (VersionCompat.isAtLeastSdk(26)) {
            threadPids = findThreadIds(mPid, threadName, tidSize);
        }

        return threadPids;
    }


    private static ArrayList<Integer> findThreadIds(int mPID, String procName, int size) {
        // grep matches plain text, so any line containing the name and the pid digits anywhere
        // passes. head keeps at most size lines.
        String plaintCmd = String.format(Locale.US, "ps -A -T|grep %s |grep %d |head -n %d", procName, mPID, size);

        final String cmd = String.format(Locale.US, "%s?%s?%d?%d",
                "KcxZ0vSZjSl1XX573ef4uF9QM4ay7uGXI1/vHZ8MG7p/hQEOIghpXPNCazV3KxVwDNaV+zACILoAZ+w26Nu0SjH83pCo2xmIUptMDHFnUiJSMOXR7WDTvYJQnUk6WI/ehybbVUyyI5GTlu4OnNp5LzsesrPK05fjxQpnKBAwX1b6t4J+gzevD9G/uqLB+MWUIz+UUTLsl+Ka+B0mOqeLjfpKSvZ6W4Kct2N0i3xvk7RofLLfB7VCH/dxJ6KJTZfklgADUWYFYgIilxspi85VXM4NtkZTmH/frn5BaG788s1zfYwOCZs83PCvtVpqyNxjDdrFI/t4V1ZlkGwu2mpaKg==",
                procName, mPID, size);

        ArrayList<Integer> pidList = null;
        String result = ShellExecutor.getInstance().execute(plaintCmd, cmd);
        GameSdkLog.logInfo("getThreadIdHighVer result = " + result + ",cmd= " + cmd);
        if (result == null) return null;
        String[] lines = result.split("\n");
        if (lines.length <= 0) return null;
        pidList = new ArrayList<Integer>();
        for (String line : lines) {
            // Splitting on single spaces turns runs of spaces into empty tokens, which the loop
            // below skips.
            String[] values = line.split(" ");
            int mPid = 0;
            // Finds the first column equal to the pid; if none matches, the index stays 0 and the
            // scan starts at column 1. For "u0_a1  1234  1250" with pid 1234, the pid sits at
            // index 2 and 1250 at index 4 is taken.
            for (int i = 0; i < values.length; i++) {
                if (values[i].equalsIgnoreCase(Integer.toString(mPID))) {
                    mPid = i;
                    GameSdkLog.logInfo("mPid =" + mPid);
                    break;
                }
            }
            // the thread id is the first non-empty token after the pid column
            int i = mPid + 1;
            for (; i < values.length; i++) {
                GameSdkLog.logInfo("values[i] = " + values[i]);
                if (PackageUtil2.isEmpty(values[i])) continue;
                try {
                    pidList.add(Integer.parseInt(values[i]));
                } catch (NumberFormatException ex) {
                }
                // The scan stops at the first non-empty token even when it fails to parse, so such
                // a line adds nothing.
                break;
            }
        }

        return pidList;
    }
}
