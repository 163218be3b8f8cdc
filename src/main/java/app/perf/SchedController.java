/*
 * Controls scheduling for game threads by writing to nodes under /sys/rsc and running shell
 * commands through ShellExecutor, and by taking and releasing perf locks through VivoPerfHelper,
 * or MtkPerfHelper on older isMediaTek devices. The static initializer checks once which of the
 * rsc_boost, rsc_switch and rsc_svp nodes exist, and each writer tests the matching flag, so
 * writes to a missing node are skipped. Every node write goes through writeSysfs and every raw
 * command through runCommand, and both hand the executor the plain command plus a fixed
 * token-prefixed copy. Most per-thread methods treat an id of -1 as no thread and return early.
 */
package app.perf;

import android.os.SystemClock;

import com.vivo.garlavex.gamesdk.config.GameSceneBean;

import app.device.DeviceInfo;
import freeform.FreeformStatusManager;
import app.garlavex.PidPackageValueCache;
import game.perf.GameSdkLog;
import app.reflect.VersionCompat;
import app.reflect.VivoPerfHelper;
import util.FileUtils;
import util.ShellExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class SchedController implements VersionCompat {
    private static boolean svpSupported;
    private static ShellExecutor reporter;
    /**
     * Zero means the maximum has not been read yet. isBelowMaxBoost fills it on first use, either
     * from the rsc_boost node or with 127.
     */
    private static int maxBoostValue;
    /**
     * Set only at the end of applySubscene, so it holds the last subscene that was applied, even
     * when that subscene released the perf lock.
     */
    public static GameSceneBean.Performance.Model.Scene.Subscene currentSubscene;
    private final int[] defaultConfig;
    private static boolean switchSupported;
    private static SchedController instance;
    /**
     * Hex CPU affinity mask passed to taskset by bindThread. The constructor replaces the initial
     * value according to the platform name.
     */
    public String cpuMask;
    private static boolean boostSupported;
    private VivoPerfHelper schedPolicy;

    static {
        SchedController.boostSupported = false;
        SchedController.maxBoostValue = 0;
        SchedController.switchSupported = false;
        SchedController.svpSupported = false;
        SchedController.instance = new SchedController();
        SchedController.reporter = ShellExecutor.getInstance();
        // The node checks run once, when the class loads, so a node that appears later is not
        // picked up.
        SchedController.boostSupported = new File("/sys/rsc/rsc_boost").exists();
        SchedController.switchSupported = new File("/sys/rsc/rsc_switch").exists();
        SchedController.svpSupported = new File("/sys/rsc/rsc_svp").exists();
    }

    private SchedController() {
        this.cpuMask = "f0";
        this.defaultConfig = new int[]{1086324736, 2, 1082130432, 4095, 1082130688, 4095, 1082130944, 4095, 1077936128, 1};
        this.schedPolicy = VivoPerfHelper.getInstance("SchedPolicy");
        this.selectCpuMask(DeviceInfo.platformName);
    }

    public static SchedController getInstance() {
        return SchedController.instance;
    }

    private void resetSvpBoost() {
        // For each data row with more than three tab-separated columns whose thread id is not
        // "-1", writes "<tid> 0". For example, the row "a\tb\t1234\tc" writes "1234 0", while a
        // row with exactly three columns is skipped.
        final ArrayList<String> c = FileUtils.readLines("/sys/rsc/rsc_svp");
        if (c != null && c.size() > 0) {
            // the first line is a header; the third column holds the thread id
            for (int i = 1; i < c.size(); ++i) {
                final String[] split = c.get(i).split("\t");
                if (split.length > 3) {
                    final String s2 = split[2];
                    GameSdkLog.logInfo("threadId = " + s2);
                    if (s2 != null && !"-1".equals(s2)) {
                        this.writeSysfs("/sys/rsc/rsc_svp", s2 + " 0");
                    }
                }
            }
        }
    }

    private void selectCpuMask(final String s) {
        // A switch on a null String throws NullPointerException, so the constructor depends on
        // DeviceInfo.platformName being set. Any platform name not listed here gets the mask "ff".
        switch (s) {
            case "SDM439":
            case "MTK6765":
                this.cpuMask = "0f";
                break;
            case "SDM660":
            case "SDM845":
                this.cpuMask = "f0";
                break;
            default:
                this.cpuMask = "ff";
                break;
        }
    }

    public void applyPolicy(final int n, final String s) {
        VivoPerfHelper.getInstance(s).perfLockAcquire(n, this.defaultConfig);
    }

    public void bindThread(final int n) {
        if (n == -1) {
            return;
        }
        // With the mask "f0" and thread 1234, this produces "taskset -p f0 1234".
        final String format = String.format(Locale.US, "taskset -p %s %d", this.cpuMask, n);
        this.runCommand(format);
        GameSdkLog.logInfo(format);
    }

    public void limitSvpProcesses() {
        this.runCommand("echo 1 com.tencent.tmgp.sgame com.tencent.tmgp.sgamece > /sys/rsc/svp/svp_limit_process");
        this.runCommand("echo 2 com.tencent.tmgp.sgame com.tencent.tmgp.sgamece > /sys/rsc/svp/svp_limit_process");
    }

    /**
     * s is a hex boost value. If it is below the maximum it is written as is; otherwise it is
     * masked with the maximum. For example, with a maximum of 127, "ff" gives 255 & 127 = 127 and
     * writes "7f". If s is not valid hex, isBelowMaxBoost returns false, and the parse here throws
     * and is swallowed, so nothing is written.
     */
    public void boostThread(final int n, final String s) {
        if (n == -1) {
            return;
        }
        if (SchedController.boostSupported) {
            if (this.isBelowMaxBoost(s)) {
                this.writeSysfs("/sys/rsc/rsc_boost", String.format(Locale.US, "%d %s", n, s));
            }
            else if (SchedController.maxBoostValue > 0) {
                try {
                    this.writeSysfs("/sys/rsc/rsc_boost", String.format(Locale.US, "%d %s", n, Integer.toHexString(Integer.parseInt(s, 16) & SchedController.maxBoostValue)));
                }
                catch (NumberFormatException ex) {}
            }
        }
    }

    public void setSvpBoost(final int n, final boolean b) {
        if (n == -1) {
            return;
        }
        if (SchedController.svpSupported) {
            this.writeSysfs("/sys/rsc/rsc_svp", n + (b ? " 1" : " 0"));
        }
    }

    public void enableBoost(final int n) {
        if (SchedController.switchSupported) {
            // The switch value is written even when n is -1, so callers with an unknown thread
            // still change the switch node.
            this.writeSysfs("/sys/rsc/rsc_switch", "0x6");
        }
        if (-1 == n) {
            return;
        }
        if (SchedController.boostSupported) {
            this.writeSysfs("/sys/rsc/rsc_boost", n + " 1");
        }
    }

    /**
     * Parses s as hex and compares it with the cached maximum. On the first call it loads the
     * maximum from the "max value:" line of rsc_boost, or uses 127 when that line is missing. For
     * example, "max value: 100" sets 100, so "63" (99) returns true and "64" (100) returns false.
     * Any exception returns false, and if the maximum line cannot be parsed the value stays 0 and
     * is read again on the next call.
     */
    public boolean isBelowMaxBoost(final String s) {
        boolean b = false;
        try {
            final int int1 = Integer.parseInt(s, 16);
            if (SchedController.maxBoostValue > 0) {
                if (int1 < SchedController.maxBoostValue) {
                    b = true;
                }
                return b;
            }
            final String maxLine = this.readFileFlagLine("/sys/rsc/rsc_boost", "max value:");
            if (maxLine != null) {
                SchedController.maxBoostValue = Integer.parseInt(maxLine.substring(maxLine.indexOf(":") + 1).trim());
            }
            else {
                SchedController.maxBoostValue = 127;
            }
            if (int1 < SchedController.maxBoostValue) {
                b = true;
            }
        }
        catch (Exception ex) {}
        return b;
    }

    public void boost() {
        // isMediaTek devices below SDK 29 use the reflection helper for 20000. All other devices
        // take a perf lock of 20000 with the default config.
        if (DeviceInfo.isMediaTek && VersionCompat.isBelowSdk(29)) {
            MtkPerfHelper.boost(20000L);
        }
        else {
            this.schedPolicy.perfLockAcquire(20000, this.defaultConfig);
        }
    }

    public void resetAfterBoot() {
        // Does nothing during the first 300000 ms (five minutes) of elapsed time since boot.
        if (SystemClock.elapsedRealtime() < 300000L) {
            return;
        }
        if (SchedController.switchSupported) {
            // This is the same switch value that unboost writes.
            this.writeSysfs("/sys/rsc/rsc_switch", "0x80000006");
        }
        if (SchedController.svpSupported) {
            this.resetSvpBoost();
        }
    }

    public void resetBoost(final int n) {
        if (n == -1) {
            return;
        }
        if (SchedController.boostSupported) {
            this.writeSysfs("/sys/rsc/rsc_boost", String.format(Locale.US, "%d %d", n, 0));
        }
    }

    public void releaseBoost() {
        if (DeviceInfo.isMediaTek && VersionCompat.isBelowSdk(29)) {
            MtkPerfHelper.disable();
        }
        else {
            this.schedPolicy.perfLockRelease();
        }
    }

    public void releasePolicy(final String s) {
        VivoPerfHelper.getInstance(s).perfLockRelease();
    }

    public void unboost(final int n) {
        // As in enableBoost, the switch node is written before the -1 check, so it changes even
        // when there is no thread to unboost.
        if (SchedController.switchSupported) {
            this.writeSysfs("/sys/rsc/rsc_switch", "0x80000006");
        }
        if (n == -1) {
            return;
        }
        if (SchedController.boostSupported) {
            this.writeSysfs("/sys/rsc/rsc_boost", n + " 0");
        }
    }

    public void runCommand(final String s) {
        // A null command is ignored. Otherwise the command is logged and passed to the executor
        // twice: once plain, and once after a fixed token and "?".
        if (s == null) {
            return;
        }
        GameSdkLog.logInfo(s);
        SchedController.reporter.execute(s, "GA8CLwlZ38dIAjZNQQ3IKP0bTy+JgYaJQxHB6oCXASLqbIAGS85UPD9PdEe7C52PCvdwzCswCtjlmPaoP+j4ZmMBXOtpylzI7yYS6hrcNra6zKh8C3Y68RGgBt45+OEOcDTRG73Bew2akGCXbwBp8mdbEioZEMrZsPdx+JNQavca19E43h8+FSNm2RdJAG/pGjtP+w3kHvPMM6hZEZItwLWsqwfFNjByVc9t9LfO818eR/qKh1hRJN8D2M2uuqmYrD35QPvw3uZWYqYt9strqbTvIarWBA/1wpPvdI9ddMcnXQxFbn/ApYxHfh9i+M6fWfe8pp4PKuV1WCuYb73hsw==?" + s);
    }

    /**
     * Applies one configured subscene in four steps: perf lock, node writes, shell commands, then
     * recording it as current. A null subscene returns before currentSubscene is touched.
     */
    public void applySubscene(final GameSceneBean.Performance.Model.Scene.Subscene subscene) {
        if (subscene == null) {
            return;
        }
        int[] miniConfig;
        // In freeform mode the mini config is used. Otherwise the full perf config is used.
        if (FreeformStatusManager.getInstance().isFreeformActive()) {
            miniConfig = subscene.miniConfig;
        }
        else {
            miniConfig = subscene.perfConfig;
        }
        if (miniConfig != null && miniConfig.length > 0) {
            // The old lock is released before a new one is taken, so the new config replaces the
            // old one. Scene name "0" holds the lock for 7200000 and any other name for 2400000.
            // On isMediaTek devices below SDK 29, a non-empty config leaves the lock untouched.
            if (!DeviceInfo.isMediaTek || VersionCompat.isAtLeastSdk(29)) {
                this.schedPolicy.perfLockRelease();
                this.schedPolicy.perfLockAcquire("0".equals(subscene.sceneName) ? 7200000 : 2400000, miniConfig);
            }
        }
        else {
            // A null or empty config releases whatever boost is active, through the same platform
            // split as boost().
            this.releaseBoost();
            GameSdkLog.logInfo("releasePolicy");
        }
        final ArrayList<GameSceneBean.Performance.Model.Scene.Subscene.Item> items = subscene.item;
        if (items != null && items.size() > 0) {
            // One try surrounds the whole loop, so an exception on one item skips every item after
            // it.
            try {
                for (int n = 0; n < items.size(); ++n) {
                    this.writeSysfs(items.get(n).fd, items.get(n).value);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        final String mCmd = subscene.mCmd;
        if (mCmd != null && mCmd.length() > 0) {
            // Commands are separated by ';'. For example, "a;b" runs "a" and then "b", each
            // through runCommand.
            final String[] cmds = subscene.mCmd.split(";");
            if (cmds.length > 0) {
                for (int n = 0; n < cmds.length; ++n) {
                    this.runCommand(cmds[n]);
                }
            }
        }
        SchedController.currentSubscene = subscene;
    }

    public void writeSysfs(final String s, final String s2) {
        // For example, a path of /sys/rsc/rsc_boost with value "1234 1" gives "echo 1234 1 >
        // /sys/rsc/rsc_boost". The value is not quoted, so it goes to the shell as written.
        final String format = String.format(Locale.US, "echo %s > %s", s2, s);
        // The second form is a fixed token, then the value and the path, each separated by "?",
        // passed to the executor alongside the plain echo command.
        final String signedCommand = String.format(Locale.US, "%s%s?%s", "Qa+KGdGTUelE6bvZnufVTPo9YOVLQLsNm4t9tfVf5mBQBVGJnEh4ApqhcBq3MeNeAe80m3Dh74oLAs00G/LNMYrdWyMQDgcJQ76XLnKHOjCWpu7bt8DGdOC/asMZSifJUAFSks0e8wSc929C4Y8eMU1CSOJC4J57szlNqL9x1zwMyeA/VldZ/aBqPqpx2gmGUJOLJyT33VIFjrXWkdc2pKgsIq/n8K8qdoKB9oF7ICqerozIz4n7iaaeYWcyH1xI1GVtLcsJ/0yRTNWPL0VkPgvSsDUoUMbomV9R6O8O+lSkg4OgWNYJvfwV46sOwMLAuHUW6l8npChIOh4eQkymIw==?", s2, s);
        SchedController.reporter.execute(format, signedCommand);
        GameSdkLog.logInfo(format);
    }

    public void runProcessCmd(final int n, final String anObject, final GameSceneBean.Performance.Model.Scene.Processcmd processcmd) {
        if (anObject != null && processcmd != null && processcmd.item != null) {
            // Each item whose scene matches runs "<cmd> <n> <output>". For example, cmd "x", n
            // 1234 and output "y" give "x 1234 y". A null scene string or a missing item list runs
            // nothing.
            for (final GameSceneBean.Performance.Model.Scene.Processcmd.Item item : processcmd.item) {
                if (anObject.equals(item.scene)) {
                    this.runCommand(String.format(Locale.US, "%s %d %s", item.cmd, n, item.output));
                }
            }
        }
    }

    public void reportCommand(final String s) {
        if (s == null) {
            return;
        }
        GameSdkLog.logInfo(s);
        SchedController.reporter.execute(s, "UHFuFZdGGLaH0nLJP39q3jV6EQh0NKGpnDB5W61iJ/DnR61TyItjsTqhdEjvRh35Hvjr/K0C6xOnsNvOCT+u8CQPB/uy09iF499dosDxhPQRwaEoY4QtP7F73kjb3pbJAhhCqMVytwsf+pOg9xbxotd4ooQM4rFA8mIR2NWHYdg36nTm1e5e3ri19JBZYAfEBWKCksBQiwnpmBHUkcgijsf/2V9Y/M8hi+rvw6jrMouU9ZV9owe3jdO7cRMSgBlU8zRtr5g4pQm6loX+K2pPgFp5amd+2RuGlutsR9I3XOIDotILSxBaJQANp24BUb0Bo2mQ6V/LU0NZlrY22/K8JA==?" + s);
    }

    public void runThreadCmd(final int n, final String anObject, final GameSceneBean.Performance.Model.Scene.Threadcmd threadcmd) {
        if (anObject == null || threadcmd == null || threadcmd.item == null) {
            return;
        }
        for (final GameSceneBean.Performance.Model.Scene.Threadcmd.Item item : threadcmd.item) {
            if (anObject.equals(item.scene)) {
                // Unlike runProcessCmd, the number placed in the command comes from the cache,
                // looked up by this pid and the item's thread name, instead of being n itself.
                final int value = PidPackageValueCache.getInstance().getValue(n, item.tName);
                this.runCommand(String.format(Locale.US, "%s %d %s", item.cmd, value, item.output));
            }
        }
    }

    // Returns the first line of the file that contains the flag, or null.
    private String readFileFlagLine(final String s, final String s2) {
        BufferedReader bufferedReader = null;
        String line = null;
        boolean found = false;
        // Any read error is logged and leaves found false, so the method returns null. A file
        // without a matching line also returns null.
        try {
            bufferedReader = new BufferedReader(new FileReader(new File(s)));
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(s2)) {
                    found = true;
                    break;
                }
            }
        }
        catch (Exception ex) {
            GameSdkLog.logError("readFileFlagLine(), file = " + s + ", error = " + ex.getMessage());
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException ex2) {
                    GameSdkLog.logError("readFileFlagLine(), close error = " + ex2.getMessage());
                }
            }
        }
        if (found) {
            return line;
        }
        return null;
    }
}
