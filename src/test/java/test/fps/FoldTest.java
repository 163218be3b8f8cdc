/*
 * Checks that, under FoldableApplication, an unfold renews the request of the game in front. The
 * game comes to the front and gets one request. The test takes the single device-state callback
 * the program registered from the shadow's static field and reports an opened state to it. After
 * 1.1 s the request must be replaced: the token is different, but the text is still the same
 * "setting" request at 60.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.devicestate.DeviceState;
import android.hardware.devicestate.DeviceStateManager;

import host.Host;
import host.HostServices;
import host.RmsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDeviceStateManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** F3: on a foldable phone a fold or unfold re-evaluates the game's refresh-rate request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FoldableApplication.class)
public class FoldTest {

    @Test
    public void unfoldingRenewsTheRequestOfTheGameInFront() throws Exception {
        HostServices.rms.reset();
        Fps.gameInFront("com.tencent.tmgp.fold", 10201, 3201);
        // The wait ensures the first request exists before its token is recorded.
        assertTrue(Host.waitFor(() -> HostServices.rms.requests().size() == 1));
        List<RmsService.Request> before = HostServices.rms.requests();
        assertEquals(1, before.size());

        // the device-state service reports the open state to the callback the program registered
        List<DeviceStateManager.DeviceStateCallback> callbacks =
                ReflectionHelpers.getStaticField(ShadowDeviceStateManager.class, "callbacks");
        // Exactly one callback must be registered, so index 0 is the program's.
        assertEquals(1, callbacks.size());
        callbacks.get(0).onDeviceStateChanged(new DeviceState(new DeviceState.Configuration.Builder(1, "OPENED").build()));
        // The re-evaluation is not immediate, so 1100 ms of fake time passes.
        Fps.later(1100);
        assertTrue(Host.waitFor(() -> {
            List<RmsService.Request> now = HostServices.rms.requests();
            // A different token shows that the request was made anew rather than kept.
            return now.size() == 1 && now.get(0).token != before.get(0).token;
        }));

        List<RmsService.Request> after = HostServices.rms.requests();
        assertEquals(1, after.size());
        assertNotEquals(before.get(0).token, after.get(0).token);
        assertEquals("AppRequest/setting:com.tencent.tmgp.fold@60", after.get(0).toString());
    }
}
