/*
 * Checks, under PacingApplication, that a game on the frame-pacing list gets the pacing flag and
 * others don't. `find` returns the first rms request whose package tag ends in a colon and the
 * package, or null. `request` wraps it and fails if there is none. With the global mode at 90, the
 * paced game must carry flags 0x600 and rate 90, while the plain game carries only 0x400.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import host.Host;
import host.HostServices;
import host.RmsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** F12: a game on the frame-pacing list gets its request with the pacing flag. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PacingApplication.class)
public class FramePacingTest {

    private static RmsService.Request request(String pkg) {
        // Fails with the package name instead of returning null, so a missing request shows as a
        // clear assertion.
        RmsService.Request request = find(pkg);
        if (request == null) {
            throw new AssertionError("no request for " + pkg);
        }
        return request;
    }

    /** The request for pkg, or null. */
    private static RmsService.Request find(String pkg) {
        for (RmsService.Request request : HostServices.rms.requests()) {
            // Matching ":" plus the package as a suffix picks only the request for exactly that
            // package.
            if (request.packageName.endsWith(":" + pkg)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void listedGameIsPacedAndOthersAreNot() throws Exception {
        HostServices.rms.reset();
        // The 90 set here is the rate the paced request must carry.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "vivo_screen_refresh_rate_mode", 90);
        Fps.config("com_vivo_gw_namelist.xml", "<configs><localSettings version=\"{v}\">"
                + "<list name=\"key_frame_pacing_list\"><item name=\"com.tencent.tmgp.paced\" value=\"1\"/></list>"
                + "</localSettings></configs>");

        Fps.gameInFront("com.tencent.tmgp.paced", 11301, 4301);
        Fps.gameInFront("com.tencent.tmgp.plain", 11302, 4302);
        // 0x200: paced at the setting's rate; 0x400: 90 Hz and up
        assertTrue(Host.waitFor(() -> {
            RmsService.Request paced = find("com.tencent.tmgp.paced");
            RmsService.Request plain = find("com.tencent.tmgp.plain");
            // 0x600 is 0x200 | 0x400, so the paced game has both bits, while the plain game has
            // only 0x400 because the rate is 90.
            return paced != null && paced.flags == 0x600 && plain != null && plain.flags == 0x400 && paced.fps == 90;
        }));
        assertEquals(0x600, request("com.tencent.tmgp.paced").flags);
        assertEquals(0x400, request("com.tencent.tmgp.plain").flags);
        assertEquals(90, request("com.tencent.tmgp.paced").fps);
    }
}
