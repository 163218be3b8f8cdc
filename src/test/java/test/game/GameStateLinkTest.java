/*
 * Tests the app's binder link to a game's own state service, which the app reaches by binding an
 * intent with action gamestateservice for the game's package. Robolectric's bind-service shadow
 * resolves that intent to a local Binder. In the first test, the fake binder keeps the receiver
 * the app registers and the state the app reports, then calls that receiver as if from the game's
 * pid to deliver a scene message. In the second test, every transaction throws, and the app must
 * keep running without registering the game. Both tests bring the game to the foreground with
 * named engine threads, then move the clock 6.5 s ahead so the app's delayed work runs.
 */
package test.game;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import app.game.GameSceneManager;
import com.vivo.services.daemon.VivoDmServiceProxy;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The link to a game's own state service (gamestateservice), bound on the game's first foreground. */
@RunWith(RobolectricTestRunner.class)
public class GameStateLinkTest {
    /**
     * Every incoming transaction must carry this interface token; enforceInterface rejects a
     * parcel with any other token.
     */
    private static final String DESCRIPTOR = "com.miHoYo.GameStateService.IGameStateService";

    /** The game's state service: keeps the receiver it is given and the states reported to it. */
    static final class GameStateService extends Binder {
        /**
         * Set only by transaction 1; send calls transact on it, so send works only after the app
         * has registered its receiver.
         */
        IBinder receiver;
        int reportedState;
        String reportedInfo;

        @Override
        protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(DESCRIPTOR);
            // Code 1 stores the receiver and replies 1, code 3 replies the string "2", and code 4
            // records an int and a string. Any other code returns false, meaning not handled. Each
            // reply starts with writeNoException because the caller reads that header with
            // readException first.
            switch (code) {
                case 1:
                    receiver = data.readStrongBinder();
                    reply.writeNoException();
                    reply.writeInt(1);
                    return true;
                case 3:
                    reply.writeNoException();
                    reply.writeString("2");
                    return true;
                case 4:
                    reportedState = data.readInt();
                    reportedInfo = data.readString();
                    reply.writeNoException();
                    return true;
                default:
                    return false;
            }
        }

        /** The game sends one JSON message to the app's receiver, from its own process. */
        void send(int pid, String json) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            // The shadow makes the receiver see the game's pid as the caller. The finally block
            // restores this process's pid, so later binder calls are not reported as coming from
            // the game.
            ShadowBinder.setCallingPid(pid);
            try {
                data.writeInterfaceToken("com.miHoYo.GameStateService.IGameStateServiceReceiver");
                data.writeString(json);
                // Transaction 2 carries the JSON string; readException rethrows any exception the
                // receiver wrote into the reply.
                receiver.transact(2, data, reply, 0);
                reply.readException();
            } finally {
                ShadowBinder.setCallingPid(Process.myPid());
                data.recycle();
                reply.recycle();
            }
        }
    }

    @Test
    public void launchedGameGetsItsSessionThroughItsStateService() throws Exception {
        GameStateService service = new GameStateService();
        // Binding an intent with this action and package now yields the fake service, so no real
        // bind happens.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("gamestateservice").setPackage("com.miHoYo.Yuanshen"),
                new ComponentName("com.miHoYo.Yuanshen", "com.miHoYo.GameStateService"), service);
        Games.SceneRecorder scenes = Games.recordScenes();
        GameListTest.PackagesProvider.install();
        try (EngineThreads threads = new EngineThreads("UnityMain", "UnityGfx", "AsyncReadManage")) {
            int pid = EngineThreads.pid();
            Host.installPackage("com.miHoYo.Yuanshen", 11201);
            Host.processForeground(pid, 11201, true);
            // The clock moves 6.5 s ahead and due messages run, so the app's delayed calls to the
            // service can happen.
            Games.advance(6500);
            assertTrue(Host.waitFor(() -> service.reportedInfo != null));
            // the engine threads of a miHoYo game are marked important
            assertTrue(Host.waitFor(() -> VivoDmServiceProxy.commands().contains("echo " + threads.tid("UnityMain") + " "
                    + threads.tid("UnityGfx") + " > /sys/rsc/svp/imp_pid")));
            assertEquals(100, service.reportedState);
            assertEquals("{\"SetRttNotify\":\"1\"}", service.reportedInfo);
            assertTrue(Host.waitFor(() -> GameSceneManager.getInstance().isGameProcessRunning(pid)));

            // A loading message with value 0, sent from the game's pid, should put scene 1 for
            // that pid on the bus.
            service.send(pid, "{\"E_PlayerGameSceneLoading\":\"0\"}");
            assertNotNull(scenes.await(s -> s.pid == pid && s.isScene(1)));
            Host.processDied(pid, 11201);
        }
    }

    @Test
    public void aFailingStateServiceLeavesTheGameUnregisteredAndTheAppRunning() throws Exception {
        // the game's service dies on the first call the app makes
        AtomicInteger calls = new AtomicInteger();
        // Every transaction throws DeadObjectException; the counter shows the app did reach the
        // service at least once.
        Binder failing = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                calls.incrementAndGet();
                throw new DeadObjectException();
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("gamestateservice").setPackage("com.miHoYo.Yuanshen"),
                new ComponentName("com.miHoYo.Yuanshen", "com.miHoYo.GameStateService"), failing);
        GameListTest.PackagesProvider.install();
        try (EngineThreads threads = new EngineThreads("UnityMain", "UnityGfx", "AsyncReadManage")) {
            int pid = EngineThreads.pid();
            try {
                Host.installPackage("com.miHoYo.Yuanshen", 11201);
                Host.processForeground(pid, 11201, true);
                Games.advance(6500);
                assertTrue(Host.waitFor(() -> calls.get() > 0));
                // the main looper goes on, and the game is not registered
                Host.idle();
                assertFalse(GameSceneManager.getInstance().isGameProcessRunning(pid));
            } finally {
                // The process death is reported even when an assertion fails, so the pid does not
                // stay in the app's state.
                Host.processDied(pid, 11201);
            }
        }
    }
}
