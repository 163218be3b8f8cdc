/*
 * Exercises benchmark and launch boosts on a device set once per class by Boosts.device. Effects
 * are observed through held locks, VivoPerfManager calls, daemon commands and system properties.
 * Each test clears both recorders first, so its checks see only its own calls. Foreground changes
 * go through Boosts.foreground, benchmark phases through broadcast_action_filter gathers, and
 * Boosts.later moves time on so timeouts can pass.
 */
package test.boost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import com.vivo.framework.vperf.VivoPerfManager;
import com.vivo.services.daemon.VivoDmServiceProxy;

import host.Host;
import host.HostServices;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Jobs 1 to 4: benchmark boost, benchmark phase events, bench_mark_mode, launch boost (Qcom SM8650). */
@RunWith(RobolectricTestRunner.class)
public class BenchBoostTest {

    /**
     * Runs once before the class, so every test sees the same chip.
     */
    @BeforeClass
    public static void device() {
        Boosts.device("qcom", "SM8650");
    }

    @Before
    public void clearRecords() {
        VivoPerfManager.clearCalls();
        VivoDmServiceProxy.clearCommands();
    }

    @Test
    public void benchmarkInFrontGetsBenchLockAndPolicyAndLosesThemWhenLeft() throws Exception {
        Host.installPackage("com.antutu.ABenchMark", 10601);
        Host.installPackage("com.android.permissioncontroller", 10602);
        Host.installPackage("com.h6.other", 10603);
        // Set so the thermal lock is expected alongside the bench lock.
        SystemProperties.set("persist.vivo.benchmark_thermal.enable", "1");

        Boosts.foreground(6601, 10601, true);
        // Entering the benchmark takes the bench lock and the thermal lock {0xF0100000, 100} and
        // sets the sqlite journal and sync modes.
        assertTrue(Host.waitFor(() -> Boosts.held("bench") != null));
        Host.waitFor(() -> Arrays.equals(new int[] {0xF0100000, 100}, Boosts.held("thermal")));
        assertArrayEquals(new int[] {0xF0100000, 100}, Boosts.held("thermal"));
        Host.waitFor(() -> "PERSIST".equals(SystemProperties.get("debug.sqlite.journalmode")));
        assertEquals("PERSIST", SystemProperties.get("debug.sqlite.journalmode"));
        Host.waitFor(() -> "OFF".equals(SystemProperties.get("debug.sqlite.syncmode")));
        assertEquals("OFF", SystemProperties.get("debug.sqlite.syncmode"));

        // A hidden package in front does not count as leaving the benchmark.
        Boosts.foreground(6602, 10602, true);
        assertNotNull(Boosts.held("bench"));

        // Set to 44 beforehand, so the later "-1" shows that leaving the benchmark reset it.
        SystemProperties.set("debug.test.code", "44");
        // An ordinary app in front releases both locks and clears the journal mode.
        Boosts.foreground(6603, 10603, true);
        assertTrue(Host.waitFor(() -> Boosts.held("bench") == null));
        assertTrue(Host.waitFor(() -> Boosts.held("thermal") == null));
        Host.waitFor(() -> "".equals(SystemProperties.get("debug.sqlite.journalmode")));
        assertEquals("", SystemProperties.get("debug.sqlite.journalmode"));
        Host.waitFor(() -> "-1".equals(SystemProperties.get("debug.test.code")));
        assertEquals("-1", SystemProperties.get("debug.test.code"));

        // With the boost switched off a benchmark gets nothing.
        SystemProperties.set("persist.sys.benchboost.enable", "0");
        // Same pid and uid as at the start, yet no bench lock; held is checked here without
        // waiting.
        Boosts.foreground(6601, 10601, true);
        assertNull(Boosts.held("bench"));
    }

