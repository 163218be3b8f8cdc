/*
 * Connects one simulated game per test, each with its own package, pid and uid, and sends that
 * package's scene messages. It then waits for the scene records captured by Games.recordScenes,
 * matched by pid and scene number. The tests expect scene 1 when a round starts and scene 3 when
 * it ends. A fresh recorder is made in @Before, so each test sees only scenes recorded after it
 * starts listening.
 */
package test.game;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The per-game JSON protocols: each package the session factory names gets its own rules. */
@RunWith(RobolectricTestRunner.class)
public class GameProtocolTest {
    private Games.SceneRecorder scenes;

    @Before
    public void listen() {
        scenes = Games.recordScenes();
    }

    /**
     * Waits in the recorder for a scene with this pid and number; null means none arrived.
     */
    private Games.Scene awaitScene(int pid, int scene) throws InterruptedException {
        return scenes.await(s -> s.pid == pid && s.isScene(scene));
    }

    @Test
    public void sgameRoundStartsOnKey4AndStartsBattleMode() throws Exception {
        try (GamePeer game = Games.connect("resmon", "com.tencent.tmgp.sgame", 5101, 10501)) {
            game.send("{\"4\":\"7\"}");
            // The round start must also have started the battle-mode service with state begin and
            // this game's pid.
            assertNotNull(awaitScene(5101, 1));
            Intent battle = Games.startedServices("com.vivo.daemonService.battlemode.BattleModeService").get(0);
            assertEquals("begin", battle.getBundleExtra("data").getString("gameState"));
            assertEquals(5101, battle.getBundleExtra("data").getInt("pid"));
        }
    }

    @Test
    public void neteaseRoundStartsOnSixAfterFive() throws Exception {
        try (GamePeer game = Games.connect("resmon", "com.netease.hyxd.vivo", 5102, 10502)) {
            game.send("{\"2\":\"5\"}");
            // Both messages go out before waiting; the round start is expected after the 6 that
            // follows the 5.
            game.send("{\"2\":\"6\"}");
            assertNotNull(awaitScene(5102, 1));
        }
    }

    @Test
    public void pubgmRoundEndsOnSecondZeroOnly() throws Exception {
        try (GamePeer game = Games.connect("resmon", "com.tencent.tmgp.pubgm", 5103, 10503)) {
            game.send("{\"2\":\"101\"}");
            assertNotNull(awaitScene(5103, 1));
            // The first 0 shares one write with a key 10 object. Waiting for a reply with key 2,
            // then idling, lets that 0 be handled before the test checks that no round end was
            // recorded.
            game.send("{\"2\":\"0\"}{\"10\":\"2\"}");
            assertNotNull(game.awaitKey("2"));
            Host.idle();
            // find only looks at scenes already recorded and does not wait.
            assertNull(scenes.find(s -> s.pid == 5103 && s.isScene(3)));
            // This second 0 is the one expected to end the round.
            game.send("{\"2\":\"0\"}");
            assertNotNull(awaitScene(5103, 3));
        }
    }

    @Test
    public void speedmobileRestartsRoundOnEvery101() throws Exception {
        try (GamePeer game = Games.connect("resmon", "com.tencent.tmgp.speedmobile", 5104, 10504)) {
            game.send("{\"2\":\"101\"}");
            game.send("{\"2\":\"101\"}");
            // The wait's result is ignored; the assertEquals below does the failing and also
            // reports the count reached.
            Host.waitFor(() -> scenes.count(s -> s.pid == 5104 && s.isScene(1)) == 2);
            assertEquals(2, scenes.count(s -> s.pid == 5104 && s.isScene(1)));
        }
    }

    @Test
    public void pubgmhdReportsQualityLevelOnKey5() throws Exception {
        try (GamePeer game = Games.connect("resmon", "com.tencent.tmgp.pubgmhd", 5105, 10505)) {
            game.send("{\"5\":\"2\"}");
            // Quality reports are matched by flag bit 16 of the scene bean rather than by scene
            // number, with key 5's value as the target level.
            Games.Scene quality = scenes.await(s -> s.pid == 5105 && (s.bean.getFlags() & 16) != 0);
            assertNotNull(quality);
            assertEquals(2, quality.bean.getTargetLevel());
        }
    }

    @Test
    public void genshinRoundFollowsGameSceneLoading() throws Exception {
        try (GamePeer game = Games.connect("resmon", "com.miHoYo.Yuanshen", 5106, 10506)) {
            // The loading key with 0 starts the round and with 1 ends it.
            game.send("{\"E_PlayerGameSceneLoading\":\"0\"}");
            assertNotNull(awaitScene(5106, 1));
            game.send("{\"E_PlayerGameSceneLoading\":\"1\"}");
            assertNotNull(awaitScene(5106, 3));
        }
    }

    @Test
    public void starRailRoundFollowsEnterLoading() throws Exception {
        try (GamePeer game = Games.connect("resmon", "com.miHoYo.hkrpg", 5107, 10507)) {
            game.send("{\"E_PlayerEnterLoading\":\"0\"}");
            assertNotNull(awaitScene(5107, 1));
        }
    }

    @Test
    public void cfRoundStartsOnNine() throws Exception {
        try (GamePeer game = Games.connect("resmon", "com.tencent.tmgp.cf", 5108, 10508)) {
            game.send("{\"2\":\"9\"}");
            assertNotNull(awaitScene(5108, 1));
        }
    }

    @Test
    public void otherGamesStartOnLongSceneCode() throws Exception {
        // This package connects through the perfsdkmon socket rather than resmon.
        try (GamePeer game = Games.connect("perfsdkmon", "com.vivo.vaptdemo", 5109, 10509)) {
            // Here a four-digit scene code starts the round, and 9, which starts a round for the
            // package tested above, ends it.
            game.send("{\"2\":\"1001\"}");
            assertNotNull(awaitScene(5109, 1));
            game.send("{\"2\":\"9\"}");
            assertNotNull(awaitScene(5109, 3));
        }
    }
}
