/*
 * Sends gather events through Host.gather, a category name followed by its arguments, and checks
 * that each reaches the singleton holding that state: SytaRoStatusManager, the rms fps requests,
 * MtkMfrcAdjuster and FreeformStatusManager. Where a category depends on a name list, the list is
 * loaded first. One test builds the batched-gathers transaction by hand to show that several packs
 * are dispatched in one call.
 */
package test.binder;

import android.os.IBinder;
import android.os.Parcel;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.common.IRmsGather;

import app.gpu.MtkMfrcAdjuster;
import app.sytaro.SytaRoStatusManager;
import freeform.FreeformStatusManager;
import host.Host;
import host.HostServices;
import host.RmsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each gather category the program registers reaches its listener (net_rate: NetRateGatherTest). */
@RunWith(RobolectricTestRunner.class)
public class GatherTest {

    @Test
    public void sytaroScenesKeepTheOtherForegroundApps() throws Exception {
        SytaRoStatusManager sytaro = SytaRoStatusManager.getInstance();
        assertFalse(sytaro.hasOtherForegroundApp("com.example.front"));
        // With this scene shown as true, the side app counts as another foreground app for the
        // front package; the same call with false removes it.
        Host.gather("sytaro", 6, true, 0, "com.example.side");
        assertTrue(sytaro.hasOtherForegroundApp("com.example.front"));
        Host.gather("sytaro", 6, false, 0, "com.example.side");
        assertFalse(sytaro.hasOtherForegroundApp("com.example.front"));
    }

    @Test
    public void benchmarkFilterEventRequestsItsConfiguredRate() throws Exception {
        // Reset, so the single request checked below is this test's.
        HostServices.rms.reset();
        BinderTestSupport.loadNameListSection("vspaSettings", "<list name=\"key_broadcast_action_filter\">"
                + "<item name=\"com.example.bench/begin\" value=\"120\"/></list>"
                + "<list name=\"key_textview_filter\"><item name=\"com.example.bench/begin\" value=\"120\"/></list>");

        // The same package and event go through both filters, yet exactly one rate request of 120
        // results.
        Host.gather("text_view_filter", "com.example.bench", 6101, "begin");
        Host.gather("broadcast_action_filter", "com.example.bench", 6101, "begin");
        Host.waitFor(() -> !HostServices.rms.requests().isEmpty());
        List<RmsService.Request> requests = HostServices.rms.requests();
        assertEquals(1, requests.size());
        assertEquals(120, requests.get(0).fps);
    }

    @Test
    public void mtkFrameGenerationStatusReachesTheAdjuster() throws Exception {
        BinderTestSupport.loadNameList("<list name=\"key_interpolated_fps_list\"><item name=\"mtkmfrc\"/></list>");

        // A first argument of 1 enables memc with or without a second argument, and 0 disables it.
        Host.gather("mtkmfrc", 1);
        assertTrue(memcEnabled());
        Host.gather("mtkmfrc", 1, 2);
        assertTrue(memcEnabled());
        Host.gather("mtkmfrc", 0);
        assertFalse(memcEnabled());
    }

    @Test
    public void batchedFreeformChangesReachTheFreeformState() throws Exception {
        FreeformStatusManager freeform = FreeformStatusManager.getInstance();
        // Status 0 for a package on display0 makes freeform active.
        Host.gather("freefoorm", "com.example.float", "display0", 0);
        assertTrue(freeform.isFreeformActive());

        // a sender may batch gathers: each pack goes to its category
        Parcel data = Parcel.obtain();
        try {
            // The parcel starts with the interface token, then parallel arrays in which pack i
            // goes to category name i.
            data.writeInterfaceToken(IRmsGather.DESCRIPTOR);
            data.writeStringArray(new String[] {"freefoorm", "freefoorm"});
            data.writeTypedArray(new ArgPack[] {new ArgPack("com.example.float2", "display0", 0),
                    new ArgPack("com.example.float", "display0", 1)}, 0);
            // The call is oneway with no reply parcel, so the state is checked directly on the
            // manager afterwards.
            Host.server().transact(IRmsGather.TRANSACTION_GATHERS, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
        // float2 with 0 and float with 1 leave freeform active; only float2 with 2 then ends it.
        assertTrue(freeform.isFreeformActive());
        Host.gather("freefoorm", "com.example.float2", "display0", 2);
        assertFalse(freeform.isFreeformActive());
    }

    /**
     * Reads the private memcEnabled flag of the adjuster singleton through reflection.
     */
    private static boolean memcEnabled() throws ReflectiveOperationException {
        Field field = MtkMfrcAdjuster.class.getDeclaredField("memcEnabled");
        field.setAccessible(true);
        return field.getBoolean(MtkMfrcAdjuster.getInstance());
    }
}
