/*
 * Drives the garlavex_server keys that connected games and their SDK clients use, through
 * Host.execute, Host.dump and game sockets. It checks the effects in system properties, recorded
 * service calls and app singletons. A test that needs a live game opens one with
 * connectGame(package, uid, pid) and closes the socket at the end. Keys that judge the caller read
 * the pid or uid set with ShadowBinder just before the call. Side effects are asserted only after
 * Host.waitFor or Host.idle.
 */
package test.binder;

import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemProperties;

import com.vivo.garlavex.common.ArgPack;

import app.game.GamePidTracker;
import app.game.GameSceneManager;
import app.game.PidValueStore;
import app.report.VaptDataManager;
import host.Host;
import host.HostServices;
import host.RecordingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static test.binder.BinderTestSupport.connectGame;
import static test.binder.BinderTestSupport.readBundle;
import static test.binder.BinderTestSupport.waitCalls;

/** The keys of garlavex_server that games and their SDK peers call. */
@RunWith(RobolectricTestRunner.class)
public class GameSdkKeysTest {

    /**
     * Runs after every test, pass or fail, so a calling pid or uid left set by one test never
     * becomes the identity of the next test's key calls.
     */
    @After
    public void resetIdentity() {
        ShadowBinder.reset();
    }

    @Test
    public void hangUpGameAnswersWhetherThePidIsAConnectedGameAndPublishesIt() throws Exception {
        // Clears the recorded bg_hangup bundles, so the count of 2 below counts only this test's
        // broadcasts.
        HostServices.rms.reset();
        // Pid 4101 becomes a connected game. Pid 4102 is never connected, which is what the second
        // call probes.
        Socket game = connectGame("com.example.hang", 10101, 4101);

        // Reply 1 means the pid belongs to a connected game and 0 means it does not; the argument
        // after the pid is the state, 1 here.
        assertEquals(1, Host.execute("hang_up_game", 4101, 1).get(0));
        assertEquals(0, Host.execute("hang_up_game", 4102, 1).get(0));
        // The result of waitFor is ignored here; the assertEquals that follows is what fails the
        // test if the property never appears.
        Host.waitFor(() -> "com.example.hang".equals(SystemProperties.get("persist.vivo.huname")));
        assertEquals("com.example.hang", SystemProperties.get("persist.vivo.huname"));
        // The game itself is told over its socket, and the expected message is {"3":"1"}.
        assertTrue(BinderTestSupport.read(game, "\"3\"").contains("{\"3\":\"1\"}"));

        // State 0 for the same pid still answers 1, and it clears the published name back to the
        // empty string.
        assertEquals(1, Host.execute("hang_up_game", 4101, 0).get(0));
        Host.waitFor(() -> "".equals(SystemProperties.get("persist.vivo.huname")));
        assertEquals("", SystemProperties.get("persist.vivo.huname"));
        // state 1 of an unconnected pid sends no bundle; state 0 always sends 0
        Host.waitFor(() -> HostServices.rms.bundles("com.vivo.garlavex.bg_hangup").size() == 2);
        // get(0) comes from the first state-1 call for 4101 and get(1) from the state-0 call; the
        // reply for 4102 added nothing.
        List<Bundle> states = HostServices.rms.bundles("com.vivo.garlavex.bg_hangup");
        assertEquals(2, states.size());
        assertEquals(1, states.get(0).getInt("state"));
        assertEquals(4101, states.get(0).getInt("pid"));
        assertEquals(0, states.get(1).getInt("state"));
        game.close();
    }

