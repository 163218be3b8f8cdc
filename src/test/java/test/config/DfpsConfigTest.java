/*
 * Delivers the dfps control file in a config archive, then drives a game process over a resmon
 * socket and checks the rate and on/off flag that PEM receives under call code 7. The second test
 * delivers a model that lists no packages, twice, then proves the config loader still runs by
 * waiting for a probe on a file delivered after it. The device identity is set once for the class,
 * and each test's saved archive is removed afterwards so it is not applied again in the next test.
 */
package test.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import app.game.GameSceneManager;

import host.Host;
import host.HostServices;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Job 4: with the dfps file applied, a game reporting a configured rate and quality makes PEM set it. */
@RunWith(RobolectricTestRunner.class)
public class DfpsConfigTest {
    /**
     * Installed under uid 10401 and also the last field of each expected PEM setting, so the
     * setting must name this package.
     */
    private static final String GAME = "com.tencent.tmgp.cf";

    @BeforeClass
    public static void device() {
        // Runs once before any test, so every archive in this class is read as coming from the
        // same device.
        ConfigDevice.set();
    }

    @After
    public void removeArchive() {
        // Without this, a saved archive from one test could be applied again when the next test
        // starts.
        ConfigArchive.removeSaved();
    }

    @Test
    public void configuredRateAndQualityOfAGameAreSentToPem() throws Exception {
        new ConfigArchive(1).addResource("com_vivo_gw_dfps_control.xml", 1, "com_vivo_gw_dfps_control.xml").deliver();
        // The uid given here matches the uid the socket connects as, which lets the program tie
        // pid 4401 to this package.
        Host.installPackage(GAME, 10401);
        try (Socket game = Host.connect("resmon", 4401, 10401)) {
            assertTrue(Host.waitFor(() -> GameSceneManager.getInstance().isGameProcessRunning(4401)));
            OutputStream toApp = game.getOutputStream();
            // After the key-12 message, sending 60 and then 90 must leave exactly one recorded PEM
            // call, and that call carries 90, so the 60 alone records nothing here.
            toApp.write("{\"12\":\"2\"}".getBytes(StandardCharsets.UTF_8));
            toApp.write("{\"11\":\"60\"}".getBytes(StandardCharsets.UTF_8));
            toApp.write("{\"11\":\"90\"}".getBytes(StandardCharsets.UTF_8));
            // calls(7) returns the recorded PEM calls with code 7, and waitFor polls until there
            // is exactly one.
            assertTrue(Host.waitFor(() -> HostServices.pem.calls(7).size() == 1));
            assertEquals("90 1 " + GAME, gameSetting(HostServices.pem.calls(7).get(0)));

            // Falling back to 60 after 90 yields a second call with flag 0 and interval 60, not a
            // new rate with flag 1.
            toApp.write("{\"11\":\"60\"}".getBytes(StandardCharsets.UTF_8));
            assertTrue(Host.waitFor(() -> HostServices.pem.calls(7).size() == 2));
            assertEquals("60 0 " + GAME, gameSetting(HostServices.pem.calls(7).get(1)));
        }
    }

    @Test
    public void modelWithoutPackagesLeavesTheConfigLoaderRunning() throws Exception {
        // Archives 1 and 2 carry the same packageless model at section versions 1 and 2, so the
        // file is read twice.
        new ConfigArchive(1).addResource("com_vivo_gw_dfps_control.xml", 1, "dfps_model_without_packages.xml").deliver();
        new ConfigArchive(2).addResource("com_vivo_gw_dfps_control.xml", 2, "dfps_model_without_packages.xml").deliver();

        ConfigArchiveTest.Probe probe = new ConfigArchiveTest.Probe();
        // Registered before archive 3 is delivered, so the probe cannot miss the apply of
        // h3_after.xml.
        app.config.ConfigManager.getInstance().register("h3_after.xml", probe);
        // Archive 3 repeats the dfps section at version 2 beside h3_after.xml, so the probe fires
        // only if the loader gets past the dfps file.
        new ConfigArchive(3).addResource("com_vivo_gw_dfps_control.xml", 2, "dfps_model_without_packages.xml")
                .add("h3_after.xml", 1, "after").deliver();
        assertTrue(probe.await(1));
    }

    /** PEM's game-setting call (sub-code 132): interval, on/off, package. */
    private static String gameSetting(Parcel call) {
        // Reads the fields in parcel order: code 132, interval, package and then the flag, but
        // returns the flag before the package; for example 132, 90, package, 1 gives "90 1
        // package".
        assertEquals(132, call.readInt());
        int interval = call.readInt();
        String pkg = call.readString();
        return interval + " " + call.readInt() + " " + pkg;
    }
}
