/*
 * Boots the application under Robolectric and checks the server's dump gate.
 */
package test.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemProperties;

import app.BaseApplication;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's application boots, and garlavex_server answers a dump by transact. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootsFromTheManifestAndDumpAnswers() throws Exception {
        assertEquals(BaseApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertNotNull(Host.server());
        Host.idle();

        // Until persist.rms.allow_dump is true the dump answers with empty text; after that, the
        // same request lists the supported refresh rates 60, 90 and 120.
        assertEquals("", Host.dump("--refresh-rate"));
        SystemProperties.set("persist.rms.allow_dump", "true");
        assertEquals("SupportedFps[60, 90, 120]\n", Host.dump("--refresh-rate"));
    }
}
