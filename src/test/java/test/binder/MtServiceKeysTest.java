/*
 * Calls the keys checkPermission, turbo, turbo2 and vaptTurbo with the caller's uid and pid set
 * through ShadowBinder. It checks their replies and the calls recorded by VivoPerfManager. A reply
 * of -2 marks each refusal these tests expect, and 1 marks success.
 */
package test.binder;

import com.vivo.framework.vperf.VivoPerfManager;

import app.game.GamePidTracker;
import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** checkPermission, turbo, turbo2 and vaptTurbo, which games call through MtServiceManager. */
@RunWith(RobolectricTestRunner.class)
public class MtServiceKeysTest {
    /**
     * Shared empty arrays for the array arguments these keys take but these tests leave empty.
     */
    private static final int[] NO_INTS = new int[0];
    private static final String[] NO_STRINGS = new String[0];

    @After
    public void resetIdentity() {
        ShadowBinder.reset();
    }

    @Test
    public void checkPermissionAdmitsOnlyTheCallersOwnVaptPackage() throws Exception {
        Host.installPackage("com.example.allowed", 11001);
        Host.installPackage("com.example.other", 11002);
        BinderTestSupport.loadNameList("<list name=\"key_control_vapt_list\">"
                + "<item name=\"com.example.allowed\" value=\"1\"/></list>");

        // Only the listed package's own uid gets TRUE, and only for its own name; another name, an
        // empty name or another caller gets FALSE.
        ShadowBinder.setCallingUid(11001);
        assertEquals(Boolean.TRUE, Host.execute("checkPermission", "com.example.allowed").get(0));
        assertEquals(Boolean.FALSE, Host.execute("checkPermission", "com.example.other").get(0));
        assertEquals(Boolean.FALSE, Host.execute("checkPermission", "").get(0));
        ShadowBinder.setCallingUid(11002);
        assertEquals(Boolean.FALSE, Host.execute("checkPermission", "com.example.other").get(0));
    }

    @Test
    public void turboRequestsOfAGameInFrontBecomePerfHintsAtMostEvery200Ms() throws Exception {
        Host.installPackage("com.example.turbo", 11101);
        Host.processForeground(5101, 11101, true);
        Host.waitFor(() -> GamePidTracker.getInstance().snapshot().get(5101) != null);
        VivoPerfManager.clearCalls();

        // Pid 5101 is the tracked foreground game, so a call from pid 5199 is refused with -2.
        ShadowBinder.setCallingPid(5199);
        assertEquals(-2, Host.execute("turbo", 4, 1, 1000, "com.example.turbo").get(0));
        ShadowBinder.setCallingPid(5101);
        assertEquals(1, Host.execute("turbo", 4, 1, 1000, "com.example.turbo").get(0));
        // A second request straight after the first is refused; once the clock has moved on 200 ms
        // the same request is accepted.
        assertEquals(-2, Host.execute("turbo2", 5, 2, 800, "com.example.turbo",
                new int[] {0x40800000, 1}, NO_INTS, NO_STRINGS, NO_STRINGS).get(0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertEquals(1, Host.execute("turbo2", 5, 2, 800, "com.example.turbo",
                new int[] {0x40800000, 1}, NO_INTS, NO_STRINGS, NO_STRINGS).get(0));
        // Only the two accepted requests became hints. turbo2 also acquires with its int array, in
        // which 0x40800000 is printed in decimal as 1082130432.
        assertEquals(Arrays.asList("hint 4 com.example.turbo 1000 1", "hint 5 com.example.turbo 800 2",
                "acquire 800 [1082130432, 1]"), VivoPerfManager.calls());
    }

    @Test
    public void vaptTurboQueriesAndSetsTheVaptOfTheCallingGame() throws Exception {
        BinderTestSupport.loadNameList("<list name=\"key_control_vapt_list\">"
                + "<item name=\"com.example.vaptgame\" value=\"1\"/></list>");
        Socket game = BinderTestSupport.connectGame("com.example.vaptgame", 11201, 5201);
        ShadowBinder.setCallingUid(11201);
        ShadowBinder.setCallingPid(5201);

        // Resource 110 returns the game's vapt config as a JSON string, here with "1" mapped to
        // "1".
        JSONObject config = new JSONObject((String) vaptTurbo(110, 0, "com.example.vaptgame"));
        assertEquals("1", config.getString("1"));
        // Resource 130 with 90 is refused until the game has sent {"198":"1"}; the wait retries it
        // until it answers 1.
        assertEquals(-2, vaptTurbo(130, 90, "com.example.vaptgame"));

        BinderTestSupport.send(game, "{\"198\":\"1\"}");
        Host.waitFor(() -> {
            try {
                return Integer.valueOf(1).equals(vaptTurbo(130, 90, "com.example.vaptgame"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, vaptTurbo(130, 90, "com.example.vaptgame"));
        // Resource 8 works for the listed game and is refused for an unlisted package, and unknown
        // resource 999 answers null.
        assertEquals(1, vaptTurbo(8, 1, "com.example.vaptgame"));
        assertEquals(-2, vaptTurbo(8, 1, "com.example.unlisted"));
        assertNull(vaptTurbo(999, 0, "com.example.vaptgame"));
        game.close();
    }

    /**
     * Passes resId, params, 0 and the package with four empty arrays, and returns the reply's
     * first element.
     */
    private static Object vaptTurbo(int resId, int params, String pkg) throws Exception {
        return Host.execute("vaptTurbo", resId, params, 0, pkg, NO_INTS, NO_INTS, NO_STRINGS, NO_STRINGS).get(0);
    }
}
