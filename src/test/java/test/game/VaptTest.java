/*
 * Delivers the name list config, then brings a listed game to the foreground and connects it, with
 * the ActivityManager shadow listing its process. A key-10 query with value 110 returns a config
 * whose field 1 is "1". The setvapt dump command switches reports on, after which thermal (key
 * 100) and battery (key 101) reports arrive with field 1 at "0". A key-102 message enables
 * performance reports, which are then queried until one arrives.
 */
package test.game;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemProperties;

import app.BaseApplication;
import host.Host;
import test.config.ConfigDelivery;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** VAPT: thermal, battery and performance reports to a game of the VAPT list. */
@RunWith(RobolectricTestRunner.class)
public class VaptTest {
    @After
    public void removeConfigs() {
        ConfigDelivery.remove();
    }

    private static void running(String pkg, int pid) {
        // The shadow's process list is replaced by this single entry, so the game's package and
        // pid are the only running process the app can see.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, pid, null);
        ActivityManager am = (ActivityManager) BaseApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void listedGameReceivesItsReportsOnceSwitchedOn() throws Exception {
        Games.deliverConfigs("com_vivo_gw_namelist.xml");
        Host.installPackage("com.netease.race", 11301);
        Host.processForeground(9301, 11301, true);
        running("com.netease.race", 9301);
        try (GamePeer game = Games.connect("resmon", "com.netease.race", 9301, 11301)) {
            game.send("{\"10\":\"110\"}");
            JSONObject config = game.awaitKey("110").getJSONObject("110");
            assertEquals("1", config.getString("1"));

            SystemProperties.set("persist.rms.allow_dump", "true");
            // The dump command echoes its effect as a line ending in a newline; it works only
            // after the allow_dump property is set.
            assertEquals("setvapt com.netease.race true\n", Host.dump("setvapt", "com.netease.race", "1"));
            JSONObject thermal = game.awaitKey("100").getJSONObject("100");
            assertEquals("0", thermal.getString("1"));
            JSONObject battery = game.awaitKey("101").getJSONObject("101");
            assertEquals("0", battery.getString("1"));

            game.send("{\"102\":\"1\"}");
            JSONObject perf = null;
            // The query is resent each round, waiting up to 300 ms for a reply; the loop stops at
            // the first object holding key 102, or once Host.WAIT_MS has passed.
            long end = System.currentTimeMillis() + Host.WAIT_MS;
            while (perf == null && System.currentTimeMillis() < end) {
                game.send("{\"10\":\"102\"}");
                perf = game.await(o -> o.has("102"), 300);
            }
            assertNotNull(perf);
            assertEquals("1", perf.getJSONObject("102").getString("1"));
        }
    }
}
