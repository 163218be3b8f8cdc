/*
 * Sets bench_mark_mode on an MTK device and checks the fake perf manager's and daemon's records.
 * The value 1 should take exactly one benchmark-policy hint, any other value should release it,
 * and no daemon command should name the cpulimit node.
 */
package test.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.vivo.framework.vperf.VivoPerfManager;
import com.vivo.services.daemon.VivoDmServiceProxy;

import host.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3 on MTK: bench_mark_mode takes the "monster" perf hint instead of the cpulimit node. */
@RunWith(RobolectricTestRunner.class)
public class MtkCpuLimitTest {

    @BeforeClass
    public static void device() {
        Boosts.device("mtk", "MTK6983");
    }

    private static void benchMarkMode(int mode) {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "bench_mark_mode", mode);
        Host.idle();
    }

    @Test
    public void benchMarkModeTakesTheMonsterHintAndReleasesItOnce() throws Exception {
        // Both records are cleared so the counts below cover only this test's calls.
        VivoPerfManager.clearCalls();
        VivoDmServiceProxy.clearCommands();
        benchMarkMode(1);
        // The count must be exactly 1, so a repeated hint for the same change fails the assertion.
        Host.waitFor(() -> VivoPerfManager.calls().stream().filter(c -> c.startsWith("hint 4241 com.vivo.garlavex.benchmark_policy")).count() == 1);
        assertEquals(1, VivoPerfManager.calls().stream().filter(c -> c.startsWith("hint 4241 com.vivo.garlavex.benchmark_policy")).count());
        // Only the value 1 counts as a running benchmark.
        benchMarkMode(2);
        assertTrue(Host.waitFor(() -> VivoPerfManager.calls().contains("release")));
        // After clearing, setting 0 must add no call at all: the hint was already released by the
        // value 2, so no second release is expected.
        VivoPerfManager.clearCalls();
        benchMarkMode(0);
        assertTrue(VivoPerfManager.calls().isEmpty());
        assertTrue(Boosts.daemon("/sys/rsc/svp/cpulimit").isEmpty());
    }
}
