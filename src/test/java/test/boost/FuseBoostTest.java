/*
 * Fakes a running media provider process in the activity manager and lists one gallery package in
 * the namelist. It then checks the core-pinning commands the program sends to the daemon as apps
 * come to the front. pinnings keeps only pinning commands and clears the daemon's record, so each
 * call sees what arrived since the previous one.
 */
package test.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemProperties;

import com.vivo.services.daemon.VivoDmServiceProxy;

import host.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Job 6: FUSE core pinning of the media provider while a listed app is in front (SM8350, signed daemon). */
@RunWith(RobolectricTestRunner.class)
public class FuseBoostTest {

    @BeforeClass
    public static void device() {
        Boosts.device("qcom", "SM8350");
        // Set in @BeforeClass with the device properties, before the program first reads them at
        // start.
        SystemProperties.set("persist.vivo.vivo_daemon", "vivo_daemon");
    }

    /** The commands sent to the daemon since the last call, ending in "?<core mask> <pid>"; waits for one. */
    private static List<String> pinnings() throws InterruptedException {
        Host.waitFor(() -> Boosts.daemon("?").stream().anyMatch(c -> c.matches(".*\\?[0-9a-f]+ \\d+")));
        List<String> commands = Boosts.daemon("?");
        // Keeps only commands that end in ?, a hex mask, a space and a pid, such as one ending ?f0
        // 6661; other commands that merely contain ? are dropped.
        commands.removeIf(c -> !c.matches(".*\\?[0-9a-f]+ \\d+"));
        VivoDmServiceProxy.clearCommands();
        return commands;
    }

    @Test
    public void mediaProviderIsPinnedToThePerfCoresWhileAListedAppIsInFront() throws Exception {
        ActivityManager.RunningAppProcessInfo provider = new ActivityManager.RunningAppProcessInfo(
                "com.android.providers.media.module", 6661, null);
        provider.uid = 10013;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // The program finds the media provider among these running processes, so 6661 is the pid
        // both pinning commands are expected to name.
        shadowOf(am).setProcesses(Collections.singletonList(provider));
        Boosts.namelist(Boosts.localList("fuse_bind_core_app_list", "<item name=\"com.h6.gallery\"/>"));
        Host.installPackage("com.h6.gallery", 10662);
        Host.installPackage("com.h6.other", 10663);
        // Drops any earlier daemon commands so the first pinnings call sees only what the
        // gallery's foreground causes.
        VivoDmServiceProxy.clearCommands();

        Boosts.foreground(6662, 10662, true);
        List<String> pinned = pinnings();
        assertEquals(1, pinned.size());
        assertTrue(pinned.get(0), pinned.get(0).endsWith("?f0 6661"));

        Boosts.foreground(6663, 10663, true);
        List<String> released = pinnings();
        assertEquals(1, released.size());
        assertTrue(released.get(0), released.get(0).endsWith("?ff 6661"));
    }
}
