/*
 * Checks the reply shapes of info_provide, game_space, vsync_imd and control_panel, and the
 * handling of notify_game_hang, against name lists and a hang config loaded in each test. Each
 * answer is the first element of the ArgPack from Host.execute, cast to the array type its id
 * returns, or null where an id has nothing to answer. The control panel test creates a config file
 * and deletes it in finally. The hang test counts recorded policy events and daemon commands
 * through two helpers.
 */
package test.binder;

import com.vivo.garlavex.common.ArgPack;

import app.device.DeviceInfo;
import app.welvanex.WelvaNexManager;
import host.Host;

import com.vivo.services.daemon.VivoDmServiceProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import vivo.app.epm.ExceptionPolicyManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The keys of garlavex_server that answer the game space and control panel, and the hang report. */
@RunWith(RobolectricTestRunner.class)
public class InfoKeysTest {

    /**
     * Clears the uid the control panel test sets, so it cannot carry into later tests.
     */
    @After
    public void resetIdentity() {
        ShadowBinder.reset();
    }

    @Test
    public void infoProvideAndGameSpaceAnswerEachIdInItsShape() throws Exception {
        BinderTestSupport.loadNameList("<list name=\"key_supported_private_fps_game\">"
                + "<item name=\"com.example.rates\" value=\"60|120\"/></list>"
                + "<list name=\"key_control_zendetix_list\"><item name=\"com.example.vrs1|com.example.vrs2\" value=\"1\"/></list>");

        // Id 1 answers an ArgPack holding only -1.
        assertEquals("[-1]", Arrays.toString(((ArgPack) Host.execute("info_provide", 1).get(0)).getObjects()));
        // Id 2 gives three ints: a value in 0..100, a positive value and the current temperature
        // level.
        int[] power = (int[]) Host.execute("info_provide", 2).get(0);
        assertEquals(3, power.length);
        assertTrue(power[0] >= 0 && power[0] <= 100);
        assertTrue(power[1] > 0);
        assertEquals(DeviceInfo.getTemperatureLevel(), power[2]);
        // Id 3 gives the game name and its rates as two strings. Id 5 splits the pipe-joined names
        // into separate packages, compared as a set so their order does not matter.
        assertArrayEquals(new String[] {"com.example.rates", "60|120"}, (String[]) Host.execute("info_provide", 3).get(0));
        assertNull(Host.execute("info_provide", 4).get(0));
        assertEquals(new HashSet<>(Arrays.asList("com.example.vrs1", "com.example.vrs2")),
                new HashSet<>(Arrays.asList((String[]) Host.execute("info_provide", 5).get(0))));
        assertNull(Host.execute("info_provide", 6).get(0));

        // game_space 0 gives four ints: 0, a value in 0..100, an unchecked third value and the
        // temperature level.
        int[] combined = (int[]) Host.execute("game_space", 0).get(0);
        assertEquals(4, combined.length);
        assertEquals(0, combined[0]);
        assertTrue(combined[1] >= 0 && combined[1] <= 100);
        assertEquals(DeviceInfo.getTemperatureLevel(), combined[3]);
        assertNull(Host.execute("game_space", 1).get(0));
    }

    @Test
    public void vsyncImdAnswersTheConfiguredGames() throws Exception {
        // Before the list is loaded the key answers null; afterwards it gives the pipe-split
        // package names of the item that is not "enabled".
        assertNull(Host.execute("vsync_imd").get(0));
        BinderTestSupport.loadNameList("<list name=\"key_vsync_imd_settings\">"
                + "<item name=\"enabled\" value=\"1\"/>"
                + "<item name=\"com.example.imd1|com.example.imd2\" value=\"60|120\"/></list>");

        String[] games = (String[]) Host.execute("vsync_imd").get(0);
        assertEquals(new HashSet<>(Arrays.asList("com.example.imd1", "com.example.imd2")), new HashSet<>(Arrays.asList(games)));
    }

