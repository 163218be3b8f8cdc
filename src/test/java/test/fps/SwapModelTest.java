/*
 * Checks the swap-model broadcast, sent with the swap permission, while the config turns the swap
 * project on. The model name goes to the swapmodel system property, and the game list is published
 * once in a vspa_flags_list bundle. A config reload replays the saved state, rewriting the cleared
 * property and publishing again. A later broadcast is still published exactly once more.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;

import host.Host;
import host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** F16: the swap-model broadcast sets the model and game list; each config reload replays it. */
@RunWith(RobolectricTestRunner.class)
public class SwapModelTest {
    /**
     * Turns the swap project on; the same text is loaded twice, the second time to cause a reload.
     */
    private static final String SWAP_CONFIG = "<configs><localSettings version=\"{v}\">"
            + "<list name=\"key_game_swap_model_project\"><item name=\"on\"/></list>"
            + "</localSettings></configs>";

    /**
     * Puts the model and game list in a bundle under key_swap_model_bundle, broadcasts it with the
     * permission, then idles so the receiver has run before returning.
     */
    private static void sendSwap(String model, ArrayList<String> games) {
        Bundle bundle = new Bundle();
        bundle.putString("key_swap_model_name", model);
        bundle.putStringArrayList("key_swap_model_game_list", games);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.vivo.garlavex.ACTION_OPEN_SWAP_MODEL")
                .putExtra("key_swap_model_bundle", bundle), "com.vivo.garlavex.permission.SWAPMODEL");
        Host.idle();
    }

    /**
     * Every bundle published under vspa_flags_list; the count shows how many times the swap was
     * applied.
     */
    private static List<Bundle> published() {
        return HostServices.rms.bundles("vspa_flags_list");
    }

    @Test
    public void swapIsAppliedOnceAndReplayedOnReload() throws Exception {
        HostServices.rms.reset();
        Fps.config("com_vivo_gw_namelist.xml", SWAP_CONFIG);
        ArrayList<String> games = new ArrayList<>(List.of("com.tencent.tmgp.a", "com.tencent.tmgp.b"));
        sendSwap("PD2309", games);
        assertTrue(Host.waitFor(() -> "PD2309".equals(SystemProperties.get("persist.sys.game.swapmodel")) && published().size() == 1));
        assertEquals("PD2309", SystemProperties.get("persist.sys.game.swapmodel"));
        assertEquals(1, published().size());
        assertEquals(games, published().get(0).getStringArrayList("key_model_swap_for_game"));

        // a reload replays the saved state, and a later broadcast is still handled once
        SystemProperties.set("persist.sys.game.swapmodel", "");
        // The property was cleared just before this load, so the model value that comes back can
        // only come from the replay.
        Fps.config("com_vivo_gw_namelist.xml", SWAP_CONFIG);
        assertTrue(Host.waitFor(() -> "PD2309".equals(SystemProperties.get("persist.sys.game.swapmodel")) && published().size() == 2));
        assertEquals("PD2309", SystemProperties.get("persist.sys.game.swapmodel"));
        assertEquals(2, published().size());
        // Compared as sets, so the replayed list may come back in another order.
        assertEquals(new TreeSet<>(games),
                new TreeSet<>(published().get(1).getStringArrayList("key_model_swap_for_game")));
        sendSwap("unknown", new ArrayList<>());
        assertTrue(Host.waitFor(() -> published().size() == 3 && "unknown".equals(SystemProperties.get("persist.sys.game.swapmodel"))));
        assertEquals(3, published().size());
        assertEquals("unknown", SystemProperties.get("persist.sys.game.swapmodel"));
    }
}
