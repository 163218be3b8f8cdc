package test.fps;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void probe() throws Exception {
        Uri uri = Uri.parse("content://com.vivo.garlavex.fpsprovider/manual_fps_set");
        try {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
            System.out.println("PROBE own: " + (c == null ? null : c.getCount()));
        } catch (Exception e) { System.out.println("PROBE own ex " + e); }
        Host.installPackage("com.android.settings", 1000);
        android.content.IContentProvider icp = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(uri).getLocalContentProvider().getIContentProvider();
        try {
            Cursor c = icp.query(new android.content.AttributionSource.Builder(1000).setPackageName("com.android.settings").build(), uri, null, null, null);
            System.out.println("PROBE icp: " + (c == null ? null : c.getCount()));
        } catch (Exception e) { System.out.println("PROBE icp ex " + e); e.printStackTrace(System.out); }
        Context settings = RuntimeEnvironment.getApplication().createPackageContext("com.android.settings", 0);
        System.out.println("PROBE ctx pkg " + settings.getPackageName() + " " + settings.getOpPackageName() + " " + settings.getAttributionSource());
        try {
            Cursor c = settings.getContentResolver().query(uri, null, null, null, null);
            System.out.println("PROBE settings: " + (c == null ? null : c.getCount()));
        } catch (Exception e) { System.out.println("PROBE settings ex " + e); }
    }
}
