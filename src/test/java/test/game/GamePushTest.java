/*
 * Registers a callback binder on behalf of a foreground game process, then switches the device to
 * LTE mobile data and waits for the first polled state. Type 1 notifications carry the network
 * level and type 2 carry the polled state as JSON text. That JSON must equal the object the game's
 * socket peer receives. The calling pid and uid are changed only around callback_register, so the
 * registration is attributed to the game's process.
 */
package test.game;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;
import android.telephony.TelephonyManager;

import app.BaseApplication;
import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app pushes to running games on its own: the network level (gather net_rate, network
 * changes) and the polled CPU / temperature state. One test: the network receiver belongs to the
 * first boot's application, and the first polled state comes about 5 s after boot.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePushTest {

    /** The game's callback binder (callback_register): keeps each notification. */
    static final class GameCallback extends Binder {
        final List<Integer> types = new ArrayList<>();
        final List<Bundle> values = new ArrayList<>();

        /**
         * Reads each notification as an int type followed by a bundle and keeps both in parallel
         * lists in arrival order; no reply is written.
         */
        @Override
        protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            types.add(data.readInt());
            Bundle bundle = new Bundle();
            bundle.readFromParcel(data);
            values.add(bundle);
            return true;
        }

        /**
         * Searches from the end so the newest bundle of that type wins, and returns null if none
         * arrived; synchronized so it cannot read the lists mid-transaction.
         */
        synchronized Bundle last(int type) {
            for (int i = types.size() - 1; i >= 0; i--) {
                if (types.get(i) == type) {
                    return values.get(i);
                }
            }
            return null;
        }
    }

    @Test
    public void networkLevelAndPolledStateReachTheGame() throws Exception {
        Host.installPackage("com.example.arena", 10901);
        // The package is installed and its process foregrounded with the same pid and uid that the
        // socket peer uses below.
        Host.processForeground(9101, 10901, true);
        GameCallback callback = new GameCallback();
        // The binder shadow reports these values as the caller during callback_register.
        ShadowBinder.setCallingPid(9101);
        ShadowBinder.setCallingUid(10901);
        try {
            Host.execute("callback_register", 15, callback);
        } finally {
            // Restored in finally, so later binder calls report this process again even if
            // registration throws.
            ShadowBinder.setCallingPid(Process.myPid());
            ShadowBinder.setCallingUid(Process.myUid());
        }
        try (GamePeer game = Games.connect("resmon", "com.example.arena", 9101, 10901)) {
            // the device moves to LTE mobile data
            Context context = BaseApplication.getContext();
            // Both the telephony network type and the active network info must say LTE mobile
            // before the connectivity broadcast goes out.
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true,
                            NetworkInfo.State.CONNECTED));
            Games.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(Host.waitFor(() -> callback.last(1) != null));
            // LTE mobile data is expected to map to level 1.
            assertEquals(1, callback.last(1).getInt("level"));
            Host.gather("net_rate", 2);
            // Gathering net_rate with 2 is expected to replace the level with -1.
            assertTrue(Host.waitFor(() -> callback.last(1).getInt("level") == -1));

            // the first polled state: CPU cap level -1 on the host (no cap node)
            assertTrue(Host.waitFor(() -> callback.last(2) != null));
            JSONObject state = new JSONObject(callback.last(2).getString("value"));
            assertEquals(-1, state.getInt("2"));
            // The socket must receive the same state object as the callback's value string,
            // compared by serialized text.
            JSONObject pushed = game.awaitKey("2");
            assertNotNull(pushed);
            assertEquals(state.toString(), pushed.toString());
        }
    }
}
