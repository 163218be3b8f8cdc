package test.game;

import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import app.game.GameSceneManager;
import host.Host;

import org.junit.Before;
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
    private static final String PROP = "test.game.subscene";

    @Before
    public void loadConfig() {
        Games.deliverConfig(GameSceneManager.getInstance(), "com_vivo_gw_control.xml");
    }

    private static boolean subsceneIs(String value) throws InterruptedException {
        return Host.waitFor(() -> {
            Games.advance(20);
            return value.equals(SystemProperties.get(PROP));
        }, 5000);
    }

    private static boolean lastGameMode() {
        List<Intent> sent = Games.broadcasts("com.vivo.abe.gamemode.status");
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.bbk.appstore", last.getPackage());
        return last.getBooleanExtra("status", false);
    }

    @Test
    public void foregroundGameGetsItsSubsceneUntilScreenOffOrExit() throws Exception {
        assertEquals("com.example.tuned:", Settings.System.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), "perf_game_list"));
        Host.installPackage("com.example.tuned", 10701);
        Games.foreground(7101, 10701, true);
        assertTrue(subsceneIs("tuned-0"));
        assertTrue(lastGameMode());

        Games.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(subsceneIs("common"));
        Games.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Games.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(subsceneIs("tuned-0"));

        Games.foreground(7101, 10701, false);
        assertTrue(subsceneIs("common"));
        assertFalse(lastGameMode());
    }
}
