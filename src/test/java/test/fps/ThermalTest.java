package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemProperties;
import android.provider.Settings;

import host.Host;
import host.HostServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** F17: the thermal cap of a listed game follows the board temperature. */
@RunWith(RobolectricTestRunner.class)
public class ThermalTest {
    private static final String GAME = "com.tencent.tmgp.hot";

    @Before
    public void setUp() throws Exception {
        HostServices.rms.reset();
        Fps.boardTemperature(30);
        Fps.config("com_vivo_gw_namelist.xml", "<configs><thermalSettings version=\"{v}\">"
                + "<entry name=\"" + GAME + "\" source=\"0\"><list appFps=\"*\">"
                + "<item temp=\"40\" reqFps=\"90\"/><item temp=\"45\" reqFps=\"60\"/>"
                + "</list></entry></thermalSettings></configs>");
    }

    private static List<String> thermal() {
        return Fps.requests("Thermal:");
    }

    @Test
    public void hotterBoardLowersTheRateStepByStepAndCoolingLiftsIt() throws Exception {
        Fps.gameInFront(GAME, 11001, 4001);
        assertEquals(Collections.emptyList(), thermal());

        Fps.boardTemperature(42);
        Fps.later(5100);
        assertEquals(List.of("Power/Thermal:" + GAME + "/42.000000@90"), thermal());

        // still rising: the next rule applies
        Fps.boardTemperature(47);
        Fps.later(5100);
        assertEquals(List.of("Power/Thermal:" + GAME + "/47.000000@60"), thermal());

        // cooled well below the active rule: the cap goes
        Fps.boardTemperature(35);
        Fps.later(5100);
        assertEquals(Collections.emptyList(), thermal());
    }

    /** F13: the power settings and the charger set the thermal mode that picks the rules. */
    @Test
    public void powerStatePicksTheRulesOfItsMode() throws Exception {
        String game = "com.tencent.tmgp.mode";
        Fps.config("com_vivo_gw_namelist.xml", "<configs><thermalSettings version=\"{v}\">"
                + "<entry name=\"" + game + "\" source=\"0\"><list appFps=\"*\">"
                + "<item temp=\"30\" reqFps=\"60\" mode=\"4\"/><item temp=\"30\" reqFps=\"90\" mode=\"2\"/>"
                + "</list></entry></thermalSettings></configs>");
        Fps.boardTemperature(35);
        Fps.gameInFront(game, 11002, 4002);
        assertEquals(Collections.emptyList(), thermal());

        // super mode ("4")
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(resolver, "power_save_type_performance", 1);
        Host.idle();
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) { if (item.tag.contains("Thermal") || item.tag.contains("UserFps")) System.out.println("LOG " + item.tag + " " + item.msg); }
        assertEquals(List.of("Power/Thermal:" + game + "/35.000000@60"), thermal());
        Settings.System.putInt(resolver, "power_save_type_performance", 0);
        Host.idle();
        assertEquals(Collections.emptyList(), thermal());

        // on the AC charger below 90 % ("2"), seen at the next poll
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra("engine", 1);
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        Fps.later(5100);
        assertEquals(List.of("Power/Thermal:" + game + "/35.000000@90"), thermal());
    }

    @Test
    public void dumpListsTheRulesOfEachPackage() throws Exception {
        SystemProperties.set("persist.rms.allow_dump", "true");
        String dump = Host.dump("--thermal-config");
        assertTrue(dump, dump.startsWith("ThermalConfig:\n  #" + GAME + ":\n"));
        assertTrue(dump, dump.contains("appFps=*, source=0, temp=40.00,delta=2.00,reqFps=90,mode=*"));
        assertTrue(dump, dump.contains("appFps=*, source=0, temp=45.00,delta=2.00,reqFps=60,mode=*"));
    }
}
