/*
 * Checks that a nonzero pid in the screen record setting holds one fixed-rate request for
 * screen_record, at the rate the config maps to the current mode. The config maps mode 120 to 90
 * and mode 60 to 60. A second pid replaces the request with a new token, a mode change maps the
 * rate again, and a pid of 0 drops the request.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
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

/** F5: screen recording holds the fixed rate of the current mode while its setting names a pid. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        HostServices.rms.reset();
        // The mode is set to 120 before the config loads, so the first request is at that mode's
        // 90.
        Settings.Global.putInt(resolver, "vivo_screen_refresh_rate_mode", 120);
        Fps.config("com_vivo_gw_namelist.xml", "<configs><screenRecordFpsSettings version=\"{v}\">"
                + "<item mode=\"120\" reqFps=\"90\"/><item mode=\"60\" reqFps=\"60\"/>"
                + "</screenRecordFpsSettings></configs>");
    }

    @Test
    public void screenRecordingHoldsTheRateOfTheCurrentModeUntilItStops() throws Exception {
        Settings.System.putInt(resolver, "vivo_screen_record_switch_setting", 4401);
        assertTrue(Host.waitFor(() -> List.of("FixRate/screen_record@90").equals(Fps.requests("screen_record"))));
        assertEquals(List.of("FixRate/screen_record@90"), Fps.requests("screen_record"));

        // another recorder takes over: its request replaces the first one
        long first = HostServices.rms.requests().stream().filter(r -> "screen_record".equals(r.packageName)).findFirst().get().token;
        Settings.System.putInt(resolver, "vivo_screen_record_switch_setting", 4402);
        // A token different from the first request's shows a new request; the assert after it
        // shows that exactly one remains.
        assertTrue(Host.waitFor(() -> HostServices.rms.requests().stream()
                .anyMatch(r -> "screen_record".equals(r.packageName) && r.token != first)));
        assertEquals(List.of("FixRate/screen_record@90"), Fps.requests("screen_record"));

        // Switching the mode to 60 moves the held request to the 60 entry without a new pid.
        Settings.Global.putInt(resolver, "vivo_screen_refresh_rate_mode", 60);
        assertTrue(Host.waitFor(() -> List.of("FixRate/screen_record@60").equals(Fps.requests("screen_record"))));
        assertEquals(List.of("FixRate/screen_record@60"), Fps.requests("screen_record"));

        Settings.System.putInt(resolver, "vivo_screen_record_switch_setting", 0);
        assertTrue(Host.waitFor(() -> Fps.requests("screen_record").isEmpty()));
        assertEquals(Collections.emptyList(), Fps.requests("screen_record"));
    }
}
