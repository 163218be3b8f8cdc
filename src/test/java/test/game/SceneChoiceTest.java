/*
 * Every test gets the control config delivered before it and removed after it. The first test
 * brings the tuned package to the foreground and expects subscene tuned-0. A sytaro gather
 * reporting another app in front, or a freefoorm gather reporting a freeform window, should switch
 * the subscene to tuned-complex, and undoing either should switch it back. The second test dumps
 * the scene config with dumping allowed.
 */
package test.game;

import android.os.SystemProperties;

import host.Host;
import test.config.ConfigDelivery;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What feeds the subscene choice (system scenes, freeform) and the dump of the scene config. */
@RunWith(RobolectricTestRunner.class)
public class SceneChoiceTest {
    @After
    public void removeConfigs() {
        ConfigDelivery.remove();
    }

    @Before
    public void loadConfig() throws Exception {
        Games.deliverConfigs("com_vivo_gw_control.xml");
    }

    @Test
    public void otherAppsInFrontOrFreeformSwitchToComplex() throws Exception {
        Host.installPackage("com.example.tuned", 10701);
        Host.processForeground(7201, 10701, true);
        assertTrue(Games.subsceneIs("tuned-0"));

        // With true, the sytaro gather should switch the subscene to tuned-complex; with false,
        // back to tuned-0. The freefoorm gather's last argument does the same: 0 switches it, 1
        // switches it back.
        Host.gather("sytaro", 6, true, 0, "com.example.chat");
        assertTrue(Games.subsceneIs("tuned-complex"));
        Host.gather("sytaro", 6, false, 0, "com.example.chat");
        assertTrue(Games.subsceneIs("tuned-0"));

        Host.gather("freefoorm", "com.example.chat", "display", 0);
        assertTrue(Games.subsceneIs("tuned-complex"));
        Host.gather("freefoorm", "com.example.chat", "display", 1);
        assertTrue(Games.subsceneIs("tuned-0"));
        Host.processForeground(7201, 10701, false);
    }

    @Test
    public void dumpListsEveryConfiguredScene() throws Exception {
        // Dumping is enabled by this property before any dump is requested.
        SystemProperties.set("persist.rms.allow_dump", "true");
        String dump = Host.dump("--gw-control");
        assertTrue(dump, dump.contains("pkg=com.example.tuned,"));
        assertTrue(dump, dump.contains("subscene sceneName=complex"));
        assertTrue(dump, dump.contains("pkg=com.example.nosub,"));
        // An extra package argument narrows the dump: plain is listed and tuned is not.
        String one = Host.dump("--gw-control", "plain");
        assertTrue(one.contains("pkg=com.example.plain,"));
        assertFalse(one.contains("pkg=com.example.tuned,"));
    }
}
