/*
 * Runs shell commands in two ways. runShell pipes a command into a spawned sh process and collects
 * its text output. The other path goes through a vendor daemon service looked up once in the
 * singleton's constructor. runCommand and runCommandWithResult choose between two command strings
 * using isKnownPlatform, which is fixed at class load. Every path logs its failures and reports -1
 * or null instead of throwing, and for runShell a command that printed nothing also gives null.
 */
package app.fileio;

import android.os.ServiceManager;
import android.text.TextUtils;

import com.vivo.services.daemon.VivoDmServiceProxy;

import app.device.DeviceInfo;
import app.util.LogUtils;
import app.util.SdkChecks;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ShellManager implements SdkChecks {
    /**
     * Sent after the command so that sh terminates once the command finishes, letting waitFor
     * return.
     */
    private static final String exitCommand = "exit" + System.lineSeparator();
    /**
     * Assigned in the static block at the end of the class. It is true whenever
     * DeviceInfo.daemonName is anything other than "unknown".
     */
    private static final boolean isKnownPlatform;

    /**
     * Created eagerly at class load, so the service lookup happens once per process. The
     * constructor does not read isKnownPlatform, which the static block assigns only after this
     * instance exists.
     */
    private static ShellManager instance = new ShellManager();
    /**
     * Null when the service lookup failed; each call checks it, and the lookup is never retried.
     */
    private VivoDmServiceProxy daemon;

    private ShellManager() {
        this.daemon = VivoDmServiceProxy.asInterface(ServiceManager.getService("vivo_daemon.service"));
    }

    public static ShellManager getInstance() { return instance; }

    /**
     * Returns the daemon's own return value, or -1 when the service is absent or the call throws.
     */
    private int runDaemonShell(String command) {
        try {
            VivoDmServiceProxy daemonService = this.daemon;
            if (daemonService != null) {
                return daemonService.runShell(command);
            }
            LogUtils.logWarn("ShellManager", "get vivo_daemon.service failed");
        } catch (Exception e) {
            LogUtils.logWarn("ShellManager", LogUtils.throwableToString(e));
            return -1;
        }
        return -1;
    }

    /**
     * Returns the daemon's output string, or null when the service is absent or the call throws.
     */
    private String runDaemonShellWithResult(String command) {
        try {
            VivoDmServiceProxy daemonService = this.daemon;
            if (daemonService != null) {
                return daemonService.runShellWithResult(command);
            }
            LogUtils.logWarn("ShellManager", "get vivo_daemon.service failed");
        } catch (Exception e) {
            LogUtils.logWarn("ShellManager", LogUtils.throwableToString(e));
            return null;
        }
        return null;
    }

    public String runShell(String command) {
        // A null or empty command returns null without starting a process.
        if (TextUtils.isEmpty(command)) {
            return null;
        }

        Process shell = null;
        DataOutputStream shellInput = null;
        InputStream outputStream = null;
        InputStream errStream = null;
        BufferedReader reader = null;
        try {
            try {
                shell = Runtime.getRuntime().exec("sh");
                shellInput = new DataOutputStream(shell.getOutputStream());
                // The command is encoded with the platform default charset, while output is
                // decoded below as UTF-8.
                shellInput.write(command.getBytes());
                // The line separator ends the command line, so sh runs it before reading the exit
                // line.
                shellInput.writeBytes(System.lineSeparator());
                shellInput.writeBytes(exitCommand);
                shellInput.flush();
                // Stdout is read to its end before the wait, so output larger than the pipe holds
                // can't block the shell.
                ByteArrayOutputStream stdout = new ByteArrayOutputStream();
                IoUtils.copyStream(shell.getInputStream(), stdout);
                // The exit status is not examined; the result depends only on what the streams
                // contain.
                shell.waitFor();
                outputStream = new ByteArrayInputStream(stdout.toByteArray());
                errStream = shell.getErrorStream();

                // Stdout wins. Stderr is read only when stdout had nothing after the process
                // exited.
                if (outputStream != null && outputStream.available() > 0) {
                    reader = new BufferedReader(new InputStreamReader(outputStream, StandardCharsets.UTF_8));
                } else if (errStream != null && errStream.available() > 0) {
                    reader = new BufferedReader(new InputStreamReader(errStream, StandardCharsets.UTF_8));
                }
                // When neither stream had data, the method falls through to the final return null.
                if (reader != null) {
                    final StringBuilder result = new StringBuilder();
                    String line = reader.readLine();
                    // The first line goes in without a separator, and later lines are prefixed
                    // with one. Lines "a" and "b" give "a" + separator + "b", with no trailing
                    // separator even if the output ended in a newline.
                    if (line != null) {
                        result.append(line);
                        while ((line = reader.readLine()) != null) {
                            result.append(System.lineSeparator()).append(line);
                        }
                    }
                    return result.toString();
                }
            } catch (Exception e) {
                LogUtils.logWarn("ShellManager", LogUtils.throwableToString(e));
                return null;
            }
        } finally {
            // Runs on every path, including the early returns. closeQuietly ignores the nulls left
            // by steps that were never reached, and the process is destroyed after its streams are
            // closed.
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(errStream);
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(shellInput);
            if (shell != null) shell.destroy();
        }
        return null;
    }

    /**
     * Only one of the two strings is used. fallbackCmd goes to the daemon when isKnownPlatform is
     * true, and c16Cmd otherwise.
     */
    public int runCommand(String c16Cmd, String fallbackCmd) {
        if (isKnownPlatform) {
            return runDaemonShell(fallbackCmd);
        } else {
            return runDaemonShell(c16Cmd);
        }
    }

    public String runCommandWithResult(String c16Cmd, String fallbackCmd) {
        if (isKnownPlatform) {
            return runDaemonShellWithResult(fallbackCmd);
        } else {
            return runDaemonShellWithResult(c16Cmd);
        }
    }

    static {
        isKnownPlatform = !DeviceInfo.daemonName.equals("unknown");
    }

}
