/*
 * Delivers the control config and follows the subscene as the foreground game goes through screen
 * off, screen on, user present and leaving the foreground. Without a game the subscene is common.
 * With the tuned game in front it is tuned-0, and screen off brings it back to common. After
 * screen on, it stays common until the user-present broadcast. Each switch into or out of the game
 * sends a game-mode status broadcast, and lastGameMode reads the latest one.
 */
package test.game;

import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import host.Host;
import test.config.ConfigDelivery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The scene engine: com_vivo_gw_control.xml subscenes for the foreground game, common otherwise.
 * One test: the screen receivers are registered with the first boot's application only.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneEngineTest {
    @After
    public void removeConfigs() {
        ConfigDelivery.remove();
    }

    /**
     * Reads the latest game-mode status broadcast and asserts it targets the app store package. It
     * throws IndexOutOfBoundsException when none was sent, and the status extra defaults to false.
     */
    private static boolean lastGameMode() {
        List<Intent> sent = Games.broadcasts("com.vivo.abe.gamemode.status");
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.bbk.appstore", last.getPackage());
        return last.getBooleanExtra("status", false);
    }

    @Test
    public void foregroundGameGetsItsSubsceneUntilScreenOffOrExit() throws Exception {
        Games.deliverConfigs("com_vivo_gw_control.xml");
        assertTrue(Games.subsceneIs("common"));
        // Once the config is in place, the perf_game_list setting holds the configured package
        // followed by a colon.
        assertEquals("com.example.tuned:", Settings.System.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), "perf_game_list"));
        Host.installPackage("com.example.tuned", 10701);
        Host.processForeground(7101, 10701, true);
        assertTrue(Games.subsceneIs("tuned-0"));
        assertTrue(lastGameMode());

        Games.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(Games.subsceneIs("common"));
        // screen on but still locked: the game's subscene waits for the user
        Games.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Moving the clock 50 ms ahead lets delayed messages run, so a subscene still at common
        // means screen on alone does not restore the game's subscene.
        Games.advance(50);
        assertEquals("common", SystemProperties.get("test.game.subscene"));
        Games.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(Games.subsceneIs("tuned-0"));

        Host.processForeground(7101, 10701, false);
        assertTrue(Games.subsceneIs("common"));
        assertFalse(lastGameMode());
    }
}
