/*
 * Drives the interpolation adjuster through the game cube's settings string and checks its two
 * outputs: a fixed-rate request under the package name game_interpolated, and the touch rate in a
 * global setting. Setting the status field to 0 must clear both. A later request must also go when
 * the game cube's process dies, so the adjuster follows the owner's lifetime as well as the
 * setting.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import host.Host;
import host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** F19: the configured interpolation source starts its adjuster, which follows the game cube's setting. */
@RunWith(RobolectricTestRunner.class)
public class InterpolationTest {

    @Test
    public void interpolationSettingRequestsTheInterpolatedRateUntilOffOrTheGameCubeDies() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        HostServices.rms.reset();
        // The iris item starts the adjuster, and the reqtouchrate feature with value 1 covers the
        // touch rate output checked below.
        Fps.config("com_vivo_gw_namelist.xml", "<configs><localSettings version=\"{v}\">"
                + "<list name=\"key_interpolated_fps_list\"><item name=\"iris\"/></list>"
                + "<list name=\"key_interpolated_fps_feature_list\"><item name=\"reqtouchrate\" value=\"1\"/></list>"
                + "</localSettings></configs>");

        // "status:type:scene(pid):dFps:fps" from the game cube
        Settings.System.putString(resolver, "gamecube_frame_interpolation", "1:1:4101:30:60");
        // Both outputs must appear together: the request at the string's last field, 60, and a
        // touch rate of 180.
        assertTrue(Host.waitFor(() -> List.of("FixRate/game_interpolated@60").equals(Fps.requests("game_interpolated"))
                && Settings.Global.getInt(resolver, "game_memc_request_touch_rate", 0) == 180));
        assertEquals(List.of("FixRate/game_interpolated@60"), Fps.requests("game_interpolated"));
        assertEquals(180, Settings.Global.getInt(resolver, "game_memc_request_touch_rate"));

        Settings.System.putString(resolver, "gamecube_frame_interpolation", "0:1:4101:30:60");
        // The default of -1 keeps an absent setting from passing as 0; only an explicit 0 ends the
        // wait.
        assertTrue(Host.waitFor(() -> Fps.requests("game_interpolated").isEmpty()
                && Settings.Global.getInt(resolver, "game_memc_request_touch_rate", -1) == 0));
        assertEquals(Collections.emptyList(), Fps.requests("game_interpolated"));
        assertEquals(0, Settings.Global.getInt(resolver, "game_memc_request_touch_rate"));

        // A new scene pid brings a fresh request, so the death path below has something to remove.
        Settings.System.putString(resolver, "gamecube_frame_interpolation", "1:1:4102:30:60");
        assertTrue(Host.waitFor(() -> Fps.requests("game_interpolated").size() == 1));
        assertEquals(1, Fps.requests("game_interpolated").size());
        // the game cube, which owns the setting, dies
        Host.installPackage("com.vivo.gamecube", 11201);
        // The death is reported for uid 11201, which the install just above ties to the game cube
        // package.
        Fps.died(11201, 4199);
        assertTrue(Host.waitFor(() -> Fps.requests("game_interpolated").isEmpty()));
        assertEquals(Collections.emptyList(), Fps.requests("game_interpolated"));
    }
}
