/*
 * Runs the pm install shell command on an APK and captures its outcome. runPmInstall builds the
 * argument list for the platform version, starts the process and waits for it to exit. It then
 * collects standard output and standard error into a CommandResult, which PackageInstallUtils
 * parses.
 */
package app.install;

import android.content.Context;
import android.os.Build;

import app.logging.UpgradeLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public final class ShellPackageInstaller {

    /**
     * As built by runPmInstall, exitCode stays -1 if the process could not be started or waited
     * on, and both message strings are non-null, possibly empty.
     */
    public static final class CommandResult {
        public String errorMsg;
        public int exitCode;
        public String successMsg;

        public CommandResult(int exitCode, String successMsg, String errorMsg) {
            this.exitCode = exitCode;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }

        @Override
        public final String toString() {
            return "result = " + this.exitCode + " successMsg = " + this.successMsg + " errorMsg = " + this.errorMsg;
        }
    }

    /**
     * Reads the calling user's id through the hidden Context.getUserId method by reflection; -1
     * signals that the lookup failed.
     */
    private static int getUserId(Context context) {
        try {
            return ((Integer) Context.class.getDeclaredMethod("getUserId", new Class[0]).invoke(context, new Object[0])).intValue();
        } catch (Exception e) {
            UpgradeLog.debugIcu("getUserId for context failed.");
            UpgradeLog.debugIcu(e);
            return -1;
        }
    }

    public static CommandResult runPmInstall(Context context, String filePath) {
        ProcessBuilder processBuilder;
        // From API 24 the command names the installer package with -i and, when the user id is
        // known, targets that user with --user; -r replaces an existing install.
        if (Build.VERSION.SDK_INT >= 24) {
            int userId = getUserId(context);
            UpgradeLog.warnIcu("getUserId for context:", userId);
            String[] command;
            if (userId >= 0) {
                command = new String[]{"pm", "install", "--user", String.valueOf(userId), "-r", "-i", context.getPackageName(), filePath};
            } else {
                command = new String[]{"pm", "install", "-r", "-i", context.getPackageName(), filePath};
            }
            processBuilder = new ProcessBuilder(command);
            UpgradeLog.warnIcu(Arrays.toString(command));
        } else {
            // Older versions pass only -r and the file path.
            String[] command = new String[]{"pm", "install", "-r", filePath};
            processBuilder = new ProcessBuilder(command);
            UpgradeLog.warnIcu(Arrays.toString(command));
        }
        StringBuilder successBuilder = new StringBuilder();
        StringBuilder errorBuilder = new StringBuilder();
        int exitCode = -1;
        Process process = null;
        BufferedReader inputReader = null;
        BufferedReader errorReader = null;
        try {
            process = processBuilder.start();
            inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // Output is read only after the process has exited
            exitCode = process.waitFor();
            // Lines are appended without separators, so multi-line output becomes one string;
            // callers only search it for substrings.
            while (true) {
                String readLine = inputReader.readLine();
                if (readLine == null) {
                    break;
                }
                successBuilder.append(readLine);
            }
            while (true) {
                String readLine = errorReader.readLine();
                if (readLine == null) {
                    break;
                }
                errorBuilder.append(readLine);
            }
        } catch (IOException e) {
            // Errors while starting, waiting or reading are logged, and whatever output was read
            // so far is still returned.
            UpgradeLog.debugIcu(e);
        } catch (Exception e) {
            UpgradeLog.debugIcu(e);
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                }
            }
            if (errorReader != null) {
                try {
                    errorReader.close();
                } catch (IOException e) {
                }
            }
            // destroy also runs after a normal exit, so the process is ended on every path.
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(exitCode, successBuilder.toString(), errorBuilder.toString());
    }
}
