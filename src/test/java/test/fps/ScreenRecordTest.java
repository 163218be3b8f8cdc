package test.fps;

import static org.junit.Assert.assertEquals;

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

/** F5: screen recording and car projection hold their fixed rates while their setting names a pid. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        HostServices.rms.reset();
        Settings.Global.putInt(resolver, "vivo_screen_refresh_rate_mode", 120);
        Fps.config("com_vivo_gw_namelist.xml", "<configs><screenRecordFpsSettings version=\"{v}\">"
                + "<item mode=\"120\" reqFps=\"90\"/><item mode=\"60\" reqFps=\"60\"/>"
                + "</screenRecordFpsSettings></configs>");
    }

    @Test
    public void screenRecordingHoldsTheRateOfTheCurrentModeUntilItStops() {
        Settings.System.putInt(resolver, "vivo_screen_record_switch_setting", 4401);
        Host.idle();
        assertEquals(List.of("FixRate/screen_record@90"), Fps.requests("screen_record"));

        Settings.Global.putInt(resolver, "vivo_screen_refresh_rate_mode", 60);
        Host.idle();
        assertEquals(List.of("FixRate/screen_record@60"), Fps.requests("screen_record"));

        Settings.System.putInt(resolver, "vivo_screen_record_switch_setting", 0);
        Host.idle();
        assertEquals(Collections.emptyList(), Fps.requests("screen_record"));
    }

    @Test
    public void carProjectionHolds60AndDrops30AfterFiveSecondsWithoutInput() {
        Settings.System.putInt(resolver, "vivo_carlife_switch_setting", 4402);
        Host.idle();
        assertEquals(List.of("FixRate/Carlife@60"), Fps.requests("Carlife"));
        Fps.later(5100);
        assertEquals(List.of("FixRate/Carlife@60", "FixRate/CarlifeTouchTimeout@30"), Fps.requests("Carlife"));

        Settings.System.putInt(resolver, "vivo_carlife_switch_setting", 0);
        Host.idle();
        assertEquals(Collections.emptyList(), Fps.requests("Carlife"));
    }

    @Test
    public void carProjectionIsLeftToANewCarAppThatHandlesItItself() {
        PackageInfo car = new PackageInfo();
        car.packageName = "com.vivo.car.networking";
        car.setLongVersionCode(3020);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(car);
        Settings.System.putInt(resolver, "vivo_carlife_switch_setting", 4403);
        Host.idle();
        assertEquals(Collections.emptyList(), Fps.requests("Carlife"));
    }
}
