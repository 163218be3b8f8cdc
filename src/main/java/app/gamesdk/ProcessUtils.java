/*
 * Finds the pid and thread ids of a named process by running shell commands through ShellManager,
 * and picks the display composer service name for the chipset. Below SDK 26 the public id methods
 * run nothing and return -1 or null. Each command goes to runCommandWithResult twice over: as
 * plain text, and as a fixed encoded template followed by the same arguments joined by "?". The
 * text it returns is parsed here.
 */
package app.gamesdk;

import java.util.ArrayList;
import java.util.Locale;

import app.boost.DeviceProfileTable;
import app.device.DeviceInfo;
import app.fileio.ShellManager;
import app.util.SdkChecks;
import app.util.StringUtils;

public abstract class ProcessUtils implements SdkChecks {
    /**
     * Falls back to the fixed service name when DeviceInfo.platform has no entry in the chipset
     * table.
     */
    public static String getDisplayComposerService() {
        String service = (String) DeviceProfileTable.chipsetCompositorServices.getOrDefault(DeviceInfo.platform, "vendor.qti.hardware.display.composer-service");
        return service;
    }

    public static int getPidByName(String procName) {
        if (SdkChecks.isSdkAtLeast(26)) {
            return getPidByShell(procName);
        } else {
            return -1;
        }
    }

    private static int getPidByShell(String procName) {
        String quotedName = shellQuote(procName);
        String plainCmd = String.format(Locale.US, "pidof %s", quotedName);
        String cipherCmd = String.format(Locale.US, "%s?%s", "UDd1LUFnWFlJ4LCicXLOqyKme1L/YbRIhKc1sP56MjQY9iFwB4qnP7gdyUURakDSEbAk3i9JPG123fr7SDVO/5mJ0/vUppr/5K8GjMGCAFzoeHC00R3oz3Y3xZGMQxg5fSK3I6GUhnaa6Pa0TTsTK3Qh0YqtebiY1phIXCS5SgtuZ5ZSHHqbKmUCsnIPYNTq0LlM0GUg3JEplQ31OB1D/EK5Fn9eF7eFM2qkW9B76Jhd21A2KP74LROScFcszHqedH+y/pyaV/wiJShA/tA33VI+bYeQeOhZWLiCQF1+lMu8KjyUdWXJxx/AUlU49/kJNFjdjoc2ERMfSMsXuCVT+Q==", quotedName);
        ShellManager shellManager = ShellManager.getInstance();
        String result = shellManager.runCommandWithResult(plainCmd, cipherCmd);
        GameSdkLog.logDebug("getMainThreadIdHighVer result = " + result + ", plaintCmd = " + plainCmd);

        if (StringUtils.isEmpty(result)) {
            return -1;
        }

        // pidof may print several pids, and only the first token counts: "1234 5678" gives 1234,
        // and a non-numeric first token gives -1.
        String[] resultArray = result.split("\\s+");

        if (resultArray.length > 0) {
            try {
                return Integer.parseInt(resultArray[0]);
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads the
     * whole value as one literal word: it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Requests a single ps line and returns the thread id parsed from it, or -1 when nothing was
     * parsed.
     */
    public static int getFirstThreadId(int pid, String procName) {
        ArrayList<Integer> idArray;

        if (SdkChecks.isSdkAtLeast(26)) {
            idArray = queryThreadIds(pid, procName, 1);
        } else {
            idArray = null;
        }

        return idArray != null && idArray.size() > 0 ? idArray.get(0) : -1;
    }

    /**
     * Also returns null when the command gives a null result, and an empty list when no line
     * yields an id.
     */
    public static ArrayList getThreadIds(int pid, String procName, int count) {
        if (SdkChecks.isSdkAtLeast(26)) {
            return queryThreadIds(pid, procName, count);
        }

        return null;
    }

    private static ArrayList queryThreadIds(int pid, String procName, int threadCount) {
        String quotedName = shellQuote(procName);
        // The pid grep can match those digits in any column, so the loop below finds the pid
        // column again in each line. head caps the lines, and so the ids, at threadCount.
        String plainCmd = String.format(Locale.US, "ps -A -T|grep %s |grep %d |head -n %d", quotedName, pid, threadCount);
        String cipherCmd = String.format(Locale.US, "%s?%s?%d?%d", "KcxZ0vSZjSl1XX573ef4uF9QM4ay7uGXI1/vHZ8MG7p/hQEOIghpXPNCazV3KxVwDNaV+zACILoAZ+w26Nu0SjH83pCo2xmIUptMDHFnUiJSMOXR7WDTvYJQnUk6WI/ehybbVUyyI5GTlu4OnNp5LzsesrPK05fjxQpnKBAwX1b6t4J+gzevD9G/uqLB+MWUIz+UUTLsl+Ka+B0mOqeLjfpKSvZ6W4Kct2N0i3xvk7RofLLfB7VCH/dxJ6KJTZfklgADUWYFYgIilxspi85VXM4NtkZTmH/frn5BaG788s1zfYwOCZs83PCvtVpqyNxjDdrFI/t4V1ZlkGwu2mpaKg==", quotedName, pid, threadCount);
        ShellManager shellManager = ShellManager.getInstance();
        String result = shellManager.runCommandWithResult(plainCmd, cipherCmd);
        GameSdkLog.logDebug("getThreadIdHighVer result = " + result + ",cmd= " + cipherCmd);

        if (result == null) {
            return null;
        }

        String[] resultArray = result.split("\n");
        if (resultArray.length <= 0) {
            return null;
        }

        ArrayList threadIds = new ArrayList();

        for (String str : resultArray) {
            int index = 0;
            // Splitting on single spaces leaves empty strings where ps pads its columns, which is
            // why blanks are skipped below. If no column equals the pid, index stays 0. Example:
            // "u0_a9  4321  4330" splits to u0_a9, "", 4321, "", 4330, so the pid is at 2 and 4330
            // is added.
            String[] values = str.split(" ");

            for (int i = 0; i < values.length; i++) {
                if (values[i].equalsIgnoreCase(Integer.toString(pid))) {
                    index = i;
                    GameSdkLog.logDebug("mPid =" + index);
                    break;
                }
            }

            // the first non-blank column after the pid is taken as the thread id
            for (int i = index + 1; i < values.length; i++) {
                GameSdkLog.logDebug("values[i] = " + values[i]);

                if (StringUtils.isBlank(values[i])) {
                    continue;
                }

                try {
                    threadIds.add(Integer.parseInt(values[i]));
                } catch (NumberFormatException e) {
                    // not a number: nothing is added for this line
                }

                break;
            }
        }

        return threadIds;
    }
}
