package test.fps;

import static org.junit.Assert.assertTrue;

import host.Host;
import host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.Socket;
import java.util.List;

/** F9: a listed game in front and fighting (not in a full scene) is capped at 60. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FightingApplication.class)
public class GameFightingTest {
    private static final String GAME = "com.tencent.tmgp.fight";

    @Test
    public void listedGameFightingInFrontIsCappedUntilAFullSceneOrTheConfigTurnsItOff() throws Exception {
        HostServices.rms.reset();
        Fps.config("com_vivo_gw_namelist.xml", "<configs><localSettings version=\"{v}\">"
                + "<list name=\"key_game_fighting_list\"><item name=\"" + GAME + "\"/></list>"
                + "</localSettings></configs>");
        try (Socket game = Fps.sdkGame(GAME, 10601, 3601)) {
            Fps.foreground(10601, 3601, true);
            Fps.send(game, "{\"11\":\"90\"}");
            assertTrue(Host.waitFor(() -> Fps.requests("gfx_game").equals(List.of("AppRequest/gfx_game:99998|" + GAME + "@60"))));

            // round start reports scene 1: a full scene lifts the cap
            Fps.send(game, "{\"2\":\"7\"}");
            assertTrue(Host.waitFor(() -> Fps.requests("gfx_game").isEmpty()));
            // round end (scene 3): capped again
            Fps.send(game, "{\"2\":\"0\"}");
            assertTrue(Host.waitFor(() -> Fps.requests("gfx_game").size() == 1));

            // a config that disables the feature releases the cap
            Fps.config("com_vivo_gw_namelist.xml", "<configs><localSettings version=\"{v}\">"
                    + "<list name=\"key_game_fighting_list\"><item name=\"" + GAME + "\"/></list>"
                    + "<list name=\"key_game_fighting_settings\"><item name=\"enabled\" value=\"0\"/></list>"
                    + "</localSettings></configs>");
            assertTrue(Host.waitFor(() -> Fps.requests("gfx_game").isEmpty()));
        }
    }
}
