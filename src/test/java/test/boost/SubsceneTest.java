/*
 * Runs the subscene executor against a gwcontrol config from Boosts.config whose game subscene 0
 * points every output into a per-test temp directory. The test then brings the game to front and
 * checks each effect: system property, file items, echo item, perf-HAL path, flag-filtered items,
 * the subscene command and the process command. The directory is made before each test and deleted
 * after it.
 */
package test.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.vivo.framework.vperf.VivoPerfManager;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job 7: the subscene executor applies a subscene's items, command, properties and process commands. */
@RunWith(RobolectricTestRunner.class)
public class SubsceneTest {
    /**
     * A fresh directory per test keeps file results apart and lets absent files, such as mode0, be
     * checked.
     */
    private File dir;

    @Before
    public void tempDir() throws Exception {
        dir = Files.createTempDirectory("h6sub").toFile();
    }

    @After
    public void cleanUp() {
        Boosts.deleteDir(dir);
    }

    private String read(String name) throws Exception {
        return Boosts.read(dir, name);
    }

    @Test
    public void foregroundGameGetsItsSubsceneItemsCommandPropertiesAndProcessCommands() throws Exception {
        // This path is spliced into every fd, cmd and output attribute of the XML.
        String d = dir.getPath();
        // "&gt;" is the XML escape for ">", so cmd runs two shell redirections separated by ";".
        // Each item's type (f, e or v) selects how its value is applied.
        Boosts.config("com_vivo_gw_control.xml", "<gwcontrol version=\"{v}\"><model name=\"robolectric\">"
                + "<scene packageName=\"common\"><subscene SubSceneName=\"0\"/></scene>"
                + "<scene packageName=\"com.h6.subscene\" isGame=\"true\">"
                + "<subscene SubSceneName=\"0\" cmd=\"echo one &gt; " + d + "/cmd1;echo two &gt; " + d + "/cmd2\">"
                + "<item fd=\"" + d + "/file\" value=\"f1\" type=\"f\"/>"
                + "<item fd=\"" + d + "/echo\" value=\"e1\" type=\"e\" pn=\"main\" svalue=\"tail\"/>"
                + "<item fd=\"h6.perf.path\" value=\"v1\" type=\"v\"/>"
                + "<item fd=\"" + d + "/mode1\" value=\"m1\" type=\"f\" flag=\"1\"/>"
                + "<item fd=\"" + d + "/mode0\" value=\"m0\" type=\"f\" flag=\"0\"/>"
                + "<proplist><prop name=\"test.h6.subscene\" value=\"on\"/></proplist>"
                + "</subscene>"
                + "<processcmd><item scene=\"0\" cmd=\"echo\" output=\"&gt; " + d + "/proc\"/></processcmd>"
                + "</scene></model></gwcontrol>");
        // The uid matches the one given to Boosts.foreground, which links pid 6621 to this
        // package.
        Host.installPackage("com.h6.subscene", 10621);
        Boosts.foreground(6621, 10621, true);
        // Each polling round calls Boosts.later(20) before reading the property, until the
        // subscene's property reads "on".
        assertTrue(Host.waitFor(() -> {
            Boosts.later(20);
            return "on".equals(SystemProperties.get("test.h6.subscene"));
        }));

        assertEquals("on", SystemProperties.get("test.h6.subscene"));
        assertEquals("f1", read("file"));
        // An item with a process name gets "value pid svalue", written through the daemon's echo.
        assertEquals("e1 6621 tail", read("echo"));
        // A "v" item goes to the perf HAL's path table.
        assertTrue(VivoPerfManager.calls().contains("path 0  h6.perf.path v1"));
        // Flag bit 0 must match the fps mode (1 until the compositor reports a period).
        assertEquals("m1", read("mode1"));
        assertFalse(new File(dir, "mode0").exists());
        assertEquals("one", read("cmd1"));
        assertEquals("two", read("cmd2"));
        // The process commands run after the subscene's properties.
        Host.waitFor(() -> "6621".equals(Boosts.read(dir, "proc")));
        assertEquals("6621", read("proc"));
    }
}
