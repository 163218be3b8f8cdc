package test.game;

import android.provider.Settings;

import app.BaseApplication;
import host.Host;
import host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A pubgmhd scene whose id is a transport code reaches the 4D game vibrator service as a game event
 * when the user enabled shock and transport shock for it. One test: the settings observer belongs
 * to the first boot's application.
 */
@RunWith(RobolectricTestRunner.class)
public class GameVibratorEventTest {

    @Test
    public void pubgmhdTransportSceneReachesTheGameVibrator() throws Exception {
        Settings.System.putString(BaseApplication.getContext().getContentResolver(), "game_4d_shock_enabled", "com.tencent.tmgp.pubgmhd");
        Settings.System.putString(BaseApplication.getContext().getContentResolver(), "transport_shock_state", "com.tencent.tmgp.pubgmhd");
        Host.idle();
        try (GamePeer game = Games.connect("resmon", "com.tencent.tmgp.pubgmhd", 9611, 11611)) {
            game.send("{\"2\":\"101\"}");
            assertTrue(Host.waitFor(() -> !HostServices.gameVibrator.events().isEmpty()));
            assertEquals("com.tencent.tmgp.pubgmhd 101", HostServices.gameVibrator.events().get(0));
        }
    }
}
