/*
 * Checks the per-app switch on a phone whose switch property is set at start. After syncing, one
 * package is in the on set and ten are in the off set, and both are sent in the app settings
 * bundle. A game switched off is held at 60 although the mode is 120. A newly installed launcher
 * app gets an off state, and a removed package leaves the on set only after a delay.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import host.Host;
import host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Set;

/** F6: the per-app refresh-rate switch follows the config and package events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ManualFpsApplication.class)
public class ManualFpsTest {

    @Test
    public void switchStatesFollowTheConfigAndPackageEventsAndCapSwitchedOffGames() throws Exception {
        HostServices.rms.reset();
        // The mode is 120, so a request at 60 can only come from the game's switch being off.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "vivo_screen_refresh_rate_mode", 120);
        Fps.manualSwitchSynced();

        assertEquals(Set.of(Fps.MANUAL_ON), Fps.manualStates("key_prefs_set_pkg_state_on"));
        Set<String> off = Fps.manualStates("key_prefs_set_pkg_state_off");
        assertEquals(10, off.size());
        assertTrue(off.contains(Fps.MANUAL_GAME));
        Bundle sent = Fps.lastBundle("key_app_fps_settings").getBundle("key_xml_settings");
        assertTrue(sent.keySet().toString(), sent.containsKey(Fps.MANUAL_ON) && sent.containsKey(Fps.MANUAL_GAME));

        // a game switched off runs at 60 even in the 120 Hz mode
        Fps.foreground(10401, 3401, true);
        Fps.later(600);
        assertTrue(Host.waitFor(() -> List.of("AppRequest/setting:" + Fps.MANUAL_GAME + "@60").equals(Fps.requests(Fps.MANUAL_GAME))));
        assertEquals(List.of("AppRequest/setting:" + Fps.MANUAL_GAME + "@60"), Fps.requests(Fps.MANUAL_GAME));

        // a newly installed app gets its default state; a removed one loses it after 3 s
        Fps.installLauncherApp("com.example.mf.added", 10430);
        // The new package must land in both the off set and the sent bundle, so a new app's
        // default is off.
        assertTrue(Host.waitFor(() -> Fps.manualStates("key_prefs_set_pkg_state_off").contains("com.example.mf.added")));
        assertTrue(Host.waitFor(() -> Fps.lastBundle("key_app_fps_settings").getBundle("key_xml_settings")
                .containsKey("com.example.mf.added")));
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mf.on"));
        RuntimeEnvironment.getApplication().sendBroadcast(removed);
        // Advancing 3.1 s passes the 3 s delay before the removed package's state is dropped.
        Fps.later(3100);
        assertTrue(Host.waitFor(() -> !Fps.manualStates("key_prefs_set_pkg_state_on").contains(Fps.MANUAL_ON)));
        assertFalse(Fps.manualStates("key_prefs_set_pkg_state_on").contains(Fps.MANUAL_ON));
    }
}
