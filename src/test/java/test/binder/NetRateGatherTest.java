package test.binder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import app.BaseApplication;
import app.game.GamePidTracker;
import host.Host;
import host.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.Socket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static test.binder.BinderTestSupport.readBundle;

/**
 * The net_rate gather, in a class of its own: the app registers its connectivity receiver once per
 * process, with the Application of the first test method.
 */
@RunWith(RobolectricTestRunner.class)
public class NetRateGatherTest {

    @Test
    public void netRateChangesTheNetworkLevelPushedToTrackedGames() throws Exception {
        Socket game = BinderTestSupport.connectGame("com.example.net", 12001, 6001);
        Host.processForeground(6001, 12001, true);
        Host.waitFor(() -> GamePidTracker.getInstance().snapshot().get(6001) != null);
        RecordingService client = new RecordingService(null);
        ShadowBinder.setCallingPid(6001);
        Host.execute("callback_register", 1, client);
        ShadowBinder.reset();

        // the app's listeners hold the managers of its device-protected context
        Context context = BaseApplication.getContext();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        // 4G with weak signal and no rate limit: level 0 + 1 - 0
        assertEquals(1, lastLevel(client, 1));

        Host.gather("net_rate", 1);
        assertEquals(0, lastLevel(client, 2));
        game.close();
    }

    /** The level of the last of count type-1 pushes the client received. */
    private static int lastLevel(RecordingService client, int count) throws InterruptedException {
        assertTrue(Host.waitFor(() -> client.calls(1).size() >= count));
        List<Parcel> pushes = client.calls(1);
        assertEquals(count, pushes.size());
        Parcel push = pushes.get(count - 1);
        assertEquals(1, push.readInt());
        return readBundle(push).getInt("level");
    }
}
