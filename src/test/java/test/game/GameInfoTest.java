/*
 * Drives simulated games over the resmon socket and checks what the app publishes about them. That
 * covers bundles recorded per category by HostServices.rms, system settings shaped as
 * package_pid_value, statistics events, broadcasts, and preference bundles written into a game's
 * registered VGT binder. lastBundle and systemString re-read the recorded state on each call, so
 * every check can poll it through Host.waitFor. The @After hook removes delivered configs so that
 * one test's config cannot leak into the next.
 */
package test.game;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;

import host.Host;
import test.config.ConfigDelivery;
import host.HostServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What is published about running games: GameInfoNotifier's bundles, settings and broadcasts; MtrManager's prefs. */
@RunWith(RobolectricTestRunner.class)
public class GameInfoTest {
    @After
    public void removeConfigs() {
        ConfigDelivery.remove();
    }

    private static String systemString(String key) {
        return Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), key);
    }

    /**
     * Walks every bundle of the category and keeps the last match, so the newest one wins; a
     * negative event matches any bundle. A bundle with no event int reads as -1, so it only
     * matches in the any-event case. Returns null when nothing matches.
     */
    private static Bundle lastBundle(String category, int event) {
        Bundle found = null;
        for (Bundle b : HostServices.rms.bundles(category)) {
            if (event < 0 || b.getInt("event", -1) == event) {
                found = b;
            }
        }
        return found;
    }

    @Test
    public void sceneTargetFpsAndQualityOfAGameArePublished() throws Exception {
        try (GamePeer game = Games.connect("resmon", "com.tencent.tmgp.pubgmhd", 8101, 10801)) {
            // The event 1 sdk-info bundle for this connection must appear before any scene data is
            // sent.
            assertTrue(Host.waitFor(() -> lastBundle("com.vivo.garlavex.game_sdk_info", 1) != null));
            game.send("{\"2\":\"7\"}");
            // Key 2 with value 7 should publish scene 1, giving package_pid_scene = pubgmhd's
            // name, 8101 and 1.
            assertTrue(Host.waitFor(() -> "com.tencent.tmgp.pubgmhd_8101_1".equals(systemString("sdk_game_scene"))));
            // lastBundle is called twice because the first call only guards against null before
            // getInt is read.
            assertTrue(Host.waitFor(() -> lastBundle("com.vivo.garlavex.game_scene", -1) != null
                    && lastBundle("com.vivo.garlavex.game_scene", -1).getInt("scene") == 1));
            Bundle scene = lastBundle("com.vivo.garlavex.game_scene", -1);
            assertEquals(1, scene.getInt("scene"));
            assertTrue(Host.waitFor(() -> HostServices.rmsStatistics.events().contains("gather game_scene ArgPack[com.tencent.tmgp.pubgmhd, 8101, 1]")));

            game.send("{\"11\":\"90\"}");
            assertTrue(Host.waitFor(() -> "com.tencent.tmgp.pubgmhd_8101_90".equals(systemString("sdk_game_target_fps"))));
            assertTrue(Host.waitFor(() -> {
                // Only the newest targetfps broadcast has to carry 90; earlier entries in the list
                // are ignored.
                List<Intent> sent = Games.broadcasts("com.vivo.garlavex.game.targetfps");
                return !sent.isEmpty() && sent.get(sent.size() - 1).getIntExtra("targetFps", 0) == 90;
            }));
            List<Intent> fps = Games.broadcasts("com.vivo.garlavex.game.targetfps");
            assertEquals(90, fps.get(fps.size() - 1).getIntExtra("targetFps", 0));

            game.send("{\"5\":\"3\"}");
            assertTrue(Host.waitFor(() -> !Games.broadcasts("com.vivo.garlavex.game.quality").isEmpty()));
            assertEquals(3, Games.broadcasts("com.vivo.garlavex.game.quality").get(0).getIntExtra("quality", 0));
        }
    }

    @Test
    public void sdkInfoGoesOutForKeysOfEveryPermitList() throws Exception {
        // The namelist config is delivered before the game connects, so it is in place when key 11
        // arrives.
        Games.deliverConfigs("com_vivo_gw_namelist.xml");
        try (GamePeer game = Games.connect("resmon", "com.tencent.tmgp.pubgmhd", 8201, 10802)) {
            game.send("{\"11\":\"60\"}");
            assertTrue(Host.waitFor(() -> lastBundle("com.vivo.garlavex.game_sdk_info", 2) != null));
            Bundle info = lastBundle("com.vivo.garlavex.game_sdk_info", 2);
            // An event 2 bundle carries the sending game's pid and the exact JSON text it sent.
            assertEquals(8201, info.getInt("pid"));
            assertEquals("{\"11\":\"60\"}", info.getString("value"));
        }
    }

    /** A game's VGT server: keeps each bundle the app sends it. */
    static final class VgtServer extends Binder {
        final List<String> keys = new ArrayList<>();
        final List<Bundle> bundles = new ArrayList<>();

        /**
         * Reads each transaction as a key string followed by a bundle and keeps both in arrival
         * order; when a reply is requested, it writes an empty bundle and a no-exception marker.
         * synchronized keeps the lists consistent if transactions arrive concurrently.
         */
        @Override
        protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            keys.add(data.readString());
            Bundle bundle = new Bundle();
            bundle.readFromParcel(data);
            bundles.add(bundle);
            if (reply != null) {
                new Bundle().writeToParcel(reply, 0);
                reply.writeNoException();
            }
            return true;
        }
    }

    @Test
    public void mtrPrefsAreWrittenThroughTheGamesVgtServer() throws Exception {
        VgtServer sgame = new VgtServer();
        // Registration with true is expected to write the preference synchronously, because the
        // assertions follow without any wait.
        Host.execute("vgt_server_register", "com.tencent.tmgp.sgame", sgame, true);
        assertEquals("write_pref", sgame.keys.get(0));
        assertEquals("com.tencent.tmgp.sgame.v2.playerprefs", sgame.bundles.get(0).getString("name"));
        assertEquals(1, sgame.bundles.get(0).getBundle("content").getInt("EnableMTR"));
        // a first registration again within 3 days writes nothing
        Host.execute("vgt_server_register", "com.tencent.tmgp.sgame", sgame, true);
        assertEquals(1, sgame.keys.size());

        VgtServer speed = new VgtServer();
        Host.execute("vgt_server_register", "com.tencent.tmgp.speedmobile", speed, true);
        assertEquals("com.tencent.tmgp.speedmobile", speed.bundles.get(0).getString("name"));
        // The -1 default makes a missing DisableMTR key fail, so this proves the key is present
        // and set to 0.
        assertEquals(0, speed.bundles.get(0).getBundle("content").getInt("DisableMTR", -1));
    }
}
