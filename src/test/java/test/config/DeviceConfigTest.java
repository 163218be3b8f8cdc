/*
 * Checks the normal, app-preview and QEGA config files, each applied only for the device set in
 * ConfigDevice. Device properties are set and the QEGA directory is made once, before the program
 * reads them at start. Each test delivers one resource through ConfigArchive.deliver and polls for
 * its effect: properties and command output files, an RMS bundle, or the QEGA rules file. Cleanup
 * removes the saved archive and the test's output directory after each test, and the QEGA
 * directory after the class only if the class created it.
 */
package test.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemProperties;

import host.Host;
import host.HostServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 3, 5 and 6: the normal, app-preview and QEGA files, each applied for this device only. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {
    /** The vendor's QEGA directory; the program looks for it once, at start. */
    private static final File QEGA_DIR = new File("/data/vendor/qega");
    private static final File QEGA_FILE = new File(QEGA_DIR, "QEGA_Config.txt");
    /**
     * True only when mkdirs created the directory here; false when it already existed, so cleanup
     * leaves it alone.
     */
    private static boolean madeQegaDir;
    /**
     * Set only by the normal-config test. JUnit makes a new instance per test, so it is null in
     * the others.
     */
    private File out;

    @BeforeClass
    public static void device() {
        ConfigDevice.set();
        madeQegaDir = QEGA_DIR.mkdirs();
    }

    @AfterClass
    public static void removeQega() {
        if (madeQegaDir) {
            // Removes the tree, then any parent directories left empty, stopping at the first one
            // that is not empty.
            ConfigArchive.deleteTree(QEGA_DIR);
            ConfigArchive.removeEmpty(QEGA_DIR.getParentFile());
        }
    }

    @After
    public void cleanUp() {
        ConfigArchive.removeSaved();
        if (out != null) {
            ConfigArchive.deleteTree(out);
        }
    }

    @Test
    public void normalConfigRunsItsCommandsAndSetsItsPropertiesForThisDevice() throws Exception {
        out = Files.createTempDirectory("h3normal").toFile();
        // The resource's @OUT@ becomes this directory, so its commands write files the test can
        // look for.
        new ConfigArchive(1).addResource("com_vivo_gw_normal_config.xml", 1, "com_vivo_gw_normal_config.xml", out).deliver();

        assertTrue(Host.waitFor(() -> "on".equals(SystemProperties.get("persist.sys.h3.normal"))));
        // The property meant for another device stays unset, which reads as an empty string.
        assertEquals("", SystemProperties.get("persist.sys.h3.other"));
        assertTrue(Host.waitFor(() -> new File(out, "cmd_platform").exists()));
        // Checked once cmd_platform exists: by then the other platform's command has not produced
        // its file.
        assertFalse(new File(out, "cmd_other_platform").exists());
    }

    @Test
    public void appPreviewReachesRmsAsPreviewConfigs() throws Exception {
        // Clears bundles RMS recorded earlier, so get(0) below is this delivery's bundle.
        HostServices.rms.reset();
        new ConfigArchive(1).addResource("com_vivo_gw_app_preview.xml", 1, "com_vivo_gw_app_preview.xml").deliver();

        assertTrue(Host.waitFor(() -> !HostServices.rms.bundles("key_preview_configs").isEmpty()));
        Bundle bundle = HostServices.rms.bundles("key_preview_configs").get(0);
        JSONObject preview = new JSONObject(bundle.getString("key_preview_setting"));
        // Exactly two packages, each with the value the resource gives it for this device.
        assertEquals(2, preview.length());
        assertEquals(1, preview.getInt("com.h3.first"));
        assertEquals(3, preview.getInt("com.h3.shared"));
    }

    @Test
    public void qegaConfigWritesTheRulesOfThisModel() throws Exception {
        new ConfigArchive(1).addResource("qega_config.xml", 1, "qega_config.xml").deliver();

        // The expected file is two header lines and one rule line, the one for this model.
        String rules = "#vivoExtraInfo version:3\n#GameID GameApk MaxTemperature MaxCurrent AvgCurrent\n"
                + "7 com.h3.qega 45 3200 1600\n";
        // The length check skips the empty file. text returns null on a read error, which never
        // equals rules, so polling continues.
        assertTrue(Host.waitFor(() -> QEGA_FILE.length() > 0 && rules.equals(text(QEGA_FILE))));
        assertEquals(rules, new String(Files.readAllBytes(QEGA_FILE.toPath()), StandardCharsets.UTF_8));
    }

    /** The file's text, or null while it can't be read. */
    private static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
