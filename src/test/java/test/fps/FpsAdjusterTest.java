/*
 * Checks the refresh-rate request of a listed game in front. The global refresh mode is set to
 * 120, and the config lists the game at 90. Once the game's process is in front and 600 ms have
 * passed, there must be a request at 90, and the target-fps system setting must read 90. When the
 * process leaves the front, the request is removed and the setting drops to -1.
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

/** F2: the refresh-rate request of a game in front. */
@RunWith(RobolectricTestRunner.class)
public class FpsAdjusterTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Resetting rms keeps requests from earlier tests in the same JVM out of the match.
        HostServices.rms.reset();
    }

    @Test
    public void listedGameInFrontGetsItsConfiguredRateUntilItLeaves() throws Exception {
        // The global mode is 120, but the game's request must use the configured 90.
        Settings.Global.putInt(resolver, "vivo_screen_refresh_rate_mode", 120);
        Fps.config("com_vivo_gw_namelist.xml", "<configs><localSettings version=\"{v}\">"
                + "<list name=\"key_game_default_fps_list\"><item name=\"com.tencent.tmgp.fpsone\" value=\"90\"/></list>"
                + "</localSettings></configs>");
        Host.installPackage("com.tencent.tmgp.fpsone", 10101);

        Fps.foreground(10101, 3101, true);
        // The request is made after a delay, so 600 ms of fake time must pass.
        Fps.later(600);
        // Both the request and the setting are awaited together. A default of 0 keeps an unset
        // setting from throwing during the wait.
        assertTrue(Host.waitFor(() -> List.of("AppRequest/setting:com.tencent.tmgp.fpsone@90").equals(Fps.requests("fpsone"))
                && Settings.System.getInt(resolver, "garlavex_game_target_fps", 0) == 90));
        assertEquals(List.of("AppRequest/setting:com.tencent.tmgp.fpsone@90"), Fps.requests("fpsone"));
        assertEquals(90, Settings.System.getInt(resolver, "garlavex_game_target_fps"));

        Fps.foreground(10101, 3101, false);
        assertTrue(Host.waitFor(() -> Fps.requests("fpsone").isEmpty()
                && Settings.System.getInt(resolver, "garlavex_game_target_fps", 0) == -1));
        assertEquals(Collections.emptyList(), Fps.requests("fpsone"));
        assertEquals(-1, Settings.System.getInt(resolver, "garlavex_game_target_fps"));
    }
}
