package test.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 10: the CPU load from /proc/stat behind info_provide and game_space. */
@RunWith(RobolectricTestRunner.class)
public class CpuLoadTest {

    @Test
    public void cpuLoadFromProcStatAnswersInfoProvideAndGameSpace() throws Exception {
        // The first query only takes the /proc/stat baseline.
        int[] usage = (int[]) Host.execute("info_provide", 2).get(0);
        assertEquals(3, usage.length);
        assertTrue(usage[1] > 0);

        long end = System.currentTimeMillis() + 300;
        long spin = 0;
        while (System.currentTimeMillis() < end) {
            spin++;
        }
        Boosts.later(200 + spin % 2);
        int[] combined = (int[]) Host.execute("game_space", 0).get(0);
        assertEquals(0, combined[0]);
        assertTrue(combined[1] >= 1 && combined[1] <= 100);
        // The second reading came from /proc/stat (a failed read is logged and keeps the old values).
        assertTrue(ShadowLog.getLogsForTag("_V_gw_StatUtils").stream()
                .noneMatch(log -> log.msg.startsWith("Current information not obtained")));
        assertNull(Host.execute("game_space", 1).get(0));
    }
}
