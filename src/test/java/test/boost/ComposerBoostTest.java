/*
 * Runs a child JVM named surfaceflinger for the whole class, started before the program reads
 * anything and stopped after the last test. Through the fake perf manager, it checks that the
 * child's pid and first RenderEngine thread arrive in the start-up call, then that launcher
 * foreground changes take and release a lock on the child's first two binder threads. threads
 * reads the child's thread names straight from /proc.
 */
package test.boost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vivo.framework.vperf.VivoPerfManager;

import host.Host;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5: the compositor's pids reach the perf HAL at start, and the launcher boosts its binder threads (SM8350). */
@RunWith(RobolectricTestRunner.class)
public class ComposerBoostTest {
    private static File dir;
    private static Process surfaceFlinger;

    /** A process named surfaceflinger with binder and RenderEngine threads runs before the program starts. */
    @BeforeClass
    public static void device() throws Exception {
        Boosts.device("qcom", "SM8350");
        dir = Files.createTempDirectory("h6sf").toFile();
        File source = new File(dir, "FakeSurfaceFlinger.java");
        try (InputStream in = ComposerBoostTest.class.getResourceAsStream("/boost/FakeSurfaceFlinger.java")) {
            Files.copy(in, source.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File name = new File(dir, "surfaceflinger");
        // Linux takes a process's comm name from the basename of the path it was executed through,
        // so starting java by a symlink named surfaceflinger gives the child that name.
        Files.createSymbolicLink(name.toPath(), new File(System.getProperty("java.home"), "bin/java").toPath());
        surfaceFlinger = new ProcessBuilder(name.getPath(), "-Xmx32m", source.getPath()).start();
        // readLine blocks until the first line or end of output, so a child that dies early yields
        // null and fails the check below.
        String line = new BufferedReader(new InputStreamReader(surfaceFlinger.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (!"ready".equals(line)) {
            throw new AssertionError("fake surfaceflinger did not start");
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        surfaceFlinger.destroy();
        surfaceFlinger.waitFor();
        Boosts.deleteDir(dir);
    }

    /** The thread ids of that process whose names start with prefix, in ps order. */
    private static List<Integer> threads(String prefix) throws Exception {
        List<Integer> tids = new ArrayList<>();
        File[] tasks = new File("/proc/" + surfaceFlinger.pid() + "/task").listFiles();
        for (File task : tasks) {
            if (new String(Files.readAllBytes(new File(task, "comm").toPath()), StandardCharsets.UTF_8).startsWith(prefix)) {
                tids.add(Integer.parseInt(task.getName()));
            }
        }
        // Sorting by numeric tid gives a fixed order, so get(0) and get(1) in the test pick the
        // same two binder threads the lock is expected to hold.
        tids.sort(null);
        return tids;
    }

    @Test
    public void compositorPidsReachPerfAtStartAndLauncherBoostsItsBinderThreads() throws Exception {
        long sf = surfaceFlinger.pid();
        int renderEngine = threads("RenderEngine").get(0);
        // perfCommon(2, clusters, surfaceflinger, RenderEngine, composer (none here))
        String init = "common 2 [1, " + sf + ", " + renderEngine + ", -1]";
        assertTrue(VivoPerfManager.calls().toString(), Host.waitFor(() -> VivoPerfManager.calls().contains(init)));

        Host.installPackage("com.bbk.launcher2", 10651);
        Host.installPackage("com.h6.app", 10652);
        // The first launcher foreground collects the binder threads, later ones take the lock.
        Boosts.foreground(6651, 10651, true);
        assertNull(Boosts.held("sfBinder"));
        Boosts.foreground(6652, 10652, true);
        Boosts.foreground(6651, 10651, true);
        List<Integer> binders = threads("Binder:" + sf + "_");
        // The held resources alternate a value and a tid, one pair for each of the first two
        // binder threads: {value, tid0, value, tid1}.
        int[] boosted = {0x40C80000, binders.get(0), 0x40C80000, binders.get(1)};
        // The wait's result is ignored; the assertion below reports any mismatch with both arrays.
        Host.waitFor(() -> Arrays.equals(boosted, Boosts.held("sfBinder")));
        assertArrayEquals(new int[] {0x40C80000, binders.get(0), 0x40C80000, binders.get(1)}, Boosts.held("sfBinder"));

        // Leaving the launcher releases the lock 3 s later, unless it comes back before.
        Boosts.foreground(6652, 10652, true);
        Boosts.later(2000);
        // The launcher left 2000 ms ago and comes back before 3000 ms; after 2000 ms more (4000
        // since it first left) the lock is still held, so the return cancelled the pending
        // release.
        Boosts.foreground(6651, 10651, true);
        Boosts.later(2000);
        assertNotNull(Boosts.held("sfBinder"));
        Boosts.foreground(6652, 10652, true);
        // This time the launcher stays away the full 3000 ms of fake time, so the release falls
        // due and the idle inside later runs it.
        Boosts.later(3000);
        assertTrue(Host.waitFor(() -> Boosts.held("sfBinder") == null));
    }
}
