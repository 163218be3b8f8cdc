/*
 * Checks the thermal cap of one listed game as the board temperature changes, with a rule at 40
 * degrees for 90 and one at 45 for 60, both for any app rate. Each temperature change is followed
 * by a 5.1 s advance so that a poll sees it. The request text carries the package and the
 * temperature. The dump test checks the parsed rules, including a delta of 2 and any mode.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import host.Host;
import host.HostServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** F17: the thermal cap of a listed game follows the board temperature. */
@RunWith(RobolectricTestRunner.class)
public class ThermalTest {
    private static final String GAME = "com.tencent.tmgp.hot";

    @Before
    public void setUp() throws Exception {
        HostServices.rms.reset();
        // A start of 30 is below both rules, so no cap exists when the game comes to the front.
        Fps.boardTemperature(30);
        Fps.config("com_vivo_gw_namelist.xml", "<configs><thermalSettings version=\"{v}\">"
                + "<entry name=\"" + GAME + "\" source=\"0\"><list appFps=\"*\">"
                + "<item temp=\"40\" reqFps=\"90\"/><item temp=\"45\" reqFps=\"60\"/>"
                + "</list></entry></thermalSettings></configs>");
    }

    private static List<String> thermal() {
        return Fps.requests("Thermal:");
    }

    @Test
    public void hotterBoardLowersTheRateStepByStepAndCoolingLiftsIt() throws Exception {
        Fps.gameInFront(GAME, 11001, 4001);
        assertTrue(Host.waitFor(() -> !Fps.requests("setting:" + GAME).isEmpty()));
        assertEquals(Collections.emptyList(), thermal());

        // 42 passes the 40 rule but not the 45 one, giving 90.
        Fps.boardTemperature(42);
        Fps.later(5100);
        assertTrue(Host.waitFor(() -> List.of("Power/Thermal:" + GAME + "/42.000000@90").equals(thermal())));
        assertEquals(List.of("Power/Thermal:" + GAME + "/42.000000@90"), thermal());

        // still rising: the next rule applies
        Fps.boardTemperature(47);
        Fps.later(5100);
        // At 47 both rules are passed, and the cap is the 45 rule's 60.
        assertTrue(Host.waitFor(() -> List.of("Power/Thermal:" + GAME + "/47.000000@60").equals(thermal())));
        assertEquals(List.of("Power/Thermal:" + GAME + "/47.000000@60"), thermal());

        // cooled well below the active rule: the cap goes
        Fps.boardTemperature(35);
        Fps.later(5100);
        assertTrue(Host.waitFor(() -> thermal().isEmpty()));
        assertEquals(Collections.emptyList(), thermal());
    }

    @Test
    public void dumpListsTheRulesOfEachPackage() throws Exception {
        SystemProperties.set("persist.rms.allow_dump", "true");
        String dump = Host.dump("--thermal-config");
        // Each package starts with a # line under the ThermalConfig heading, followed by one line
        // per rule.
        assertTrue(dump, dump.startsWith("ThermalConfig:\n  #" + GAME + ":\n"));
        assertTrue(dump, dump.contains("appFps=*, source=0, temp=40.00,delta=2.00,reqFps=90,mode=*"));
        assertTrue(dump, dump.contains("appFps=*, source=0, temp=45.00,delta=2.00,reqFps=60,mode=*"));
    }
}
