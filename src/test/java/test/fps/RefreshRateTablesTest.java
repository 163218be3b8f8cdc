/*
 * Loads one config in setUp that fills several refresh-rate tables, then checks what reads them.
 * The default game rate table gives 90 to any game and 0, turned into the mode's full rate, to one
 * game. A package on the non-game list gets no request. The other tables are read back through the
 * info_provide executor, through two settings written while a listed game is in front, and through
 * the refresh-rate dump.
 */
package test.fps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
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

/** F11: the refresh-rate tables filled from the config, and what reads them. */
@RunWith(RobolectricTestRunner.class)
public class RefreshRateTablesTest {
    /**
     * Shared by setUp and both tests for reading and writing global and system settings.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        HostServices.rms.reset();
        // The mode of 120 is what a default value of 0 turns into, as the full game's request at
        // 120 shows.
        Settings.Global.putInt(resolver, "vivo_screen_refresh_rate_mode", 120);
        Fps.config("com_vivo_gw_namelist.xml", "<configs><localSettings version=\"{v}\">"
                + "<list name=\"key_game_default_fps_list\"><item name=\"*\" value=\"90\"/>"
                + "<item name=\"com.tencent.tmgp.full\" value=\"0\"/></list>"
                + "<list name=\"key_supported_private_fps_game\"><item name=\"com.tencent.tmgp.priv\" value=\"144\"/></list>"
                + "<list name=\"key_non_game_list\"><item name=\"com.tencent.tmgp.tool\"/></list>"
                + "<list name=\"key_standard_promotion_mode_game_list\"><item name=\"com.tencent.tmgp.std1\"/></list>"
                + "<list name=\"key_standard_promotion_mode_game_list\"><item name=\"com.tencent.tmgp.std2\"/></list>"
                + "<list name=\"key_supported_more_fps_game_list\"><item name=\"com.tencent.tmgp.more\" value=\"2\"/></list>"
                + "</localSettings></configs>");
    }

    @Test
    public void defaultRatesDecideTheRequestAndNonGamesGetNone() throws Exception {
        Fps.gameInFront("com.tencent.tmgp.any", 10901, 3901);
        assertTrue(Host.waitFor(() -> List.of("AppRequest/setting:com.tencent.tmgp.any@90").equals(Fps.requests("tmgp.any"))));
        assertEquals(List.of("AppRequest/setting:com.tencent.tmgp.any@90"), Fps.requests("tmgp.any"));
        // The wildcard would give 90, but the package's own entry of 0 takes precedence and yields
        // the mode's rate of 120.
        Fps.gameInFront("com.tencent.tmgp.full", 10902, 3902);
        assertTrue(Host.waitFor(() -> List.of("AppRequest/setting:com.tencent.tmgp.full@120").equals(Fps.requests("tmgp.full"))));
        assertEquals(List.of("AppRequest/setting:com.tencent.tmgp.full@120"), Fps.requests("tmgp.full"));
        // The non-game list takes precedence over the wildcard default.
        Fps.gameInFront("com.tencent.tmgp.tool", 10903, 3903);
        assertEquals(Collections.emptyList(), Fps.requests("tmgp.tool"));
    }

    @Test
    public void tablesArePublishedToSettingsExecutorAndDump() throws Exception {
        // Item 3 of info_provide returns a list whose first element is the private-rate pair, the
        // package name and its rate as strings.
        assertArrayEquals(new String[] {"com.tencent.tmgp.priv", "144"},
                (String[]) Host.execute("info_provide", 3).get(0));

        // every list item of the standard-promotion list counts, not only the last
        Fps.gameInFront("com.tencent.tmgp.std1", 10904, 3904);
        // std1 is in the first of two lists with the same name, so its match shows that both lists
        // count.
        assertTrue(Host.waitFor(() -> "1".equals(Settings.System.getString(resolver, "game_standard_promotion_mode"))));
        assertEquals("1", Settings.System.getString(resolver, "game_standard_promotion_mode"));
        // Moving the game out of the foreground writes 0 back.
        Fps.foreground(10904, 3904, false);
        assertTrue(Host.waitFor(() -> "0".equals(Settings.System.getString(resolver, "game_standard_promotion_mode"))));
        assertEquals("0", Settings.System.getString(resolver, "game_standard_promotion_mode"));
        Fps.gameInFront("com.tencent.tmgp.more", 10905, 3905);
        assertTrue(Host.waitFor(() -> "2".equals(Settings.System.getString(resolver, "game_scene_more_fps"))));
        assertEquals("2", Settings.System.getString(resolver, "game_scene_more_fps"));

        // Without persist.rms.allow_dump, the dump returns an empty string.
        assertEquals("", Host.dump("--refresh-rate"));
        SystemProperties.set("persist.rms.allow_dump", "true");
        assertEquals("SupportedFps[60, 90, 120]", Host.dump("--refresh-rate").trim());
    }
}
