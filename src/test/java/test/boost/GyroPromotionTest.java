package test.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.util.List;

/**
 * Job 11: gyro promotion. A class of its own: the power-save setting reaches UserFpsSetting's
 * observer only in a JVM's first test (the observer is registered once, Robolectric drops it after
 * each test).
 */
@RunWith(RobolectricTestRunner.class)
public class GyroPromotionTest {

    private static String system(String key) {
        return Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), key);
    }

    @Test
    public void gyroPromotionFollowsTheScenesOfAListedGameInPowerSave() throws Exception {
        Boosts.namelist("<GyroSettings version=\"{v}\"><list name=\"key_gyro_promotion_settings_list\">"
                + "<item apps=\"com.h6.gyro|com.h6.other\"/></list></GyroSettings>");
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "power_save_type", 5);
        Host.idle();
        List<String> scenes = Boosts.recordScenes();
        try (Socket game = Boosts.game("com.h6.gyro", 6635, 10635)) {
            Boosts.send(game, "{\"2\":\"7\"}");
            assertTrue(Boosts.until(() -> "1@com.h6.gyro".equals(system("vivo_game_gyro_promotion"))));
            Boosts.send(game, "{\"2\":\"1\"}");
            assertTrue(Boosts.until(() -> "0".equals(system("vivo_game_gyro_promotion"))));

            // A reload without the game stops its promotion.
            Boosts.namelist("<GyroSettings version=\"{v}\"><list name=\"key_gyro_promotion_settings_list\">"
                    + "<item apps=\"com.h6.other\"/></list></GyroSettings>");
            Boosts.send(game, "{\"2\":\"7\"}");
            assertTrue(Boosts.until(() -> scenes.lastIndexOf("6635:1") > scenes.indexOf("6635:3")));
            assertEquals("0", system("vivo_game_gyro_promotion"));
        }
    }
}
