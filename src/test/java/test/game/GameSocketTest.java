package test.game;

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
        Host.installPackage("com.example.shooter", 10201);
        Games.SceneRecorder scenes = Games.recordScenes();
        GameSceneManager scene = GameSceneManager.getInstance();
        try (GamePeer game = new GamePeer("resmon", "com.example.shooter", 4201, 10201)) {
            assertTrue(Host.waitFor(() -> scene.isGameProcessRunning(4201), 5000));
            game.send("{\"1\":\"1.0.3\"}");
            JSONObject config = game.awaitKey("6");
            assertNotNull(config);
            assertEquals("1,2,3", config.getString("5"));
            assertTrue(config.getString("6").startsWith("2,3,5,7"));
            game.send("{\"10\":\"1\"}{\"10\":\"2\"}");
            assertNotNull(game.awaitKey("1"));
            assertNotNull(game.awaitKey("2"));
            game.send("{\"2\":\"7\"}");
            assertNotNull(scenes.await(s -> s.pid == 4201 && s.isScene(1)));
            game.send("{\"2\":\"1\"}");
            Games.Scene end = scenes.await(s -> s.pid == 4201 && s.isScene(3));
            assertNotNull(end);
            System.out.println("END " + end.bean);
        }
        Games.died(4201, 10201);
        assertTrue(Host.waitFor(() -> !scene.isGameProcessRunning(4201), 5000));
        System.out.println("STATS " + HostServices.rmsStatistics.events());
    }

    @Test
    public void peerWithoutPackageIsRefusedAndServerKeepsServing() throws Exception {
        Host.installPackage("com.example.racer", 10202);
        try (GamePeer stranger = new GamePeer("perfsdkmon", "?", 4301, 19999)) {
            assertTrue(stranger.closedByApp(5000));
        }
        GameSceneManager scene = GameSceneManager.getInstance();
        try (GamePeer game = new GamePeer("perfsdkmon", "com.example.racer", 4302, 10202)) {
            assertTrue(Host.waitFor(() -> scene.isGameProcessRunning(4302), 5000));
            assertFalse(scene.isGameProcessRunning(4301));
        }
    }
}
