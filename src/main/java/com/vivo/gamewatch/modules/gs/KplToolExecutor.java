/*
 * Answers numbered diagnostic queries: init resolves getInfo by reflection, and each getInfo(type,
 * arg) call runs one branch. A branch reads frame rate, CPU or GPU sysfs data, process or system
 * state, or device or platform info, or it sends shell commands that control logging and atrace.
 * Results come back in a fresh ArgPack, which stays unfilled for command-only branches and unknown
 * types. The last parsed top result is cached in a static field shared by every instance.
 */
package com.vivo.gamewatch.modules.gs;

import android.support.annotation.Keep;
import android.util.Log;

import com.vivo.gamewatch.common.ArgPack;
import com.vivo.gamewatch.core.service.BaseService;
import com.vivo.gamewatch.core.service.FrameRateService;
import com.vivo.gamewatch.gamesdk.log.Logger;
import com.vivo.gamewatch.gamesdk.scene.ShellExecutor;
import com.vivo.gamewatch.gamesdk.SysMonitor;
import com.vivo.sdk.base.DeviceInfo;
import com.vivo.sdk.base.platform.PlatformInfo;
import com.vivo.sdk.file.FileUtil;

import java.util.ArrayList;

public class KplToolExecutor extends BaseService {
    public static String traceStartCommand = "atrace --async_start -z -b 6144 -t 8 " ;
    public static String traceDumpCommand = "atrace --async_dump -z -b 6144 " ;
    /**
     * Default atrace category list, used by types 11 and 12 whenever arg is null, "-1", or fails
     * the character check.
     */
    public static String traceCategories = " gfx input view webview wm am sm res dalvik audio video camera power disk sched freq idle" ;
    public static String traceStopCommand = "atrace --async_stop" ;

    public KplToolExecutor(String serviceName) {
        super(serviceName);
    }

    /**
     * Stores the reflective handle to getInfo in the inherited method field; a failed lookup is
     * only logged, leaving that field as it was.
     */
    @Override
    protected void init() {
        try {
            method = getClass().getMethod("getInfo", int.class, String.class);
        } catch (NoSuchMethodException e) {
            Log.e("Executor", e.toString());
        }
    }

    @Keep
    public ArgPack getInfo(int type, String arg) {
        ArgPack argPack = new ArgPack();
        switch (type) {
            case 1:
                int fps = FrameRateService.getInstance().getFps();
                Logger.log("getfps = " + fps);
                argPack.fill(fps);
                break;
            case 2:
                argPack.fill(ShellExecutor.getInstance().execute("cat /sys/devices/system/cpu/cpu*/cpufreq/scaling_max_freq"));
                break;
            case 3:
                int pid = SysMonitor.getInstance().getPid();
                // A pid of -1 leaves the ArgPack empty instead of running top.
                if (pid != -1) {
                    argPack.fill(getProcessState(pid));
                }
                break;
            case 4:
                argPack.fill(joinLines("/sys/class/kgsl/kgsl-3d0/gpuclk", -1));
                break;
            case 5:
                argPack.fill(joinLines("/sys/class/kgsl/kgsl-3d0/gpubusy", -1));
                break;
            case 6:
                argPack.fill(SysMonitor.getInstance().getState());
                break;
            case 7:
                argPack.fill(DeviceInfo.query());
                break;
            case 8:
                ShellExecutor.getInstance().execute("am broadcast -a com.vivolog.controllog -e from adb -e cmd_name clear com.android.bbklog");
                ShellExecutor.getInstance().execute("am broadcast -a com.vivolog.controllog -e from adb -e cmd_name start --el logtype 7 com.android.bbklog");
                break;
            case 9:
                ShellExecutor.getInstance().execute("am broadcast -a com.vivolog.controllog -e from adb -e cmd_name stop com.android.bbklog");
                break;
            case 10:
                argPack.fill("/sdcard/bbklog");
                break;
            case 11:
                String start = "";
                // only plain category names are passed on to the shell
                if ((arg == null) || ("-1".equals(arg)) || !arg.matches("[\\w .,-]*")) {
                    // Reached for null, "-1" or any arg with a character outside word characters,
                    // space, dot, comma and hyphen, so "gfx;ls" falls back to the full default
                    // list.
                    start = traceCategories;
                } else {
                    start = arg;
                }
                // -b 6144 sets the buffer size in kilobytes, -t 8 the trace time in seconds, and
                // -z compresses the output; --async_start returns while tracing goes on.
                ShellExecutor.getInstance().execute(traceStartCommand + start);
                break;
            case 12:
                String dump = "";
                // only plain category names are passed on to the shell
                if ((arg == null) || ("-1".equals(arg)) || !arg.matches("[\\w .,-]*")) {
                    dump = traceCategories;
                } else {
                    dump = arg;
                }
                // The dump runs before the stop command, and the shell redirects its output into
                // /sdcard/atrace.
                ShellExecutor.getInstance().execute(traceDumpCommand + dump + " > /sdcard/atrace");
                ShellExecutor.getInstance().execute(traceStopCommand);
                break;
            case 13:
                argPack.fill(PlatformInfo.query());
                break;
        }
        return argPack;
    }

    private static String lastTopLine = "";
    /**
     * Runs top for pid and keeps the text after the first " S " up to the next double space,
     * trimmed, so "123 u0 10 2G S 25.3  4.1 game" gives "25.3". A null result or output without "
     * S " returns the previous parse, or "" before the first success.
     */
    private String getProcessState(int pid) {
        String topResultLine = ShellExecutor.getInstance().execute("top -p " + pid);
        if (topResultLine != null) {
            String[] topResults = topResultLine.split(" S ");
            if (topResults.length > 1) {
                String topResultStr = topResults[1];
                topResultLine = topResultStr.split("  ")[0].trim();
                lastTopLine = topResultLine;
            }
        }
        return lastTopLine;
    }

    /**
     * Joins the first count lines of filePath, each preceded by "\n", so lines "a","b" with count
     * -1 give "\na\nb". A count of -1 or below, or one at least the line count, takes every line;
     * count 0 or an unreadable file gives "".
     */
    public static String joinLines(String filePath, int count) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> lines = FileUtil.readLines(filePath);
        if (lines != null) {
            if (count <= -1 || count >= lines.size()) {
                count = lines.size();
            }
            for (int i = 0; i < count; i++) {
                sb.append("\n" + lines.get(i));
            }
        }
        Logger.log(sb.toString());
        return sb.toString();
    }
}
