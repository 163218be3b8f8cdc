/*
 * Checks the commands the program sends through VivoDmServiceProxy when a game's socket messages
 * report its threads and scenes. Key 14 reports a thread id and key 2 a scene. The tests cover RSC
 * switch and boost writes, importance-pid writes chosen by frameAwareSettings rules, and the
 * abnormal-thread checker's start and stop logs. The device is set once for the class. Before each
 * test RscBooster's node flags are forced on and the recorded commands are cleared, so each test's
 * sent() only sees its own commands. Each Boosts.game socket is closed by try-with-resources when
 * its test ends.
 */
package test.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.shell.RscBooster;

import com.vivo.services.daemon.VivoDmServiceProxy;

import host.Host;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Jobs 8, 9 and 12: render-thread RSC boost and importance pids follow a game's scenes; the
 * abnormal-thread checker runs between the configured scenes. (The checker's confirmation reads
 * /sys/rsc/ktop, which the host can't provide, so moving the threads is not reached here.)
 */
@RunWith(RobolectricTestRunner.class)
public class SceneBoostTest {

    @BeforeClass
    public static void device() {
        // Set once, before any test in the class, so the program starts as this platform.
        Boosts.device("qcom", "SM8650");
    }

    /** The device has the rsc nodes (/sys/rsc/rsc_boost, rsc_switch, rsc_svp), which the program checks at start. */
    @Before
    public void rscNodes() {
        // The flags are set by reflection because the host has no /sys/rsc. With them true,
        // RscBooster acts as if all three nodes exist.
        ReflectionHelpers.setStaticField(RscBooster.class, "hasBoostNode", true);
        ReflectionHelpers.setStaticField(RscBooster.class, "hasSwitchNode", true);
        ReflectionHelpers.setStaticField(RscBooster.class, "hasSvpNode", true);
        // Without clearing, a command left by an earlier test could satisfy sent() by itself.
        VivoDmServiceProxy.clearCommands();
    }

    /**
     * Polls through Boosts.until until the exact command text is recorded, and returns whether it
     * appeared. It checks presence only, so the order of the commands is not tested.
     */
    private static boolean sent(String command) throws InterruptedException {
        return Boosts.until(() -> VivoDmServiceProxy.commands().contains(command));
    }

    @Test
    public void renderThreadsOfAGameGetRscBoostInScenesOneAndTwoAndLoseItAfter() throws Exception {
        try (Socket game = Boosts.game("com.h6.render", 6671, 10671)) {
            // The game reports its two render threads.
            Boosts.send(game, "{\"14\":\"7101\"}");
            Boosts.send(game, "{\"14\":\"7102\"}");
            // The scene message comes after both thread ids, so both threads get a boost command.
            Boosts.send(game, "{\"2\":\"7\"}");
            assertTrue(sent("echo 0x6 > /sys/rsc/rsc_switch"));
            assertTrue(sent("echo 7101 1 > /sys/rsc/rsc_boost"));
            assertTrue(sent("echo 7102 1 > /sys/rsc/rsc_boost"));

            // Moving to scene 1 must turn the switch to the other value and send 0 for each
            // boosted thread.
            Boosts.send(game, "{\"2\":\"1\"}");
            assertTrue(sent("echo 0x80000006 > /sys/rsc/rsc_switch"));
            assertTrue(sent("echo 7101 0 > /sys/rsc/rsc_boost"));
            assertTrue(sent("echo 7102 0 > /sys/rsc/rsc_boost"));
        }
    }

    @Test
    public void importancePidsOfTheFirstMatchingRuleAreWrittenInScenesOneAndTwoAndResetAfter() throws Exception {
        // Two rules share the package. Only the first one, threadId 2, decides what is written;
        // the threadId 3 rule does not.
        Boosts.namelist("<frameAwareSettings version=\"{v}\">"
                + "<item pkgname=\"com.h6.svp\" fps=\"-1\" quality=\"-1\" threadId=\"2\"/>"
                + "<item pkgname=\"com.h6.svp\" fps=\"-1\" quality=\"-1\" threadId=\"3\"/>"
                + "</frameAwareSettings>");
        try (Socket game = Boosts.game("com.h6.svp", 6672, 10672)) {
            Boosts.send(game, "{\"14\":\"7201\"}");
            Boosts.send(game, "{\"14\":\"7202\"}");
            Boosts.send(game, "{\"2\":\"7\"}");
            // Flag bit 1 of the first rule gives only the second thread.
            assertTrue(sent("echo -1 7202 > /sys/rsc/svp/imp_pid"));
            Boosts.send(game, "{\"2\":\"1\"}");
            // Leaving the scenes writes -1 in both slots.
            assertTrue(sent("echo -1 -1 > /sys/rsc/svp/imp_pid"));
        }
    }

    @Test
    public void importancePidRuleWithAThreadNameWritesTheThreadOfThatName() throws Exception {
        // A thread of this JVM stands for the game's thread: its name is what /proc/<tid>/comm gives.
        String tid = null;
        // Scans this JVM's tasks for the one whose comm reads Finalizer. If several match, the
        // last one scanned wins.
        for (File task : new File("/proc/self/task").listFiles()) {
            if ("Finalizer".equals(new String(Files.readAllBytes(new File(task, "comm").toPath()), StandardCharsets.UTF_8).trim())) {
                tid = task.getName();
            }
        }
        Boosts.namelist("<frameAwareSettings version=\"{v}\">"
                + "<item pkgname=\"com.h6.named\" fps=\"-1\" quality=\"-1\" threadId=\"3\" threadname=\"Finalizer\"/>"
                + "</frameAwareSettings>");
        try (Socket game = Boosts.game("com.h6.named", 6673, 10673)) {
            // A thread id that does not match the name is reported first, so the rule has to pick
            // the thread by its name, not by its position.
            Boosts.send(game, "{\"14\":\"999999\"}");
            Boosts.send(game, "{\"14\":\"" + tid + "\"}");
            Boosts.send(game, "{\"2\":\"7\"}");
            assertTrue(sent("echo " + tid + " -1 > /sys/rsc/svp/imp_pid"));
            // Exactly one write reached imp_pid, so the unmatched thread did not cause a write of
            // its own.
            assertEquals(1, Boosts.daemon("/sys/rsc/svp/imp_pid").size());
        }
    }

    /**
     * Counts the log lines under the checker's tag that start with the given prefix; the counts
     * are cumulative over the test.
     */
    private static long checkerLogs(String start) {
        return ShadowLog.getLogsForTag("_V_gw_ExceptionThreadChecker").stream().filter(l -> l.msg.startsWith(start)).count();
    }

    @Test
    public void abnormalThreadCheckRunsFromTheStartSceneAndResumesWhenTheGameReturns() throws Exception {
        // The rule's beginScene 7 and endScene 1 bound when the check runs for com.h6.zal.
        Boosts.namelist("<exceptCheckSettings version=\"{v}\"><common>"
                + "<item name=\"com.h6.zal\" value=\"1\" threadName=\"Worker\" beginScene=\"7\" endScene=\"1\"/>"
                + "</common></exceptCheckSettings>");
        try (Socket game = Boosts.game("com.h6.zal", 6674, 10674)) {
            Boosts.send(game, "{\"2\":\"7\"}");
            // The first start is logged once the game reports scene 7.
            assertTrue(Boosts.until(() -> checkerLogs("startCheck false") == 1));
            // Leaving the front stops the check; coming back in the start scene resumes it.
            Boosts.foreground(6674, 10674, false);
            Host.waitFor(() -> checkerLogs("stopCheck") == 1);
            assertEquals(1, checkerLogs("stopCheck"));
            Boosts.foreground(6674, 10674, true);
            Host.waitFor(() -> checkerLogs("startCheck false") == 2);
            assertEquals(2, checkerLogs("startCheck false"));
            // The end scene is what stops the check the second time.
            Boosts.send(game, "{\"2\":\"1\"}");
            assertTrue(Boosts.until(() -> checkerLogs("stopCheck") == 2));
        }
    }
}
