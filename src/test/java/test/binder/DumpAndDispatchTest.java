/*
 * Drives the server through Host in three ways: dump arguments that print state, config loading
 * that feeds those dumps, and execute calls whose replies show how mistaken keys or arguments are
 * answered. Each test starts with the dump gate open, so a test that needs it closed sets the
 * property back itself.
 */
package test.binder;

import android.os.Build;
import android.os.SystemProperties;

import com.vivo.garlavex.common.ArgPack;

import app.game.GameSceneManager;
import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** dumpsys garlavex_server and the dispatch rules every execute key goes through. */
@RunWith(RobolectricTestRunner.class)
public class DumpAndDispatchTest {

    @Before
    public void allowDump() {
        // Without this every dump would come back empty, as dumpAnswersOnlyWhileAllowed shows.
        SystemProperties.set("persist.rms.allow_dump", "true");
    }

    @Test
    public void dumpAnswersOnlyWhileAllowed() throws Exception {
        assertEquals("SupportedFps[60, 90, 120]\n", Host.dump("--refresh-rate"));
        SystemProperties.set("persist.rms.allow_dump", "false");
        assertEquals("", Host.dump("--refresh-rate"));
    }

    @Test
    public void thermalConfigListsTheLoadedRules() throws Exception {
        // One thermal entry for com.example.hot, with a list for appFps 60 and one item (temp
        // 4500, delta 500, reqFps 45); the dump must show the package and that reqFps.
        BinderTestSupport.loadNameListSection("thermalSettings", "<entry name=\"com.example.hot\" source=\"1\">"
                + "<list appFps=\"60\"><item temp=\"4500\" delta=\"500\" reqFps=\"45\"/></list></entry>");

        String dump = Host.dump("--thermal-config");
        assertTrue(dump.startsWith("ThermalConfig:\n"));
        assertTrue(dump.contains("#com.example.hot:"));
        assertTrue(dump.contains("reqFps=45"));
    }

    @Test
    public void gwControlListsTheScenesOfAllOrOnePackage() throws Exception {
        // The model element is named after Build.MODEL of the test device. It holds two game
        // scenes whose subscene modes differ, which tells them apart in the filtered dump.
        String xml = "<gwcontrol version=\"1\"><model name=\"" + Build.MODEL + "\">"
                + "<scene packageName=\"com.example.scene1\" isGame=\"true\"><subscene mode=\"a\"/></scene>"
                + "<scene packageName=\"com.example.scene2\" isGame=\"true\"><subscene mode=\"b\"/></scene>"
                + "</model></gwcontrol>";
        GameSceneManager.getInstance().onConfigLoaded("com_vivo_gw_control.xml", 0,
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The manager parses the file on its own thread.
        Host.waitFor(() -> dumpText("--gw-control").contains("#pkg=com.example.scene2"));

        String all = Host.dump("--gw-control");
        assertTrue(all.startsWith("gw-control:\n"));
        assertTrue(all.contains("#pkg=com.example.scene1"));
        assertTrue(all.contains("#pkg=com.example.scene2"));
        // An extra package argument limits the listing to that package's scenes, which the absent
        // scene1 and the mode b confirm.
        String one = Host.dump("--gw-control", "com.example.scene2");
        assertFalse(one.contains("com.example.scene1"));
        assertTrue(one.contains("#pkg=com.example.scene2"));
        assertTrue(one.contains("mode=b,"));
    }

    /** Host.dump, or "" when it fails. */
    private static String dumpText(String... args) {
        // Swallowing the failure lets waitFor poll this while parsing is still under way, treating
        // any error as not ready yet.
        try {
            return Host.dump(args);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void setVaptPrintsTheSwitchItHandsOn() throws Exception {
        // The third argument 1 prints true and 0 prints false; the printed line echoes the
        // package.
        assertEquals("setvapt com.example.adb true\n", Host.dump("setvapt", "com.example.adb", "1"));
        assertEquals("setvapt com.example.adb false\n", Host.dump("setvapt", "com.example.adb", "0"));
        // a bad number ends the dump with the exception Binder.dump prints
        assertTrue(Host.dump("setvapt", "com.example.adb", "on").contains("NumberFormatException"));
    }

    @Test
    public void mistakenCallsReplyNullOrAnEmptyPack() throws Exception {
        // An unknown key and a null argument both reply null rather than a pack.
        assertNull(Host.execute("no_such_key", 1));
        assertNull(Host.execute("hang_up_game", null, 1));
        // arguments that don't fit the executor's method: logged, empty reply
        ArgPack reply = Host.execute("hang_up_game", "4101", 1);
        assertEquals(0, reply.size());
        // a void method replies with an empty pack, a value method with one element
        assertEquals(0, Host.execute("notify_render_thread", "com.example.void", 7001, "main", 7002, 1, 1).size());
        assertEquals(1, Host.execute("hang_up_game", 7001, 0).size());
    }
}