    @Test
    public void registeredGameServerReceivesPlayerPrefsAndMtrUpdates() throws Exception {
        // RecordingService keeps the parcels it receives, which are read back with calls(n) or
        // waitCalls.
        RecordingService vgt = new RecordingService(null);
        // An empty reply pack is the expected answer to a registration.
        ArgPack reply = Host.execute("vgt_server_register", "com.tencent.tmgp.sgame", vgt, true);
        assertEquals(0, reply.size());

        List<Parcel> calls = waitCalls(vgt, 1);
        assertEquals(1, calls.size());
        // Each recorded parcel holds a method name string followed by a Bundle, so they must be
        // read in that order.
        assertEquals("write_pref", calls.get(0).readString());
        Bundle pref = readBundle(calls.get(0));
        assertEquals("com.tencent.tmgp.sgame.v2.playerprefs", pref.getString("name"));
        assertEquals(1, pref.getBundle("content").getInt("EnableMTR"));

        // Set before Host.dump, because the test relies on it to reach the --vgt-mtr command.
        SystemProperties.set("persist.rms.allow_dump", "true");
        // The dump echoes updateMTR with the package and flags 3 and forwards flags 3 to the
        // registered server as its second call.
        assertTrue(Host.dump("--vgt-mtr", "com.tencent.tmgp.sgame", "3").contains("updateMTR com.tencent.tmgp.sgame 3"));
        Host.waitFor(() -> vgt.calls(1).size() == 2);
        calls = vgt.calls(1);
        assertEquals(2, calls.size());
        assertEquals("update_mtr", calls.get(1).readString());
        assertEquals(3, readBundle(calls.get(1)).getInt("flags"));

        // a first registration writes the prefs at most once in three days
        RecordingService again = new RecordingService(null);
        Host.execute("vgt_server_register", "com.tencent.tmgp.sgame", again, true);
        // Idle first, so the empty call list shows that no write_pref was sent, not merely that
        // none had been sent yet.
        Host.idle();
        assertTrue(again.calls(1).isEmpty());
    }

    @Test
    public void registeredCallbackOfATrackedGameReceivesItsPushTypes() throws Exception {
        Socket game = connectGame("com.example.callback", 10201, 4201);
        // Pid 4201 is made a foreground game, and the wait makes sure the tracker has an entry for
        // it before the callbacks are registered.
        Host.processForeground(4201, 10201, true);
        Host.waitFor(() -> GamePidTracker.getInstance().snapshot().get(4201) != null);
        RecordingService client = new RecordingService(null);
        RecordingService untracked = new RecordingService(null);
        // callback_register takes the caller from the binder identity, so push type 16 is
        // registered once as tracked pid 4201 and once as untracked pid 4299.
        ShadowBinder.setCallingPid(4201);
        Host.execute("callback_register", 16, client);
        ShadowBinder.setCallingPid(4299);
        Host.execute("callback_register", 16, untracked);
        ShadowBinder.reset();

        // Key "200" carries an escaped JSON string, and the tracked client gets it as push type 16
        // with the string under value.
        BinderTestSupport.send(game, "{\"200\":\"{\\\"action\\\":\\\"isSupport\\\"}\"}");
        List<Parcel> pushes = waitCalls(client, 1);
        assertEquals(1, pushes.size());
        assertEquals(16, pushes.get(0).readInt());
        assertTrue(readBundle(pushes.get(0)).getString("value").contains("isSupport"));
        // The 4299 registration receives nothing because that pid is not a tracked game.
        assertTrue(untracked.calls(1).isEmpty());
        game.close();
    }

    @Test
    public void permittedGetterReceivesTheGameJsonItsFilterAsksFor() throws Exception {
        Host.installPackage("com.example.getter", 10301);
        Host.installPackage("com.example.stranger", 10302);
        BinderTestSupport.loadNameList("<list name=\"key_permit_get_gamesdkinfo_list\">"
                + "<item name=\"com.example.getter\"/></list>");
        RecordingService getter = new RecordingService(null);
        RecordingService stranger = new RecordingService(null);
        // Only uid 10301 is on the permit list. Uid 10302 asks for every package and key with
        // {"*":"*"} but must still receive nothing.
        ShadowBinder.setCallingUid(10301);
        // The filter maps a game package to the key it wants, here fps only.
        Host.execute("sdkinfo_getter_register", "{\"com.example.sdkgame\":\"fps\"}", getter);
        ShadowBinder.setCallingUid(10302);
        Host.execute("sdkinfo_getter_register", "{\"*\":\"*\"}", stranger);
        ShadowBinder.reset();

        Socket game = connectGame("com.example.sdkgame", 10303, 4301);
        // Two JSON objects arrive in one send, and only the fps object matches the getter's
        // filter.
        BinderTestSupport.send(game, "{\"temp\":\"40\"}{\"fps\":\"60\"}");
        List<Parcel> pushes = waitCalls(getter, 2);
        // Idle before counting, so a second push, had one been sent, would be seen and fail the
        // test.
        Host.idle();
        assertEquals(1, getter.calls(2).size());
        Bundle info = readBundle(pushes.get(0));
        assertEquals(4301, info.getInt("pid"));
        assertEquals("com.example.sdkgame", info.getString("pkgname"));
        assertEquals("{\"fps\":\"60\"}", info.getString("value"));
        assertTrue(stranger.calls(2).isEmpty());
        game.close();
    }

