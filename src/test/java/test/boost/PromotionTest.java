/*
 * Checks that Settings.System values follow games in front: game_scene_more_fps takes a listed
 * game's value while that game is in front, and game_standard_promotion_mode stays "1" while any
 * listed game is in front. It also checks that the compositor's frame period is not queried again
 * when a game reports a scene. Boosts.namelist supplies the lists, Host.installPackage ties each
 * uid to a package, and Boosts.foreground or Boosts.died changes the front by pid and uid. Each
 * Host.waitFor result is ignored, so the assertEquals after it is what fails the test.
 */
package test.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import host.Host;
import host.HostServices;
import host.SurfaceFlingerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.util.List;

/** Job 11: more-fps and standard-promotion settings (gyro promotion: GyroPromotionTest). */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    /**
     * Reads through the application's own content resolver, so it sees whatever the program wrote;
     * a key never written gives null, which none of the expected strings equal.
     */
    private static String system(String key) {
        return Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), key);
    }

    @Test
    public void moreFpsAndStandardPromotionFollowListedGamesInFront() throws Exception {
        // The more-fps item carries value 144, the number expected in game_scene_more_fps. The
        // standard-promotion items carry no value, because that setting only switches between "1"
        // and "0".
        Boosts.namelist("<localSettings version=\"{v}\">"
                + "<list name=\"key_supported_more_fps_game_list\"><item name=\"com.h6.more\" value=\"144\"/></list>"
                + "<list name=\"key_standard_promotion_mode_game_list\"><item name=\"com.h6.std1\"/><item name=\"com.h6.std2\"/></list>"
                + "</localSettings>");
        // These uids are the ones passed to Boosts.foreground below, which is how each pid is
        // matched to a listed package.
        Host.installPackage("com.h6.more", 10631);
        Host.installPackage("com.h6.std1", 10632);
        Host.installPackage("com.h6.std2", 10633);

        Boosts.foreground(6631, 10631, true);
        Host.waitFor(() -> "144".equals(system("game_scene_more_fps")));
        assertEquals("144", system("game_scene_more_fps"));
        Boosts.foreground(6631, 10631, false);
        Host.waitFor(() -> "0".equals(system("game_scene_more_fps")));
        assertEquals("0", system("game_scene_more_fps"));

        // Both standard-list games come to front, so the later check can remove them one at a
        // time.
        Boosts.foreground(6632, 10632, true);
        Boosts.foreground(6633, 10633, true);
        Host.waitFor(() -> "1".equals(system("game_standard_promotion_mode")));
        assertEquals("1", system("game_standard_promotion_mode"));
        // One listed game leaving keeps the mode while the other is still in front.
        Boosts.foreground(6632, 10632, false);
        // Asserted without waiting: the value must still be "1" right after the first game leaves.
        assertEquals("1", system("game_standard_promotion_mode"));
        // The second game goes by dying rather than leaving the front, and that also has to end
        // the mode.
        Boosts.died(6633, 10633);
        Host.waitFor(() -> "0".equals(system("game_standard_promotion_mode")));
        assertEquals("0", system("game_standard_promotion_mode"));
    }

    @Test
    public void compositorPeriodIsQueriedAtMostOncePerMinute() throws Exception {
        // The count is taken as a baseline because queries made before this test also sit in the
        // recorded calls.
        int before = HostServices.surfaceFlinger.calls(SurfaceFlingerService.QUERY_FRAME_PERIOD).size();
        Boosts.later(10000);
        // After Boosts.later(10000) exactly one more query must be recorded, not several.
        Host.waitFor(() -> HostServices.surfaceFlinger.calls(SurfaceFlingerService.QUERY_FRAME_PERIOD).size() == before + 1);
        assertEquals(before + 1, HostServices.surfaceFlinger.calls(SurfaceFlingerService.QUERY_FRAME_PERIOD).size());
        // The recorder is set up before the game connects, so the scene the game's message
        // produces is captured.
        List<String> scenes = Boosts.recordScenes();
        try (Socket game = Boosts.game("com.h6.period", 6634, 10634)) {
            Boosts.send(game, "{\"2\":\"7\"}");
            Boosts.later(100);
            // The scene reached the bus (and the listeners before the recorder) before the count is checked.
            Host.waitFor(() -> scenes.contains("6634:1"));
        }
        // Still baseline plus one: handling the game's scene must not trigger a second period
        // query.
        assertEquals(before + 1, HostServices.surfaceFlinger.calls(SurfaceFlingerService.QUERY_FRAME_PERIOD).size());
    }
}
