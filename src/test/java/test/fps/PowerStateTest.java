/*
 * Checks that the thermal mode picks which of a listed game's rules applies. Both rules trigger at
 * 30 degrees with the board at 35, but one is for mode 4 at 60 and the other for mode 2 at 90.
 * With no mode in effect there is no thermal request. The performance power setting selects mode
 * 4, and an AC charging broadcast below 90 percent selects mode 2, which is seen only at the next
 * poll.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import host.Host;
import host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** F13: the power settings and the charger set the thermal mode, which picks the thermal rules. */
@RunWith(RobolectricTestRunner.class)
public class PowerStateTest {

    /**
     * Collects every request whose text contains Thermal:, the marker of a thermal cap.
     */
    private static List<String> thermal() {
        return Fps.requests("Thermal:");
    }

    @Test
    public void powerStatePicksTheRulesOfItsMode() throws Exception {
        HostServices.rms.reset();
        String game = "com.tencent.tmgp.mode";
        Fps.config("com_vivo_gw_namelist.xml", "<configs><thermalSettings version=\"{v}\">"
                + "<entry name=\"" + game + "\" source=\"0\"><list appFps=\"*\">"
                + "<item temp=\"30\" reqFps=\"60\" mode=\"4\"/><item temp=\"30\" reqFps=\"90\" mode=\"2\"/>"
                + "</list></entry></thermalSettings></configs>");
        Fps.boardTemperature(35);
        Fps.gameInFront(game, 11002, 4002);
        assertTrue(Host.waitFor(() -> !Fps.requests("setting:" + game).isEmpty()));
        // Waiting 5.1 s covers one poll, so the empty list shows that no rule applies without a
        // mode, not merely that none has been checked yet.
        Fps.later(5100);
        assertEquals(Collections.emptyList(), thermal());

        // super mode ("4")
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(resolver, "power_save_type_performance", 1);
        assertTrue(Host.waitFor(() -> List.of("Power/Thermal:" + game + "/35.000000@60").equals(thermal())));
        assertEquals(List.of("Power/Thermal:" + game + "/35.000000@60"), thermal());
        Settings.System.putInt(resolver, "power_save_type_performance", 0);
        assertTrue(Host.waitFor(() -> thermal().isEmpty()));
        assertEquals(Collections.emptyList(), thermal());

        // on the AC charger below 90 % ("2"), seen at the next poll
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra("engine", 1);
        // Level 80 over scale 100 is 80 percent, which keeps the charging state under the bound.
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        Fps.later(5100);
        assertTrue(Host.waitFor(() -> List.of("Power/Thermal:" + game + "/35.000000@90").equals(thermal())));
        assertEquals(List.of("Power/Thermal:" + game + "/35.000000@90"), thermal());
    }

}
