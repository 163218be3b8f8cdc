/*
 * Delivers the multi-window file, sets up a live stream and a background video call, and then
 * starts a configured game over a resmon socket. Scene messages from the game must turn
 * h3_video_call in Secure, h3_battle_limit in System and h3_live in Global settings "on", and a
 * later message must turn the battle limit "off". The video call's app is taken out of the
 * foreground through the process observer that the program registered, which the test reaches by
 * reflection.
 */
package test.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IProcessObserver;
import android.content.ContentResolver;
import android.provider.Settings;

import app.game.GameSceneManager;

import host.Host;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Job 7: the multi-window file fills the battle-limit, live and video-call policies. */
@RunWith(RobolectricTestRunner.class)
public class MultiWinConfigTest {

    @BeforeClass
    public static void device() {
        ConfigDevice.set();
    }

    @After
    public void removeArchive() {
        ConfigArchive.removeSaved();
    }

    @Test
    public void battleOfAConfiguredGameAppliesTheLimitLiveAndVideoCallGroups() throws Exception {
        new ConfigArchive(1).addResource("game_multiwin_config.xml", 1, "game_multiwin_config.xml").deliver();
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();

        // A live stream runs, and a video call goes on in the background (its app died in front).
        Host.gather("sytaro", 24, true, 5501, "com.h3.streamer");
        Host.installPackage("com.tencent.mm", 10502);
        // Reports pid 5502 of uid 10502 as died through the program's own observer, so the program
        // sees the same event the activity manager would send.
        processObserver().onProcessDied(5502, 10502);
        Host.gather("sytaro", 6, true, 0, "com.tencent.mm");
        Host.gather("sytaro", 8, true, 0, "com.tencent.mm");
        // Lets the gathered stream and call events settle before the game starts, so the policies
        // see both as already running.
        Host.idle();

        Host.installPackage("com.h3.battle", 10503);
        try (Socket game = Host.connect("resmon", 5503, 10503)) {
            // Polls until the program has tied pid 5503, connected as uid 10503, to a running game
            // process.
            assertTrue(Host.waitFor(() -> GameSceneManager.getInstance().isGameProcessRunning(5503)));
            OutputStream toApp = game.getOutputStream();
            // After key 2 with value 7, all three settings must turn "on"; value 1 at the later
            // write turns the battle limit back "off".
            toApp.write("{\"2\":\"7\"}".getBytes(StandardCharsets.UTF_8));
            assertTrue(Host.waitFor(() -> "on".equals(Settings.Secure.getString(settings, "h3_video_call"))));
            // The battle-limit and live settings are awaited together because either may be
            // written after the video-call setting; the assertEquals lines after it then name
            // whichever one is wrong.
            assertTrue(Host.waitFor(() -> "on".equals(Settings.System.getString(settings, "h3_battle_limit"))
                    && "on".equals(Settings.Global.getString(settings, "h3_live"))));
            assertEquals("on", Settings.System.getString(settings, "h3_battle_limit"));
            assertEquals("on", Settings.Global.getString(settings, "h3_live"));

            toApp.write("{\"2\":\"1\"}".getBytes(StandardCharsets.UTF_8));
            // Only the battle limit is checked to return to "off"; the live and video-call
            // settings are not checked after the second message.
            assertTrue(Host.waitFor(() -> "off".equals(Settings.System.getString(settings, "h3_battle_limit"))));
        }
    }

    /** The observer the program registered with the activity manager. */
    private static IProcessObserver processObserver() throws Exception {
        // The nested class is named with '$', and setAccessible lets the test call its getInstance
        // and read the private processObserver field.
        Class<?> manager = Class.forName("app.listener.ProcessEventListener$ProcessListenerManager");
        Method getInstance = manager.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Field observer = manager.getDeclaredField("processObserver");
        observer.setAccessible(true);
        // invoke(null) works because getInstance is static, and its result is the instance whose
        // field is read.
        return (IProcessObserver) observer.get(getInstance.invoke(null));
    }
}
