package test.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.fileio.ShellManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7 of the platform layer: the privileged shell through the daemon stand-in, and the local shell. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void daemonRunsThePlainCommandAndReturnsItsResult() {
        ShellManager shell = ShellManager.getInstance();
        // persist.vivo.vivo_daemon is unset on the host, so the plain form is the one sent.
        assertEquals(3, shell.runCommand("exit 3", "c2lnbmVk"));
        assertEquals("a\nb\n", shell.runCommandWithResult("echo a; echo b", "c2lnbmVk"));
    }

    @Test
    public void localShellPrefersStdoutAndFallsBackToStderr() {
        ShellManager shell = ShellManager.getInstance();
        assertEquals("out\ntwo", shell.runShell("echo out; echo err >&2; echo two"));
        assertEquals("err", shell.runShell("echo err >&2"));
        assertNull(shell.runShell(""));
    }

    @Test(timeout = 60000)
    public void localShellReturnsMoreOutputThanThePipeHolds() {
        String out = ShellManager.getInstance().runShell("seq 1 20000");
        assertEquals(20000, out.split("\n").length);
        assertTrue(out.endsWith("19999\n20000"));
    }
}
