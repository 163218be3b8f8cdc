package test.game;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

import app.BaseApplication;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A game's vibration event (key 17) drives the vibrator when the user enabled 4D shock for it. One
 * test: the settings observer belongs to the first boot's application.
 */
@RunWith(RobolectricTestRunner.class)
public class GameVibrationTest {

    @Test
    public void vibrationEventOfAnEnabledGameVibrates() throws Exception {
        Context context = BaseApplication.getContext();
        Settings.System.putString(context.getContentResolver(), "game_4d_shock_enabled", "com.netease.zjz.vivo");
        Host.idle();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        try (GamePeer game = Games.connect("resmon", "com.netease.zjz.vivo", 9601, 11601)) {
            game.send("{\"17\":\"1\"}");
            assertTrue(Host.waitFor(() -> shadowOf(vibrator).isVibrating()));
            assertEquals(300, shadowOf(vibrator).getMilliseconds());
        }
    }
}