    @Test
    public void controlPanelGetsSavesAndSetsTheVrsMode() throws Exception {
        File dir = new File("/data/system/mcd");
        File config = new File(dir, "qt.cfg");
        // created records what was made, so finally deletes only that.
        List<File> created = BinderTestSupport.createFile(config);
        try {
            Host.installPackage("com.vivo.gamecube", 10801);
            Host.installPackage("com.example.panel", 10802);
            BinderTestSupport.loadNameList("<list name=\"key_control_panel_list\"><item name=\"*\" value=\"1\"/></list>"
                    + "<list name=\"key_control_zendetix_list\"><item name=\"com.example.panel\" value=\"0\"/></list>");

            // Before any save, the three saved values are null and the last string is the
            // package's value from key_control_zendetix_list.
            assertArrayEquals(new String[] {null, null, null, "0"}, (String[]) Host.execute("control_panel", "com.example.panel").get(0));
            // Setting mode "1" succeeds for the package on the zendetix list and fails for one
            // that is not on it.
            assertEquals(Boolean.TRUE, Host.execute("control_panel", "com.example.panel", "1").get(0));
            assertEquals(Boolean.FALSE, Host.execute("control_panel", "com.example.unlisted", "1").get(0));

            // only the game cube may save, and only valid values
            ShadowBinder.setCallingUid(10802);
            // Uid 10802 is not the game cube's uid, so its save fails even with values that
            // succeed for uid 10801; for the game cube, a first value of 17 is refused.
            assertEquals(Boolean.FALSE, Host.execute("control_panel", "com.example.panel", "8", "1", "0.5").get(0));
            ShadowBinder.setCallingUid(10801);
            assertEquals(Boolean.FALSE, Host.execute("control_panel", "com.example.panel", "17", "1", "0.5").get(0));
            assertEquals(Boolean.TRUE, Host.execute("control_panel", "com.example.panel", "8", "1", "0.5").get(0));
            ShadowBinder.reset();

            // Saved values come back in order, with the last value now "1". The file stores 8, 1
            // and 0.5 written as -0.25 and 0.25.
            assertArrayEquals(new String[] {"8", "1", "0.5", "1"}, (String[]) Host.execute("control_panel", "com.example.panel").get(0));
            assertTrue(Host.waitFor(() -> BinderTestSupport.readText(config).contains("com.example.panel=\"8 1 -0.25 0.25\"")));
        } finally {
            BinderTestSupport.delete(created);
        }
    }

    @Test
    public void gameHangRunsThePoliciesOfTheLoadedHangConfigAndReportsIt() throws Exception {
        // Both policies have times 2: the type 2 policy applies in any scene, and the type 1
        // policy applies only to scene 5.
        String xml = "<hang version=\"1\"><model name=\"common\"><game name=\"com.example.hung\">"
                + "<policy type=\"2\" times=\"2\" scene=\"*\" cmd=\"echo hung twice\"/>"
                + "<policy type=\"1\" times=\"2\" scene=\"5\" cmd=\"echo other scene\"/>"
                + "</game></model></hang>";
        // Loads the config as though read from that file; clearCommands then drops earlier daemon
        // commands so ranCommand sees only this test's.
        WelvaNexManager.getInstance().onConfigLoaded("com_vivo_gw_hang.xml", 0,
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        VivoDmServiceProxy.clearCommands();

        Host.execute("notify_game_hang", "com.example.hung", "SurfaceView");
        assertTrue(Host.waitFor(() -> hangReports("com.example.hung") == 1));
        // One hang is reported, but the policy with times 2 has not run yet.
        assertFalse(ranCommand("echo hung twice"));

        // The call that passes 2 triggers the times-2 policy and a second hang report.
        Host.execute("notify_game_hang", "com.example.hung", "SurfaceView", 2);
        assertTrue(Host.waitFor(() -> ranCommand("echo hung twice")));
        Host.waitFor(() -> hangReports("com.example.hung") == 2);
        assertEquals(2, hangReports("com.example.hung"));
        // The scene-5 policy does not run for these calls.
        assertFalse(ranCommand("echo other scene"));
    }

    /**
     * Returns true if any command sent to the daemon contains the given text.
     */
    private static boolean ranCommand(String command) {
        for (String received : VivoDmServiceProxy.commands()) {
            if (received.contains(command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts recorded events with id 2005 whose pkName is the package; these are the hang reports
     * the test waits on.
     */
    private static int hangReports(String pkg) {
        int n = 0;
        for (ExceptionPolicyManager.Event event : ExceptionPolicyManager.getInstance().getEvents()) {
            if (event.eventId == 2005 && pkg.equals(event.values.getAsString("pkName"))) {
                n++;
            }
        }
        return n;
    }
}
