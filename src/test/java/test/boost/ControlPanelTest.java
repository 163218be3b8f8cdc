package test.boost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vivo.garlavex.common.ArgPack;

import host.Host;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 13: control panel texture settings saved to and read from qt.cfg (MTK), per-app VRS mode. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {
    private static final File DIR = new File("/data/system/mcd");
    private static final File CFG = new File(DIR, "qt.cfg");

    @BeforeClass
    public static void device() {
        Boosts.device("mtk", "MTK6983");
    }

    @After
    public void cleanUp() {
        ShadowBinder.reset();
        CFG.delete();
        DIR.delete();
        // /data/system too, when the test made it (delete() leaves a directory that is not empty).
        DIR.getParentFile().delete();
    }

    private static String cfg() throws Exception {
        return new String(Files.readAllBytes(CFG.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** Whether qt.cfg can be read and holds that text. */
    private static boolean cfgHas(String text) {
        try {
            return cfg().contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    /** control_panel as a caller of that uid sends it. */
    private static Object controlPanel(int uid, Object... args) throws Exception {
        ShadowBinder.setCallingUid(uid);
        try {
            ArgPack reply = Host.execute("control_panel", args);
            Host.idle();
            return reply == null ? null : reply.get(0);
        } finally {
            ShadowBinder.reset();
        }
    }

    @Test
    public void gameCubeSavesAndReadsTextureSettingsAndVrsMode() throws Exception {
        Host.installPackage("com.vivo.gamecube", 10641);
        Host.installPackage("com.h6.panel", 10642);
        Host.installPackage("com.h6.stranger", 10643);
        Host.installPackage("com.h6.other", 10644);
        // A saved file with an entry of a package no longer installed: the load drops it.
        // A short entry of an installed package is skipped; the entries around it still load.
        DIR.mkdirs();
        Files.write(CFG.toPath(), ("[CUSTOMIZE_FILTER]\ncom.h6.gone=\"4 1 -1.0 1.0\"\n"
                + "com.h6.other=\"2 0\"\n"
                + "com.h6.panel=\"2 0 -1.0 1.0\"\n").getBytes(StandardCharsets.ISO_8859_1));

        Boosts.namelist("<localSettings version=\"{v}\">"
                + "<list name=\"key_control_panel_list\"><item name=\"*\" value=\"1\"/></list>"
                + "<list name=\"key_control_zendetix_list\"><item name=\"com.h6.panel\" value=\"1\"/></list>"
                + "</localSettings>");
        Boosts.later(600);
        // The load saves the file again, without the entry of the package that is gone.
        Boosts.until(() -> cfgHas("com.h6.panel=") && !cfgHas("com.h6.gone"));
        assertFalse(cfg(), cfg().contains("com.h6.gone"));
        assertTrue(cfg(), cfg().contains("com.h6.panel=\"2 0 -1.0 1.0\""));
        assertArrayEquals(new String[] {"2", "0", "2.0", "1"}, (String[]) controlPanel(10641, "com.h6.panel"));

        assertEquals(Boolean.TRUE, controlPanel(10641, "com.h6.panel", "8", "1", "0.5"));
        Boosts.later(600);
        Host.waitFor(() -> cfgHas("com.h6.panel=\"8 1 -0.25 0.25\""));
        assertTrue(cfg(), cfg().contains("com.h6.panel=\"8 1 -0.25 0.25\""));
        assertArrayEquals(new String[] {"8", "1", "0.5", "1"}, (String[]) controlPanel(10641, "com.h6.panel"));

        // Only the game cube may save.
        assertEquals(Boolean.FALSE, controlPanel(10643, "com.h6.panel", "4", "1", "0.5"));
        assertEquals(Boolean.FALSE, controlPanel(10641, "com.h6.panel", "17", "1", "0.5"));

        assertEquals(Boolean.TRUE, controlPanel(10641, "com.h6.panel", "2"));
        assertEquals("2", ((String[]) controlPanel(10641, "com.h6.panel"))[3]);
        assertEquals(Boolean.FALSE, controlPanel(10641, "com.h6.stranger", "2"));
    }
}
