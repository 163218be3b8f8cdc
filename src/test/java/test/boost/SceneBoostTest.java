package test.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.shell.RscBooster;

import com.vivo.services.daemon.VivoDmServiceProxy;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 8 and 9: render-thread RSC boost and importance pids follow a game's scenes. */
@RunWith(RobolectricTestRunner.class)
public class SceneBoostTest {

    @BeforeClass
    public static void device() {
        Boosts.device("qcom", "SM8650");
    }

    /** The device has the rsc nodes (/sys/rsc/rsc_boost, rsc_switch, rsc_svp), which the program checks at start. */
    @Before
    public void rscNodes() {
        ReflectionHelpers.setStaticField(RscBooster.class, "hasBoostNode", true);
        ReflectionHelpers.setStaticField(RscBooster.class, "hasSwitchNode", true);
        ReflectionHelpers.setStaticField(RscBooster.class, "hasSvpNode", true);
        VivoDmServiceProxy.clearCommands();
    }

    private static boolean sent(String command) throws InterruptedException {
        return Boosts.until(() -> VivoDmServiceProxy.commands().contains(command));
    }

    @Test
    public void renderThreadsOfAGameGetRscBoostInScenesOneAndTwoAndLoseItAfter() throws Exception {
        try (Socket game = Boosts.game("com.h6.render", 6671, 10671)) {
            // The game reports its two render threads.
            Boosts.send(game, "{\"14\":\"7101\"}");
            Boosts.send(game, "{\"14\":\"7102\"}");
            Boosts.send(game, "{\"2\":\"7\"}");
            assertTrue(sent("echo 0x6 > /sys/rsc/rsc_switch"));
            assertTrue(sent("echo 7101 1 > /sys/rsc/rsc_boost"));
            assertTrue(sent("echo 7102 1 > /sys/rsc/rsc_boost"));

            Boosts.send(game, "{\"2\":\"1\"}");
            assertTrue(sent("echo 0x80000006 > /sys/rsc/rsc_switch"));
            assertTrue(sent("echo 7101 0 > /sys/rsc/rsc_boost"));
            assertTrue(sent("echo 7102 0 > /sys/rsc/rsc_boost"));
        }
    }

    @Test
    public void importancePidsOfTheFirstMatchingRuleAreWrittenInScenesOneAndTwoAndResetAfter() throws Exception {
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
            assertTrue(sent("echo -1 -1 > /sys/rsc/svp/imp_pid"));
        }
    }

    @Test
    public void importancePidRuleWithAThreadNameWritesTheThreadOfThatName() throws Exception {
        // A thread of this JVM stands for the game's thread: its name is what /proc/<tid>/comm gives.
        String tid = null;
        for (File task : new File("/proc/self/task").listFiles()) {
            if ("Finalizer".equals(new String(Files.readAllBytes(new File(task, "comm").toPath()), StandardCharsets.UTF_8).trim())) {
                tid = task.getName();
            }
        }
        Boosts.namelist("<frameAwareSettings version=\"{v}\">"
                + "<item pkgname=\"com.h6.named\" fps=\"-1\" quality=\"-1\" threadId=\"3\" threadname=\"Finalizer\"/>"
                + "</frameAwareSettings>");
        try (Socket game = Boosts.game("com.h6.named", 6673, 10673)) {
            Boosts.send(game, "{\"14\":\"999999\"}");
            Boosts.send(game, "{\"14\":\"" + tid + "\"}");
            Boosts.send(game, "{\"2\":\"7\"}");
            assertTrue(sent("echo " + tid + " -1 > /sys/rsc/svp/imp_pid"));
            assertEquals(1, Boosts.daemon("/sys/rsc/svp/imp_pid").size());
        }
    }
}
