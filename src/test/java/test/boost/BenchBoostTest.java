package test.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.provider.Settings;

import host.Host;
import host.HostServices;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 4: benchmark boost, benchmark phase events, bench_mark_mode, launch boost (Qcom SM8650). */
@RunWith(RobolectricTestRunner.class)
public class BenchBoostTest {

    @BeforeClass
    public static void device() {
        Boosts.device("qcom", "SM8650");
    }

    @Test
    public void benchmarkInFrontGetsBenchPolicyAndLosesItWhenLeft() throws Exception {
        Host.installPackage("com.antutu.ABenchMark", 10601);
        Host.installPackage("com.android.permissioncontroller", 10602);
        Host.installPackage("com.h6.other", 10603);

        Boosts.foreground(6601, 10601, true);
        assertEquals("PERSIST", SystemProperties.get("debug.sqlite.journalmode"));
        assertEquals("OFF", SystemProperties.get("debug.sqlite.syncmode"));

        // A hidden package in front does not count as leaving the benchmark.
        Boosts.foreground(6602, 10602, true);
        assertEquals("PERSIST", SystemProperties.get("debug.sqlite.journalmode"));

        SystemProperties.set("debug.test.code", "44");
        Boosts.foreground(6603, 10603, true);
        assertEquals("", SystemProperties.get("debug.sqlite.journalmode"));
        assertEquals("-1", SystemProperties.get("debug.test.code"));
    }

    @Test
    public void benchmarkPhaseEventsRunTheirOperations() throws Exception {
        Boosts.namelist("<vspaSettings key=\"key_h6_vspa\" version=\"{v}\"><list name=\"key_broadcast_action_filter\">"
                + "<item name=\"com.h6.bench/gpu\" value=\"gpu_begin\"/>"
                + "<item name=\"com.h6.bench/pdf\" value=\"ux_pdf_op\"/>"
                + "<item name=\"com.h6.bench/done\" value=\"test_finish\"/>"
                + "</list></vspaSettings>");
        HostServices.rmsStatistics.reset();

        Host.gather("broadcast_action_filter", "com.h6.bench", 6611, "gpu");
        Host.idle();
        assertEquals("44", SystemProperties.get("debug.test.code"));
        assertTrue(HostServices.rmsStatistics.events().toString(),
                HostServices.rmsStatistics.events().stream().anyMatch(e -> e.startsWith("begin bench_mark_collect")));

        Host.gather("broadcast_action_filter", "com.h6.bench", 6611, "pdf");
        Host.idle();
        assertEquals("27", SystemProperties.get("debug.test.code"));

        // An "x@N" event passes its test code N.
        Host.gather("broadcast_action_filter", "com.h6.bench", 6611, "code@31");
        Host.idle();
        assertEquals("31", SystemProperties.get("debug.test.code"));

        Host.gather("broadcast_action_filter", "com.h6.bench", 6611, "done");
        Host.idle();
        assertEquals("-1", SystemProperties.get("debug.test.code"));
        assertTrue(HostServices.rmsStatistics.events().toString(),
                HostServices.rmsStatistics.events().stream().anyMatch(e -> e.startsWith("end bench_mark_collect")));
    }

    @Test
    public void benchMarkModeAppliesAndReleasesTheCpuLimit() throws Exception {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "bench_mark_mode", 1);
        Host.idle();
        assertEquals("PERSIST", SystemProperties.get("debug.sqlite.journalmode"));

        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "bench_mark_mode", 0);
        Host.idle();
        assertEquals("", SystemProperties.get("debug.sqlite.journalmode"));
    }
}
