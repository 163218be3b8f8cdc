/*
 * Enables the background light effect for one game and sends a light-scene message (key 44, value
 * 5). It checks the resulting broadcast, then that the light manager records one started light and
 * stops it by id only after at least 4 s of advanced uptime.
 */
package test.game;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.vivo.framework.vivolight.VivoLightManager;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The game cube's light scenes (key 44) of a running game. One test: the light settings observer
 * belongs to the first boot's application.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLightTest {

    @Test
    public void sgameKillEventLightsTheGameCubeForItsDuration() throws Exception {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_background_light_effect", "com.tencent.tmgp.sgame");
        // Lets the setting change be processed before the game connects, so the light effect is
        // already enabled when key 44 arrives.
        Host.idle();
        try (GamePeer game = Games.connect("resmon", "com.tencent.tmgp.sgame", 9502, 11502)) {
            // Uptime is captured before sending so that the final check measures the light's
            // lifetime from the event.
            long sent = SystemClock.uptimeMillis();
            game.send("{\"44\":\"5\"}");
            assertTrue(Host.waitFor(() -> !Games.broadcasts("com.vivo.gamemode.light").isEmpty()));
            List<Intent> lights = Games.broadcasts("com.vivo.gamemode.light");
            Intent light = lights.get(lights.size() - 1);
            assertEquals("com.tencent.tmgp.sgame", light.getStringExtra("packageName"));
            assertEquals(5, light.getIntExtra("lightscene", 0));

            // Event 5 without a theme: light type 25 for 4 s, then stopped by its id.
            VivoLightManager lightManager = VivoLightManager.getInstance();
            assertTrue(Host.waitFor(() -> lightManager.started().size() == 1));
            // The started light is looked up under id 1, the same id that the stop check below
            // expects.
            assertEquals("type 25 brightness 7 priority 1115 duration 4000 off 0 com.vivo.garlavex", lightManager.started().get(1));
            // Each poll advances the clock by 100 ms, so the 4000 ms duration passes inside the
            // wait rather than in real time.
            assertTrue(Host.waitFor(() -> {
                Games.advance(100);
                return lightManager.stopped().contains(1);
            }));
            // Confirms that the stop came no earlier than the 4000 ms duration.
            assertTrue(SystemClock.uptimeMillis() - sent >= 4000);
        }
    }
}
