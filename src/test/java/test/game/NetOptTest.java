package test.game;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The netopt socket: network queries and game mode from the game, pushes from net_opt. */
@RunWith(RobolectricTestRunner.class)
public class NetOptTest {

    @Test
    public void netoptAnswersPushesAndEndsGameModeWithItsClient() throws Exception {
        Host.installPackage("com.example.moba", 10601);
        try (GamePeer game = new GamePeer("netopt", "com.example.moba", 6101, 10601)) {
            game.send("{\"3\":\"1\"}");
            assertNotNull(game.awaitKey("2"));
            // each read is one object: the server triple, a latency and game mode on together
            game.send("{\"4\":\"{\\\"IP\\\":\\\"10.0.0.8\\\"}\",\"2\":\"85\",\"7\":\"1\"}");
            // no Wi-Fi game hook on the host: power save reports off
            assertEquals("0", game.awaitKey("1").getString("1"));
            Host.execute("net_opt", "5", "cell-1234");
            JSONObject pushed = game.awaitKey("5");
            assertEquals("cell-1234", pushed.getString("5"));
            Host.processDied(6101, 10601);
            assertEquals("0", game.awaitKey("1").getString("1"));
        }
    }
}
