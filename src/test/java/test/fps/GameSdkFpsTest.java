/*
 * Checks that a target rate sent by a game over its own socket replaces the request that came from
 * the user's setting. Once the game is in front it first gets the setting request at 60. After its
 * JSON message, the package's only request must become the game SDK one at 120.
 */
package test.fps;

import static org.junit.Assert.assertTrue;

import host.Host;
import host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.util.List;

/** F2: a game's own target fps (game SDK) wins over the user's setting. */
@RunWith(RobolectricTestRunner.class)
public class GameSdkFpsTest {
    private static final String GAME = "com.tencent.tmgp.sdkfps";

    @Test
    public void sdkTargetFpsReplacesTheSettingRequest() throws Exception {
        HostServices.rms.reset();
        try (Socket game = Fps.sdkGame(GAME, 11401, 4401)) {
            Fps.foreground(11401, 4401, true);
            Fps.later(600);
            assertTrue(Host.waitFor(() -> Fps.requests(GAME).equals(List.of("AppRequest/setting:" + GAME + "@60"))));
            assertTrue(Fps.requests(GAME).toString(),
                    Fps.requests(GAME).equals(List.of("AppRequest/setting:" + GAME + "@60")));

            Fps.send(game, "{\"11\":\"120\"}");
            assertTrue(Host.waitFor(() -> {
                // Advancing the clock inside the polled condition gives the message handling
                // another 1.1 s on each retry.
                Fps.later(1100);
                return Fps.requests(GAME).equals(List.of("AppRequest/gameSdk:" + GAME + "@120"));
            }));
        }
    }
}