    @Test
    public void dualResumeEventOneTakesTheGameOutOfTheForeground() throws Exception {
        Socket game = connectGame("com.example.dual", 10401, 4401);
        List<?> foreground = GameSceneManager.getInstance().getForegroundGameList();
        assertTrue(Host.waitFor(() -> foreground.contains(4401)));

        // Event 0 leaves the game in the foreground list even after idle; only event 1 removes it.
        Host.execute("dual_resume", 4401, "com.example.dual", 0);
        Host.idle();
        assertTrue(foreground.contains(4401));
        Host.execute("dual_resume", 4401, "com.example.dual", 1);
        assertTrue(Host.waitFor(() -> !foreground.contains(4401)));
        game.close();
    }

    @Test
    public void renderThreadIsKeptForThePidUntilItsProcessDies() throws Exception {
        // The store keeps 4555, the argument after the thread name, under pid 4501.
        Host.execute("notify_render_thread", "com.example.render", 4501, "UnityMain", 4555, 1080, 2400);
        assertEquals(4555, PidValueStore.getInstance().getValue(4501));

        // After the process dies, the pid's entry reads -1.
        Host.processDied(4501, 10501);
        Host.waitFor(() -> PidValueStore.getInstance().getValue(4501) == -1);
        assertEquals(-1, PidValueStore.getInstance().getValue(4501));
    }

    @Test
    public void targetFpsBecomesTheVaptFrameRateOfTheGame() throws Exception {
        BinderTestSupport.loadNameList("<list name=\"key_control_vapt_list\">"
                + "<item name=\"com.example.vapt\" value=\"1\"/></list>");
        // The game must be on the vapt list and send {"198":"1"} before VaptDataManager holds a
        // bean for its pid.
        Socket game = connectGame("com.example.vapt", 10601, 4601);
        BinderTestSupport.send(game, "{\"198\":\"1\"}");
        assertTrue(Host.waitFor(() -> vaptBean(4601) != null));

        // The bean's app fps follows the 90 passed here as the target fps.
        Host.execute("notify_target_fps", "com.example.vapt", 4601, 90, 0, 0, 0, 0, 0, 0);
        assertTrue(Host.waitFor(() -> appFps(4601) == 90));
        game.close();
    }

    @Test
    public void netOptValueIsWrittenToTheNetoptClient() throws Exception {
        Host.installPackage("com.example.netopt", 10701);
        Socket client = Host.connect("netopt", 4701, 10701);
        // The test waits, through reflection, until netOptListener holds an output stream, so
        // net_opt is issued only once the client is attached.
        Object server = field(GameSceneManager.getInstance(), "netOptListener");
        assertTrue(Host.waitFor(() -> {
            try {
                return field(server, "mOutputStream") != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }));

        // net_opt writes the key and value to the netopt client as {"5":"boost"}.
        Host.execute("net_opt", "5", "boost");
        assertTrue(BinderTestSupport.read(client, "boost").contains("{\"5\":\"boost\"}"));
        client.close();
    }

    /**
     * getDeclaredField looks only at the owner's own class, so a field inherited from a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Returns the bean for the pid from the gameBeans map, or null if there is none; reflection
     * failures become AssertionError so callers need not handle checked exceptions.
     */
    private static Object vaptBean(int pid) {
        try {
            return ((Map<?, ?>) field(VaptDataManager.getInstance(), "gameBeans")).get(pid);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gives -1 when no bean exists yet, which never equals 90, so the fps condition stays false
     * until the bean exists and holds its frame rate.
     */
    private static int appFps(int pid) {
        Object bean = vaptBean(pid);
        return bean == null ? -1 : ((app.report.RunningGameBean) bean).getAppFps();
    }
}
