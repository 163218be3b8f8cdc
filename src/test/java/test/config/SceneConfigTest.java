/*
 * Covers the scene-control, hang and thermal files. Each test delivers an archive and then checks
 * an effect of it: the perf_game_list system setting, Host.dump output once dumping is allowed,
 * marker files written into a temp directory, or thermal rules in a dump. Two tests feed unusual
 * input and then prove the loader still runs by waiting for a probe on h3_after.xml delivered in a
 * later archive. The temp directory is set only by the hang test and is deleted in cleanUp with
 * the saved archive.
 */
package test.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.provider.Settings;

import host.Host;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

/** Job 8: the scene-control, hang and thermal files reach GameSceneManager, WelvaNexManager and ThermalFpsAdjuster2. */
@RunWith(RobolectricTestRunner.class)
public class SceneConfigTest {
    /**
     * Set only by the hang test; it stays null elsewhere, so cleanUp skips the tree delete.
     */
    private File out;

    @BeforeClass
    public static void device() {
        ConfigDevice.set();
    }

    @After
    public void cleanUp() {
        ConfigArchive.removeSaved();
        if (out != null) {
            ConfigArchive.deleteTree(out);
        }
    }

    @Test
    public void sceneControlGivesGameSceneManagerTheSubscenesOfThisDevice() throws Exception {
        new ConfigArchive(1).addResource("com_vivo_gw_control.xml", 1, "com_vivo_gw_control.xml").deliver();
        // Expected as the packages joined by ':' with a trailing ':', in the order the file lists
        // them.
        assertTrue(Host.waitFor(() -> "com.h3.platformgame:com.h3.shooter:com.h3.racer:".equals(Settings.System.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), "perf_game_list"))));

        // Dump output is only checked after persist.rms.allow_dump is set to "true".
        SystemProperties.set("persist.rms.allow_dump", "true");
        String racer = Host.dump("--gw-control", "com.h3.racer");
        assertTrue(racer, racer.contains("pkg=com.h3.racer, isGame=true"));
        assertTrue(racer, racer.contains("subscene sceneName=0_60"));
        // A package the file does not list dumps with no pkg= entry at all.
        assertFalse(Host.dump("--gw-control", "com.h3.elsewhere").contains("pkg="));
    }

    @Test
    public void joinedPackagesSplitAlsoBesideASceneWithoutPackageName() throws Exception {
        // Inserts a scene that has no packageName just before the joined shooter entry; the game
        // list must still come out in full, so the split still runs beside it.
        String control = ConfigArchive.resource("com_vivo_gw_control.xml").replace(
                "<scene packageName=\"com.h3.shooter|", "<scene isGame=\"true\"/>\n        <scene packageName=\"com.h3.shooter|");
        new ConfigArchive(1).add("com_vivo_gw_control.xml", 1, control).deliver();
        assertTrue(Host.waitFor(() -> "com.h3.platformgame:com.h3.shooter:com.h3.racer:".equals(Settings.System.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), "perf_game_list"))));
    }

    @Test
    public void hangConfigGivesWelvaNexThePoliciesOfThisDevice() throws Exception {
        out = Files.createTempDirectory("h3hang").toFile();
        // out is passed as the fourth argument to addResource, and hang_device is then looked for
        // in that directory.
        new ConfigArchive(1).addResource("com_vivo_gw_hang.xml", 1, "com_vivo_gw_hang.xml", out).deliver();

        Host.execute("notify_game_hang", "com.h3.hang", "SurfaceView - com.h3.hang");
        assertTrue(Host.waitFor(() -> new File(out, "hang_device").exists()));
        // Only hang_device may appear; hang_common and hang_twice must stay absent.
        assertFalse(new File(out, "hang_common").exists());
        assertFalse(new File(out, "hang_twice").exists());
    }

    @Test
    public void thermalRulesReachThermalFpsAdjuster() throws Exception {
        new ConfigArchive(1).addResource("com_vivo_gw_temperature_memc.xml", 1, "com_vivo_gw_temperature_memc.xml").deliver();
        SystemProperties.set("persist.rms.allow_dump", "true");
        // thermalDump returns "" on any exception, so a dump that fails before the rules load
        // counts as not ready yet instead of ending the wait.
        assertTrue(Host.waitFor(() -> thermalDump().contains("#com.h3.warm:")));

        String dump = thermalDump();
        assertTrue(dump, dump.contains("appFps=60, source=2, temp=45.00,delta=5.00,reqFps=45,mode=game,flags=0x1"));
        // The continuous item spreads 60..30 fps over 40..50 degrees in steps of 10 fps.
        assertTrue(dump, Pattern.compile("temp=47\\.00,delta=[-0-9.]+,reqFps=40,mode=burst").matcher(dump).find());
        assertTrue(dump, Pattern.compile("temp=50\\.00,delta=[-0-9.]+,reqFps=30,mode=burst").matcher(dump).find());
        // No rule is made at 30 degrees, below the 40-degree start of the range.
        assertFalse(dump, dump.contains("temp=30.00"));
    }

    @Test
    public void thermalItemWithZeroDeltaFpsLeavesTheConfigLoaderRunning() throws Exception {
        // deltaFps 0 is set, and the version attribute inside the file goes to 2, while the
        // section version passed to add stays 1.
        String thermal = ConfigArchive.resource("com_vivo_gw_temperature_memc.xml")
                .replace("deltaFps=\"10\"", "deltaFps=\"0\"").replace("version=\"1\"", "version=\"2\"");
        ConfigArchive archive = new ConfigArchive(1).add("com_vivo_gw_temperature_memc.xml", 1, thermal);
        // The archive is placed and its write-close event is sent as two steps, so the test can
        // poll applied() itself.
        archive.place();
        ConfigArchive.closeWriteEvent();
        // Polled without Host.idle(), which would wait for ever on a config thread that never idles.
        for (long end = System.currentTimeMillis() + Host.WAIT_MS; !archive.applied() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(archive.applied());

        ConfigArchiveTest.Probe probe = new ConfigArchiveTest.Probe();
        app.config.ConfigManager.getInstance().register("h3_after.xml", probe);
        // Archive 2 repeats the zero-delta file beside h3_after.xml, so the probe fires only if
        // the loader moved past that item.
        new ConfigArchive(2).add("com_vivo_gw_temperature_memc.xml", 1, thermal).add("h3_after.xml", 1, "after").deliver();
        assertTrue(probe.await(1));
    }

    /**
     * Swallows any exception and returns "", so callers' contains checks read false instead of
     * throwing.
     */
    private static String thermalDump() {
        try {
            return Host.dump("--thermal-config");
        } catch (Exception e) {
            return "";
        }
    }
}
