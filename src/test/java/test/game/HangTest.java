/*
 * Checks that notify_game_hang runs the hang policies of the delivered hang config for the focused
 * game, and that a screen-off broadcast stops further handling. The connected game first reports
 * scene 7 and sends a key-10 query. The test waits for the key-2 reply, so both messages are
 * handled before the hang arrives. Hang events come from ExceptionPolicyManager, filtered to event
 * id 2005, and policy commands come from the daemon proxy's recorded command list.
 */
package test.game;

import android.content.Intent;
import android.os.Parcel;
import android.os.SystemProperties;

import com.vivo.services.daemon.VivoDmServiceProxy;

import host.Host;
import host.HostServices;
import host.SurfaceFlingerService;
import test.config.ConfigDelivery;
import vivo.app.epm.ExceptionPolicyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Hang handling: notify_game_hang runs the com_vivo_gw_hang.xml policies of the game; the
 * compositor's layer listener follows the focused game. One test: the screen receiver belongs to
 * the first boot's application.
 */
@RunWith(RobolectricTestRunner.class)
public class HangTest {
    @After
    public void removeConfigs() {
        // Removes the delivered config after the test, so later tests in the run start without the
        // hang policies.
        ConfigDelivery.remove();
    }

    private static List<ExceptionPolicyManager.Event> hangs() {
        // removeIf acts on the list that getEvents returned, keeping only the entries with event
        // id 2005.
        List<ExceptionPolicyManager.Event> events = ExceptionPolicyManager.getInstance().getEvents();
        events.removeIf(e -> e.eventId != 2005);
        return events;
    }

    private static boolean ran(String command) {
        return VivoDmServiceProxy.commands().contains(command);
    }

    @Test
    public void hangOfAFocusedGameRunsItsPolicies() throws Exception {
        Games.deliverConfigs("com_vivo_gw_hang.xml");
        // With this property at "1", a toast naming the package is expected once the hang is
        // handled.
        SystemProperties.set("persist.sys.welvanex.toast", "1");
        try (GamePeer game = Games.connect("resmon", "com.example.hanger", 9401, 11401)) {
            // The compositor records a BEGIN_LISTENER call once the layer listener follows the
            // focused game; the hang is sent only after that.
            assertTrue(Host.waitFor(() -> !HostServices.surfaceFlinger.calls(SurfaceFlingerService.BEGIN_LISTENER).isEmpty()));
            game.send("{\"2\":\"7\"}");
            game.send("{\"10\":\"2\"}");
            game.awaitKey("2");

            // The last argument is 1 here, so the h5-hang-cmd policy should run while
            // h5-hang-three must not. The call after screen off passes 3 and must run nothing.
            Host.execute("notify_game_hang", "com.example.hanger", "SurfaceView - com.example.hanger", 1);
            assertTrue(Host.waitFor(() -> hangs().size() == 1 && ran("echo h5-hang-cmd")));
            assertEquals("7", hangs().get(0).values.getAsString("scene"));
            assertEquals(9401, (int) hangs().get(0).values.getAsInteger("pid"));
            assertFalse(ran("echo h5-hang-three"));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("com.example.hanger"));
            // policy 3 in scene 7: a notification through the message display service
            assertTrue(Host.waitFor(() -> !HostServices.messageDisplay.calls(1).isEmpty()));
            Parcel shown = HostServices.messageDisplay.calls(1).get(0);
            // The parcel is read in the order it was written: the interface token, then id 1030,
            // then the title.
            shown.enforceInterface("com.vivo.core.interfaces.messagecore.IMessageDisplayer");
            assertEquals(1030, shown.readInt());
            assertEquals("Game stopped responding", shown.readString());

            // screen off: hangs are not handled
            Games.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            Host.execute("notify_game_hang", "com.example.hanger", "SurfaceView - com.example.hanger", 3);
            Host.idle();
            // The count stays at 1, so the hang sent after screen off added no event.
            assertEquals(1, hangs().size());
            assertFalse(ran("echo h5-hang-three"));
        }
    }
}
