/*
 * Checks that a VSync-IMD config naming one game sets the support property and the default secure
 * setting, and lists that game in the vsync_imd reply. It then checks that the game's foreground
 * request is raised to the configured reqFps, and that it falls back once the per-app switch turns
 * the game off. The three steps must run in this order (config, then foreground, then switch),
 * because each assertion reads state that the step before it left behind.
 */
package test.fps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.SystemProperties;
import android.provider.Settings;

import com.vivo.garlavex.common.ArgPack;

import host.Host;
import host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** F10: VSync-IMD raises a configured game's request and follows the per-app switch. */
@RunWith(RobolectricTestRunner.class)
public class VsyncImdTest {
    private static final String GAME = "com.tencent.tmgp.imd";

    @Test
    public void configuredGameIsRaisedUntilTheUserSwitchesItOff() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        HostServices.rms.reset();
        Fps.config("com_vivo_gw_namelist.xml", "<configs><localSettings version=\"{v}\">"
                + "<list name=\"key_vsync_imd_settings\">"
                + "<item name=\"enabled\" value=\"1\"/><item name=\"app_def_enabled\" value=\"1\"/>"
                + "<item name=\"reqFps\" value=\"120\"/><item name=\"" + GAME + "\" value=\"60|90\"/>"
                + "</list></localSettings></configs>");
        // Config delivery happens asynchronously, so this polls until both values read 1; the two
        // assertEquals calls then re-read them once outside the wait.
        assertTrue(Host.waitFor(() -> "1".equals(SystemProperties.get("persist.sys.supportvivosync"))
                && Settings.Secure.getInt(resolver, "vivo_sync_enabled_def", 0) == 1));
        assertEquals("1", SystemProperties.get("persist.sys.supportvivosync"));
        assertEquals(1, Settings.Secure.getInt(resolver, "vivo_sync_enabled_def"));
        ArgPack reply = Host.execute("vsync_imd");
        // The reply's first element must be a String array holding exactly the one package named
        // in the config.
        assertArrayEquals(new String[] {GAME}, (String[]) reply.get(0));

        Fps.gameInFront(GAME, 10801, 3801);
        // The raised request carries 120, the list's reqFps, rather than either number in the
        // game's own entry.
        assertTrue(Host.waitFor(() -> List.of("AppRequest/setting_override_vsyncImd:" + GAME + "@120").equals(Fps.requests(GAME))));
        assertEquals(List.of("AppRequest/setting_override_vsyncImd:" + GAME + "@120"), Fps.requests(GAME));

        // The switch value is package#0, which turns this single game off.
        Settings.Secure.putString(resolver, "vivo_sync_game_switch_status", GAME + "#0");
        Fps.later(1100);
        // After the switch, the override request is replaced by a plain setting request at 60, the
        // first number of the game's entry.
        assertTrue(Host.waitFor(() -> List.of("AppRequest/setting:" + GAME + "@60").equals(Fps.requests(GAME))));
        assertEquals(List.of("AppRequest/setting:" + GAME + "@60"), Fps.requests(GAME));
    }
}
