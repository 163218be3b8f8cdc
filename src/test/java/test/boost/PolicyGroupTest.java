/*
 * Checks two namelist-driven features on an SM8650 device. One publishes a policy group whose
 * commands and setting run when a listed game enters and leaves a scene, writing into a temporary
 * directory made fresh for each test. The other checks that the VRS system property follows the
 * namelist's flag list and the user's optimization setting.
 */
package test.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.provider.Settings;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/** Job 14: multi-window policy groups applied and released; the VRS property from the namelist. */
@RunWith(RobolectricTestRunner.class)
public class PolicyGroupTest {
    private File dir;

    @BeforeClass
    public static void device() {
        Boosts.device("qcom", "SM8650");
    }

    @Before
    public void tempDir() throws Exception {
        dir = Files.createTempDirectory("h6mw").toFile();
    }

    @After
    public void cleanUp() {
        Boosts.deleteDir(dir);
    }

    private String read(String name) throws Exception {
        return Boosts.read(dir, name);
    }

    private static String system(String key) {
        return Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), key);
    }

    @Test
    public void battleLimitGroupAppliesWhileTheListedGameIsInAScene() throws Exception {
        String d = dir.getPath();
        // &gt; is the XML escape for >, so each processcmd output reads as a redirect into a file
        // of the temporary directory. Only the modelrule whose platform matches the SM8650 set in
        // device applies, so com.h6.mw uses the limit group rather than none.
        Boosts.config("game_multiwin_config.xml", "<configs>"
                + "<policyDefine version=\"{v}\"><policygroup id=\"limit\">"
                + "<processcmd when=\"true\" cmd=\"echo on\" output=\"&gt; " + d + "/proc\"/>"
                + "<processcmd when=\"false\" cmd=\"echo off\" output=\"&gt; " + d + "/proc\"/>"
                + "<fdcmd when=\"true\" type=\"f\" fd=\"" + d + "/fd\" pname=\"tag\" fvalue=\"1\" svalue=\"x\"/>"
                + "<setting when=\"true\" type=\"system\" name=\"h6_limit\" value=\"1\"/>"
                + "<setting when=\"false\" type=\"system\" name=\"h6_limit\" value=\"0\"/>"
                + "</policygroup></policyDefine>"
                + "<gameLimitSettings version=\"{v}\">"
                + "<modelrule platform=\"SM0000\"><rule app=\"*\" gameapp=\"com.h6.mw\" usepolicy=\"none\"/></modelrule>"
                + "<modelrule platform=\"SM8650\"><rule app=\"*\" gameapp=\"com.h6.mw\" usepolicy=\"limit\"/></modelrule>"
                + "</gameLimitSettings></configs>");
        // game returns only once the program records pid 6691 as a running game process, so the
        // scene message below is not sent too early.
        try (Socket game = Boosts.game("com.h6.mw", 6691, 10691)) {
            Boosts.send(game, "{\"2\":\"7\"}");
            assertTrue(Boosts.until(() -> "1".equals(system("h6_limit"))));
            // Once the setting shows 1, the enter commands are expected to have written their
            // files; read trims the newline echo adds.
            assertEquals("on", read("proc"));
            // "tag" takes the pid of the process that changed scene.
            assertEquals("1 6691 x", read("fd"));

            Boosts.send(game, "{\"2\":\"1\"}");
            // Game scene 1 ends the scene, so the when=false entries run: the setting returns to 0
            // and proc is overwritten with off, while fd, which has no when=false entry, is not
            // checked.
            assertTrue(Boosts.until(() -> "0".equals(system("h6_limit"))));
            assertEquals("off", read("proc"));
        }
    }

    @Test
    public void vrsPropertyFollowsTheVgtFlagsOfTheNamelistAndTheUserSetting() throws Exception {
        Boosts.namelist(Boosts.localList("key_vgt_flags_list", "<item name=\"com.miHoYo.Yuanshen\" value=\"0x1\"/>"));
        // Checked without waiting: namelist returns only after the config thread has handed the
        // file on, and the 0x1 flag for the listed game turns the property on.
        assertEquals("true", SystemProperties.get("debug.rms.egl_vrs_enabled"));

        // The user turned the optimization off for that game.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_performance_optimization", "com.other:com.miHoYo.Yuanshen");
        // The setting value separates packages with colons; naming the listed game switches its
        // optimization off. later advances fake time and idles so the settings observer runs.
        Boosts.later(10);
        Host.waitFor(() -> "false".equals(SystemProperties.get("debug.rms.egl_vrs_enabled")));
        assertEquals("false", SystemProperties.get("debug.rms.egl_vrs_enabled"));
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_performance_optimization", "com.other");
        Boosts.later(10);
        Host.waitFor(() -> "true".equals(SystemProperties.get("debug.rms.egl_vrs_enabled")));
        assertEquals("true", SystemProperties.get("debug.rms.egl_vrs_enabled"));

        // A namelist without the list clears it.
        Boosts.namelist(Boosts.localList("key_other_list", "<item name=\"x\"/>"));
        // Again checked at once, since the new namelist has been applied by the time namelist
        // returns.
        assertEquals("false", SystemProperties.get("debug.rms.egl_vrs_enabled"));
    }
}