    @Test
    public void benchmarkPhaseEventsRunTheirOperations() throws Exception {
        Boosts.namelist("<vspaSettings key=\"key_h6_vspa\" version=\"{v}\"><list name=\"key_broadcast_action_filter\">"
                + "<item name=\"com.h6.bench/gpu\" value=\"gpu_begin\"/>"
                + "<item name=\"com.h6.bench/single\" value=\"qrcode_scan\"/>"
                + "<item name=\"com.h6.bench/pdf\" value=\"ux_pdf_op\"/>"
                + "<item name=\"com.h6.bench/done\" value=\"test_finish\"/>"
                + "</list></vspaSettings>");
        // Reset, so the begin and end collection events checked below are this test's.
        HostServices.rmsStatistics.reset();

        // The gpu phase sets test code 44, takes the gpu_sched and gpu_overclock locks and begins
        // bench_mark_collect.
        Host.gather("broadcast_action_filter", "com.h6.bench", 6611, "gpu");
        Host.waitFor(() -> "44".equals(SystemProperties.get("debug.test.code")));
        assertEquals("44", SystemProperties.get("debug.test.code"));
        assertTrue(Host.waitFor(() -> Boosts.held("gpu_sched") != null));
        assertTrue(Host.waitFor(() -> Boosts.held("gpu_overclock") != null));
        Host.waitFor(() -> HostServices.rmsStatistics.events().stream().anyMatch(e -> e.startsWith("begin bench_mark_collect")));
        // The message argument prints the recorded events if the check fails.
        assertTrue(HostServices.rmsStatistics.events().toString(),
                HostServices.rmsStatistics.events().stream().anyMatch(e -> e.startsWith("begin bench_mark_collect")));
        // The GPU phase also starts a memory clean: background apps are killed, sparing the benchmarks.
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(i -> "com.android.KILL_BG_APPS_SERVICE".equals(i.getAction())));
        Intent clean = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> "com.android.KILL_BG_APPS_SERVICE".equals(i.getAction())).findFirst().orElse(null);
        // The clean request goes to that package and lists the benchmark among the packages to
        // keep.
        assertEquals("com.vivo.upslide", clean.getPackage());
        assertTrue(clean.getStringArrayListExtra("reserve_pkgs").contains("com.antutu.ABenchMark"));
        // Without the phase's end within 185 s the GPU boost ends by itself.
        Boosts.later(185000);
        assertTrue(Host.waitFor(() -> Boosts.held("gpu_overclock") == null));

        Host.gather("broadcast_action_filter", "com.h6.bench", 6611, "single");
        // The single phase's lock is checked by its exact four ints.
        Host.waitFor(() -> Arrays.equals(new int[] {0xF0100400, 1, 0xF0040400, 1}, Boosts.held("cpu_single")));
        assertArrayEquals(new int[] {0xF0100400, 1, 0xF0040400, 1}, Boosts.held("cpu_single"));

        // pdf maps to ux_pdf_op, which sets test code 27.
        Host.gather("broadcast_action_filter", "com.h6.bench", 6611, "pdf");
        Host.waitFor(() -> "27".equals(SystemProperties.get("debug.test.code")));
        assertEquals("27", SystemProperties.get("debug.test.code"));

        // An "x@N" event passes its test code N.
        Host.gather("broadcast_action_filter", "com.h6.bench", 6611, "code@31");
        Host.waitFor(() -> "31".equals(SystemProperties.get("debug.test.code")));
        assertEquals("31", SystemProperties.get("debug.test.code"));

        // done maps to test_finish, which resets the code to -1 and ends the collection.
        Host.gather("broadcast_action_filter", "com.h6.bench", 6611, "done");
        Host.waitFor(() -> "-1".equals(SystemProperties.get("debug.test.code")));
        assertEquals("-1", SystemProperties.get("debug.test.code"));
        Host.waitFor(() -> HostServices.rmsStatistics.events().stream().anyMatch(e -> e.startsWith("end bench_mark_collect")));
        assertTrue(HostServices.rmsStatistics.events().toString(),
                HostServices.rmsStatistics.events().stream().anyMatch(e -> e.startsWith("end bench_mark_collect")));
    }

    @Test
    public void benchMarkModeAppliesAndReleasesTheCpuLimit() throws Exception {
        // Mode 1 sends exactly one "16 0" cpulimit command and sets the journal mode; mode 0 sends
        // one "20 4" command and clears it.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "bench_mark_mode", 1);
        Host.waitFor(() -> Boosts.daemon("16 0 > /sys/rsc/svp/cpulimit").size() == 1);
        assertEquals(1, Boosts.daemon("16 0 > /sys/rsc/svp/cpulimit").size());
        Host.waitFor(() -> "PERSIST".equals(SystemProperties.get("debug.sqlite.journalmode")));
        assertEquals("PERSIST", SystemProperties.get("debug.sqlite.journalmode"));

        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "bench_mark_mode", 0);
        Host.waitFor(() -> Boosts.daemon("20 4 > /sys/rsc/svp/cpulimit").size() == 1);
        assertEquals(1, Boosts.daemon("20 4 > /sys/rsc/svp/cpulimit").size());
        Host.waitFor(() -> "".equals(SystemProperties.get("debug.sqlite.journalmode")));
        assertEquals("", SystemProperties.get("debug.sqlite.journalmode"));
    }

    @Test
    public void listedGameLaunchGetsItsLaunchLockUntilAnotherAppComesToFront() throws Exception {
        Host.installPackage("com.tencent.tmgp.sgame", 10604);
        Host.installPackage("com.h6.launcher", 10605);

        // A listed game in front gets the launch lock and a perf acquire of 13000.
        Boosts.foreground(6604, 10604, true);
        assertTrue(Host.waitFor(() -> Boosts.held("launch") != null));
        Host.waitFor(() -> VivoPerfManager.calls().stream().anyMatch(c -> c.startsWith("acquire 13000 ")));
        assertTrue(VivoPerfManager.calls().toString(), VivoPerfManager.calls().stream().anyMatch(c -> c.startsWith("acquire 13000 ")));
        // The same process in front again is not boosted again; the lock runs out after its timeout.
        VivoPerfManager.clearCalls();
        // The same pid 6604 in front again triggers no new acquire; later(13000) then lets the
        // lock lapse.
        Boosts.foreground(6604, 10604, true);
        assertFalse(VivoPerfManager.calls().stream().anyMatch(c -> c.startsWith("acquire 13000 ")));
        Boosts.later(13000);
        assertTrue(Host.waitFor(() -> Boosts.held("launch") == null));

        // A restarted process is boosted again, and another app in front releases the lock.
        Boosts.foreground(6606, 10604, true);
        assertTrue(Host.waitFor(() -> Boosts.held("launch") != null));
        Boosts.foreground(6605, 10605, true);
        assertTrue(Host.waitFor(() -> Boosts.held("launch") == null));
    }
}
