/*
 * Drives the app's game sockets from a simulated game peer. Each test connects a peer through
 * Games.connect, which installs the package and waits until GameSceneManager counts the pid as
 * running. It then sends JSON objects and awaits keyed replies or scene-bus events. The tests
 * cover a full session from handshake to process death, a message split over two writes, the
 * hang_up_game command passing a foreground flag to the socket, a package reconnecting from a new
 * pid, and a peer with no package being refused. GameSceneManager is one shared instance, and
 * every test uses its own pids.
 */
package test.game;

import android.os.SystemProperties;

import app.game.GameSceneManager;
import host.Host;
import host.HostServices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The game SDK sockets resmon / perfsdkmon: connect, session, replies, end. */
@RunWith(RobolectricTestRunner.class)
public class GameSocketTest {

    @Test
    public void gameSessionRunsFromConnectToEnd() throws Exception {
        // The recorder is registered before connecting, so it captures every scene of this
        // session, including the one published after the process dies; await returns the first
        // matching event.
        Games.SceneRecorder scenes = Games.recordScenes();
        GameSceneManager scene = GameSceneManager.getInstance();
        // The try block closes the peer's socket before the process is reported dead, so the final
        // scene is checked with no connection left.
        try (GamePeer game = Games.connect("resmon", "com.example.shooter", 4201, 10201)) {
            // The statistics service records a gather event naming the package and pid once the
            // connection is accepted; waitFor polls until the condition holds or its timeout
            // passes.
            assertTrue(Host.waitFor(() -> HostServices.rmsStatistics.events().contains(
                    "gather connected_game ArgPack[com.example.shooter, 4201]")));
            // objects written back to back arrive as one read
            game.send("{\"1\":\"1.0.3\"}{\"10\":\"1\"}{\"10\":\"2\"}");
            // The key-6 reply is the config answer to the handshake object (key 1); its fields 5
            // and 6 are compared as exact strings.
            JSONObject config = game.awaitKey("6");
            assertEquals("1,2,3", config.getString("5"));
            assertEquals("2,3,5,7", config.getString("6"));
            // Replies under keys 1 and 2 are also expected; only their presence is checked.
            assertNotNull(game.awaitKey("1"));
            assertNotNull(game.awaitKey("2"));
            game.send("{\"2\":\"7\"}");
            // isScene(1) needs both bit 1 of the bean's flags and scene id 1, so a bean without
            // bit 1 does not match even when its scene is 1.
            assertNotNull(scenes.await(s -> s.pid == 4201 && s.isScene(1)));
            game.send("{\"2\":\"1\"}");
            // Key 2 with value 1 should close the round with scene 3 for this pid, carrying the
            // game's package.
            Games.Scene end = scenes.await(s -> s.pid == 4201 && s.isScene(3));
            assertEquals("com.example.shooter", end.pkg);
            // the round's report goes with the end (flag 2: extra)
            assertTrue((end.bean.getFlags() & 2) != 0);
        }
        // With the socket already closed, processDied alone must drop the pid from
        // GameSceneManager and publish scene 5.
        Host.processDied(4201, 10201);
        assertTrue(Host.waitFor(() -> !scene.isGameProcessRunning(4201)));
        assertNotNull(scenes.await(s -> s.pid == 4201 && s.isScene(5)));
    }

    @Test
    public void messageWrittenInTwoPartsIsReadWhole() throws Exception {
        // The 200 ms pause lets the server read the first fragment on its own, so a config reply
        // shows the partial text was kept until the rest arrived.
        try (GamePeer game = Games.connect("resmon", "com.example.splitter", 4601, 10601)) {
            // one message in two writes, read apart: the handshake is still answered with the config
            game.send("{\"1\":\"1.0");
            Thread.sleep(200);
            game.send(".3\"}");
            assertNotNull(game.awaitKey("6"));
        }
    }

    @Test
    public void realForegroundFlagGoesToTheConnectedGame() throws Exception {
        try (GamePeer game = Games.connect("resmon", "com.example.idle", 4501, 10501)) {
            // The first element of the result is 1 when the pid has a connected game; after the
            // peer is closed, pid 4599 gives 0.
            assertEquals(1, Host.execute("hang_up_game", 4501, 1).get(0));
            // The flag reaches the game as a string under key 3: "1" on hang-up, "0" when it is
            // cleared.
            assertEquals("1", game.awaitKey("3").getString("3"));
            // While the game is hung up, the property holds its package; clearing the flag sets it
            // back to an empty string.
            assertTrue(Host.waitFor(() -> "com.example.idle".equals(SystemProperties.get("persist.vivo.huname"))));
            // A bundle published under the background hang-up name records the change with state
            // 1.
            assertTrue(Host.waitFor(() -> !HostServices.rms.bundles("com.vivo.garlavex.bg_hangup").isEmpty()));
            assertEquals(1, HostServices.rms.bundles("com.vivo.garlavex.bg_hangup").get(0).getInt("state"));
            assertEquals(1, Host.execute("hang_up_game", 4501, 0).get(0));
            assertEquals("0", game.awaitKey("3").getString("3"));
            assertTrue(Host.waitFor(() -> "".equals(SystemProperties.get("persist.vivo.huname"))));
        }
        assertEquals(0, Host.execute("hang_up_game", 4599, 1).get(0));
    }

    @Test
    public void reconnectOfPackageDropsItsOldProcess() throws Exception {
        GameSceneManager scene = GameSceneManager.getInstance();
        // Both peers use the same package and uid, on different servers; the second connect
        // returns once 4402 is running, and 4401 is then expected to drop out.
        try (GamePeer first = Games.connect("resmon", "com.example.kart", 4401, 10401);
             GamePeer second = Games.connect("perfsdkmon", "com.example.kart", 4402, 10401)) {
            assertTrue(Host.waitFor(() -> !scene.isGameProcessRunning(4401)));
            assertTrue(scene.isGameProcessRunning(4402));
        }
    }

    @Test
    public void peerWithoutPackageIsRefusedAndServerKeepsServing() throws Exception {
        // The peer is built directly rather than through Games.connect, because package "?" is
        // never installed and its pid never becomes running; closedByApp reports that the server
        // hung up.
        try (GamePeer stranger = new GamePeer("perfsdkmon", "?", 4301, 19999)) {
            assertTrue(stranger.closedByApp());
        }
        GameSceneManager scene = GameSceneManager.getInstance();
        // A later connection on the same server still succeeds, so the refusal did not stop the
        // server, and the refused pid was never registered.
        try (GamePeer game = Games.connect("perfsdkmon", "com.example.racer", 4302, 10202)) {
            assertFalse(scene.isGameProcessRunning(4301));
        }
    }
}
