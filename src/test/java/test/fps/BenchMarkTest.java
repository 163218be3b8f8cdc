/*
 * Tests benchmark phases reported through gather, and the benchmark mode setting. Before each test
 * the rms fakes are reset and a config is published whose broadcast-action filter maps two texts
 * of the benchmark package. "test_finish" maps to "90|test_finish", and "score@27" maps to 120.
 * The tests check the benchMark request and its rate, a collect statistics event, the
 * debug.test.code property, and release of the rate when the process dies or an unlisted text
 * arrives. A newer config that drops an item stops that phase. Writing the benchmark mode setting
 * must lead to a change in the database journal mode property.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.provider.Settings;

import host.Host;
import host.HostServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** F4: benchmark phases reported by gather, and the benchmark mode setting. */
@RunWith(RobolectricTestRunner.class)
public class BenchMarkTest {
    /**
     * Item names in the config are this package, a slash and the reported text.
     */
    private static final String BENCH = "com.antutu.ABenchMark";

    @Before
    public void setUp() throws Exception {
        // Both fakes are reset so requests and statistics events from earlier tests in the same
        // JVM don't count.
        HostServices.rms.reset();
        HostServices.rmsStatistics.reset();
        // On this SDK (35) the broadcast-action filter is the one in use.
        Fps.config("com_vivo_gw_namelist.xml", "<configs><vspaSettings key=\"key_vspa_flags\" version=\"{v}\">"
                + "<list name=\"key_broadcast_action_filter\">"
                + "<item name=\"" + BENCH + "/test_finish\" value=\"90|test_finish\"/>"
                + "<item name=\"" + BENCH + "/score@27\" value=\"120\"/>"
                + "</list></vspaSettings></configs>");
    }

    @Test
    public void configuredPhaseRunsItsOperationAndHoldsItsRateUntilTheBenchmarkDies() throws Exception {
        // Reports "test_finish" for pid 3301. The leading number in its config value
        // "90|test_finish" is the rate expected in the request.
        Host.gather("broadcast_action_filter", BENCH, 3301, "test_finish");
        assertTrue(Host.waitFor(() -> List.of("AppRequest/benchMark:" + BENCH + "@90").equals(Fps.requests("benchMark"))));
        assertEquals(List.of("AppRequest/benchMark:" + BENCH + "@90"), Fps.requests("benchMark"));
        // The phase's operation shows up as a statistics event starting with "end
        // bench_mark_collect"; the full event list is the failure message.
        assertTrue(Host.waitFor(() -> HostServices.rmsStatistics.events().stream()
                .anyMatch(e -> e.startsWith("end bench_mark_collect"))));
        assertTrue(HostServices.rmsStatistics.events().toString(),
                HostServices.rmsStatistics.events().stream().anyMatch(e -> e.startsWith("end bench_mark_collect")));

        // The death of pid 3301 (uid 10301) must release the benchmark rate.
        Fps.died(10301, 3301);
        assertTrue(Host.waitFor(() -> Fps.requests("benchMark").isEmpty()));
        assertEquals(Collections.emptyList(), Fps.requests("benchMark"));
    }

    @Test
    public void testCodeTextSetsTheCodeAndAnUnlistedTextReleasesTheRate() throws Exception {
        // "score@27" has the value 120. The number after "@" is expected in debug.test.code as
        // "27", and 120 as the rate.
        Host.gather("broadcast_action_filter", BENCH, 3302, "score@27");
        assertTrue(Host.waitFor(() -> "27".equals(SystemProperties.get("debug.test.code"))
                && List.of("AppRequest/benchMark:" + BENCH + "@120").equals(Fps.requests("benchMark"))));
        assertEquals("27", SystemProperties.get("debug.test.code"));
        assertEquals(List.of("AppRequest/benchMark:" + BENCH + "@120"), Fps.requests("benchMark"));

        // the other filter is not the one in use, and a text with no config drops the rate
        Host.gather("text_view_filter", BENCH, 3302, "unlisted");
        // After idling, the request made for 3302 is still the only one, because the text-view
        // filter was ignored.
        Host.idle();
        assertEquals(1, Fps.requests("benchMark").size());
        // The same unlisted text on the filter in use drops the rate.
        Host.gather("broadcast_action_filter", BENCH, 3302, "unlisted");
        assertTrue(Host.waitFor(() -> Fps.requests("benchMark").isEmpty()));
        assertEquals(Collections.emptyList(), Fps.requests("benchMark"));
    }

    @Test
    public void phaseDroppedFromANewerConfigNoLongerRunsItsOperation() throws Exception {
        // The {v} placeholder gives a higher version, so this list replaces the one from setUp and
        // no longer holds "test_finish".
        Fps.config("com_vivo_gw_namelist.xml", "<configs><vspaSettings key=\"key_vspa_flags\" version=\"{v}\">"
                + "<list name=\"key_broadcast_action_filter\"><item name=\"" + BENCH + "/score@27\" value=\"120\"/></list>"
                + "</vspaSettings></configs>");
        Host.gather("broadcast_action_filter", BENCH, 3303, "test_finish");
        // Nothing is awaited here: after idle, neither a request nor a collect event may appear.
        Host.idle();
        assertEquals(Collections.emptyList(), Fps.requests("benchMark"));
        assertTrue(HostServices.rmsStatistics.events().toString(),
                HostServices.rmsStatistics.events().stream().noneMatch(e -> e.startsWith("end bench_mark_collect")));
    }

    @Test
    public void benchmarkModeSettingReachesTheBoostManager() throws Exception {
        // A value of 1 turns benchmark mode on.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "bench_mark_mode", 1);
        // an active benchmark mode switches the database journal mode for the run
        assertTrue(Host.waitFor(() -> "PERSIST".equals(SystemProperties.get("debug.sqlite.journalmode"))));
        assertEquals("PERSIST", SystemProperties.get("debug.sqlite.journalmode"));
    }
}
