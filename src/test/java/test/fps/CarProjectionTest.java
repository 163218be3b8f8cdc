/*
 * Tests the car-projection rate requests that follow the projection switch setting in
 * Settings.System. Writing a pid there makes a fixed 60 request. After more than five seconds
 * without input, a 30 request is added alongside it. Writing 0 removes both. With a car app
 * package of version code 3020 installed, the same setting yields no request.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import host.Host;
import host.HostServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.List;

/** F5: car projection holds its fixed rates while its setting names a pid. */
@RunWith(RobolectricTestRunner.class)
public class CarProjectionTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Resetting rms keeps requests from earlier tests out of the checks.
        HostServices.rms.reset();
    }

    @Test
    public void carProjectionHolds60AndDrops30AfterFiveSecondsWithoutInput() throws Exception {
        // 4402 is the pid the setting names.
        Settings.System.putInt(resolver, "vivo_carlife_switch_setting", 4402);
        assertTrue(Host.waitFor(() -> List.of("FixRate/Carlife@60").equals(Fps.requests("Carlife"))));
        assertEquals(List.of("FixRate/Carlife@60"), Fps.requests("Carlife"));
        // 5100 ms passes the five-second input timeout without any touch.
        Fps.later(5100);
        // The timeout request is added next to the 60 request rather than replacing it.
        assertTrue(Host.waitFor(() -> List.of("FixRate/Carlife@60", "FixRate/CarlifeTouchTimeout@30").equals(Fps.requests("Carlife"))));
        assertEquals(List.of("FixRate/Carlife@60", "FixRate/CarlifeTouchTimeout@30"), Fps.requests("Carlife"));

        // A value of 0 names no pid, so both fixed requests must go.
        Settings.System.putInt(resolver, "vivo_carlife_switch_setting", 0);
        assertTrue(Host.waitFor(() -> Fps.requests("Carlife").isEmpty()));
        assertEquals(Collections.emptyList(), Fps.requests("Carlife"));
    }

    @Test
    public void carProjectionIsLeftToANewCarAppThatHandlesItItself() {
        PackageInfo car = new PackageInfo();
        car.packageName = "com.vivo.car.networking";
        car.setLongVersionCode(3020);
        // The package is installed through the Robolectric package manager shadow, so the program
        // sees it when the setting changes.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(car);
        Settings.System.putInt(resolver, "vivo_carlife_switch_setting", 4403);
        // Idle runs all pending work, so the empty result below is final rather than merely early.
        Host.idle();
        assertEquals(Collections.emptyList(), Fps.requests("Carlife"));
    }
}
