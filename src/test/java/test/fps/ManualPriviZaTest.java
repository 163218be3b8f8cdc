/*
 * Checks the promotion options on model PD2309. The config names two launcher apps with options,
 * and after the screen is unlocked the app settings bundle holds exactly three entries. The two
 * named apps get 120 and 90. The eight remaining apps share one entry whose key joins their names
 * with '|' and whose rate is 60. The game package gets no entry.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import host.Host;
import host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;
import java.util.TreeSet;

/** F8: on PD2309 the promotion options give each launcher app its rate (games get none). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Pd2309Application.class)
public class ManualPriviZaTest {

    /**
     * Reads the requested rate from the inner bundle keyed "1" of a package's entry; a
     * NullPointerException is thrown if either bundle is absent.
     */
    private static int fps(Bundle settings, String key) {
        return settings.getBundle(key).getBundle("1").getInt("key_req_fps");
    }

    @Test
    public void optionsGive120Or90AndOtherAppsGet60() throws Exception {
        HostServices.rms.reset();
        Fps.installLauncherApp("com.example.pz.high", 10700);
        Fps.installLauncherApp("com.example.pz.mid", 10701);
        Fps.installLauncherApp("com.tencent.tmgp.pz", 10702);
        Set<String> others = new TreeSet<>();
        for (int i = 0; i < 8; i++) {
            Fps.installLauncherApp("com.example.pz.n" + i, 10710 + i);
            others.add("com.example.pz.n" + i);
        }
        Fps.config("com_vivo_gw_namelist.xml", "<configs><PromotionNameSettings version=\"{v}\">"
                + "<list name=\"key_manual_fps_promotion_on_list\">"
                + "<item name=\"com.example.pz.high\" value=\"changeToOption120\"/>"
                + "<item name=\"com.example.pz.mid\" value=\"changeToOption90\"/>"
                + "</list></PromotionNameSettings></configs>");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Fps.later(1100);
        assertTrue(Host.waitFor(() -> Fps.lastBundle("key_app_fps_settings") != null
                && Fps.lastBundle("key_app_fps_settings").getBundle("key_xml_settings").size() == 3));

        Bundle settings = Fps.lastBundle("key_app_fps_settings").getBundle("key_xml_settings");
        assertEquals(3, settings.size());
        assertEquals(120, fps(settings, "com.example.pz.high"));
        assertEquals(90, fps(settings, "com.example.pz.mid"));
        String rest = null;
        for (String key : settings.keySet()) {
            // The grouped entry is the only key that contains '|'; if there is none, rest stays
            // null and the split below throws.
            if (key.contains("|")) {
                rest = key;
            }
        }
        assertEquals(others, new TreeSet<>(java.util.Arrays.asList(rest.split("\\|"))));
        assertEquals(60, fps(settings, rest));
    }
}
