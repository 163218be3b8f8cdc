// Stand-in for the vendor framework's VivoDmServiceProxy, the client of the privileged daemon "vivo_daemon.service": on the host it runs the command with sh.
package com.vivo.services.daemon;

import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class VivoDmServiceProxy {
    private static final List<String> commands = new ArrayList<>();

    /** Every command the daemon received so far, in order. */
    public static List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public static void clearCommands() {
        synchronized (commands) {
            commands.clear();
        }
    }

    private static void keep(String command) {
        synchronized (commands) {
            commands.add(command);
        }
    }

    /** Null when the daemon's binder is absent, as on a device without the daemon. */
    public static VivoDmServiceProxy asInterface(IBinder binder) {
        return binder == null ? null : new VivoDmServiceProxy();
    }

    /** Runs the command and returns its exit code. */
    public int runShell(String command) throws IOException, InterruptedException {
        keep(command);
        return new ProcessBuilder("sh", "-c", command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /** Runs the command and returns what it wrote to stdout. */
    public String runShellWithResult(String command) throws IOException, InterruptedException {
        keep(command);
        Process process = new ProcessBuilder("sh", "-c", command)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        process.getInputStream().transferTo(output);
        process.waitFor();
        return output.toString(StandardCharsets.UTF_8);
    }
}
