/*
 * Applies per-game performance settings by writing kernel nodes under /sys/rsc, setting system
 * properties, running shell commands, and taking or releasing CPU policy locks through named
 * helper instances. applySubscene is the central path: it picks a CPU frequency table, applies or
 * releases the policy lock, writes each configured item, runs the command list and sets
 * properties. Shell writes go through runCommand or echoToFile, which hand ShellManager each
 * command together with a fixed token. Node presence is probed once at class load, and every
 * boost, switch and svp write is guarded by those flags. currentSubscene and currentMode are
 * static state shared with callers.
 */
package app.shell;

import android.os.SystemClock;
import android.os.SystemProperties;

import com.vivo.garlavex.gamesdk.config.GameSceneBean;

import app.device.DeviceInfo;
import app.fileio.FileUtils;
import app.fileio.ShellManager;
import app.fps.BenchMarkAdjuster;
import app.priviza.GameMorePriviZa;
import app.game.ResultCache;
import app.gamesdk.GameSdkLog;
import app.gamesdk.ProcessUtils;
import app.sytaro.SytaRoStatusManager;
import app.util.SdkChecks;
import app.util.VivoPerfHelper;
import freeform.FreeformStatusManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RscBooster implements SdkChecks {
    /**
     * This is true only when the platform property equals one fixed id. In that case boostLaunch
     * uses lowCpuSet instead of defaultCpuSet.
     */
    private static boolean isSm8750 = "SM8750".equals(SystemProperties.get("ro.vivo.product.platform"));
    /**
     * INSTANCE is built before the later static fields and the static block are initialized. The
     * constructor therefore must not read the node flags, maxBoostValue or logger.
     */
    private static RscBooster INSTANCE = new RscBooster();
    public static GameSceneBean.Performance.Model.Scene.Subscene currentSubscene;
    private static boolean hasBoostNode = false;
    /**
     * A value of 0 means not yet read. isBoostAllowed fills it lazily from the boost node, or with
     * 127 when the node has no max line.
     */
    private static int maxBoostValue = 0;
    private static boolean hasSwitchNode = false;
    private static boolean hasSvpNode = false;
    /**
     * This is assigned in the constructor and may be replaced by loadConfig. applyGroupAffinity
     * and boostLaunch use it.
     */
    private int[] defaultCpuSet;
    private final int[] lowCpuSet = new int[] {0x40c00000, 0x2, 0x40800000, 0xfff, 0x40800100, 0xfff, 0x40800200, 0xfff, 0x40400000, 0x1};
    private int[] midCpuSet = new int[] {0x40c00000, 0x2, 0x40800000, 0x7d0, 0x40800100, 0x7d0, 0x40800200, 0x7d0, 0x40804100, 0xbb8, 0x40804200, 0xce4, 0x40400000, 0x1};
    private final int[] fixedCpuSet = new int[] {0x40c00000, 0x2, 0x40800000, 0x3e8, 0x40800100, 0x3e8, 0x40800200, 0x3e8};
    private VivoPerfHelper schedPolicy = VivoPerfHelper.getInstance("SchedPolicy");
    private VivoPerfHelper perfPath = VivoPerfHelper.getInstance("perfpath");
    private VivoPerfHelper classGame = VivoPerfHelper.getInstance("classgame");
    private static ShellManager logger = ShellManager.getInstance();
    /**
     * queryMode sets this from the classgame lock result, and refreshMode resets it to 1.
     * releasePolicy calls refreshMode only when the value exceeds 1.
     */
    public static int currentMode = 1;
    /**
     * This is the hex affinity mask handed to taskset by setAffinity. setCpuMaskForPlatform
     * chooses it.
     */
    public String cpuMask = "f0";

    static {
        // Each node is probed once at class load. A node created later is not noticed while this
        // process lives.
        File file = new File("/sys/rsc/rsc_boost");
        hasBoostNode = file.exists();
        file = new File("/sys/rsc/rsc_switch");
        hasSwitchNode = file.exists();
        file = new File("/sys/rsc/rsc_svp");
        hasSvpNode = file.exists();
    }

    private RscBooster() {
        defaultCpuSet = new int[] {0x40c00000, 0x2, 0x40800000, 0xfff, 0x40800100, 0xfff, 0x40800200, 0xfff, 0x40400000, 0x1, 0xf0100000, 0x9};
        // The mask and the CPU set both depend on DeviceInfo.platform being set before this
        // singleton is created.
        setCpuMaskForPlatform(DeviceInfo.platform);
        loadConfig();
    }

    public static RscBooster getInstance() {
        return INSTANCE;
    }

    /**
     * Instance initializers run before the constructor body, so midCpuSet is already assigned when
     * this map is built. The map links a platform id to the CPU set that replaces defaultCpuSet.
     */
    private final HashMap configMap = new HashMap() {{
        put("MTK6991", midCpuSet);
    }};

    private void loadConfig() {
        // The first entry whose key equals DeviceInfo.platform and whose value is non-null wins.
        // With no match, defaultCpuSet keeps the array built in the constructor.
        for (final Object o : configMap.entrySet()) {
            final Map.Entry entry = (Map.Entry) o;
            if (DeviceInfo.platform.equals(entry.getKey())) {
                final int[] value = (int[]) entry.getValue();
                if (value != null) {
                    defaultCpuSet = value;
                    break;
                }
            }
        }
    }

    private boolean matchesFlag(int flag, String packageName) {
        // A negative flag matches every package. Otherwise only the low bit is compared with the
        // package's fps mode. For example, flag 3 gives 1, which matches only when getFpsMode
        // returns 1.
        if (flag >= 0) {
            final int fpsFlag = GameMorePriviZa.getInstance().getFpsMode(packageName);
            return (flag & 1) == fpsFlag;
        }
        return true;
    }

    private void resetSvpThreads() {
        final ArrayList<String> lines = FileUtils.readLines("/sys/rsc/rsc_svp");
        if (lines != null && lines.size() > 0) {
            // The loop starts at 1 to skip the first line. Each later line is split on tabs and
            // needs at least four columns, with the thread id in the third. For example, a row
            // whose third column is 812 writes "812 0" to the svp node, while rows holding -1 are
            // skipped.
            for (int i = 1; i < lines.size(); i++) {
                final String[] line = lines.get(i).split("\t");
                if (line.length > 3) {
                    String threadId = line[2];
                    GameSdkLog.logDebug("threadId = " + threadId);
                    if (threadId != null && !"-1".equals(threadId)) {
                        echoToFile("/sys/rsc/rsc_svp", threadId+" 0");
                    }
                }
            }
        }
    }

    private String readFileFlagLine2(String fileLoc, String flag) {
        BufferedReader br = null;
        // isBreak tells a real match apart from temp still holding a non-matching line when an
        // exception stopped the loop. The method returns the first matching line, or null.
        boolean isBreak = false;
        String temp = null;
        try {
            File file = new File(fileLoc);//获取文件
            br = new BufferedReader(new FileReader(file));//构造一个BufferedReader类来读取文件
            while ((temp = br.readLine()) != null) {//使用readLine方法，一次读一行
                if (temp.contains(flag)) {
                    isBreak =true;
                    break;
                }
            }
        } catch (Exception e) {
          //打印输出错误信息
            GameSdkLog.logWarning("readFileFlagLine(), file = " + fileLoc + ", error = " + e.getMessage());
        } finally {
            //关闭资源
            if (br != null) {
                try {
                    br.close();
                } catch (IOException io) {
                   //关闭文件出错
                    GameSdkLog.logWarning("readFileFlagLine(), close error = " + io.getMessage());
                }
            }
        }
        return isBreak ? temp : null;
    }

    private void setCpuMaskForPlatform(String platform) {
        // Unlisted platforms fall back to "ff".
        switch(platform) {
            case "SDM660":
            case "SDM845":
                cpuMask = "f0";
                break;
            case "MTK6765":
            case "SDM439":
                cpuMask = "0f";
                break;
            default:
                cpuMask = "ff";
                break;
        }
    }

    public void runCommand(String command) {
        // A null command is ignored and nothing is logged.
        if (command == null) {
            return;
        }
        GameSdkLog.logDebug(command);
        // The command is appended to a fixed token ending in "?", and ShellManager receives both
        // the plain command and this combined string.
        logger.runCommand(command, "GA8CLwlZ38dIAjZNQQ3IKP0bTy+JgYaJQxHB6oCXASLqbIAGS85UPD9PdEe7C52PCvdwzCswCtjlmPaoP+j4ZmMBXOtpylzI7yYS6hrcNra6zKh8C3Y68RGgBt45+OEOcDTRG73Bew2akGCXbwBp8mdbEioZEMrZsPdx+JNQavca19E43h8+FSNm2RdJAG/pGjtP+w3kHvPMM6hZEZItwLWsqwfFNjByVc9t9LfO818eR/qKh1hRJN8D2M2uuqmYrD35QPvw3uZWYqYt9strqbTvIarWBA/1wpPvdI9ddMcnXQxFbn/ApYxHfh9i+M6fWfe8pp4PKuV1WCuYb73hsw==?"
                + command);
    }

    public void applySubscene(GameSceneBean.Performance.Model.Scene.Subscene subscene, String packageName, int pid) {
        if (subscene == null) {
            return;
        }
        int[] cpuFreqs = null;
        // In freeform mode, shouldHide picks between the heavy pair and the normal pair, and
        // canShow picks the focused entry of that pair. Outside freeform, heavyFocus is used only
        // when another assist app is present.
        if (FreeformStatusManager.getInstance().isFreeformActive()) {
            boolean focusgame = FreeformStatusManager.getInstance().canShow(packageName);
            if (FreeformStatusManager.getInstance().shouldHide(packageName)) {
                cpuFreqs = focusgame? subscene.heavyFocus : subscene.heavyConfig;
                GameSdkLog.logDebug(String.format("isFreeformHeavy  and focusgame=:%s  sceneName=%s",focusgame,subscene.sceneName));
            } else {
                cpuFreqs = focusgame? subscene.perfConfig : subscene.miniConfig;
                GameSdkLog.logDebug(String.format("noHeavy and focusgame=:%s  sceneName=%s",focusgame,subscene.sceneName));
            }
        } else {
            boolean hasOtherAssistApp = SytaRoStatusManager.getInstance().hasOtherAssistApp(packageName);
            cpuFreqs = hasOtherAssistApp? subscene.heavyFocus : subscene.perfConfig;
            GameSdkLog.logDebug(String.format("vperfConfig and heavy=:%s  sceneName=%s",hasOtherAssistApp,subscene.sceneName));

        }


        if (cpuFreqs != null && cpuFreqs.length > 0) {
            // Where isMtk is true and the SDK is below 29, no lock is taken here. The old lock is
            // released first so only one is held at a time. Scene "0" gets three times the
            // duration: 7200000 instead of 2400000.
            if (!DeviceInfo.isMtk || SdkChecks.isSdkAtLeast(29)) {
                schedPolicy.releaseLock();
                schedPolicy.acquireLock("0".equals(subscene.sceneName) ? 2400000 * 3 : 2400000, cpuFreqs);
            }
        } else {
            // A missing or empty table releases any held policy instead.
            releasePolicy();
            GameSdkLog.logDebug("releasePolicy");
        }

        final ArrayList<GameSceneBean.Performance.Model.Scene.Subscene.Item> itemList = subscene.item;
        if (itemList != null && itemList.size() > 0) {
            // One try covers the whole loop, so an exception on any item skips every remaining
            // item, but not the commands and properties below.
            try {
                for (int i = 0; i < itemList.size(); i++) {
                    final String fd = itemList.get(i).fd;
                    String value = itemList.get(i).value;
                    String svalue = itemList.get(i).svalue;
                    String pn = itemList.get(i).pn;
                    // A pn holding the literal string "null" leaves value unchanged. Otherwise,
                    // for example, value "1", pid 1234 and svalue "2" become "1 1234 2".
                    if (!"null".equals(pn)) {
                        value = String.format("%s %d %s", value, pid, svalue);
                    }
                    final String type = itemList.get(i).type;
                    int flag = itemList.get(i).flag;
                    if (!matchesFlag(flag, packageName)) {
                        continue;
                    }

                    // Type "f" writes the file directly and "v" sets a property through perfPath.
                    // Any other type goes through a shell echo.
                    if ("f".equals(type)) {
                        FileUtils.writeFile(fd, value);
                    } else if ("v".equals(type)) {
                        writeSysProp(fd, value);
                    } else {
                        echoToFile(fd, value);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        final String mCmd = subscene.mCmd;
        if (mCmd != null && mCmd.length() > 0) {
            // Commands are separated by ";". Empty parts between consecutive separators are still
            // passed to runCommand.
            final String[] subCmd = subscene.mCmd.split(";");
            if (subCmd.length > 0) {
                for (int i = 0; i < subCmd.length; i++) {
                    runCommand(subCmd[i]);
                }
            }
        }
        final GameSceneBean.Performance.Model.Scene.Subscene.Proplist proplist = subscene.proplist;
        if (null != proplist) {
            final ArrayList<GameSceneBean.Performance.Model.Scene.Subscene.Proplist.Prop> propList = proplist.prop;
            if (propList != null && propList.size() > 0) {
                try {
                    for (int i = 0; i < propList.size(); i++) {
                        SystemProperties.set(propList.get(i).name, propList.get(i).value);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The subscene is recorded even when item or property writes threw, because those
        // exceptions are caught above.
        currentSubscene = subscene;
    }
    
    public void writeSysProp(String key, String value) {
        // Property writes go through the perfpath helper instead of SystemProperties.set, which
        // the proplist step uses.
        perfPath.setPath(0, "", key, value);
    }

    public void echoToFile(String filename, String data) {
        // For data "1234 0" and filename "/sys/rsc/rsc_boost", this gives "echo 1234 0 >
        // /sys/rsc/rsc_boost". The data is not quoted, so it is split by the shell.
        String command = String.format(Locale.US, "echo %s > %s", data, filename);
        // The combined string is the token, then the data, then "?", then the filename. It is sent
        // alongside the command and logged.
        String sign = String.format(Locale.US, "%s%s?%s",
                "Qa+KGdGTUelE6bvZnufVTPo9YOVLQLsNm4t9tfVf5mBQBVGJnEh4ApqhcBq3MeNeAe80m3Dh74oLAs00G/LNMYrdWyMQDgcJQ76XLnKHOjCWpu7bt8DGdOC/asMZSifJUAFSks0e8wSc929C4Y8eMU1CSOJC4J57szlNqL9x1zwMyeA/VldZ/aBqPqpx2gmGUJOLJyT33VIFjrXWkdc2pKgsIq/n8K8qdoKB9oF7ICqerozIz4n7iaaeYWcyH1xI1GVtLcsJ/0yRTNWPL0VkPgvSsDUoUMbomV9R6O8O+lSkg4OgWNYJvfwV46sOwMLAuHUW6l8npChIOh4eQkymIw==?",
                data, filename);
        logger.runCommand(command, sign);
        GameSdkLog.logDebug(sign);
    }

    public void applyProcessCmd(int pid, String sceneName, GameSceneBean.Performance.Model.Scene.Processcmd processcmd) {
        if (null == sceneName || null == processcmd) {
            return;
        }
        ArrayList<GameSceneBean.Performance.Model.Scene.Processcmd.Item> cmdList = processcmd.item;
        if (null == cmdList) {
            return;
        }
        for (GameSceneBean.Performance.Model.Scene.Processcmd.Item cmd : cmdList) {
            // Only items whose scene equals sceneName run, each as "cmd pid output", in list
            // order.
            if (sceneName.equals(cmd.scene)) {
                String realCmd = String.format(Locale.US, "%s %d %s", cmd.cmd, pid, cmd.output);
                runCommand(realCmd);
            }
        }
    }

    public void logCommand(String command) {
        if (command == null) {
            return;
        }
        GameSdkLog.logDebug(command);
        // This behaves like runCommand but pairs the command with a different fixed token.
        logger.runCommand(command, "UHFuFZdGGLaH0nLJP39q3jV6EQh0NKGpnDB5W61iJ/DnR61TyItjsTqhdEjvRh35Hvjr/K0C6xOnsNvOCT+u8CQPB/uy09iF499dosDxhPQRwaEoY4QtP7F73kjb3pbJAhhCqMVytwsf+pOg9xbxotd4ooQM4rFA8mIR2NWHYdg36nTm1e5e3ri19JBZYAfEBWKCksBQiwnpmBHUkcgijsf/2V9Y/M8hi+rvw6jrMouU9ZV9owe3jdO7cRMSgBlU8zRtr5g4pQm6loX+K2pPgFp5amd+2RuGlutsR9I3XOIDotILSxBaJQANp24BUb0Bo2mQ6V/LU0NZlrY22/K8JA==?"
                + command);
    }

    public void applyThreadCmd(int pid, String sceneName, GameSceneBean.Performance.Model.Scene.Threadcmd threadcmd) {
        if (null == sceneName || null == threadcmd) {
            return;
        }
        ArrayList<GameSceneBean.Performance.Model.Scene.Threadcmd.Item> threadList = threadcmd.item;
        if (null == threadList) {
            return;
        }
        for (GameSceneBean.Performance.Model.Scene.Threadcmd.Item thread : threadList) {
            if (sceneName.equals(thread.scene)) {
                int realPid = pid;
                // A non-empty pName moves the thread lookup into that named process instead of the
                // given pid.
                if (thread.pName != null && thread.pName.length() > 0) {
                    realPid = ProcessUtils.getPidByName(thread.pName);
                }
                // For example, cmd "c", tid 88, stid 90 and output "o" give "c 88 90 o". Without
                // stname the result is "c 88 o".
                int tid = ResultCache.getInstance().lookup(realPid, thread.tName, thread.rt);
                if (thread.stname != null && thread.stname.length() > 0) {
                    int stid = ResultCache.getInstance().lookup(realPid, thread.stname, thread.rt);
                    String realCmd = String.format(Locale.US, "%s %d %d %s", thread.cmd, tid, stid, thread.output);
                    runCommand(realCmd);
                } else {
                    String realCmd = String.format(Locale.US, "%s %d %s", thread.cmd, tid, thread.output);
                    runCommand(realCmd);
                }
            }
        }
    }
    
    public void applyDefaultGroup(int pid, String tag) {
        // The lock is changed only when the benchmark mode is 0. The pid is passed as
        // acquireLock's first argument.
        if (BenchMarkAdjuster.getCurrentBenchMarkMode() == 0) {
            VivoPerfHelper.getInstance(tag).releaseLock();
            VivoPerfHelper.getInstance(tag).acquireLock(pid, fixedCpuSet);
        }
    }

    public void applyGroupAffinity(int pid, String tag) {
        if (BenchMarkAdjuster.getCurrentBenchMarkMode() == 0) {
            VivoPerfHelper.getInstance(tag).releaseLock();
            VivoPerfHelper.getInstance(tag).acquireLock(pid, defaultCpuSet);
        }
    }

    public void setAffinity(int pid) {
        if (pid == -1) {
            return;
        }
        // For example, mask "f0" and pid 1234 give "taskset -p f0 1234".
        String command = String.format(Locale.US, "taskset -p %s %d", cpuMask, pid);
        runCommand(command);
        GameSdkLog.logDebug(command);
    }

    public int refreshMode() {
        int res = classGame.releaseLock();
        // Only a release result of 1 resets currentMode. Any other result leaves it unchanged and
        // is returned to the caller.
        if (res == 1) {
            currentMode = 1;
        }
        return res;
    }

    public void resetLimits() {
        // The same two package names are written with the prefixes 1 and 2, one shell command
        // each.
        runCommand("echo 1 com.tencent.tmgp.sgame com.tencent.tmgp.sgamece > /sys/rsc/svp/svp_limit_process");
        runCommand("echo 2 com.tencent.tmgp.sgame com.tencent.tmgp.sgamece > /sys/rsc/svp/svp_limit_process");
    }

    public int queryMode() {
        classGame.releaseLock();
        // 60 * 120 * 1000 is 7200000. Whatever acquireLock returns becomes currentMode.
        currentMode = classGame.acquireLock(60 * 120 * 1000, new int[] {0xf0100000, 0x15});
        return currentMode;
    }

    public void boostPid(int pid, String value) {
        if (pid == -1) {
            return;
        }
        if (hasBoostNode) {
            // isBoostAllowed runs first so that maxBoostValue is loaded before the masking branch
            // checks it.
            if (isBoostAllowed(value)) {
                echoToFile("/sys/rsc/rsc_boost", String.format(Locale.US, "%d %s", pid, value));
            } else if (maxBoostValue > 0) {
                try {
                    // The hex value is masked with the maximum. For example, "ff" with maximum 127
                    // gives 255 & 127 = 127, written as "7f". Unparsable values are silently
                    // dropped.
                    int num = Integer.parseInt(value, 16) & maxBoostValue;
                    echoToFile("/sys/rsc/rsc_boost", String.format(Locale.US, "%d %s", pid, Integer.toHexString(num)));
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    public void setSvpFlag(int pid, boolean flag) {
        if (pid == -1) {
            return;
        }
        if (hasSvpNode) {
            // The node receives "pid 1" or "pid 0". A pid of -1 writes nothing.
            String value = flag ? " 1" : " 0";
            echoToFile("/sys/rsc/rsc_svp", pid + value);
        }
    }

    public void setSwitchFlag(int pid) {
        // The switch node is written before the pid check, so even pid -1 turns the switch on.
        if (hasSwitchNode) {
            echoToFile("/sys/rsc/rsc_switch", "0x6");
        }
        if (-1 == pid) {
            return;
        }
        if (hasBoostNode) {
            echoToFile("/sys/rsc/rsc_boost", pid + " 1");
        }


    }

    public boolean isBoostAllowed(String value) {
        try {
            // The value is hex, while the node's maximum is parsed as decimal. Any exception
            // returns false, and if that happens during the maximum parse, maxBoostValue stays 0
            // and is read again next time.
            int num = Integer.parseInt(value, 16);
            if (maxBoostValue > 0) {
                return  num < maxBoostValue; 
            }
            String result = readFileFlagLine2("/sys/rsc/rsc_boost", "max value:");
            if (result != null) {
                // For example, the line "max value: 200" gives 200, and a value "c8" (200) is then
                // not allowed because the check is strictly less than.
                String number = result.substring(result.indexOf(":") + 1).trim();
                maxBoostValue = Integer.parseInt(number);
            } else {
                maxBoostValue = 127;
            }
            return num < maxBoostValue;
        } catch (Exception ex) {
        }

        return false;
    }
    
    public void boostLaunch() {
        // The fixed 20000 duration goes either to the vendor scenario timeout or to the
        // schedPolicy lock, depending on the platform and SDK.
        if (DeviceInfo.isMtk && SdkChecks.isSdkBelow(29)) {
            MtkPerfHelper.requestBoost(20 * 1000);
        } else if (isSm8750) {
            schedPolicy.acquireLock(20 * 1000, lowCpuSet);
        } else {
            schedPolicy.acquireLock(20 * 1000, defaultCpuSet);
        }
    }

    public void resetAfterBoot() {
        // The first 300000 ms (five minutes) after boot are skipped entirely.
        if (SystemClock.elapsedRealtime() < 5 * 60 * 1000) {
            return;
        }
        if (hasSwitchNode) {
            echoToFile("/sys/rsc/rsc_switch", "0x80000006");
        }
        if (hasSvpNode) {
            resetSvpThreads();
        }
    }

    public void resetBoost(int pid) {
        if (pid == -1) {
            return;
        }
        if (hasBoostNode) {
            // The node receives "pid 0". A pid of -1 writes nothing.
            echoToFile("/sys/rsc/rsc_boost", String.format(Locale.US, "%d %d", pid, 0));
        }
    }

    public void releasePolicy() {
        // This mirrors boostLaunch's platform split so that each release matches the mechanism
        // that acquired the boost.
        if (DeviceInfo.isMtk && SdkChecks.isSdkBelow(29)) {
            MtkPerfHelper.releaseBoost();
        } else {
            schedPolicy.releaseLock();
            if (currentMode > 1) {
                refreshMode();
            }
        }
    }

    public void clearGroup(String tag) {
        // Releases the lock of the helper named by tag, such as one taken by applyDefaultGroup or
        // applyGroupAffinity.
        VivoPerfHelper.getInstance(tag).releaseLock();
    }

    public void disableBoost(int pid) {
        if (hasSwitchNode) {
            // The switch-off value is written before the pid check, so pid -1 still turns the
            // switch off.
            echoToFile("/sys/rsc/rsc_switch", "0x80000006");
        }
        if (-1 == pid) {
            return;
        }
        if (hasBoostNode) {
            echoToFile("/sys/rsc/rsc_boost", pid + " 0");
        }
    }
}
